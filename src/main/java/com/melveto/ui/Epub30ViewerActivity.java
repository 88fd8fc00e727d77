package com.melveto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SentenceText;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.MagnifierView;
import com.melveto.widget.WidgetProvider;
import java.sql.SQLException;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
	public static final int VIEW = 0;
	public static final int SCRAP = 1;
	public static final int FAST_HIGHLIGHTPEN = 2;
	public static final int TTS_LISTEN = 3;
	private static final int NONE = 0;
	private static final int CLICK = 1;
	private static final int SHORT_DRAG = 2;
	private static final int LONG_DRAG = 3;
	private static final int LINK = 4;
	private static final int TOP = 5;
	private static final int BOTTOM = 6;
	private static final int FOOTNOTE = 7;
	private static final int EMBEDDED = 8;
	private static final int LEFT = 1;
	private static final int CENTER = 2;
	private static final int RIGHT = 3;
	public static final int START = 0;
	public static final int END = 1;
	private SerialSplitDTO serial = null;
	private SeriesDTO series = null;
	private int loadContentState = -1;
	private boolean isPending = false;
	private boolean isLoadingBook = false;
	private RelativeLayout viewerLayout;
	private LinearLayout scrap_color;
	private RelativeLayout pageView;
	private RelativeLayout curr;
	private RelativeLayout next;
	private EpubView currIv;
	private EpubView nextIv;
	private Preference pref;
	private EpubDocument epubDocument;
	private TextView scrap_menu2_share;
	private TextView scrap_menu2_highlighterPen;
	private TextView scrap_menu2_memo;
	private TextView scrap_menu2_tts_listen;
	private LinearLayout scrap_menu2;
	private ImageView bookMark1;
	private ImageView bookMark2;
	private LinearLayout scrap_menu3;
	private TextView scrap_menu3_continue_scrap;
	private LinearLayout scrap_menu3_forward;
	private TextView scrap_menu2_delete;
	private LinearLayout scrap_menu1;
	private LinearLayout scrap_menu1_back;
	private TextView scrap_menu1_memo;
	private TextView scrap_menu1_highlighterPen;
	private TextView scrap_menu1_share;
	private TextView scrap_menu1_tts_listen;
	private TextView scrap_menu1_search;
	private MyLibraryManager mylibraryManager;
	private DownloadDTO book;
	private TTSPlayer ttsPlayer = null;
	private TTSHeadSetBroadCastReceiver headSetReceiver;
	private NotificationPlayerReceiver notificationPlayerReceiver;
	private boolean enableViewPrev = false;
	private boolean enableViewNext = false;
	private TimeTickReceiver timeTickReceiver;
	private ContinuousOrderCheckHelperImpl continueCheck;
	private boolean isOpenedOrderActivity = false;
	private boolean isTTSBackground;
	private MagnifierView magnifierView;
	private int drawFlag;
	private long lastInvalidate;
	private boolean isChangingTTS;
	private boolean isTTSStopped;
	private int point = 2;
	private Handler postHandler;
	private int ttsPage = 0;
	private long ttsStart = 0l;
	private boolean isOverScrapCharacter;
	private LinearLayout addInfoAll;
	private FrameLayout addInfo;
	private boolean checkAddInfoLayout;
	private String addInfoTime;
	private TextView addInfoLoading;
	private TextView addInfoRight;
	private TextView addInfoLeft;
	private ProgressBar loadingGif;
	private DisplayManager displayManager;
	private DisplayManager.DisplayListener displayListener;
	private int brightY;
	private boolean isChangingBrightness;

	public class NotificationPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction != null && !"".equals(intentAction)) {
				if (intentAction.equals("TTS_NOTIFICATION_PLAY")) {
					// Command 4 resumes and command 2 pauses. Other commands are ignored. This
					// relies on ttsPlayer having been set in onCreate before the receiver was
					// registered.
					if (ttsPlayer.getCommand() == 4) {
						ttsPlayer.resume();
					} else if (ttsPlayer.getCommand() == 2) {
						ttsPlayer.pause(false);
					}
				}
			}
		}
	}

	/**
	 * Returns the live fields rather than copies, so the order check always sees the book that is
	 * currently open.
	 */
	private class ContinuousOrderCheckHelperImpl extends ContinuousOrderCheckHelper {

		@Override
		protected DownloadDTO getBook() {
			return book;
		}

		@Override
		protected SeriesDTO getSeries() {
			return series;
		}

		@Override
		protected SerialSplitDTO getSerial() {
			return serial;
		}
	}

	private class TTSHeadSetBroadCastReceiver extends BroadcastReceiver {

		private boolean isCheckedHeadset = false;

		public TTSHeadSetBroadCastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// ACTION_HEADSET_PLUG is sticky, so a broadcast arrives as soon as the receiver is
			// registered in onCreate.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					// the first broadcast is the sticky current state, not a plug change
					if (!isCheckedHeadset) {
						isCheckedHeadset = true;
						return;
					}

					// A state of 0 means the headset was unplugged. Playback is paused only when
					// the command is 2, and any other command is left as it is.
					if (intent.getIntExtra("state", 0) == 0) {
						if (ttsPlayer.getCommand() == 2) {
							ttsPlayer.pause(false);
						}
					} else {
						intent.getIntExtra("state", 0);

					}
				}
			}
		}
	}

	private class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction != null && !"".equals(intentAction)) {
				// ACTION_TIME_TICK arrives once a minute, so the shown clock can lag by up to a
				// minute.
				if (intentAction.equals(Intent.ACTION_TIME_TICK)) {
					changeCurrentTime();
				}
			}
		}
	}

	private boolean isTTSPlayWhenOnCreate;
	private long prevSelectionStart = -1;
	private boolean rotateScreen180Degree;

	final EpubSurfaceView.ThisOnScrollChangedListener scrollChangedListener = new EpubSurfaceView.ThisOnScrollChangedListener() {
		@Override
		public void onScrollChange(View v, int l, int t, int oldl, int oldt) {
			if (epubDocument != null) {
				// When the document rejects the new offset, the view is scrolled back to the old
				// one and the loading indicator is shown.
				if (!epubDocument.setScrollY(t)) {
					mContentView.scrollTo(oldl, oldt);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadingGif.setVisibility(View.VISIBLE);
						}
					});
					if (ttsPlayer != null) {
						if (ttsPlayer.shouldPlay()) {
							// drawFlag is also changed from other threads, so the reset from 3 to
							// 0 is done under the activity lock before the TTS page advances.
							synchronized (Epub30ViewerActivity.this) {
								if (drawFlag == 3) {
									drawFlag = 0;
								}
							}
							// Only when TTS should keep playing does a rejected scroll move TTS on
							// to the next page.
							ttsNextPage();
						}
					}
				}
			}
		}

		@Override
		public void onOverScroll(View v, int scrollX, int scrollY) {

			// A negative offset means the view was pulled past the top, and an offset beyond the
			// content height means past the bottom. The page turn is posted so it runs after this
			// scroll callback returns.
			if (scrollY < 0) {
				postHandler.post(() -> prev());
			} else if (scrollY + v.getHeight() > mContentView.getContentHeight()) {
				postHandler.post(() -> next());
			}
		}
	};
	private ImageView bookmarkScroll;
	private boolean isFastScraping;
	private String author;
	private View background;
	private View booknavi_ltr;
	private View booknavi_rtl;
	private View booknavi_scroll;
	private View booknavi_ttb;
	private Rect canvasRect;
	private Bitmap captureBitmap;
	private Canvas captureCanvas;
	private Drawable currClick;
	private String firstScrapSelectionHref;
	private GestureDetector gestureDetector;
	private boolean isScheduledFastScrap;
	private boolean isScrolling;
	private String linkHref;
	private int linkX;
	private int linkY;
	private int longClickX;
	private int longClickY;
	private EpubSurfaceView mContentView;
	private Drawable memoBtn;
	private Bitmap memoBtnBitmap;
	private Rect naviMenuRectLR;
	private Rect naviMenuRectTB;
	private int naviX;
	private int naviY;
	private Rect scrapMenuDrawRect;
	private float scrapScrollBottomRange;
	private float scrapScrollTopRange;
	private Bundle searchBundle;
	private ReadInfoDTO selectedDTO;
	private long selectionEnd;
	private Drawable selectionEndBtn;
	private Bitmap selectionEndBtnBitmap;
	private int selectionEndBtnMargin;
	private Rect selectionEndBtnRect;
	private Rect selectionEndRect;
	private String selectionHref;
	private long selectionStart;
	private Drawable selectionStartBtn;
	private Bitmap selectionStartBtnBitmap;
	private int selectionStartBtnMargin;
	private Rect selectionStartBtnRect;
	private Rect selectionStartRect;
	private SentenceText sentence;
	private String title;
	private int touchSlop;
	private String ttsHref;
	private Rect viewRect;
	private PowerManager.WakeLock wakeLock;
	private int state = 0;
	private long lastBackPressed = 0L;
	private int addInfoCurrPage = -1;
	private int addInfoTotalPage = -1;
	private String addInfoNavLabel = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_epub_viewer);

		if (BookPlayer.hasKitKat()) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		if (BookPlayer.hasDisplayCutout()) {
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		pref = BookPlayer.getInstance().getPreference();
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		postHandler = new Handler();

		// The player is kept on BookPlayer and shared, so playback can outlive this activity. It
		// is created only when none exists yet.
		ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
		if (ttsPlayer == null) {
			ttsPlayer = new TTSPlayer(this);
			BookPlayer.getInstance().setTTSPlayer(ttsPlayer);
		}

		headSetReceiver = new TTSHeadSetBroadCastReceiver();
		IntentFilter headsetIntentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headSetReceiver, headsetIntentFilter);

		notificationPlayerReceiver = new NotificationPlayerReceiver();
		registerTTSNotiPlayer();

		timeTickReceiver = new TimeTickReceiver();
		registerTimeTick();

		continueCheck = new ContinuousOrderCheckHelperImpl();

		sentence = null;

		isChangingTTS = false;
		isTTSStopped = false;
		isTTSBackground = false;

		// The activity must be registered as controller before the book loads, because TTS
		// callbacks may come back into it.
		BookPlayer.getInstance().setEpub30ViewerActivity(this);
		ttsPlayer.setController(this);

		findLayout();

		// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps list.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);


		// If opening the book or loading read info fails, errorStop runs and onCreate returns
		// early. The next-book playback, the continuation check, orientation, navigation areas and
		// the cutout listener are then never set up.
		synchronized (this) {
			try {
				initEpub(getIntent());
				downloadReadInfo();
				downloadLastReadInfo();
			} catch (Throwable e) {
				e.printStackTrace();
				errorStop(e);
				return;
			}

		}

		if (ttsPlayer.isTTSNextBook()) {
			isTTSPlayWhenOnCreate = true;
			ttsNextBookPlay();

		}
		if (book != null) {
			// For service types other than 3, 4, 5, 11 and 12, prev and next stay disabled until
			// CheckContinuesViewTasker finishes on the thread pool.
			if (!(book.getService_type() == 3
					|| book.getService_type() == 11
					|| book.getService_type() == 4
					|| book.getService_type() == 5 || book.getService_type() == 12)) {
				enableViewPrev = false;
				enableViewNext = false;
				new CheckContinuesViewTasker().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[]{});
			}
		}

		// Rotation is locked while TTS is playing, so a turn of the device does not reflow the
		// page being read aloud.
		if (ttsPlayer.isPlaying()) {
			BookPlayer.initOrientation(this, false, pref.getFixedOrientation());
		} else {
			BookPlayer.initOrientation(this, pref.isEnableRotate(),
					pref.getFixedOrientation());
		}

		// Scroll mode always uses direction 0 for the navigation areas, whatever the page
		// direction setting is.
		if (isScrollView()) {
			initNaviRect(0);
		} else {
			initNaviRect(pref.getPageDirection());
		}


		checkFileUpdate();


		if (BookPlayer.hasDisplayCutout()) {
			registerDisplayListener();
			relocateAddInfoLayout();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved values are copied from the launching intent, not from the current reading
		// position. With no intent, nothing is saved.
		if (getIntent() == null) return;
		outState.putParcelable("book", (DownloadDTO) getIntent().getParcelableExtra("book"));
		outState.putParcelable("serial", (SerialSplitDTO) getIntent().getParcelableExtra("serial"));
		outState.putParcelable("series", (SeriesDTO) getIntent().getParcelableExtra("series"));
		outState.putInt("loadContentState", getIntent().getIntExtra("loadContentState", -1));
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The viewer is not restored in place. It is relaunched through LoadActivity with the same
		// extras, and this instance finishes.
		if (savedInstanceState != null) {
			Intent intent = new Intent(this, LoadActivity.class);
			intent.putExtra("book", (DownloadDTO) savedInstanceState.getParcelable("book"));
			intent.putExtra("serial", (SerialSplitDTO) savedInstanceState.getParcelable("serial"));
			intent.putExtra("series", (SeriesDTO) savedInstanceState.getParcelable("series"));
			intent.putExtra("loadContentState", savedInstanceState.getInt("loadContentState"));
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && BookPlayer.hasKitKat()) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (ttsPlayer != null && ttsPlayer.isPlaying()) {
			BookPlayer.initOrientation(this, false, pref.getFixedOrientation());
		} else {
			BookPlayer.initOrientation(this, pref.isEnableRotate(),
					pref.getFixedOrientation());
		}
		// The layout is inflated again, so findLayout must run afterwards to rebind every view
		// field before anything is drawn.
		setContentView(R.layout.activity_epub_viewer);
		findLayout();

		if (BookPlayer.hasDisplayCutout()) {
			// Posting to the decor view lets layout finish before the cutout bounds are measured
			// and the book is redrawn.
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					BookPlayer.calcDisplayCutoutBound(Epub30ViewerActivity.this);
					relocateAddInfoLayout();
					reDrawEpub();
				}
			});
		} else {
			reDrawEpub();
		}
	}

	private void reDrawEpub() {
		try {
			// Selections are cleared first, because their rects belong to the old layout.
			clearScrapAll();
			initEpub(getIntent());
			if (isScrollView()) {
				initNaviRect(0);
			} else {
				initNaviRect(pref.getPageDirection());
			}

		} catch (Throwable e) {
			e.printStackTrace();
			errorStop(e);
		}
	}

	/**
	 * 바꾸려는 인텐트에 저장된 책정보와 현재 저장된 객체가 다른지 여부를 알려 함. 다른형태일경우 새로 책을 열어야함.
	 */
	private boolean isChangeSunny(Intent intent) {

		if (intent != null) {

			DownloadDTO changedBook = intent
					.getParcelableExtra("book");
			SerialSplitDTO changedSerial = intent
					.getParcelableExtra("serial");
			SeriesDTO changedSeries = intent
					.getParcelableExtra("series");

			return (changedBook != null && !changedBook.equals(book))
					|| (changedSerial != null && !changedSerial.equals(serial))
					|| (changedSeries != null && !changedSeries.equals(series));

		} else {
			return false;
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The brightness extra defaults to 1.0. When auto brightness is on it is ignored and -1.0f
		// is passed instead.
		float brightness = intent.getFloatExtra(
				"screenBrightness", 1.0f);
		if (!pref.isAutoBrithness()) {
			changeScreenBrightness(brightness);
		} else {
			changeScreenBrightness(-1.0f);
		}

		if (ttsPlayer != null && ttsPlayer.isPlaying()) {
			BookPlayer.initOrientation(this, false, pref.getFixedOrientation());
		} else {

			BookPlayer.initOrientation(this, pref.isEnableRotate(),
					pref.getFixedOrientation());
		}

		synchronized (this) {

			// A different book means the current one is closed before the new one opens. The
			// return skips the navigation and search updates below.
			if (isChangeSunny(intent)) {
				try {
					closeBook();
					initEpub(intent);
					return;
				} catch (Throwable e) {
					e.printStackTrace();
					errorStop(e);
				}
			} else {
				// For the same book, content is reloaded in the background only when the page view
				// mode has not changed.
				if (!checkChangedPageView()) {
					backgroundLoading();
				}
			}
		}

		if (isScrollView()) {
			initNaviRect(0);
		} else {
			initNaviRect(pref.getPageDirection());
		}
		// An intent without a search bundle keeps the previous one.
		if (intent.getBundleExtra("search") != null) {

			searchBundle = intent.getBundleExtra("search");
		}



	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for request code 2 are handled. Settings, font and order screens are all
		// started with code 2, so their results also come back here.
		if (requestCode == 2) {
			switch (resultCode) {
				case 1: {
					shutdown(null);
					break;
				}

				case 3: {
					// The highlighter list is reloaded before refresh so that the new memo is
					// drawn.
					epubDocument.updateHighlighterPenList();
					refresh();
					BookPlayer.showToast(this, getString(R.string.save_memo), 0);
					break;
				}

				case 4: {
					refresh();
					break;
				}

				case 5: {
					if (isScrollView()) {
						drawScrollBookmark();
					} else {
						drawBookmark(curr);
					}
					break;
				}

				case 7: {
					/**
					 * 추가 주문이 있는 경우 현재 열려있는 책을 닫고 새로운 책을 실행해야함.
					 */
					isOpenedOrderActivity = false;
					// The next book is opened before this viewer shuts down. data must not be null
					// here.
					ContinuousOrderCheckHelper.openViewNextBookActivity(this,
							(B2COrder.Order) data.getParcelableExtra("order"));
					shutdown(null);
					break;
				}

				case 8: {
					isOpenedOrderActivity = false;

					break;
				}

				case 9: {
					/**
					 * 추가구매
					 */
					isOpenedOrderActivity = false;
					// The order screen is started with request code 2, so its result returns to
					// this method.
					ContinuousOrderCheckHelper.openOrderActivity(this,
							(B2COrder.Order) data.getParcelableExtra("order"), data.getIntExtra("flag", 1), 2);
					break;
				}

				case 16: {
					prevBook();
					break;
				}

				case 17: {
					nextBook();
					break;
				}

				case 10: {
					// Colors are applied before the settings screen is reopened, so the change
					// shows behind it.
					changeViewerColor();
					changeAddInfoLayoutColor();
					startActivityForResult(new Intent(this,
							EpubViewerSettingActivity.class), 2);
					overridePendingTransition(R.anim.push_left_in, 0);
					break;
				}

				case 11: {
					startActivityForResult(new Intent(this,
							EpubViewerSettingActivity.class), 2);
					overridePendingTransition(R.anim.push_left_in, 0);
					break;
				}

				case 12: {
					startActivityForResult(new Intent(this,
							EpubSettingActivity.class), 2);
					break;
				}

				case 13: {
					startActivityForResult(new Intent(this,
							EpubFontActivity.class), 2);
					break;
				}

				case RESULT_CANCELED:
				// Any unhandled result, including a cancel, restores free rotation, but only once
				// TTS has stopped.
				default: {
					if (ttsPlayer.isStopped()) {
						BookPlayer.initOrientation(this, pref.isEnableRotate(),
								pref.getFixedOrientation());
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mContentView.onResume();
		// Coming back to the foreground clears the background flag that onStop sets.
		isTTSBackground = false;

		if (!pref.isAutoBrithness()) {
			changeScreenBrightness(pref.getScreenBrightness());
		} else {
			changeScreenBrightness(-1.0f);
		}

		changeToWakeMode(pref.isWakeMode());

		// The info bar is not updated while a load is pending.
		if (!isPending) {
			changeAddInfoView(false);
		}
	}

	@Override
	protected void onPause() {

		// The wake mode is turned off while paused and applied again in onResume.
		changeToWakeMode(false);

		super.onPause();
	}

	@Override
	protected void onStop() {

		// Command 2 during onStop marks TTS as running in the background.
		if (ttsPlayer != null && ttsPlayer.getCommand() == 2) {
			isTTSBackground = true;
		}
		try {

			// A failed save is only logged, so the widget refresh may be skipped but
			// scrollViewOnPause still runs.
			saveLastRead();

			WidgetProvider.refreshWidgetList(this);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		scrollViewOnPause();

		super.onStop();

	}
}
