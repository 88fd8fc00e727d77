/*
 * Binds a paged bookshelf list of downloaded books, serial episodes, series entries and
 * pending-page placeholders into recycled rows, and routes taps and long presses on those rows.
 * onBindViewHolder first picks a drawing path by the item's runtime type and then by its numeric
 * service type, and the draw helpers set images, texts, progress and visibility on the holder's
 * views. The current list mode comes from the activity's ListPageInfo.state. In states 1, 3, 5 and
 * 7 rows show checkboxes, the long-press menu is blocked and taps toggle selection; in other
 * states taps open or unlock the item. Menu choices, lock checks, page loading and selection
 * counts are handed to the fragment, and opening an item is handed to the activity.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.LibraryDTO;
import com.melveto.mylibrary.dto.PendingDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.control.ListItem;
import com.melveto.widget.SafeAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are read straight from the list reference given to the constructor, so getItemCount and
 * binding always reflect that same list object.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookListViewHolder>{
	private ArrayList<ListItem> bookList;
	private Context context;
	private BookListFragment bookListFragment;
	private BookShelfActivity bookShelfActivity;
	private MyLibraryManager mylibraryManager;
	/**
	 * Set only by onListItemClick in states 0 and 6, where it holds the last tapped download;
	 * binding and the long-press menu use their own locals instead.
	 */
	private DownloadDTO downloadDTO;
	private Preference pref;

	/**
	 * The library manager and preference are fetched once from the BookPlayer singleton, and every
	 * later lookup of series, lends, libraries and the last-read setting goes through these two
	 * references.
	 */
	public BookListAdapter(ArrayList<ListItem> bookList, Context context, BookListFragment bookListFragment, BookShelfActivity bookShelfActivity) {
		this.bookList = bookList;
		this.context = context;
		this.bookListFragment = bookListFragment;
		this.bookShelfActivity = bookShelfActivity;

		this.mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		this.pref = BookPlayer.getInstance().getPreference();
	}

	@Override
    public BookListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated without attaching it to the parent (false), because RecyclerView
		// attaches it itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_row, parent, false);
		return new BookListViewHolder(v);
	}

	@Override
    public void onBindViewHolder(BookListViewHolder holder, int position) {
		// listItem is final so the click and long-click listeners created below capture the item
		// bound at this moment. Both listeners are replaced on every bind, so a recycled holder
		// never keeps a previous row's item.
		final ListItem listItem = bookList.get(position);
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is the value captured when the row was bound; it is not read again at
				// click time.
				onListItemClick(v, listItem, position);				
			}
		});
		
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			// These two listener fields choose the resource arrays for the menu. Each item-type
			// branch below assigns both of them before obtainTypedArray and getStringArray read
			// them.
			int iconArray;
			int textArray;
			final String ADAPTER_ICON = "icon";
			final String ADAPTER_TEXT = "text";
			
			@Override
			public boolean onLongClick(View v) {
				ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
				
				// no menu while items are being selected
				if(listPageInfo.state==1 || listPageInfo.state==3 || listPageInfo.state==5 || listPageInfo.state==7) {
					return true;
				}
				
				// pending placeholder rows have no menu
				if(listItem instanceof PendingDTO) {
					return true;
				}
				
				SafeAlertDialog dialog = new SafeAlertDialog(bookShelfActivity);
				List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
				String title = null;
				String book_num = null;
				SerialSplitDTO seDTO = null;
				SeriesDTO seriesDTO = null;
				DownloadDTO downloadDTO = null;
				// target tells openDialogBookLongClick which menu variant was shown. For downloads
				// it starts at 1: service type 2 gives 5, types 11 and 9 give 6, and type 8 gives
				// 4 when hasSeriesOne holds and 6 otherwise. Any other type keeps 1. Serial splits
				// use 2 and series use 3.
				int target = 0;
				
				if(listItem instanceof DownloadDTO) {
					target = 1;
					downloadDTO = (DownloadDTO)listItem;
					title = downloadDTO.getTitle();
					book_num = downloadDTO.getBook_num();
					int service_type = downloadDTO.getService_type();
					
					switch(service_type) {
					case 2:
						target = 5;
						break;
					case 11:
						target = 6;
						break;
					case 8:
						// A type-8 download whose total serial count is 1 is presented as its
						// single series entry. The title falls back from the split name to the
						// series title, and book_num comes from the series found by the download
						// id.
						if(hasSeriesOne(downloadDTO)) {
							target = 4;
							seriesDTO = mylibraryManager.findSeries(downloadDTO.getId(), null, 0, 0);
							title = seriesDTO.getSplit_name()!=null && !"".equals(seriesDTO.getSplit_name()) ? seriesDTO.getSplit_name() : seriesDTO.getTitle();
							book_num = seriesDTO.getBook_num();
						} else {
							target = 6;							
						}
						break;
					case 9:
						target = 6;
						break;
					}
					
					// The second menu layout is used for targets 5 and 6, and also for service
					// type 3, which otherwise keeps target 1. Within each layout, the lock variant
					// is picked when the fragment reports a lock password for the download.
					if(target==5 || target==6 || downloadDTO.getService_type()==3) {
						if(bookListFragment.hasLockPassword(downloadDTO)) {
							iconArray = R.array.array_dialog_bookshelf_icon_2_lock;
							textArray = R.array.array_dialog_bookshelf_text_2_lock;
						} else {						
							iconArray = R.array.array_dialog_bookshelf_icon_2;
							textArray = R.array.array_dialog_bookshelf_text_2;
						}
					} else {
						if(bookListFragment.hasLockPassword(downloadDTO)) {
							iconArray = R.array.array_dialog_bookshelf_icon_1_lock;
							textArray = R.array.array_dialog_bookshelf_text_1_lock;
						} else {
							iconArray = R.array.array_dialog_bookshelf_icon_1;
							textArray = R.array.array_dialog_bookshelf_text_1;
						}
					}
				} else if(listItem instanceof SerialSplitDTO) {
					target = 2;
					seDTO = (SerialSplitDTO)listItem;
					title = seDTO.getName();
					// A serial split row takes book_num from the serial currently open in
					// ListPageInfo, the same source used to load its cover during binding.
					book_num = bookShelfActivity.getListPageInfo().serialDTO.getBook_num();
					iconArray = R.array.array_dialog_bookshelf_icon_3;
					textArray = R.array.array_dialog_bookshelf_text_3;
				} else if(listItem instanceof SeriesDTO) {
					target = 3;
					seriesDTO = (SeriesDTO)listItem;
					title = seriesDTO.getSplit_name()!=null && !"".equals(seriesDTO.getSplit_name()) ? seriesDTO.getSplit_name() : seriesDTO.getTitle();
					book_num = seriesDTO.getBook_num();
					if(seriesDTO.getService_type() == 3) {
						iconArray = R.array.array_dialog_bookshelf_icon_4;
						textArray = R.array.array_dialog_bookshelf_text_4;
					} else {
						iconArray = R.array.array_dialog_bookshelf_icon_3;
						textArray = R.array.array_dialog_bookshelf_text_3;
					}
				}
				
				// Icons and texts are paired by index, and the loop length comes from the text
				// array. If the icon array has no entry at some index, getResourceId yields -1 for
				// that row.
				TypedArray imagesIcon = bookShelfActivity.getResources().obtainTypedArray(iconArray);
				String[] stringText = bookShelfActivity.getResources().getStringArray(textArray);
				
				for (int i = 0; i < stringText.length; i++) {
			        Map<String, Object> item = new HashMap<String, Object>();
			        item.put(ADAPTER_ICON, imagesIcon.getResourceId(i, -1));
			        item.put(ADAPTER_TEXT, stringText[i]);
			        data.add(item);
			    }
				// The TypedArray is recycled once every resource id has been copied into the row
				// maps; it is not touched afterwards.
				imagesIcon.recycle();
				
				// SimpleAdapter maps each row's "icon" and "text" entries onto the icon view and
				// text view of the dialog row layout, in that order.
				SimpleAdapter adapter = new SimpleAdapter(bookShelfActivity, data, R.layout.adpter_row_dialog_bookshelf,
						new String[] {ADAPTER_ICON, ADAPTER_TEXT},
						new int[] { 
							R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text
						});
				
				// Final copies are needed because the dialog listener below is an anonymous class,
				// and the originals are reassigned in the branches above.
				final int finalTarget = target;
				final String finalTitle = title;
				final String finalBook_num = book_num;
				final DownloadDTO finalDto = downloadDTO;
				final SerialSplitDTO finalSeDTO = seDTO;
				final SeriesDTO finalSeriesDTO = seriesDTO;
				
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen row's label text is passed on, not its index, together with
						// the target code and the item references. References that do not apply to
						// this item type stay null.
						bookListFragment.openDialogBookLongClick(stringText[which], finalTarget, finalTitle, finalBook_num, finalDto, finalSeDTO, finalSeriesDTO);
					}
	            });
				// For a locked download the title is read from the row's first text view, which
				// the bind path handed to lockBookInfo, instead of the stored title.
				dialog.setTitle(downloadDTO != null && bookListFragment.hasLockPassword(downloadDTO) ? 
						holder.mTextView.getText().toString() : title);
			    
				dialog.create();
				dialog.show();
				
				return true;
			}
		});
		
		// A recycled holder may have shown a pending placeholder or a library name before. Each
		// bind therefore restores the normal row and hides those two, and the branches below turn
		// them back on only where needed.
		holder.bookListLayout.setVisibility(View.VISIBLE);
		holder.bookListLayoutPendding.setVisibility(View.GONE);
		holder.libraryName.setVisibility(View.INVISIBLE);
		
		if(listItem instanceof DownloadDTO) {
			DownloadDTO downloadDTO = (DownloadDTO) listItem;

			// Single-entry series downloads are drawn as series rows. The download is passed along
			// so the lock check inside drawAdapterSeries still applies to it.
			if(hasSeriesOne(downloadDTO)) {
				drawAdapterSeries(holder, mylibraryManager.findSeries(downloadDTO.getId(), null, 0, 0), downloadDTO);
				drawCheckedImage(holder.checkBox, downloadDTO);
				if(pref.isReadBookYn() && downloadDTO.isLastRead()){
					holder.readBookImg.setVisibility(View.VISIBLE);
				} else {
					holder.readBookImg.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.mTextView.setText(downloadDTO.getTitle());
				holder.mTextView2.setText(downloadDTO.getTitle());

				drawCheckedImage(holder.checkBox, downloadDTO);
				// drawDownloadImage may make expireText visible, and expireText is the same
				// row_text3 view as mTextView3. drawReadingProgressInfo runs afterwards and sets
				// that view's final visibility, so this order decides what the row shows.
				drawDownloadImage(holder.downloadIcon, holder.downloadBack, holder.expireText, downloadDTO);
				drawRibbonImage(holder.listImgRibbonIcon, downloadDTO);
				drawDownloadIconImage(holder.listFileTypeIcon, downloadDTO);			
				// Serial downloads (2) and series downloads (8, 9) hide the ribbon and file type
				// icon that were set just above; other types keep them. The title written earlier
				// stays unless the chosen info helper has a non-null title to write.
				switch(downloadDTO.getService_type()) {
					case 2:
						holder.listImgRibbonIcon.setVisibility(View.INVISIBLE);
						holder.listFileTypeIcon.setVisibility(View.INVISIBLE);
						drawSerialBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
					case 8:
					case 9:
						holder.listImgRibbonIcon.setVisibility(View.INVISIBLE);
						holder.listFileTypeIcon.setVisibility(View.INVISIBLE);
						drawSeriesBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
					case 3:
						drawB2BBookInfo(holder.mTextView, holder.mTextView2, holder.libraryName, downloadDTO); 
						break;
					case 11:
						drawB2BBookInfo(holder.mTextView, holder.mTextView2, holder.libraryName, downloadDTO); 
						break;
					case 6:
						drawRentalFreeTicketBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
					case 7:
						drawRentalFreeTicketBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
					case 10:
						drawRentalFreeTicketBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
					default:
						drawNormalBookInfo(holder.mTextView, holder.mTextView2, downloadDTO); 
						break;
				}
				drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, holder.nextInfoText, downloadDTO);
				
				if(pref.isReadBookYn() && downloadDTO.isLastRead()){
					holder.readBookImg.setVisibility(View.VISIBLE);
				} else {
					holder.readBookImg.setVisibility(View.INVISIBLE);
				}
				
				// Locked downloads pass the cover and both text views to lockBookInfo instead of
				// loading the cover file. This runs after the info helpers have written the texts.
				if(bookListFragment.hasLockPassword(downloadDTO)) {
					bookListFragment.lockBookInfo(holder.imageView, holder.mTextView, holder.mTextView2);
				} else {
					loadBookImg(downloadDTO.getBook_num(), holder.imageView);
				}
			}
		} else if(listItem instanceof SerialSplitDTO) {
			SerialSplitDTO seDTO = (SerialSplitDTO) listItem;
			
			drawCheckedImage(holder.checkBox, seDTO);
			// Every split row of one serial shows the same cover, looked up by the open serial's
			// book number.
			loadBookImg(bookShelfActivity.getListPageInfo().serialDTO.getBook_num(), holder.imageView);
			drawDownloadImage(holder.downloadIcon, holder.downloadBack, seDTO);
			drawRibbonImage(holder.listImgRibbonIcon, seDTO);
			drawSerialIconImage(holder.listFileTypeIcon, seDTO);
			drawSerialSplitInfo(holder.mTextView, holder.mTextView2, seDTO);
			drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, seDTO);
			
			if(pref.isReadBookYn() && seDTO.isLastRead()){
				holder.readBookImg.setVisibility(View.VISIBLE);
			} else {
				holder.readBookImg.setVisibility(View.INVISIBLE);
			}

		} else if(listItem instanceof SeriesDTO) {
			SeriesDTO seriesDTO = (SeriesDTO) listItem;
			drawAdapterSeries(holder, seriesDTO, null);
			drawCheckedImage(holder.checkBox, seriesDTO);
			
			if(pref.isReadBookYn() && seriesDTO.isLastRead()){
				holder.readBookImg.setVisibility(View.VISIBLE);
			} else {
				holder.readBookImg.setVisibility(View.INVISIBLE);
			}			
			
		} else if(listItem instanceof PendingDTO) {
			// Placeholder rows hide the normal layout and show only a label built from a page
			// number and the list_pending string.
			ListPageInfo lpi = bookShelfActivity.getListPageInfo();
			holder.bookListLayout.setVisibility(View.GONE);
			
			// Position 0 uses pageNum, and any other position uses pageNum plus 2. For example,
			// with pageNum 3 the top placeholder shows 3 and a lower one shows 5.
			if(position==0) {
				holder.bookListLayoutPenddingText.setText((lpi.pageNum)+"페이지 "+bookShelfActivity.getString(R.string.list_pending));
			} else {
				holder.bookListLayoutPenddingText.setText((lpi.pageNum+2)+"페이지 "+bookShelfActivity.getString(R.string.list_pending));
			}
			
			holder.bookListLayoutPendding.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return bookList.size();
	}
	
	/**
	 * True only for service type 8 with a total serial count of exactly 1. Type 8 with a count of
	 * 3 returns false, so that download is drawn by the ordinary download path instead.
	 */
	private boolean hasSeriesOne(DownloadDTO downloadDTO) {
		if(downloadDTO.getService_type() == 8 
				&& downloadDTO.getTotalSerialCount() == 1)
			return true;
		else 
			return false;
	}
	
	/**
	 * Draws a series entry, both for plain SeriesDTO rows and for single-entry series downloads.
	 * The text views are filled and made visible only for service types 1, 3, 4, 5, 6, 7 and 10;
	 * any other type leaves their content and visibility unchanged. File type "C" hides the
	 * progress bar, percentage, expiry text and next-info block instead of drawing progress. The
	 * cover is loaded from the series' book number unless downloadDTO is non-null and locked.
	 */
	private void drawAdapterSeries(BookListViewHolder holder, SeriesDTO seriesDTO, DownloadDTO downloadDTO) {
		drawDownloadImage(holder.downloadIcon, holder.downloadBack, seriesDTO);
		drawRibbonImage(holder.listImgRibbonIcon, seriesDTO);
		drawSeriesIconImage(holder.listFileTypeIcon, seriesDTO);
		switch(seriesDTO.getService_type()) {
			case 1:
			case 10:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				drawSeriesInfo(holder.mTextView, holder.mTextView2, seriesDTO);
				holder.mTextView.setVisibility(View.VISIBLE);
				holder.mTextView2.setVisibility(View.VISIBLE);
				break;
		}
		
		if(!"C".equals(seriesDTO.getFile_type())) {
			drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, seriesDTO);
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.serialNextInfoLayout.setVisibility(View.GONE);
			holder.downProgressText.setVisibility(View.INVISIBLE);
			holder.mTextView3.setVisibility(View.INVISIBLE);
		}
		
		if(downloadDTO != null && bookListFragment.hasLockPassword(downloadDTO)) {
			bookListFragment.lockBookInfo(holder.imageView, holder.mTextView, holder.mTextView2);
		} else {
			loadBookImg(seriesDTO.getBook_num(), holder.imageView);
		}		
	}
	
	/**
	 * The cover is looked up as book_num plus ".jpg" in the app's default book image directory. A
	 * missing file clears the view, so the row does not keep an earlier cover. An existing file
	 * goes to the fragment's ImageFetcher by its absolute path.
	 */
	private void loadBookImg(String book_num, ImageView imageView) {
		File file = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath()+"/"+book_num+".jpg");

		if(!file.exists()){
			imageView.setImageDrawable(null);
			return;
		}

		bookListFragment.getImageFetcher().loadImage(file.getAbsolutePath(), imageView);
	}
	
	/**
	 * Only strings longer than 16 characters are reformatted: they are parsed with
	 * BookPlayer.dateFormat and formatted with BookPlayer.newDateFormat. Null, empty and shorter
	 * strings, and any string whose parse throws, are returned unchanged, so the caller gets
	 * either the reformatted text or the original.
	 */
	private String expireTimeFormatter(String expire_time){
		if(expire_time != null && !expire_time.equals("") && expire_time.length() > 16){
			SimpleDateFormat dateFormat = BookPlayer.dateFormat;
			SimpleDateFormat newDateFormat = BookPlayer.newDateFormat;
			String format = null;
			try{
				format = newDateFormat.format( dateFormat.parse(expire_time) );
			}catch(Exception e){}
			if(format != null){
				return format;
			}else{
				return expire_time;
			}
		} else{
			return expire_time;
		}
	}

	/**
	 * Public so the row click listener set in onBindViewHolder can call it. The result depends on
	 * list state and item type: pending rows load another page, states 0 and 6 open or unlock a
	 * download, states 2 and 4 open a split or series of the current serial, and states 1, 3, 5
	 * and 7 toggle selection. Any state and item type pair not handled below does nothing.
	 */
	public void onListItemClick(View v, ListItem listItem, int position) {
		ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
		
		if(listItem instanceof PendingDTO) {
			// Pending rows ignore taps in states 1, 3 and 5; state 7 is not part of this test.
			if(bookShelfActivity.getListPageInfo().state == 1 || bookShelfActivity.getListPageInfo().state == 3 
					|| bookShelfActivity.getListPageInfo().state == 5) {
				return;
			}
			PendingDTO pendingDTO = (PendingDTO) listItem;
			// The placeholder id selects the load: Integer.MAX_VALUE calls loadPage(1), -1 calls
			// loadPage(-1), and any other id does nothing. Both loads then set the selection
			// position to 1.
			if(pendingDTO.getId() == 2147483647L) {
				bookListFragment.loadPage(1);
				bookListFragment.setSelectionPosition(1);
			} else if(pendingDTO.getId() == -1L) {
				bookListFragment.loadPage(-1);
				bookListFragment.setSelectionPosition(1);
			}
			
			return;
		}

		SeriesDTO seriesDTO;
		switch(bookShelfActivity.getListPageInfo().state) {
			case 0:
			case 6:
				if(listItem instanceof DownloadDTO) {
					downloadDTO = (DownloadDTO)listItem;
					
					// A single-entry series download is opened together with its series. If
					// locked, the unlock dialog gets mode 3 and both objects; a normal download
					// gets mode 2 and only the download.
					if(hasSeriesOne(downloadDTO)) {
						seriesDTO = mylibraryManager.findSeries(downloadDTO.getId(), null, 0, 0);
						
						if(bookListFragment.hasLockPassword(downloadDTO)) {
							bookListFragment.openDialogBookUnLock(3, downloadDTO, seriesDTO, null, null);
						} else {
							bookShelfActivity.onItemClick(downloadDTO, seriesDTO);
						}
					} else {
						if(bookListFragment.hasLockPassword(downloadDTO)) {
							bookListFragment.openDialogBookUnLock(2, downloadDTO, null, null, null);
						} else {
							bookShelfActivity.onItemClick(downloadDTO);
						}
					}
				}
				break;
			
			case 1:
			case 7:
				if(listItem instanceof DownloadDTO) {
					DownloadDTO dto = (DownloadDTO)listItem;
					// Each toggle flips the item's checked flag and reports +1 or -1 to the
					// fragment. notifyDataSetChanged then rebinds all rows, so drawCheckedImage
					// shows the new flag.
					if(dto.isChecked()) {
						dto.setChecked(false);
						bookListFragment.getSelectCount(-1);
					} else {
						dto.setChecked(true);
						bookListFragment.getSelectCount(1);
					}
					notifyDataSetChanged();
				}
				break;
			case 2:
				if(listItem instanceof SerialSplitDTO) {
					// In state 2 a split is opened together with the serial held in ListPageInfo;
					// state 4 does the same for a series.
					bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, (SerialSplitDTO)listItem);
				}
				break;
			case 3:
				if(listItem instanceof SerialSplitDTO) {
					SerialSplitDTO seDTO = (SerialSplitDTO)listItem;
					if(seDTO.isChecked()) {
						seDTO.setChecked(false);
						bookListFragment.getSelectCount(-1);
					} else {
						seDTO.setChecked(true);
						bookListFragment.getSelectCount(1);
					}
					notifyDataSetChanged();
				}
				break;
			case 4:
				if(listItem instanceof SeriesDTO) {
					bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, (SeriesDTO)listItem);
				}
				break;
			case 5:
				if(listItem instanceof SeriesDTO) {
					seriesDTO = (SeriesDTO)listItem;
					if(seriesDTO.isChecked()) {
						seriesDTO.setChecked(false);
						bookListFragment.getSelectCount(-1);
					} else {
						seriesDTO.setChecked(true);
						bookListFragment.getSelectCount(1);
					}
					notifyDataSetChanged();
				}
				break;
		}
	}
	
	/**
	 * The three overloads apply one rule to different item types. In states 1, 3, 5 and 7 the
	 * checkbox is visible and shows the on or off icon from the item's checked flag. In all other
	 * states it is GONE, so it takes no space.
	 */
	private void drawCheckedImage(ImageView checkBox, DownloadDTO downloadDTO) {
		int state = bookShelfActivity.getListPageInfo().state;
		if(state == 1 || state == 3
				|| state == 5 || state == 7) {
			if(downloadDTO.isChecked())
				checkBox.setImageResource(R.drawable.book_select_on_icon);
			else
				checkBox.setImageResource(R.drawable.book_select_off_icon);
			
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}
	
	private void drawCheckedImage(ImageView checkBox, SerialSplitDTO seDTO) {
		int state = bookShelfActivity.getListPageInfo().state;
		if(state == 1 || state == 3
				|| state == 5 || state == 7) {
			
			if(seDTO.isChecked())
				checkBox.setImageResource(R.drawable.book_select_on_icon);
			else
				checkBox.setImageResource(R.drawable.book_select_off_icon);
			
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}
	
	private void drawCheckedImage(ImageView checkBox, SeriesDTO seriesDTO) {
		int state = bookShelfActivity.getListPageInfo().state;
		if(state == 1 || state == 3
				|| state == 5 || state == 7) {
			
			if(seriesDTO.isChecked())
				checkBox.setImageResource(R.drawable.book_select_on_icon);
			else
				checkBox.setImageResource(R.drawable.book_select_off_icon);
			
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Service types 2 and 8 never show a download or expiry badge and make expireText visible
	 * instead. For other types, expiry wins over download state: an expired item shows the
	 * expiration icon even if it is not downloaded, an unexpired item that is not downloaded shows
	 * the download icon, and an item that is downloaded and unexpired hides both badge views.
	 */
	private void drawDownloadImage(ImageView downloadImage, ImageView download_back,TextView expireText ,DownloadDTO downloadDTO) {
		int service_type = downloadDTO.getService_type();
		if(service_type == 2 || service_type == 8) {
			downloadImage.setVisibility(View.INVISIBLE);
			download_back.setVisibility(View.INVISIBLE);
			expireText.setVisibility(View.VISIBLE);
		} else {
			
			if(downloadDTO.isExpire()) {
				downloadImage.setImageResource(R.drawable.book_expiration_icon);
				downloadImage.setVisibility(View.VISIBLE);
				download_back.setVisibility(View.VISIBLE);
			} else if(downloadDTO.isDownloaded() == false){
				downloadImage.setImageResource(R.drawable.book_download_icon);
				download_back.setVisibility(View.VISIBLE);
				downloadImage.setVisibility(View.VISIBLE);
			} else {
				downloadImage.setVisibility(View.INVISIBLE);
				download_back.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Same badge rule for serial splits, with no service-type exception and no expiry text.
	 */
	private void drawDownloadImage(ImageView downloadImage, ImageView download_back, SerialSplitDTO seDTO) {
		if(seDTO.isExpire()) {
			downloadImage.setImageResource(R.drawable.book_expiration_icon);
			downloadImage.setVisibility(View.VISIBLE);
			download_back.setVisibility(View.VISIBLE);
		} else if(seDTO.isDownloaded() == false){
			downloadImage.setImageResource(R.drawable.book_download_icon);
			downloadImage.setVisibility(View.VISIBLE);
			download_back.setVisibility(View.VISIBLE);
		} else {
			download_back.setVisibility(View.INVISIBLE);
			downloadImage.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void drawDownloadImage(ImageView downloadImage, ImageView download_back, SeriesDTO seriesDTO) {
		if(seriesDTO.isExpire()) {
			downloadImage.setImageResource(R.drawable.book_expiration_icon);
			downloadImage.setVisibility(View.VISIBLE);
			download_back.setVisibility(View.VISIBLE);
		} else if(seriesDTO.isDownloaded() == false){
			downloadImage.setImageResource(R.drawable.book_download_icon);
			downloadImage.setVisibility(View.VISIBLE);
			download_back.setVisibility(View.VISIBLE);
		} else {
			downloadImage.setVisibility(View.INVISIBLE);
			download_back.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The new-label ribbon shows only when the item has a download time and no last read time; in
	 * every other case it is INVISIBLE.
	 */
	private void drawRibbonImage(ImageView ribbonImage, DownloadDTO downloadDTO) {
		
		if(downloadDTO.getDownload_time() != null && downloadDTO.getLast_read_time() == null) {
			ribbonImage.setImageResource(R.drawable.label_new_icon);
			ribbonImage.setVisibility(View.VISIBLE);
		} else {
			ribbonImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void drawRibbonImage(ImageView ribbonImage, SerialSplitDTO seDTO) {
		if(seDTO.getDownload_time() != null && seDTO.getLast_read_time() == null) {
			ribbonImage.setImageResource(R.drawable.label_new_icon);
			ribbonImage.setVisibility(View.VISIBLE);
		} else {
			ribbonImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void drawRibbonImage(ImageView ribbonImage, SeriesDTO seriesDTO) {
		if(seriesDTO.getDownload_time() != null && seriesDTO.getLast_read_time() == null) {
			ribbonImage.setImageResource(R.drawable.label_new_icon);
			ribbonImage.setVisibility(View.VISIBLE);
		} else {
			ribbonImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The file type label uses the ribbon's test, inverted, so a row shows either the ribbon or a
	 * type label but never both. Otherwise FileFormat maps the file type to a code: 3, 5 and 7
	 * show the EPUB label, 8 and 15 the PDF label, 10 the MP3 label, 12 the image label, and any
	 * other code hides the view.
	 */
	private void drawDownloadIconImage(ImageView seriesImage, DownloadDTO downloadDTO) {
		if(downloadDTO.getDownload_time() != null && downloadDTO.getLast_read_time() == null) {
			seriesImage.setVisibility(View.INVISIBLE);
		} else {
			int fileFormat = FileFormat.getFileFormat(downloadDTO.getFile_type());

			switch (fileFormat) {
				case 3:
				case 5:
				case 7:
					seriesImage.setImageResource(R.drawable.label_epub_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 8:
				case 15:
					seriesImage.setImageResource(R.drawable.label_pdf_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 10:
					seriesImage.setImageResource(R.drawable.label_mp3_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 12:
					seriesImage.setImageResource(R.drawable.label_img_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				default:
					seriesImage.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}
	
	/**
	 * Series version of drawDownloadIconImage, with the same ribbon test and the same
	 * code-to-label mapping.
	 */
	private void drawSeriesIconImage(ImageView seriesImage, SeriesDTO seriesDTO) {
		if(seriesDTO.getDownload_time() != null && seriesDTO.getLast_read_time() == null) {
			seriesImage.setVisibility(View.INVISIBLE);
		} else {
			int fileFormat = FileFormat.getFileFormat(seriesDTO.getFile_type());

			switch (fileFormat) {
				case 3:
				case 5:
				case 7:
					seriesImage.setImageResource(R.drawable.label_epub_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 8:
				case 15:
					seriesImage.setImageResource(R.drawable.label_pdf_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 10:
					seriesImage.setImageResource(R.drawable.label_mp3_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 12:
					seriesImage.setImageResource(R.drawable.label_img_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				default:
					seriesImage.setVisibility(View.INVISIBLE);
					break;
			}
		}		
	}
	
	/**
	 * Serial split version of drawDownloadIconImage, with the same ribbon test and the same
	 * code-to-label mapping.
	 */
	private void drawSerialIconImage(ImageView seriesImage, SerialSplitDTO seDTO) {
		if(seDTO.getDownload_time() != null && seDTO.getLast_read_time() == null) {
			seriesImage.setVisibility(View.INVISIBLE);
		} else {
			int fileFormat = FileFormat.getFileFormat(seDTO.getFile_type());

			switch (fileFormat) {
				case 3:
				case 5:
				case 7:
					seriesImage.setImageResource(R.drawable.label_epub_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 8:
				case 15:
					seriesImage.setImageResource(R.drawable.label_pdf_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 10:
					seriesImage.setImageResource(R.drawable.label_mp3_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				case 12:
					seriesImage.setImageResource(R.drawable.label_img_icon);
					seriesImage.setVisibility(View.VISIBLE);
					break;
				default:
					seriesImage.setVisibility(View.INVISIBLE);
					break;
			}
		}		
	}
	
	/**
	 * Service type 4 gets a fixed bracketed label in front of its title. A null title leaves the
	 * first text view as the caller set it. The second line joins author and publisher with " | ",
	 * and string concatenation prints "null" for a missing value.
	 */
	private void drawNormalBookInfo(TextView mTextView, TextView mTextView2, DownloadDTO downloadDTO) {
		String title = downloadDTO.getTitle();
		
		if(title!=null && downloadDTO.getService_type()==4) {
			title = "[미리보기]"+title;
		}
		
		if(title!=null) mTextView.setText(title);
		
		mTextView2.setText(downloadDTO.getAuthor() + " | " + downloadDTO.getPublisher());
	}
	
	private void drawSerialBookInfo(TextView mTextView, TextView mTextView2, DownloadDTO downloadDTO) {
		if(downloadDTO.getTitle()!=null) mTextView.setText(downloadDTO.getTitle());		
		mTextView2.setText(downloadDTO.getAuthor() + " | " + downloadDTO.getPublisher());
	}
	
	private void drawSeriesBookInfo(TextView mTextView, TextView mTextView2, DownloadDTO downloadDTO) {
		if(downloadDTO.getTitle()!=null) mTextView.setText(downloadDTO.getTitle());		
		mTextView2.setText(downloadDTO.getAuthor() + " | " + downloadDTO.getPublisher());
	}
	
	/**
	 * Besides the usual title and byline, this shows the name of the library found by the item's
	 * user number. It only ever makes the view visible; hiding it again depends on
	 * onBindViewHolder resetting it to INVISIBLE on each bind.
	 */
	private void drawB2BBookInfo(TextView mTextView, TextView mTextView2, TextView libraryName, DownloadDTO downloadDTO) {
		if(downloadDTO.getTitle()!=null) mTextView.setText(downloadDTO.getTitle());		
		mTextView2.setText(downloadDTO.getAuthor() + " | " + downloadDTO.getPublisher());
		
		LibraryDTO libraryDTO = mylibraryManager.getLibrary(downloadDTO.getUser_num());
		String names = libraryDTO != null ? libraryDTO.getLibrary_name() : null;
		if(libraryDTO!=null && names!=null) {
			libraryName.setVisibility(View.VISIBLE);
			libraryName.setText(names);
		}
		
	}
	
	private void drawRentalFreeTicketBookInfo(TextView mTextView, TextView mTextView2, DownloadDTO downloadDTO) {
		if(downloadDTO.getTitle()!=null) mTextView.setText(downloadDTO.getTitle());		
		mTextView2.setText(downloadDTO.getAuthor() + " | " + downloadDTO.getPublisher());
	}
	
	/**
	 * A null split name clears the title, and a serial count of 0 or less clears the second line.
	 * A count of 12 shows 12 followed by a fixed suffix.
	 */
	private void drawSerialSplitInfo(TextView mTextView, TextView mTextView2, SerialSplitDTO seDTO) {
		if(seDTO.getName()!=null) {
			mTextView.setText(seDTO.getName());
		} else {
			mTextView.setText("");
		}
		
		if(seDTO.getSerialcount() > 0) {
			mTextView2.setText(seDTO.getSerialcount() + "화");		
		} else {
			mTextView2.setText("");
		}
	}
	
	/**
	 * A non-empty split name wins over the title. The type-4 label is added only to the title, so
	 * it never appears on a split name. File type "C" replaces the byline with a fixed label; it
	 * is the same file type that hides progress in drawAdapterSeries.
	 */
	private void drawSeriesInfo(TextView mTextView, TextView mTextView2, SeriesDTO seriesDTO) {
		String title = seriesDTO.getTitle();
		String split_name = seriesDTO.getSplit_name();
		
		if(title!=null && seriesDTO.getService_type()==4) {
			title = "[미리보기]"+title;
		}
		
		if(split_name!=null && !"".equals(split_name)) {
			mTextView.setText(split_name);
		} else if(title!=null) {
			mTextView.setText(title);
		}
		
		if(!"C".equals(seriesDTO.getFile_type())) {
			mTextView2.setText(seriesDTO.getAuthor() + " | " + seriesDTO.getPublisher());
		} else {
			mTextView2.setText("이미지팩(부가콘텐츠)");
		}
	}
	
	/**
	 * Both next-info helpers show the total serial count between a fixed prefix and a suffix. This
	 * one serves serial downloads (type 2); drawSeriesNextInfo serves types 8, 9 and 11 with a
	 * different suffix.
	 */
	private void drawSerialNextInfo(LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO downloadDTO) {
		serialNextInfoLayout.setVisibility(View.VISIBLE);		
		nextInfoText.setText("총 " + String.valueOf(downloadDTO.getTotalSerialCount()) + "화");
	}
	
	private void drawSeriesNextInfo(LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO downloadDTO) {
		serialNextInfoLayout.setVisibility(View.VISIBLE);		
		nextInfoText.setText("총 " + String.valueOf(downloadDTO.getTotalSerialCount()) + "권");
	}
	
	/**
	 * Chooses what to show by service type. Progress strings are parsed as floats and truncated,
	 * so "42.7" sets the bar to 42 and the text to "42%". A null string counts as 0, and a
	 * non-numeric string makes parseFloat throw. Types 1, 4 and 5 and the default show progress
	 * only; 3 and 11 show the expiry line only when findLend finds a lend for the id; 6, 7 and 10
	 * add rental or expiry text; 2, 8 and 9 replace progress with the total count.
	 */
	private void drawReadingProgressInfo(ProgressBar progressBar, TextView downProgress, TextView mTextView3, LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO downloadDTO) {
		float read_progress;
		switch (downloadDTO.getService_type()) {
			case 1:
			case 4:
			case 5:
				read_progress = downloadDTO.getRead_progress() != null ? Float.parseFloat(downloadDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)read_progress);
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setText(String.valueOf((int)read_progress)+"%");
				downProgress.setVisibility(View.VISIBLE);
				mTextView3.setVisibility(View.INVISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				break;
			case 2:
				progressBar.setVisibility(View.GONE);
				downProgress.setVisibility(View.GONE);
				mTextView3.setVisibility(View.INVISIBLE);
				drawSerialNextInfo(serialNextInfoLayout, nextInfoText, downloadDTO);
				break;
			case 3:
				LendDTO lendDTO = mylibraryManager.findLend(downloadDTO.getId());
				serialNextInfoLayout.setVisibility(View.GONE);
				if(lendDTO != null) {
					read_progress = downloadDTO.getRead_progress() != null ? Float.parseFloat(downloadDTO.getRead_progress()) : 0;
					progressBar.setProgress((int)read_progress);
					progressBar.setVisibility(View.VISIBLE);
					downProgress.setText(String.valueOf((int)read_progress)+"%");
					downProgress.setVisibility(View.VISIBLE);
					// A rental term of 0 means only the expire date can produce text; if there is
					// no expire date, the line is empty.
					mTextView3.setText(setExpireText(0,downloadDTO.getExpire_date()));
					mTextView3.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
					downProgress.setVisibility(View.GONE);
					mTextView3.setVisibility(View.INVISIBLE);
				}
				break;
			case 6:
			case 7:
			case 10:
				read_progress = downloadDTO.getRead_progress() != null ? Float.parseFloat(downloadDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)read_progress);
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setText(String.valueOf((int)read_progress)+"%");
				downProgress.setVisibility(View.VISIBLE);
				mTextView3.setText(setExpireText(downloadDTO.getOrder_rental_term(),downloadDTO.getExpire_date()));
				mTextView3.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				break;
			case 8:
			case 9:
				progressBar.setVisibility(View.GONE);
				downProgress.setVisibility(View.GONE);
				mTextView3.setVisibility(View.INVISIBLE);
				drawSeriesNextInfo(serialNextInfoLayout, nextInfoText, downloadDTO);
				break;
			case 11:
				progressBar.setVisibility(View.GONE);
				downProgress.setVisibility(View.GONE);
				LendDTO lendDTO1 = mylibraryManager.findLend(downloadDTO.getId());
				// Type 11 hides progress but shows the series count and, when a lend exists, the
				// expiry line. The next-info layout is made visible here and again inside
				// drawSeriesNextInfo.
				serialNextInfoLayout.setVisibility(View.VISIBLE);
				if(lendDTO1 != null) {
					mTextView3.setText(setExpireText(0,downloadDTO.getExpire_date()));
					mTextView3.setVisibility(View.VISIBLE);
				} else {
					mTextView3.setVisibility(View.INVISIBLE);
				}
				drawSeriesNextInfo(serialNextInfoLayout, nextInfoText, downloadDTO);
				break;
			default:
				read_progress = downloadDTO.getRead_progress()!=null ? Float.parseFloat(downloadDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)read_progress);
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setText(String.valueOf((int)read_progress)+"%");
				downProgress.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				// The default case sets the third text view to GONE rather than INVISIBLE, so its
				// space collapses for these types.
				mTextView3.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Split rows always show progress, and the next-info block is always GONE. Types 6, 7 and 10
	 * add the rental or expiry text; all other types keep it INVISIBLE.
	 */
	private void drawReadingProgressInfo(ProgressBar progressBar, TextView downProgress, TextView mTextView3, LinearLayout serialNextInfoLayout, SerialSplitDTO seDTO) {
		float read_progress;
		switch (seDTO.getService_type()) {
			case 6:
			case 7:
			case 10:
				read_progress = seDTO.getRead_progress()!=null ? Float.parseFloat(seDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)read_progress);
				downProgress.setText(String.valueOf((int)read_progress)+"%");
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				mTextView3.setText(setExpireText(seDTO.getOrder_rental_term(),seDTO.getExpire_date()));
				mTextView3.setVisibility(View.VISIBLE);
				break;

			default:
				read_progress = seDTO.getRead_progress()!=null ? Float.parseFloat(seDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)read_progress);
				downProgress.setText(String.valueOf((int)read_progress)+"%");
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				mTextView3.setVisibility(View.INVISIBLE);
				break;
		}
	}
	
	/**
	 * Series rows by type: 1, 4 and 5 show progress only. Type 3 shows progress plus the expiry of
	 * a lend found by download id and series id. Types 6, 7 and 10 show progress with rental or
	 * expiry text. Any other type hides progress, percentage, next info and expiry.
	 */
	private void drawReadingProgressInfo(ProgressBar progressBar, TextView downProgress, TextView mTextView3, LinearLayout serialNextInfoLayout, SeriesDTO seriesDTO) {
		float percentage;
		switch (seriesDTO.getService_type()) {
			case 1:
			case 4:
			case 5:
				percentage = seriesDTO.getRead_progress()!=null ? Float.parseFloat(seriesDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)percentage);
				downProgress.setText(String.valueOf((int)percentage)+"%");
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				mTextView3.setVisibility(View.INVISIBLE);
				
				break;
			case 3:
				percentage = seriesDTO.getRead_progress()!=null ? Float.parseFloat(seriesDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)percentage);
				downProgress.setText(String.valueOf((int)percentage)+"%");
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				
				LendDTO lendDTO = mylibraryManager.findLendPackage(seriesDTO.getDownload_id(), seriesDTO.getId());
				
				if(lendDTO!=null) {
					// Uses the lend's own expire time, not the series' expire date.
					mTextView3.setText(setExpireText(0, lendDTO.getExpire_time()));
					mTextView3.setVisibility(View.VISIBLE);
				} else {
					mTextView3.setVisibility(View.INVISIBLE);
				}
				
				break;
			case 6:
			case 7:
			case 10:
				percentage = seriesDTO.getRead_progress()!=null ? Float.parseFloat(seriesDTO.getRead_progress()) : 0;
				progressBar.setProgress((int)percentage);
				downProgress.setText(String.valueOf((int)percentage)+"%");
				progressBar.setVisibility(View.VISIBLE);
				downProgress.setVisibility(View.VISIBLE);
				serialNextInfoLayout.setVisibility(View.GONE);
				mTextView3.setText(setExpireText(seriesDTO.getOrder_rental_term(),seriesDTO.getExpire_date()));
				mTextView3.setVisibility(View.VISIBLE);
				break;
				
			default:
				progressBar.setVisibility(View.GONE);
				downProgress.setVisibility(View.GONE);
				serialNextInfoLayout.setVisibility(View.GONE);
				mTextView3.setVisibility(View.INVISIBLE);
				break;
		}
	}
	
	/**
	 * A non-empty expire_date takes precedence and yields the formatted date plus the expire
	 * string resource. Otherwise a non-zero rental term is placed into the order_term_rental
	 * resource, and with neither the result is "". For example, term 30 with a null date gives the
	 * rental text containing "30", while term 30 with a date gives only the date text.
	 */
	private String setExpireText(int order_rental_term, String expire_date) {
		String text = "";
		if(expire_date != null && !"".equals(expire_date)){
			text = expireTimeFormatter(expire_date) + " " + bookShelfActivity.getString(R.string.expire);
    	} else if(order_rental_term != 0){
    		text = bookShelfActivity.getString(R.string.order_term_rental, Integer.toString(order_rental_term));
    	}
		
		return text;
	}

	/**
	 * Looks up the row views once, at creation, so binding can reach them without repeated
	 * findViewById calls. expireText and mTextView3 are both taken from row_text3, so they refer
	 * to the same view.
	 */
	public class BookListViewHolder extends RecyclerView.ViewHolder {
    	private TextView mTextView;
		private TextView mTextView2;
		private TextView mTextView3;
		private ImageView imageView;
		private ImageView checkBox;
		private ProgressBar progressBar;
		private TextView downProgressText;
		private ImageView downloadIcon;
		private ImageView downloadBack;
		private TextView expireText;
		private ImageView listImgRibbonIcon;
		private ImageView listFileTypeIcon;
		private LinearLayout serialNextInfoLayout;
		private RelativeLayout progressBarLayout;
		private TextView nextInfoText;
		private RelativeLayout bookListLayout;
		private RelativeLayout bookListLayoutPendding;
		private TextView bookListLayoutPenddingText;
		private TextView libraryName;
		private RelativeLayout readBookImg;

		public BookListViewHolder(View v) {
			super(v);
			mTextView = (TextView) v.findViewById(R.id.row_text);
			mTextView2 = (TextView) v.findViewById(R.id.row_text2);
			mTextView3 = (TextView) v.findViewById(R.id.row_text3);
			imageView = (ImageView) v.findViewById(R.id.list_img);
			checkBox = (ImageView) v.findViewById(R.id.list_check_icon);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			downProgressText = (TextView) v.findViewById(R.id.down_progress_text);
			downloadIcon = (ImageView) v.findViewById(R.id.list_img_down_icon);
			downloadBack = (ImageView) v.findViewById(R.id.down_back_color);
			expireText = (TextView) v.findViewById(R.id.row_text3);
			listImgRibbonIcon =  (ImageView) v.findViewById(R.id.list_img_ribbon_icon);
			listFileTypeIcon =  (ImageView) v.findViewById(R.id.list_file_type_icon);
			serialNextInfoLayout =(LinearLayout) v.findViewById(R.id.serial_next_layout);
			progressBarLayout = (RelativeLayout) v.findViewById(R.id.progress_bar_layout);
			nextInfoText = (TextView) v.findViewById(R.id.serial_count_text);
			bookListLayout = (RelativeLayout) v.findViewById(R.id.book_list_layout);
			bookListLayoutPendding = (RelativeLayout) v.findViewById(R.id.book_list_layout_pendding);
			bookListLayoutPenddingText = (TextView) v.findViewById(R.id.book_list_layout_pendding_text);
			libraryName = (TextView) v.findViewById(R.id.row_text4);
			readBookImg = (RelativeLayout) v.findViewById(R.id.read_book_img);
		}
	}
}
