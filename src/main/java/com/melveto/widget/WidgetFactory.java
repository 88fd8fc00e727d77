/*
 * Builds the rows of a home-screen collection widget that lists recently read library items.
 * onCreate reads the widget id and theme from the launching intent. Each data refresh then merges
 * downloaded books, serial splits and series entries from the library manager, sorts them
 * newest-read first and trims the list to a size stored per widget. getViewAt turns one entry into
 * a themed row with a cover, title, author and progress bar. Its fill-in intent records the
 * entry's kind, book number and a JSON form of the entry.
 */
package com.melveto.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	private MyLibraryManager mylibraryManager;
	private Intent widgetIntent;
	private SharedPreferences pref;

	private List<Object> widgetBookList;
	private int widgetId;
	private int widgetTheme;
	
	/**
	 * Passed unchanged to every widget list query in loadWidgetBookList.
	 */
	private int[] coverType = {2, 8, 9, 11};
	
	public WidgetFactory(Context context, Intent intent) {
		this.context = context;
		widgetIntent = intent;
	}
	
	@Override
	public void onCreate() {
		pref = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		// The widget id keys the per-widget list size in preferences; it is -1 when the intent
		// carries no id.
		widgetId = widgetIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		widgetTheme = widgetIntent.getIntExtra("widgetTheme", 1);
	}

	@Override
	public void onDataSetChanged() {
		// The per-widget key is "widgetListSize:" plus the id, and defaults to 5 entries.
		int widgetListSize = pref.getInt("widgetListSize:" + widgetId, 5);
		loadWidgetBookList(widgetListSize);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {		
		return widgetBookList.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		int layout = 0;
		// Theme 2 uses the white row layout; 1 and any unknown value use black.
		switch(widgetTheme) {
		case 1:
			layout = R.layout.widget_item_black;
			break;
		case 2:
			layout = R.layout.widget_item_white;
			break;
		default:
			layout = R.layout.widget_item_black;
			break;
		}
		
		RemoteViews widget = new RemoteViews(context.getPackageName(), layout);
		Object item = widgetBookList.get(position);
				
		Intent i = new Intent();
		try {
			Bitmap defaultIcon = null;
			String bookTitle = "";
			String readProgress = "";
			String author = "";
			if(item instanceof DownloadDTO) {
				DownloadDTO download = (DownloadDTO) item;
				String bookNum = download.getBook_num();
				defaultIcon = createWidgetBookIcon(context, bookNum);
				bookTitle = download.getTitle();
				// Service type 4 gets the preview prefix before the title.
				if(bookTitle != null && download.getService_type() == 4) {
					bookTitle = context.getString(R.string.widget_item_preview) + bookTitle;
				}
				author = download.getAuthor();
				readProgress = download.getRead_progress();
				// shortcutTarget tells the kind of entry on click: 1 for a downloaded book, 2 for
				// a serial split, 3 for a series entry.
				i.putExtra("shortcutTarget", 1);
				i.putExtra("shortcutBookNum", bookNum);
				i.putExtra("shortcutBookObject", mylibraryManager.makeDownloadDTO2JsonShortcut(download).toString());
			} else if(item instanceof SerialSplitDTO) {
				SerialSplitDTO serial = (SerialSplitDTO) item;
				// The parent download supplies the book number and author, since only the split's
				// name and progress come from the split itself.
				DownloadDTO book = mylibraryManager.getBook(serial.getDownload_id());
				String bookNum = book.getBook_num();
				defaultIcon = createWidgetBookIcon(context, bookNum);
				bookTitle = serial.getName();
				author = book.getAuthor();
				readProgress = serial.getRead_progress();
				i.putExtra("shortcutTarget", 2);
				i.putExtra("shortcutBookNum", bookNum);
				i.putExtra("shortcutBookObject", mylibraryManager.makeSerialSplit2JsonShortcut(serial).toString());
			} else if(item instanceof SeriesDTO) {
				SeriesDTO series = (SeriesDTO) item;
				DownloadDTO book = mylibraryManager.getBook(series.getDownload_id());
				String bookNum = series.getBook_num();
				defaultIcon = createWidgetBookIcon(context, bookNum);
				// Title precedence: a non-empty split name first, then the title with the preview
				// prefix for service type 4, and otherwise the plain title.
				if(series.getSplit_name() != null && !"".equals(series.getSplit_name())) {
					bookTitle = series.getSplit_name();
				} else if(series.getTitle() != null && series.getService_type() == 4) {
					bookTitle = context.getString(R.string.widget_item_preview) + series.getTitle();
				} else {
					bookTitle = series.getTitle();
				}
				author = series.getAuthor();
				readProgress = series.getRead_progress();
				i.putExtra("shortcutTarget", 3);
				i.putExtra("shortcutBookNum", bookNum);
				i.putExtra("shortcutSeriesNum", book.getSeries_num());
				i.putExtra("shortcutBookObject", mylibraryManager.makeSeriesDTO2JsonShortcut(series).toString());
			}
			
			setWidgetItemInfo(widget, defaultIcon, bookTitle, author, readProgress, i);
		} catch(JSONException e) {
			// A JSON failure while building the shortcut object yields no view for this position.
			return null;
		}		
		
		return widget;
	}
	
	public RemoteViews getLoadingView() {
		return null;	
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		// The position is the id, which holds only until the list is reloaded.
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}
	
	private void loadWidgetBookList(int listSize) {
		if(widgetBookList != null) {
			widgetBookList.clear();
		}
		
		// Books come from one query; serial splits and series entries are looked up from the
		// separate lock-cover list.
		List<Object> items = new ArrayList<Object>();
		ArrayList<DownloadDTO> bookList = mylibraryManager.getWidgetBookList(coverType);
		ArrayList<DownloadDTO> lockcoverList = mylibraryManager.getWidgetLockCoverList(coverType);
		ArrayList<SerialSplitDTO> serialList = mylibraryManager.getWidgetSerialList(lockcoverList);
		ArrayList<SeriesDTO> seriesList = mylibraryManager.getWidgetSeriesList(lockcoverList);
		
		if(bookList != null) {
			items.addAll(bookList);
		}
		if(serialList != null) {
			items.addAll(serialList);
		}
		if(seriesList != null) {
			items.addAll(seriesList);
		}
		Collections.sort(items, new DescendingLastReadTime());
		
		// The list keeps at most listSize entries. With 3 items and a size of 5, all 3 are kept;
		// with 8 items, the 5 most recently read are kept.
		if(listSize > items.size()) {
			this.widgetBookList = items.subList(0, items.size());
		} else {
			this.widgetBookList = items.subList(0, listSize);
		}
	}
	
	private void setWidgetItemInfo(RemoteViews widget, Bitmap defaultIcon, String bookTitle, String author, 
								   String readProgress, Intent i) {
		// Progress is parsed as a float and truncated, so "57.8" shows as 57 on a 0 to 100 bar
		// with the text "57%".
		float progress = Float.parseFloat(readProgress);
		int progressBar = (int)progress;
	
		// Set book icon
		widget.setImageViewBitmap(R.id.widget_item_thumbnail, defaultIcon);
		// Set book title
		widget.setTextViewText(R.id.widget_item_title, bookTitle);
		// Set author
		widget.setTextViewText(R.id.widget_item_author, author);
		// Set read progress bar
		widget.setProgressBar(R.id.widget_item_progress, 100, progressBar, false);
		// Set progress value text
		widget.setTextViewText(R.id.widget_item_progress_text, Integer.toString(progressBar)+"%");
		// Set click listener
		widget.setOnClickFillInIntent(R.id.widget_item_frame, i);
		
	}
	
	private Bitmap createWidgetBookIcon(Context context, String bookNum) {
		// A saved cover is looked up as <book number>.jpg in the app's default book image
		// directory.
		File defaultBookImg = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath()+"/"+bookNum+".jpg");
		Bitmap defaultIcon = null;
		if(defaultBookImg.exists()) { // Default book icon saved
			defaultIcon = BitmapFactory.decodeFile(defaultBookImg.getAbsolutePath());
		} else { // Default book icon not saved
			// Without a saved cover, the theme picks the placeholder image, with theme 1 as the
			// fallback.
			switch(widgetTheme) {
			case 1:
				defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_preview_thumbnail1);
				break;
			case 2:
				defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_preview_thumbnail2);
				break;
			default:
				defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_preview_thumbnail1);
				break;
			}
		}		
		// The dimension is in pixels and is truncated to an int; the cover is scaled to a square
		// of that size.
		int iconSize = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
		defaultIcon = Bitmap.createScaledBitmap(defaultIcon, iconSize, iconSize, true);
		return defaultIcon;
	}
	
	/**
	 * Orders entries by their last-read-time strings in reverse lexicographic order. A missing
	 * time counts as "", so such entries sort last. For example, "b" sorts before "a".
	 */
	private class DescendingLastReadTime implements Comparator<Object> {
		public int compare(Object lhs, Object rhs) {
			String lhsLastReadTime = null;
			String rhsLastReadTime = null;
			
			if(lhs instanceof DownloadDTO) {
				DownloadDTO book = (DownloadDTO) lhs;
				lhsLastReadTime = book.getLast_read_time();
			} else if(lhs instanceof SerialSplitDTO) {
				SerialSplitDTO serial = (SerialSplitDTO) lhs;
				lhsLastReadTime = serial.getLast_read_time();
			} else if(lhs instanceof SeriesDTO) {
				SeriesDTO series = (SeriesDTO) lhs;
				lhsLastReadTime = series.getLast_read_time();
			}
			
			if(lhsLastReadTime == null) {
				lhsLastReadTime = "";
			}
			
			if(rhs instanceof DownloadDTO) {
				DownloadDTO book = (DownloadDTO) rhs;
				rhsLastReadTime = book.getLast_read_time();
			} else if(rhs instanceof SerialSplitDTO) {
				SerialSplitDTO serial = (SerialSplitDTO) rhs;
				rhsLastReadTime = serial.getLast_read_time();
			} else if(rhs instanceof SeriesDTO) {
				SeriesDTO series = (SeriesDTO) rhs;
				rhsLastReadTime = series.getLast_read_time();
			}
			
			if(rhsLastReadTime == null) {
				rhsLastReadTime = "";
			}			
			
			return rhsLastReadTime.compareTo(lhsLastReadTime);
		}
	}
}
