/*
 * Keeps split-volume records for each download in an SQLite table, through Android's
 * SQLiteOpenHelper. It creates the current schema on first use and migrates older schemas by
 * falling through successive upgrade steps. Every public method is synchronized on the helper,
 * opens the database, runs its statements and closes the database in finally, so no connection is
 * kept open between calls. Rows become SerialSplitDTO objects through ObjectFactory. The paged
 * list read merges a separately fetched latest-read row with a query that excludes that row. The
 * unique index on download_id, split_num and file_type makes a duplicate insert throw.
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
import com.melveto.mylibrary.dto.SerialSplitDTO;

import java.util.ArrayList;

public class SerialSplitDAO extends SQLiteOpenHelper{
	
	/**
	 * Opens the database file named "serial_split" at schema version 7; a device holding a lower
	 * version gets onUpgrade with that old version before first use.
	 */
	public SerialSplitDAO(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, "serial_split", factory, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the version-7 table directly, with the same columns in the same order that the
		// upgrade steps reach, so new installs skip onUpgrade entirely.
		db.execSQL("create table serial_split (" +
									"id integer primary key autoincrement," +
									"download_id integer not null," +
									"split_num char(3) not null," +
									"file_type varchar(1) not null," +
									"serialcount integer," +
									"name nvarchar(49)," +
									"download_time varchar(19) ," +
									"last_read_time varchar(19) ," +
									"read_progress varchar(6)," +
									"file_name nvarchar(1024)," +
									"isbn varchar(13)," +
									"fixed_price integer," +
									"service_type char(1) not null," +
									"expire_date varchar(19)," +
									"order_time varchar(19)," +
									"order_rental_term integer)");
		
		// At most one row can exist per download, split number and file type, so inserting that
		// triple again raises a constraint exception from executeInsert.
		db.execSQL("create unique index ux_serial_split on serial_split(download_id, split_num, file_type)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No case ends in break, so execution starts at the step for oldVersion and runs every
		// later step; for example, oldVersion 4 runs the version 5, 6 and 7 steps in order.
		switch (oldVersion) {
		case 1:
			//----- version 2 -------------------------------------------
	        String queryAlter2 = "alter table serial_split add column file_name nvarchar(1024) ";
	        db.execSQL(queryAlter2);
			
		// SQLite's ALTER TABLE only appends columns, so file_type is placed after split_num by
		// rebuilding the table; the temp copy carries the data while serial_split is dropped and
		// recreated.
		case 2:
	        //----- version 3 -------------------------------------------
	        //create temp table : create table temp serial table
	        String queryCtemp = "create table temp_serial_split as select * from serial_split";
	        db.execSQL(queryCtemp);
	        //alter temp table : add file_type
	        String queryAlter3 = "alter table temp_serial_split add column file_type varchar(1) not null default 'A' ";
	        db.execSQL(queryAlter3);
	        //drop table : drop table serial_split
	        String queryDrop = "drop table serial_split";
	        db.execSQL(queryDrop);
	        //re create table : create table serial_split
	        String queryReCreate2 = "create table serial_split (" +
	        						"id integer primary key autoincrement," +
	        						"download_id integer not null," +
	        						"split_num char(3) not null," +
	        						"file_type varchar(1) not null," +
	        						"serialcount integer," +
	        						"name nvarchar(49)," +
	        						"download_time varchar(19) ," +
	        						"last_read_time varchar(19) ," +
	        						"read_progress varchar(6)," +
	        						"file_name nvarchar(1024))";
	        db.execSQL(queryReCreate2);
	        // The unique index is dropped along with the old table, so it is recreated here to
	        // cover the new file_type column.
	        db.execSQL("create unique index ux_serial_split on serial_split(download_id, split_num, file_type)");
	        //copy table : insert into serial_split select ... from temp_serial_split
	        String querySelect = "insert into serial_split select id, download_id, split_num, file_type, serialcount, name, download_time, last_read_time, read_progress, file_name " +
	        		   "  from temp_serial_split";
	        db.execSQL(querySelect);
	        //drop temp table: drop table temp_serial_split
	        db.execSQL("drop table temp_serial_split");
	        
		case 3:
			//----- version 4 -----------------------------------------------
	        String queryAlter4 = "alter table serial_split add column isbn varchar(13)";
	        db.execSQL(queryAlter4);
	        
	        String queryAlter5 = "alter table serial_split add column fixed_price integer";
	        db.execSQL(queryAlter5);
	        
		case 4:			
			//----- version 5 -----------------------------------------------
	        //drop temporary table : temp_serial_split
	        String queryDropTemp2 = "drop table if exists temp_serial_split";
	        db.execSQL(queryDropTemp2);

	        String queryAlterTbl5 = "alter table serial_split add column service_type char(1)";
	        db.execSQL(queryAlterTbl5);
	        // The column just added is null in every existing row, so all rows are given service
	        // type 1.
	        String queryUpdate3  = "update serial_split set service_type =1";
	        db.execSQL(queryUpdate3); 
	        
	        String queryAlterTbl6 = "alter table serial_split add column expire_date varchar(19)";
	        db.execSQL(queryAlterTbl6);

		case 5:
			//----- version 6 -----------------------------------------------
			//alter table : serial table order_time
	        String queryAlterTbl7 = "alter table serial_split add column order_time varchar(19)";
	        db.execSQL(queryAlterTbl7);
	        
		case 6:
			//----- version 7 -----------------------------------------------
			//alter table : serial table order_rental_term
	        String queryAlterTbl8 = "alter table serial_split add column order_rental_term integer";
	        db.execSQL(queryAlterTbl8);
	        
		// Any other oldVersion, such as 7, needs no migration.
		default:
			break;
		}
	}

	@SuppressWarnings("finally")
	public synchronized SerialSplitDTO insert(SerialSplitDTO dto) throws SQLException{
		if(dto == null) return null;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			
			// Only the '?' markers are numbered for binding, so index 6 is isbn, not name;
			// download_time, last_read_time, read_progress and file_name start as SQL null and are
			// filled later by the update methods.
			stmt = db.compileStatement("insert into serial_split (download_id, split_num, " +
					"file_type, serialcount, " +
					"name, download_time, last_read_time, " +
					"read_progress, file_name, isbn, fixed_price, service_type, expire_date, order_time, order_rental_term) " +
								   "values (?, ?, ?, ?, ?, null, null, null, null, ?, ?, ?, ?, ?, ?)");
			
			stmt.bindLong(1, dto.getDownload_id());
			stmt.bindString(2, dto.getSplit_num());
			stmt.bindString(3, dto.getFile_type());
			// A serialcount of 0 is stored as NULL rather than 0, so selectSerialCount with 0 will
			// not match such rows.
			if(dto.getSerialcount() != 0){
				stmt.bindLong(4, dto.getSerialcount());
			}else{
				stmt.bindNull(4);
			}
			if(dto.getName() != null){
				stmt.bindString(5, dto.getName());
			}else{
				stmt.bindNull(5);
			}
			//isbn
			if(dto.getIsbn() != null){
				stmt.bindString(6, dto.getIsbn());
			}else{
				stmt.bindNull(6);
			}
			//fixed_price
			stmt.bindLong(7, dto.getFixed_price());
			
			//service_type
			stmt.bindLong(8, dto.getService_type());

			if (dto.getExpire_date() != null) {
				stmt.bindString(9, dto.getExpire_date());
			} else {
				stmt.bindNull(9);//NULL
			}
			
			if (dto.getOrder_time() != null) {
				stmt.bindString(10, dto.getOrder_time());
			} else {
				stmt.bindNull(10);//NULL
			}
			
			if (dto.getOrder_rental_term() != 0) {
				stmt.bindLong(11, dto.getOrder_rental_term());
			} else {
				stmt.bindNull(11);//NULL
			}
			
			long id = stmt.executeInsert();
			// When executeInsert returns 0, the method returns null and the dto keeps its old id;
			// the finally block still closes the statement and the database.
			if(id == 0) return null;
			
			// Stores the new row id back into the caller's dto, which is the object returned.
			dto.setId(id);
			
		} catch (SQLException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
		return dto;
	}
	
	@SuppressWarnings("finally")
	public synchronized ArrayList<SerialSplitDTO> insert(ArrayList<SerialSplitDTO> list) throws SQLException{
		if(list == null) return null;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		// All rows share one transaction: if any insert throws, setTransactionSuccessful is
		// skipped and endTransaction rolls every row back.
		db.beginTransaction();
		try {
			// The statement is compiled once and reused for each element; the placeholder
			// numbering matches the single-row insert.
			stmt = db.compileStatement("insert into serial_split (download_id, split_num, " +
					"file_type, serialcount, " +
					"name, download_time, last_read_time, " +
					"read_progress, file_name, isbn, fixed_price, service_type, expire_date, order_time, order_rental_term) " +
								   "values (?, ?, ?, ?, ?, null, null, null, null, ?, ?, ?, ?, ?, ?)");
			SerialSplitDTO dto = null;
			
			for(int i=0; i<list.size(); i++){
				dto = list.get(i);
				// Clears the previous element's values so no binding carries over from one row to
				// the next.
				stmt.clearBindings();
				stmt.bindLong(1, dto.getDownload_id());
				stmt.bindString(2, dto.getSplit_num());
				stmt.bindString(3, dto.getFile_type());
				if(dto.getSerialcount() != 0){
					stmt.bindLong(4, dto.getSerialcount());
				}else{
					stmt.bindNull(4);
				}
				if(dto.getName() != null){
					stmt.bindString(5, dto.getName());
				}else{
					stmt.bindNull(5);
				}
				//isbn
				if(dto.getIsbn() != null){
					stmt.bindString(6, dto.getIsbn());
				}else{
					stmt.bindNull(6);
				}
				//fixed_price
				stmt.bindLong(7, dto.getFixed_price());

				//service_type
				stmt.bindLong(8,dto.getService_type());

				if (dto.getExpire_date() != null) {
					stmt.bindString(9, dto.getExpire_date());
				} else {
					stmt.bindNull(9);//NULL
				}
				
				if (dto.getOrder_time() != null) {
					stmt.bindString(10, dto.getOrder_time());
				} else {
					stmt.bindNull(10);//NULL
				}
				
				if (dto.getOrder_rental_term() != 0) {
					stmt.bindLong(11, dto.getOrder_rental_term());
				} else {
					stmt.bindNull(11);//NULL
				}
				
				long id = stmt.executeInsert();
				
				// The id is written into each list element, so the returned list is the same list
				// with ids filled in; an empty list commits nothing and is returned as is.
				dto.setId(id);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.endTransaction();
			db.close();
		}
		return list;
	}
	
	public synchronized void deleteAll(long download_id) throws SQLiteException{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Removes every split row of the download, whatever its file type.
			db.execSQL("delete from serial_split where download_id = " + download_id);
		} catch (SQLiteException e) {
			throw e;
		} finally{
			db.close();
		}
	}
	
	public synchronized void delete(long download_id, ArrayList<Long> list) throws SQLiteException{
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String query = "delete from serial_split where download_id = " + download_id;
			// When the list is null or empty, no id filter is added and every row of the download
			// is deleted.
			if(list != null && !list.isEmpty()){
				//in 
				String subQuery = " and id in (";
				for(int i=0; i<list.size(); i++)
					subQuery += String.valueOf(list.get(i)) + ",";
				
				// Strips the trailing comma from the built list: for ids 3 and 5, " and id in
				// (3,5," becomes " and id in (3,5" and then gets the closing parenthesis.
				query += subQuery.substring(0, subQuery.length()-1) + ")";
			}
			db.execSQL(query);
		} catch (SQLiteException e) {
			throw e;
		} finally{
			db.close();
		}
	}

	/**
	 * 分冊をデリート
	 * @param download_id
	 * @param id
	 * @throws SQLiteException
	 */
	public synchronized void delete(long download_id, long id) throws SQLiteException{
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// Deletes nothing when the id belongs to a different download.
			String query = "delete from serial_split where download_id = " + download_id + " and id = " + id;
			db.execSQL(query);
		} catch (SQLiteException e) {
			throw e;
		} finally{
			db.close();
		}
	}
	
	public synchronized int count(long download_id) throws SQLiteException{
		
		int count = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = null;
		
		try {
			
			stmt = db.compileStatement("select count(*) from serial_split where  download_id = ?");
			stmt.bindLong(1, download_id);
			
			// count(*) always yields one row, so simpleQueryForLong returns 0 when the download
			// has no splits.
			long countLong = stmt.simpleQueryForLong();
			
			count = (int)countLong;
			
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
		
		return count;
	}
	
	/**
	 * Returns one page of a download's splits; with isLastReadIncluded, the most recently read
	 * split leads the first page and is left out of the paged query so it is not listed twice.
	 */
	public synchronized ArrayList<SerialSplitDTO> selectList(long download_id, Sort sort, Asc asc, int startPos, int fetchCount, boolean isLastReadIncluded) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			SerialSplitDTO lastReadSplit = null;
			if (isLastReadIncluded) {
				//get latest read split
				lastReadSplit = selectLatestRead(download_id, db);
			}
			
			// The {n} markers are filled in by replaceAll below; serialcount breaks ties within
			// the chosen sort column.
			String query = "select * from serial_split where download_id = {0} and id <> {1} order by {2} {3}, serialcount limit {4} offset {5}";
			query = query.replaceAll("\\{0\\}", ""+download_id);
			//set last read split ID
			if (lastReadSplit != null) {
				query = query.replaceAll("\\{1\\}", ""+lastReadSplit.getId());
			} else {
				//no row has id 0
				query = query.replaceAll("\\{1\\}", ""+0);
			}
			
			switch(sort){
			// TITLE sorts on the name column; any other sort uses its value() string as the column
			// name.
			case TITLE: query = query.replaceAll("\\{2\\}", "name"); break;
			default:    query = query.replaceAll("\\{2\\}", sort.value()); break;
			}
			
			query = query.replaceAll("\\{3\\}", asc.value());
			
			// A negative startPos also gets offset 0, but the limit reduction and the prepend
			// below check startPos == 0 only.
			if(startPos < 1) {
				 query = query.replaceAll("\\{5\\}", ""+0);
			} else {
				//the last read split is shown first, so shift the offset by one
				if (lastReadSplit != null) {
					// Page one took one row less from the query, so later offsets move back by
					// one: with fetchCount 10, startPos 10 becomes offset 9, which follows the
					// nine rows already shown.
					query = query.replaceAll("\\{5\\}", ""+(startPos - 1));
				} else {
					query = query.replaceAll("\\{5\\}", ""+startPos);
				}
			}
			
			if(fetchCount < 1) {
				 
				// When fetchCount is below 1, the limit is 10 and no slot is set aside for the
				// latest-read split.
				query = query.replaceAll("\\{4\\}", "10");
				
			} else {
				//the last read split takes one slot of the first page
				if (startPos == 0 && lastReadSplit != null) {
					// With fetchCount 10 and a latest-read split, the query fetches 9 rows and the
					// prepend below makes the page 10.
					query = query.replaceAll("\\{4\\}", ""+(fetchCount - 1));
				} else {
					query = query.replaceAll("\\{4\\}", ""+fetchCount);
				}
			}
			
			cursor = db.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				// The cursor is already on the first row when it is handed to the mapper.
				ArrayList<SerialSplitDTO> list = (ArrayList<SerialSplitDTO>) ObjectFactory.resultSet2DTOList(SerialSplitDTO.class, null, cursor);
				
				//set last read
				if (startPos == 0 && lastReadSplit != null) {
					lastReadSplit.setLastRead(true);
					// Inserted at index 0, so the latest-read split always leads the first page;
					// setLastRead marks it for the caller.
					list.add(0, lastReadSplit);
				}
				
				
				return list;
			} else if (startPos ==0  && lastReadSplit != null){ 
				//set last read
				lastReadSplit.setLastRead(true);
				
				ArrayList<SerialSplitDTO> list = new ArrayList<SerialSplitDTO>();
				
				list.add(0, lastReadSplit);
				
				return list;
			} else {
				// The caller gets null rather than an empty list when nothing matches.
				return null;
			}
			
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}
	
	/**
	 * Runs on the caller's open database and closes only its own cursor; selectList closes the
	 * database.
	 */
	private SerialSplitDTO selectLatestRead(long download_id, SQLiteDatabase db) throws SQLiteException{
		Cursor cursor = null;
		try {
			// last_read_time is text, so "desc" picks the largest string; the newest read comes
			// first only if the stored times sort as text in date order.
			String query = "select * from serial_split where download_id = {0} and last_read_time is not null order by last_read_time desc limit 1";
			query = query.replaceAll("\\{0\\}", ""+download_id);
			
			cursor = db.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				SerialSplitDTO dto = (SerialSplitDTO) ObjectFactory.resultSet2DTO(SerialSplitDTO.class, null, cursor);
				
				return dto;
				
			} else {
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * 最終読込書冊を取得
	 * @param downloadIdList
	 * @return arraylist of serial split
	 */
	public synchronized ArrayList<SerialSplitDTO> selectReadListNotInDownloadId(ArrayList<Long> downloadIdList) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			
			// Collects read splits from every download; a null or empty list applies no exclusion.
			String query = "select * from serial_split where last_read_time is not null";
			
			if(downloadIdList != null && !downloadIdList.isEmpty()){
				//in 
				String subQuery = " and download_id not in (";
				for(int i=0; i<downloadIdList.size(); i++)
					subQuery += String.valueOf(downloadIdList.get(i)) + ",";
				
				// Builds the whole query again with the exclusion clause appended; for ids 7 and 9
				// it ends in "download_id not in (7,9)".
				query = "select * from serial_split where last_read_time is not null" + subQuery.substring(0, subQuery.length()-1) + ")";
			}
			
			cursor = db.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst()){
				return (ArrayList<SerialSplitDTO>) ObjectFactory.resultSet2DTOList(SerialSplitDTO.class, null, cursor);
			} 
			
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
		// Also reached when no rows match, so the caller gets null rather than an empty list.
		return null;
	}
	
	public synchronized void updateDownloadTime(long rowid, String download_time, String file_name){
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			// id is an integer primary key, which SQLite makes an alias of rowid, so rowid here is
			// the row's id.
			stmt = db.compileStatement("update serial_split set download_time = ? , file_name = ? where  rowid = ?");
			// bindString rejects null, so download_time and file_name must both be non-null.
			stmt.bindString(1, download_time);
			stmt.bindString(2, file_name);
			stmt.bindLong(3, rowid);
			stmt.execute();
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
	}

	public synchronized void updateLastReadTimeAndReadProgress(long rowid, String last_read_time, String read_progress){
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement("update serial_split set last_read_time = ?, read_progress = ? where  rowid = ?");
			// last_read_time must be non-null, and setting it makes the row eligible for
			// selectLatestRead and selectReadListNotInDownloadId; read_progress may be null and is
			// then cleared.
			stmt.bindString(1, last_read_time);
			if(read_progress == null){
				stmt.bindNull(2);
			}else{
				stmt.bindString(2, read_progress);
			}
			stmt.bindLong(3, rowid);
			stmt.execute();
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
	}

	/**
	 * update expire date
	 * @param rowid
	 * @param expire_date
	 */
	public synchronized void updateExpireDate(long rowid, String expire_date){
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement("update serial_split set expire_date = ? where  rowid = ?");
			// Passing null clears the expiry date.
			if (expire_date != null) {
				stmt.bindString(1, expire_date);
			} else {
				stmt.bindNull(1);
			}
			
			stmt.bindLong(2, rowid);
			stmt.execute();
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
	}

	/**
	 * update order time and expire date
	 * @param serialSplitDto
	 */
	public synchronized void updateOrderTimeAndExpireDate(SerialSplitDTO serialSplitDto){
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			// Targets the row by the dto's id; a null expiry date or order time clears that
			// column.
			stmt = db.compileStatement("update serial_split set expire_date = ?, order_time = ? where  rowid = ?");
			if (serialSplitDto.getExpire_date() == null) {
				stmt.bindNull(1);
			} else {
				stmt.bindString(1, serialSplitDto.getExpire_date());
			}
			
			if (serialSplitDto.getOrder_time() == null) {
				stmt.bindNull(2);
			} else {
				stmt.bindString(2, serialSplitDto.getOrder_time());
			}
			stmt.bindLong(3, serialSplitDto.getId());
			stmt.execute();
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
	}
	
	public synchronized ArrayList<SerialSplitDTO> selectListByDownloadId(long downloadId) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// Results come in the order the cursor yields, with no sort applied; null is returned
			// when the download has no rows.
			cursor = db.rawQuery("select * from serial_split where download_id = " + downloadId, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				ArrayList<SerialSplitDTO> list = (ArrayList<SerialSplitDTO>) ObjectFactory.resultSet2DTOList(SerialSplitDTO.class, null, cursor);
				
				return list;
				
			}else{
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}
	
	public synchronized SerialSplitDTO select(long rowid) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// Looks up a single row by its id; null when the row does not exist.
			cursor = db.rawQuery("select * from serial_split where id = " + rowid, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				SerialSplitDTO dto = (SerialSplitDTO) ObjectFactory.resultSet2DTO(SerialSplitDTO.class, null, cursor);
				
				return dto;
				
			}else{
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}
	
	public synchronized boolean hasFileTypeSameSplitNum(long download_id, String split_num) throws SQLiteException{
		
		int count = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = null;
		
		try {
			
			// Counts across every file type, so this is true when any row of the download has this
			// split number, whatever its file_type.
			stmt = db.compileStatement("select count(*) from serial_split where  download_id = ? and split_num = ? ");
			stmt.bindLong(1, download_id);
			stmt.bindString(2, split_num);
			
			long countLong = stmt.simpleQueryForLong();
			
			count = (int)countLong;
			
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(stmt != null) stmt.close();
			db.close();
		}
		
		return count > 0 ? true : false;
	}
	
	public synchronized SerialSplitDTO selectSerial(long download_id, String split_num, String file_type) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// Only the download id is concatenated; split_num and file_type are passed as bound
			// arguments.
			cursor = db.rawQuery("select * from serial_split where download_id = " + download_id + " " +
					"and split_num = ? " +
					"and file_type = ? ", new String[]{String.valueOf(split_num), String.valueOf(file_type)});
			
			// The unique index allows at most one match, so this row is the only one.
			if(cursor != null && cursor.moveToFirst()){
				
				SerialSplitDTO dto = (SerialSplitDTO) ObjectFactory.resultSet2DTO(SerialSplitDTO.class, null, cursor);
				
				return dto;
				
			}else{
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}
	
	public synchronized SerialSplitDTO selectSerialCount(long download_id, int serialcount, String file_type) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// The same serialcount may appear under several splits; only the first row the cursor
			// yields is returned.
			cursor = db.rawQuery("select * from serial_split where download_id = " + download_id + " " +
					"and serialcount = " + serialcount + " " + 
					"and file_type = ? ", new String[]{String.valueOf(file_type)});
			
			if(cursor != null && cursor.moveToFirst()){
				
				SerialSplitDTO dto = (SerialSplitDTO) ObjectFactory.resultSet2DTO(SerialSplitDTO.class, null, cursor);
				
				return dto;
				
			}else{
				return null;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}
	
	public synchronized ArrayList<SerialSplitDTO> selectIn(ArrayList<Long> ids) throws SQLiteException{
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			
			// Returns null for a null or empty list, before any query runs; the finally block
			// still closes the database.
			if(ids == null || ids.isEmpty()) return null;
			String query = "select * from serial_split where ";
			
			if(ids != null && !ids.isEmpty()){
				//in 
				String subQuery = " id in (";
				for(int i=0; i<ids.size(); i++)
					subQuery += String.valueOf(ids.get(i)) + ",";
				// For ids 4 and 8 the query becomes "select * from serial_split where id in
				// (4,8)".
				query = "select * from serial_split where " + subQuery.substring(0, subQuery.length()-1) + ")";
			}
			
			cursor = db.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst()){
				// Ids with no matching row are left out, so the result can be shorter than ids.
				return (ArrayList<SerialSplitDTO>) ObjectFactory.resultSet2DTOList(SerialSplitDTO.class, null, cursor);
			} 
			
		} catch (SQLiteException e) {
			throw e;
		} finally{
			if(cursor != null) cursor.close();
			db.close();
		}
		return null;
	}
}
