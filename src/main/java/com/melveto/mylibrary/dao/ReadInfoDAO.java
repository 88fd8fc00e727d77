/*
 * Stores reading records for a book in one SQLite table, readinfo, where each row is a last-read
 * position, a bookmark, a highlight or a memo for a given book_num, split_num and file_type, told
 * apart by info_type. The helper creates or migrates the schema when a handle is first requested.
 * Each data method then opens a handle, runs one statement or a batch, maps any cursor rows to
 * ReadInfoDTO through ObjectFactory, and closes what it opened in its finally block. Every data
 * method is synchronized on the instance, so calls through one ReadInfoDAO never overlap. Rows
 * carry deleted_yn and uploaded_yn flags and an upload_id, which the soft-delete and upload
 * methods change in place.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.ReadInfoDTO;

import java.util.ArrayList;

/**
 * info_type codes written by this class: 0 for the last-read position (insertLastRead), 1 for
 * bookmarks (insertBookMark), 2 for highlights (insertHighlighterPen) and 3 for memos (insertMemo,
 * migrationMemo). The highlight queries match both 2 and 3, and the scrap queries match everything
 * except 0.
 */
public class ReadInfoDAO extends SQLiteOpenHelper {

	/**
	 * Opens the database named readinfo at schema version 5. SQLiteOpenHelper does not open it in
	 * this constructor. It calls onCreate for a new database, or onUpgrade when the stored version
	 * is lower, the first time a readable or writable handle is requested.
	 */
	public ReadInfoDAO(Context context, SQLiteDatabase.CursorFactory factory)	throws SQLiteException {
		super(context, "readinfo", factory, 5);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the version 5 schema in one step, so a fresh install never runs onUpgrade.
		// deleted_yn and uploaded_yn default to 'N', so an insert that omits them still yields a
		// visible row that is not yet uploaded.
		db.execSQL("create table readinfo (id integer primary key autoincrement," +
				"book_num varchar(9) not null," +
				"split_num varchar(3) not null," +
				"file_type varchar(1) not null," +
				"info_type char(1) not null," +
				"mark_time varchar(19)," +
				"content varchar(256)," +
				"mark_position integer," +
				"mark_progress varchar(6)," +
				"mark_string nvarchar(100)," +
				"mark_position_end integer," +
				"color integer," +
				"deleted_yn char(1) not null default 'N'," +
				"uploaded_yn char(1) not null default 'N'," +
				"upload_id integer," +
				"old_type char(1)," +
				"memo text" +
				")");
		// The index follows the book_num, split_num, file_type, info_type filters that most
		// queries in this class use.
		db.execSQL("create index ix_readinfo on readinfo(book_num, split_num, file_type, info_type)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases have no break, so a database at version 1 runs the steps for 1, 2 and 3 and
		// then reaches case 4, while one at version 3 runs only the step for 3. After any case
		// from 1 to 4, control leaves the switch and the memo merge below runs; any other old
		// version returns and skips it. SQLiteOpenHelper wraps onUpgrade in a transaction, so a
		// failing statement rolls the whole migration back and the stored version stays unchanged.
		switch (oldVersion) {
			// Version 1 to 2 adds the range end and color columns. It keeps memos in a separate
			// memo table keyed by readinfo_id, which the merge after the switch later folds back
			// into readinfo and drops.
			case 1:
				db.execSQL("alter table readinfo add column mark_position_end integer");
				db.execSQL("alter table readinfo add column color integer");
				db.execSQL("create table memo ( id integer primary key autoincrement,memo_time varchar(19),readinfo_id integer integer not null, memo text) ");
				db.execSQL("create index ix_memo on memo(readinfo_id);");

			case 2:
				// SQLite's add column needs a non-null default for a not null column. So file_type
				// is added to a copy with default '', and the table is rebuilt with file_type not
				// null. Rows carried over therefore hold an empty file_type, which
				// findMissingFileType later finds.
				db.execSQL("create table temp_readinfo as select * from readinfo");
				db.execSQL("alter table temp_readinfo add column file_type varchar(1) not null default '' ");
				db.execSQL("drop index if exists ix_readinfo");
				db.execSQL("drop table readinfo");

				db.execSQL("create table readinfo (id integer primary key autoincrement," +
						"book_num varchar(9) not null," +
						"split_num varchar(3) not null," +
						"file_type varchar(1) not null," +
						"info_type char(1) not null," +
						"mark_time varchar(19)," +
						"content varchar(256)," +
						"mark_position integer," +
						"mark_progress varchar(6)," +
						"mark_string nvarchar(100)," +
						"mark_position_end integer," +
						"color integer)");
				db.execSQL("create index ix_readinfo on readinfo(book_num, split_num, file_type, info_type)");
				// The select names its columns, so file_type sitting at the end of temp_readinfo
				// does not matter. id is copied too, so row ids survive this step.
				db.execSQL("insert into readinfo " +
						"select id, book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_progress, mark_string, mark_position_end, color from temp_readinfo");
				db.execSQL("drop table temp_readinfo");
			// Version 3 to 4 adds the sync columns. Every existing row gets 'N' in deleted_yn and
			// uploaded_yn through their defaults, while upload_id and old_type start as NULL.
			case 3:
				db.execSQL("alter table readinfo add column deleted_yn char(1) not null default 'N' ");
				db.execSQL("alter table readinfo add column uploaded_yn char(1) not null default 'N' ");
				db.execSQL("alter table readinfo add column upload_id integer ");
				db.execSQL("alter table readinfo add column old_type char(1) ");
			// Version 4 has no step of its own and goes straight to the memo merge below.
			case 4:
				break;
			default:
				return;
		}
		// Memo merge, run for every old version from 1 to 4: the memo column is added, and then
		// every row is rewritten through readinfo_temp.
		db.execSQL("alter table readinfo add column memo text ");

		// readinfo_temp first receives a plain copy of every row, with memo still NULL because the
		// column was just added.
		db.execSQL("drop table if exists readinfo_temp");
		db.execSQL("create table readinfo_temp as select * from readinfo");

		// Each readinfo row that has a matching memo row is added to readinfo_temp a second time,
		// carrying the memo text, one extra row per memo. Example: a highlight with id 5 and one
		// memo row whose readinfo_id is 5 ends up as two rows, one with memo NULL and one with the
		// memo text. The insert is positional, so its 17 selected columns must follow the column
		// order readinfo has after the alters above.
		db.execSQL(" insert into readinfo_temp" +
				" select r.id, r.book_num, r.split_num, file_type, r.info_type, r.mark_time, r.content, r.mark_position, r.mark_progress, r.mark_string, r.mark_position_end, r.color, r.deleted_yn, r.uploaded_yn, r.upload_id, r.old_type, m.memo" +
				" from readinfo r, memo m where r.id = m.readinfo_id");
		// readinfo is emptied and refilled from the temp copy with id bound to NULL. Every row,
		// including the extra memo rows, therefore gets a new autoincrement id, and earlier ids
		// are not kept.
		db.execSQL("delete from readinfo");
		db.execSQL("insert into readinfo select null, r.book_num, r.split_num, file_type, r.info_type, r.mark_time, r.content, r.mark_position, r.mark_progress, r.mark_string, r.mark_position_end, r.color, r.deleted_yn, r.uploaded_yn, r.upload_id, r.old_type, r.memo from readinfo_temp r");
		db.execSQL("drop table readinfo_temp");
		// The memo table is dropped last, after its text has been copied into readinfo.memo.
		db.execSQL("drop table memo");
	}
	/**
	 * readinfo 테이블에 데이타를 일괄 insert 한다.
	 * @param insertValues
	 * @throws SQLException
	 */

	public synchronized void insertReadInfo(ArrayList<ReadInfoDTO> insertValues) throws SQLException {
		// Null or empty input returns before a handle is opened. The statement is compiled once
		// and rebound for each DTO. Rows are not wrapped in a transaction, so each insert commits
		// on its own, and a failure part way leaves earlier rows stored with their ids already
		// set. book_num, split_num and file_type go straight to bindString, which throws
		// IllegalArgumentException on null, so callers must fill them.
		if (insertValues == null || insertValues.isEmpty()) {
			return;
		}
		SQLiteDatabase db = null;
		SQLiteStatement insertStmt = null;
		try {
			db = getWritableDatabase();
			//여러개
			insertStmt = db.compileStatement("insert into readinfo (book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_progress, mark_string, mark_position_end, color, deleted_yn, uploaded_yn, upload_id, old_type, memo)" +
					" values (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?,?, ?)");
			for (ReadInfoDTO readInfoDTO : insertValues) {
				insertStmt.bindString(1, readInfoDTO.getBook_num());
				insertStmt.bindString(2, readInfoDTO.getSplit_num());
				insertStmt.bindString(3, readInfoDTO.getFile_type());
				// info_type is bound as a number, matching the 0 to 3 codes that the queries
				// compare against.
				insertStmt.bindLong(4, readInfoDTO.getInfo_type());
				if (readInfoDTO.getMark_time() != null) {
					insertStmt.bindString(5, readInfoDTO.getMark_time());
				} else {
					insertStmt.bindNull(5);
				}
				if (readInfoDTO.getContent() != null) {
					insertStmt.bindString(6, readInfoDTO.getContent());
				} else {
					insertStmt.bindNull(6);
				}
				insertStmt.bindLong(7, readInfoDTO.getMark_position());
				if (readInfoDTO.getMark_progress() != null) {
					insertStmt.bindString(8, readInfoDTO.getMark_progress());
				} else {
					insertStmt.bindNull(8);
				}
				if (readInfoDTO.getMark_string() != null) {
					insertStmt.bindString(9, readInfoDTO.getMark_string());
				} else {
					insertStmt.bindNull(9);
				}
				insertStmt.bindLong(10, readInfoDTO.getMark_position_end());
				insertStmt.bindLong(11, readInfoDTO.getColor());
				// Flags are stored as the text 'Y' or 'N', the values the deleted_yn = 'N' and
				// uploaded_yn = 'Y' filters test.
				if (readInfoDTO.isDeleted()) {
					insertStmt.bindString(12, "Y");
				} else {
					insertStmt.bindString(12, "N");
				}
				if (readInfoDTO.isUploaded()) {
					insertStmt.bindString(13, "Y");
				} else {
					insertStmt.bindString(13, "N");
				}
				// An upload_id or old_type of 0 is stored as NULL rather than 0. A NULL upload_id
				// never satisfies upload_id not in (...), so deleteReadInfoNotIncludeUploadId
				// never removes such rows.
				if (readInfoDTO.getUpload_id() != 0) {
					insertStmt.bindLong(14, readInfoDTO.getUpload_id());
				} else {
					insertStmt.bindNull(14);
				}
				if (readInfoDTO.getOld_type() != 0) {
					insertStmt.bindLong(15, readInfoDTO.getOld_type());
				} else {
					insertStmt.bindNull(15);
				}
			    if (readInfoDTO.getMemo() != null) {
                    insertStmt.bindString(16, readInfoDTO.getMemo());
                } else {
                    insertStmt.bindNull(16);
                }
				// executeInsert returns the new row id. Writing it back into the DTO lets later
				// update and delete calls, which all match on id, find this row.
				long lastInsert = insertStmt.executeInsert();
				readInfoDTO.setId(lastInsert);

				// Resets every parameter to NULL before the next DTO is bound.
				insertStmt.clearBindings();
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			// The statement is closed before the handle that compiled it.
			if(insertStmt != null) insertStmt.close();
			if(db != null) {
				db.close();
			}
		}
	}

    public synchronized void updateReadInfo(ArrayList<ReadInfoDTO> updateValues) throws SQLException {
        // Follows the binding rules of insertReadInfo, running one update per DTO matched by id
        // and without a transaction. book_num, split_num, file_type, mark_progress, mark_string
        // and old_type are not written, so they keep their stored values. An id that matches no
        // row changes nothing and raises no error.
        if (updateValues == null || updateValues.isEmpty()) {
            return;
        }
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;
        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set" +
                    " info_type = ? ," +
                    " mark_time= ?," +
                    " content = ?," +
                    " mark_position = ?," +
                    " mark_position_end = ?," +
                    " color = ?," +
                    " deleted_yn = ?," +
                    " uploaded_yn = ?," +
                    " upload_id = ?," +
                    " memo = ? where id = ? ");
            for (ReadInfoDTO readInfoDTO : updateValues) {
                updateStmt.bindLong(1, readInfoDTO.getInfo_type());

                if (readInfoDTO.getMark_time() != null) {
                    updateStmt.bindString(2, readInfoDTO.getMark_time());
                } else {
                    updateStmt.bindNull(2);
                }
                if (readInfoDTO.getContent() != null) {
                    updateStmt.bindString(3, readInfoDTO.getContent());
                } else {
                    updateStmt.bindNull(3);
                }
                updateStmt.bindLong(4, readInfoDTO.getMark_position());
                updateStmt.bindLong(5, readInfoDTO.getMark_position_end());
                updateStmt.bindLong(6, readInfoDTO.getColor());

                if (readInfoDTO.isDeleted()) {
                    updateStmt.bindString(7, "Y");
                } else {
                    updateStmt.bindString(7, "N");
                }
                if (readInfoDTO.isUploaded()) {
                    updateStmt.bindString(8, "Y");
                } else {
                    updateStmt.bindString(8, "N");
                }
                if (readInfoDTO.getUpload_id() != 0) {
                    updateStmt.bindLong(9, readInfoDTO.getUpload_id());
                } else {
                    updateStmt.bindNull(9);
                }
                if (readInfoDTO.getMemo() != null) {
                    updateStmt.bindString(10, readInfoDTO.getMemo());
                } else {
                    updateStmt.bindNull(10);
                }
                // The id is the last parameter because it belongs to the where clause. An id of 0
                // matches no row, since autoincrement ids start at 1.
                updateStmt.bindLong(11, readInfoDTO.getId());
                updateStmt.execute();
                updateStmt.clearBindings();
            }
        } catch (SQLException e) {
            throw e;
        }finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 하나의 인자를 이용하여 읽기 정보 한건을 조회 한다.
     * @param readInfo_id
     * @return DTO[ReadInfoDTO]
     * @throws SQLiteException
     */
    public synchronized ReadInfoDTO selectReadInfo(long readInfo_id) throws SQLiteException {

        // The id is concatenated into the SQL as a quoted literal. Because id is an integer
        // primary key, SQLite applies numeric affinity to the text, so for id 42 the clause where
        // id = '42' still matches row 42. The row is mapped before the return completes, and only
        // then does finally close the cursor and handle. No row gives null, and deleted rows are
        // returned too, since deleted_yn is not checked.
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            // 쿼리실행
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from readinfo where id = '"+readInfo_id+"' " , null );

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ReadInfoDTO) ObjectFactory.resultSet2DTO(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    /**
     * 책번호와 분할 번호, 파일형태로 조회
     * @param book_num
     * @param split_num
     * @param file_type
     * @return
     * @throws SQLiteException
     */
    public synchronized ArrayList<ReadInfoDTO> selectReadInfo(String book_num, String split_num, String file_type) throws SQLiteException {
        // Returns every row of the book part and file type, of any info_type, deleted or not. An
        // empty result gives null rather than an empty list, as in every list query here, so
        // callers must check for null.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 쿼리실행
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from readinfo where book_num = ? and split_num = ? and file_type = ? " , new String[]{book_num, split_num, file_type} );
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    /**
     * Removes the row for good, unlike updateDeleted, which only sets deleted_yn. A null DTO is
     * ignored, and an id matching no row deletes nothing.
     */
    public synchronized void deleteReadInfo(ReadInfoDTO rdto) throws SQLException {
        if (rdto == null) {
            return;
        }
        SQLiteDatabase db = null;
        SQLiteStatement deleteStmt = null;
        try {
            db = getWritableDatabase();
            deleteStmt = db.compileStatement("delete from readinfo  where id= ?");
            deleteStmt.bindLong(1, rdto.getId());
            deleteStmt.execute();
        } catch (SQLException e) {
            throw e;
        }finally{
            if(deleteStmt != null) deleteStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * All deletes share one transaction, and setTransactionSuccessful is reached only after the
     * last row. If any delete throws, endTransaction in finally rolls every earlier delete back.
     * An empty list commits an empty transaction, and a null list returns before opening the
     * database.
     */
    public synchronized void deleteReadInfo(ArrayList<ReadInfoDTO> rdto) throws SQLException {

        if (rdto == null) {
            return;
        }
        SQLiteDatabase db = null;
        SQLiteStatement deleteStmt = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            deleteStmt = db.compileStatement("delete from readinfo where id= ?");
            for (ReadInfoDTO readinfo : rdto) {
                deleteStmt.clearBindings();
                deleteStmt.bindLong(1, readinfo.getId());
                deleteStmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally{
            if(deleteStmt != null) deleteStmt.close();
            if(db != null) {
                // endTransaction has to run before close, since it commits or rolls back on this
                // handle.
                db.endTransaction();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 업로드 완료된 항목 중 주어진 upload_id 목록에 없는 항목을 삭제하고, 삭제된 항목을 반환한다.
     * @param bookNum
     * @param splitNum
     * @param fileType
     * @param readInfoDTOS
     * @param delete_last_read true이면 마지막 읽기 위치도 삭제 대상에 포함한다. false이면 마지막 읽기 위치는 삭제하지 않는다.
     * @return
     * @throws SQLException
     */
    public synchronized ArrayList<ReadInfoDTO> deleteReadInfoNotIncludeUploadId(String bookNum, String splitNum, String fileType, ArrayList<ReadInfoDTO> readInfoDTOS, boolean delete_last_read) throws SQLException {

        // Matching rows are read first and deleted second, using the same condition, so the
        // returned list holds the rows the delete then removes. Both statements run on one handle
        // inside this synchronized call but outside a transaction. When nothing matches, null is
        // returned and the delete removes nothing. deleted_yn is not checked, so flagged rows are
        // returned and removed as well.
        SQLiteDatabase db = null;
        SQLiteStatement deleteStmt = null;
        Cursor cursor = null;
        try {
	        String query = "";
	        ArrayList<ReadInfoDTO> dtos = null;
            // Builds the id list as text. Example: DTOs with upload ids 7 and 9 give "7,9,", and
            // the substring below drops the trailing comma to give "7,9". A null or empty list
            // gives "0", so every uploaded row of the book part whose upload_id is neither NULL
            // nor 0 qualifies.
            String upload_ids = "";
            if(readInfoDTOS != null && !readInfoDTOS.isEmpty()){
                for(ReadInfoDTO readInfoDTO : readInfoDTOS) {
                    upload_ids += readInfoDTO.getUpload_id() + ",";
                }
            } else {
                upload_ids = "0,";
            }
            // Both branches above leave a trailing comma, so removing the last character never
            // cuts into an id.
            upload_ids = upload_ids.substring(0,upload_ids.length()-1);

            db = getWritableDatabase();
            //select
            query = "select * from readinfo where book_num = ? and split_num = ? and file_type = ? and upload_id not in (" +upload_ids +") and uploaded_yn ='Y' ";
	        // When delete_last_read is false, rows with info_type 0 are kept. The added clause
	        // starts with and, relying on the trailing space of the base query.
	        if (!delete_last_read) {
		        query += "and info_type <> 0";
	        }
            cursor = db.rawQuery(query , new String[]{bookNum, splitNum, fileType} );
            if (cursor != null && cursor.moveToFirst()) {
                dtos = (ArrayList<ReadInfoDTO>) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class,null, cursor);
            }

            //delete
	        query = "delete from readinfo where book_num = ? and split_num = ? and file_type = ? and upload_id not in (" +upload_ids +") and uploaded_yn ='Y' ";
	        if (!delete_last_read) {
		        query += "and info_type <> 0";
	        }
	        deleteStmt = db.compileStatement(query);
	        deleteStmt.bindString(1, bookNum);
	        deleteStmt.bindString(2, splitNum);
	        deleteStmt.bindString(3, fileType);
	        deleteStmt.execute();

            return dtos;

        } catch (SQLException e) {
            throw e;
        } finally{
            if(cursor != null) cursor.close();
            if(deleteStmt != null) deleteStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 파일타입이 없는 항목들을 찾아서 반환한다.
     * @return
     * @throws SQLiteException
     */
    public synchronized ArrayList<ReadInfoDTO> findMissingFileType() throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            // Matches rows whose file_type is NULL or '', such as rows carried over from the
            // version 2 rebuild, which got '' by default. updateFileType(ArrayList) is the
            // matching writer.
            cursor = db.rawQuery("select * from readinfo where file_type is null or file_type = '' " , null );
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    public synchronized void updateFileType(ArrayList<ReadInfoDTO> updateReadInfoDTOs) throws SQLException {

        // Each row gets its DTO's file_type by id inside one transaction, which is rolled back as
        // a whole if any update throws. A null list returns before opening the database.
        if (updateReadInfoDTOs == null) {
            return;
        }
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            updateStmt = db.compileStatement("update readinfo set file_type = ? where id= ?");
            for (ReadInfoDTO readinfo : updateReadInfoDTOs) {
                updateStmt.clearBindings();
                // A null file_type is written as '', so that row still matches findMissingFileType
                // afterwards.
                if(readinfo.getFile_type() != null){
                    updateStmt.bindString(1, readinfo.getFile_type());
                }else{
                    updateStmt.bindString(1, "");
                }
                updateStmt.bindLong(2, readinfo.getId());
                updateStmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.endTransaction();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    public synchronized void updateFileType(String book_num, String split_num, String file_type) throws SQLException {

        // Rewrites file_type on every row of the book part, whatever its info_type, deletion flag
        // or current file_type, and without a transaction. All three arguments go to bindString
        // and must not be null.
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;
        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set file_type = ? where book_num= ? and split_num = ?");
            updateStmt.bindString(1, file_type);
            updateStmt.bindString(2, book_num);
            updateStmt.bindString(3, split_num);
            updateStmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    public synchronized ReadInfoDTO insertLastRead(ReadInfoDTO readinfo) throws SQLException {
        // Always stores info_type 0, whatever the DTO holds, and does not check for an existing
        // last-read row of the same book part. Repeated calls therefore add more rows, and
        // selectLastRead returns only one of them. mark_string, color and memo are left NULL.
        if (readinfo == null) {
            return null;
        }

        SQLiteDatabase db = null;
        SQLiteStatement insertStmt = null;
        try {
            db = getWritableDatabase();
            //마지막 읽기정보
            insertStmt = db.compileStatement("insert into readinfo (book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_position_end, mark_progress, deleted_yn, uploaded_yn, upload_id)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            insertStmt.bindString(1, readinfo.getBook_num());
            insertStmt.bindString(2, readinfo.getSplit_num());
            insertStmt.bindString(3, readinfo.getFile_type());
            insertStmt.bindLong(4, 0);

            if (readinfo.getMark_time() != null) {
                insertStmt.bindString(5, readinfo.getMark_time());
            } else {
                insertStmt.bindNull(5);
            }
            if (readinfo.getContent() != null) {
                insertStmt.bindString(6, readinfo.getContent());
            } else {
                insertStmt.bindNull(6);
            }

            // Unlike bookmarks and highlights, a position or end of 0 is stored as NULL here and
            // in updateLastRead.
            if (readinfo.getMark_position() != 0) {
                insertStmt.bindLong(7, readinfo.getMark_position());
            } else {
                insertStmt.bindNull(7);
            }
            if (readinfo.getMark_position_end() != 0) {
                insertStmt.bindLong(8, readinfo.getMark_position_end());
            } else {
                insertStmt.bindNull(8);
            }

            if (readinfo.getMark_progress() != null) {
                insertStmt.bindString(9, readinfo.getMark_progress());
            } else {
                insertStmt.bindNull(9);
            }

            if(readinfo.isDeleted()){
                insertStmt.bindString(10, "Y");
            } else {
                insertStmt.bindString(10, "N");
            }
            if(readinfo.isUploaded()){
                insertStmt.bindString(11, "Y");
            } else {
                insertStmt.bindString(11, "N");
            }
            if (readinfo.getUpload_id() != 0) {
                insertStmt.bindLong(12, readinfo.getUpload_id());
            } else {
                insertStmt.bindNull(12);
            }

            // The new row id is written into the same DTO, which is also the return value.
            long lastInertId = insertStmt.executeInsert();

            readinfo.setId(lastInertId);
        } catch (SQLException e) {
            throw e;
        } finally{
            if(insertStmt != null) insertStmt.close();
            if(db != null) {
                db.close();
            }
        }
        return readinfo;
    }

    public synchronized void updateLastRead(ReadInfoDTO readinfo) throws SQLException {
        // Rewrites the position and sync fields of an existing last-read row matched by id.
        // book_num, split_num, file_type and info_type are left as stored. A null DTO returns
        // without opening the database.
        if (readinfo == null) {
            return;
        }

        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;
        try {
            db = getWritableDatabase();
            //마지막 읽기정보
            updateStmt = db.compileStatement("update readinfo set mark_time = ? , content = ?, mark_position = ?, mark_position_end = ?, mark_progress = ?, deleted_yn = ?, uploaded_yn = ?, upload_id = ? where id = ? ");

            if (readinfo.getMark_time() != null) {
                updateStmt.bindString(1, readinfo.getMark_time());
            } else {
                updateStmt.bindNull(1);
            }
            if (readinfo.getContent() != null) {
                updateStmt.bindString(2, readinfo.getContent());
            } else {
                updateStmt.bindNull(2);
            }

            if (readinfo.getMark_position() != 0) {
                updateStmt.bindLong(3, readinfo.getMark_position());
            } else {
                updateStmt.bindNull(3);
            }
            if (readinfo.getMark_position_end() != 0) {
                updateStmt.bindLong(4, readinfo.getMark_position_end());
            } else {
                updateStmt.bindNull(4);
            }

            if (readinfo.getMark_progress() != null) {
                updateStmt.bindString(5, readinfo.getMark_progress());
            } else {
                updateStmt.bindNull(5);
            }

            if(readinfo.isDeleted()){
                updateStmt.bindString(6, "Y");
            } else {
                updateStmt.bindString(6, "N");
            }
            if(readinfo.isUploaded()){
                updateStmt.bindString(7, "Y");
            } else {
                updateStmt.bindString(7, "N");
            }
            if (readinfo.getUpload_id() != 0) {
                updateStmt.bindLong(8, readinfo.getUpload_id());
            } else {
                updateStmt.bindNull(8);
            }
            //where id
            updateStmt.bindLong(9, readinfo.getId());

            updateStmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 북마크 한건을 추가한다.
     * @param readinfo
     * @return
     * @throws SQLException
     */
    public synchronized ReadInfoDTO insertBookMark(ReadInfoDTO readinfo)throws SQLException {

        // Always stores info_type 1. mark_position and mark_position_end are stored even when 0,
        // while color, old_type and memo are left NULL.
        if (readinfo == null) {
            return null;
        }

        SQLiteDatabase db = null;
        SQLiteStatement insertBookmarkStmt = null;
        try {
            db = getWritableDatabase();
            insertBookmarkStmt = db.compileStatement("insert into readinfo (book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_progress, mark_string, mark_position_end, deleted_yn, uploaded_yn, upload_id)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?)");

            insertBookmarkStmt.bindString(1, readinfo.getBook_num());
            insertBookmarkStmt.bindString(2, readinfo.getSplit_num());
            insertBookmarkStmt.bindString(3, readinfo.getFile_type());
            insertBookmarkStmt.bindLong(4, 1);

            if (readinfo.getMark_time() != null) {
                insertBookmarkStmt.bindString(5, readinfo.getMark_time());
            } else {
                insertBookmarkStmt.bindNull(5);
            }
            if (readinfo.getContent() != null) {
                insertBookmarkStmt.bindString(6, readinfo.getContent());
            } else {
                insertBookmarkStmt.bindNull(6);
            }

            insertBookmarkStmt.bindLong(7, readinfo.getMark_position());

            if (readinfo.getMark_progress() != null) {
                insertBookmarkStmt.bindString(8, readinfo.getMark_progress());
            } else {
                insertBookmarkStmt.bindNull(8);
            }

            if (readinfo.getMark_string() != null) {
                insertBookmarkStmt.bindString(9, readinfo.getMark_string());
            } else {
                insertBookmarkStmt.bindNull(9);
            }

            insertBookmarkStmt.bindLong(10, readinfo.getMark_position_end());

            if(readinfo.isDeleted()){
                insertBookmarkStmt.bindString(11, "Y");
            } else {
                insertBookmarkStmt.bindString(11, "N");
            }
            if(readinfo.isUploaded()){
                insertBookmarkStmt.bindString(12, "Y");
            } else {
                insertBookmarkStmt.bindString(12, "N");
            }
            if (readinfo.getUpload_id() != 0) {
                insertBookmarkStmt.bindLong(13, readinfo.getUpload_id());
            } else {
                insertBookmarkStmt.bindNull(13);
            }

            long lastInsert = insertBookmarkStmt.executeInsert();

            // A row id of 0 makes the method return null and leaves the DTO's id unchanged. Any
            // other value is set on the DTO, which is then returned; finally still closes the
            // statement and handle on both paths.
            if(lastInsert == 0){
                return null;
            }
            readinfo.setId(lastInsert);

        } catch (SQLException e) {
            throw e;
        } finally{
            if(insertBookmarkStmt != null) insertBookmarkStmt.close();
            if(db != null) {
                db.close();
            }
        }
        return readinfo;
    }

    /**
     * 마지막 읽기 위치를 조회한다
     * @param book_num
     * @param split_num
     * @param file_type
     * @return
     * @throws SQLiteException
     */
    public synchronized ReadInfoDTO selectLastRead(String book_num, String split_num, String file_type) throws SQLiteException {

        // Returns the first non-deleted info_type 0 row. The query has no order by, so when
        // several such rows exist, which one comes first is not fixed by the query.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 쿼리실행
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and info_type = 0" +
                    " and file_type = ?" +
                    " and deleted_yn = 'N' " , new String[]{book_num, split_num, file_type} );

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ReadInfoDTO) ObjectFactory.resultSet2DTO(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    /**
     * 해당 책번호 분할번호의 모든 북마크를 조회한다.
     * @param book_num
     * @param split_num
     * @param file_type
     * @return
     * @throws SQLiteException
     */
    public synchronized ArrayList<ReadInfoDTO> selectBookMark(String book_num, String split_num, String file_type) throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 쿼리실행
            db = getReadableDatabase();
            // Newest first: ids come from autoincrement, so a larger id means a later insert.
            cursor = db.rawQuery("select * from readinfo where book_num = ?" +
                            " and split_num = ?" +
                            " and info_type = 1" +
                            " and file_type = ?" +
                            " and deleted_yn = 'N' order by id desc" ,
                    new String[]{book_num, split_num, file_type} );

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    /**
     * 겹치는 북마크만 조회한다.
     * @param readinfo
     * @return
     * @throws SQLiteException
     */
    public synchronized ReadInfoDTO selectBookMark(ReadInfoDTO readinfo) throws SQLiteException {

        // Finds one non-deleted bookmark with the same book part, file type and content that
        // overlaps the given mark. The DTO is read without a check, so it must not be null.
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            // 쿼리실행
            db = getReadableDatabase();
            String query = "select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and info_type = 1" +
                    " and file_type = ?" +
                    " and content = ?" +
                    " and deleted_yn = 'N' ";
            // With a range end, a stored bookmark matches if its start lies in [start, end) or its
            // end lies in (start, end). Example for 100 to 200: a stored 150 to 250 matches by its
            // start and 50 to 150 by its end, while 200 to 300 does not, as 200 is not below 200.
            // Without an end (0), only an equal start matches. Positions are concatenated as
            // numbers, while the strings are bound.
            if(readinfo.getMark_position_end()!=0) {
                query += "and ((mark_position >= " + readinfo.getMark_position() + " and mark_position < " + readinfo.getMark_position_end() + ") " +
                        "or (mark_position_end > " + readinfo.getMark_position() + " and mark_position_end < " + readinfo.getMark_position_end() + ")) ";
            } else {
                query += "and mark_position = "+ readinfo.getMark_position()+" ";
            }
             // limit 1 stops at the first match, and with no order by, which match that is is not
             // fixed.
             query += "limit 1";
            cursor = db.rawQuery(query, new String[]{readinfo.getBook_num(), readinfo.getSplit_num(), readinfo.getFile_type(), readinfo.getContent()} );

            if(cursor!=null && cursor.moveToFirst()) {
                return (ReadInfoDTO) ObjectFactory.resultSet2DTO(ReadInfoDTO.class, null, cursor);
            }

        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cursor != null)  cursor.close();
            if (db != null)      db.close();
        }
        return null;
    }

    public synchronized ArrayList<ReadInfoDTO> selectBookMarkTwoPageView(ReadInfoDTO readinfo, int[] search_mark_position) throws SQLiteException {

        // Lists non-deleted bookmarks whose start equals either of two positions. Example: {12,
        // 13} gives mark_position in (12,13). The array needs at least two elements, or indexing
        // throws ArrayIndexOutOfBoundsException; later elements are ignored.
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            // 쿼리실행
            db = getReadableDatabase();
            String query = "select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and info_type = 1" +
                    " and file_type = ?" +
                    " and content = ?" +
                    " and deleted_yn = 'N' ";
            query += "and "+ "mark_position in ("+search_mark_position[0]+","+search_mark_position[1]+") ";
            cursor = db.rawQuery(query, new String[]{readinfo.getBook_num(), readinfo.getSplit_num(), readinfo.getFile_type(), readinfo.getContent()} );

            if(cursor!=null && cursor.moveToFirst()) {
                return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
            }

        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cursor != null)  cursor.close();
            if (db != null)      db.close();
        }
        return null;
    }

    /**
     * 새로운 형광팬 1건을 등록한다.
     * @param readinfo
     * @return
     * @throws SQLException
     */
    public synchronized ReadInfoDTO insertHighlighterPen(ReadInfoDTO readinfo) throws SQLException {

        // Always stores info_type 2 and, unlike insertBookMark, also the color. It uses the same
        // null binding rules and the same handling of a row id of 0 as insertBookMark.
        if (readinfo == null) {
            return null;
        }

        SQLiteDatabase db = null;
        SQLiteStatement insertHighlighterPenStmt = null;

        try {
            db = getWritableDatabase();
            insertHighlighterPenStmt = db.compileStatement("insert into readinfo (book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_progress, mark_string, mark_position_end, color, deleted_yn, uploaded_yn, upload_id)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?)");

            insertHighlighterPenStmt.bindString(1, readinfo.getBook_num());
            insertHighlighterPenStmt.bindString(2, readinfo.getSplit_num());
            insertHighlighterPenStmt.bindString(3, readinfo.getFile_type());
            insertHighlighterPenStmt.bindLong(4, 2);

            if (readinfo.getMark_time() != null) {
                insertHighlighterPenStmt.bindString(5, readinfo.getMark_time());
            } else {
                insertHighlighterPenStmt.bindNull(5);
            }
            if (readinfo.getContent() != null) {
                insertHighlighterPenStmt.bindString(6, readinfo.getContent());
            } else {
                insertHighlighterPenStmt.bindNull(6);
            }

            insertHighlighterPenStmt.bindLong(7, readinfo.getMark_position());

            if (readinfo.getMark_progress() != null) {
                insertHighlighterPenStmt.bindString(8, readinfo.getMark_progress());
            } else {
                insertHighlighterPenStmt.bindNull(8);
            }

            if (readinfo.getMark_string() != null) {
                insertHighlighterPenStmt.bindString(9, readinfo.getMark_string());
            } else {
                insertHighlighterPenStmt.bindNull(9);
            }

            insertHighlighterPenStmt.bindLong(10, readinfo.getMark_position_end());
            insertHighlighterPenStmt.bindLong(11, readinfo.getColor());

            if(readinfo.isDeleted()){
                insertHighlighterPenStmt.bindString(12, "Y");
            } else {
                insertHighlighterPenStmt.bindString(12, "N");
            }
            if(readinfo.isUploaded()){
                insertHighlighterPenStmt.bindString(13, "Y");
            } else {
                insertHighlighterPenStmt.bindString(13, "N");
            }
            if (readinfo.getUpload_id() != 0) {
                insertHighlighterPenStmt.bindLong(14, readinfo.getUpload_id());
            } else {
                insertHighlighterPenStmt.bindNull(14);
            }

            long lastInsert = insertHighlighterPenStmt.executeInsert();

            if(lastInsert == 0){
                return null;
            }
            readinfo.setId(lastInsert);
        } catch (SQLException e) {
            throw e;
        } finally{
            if(insertHighlighterPenStmt != null) insertHighlighterPenStmt.close();
            if(db != null) {
                db.close();
            }
        }
        return readinfo;
    }

    /**
     * 해당 책번호 분할번호의 모든 형광펜을 조회한다.
     * @param book_num
     * @param split_num
     * @param file_type
     * @return
     * @throws SQLiteException
     */
    public synchronized ArrayList<ReadInfoDTO> selectHighlighterPen(String book_num, String split_num, String file_type) throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;


        try {
            // 쿼리실행
            db = getReadableDatabase();
            // info_type in (2,3) returns memos together with highlights, newest first by id.
            cursor = db.rawQuery("select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and file_type = ?" +
                    " and info_type in (2,3) and deleted_yn = 'N' order by id desc" ,
                    new String[]{book_num, split_num, file_type} );

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }


    /**
     * 이미 등록되어 있는 형광펜 인지 여부를 반환한다
     * @param readinfo
     * @return
     * @throws SQLiteException
     */
    public synchronized boolean hasHighlighterPen(ReadInfoDTO readinfo) throws SQLiteException {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;

        // Counts non-deleted highlights or memos with the same book part, file type and content,
        // ignoring position, and any count above zero gives true. simpleQueryForLong reads the
        // single count column. All four values go to bindString and must not be null.
        boolean result = false;
        try {
            db = getReadableDatabase();
            stmt = db.compileStatement("select count(*) cnt from readinfo where book_num = ? and split_num = ? and file_type = ? and info_type in (2,3) and content = ? and deleted_yn = 'N' ");

            stmt.bindString(1, readinfo.getBook_num());
            stmt.bindString(2, readinfo.getSplit_num());
            stmt.bindString(3, readinfo.getFile_type());
            stmt.bindString(4, readinfo.getContent());
            long ret = stmt.simpleQueryForLong();

            if(ret > 0) result = true;

        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(stmt != null) stmt.close();
            if(db != null) db.close();
        }
        return result;
    }

    /**
     * 겹치는 형광펜만 조회한다.
     * @param readinfo
     * @return
     * @throws SQLiteException
     */
    public synchronized ReadInfoDTO selectHighlighterPen(ReadInfoDTO readinfo) throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            // 쿼리실행
            db = getReadableDatabase();
            // A stored range [s, e) matches the new [S, E) in three ways: it covers S (s <= S <
            // e), it covers E (s < E <= e), or it lies strictly inside (s > S and e < E). Example
            // for S=100 and E=200: 90 to 110, 190 to 250, 120 to 180 and 50 to 300 all match. 200
            // to 300 does not, since ranges that only touch are not counted.
            String query = "select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and file_type = ?" +
                    " and info_type in (2,3) and content = ?" +

                    " and ((mark_position <=  " + readinfo.getMark_position() + " and mark_position_end > " + readinfo.getMark_position() + ") " +
                    " or (mark_position < " + readinfo.getMark_position_end() + " and mark_position_end >= " + readinfo.getMark_position_end() + ")" +
                    " or (mark_position > " + readinfo.getMark_position() + " and mark_position_end < " + readinfo.getMark_position_end() + ")) " +
                    "and deleted_yn = 'N' " +
                    "order by mark_time asc, id asc limit 1"; // 최초등록된 것을 반환
            // The query's order by compares mark_time as text, and NULL sorts before any text in
            // ascending order, so a row without mark_time comes first; id breaks ties.
            cursor = db.rawQuery(query, new String[]{readinfo.getBook_num(), readinfo.getSplit_num(), readinfo.getFile_type(), readinfo.getContent()} );

            if(cursor!=null && cursor.moveToFirst()) {
                return (ReadInfoDTO) ObjectFactory.resultSet2DTO(ReadInfoDTO.class, null, cursor);
            }

        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cursor != null)  cursor.close();
            if (db != null)      db.close();
        }
        return null;
    }

    public synchronized ArrayList<ReadInfoDTO> selectHighlighterPenList(ReadInfoDTO readinfo) throws SQLiteException {

        // Returns every non-deleted highlight or memo whose start and end equal the given ones
        // exactly, unlike the overlap match in selectHighlighterPen(ReadInfoDTO).
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            // 쿼리실행
            db = getReadableDatabase();
            String query = "select * from readinfo where book_num = ?" +
                    " and split_num = ?" +
                    " and file_type = ?" +
                    " and info_type in (2,3) and content = ?" +
                    " and mark_position = " + readinfo.getMark_position() + " and mark_position_end = " + readinfo.getMark_position_end() + " and deleted_yn = 'N'";

            cursor = db.rawQuery(query, new String[]{readinfo.getBook_num(), readinfo.getSplit_num(), readinfo.getFile_type(), readinfo.getContent()} );

            if(cursor!=null && cursor.moveToFirst()) {
                return (ArrayList<ReadInfoDTO>) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
            }

        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (cursor != null)  cursor.close();
            if (db != null)      db.close();
        }
        return null;
    }

    public synchronized void updateHighlighterPen(ReadInfoDTO modifyHighlighterPenDTO) throws SQLiteException {

        // Changes only mark_time and color of the row with the given id, whatever its info_type.
        // There is no null check on the DTO, so it must not be null.
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;

        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set mark_time = ?, color = ? where id = ? ");

            if (modifyHighlighterPenDTO.getMark_time() != null) {
                updateStmt.bindString(1, modifyHighlighterPenDTO.getMark_time());
            } else {
                updateStmt.bindNull(1);
            }

            updateStmt.bindLong(2, modifyHighlighterPenDTO.getColor());

            updateStmt.bindLong(3, modifyHighlighterPenDTO.getId());

            updateStmt.execute();

        } catch(SQLiteException e) {
            throw e;
        } finally {
            if (updateStmt != null) updateStmt.close();
            if (db != null)         db.close();
        }
    }
    public synchronized ReadInfoDTO insertMemo(ReadInfoDTO memo) throws SQLException {

        // Always stores info_type 3 together with the memo text and returns the argument with its
        // id set. Unlike insertBookMark, a row id of 0 is not treated specially.
        if (memo == null) {
            return null;
        }

        SQLiteDatabase db = null;
        SQLiteStatement insertMemoStmt = null;

        try {
            db = getWritableDatabase();
            insertMemoStmt = db.compileStatement("insert into readinfo (book_num, split_num, file_type, info_type, mark_time, content, mark_position, mark_progress, mark_string, mark_position_end, color, deleted_yn, uploaded_yn, upload_id, memo)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?,?)");

            insertMemoStmt.bindString(1, memo.getBook_num());
            insertMemoStmt.bindString(2, memo.getSplit_num());
            insertMemoStmt.bindString(3, memo.getFile_type());
            insertMemoStmt.bindLong(4, 3);

            if (memo.getMark_time() != null) {
                insertMemoStmt.bindString(5, memo.getMark_time());
            } else {
                insertMemoStmt.bindNull(5);
            }
            if (memo.getContent() != null) {
                insertMemoStmt.bindString(6, memo.getContent());
            } else {
                insertMemoStmt.bindNull(6);
            }

            insertMemoStmt.bindLong(7, memo.getMark_position());

            if (memo.getMark_progress() != null) {
                insertMemoStmt.bindString(8, memo.getMark_progress());
            } else {
                insertMemoStmt.bindNull(8);
            }

            if (memo.getMark_string() != null) {
                insertMemoStmt.bindString(9, memo.getMark_string());
            } else {
                insertMemoStmt.bindNull(9);
            }

            insertMemoStmt.bindLong(10, memo.getMark_position_end());
            insertMemoStmt.bindLong(11, memo.getColor());

            if(memo.isDeleted()){
                insertMemoStmt.bindString(12, "Y");
            } else {
                insertMemoStmt.bindString(12, "N");
            }
            if(memo.isUploaded()){
                insertMemoStmt.bindString(13, "Y");
            } else {
                insertMemoStmt.bindString(13, "N");
            }
            if (memo.getUpload_id() != 0) {
                insertMemoStmt.bindLong(14, memo.getUpload_id());
            } else {
                insertMemoStmt.bindNull(14);
            }

            if (memo.getMemo() != null) {
                insertMemoStmt.bindString(15, memo.getMemo());
            } else {
                insertMemoStmt.bindNull(15);
            }

           long id = insertMemoStmt.executeInsert();
            memo.setId(id);
            insertMemoStmt.close();

        } catch (SQLException e) {
            throw e;
        } finally{
            if(insertMemoStmt != null) insertMemoStmt.close();
            if(db != null) {
                db.close();
            }
        }
        return memo;
    }

    public synchronized void migrationMemo(ReadInfoDTO memo) throws SQLException {

        // A null DTO or an id of 0 returns without touching the database, since the update matches
        // on an existing id.
        if (memo == null || memo.getId() == 0) {
            return ;
        }
        SQLiteDatabase db = null;
        SQLiteStatement updateMemoStmt = null;

        try {
            db = getWritableDatabase();
            // Turns an existing row into a memo. SQLite evaluates every right-hand side of an
            // update against the row as it was, so old_type = info_type saves the previous type
            // before info_type becomes 3. Example: a highlight with info_type 2 ends with
            // info_type 3 and old_type 2. upload_id is left unchanged.
            updateMemoStmt = db.compileStatement("update readinfo set info_type = ?, mark_time = ?, old_type = info_type, uploaded_yn = ?, memo = ? where id = ?");

            updateMemoStmt.bindLong(1, 3);

            if (memo.getMark_time() != null) {
                updateMemoStmt.bindString(2, memo.getMark_time());
            } else {
                updateMemoStmt.bindNull(2);
            }

            if(memo.isUploaded()){
                updateMemoStmt.bindString(3, "Y");
            } else {
                updateMemoStmt.bindString(3, "N");
            }
            if (memo.getMemo() != null) {
                updateMemoStmt.bindString(4, memo.getMemo());
            } else {
                updateMemoStmt.bindNull(4);
            }

            updateMemoStmt.bindLong(5, memo.getId());


            updateMemoStmt.execute();
            updateMemoStmt.close();

        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateMemoStmt != null) updateMemoStmt.close();
            if(db != null) {
                db.close();
            }
        }
        return;
    }

    public synchronized  void updateMemo(ReadInfoDTO memo) throws SQLiteException {

        // Rewrites only mark_time, uploaded_yn and memo for the given id, leaving info_type,
        // positions and color as stored. The DTO must not be null.
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;

        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set mark_time =?, uploaded_yn =?, memo = ? where id = ? ");

            if (memo.getMark_time() != null) {
                updateStmt.bindString(1, memo.getMark_time());
            } else {
                updateStmt.bindNull(1);
            }
            if(memo.isUploaded()){
                updateStmt.bindString(2, "Y");
            } else {
                updateStmt.bindString(2, "N");
            }
            if (memo.getMemo() != null) {
                updateStmt.bindString(3, memo.getMemo());
            } else {
                updateStmt.bindNull(3);
            }

            updateStmt.bindLong(4, memo.getId());

            updateStmt.execute();

        } catch(SQLiteException e) {
            throw e;
        } finally {
            if (updateStmt != null) updateStmt.close();
            if (db != null)         db.close();
        }
    }


    /**
     * 스크랩 목록을 조회한다.
     * @param book_num
     * @param split_num
     * @param file_type
     * @return
     * @throws SQLiteException
     */
    public synchronized ArrayList<ReadInfoDTO> selectScrapList(String book_num, String split_num, String file_type) throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 쿼리실행
            db = getReadableDatabase();
            // Lists every row of the book part except last-read ones, deleted or not, ordered by
            // content descending as text.
            cursor = db.rawQuery("select * from readinfo where book_num = ? and split_num = ? and file_type = ? and info_type != 0 order by content desc" , new String[]{book_num, split_num, file_type} );
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }

    public synchronized ArrayList<ReadInfoDTO> selectScrapList(String book_num, String split_num, String file_type, String content) throws SQLiteException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 쿼리실행
            db = getReadableDatabase();
            // String.valueOf turns a null content into the text "null". The bound argument is
            // therefore never null, and the query then matches only rows whose content is that
            // text.
            cursor = db.rawQuery("select * from readinfo where book_num = ? and split_num = ? and file_type = ? and content = ? and info_type != 0" , new String[]{book_num, split_num, file_type, String.valueOf(content)} );
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return (ArrayList) ObjectFactory.resultSet2DTOList(ReadInfoDTO.class, null, cursor);
                }
            }
        } catch(SQLiteException e) {
            throw e;
        } finally {
            if(cursor != null)  cursor.close();
            if(db != null)      db.close();
        }
        return null;
    }


    public synchronized void updateDeleted(ReadInfoDTO readinfo) throws SQLiteException {
        // Soft delete: the row stays, and the queries that filter on deleted_yn = 'N' stop
        // returning it. selectReadInfo, selectScrapList, findMissingFileType and
        // deleteReadInfoNotIncludeUploadId still see it. Passing a DTO whose isDeleted is false
        // clears the flag again.
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;

        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set deleted_yn = ?  where id = ? ");
            if(readinfo.isDeleted()){
                updateStmt.bindString(1, "Y");
            } else {
                updateStmt.bindString(1, "N");
            }
            updateStmt.bindLong(2, readinfo.getId());

            updateStmt.execute();

        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }

    public synchronized void updateUploaded(ReadInfoDTO readinfo) throws SQLiteException {
        // Sets the upload flag, upload_id and old_type together, storing a 0 for upload_id or
        // old_type as NULL. Calling this with old_type 0 clears an old_type that migrationMemo
        // saved, and a NULL upload_id keeps the row out of deleteReadInfoNotIncludeUploadId.
        SQLiteDatabase db = null;
        SQLiteStatement updateStmt = null;

        try {
            db = getWritableDatabase();
            updateStmt = db.compileStatement("update readinfo set uploaded_yn = ?, upload_id = ?, old_type = ?  where id = ? ");
            if(readinfo.isUploaded()){
                updateStmt.bindString(1, "Y");
            } else {
                updateStmt.bindString(1, "N");
            }
            if(readinfo.getUpload_id() != 0){
                updateStmt.bindLong(2, readinfo.getUpload_id());
            } else {
                updateStmt.bindNull(2);
            }
            if(readinfo.getOld_type() != 0){
                updateStmt.bindLong(3, readinfo.getOld_type());
            } else {
                updateStmt.bindNull(3);
            }

            updateStmt.bindLong(4, readinfo.getId());

            updateStmt.execute();

        } catch (SQLException e) {
            throw e;
        } finally{
            if(updateStmt != null) updateStmt.close();
            if(db != null) {
                db.close();
            }
        }
    }
}
