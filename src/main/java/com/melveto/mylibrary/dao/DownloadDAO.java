/*
 * Keeps the app's downloaded-book records in a local SQLite table named download and provides
 * insert, update, delete, count, paged listing and search over it. The class is its own
 * SQLiteOpenHelper. onCreate builds the current schema and onUpgrade steps older schemas forward.
 * Every public method opens the database, runs one statement or query, and closes the database in
 * its finally block, so no connection is held between calls. All public methods are synchronized
 * on the instance, so calls through one object run one at a time. Queries return DownloadDTO
 * objects built from a cursor, or null rather than an empty list when nothing matches. A row is
 * identified by its autoincrement id column, which SQLite also exposes as rowid.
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
import com.melveto.mylibrary.dto.DownloadDTO;

import java.util.ArrayList;

/**
 * The framework calls onCreate the first time the database file is opened and onUpgrade when the
 * stored schema version is below the one passed to the super constructor.
 */
public class DownloadDAO extends SQLiteOpenHelper {
	public DownloadDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		// Opens the database file "download" at schema version 10. Raising this number makes
		// SQLiteOpenHelper call onUpgrade with the stored version. Any new column therefore needs
		// a new case there and the same change in createTable.
		super(context, "download", factory, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 생성
		createTable(db);

	}

	/**
	 * Builds the version-10 schema in one step. Fresh installs never run onUpgrade, so these
	 * columns and their order must match what the chain of upgrade steps produces.
	 */
	private void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table download (");
		// An integer primary key aliases SQLite's rowid. The updates that filter on rowid and the
		// deletes and selects that filter on id therefore address the same row.
		sb.append("id integer primary key autoincrement,");
		sb.append("service_type char(1) not null,");
		sb.append("user_num varchar(36) not null,");
		sb.append("book_num varchar(9) not null,");
		sb.append("split_num varchar(3) not null,");
		sb.append("file_type varchar(1) not null,");
		sb.append("order_num integer,");
		sb.append("bookshelf_id integer default 0,");
		sb.append("file_name nvarchar(1024) ,");
		sb.append("download_time varchar(19) ,");
		sb.append("last_read_time varchar(19) ,");
		sb.append("read_progress varchar(6),");
		sb.append("title nvarchar(90) not null,");
		sb.append("subtitle nvarchar(40),");
		sb.append("name nvarchar(40),");
		sb.append("author nvarchar(120),");
		sb.append("publisher nvarchar(40),");
		sb.append("expire_date varchar(19),");
		sb.append("series_num varchar(9),");
		sb.append("complete_yn INTEGER default 0,");
		sb.append("isbn varchar(13),");
		sb.append("fixed_price integer, ");
		sb.append("reader_type char(1), ");
		sb.append("order_time varchar(19),");
		sb.append("lock_password varchar(10),");
		sb.append("order_rental_term integer)");
		db.execSQL(sb.toString());

		StringBuilder sb2 = new StringBuilder();
		// The index is not unique, so several rows may share the same user_num, book_num,
		// split_num and file_type. The version-7 upgrade step turns the older unique index into
		// this same plain index.
		sb2.append("create index ix_download_01 on download(user_num, book_num, split_num, file_type)");

		db.execSQL(sb2.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// cases fall through so every later migration step is applied as well
		switch (oldVersion) {
		// Each case falls into the next. For example, oldVersion 1 runs every step from
		// expire_date through order_rental_term in order, while oldVersion 9 adds only
		// order_rental_term.
		case 1:
			db.execSQL("alter table download add column expire_date varchar(19) ");
		case 2:
			db.execSQL("alter table download add column series_num varchar(6) ");
			db.execSQL("alter table download add column complete_yn INTEGER default 0");
		case 3: {
			// The table is rebuilt by copying through temp_download so that file_type can be
			// placed right after split_num and a unique index can be added to the new table.
			db.execSQL("create table temp_download as select * from download");
			// Rows already in the table get file_type '' because the column is NOT NULL and needs
			// a default to accept existing data.
			db.execSQL("alter table temp_download add column file_type varchar(1) not null default '' ");
			// The old table must be dropped before a table with the same name can be created
			// below.
			db.execSQL("drop table download");

			StringBuilder sb = new StringBuilder();
			sb.append("create table download (");
			sb.append("id integer primary key autoincrement,");
			sb.append("service_type char(1) not null,");
			sb.append("user_num varchar(36) not null,");
			sb.append("book_num varchar(9) not null,");
			sb.append("split_num varchar(3) not null,");
			sb.append("file_type varchar(1) not null,");
			sb.append("order_num integer,");
			sb.append("bookshelf_id integer default 0,");
			sb.append("file_name nvarchar(1024) ,");
			sb.append("download_time varchar(19) ,");
			sb.append("last_read_time varchar(19) ,");
			sb.append("read_progress varchar(6),");
			sb.append("title nvarchar(90) not null,");
			sb.append("subtitle nvarchar(40),");
			sb.append("name nvarchar(40),");
			sb.append("author nvarchar(120),");
			sb.append("publisher nvarchar(40),");
			sb.append("expire_date varchar(19),");
			sb.append("series_num varchar(6),");
			sb.append("complete_yn INTEGER default 0)");
			db.execSQL(sb.toString());

			StringBuilder sb2 = new StringBuilder();
			// This index exists before the rows are copied back, so two old rows that share
			// user_num, book_num and split_num would make the copy raise a constraint error, since
			// file_type is '' for all of them.
			sb2.append("create unique index ux_download on download(user_num, book_num, split_num, file_type)");

			db.execSQL(sb2.toString());

			StringBuilder sb3 = new StringBuilder();
			sb3.append("insert into download ");
			// The insert names no target columns, so the order of this select list must match the
			// new table's column order exactly. For example, file_type is sixth in both.
			sb3.append("select id, service_type, user_num, book_num, split_num, file_type, order_num, bookshelf_id, file_name, download_time, last_read_time, read_progress, ");
			sb3.append("title, subtitle, name, author, publisher, expire_date, series_num, complete_yn  ");
			sb3.append("from temp_download");
			db.execSQL(sb3.toString());

			// Dropping the temporary table lets the version-6 step below create temp_download
			// again under the same name. That create would fail if the table still existed.
			db.execSQL("drop table temp_download");
		}

		// Columns added with ALTER TABLE go to the end of the table, after complete_yn, which
		// matches their position in createTable.
		case 4:
			db.execSQL("alter table download add column isbn varchar(13)");
			db.execSQL("alter table download add column fixed_price integer");
		case 5:
			db.execSQL("alter table download add column reader_type char(1)");
		// Uses the same copy-drop-recreate pattern as the version-3 step, this time to append
		// order_time.
		case 6: {
			db.execSQL("create table temp_download as select * from download");
			db.execSQL("alter table temp_download add column order_time varchar(19)");
			// Dropping download also drops its ux_download index, which is why the index can be
			// created again below under the same name.
			db.execSQL("drop table download");

			StringBuilder sb = new StringBuilder();
			sb.append("create table download (");
			sb.append("id integer primary key autoincrement,");
			sb.append("service_type char(1) not null,");
			sb.append("user_num varchar(36) not null,");
			sb.append("book_num varchar(9) not null,");
			sb.append("split_num varchar(3) not null,");
			sb.append("file_type varchar(1) not null,");
			sb.append("order_num integer,");
			sb.append("bookshelf_id integer default 0,");
			sb.append("file_name nvarchar(1024) ,");
			sb.append("download_time varchar(19) ,");
			sb.append("last_read_time varchar(19) ,");
			sb.append("read_progress varchar(6),");
			sb.append("title nvarchar(90) not null,");
			sb.append("subtitle nvarchar(40),");
			sb.append("name nvarchar(40),");
			sb.append("author nvarchar(120),");
			sb.append("publisher nvarchar(40),");
			sb.append("expire_date varchar(19),");
			// SQLite does not enforce declared varchar lengths, so the wider series_num
			// declaration changes only the declared type text, not the stored values.
			sb.append("series_num varchar(9),");
			sb.append("complete_yn INTEGER default 0,");
			sb.append("isbn varchar(13),");
			sb.append("fixed_price integer, ");
			sb.append("reader_type char(1), ");
			sb.append("order_time varchar(19))");
			db.execSQL(sb.toString());

			StringBuilder sb2 = new StringBuilder();
			sb2.append("create unique index ux_download on download(user_num, book_num, split_num, file_type)");

			db.execSQL(sb2.toString());

			StringBuilder sb3 = new StringBuilder();
			sb3.append("insert into download ");
			sb3.append("select id, service_type, user_num, book_num, split_num, file_type, order_num, bookshelf_id, file_name, download_time, last_read_time, read_progress, ");
			// The select list is positional again and must follow the new table's column order,
			// now ending with isbn, fixed_price, reader_type and order_time.
			sb3.append("title, subtitle, name, author, publisher, expire_date, series_num, complete_yn, isbn, fixed_price, reader_type, order_time ");
			sb3.append("from temp_download");
			db.execSQL(sb3.toString());

			db.execSQL("drop table temp_download");
		}

		case 7:
			// Replaces the unique index with a plain index on the same four columns under the name
			// createTable uses. After this, upgraded and fresh databases accept duplicate key rows
			// in the same way.
			db.execSQL("drop index ux_download");

			// Cases 3 and 6 keep their builders inside braces. This sb3, by contrast, is scoped to
			// the whole switch body, so a later case that declares sb3 would need braces of its
			// own.
			StringBuilder sb3 = new StringBuilder();
			sb3.append("create index ix_download_01 on download(user_num, book_num, split_num, file_type)");

			db.execSQL(sb3.toString());
		case 8:
			db.execSQL("alter table download add column lock_password varchar(10)");
		case 9:
			db.execSQL("alter table download add column order_rental_term integer");
		// Versions that have no case here fall through to this branch, which changes nothing.
		default:
			break;
		}
	}

	/**
	 * Inserts one row and returns the same DTO with its id set, or null when dto is null.
	 * download_time, last_read_time and read_progress always start as NULL. They are filled in
	 * later by updateDownloadTimeAndFilePath and updateLastReadTimeAndReadProgress.
	 */
	public synchronized DownloadDTO insert(DownloadDTO dto) throws SQLException {
		if (dto == null) return null;

		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into download (service_type, user_num, book_num, split_num, file_type, order_num, bookshelf_id, file_name, ");
			sb.append("download_time, last_read_time, read_progress,");
			sb.append("title, subtitle, name, author, publisher, expire_date, series_num, complete_yn, isbn, fixed_price, reader_type, order_time, order_rental_term)");
			// The statement names 24 columns but has 21 placeholders, because three literal nulls
			// fill the download_time, last_read_time and read_progress slots. As a result,
			// placeholder 9 binds title, not the ninth column.
			sb.append(" values (?, ?, ?, ?, ?, ?, ?, ?, null, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			statement = db.compileStatement(sb.toString());
			statement.bindLong(1 , dto.getService_type());

			if (dto.getUser_num() != null)
				statement.bindString(2, dto.getUser_num());
			else
				statement.bindNull(2);

			// book_num, split_num and file_type are bound with no null check. Android's bindString
			// rejects a null value with an IllegalArgumentException.
			statement.bindString(3, dto.getBook_num());
			statement.bindString(4, dto.getSplit_num());
			statement.bindString(5, dto.getFile_type());
			// An order_num of 0 is stored as NULL, so the table cannot tell 0 apart from an absent
			// order number. order_rental_term below follows the same rule.
			if (dto.getOrder_num() != 0)
				statement.bindLong(6 , dto.getOrder_num());
			else
				statement.bindNull(6);
			statement.bindLong(7 , dto.getBookshelf_id());
			if (dto.getFile_name() != null)
				statement.bindString(8, dto.getFile_name());
			else
				statement.bindNull(8);

			if (dto.getTitle() != null)
				statement.bindString(9, dto.getTitle());
			else
				statement.bindNull(9);

			if (dto.getSubtitle() != null)
				statement.bindString(10, dto.getSubtitle());
			else
				statement.bindNull(10);

			if (dto.getName() != null)
				statement.bindString(11, dto.getName());
			else
				statement.bindNull(11);

			if (dto.getAuthor() != null)
				statement.bindString(12, dto.getAuthor());
			else
				statement.bindNull(12);

			if (dto.getPublisher() != null)
				statement.bindString(13, dto.getPublisher());
			else
				statement.bindNull(13);

			if (dto.getExpire_date() != null)
				statement.bindString(14, dto.getExpire_date());
			else
				statement.bindNull(14);

			if (dto.getSeries_num() != null)
				statement.bindString(15, dto.getSeries_num());
			else
				statement.bindNull(15);

			statement.bindLong(16 , dto.isComplete_yn());

			if (dto.getIsbn() != null)
				statement.bindString(17, dto.getIsbn());
			else
				statement.bindNull(17);

			// fixed_price is always bound as a number, so a price of 0 is stored as 0, not NULL.
			statement.bindLong(18 , dto.getFixed_price());

			if (dto.getReader_type() != null)
				statement.bindString(19, dto.getReader_type());
			else
				statement.bindNull(19);

			if (dto.getOrder_time() != null)
				statement.bindString(20, dto.getOrder_time());
			else
				statement.bindNull(20);

			if (dto.getOrder_rental_term() != 0)
				statement.bindLong(21 , dto.getOrder_rental_term());
			else
				statement.bindNull(21);

			// executeInsert returns the rowid SQLite assigned to the new row. Because id aliases
			// rowid, this is the value copied into the DTO.
			long rowid = statement.executeInsert();

			if (rowid == 0)
				return null;

			dto.setId(rowid);
			return dto;
		}
		catch (SQLException e) {
			// The exception is rethrown unchanged, after the finally block has closed the
			// statement and the database.
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			// Closing the database on every call means the next call's getWritableDatabase opens
			// it again.
			db.close();
		}
	}

	/**
	 * Inserts every DTO in one transaction, reusing one compiled statement. Each DTO gets its id
	 * set in place, and the same list object is returned. Unlike the single-row insert, user_num
	 * is bound without a null check, so a null user_num throws.
	 */
	public synchronized ArrayList<DownloadDTO> insert(ArrayList<DownloadDTO> list) throws SQLException {
		if (list == null) return null;

		SQLiteDatabase db = getWritableDatabase();

		SQLiteStatement statement = null;
		// The transaction starts before the try block. If any row throws, setTransactionSuccessful
		// is skipped and the endTransaction call in finally rolls back the whole batch. DTOs
		// earlier in the list keep the ids that setId already gave them.
		db.beginTransaction();

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into download (service_type, user_num, book_num, split_num, file_type, order_num, bookshelf_id, file_name, ");
			sb.append("download_time, last_read_time, read_progress,");
			sb.append("title, subtitle, name, author, publisher, expire_date, series_num, complete_yn, isbn, fixed_price, reader_type, order_time, order_rental_term)");
			sb.append(" values (?, ?, ?, ?, ?, ?, ?, ?, null, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			statement = db.compileStatement(sb.toString());

			for (int i = 0; i < list.size(); i++) {
				// Resets all 21 placeholders to NULL before the next DTO's values are bound.
				statement.clearBindings();

				DownloadDTO dto = list.get(i);

				statement.bindLong(1 , dto.getService_type());
				statement.bindString(2, dto.getUser_num());
				statement.bindString(3, dto.getBook_num());
				statement.bindString(4, dto.getSplit_num());
				statement.bindString(5, dto.getFile_type());

				if (dto.getOrder_num() != 0)
					statement.bindLong(6 , dto.getOrder_num());
				else
					statement.bindNull(6);
				statement.bindLong(7 , dto.getBookshelf_id());

				if (dto.getFile_name() != null)
					statement.bindString(8, dto.getFile_name());
				else
					statement.bindNull(8);

				if (dto.getTitle() != null)
					statement.bindString(9, dto.getTitle());
				else
					statement.bindNull(9);

				if (dto.getSubtitle() != null)
					statement.bindString(10, dto.getSubtitle());
				else
					statement.bindNull(10);

				if (dto.getName() != null)
					statement.bindString(11, dto.getName());
				else
					statement.bindNull(11);

				if (dto.getAuthor() != null)
					statement.bindString(12, dto.getAuthor());
				else
					statement.bindNull(12);

				if (dto.getPublisher() != null)
					statement.bindString(13, dto.getPublisher());
				else
					statement.bindNull(13);

				if (dto.getExpire_date() != null)
					statement.bindString(14, dto.getExpire_date());
				else
					statement.bindNull(14);

				if (dto.getSeries_num() != null)
					statement.bindString(15, dto.getSeries_num());
				else
					statement.bindNull(15);

				statement.bindLong(16 , dto.isComplete_yn());

				if (dto.getIsbn() != null)
					statement.bindString(17, dto.getIsbn());
				else
					statement.bindNull(17);

				statement.bindLong(18 , dto.getFixed_price());

				if (dto.getReader_type() != null)
					statement.bindString(19, dto.getReader_type());
				else
					statement.bindNull(19);

				if (dto.getOrder_time() != null)
					statement.bindString(20, dto.getOrder_time());
				else
					statement.bindNull(20);

				if (dto.getOrder_rental_term() != 0)
					statement.bindLong(21 , dto.getOrder_rental_term());
				else
					statement.bindNull(21);

				long rowid = statement.executeInsert();

				dto.setId(rowid);
			}

			// Marks the batch as successful, so the endTransaction call in finally commits it
			// instead of rolling it back.
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			// endTransaction must run before close, because a database cannot be closed while a
			// transaction is open on it.
			db.endTransaction();
			db.close();
		}
		// This line is reached only when nothing was thrown. An empty list commits an empty
		// transaction and comes back unchanged.
		return list;
	}

	/**
	 * The long is concatenated straight into the SQL. Its text form contains only digits and an
	 * optional minus sign. getReadableDatabase normally returns the same writable database, which
	 * is why this write works.
	 */
	public synchronized void delete(long rowid) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		try {
			String sql = "delete from download where id = " + rowid;

			db.execSQL(sql);
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			db.close();
		}
	}

	public synchronized void delete(ArrayList<Long> list) throws SQLiteException {
		// The early return on an empty list is required: with no ids, the substring below would be
		// called with an end index of -1 and throw.
		if (list == null || list.isEmpty()) return;

		SQLiteDatabase db = getReadableDatabase();
		try {
			String rowid = "";
			for (int i = 0; i < list.size(); i++)
				rowid += String.valueOf(list.get(i)) + ",";

			// The substring drops the trailing comma. For example, ids [3, 7] build "3,7," and the
			// clause becomes "id in (3,7)".
			String sql = "delete from download where id in (" + rowid.substring(0, rowid.length() - 1) + ")";

			db.execSQL(sql);
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			db.close();
		}
	}

	/**
	 * Counts every row in the table. The count is cast from long to int.
	 */
	public synchronized int countAll() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement("select count(*) from download");
			int count = (int)statement.simpleQueryForLong();
			return count;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Counts the rows whose bookshelf_id equals the argument, using a bound parameter.
	 */
	public synchronized int count(long bookshelf_id) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement("select count(*) from download where bookshelf_id = ?");
			statement.bindLong(1 , bookshelf_id);

			int count = (int)statement.simpleQueryForLong();
			return count;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Returns one page of all rows, ordered first by the sort column and direction and then by
	 * title to break ties. from is the row offset and limit is the page size. For example, from 0
	 * and limit 0 produce "limit 10 offset 0".
	 */
	public synchronized ArrayList<DownloadDTO> selectAllList(Sort sort, Asc asc, int from, int limit) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String format = "select * from download order by {1} {2}, title limit {3} offset {4}";

			// replaceAll treats $ and backslash in the replacement text as special, so the text
			// returned by sort.value() and asc.value() must not contain them.
			String sql = format.replaceAll("\\{1\\}", sort.value());
			sql = sql.replaceAll("\\{2\\}", asc.value());

			if (from < 1)
				sql = sql.replaceAll("\\{4\\}", "0");
			else
				sql = sql.replaceAll("\\{4\\}", "" + from);

			if (limit < 1)
				sql = sql.replaceAll("\\{3\\}", "10");
			else
				sql = sql.replaceAll("\\{3\\}", "" + limit);

			cursor = db.rawQuery(sql, null);

			// moveToFirst returns false for an empty result, which is turned into null. Otherwise
			// the cursor is handed over already positioned on its first row.
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> list = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);
				return list;
			}
			else {
				return null;
			}
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}

	}

	/**
	 * Pages through one shelf. When isLastBookShow is true, the shelf's most recently read book is
	 * pinned to the front of the first page and left out of the regular query. For example, with
	 * limit 10 and book 42 pinned, page from 0 runs "id <> 42 limit 9 offset 0" and prepends 42.
	 * Page from 10 then runs offset 9, so no row is skipped or repeated.
	 */
	public synchronized ArrayList<DownloadDTO> selectList(long bookshelf_id, Sort sort, Asc asc, int from, int limit, boolean isLastBookShow) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			DownloadDTO lastReadResult = null;

			if (isLastBookShow)
				lastReadResult = selectLatestRead(bookshelf_id, db);

			String format = "select * from download where bookshelf_id = {0} and id <> {1} order by {2} {3}, title limit {4} offset {5}";

			String sql = format.replaceAll("\\{0\\}", "" + bookshelf_id);

			if (lastReadResult != null)
				sql = sql.replaceAll("\\{1\\}", "" + lastReadResult.getId());
			else
				sql = sql.replaceAll("\\{1\\}", "0");

			sql = sql.replaceAll("\\{2\\}", sort.value());
			sql = sql.replaceAll("\\{3\\}", asc.value());

			// the last read book is put in front of the first page, so later pages shift by one
			if (from < 1)
				sql = sql.replaceAll("\\{5\\}", "0");
			else {
				// Only from == 0 counts as the first page. A negative from gets offset 0 here, but
				// neither the shortened limit nor the prepend below applies to it.
				if (lastReadResult != null)
					sql = sql.replaceAll("\\{5\\}", "" + (from-1));
				else
					sql = sql.replaceAll("\\{5\\}", "" + from);
			}

			// When limit is below 1, the default of 10 is used without subtracting 1, so a first
			// page with a pinned book can hold up to 11 entries.
			if (limit < 1)
				sql = sql.replaceAll("\\{4\\}", "10");
			else {
				if (from == 0 && lastReadResult != null)
					sql = sql.replaceAll("\\{4\\}", "" + (limit-1));
				else
					sql = sql.replaceAll("\\{4\\}", "" + limit);
			}

			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> list = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				if (from == 0 && lastReadResult != null) {
					// The pinned book is flagged with setLastRead(true) and placed at index 0,
					// ahead of the query's rows.
					lastReadResult.setLastRead(true);
					list.add(0, lastReadResult);
				}

				return list;
			}
			else if (from == 0 && lastReadResult != null) {
				lastReadResult.setLastRead(true);
				ArrayList<DownloadDTO> newList = new ArrayList<DownloadDTO>();
				newList.add(0, lastReadResult);
				return newList;
			}
			else {
				return null;
			}
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}

	}

	/**
	 * Finds the row on the shelf with the greatest last_read_time, ignoring rows that were never
	 * read. The ordering compares text, so the newest time comes first only if the stored strings
	 * sort in time order, as a fixed-width year-first format does. The caller owns the database,
	 * so only the cursor is closed here.
	 */
	private DownloadDTO selectLatestRead(long bookshelf_id, SQLiteDatabase readableDatabase) {
		Cursor cursor = null;
		try {
			String format = "select * from download where bookshelf_id = {0} and last_read_time is not null order by last_read_time desc limit 1";

			String sql = format.replaceAll("\\{0\\}", "" + bookshelf_id);

			cursor = readableDatabase.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);
				return dto;
			}
			else {
				return null;
			}
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Records where and when a row's file was downloaded, matching on rowid. Both strings go
	 * through bindString, so neither may be null.
	 */
	public synchronized void updateDownloadTimeAndFilePath(long rowid, String download_time, String filePath) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("download_time = ? , ");
			sb.append("file_name = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindString(1, download_time);
			statement.bindString(2, filePath);
			statement.bindLong(3, rowid);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}

	}

	/**
	 * last_read_time is required, while read_progress may be null and is then stored as NULL. Once
	 * last_read_time is set, the row becomes a candidate for selectLatestRead and
	 * selectUnlockReadListNotInServiceType.
	 */
	public synchronized void updateLastReadTimeAndReadProgress(long rowid, String last_read_time, String read_progress) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("last_read_time = ? , ");
			sb.append("read_progress = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindString(1, last_read_time);
			if (read_progress == null)
				statement.bindNull(2);
			else
				statement.bindString(2, read_progress);
			statement.bindLong(3, rowid);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Sets or clears a row's expire_date. A null value is stored as NULL.
	 */
	public synchronized void updateExpireDate(long rowid, String expire_date) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("expire_date = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			if (expire_date != null)
				statement.bindString(1, expire_date);
			else
				statement.bindNull(1);
			statement.bindLong(2, rowid);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Sets or clears a row's order_time. A null value is stored as NULL.
	 */
	public synchronized void updateOrderTime(long rowid, String order_time) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("order_time = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			if (order_time != null)
				statement.bindString(1, order_time);
			else
				statement.bindNull(1);
			statement.bindLong(2, rowid);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Writes expire_date and order_time together in one statement, taking the row from
	 * dto.getId(). Null fields are stored as NULL.
	 */
	public synchronized void updateOrderTimeAndExpireDate(DownloadDTO dto) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("expire_date = ?, ");
			sb.append("order_time = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			if (dto.getExpire_date() == null)
				statement.bindNull(1);
			else
				statement.bindString(1, dto.getExpire_date());
			if (dto.getOrder_time() == null)
				statement.bindNull(2);
			else
				statement.bindString(2, dto.getOrder_time());
			statement.bindLong(3, dto.getId());
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Rewrites service_type, series_num and complete_yn for the row with dto's id. series_num goes
	 * through bindString, so a null series_num throws; updateDownloadSeries_num accepts null
	 * instead.
	 */
	public synchronized void updateSeries(DownloadDTO dto) throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("service_type = ?, ");
			sb.append("series_num = ? , ");
			sb.append("complete_yn = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindLong(1 , dto.getService_type());
			statement.bindString(2, dto.getSeries_num());
			statement.bindLong(3 , dto.isComplete_yn());
			statement.bindLong(4, dto.getId());
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Changes only the service_type of the row with dto's id.
	 */
	public synchronized void updatePackage(DownloadDTO dto) throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("service_type = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindLong(1 , dto.getService_type());
			statement.bindLong(2, dto.getId());
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Moves every row on shelf from onto shelf to in one statement. For example, from 3 and to 0
	 * gives those rows bookshelf_id 0, the column's declared default. count(from) afterwards
	 * returns 0.
	 */
	public synchronized void updateBookshelf(long from, long to) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("bookshelf_id = ? ");
			sb.append("where  bookshelf_id = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindLong(1, to);
			statement.bindLong(2, from);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Moves only the listed ids onto one shelf. It builds the id list the same way as
	 * delete(list), and it returns early on an empty list for the same substring reason.
	 */
	public synchronized void moveBookshelf(long bookshelf_id, ArrayList<Long> list) throws SQLiteException {
		if (list == null || list.isEmpty()) return;

		SQLiteDatabase db = getReadableDatabase();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set bookshelf_id = ").append(bookshelf_id);
			sb.append(" where id in (");

			String rowid = "";
			for (int i = 0; i < list.size(); i++)
				rowid += String.valueOf(list.get(i)) + ",";

			sb.append(rowid.substring(0, rowid.length() - 1)).append(")");

			db.execSQL(sb.toString());
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			db.close();
		}
	}

	/**
	 * Sets or clears series_num for one row. A null value is stored as NULL.
	 */
	public synchronized void updateDownloadSeries_num(long book_rowid, String series_num) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("series_num = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			if (series_num != null)
				statement.bindString(1, series_num);
			else
				statement.bindNull(1);

			statement.bindLong(2, book_rowid);
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Reassigns one row to another user. Only the id is read from dto, and user_num must not be
	 * null because it goes through bindString.
	 */
	public synchronized void updateUserNum(String user_num, DownloadDTO dto) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("user_num = ? ");
			sb.append("where  id = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindString(1, user_num);
			statement.bindLong(2, dto.getId());
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * lock_password goes through bindString, so a null password throws. Writing an empty string
	 * leaves the row counted as unlocked, because the lock queries treat NULL and '' alike.
	 */
	public synchronized void updateLockPassword(DownloadDTO dto) throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update download set ");
			sb.append("lock_password = ? ");
			sb.append("where  rowid = ?");

			statement = db.compileStatement(sb.toString());
			statement.bindString(1, dto.getLock_password());
			statement.bindLong(2, dto.getId());
			statement.execute();
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Turns a search string into an OR-joined WHERE fragment, or null when q is null or empty.
	 * Each space-separated word is matched as a substring of title, author or publisher. For
	 * example, "cat dog" yields six LIKE tests, and a row matching either word qualifies. % and _
	 * inside a word still act as LIKE wildcards, and SQLite's LIKE ignores case for ASCII letters.
	 */
	private static String makeSearchQuery(String q) {
		if (q == null || "".equals(q)) return null;

		String[] list = q.split(" ");

		String result = null;

		if (list != null && list.length > 0) {
			for (String term : list) {
				// double single quotes so the term stays inside the SQL string literal
				String word = term.replace("'", "''");
				if (result == null)
					result = " title like '%" + word + "%' or author like '%" + word + "%' or publisher like '%" + word + "%'";
				else
					result += " or title like '%" + word + "%' or author like '%" + word + "%' or publisher like '%" + word + "%'";
			}
		}

		return result;
	}

	/**
	 * Counts the rows that queryList would find for the same q. A null or empty q counts every
	 * row.
	 */
	public synchronized int countSearch(String q) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement statement = null;
		try {
			String query = null;
			query = makeSearchQuery(q);

			if (query != null)
				statement = db.compileStatement("select count(*) from download where " + query);
			else
				statement = db.compileStatement("select count(*) from download");

			int count = (int)statement.simpleQueryForLong();

			return count;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (statement != null)
				statement.close();

			db.close();
		}
	}

	/**
	 * Pages through search results with the same matching rule as countSearch. It returns null
	 * when nothing matches on the requested page.
	 */
	public synchronized ArrayList<DownloadDTO> queryList(String q, Sort sort, Asc asc, int from, int limit) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String query = null;
			query = makeSearchQuery(q);

			String format = null;
			if (query != null) {
				format = "select * from download {qq} order by {2} {3} limit {4} offset {5}";
				// String.replace treats its replacement literally, so $ or a backslash in the
				// user's words is inserted as-is rather than read as replaceAll group syntax.
				format = format.replace("{qq}", " where " + query);
			}
			else {
				format = "select * from download {qq} order by {2} {3} limit {4} offset {5}";

				format = format.replaceAll("\\{qq\\}", "");
			}

			// Title sort ignores asc and always orders ascending by title, author and publisher.
			// Any other sort uses the column and direction given, then title, author and publisher
			// to break ties.
			if (sort == Sort.TITLE) {
				format = format.replaceAll("\\{2\\}", "title,author,publisher");
				format = format.replaceAll("\\{3\\}", "");
			}
			else {
				format = format.replaceAll("\\{2\\}", sort.value());
				format = format.replaceAll("\\{3\\}", asc.value() + ", title,author,publisher");
			}

			if (from < 1)
				format = format.replaceAll("\\{5\\}", "0");
			else
				format = format.replaceAll("\\{5\\}", "" + from);

			if (limit < 1)
				format = format.replaceAll("\\{4\\}", "10");
			else
				format = format.replaceAll("\\{4\\}", "" + limit);

			cursor = db.rawQuery(format, null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> list = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return list;
			}
			else {
				return null;
			}
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Loads one row by rowid, or returns null if no row has that id.
	 */
	public synchronized DownloadDTO select(long rowid) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download where rowid = " + rowid;

			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);

				return dto;
			}
			else {
				return null;
			}
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	public synchronized ArrayList<DownloadDTO> selectIn(ArrayList<Long> list) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// This return sits inside the try block, so the finally block still closes the
			// database that was opened above.
			if (list == null || list.isEmpty()) return null;

			StringBuilder sb = new StringBuilder();
			sb.append("select * from download");
			sb.append(" where id in (");

			String rowid = "";
			for (int i = 0; i < list.size(); i++)
				rowid += String.valueOf(list.get(i)) + ",";

			// Builds "id in (a,b,...)" from the ids in the same way as delete(list). The empty
			// check above guarantees there is a trailing comma to drop.
			sb.append(rowid.substring(0, rowid.length() - 1)).append(")");

			cursor = db.rawQuery(sb.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> dtolist = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return dtolist;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	public synchronized ArrayList<DownloadDTO> selectList(String user_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download where user_num = ?";

			// String.valueOf turns a null user_num into the text "null", so the query then looks
			// for that literal string instead of failing.
			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_num) });

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> list = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return list;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	public synchronized ArrayList<DownloadDTO> selectBooknumList(ArrayList<String> list) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			if (list == null || list.isEmpty()) return null;

			StringBuilder sb = new StringBuilder();
			sb.append("select * from download");
			sb.append(" where book_num in (");

			String inquery = "";
			String[] args = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				// Adds one ? per book number, so the values are bound rather than spliced into the
				// SQL. For example, ["A","B"] gives "book_num in (?,?)".
				inquery += "?,";
				args[i] = String.valueOf(list.get(i));
			}

			sb.append(inquery.substring(0, inquery.length() - 1)).append(")");

			cursor = db.rawQuery(sb.toString(), args);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> dtolist = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return dtolist;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns every row for the user and book, across all split_num and file_type values.
	 */
	public synchronized ArrayList<DownloadDTO> selectBook(String user_num, String book_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download where user_num = ? and book_num = ?";

			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_num), String.valueOf(book_num) });

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> list = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return list;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns one row for the user and book. With no order by clause, SQL does not fix which of
	 * several matching rows comes back.
	 */
	public synchronized DownloadDTO selectBookLimit1(String user_num, String book_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download where " +
					" user_num = ?" +
					" and book_num = ?" +
					" limit 1";

			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_num), String.valueOf(book_num) });

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns rows that have been read at least once, have no lock password (NULL or empty), and
	 * have a service_type outside the given set.
	 */
	public synchronized ArrayList<DownloadDTO> selectUnlockReadListNotInServiceType(int[] service_types) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			if (service_types == null) return null;

			StringBuilder sb = new StringBuilder();
			sb.append("select * from download");
			sb.append(" where last_read_time is not null");
			sb.append(" and (lock_password is null or lock_password = '')");

			String inquery = " and service_type not in (";
			for (int i = 0; i < service_types.length; i++)
				inquery += service_types[i] + ",";

			// service_types must hold at least one value, because the substring drops the last
			// character, which is a trailing comma only when something was appended. For example,
			// {2, 5} gives " and service_type not in (2,5)".
			sb.append(inquery.substring(0, inquery.length() - 1)).append(")");

			cursor = db.rawQuery(sb.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> dtolist = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return dtolist;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns locked rows, meaning those with a non-empty lock_password, whose service_type is in
	 * the given set. The set is built the same way and needs at least one value.
	 */
	public synchronized ArrayList<DownloadDTO> selectLockListInServiceType(int[] service_types) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			if (service_types == null) return null;

			StringBuilder sb = new StringBuilder();
			sb.append("select * from download");
			sb.append(" where lock_password is not null");
			sb.append(" and lock_password != ''");

			String inquery = " and service_type in (";
			for (int i = 0; i < service_types.length; i++)
				inquery += service_types[i] + ",";

			sb.append(inquery.substring(0, inquery.length() - 1)).append(")");

			cursor = db.rawQuery(sb.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<DownloadDTO> dtolist = ObjectFactory.resultSet2DTOList(DownloadDTO.class, null, cursor);

				return dtolist;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	public synchronized DownloadDTO findPackage(String user_num, String book_num, String split_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from download where ");
			sb.append(" user_num = ?");
			sb.append(" and book_num = ?");
			// A row qualifies either when its split_num differs from the given one or when its
			// service_type is 9 or 11, whatever its split_num.
			sb.append(" and (split_num <> ? or service_type in (9, 11))");
			sb.append(" limit 1");

			cursor = db.rawQuery(sb.toString(), new String[] { String.valueOf(user_num), String.valueOf(book_num), String.valueOf(split_num) });

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);;

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Finds a row by user and book, optionally narrowed by split_num and file_type. A null for
	 * either of those drops that filter. The SQL has no limit clause, and only the cursor's first
	 * row is converted.
	 */
	public synchronized DownloadDTO findBookLimit1(String user_num, String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			ArrayList<String> args = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from download where ");
			sb.append(" user_num = ?");
			args.add(String.valueOf(user_num));
			sb.append(" and book_num = ?");
			args.add(String.valueOf(book_num));

			if (split_num != null) {
				sb.append(" and split_num = ?");
				args.add(split_num);
			}

			if (file_type != null) {
				sb.append(" and file_type = ?");
				args.add(file_type);
			}

			cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);;

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Like the four-argument overload, but without a user filter, so a row belonging to any user
	 * can match. Here limit 1 is part of the SQL.
	 */
	public synchronized DownloadDTO findBookLimit1(String book_num, String split_num, String file_type) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			ArrayList<String> args = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from download where ");
			sb.append(" book_num = ?");
			args.add(String.valueOf(book_num));

			if (split_num != null) {
				sb.append(" and split_num = ?");
				args.add(split_num);
			}

			if (file_type != null) {
				sb.append(" and file_type = ?");
				args.add(file_type);
			}

			sb.append(" limit 1");

			cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);;

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns any one row with this series_num from any user. A null argument becomes the text
	 * "null" through String.valueOf.
	 */
	public synchronized DownloadDTO findDownloadSeries(String series_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from download where ");
			sb.append(" series_num = ?");
			sb.append(" limit 1");

			cursor = db.rawQuery(sb.toString(), new String[] { String.valueOf(series_num) });

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);;

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}

	/**
	 * Returns one row of the user, narrowed to the series when series_num is not null. With a null
	 * series_num, any row of that user can match.
	 */
	public synchronized DownloadDTO findDownloadSeries(String user_num, String series_num) throws SQLiteException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			ArrayList<String> args = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from download where ");
			sb.append(" user_num = ?");
			args.add(String.valueOf(user_num));

			if (series_num != null) {
				sb.append(" and series_num = ?");
				args.add(series_num);
			}

			sb.append(" limit 1");

			cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));

			if (cursor != null && cursor.moveToFirst()) {
				DownloadDTO dto = ObjectFactory.resultSet2DTO(DownloadDTO.class, null, cursor);;

				return dto;
			}
			else
				return null;
		}
		catch (SQLiteException e) {
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();

			db.close();
		}
	}
}
