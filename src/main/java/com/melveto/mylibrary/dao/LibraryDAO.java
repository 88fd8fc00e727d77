/*
 * Stores library entries, each an id string and a name, in a SQLite database named library at
 * schema version 1, and maps rows to LibraryDTO objects through ObjectFactory. An entry can be
 * found or removed either by library_id, which a table constraint keeps unique, or by the
 * autoincrement row id. Each method is synchronized and opens and closes the database around its
 * single statement.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.LibraryDTO;

public class LibraryDAO extends SQLiteOpenHelper {

    public LibraryDAO(final Context context, final SQLiteDatabase.CursorFactory factory) {
        super(context, "library", factory, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // 電子図書館 table
        db.execSQL("create table library ("
                + "id integer primary key autoincrement,"
                + "library_id varchar(10) not null,"
                + "library_name varchar(200) not null,"
                + "constraint ux_library unique(library_id)"
                + ")");
    }

    /**
     * Drops the table, and every stored library entry with it.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("drop table library");
    }

    /**
     * Returns the same dto with its new row id set, or null for a null dto or a row id of 0.
     * library_id must be non-null, because bindString rejects null, and must not match an existing
     * entry, or ux_library raises an exception. A null name is bound as NULL, which the not null
     * column refuses.
     */
    public synchronized LibraryDTO insert(final LibraryDTO dto) throws SQLException {
        if (dto == null) {
            return null;
        }

        LibraryDTO insertRec = dto;
        final SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = null;

        try {
            stmt = db.compileStatement("insert into library (library_id, library_name) values (?, ?)");

            stmt.bindString(1, insertRec.getLibrary_id());
            if (insertRec.getLibrary_name() != null) {
                stmt.bindString(2, insertRec.getLibrary_name());
            } else {
                stmt.bindNull(2);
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
            if (stmt != null) {
                stmt.close();
            }
            db.close();
        }

        return insertRec;
    }

    public synchronized LibraryDTO select(final String library_id) throws SQLiteException {
        LibraryDTO selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            // library_id is passed as a bound argument. String.valueOf turns a null id into the
            // text "null", so a null argument searches for that literal value.
            cr = db.rawQuery("select * from library where library_id = ?", new String[] { String.valueOf(library_id) });
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTO(LibraryDTO.class, null, cr);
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
     * Looks up by the autoincrement id that insert stores in the DTO, not by library_id, and
     * returns null when no row has that id.
     */
    public synchronized LibraryDTO select(final long rowid) throws SQLiteException {
        LibraryDTO selectRec = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = null;

        try {
            cr = db.rawQuery("select * from library where id = " + rowid, null);
            if (cr != null && cr.moveToFirst() == true) {
                selectRec = ObjectFactory.resultSet2DTO(LibraryDTO.class, null, cr);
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
     * Deletes by the unique library_id, so at most one row goes, with the same null-to-text
     * conversion as select(String).
     */
    public synchronized void delete(final String library_id) throws SQLiteException {
        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("delete from library where library_id = ?", new Object[] { String.valueOf(library_id) });
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Deletes by row id; an id that matches no row removes nothing.
     */
    public synchronized void delete(final long rowid) throws SQLiteException {
        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("delete from library where id = " + rowid);
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.close();
        }
    }
}
