/*
 * Keeps rows in a SQLite database named calcbook, version 2, keyed by book_num, split_num,
 * file_type and calc_type under a unique index. select finds a row by those four keys and insert
 * adds a row and writes back its id. update changes only content_count, complete_yn, page and
 * height of a row by id, and leaves the keys fixed. Each synchronized method opens the database
 * and closes it in finally.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.CalcBookDTO;

public class CalcBookDAO extends SQLiteOpenHelper {
	public CalcBookDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, "calcbook", factory, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the full version 2 schema, including height, straight from
		// createTable.
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL("create table calcbook " 
						+ "(id integer primary key autoincrement," 
						+ "book_num varchar(9) not null,"
						+ "split_num varchar(3) not null,"
						+ "file_type varchar(1) not null,"					
						+ "calc_type nvarchar(1024) ,"
						+ "content_count integer not null, "
						+ "complete_yn INTEGER default 0,"
						+ "page integer,"
						+ "height integer"
						+ ")");
		
		// Allows one row per combination of the four key columns; a second insert with the same
		// keys violates this index.
		db.execSQL("create unique index ux_calcbook on calcbook(book_num, split_num, file_type, calc_type)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version 1 database is migrated, by adding height; existing rows get NULL in that
		// column.
		if(oldVersion == 1){
			String sql = "alter table calcbook add column height integer";
			db.execSQL(sql);						
		}
	}

	public synchronized CalcBookDTO insert(CalcBookDTO data) throws SQLException {
		if (data == null)
			return null;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;

		try {
			stmt = db.compileStatement("insert into calcbook "
					+ "(book_num, split_num, file_type, calc_type, content_count, complete_yn, page, height) values (?, ?, ?, ?, ?, ?, ?, ?)");
			// The four strings are bound with bindString and no null branch, so these getters must
			// return non-null values here.
			stmt.bindString(1, data.getBook_num());
			stmt.bindString(2, data.getSplit_num());
			stmt.bindString(3, data.getFile_type());
			stmt.bindString(4, data.getCalc_type());
			stmt.bindLong(5, data.getContent_count());
			stmt.bindLong(6, data.getComplete_yn());
			stmt.bindLong(7, data.getPage());
			stmt.bindLong(8, data.getHeight());
			long newrowid = stmt.executeInsert();
			// On success the new id is copied into data, which is then returned.
			if (newrowid == 0) {
				return null;
			} else {
				data.setId(newrowid);
			}
		} catch (SQLException e) {
			// throw SQLException
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			db.close();
		}
		return data;
	}

	public synchronized void update(CalcBookDTO data) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement m_update = null;
		try {
			// The key columns are not changed here; a row with different keys has to be inserted.
			String sql = "update calcbook set content_count = ?, complete_yn = ? , page = ?, height = ? where  id = ?";
			m_update = db.compileStatement(sql);	
			m_update.bindLong(1, data.getContent_count());
			m_update.bindLong(2, data.getComplete_yn());
			m_update.bindLong(3, data.getPage());
			m_update.bindLong(4, data.getHeight());
			m_update.bindLong(5, data.getId());
			m_update.execute();
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			if (m_update != null)
				m_update.close();
			db.close();
		}

	}
	
	public synchronized CalcBookDTO select(String book_num, String split_num, String file_type, String calc_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from calcbook where " 
					+ " book_num = ?"
					+ " and split_num = ?"
					+ " and file_type = ?"
					+ " and calc_type = ?";
			// String.valueOf keeps null arguments matching the text 'null' instead of failing to bind
			cursor = db.rawQuery( sql, new String[]{ String.valueOf(book_num), String.valueOf(split_num),
					String.valueOf(file_type), String.valueOf(calc_type) });
			// Returns the first matching row or null; since the query compares non-null strings
			// and the key columns are unique, at most one row matches.
			if(cursor != null && cursor.moveToFirst()){
				CalcBookDTO ret = ObjectFactory.resultSet2DTO(CalcBookDTO.class, null, cursor);
				return ret;
			}
			
			return null;
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	public synchronized void truncate() throws SQLiteException {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("delete from calcbook");
			// Removing the sqlite_sequence entry restarts the AUTOINCREMENT counter, so the first
			// insert after truncate gets id 1 again.
			db.execSQL("delete from sqlite_sequence where name='calcbook'");
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			db.close();
		}
	}
}
