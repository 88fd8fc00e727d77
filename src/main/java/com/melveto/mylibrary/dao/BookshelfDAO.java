/*
 * Stores named shelves with an integer sort position in a SQLite database named bookshelf, version
 * 1, through SQLiteOpenHelper. Every public method is synchronized on the DAO, opens the database
 * itself and closes it in a finally block, so callers hold no connection between calls. Writes use
 * compiled statements with bound values, while the id lookups and the paging query build their SQL
 * by appending numbers. SQLite exceptions are rethrown unchanged after cleanup.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.BookshelfDTO;

import java.util.ArrayList;

public class BookshelfDAO extends SQLiteOpenHelper {
	public BookshelfDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, "bookshelf", factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Names are unique through ux_library; sort gets its default of 1 only when an insert
		// leaves that column out.
		db.execSQL("create table bookshelf " 
						+ "(id integer primary key autoincrement," 
						+ "name varchar(200) not null," 
						+ "sort integer default 1," 
						+ "constraint ux_library unique(name))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table bookshelf");
	}

	/**
	 * Returns null for null input; otherwise it writes the new row id into data and returns the
	 * same object.
	 */
	public synchronized BookshelfDTO insert(BookshelfDTO data) throws SQLException {
		if (data == null)
			return null;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;

		try {
			stmt = db.compileStatement("insert into bookshelf "
					+ "(name, sort) values (?, ?)");
			// A null name binds NULL, which the not null constraint on name rejects.
			if (data.getName() != null) {
				stmt.bindString(1, data.getName());
			} else {
				stmt.bindNull(1);
			}
			// A sort of 0 is stored as NULL, not as the column default of 1, because the insert
			// lists the column explicitly.
			if (data.getSort() != 0) {
				stmt.bindLong(2, data.getSort());
			} else {
				stmt.bindNull(2);
			}
			long newrowid = stmt.executeInsert();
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
			// Closing the database here means the next call reopens it through
			// getWritableDatabase.
			db.close();
		}
		return data;
	}

	public synchronized void delete(long id) throws SQLiteException {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The id is a long, so concatenating it yields a plain number; an id with no row
			// deletes nothing.
			db.execSQL("delete from bookshelf where id = " + id);
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			db.close();
		}
	}

	public synchronized void update(BookshelfDTO data) throws SQLException {
		if (data == null)
			return;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement m_update = null;
		try {
			// Overwrites both name and sort of the row with this id; as in insert, a sort of 0
			// becomes NULL and a null name binds NULL.
			m_update = db.compileStatement("update bookshelf set name = ?, sort= ? where id = ? ");
			if (data.getName() != null) {
				m_update.bindString(1, data.getName());
			} else {
				m_update.bindNull(1);
			}
			if (data.getSort() != 0) {
				m_update.bindLong(2, data.getSort());
			} else {
				m_update.bindNull(2);
			}
			m_update.bindLong(3, data.getId());
			m_update.execute();
		} catch (SQLException e) {
			// throw SQLException
			throw e;
		} finally {
			if (m_update != null)
				m_update.close();
			db.close();
		}

	}	

	public synchronized long count() throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement result = null;
		try {
			result = db.compileStatement("select count(*) from bookshelf ");
			return result.simpleQueryForLong();
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
			db.close();
		}
	}	

	public synchronized ArrayList<BookshelfDTO> selectList(int offset, int limit) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {

			// {1} and {2} are text placeholders replaced below, not bound parameters; for example
			// selectList(20, 5) runs with limit 5 offset 20, and selectList(0, 0) runs with limit
			// 10 offset 0.
			String query = "select * from bookshelf order by sort asc limit {1} offset {2}";
			// Zero or negative offsets start at the first row.
			if (offset < 1) {
				query = query.replaceAll("\\{2\\}", "0");
			} else {
				query = query.replaceAll("\\{2\\}", offset+ "");
			}		
			if (limit < 1) {
				query = query.replaceAll("\\{1\\}", "10");
			} else {
				query = query.replaceAll("\\{1\\}", limit+ "");
			}
			cursor = db.rawQuery(query, null);
			// An empty page returns null, not an empty list, so callers must check for null.
			if(cursor != null && cursor.moveToFirst()){
				ArrayList<BookshelfDTO> ret = (ArrayList<BookshelfDTO>)ObjectFactory.resultSet2DTOList(BookshelfDTO.class, null, cursor);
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

	
	/**
	 * Returns the row with this id, or null when none exists.
	 */
	public synchronized BookshelfDTO select(long id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from bookshelf where id = " + id, null);
			if(cursor != null && cursor.moveToFirst()){
				BookshelfDTO ret = ObjectFactory.resultSet2DTO(BookshelfDTO.class, null, cursor);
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


	public synchronized BookshelfDTO select(String name) throws SQLiteException {
		if (name == null)
			return null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The name is bound as a parameter and must match exactly; the unique constraint
			// allows at most one matching row.
			cursor = db.rawQuery("select * from bookshelf where name = ?", new String[]{ name });
			if(cursor != null && cursor.moveToFirst()){
				BookshelfDTO ret =ObjectFactory.resultSet2DTO(BookshelfDTO.class, null, cursor);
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

	/**
	 * Returns the largest stored sort value, narrowed to int by the cast.
	 */
	public synchronized int selectMaxSort() throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement result = null;
		try {
			result = db.compileStatement("select max(sort) from bookshelf ");
			return (int) result.simpleQueryForLong();
		} catch (SQLiteException e) {
			// throw SQLiteException
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
			db.close();
		}
	}	
}
