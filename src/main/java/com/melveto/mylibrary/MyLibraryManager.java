/*
 * Keeps the local library database in step with the app. The constructor creates one DAO per
 * table, and most public methods pass straight through to one of them. The harder work is merging
 * server JSON into the tables. The static make* methods parse rows into DTOs. putMyLibraryBook,
 * putMyLibrarySerial and putLend then decide for each item whether to insert it, update it, fold
 * it under a package or series parent row, or replace a stored row whose service type changed.
 * Deletes remove database rows first and then the matching files on disk. The list fields keep the
 * latest query result, and checkSerialCount reads bookList, so bookList must be assigned first.
 */
package com.melveto.mylibrary;

import android.database.sqlite.SQLiteException;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.dao.BookshelfDAO;
import com.melveto.mylibrary.dao.CalcBookDAO;
import com.melveto.mylibrary.dao.CalcContentDAO;
import com.melveto.mylibrary.dao.CalcTocDAO;
import com.melveto.mylibrary.dao.DownloadDAO;
import com.melveto.mylibrary.dao.LendDAO;
import com.melveto.mylibrary.dao.LibraryDAO;
import com.melveto.mylibrary.dao.ReadInfoDAO;
import com.melveto.mylibrary.dao.SerialSplitDAO;
import com.melveto.mylibrary.dao.SeriesDAO;
import com.melveto.mylibrary.dto.BookshelfDTO;
import com.melveto.mylibrary.dto.CalcBookDTO;
import com.melveto.mylibrary.dto.CalcContentDTO;
import com.melveto.mylibrary.dto.CalcTocDTO;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.LibraryDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.control.ListItemParcelable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLibraryManager {
	private BookPlayer bookplayer;
	
	/**
	 * The constructor assigns every DAO field, so the null initializers never survive
	 * construction.
	 */
	private DownloadDAO 	downloadDAO = null;
	private LendDAO 		lendDAO = null;
	private LibraryDAO 		libraryDAO = null;
	
	private SerialSplitDAO  serialSplitDAO = null;
	private SeriesDAO		seriesDAO = null;
	private BookshelfDAO	bookshelfDAO = null;
	private ReadInfoDAO 	readInfoDAO = null;
	private CalcBookDAO		calcBookDAO;
	private CalcContentDAO	calcContentDAO;
	private CalcTocDAO		calcTocDAO;

	/**
	 * Each of these holds the list most recently returned by its getter; a new call replaces it.
	 * checkSerialCount works on bookList, so it always sees whichever book page was assigned last.
	 */
	private ArrayList<DownloadDTO> bookList;
	private ArrayList<SeriesDTO> seriesList;
	private ArrayList<SerialSplitDTO> serialList;
	
	/**
	 * Builds one DAO per table from the same player, each with a null second argument. No other
	 * state is set here, so the list fields start out null.
	 */
	public MyLibraryManager(BookPlayer player) {
		downloadDAO = new DownloadDAO(player, null);
		lendDAO = new LendDAO(player, null);
		libraryDAO = new LibraryDAO(player, null);
		serialSplitDAO = new SerialSplitDAO(player, null);
		bookshelfDAO = new BookshelfDAO(player, null);
		seriesDAO = new SeriesDAO(player, null);
		readInfoDAO = new ReadInfoDAO(player, null);
		calcBookDAO	= new CalcBookDAO(player, null);
		calcContentDAO = new CalcContentDAO(player, null);
		calcTocDAO	= new CalcTocDAO(player, null);
	}
	
	public long getBookshelfCount() {
		return bookshelfDAO.count();
	}
	
	public ArrayList<BookshelfDTO> getBookshelfList(int pos, int limit) {
		return bookshelfDAO.selectList(pos, limit);
	}
	
	public BookshelfDTO getBookshelf(long id) {
		return bookshelfDAO.select(id);
	}
	
	public BookshelfDTO getBookshelf(String name) {
		return bookshelfDAO.select(name);
	}
	
	/**
	 * Returns null rather than the existing shelf when the name is already taken, so a caller can
	 * tell a duplicate from a successful insert. A new shelf sorts after all others: if the
	 * highest stored sort is 4, it gets 5.
	 */
	public BookshelfDTO addBookshelf(String name) {
		BookshelfDTO shelf = bookshelfDAO.select(name);
		if ( shelf == null ) {
			int maxSort = bookshelfDAO.selectMaxSort();
			
			shelf = new BookshelfDTO();
			shelf.setName(name);
			shelf.setSort(maxSort + 1);
			
			return bookshelfDAO.insert(shelf);
		}
		
		return null;
	}
	
	/**
	 * Always reports true; it does not reflect whether the update changed any row.
	 */
	public boolean updateBookshelf(BookshelfDTO bookshelf) {
		bookshelfDAO.update(bookshelf);
		return true;
	}
	
	/**
	 * Books on the shelf are first reassigned to bookshelf id 0, then the shelf row is deleted, so
	 * no download row keeps the removed id.
	 */
	public void deleteBookshelf(long id) {
		downloadDAO.updateBookshelf(id, 0);
		bookshelfDAO.delete(id);
	}

	/**
	 * An unknown shelf name gives target id 0, the same id deleteBookshelf gives books whose shelf
	 * is removed, so the books land unshelved rather than failing.
	 */
	public void moveBookshelf(String targetbookself, ArrayList<Long> download_ids) {
		BookshelfDTO shelf = bookshelfDAO.select(targetbookself);
		long targetBookshelfId = 0;
		if ( shelf != null ) targetBookshelfId = shelf.getId();
		downloadDAO.moveBookshelf(targetBookshelfId, download_ids);
	}
	
	public int getAllBookCount() {
		return downloadDAO.countAll();
	}

	/**
	 * Stores the page in bookList and fills each book's total serial count before returning it. A
	 * null page is returned as is, without the count pass.
	 */
	public ArrayList<DownloadDTO> getAllBookList(Sort sort, Asc asc, int pos, int limit) {
		bookList = downloadDAO.selectAllList(sort, asc, pos, limit);
		if ( bookList != null ) checkSerialCount();
		return bookList;
	}
	
	public int getBookCount(long bookshelfId) {
		return downloadDAO.count(bookshelfId);
	}

	/**
	 * isLastReadBook is passed on to the query. When showCheckMask is set, every returned item's
	 * checked flag is forced to setCheck, so the whole page starts either all checked or all
	 * unchecked.
	 */
	public ArrayList<DownloadDTO> getBookList(long bookshelfId, Sort sort, Asc asc, int pos, int limit, boolean showCheckMask, boolean setCheck, boolean isLastReadBook) {
        bookList = downloadDAO.selectList(bookshelfId, sort, asc, pos, limit, isLastReadBook);
		if ( bookList != null ) checkSerialCount();
    	
    	if ( showCheckMask && bookList != null ) {
    		for ( int i = 0; i < bookList.size(); ++i ) {
    			bookList.get(i).setChecked(setCheck);
    		}
    	}
    	
    	return bookList;
	}
	
	/**
	 * Walks the shared bookList and, for each book, stores how many child rows it has. Service
	 * type 2 counts serial splits, and types 8, 9 and 11 count series entries. Other types keep
	 * whatever total they had. It runs one count query per matching book, so a page of 20 series
	 * books costs 20 extra queries. The caller must have assigned a non-null bookList first.
	 */
	private void checkSerialCount() {
		for ( int i = 0; i < bookList.size(); ++i ) {
			DownloadDTO book = bookList.get(i);
			switch ( book.getService_type() ) {
				case 2:
					int splitCount = serialSplitDAO.count(book.getId());
					book.setTotalSerialCount(splitCount); 
					break;
					
				case 11:
				case 8:
				case 9:
					splitCount = seriesDAO.count(book.getId());
					book.setTotalSerialCount(splitCount);
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * Replaces bookList but, unlike the paged getters, skips checkSerialCount, so the returned
	 * books carry no filled serial totals.
	 */
	public ArrayList<DownloadDTO> getWidgetBookList(int[] service_types) {
		bookList = downloadDAO.selectUnlockReadListNotInServiceType(service_types);
		
		return bookList;
	}
	
	public ArrayList<DownloadDTO> getWidgetLockCoverList(int[] service_types) {
		bookList = downloadDAO.selectLockListInServiceType(service_types);
		
		return bookList;
	}
	
	public DownloadDTO getBook(long id) {
		return downloadDAO.select(id);
	}
	
	/**
	 * Looks up by book number alone, passing null for both split number and file type.
	 */
	public DownloadDTO findBook(String book_num) {
		return downloadDAO.findBookLimit1(book_num, null, null);
	}
	
	public DownloadDTO findBook(String book_num, String split_num, String file_type) {
		return downloadDAO.findBookLimit1(book_num, split_num, file_type);
	}

	public DownloadDTO findBook(String user_num, String book_num, String split_num, String file_type) {
		return downloadDAO.findBookLimit1(user_num, book_num, split_num, file_type);
	}

	public DownloadDTO findDownloadSeries(String series_num) {
		return downloadDAO.findDownloadSeries(series_num);
	}
	
	public int getSerialCount(long downloadId) {
		return serialSplitDAO.count(downloadId);
	}
	
	// 연재(service_type 2) 회차 목록
	public ArrayList<SerialSplitDTO> getSerialList(long downloadId, Sort sort, Asc asc, int pos, int limit, boolean showCheckMask, boolean setCheck, boolean isLastReadBook) {
		serialList = serialSplitDAO.selectList(downloadId, sort, asc, pos, limit, isLastReadBook);

        if ( showCheckMask && serialList != null ) {
    		for ( int i = 0; i < serialList.size(); ++i ) {
    			serialList.get(i).setChecked(setCheck);
    		}
    	}

		return serialList;
	}
	
	/**
	 * Collects the ids of the given downloads and asks for read serial splits outside them. A null
	 * input list sends a null id list, not an empty one, so the two cases reach the DAO
	 * differently.
	 */
	public ArrayList<SerialSplitDTO> getWidgetSerialList(ArrayList<DownloadDTO> downloadList) {
		ArrayList<Long> downloadIdList = null;
    	if ( downloadList != null ) {
    		downloadIdList = new ArrayList<Long>();
    		for ( DownloadDTO download: downloadList ) {
    			downloadIdList.add(download.getId());
    		}
    	}
		serialList = serialSplitDAO.selectReadListNotInDownloadId(downloadIdList);
		
		return serialList;
	}
	
	public SerialSplitDTO getSerial(long serialId) {
		return serialSplitDAO.select(serialId);
	}
	
	public SerialSplitDTO findSerialBySerialCount(long downloadId, int serial_count, String file_type) {
		return serialSplitDAO.selectSerialCount(downloadId, serial_count, file_type);
	}
	
	public SerialSplitDTO findSerial(long downloadId, String split_num, String file_type) {
		return serialSplitDAO.selectSerial(downloadId, split_num, file_type);
	}
	
	public int getSeriesCount(long downloadId) {
		return seriesDAO.count(downloadId);
	}
	
	// 시리즈(service_type 8, 9, 11) 목록
	public ArrayList<SeriesDTO> getSeriesList(long downloadId, Sort sort, Asc asc, int pos, int limit, boolean showCheckMask, boolean setCheck, boolean isLastReadBook) {
		seriesList = seriesDAO.selectList(downloadId, sort, asc, pos, limit, isLastReadBook);

        if ( showCheckMask && seriesList != null ) {
    		for ( int i = 0; i < seriesList.size(); ++i ) {
    			seriesList.get(i).setChecked(setCheck);
    		}
    	}
		
		return seriesList;
	}
	
	/**
	 * Mirrors getWidgetSerialList for series entries, including passing null when the download
	 * list is null.
	 */
	public ArrayList<SeriesDTO> getWidgetSeriesList(ArrayList<DownloadDTO> downloadList) {
		ArrayList<Long> downloadIdList = null;
    	if ( downloadList != null ) {
    		downloadIdList = new ArrayList<Long>();
    		for ( DownloadDTO download: downloadList ) {
    			downloadIdList.add(download.getId());
    		}
    	}
    	
		seriesList = seriesDAO.selectReadListNotInDownloadId(downloadIdList);
		
		return seriesList;
	}
	
	public SeriesDTO getSeries(long seriesId) {
		return seriesDAO.select(seriesId);
	}
	
	public SeriesDTO findSeries(long downloadId, String book_num, String split_num, String file_type) {
		return seriesDAO.findSeriesLimit1(downloadId, book_num, split_num, file_type);
	}
	
	public SeriesDTO findSeries(String book_num, String split_num, String file_type) {
		return seriesDAO.findSeriesLimit1(book_num, split_num, file_type);
	}
	
	/**
	 * offset and order_asc pick a single series entry under the download. findSeriesPrevSplit and
	 * findSeriesNextSplit call this with order_asc 0 to step from one volume to another.
	 */
	public SeriesDTO findSeries(long downloadId, String file_type, int offset, int order_asc) throws SQLiteException {
		return seriesDAO.findSeriesLimit1(downloadId, file_type, offset, order_asc);
	}
	
	/**
	 * First tries the previous split within the same book number. If there is none, it lowers
	 * offset by one and, while the result is still positive, loads the entry at that offset and
	 * returns its last split. Example: offset 3 with no earlier split in the current book loads
	 * the entry at offset 2 and returns its last split. Offset 1 becomes 0, so the method returns
	 * null without another query.
	 */
	public SeriesDTO findSeriesPrevSplit(long downloadId, String book_num, String split_num, String file_type, int offset) throws SQLiteException {
		SeriesDTO series = seriesDAO.findSeriesPrevSplit(book_num, split_num, file_type);
		if ( series != null ) return series;
		
		--offset;
		if ( offset > 0 ) {
			series = seriesDAO.findSeriesLimit1(downloadId, file_type, offset, 0);
			if ( series != null ) {
				return seriesDAO.findSeriesLastSplit(series.getBook_num(), series.getFile_type());
			}
		}
		
		return null;
	}
	
	/**
	 * First tries the next split within the same book number. Failing that, it raises offset by
	 * one and returns the first split of the entry found there, or null when no entry sits at that
	 * offset. There is no upper bound check; the lookup simply finds nothing past the end.
	 */
	public SeriesDTO findSeriesNextSplit(long downloadId, String book_num, String split_num, String file_type, int offset) throws SQLiteException {
		SeriesDTO series = seriesDAO.findSeriesNextSplit(book_num, split_num, file_type);
		if ( series != null ) return series;
		
		++offset;
		series = seriesDAO.findSeriesLimit1(downloadId, file_type, offset, 0);
		if ( series != null ) {
			return seriesDAO.findSeriesFirstSplit(series.getBook_num(), series.getFile_type());
		}
		
		return null;
	}
	
	/**
	 * Each of the update methods below sends only the id and the named columns from the DTO; the
	 * DTO's other fields are ignored.
	 */
	public void updateDownloadTimeAndFilePath(DownloadDTO book) {
		downloadDAO.updateDownloadTimeAndFilePath(book.getId(), book.getDownload_time(), book.getFile_name());
	}
	
	public void updateExpireDate(DownloadDTO book) {
		downloadDAO.updateExpireDate(book.getId(), book.getExpire_date());
	}
	
	public void updateExpireDate(SerialSplitDTO serial) {
		serialSplitDAO.updateExpireDate(serial.getId(), serial.getExpire_date());
	}

	public void updateExpireDate(SeriesDTO series) {
		seriesDAO.updateExpireDate(series.getId(), series.getExpire_date());
	}
	
	public void updateSerialDownloadTimeAndFilePath(SerialSplitDTO series) {
		serialSplitDAO.updateDownloadTime(series.getId(), series.getDownload_time(), series.getFile_name());
	}
	
	public void updateSeriesDownloadTimeAndFilePath(SeriesDTO series) {
		seriesDAO.updateDownloadTime(series.getId(), series.getDownload_time(), series.getFile_name());
	}
	
	public void updateDownloadLastReadTimeAndReadProgress(DownloadDTO book) {
		downloadDAO.updateLastReadTimeAndReadProgress(book.getId(), book.getLast_read_time(), book.getRead_progress());
	}
	
	public void updateSerialLastReadTimeAndReadProgress(SerialSplitDTO serial) {
		serialSplitDAO.updateLastReadTimeAndReadProgress(serial.getId(), serial.getLast_read_time(), serial.getRead_progress());
	}
	
	public void updateSeriesLastReadTimeAndReadProgress(SeriesDTO series) {
		seriesDAO.updateLastReadTimeAndReadProgress(series.getId(), series.getLast_read_time(), series.getRead_progress());
	}

	/**
	 * The whole DTO goes to the DAO here, so which lock fields are written depends on
	 * updateLockPassword.
	 */
	public void updateLockPassword(DownloadDTO book) {
		downloadDAO.updateLockPassword(book);
	}
	
	public LibraryDTO getLibrary(String library_id) {
		return libraryDAO.select(library_id);
	}
	
	public void updateLend(LendDTO lend) throws SQLiteException {
		lendDAO.update(lend);
	}
	
	/**
	 * Returns the single lend row for a download, while findLendPackage returns every lend row of
	 * a package or the one tied to a given series entry.
	 */
	public LendDTO findLend(long download_id) {
		return lendDAO.selectSeriesLimit1(download_id);
	}
	
	public ArrayList<LendDTO> findLendPackage(long download_id) {
		return lendDAO.select(download_id);
	}
	
	public LendDTO findLendPackage(long download_id, long series_id) {
		return lendDAO.select(download_id, series_id);
	}
	
	/**
	 * Reads the row before deleting it, so the book number and file name are still known for file
	 * cleanup. Rows of service type 12 lose only their database row; no files are touched. For
	 * other types the cover image is removed too. Child serial or series rows and lend rows are
	 * not touched here; deleteBookList handles those.
	 */
	public void deleteBook(long book_id) {
		DownloadDTO book = downloadDAO.select(book_id);
		downloadDAO.delete(book_id);
		if ( book != null && book.getService_type() != 12 ) {
			deleteFile(book_id, book.getBook_num(), null, book.getFile_name(), true);
		}
	}
	
	/**
	 * Lend rows are removed only for type 3 entries, matched by download id and series id. The row
	 * is deleted before the files, so deleteFile's same-split check sees only the entries that
	 * remain. The cover image is kept.
	 */
	public void deleteSeries(long series_id) {
		SeriesDTO series = seriesDAO.select(series_id);
		if ( series != null && series.getService_type() == 3 ) {
			lendDAO.delete(series.getDownload_id(), series.getId());
		}
		seriesDAO.delete(series_id);
		if ( series != null ) {
			deleteFile(series.getDownload_id(), series.getBook_num(), series.getSplit_num(), series.getFile_name(), false);
		}
	}
	
	/**
	 * Does nothing for an unknown id. Otherwise it deletes the row, scoped to its download id, and
	 * then its files. The row goes first so deleteSerialFile's same-split check sees only the
	 * other episodes.
	 */
	public void deleteSerial(long serial_id) {
		SerialSplitDTO serial = serialSplitDAO.select(serial_id);
		if ( serial != null ) {
			serialSplitDAO.delete(serial.getDownload_id(), serial_id);
			deleteSerialFile(serial);
		}
	}
	
	// 책장 선택 삭제
	public void deleteBookList(ArrayList<Long> download_ids) {
		ArrayList<DownloadDTO> downloadList = downloadDAO.selectIn(download_ids);
		downloadDAO.delete(download_ids);
		deleteList(downloadList);
		
		if (downloadList != null) {
			for (int i = 0; i < downloadList.size(); i++) {
				switch (downloadList.get(i).getService_type()) {
					case 2:  
						long download_id = downloadList.get(i).getId();
						deleteDownloadSerialList(download_id);
						break;

					case 9:
					case 11:
					case 8:
						long download_id2 = downloadList.get(i).getId();
						deleteDownloadSeriesList(download_id2);
						break;
						
					default:
						break;
				}
			}
		}
	}

	// 책장 > 연재 선택 삭제
	public void deleteSerialList(long download_id, ArrayList<Long> serial_ids) {
		// An empty or null selection returns before any query runs.
		if ( serial_ids == null || serial_ids.isEmpty() ) return;
		
		// Loaded before the delete because file cleanup needs each episode's file name and split
		// number afterwards.
		ArrayList<SerialSplitDTO> serialList = serialSplitDAO.selectIn(serial_ids);
				
		serialSplitDAO.delete(download_id, serial_ids);
		deleteSerialList(serialList);
	}

	// 책장 > 시리즈 선택 삭제
	public void deleteSeriesList(long download_id, ArrayList<Long> series_ids) {
		if ( series_ids == null || series_ids.isEmpty() ) return;
		
		ArrayList<SeriesDTO> seriesList = seriesDAO.selectIn(series_ids);
		
		seriesDAO.delete(download_id, series_ids);
		// Series entries deleted by selection keep the cover image; deleting a whole parent via
		// deleteDownloadSeriesList removes it.
		deleteSeriesList(seriesList, false);
	}
	
	// 연재 download_id 전체 삭제
	private void deleteDownloadSerialList(long download_id) {
		ArrayList<SerialSplitDTO> serialList = serialSplitDAO.selectListByDownloadId(download_id);
		
		serialSplitDAO.deleteAll(download_id);
		deleteSerialList(serialList);
	}
	
	// 시리즈 download_id 전체 삭제
	private void deleteDownloadSeriesList(long download_id) {
		ArrayList<SeriesDTO> seriesList = seriesDAO.selectListByDownloadId(download_id);

		seriesDAO.deleteAll(download_id);
		deleteSeriesList(seriesList, true);
	}
	
	/**
	 * A null book_num aborts everything, including the image. The image path is the default book
	 * image folder plus book_num and ".jpg". The main file is deleted only when it is a regular
	 * file. Sidecar files share the main file's base name, so "/books/x.epub" gives "/books/x.hsc"
	 * and "/books/x.hul". For a series entry, the sidecars stay when another stored row for the
	 * same download, book and split number exists. Callers delete their own row before calling, so
	 * it is not counted.
	 */
	private void deleteFile(long download_id, String book_num, String split_num, String file_name, boolean isDeleteImage) {
		if ( book_num == null ) return;
		
		if ( isDeleteImage ) {
			File imgFile = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + book_num + ".jpg");
			if ( imgFile.exists() ) imgFile.delete();
		}
		
		if ( file_name == null || "".equals(file_name) ) {
			return;
		}
		
		File file = new File(file_name);
		if ( file.exists() && !file.isDirectory() ) {
			file.delete();
		}

		// Only series entries pass split_num; whole books pass null and always lose their
		// sidecars.
		if ( split_num != null && seriesDAO.hasFileTypeSameSplitNum(download_id, book_num, split_num) ) {
			return;
		}
		
		// Without any dot in the path there is no base name to build the sidecar paths from, so
		// cleanup stops after the main file.
		int index = file_name.lastIndexOf(".");
		if ( index == -1 ) return;
		
		String hscPath = file_name.substring(0, index) + ".hsc";
		File hscFile = new File(hscPath);
		if ( hscFile.exists() ) {
			hscFile.delete();
		}
		
		String hulPath = file_name.substring(0, index) + ".hul";
		File hulFile = new File(hulPath);
		if ( hulFile.exists() ) {
			hulFile.delete();
		}
	}
	
	/**
	 * Episodes have no cover image. The sidecars stay when serialSplitDAO reports another stored
	 * episode of the same download with the same split number. Every caller deletes the episode
	 * row first, so the check ignores the one being removed.
	 */
	private void deleteSerialFile(SerialSplitDTO serial) {
		if ( serial == null ) {
			return;
		}
	
		String file_name = serial.getFile_name();
		if ( file_name == null || "".equals(file_name) ) {
			return;
		}

		File file = new File(file_name);
		if ( file.exists() ) {
			file.delete();
		}
		
		if ( serialSplitDAO.hasFileTypeSameSplitNum(serial.getDownload_id(), serial.getSplit_num()) ) {
			return;
		}
		
		int index = file_name.lastIndexOf(".");
		if ( index == -1 ) return;
		
		String hscPath = file_name.substring(0, index) + ".hsc";
		File hscFile = new File(hscPath);
		if ( hscFile.exists() ) {
			hscFile.delete();
		}
		
		String hulPath = file_name.substring(0, index) + ".hul";
		File hulFile = new File(hulPath);
		if ( hulFile.exists() ) {
			hulFile.delete();
		}
	}
	
	/**
	 * Deletes a single file by path; no database row, image or sidecar is touched.
	 */
	public void deleteBookFileNoLogin(String file_path) {
		if ( file_path == null || file_path == null || "".equals(file_path) ) {
			return;
		}

		File file = new File(file_path);
		if ( file.exists() ) {
			file.delete();
		}
	}

	/**
	 * Lend rows keyed with series id 0 belong to types 3 and 11, matching how mergeB2BLend stores
	 * a lend on a whole download row. Files and the cover image go for every type except 12.
	 */
	private void deleteList(ArrayList<DownloadDTO> downloadList) {
		if ( downloadList == null ) return;
		
		for ( DownloadDTO download: downloadList ) {
			if ( download.getService_type() == 3 || download.getService_type() == 11 ) {
				lendDAO.delete(download.getId(), 0);
			}
			if ( download.getService_type() != 12 ) {
				deleteFile(download.getId(), download.getBook_num(), null, download.getFile_name(), true);
			}
		}
	}
	
	/**
	 * Null-safe loop; each episode's own file check decides what is removed.
	 */
	private void deleteSerialList(ArrayList<SerialSplitDTO> serialList) {
		if ( serialList == null ) return;
		
		for ( SerialSplitDTO serial: serialList ) {
			deleteSerialFile(serial);
		}
	}
	
	/**
	 * Type 3 entries also drop their lend row, keyed by parent id and the entry's own id.
	 * isDeleteImage is passed through to each deleteFile call.
	 */
	private void deleteSeriesList(ArrayList<SeriesDTO> seriesList, boolean isDeleteImage) {
		if ( seriesList == null ) return;
		
		for ( SeriesDTO series: seriesList ) {
			if ( series.getService_type() == 3 ) {
				lendDAO.delete(series.getDownload_id(), series.getId());
			}
			deleteFile(series.getDownload_id(), series.getBook_num(), series.getSplit_num(), series.getFile_name(), isDeleteImage);
		}
	}

	public int getSearchCount(final String text) {
		return downloadDAO.countSearch(text);
	}

	/**
	 * Same post-processing as getBookList, with serial counts filled and an optional check mask,
	 * but applied to a text search.
	 */
	public ArrayList<DownloadDTO> getSearchList(final String text, Sort sort, Asc asc, int pos, int limit, boolean showCheckMask, boolean setCheck) {
        bookList = downloadDAO.queryList(text, sort, asc, pos, limit);
        if ( bookList != null ) checkSerialCount();
		
    	if ( showCheckMask && bookList != null ) {
    		for ( int i = 0; i < bookList.size(); ++i ) {
    			bookList.get(i).setChecked(setCheck);
    		}
    	}
    	
    	return bookList;
	}
	
	/**
	 * 내서재 책 등록/갱신
	 */
	public ArrayList<DownloadDTO> putMyLibraryBook(JSONArray booklist) {
		if ( booklist == null ) return null;
		
		try {
			ArrayList<DownloadDTO> bookList = new ArrayList<DownloadDTO>();
			
			for ( int i = 0; i < booklist.length(); ++i ) {
	    		JSONObject bookjson = (JSONObject) booklist.optJSONObject(i);
	    		bookList.add(makeDownloadBook(bookjson));
	    	}
						
			return putMyLibraryBook(bookList, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Sends each incoming book down the first matching of four paths. A book with a series number
	 * goes under a series parent row. A book whose number already has a package row joins that
	 * package. A book sharing its number with one already queued in this batch turns the pair into
	 * a package. All other books are queued and bulk-inserted by addMyLibrary. Returns the parents
	 * and merged rows touched plus the newly inserted books, or null on any exception.
	 */
	public ArrayList<DownloadDTO> putMyLibraryBook(ArrayList<DownloadDTO> bookList, ArrayList<ListItemParcelable> imgDownloadBookList) {
		try {
	    	new HashMap<String, SeriesInfo>();
	    	ArrayList<DownloadDTO> append = new ArrayList<DownloadDTO>();

	    	// A local list, separate from the serialList field, that gathers every row returned to
	    	// the caller.
	    	ArrayList<DownloadDTO> serialList = new ArrayList<DownloadDTO>();
	    	
	    	for ( int i = 0; i < bookList.size(); ++i ) {
	    		DownloadDTO book = bookList.get(i);
	    		if ( book.getSeries_num() != null && !"".equals(book.getSeries_num()) ) {
	    			// When the server reports a former series number, the stored parent under that
	    			// number is renamed first, so insertSeriesFirstBook finds it instead of
	    			// creating a second parent.
	    			if ( book.getBefore_series_num() != null && !"".equals(book.getBefore_series_num()) ) {
		    			DownloadDTO downloadSeries = downloadDAO.findDownloadSeries(book.getBefore_series_num());
		    			if ( downloadSeries != null ) {
		    				downloadDAO.updateDownloadSeries_num(downloadSeries.getId(), book.getSeries_num());
		    			}
	    			}
					DownloadDTO downloadFirst = insertSeriesFirstBook(book.getSeries_num(), book);
					
					SeriesDTO series = putMyLibrarySeries(downloadFirst, book);
					compareDownloadSeriesOrderTimeAndExpireDate(downloadFirst, series);		// DownloadBook의 OrderTime과 ExpireDate hard setting
					
					// Both the parent and the incoming book are returned for this path.
					serialList.add(downloadFirst);
					serialList.add(book);
					
					if ( imgDownloadBookList != null ) {
						// An entry is queued for image download only when its download flag is set
						// and it was either never downloaded or just had its expire date changed;
						// the two package paths below use the same test.
						if ( series != null && series.isDownload() && (!series.isDownloaded() || series.isChangedExpireDate()) ) {
							imgDownloadBookList.add(series);
						}
					}					

					continue;
				}
	    		
	    		// An existing package row for this user, book and split means the book belongs to
	    		// a package. mergePackageToSeries first converts that row to type 9 and folds in
	    		// its sibling rows, then this book is stored as an entry under it.
	    		if ( downloadDAO.findPackage(book.getUser_num(), book.getBook_num(), book.getSplit_num()) != null ) {
	    			DownloadDTO book_series = downloadDAO.findPackage(book.getUser_num(), book.getBook_num(), book.getSplit_num());
					mergePackageToSeries(book_series, 9);
					
					SeriesDTO series = putMyLibraryPackage(book_series.getId(), book);
					serialList.add(book_series);
					
					if ( imgDownloadBookList != null ) {
						if ( series != null && series.isDownload() && (!series.isDownloaded() || series.isChangedExpireDate()) ) {
							imgDownloadBookList.add(series);
						}
					}
					
					continue;
	    		}
	    			    		
	    		// Two books in one batch with the same book number become a package. The current
	    		// book is inserted or reused as a type 9 row, the queued twin is taken out of
	    		// append so it is not inserted on its own, and both are stored as entries under
	    		// the package.
	    		if ( isExistsBookNum(append, book.getBook_num()) ) {
	    			int service_type = book.getService_type();
	    			DownloadDTO book_pkg = insertPackage(book, 9);
	    			DownloadDTO book_del = removeBookNum(append, book);
	    			// Only the returned object gets its original type back. The stored package row
	    			// was already written as type 9, so the entry built next from book_pkg carries
	    			// the book's own type.
	    			book_pkg.setService_type(service_type);
					
	    			SeriesDTO series = putMyLibraryPackage(book_pkg.getId(), book_pkg);
					if ( imgDownloadBookList != null ) {
						if ( series != null && series.isDownload() && (!series.isDownloaded() || series.isChangedExpireDate()) ) {
							imgDownloadBookList.add(series);
						}
					}
					
					SeriesDTO series2 = putMyLibraryPackage(book_pkg.getId(), book_del);
					if ( imgDownloadBookList != null ) {
						if ( series2 != null && series2.isDownload() && (!series2.isDownloaded() || series2.isChangedExpireDate()) ) {
							imgDownloadBookList.add(series2);
						}
					}
					
					serialList.add(book_pkg);
					continue;
	    		}
	    		
	    		// Compares the book with any stored row for the same user and book number. With no
	    		// row, the book is queued for images. If the expiry differs and the type differs,
	    		// the old row is deleted and the book queued. If the expiry differs and the type
	    		// matches, the dates are updated in place and the stored row queued, flagged as
	    		// changed when already downloaded. An unchanged expiry on an undownloaded row
	    		// re-queues it with fresh flags.
	    		if ( imgDownloadBookList != null && book.isDownload() ) {
    				DownloadDTO exist = downloadDAO.selectBookLimit1(book.getUser_num(), book.getBook_num());
    				if ( exist == null ) {
    					imgDownloadBookList.add(book);
    				} else {
		    			if ( BookPlayer.compareDateTime(exist.getExpire_date(), book.getExpire_date()) != 0 ) {
	    					if ( exist.getService_type() != book.getService_type() ) {
		    					deleteBook(exist.getId());
		    					imgDownloadBookList.add(book);
	    					} else {
	    						if ( exist.isDownloaded() ) {
	    							exist.setChangedExpireDate(true);
	    						}
	    						exist.setView_yn(book.getView_yn());
	    						exist.setDownload_yn(book.getDownload_yn());
	    						exist.setExpire_date(book.getExpire_date());
	    						exist.setOrder_time(book.getOrder_time());
	    						downloadDAO.updateOrderTimeAndExpireDate(exist);
	    						imgDownloadBookList.add(exist);
	    					}
		    			} else if ( !exist.isDownloaded() ) {
	    					exist.setView_yn(book.getView_yn());
	    					exist.setDownload_yn(book.getDownload_yn());
	    					imgDownloadBookList.add(exist);
	    				}
    				}
    			}
	    		
	    		// Every book on this path is appended, even one already stored; addMyLibrary later
	    		// drops those equal to stored rows.
	    		append.add(book);
	    	}
	    		    			    	
	    	ArrayList<DownloadDTO> ret = addMyLibrary(append);
	    	if ( ret != null ) {
	    		for ( int i = 0; i < ret.size(); ++i ) {
	    			serialList.add(ret.get(i));
	    		}
			}
	    	
	    	return serialList;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * Same as the JSON overload of putMyLibraryBook, except it also fills imgDownloadBookList with
	 * the items that need image downloads.
	 */
	public ArrayList<DownloadDTO> convertJsonArrayToListItemParcerableAndDownloadImgList(JSONArray booklist, ArrayList<ListItemParcelable> imgDownloadBookList) {
		if ( booklist == null ) return null;
		
		try {
			ArrayList<DownloadDTO> bookList = new ArrayList<DownloadDTO>();
			
			for ( int i = 0; i < booklist.length(); ++i ) {
	    		JSONObject bookjson = (JSONObject) booklist.optJSONObject(i);
	    		bookList.add(makeDownloadBook(bookjson));
	    	}
			
			return putMyLibraryBook(bookList, imgDownloadBookList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;		
	}
	
	/**
	 * Finds the entry in the series info list with the book's number and split, fills it from the
	 * book and attaches it to the parent's id. It is inserted when no stored entry matches. When
	 * the expiry differs and the entry is downloadable, a stored entry of another service type is
	 * replaced; one of the same type gets new dates. Returns null when the book is not in the
	 * list.
	 */
	private SeriesDTO putMyLibrarySeries(SeriesInfo seriesInfo, DownloadDTO book) throws IOException, JSONException, ParseException {
		ArrayList<SeriesDTO> series = seriesInfo.getList();
    	for ( int i = 0; i < series.size(); ++i ) {
    		SeriesDTO seriesBook = series.get(i);
    		if ( seriesBook.getBook_num().equals(book.getBook_num()) &&
    			 seriesBook.getSplit_num().equals(book.getSplit_num()) ) {
    			
   				seriesBook.setDownload_id(seriesInfo.getFirst().getId());
   				MyLibraryManager.convertDownloadDTO2SeriesDTO(book, seriesBook);
   				
    			SeriesDTO exist = seriesDAO.findSeriesLimit1(seriesBook.getDownload_id(), seriesBook.getBook_num(), seriesBook.getSplit_num(), seriesBook.getFile_type());
   				if ( exist == null ) {
   					compareDownloadSeriesOrderTimeAndExpireDate(seriesInfo, seriesBook);	// DownloadBook의 OrderTime과 ExpireDate hard setting
   					return seriesDAO.insert(seriesBook);
    			} else if ( BookPlayer.compareDateTime(exist.getExpire_date(), seriesBook.getExpire_date()) != 0 ) {
   					if ( seriesBook.isDownload() ) {
	    				if ( exist.getService_type() != seriesBook.getService_type() ) {
	    					deleteSeries(exist.getId());
	    					compareDownloadSeriesOrderTimeAndExpireDate(seriesInfo, seriesBook);	// DownloadBook의 OrderTime과 ExpireDate hard setting
	    					return seriesDAO.insert(seriesBook);
	    				} else {
	    					if ( exist.isDownloaded() ) {
	    						exist.setChangedExpireDate(true);
	    					}
	    					exist.setExpire_date(seriesBook.getExpire_date());
	    					exist.setOrder_time(seriesBook.getOrder_time());
							seriesDAO.updateOrderTimeAndExpireDate(exist);
	    					compareDownloadSeriesOrderTimeAndExpireDate(seriesInfo, seriesBook);
	    				}
   					}
    			}
   				
   				// Reached whenever the stored entry is kept. It copies visibility, download flag,
   				// series count and aud count from the incoming entry and saves them.
   				exist.setView_yn(seriesBook.getView_yn());
   				exist.setDownload_yn(seriesBook.getDownload_yn());
   				exist.setSeries_count(seriesBook.getSeries_count());
   				exist.setAud_count(seriesBook.getAud_count());
   				
   				seriesDAO.updateSeries(exist);
   				
   				return exist;
    		}
    	}
    	
    	return null;
	}
	
	/**
	 * Same rule as the DownloadDTO overload, applied to the parent row held by the series info.
	 */
	private void compareDownloadSeriesOrderTimeAndExpireDate(SeriesInfo seriesInfo, SeriesDTO series) throws ParseException {
		if ( seriesInfo.getFirst().getOrder_time() == null 
			|| "".equals(seriesInfo.getFirst().getOrder_time()) 
			|| BookPlayer.compareDateTime(seriesInfo.getFirst().getOrder_time(), series.getOrder_time()) > 0 ) {			
			downloadDAO.updateOrderTime(seriesInfo.getFirst().getId(), series.getOrder_time());
		}
		if ( BookPlayer.compareDateTime(seriesInfo.getFirst().getExpire_date(), series.getExpire_date()) < 0 ) {
			downloadDAO.updateExpireDate(seriesInfo.getFirst().getId(), series.getExpire_date());
		}		
	}
	
	/**
	 * Matches the book against the entries stored under the parent. With no entries it inserts. A
	 * match on both book and split is replaced if the service type changed, otherwise refreshed.
	 * An entry with another book number but the same series_count is deleted and replaced, so that
	 * count ends up under the new book. With no match the book is appended as a new entry.
	 */
	private SeriesDTO putMyLibrarySeries(DownloadDTO downloadFirst, DownloadDTO book) throws ParseException, SQLiteException {
		ArrayList<SeriesDTO> list = seriesDAO.selectListByDownloadId(downloadFirst.getId());
		if ( list == null || list.isEmpty() ) {
			SeriesDTO newSeries = new SeriesDTO();
			convertDownloadDTO2SeriesDTO(book, newSeries);
			newSeries.setDownload_id(downloadFirst.getId());
			return seriesDAO.insert(newSeries);
		}
		
		for ( int i = 0; i < list.size(); ++i ) {
			SeriesDTO series = list.get(i);
			if ( series.getBook_num().equals(book.getBook_num()) &&
					series.getSplit_num().equals(book.getSplit_num()) ) {
				
				if ( book.getService_type() != series.getService_type() ) {
					deleteSeries(series.getId());
					
					SeriesDTO newSeries = new SeriesDTO();
					convertDownloadDTO2SeriesDTO(book, newSeries);
					newSeries.setDownload_id(downloadFirst.getId());
					return seriesDAO.insert(newSeries);
				}
				
				// The returned object carries the incoming flags so putMyLibraryBook's
				// image-download check sees the server's download flag.
				series.setView_yn(book.getView_yn());
				series.setDownload_yn(book.getDownload_yn());
				
				if ( series.getSeries_count() != book.getSeries_count() ) {
					series.setSeries_count(book.getSeries_count());
					seriesDAO.updateSeries(series);
				}
    			
			    if ( BookPlayer.compareDateTime(series.getExpire_date(), book.getExpire_date()) != 0 ) {
			    	// series' download flag was set from the book just above, so dates change only
			    	// when the incoming item is downloadable.
			    	if ( series.isDownload() ) {
				    	if ( series.isDownloaded() ) {
				    		series.setChangedExpireDate(true);
				    	}
	    				series.setExpire_date(book.getExpire_date());
						series.setOrder_time(book.getOrder_time());
						seriesDAO.updateOrderTimeAndExpireDate(series);
			    	}
			    }
			    
			    return series;
				
			} else if ( !series.getBook_num().equals(book.getBook_num()) && series.getSeries_count() == book.getSeries_count() ) {
				deleteSeries(series.getId());
				
				SeriesDTO newSeries = new SeriesDTO();
				convertDownloadDTO2SeriesDTO(book, newSeries);
				newSeries.setDownload_id(downloadFirst.getId());
				return seriesDAO.insert(newSeries);
			}
		}
		
		SeriesDTO newSeries = new SeriesDTO();
		convertDownloadDTO2SeriesDTO(book, newSeries);
		newSeries.setDownload_id(downloadFirst.getId());
		return seriesDAO.insert(newSeries);
	}
	
	/**
	 * Writes the parent's order time when it is empty or compareDateTime(parent, entry) is
	 * positive, and its expire date when compareDateTime(parent, entry) is negative. With
	 * compareTo-style ordering, the parent keeps the earliest order time and the latest expiry of
	 * its entries.
	 */
	private void compareDownloadSeriesOrderTimeAndExpireDate(DownloadDTO downloadFirst, SeriesDTO series) throws ParseException {
		if ( downloadFirst.getOrder_time() == null || "".equals(downloadFirst.getOrder_time()) ||
				BookPlayer.compareDateTime(downloadFirst.getOrder_time(), series.getOrder_time()) > 0 ) {			
			downloadDAO.updateOrderTime(downloadFirst.getId(), series.getOrder_time());
		}
		
		if ( BookPlayer.compareDateTime(downloadFirst.getExpire_date(), series.getExpire_date()) < 0 ) {
			downloadDAO.updateExpireDate(downloadFirst.getId(), series.getExpire_date());
		}
	}
	
	/**
	 * Caches one SeriesInfo per series number in the given map. BookPlayer.findSeriesInfo is
	 * called only the first time a number is seen; later calls with the same number return the
	 * cached object.
	 */
	private SeriesInfo mergeSeriesInfo(String user_num, String series_num, HashMap<String, SeriesInfo> series) throws IOException, JSONException {
		if ( !series.containsKey(series_num) ) {
			JSONObject info = BookPlayer.findSeriesInfo(series_num);

			SeriesInfo seriesInfo = new SeriesInfo(user_num, series_num);
			seriesInfo.setSeriesInfo(info);
			series.put(series_num, seriesInfo);
			
			return seriesInfo;
		}
		
		return series.get(series_num);
	}

	/**
	 * When no parent exists for the series number, the incoming book is switched to type 8 with
	 * the series title and cover book number, inserted as the parent, then restored. The caller's
	 * book therefore keeps its own type, title and number for the entry built next. An existing
	 * parent is returned unchanged.
	 */
	private DownloadDTO insertSeriesFirstBook(String series_num, DownloadDTO book) {
		DownloadDTO first = downloadDAO.findDownloadSeries(series_num);
		if ( first == null ) {
			int oldServiceType = book.getService_type();
			String oldTitle = book.getTitle();
			String oldBookNum = book.getBook_num();

			book.setService_type(8);
			book.setTitle(book.getSeries_title());
			book.setBook_num(book.getCover_book_num());
			first = downloadDAO.insert(book);
			
			book.setService_type(oldServiceType);
			book.setTitle(oldTitle);
			book.setBook_num(oldBookNum);
		}
		
		return first;
	}
	
	/**
	 * Rebuilds a series parent from the stored rows whose book numbers belong to the series. A
	 * stored type 8 row for the same user and series supplies the parent's id and dates. Each
	 * other stored row that matches an entry by user, book and split becomes a series entry, and
	 * its download row is queued for deletion. The parent is then updated or inserted, and entries
	 * not already stored under it are bulk-inserted.
	 */
	private void insertSeriesFirstBook(SeriesInfo seriesInfo, DownloadDTO book) {
		ArrayList<DownloadDTO> list = downloadDAO.selectBooknumList(seriesInfo.getBooknumList());
		
    	ArrayList<SeriesDTO> append = new ArrayList<SeriesDTO>();
    	ArrayList<Long> delDownloadId = new ArrayList<Long>();
    	
    	DownloadDTO downloadFirst = seriesInfo.getFirst();
		downloadFirst.setPublisher(book.getPublisher());
		downloadFirst.setAuthor(book.getAuthor());
    	
    	if ( list != null ) {
        	ArrayList<SeriesDTO> series = seriesInfo.getList();
			for ( int i = 0; i < list.size(); ++i ) {
				DownloadDTO dbBook = list.get(i);
				if ( dbBook.getService_type() == 8 ) {
					if ( dbBook.getUser_num().equals(downloadFirst.getUser_num()) &&
						 dbBook.getSeries_num().equals(downloadFirst.getSeries_num()) ) {
						downloadFirst.setId(dbBook.getId());
						downloadFirst.setExpire_date(dbBook.getExpire_date());
						downloadFirst.setOrder_time(dbBook.getOrder_time());
					}
				} else {
					matching:
					for ( int j = 0; j < series.size(); ++j ) {
						SeriesDTO downloadBook = series.get(j);
						if ( dbBook.getUser_num().equals(downloadBook.getUser_num()) &&
							 dbBook.getBook_num().equals(downloadBook.getBook_num()) &&
							 dbBook.getSplit_num().equals(downloadBook.getSplit_num()) ) {
							convertDownloadDTO2SeriesDTO(dbBook, downloadBook);		// DB에 insert하기 위해서 DBItem 형태로 변환 필요
							append.add(downloadBook);
							
							// The stored row for the cover book is not deleted; the parent takes
							// over its id instead.
							if ( downloadFirst.getBook_num().equals(dbBook.getBook_num()) &&
								 downloadFirst.getSplit_num().equals(dbBook.getSplit_num()) ) {
								downloadFirst.setId(dbBook.getId());
							} else {
								delDownloadId.add(dbBook.getId());
							}
							
							break matching;
						}
					}	
				}
        	}
    	}
    	      	    	
    	// An id of 0 means no stored row was adopted, so the parent is inserted fresh.
    	if ( downloadFirst.getId() != 0 ) {
    		downloadDAO.updateSeries(downloadFirst);
    	} else {
    		downloadDAO.insert(downloadFirst);
    	}
    	
    	if ( delDownloadId.size() > 0 ) {
    		downloadDAO.delete(delDownloadId);
    	}
    	
    	if ( append.size() > 0 ) {
    		for ( int i = 0; i < append.size(); ++i ) {
				SeriesDTO series = append.get(i);
				series.setDownload_id(downloadFirst.getId());
    		}
    		
    		// An entry is skipped when one with the same book and split is already stored under
    		// the parent, so repeated merges do not duplicate entries.
    		ArrayList<SeriesDTO> list2 = seriesDAO.selectListByDownloadId(downloadFirst.getId());
    		
    		ArrayList<SeriesDTO> appendSeriesList = new ArrayList<SeriesDTO>();
    		for ( int i = 0; i < append.size(); ++i ) {
    			SeriesDTO series = append.get(i);
    			boolean exists = false;
    			if ( list2 != null ) {
	    			for ( int j = 0; j < list2.size(); ++j ) {
	    				SeriesDTO series2 = list2.get(j);
	    				if ( series.getBook_num().equals(series2.getBook_num())
	    					&& series.getSplit_num().equals(series2.getSplit_num()) ) {
	    					exists = true;
	    					break;
	    				}
	    			}
    			}
    			
    			if ( !exists ) {
    				appendSeriesList.add(series);
    			}
    		}
    		
    		if ( appendSeriesList.size() > 0 ) {
    			seriesDAO.insert(appendSeriesList);
    		}
		}
	}
	
	/**
	 * Sets the package type on the passed book itself before the lookup, so the caller's object
	 * changes even when an existing row is reused. An existing row gets only its view and download
	 * flags refreshed.
	 */
	private DownloadDTO insertPackage(DownloadDTO book, int package_type) {
		book.setService_type(package_type);
		
		DownloadDTO exist = downloadDAO.findBookLimit1(book.getUser_num(), book.getBook_num(), book.getSplit_num(), book.getFile_type());
		if ( exist != null ) {
			exist.setView_yn(book.getView_yn());
			exist.setDownload_yn(book.getDownload_yn());
			downloadDAO.updatePackage(exist);
			return exist;
		}
		
		return downloadDAO.insert(book);
	}

	/**
	 * If the row is not yet of the package type, its own content is first saved as an entry under
	 * itself and only then retyped; doing it in this order keeps the entry's original type. Every
	 * other stored row for the same user and book number with a different split is moved under the
	 * package as an entry, and its own download row is deleted.
	 */
	private void mergePackageToSeries(DownloadDTO book_series, int package_type) {
		if ( book_series != null) {
			if ( book_series.getService_type() != package_type ) {
				putMyLibraryPackage(book_series.getId(), book_series);
				book_series.setService_type(package_type);
				downloadDAO.updatePackage(book_series);
			}
		}
		
		ArrayList<DownloadDTO> others = downloadDAO.selectBook(book_series.getUser_num(), book_series.getBook_num());
		for ( int i = 0; others != null && i < others.size(); ++i ) {
			DownloadDTO book = others.get(i);
			
			if ( !book_series.getSplit_num().equals(book.getSplit_num()) ) {
				putMyLibraryPackage(book_series.getId(), book);
				downloadDAO.delete(book.getId());
			}
		}
	}
	
	/**
	 * Builds an entry under download_id from the book, with series_count taken from SplitNum.toInt
	 * of the split number. The stored entry is looked up by user, book, split and file type. If
	 * the expiry differs and the entry is downloadable, a changed service type replaces the entry;
	 * otherwise its dates are updated. A ParseException from the date comparison leaves the stored
	 * entry as it is.
	 */
	private SeriesDTO putMyLibraryPackage(long download_id, DownloadDTO book) {
		
		SeriesDTO series = new SeriesDTO();
   		series.setDownload_id(download_id);
   		convertDownloadDTO2SeriesDTO(book, series);
   		series.setSeries_count( SplitNum.toInt(book.getSplit_num()) );
   		
		SeriesDTO exist = seriesDAO.findSeriesLimit1(book.getUser_num(), book.getBook_num(), book.getSplit_num(), book.getFile_type());
   		if ( exist == null ) {
   			return seriesDAO.insert(series);
   		} else {
   		    try {
   		        if ( BookPlayer.compareDateTime(exist.getExpire_date(), series.getExpire_date()) != 0 ) {
   		            if ( series.isDownload() ) {
       	   		        if ( exist.getService_type() != series.getService_type() ) {
           		            deleteSeries(exist.getId());
           		            return seriesDAO.insert(series);
       			        } else {
       			        	if ( exist.isDownloaded() ) {
       			        		exist.setChangedExpireDate(true);
       			        	}
           			        exist.setExpire_date(series.getExpire_date());
           			        exist.setOrder_time(series.getOrder_time());
           			        seriesDAO.updateOrderTimeAndExpireDate(exist);
        		        }
        		    }
   		        }
   		    } catch (ParseException e) {
   		    	
   		    }
   		}
	
   		// The returned stored entry carries the book's flags in memory for the caller's
   		// image-download check.
   		exist.setView_yn(book.getView_yn());
   		exist.setDownload_yn(book.getDownload_yn());
		
		return exist;
	}
	
	/**
	 * Copies the shared fields, mapping the book's name to split_name. Neither id nor download_id
	 * is set, so callers assign download_id themselves. aud_count is not copied.
	 */
	public static void convertDownloadDTO2SeriesDTO(DownloadDTO book, SeriesDTO series) {		
		series.setService_type(book.getService_type());
		series.setUser_num(book.getUser_num());
		series.setBook_num(book.getBook_num());
		series.setSplit_num(book.getSplit_num());
		series.setOrder_num(book.getOrder_num());
		series.setFile_type(book.getFile_type());
		series.setFile_name(book.getFile_name());
		series.setDownload_time(book.getDownload_time());
		series.setLast_read_time(book.getLast_read_time());
		series.setRead_progress(book.getRead_progress());
   		series.setTitle(book.getTitle());
   		series.setSplit_name(book.getName());
   		series.setAuthor(book.getAuthor());
   		series.setPublisher(book.getPublisher());
   		series.setExpire_date(book.getExpire_date());
   		
   		series.setIsbn(book.getIsbn());
   		series.setFixed_price(book.getFixed_price());
   		series.setReader_type(book.getReader_type());
   		series.setOrder_time(book.getOrder_time());
   		
   		series.setView_yn(book.getView_yn());
   		series.setDownload_yn(book.getDownload_yn());
   		
   		series.setSeries_count(book.getSeries_count());
   		series.setOrder_rental_term(book.getOrder_rental_term());
	}
	
	/**
	 * Matches on book number only, ignoring split and file type, so two splits of one book count
	 * as a hit.
	 */
	private static boolean isExistsBookNum(ArrayList<DownloadDTO> append, String book_num) {
		for ( int i = 0; i < append.size(); ++i ) {
			DownloadDTO book = append.get(i);
			if ( book.getBook_num().equals(book_num) ) return true;
		}
		return false;
	}
	
	/**
	 * Removes the first queued book with the same number and copies the incoming book's view and
	 * download flags onto it before returning it. Returns null when there is no match.
	 */
	private static DownloadDTO removeBookNum(ArrayList<DownloadDTO> append, DownloadDTO book) {
		for ( int i = 0; i < append.size(); ++i ) {
			DownloadDTO serial = append.get(i);
			if ( serial.getBook_num().equals(book.getBook_num()) ) {
				serial.setView_yn(book.getView_yn());
				serial.setDownload_yn(book.getDownload_yn());
				append.remove(i);
				return serial;
			}
		}
		return null;
	}
	
	/**
	 * Groups consecutive elements by serial_num. Each time the number changes, the episodes
	 * gathered so far are merged under their parent, and a new parent is built from the current
	 * element. Grouping depends on adjacency: a list ordered A, B, A merges A twice, and the
	 * second merge finds the parent created by the first.
	 */
	public ArrayList<SerialSplitDTO> putMyLibrarySerial(JSONArray serialslist) {
		if ( serialslist == null ) return null;
		
		try {
			ArrayList<SerialSplitDTO> ret = new ArrayList<SerialSplitDTO>();
			ArrayList<SerialSplitDTO> arr = new ArrayList<SerialSplitDTO>();
		
			DownloadDTO parent = null;
			
			for ( int i = 0; i < serialslist.length(); ++i ) {
				JSONObject bookjson = (JSONObject) serialslist.optJSONObject(i);
				
				if ( parent == null || !parent.getBook_num().equals(bookjson.getString("serial_num")) ) {
					if ( !arr.isEmpty() ) {
						ret.addAll(addMyLibrarySerial(parent, arr));
					}
					
					parent = makeDownloadSerial(bookjson);
					arr.clear();
				}
				
				arr.add(makeSerialSplit(bookjson));
			}
			
			if ( !arr.isEmpty() ) {
				ret.addAll(addMyLibrarySerial(parent, arr));
			}
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Exceptions are printed and turned into a null result rather than thrown.
	 */
	public ArrayList<SerialSplitDTO> putMyLibrarySerial(DownloadDTO parent, ArrayList<SerialSplitDTO> child) {
		try {
    		return addMyLibrarySerial(parent, child);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Finds or inserts the parent by user and serial number, then sorts each incoming episode
	 * against the stored ones using SerialSplitDTO.equals. A new episode not yet queued is
	 * inserted. A stored downloadable episode with a different expiry is either deleted and
	 * re-inserted when its type changed, or given new dates. Other stored episodes get fresh
	 * flags. Returns only entries with the download flag set.
	 */
	private ArrayList<SerialSplitDTO> addMyLibrarySerial(DownloadDTO parent, ArrayList<SerialSplitDTO> child) throws ParseException {
		if ( parent == null || child == null || child.isEmpty() ) return null;
		
		// DownloadDTO bookshelf 존재여부 해결
		DownloadDTO exist = downloadDAO.selectBookLimit1(parent.getUser_num(), parent.getBook_num());
		if ( exist == null ) {
			exist = downloadDAO.insert(parent);
		}

    	boolean orderChange = false;
    	boolean expireChange = false;		
		ArrayList<SerialSplitDTO> list = serialSplitDAO.selectListByDownloadId(exist.getId());			
		ArrayList<SerialSplitDTO> insertdata = new ArrayList<SerialSplitDTO>();
		ArrayList<SerialSplitDTO> updatedata = new ArrayList<SerialSplitDTO>();
		ArrayList<SerialSplitDTO> downloaded = new ArrayList<SerialSplitDTO>();
		for ( int i = 0; i < child.size(); ++i ) {
			SerialSplitDTO ncs = child.get(i);					
			ncs.setDownload_id(exist.getId());

			boolean equals1 = false;
			boolean equals2 = false;
			
			if ( list != null ) {
				for ( int j = 0; j < list.size(); ++j ) {
					SerialSplitDTO sa = list.get(j);
					if ( ncs.equals(sa) ) {
						equals1 = true;						
						if ( BookPlayer.compareDateTime(sa.getExpire_date(), ncs.getExpire_date()) != 0 ) {
							if ( ncs.isDownload() ) {
    	    	    	        if ( sa.getService_type() != ncs.getService_type() ) {
    	    					   deleteSerial(sa.getId());
    	    					   // Clearing equals1 sends the incoming episode to the insert
    	    					   // path below, so it replaces the deleted one.
    	    					   equals1 = false;
    	    					} else {
    	    						if ( sa.isDownloaded() ) {
    	    							sa.setChangedExpireDate(true);
    	    						}
    	    						sa.setView_yn(ncs.getView_yn());
    	    						sa.setDownload_yn(ncs.getDownload_yn());
    	    						sa.setExpire_date(ncs.getExpire_date());
    	    						sa.setOrder_time(ncs.getOrder_time());
    	    	    				serialSplitDAO.updateOrderTimeAndExpireDate(sa);
    	    	    				updatedata.add(sa);
    	    	    	        }
    	    					// Set on both the replace and the update branch, so the parent's
    	    					// dates roll up either way.
    	    					equals2 = true;
    						}															
						}
						
						if ( !equals2 ) {
							sa.setView_yn(ncs.getView_yn());
							sa.setDownload_yn(ncs.getDownload_yn());
							downloaded.add(sa);
						}
						
						break;						
					}				
				}				
			}
			
			// Stops the same episode from being queued twice when it appears more than once in one
			// batch.
			if ( !equals1 && !insertdata.isEmpty() ) {
				for ( SerialSplitDTO serial: insertdata ) {
					if ( ncs.equals(serial) ) {
						equals1 = true;
						break;
					}
				}
			}
			
			if ( !equals1 ) {
            	ncs.setDownload_id(exist.getId());
				insertdata.add(ncs);
			}
			
			// The parent keeps the earliest order time and latest expiry seen. Changes are only
			// flagged here and written once after the loop, rather than per episode.
			if ( equals2 ) {
		    	if ( exist.getOrder_time() == null || "".equals(exist.getOrder_time())
		    			 || BookPlayer.compareDateTime(exist.getOrder_time(), ncs.getOrder_time()) > 0 ) {
					exist.setOrder_time(ncs.getOrder_time());
					orderChange = true;
				}
		    	
		    	if ( BookPlayer.compareDateTime(exist.getExpire_date(), ncs.getExpire_date()) < 0 ) {
		    		exist.setExpire_date(ncs.getExpire_date());
		    		expireChange = true;
		    	}
			}
		} 
    	
    	if ( orderChange ) downloadDAO.updateOrderTime(exist.getId(), exist.getOrder_time());
    	if ( expireChange ) downloadDAO.updateExpireDate(exist.getId(), exist.getExpire_date());
    	
		// Inserted episodes come first, then date-updated ones, then stored episodes not yet
		// downloaded; the download-flag filter is applied to all of them.
		ArrayList<SerialSplitDTO> serialList = serialSplitDAO.insert(insertdata);
		for ( SerialSplitDTO serial: updatedata ) {
			serialList.add(serial);
		}				
		for ( SerialSplitDTO serial: downloaded ) {
			if ( !serial.isDownloaded() ) serialList.add(serial);
		}
		
		ArrayList<SerialSplitDTO> list2 = new ArrayList<SerialSplitDTO>();
		for ( int i = 0; i < serialList.size(); ++i ) {
			SerialSplitDTO serial = serialList.get(i);
			if ( serial.isDownload() ) {
				list2.add(serialList.get(i));
			}
		}
			
		return list2;
	}

	/**
	 * Any service_type value other than the four mapped names falls back to 1. Keys read with
	 * getString alone are required, and a missing one throws JSONException. Optional keys are
	 * skipped when absent or JSON null. Numeric ones are also skipped when blank, but a
	 * non-numeric value throws NumberFormatException.
	 */
	public static DownloadDTO makeDownloadBook(JSONObject bookjson) throws JSONException {
		DownloadDTO nb = new DownloadDTO();

		String type = bookjson.getString("service_type");
		if ("buy".equals(type) ) {
			nb.setService_type(1);	// 보관도서
		} else if ("rental".equals(type) ) {
			nb.setService_type(6);	// 대여도서
		} else if ("freeticket".equals(type) ) {
			nb.setService_type(7);	// 프리티켓북스
		} else if ("rental_10".equals(type) ) {
			nb.setService_type(10);		// 10대여
		} else {
			nb.setService_type(1);
		}
		
		nb.setUser_num(bookjson.getString("user_num"));
		
		// order_num is required; a blank value leaves the DTO's default order number.
		String order_num = bookjson.getString("order_num");
		if ( order_num != null && !order_num.trim().equals("") ) {
			nb.setOrder_num(Integer.parseInt(order_num));
		}
		
		nb.setBook_num(bookjson.getString("book_num"));
		nb.setTitle(bookjson.getString("title"));
		nb.setSubtitle(bookjson.getString("subtitle"));
		nb.setSplit_num(bookjson.getString("split_num"));
		nb.setName(bookjson.getString("name"));
		nb.setAuthor(bookjson.getString("author"));
		nb.setPublisher(bookjson.getString("publisher"));	
		String expire = bookjson.getString("expire_date");
		if ( expire != null && !"".equals(expire) ) {
			nb.setExpire_date(expire);
		}
		
		nb.setSeries_num(bookjson.getString("series_num"));		
		nb.setFile_type(bookjson.getString("file_type"));	
		
		if ( !bookjson.isNull("isbn")) {
			nb.setIsbn(bookjson.getString("isbn"));	
		}

		if ( !bookjson.isNull("fixed_price")) {
			String fixed_price = bookjson.getString("fixed_price");
			if ( fixed_price != null && !fixed_price.trim().equals("") ) {
				nb.setFixed_price(Integer.parseInt(fixed_price));
			}
		}
		
		if ( !bookjson.isNull("view_yn")) {
			nb.setView_yn(bookjson.getString("view_yn"));	
		}
		
		if ( !bookjson.isNull("reader_type")) {
			nb.setReader_type(bookjson.getString("reader_type"));	
		}
		
		if ( !bookjson.isNull("order_time")) {
			nb.setOrder_time(bookjson.getString("order_time"));	
		}
		if ( !bookjson.isNull("before_series_num")) {
			nb.setBefore_series_num(bookjson.getString("before_series_num"));	
		}
		if ( !bookjson.isNull("series_title")) {
			nb.setSeries_title(bookjson.getString("series_title"));	
		}
		if ( !bookjson.isNull("complete_yn")) {
			// Only the exact text "Y" gives 1; any other value, including "y", gives 0.
			nb.setComplete_yn("Y".equals(bookjson.getString("complete_yn")) ? 1 : 0);	
		}
		if ( !bookjson.isNull("cover_book_num")) {
			nb.setCover_book_num(bookjson.getString("cover_book_num"));	
		}
		if ( !bookjson.isNull("download_yn")) {
			nb.setDownload_yn(bookjson.getString("download_yn"));	
		}
		if ( !bookjson.isNull("series_count")) {
			String series_count = bookjson.getString("series_count");
			if ( series_count != null && !series_count.trim().equals("") ) {
				nb.setSeries_count(Integer.parseInt(series_count));
			}
		}
		if ( !bookjson.isNull("order_rental_term")) {
			String order_rental_term = bookjson.getString("order_rental_term");
			if ( order_rental_term != null && !order_rental_term.trim().equals("") ) {
				nb.setOrder_rental_term(Integer.parseInt(order_rental_term));
			}
		}
		
		return nb;
	}
	
	/**
	 * Writes the same keys makeDownloadBook reads. A service type outside the four mapped codes
	 * writes no service_type key at all. series_count and order_rental_term are not written.
	 */
	public static JSONObject makeDownloadDTO2Json(DownloadDTO nb) throws JSONException {
		JSONObject bookjson = new JSONObject();
		
		switch (nb.getService_type()) {
			case 1:                     // 보관도서
				bookjson.put("service_type", "buy");
				break;
				
			case 7:                     // 프리티켓북스
				bookjson.put("service_type", "freeticket");
				break;
				
			case 6:                    // 대여도서
				bookjson.put("service_type", "rental");
				break;   
				
			case 10:                    // 10대여도서
				bookjson.put("service_type", "rental_10");
				break;   
		}
		bookjson.put("user_num", nb.getUser_num());
		// Written as text so makeDownloadBook can read it back with getString: an order number of
		// 0 becomes "0" and parses back to 0.
		bookjson.put("order_num", "" + nb.getOrder_num());
		bookjson.put("book_num", nb.getBook_num());
		bookjson.put("title", nb.getTitle());
		bookjson.put("subtitle", nb.getSubtitle());
		bookjson.put("split_num", nb.getSplit_num());
		bookjson.put("name", nb.getName());
		bookjson.put("author", nb.getAuthor());
		bookjson.put("publisher", nb.getPublisher());	
		bookjson.put("expire_date", nb.getExpire_date());
		bookjson.put("series_num", nb.getSeries_num());		
		bookjson.put("file_type", nb.getFile_type());	
		bookjson.put("isbn", nb.getIsbn());	
		bookjson.put("fixed_price", nb.getFixed_price());	

		// Flags are written as Y or N from the DTO's boolean accessors.
		bookjson.put("view_yn", nb.isView() ? "Y" : "N");	
		bookjson.put("reader_type", nb.getReader_type());	
		bookjson.put("order_time", nb.getOrder_time());	
		bookjson.put("before_series_num", nb.getBefore_series_num());	
		bookjson.put("series_title", nb.getSeries_title());	
		bookjson.put("complete_yn", nb.isComplete_yn() == 1 ? "Y" : "N");	
		bookjson.put("cover_book_num", nb.getCover_book_num());	
		bookjson.put("download_yn", nb.isDownload() ? "Y" : "N");	
		
		return bookjson;
	}
	
	/**
	 * Uses the same service type mapping and required-key rules as makeDownloadBook. aud_count is
	 * parsed without a blank check, so an empty string throws NumberFormatException.
	 */
	public static SeriesDTO makeSeriesBook(JSONObject bookjson) throws JSONException {
		SeriesDTO nb = new SeriesDTO();

		String type = bookjson.getString("service_type");
		if ("buy".equals(type) ) {
			nb.setService_type(1);	// 보관도서
		} else if ("rental".equals(type) ) {
			nb.setService_type(6);	// 대여도서
		} else if ("freeticket".equals(type) ) {
			nb.setService_type(7);	// 프리티켓북스
		} else if ("rental_10".equals(type) ) {
			nb.setService_type(10);	// 10대여
		} else {
			nb.setService_type(1);
		}
		
		nb.setUser_num(bookjson.getString("user_num"));
		
		String order_num = bookjson.getString("order_num");
		if ( order_num != null && !order_num.trim().equals("") ) {
			nb.setOrder_num(Integer.parseInt(order_num));
		}
		
		nb.setBook_num(bookjson.getString("book_num"));
		nb.setTitle(bookjson.getString("title"));
		nb.setSplit_num(bookjson.getString("split_num"));
		
		nb.setAuthor(bookjson.getString("author"));		
	
		nb.setPublisher(bookjson.getString("publisher"));	

		String expire = bookjson.getString("expire_date");
		if ( expire != null && !"".equals(expire) ) {
			nb.setExpire_date(expire);
		}
		
		nb.setFile_type(bookjson.getString("file_type"));	
		
		if (!bookjson.isNull("isbn")) {
			nb.setIsbn(bookjson.getString("isbn"));	
		}
	
		if ( !bookjson.isNull("fixed_price")) {
			String fixed_price = bookjson.getString("fixed_price");
			if ( fixed_price != null && !fixed_price.trim().equals("") ) {
				nb.setFixed_price(Integer.parseInt(fixed_price));
			}
		}
		
		if ( !bookjson.isNull("series_count")) {
			String series_count = bookjson.getString("series_count");
			if ( series_count != null && !series_count.trim().equals("") ) {
				nb.setSeries_count(Integer.parseInt(series_count));	
			}
		}
		
		if ( !bookjson.isNull("aud_count")) {
			nb.setAud_count(Integer.parseInt(bookjson.getString("aud_count")));
		}
		
		if ( !bookjson.isNull("download_time")) {
			nb.setDownload_time(bookjson.getString("download_time"));	
		}
		if ( !bookjson.isNull("reader_type")) {
			nb.setReader_type(bookjson.getString("reader_type"));	
		}
		if ( !bookjson.isNull("order_time")) {
			nb.setOrder_time(bookjson.getString("order_time"));	
		}
		if ( !bookjson.isNull("order_rental_term")) {
			String order_rental_term = bookjson.getString("order_rental_term");
			if ( order_rental_term != null && !order_rental_term.trim().equals("") ) {
				nb.setOrder_rental_term(Integer.parseInt(order_rental_term));
			}
		}
		
		return nb;
	}
	
	/**
	 * Like makeDownloadBook, but when the book_num key is absent the serial_num value is used as
	 * the book number. has() is used here rather than isNull, so a present key holding JSON null
	 * still takes the first branch.
	 */
	public static DownloadDTO makeSerialDownloadBook(JSONObject bookjson) throws JSONException {
		DownloadDTO nb = new DownloadDTO();

		String type = bookjson.getString("service_type");
		if ("buy".equals(type) ) {
			nb.setService_type(1);	// 보관도서
		} else if ("rental".equals(type) ) {
			nb.setService_type(6);	// 대여도서
		} else if ("freeticket".equals(type) ) {
			nb.setService_type(7);	// 프리티켓북스
		} else if ("rental_10".equals(type) ) {
			nb.setService_type(10);		// 10대여
		} else {
			nb.setService_type(1);
		}
		
		nb.setUser_num(bookjson.getString("user_num"));
		
		String order_num = bookjson.getString("order_num");
		if ( order_num != null && !order_num.trim().equals("") ) {
			nb.setOrder_num(Integer.parseInt(order_num));
		}
		
		if ( bookjson.has("book_num") ) {
			nb.setBook_num(bookjson.getString("book_num"));
		} else {
			nb.setBook_num(bookjson.getString("serial_num"));
		}
		
		
		nb.setTitle(bookjson.getString("title"));
		nb.setSubtitle(bookjson.getString("subtitle"));
		nb.setSplit_num(bookjson.getString("split_num"));
		nb.setName(bookjson.getString("name"));
		nb.setAuthor(bookjson.getString("author"));
		nb.setPublisher(bookjson.getString("publisher"));	
		String expire = bookjson.getString("expire_date");
		if ( expire != null && !"".equals(expire) ) {
			nb.setExpire_date(expire);
		}
		
		nb.setSeries_num(bookjson.getString("series_num"));		
		nb.setFile_type(bookjson.getString("file_type"));	
		if ( !bookjson.isNull("isbn")) {
			nb.setIsbn(bookjson.getString("isbn"));	
		}
		if ( !bookjson.isNull("fixed_price")) {
			String fixed_price = bookjson.getString("fixed_price");
			if ( fixed_price != null && !fixed_price.trim().equals("") ) {
				nb.setFixed_price(Integer.parseInt(fixed_price));
			}
		}
		
		if ( !bookjson.isNull("view_yn")) {
			nb.setView_yn(bookjson.getString("view_yn"));	
		}
		if ( !bookjson.isNull("reader_type")) {
			nb.setReader_type(bookjson.getString("reader_type"));	
		}
		if ( !bookjson.isNull("order_time")) {
			nb.setOrder_time(bookjson.getString("order_time"));	
		}
		if ( !bookjson.isNull("download_yn")) {
			nb.setDownload_yn(bookjson.getString("download_yn"));	
		}
		if ( !bookjson.isNull("order_rental_term")) {
			String order_rental_term = bookjson.getString("order_rental_term");
			if ( order_rental_term != null && !order_rental_term.trim().equals("") ) {
				nb.setOrder_rental_term(Integer.parseInt(order_rental_term));
			}
		}
		
		return nb;
	}

	/**
	 * Builds a serial parent row: type 2, split "000", and file type "A" when file_type is absent
	 * or null. downloadSerialListToString builds the same key, so its lookup matches these rows.
	 */
	public static DownloadDTO makeDownloadSerial(JSONObject bookjson) throws JSONException {
		DownloadDTO nb = new DownloadDTO();
		
	    nb.setService_type(2);
		nb.setUser_num(bookjson.getString("user_num"));
		
		String order_num = bookjson.getString("order_num");
		if ( order_num != null && !order_num.trim().equals("") ) {
			nb.setOrder_num(Integer.parseInt(order_num));
		}
		
		nb.setBook_num(bookjson.getString("serial_num"));
		nb.setSplit_num("000");
		
		if ( bookjson.isNull("file_type") ) {
			nb.setFile_type("A");
		} else {
			nb.setFile_type(bookjson.getString("file_type"));
		}

		nb.setTitle(bookjson.getString("title"));		
		nb.setAuthor(bookjson.getString("author"));
		nb.setPublisher(bookjson.getString("publisher"));
		
		if ( !bookjson.isNull("isbn")) {
			nb.setIsbn(bookjson.getString("isbn"));	
		}
		if ( !bookjson.isNull("fixed_price")) {
			String fixed_price = bookjson.getString("fixed_price");
			if ( fixed_price != null && !fixed_price.trim().equals("") ) {
				nb.setFixed_price(Integer.parseInt(fixed_price));
			}
		}
		if ( !bookjson.isNull("view_yn")) {
			nb.setView_yn(bookjson.getString("view_yn"));
		}
		
		if ( !bookjson.isNull("expire_date")) {
			nb.setExpire_date(bookjson.getString("expire_date"));
		}
	
		if ( !bookjson.isNull("order_time")) {
			nb.setOrder_time(bookjson.getString("order_time"));
		}
		
		if ( !bookjson.isNull("download_yn")) {
			nb.setDownload_yn(bookjson.getString("download_yn"));
		}
		return nb;
	}
	
	/**
	 * serialcount, split_num, file_type and name are required. service_type is optional, and when
	 * absent the DTO keeps its default type.
	 */
	public static SerialSplitDTO makeSerialSplit(JSONObject bookjson) throws JSONException {
		SerialSplitDTO nss = new SerialSplitDTO();
		
		String serialcount = bookjson.getString("serialcount");
		if ( serialcount != null && !serialcount.trim().equals("") ) {
			nss.setSerialcount(Integer.parseInt(serialcount));
		}
		
		nss.setSplit_num(bookjson.getString("split_num"));
		nss.setFile_type(bookjson.getString("file_type"));
		nss.setName(bookjson.getString("name"));
		if ( !bookjson.isNull("isbn")) {
			nss.setIsbn(bookjson.getString("isbn"));	
		}
		if ( !bookjson.isNull("fixed_price")) {
			String fixed_price = bookjson.getString("fixed_price");
			if ( fixed_price != null && !fixed_price.trim().equals("") ) {
				nss.setFixed_price(Integer.parseInt(fixed_price));
			}
		}
		if ( !bookjson.isNull("expire_date")) {
			nss.setExpire_date(bookjson.getString("expire_date"));
		}
		
		if ( !bookjson.isNull("service_type")) {
			String type = bookjson.getString("service_type");
			if ("buy".equals(type) ) {
				nss.setService_type(1);	// 보관도서
			} else if ("rental".equals(type) ) {
				nss.setService_type(6);	// 대여도서
			} else if ("freeticket".equals(type) ) {
				nss.setService_type(7);	// 프리티켓북스
			} else if ("rental_10".equals(type) ) {
				nss.setService_type(10);		// 10대여
			} else {
				nss.setService_type(1);
			}
		}
		
		if ( !bookjson.isNull("view_yn")) {
			nss.setView_yn(bookjson.getString("view_yn"));
		}
		
		if ( !bookjson.isNull("order_time")) {
			nss.setOrder_time(bookjson.getString("order_time"));
		}
	
		if ( !bookjson.isNull("download_yn")) {
			nss.setDownload_yn(bookjson.getString("download_yn"));
		}
		
		if ( !bookjson.isNull("order_rental_term")) {
			String order_rental_term = bookjson.getString("order_rental_term");
			if ( order_rental_term != null && !order_rental_term.trim().equals("") ) {
				nss.setOrder_rental_term(Integer.parseInt(order_rental_term));
			}
		}
		return nss;
	}
	
	/**
	 * Parent fields come from nb and episode fields from nss. The service type is taken from the
	 * episode, so a type outside the mapped four writes no service_type key.
	 */
	public static JSONObject makeSeiralSplitDTO2Json(DownloadDTO nb, SerialSplitDTO nss) throws JSONException {
		JSONObject bookjson = new JSONObject();

		switch (nss.getService_type()) {
			case 1:                     // 보관도서
				bookjson.put("service_type", "buy");
				break;
				
			case 7:                     // 프리티켓북스
				bookjson.put("service_type", "freeticket");
				break;
				
			case 6:                    // 대여도서
				bookjson.put("service_type", "rental");
				break;   
				
			case 10:                    // 10대여도서
				bookjson.put("service_type", "rental_10");
				break;   
		}
		bookjson.put("user_num", nb.getUser_num());
		bookjson.put("order_num", "" + nb.getOrder_num());
		bookjson.put("serial_num", nb.getBook_num());
		bookjson.put("title", nb.getTitle());
		bookjson.put("subtitle", nb.getSubtitle());
		bookjson.put("split_num", nss.getSplit_num());
		bookjson.put("name", nss.getName());
		bookjson.put("author", nb.getAuthor());
		bookjson.put("publisher", nb.getPublisher());	
		bookjson.put("expire_date", nss.getExpire_date());
		bookjson.put("file_type", nss.getFile_type());	
		bookjson.put("serial_count", "" + nss.getSerialcount());	
		bookjson.put("isbn", nss.getIsbn());	
		bookjson.put("fixed_price", nss.getFixed_price());	

		bookjson.put("view_yn", nss.isView() ? "Y" : "N");	
		bookjson.put("order_time", nss.getOrder_time());	
		bookjson.put("download_yn", nss.isDownload() ? "Y" : "N");	
		
		return bookjson;
	}
	
	/**
	 * These shortcut pairs round-trip only split_num and file_type; every other field of a DTO
	 * read back stays at its default.
	 */
	public JSONObject makeDownloadDTO2JsonShortcut(DownloadDTO nb) throws JSONException {
		JSONObject bookjson = new JSONObject();
		
		bookjson.put("split_num", nb.getSplit_num());
		bookjson.put("file_type", nb.getFile_type());	
		
		return bookjson;
	}
	
	public DownloadDTO makeDownloadBookShortcut(JSONObject bookjson) throws JSONException {
		DownloadDTO nb = new DownloadDTO();
		
		nb.setSplit_num(bookjson.getString("split_num"));
		nb.setFile_type(bookjson.getString("file_type"));
		
		return nb;
	}
	
	public JSONObject makeSerialSplit2JsonShortcut(SerialSplitDTO nss) throws JSONException  {
		JSONObject bookjson = new JSONObject();
		
		bookjson.put("split_num", nss.getSplit_num());
		bookjson.put("file_type", nss.getFile_type());
		
		return bookjson;
	}
	
	public SerialSplitDTO makeSerialSplitShortcut(JSONObject bookjson) throws JSONException {
		SerialSplitDTO nss = new SerialSplitDTO();

		nss.setSplit_num(bookjson.getString("split_num"));
		nss.setFile_type(bookjson.getString("file_type"));

		return nss;
	}
	
	public JSONObject makeSeriesDTO2JsonShortcut(SeriesDTO data) throws JSONException  {
		JSONObject bookjson = new JSONObject();

		bookjson.put("split_num", data.getSplit_num());
		bookjson.put("file_type", data.getFile_type());

		return bookjson;
	}
	
	public SeriesDTO makeSeriesShortcut(JSONObject bookjson) throws JSONException {
		SeriesDTO data = new SeriesDTO();

		data.setSplit_num(bookjson.getString("split_num"));
		data.setFile_type(bookjson.getString("file_type"));

		return data;
	}
	
	/**
	 * Marks each requested item library_yn "Y" when an equal stored row exists for the user, "N"
	 * otherwise. existsDownloadList fills ids in place, and an id above 0 is the test. Any
	 * exception, such as a missing key, returns an empty string rather than a partial array.
	 */
	public String downloadListToString(String user_num, JSONArray array) {
		if ( array == null ) return "";
		
		try {
			ArrayList<DownloadDTO> list = new ArrayList<DownloadDTO>();
			for ( int i = 0; i < array.length(); ++i ) {
				JSONObject bookjson = (JSONObject) array.optJSONObject(i);
				
				DownloadDTO download = new DownloadDTO();
				download.setUser_num(user_num);
				download.setBook_num(bookjson.getString("book_num"));
				download.setSplit_num(bookjson.getString("split_num"));
				download.setFile_type(bookjson.getString("file_type"));

				list.add(download);
			}
			
			existsDownloadList(list);
			
			JSONArray ret = new JSONArray();
			for ( int i = 0; i < list.size(); ++i ) {
				DownloadDTO download = list.get(i);
				
				JSONObject bookjson = new JSONObject(); 
				bookjson.put("book_num", download.getBook_num());
				bookjson.put("split_num", download.getSplit_num());
				bookjson.put("file_type", download.getFile_type());
				
				if ( download.getId() > 0 ) {
					bookjson.put("library_yn", "Y");
				} else {
					bookjson.put("library_yn", "N");
				}
				
				ret.put(i, bookjson);
			}
			return ret.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Loads every stored row for the first item's user, so all items are assumed to share one
	 * user. Parents of type 8 or 9 are replaced by their entries converted back to DownloadDTO, so
	 * an item stored as an entry is found too. Each item then takes the id and service type of the
	 * first equal stored row; a match on an entry reports the entry's series id.
	 */
	private void existsDownloadList(ArrayList<DownloadDTO> list) {
		if ( list == null || list.isEmpty() ) return;
		
		ArrayList<DownloadDTO> downloadList = downloadDAO.selectList(list.get(0).getUser_num());
		ArrayList<Long> delDownloadIds = new ArrayList<Long>();
		ArrayList<DownloadDTO> seriesList = new ArrayList<DownloadDTO>();
		
		if ( downloadList != null ) {
			for ( int j = 0; j < downloadList.size(); ++j ) {
				DownloadDTO download = downloadList.get(j);
				if ( download.getService_type() == 9 || download.getService_type() == 8 ) {
					delDownloadIds.add(download.getId());
					ArrayList<SeriesDTO> list2 = seriesDAO.selectListByDownloadId(download.getId());
					for ( int k = 0; list2 != null && k < list2.size(); ++k ) {
						SeriesDTO series = list2.get(k);
						seriesList.add(convertSeriesDTO2DownlaodDTO(series)); 
					}
				}
			}
		}
		
		// Parents are removed by id after the scan, because removing them inside the first loop
		// would shift the indexes being walked.
		for ( int i = 0; i < delDownloadIds.size(); ++i ) {
			long download_id = delDownloadIds.get(i);
			for ( int j = 0; downloadList != null && j < downloadList.size(); ++j ) {
				DownloadDTO download = downloadList.get(j);
				if ( download.getId() == download_id ) {
					downloadList.remove(j);
					break;
				}
			}
		}
		
		for ( int i = 0; i < seriesList.size(); ++i ) {
			downloadList.add(seriesList.get(i));
		}
		
		for ( int i = 0; i < list.size(); ++i ) {
			DownloadDTO download = list.get(i);
			for ( int j = 0; downloadList != null && j < downloadList.size(); ++j ) {
				DownloadDTO dbdownload = downloadList.get(j);
				if ( download.equals(dbdownload) ) {
					download.setId(dbdownload.getId());
					download.setService_type(dbdownload.getService_type());
					break;
				}
			}	
		}	
	}
	
	/**
	 * The parent key comes from the first element's serial_num with split "000" and file type "A",
	 * as in makeDownloadSerial; later elements' serial numbers are ignored. Each episode is marked
	 * "Y" when a stored episode equals it, and any exception returns an empty string.
	 */
	public String downloadSerialListToString(String user_num, JSONArray array) {
		if ( array == null ) return "";
		
		try {
			ArrayList<SerialSplitDTO> list = new ArrayList<SerialSplitDTO>();
			DownloadDTO download = null;
			
			for ( int i = 0; i < array.length(); ++i ) {
				JSONObject bookjson = (JSONObject) array.optJSONObject(i);
				
				if ( download == null ) {
					download = new DownloadDTO();
					download.setService_type(2);
					download.setUser_num(user_num);
					download.setBook_num(bookjson.getString("serial_num"));
					download.setSplit_num("000");
					download.setFile_type("A");
				}	
				
				SerialSplitDTO serial = new SerialSplitDTO();
				serial.setSplit_num(bookjson.getString("split_num"));
				serial.setFile_type(bookjson.getString("file_type"));

				list.add(serial);
			}
			
			existsDownloadSerialList(download, list);
			
			JSONArray ret = new JSONArray();
			for ( int i = 0; i < list.size(); ++i ) {
				SerialSplitDTO serial = list.get(i);
				
				JSONObject bookjson = new JSONObject();
				bookjson.put("serial_num", download.getBook_num());
				bookjson.put("split_num", serial.getSplit_num());
				bookjson.put("file_type", serial.getFile_type());
				
				if ( serial.getId() > 0 ) {
					bookjson.put("library_yn", "Y");
				} else {
					bookjson.put("library_yn", "N");
				}
				
				ret.put(i, bookjson);
			}
			return ret.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Returns without marking anything when no parent is stored. Otherwise each item gets the
	 * parent's download id before comparing, so equality can rely on it, and takes the id of the
	 * first equal stored episode.
	 */
	private void existsDownloadSerialList(DownloadDTO serial, ArrayList<SerialSplitDTO> list) {
		if ( serial == null || list == null || list.isEmpty() ) return;
		
		DownloadDTO download = downloadDAO.selectBookLimit1(serial.getUser_num(), serial.getBook_num());
		if ( download == null ) return;
		
		ArrayList<SerialSplitDTO> serialList = serialSplitDAO.selectListByDownloadId(download.getId());
		
		for ( int i = 0; i < list.size(); ++i ) {
			SerialSplitDTO ss = list.get(i);
			ss.setDownload_id(download.getId());
			for ( int j = 0; serialList != null && j < serialList.size(); ++j ) {
				SerialSplitDTO dbbook = serialList.get(j);
				
				if ( ss.equals(dbbook) ) {
					ss.setId(dbbook.getId());
					break;
				}
			}	
		}	
	}

	/**
	 * Inserts only books that equal neither a stored row of the first book's user nor an earlier
	 * book in the same batch, using DownloadDTO.equals. Example: for a batch X, X, Y where X is
	 * already stored, only Y is inserted. Returns null for null or empty input.
	 */
	public ArrayList<DownloadDTO> addMyLibrary(ArrayList<DownloadDTO> append) {
		if ( append == null || append.isEmpty() ) return null;
		
		ArrayList<DownloadDTO> list = downloadDAO.selectList(append.get(0).getUser_num());
		
		ArrayList<DownloadDTO> newlist = new ArrayList<DownloadDTO>();
		for ( int i = 0; i < append.size(); ++i ) {
			DownloadDTO book = append.get(i);
			boolean exists = false;
			
			if ( list != null ) {
				for ( int j = 0; j < list.size(); ++j ) {
					DownloadDTO book2 = list.get(j);
					if ( book.equals(book2) ) {
						exists = true;
						break;
					}
				}
			}
			
			if ( !exists && !newlist.isEmpty() ) {
				for ( int k = 0; k < newlist.size(); ++k ) {
					DownloadDTO book2 = newlist.get(k);
					if ( book.equals(book2) ) {
						exists = true;
						break;
					}
				}
			}
			
			if ( !exists ) {
				newlist.add(book);
			}
		}
		
		return downloadDAO.insert(newlist);

	}
	
	// 라이브러리 Lend
	public DownloadDTO pubMyLibraryLend(String library_id, String library_name, String book_num, String split_num, String title, String author, String publisher, String publish_date, String create_time, String expire_time) throws SQLException {
		// download_book
		DownloadDTO book = new DownloadDTO();
		// The library id stands in as the user number, so lend rows are scoped by library;
		// publish_date is not stored.
		book.setService_type(3);
		book.setUser_num(library_id);
		book.setBook_num(book_num);
		book.setTitle(title);
		book.setSplit_num(split_num);
		book.setFile_type("A");
		book.setAuthor(author);
		book.setPublisher(publisher);
		book.setExpire_date(expire_time);
		
		// library
		LibraryDTO library = new LibraryDTO();
		library.setLibrary_id(library_id);
		library.setLibrary_name(library_name);
		
		// lend
		LendDTO lend = new LendDTO();
		lend.setCreate_time(create_time);
		lend.setExpire_time(expire_time);
		
		return addMyLibraryLend(book, library, lend);
	}
	
	/**
	 * Like the shorter overload, but also takes the name, file type and the license, contents and
	 * lend-info paths.
	 */
	public DownloadDTO pubMyLibraryLend(String library_id, String library_name, String book_num, String split_num, String title, String name, String author, String publisher, String publish_date, String create_time, String expire_time, String file_type, String license_path, String contents_path, String lendinfo_path) throws SQLException {
		// download_book
		DownloadDTO book = new DownloadDTO();
		book.setService_type(3);
		book.setUser_num(library_id);
		book.setBook_num(book_num);
		book.setTitle(title);
		book.setName(name);
		book.setSplit_num(split_num);
		book.setFile_type(file_type);
		book.setAuthor(author);
		book.setPublisher(publisher);
		book.setExpire_date(expire_time);
		
		// library
		LibraryDTO library = new LibraryDTO();
		library.setLibrary_id(library_id);
		library.setLibrary_name(library_name);
		
		// lend
		LendDTO lend = new LendDTO();
		lend.setCreate_time(create_time);
		lend.setExpire_time(expire_time);
		lend.setLicense_path(license_path);
		lend.setContents_path(contents_path);
		lend.setLendinfo_path(lendinfo_path);
		
		return addMyLibraryLend(book, library, lend);		
	}
	
	public DownloadDTO pubMyLibraryLend(LibraryDTO library, DownloadDTO download, LendDTO lend) throws SQLException {
		// A non-empty file type is kept as given. Otherwise one is derived from the format of the
		// contents path.
		String file_type = download.getFile_type(); 
		if (file_type == null || "".equals(file_type)) {
			int lendFormat = FileFormat.getFileFormatByFileName(lend.getContents_path()); 
			// 알 수 없는 포맷이면 file_type 은 그대로 둔다
			switch (lendFormat) {
				case 0:
				case 5:
					file_type = "A";
					break;
					
				case 3:
					file_type = "6";
					break;
					
				case 4:
				case 6:
				case 9:
					file_type = "";
					break;
					
				case 7:
					file_type = "9";
					break;
					
				case 8:
					file_type = "B";
					break;
					
				case 10:
				case 11:
					file_type = "D";
					break;
					
				case 15:
					file_type = "F";
					break;

				default:
					break;
			}
	
			download.setFile_type(file_type);
		}
		
		return addMyLibraryLend(download, library, lend);		
	}

	/**
	 * Registers the library when it is not yet stored. Returns the book only when a new lend row
	 * was inserted, and null when an existing lend was only updated.
	 */
	private DownloadDTO addMyLibraryLend(DownloadDTO book, LibraryDTO library, LendDTO lend) throws SQLException {		
		// a. library 처리
		if ( libraryDAO.select(library.getLibrary_id()) == null ) {
			libraryDAO.insert(library);
		}
		
		// b. 
		//   (1) bookshelf에 동일 책이 없는 경우
		//   (2) 동일 시리즈의 책이 추가되는 경우
		//   (3) lend 정보만 업데이트 하는 경우 
		if ( mergeB2BLend(book, lend) ) {
			return book;
		}
		
		return null;
	}
	
	/**
	 * If a package row exists for this library, book and split, it becomes a lend package, the
	 * book is stored as an entry with the lend's expiry, and the lend is keyed to that entry.
	 * Otherwise the book is looked up by book, split and file type under any user. A match is
	 * moved to this library's user number; a missing book is inserted with the lend's expiry.
	 * Returns true only when a new lend row is inserted; an existing one is updated without its
	 * expire time.
	 */
	private boolean mergeB2BLend(DownloadDTO book, LendDTO lend) throws SQLException {
		DownloadDTO exist = downloadDAO.findPackage(book.getUser_num(), book.getBook_num(), book.getSplit_num());
		if ( exist != null ) {
			exist = downloadDAO.findPackage(book.getUser_num(), book.getBook_num(), book.getSplit_num());
			book.setExpire_date(lend.getExpire_time());
			mergeB2BToPackage(exist);
			SeriesDTO series = putMyLibraryPackage(exist.getId(), book);
			lend.setDownload_id(series.getDownload_id());
			lend.setSeries_id(series.getId());
			
			if ( lendDAO.select(lend.getDownload_id(), lend.getSeries_id()) == null ) {
				lendDAO.insert(lend);
				return true;
			}

			lendDAO.updateWithoutExpireTime(lend);
		} else {
			exist = downloadDAO.findBookLimit1(book.getBook_num(), book.getSplit_num(), book.getFile_type());
			if ( exist == null ) {
				book.setExpire_date(lend.getExpire_time());
				book = downloadDAO.insert(book);
			} else {
				downloadDAO.updateUserNum(book.getUser_num(), exist);
				book.setId(exist.getId());
			}

			lend.setDownload_id(book.getId());
			// Series id 0 marks a lend on a whole download row, the same key deleteList uses when
			// removing lends of types 3 and 11.
			if ( lendDAO.select(book.getId(), 0) == null ) {
				lendDAO.insert(lend);
				return true;
			}

			lendDAO.updateWithoutExpireTime(lend);
		}
		
		return false;
	}
	
	/**
	 * A type 3 row first saves itself as an entry, is retyped to 11, and has its own lend
	 * re-pointed at that entry. Every other row for the same user and book with a different split
	 * then becomes an entry, its download row is deleted, and its lend is re-pointed.
	 */
	private void mergeB2BToPackage(DownloadDTO exist_series) {
		if ( exist_series.getService_type() == 3 ) {
			SeriesDTO series = putMyLibraryPackage(exist_series.getId(), exist_series);
			exist_series.setService_type(11);
			downloadDAO.updatePackage(exist_series);
			LendDTO lend = lendDAO.selectDownloadNotSeries(exist_series.getId());
			if ( lend != null && lend.getSeries_id() != series.getId() ) {
				lend.setSeries_id(series.getId());
				lendDAO.updatePackage(lend);
			}
		}
		
		ArrayList<DownloadDTO> others = downloadDAO.selectBook(exist_series.getUser_num(), exist_series.getBook_num());
		for ( int i = 0; others != null && i < others.size(); ++i ) {
			DownloadDTO book = others.get(i);
			
			if ( !exist_series.getSplit_num().equals(book.getSplit_num()) ) {
				// The lend is read before the download row is deleted so it can still be found by
				// that row's id.
				LendDTO lend = lendDAO.selectDownloadNotSeries(book.getId());
				
				SeriesDTO series = putMyLibraryPackage(exist_series.getId(), book);
				downloadDAO.delete(book.getId());
				
				if ( lend != null ) {
					lend.setSeries_id(series.getId());
					lendDAO.updatePackage(lend);
				}
			}
		}
	}
	
	/**
	 * The library is taken from the first element only, so all elements are treated as one
	 * library. Returns only books whose lend row was newly inserted. Exceptions propagate to the
	 * caller instead of being caught as in putMyLibraryBook.
	 */
	public ArrayList<DownloadDTO> putLend(JSONArray lendlist) throws SQLException, JSONException {
		if ( lendlist == null ) return null;

		ArrayList<DownloadDTO> booklist = new ArrayList<DownloadDTO>();
		
		boolean register_library = false;
		
		for ( int i = 0; i < lendlist.length(); ++i ) {
			JSONObject json = (JSONObject) lendlist.optJSONObject(i);
		
			if ( !register_library ) {
				LibraryDTO library = makeLibraryDTO(json);
				if ( libraryDAO.select(library.getLibrary_id()) == null ) {
					libraryDAO.insert(library);
				}

				register_library = true;
			}
			
			// download_book
			DownloadDTO book = makeLendBook(json);
			
			// lend
			LendDTO lend = makeLendDTO(json);

			if ( mergeB2BLend(book, lend) ) {
				booklist.add(book);
			}
		}
					
		return booklist;
	}
	
	/**
	 * Every key is optional. library_id becomes the user number, and subtitle fills both name and
	 * subtitle.
	 */
	private static DownloadDTO makeLendBook(JSONObject json) throws JSONException {
		// download_book
		DownloadDTO book = new DownloadDTO();
		book.setService_type(3);
		
		if ( !json.isNull("library_id") ) {
			book.setUser_num(json.getString("library_id"));
		}
		
		if ( !json.isNull("book_num") ) {
			book.setBook_num(json.getString("book_num"));
		}
		
		if ( !json.isNull("title") ) {
			book.setTitle(json.getString("title"));
		}
		
		if ( !json.isNull("split_num") ) {
			book.setSplit_num(json.getString("split_num"));
		}
		
		if ( !json.isNull("file_type") ) {
			book.setFile_type(json.getString("file_type"));
		}
		
		if ( !json.isNull("subtitle") ) {
			book.setName(json.getString("subtitle"));
			book.setSubtitle(json.getString("subtitle"));
		}
				
		if ( !json.isNull("author") ) {
			book.setAuthor(json.getString("author"));
		}
				
		if ( !json.isNull("publisher") ) {
			book.setPublisher(json.getString("publisher"));
		}
		
		if ( !json.isNull("expire_date") ) {
			book.setExpire_date(json.getString("expire_date"));
		}
		
		return book;
	}
	
	private static LibraryDTO makeLibraryDTO(JSONObject json) throws JSONException {
		// library
		LibraryDTO library = new LibraryDTO();
		
		if ( !json.isNull("library_id") ) {
			library.setLibrary_id(json.getString("library_id"));
		}
		
		if ( !json.isNull("library_name") ) {
			library.setLibrary_name(json.getString("library_name"));
		}
	
		return library;
	}
	
	private static LendDTO makeLendDTO(JSONObject json) throws JSONException {
		// lend
		LendDTO lend = new LendDTO();
		
		if ( !json.isNull("create_time") ) {
			lend.setCreate_time(json.getString("create_time"));
		}
		
		if ( !json.isNull("expire_time") ) {
			lend.setExpire_time(json.getString("expire_time"));
		}
		
		if ( !json.isNull("license_path") ) {
			lend.setLicense_path(json.getString("license_path"));
		}
		
		if ( !json.isNull("contents_path") ) {
			lend.setContents_path(json.getString("contents_path"));
		}
		
		if ( !json.isNull("lendinfo_path") ) {
			lend.setLendinfo_path(json.getString("lendinfo_path"));
		}
	
		return lend;		
	}
	
	/**
	 * packages and lends are paired by index, so lends needs at least as many elements as
	 * packages. The library is registered once, and only when packages is non-empty.
	 */
	public ArrayList<DownloadDTO> putLend(LibraryDTO library, ArrayList<DownloadDTO> packages, ArrayList<LendDTO> lends) throws SQLException {			
		ArrayList<DownloadDTO> ret = new ArrayList<DownloadDTO>();
		
		boolean register = false;
		for ( int i = 0; i < packages.size(); ++i ) {
			if ( !register ) {
				if ( libraryDAO.select(library.getLibrary_id()) == null ) {
					libraryDAO.insert(library);
				}
				
				register = true;
			}
			
			DownloadDTO pkg = packages.get(i);
			LendDTO lend = lends.get(i);
			
			if ( mergeB2BLend(pkg, lend) ) {
				ret.add(pkg);
			}
		}
		
		return ret;
	}
	
	/**
	 * Deletes through deleteBookList, so the rows' files, lend rows and child entries are removed
	 * along with them.
	 */
	public void lendReturn(String library_id, String book_num) {
		ArrayList<DownloadDTO> list = downloadDAO.selectBook(library_id, book_num);

		ArrayList<Long> delIds = new ArrayList<Long>();
		for ( int i = 0; list != null && i < list.size(); ++i ) {
			delIds.add(list.get(i).getId());
		}

		deleteBookList(delIds);
	}
	
	/**
	 * Sets the new expire time on every lend row of every matching download. The downloads' own
	 * expire dates are left as they are. Returns the matched rows.
	 */
	public ArrayList<DownloadDTO> lendExtend(String library_id, String book_num, String expire_date) {
		ArrayList<DownloadDTO> list = downloadDAO.selectBook(library_id, book_num);
		
		for ( int i = 0; list != null && i < list.size(); ++i ) {
			DownloadDTO book = list.get(i);
			
			ArrayList<LendDTO> lendList = lendDAO.select(book.getId());
			for ( int j = 0; j < lendList.size(); ++j ) {
				LendDTO lend = lendList.get(j);
				lend.setExpire_time(expire_date);
				lendDAO.update(lend);
			}
		}	
		
		return list;
	}
	
	/**
	 * Reverse of convertDownloadDTO2SeriesDTO, except that it copies the entry's own id and maps
	 * split_name back to name. The result carries a series id, which existsDownloadList relies on
	 * when it matches entries.
	 */
	public static DownloadDTO convertSeriesDTO2DownlaodDTO(SeriesDTO series) {
		DownloadDTO download = new DownloadDTO();
		download.setId(series.getId());
		download.setService_type(series.getService_type());
		download.setUser_num(series.getUser_num());
		download.setBook_num(series.getBook_num());
		download.setSplit_num(series.getSplit_num());
		download.setFile_type(series.getFile_type());
		download.setOrder_num(series.getOrder_num());
		download.setFile_name(series.getFile_name());
		download.setDownload_time(series.getDownload_time());
		download.setLast_read_time(series.getLast_read_time());
		download.setRead_progress(series.getRead_progress());
		download.setTitle(series.getTitle());
		download.setName(series.getSplit_name());
		download.setAuthor(series.getAuthor());
		download.setPublisher(series.getPublisher());
		download.setExpire_date(series.getExpire_date());
		download.setOrder_time(series.getOrder_time());
		return download;
	}

	/**
	 * The read-info methods below pass straight to readInfoDAO. Bookmarks, highlights, memos,
	 * scraps and last-read positions all share the ReadInfoDTO type.
	 */
	public ReadInfoDTO selectReadInfo(long upload_id) throws SQLiteException {
		return readInfoDAO.selectReadInfo(upload_id);
	}
	
	public ArrayList<ReadInfoDTO> selectReadInfo(String book_num, String split_num, String file_type)
		throws SQLiteException {
		return readInfoDAO.selectReadInfo(book_num, split_num, file_type);
	}
	
	public void updateReadInfoUploaded(ReadInfoDTO readinfo) throws SQLiteException {
		readInfoDAO.updateUploaded(readinfo);
	}
	
	public void deleteReadInfo(ReadInfoDTO readinfo) throws SQLiteException {
		readInfoDAO.deleteReadInfo(readinfo);
	}
	
	public void updateReadInfoDeleted(ReadInfoDTO readinfo) throws SQLiteException {
		readInfoDAO.updateDeleted(readinfo);
	}
	
	/**
	 * Delegates the whole reconciliation against upload_list to the DAO and returns its result
	 * unchanged.
	 */
	public ArrayList<ReadInfoDTO> deleteReadInfoNotIncludeUploadId(String book_num,
			String split_num, String file_type, ArrayList<ReadInfoDTO> upload_list, boolean isMyLibrary)
		throws SQLiteException {
		return readInfoDAO.deleteReadInfoNotIncludeUploadId(book_num, split_num, file_type, upload_list, isMyLibrary);
	}
	
	public void insertReadInfo(ArrayList<ReadInfoDTO> readinfo_list) throws SQLiteException {
		readInfoDAO.insertReadInfo(readinfo_list);
	}
	
	public void updateReadInfo(ArrayList<ReadInfoDTO> readinfo_list) throws SQLiteException {
		readInfoDAO.updateReadInfo(readinfo_list);
	}
	
	public ReadInfoDTO getLastReadInfo(String book_num, String split_num, String file_type) throws SQLiteException {				
		return readInfoDAO.selectLastRead(book_num, split_num, file_type);
	}
	
	public ReadInfoDTO insertLastReadInfo(ReadInfoDTO lastread) throws SQLiteException {
		return readInfoDAO.insertLastRead(lastread);
	}
	
	public void updateLastRead(ReadInfoDTO readinfo) throws SQLiteException {
		readInfoDAO.updateLastRead(readinfo);
	}
		
	public void addBookmark(ReadInfoDTO book_mark) throws SQLiteException {
		readInfoDAO.insertBookMark(book_mark);
	}
	
	public ReadInfoDTO selectBookmark(ReadInfoDTO book_mark) throws SQLiteException {
		return readInfoDAO.selectBookMark(book_mark);
	}
	
    /**
     * targetBookmarkPosition is passed through untouched; the DAO decides how the two-page view
     * maps onto it.
     */
    public ArrayList<ReadInfoDTO> selectBookmarkTwoPageView(ReadInfoDTO current, int[] targetBookmarkPosition) throws SQLiteException {
    	return readInfoDAO.selectBookMarkTwoPageView(current, targetBookmarkPosition);
    }
	
    public ArrayList<ReadInfoDTO> selectHighlighterPenList(String book_num, String split_num, String file_type) throws SQLiteException {
		return readInfoDAO.selectHighlighterPen(book_num, split_num, file_type);
	}

	public ReadInfoDTO insertHighlighterPen(ReadInfoDTO highlighterPen) throws SQLiteException {
		return readInfoDAO.insertHighlighterPen(highlighterPen);
	}
	
	public void updateHighlighterPen(ReadInfoDTO highlighterPen) throws SQLiteException {
		readInfoDAO.updateHighlighterPen(highlighterPen);
	}
	
	public ReadInfoDTO selectHighlighterPen(ReadInfoDTO srcHighlighters) throws SQLiteException {
		return readInfoDAO.selectHighlighterPen(srcHighlighters);
	}
	
	public ArrayList<ReadInfoDTO> selectHighlighterPenList(ReadInfoDTO srcHighlighterPens) throws SQLiteException {
		return readInfoDAO.selectHighlighterPenList(srcHighlighterPens);
	}
	
	public ReadInfoDTO insertMemo(ReadInfoDTO memo) throws SQLiteException {
		return readInfoDAO.insertMemo(memo);
	}
	
	public void migrationMemo(ReadInfoDTO readinfo) throws SQLiteException {
		readInfoDAO.migrationMemo(readinfo);
	}
	
	public void updateMemo(ReadInfoDTO memo) throws SQLiteException {
		readInfoDAO.updateMemo(memo);
	}
	
	public ArrayList<ReadInfoDTO> selectScrapList(String book_num, String split_num, String file_type) throws SQLiteException {
		return readInfoDAO.selectScrapList(book_num, split_num, file_type);
	}
	
	public ArrayList<ReadInfoDTO> selectScrapList(String book_num, String split_num, String file_type, String search) throws SQLiteException {
		return readInfoDAO.selectScrapList(book_num, split_num, file_type, search);
	}
	
	/**
	 * Calc content rows are addressed by a calc id plus an index, and toc rows by a content id
	 * plus a source href, as these signatures show.
	 */
	public CalcBookDTO selectCalcBook(String book_num, String split_num, String file_type, String book_offset) throws SQLiteException {
		return calcBookDAO.select(book_num, split_num, file_type, book_offset);
	}
	
	public CalcBookDTO insertCalcBook(CalcBookDTO calcBook) throws SQLiteException {
		return calcBookDAO.insert(calcBook);
	}
	
	public void updateCalcBook(CalcBookDTO calcBook) throws SQLiteException {
		calcBookDAO.update(calcBook);
	}
	
	public CalcContentDTO selectCalcContent(long calc_id, int target_index) throws SQLiteException {
		return calcContentDAO.select(calc_id, target_index);
	}
	
	public CalcContentDTO insertCalcContent(CalcContentDTO calcContent) throws SQLiteException {
		return calcContentDAO.insert(calcContent);
	}
	
	public void updateCalcContent(CalcContentDTO calcContent) throws SQLiteException {
		calcContentDAO.update(calcContent);
	}
	
	public void updateCalcContent(long calcId, int target_index, int target_page, int target_height) throws SQLiteException {
		calcContentDAO.update(calcId, target_index, target_page, target_height);
	}
	
	/**
	 * Both sums run in the DAO over one calc id's content rows.
	 */
	public int sumCalcPage(long calcId) {
		return calcContentDAO.sumPage(calcId);
	}
	
	public int sumCalcHeight(long calcId) {
		return calcContentDAO.sumHeight(calcId);
	}
	
	public ArrayList<CalcContentDTO> selectCalcContentList(long calcId) throws SQLiteException {
		return calcContentDAO.selectList(calcId);
	}
	
	public void deleteCalcContent(long calcId, int list_index) {
		calcContentDAO.delete(calcId, list_index);
	}
	
	public CalcTocDTO selectCalcToc(long contentId, String srcHrefMain) throws SQLiteException {
		return calcTocDAO.select(contentId, srcHrefMain);
	}
	
	public CalcTocDTO insertCalcToc(CalcTocDTO calcToc) throws SQLiteException {
		return calcTocDAO.insert(calcToc);
	}
	
	public void updateCalcToc(CalcTocDTO calcToc) throws SQLiteException {
		calcTocDAO.update(calcToc);
	}
	
	public void updateCalcToc(long contentId, String srcHrefMain, int target_page) throws SQLiteException {
		calcTocDAO.update(contentId, srcHrefMain, target_page);
	}
	
	public ArrayList<CalcTocDTO> selectCalcTocList(long contentId) throws SQLiteException {
		return calcTocDAO.selectList(contentId);
	}
	
	/**
	 * Each truncate clears one table on its own. Clearing all stored calc data takes all three
	 * calls.
	 */
	public void truncateCalcBook() throws SQLiteException {
		calcBookDAO.truncate();
	}
	
	public void truncateCalcContent() throws SQLiteException {
		calcContentDAO.truncate();
	}
	
	public void truncateCalcToc() throws SQLiteException {
		calcTocDAO.truncate();
	}
}
