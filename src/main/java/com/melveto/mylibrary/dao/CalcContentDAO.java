/*
 * Stores one row per (calc_id, atindex) pair, with a page count and a height, in a SQLite database
 * named calccontent. Callers write rows with insert or one of two updates. They read them back one
 * at a time, as a list ordered by atindex, or as page and height totals, and they remove rows past
 * a last index or all at once. Every public method is synchronized and closes the database in its
 * finally block, so calls run one at a time per instance and each call reopens the database. Rows
 * are turned into DTOs by ObjectFactory.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.CalcContentDTO;

import java.util.ArrayList;

public class CalcContentDAO extends SQLiteOpenHelper {

	public CalcContentDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		// Version 2 makes the helper run onUpgrade on version 1 databases, which lack height; new
		// databases get that column from onCreate.
		super(context, "calccontent", factory, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		// The unique index allows one row per (calc_id, atindex), so the pair-keyed update and
		// select reach at most one row.
		db
				.execSQL("create table calccontent (id integer primary key autoincrement,calc_id INTEGER not null,atindex integer not null,page integer not null,height integer)");
		db
				.execSQL("create unique index ux_calccontent on calccontent(calc_id, atindex)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 is handled; existing rows keep a null height.
		if (oldVersion == 1) {
			db.execSQL("alter table calccontent add column height integer");

		}
	}

	public synchronized CalcContentDTO insert(final CalcContentDTO dto)
			throws SQLException {
		// A null DTO returns null without opening the database.
		if (dto == null) {
			return null;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement insertStmt = null;
		try {

			insertStmt = db
					.compileStatement("insert into calccontent (calc_id, atindex, page, height) values (?, ?, ?, ?)");
			insertStmt.bindLong(1, dto.getCalc_id());
			insertStmt.bindLong(2, dto.getAtindex());
			insertStmt.bindLong(3, dto.getPage());
			insertStmt.bindLong(4, dto.getHeight());
			long id = insertStmt.executeInsert();
			// A row id of zero yields null; any other id is written into the caller's DTO, and
			// that same object is returned.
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

	/**
	 * Matches by primary key, so the DTO needs the id set by insert or select; calc_id and atindex
	 * are left unchanged.
	 */
	public synchronized void update(final CalcContentDTO dto)
			throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement updateStmt = null;

		try {
			updateStmt = db
					.compileStatement("update calccontent set page = ?, height = ? where  id = ?");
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
	 * Matches the (calc_id, atindex) pair instead of id and does nothing when no such row exists.
	 */
	public synchronized void update(final long calc_id, final int atindex,
			final int page, final int height) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement updateStmt = null;

		try {
			updateStmt = db
					.compileStatement("update calccontent set page = ?, height = ? where  calc_id = ? and atindex = ?");
			updateStmt.bindLong(1, page);
			updateStmt.bindLong(2, height);
			updateStmt.bindLong(3, calc_id);
			updateStmt.bindLong(4, atindex);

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

	public synchronized CalcContentDTO select(final long calc_id,
			final int atindex) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;

		try {
			// Both keys are Java numbers, so the concatenated SQL holds only digits.
			final String sql = "select * from calccontent where " + " calc_id = " + calc_id
					+ " and atindex = " + atindex;
			cursor = db.rawQuery(sql, null);

			// With no matching row, control falls through to return null; the DTO is built before
			// finally closes the cursor.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					final CalcContentDTO dto = ObjectFactory
							.resultSet2DTO(CalcContentDTO.class, null, cursor);
					return dto;
				} catch (Exception ex) {
					// Mapping failures pass on unchanged, checked ones included, although only
					// SQLiteException is declared.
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

	public synchronized ArrayList<CalcContentDTO> selectList(
			final long calc_id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		final ArrayList<CalcContentDTO> r = null;
		Cursor cursor = null;

		try {
			// Rows come back sorted by index; for example, stored indexes 2, 0, 1 return as 0, 1,
			// 2.
			final String sql = "select * from calccontent where " + " calc_id = " + calc_id
					+ " order by atindex";
			cursor = db.rawQuery(sql, null);

			// An empty result returns null rather than an empty list.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					return ObjectFactory.resultSet2DTOList(
							CalcContentDTO.class, null, cursor);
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

	public synchronized int sumPage(final long calc_id)
			throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement insertStmt = null;

		try {
			// The long total is cast to int, which keeps only its low 32 bits when it exceeds the
			// int range.
			final String sql = "select sum(page) from calccontent where " + " calc_id = " + calc_id;
			insertStmt = db.compileStatement(sql);
			return (int) insertStmt.simpleQueryForLong();

		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
			db.close();

		}
	}

	public synchronized int sumHeight(final long calc_id)
			throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement insertStmt = null;

		try {
			// SQL sum skips null heights, such as those of rows carried over from version 1.
			final String sql = "select sum(height) from calccontent where " + " calc_id = " + calc_id;
			insertStmt = db.compileStatement(sql);
			return (int) insertStmt.simpleQueryForLong();

		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
			db.close();

		}
	}

	/**
	 * Keeps indexes up to last_atindex; for example, with indexes 0 to 5 and last_atindex 3, rows
	 * 4 and 5 are deleted.
	 */
	public synchronized void delete(final long calc_id, final int last_atindex)
			throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			final String sql = "delete from calccontent where " + " calc_id = " + calc_id + " and atindex > " + last_atindex;
			db.execSQL(sql);

		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {

			db.close();

		}
	}

	public synchronized void truncate() throws SQLiteException {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			final String sql = "delete from calccontent";
			db.execSQL(sql);
			// Clearing the sqlite_sequence entry restarts the autoincrement, so the next insert
			// gets id 1.
			db.execSQL("delete from sqlite_sequence where name='calccontent'");
		} catch (SQLiteException sqle) {
			throw sqle;
		} finally {

			db.close();

		}
	}

	// Rethrows any exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Callers infer T as RuntimeException, so no throws clause is needed, and the erased cast
		// lets the original exception through; the return type lets callers write throw
		// rethrow(ex).
		throw (T) thrown;
	}
}
