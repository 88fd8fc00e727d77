/*
 * Stores messages in an SQLite table named message through SQLiteOpenHelper at schema version 2,
 * and maps rows back into MessageDTO objects. Each public data method is synchronized, opens the
 * database itself and closes its statement or cursor and the database in finally, so no connection
 * is held between calls. Reads hand a cursor already on its first row to ObjectFactory, which
 * fills DTOs by matching setter names to column names; an empty result gives null rather than an
 * empty list. Inserts bind the DTO's fields and write the generated row id back into the same DTO.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.dto.MessageDTO;

import java.util.ArrayList;

public class MessageDAO extends SQLiteOpenHelper{
	
	 public MessageDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		// The database file is named message and its version is 2; an installed database with a
		// lower version goes through onUpgrade when first opened.
		super(context, "message", factory, 2);
	 }

	 public void onCreate(SQLiteDatabase sqLiteDatabase) {
		 StringBuilder sql = new StringBuilder();
		 // id is assigned by SQLite; sendtime is declared as text, so the ordering and comparisons
		 // on it in the queries below compare strings, not parsed times.
		 sql.append("create table message (id integer primary key autoincrement,")
		 .append("type integer not null, userid varchar(30) ,")
		 .append("title nvarchar(100) not null,")
		 .append("content nvarchar(500) not null,")
		 .append("url varchar(500), ")
		 .append("sendtime varchar(19) not null, ")
		 .append("img_url varchar(500))");
		 sqLiteDatabase.execSQL(sql.toString());
	 }

	 public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
	 	int newVersion) {
		// Moving up from version 1 adds the img_url column, which onCreate at version 2 already
		// includes.
		sqLiteDatabase
		.execSQL(oldVersion == 1 ? "alter table message add column img_url varchar(500)"
				: null);
	 }
	
	 public synchronized MessageDTO insert(MessageDTO dto) throws SQLException {
		 // A null DTO inserts nothing and returns null.
		 if (dto == null)
		 	return null;
		 SQLiteDatabase db = getWritableDatabase();
		 SQLiteStatement stmt = null;
		 try {
			 // Placeholders are numbered from 1 in the column order listed here; id is left out so
			 // SQLite generates it.
			 stmt = db.compileStatement("insert into message (type, userid, title, content, url, sendtime, img_url) values (?, ?, ?, ?, ?, ?, ?)");
			 stmt.bindLong(1, dto.getType());
			 // The nullable columns userid, url and img_url get an explicit SQL NULL when the DTO
			 // field is null, while title, content and sendtime are bound directly to match their
			 // not null columns.
			 if(dto.getUserid() != null){
				 stmt.bindString(2, dto.getUserid());
			 }else{
				 stmt.bindNull(2);
			 }
			 stmt.bindString(3, dto.getTitle());
			 stmt.bindString(4, dto.getContent());
			 if(dto.getUrl() != null){
				 stmt.bindString(5, dto.getUrl());
			 }else{
				 stmt.bindNull(5);
			 }
			 stmt.bindString(6, dto.getSendtime());
			 if(dto.getImg_url() != null){
				 stmt.bindString(7, dto.getImg_url());
			 }else{
				 stmt.bindNull(7);
			 }
			 // executeInsert returns the new row id, which is set on the DTO so the caller sees it
			 // on the object it passed in.
			 long res = stmt.executeInsert();
			 if (res == 0) {
				return null;
			 } else
				dto.setId(res);
		 } catch (SQLException e) {
			throw e;
		 } finally {
			if (stmt != null) stmt.close();
			// The database is closed after every call, so the next call reopens it.
			db.close();
		 }
		return dto;
	 }
	
	 public synchronized ArrayList<MessageDTO> selectAll() throws SQLiteException {
		 SQLiteDatabase db = this.getReadableDatabase();
		 Cursor rset = null;
		 try {
			rset = db.rawQuery("select * from message", null);
			// moveToFirst puts the cursor on the first row, which ObjectFactory reads before it
			// calls moveToNext; with no rows the method returns null.
			if (rset != null && rset.moveToFirst()) {
				return ObjectFactory
						.resultSet2DTOList(MessageDTO.class, null, rset);
			} else {
				return null;
			}
		 } catch (SQLiteException e) {
			throw e;
		 } finally {
			// The return value is already built when finally runs, so closing the cursor here does
			// not affect the returned list.
			if (rset != null) rset.close();
			db.close();
		 }
	 }
	 
	 public synchronized ArrayList<MessageDTO> selectBefore(String sendtime) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor rset = null;
		try {
			// String.valueOf turns a null argument into the text null, so a string is always
			// bound; the result holds rows whose sendtime sorts at or before the given string.
			rset = db.rawQuery("select * from message where sendtime <= ?",
					new String[] { String.valueOf(sendtime) });
			if (rset != null && rset.moveToFirst()) {
				return ObjectFactory
						.resultSet2DTOList(MessageDTO.class, null, rset);
			} else {
				return null;
			}
		 } catch (SQLiteException e) {
			throw e;
		 } finally {
			if (rset != null) rset.close();
			db.close();
		 }
	 }
	
	 public synchronized MessageDTO selectFirst() throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor rset = null;
		try {
			// Sorting sendtime ascending and keeping one row gives the message with the smallest
			// sendtime string.
			rset = db.rawQuery("select * from message "
					+ " order by sendtime limit 1", null);
			if (rset != null && rset.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(MessageDTO.class,
							 null, rset);
			} else {
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (rset != null) rset.close();
			db.close();
		}
	 }
	
	 public synchronized MessageDTO select(long id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor rset = null;
		try {
			// id is a long, so the concatenated text is only digits with an optional minus sign.
			rset = db.rawQuery("select * from message "
								 + "where id = " + id, null);
			if (rset != null && rset.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(MessageDTO.class,null, rset);
			} else {
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (rset != null)
			rset.close();
			db.close();
		}
	 }
	 public synchronized void delete(long id) throws SQLiteException {
		 SQLiteDatabase db = this.getWritableDatabase();
		 try {
			// Deleting an id that is not present changes no rows and raises no error.
			db.execSQL("delete from message where id = " + id);
		 } catch (SQLiteException e) {
			throw e;
		 } finally {
			db.close();
		 }
	 }
}
