/*
 * Keeps a queue of pending management jobs in a SQLite table named "management" and offers
 * synchronized insert, delete, lookup and existence queries over it. Each method opens its own
 * database handle and closes it, along with any cursor or statement, in a finally block, so
 * callers hold no connection between calls. Rows are turned back into ManagementDTO objects
 * through ObjectFactory. A sub_id of 0 in a DTO is stored as null, and both the filtered select
 * and exists treat it specially. Failures are rethrown as the SQLite exception types.
 */
package com.melveto.hyoyeon.manage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dao.ObjectFactory;

import java.util.ArrayList;

public class ManagementDAO extends SQLiteOpenHelper {
	public ManagementDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		// Database file "management", schema version 1; onUpgrade runs only when this number is
		// raised, and it currently does nothing.
		super(context, "management", factory, 1); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The one-character flag columns are filled from ManagementDTO's "Y"/"N" strings for
		// background, wait_finished and cancel_all_job, and the time columns take 19-character
		// text.
		db.execSQL("create table management "
						+"(id integer primary key autoincrement,"
						+"insert_time varchar(19) ," 
						+"will_be_time varchar(19) ," 
						+"schedule_mode char(1) not null," 
						+"system char(1) not null," 
						+"job_id integer," 
						+"sub_id integer," 
						+"background char(1) not null," 
						+"wait_finished char(1) not null,"
						+"cancel_all_job char(1) not null)");
		// Indexes the same three columns that selectList(system, job_id, sub_id) and exists filter
		// on.
		db.execSQL("create index ix_management on management(system, job_id, sub_id)");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	/**
	 * Returns every queued row, or null rather than an empty list when the table has no rows.
	 */
	public synchronized ArrayList<ManagementDTO> selectList() throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<ManagementDTO> list = null;
		try {
			cursor = db.rawQuery("select * from management", null);
			// moveToFirst returns false when there are no rows, which leaves list null.
			if (cursor != null && cursor.moveToFirst()) {
				list  = (ArrayList<ManagementDTO>) ObjectFactory.resultSet2DTOList(
						ManagementDTO.class, null, cursor);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return list;
	}
	/**
	 * Stores dto, writes the generated row id back into it and returns that same object; a null
	 * dto returns null without opening the database.
	 */
	public synchronized ManagementDTO insert(ManagementDTO dto) throws SQLException {
		if (dto == null)
			return null;
		ManagementDTO insertDTO = null;
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("insert into management ");
			stringBuffer.append("(insert_time, will_be_time, "
					+ "schedule_mode, system, job_id, sub_id, background, wait_finished, cancel_all_job)");
			stringBuffer.append(" ");
			stringBuffer.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// The bind indexes 1 to 9 below must follow the column order listed in the insert
			// text.
			statement = db.compileStatement(stringBuffer.toString());

			if (dto.getInsert_time() != null) {
				statement.bindString(1, dto.getInsert_time());
			} else {
				statement.bindNull(1);
			}
			if (dto.getWill_be_time() != null) {
				statement.bindString(2, dto.getWill_be_time());
			} else {
				statement.bindNull(2);
			}
			statement.bindLong(3, dto.getSchedule_mode());
			statement.bindLong(4, dto.getSystem());
			statement.bindLong(5, dto.getJob_id());
			// A sub_id of 0 is stored as null, and exists relies on this when it matches with
			// "is".
			if (dto.getSub_id() != 0) {
				statement.bindLong(6, dto.getSub_id());
			} else {
				statement.bindNull(6);
			}
			if (dto.getBackground() != null) {
				statement.bindString(7, dto.getBackground());
			} else {
				statement.bindNull(7);
			}
			if (dto.getWait_finished() != null) {
				statement.bindString(8, dto.getWait_finished());
			} else {
				statement.bindNull(8);
			}
			if (dto.getCancel_all_job() != null) {
				statement.bindString(9, dto.getCancel_all_job());
			} else {
				statement.bindNull(9);
			}
			
			long id = statement.executeInsert();
			if(id == 0) return null;
			// The caller's object now carries the row id, which delete needs later to remove this
			// row.
			dto.setId(id);
			insertDTO = dto;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null)
				statement.close();
			db.close();
		}
		return insertDTO;
	}
	/**
	 * Removes one row by primary key; an id with no matching row deletes nothing and raises no
	 * error.
	 */
	public synchronized void delete(long id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "";
		try {
			sql = "delete from management where id = " + id;
			db.execSQL(sql);
		} catch (SQLiteException e) {
			throw e;
		} finally {
				db.close();
		}
	}
	
	/**
	 * Filters on system and job_id, and adds sub_id only when it is nonzero, so a sub_id of 0
	 * matches rows of that system and job with any sub_id. Returns null when nothing matches.
	 */
	public synchronized ArrayList<ManagementDTO> selectList(int system,long job_id, long sub_id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<ManagementDTO> list = null;
		String sql = "";
		try {
			sql = "select * from management where  system =" +system;
			sql +=" and job_id =" +job_id;
			if(sub_id != 0){
				sql+=" and sub_id = " + sub_id;
			}
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				list  = (ArrayList<ManagementDTO>) ObjectFactory.resultSet2DTOList(
						ManagementDTO.class, null, cursor);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return list;
	}
	/**
	 * Unlike the filtered select, a sub_id of 0 here matches only rows whose sub_id is null, so
	 * each (system, job_id, sub_id) triple is checked exactly.
	 */
	public synchronized boolean exists(int system,long job_id, long sub_id) throws SQLiteException {
		boolean ret = false;
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement statement = null;
		try {
			// "is" also matches rows whose sub_id was stored as null
			statement = db.compileStatement("select count(*) from management where "
					 + "system = ?and job_id = ? and sub_id is ? ");
			statement.bindLong(1, system);
			statement.bindLong(2, job_id);
			if (sub_id != 0) {
				statement.bindLong(3, sub_id);
			} else {
				statement.bindNull(3);
			}
			// count(*) always yields one row holding one number, which simpleQueryForLong reads
			// directly.
			long count = statement.simpleQueryForLong();
			if (count > 0){
				ret = true;
			}else{
				ret = false;
			}
		} catch (SQLiteException e) {
			throw e;

		} finally {
			if (statement != null)
				statement.close();
			if (db != null )
				db.close();
		}
		return ret;
	}
	
}
