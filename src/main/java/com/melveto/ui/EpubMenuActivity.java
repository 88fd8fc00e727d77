/*
 * Runs the menu layer shown over the book that BookPlayer currently holds as its shared
 * EpubDocument: page seeking, jumps to the start or to the previous or next book, bookmarking,
 * search, the contents, scrap and review screens, the rotation lock, and read-aloud controls. The
 * state field picks the layout, and menuLayout applies it each time state changes. Most actions
 * finish the activity, either with a result code for the activity that opened it or after starting
 * another screen. Page counting reports back through setIndicator. The speaker-pack download runs
 * on a worker thread and sends every UI change through postHandler.
 */
package com.melveto.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.EpubTocItem;
import com.melveto.epubreader.SentenceText;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSException;
import com.melveto.tts.TTSPlayer;
import com.melveto.util.CallbackIndicator;
import com.melveto.util.Downloader;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements CallbackIndicator so the EpubDocument can call setIndicator while it counts pages;
 * TtsSpeakerDownload uses the same interface for download progress.
 */
public final class EpubMenuActivity extends AppCompatActivity implements CallbackIndicator {
	/**
	 * Values for state. TTS_SPEAKER and TTS_SPEED are sub-panels opened from TTS; speakerMenu and
	 * speedMenu move between them and TTS.
	 */
	public static final int NORMAL = 0;
	public static final int TTS = 1;
	public static final int TTS_SPEAKER = 2;
	public static final int TTS_SPEED = 3;
	
	/**
	 * Set from the player in checkTTSState, then changed by the listen button and the speaker and
	 * speed menus; menuLayout reads it to decide what is shown.
	 */
	private int state = NORMAL;
	
	private EpubDocument epubDocument;
	private Preference pref;
	private Handler postHandler;
	
	private DownloadDTO book;
	private SeriesDTO series;
	private SerialSplitDTO serial;
	private Bundle searchBundle;
	/**
	 * Both flags default to false when the intent lacks them, which leaves the matching book
	 * buttons disabled.
	 */
	private boolean enableViewPrev;
	private boolean enableViewNext;
	
	private EpubMenuFragment menuFragment;
	private TTSMenuFragment ttsFragment;
	private ImageButton rotateBtn;
	private Button speakerDownloadBtn;
	private Button listenBtn;
	private RelativeLayout moveMenuLayout;
	private TextView progressRatio;
	private TextView tocPage;
	private TextView tocText;
	private ArrayList<EpubTocItem> toc;
	private SeekBar progressBar;
	private Button richardBtn;
	
	/**
	 * The user's rotation preference, read in onCreate and flipped by rotate(); it is applied
	 * whenever read-aloud is not holding the orientation fixed.
	 */
	private boolean rotate;
	private int orientation;
	
	private TTSPlayer ttsPlayer;
	
	private AlertDialog downDialog;
	
	/**
	 * Set true when a download starts and false by the dialog's cancel button; TtsSpeakerDownload
	 * returns it to the Downloader on every progress report.
	 */
	private boolean isContinueDownloadTtsSpeaker;
	/**
	 * True only while the user drags the seek bar, so the setProgress call in drawProgressBar does
	 * not rewrite the labels or show the contents popup.
	 */
	private boolean isChangedProgress;
	
	private LinearLayout navi_top;
	private LinearLayout ttsSpeakerLayout;
	private LinearLayout ttsSpeedLayout;
	private ImageView minjunChecked;
	private ImageView heajinChecked;
	private ImageView richardChecked;
	
	private View background;
	private View tocLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme has to be chosen before setContentView, or the styled attributes read later
		// would resolve against the default theme.
		pref = BookPlayer.getInstance().getPreference();
		
		postHandler = new Handler();
		
		// Only values 2 to 8 switch theme; any other value keeps the activity's declared theme.
		switch (pref.getViewerTheme()) {
			case 2:
				setTheme(R.style.AppTheme_Viewer2);
				break;
			case 3:
				setTheme(R.style.AppTheme_Viewer3);
				break;
			case 4:
				setTheme(R.style.AppTheme_Viewer4);
				break;
			case 5:
				setTheme(R.style.AppTheme_Viewer5);
				break;
			case 6:
				setTheme(R.style.AppTheme_Viewer6);
				break;
			case 7:
				setTheme(R.style.AppTheme_Viewer7);
				break;
			case 8:
				setTheme(R.style.AppTheme_Viewer8);
				break;
		}
		
		setContentView(R.layout.activity_epub_menu);
		
		rotate = pref.isEnableRotate();
		
		// The menu can do nothing without an open document, so it closes at once and skips all
		// view setup.
		epubDocument = BookPlayer.getInstance().getEpubDocument();
		if (epubDocument == null) {
			finish();
			return;
		}
		
		// book may be null, and several checks depend on that: checkMoveMenuVisible hides the move
		// menu, and the bookmark upload receives null.
		if (getIntent() != null) {
			book = getIntent().getParcelableExtra("book");
			series = getIntent().getParcelableExtra("series");
			serial = getIntent().getParcelableExtra("serial");
			searchBundle = getIntent().getBundleExtra("search");
			
			enableViewPrev = getIntent().getBooleanExtra("enableViewPrev", false);
			enableViewNext = getIntent().getBooleanExtra("enableViewNext", false);
		}
		
		ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
		// Registers this activity with the shared player; onDestroy clears the registration again.
		ttsPlayer.setNaviUI(this);
				
		toc = getToc();
		
		orientation = BookPlayer.getOrientation(this);
		
		navi_top = (LinearLayout) findViewById(R.id.navi_top);
		
		((TextView) findViewById(R.id.bookTitle)).setText(getBookTitle());
		
		// Each exit path finishes with its own result code (1 back, 5 after bookmarking, 0 on the
		// centre area, 16 and 17 for the book buttons, 11 and 12 for viewer and settings), and the
		// opener tells them apart by these codes.
		findViewById(R.id.backBtn).setOnClickListener(v -> {
				setResult(1);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			});
		
		// The bookmark is stored before finishing, so the opener receives result 5 after the write
		// is done.
		findViewById(R.id.bookmarkBtn).setOnClickListener(v -> {
				addBookmark();
				setResult(5);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			});
		
		findViewById(R.id.searchBtn).setOnClickListener(v -> searchMenu());
		
		// Returning false leaves the touch unconsumed; the menu still finishes on the first touch
		// event in the centre area.
		findViewById(R.id.naviCenter).setOnTouchListener((v, event) -> {
				setResult(0);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
                return false;
			});
		
		findViewById(R.id.naviCenter1).setOnTouchListener((v, event) -> {
				setResult(0);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
                return false;
			});
		
		// Registers this activity as the page-count callback before the progress bar is drawn, so
		// progress arriving later reaches setIndicator.
		setCalcPageCallback();
		
		// 처음으로 가기
		Button prevBtn = (Button) findViewById(R.id.move_start);
		// The start button keeps its disabled look and no listener unless the document reports
		// earlier content; when pressed it loads total page 0 and reopens the viewer.
		if (epubDocument.isMorePrev()) {
			prevBtn.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_start_on), 0, 0, 0);
			prevBtn.setTextColor(getStyledColor(android.R.attr.textColor));
			prevBtn.setEnabled(true);
			prevBtn.setOnClickListener(v -> {
					epubDocument.loadTotalPage(0);
					
					Intent intent = new Intent(this, Epub30ViewerActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, R.anim.push_right_out);
				});
		}		

		// 이전 도서로 가기
		Button prevBookBtn = (Button) findViewById(R.id.move_prev_book);
		// The previous and next book buttons only return a result code; loading the other book is
		// left to the opener.
		if (enableViewPrev) {
			prevBookBtn.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_prev_book_on), 0, 0, 0);
			prevBookBtn.setTextColor(getStyledColor(android.R.attr.textColor));
			prevBookBtn.setEnabled(true);
			prevBookBtn.setOnClickListener(v -> {
					setResult(16);
					finish();
				});
		}
		
		// 다음 도서로 가기
		Button nextBookBtn = (Button) findViewById(R.id.move_next_book);
		if (enableViewNext) {
			nextBookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, getStyledDrawableId(R.attr.navi_move_next_book_on), 0);
			nextBookBtn.setTextColor(getStyledColor(android.R.attr.textColor));
			nextBookBtn.setEnabled(true);
			nextBookBtn.setOnClickListener(v -> {
					setResult(17);
					finish();
				});
		}
		
		// 이전/이후권 이동 레이아웃
		moveMenuLayout = (RelativeLayout) findViewById(R.id.move_menu_layout);
		// For a serial episode the same two buttons get serial-specific labels; the layout is
		// shown only when the book's service type allows it.
		if (checkMoveMenuVisible()) {
			if (serial != null) {
		    	prevBookBtn.setText(getString(R.string.serial_prev));
		    	nextBookBtn.setText(getString(R.string.serial_next));
		    }

			moveMenuLayout.setVisibility(View.VISIBLE);
		}
		
		// '읽기'<->'듣기'
		listenBtn = (Button) findViewById(R.id.listenBtn);
		// Any state other than NORMAL counts as listening, so pressing the button inside the
		// speaker or speed panel also stops reading aloud.
		listenBtn.setOnClickListener(v -> {
				if (state != NORMAL) {
					listenBtn.setText(getString(R.string.listen));
					normalMenu();
				} else {
					listenBtn.setText(getString(R.string.reading));
					ttsMenu();
				}
			});
		
		progressRatio = (TextView) findViewById(R.id.progressRatio);
		
		progressBar = (SeekBar) findViewById(R.id.progressBar);
		setProgressBar();
		
		// The seek bar's progress counts displayed pages; in two-page view one step covers a
		// spread of two pages.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			    if (state == TTS) {
	                return;
	            }

				// Dropping the thumb converts progress to a 1-based page, clamps it to the page
				// count and hands it to the document as a 0-based index.
				int totalPage = getTotalPageCount();
                int page;
				
                if (epubDocument != null && epubDocument.isTwoPageView()) {
                	// Two-page example: with 200 pages and progress 37, page becomes 74, so
                	// loadTotalPage(73) is called before the viewer reopens.
                	page = Math.max(1, Math.min(totalPage, seekBar.getProgress() * 2));
                } else {
                	page = Math.max(1, Math.min(totalPage, seekBar.getProgress()));
                }
                
                setLoadPage(page - 1);
                
				Intent intent = new Intent(EpubMenuActivity.this, Epub30ViewerActivity.class);
				if (state == TTS) {
                	ttsPlayer.stop(true);
                }
				startActivity(intent);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
				
				isChangedProgress = false;
            }

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (state == TTS) {
				    Toast.makeText(EpubMenuActivity.this, getString(R.string.dont_move_while_listening), Toast.LENGTH_LONG).show();
					return;
				}
				
				// With no contents, the chapter line is hidden and the page label is centred in
				// its place.
				if (toc == null || toc.size() == 0) {
					tocText.setVisibility(View.GONE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tocPage.getLayoutParams();
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				}
				
				isChangedProgress = true;
            }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic changes to the seek bar end here, because the flag is only set in
				// onStartTrackingTouch.
				if (!isChangedProgress) {
					return;
				}
				
				int totalPage = getTotalPageCount();
				
				// pageNum is clamped against the raw page count, while the displayed total is
				// converted to spreads in two-page view. Example: progress 37 of 100 spreads shows
				// 37/100 with the amended percentage.
				final int pageNum = Math.max(1, Math.min(totalPage, progress));
				
				if (epubDocument != null && epubDocument.isTwoPageView()) {
					totalPage = epubDocument.calcPageNumToTwoPageView(totalPage);
				}
				
				String ratio = "" + pageNum + "/" + totalPage;
				ratio += "(" + (int) BookPlayer.amendBookPercentage(pageNum, totalPage) + "%)";
				
				progressRatio.setText(ratio);
				
				String page = pageNum + "/" + totalPage;
				tocPage.setText(page);
				
				// Passes a 0-based position; showNavLabel converts it to a page index itself when
				// two-page view is on.
				showNavLabel(pageNum - 1);
				
				tocLayout.setVisibility(View.VISIBLE);
            }
			
		});
		
		rotateBtn = (ImageButton) findViewById(R.id.rotateBtn);	
		// The icon shows the saved preference; rotate() switches it later.
		if(rotate){
			rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
		}else{
			rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
		}
		rotateBtn.setOnClickListener(v -> rotate());
		
		ttsSpeakerLayout = (LinearLayout) findViewById(R.id.ttsSpeakerLayout);

		// The buttons pass (language, speaker) pairs: (0, 1) and (0, 10) here, and (1, 1) after
		// the confirm dialog below.
		findViewById(R.id.minjunBtn).setOnClickListener(v -> changeSpeaker(0, 1));

		findViewById(R.id.heajinBtn).setOnClickListener(v -> changeSpeaker(0, 10));
		
		minjunChecked = (ImageView) findViewById(R.id.minjunCheckd);
		heajinChecked = (ImageView) findViewById(R.id.heajinChecked);
		richardChecked = (ImageView) findViewById(R.id.richardChecked);
		
		richardBtn = (Button) findViewById(R.id.richardBtn);
		// This speaker is selected only after the user confirms the message shown first.
		richardBtn.setOnClickListener(v -> {
				SafeAlertDialog dialog = new SafeAlertDialog(EpubMenuActivity.this);
				
				dialog.setMessage(getString(R.string.american_speak_only_english));
				
				dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, which) -> changeSpeaker(1, 1));
				
				dialog.show();
			});
		
		speakerDownloadBtn = (Button) findViewById(R.id.speakerDownloadBtn);
		speakerDownloadBtn.setOnClickListener(v -> downloadSpeaker());
		
		ttsSpeedLayout = (LinearLayout) findViewById(R.id.ttsSpeedLayout);
		
		// Each press changes speed by 20 units; changeSpeed clamps the result.
		findViewById(R.id.upBtn).setOnClickListener(v -> changeSpeed(20));
		findViewById(R.id.downBtn).setOnClickListener(v -> changeSpeed(-20));
		
		background = findViewById(R.id.background);
		tocLayout = findViewById(R.id.tocLayout);
		tocPage = (TextView) findViewById(R.id.tocPage);
		tocText = (TextView) findViewById(R.id.tocText);
		
		// Both fragments are created once; initFragment swaps between them as state changes.
		menuFragment = new EpubMenuFragment();
		ttsFragment = new TTSMenuFragment();
		
		// Must run before menuLayout: it sets state from the player and fixes or frees the
		// orientation, and menuLayout then builds the matching layout.
		checkTTSState();
		menuLayout();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaches this activity from the shared player registered in onCreate.
		if (ttsPlayer != null) {
			ttsPlayer.setNaviUI(null);
		}
	}
	
	private ArrayList<EpubTocItem> getToc() {
		return epubDocument.getToc();
	}
	
	private String getBookTitle() {
		if (serial != null) {
			// A serial title is the book title, then the episode count, then the Korean episode
			// suffix; otherwise the document's own title is used.
			return book.getTitle() + " " + serial.getSerialcount() + "화";
		}
		
		return epubDocument.getTitle();
	}
	
	private void setCalcPageCallback() {
		if (epubDocument != null) {
			epubDocument.setCalcPageCallback(this);
		}
	}
	
	/**
	 * The bar stays invisible until every page has been counted; setIndicator shows it later when
	 * counting finishes.
	 */
	private void setProgressBar() {
		if (epubDocument != null && epubDocument.isCalcAllPage()) {
			drawProgressBar();
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private int getTotalPageCount() {
		return epubDocument.getTotalPageCount();
	}
	
	private void setLoadPage(int page) {
		epubDocument.loadTotalPage(page);
	}
	
	/**
	 * A configuration change closes the menu rather than rebuilding it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		finish();
	}

	/**
	 * While the player is speaking, rotation is forced off and the saved fixed orientation is
	 * used; otherwise the user's rotate preference applies.
	 */
	public void checkTTSState() {
		if (ttsPlayer != null && ttsPlayer.isPlaying()) {
			state = EpubMenuActivity.TTS;

			BookPlayer.initOrientation(this, false, pref.getFixedOrientation());

			listenBtn.setText(getString(R.string.reading));
		} else {
			state = EpubMenuActivity.NORMAL;

			BookPlayer.initOrientation(this, rotate, pref.getFixedOrientation());

			listenBtn.setText(getString(R.string.listen));
		}
	}
	
	/**
	 * Closes the opened book first, then shows the full stack trace in a dialog that cannot be
	 * cancelled; confirming finishes the activity.
	 */
	private void errorStop(final Throwable t) {
		BookPlayer.getInstance().closeOpenedBook();
		
		// The trace is captured on the calling thread, and the dialog is posted to postHandler so
		// it is built on the thread that created the handler.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
		t.printStackTrace(new PrintStream(bout));
		
		postHandler.post(new Runnable() {
			public void run() {
				final SafeAlertDialog dialog = new SafeAlertDialog(EpubMenuActivity.this);
				
				dialog.setTitle(getString(R.string.app_error_raise));
				
				try {
					dialog.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				
				dialog.setCancelable(false);
				
				dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> finish());
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Shows only the message in a dialog that cannot be cancelled; confirming also finishes the
	 * activity.
	 */
	private void errorAndContinue(final String msg) {
		postHandler.post(new Runnable() {
			public void run() {
				final SafeAlertDialog dialog = new SafeAlertDialog(EpubMenuActivity.this);
				
				dialog.setTitle(R.string.app_error_raise);
				
				dialog.setMessage(msg);
				
				dialog.setCancelable(false);
				
				dialog.setPositiveButton(com.radaee.viewlib.R.string.confirm, (dialogInterface, i) -> finish());
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Reads one attribute from the current viewer theme; -1 comes back when the theme does not
	 * define it.
	 */
	private int getStyledDrawableId(int attr) {
		int[] attrs = { attr };
		TypedArray a = getTheme().obtainStyledAttributes(attrs);
		int resId = a.getResourceId(0, -1);
		a.recycle();
		
		return resId;
	}
	
	private int getStyledColor(int attr) {
		int[] attrs = { attr };
		TypedArray a = getTheme().obtainStyledAttributes(attrs);
		// A color attribute missing from the theme yields -1, which as ARGB is opaque white.
		int styledColor = a.getColor(0, -1);
		a.recycle();
		
		return styledColor;
	}
	
	/**
	 * Builds a bookmark keyed by book, split, file type, object position and content name, and
	 * stores and uploads it only when no matching bookmark exists, so repeated presses add
	 * nothing.
	 */
	private void addBookmark() {
		MyLibraryManager myLibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		
		String content = "";
		// In two-page view the right page's content is used when there is one; getRightPage
		// returns -1 when only the left page is shown.
		if (epubDocument.isTwoPageView()) {
			if (epubDocument.getRightPage() != -1) {
				content = epubDocument.getRightContentName();
			} else {
				content = epubDocument.getLeftContentName();
			}
		} else {
			content = epubDocument.getContentName();
		}
		
		String bookNum = epubDocument.getBookNum();
		String splitNum = epubDocument.getSplitNum();
		String fileType = epubDocument.getFileType();
		
		ReadInfoDTO readInfo = new ReadInfoDTO();
		readInfo.setBook_num(bookNum);
		readInfo.setSplit_num(splitNum);
		readInfo.setFile_type(fileType);
		readInfo.setMark_position(epubDocument.getObjectIndex());
		readInfo.setMark_position_end(epubDocument.getObjectCount());
		// PDF bookmarks store an empty content name, so they match on position alone.
		if (FileFormat.isPdf(fileType)) {
            readInfo.setContent("");
        } else {
            readInfo.setContent(content);
        }

		ReadInfoDTO exist = myLibraryManager.selectBookmark(readInfo);
		if (exist == null) {
			String markString = epubDocument.getMarkString();
			String markTime = BookPlayer.dateString(new Date());
			String markProgress = findBookmarkProgress();
		
			readInfo.setMark_string(markString);
			readInfo.setMark_time(markTime);
			readInfo.setMark_progress(markProgress);
			readInfo.setUploaded(false);
		
			myLibraryManager.addBookmark(readInfo);
		
			// Uploads the stored row by the id it received when added.
			BookPlayer.uploadReadInfo(book, readInfo.getId());
		}
	}
	
	/**
	 * Returns the amended percentage for the shown page; the 0-based page index is made 1-based
	 * before dividing.
	 */
	private String findBookmarkProgress() {
		int totalPage = epubDocument.getTotalPageCount();
        int pageNum;
        
        if (epubDocument.isTwoPageView()) {
            if (epubDocument.getRightPage() != -1) {
                pageNum = epubDocument.getTotalRightPageNum();
            } else {
                pageNum = epubDocument.getTotalLeftPageNum();
            }
        } else {
            pageNum = epubDocument.getTotalPageNum();
        }
        
        // Example: index 49 of 200 pages becomes page 50, and BookPlayer.amendBookPercentage(50,
        // 200) gives the percentage.
        pageNum++;
        
        return String.valueOf(BookPlayer.amendBookPercentage(pageNum, totalPage));
	}
	
	/**
	 * Passes the earlier search bundle on so the search screen can restore it; this menu closes
	 * with result 0.
	 */
	private void searchMenu() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("book_num", epubDocument.getBookNum());
		intent.putExtra("split_num", epubDocument.getSplitNum());
		intent.putExtra("file_type", epubDocument.getFileType());
		intent.putExtra("search", searchBundle);
		
		setResult(0);
		
		startActivity(intent);
		finish();
	}
	
	// 서비스 유형에 따라 이전/다음 이동 메뉴 표시 여부를 정한다
	private boolean checkMoveMenuVisible() {
		
		boolean ret = true;
		
		if (book == null) {
			ret = false;
		} else {
			// No book, or service type 3, 4 or 11, hides the previous and next move menu.
			if ( book.getService_type() == 3 || book.getService_type() == 11 || book.getService_type() == 4) {
		        ret = false;
		    }
		}
		
		return ret;
	}
	
	/**
	 * Called by the document while it counts pages; the UI work is posted because the caller's
	 * thread is not guaranteed to be the UI thread.
	 */
	public boolean setIndicator(long max, long cur) {
		final long total = epubDocument.getTotalPageCount();
		
		// total is read when the callback is made, so the "calculating" text shows the count
		// reached at that moment.
		postHandler.post(new Runnable() {
			public void run() {
				if (epubDocument != null && epubDocument.isCalcAllPage()) {
					drawProgressBar();
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressRatio.setText(String.format(getString(R.string.calculating_page), total));
				}
			}
		});
		
		// Always returns false, whatever the progress.
		return false;
	}
	
	/**
	 * Sets the ratio text and the seek bar from the current position; in two-page view both values
	 * count spreads.
	 */
	private void drawProgressBar() {
		int totalPageCount = epubDocument.getTotalPageCount();
		int pageNum = 0;
		
		if (epubDocument.isTwoPageView()) {
			totalPageCount = epubDocument.calcPageNumToTwoPageView(totalPageCount);
			// Two-page example: left page index 6 gives (6 + 1) / 2 = 3, so after the increment
			// below spread 4 is shown.
			pageNum = (epubDocument.getTotalLeftPageNum() + 1) / 2;
		} else {
			pageNum = epubDocument.getTotalPageNum();
		}
		
		pageNum++;
		
		// Keeps the shown page in 1..total even if the index is past the last page or the total is
		// still 0.
		pageNum = Math.max(1, Math.min(totalPageCount, pageNum));
		
		String ratio = "" + pageNum + "/" + totalPageCount;
		ratio += "(" + (int) BookPlayer.amendBookPercentage(pageNum, totalPageCount) + "%)";

		progressRatio.setText(ratio);
		
		// setMax runs before setProgress so the progress is not clamped to an earlier, smaller
		// maximum.
		progressBar.setMax(totalPageCount);
		progressBar.setProgress(pageNum);
	}
	
	/**
	 * Rotation can only change when not listening and when the system allows rotation; the new
	 * setting and the current orientation are saved together.
	 */
	private void rotate() {
		if(state != TTS){
			if (BookPlayer.getSystemRotate(this)) {
				rotate = !rotate;
				
				if(rotate){
					rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
				}else{
					rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
				}
				
				// The current orientation is saved as the fixed one, so turning rotation off keeps
				// the screen as it is now.
				int orientation = BookPlayer.getOrientation(this);
				
				pref.setFixedOrientation(orientation);
				pref.setEnableRotate(rotate);
				pref.save();
				
				BookPlayer.initOrientation(this, rotate, orientation);
			} else {
				Toast.makeText(this, getString(R.string.device_disabled_rotate), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.dont_roate_while_listening), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the read-aloud fragment for any non-NORMAL state and the menu fragment otherwise,
	 * hiding the move menu while listening.
	 */
	public void initFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		// add is used when the container is empty and replace otherwise, so only one fragment ever
		// sits in the container.
		if (getSupportFragmentManager().findFragmentById(R.id.menuFragment) == null) {
			if (state != NORMAL) {
				moveMenuLayout.setVisibility(View.GONE);
				fragmentTransaction.add(R.id.menuFragment, ttsFragment);
			} else {
				if (checkMoveMenuVisible() == true) {
				    moveMenuLayout.setVisibility(View.VISIBLE);
				}
				
				fragmentTransaction.add(R.id.menuFragment, menuFragment);
			}
		} else {
			if (state != NORMAL) {
				moveMenuLayout.setVisibility(View.GONE);
				fragmentTransaction.replace(R.id.menuFragment, ttsFragment);
			} else {
				if (checkMoveMenuVisible() == true) {
				    moveMenuLayout.setVisibility(View.VISIBLE);
				}
				
				fragmentTransaction.replace(R.id.menuFragment, menuFragment);
			}
		}
		
		// Allowing state loss keeps the commit from throwing if it happens after the activity's
		// state has been saved.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Starts reading aloud from the current position, creating the player with the saved language,
	 * speaker and speed if it was never created.
	 */
	private void ttsPlay() {
		// If creation fails, errorStop closes the book and ends the menu, so nothing is played.
		if (ttsPlayer.getCommand() == TTSPlayer.UNINIT) {
            try {
                ttsPlayer.create(this, pref.getTtsLang(), pref.getTtsSpk(), pref.getTtsSpeed()); // 새로 만들기                
            } catch (TTSException e) {
                errorStop(e);
                return;
            }
        }
		
		SentenceText sentence = null;
		
		final String contentName = epubDocument.getContentName();
        final int curpage = epubDocument.getPage();
        final long objectIndex = epubDocument.getObjectIndex();
        
        // Scroll view finds the sentence by scroll offset, page view by page number; both also
        // pass the object index so reading starts at the current object.
        if (epubDocument.isScrollView()) {
        	sentence = epubDocument.getSentence(contentName, epubDocument.getOffset(), objectIndex);
        } else {
        	sentence = epubDocument.getSentence(contentName, curpage, objectIndex, false);
        }
        
        ttsPlayer.play(sentence, getIntent());
        BookPlayer.ttsStartTime = System.currentTimeMillis();
        
        // Locks the screen to its present orientation while listening; ttsStop restores the user's
        // setting.
        int orientation = BookPlayer.getOrientation(this);
		pref.setFixedOrientation(orientation);
        BookPlayer.initOrientation(this, false, orientation);
	}
	
	protected int ttsCommand() {
	    return ttsPlayer.getCommand();
	}
	
	/**
	 * Resumes only from PAUSE and resets the listening start time so the paused time is left out.
	 */
	protected void ttsResume() {
	    if (ttsPlayer.getCommand() == TTSPlayer.PAUSE) {
            ttsPlayer.resume();
            BookPlayer.ttsStartTime = System.currentTimeMillis();
        }
	}
	
	/**
	 * Pauses only while speaking, then reports the play info for the current book, series and
	 * serial.
	 */
	protected void ttsPause() {
	    if (ttsPlayer.getCommand() == TTSPlayer.START) {
            ttsPlayer.pause(false);
            ttsPlayer.sendTTSPlayInfo(book, series, serial);
        }
	}
	
	/**
	 * Stops, reports play info, then restores the user's rotation setting and saved orientation.
	 */
	private void ttsStop() {
		ttsPlayer.stop(true);
		ttsPlayer.sendTTSPlayInfo(book, series, serial);
		
		BookPlayer.initOrientation(this, rotate, pref.getFixedOrientation()); 
	}
	
	/**
	 * NORMAL and TTS rebuild the fragment, the top bar and the seek bar; the two sub-panel states
	 * only switch the speaker and speed panels.
	 */
	private void menuLayout() {
		switch (state) {
			case NORMAL:
				initFragment();
				
				progressBar.setEnabled(true);
				
				rotateBtn.setVisibility(View.VISIBLE);
				
				navi_top.setVisibility(View.VISIBLE);
				
				ttsSpeakerLayout.setVisibility(View.GONE);
				ttsSpeedLayout.setVisibility(View.GONE);
				break;
			case TTS:
				initFragment();
				
				progressBar.setEnabled(false);
				
				rotateBtn.setVisibility(View.INVISIBLE);
				
				navi_top.setVisibility(View.GONE);
				
				ttsSpeakerLayout.setVisibility(View.GONE);
				ttsSpeedLayout.setVisibility(View.GONE);
				break;
			// The sub-panel cases leave the fragment untouched, so the read-aloud fragment stays
			// below the panel.
			case TTS_SPEAKER:
				ttsSpeakerLayout.setVisibility(View.VISIBLE);
				ttsSpeedLayout.setVisibility(View.GONE);
				break;
			case TTS_SPEED:
				ttsSpeakerLayout.setVisibility(View.GONE);
				ttsSpeedLayout.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Stops any playback before switching, so the normal layout never shows with audio still
	 * running.
	 */
	protected void normalMenu() {
		state = NORMAL;
		
		if (ttsPlayer != null) {
			ttsStop();
		}
		
		menuLayout();
	}
	
	/**
	 * Playback starts before the layout switches; if player creation fails, errorStop has already
	 * posted the closing dialog.
	 */
	protected void ttsMenu() {
		state = TTS;
		
		if (ttsPlayer != null && epubDocument != null) {
			ttsPlay();
		}
		
		menuLayout();
	}
	
	/**
	 * Single-top and clear-top reuse the contents screen if it is already in the task; this menu
	 * then finishes.
	 */
	protected void tocMenu() {
		Intent intent = new Intent(this, TocActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}
	
	protected void scrapMenu() {
		Intent intent = new Intent(this, ScrapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("book", book);
		intent.putExtra("book_num", epubDocument.getBookNum());
		intent.putExtra("split_num", epubDocument.getSplitNum());
		intent.putExtra("file_type", epubDocument.getFileType());
		
		startActivity(intent);
		finish();
	}
	
	protected void reviewMenu() {
		Intent intent = new Intent(this, ReviewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		String bookNum = epubDocument.getBookNum();
		String seriesNum = epubDocument.getSeries_num();
		// A non-empty series number comes first; otherwise a book number starting with "se" or
		// "sf" is sent as a serial number, and any other as a book number.
		if (seriesNum != null && !"".equals(seriesNum)) {
			intent.putExtra("series_num", seriesNum);
		} else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
			intent.putExtra("serial_num", bookNum);
		} else {
			intent.putExtra("book_num", bookNum);
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Settings changes are handled by the opener through result codes 11 and 12.
	 */
	protected void viewerMenu() {
		setResult(11);
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	protected void settingMenu() {
		setResult(12);
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	/**
	 * Toggles the speaker panel: TTS and TTS_SPEED go to TTS_SPEAKER, and TTS_SPEAKER goes back to
	 * TTS. From NORMAL, state does not change.
	 */
	protected void speakerMenu() {
		switch (state) {
			case TTS:
				state = TTS_SPEAKER;
				break;
			case TTS_SPEAKER:
				state = TTS;
				break;
			case TTS_SPEED:
				state = TTS_SPEAKER;
				break;
		}
		
		menuLayout();
		
		if (state == TTS_SPEAKER) {
			speakerChecked();
			
			// The downloadable speaker's button appears only once its pack is installed, and then
			// the download button is hidden.
			if (!pref.isTtsSpkRichadDownload()) {
				richardBtn.setVisibility(View.GONE);
			} else {
				richardBtn.setVisibility(View.VISIBLE);
				speakerDownloadBtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows one check mark for the saved language and speaker; language 0 with an unknown speaker
	 * falls back to speaker 1's mark.
	 */
	private void speakerChecked() {
		int lang = pref.getTtsLang();
		int spk = pref.getTtsSpk();
		
		switch (lang) {
			case 0:
				switch (spk) {
					case 1:
						minjunChecked.setVisibility(View.VISIBLE);
						heajinChecked.setVisibility(View.GONE);
						richardChecked.setVisibility(View.GONE);
						break;
					case 10:
						minjunChecked.setVisibility(View.GONE);
						heajinChecked.setVisibility(View.VISIBLE);
						richardChecked.setVisibility(View.GONE);
						break;
					// Any language other than 0 or 1 changes no mark.
					default:
						minjunChecked.setVisibility(View.VISIBLE);
						heajinChecked.setVisibility(View.GONE);
						richardChecked.setVisibility(View.GONE);
						break;
				}
				break;
			case 1:
				minjunChecked.setVisibility(View.GONE);
				heajinChecked.setVisibility(View.GONE);
				richardChecked.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	// TTS 스피커 바꾸기
	private void changeSpeaker(int lang, int spk) {
		// Choosing the speaker already in use skips saving and the player call, but the panel
		// still toggles below.
		if (pref.getTtsLang() != lang || pref.getTtsSpk() != spk) {
			pref.setTtsLang(lang);
			pref.setTtsSpk(spk);
			pref.ttsSave();
			
			try {
			    // When paused, the start time is reset before switching speaker.
			    if (ttsPlayer.getCommand() == TTSPlayer.PAUSE) {
                    BookPlayer.ttsStartTime = System.currentTimeMillis();
                }
			    
				ttsPlayer.changeSpeaker(lang, spk);
			} catch (Exception e) {
				errorAndContinue(e.getMessage());
			}
		}
		
		// Closes the speaker panel after a choice because the state is TTS_SPEAKER at this point.
		speakerMenu();
	}
	
	// TTS Speed 메뉴 들어가기
	protected void speedMenu() {
		// TTS and TTS_SPEAKER open the speed panel, and TTS_SPEED closes it; NORMAL stays as it
		// is.
		switch (state) {
			case TTS:
			case TTS_SPEAKER:
				state = TTS_SPEED;
				break;
			case TTS_SPEED:
				state = TTS;
				break;
		}
		
		menuLayout();
	}
	
	// TTS 재생속도 바꾸기
	protected void changeSpeed(int val) {
		// Keeps speed within 60..500. Example: 100 + 20 gives 120; at 500 another +20 stays at
		// 500.
		int speed = Math.max(60, Math.min(500, pref.getTtsSpeed() + val));
		
		pref.setTtsSpeed(speed);
		pref.ttsSave();
		
		// When paused, the listening start time is reset.
		if (ttsPlayer.getCommand() == TTSPlayer.PAUSE) {
            BookPlayer.ttsStartTime = System.currentTimeMillis();
        }
		
		ttsPlayer.setSpeed(speed);
		// Shows speed as a multiple of 100 using float division, so 120 reads "x1.2".
		ttsFragment.setSpeedText("x" + ((float) speed / 100));
	}
	
	// TTS 스피커 다운로드
	private void downloadSpeaker() {
		// Toggles the speaker panel closed before checking the network or asking to confirm.
		speakerMenu();
		
		BookPlayer bookPlayer = BookPlayer.getInstance();
		if (!bookPlayer.isConnectedNetwork()) {
			Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The negative button only closes the dialog; confirming opens the progress dialog and
		// starts the download.
		new SafeAlertDialog(this)
		.setTitle(getString(R.string.tts_speaker_add))
		.setMessage(getString(R.string.tts_speaker_add_title))
		.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> downloadDialog())
		.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
			
		})
		.show();		
	}
	
	private void downloadDialog() {
		// The dialog's single button is labelled cancel and clears the continue flag; the
		// Downloader learns of this at its next progress report.
		downDialog = new SafeAlertDialog(this)
	    .setTitle(getString(R.string.tts_speaker_download))
		.setMessage(getString(R.string.downloading_progress))
		.setPositiveButton(getString(R.string.cancel), (dialog, which) -> isContinueDownloadTtsSpeaker = false)
		.create()
		.getAlertDialog();;
		
		downDialog.show();
		// Touches outside and the back key cannot close the dialog, so it is dismissed only by the
		// code that ends the download.
		downDialog.setCancelable(false);
		downDialog.setCanceledOnTouchOutside(false);
		
		// Set before the worker starts so the first progress report returns true.
		isContinueDownloadTtsSpeaker = true;
		
		// Network and file work run off the UI thread; every dialog change from here is posted
		// through postHandler.
		new Thread(){
			public void run(){
				Downloader downloader = null;
		    	
				try {
					String url = "https://downloads.example/TTS/richard_en_us.zip";
					String outFilePath = getFilesDir().getAbsolutePath() + File.separator + "DioTTSMini";
					File f = new File(outFilePath);
					// The pack is saved only into an existing speech data folder; if the folder is
					// missing, nothing is downloaded.
					if (f.exists()) {
						File saveFile = new File(f, "richard_en_us.zip");	
						
						downloader = new Downloader(url, saveFile, new TtsSpeakerDownload());
						downloader.connect();
						// The pack is extracted and marked installed only when download() returns
						// true and the file exists.
						if (downloader.download() && saveFile.exists()) {
							zipFileExtractTTSSpk(saveFile);
							
							pref.setTtsSpkRichadDownload(true);
							pref.ttsSave();
						}
					}
				} catch (Exception e) {
					// Failures in connecting, downloading or extracting all end here, which closes
					// the dialog and shows a failure toast.
					stopDownloadAndError(e);
				} finally {
					if (downloader != null) {
						downloader.disconnect();
					}
				}
			}
		}.start();		
	}
	
	private void stopDownloadAndError(Throwable t) {
		postHandler.post(() -> {
				downDialog.dismiss();
				Toast.makeText(EpubMenuActivity.this, getString(R.string.tts_speaker_install_fail), Toast.LENGTH_SHORT).show();
			});
	}
	
	/**
	 * Turns byte counts into a percent in the dialog and returns the continue flag, so the
	 * Downloader learns of a cancel at the next report.
	 */
	private class TtsSpeakerDownload implements CallbackIndicator {
		public boolean setIndicator(final long max, final long curr) {
			if (max > 0 && postHandler != null) {
				postHandler.post(() -> {
						// Example: 512 of 2048 bytes gives 25 percent; reports with max 0 or less
						// are skipped, so there is no division by zero.
						int percent = Math.round((float) curr / max * 100);
						downDialog.setMessage(String.format(getString(R.string.downloading_progress), percent));
					});
			}
			
			return isContinueDownloadTtsSpeaker;
		}
	}
	
	/**
	 * Runs on the download thread. It unzips the pack into the speech data folder, deletes the zip
	 * whether or not extraction worked, and rethrows any failure as a RuntimeException that the
	 * download thread catches.
	 */
	public void zipFileExtractTTSSpk(File zipFile) {        
        postHandler.post(() -> {
				downDialog.setTitle(getString(R.string.tts_speaker_download));
				downDialog.setMessage(getString(R.string.tts_speaker_install));
				
				// The cancel button is hidden while installing because clearing the flag no longer
				// affects extraction.
				Button btn = downDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (btn != null) {
					btn.setVisibility(View.GONE);
				}
			});
      
        InputStream is = null;
        ZipInputStream zis = null;
        
        String filePath = getFilesDir().getAbsolutePath() + File.separator + "DioTTSMini";
        File dir = new File(filePath);
        if (!dir.exists()) {
        	dir.mkdir();
        }
        
        try {
            String fileName;
            // The canonical base path is compared against each entry's canonical path.
            String basePath = dir.getCanonicalPath();

            is = new FileInputStream(zipFile);
          
            zis = new ZipInputStream(is); 
            ZipEntry ze;
           
            byte[] buffer = new byte[1024];
            int count;
            
            while ((ze = zis.getNextEntry()) != null) {
                fileName = ze.getName();
                File fileNew = new File(filePath, fileName);
                
                String entryPath = fileNew.getCanonicalPath();
                // Entries that resolve outside the folder, for example through "../" in their
                // name, are skipped and not written.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    continue;
                }
                
                // Directory entries only create their folder; a directory entry that already
                // exists falls through, and the isDirectory check below keeps it from being
                // written.
                if (ze.isDirectory() && !fileNew.exists()) {
                    fileNew.mkdirs();
                    continue;
                }
               
                // Parent folders are created because a file entry can come before its directory
                // entry.
                File upperDir = new File(fileNew.getParent());
                if (!upperDir.exists()) {
                    upperDir.mkdirs();
                }
           
                // 한 항목을 쓰다 실패하면 압축 해제를 중단한다
                try {
                    if (!fileNew.isDirectory()) {
                        FileOutputStream fos = new FileOutputStream(fileNew); 
                    
                        try {
                            // read returns at most the current entry's bytes and ends at the entry
                            // boundary, so each file gets only its own data.
                            while ((count = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, count);
                            }
                        
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any write failure stops the whole extraction; files already written stay in
                    // place.
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
        	// The zip is deleted before the streams are closed, and even when extraction fails.
        	zipFile.delete();
        	
        	if (zis != null) {
        		try {
        			zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
        	if (is != null) {
        		try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        
        // Runs only after a successful extraction; it closes the dialog and hides the speaker
        // panel if the pack is marked installed by then.
        postHandler.post(() -> {
				downDialog.dismiss();
				if (pref.isTtsSpkRichadDownload()) {
					ttsSpeakerLayout.setVisibility(View.GONE);
				}
			});
    }
	
	/**
	 * Shows the contents entry that contains position pos. Contents items are scanned in order,
	 * comparing each item's total with pos; the last item is used when pos is past all of them.
	 */
	private void showNavLabel(int pos) {
		EpubTocItem temp = null;
		
		if (toc != null && toc.size() > 0) {
			if (epubDocument != null && epubDocument.isTwoPageView()) {
				// In two-page view the spread index becomes a page index: spread 36 gives page 73.
				pos = pos * 2 + 1;
			}
			
			for (EpubTocItem toc : toc) {
				int total = toc.getTotal();
				// Example: with totals 0, 10 and 25, pos 12 shows the second item's label, pos 10
				// shows the second item exactly, and pos 3 shows the first.
				if (total > pos) {
					if (temp == null) {
						tocText.setText(toc.getNavLabel());
					} else {
						tocText.setText(temp.getNavLabel());
					}
					
					return;
				} else if (total == pos) {
					tocText.setText(toc.getNavLabel());
					return;
				}
				
				temp = toc;
			}
		}
		
		// Reached when no item's total is at or past pos; the last item's label is shown, and an
		// empty contents list leaves the text unchanged.
		if (temp != null) {
			tocText.setText(temp.getNavLabel());
		}
	}
}
