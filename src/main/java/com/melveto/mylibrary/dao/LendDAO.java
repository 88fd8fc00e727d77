/*
 * Keeps one lending record per (download_id, series_id) pair in a local SQLite database named
 * lend, at schema version 5, and maps rows to and from LendDTO objects. Each public method is
 * synchronized, opens the database, runs one statement and closes the database in its finally
 * block, so callers need no open or close step of their own. Reads hand the positioned cursor to
 * ObjectFactory, which builds one DTO or a list of them. The pair download_id and series_id is
 * kept unique by an index, and update and delete find rows by it. series_id 0 is the value every
 * row gets in the upgrade rebuild and the value selectDownloadNotSeries looks for.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.LendDTO;

import java.util.ArrayList;

public class LendDAO extends SQLiteOpenHelper {

    /**
     * Version 5 is the version onUpgrade migrates toward; a later version needs its own case
     * there, because the switch's default returns with no change.
     */
    public LendDAO(final Context context, final SQLiteDatabase.CursorFactory factory) {
        super(context, "lend", factory, 5);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // book貸出情報 table
        db.execSQL("create table lend ("
                + "id integer primary key autoincrement,"
                + "download_id integer not null,"
                + "series_id integer not null,"
                + "create_time varchar(19),"
                + "expire_time varchar(19),"
                + "license_path varchar(300),"
                + "contents_path varchar(300),"
                + "lendinfo_path varchar(300),"
                + "mw_view_path varchar(300)"
                + ")");

        // The unique index makes a second row with the same download_id and series_id fail on
        // insert, and it lets select(download_id, series_id) expect at most one match.
        db.execSQL("create unique index ux_lend on lend(download_id, series_id)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        // Cases 1 to 3 break out to the shared table rebuild below; version 4 only needs the
        // mw_view_path column and returns, and any other old version returns with no change.
        switch (oldVersion) {
            // Version 1 lacks all three path columns, so they are added first and the rebuild's
            // copy can then read them.
            case 1:
                db.execSQL("alter table lend add column license_path varchar(300)");
                db.execSQL("alter table lend add column contents_path varchar(300)");
                db.execSQL("alter table lend add column lendinfo_path varchar(300)");
                break;
            // Version 2 only needs lendinfo_path before the copy, which reads license_path and
            // contents_path as they already stand.
            case 2:
                db.execSQL("alter table lend add column lendinfo_path varchar(300)");
                break;
            // Version 3 already has every column the copy reads, so it goes straight to the
            // rebuild.
            case 3:
                break;
            case 4:
                db.execSQL("alter table lend add column mw_view_path varchar(300)");
                return;
            default:
                return;
        }

        // rebuild the table with series_id and the unique (download_id, series_id) index
        db.execSQL("create table temp_lend ("
                + "id integer primary key autoincrement,"
                + "download_id integer not null,"
                + "series_id integer not null,"
                + "create_time varchar(19),"
                + "expire_time varchar(19),"
                + "license_path varchar(300),"
                + "contents_path varchar(300),"
                + "lendinfo_path varchar(300)"
                + ")");
        // series_id is not read from the old table and every copied row gets 0. id is left out, so
        // temp_lend's autoincrement numbers the rows afresh in the order SQLite returns them.
        db.execSQL("insert into temp_lend(download_id, series_id, create_time, expire_time, license_path, contents_path, lendinfo_path) select download_id, 0, create_time, expire_time, license_path, contents_path, lendinfo_path from lend");
        // The old table must be dropped before a new one can be created under the same name.
        db.execSQL("drop table lend");

        db.execSQL("create table lend ("
                + "id integer primary key autoincrement,"
                + "download_id integer not null,"
                + "series_id integer not null,"
                + "create_time varchar(19),"
                + "expire_time varchar(19),"
                + "license_path varchar(300),"
                + "contents_path varchar(300),"
                + "lendinfo_path varchar(300)"
                + ")");

        // The index exists before the rows are copied back, and all copied rows share series_id 0,
        // so each must have a distinct download_id. A repeat makes the insert throw, which fails
        // the upgrade.
        db.execSQL("create unique index ux_lend on lend(download_id, series_id)");
        // select * depends on lend and temp_lend having the same eight columns in the same order,
        // and it carries the ids assigned in temp_lend over unchanged.
        db.execSQL("insert into lend select * from temp_lend");
        db.execSQL("drop table temp_lend");
        // Added last so the final column order matches onCreate, with mw_view_path as the ninth
        // column; migrated rows hold NULL there.
        db.execSQL("alter table lend add column mw_view_path varchar(300)");
    }

    /**
     * Writes the DTO's fields as a new row, stores the new row id back into the same object and
     * returns that object. A null dto, or a reported row id of 0, returns null. A pair that
     * already exists breaks ux_lend, and the SQLException is rethrown after cleanup.
     */
    public synchronized LendDTO insert(final LendDTO dto) throws SQLException {
        if (dto == null) {
            return null;
        }

        LendDTO insertRec = dto;
        final SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = null;

        try {
            stmt = db.compileStatement("insert into lend (download_id, series_id, create_time, expire_time, license_path, contents_path, lendinfo_path, mw_view_path) values (?, ?, ?, ?, ?, ?, ?, ?)");

            stmt.bindLong(1, insertRec.getDownload_id());
            stmt.bindLong(2, insertRec.getSeries_id());
            // Each optional text field is bound as NULL when absent, because bindString does not
            // accept null.
            if (insertRec.getCreate_time() != null) {
                stmt.bindString(3, insertRec.getCreate_time());
            } else {
                stmt.bindNull(3);
            }
            if (insertRec.getExpire_time() != null) {
                stmt.bindString(4, insertRec.getExpire_time());
            } else {
                stmt.bindNull(4);
            }
            if (insertRec.getLicense_path() != null) {
                stmt.bindString(5, insertRec.getLicense_path());
            } else {
                stmt.bindNull(5);
            }
            if (insertRec.getContents_path() != null) {
                stmt.bindString(6, insertRec.getContents_path());
            } else {
                stmt.bindNull(6);
            }
            if (insertRec.getLendinfo_path() != null) {
                stmt.bindString(7, insertRec.getLendinfo_path());
            } else {
                stmt.bindNull(7);
            }
            if (insertRec.getMw_view_path() != null) {
                stmt.bindString(8, insertRec.getMw_view_path());
            } else {
                stmt.bindNull(8);
            }

            final long rowid = stmt.executeInsert();
            if (rowid == 0) {
                return null;
            } else {
                insertRec.setId(rowid);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // The finally block closes the statement and then the database, even when the insert
            // throws.
            if (stmt != null) {
                stmt.close();
            }
            db.close();
        }

        return insertRec;
    }

    /**
     * Returns the first row for the download whose series_id is 0, or null when there is none.
     * download_id is a long, so when it is concatenated into the SQL it gives only digits and a
     * sign.
     */
    public synchronized LendDTO selectDownloadNotSeries(final long download_id) throws SQLiteException {
        LendDTO selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            cr = db.rawQuery("select * from lend" +
                    " where download_id = " + download_id +
                    " and series_id = 0" +
                    " limit 1", null);
            // moveToFirst is false on an empty result, so the mapper is skipped and selectRec
            // stays null.
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTO(LendDTO.class, null, cr);
            }
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cr != null) {
                cr.close();
            }
            db.close();
        }

        return selectRec;
    }

    /**
     * Returns one row for the download whatever its series_id, or null. There is no order by, so
     * when several series share the download, the row is whichever one SQLite returns first.
     */
    public synchronized LendDTO selectSeriesLimit1(final long download_id) throws SQLiteException {
        LendDTO selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            cr = db.rawQuery("select * from lend" +
                    " where download_id = " + download_id +
                    " limit 1", null);
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTO(LendDTO.class, null, cr);
            }
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cr != null) {
                cr.close();
            }
            db.close();
        }

        return selectRec;
    }

    /**
     * Returns every row for the download across all series. When there are none it returns null,
     * not an empty list, because the mapper runs only after moveToFirst succeeds.
     */
    public synchronized ArrayList<LendDTO> select(final long download_id) throws SQLiteException {
        ArrayList<LendDTO> selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            cr = db.rawQuery("select * from lend where download_id = " + download_id, null);
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTOList(LendDTO.class, null, cr);
            }
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cr != null) {
                cr.close();
            }
            db.close();
        }

        return selectRec;
    }

    /**
     * Looks up the row for one exact pair. The unique index allows at most one such row, so
     * mapping the first row covers the whole result.
     */
    public synchronized LendDTO select(final long download_id, final long series_id) throws SQLiteException {
        LendDTO selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            cr = db.rawQuery("select * from lend where download_id = " + download_id + " and series_id=" + series_id, null);
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTO(LendDTO.class, null, cr);
            }
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cr != null) {
                cr.close();
            }
            db.close();
        }

        return selectRec;
    }

    /**
     * Overwrites the six data columns of the row matched by download_id and series_id, leaving id
     * and both key columns as they are. A null field sets its column to NULL instead of keeping
     * the old value. When no row matches, nothing changes and no error is raised.
     */
    public synchronized void update(final LendDTO dto) throws SQLException {
        if (dto == null) {
            return;
        }

        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            final SQLiteStatement stmt = db.compileStatement("update lend set create_time = ?, expire_time = ?, license_path = ?, contents_path = ?, lendinfo_path = ?, mw_view_path = ? "
                    + " where download_id = ? and series_id = ?");

            if (dto.getCreate_time() != null) {
                stmt.bindString(1, dto.getCreate_time());
            } else {
                stmt.bindNull(1);
            }
            if (dto.getExpire_time() != null) {
                stmt.bindString(2, dto.getExpire_time());
            } else {
                stmt.bindNull(2);
            }
            if (dto.getLicense_path() != null) {
                stmt.bindString(3, dto.getLicense_path());
            } else {
                stmt.bindNull(3);
            }
            if (dto.getContents_path() != null) {
                stmt.bindString(4, dto.getContents_path());
            } else {
                stmt.bindNull(4);
            }
            if (dto.getLendinfo_path() != null) {
                stmt.bindString(5, dto.getLendinfo_path());
            } else {
                stmt.bindNull(5);
            }
            if (dto.getMw_view_path() != null) {
                stmt.bindString(6, dto.getMw_view_path());
            } else {
                stmt.bindNull(6);
            }

            // The key values bind last because the where clause's placeholders are 7 and 8, after
            // the six set columns.
            stmt.bindLong(7, dto.getDownload_id());
            stmt.bindLong(8, dto.getSeries_id());

            stmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    // expire_timeは上書きしないupdate文
    public synchronized void updateWithoutExpireTime(final LendDTO dto) throws SQLException {
        if (dto == null) {
            return;
        }

        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            final SQLiteStatement stmt = db.compileStatement("update lend set create_time = ?, license_path = ?, contents_path = ?, lendinfo_path = ?, mw_view_path = ? "
                    + " where download_id = ? and series_id = ?");

            if (dto.getCreate_time() != null) {
                stmt.bindString(1, dto.getCreate_time());
            } else {
                stmt.bindNull(1);
            }
            if (dto.getLicense_path() != null) {
                stmt.bindString(2, dto.getLicense_path());
            } else {
                stmt.bindNull(2);
            }
            if (dto.getContents_path() != null) {
                stmt.bindString(3, dto.getContents_path());
            } else {
                stmt.bindNull(3);
            }
            if (dto.getLendinfo_path() != null) {
                stmt.bindString(4, dto.getLendinfo_path());
            } else {
                stmt.bindNull(4);
            }
            if (dto.getMw_view_path() != null) {
                stmt.bindString(5, dto.getMw_view_path());
            } else {
                stmt.bindNull(5);
            }

            stmt.bindLong(6, dto.getDownload_id());
            stmt.bindLong(7, dto.getSeries_id());

            stmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Removes the row for the pair. With no matching row the statement still succeeds and nothing
     * is removed.
     */
    public synchronized void delete(final long download_id, final long series_id) throws SQLiteException {
        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("delete from lend where download_id = " + download_id + " and series_id=" + series_id);
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Moves one row to another series by setting series_id on the row whose id equals dto.getId();
     * rowid is SQLite's alias for the integer primary key id. dto must be non-null and carry an
     * id, such as one set by insert or read by a select. If another row already has this
     * download_id with the new series_id, ux_lend rejects the update and the exception is
     * rethrown.
     */
    public synchronized void updatePackage(final LendDTO dto) throws SQLException {
        final SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = null;

        try {
            stmt = db.compileStatement("update lend set series_id = ? where  rowid = ?");

            stmt.bindLong(1, dto.getSeries_id());
            stmt.bindLong(2, dto.getId());

            stmt.execute();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.close();
        }
    }
}
