/*
 * Stores one row per (content_id, link) pair, with a page count and a height, in a SQLite database
 * named calctoc. The read, write and clear methods follow the same pattern as the content table's.
 * Each synchronized method opens the database through the helper and closes it in finally. A link
 * may be null: insert stores it as SQL NULL, and select treats a null link as matching either NULL
 * or an empty string.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.CalcTocDTO;

import java.util.ArrayList;

public class CalcTocDAO extends SQLiteOpenHelper {

	public CalcTocDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		// Version 2 adds height to databases created at version 1, by way of onUpgrade.
		super(context, "calctoc", factory, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		// SQLite treats NULLs as distinct in a unique index, so one content_id can have several
		// rows whose link is null.
		db
				.execSQL("create table calctoc (id integer primary key autoincrement,content_id INTEGER not null,link varchar(300),page integer not null,height integer)");
		db
				.execSQL("create unique index ux_calctoc on calctoc(content_id, link)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			db.execSQL("alter table calctoc add column height integer");

		}
	}

	public synchronized CalcTocDTO insert(final CalcTocDTO dto)
			throws SQLException {
		if (dto == null) {
			return null;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement insertStmt = null;
		try {

			insertStmt = db
					.compileStatement("insert into calctoc (content_id, link, page, height) values (?, ?, ?, ?)");
			insertStmt.bindLong(1, dto.getContent_id());
			// A null link is stored as SQL NULL rather than as text.
			if (dto.getLink() == null)
				insertStmt.bindNull(2);
			else
				insertStmt.bindString(2, dto.getLink());
			insertStmt.bindLong(3, dto.getPage());
			insertStmt.bindLong(4, dto.getHeight());
			long id = insertStmt.executeInsert();
			// A row id of zero yields null; otherwise the id is set on the DTO passed in, which is
			// then returned.
			if (id == 0) {
				return null;
			} else {
				dto.setId(id);
			}

		} catch (final SQLException sqle) {
			throw sqle;
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
			db.close();
		}

		return dto;
	}

	public synchronized void update(final CalcTocDTO dto) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement updateStmt = null;

		try {
			// The id column is declared INTEGER PRIMARY KEY, so it aliases rowid and this matches
			// the DTO's id.
			updateStmt = db
					.compileStatement("update calctoc set page = ?, height = ? where  rowid = ?");
			updateStmt.bindLong(1, dto.getPage());
			updateStmt.bindLong(2, dto.getHeight());
			updateStmt.bindLong(3, dto.getId());

			updateStmt.execute();
		} catch (final SQLiteException sqle) {
			throw sqle;
		} finally {
			if (updateStmt != null) {
				updateStmt.close();
			}
			db.close();
		}
	}

	/**
	 * Changes only page; height is left as stored.
	 */
	public synchronized void update(final long content_id, final String link,
			final int page) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement updateStmt = null;

		try {
			updateStmt = db
					.compileStatement("update calctoc set page = ? where  content_id = ? and link = ?");
			updateStmt.bindLong(1, page);
			updateStmt.bindLong(2, content_id);
			// A missing link is matched as an empty string
			if (link == null)
				updateStmt.bindString(3, "");
			else
				updateStmt.bindString(3, link);

			updateStmt.execute();
		} catch (final SQLiteException sqle) {
			throw sqle;
		} finally {
			if (updateStmt != null) {
				updateStmt.close();
			}
			db.close();
		}
	}

	public synchronized CalcTocDTO select(final long content_id,
			final String link) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;

		try {
			String sql = "select * from calctoc where " + " content_id = "
					+ content_id;
			String[] args = null;
			// A present link is bound as a parameter, so quotes in it can't alter the SQL; a null
			// link needs two conditions because stored links may be NULL or empty.
			if (link == null)
				sql += " and (link is null or link = '')";
			else {
				sql += " and link = ?";
				args = new String[] { link };
			}

			cursor = db.rawQuery(sql, args);

			if (cursor != null && cursor.moveToFirst()) {
				try {
					final CalcTocDTO dto = ObjectFactory
							.resultSet2DTO(CalcTocDTO.class, null, cursor);
					return dto;
				} catch (Exception ex) {
					throw rethrow(ex);
				}
			}
		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();

		}
		return null;
	}

	public synchronized ArrayList<CalcTocDTO> selectList(final long content_id)
			throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		final ArrayList<CalcTocDTO> r = null;
		Cursor cursor = null;

		try {
			// No order by is given, so the order of the returned rows is whatever SQLite produces.
			final String sql = "select * from calctoc where " + " content_id = " + content_id;
			cursor = db.rawQuery(sql, null);

			// No matching rows gives null, not an empty list.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					return ObjectFactory.resultSet2DTOList(CalcTocDTO.class,
							null, cursor);
				} catch (Exception ex) {
					throw rethrow(ex);
				}
			}
		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();

		}
		return null;
	}

	public synchronized void truncate() throws SQLiteException {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			final String sql = "delete from calctoc";
			db.execSQL(sql);
			// Resetting the sequence entry makes the next inserted id start again at 1.
			db.execSQL("delete from sqlite_sequence where name='calctoc'");
		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {

			db.close();

		}
	}

	// Rethrows any exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the caught exception propagates unchanged, and the
		// return type lets callers write throw rethrow(ex).
		throw (T) thrown;
	}
}
