/*
 * Stores one row per downloaded book part in an SQLite table named "series" and maps rows to and
 * from SeriesDTO. The class extends SQLiteOpenHelper, so onCreate builds the current schema on a
 * fresh install and onUpgrade migrates older databases step by step. Each public method is
 * synchronized, opens the database, runs one statement or query, and closes the database in a
 * finally block. Query results are turned into DTOs by ObjectFactory. selectList builds paged
 * lists and can put the most recently read part at the top of the first page.
 */
package com.melveto.mylibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melveto.mylibrary.Asc;
import com.melveto.mylibrary.Sort;
import com.melveto.mylibrary.dto.SeriesDTO;

import java.util.ArrayList;

public class SeriesDAO extends SQLiteOpenHelper {
	/**
	 * Used as the database file name, the table name and the suffix of the unique index name
	 * (ux_series).
	 */
	private final static String DATABASE_NAME = "series";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each new version
	 * needs a matching case there and a matching change in onCreate.
	 */
	private final static int DATABASE_VERSION = 6;

	/**
	 * A null factory makes SQLiteOpenHelper use its default cursor factory; no database is opened
	 * until a get...Database call.
	 */
	public SeriesDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full current schema. The column order matches the order produced by a
		// version-1 upgrade followed by every later case, so both paths end with the same layout.
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(DATABASE_NAME).append(" (");
		sb.append("id integer primary key autoincrement,");  // ID(SQLite 固有フィールド)				
		sb.append("download_id integer not null,");          // ダウンロードＩＤ
		sb.append("service_type char(1) not null,");         // サービス種別
		sb.append("user_num varchar(36) not null,");         // ユーザ番号
		sb.append("book_num varchar(9) not null,");          // 書籍コード
		sb.append("split_num varchar(3) not null,");         // 分冊コード
		sb.append("file_type varchar(1) not null,");         // ファイルタイプ
		sb.append("order_num integer,");                     // 章順序		
		sb.append("series_count integer,");                  // シリーズの書籍数
		sb.append("aud_count integer,");                     // 音声ファイル数
		sb.append("file_name nvarchar(1024) ,");             // ファイル名
		sb.append("download_time varchar(19) ,");            // ダウンロード日時  yyyy/MM/dd HH:mm:ss		
		sb.append("last_read_time varchar(19) ,");           // 最終閲覧日時  yyyy/MM/dd HH:mm:ss
		sb.append("read_progress varchar(6),");              // 既読率
		sb.append("title nvarchar(90) not null,");           // タイトル
		sb.append("split_name nvarchar(49),");               // 章名
		sb.append("author nvarchar(120),");                  // 著者
		sb.append("publisher nvarchar(40),");                // 出版社
		sb.append("expire_date varchar(19),");               // 閲覧期限  yyyy/MM/dd HH:mm:ss
		sb.append("isbn varchar(13),");                      // ISBN
		sb.append("fixed_price integer,");                   // 定価
		sb.append("reader_type char(1),");                   // ビューアタイプ
		sb.append("order_time varchar(19),");                // 購入日時  yyyy/MM/dd HH:mm:ss
		sb.append("order_rental_term integer");              // レンタル期限
		sb.append(")");
		db.execSQL(sb.toString());

		// The unique index allows at most one row per (download_id, book_num, split_num,
		// file_type). A second insert of the same tuple fails with a constraint exception.
		sb = new StringBuilder();
		sb.append("create unique index ux_").append(DATABASE_NAME);
		sb.append(" on ").append(DATABASE_NAME).append("(");
		sb.append("download_id, book_num, split_num, file_type").append(")");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases have no break, so execution starts at the stored version and runs every later
        // step; for example oldVersion 3 runs cases 3, 4 and 5, adding reader_type, order_time and
        // order_rental_term.
        switch(oldVersion) {
        // Version 1 is rebuilt rather than altered. Rows are copied to temp_series, file_type is
        // added there with default '' so the not-null column can be filled, and the table is then
        // recreated and refilled.
        case 1:
			///////////////////////////////////////////////////////////////					
			// file_typeが追加された
			///////////////////////////////////////////////////////////////
			// 一時テーブルに移動
			db.execSQL("create table temp_series as select * from series");
			// file_typeカラムを追加
			db.execSQL("alter table temp_series add column file_type varchar(1) not null default '' ");
			// 元のテーブルを削除			
			db.execSQL("drop table series");
			// 新しいテーブルを作成
			StringBuilder sb = new StringBuilder();			
			// This rebuild stops at expire_date; isbn and the later columns are added by the
			// following cases as execution falls through.
			sb.append("create table ").append(DATABASE_NAME).append(" (");
			sb.append("id integer primary key autoincrement,");  // ID(SQLite 固有フィールド)				
			sb.append("download_id integer not null,");          // ダウンロードＩＤ
			sb.append("service_type char(1) not null,");         // サービス種別
			sb.append("user_num varchar(36) not null,");         // ユーザ番号
			sb.append("book_num varchar(9) not null,");          // 書籍コード
			sb.append("split_num varchar(3) not null,");         // 分冊コード
			sb.append("file_type varchar(1) not null,");         // ファイルタイプ
			sb.append("order_num integer,");                     // 章順序		
			sb.append("series_count integer,");                  // シリーズの書籍数
			sb.append("aud_count integer,");                     // 音声ファイル数
			sb.append("file_name nvarchar(1024) ,");             // ファイル名
			sb.append("download_time varchar(19) ,");            // ダウンロード日時  yyyy/MM/dd HH:mm:ss		
			sb.append("last_read_time varchar(19) ,");           // 最終閲覧日時  yyyy/MM/dd HH:mm:ss
			sb.append("read_progress varchar(6),");              // 既読率
			sb.append("title nvarchar(90) not null,");           // タイトル
			sb.append("split_name nvarchar(49),");               // 章名
			sb.append("author nvarchar(120),");                  // 著者
			sb.append("publisher nvarchar(40),");                // 出版社
			sb.append("expire_date varchar(19)");                // 閲覧期限  yyyy/MM/dd HH:mm:ss
			sb.append(")");
			db.execSQL(sb.toString());
			// インデックスを作成
			sb = new StringBuilder();
			// Dropping the old table also dropped its index, so the index is recreated on the new
			// table.
			sb.append("create unique index ux_").append(DATABASE_NAME);
			sb.append(" on ").append(DATABASE_NAME).append("(");
			sb.append("download_id, book_num, split_num, file_type").append(")");
			db.execSQL(sb.toString());
			// 過去データをコピー
			sb = new StringBuilder();							
			sb.append("insert into series ");
			sb.append("select ");
			// The insert names no columns, so values go in by position; this list must follow the
			// new table's column order exactly. The literal null fills aud_count in every copied
			// row.
			sb.append("id, download_id, service_type, user_num, book_num, split_num, file_type, order_num, series_count, null, file_name, download_time, last_read_time, read_progress, title, split_name, author, publisher, expire_date ");
			sb.append(" from temp_series");
			db.execSQL(sb.toString());
			// 一時テーブルを削除
			db.execSQL("drop table temp_series");
			/////////////////////////////////////////////////////////////////
		case 2:
			///////////////////////////////////////////////////////////////					
			// isbn, fixed_priceが追加された
			///////////////////////////////////////////////////////////////
			// isbnを追加
			db.execSQL("alter table series add column isbn varchar(13)");
			// 定価を追加
			db.execSQL("alter table series add column fixed_price integer");
		// Columns added by alter table are nullable, so existing rows get NULL in them.
		case 3:
			///////////////////////////////////////////////////////////////					
			// reader_typeが追加された
			///////////////////////////////////////////////////////////////
			// ビューアタイプを追加
			db.execSQL("alter table series add column reader_type char(1)");
		case 4:
			///////////////////////////////////////////////////////////////					
			// order_timeが追加された
			///////////////////////////////////////////////////////////////
			// 購入日時を追加
			db.execSQL("alter table series add column order_time varchar(19)");
		case 5:
			///////////////////////////////////////////////////////////////					
			// order_rental_termが追加された
			///////////////////////////////////////////////////////////////
			// レンタル期限を追加
			db.execSQL("alter table series add column order_rental_term integer");
		}
	}

	/**
	 * Returns null for a null dto, without touching the database. Otherwise it returns the same
	 * object with its id set. The five string fields bound with bindString (user_num, book_num,
	 * split_num, file_type, title) must be non-null, since Android's bindString rejects null and
	 * the schema declares them not null.
	 */
	public synchronized SeriesDTO insert(SeriesDTO dto) throws SQLException {
		SQLiteStatement statement = null;
		if (dto == null) {
			return null;
		}
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Placeholders 1 to 23 follow the column list in this statement, not the table's
			// physical order, and the binds below must use the same numbering.
			statement = db.compileStatement("insert into series (download_id, service_type, user_num, book_num, split_num, file_type, order_num, series_count, aud_count, file_name, download_time, last_read_time, read_progress, title, split_name, author, publisher, expire_date, isbn, fixed_price, reader_type, order_time, order_rental_term) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.bindLong(1, dto.getDownload_id());
			statement.bindLong(2, dto.getService_type());
			statement.bindString(3, dto.getUser_num());
			statement.bindString(4, dto.getBook_num());
			statement.bindString(5, dto.getSplit_num());
			statement.bindString(6, dto.getFile_type());
			statement.bindLong(7, dto.getOrder_num());
			// A zero series_count, aud_count or order_rental_term is stored as NULL; order_num and
			// fixed_price are stored as given, so 0 stays 0.
			if (dto.getSeries_count() != 0) {
				statement.bindLong(8, dto.getSeries_count());
			} else {
				statement.bindNull(8);
			}
			if (dto.getAud_count() != 0) {
				statement.bindLong(9, dto.getAud_count());
			} else {
				statement.bindNull(9);
			}
			if (dto.getFile_name() != null) {
				statement.bindString(10, dto.getFile_name());
			} else {
				statement.bindNull(10);
			}
			if (dto.getDownload_time() != null) {
				statement.bindString(11, dto.getDownload_time());
			} else {
				statement.bindNull(11);
			}
			if (dto.getLast_read_time() != null) {
				statement.bindString(12, dto.getLast_read_time());
			} else {
				statement.bindNull(12);
			}
			if (dto.getRead_progress() != null) {
				statement.bindString(13, dto.getRead_progress());
			} else {
				statement.bindNull(13);
			}
			statement.bindString(14, dto.getTitle());
			if (dto.getSplit_name() != null) {
				statement.bindString(15, dto.getSplit_name());
			} else {
				statement.bindNull(15);
			}
			if (dto.getAuthor() != null) {
				statement.bindString(16, dto.getAuthor());
			} else {
				statement.bindNull(16);
			}
			if (dto.getPublisher() != null) {
				statement.bindString(17, dto.getPublisher());
			} else {
				statement.bindNull(17);
			}
			if (dto.getExpire_date() != null) {
				statement.bindString(18, dto.getExpire_date());
			} else {
				statement.bindNull(18);
			}
			if (dto.getIsbn() != null) {
				statement.bindString(19, dto.getIsbn());
			} else {
				statement.bindNull(19);
			}
			statement.bindLong(20, dto.getFixed_price());
			if (dto.getReader_type() != null) {
				statement.bindString(21, dto.getReader_type());
			} else {
				statement.bindNull(21);
			}
			if(dto.getOrder_time() != null) {
				statement.bindString(22, dto.getOrder_time());
			} else {
				statement.bindNull(22);
			}
			if(dto.getOrder_rental_term() != 0) {
				statement.bindLong(23, dto.getOrder_rental_term());
			} else {
				statement.bindNull(23);
			}
			// executeInsert returns the new rowid. Because id is an integer primary key, rowid and
			// id are the same value, which is why other methods can address a row by either
			// "rowid" or "id".
			long id = statement.executeInsert();
			if (id == 0) {
				// On this path the dto is returned as null and its id is not set; the finally
				// block still closes the statement and the database.
				return null;
			}
			dto.setId(id);
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();
		}
		return dto;
	}

	/**
	 * Inserts every element inside one transaction and reuses a single compiled statement. If any
	 * insert throws, setTransactionSuccessful is never reached and endTransaction rolls back all
	 * rows, but elements processed earlier keep the ids already set on them. A null list returns
	 * null. An empty list commits nothing and is returned unchanged.
	 */
	public synchronized ArrayList<SeriesDTO> insert(ArrayList<SeriesDTO> list) throws SQLException {
		if (list == null) {
			return null;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement statement = null;
		try {		
			statement = db.compileStatement("insert into series (download_id, service_type, user_num, book_num, split_num, file_type, order_num, series_count, aud_count, file_name, download_time, last_read_time, read_progress, title, split_name, author, publisher, expire_date, isbn, fixed_price, reader_type, order_time, order_rental_term) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (int i = 0; i < list.size(); i++) {
				SeriesDTO dto = list.get(i);
				// Clears the previous element's values so that no bind from an earlier row carries
				// over.
				statement.clearBindings();
				statement.bindLong(1, dto.getDownload_id());
				statement.bindLong(2, dto.getService_type());
				statement.bindString(3, dto.getUser_num());
				statement.bindString(4, dto.getBook_num());
				statement.bindString(5, dto.getSplit_num());
				statement.bindString(6, dto.getFile_type());
				statement.bindLong(7, dto.getOrder_num());
				// The zero-to-NULL and null-to-NULL rules are the same as in the single-row
				// insert.
				if (dto.getSeries_count() != 0) {
					statement.bindLong(8, dto.getSeries_count());					
				} else {
					statement.bindNull(8);
				}
				if (dto.getAud_count() != 0) {
					statement.bindLong(9, dto.getAud_count());					
				} else {
					statement.bindNull(9);
				}
				if (dto.getFile_name() != null) {
					statement.bindString(10, dto.getFile_name());
				} else {
					statement.bindNull(10);
				}
				if (dto.getDownload_time() != null) {
					statement.bindString(11, dto.getDownload_time());
				} else {
					statement.bindNull(11);
				}
				if (dto.getLast_read_time() != null) {
					statement.bindString(12, dto.getLast_read_time());
				} else {
					statement.bindNull(12);
				}
				if (dto.getRead_progress() != null) {
					statement.bindString(13, dto.getRead_progress());
				} else {
					statement.bindNull(13);
				}
				statement.bindString(14, dto.getTitle());
				if (dto.getSplit_name() != null) {
					statement.bindString(15, dto.getSplit_name());
				} else {
					statement.bindNull(15);
				}
				if (dto.getAuthor() != null) {
					statement.bindString(16, dto.getAuthor());
				} else {
					statement.bindNull(16);
				}
				if (dto.getPublisher() != null) {
					statement.bindString(17, dto.getPublisher());
				} else {
					statement.bindNull(17);
				}
				if (dto.getExpire_date() != null) {
					statement.bindString(18, dto.getExpire_date());
				} else {
					statement.bindNull(18);
				}
				if (dto.getIsbn() != null) {
					statement.bindString(19, dto.getIsbn());
				} else {
					statement.bindNull(19);
				}
				statement.bindLong(20, dto.getFixed_price());
				if (dto.getReader_type() != null) {
					statement.bindString(21, dto.getReader_type());
				} else {
					statement.bindNull(21);
				}
				if (dto.getOrder_time() != null) {
					statement.bindString(22, dto.getOrder_time());
				} else {
					statement.bindNull(22);
				}
				if (dto.getOrder_rental_term() != 0) {
					statement.bindLong(23, dto.getOrder_rental_term());
				} else {
					statement.bindNull(23);
				}
				// Each element receives its new row id; unlike the single insert, the returned id
				// is not checked.
				dto.setId(statement.executeInsert());
			}
			db.setTransactionSuccessful();			
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.endTransaction();
			db.close();
		}
		return list;
	}

	/**
	 * rowid equals the id column, so this removes the row with that id.
	 */
	public synchronized void delete(long rowid) throws SQLiteException {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {		
			statement = db.compileStatement("delete from series where rowid = ?");
			statement.bindLong(1, rowid);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();
		}
	}

	/**
	 * Removes every part stored under this download_id. The value is a long, so the concatenated
	 * SQL contains only a number.
	 */
	public synchronized void deleteAll(long download_id) throws SQLiteException {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("delete from series where download_id = " + download_id);				
		} finally {
			db.close();
		}
	}

	/**
	 * When series_ids is null or empty, only the download_id condition is used, so every row of
	 * that download is removed. Otherwise it builds a list such as download_id 5 and ids [3, 7],
	 * giving "delete from series where download_id = 5 and id in (3,7)".
	 */
	public synchronized void delete(long download_id, ArrayList<Long> series_ids) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String sql = "delete from series where download_id = " + download_id;
			if (series_ids != null && !series_ids.isEmpty()) {
				String str = " and id in (";
				for (int i = 0; i < series_ids.size(); i++) {
					str += String.valueOf(series_ids.get(i)) + ",";
				}
				// The loop leaves a trailing comma; substring cuts it off before the closing
				// parenthesis is added.
				sql += str.substring(0, str.length()-1) + ")";
			}
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}

	/**
	 * Counts the rows for one download; the long from count(*) is narrowed to int.
	 */
	public synchronized int count(long download_id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement statement = null;
		int count = 0;
		try {
			statement = db.compileStatement("select count(*) from series where "
					+ " download_id = ?");
			statement.bindLong(1, download_id);
			count = (int)statement.simpleQueryForLong(); 			
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}
		return count;
	}

	/**
	 * Returns a page of rows for a download sorted by the chosen column, with series_count as a
	 * tie-breaker. index is a row offset into the whole list and size is the page length (10 when
	 * size is below 1). It returns null when there are no rows and no last-read row to show.
	 */
	public synchronized ArrayList<SeriesDTO> selectList(long download_id, Sort sort, Asc asc, int index, int size, boolean hasLastReadBook) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SeriesDTO lastReadDto = null;
		Cursor cursor = null;
		try {
			// The last-read lookup reuses this open database handle, which the finally block below
			// closes after both queries.
			if (hasLastReadBook) {
				lastReadDto = selectLatestRead(download_id, db);
			}
			// The {n} markers are filled in with replaceAll, whose pattern is a regex, so the
			// braces are escaped.
			String sql = "select * from series where download_id = {0} and id <> {1} order by {2} {3}, series_count limit {4} offset {5}";
			// When a last-read row exists, {1} removes it from the paged query so it appears only
			// once, pinned at the top. With no such row, {1} becomes 0, which no autoincrement id
			// takes, so nothing is removed.
			if (lastReadDto != null) {
				sql = sql.replaceAll("\\{0\\}", "" + download_id)
						 .replaceAll("\\{1\\}", "" + lastReadDto.getId());					
			} else {
				sql = sql.replaceAll("\\{0\\}", "" + download_id)
						 .replaceAll("\\{1\\}", "0");					
			}
			switch(sort) {
			case TITLE: 
				sql = sql.replaceAll("\\{2\\}", "title");
				break;
			default:
				sql = sql.replaceAll("\\{2\\}", sort.value());
			}
			sql = sql.replaceAll("\\{3\\}", asc.value());
			// An index below 1 starts at offset 0. On later pages with a pinned row, that row
			// takes overall position 0, so the other rows shift down by one; for example index 10
			// and size 10 gives offset 9 and limit 10.
			if (index < 1) {
				sql = sql.replaceAll("\\{5\\}", "0");
			} else {
				if (lastReadDto != null) {
					sql = sql.replaceAll("\\{5\\}", "" + (index - 1));
				} else {
					sql = sql.replaceAll("\\{5\\}", "" + index);
				}
			}
			if (size < 1) {
				sql = sql.replaceAll("\\{4\\}", "10");
			} else {				
				// On the first page the limit is size - 1, leaving room for the pinned row; size
				// 10 yields 9 queried rows plus the pinned one.
				if (index == 0 && lastReadDto != null) {
					sql = sql.replaceAll("\\{4\\}", "" + (size - 1));
				} else {
					sql = sql.replaceAll("\\{4\\}", "" + size);					
				}
			}
			cursor = db.rawQuery(sql, null);
			// 先頭ページでは最後に読んだ本を先頭に置く
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<SeriesDTO> list = ObjectFactory.resultSet2DTOList(SeriesDTO.class, null, cursor);
				if (index == 0 && lastReadDto != null) {				
					lastReadDto.setLastRead(true);
					list.add(0, lastReadDto);						
				}
				return list;				
			} else if (index == 0 && lastReadDto != null) {				
				lastReadDto.setLastRead(true);
				ArrayList<SeriesDTO> list = new ArrayList<SeriesDTO>();
				list.add(0, lastReadDto);						
				return list;
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * Finds the download's row with the greatest last_read_time. The text ordering is
	 * chronological only while values keep the yyyy/MM/dd HH:mm:ss form given in the schema. It is
	 * not synchronized and does not close the database, because it runs inside selectList, which
	 * holds the lock and owns the handle.
	 */
	private SeriesDTO selectLatestRead(long download_id, SQLiteDatabase db) throws SQLiteException {
		Cursor cursor = null;		
		try {
			String sql = "select * from series where download_id = {0} and last_read_time is not null order by last_read_time desc limit 1";
			sql = sql.replaceAll("\\{0\\}", "" + download_id);
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}			
		}
		return null;
	}

	/**
	 * Returns every row that has been read at least once, leaving out the given download ids. A
	 * null or empty list leaves out nothing. The result is null, not an empty list, when no row
	 * matches.
	 */
	public synchronized ArrayList<SeriesDTO> selectReadListNotInDownloadId(ArrayList<Long> downloadIds) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from series where last_read_time is not null";
			if (downloadIds != null && !downloadIds.isEmpty()) {
				String str = " and download_id not in (";
				for (int i = 0; i < downloadIds.size(); i++) {
					str += String.valueOf(downloadIds.get(i)) + ",";
				}
				// The SQL is rebuilt from the base string plus the "not in" list with its trailing
				// comma removed, for example ids [2, 8] giving "... and download_id not in (2,8)".
				sql = "select * from series where last_read_time is not null" + str.substring(0, str.length()-1) + ")";
			}
			cursor = db.rawQuery(sql, null);			
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTOList(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * Both strings are bound with bindString, so neither may be null; rowid is the same value as
	 * id.
	 */
	public synchronized void updateDownloadTime(long rowid, String download_time, String file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = null;
		try {			
			statement = db.compileStatement("update series set download_time = ? , file_name = ? where "
					+ " rowid = ?");
			statement.bindString(1, download_time);
			statement.bindString(2, file_name);
			statement.bindLong(3, rowid);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}
	}

	/**
	 * last_read_time must be non-null. A null read_progress stores NULL and clears any earlier
	 * value.
	 */
	public synchronized void updateLastReadTimeAndReadProgress(long rowid, String last_read_time, String read_progress) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = null;
		try {			
			statement = db.compileStatement("update series set last_read_time = ?, read_progress = ? where "
					+ " rowid = ?");
			statement.bindString(1, last_read_time);
			if(read_progress == null) {
				statement.bindNull(2);
			} else {
				statement.bindString(2, read_progress);
			}
			statement.bindLong(3, rowid);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}		
	}

	/**
	 * A null expire_date stores NULL, clearing the row's expiry.
	 */
	public synchronized void updateExpireDate(long rowid, String expire_date) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = null;
		try {			
			statement = db.compileStatement("update series set expire_date = ? where "
					+ " rowid = ?");
			if (expire_date != null) {
				statement.bindString(1, expire_date);	
			} else {
				statement.bindNull(1);
			}			
			statement.bindLong(2, rowid);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}
	}

	/**
	 * Writes both values from the dto to the row whose id is dto.getId(); null values are stored
	 * as NULL.
	 */
	public synchronized void updateOrderTimeAndExpireDate(SeriesDTO dto) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = null;
		try {			
			statement = db.compileStatement("update series set expire_date = ?, order_time = ? where "
					+ " rowid = ?");
			if (dto.getExpire_date() == null) {
				statement.bindNull(1);				
			} else {
				statement.bindString(1, dto.getExpire_date());	
			}
			if (dto.getOrder_time() == null) {
				statement.bindNull(2);				
			} else {
				statement.bindString(2, dto.getOrder_time());	
			}
			statement.bindLong(3, dto.getId());
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}
	}

	/**
	 * Unlike insert, zero counts are written as 0 here rather than as NULL.
	 */
	public synchronized void updateSeries(SeriesDTO dto) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = null;
		try {			
			statement = db.compileStatement("update series set series_count = ?, aud_count = ? where "
					+ " rowid = ?");
			statement.bindLong(1, dto.getSeries_count());	
			statement.bindLong(2, dto.getAud_count());
			statement.bindLong(3, dto.getId());
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();					
		}
	}

	/**
	 * Returns the download's rows in no set order, or null when there are none.
	 */
	public synchronized ArrayList<SeriesDTO> selectListByDownloadId(long download_id) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from series where download_id = " + download_id, null);
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTOList(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * Looks the row up by id, the same value the update and delete methods call rowid.
	 */
	public synchronized SeriesDTO select(long rowid) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from series where id = " + rowid, null);
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * True when at least one row exists for the download, book and split, whatever its file_type.
	 * Because file_type is part of the unique key, the count can exceed 1 when several file types
	 * are stored.
	 */
	public synchronized boolean hasFileTypeSameSplitNum(long download_id, String book_num, String split_num) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement statement = null;
		int count = 0;
		try {
			statement = db.compileStatement("select count(*) from series where "
					+ " download_id = ? and book_num = ? and split_num = ? ");
			statement.bindLong(1, download_id);
			statement.bindString(2, book_num);
			statement.bindString(3, split_num);
			count = (int)statement.simpleQueryForLong(); 			
		} finally {
			if (statement != null) {
				statement.close();
			}
			db.close();
		}
		return count > 0 ? true : false;
	}

	/**
	 * "where 0" matches no rows, so a null or empty list ends in a null return. Otherwise ids [4,
	 * 9] give "select * from series where id in (4,9)".
	 */
	public synchronized ArrayList<SeriesDTO> selectIn(ArrayList<Long> rowids) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;				
		try {
			String sql = "select * from series where 0";
			if (rowids != null && !rowids.isEmpty()) {
				String str = " id in (";
				for (int i = 0; i < rowids.size(); i++) {
					str += String.valueOf(rowids.get(i)) + ",";
				}
				sql = "select * from series where " + str.substring(0, str.length()-1) + ")";
			}
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTOList(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * A null split_num or file_type drops that condition, and the ordering then picks the row with
	 * the lowest split_num and file_type. download_id is concatenated as a number, while the
	 * strings are passed as bound arguments.
	 */
	public synchronized SeriesDTO findSeriesLimit1(long download_id, String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			ArrayList<String> args = new ArrayList<String>();
			String sql = "select * from series where "
					 + " download_id = " + download_id;
			sql += " and book_num = ?"; 
			// nullは文字列"null"として検索する
			args.add(String.valueOf(book_num));
			if (split_num != null) {
				sql += " and split_num = ?"; 				
				args.add(split_num);
			}
			if (file_type != null) {
				sql += " and file_type = ?";
				args.add(file_type);
			}
			sql += " order by book_num, split_num, file_type";
			sql += " limit 1";
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * A series_count or aud_count of 0 adds no condition, so 0 matches any value, including NULL.
	 * A null file_type also drops its condition.
	 */
	public synchronized SeriesDTO findSeriesLimit1(long download_id, String file_type, int series_count, int aud_count) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			ArrayList<String> args = new ArrayList<String>();
			String sql = "select * from series where download_id = " + download_id;
			if (file_type != null) {
				sql += " and file_type =?";
				args.add(file_type);
			}
			if (series_count != 0) {
				sql += " and series_count = " + series_count;
			}
			if (aud_count != 0) {
				sql += " and aud_count = " + aud_count;
			}
			sql += " order by book_num, split_num, file_type";
			sql += " limit 1";
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * Same lookup as the download_id version, but scoped by user_num. A null user_num is bound as
	 * the text "null" through String.valueOf.
	 */
	public synchronized SeriesDTO findSeriesLimit1(String user_num, String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			ArrayList<String> args = new ArrayList<String>();
			String sql = "select * from series where "
					 + " user_num = ?";
			args.add(String.valueOf(user_num));
			sql += " and book_num = ?"; 
			args.add(String.valueOf(book_num));
			if (split_num != null) {
				sql += " and split_num = ?"; 				
				args.add(split_num);
			}
			if (file_type != null) {
				sql += " and file_type = ?";
				args.add(file_type);
			}
			sql += " order by book_num, split_num, file_type";
			sql += " limit 1";
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}		
		return null;
	}

	/**
	 * Not limited by download or user, so it returns the first match across all stored rows.
	 */
	public synchronized SeriesDTO findSeriesLimit1(String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			ArrayList<String> args = new ArrayList<String>();
			String sql = "select * from series where "
					 + " book_num = ?";
			args.add(String.valueOf(book_num));
			if (split_num != null) {
				sql += " and split_num = ?"; 				
				args.add(split_num);
			}
			if (file_type != null) {
				sql += " and file_type = ?";
				args.add(file_type);
			}
			sql += " order by book_num, split_num, file_type";
			sql += " limit 1";
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}		
		return null;
	}

	/**
	 * split_num is text, so both the "<" test and the ordering are textual; for example "002"
	 * comes before "010". The search covers every download and user, and a null argument is bound
	 * as the text "null".
	 */
	public synchronized SeriesDTO findSeriesPrevSplit(String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			String sql = "select * from series where "
					 + " book_num = ?";
			sql += " and split_num < ?"; 
			sql += " and file_type = ?";
			sql += " order by split_num desc";
			sql += " limit 1";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(book_num), String.valueOf(split_num), String.valueOf(file_type) });
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * Mirror of the previous method: the nearest split_num greater than the given one, compared as
	 * text.
	 */
	public synchronized SeriesDTO findSeriesNextSplit(String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			String sql = "select * from series where "
					 + " book_num = ?";
			sql += " and split_num > ?"; 
			sql += " and file_type = ?";
			sql += " order by split_num";
			sql += " limit 1";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(book_num), String.valueOf(split_num), String.valueOf(file_type) });
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * The lowest split_num for the book and file_type, by text order.
	 */
	public synchronized SeriesDTO findSeriesFirstSplit(String book_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			String sql = "select * from series where "
					 + " book_num = ?";
			sql += " and file_type = ?";
			sql += " order by split_num";
			sql += " limit 1";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(book_num), String.valueOf(file_type) });
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}

	/**
	 * The highest split_num for the book and file_type, by text order.
	 */
	public synchronized SeriesDTO findSeriesLastSplit(String book_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;		
		try {
			String sql = "select * from series where "
					 + " book_num = ?";
			sql += " and file_type = ?";
			sql += " order by split_num desc";
			sql += " limit 1";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(book_num), String.valueOf(file_type) });
			if (cursor != null && cursor.moveToFirst()) {
				return ObjectFactory.resultSet2DTO(SeriesDTO.class, null, cursor);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();				
			}
			db.close();
		}
		return null;
	}
}
