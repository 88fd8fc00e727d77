/*
 * Turns a home-screen shortcut launch into the right screen. onCreate reads the shortcut kind,
 * book number, series number and a JSON book object from the launching intent. init looks the book
 * up in the local library and picks one of two destinations: the reader (LoadActivity) on top of
 * the bookshelf, or the bookshelf alone, sometimes opened at a parent entry, with lock extras or
 * with a toast. init's branches and the helpers all write the shared shortcutIntent field, and
 * init then starts that intent and finishes this activity.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.BookshelfDTO;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraShortcutActivity extends AppCompatActivity{
	
	/**
	 * Message codes for moveBookshelfShortcut: TOAST_NONE opens the bookshelf silently, and every
	 * other code shows its own string as a toast.
	 */
	private static final int TOAST_NONE = 0;
	private static final int TOAST_EXPIRED_B2B_BOOK = 1;
	private static final int TOAST_EXPIRED_B2C_BOOK = 2;
	private static final int TOAST_REQUIRE_DOWNLOAD = 3;
	private static final int TOAST_DELETED_BOOK = 4;
	private static final int TOAST_SHORTCUT_ERROR = 5;

	private Preference preference;
	private MyLibraryManager mylibraryManager;

	/**
	 * Destination intent built by init or its helpers and started at the end of init; each helper
	 * call replaces it, so the last call in a branch decides where the user lands.
	 */
	private Intent shortcutIntent;

	/**
	 * Shortcut kind from the shortcutTarget extra, 0 when absent; the case comments in init name 1
	 * downloaded book, 2 serial split, 3 and 4 series, 5 parent, 6 parent depth.
	 */
	private int target;					
	private String book_num;			
	private String series_num;			
	private JSONObject bookObject;		

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		preference = BookPlayer.getInstance().getPreference();
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();

		Intent shortcutIntent = getIntent();

		target = shortcutIntent.getIntExtra("shortcutTarget", 0);
		book_num = shortcutIntent.getStringExtra("shortcutBookNum");
		series_num = shortcutIntent.getStringExtra("shortcutSeriesNum");

		try{
			String strBookObject = shortcutIntent.getStringExtra("shortcutBookObject");
			// Malformed JSON throws JSONException, which sends the user to the bookshelf with the
			// unknown-error toast instead of running init.
			bookObject = new JSONObject(strBookObject);
			init();
		}catch(JSONException e){
			moveBookshelfShortcut(TOAST_SHORTCUT_ERROR, null);
		}
	}

	private void init() throws JSONException{
		// Each case first resolves the stored record, and a missing record yields
		// TOAST_DELETED_BOOK. The checks then run in a fixed order: a lock password wins over
		// expiry, and expiry wins over download state, so a locked expired book still goes to the
		// lock route.
		switch(target){
			case 1: // downloaded book
				// The JSON object only supplies the split number and file type; the record
				// actually used is the one findBook returns from the library.
				DownloadDTO download = mylibraryManager.makeDownloadBookShortcut(bookObject);
				download = mylibraryManager.findBook(book_num, download.getSplit_num(), download.getFile_type());
				if(download != null){
					setBookShelfName(download);
					if(hasPassword(download)){
						moveBookshelfShortcutLock(download, null, null);
					}else if(download.getService_type() == 3 && isExpiredB2BBook(download.getId())){
						moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, null);
					}else if((download.getService_type() == 6 ||
							  download.getService_type() == 7 ||
							  download.getService_type() == 10) &&
							  download.isExpire()){
						moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, null);
					}else if(download.isDownloaded()){
						// The bookshelf is started here and LoadActivity only at the end of init,
						// so the reader opens on top of the shelf.
						startActivity(new Intent(this, BookShelfActivity.class));
						shortcutIntent = new Intent(this, LoadActivity.class);
						shortcutIntent.putExtra("book", download);
					}else{
						moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, null);
					}
				}else{  
					moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
				}
			break;
			case 2: // serial split
				DownloadDTO serialParent = mylibraryManager.findBook(book_num);
				if(serialParent != null){
					setBookShelfName(serialParent);
					SerialSplitDTO serial = mylibraryManager.makeSerialSplitShortcut(bookObject);
					serial = mylibraryManager.findSerial(serialParent.getId(), serial.getSplit_num(), serial.getFile_type());
					if(serial != null){
						// The lock password is read from the parent, so a locked parent blocks all
						// of its splits.
						if(hasPassword(serialParent)){
							moveBookshelfShortcutLock(serialParent, null, serial);
						}else if((serial.getService_type() == 6 ||
								 serial.getService_type() == 7 ||
								 serial.getService_type() == 10) &&
								 serial.isExpire()){
							moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, serialParent);
						}else if(serial.isDownloaded()){
							Intent intent = new Intent(this, BookShelfActivity.class);
							intent.putExtra("shortcutDepthObject", serialParent);
							startActivity(intent);
							shortcutIntent = new Intent(this, LoadActivity.class);
							shortcutIntent.putExtra("book", serialParent);
							shortcutIntent.putExtra("serial", serial);
						}else{
							moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, serialParent);
						}
					}else{
						// When the split is gone, a locked parent is not passed as the depth
						// target, so the shelf opens at its top level.
						if(hasPassword(serialParent)){
							moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
						}else{
							moveBookshelfShortcut(TOAST_DELETED_BOOK, serialParent);
						}
					}
				}else{  
					moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
				}
			break;
			case 3: // series
			case 4: // series depth
				DownloadDTO seriesParent = null;
				// A non-empty series number looks the parent up as a downloaded series; otherwise
				// the book number is used, the same rule as case 6.
				if(series_num != null && !"".equals(series_num)){
					seriesParent = mylibraryManager.findDownloadSeries(series_num);
				}else{
					seriesParent = mylibraryManager.findBook(book_num);
				}

				if(seriesParent != null){
					setBookShelfName(seriesParent);

					SeriesDTO series = mylibraryManager.makeSeriesShortcut(bookObject);
					series = mylibraryManager.findSeries(book_num, 
														 series.getSplit_num(),
														 series.getFile_type());
					if(series != null){
						if(hasPassword(seriesParent)){
							moveBookshelfShortcutLock(seriesParent, series, null);
						}else if((seriesParent.getService_type() == 3 ||
								  seriesParent.getService_type() == 11) &&
								  isExpiredB2BBook(seriesParent.getId())){
							// The parent is passed as depth target only when it holds more than
							// one series entry. For example, a count of 3 opens the shelf inside
							// the series, while a count of 1 opens it at the top level.
							if(mylibraryManager.getSeriesCount(seriesParent.getId()) > 1){
								moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, seriesParent);
							}else{
								moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, null);
							}
						}else if((series.getService_type() == 6 ||
								 series.getService_type() == 7 ||
								 series.getService_type() == 10) &&
								 series.isExpire()){
							if(mylibraryManager.getSeriesCount(seriesParent.getId()) > 1){
								moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, seriesParent);
							}else{
								moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, null);
							}
						}else if(series.isDownloaded()){
							Intent intent = new Intent(this, BookShelfActivity.class);

							if(mylibraryManager.getSeriesCount(seriesParent.getId()) > 1){
								intent.putExtra("shortcutDepthObject", seriesParent);
							}
							startActivity(intent);

							shortcutIntent = new Intent(this, LoadActivity.class);

							shortcutIntent.putExtra("book", seriesParent);
							shortcutIntent.putExtra("series", series);
						}else{
							if(mylibraryManager.getSeriesCount(seriesParent.getId()) > 1){
								moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, seriesParent);
							}else{
								moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, null);
							}
						}
					}else{
						// Either a lock or a parent with at most one entry drops the depth target.
						if(hasPassword(seriesParent) || mylibraryManager.getSeriesCount(seriesParent.getId()) <= 1){
							moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
						}else{
							moveBookshelfShortcut(TOAST_DELETED_BOOK, seriesParent);
						}
					}
				}else{  
					moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
				}
			break;
			case 5: // parent
				DownloadDTO parent = mylibraryManager.findBook(book_num);
				if(parent != null){
					setBookShelfName(parent);
					if(hasPassword(parent)){
						moveBookshelfShortcutLock(parent, null, null);
					}else{
						// No toast: a parent shortcut just opens the bookshelf inside that parent.
						moveBookshelfShortcut(TOAST_NONE, parent);
					}
				}else{  
					moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
				}
			break;
			case 6: // parent depth
				DownloadDTO parentDepth = null;
				if(series_num != null && !"".equals(series_num)){
					parentDepth = mylibraryManager.findDownloadSeries(series_num);
				}else{
					parentDepth = mylibraryManager.findBook(book_num);
				}
				
				if(parentDepth != null){
					setBookShelfName(parentDepth);
					if(hasPassword(parentDepth)){
						moveBookshelfShortcutLock(parentDepth, null, null);
					}else{
						moveBookshelfShortcut(TOAST_NONE, parentDepth);
					}
				}else{  
					moveBookshelfShortcut(TOAST_DELETED_BOOK, null);
				}
			break;
		}
		
		// Starts whatever the branches left in shortcutIntent and closes this activity, which sets
		// no layout of its own.
		startActivity(shortcutIntent);
		finish();
	}

	/**
	 * Looks up the lend record and compares its parsed expire time with now, returning true only
	 * when that date is strictly earlier. Any exception during lookup or parsing routes to the
	 * bookshelf with the error toast and returns false, and the caller then continues with its
	 * next checks.
	 */
	private boolean isExpiredB2BBook(long book_id){
		LendDTO lend = mylibraryManager.findLend(book_id);
		Date expireDate = null;
		try{
			expireDate = BookPlayer.parseDate(lend.getExpire_time());
		}catch(Exception e){
			moveBookshelfShortcut(TOAST_SHORTCUT_ERROR, null);
		}

		return expireDate != null && expireDate.compareTo(new Date()) < 0;
	}

	/**
	 * Saves the name of the book's bookshelf to the preferences before any activity is started,
	 * falling back to the default shelf string when getBookshelf returns null.
	 */
	private void setBookShelfName(DownloadDTO book){
		String currentBookshelfName = "";
		BookshelfDTO bookshelf = mylibraryManager.getBookshelf(book.getBookshelf_id());
		if(bookshelf != null){
			currentBookshelfName = bookshelf.getName();
		}else{
			String name = getString(R.string.default_book_shelf);
			currentBookshelfName = name;
		}
		preference.setBookshelfName(currentBookshelfName);
		preference.save();
	}

	
	/**
	 * Points shortcutIntent at the bookshelf, opened inside depthParent when it is non-null, and
	 * shows the toast for the given code; this parameter named target is a message code and
	 * shadows the shortcut-kind field.
	 */
	private void moveBookshelfShortcut(int target, DownloadDTO depthParent){
		shortcutIntent = new Intent(ExtraShortcutActivity.this, BookShelfActivity.class);
		if(depthParent != null){
			shortcutIntent.putExtra("shortcutDepthObject", depthParent);
		}
		String message = null;
		switch(target){
			case TOAST_NONE: break;
			case TOAST_EXPIRED_B2B_BOOK:
				message = getString(R.string.dialog_book_b2b_expired);
			break;
			case TOAST_EXPIRED_B2C_BOOK:
				message = getString(R.string.dialog_book_b2c_expired);
			break;
			case TOAST_REQUIRE_DOWNLOAD:
				message = getString(R.string.dialog_book_not_downloaded);
			break;
			case TOAST_DELETED_BOOK:
				message = getString(R.string.dialog_book_deleted);
			break;
			case TOAST_SHORTCUT_ERROR:
				message = getString(R.string.dialog_unknown_error);
			break;
		}
		if(target != TOAST_NONE){
			BookPlayer.showToast(this, message, 1);
		}
	}

	/**
	 * Points shortcutIntent at the bookshelf with the locked record and the optional series or
	 * serial entry under separate extras; null entries are put as well.
	 */
	private void moveBookshelfShortcutLock(DownloadDTO download, SeriesDTO series, SerialSplitDTO serial){
		shortcutIntent = new Intent(ExtraShortcutActivity.this, BookShelfActivity.class);
		shortcutIntent.putExtra("lockBook", download);
		shortcutIntent.putExtra("lockSeries", series);
		shortcutIntent.putExtra("lockSerial", serial);
	}

	
	/**
	 * A null or an empty string both count as no password.
	 */
	private boolean hasPassword(DownloadDTO download){
		String password = download.getLock_password();
		return password != null && !"".equals(password);
	}
}
