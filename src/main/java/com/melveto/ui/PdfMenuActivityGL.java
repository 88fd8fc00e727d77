/*
 * Shows an overlay menu on top of the page viewer that the BookPlayer singleton holds, for jumping
 * to pages, bookmarking, search, rotation and the other reader screens. onCreate picks a theme,
 * reads the book, series and serial extras from the Intent, and wires every button. Most actions
 * end the menu either by returning a numeric result code to the caller or by starting another
 * screen and finishing. The seek bar previews a page only while it is being dragged and moves the
 * viewer when it is released. drawProgressBar shows the current position; setIndicator re-runs it
 * through postHandler, which is created on the thread running onCreate.
 */
package com.melveto.ui;

import android.app.Activity;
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

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.util.CallbackIndicator;
import com.radaee.comm.Global;

import java.util.Date;

public class PdfMenuActivityGL extends AppCompatActivity implements CallbackIndicator {

	/**
	 * Read from the launching Intent's extras; any of the three can be null.
	 */
	private DownloadDTO book;
	private SeriesDTO series;
	private SerialSplitDTO serial;

	private boolean enableViewPrev;
	private boolean enableViewNext;
	private Preference pref;

	private PdfPlayer pdfPlayer;
	private Handler postHandler;
	/**
	 * Mirrors the saved rotation preference; rotate() flips it and saves it back.
	 */
	private boolean rotate;
	private ImageButton rotateBtn;

	private TextView progressRatio;
	private SeekBar progressBar;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, so previews run only during
	 * a user drag.
	 */
	private boolean isChangedProgress;
	/**
	 * Set when the reader type is "R", checking series before book; it selects the right-to-left
	 * seek bar and changes how two-page bookmarks are placed.
	 */
	private boolean isRightComics = false;

	private View tocLayout;
	private TextView tocPage;
	private TextView tocText;
	private ImageView thumbnail;
	private ImageView thumbnailToc;

	private Bundle searchBundle;
	LinearLayout navi_top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = BookPlayer.getInstance().getPreference();
		postHandler = new Handler();
		// The theme is applied before setContentView so the themed attributes read later resolve
		// against it; 0 and unlisted values keep the default theme.
		switch ( pref.getViewerTheme() ) {
		case 0: {
			break;
		}
		case 2: {
			setTheme(R.style.AppTheme_Viewer2);
			break;
		}
		case 3: {
			setTheme(R.style.AppTheme_Viewer3);
			break;
		}
		case 4: {
			setTheme(R.style.AppTheme_Viewer4);
			break;
		}
		case 5: {
			setTheme(R.style.AppTheme_Viewer5);
			break;
		}
		case 6: {
			setTheme(R.style.AppTheme_Viewer6);
			break;
		}
		case 7: {
			setTheme(R.style.AppTheme_Viewer7);
			break;
		}
		case 8: {
			setTheme(R.style.AppTheme_Viewer8);
			break;
		}
		default: {
			// 기본테마
			break;
		}
		}
		setContentView(R.layout.activity_pdf_menu);

		rotate = pref.isEnableRotate();
		
		pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
		// Without a player there is nothing to control, and the setup below dereferences
		// pdfPlayer, so the menu closes at once.
		if(pdfPlayer == null) {
			finish();
			return;
		}
		
		if(getIntent() != null) {
			book = getIntent().getParcelableExtra("book");
			series = getIntent().getParcelableExtra("series");
			serial = getIntent().getParcelableExtra("serial");
			searchBundle = getIntent().getBundleExtra("search");
			enableViewPrev = getIntent().getBooleanExtra("enableViewPrev", false);
			enableViewNext = getIntent().getBooleanExtra("enableViewNext", false);
		}

		if(series != null) {
			isRightComics = "R".equalsIgnoreCase(series.getReader_type());
		} else if(book != null) {
			isRightComics = "R".equalsIgnoreCase(book.getReader_type());
		}

		navi_top = findViewById(R.id.navi_top);
		TextView titleView = (TextView)findViewById(R.id.bookTitle);
		// When a serial is passed, the title is built from book, so book must be present too; the
		// serial count is appended after the book title.
		if(serial != null) {
			titleView.setText(book.getTitle() + " " + serial.getSerialcount() + "화");
		} else {
			titleView.setText(pdfPlayer.getTitle());
		}

		// Result codes used here: RESULT_FIRST_USER for back, 5 after a bookmark, RESULT_CANCELED
		// for the centre areas, 16 and 17 for the previous and next book, 11 for viewer settings.
		findViewById(R.id.backBtn).setOnClickListener(v -> {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		});

		findViewById(R.id.bookmarkBtn).setOnClickListener(v -> {
			addBookmark();
			setResult(5);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		});

		if(pdfPlayer.searchableText()) {
			ImageButton searchBtn = (ImageButton)findViewById(R.id.searchBtn);
			searchBtn.setVisibility(View.VISIBLE);
			searchBtn.setOnClickListener(v -> {
				searchMenu();
			});
		}

		// Touching either centre area dismisses the menu; returning false leaves the touch
		// unconsumed.
		findViewById(R.id.naviCenter).setOnTouchListener((v, event) -> {
			setResult(Activity.RESULT_CANCELED);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			return false;
		});

		findViewById(R.id.naviCenter1).setOnTouchListener((v, event) -> {
			setResult(Activity.RESULT_CANCELED);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			return false;
		});

		Button moveStartBtn = (Button) findViewById(R.id.move_start);
		// The start button is styled and enabled only when earlier pages exist; otherwise it keeps
		// its layout defaults.
		if(pdfPlayer.isMorePrev()) {
			moveStartBtn.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_start_on), 0, 0, 0);
			moveStartBtn.setTextColor( getStyledColor(android.R.attr.textColor));

			moveStartBtn.setEnabled(true);
			moveStartBtn.setOnClickListener(v -> {
				pdfPlayer.movePage(0);
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			});
		}
		
		Button movePrevBookBtn = (Button) findViewById(R.id.move_prev_book);
		if(enableViewPrev) {
			movePrevBookBtn.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_prev_book_on), 0, 0, 0);
			movePrevBookBtn.setTextColor( getStyledColor(android.R.attr.textColor));

			movePrevBookBtn.setEnabled(true);
			movePrevBookBtn.setOnClickListener(v -> {
				setResult(16);
				finish();
			});
		}
		
		Button moveNextBookBtn = (Button) findViewById(R.id.move_next_book);
		if(enableViewNext) {
			moveNextBookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, getStyledDrawableId(R.attr.navi_move_next_book_on), 0);
			moveNextBookBtn.setTextColor( getStyledColor(android.R.attr.textColor));

			moveNextBookBtn.setEnabled(true);
			moveNextBookBtn.setOnClickListener(v -> {
				setResult(17);
				finish();
			});
		}
		
		// The previous/next menu appears only for a known book whose service type is not 3, 11 or
		// 4; serials relabel its two buttons.
		if(book != null) {
			if(book.getService_type() != 3
				&& book.getService_type() != 11
				&& book.getService_type() != 4) {
				
				if(serial != null) {
					movePrevBookBtn.setText(getString(R.string.serial_prev));
					moveNextBookBtn.setText(getString(R.string.serial_next));
				}
				findViewById(R.id.move_menu_layout).setVisibility(View.VISIBLE);
			}
		}
		
		//진행정보 및 스크롤바
		progressRatio = (TextView) findViewById(R.id.progressRatio);
		// Right-to-left readers use the mirrored bar and hide the normal one.
		if(isRightComics) {
			progressBar = (SeekBar) findViewById(R.id.progressBarRtl);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		} else {
			progressBar = (SeekBar) findViewById(R.id.progressBar);
		}
		drawProgressBar();
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seek bar progress is 1-based and clamped to 1..pageCount, while movePage takes a
				// 0-based index; for example, progress 0 on a 10-page book gives page 1 and
				// movePage(0).
				int page = Math.min(pdfPlayer.getPageCount(), seekBar.getProgress());
				page = Math.max(1, page);
				// Formats 8, 9 and 15 jump to the page, and 3 to 7 open the EPUB viewer without
				// passing a page. Any other format leaves the menu open, although the transition
				// and the flag reset below still run.
				switch( pdfPlayer.getFileFormat() ) {
				case 8:
				case 9:
					pdfPlayer.movePage(page - 1);
					finish();
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					Intent intent = new Intent(PdfMenuActivityGL.this, Epub30ViewerActivity.class);
					startActivity(intent);
					finish();
					break;
				case 15:
					pdfPlayer.movePage(page - 1);
					finish();
					break;
				default:
					break;
				}
				overridePendingTransition(0, R.anim.push_right_out);
				isChangedProgress = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isChangedProgress = true;
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores the setProgress calls made by drawProgressBar, which happen outside a
				// drag.
				if( !isChangedProgress ) {
					return;
				}
				int totalPage = pdfPlayer.getPageCount();
				progress = Math.min(totalPage, progress);
				progress = Math.max(1, progress);
				int percent = (int) BookPlayer.amendBookPercentage(progress, totalPage);
				String currPage = "";
				// Two-page labels pair an even page with the page before it and an odd page with
				// the page after it, unless the odd page is the last; with 9 pages, 4 gives "3-4",
				// 5 gives "5-6" and 9 gives "9".
				if(pdfPlayer.isViewingTwoPage()) {
					if(progress % 2 == 0) {
						currPage = (progress - 1) + "-" + progress;
					} else {
						if(totalPage <= progress) {
							currPage = Integer.toString(progress);
						} else {
							currPage = progress + "-" + (progress + 1);
						}
					}

					thumbnailToc.setImageBitmap(pdfPlayer.getTwoThumbnailBitmap(progress - 1, thumbnailToc.getHeight(), isRightComics));
				} else {
					// In landscape only the separate thumbnailToc preview updates; in portrait the
					// page label and overlay are shown with the thumbnail, which onCreate makes
					// visible only in portrait.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						currPage = Integer.toString(progress);
						thumbnailToc.setImageBitmap(pdfPlayer.getThumbnailBitmap(progress - 1, thumbnailToc.getHeight()));
					} else {
						currPage = Integer.toString(progress);
						String pageText = currPage + "/" + totalPage;
						tocPage.setText(pageText);
						tocLayout.setVisibility(View.VISIBLE);
						thumbnail.setImageBitmap(pdfPlayer.getThumbnailBitmap(progress - 1, thumbnail.getHeight()));
					}
				}


				// Produces text such as "5-6/9(n%)", where the percentage comes from
				// BookPlayer.amendBookPercentage.
				String progressText = currPage + "/" + totalPage + "(" + percent + "%)";
				progressRatio.setText(progressText);
			}
		});
		
		//로테이트 ON,OFF
		ImageButton rotate = (ImageButton) findViewById(R.id.rotateBtn);
		// The local variable shadows the field, so the field is reached through this.rotate.
		rotateBtn = rotate;
		if (this.rotate) {
			rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
		} else {
			rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
		}

		rotateBtn.setOnClickListener(v -> {
			rotate();
		});

		//목차 메뉴
		findViewById(R.id.tocBtn).setOnClickListener(v -> {
			tocMenu();
		});

		//스크랩 메뉴
		findViewById(R.id.scrapBtn).setOnClickListener(v -> {
			scrapMenu();
		});

		//리뷰 메뉴
		findViewById(R.id.reviewBtn).setOnClickListener(v -> {
			reviewMenu();
		});

		//뷰어설정 메뉴
		findViewById(R.id.viewerSettingBtn).setOnClickListener(v -> {
			viewerMenu();
		});

		//설정 메뉴
		findViewById(R.id.settingBtn).setOnClickListener(v -> {
			settingMenu();
		});

		//목차
		tocLayout = findViewById(R.id.tocLayout);
		tocPage = (TextView) findViewById(R.id.tocPage);
		tocText = (TextView) findViewById(R.id.tocText);
		
		tocText.setVisibility(View.GONE);
		((RelativeLayout.LayoutParams)tocPage.getLayoutParams()).addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
		thumbnail = (ImageView) findViewById(R.id.thumbnail);
		int orentation = getResources().getConfiguration().orientation;
		if(orentation == Configuration.ORIENTATION_PORTRAIT) {
			thumbnail.setVisibility(View.VISIBLE);
		}

		thumbnailToc = (ImageView) findViewById(R.id.thumbnailToc);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change delivered here closes the menu rather than laying it out again.
		finish();
	}

	/**
	 * Resolves a theme attribute to a drawable resource id, or -1 when the theme does not define
	 * it; the TypedArray is recycled before returning.
	 */
	private int getStyledDrawableId(int attr) {
		int[] textSizeAttr = { attr };
		TypedArray typedArray = getTheme().obtainStyledAttributes(textSizeAttr);
		int resId = typedArray.getResourceId(0, -1);
		typedArray.recycle();
		return resId;
	}

	/**
	 * Same lookup for a colour, falling back to -1 when the attribute is missing.
	 */
	private int getStyledColor(int attr) {
		int[] textSizeAttr = { attr };
		TypedArray typedArray = getTheme().obtainStyledAttributes(textSizeAttr);
		int color = typedArray.getColor(0, -1);
		typedArray.recycle();
		return color;
	}

	/**
	 * Builds a bookmark keyed by book, split, file type and page, and stores it only if
	 * selectBookmark finds no match, so repeating the action on the same page adds nothing. New
	 * bookmarks get a time and a progress value, are marked not uploaded, and are then sent by id.
	 */
	private void addBookmark() {
		if(pdfPlayer == null) {
			return ;
		}
		
		MyLibraryManager myLibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		String bookNum = pdfPlayer.getBookNum();
		String splitNum = pdfPlayer.getSplitNum();
		String fileType = pdfPlayer.getFileType();
		ReadInfoDTO readInfoDTO = new ReadInfoDTO();
		readInfoDTO.setBook_num(bookNum);
		readInfoDTO.setSplit_num(splitNum);
		readInfoDTO.setFile_type(fileType);
		
		// In two-page mode both visible pages must map to one stored position.
		if(pdfPlayer.isViewingTwoPage()) {
			int markPageNum = calcTwoPageBookmarkPageNum( pdfPlayer.getPageNum() );
			readInfoDTO.setMark_position(markPageNum);
		} else {
			readInfoDTO.setMark_position(pdfPlayer.getPageNum());
		}
		readInfoDTO.setContent("");
		
		ReadInfoDTO oneReadInfoDTO = myLibraryManager.selectBookmark(readInfoDTO);
		if(oneReadInfoDTO == null) {
			readInfoDTO.setMark_time(BookPlayer.dateString(new Date()));
			readInfoDTO.setMark_progress(findBookmarkProgress());
			readInfoDTO.setUploaded(false);
			myLibraryManager.addBookmark(readInfoDTO);
			BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
		}
	}
	
	/**
	 * Maps a 0-based position to one page of its spread. Right-to-left rounds odd positions down
	 * (5 becomes 4). Left-to-right moves an even position up by one unless it is the last page;
	 * with 10 pages, 8 becomes 9, but with 9 pages, 8 stays 8.
	 */
	private int calcTwoPageBookmarkPageNum(int curPos) {
	if(isRightComics) {
		if(curPos % 2 == 0) {
			return curPos;
		} else {
			return curPos - 1;
		}
	} else {
		if(curPos % 2 == 0 && curPos < pdfPlayer.getPageCount() - 1) {
			return curPos + 1;
		} else {
			return curPos;
		}
	}
		
	}
	
	/**
	 * getPageNum is 0-based, so one is added before the percentage is computed.
	 */
	private String findBookmarkProgress() {
		int totalPage = pdfPlayer.getPageCount();
		return String.valueOf(BookPlayer.amendBookPercentage(pdfPlayer.getPageNum() + 1, totalPage));
	}

	/**
	 * Forwards the book keys and any earlier search state; the result is cancelled before the menu
	 * closes.
	 */
	private void searchMenu() {
		Intent intent = new Intent(PdfMenuActivityGL.this, SearchActivity.class);
		intent.putExtra("book_num", pdfPlayer.getBookNum());
		intent.putExtra("split_num", pdfPlayer.getSplitNum());
		intent.putExtra("file_type", pdfPlayer.getFileType());
		intent.putExtra("search", searchBundle);
		setResult( RESULT_CANCELED );
		startActivity(intent);
		finish();
	}

	@Override
	public boolean setIndicator(long total, long current) {
		@SuppressWarnings("unused")
		int totalPage = pdfPlayer.getPageCount();
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				drawProgressBar();
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		return false;
	}
	
	private void drawProgressBar() {
		if(pdfPlayer == null) {
			return;
		}
		int totalPage = pdfPlayer.getPageCount();
		// Converts the 0-based viewer page to a 1-based value clamped to 1..totalPage.
		int currPage = Math.min(totalPage, pdfPlayer.getPageNum() + 1);
		currPage = Math.max(1, currPage);
		int percent = (int) BookPlayer.amendBookPercentage(currPage, totalPage);
		String page = "";
		// This uses Global.rtol instead of the page parity used in onProgressChanged; with page 4
		// of 10 it shows "3-4" when rtol is set and "4-5" otherwise, and the last page shows
		// alone.
		if(pdfPlayer.isViewingTwoPage() && totalPage > currPage) {
			if(Global.rtol == true) {
				page = currPage - 1 + "-" + currPage;
			} else {
				page = currPage + "-" + (currPage + 1);
			}
		} else {
			page = Integer.toString(currPage);
		}
		String progressText = page + "/" + totalPage + "(" + percent + "%)";
		progressRatio.setText(progressText);
		progressBar.setMax(totalPage);
		progressBar.setProgress(currPage);
	}

	private void rotate() {
		// The toggle works only when system auto-rotation is on; otherwise a toast explains it is
		// unavailable.
		boolean isSystemRotate = BookPlayer.getSystemRotate(PdfMenuActivityGL.this);
		if( isSystemRotate ) {
			rotate = !rotate;
			if (rotate) {
				rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
			} else {
				rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
			}
			// The current orientation is saved as the fixed one, so turning rotation off locks the
			// screen to the present orientation.
			int fixedOrientation = BookPlayer.getOrientation(this);
			pref.setFixedOrientation(fixedOrientation);
			pref.setEnableRotate(rotate);
			pref.save();

			BookPlayer.initOrientation(PdfMenuActivityGL.this, rotate, fixedOrientation);

		} else {
			Toast.makeText(PdfMenuActivityGL.this, getString(R.string.device_disabled_rotate), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each screen launcher starts its activity and then finishes the menu, so the menu is not on
	 * the back stack.
	 */
	protected void tocMenu() {
		Intent intent = new Intent(PdfMenuActivityGL.this, TocActivity.class);
		startActivity(intent);
		finish();
	}

	protected void scrapMenu() {
		Intent intent = new Intent(PdfMenuActivityGL.this, ScrapActivity.class);
		intent.putExtra("book", book);
		intent.putExtra("book_num", pdfPlayer.getBookNum());
		intent.putExtra("split_num", pdfPlayer.getSplitNum());
		intent.putExtra("file_type", pdfPlayer.getFileType());
		startActivity(intent);
		finish();
	}

	protected void reviewMenu() {
		Intent intent = new Intent(PdfMenuActivityGL.this, ReviewActivity.class);
		// The review key is chosen in order: a non-empty series number, then a book number
		// starting with "se" or "sf" sent as a serial, otherwise the plain book number.
		if(pdfPlayer.getSeries_num() != null && !"".equals( pdfPlayer.getSeries_num() ) ) {
			intent.putExtra("series_num", pdfPlayer.getSeries_num());
		} else if(pdfPlayer.getBookNum().startsWith("se") || pdfPlayer.getBookNum().startsWith("sf")) {
			intent.putExtra("serial_num", pdfPlayer.getBookNum());
		} else {
			intent.putExtra("book_num", pdfPlayer.getBookNum());
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Viewer settings are handled by the caller through result code 11.
	 */
	protected void viewerMenu() {
		setResult(11);
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	protected void settingMenu() {
		// Passes the reading direction so the settings screen can match it.
		Intent intent = new Intent(PdfMenuActivityGL.this, PdfSettingActivity.class);
		intent.putExtra("isRightComics", isRightComics);
		startActivity(intent);
		finish();
	}

}
