/*
 * Shows an EPUB book that another component has already opened and left on the BookPlayer
 * singleton. It uses either two page containers that trade places after each turn or one
 * continuous scroll surface, chosen by the page-view preference. Touch input is routed by the
 * `state` field to page turning, text selection and the scrap menus, a fast highlighter drag, or
 * listen mode. The document reports loads and page changes back through EpubChangedListener
 * callbacks, which move `drawFlag` forward and post redraws through `postHandler`, while
 * TTSController callbacks chain sentences, turn pages and move on to the next volume during
 * listening. Highlights, memos, bookmarks and the last-read position go through MyLibraryManager
 * and are queued for upload, and background tasks decide whether the previous or next serial or
 * series volume can be opened or must be bought.
 */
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
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;
import androidx.core.content.res.ResourcesCompat;
import com.melveto.bookplayer.ViewerEnvironment;
import java.io.IOException;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;
import androidx.core.content.ContextCompat;
import com.melveto.epubreader.EpubTocItem;
import com.melveto.widget.SafeAlertDialog;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import android.graphics.Point;
import android.util.TypedValue;
import com.melveto.epubreader.ObjectInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewManager;
import android.view.Window;
import android.view.animation.Animation;
import com.melveto.bookplayer.NextPageEffect;
import android.graphics.Paint;
import android.text.Html;
import com.melveto.mylibrary.dto.ShareDTO;
import com.melveto.tts.TTSException;
import com.melveto.hyoyeon.manage.ManagementDTO;
import android.text.TextUtils;
import com.melveto.hyoyeon.manage.DownloadLastReadInfo;
import java.text.ParseException;

/**
 * Reader screen for an EPUB book. Besides the page view it keeps an info bar whose two sides each
 * show the chapter label, the page count, the clock or nothing, and it recolours the
 * text-selection menus to match the viewer theme.
 *
 * EPUB 3.0 전자책을 보기 위한 뷰어 엑티비티
 */
public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
	/**
	 * Public names for the `state` codes; the touch listeners in findLayout and the TTS callbacks
	 * compare `state` with the same numbers written as literals.
	 */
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
	/**
	 * Public names for the startOrEnd argument taken by the selection drawing methods, where 0 is
	 * the start handle and 1 the end handle.
	 */
	public static final int START = 0;
	public static final int END = 1;
	/**
	 * Copied from the launching intent in initEpub. A non-null serial or series makes a page turn
	 * past either end of the content look for the neighbouring volume instead of stopping.
	 */
	private SerialSplitDTO serial = null;
	private SeriesDTO series = null;
	/**
	 * Launch-state extra from the intent, -1 when absent; the value 10 makes downloadLastReadInfo
	 * skip the server check for a newer reading position.
	 */
	private int loadContentState = -1;
  /**
   * 데이터 로딩 대기중 여부~
   */
  private boolean isPending = false;
	/**
	 * Set by the start*Serial and start*Series methods before their background lookup, so a second
	 * end-of-content turn cannot start another lookup; the activity is shut down when the lookup
	 * ends.
	 */
	private boolean isLoadingBook = false;
	private RelativeLayout viewerLayout;
    private LinearLayout scrap_color; //색상 변경 선택화면
	/**
	 * pageView holds the two page containers. Only `curr` stays attached after findLayout; `next`
	 * is drawn and re-added by drawNext, animated in, and then the container and EpubView
	 * references are swapped so that `curr` is the visible page again.
	 */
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
    private LinearLayout scrap_menu3; //스크랩 계속 선택화면 (다음페이지 메뉴)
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
	private DownloadDTO book = null;
	private TTSPlayer ttsPlayer = null;
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy, so they live as
	 * long as the activity.
	 */
	private TTSHeadSetBroadCastReceiver headSetReceiver;
	private NotificationPlayerReceiver notificationPlayerReceiver;
	/**
	 * Filled in by CheckContinuesViewTasker on a pool thread and passed to the menu screen; the
	 * end-of-content toast in animation also reads enableViewNext.
	 */
	private boolean enableViewPrev = false;
	private boolean enableViewNext = false;
	private TimeTickReceiver timeTickReceiver;
	private ContinuousOrderCheckHelperImpl continueCheck;
	/**
	 * True while a purchase check or order screen is in progress, and openBuyActivity returns
	 * early while it is set. closeBook, the order results 7, 8 and 9, and BuyCheckTasker clear it.
	 */
	private boolean isOpenedOrderActivity = false;
	/**
	 * Set in onStop while TTS is playing and cleared in onResume. While it is true, drawNext skips
	 * view work and animation, and ttsNextPage jumps the scroll position with setScrollY instead
	 * of scrollBy.
	 */
	private boolean isTTSBackground;
	private MagnifierView magnifierView;
  /**
   * 그리기작업 플래그 ~
   */
  private int drawFlag;
	private long lastInvalidate;
	/**
	 * Set between onChangingConfig and onChangedConfig so onSentenceFinished ignores the sentence
	 * that ends while TTS settings are applied; onChangedConfig then replays `sentence`.
	 */
	private boolean isChangingTTS;
	/**
	 * Set by onSentenceStopped and cleared by onSentenceStarting, so a finish callback that
	 * arrives after a stop does not advance playback.
	 */
	private boolean isTTSStopped;
    /**
     * Screen region or object code from the last touch down: 1 left, 2 centre, 3 right, 5 top, 6
     * bottom, 4 link, 7 footnote, 8 embedded object, and 0 once the finger has moved or a long
     * click has fired.
     */
    private int point = 2;
	/**
	 * Created on the main thread in onCreate, so runnables posted from document and TTS callbacks
	 * run on the UI thread.
	 */
	private Handler postHandler;
	/**
	 * Where listening resumes after a page turn: ttsHref is the content, ttsPage the page and
	 * ttsStart the object index, read by ttsNextFilePlayChecking once the new page is drawn.
	 */
	private int ttsPage = 0;
	private long ttsStart = 0l;
	/**
	 * Set when a selection would pass 1000 characters and cleared when it fits again, so the
	 * warning toast shows once per crossing instead of on every move event.
	 */
	private boolean isOverScrapCharacter;
	private LinearLayout addInfoAll;
	private FrameLayout addInfo;
	/**
	 * When true, checkChangedPageView rebuilds the layout even if the page-view preference is
	 * unchanged; checkAddInfoLayout() clears it after re-checking whether the info bar is shown.
	 */
	private boolean checkAddInfoLayout;
	/**
	 * Last clock text drawn. setAddInfo compares it with the current time, so the bar is redrawn
	 * when only the minute has changed.
	 */
	private String addInfoTime;
	private TextView addInfoLoading;
	private TextView addInfoRight;
	private TextView addInfoLeft;
	private ProgressBar loadingGif;
	private DisplayManager displayManager;
	private DisplayManager.DisplayListener displayListener;
	/**
	 * Y of the touch down when it landed in the centre column, where a brightness drag can start;
	 * 0 means this gesture cannot change brightness.
	 */
	private int brightY;
	private boolean isChangingBrightness;

	/**
	 * Registered for the broadcast action named in registerTTSNotiPlayer, it toggles listening
	 * between paused and playing from the notification.
	 */
	public class NotificationPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction != null && !"".equals(intentAction)) {
				if (intentAction.equals("TTS_NOTIFICATION_PLAY")) {
					// Command PAUSE resumes and command START pauses. Other commands are ignored. This
					// relies on ttsPlayer having been set in onCreate before the receiver was
					// registered.
					if (ttsPlayer.getCommand() == TTSPlayer.PAUSE) {
						ttsPlayer.resume();
					} else if (ttsPlayer.getCommand() == TTSPlayer.START) {
						ttsPlayer.pause(false);
					}
				}
			}
		}
	}

	/**
	 * Hands the helper the activity's current book, series and serial. The getters read the fields
	 * at call time, so a check sees whichever book is open when it runs.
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

		/**
		 * Reset only when a new receiver is built, which happens once per onCreate.
		 */
		private boolean isCheckedHeadset = false;

		public TTSHeadSetBroadCastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					// the first broadcast is the sticky current state, not a plug change
					if (!isCheckedHeadset) {
						isCheckedHeadset = true;
						return;
					}

					// A state of 0 means the headset was unplugged. Playback is paused only when
					// the command is START, and any other command is left as it is.
					if (intent.getIntExtra("state", 0) == 0) {
						if (ttsPlayer.getCommand() == TTSPlayer.START) {
							ttsPlayer.pause(false);
						}
					} else {
						intent.getIntExtra("state", 0);

					}
				}
			}
		}
	}

	/**
	 * ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
	 * code, which registerTimeTick does.
	 */
	private class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction != null && !"".equals(intentAction)) {
				if (intentAction.equals(Intent.ACTION_TIME_TICK)) {
					changeCurrentTime();
				}
			}
		}
	}

	/**
	 * Set in onCreate only when the TTS player reports that the previous viewer ended a book while
	 * listening; ttsNextBookPlay does nothing while it is false.
	 */
	private boolean isTTSPlayWhenOnCreate;
    private long prevSelectionStart = -1; //다음페이지 스크랩 시작 전 페이지 스크랩 시작지점 기억
	/**
	 * Set by the display listener on a half turn of the screen. The next initEpub sees unchanged
	 * sizes, keeps the laid-out pages, resets only the view rectangles, redraws and clears the
	 * flag.
	 */
	private boolean rotateScreen180Degree;

	/**
	 * Connects the scroll surface to the document: every new offset is passed on, and dragging
	 * past either end of the content turns to the previous or next content.
	 */
	final EpubSurfaceView.ThisOnScrollChangedListener scrollChangedListener = new EpubSurfaceView.ThisOnScrollChangedListener() {
		@Override
		public void onScrollChange(View v, int l, int t, int oldl, int oldt) {
			if (epubDocument != null) {
				// When the document refuses an offset, the surface is put back to the previous one
				// and the spinner is shown. If listening should go on, a drawFlag of 3 is reset to
				// 0 first, because ttsNextPage returns at once while drawFlag is 3 or 5 and would
				// otherwise never request the turn.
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
							synchronized (Epub30ViewerActivity.this) {
								if (drawFlag == 3) {
									drawFlag = 0;
								}
							}
							ttsNextPage();
						}
					}
				}
			}
		}

		@Override
		public void onOverScroll(View v, int scrollX, int scrollY) {

			// A negative offset lies above the first line, and an offset whose bottom edge passes
			// the content height lies past the last line. The turn is posted so it runs after the
			// current scroll event has finished.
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
    private Rect canvasRect; // viewer의 크기
	private Bitmap captureBitmap;
	private Canvas captureCanvas;
	private Drawable currClick;
	private String firstScrapSelectionHref;
	private GestureDetector gestureDetector;
	private boolean isScheduledFastScrap;
	private boolean isScrolling = false;
	private String linkHref = null;
	private int linkX = 0;
	private int linkY = 0;
	private int longClickX;
	private int longClickY;
	private EpubSurfaceView mContentView;
    private Drawable memoBtn; // 메모 버튼
	private Bitmap memoBtnBitmap;
	private Rect naviMenuRectLR;
	private Rect naviMenuRectTB;
	private int naviX;
	private int naviY;
    private Rect scrapMenuDrawRect; //스크랩 메뉴가 보여질 영역
	private float scrapScrollBottomRange;
	private float scrapScrollTopRange;
	private Bundle searchBundle;
    private ReadInfoDTO selectedDTO; // 현재 선택된 스크랩DTO 정보
	private long selectionEnd;
    private Drawable selectionEndBtn; // 선택 끝지점 버튼
	private Bitmap selectionEndBtnBitmap;
	private int selectionEndBtnMargin;
	private Rect selectionEndBtnRect;
	private Rect selectionEndRect;
	private String selectionHref;
	private long selectionStart;
    private Drawable selectionStartBtn; // 선택 시작지점 버튼
	private Bitmap selectionStartBtnBitmap;
	private int selectionStartBtnMargin;
    private Rect selectionStartBtnRect; //선택 시작지점 버튼 영역, 이 값이 null이 아니면 첫번째 선택인 경우
	private Rect selectionStartRect;
	private SentenceText sentence;
	private String title;
	private int touchSlop;
	private String ttsHref;
    private Rect viewRect; // viewer안에서 책을 그리는 영역
	private PowerManager.WakeLock wakeLock;
    private int state = 0;                        // scrap mode state
    private long lastBackPressed = 0;
	private int addInfoCurrPage = -1;
	private int addInfoTotalPage = -1;
	private String addInfoNavLabel = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_epub_viewer);

		// Hides the status and navigation bars; onWindowFocusChanged applies the same flags again
		// when focus returns.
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

		// Order matters in setup: shared objects first, then receivers, then findLayout, because
		// initEpub sets renderers and colours on the views that findLayout finds.
		pref = BookPlayer.getInstance().getPreference();
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		postHandler = new Handler();

		// The player lives on the BookPlayer singleton, so listening survives this activity being
		// recreated; a new one is created only when none exists yet.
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

		// Registering this activity as the TTS controller routes sentence, timer and config
		// callbacks here.
		BookPlayer.getInstance().setEpub30ViewerActivity(this);
		ttsPlayer.setController(this);

		findLayout();

		// FLAG_SECURE keeps page content out of screenshots and the recent-apps preview; errorStop
		// and occuredException clear it before showing their error dialog.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);


		// Runs under the activity's monitor, which initEpub, ttsNextPage, changedPage and the
		// invalidate methods also use to guard drawFlag and isPending. Any failure while opening
		// ends in errorStop, and the return skips the rest of setup.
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

		// A previous viewer ended its book while listening with auto-play on, so listening
		// restarts here from the start of the current content.
		if (ttsPlayer.isTTSNextBook()) {
			isTTSPlayWhenOnCreate = true;
			ttsNextBookPlay();

		}
		// For service types other than 3, 4, 5, 11 and 12, the previous and next flags start false
		// and are worked out on a pool thread. The menu shows them as enabled only after that
		// check finishes.
		if (book != null) {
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

		// Rotation stays locked while listening; otherwise it follows the rotate preference.
		if (ttsPlayer.isPlaying()) {
			BookPlayer.initOrientation(this, false, pref.getFixedOrientation());
		} else {
			BookPlayer.initOrientation(this, pref.isEnableRotate(),
					pref.getFixedOrientation());
		}

		// Scroll mode shows the scroll guide whatever the direction; page mode picks the guide for
		// its turn direction.
		if (isScrollView()) {
			initNaviRect(0);
		} else {
			initNaviRect(pref.getPageDirection());
		}


		checkFileUpdate();


		// The display listener and inset margins are set up only on screens with a cutout;
		// onDestroy unregisters the listener only when displayManager was set here.
		if (BookPlayer.hasDisplayCutout()) {
			registerDisplayListener();
			relocateAddInfoLayout();
		}
	}

	/**
	 * Only the intent extras are saved. onRestoreInstanceState uses them to start LoadActivity and
	 * finishes this instance, so the book is opened again from scratch instead of restoring viewer
	 * state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getIntent() == null) return;
		outState.putParcelable("book", (DownloadDTO) getIntent().getParcelableExtra("book"));
		outState.putParcelable("serial", (SerialSplitDTO) getIntent().getParcelableExtra("serial"));
		outState.putParcelable("series", (SeriesDTO) getIntent().getParcelableExtra("series"));
		outState.putInt("loadContentState", getIntent().getIntExtra("loadContentState", -1));
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// Re-inflating the layout replaces every view, so findLayout must run again before any
		// view field is used. The display listener also calls this method directly on a half turn.
		setContentView(R.layout.activity_epub_viewer);
		findLayout();

		// With a cutout the work is posted, so the cutout bounds are computed after the decor view
		// has been laid out again.
		if (BookPlayer.hasDisplayCutout()) {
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

	/**
	 * Clears any selection and menus first because they belong to the old views, then reopens the
	 * document on the current intent; any failure ends in errorStop.
	 */
	private void reDrawEpub() {
		try {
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

			// A missing extra never counts as a change. For example, an intent with the same book
			// but a different serial gives true, and one carrying only the same book gives false.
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

		// Brightness comes from the intent and defaults to full. With automatic brightness, -1 is
		// passed, which the float overload hands to the window unchanged so the system setting
		// applies.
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

			// A different book means the current one is closed before the new one opens, and its
			// intent becomes the viewer's. The return skips the navigation and search updates below.
			if (isChangeSunny(intent)) {
				try {
					setIntent(intent);
					closeBook();
					initEpub(intent);
					return;
				} catch (Throwable e) {
					e.printStackTrace();
					errorStop(e);
				}
			} else {
				// Same book: checkChangedPageView rebuilds the layout if the view mode or info bar
				// changed, and if it did nothing the page is reloaded or redrawn in place.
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
		// The search bundle is kept so the next menu launch can restore the search state.
		if (intent.getBundleExtra("search") != null) {

			searchBundle = intent.getBundleExtra("search");
		}



	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is used for every child screen started here, so only the result code
		// tells them apart.
		if (requestCode == 2) {
			switch (resultCode) {
				// Result 1 closes the viewer, saving the reading position first through shutdown.
				case 1: {
					shutdown(null);
					break;
				}

				// A memo was saved, so the document re-reads its highlight list before the page is
				// redrawn.
				case 3: {
					epubDocument.updateHighlighterPenList();
					refresh();
					BookPlayer.showToast(this, getString(R.string.save_memo), 0);
					break;
				}

				case 4: {
					refresh();
					break;
				}

				// Only the bookmark ribbon needs updating, in the form that matches the current
				// view mode.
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
					ContinuousOrderCheckHelper.openViewNextBookActivity(this,
							(B2COrder.Order) data.getParcelableExtra("order"));
					shutdown(null);
					break;
				}

				// The order screen closed without a purchase, so only the guard is cleared and
				// another check may start.
				case 8: {
					isOpenedOrderActivity = false;

					break;
				}

				case 9: {
					/**
					 * 추가구매
					 */
					isOpenedOrderActivity = false;
					// Reopens the order screen for the returned order. The flag extra defaults to
					// 1, the next direction, and the result comes back again with request code 2.
					ContinuousOrderCheckHelper.openOrderActivity(this,
							(B2COrder.Order) data.getParcelableExtra("order"), data.getIntExtra("flag", 1), 2);
					break;
				}

				// Previous and next volume requested from the menu. These go straight to the
				// volume lookup without the page-position checks that prev and next make.
				case 16: {
					prevBook();
					break;
				}

				case 17: {
					nextBook();
					break;
				}

				// The theme changed in the settings screen: text, scrap menus and info bar are
				// recoloured, then the settings screen is reopened.
				case 10: {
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

				// Any other result, cancel included: rotation follows the preference again, but
				// only once listening has stopped.
				case RESULT_CANCELED:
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

		// The surface is resumed unconditionally; scrollViewOnPause pauses it when leaving scroll
		// mode, switching books or stopping.
		mContentView.onResume();
		isTTSBackground = false;

		// Restores the saved manual brightness, or passes -1 to give control back to the system.
		if (!pref.isAutoBrithness()) {
			changeScreenBrightness(pref.getScreenBrightness());
		} else {
			changeScreenBrightness(-1.0f);
		}

		changeToWakeMode(pref.isWakeMode());

		// While a load is pending the bar is left alone; changedPage refreshes it when the
		// document reports the new page.
		if (!isPending) {
			changeAddInfoView(false);
		}
	}

	@Override
	protected void onPause() {

		// Releases keep-screen-on before the activity leaves the foreground; onResume applies the
		// preference again.
		changeToWakeMode(false);

		super.onPause();
	}

	@Override
	protected void onStop() {

		// Command START during onStop marks TTS as running in the background.
		if (ttsPlayer != null && ttsPlayer.getCommand() == TTSPlayer.START) {
			isTTSBackground = true;
		}
		try {

			// The reading position and the shelf widgets are refreshed each time the viewer is
			// hidden, so other screens see current progress.
			saveLastRead();

			WidgetProvider.refreshWidgetList(this);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		scrollViewOnPause();

		super.onStop();

	}

    // 설정이 바뀌면 로딩 중이 아닐 때 다시 로딩한다.
    protected void settingChanged() {
        if (isPending) {
            return;
        }

        backgroundLoading();
    }

    // 백버튼: 로딩 중(isPending)이 아니면 바로 종료한다.
    @Override
    public void onBackPressed() {
        // While a load is pending, a second press between 100 and 1000 ms closes the viewer.
        // Trace: a press at 0 ms records 0 and only shows the toast; a press at 500 ms keeps that
        // time, since 500 is not over 1000, and 500 > 100 shuts down. A press more than 1000 ms
        // later records a new time instead.
        if (lastBackPressed == 0 || System.currentTimeMillis() - lastBackPressed > 1000) {
            lastBackPressed = System.currentTimeMillis();
        }

        if (!isPending) {
            shutdown(null);
        } else {
            if (System.currentTimeMillis() - lastBackPressed > 100) {
                shutdown(null);
            }
            lastBackPressed = System.currentTimeMillis();
            BookPlayer.showToast(Epub30ViewerActivity.this, "'뒤로' 버튼을 한번 더 누르시면 내서재로 이동 됩니다.", Toast.LENGTH_SHORT);
        }
    }

    // 볼륨 키로 페이지를 넘긴다.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a document, or with volume paging off, the keys keep their normal volume role.
        if (epubDocument == null || !pref.isPageMoveOnVolumeKey()) return super.onKeyDown(keyCode,event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // While the first-open guide is shown, a volume key only dismisses it.
                if(epubDocument.isFirstOpen()) {
                    onClickBookNaviInfo();
                    return true;
                }
                // Outside listening the key is consumed, and in scroll mode nothing turns. The
                // selection and the continued-scrap start are cleared so no stale selection
                // carries over to the new page. While listening, the event falls through and the
                // key changes the volume.
                if(!ttsPlayer.isPlaying()){
                    if(!isScrollView()) {
                        // 스크랩을 clear 해준다.
                        clearScrapAll();
                        prevSelectionStart = -1;
                        isScheduledFastScrap = false;
                        // 이전 페이지로 넘겨준다
                        prev();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(epubDocument.isFirstOpen()) {
                    onClickBookNaviInfo();
                    return true;
                }
                if(!ttsPlayer.isPlaying()){
                    if(!isScrollView()) {
                        // 스크랩을 clear 해준다.
                        clearScrapAll();
                        prevSelectionStart = -1;
                        isScheduledFastScrap = false;
                        // 다음 페이지를 넘겨준다
                        next();
                    }
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { // 볼륨 키로 페이지를 넘기는 경우 볼륨 키 이벤트를 소비한다.
        // Key-up is consumed too whenever volume paging is on, to match the consumed key-down.
        if (pref.isPageMoveOnVolumeKey() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // tts를 멈추고 receiver들을 해제한다.
    @Override
    protected void onDestroy() {
        // Listening stops when the viewer is destroyed, and each receiver registered in onCreate
        // is released.
        if (ttsPlayer != null && !ttsPlayer.isStopped()) {
            ttsPlayer.stop(false);
        }
        unregisterReceiver(headSetReceiver);
        unregisterReceiver(notificationPlayerReceiver);
        unregisterReceiver(timeTickReceiver);

        if (BookPlayer.hasPie() && displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        super.onDestroy();
    }

    /**
     * Feeds the scroll surface in scroll mode: only the vertical scroll distance is used, and
     * fling velocities are negated before being passed on.
     */
    private class ThisGestureListender extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            mContentView.onDown((int) event.getX(), (int) event.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mContentView.onScroll(0, (int) (distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mContentView.onFling(-(int) velocityX, -(int) velocityY);
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any view's touch listener, so in view and listen states each gesture starts
        // from a clean baseline: the down point for the tap and swipe tests, the long-click point,
        // and no brightness drag. In the scrap and fast-highlight states the values from the long
        // press are kept.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            if (state == 0 || state == 3) {
                point = 0;
                naviX = (int) ev.getX();
                naviY = (int) ev.getY();
                longClickX = naviX;
                longClickY = naviY;
                brightY = 0;
                isChangingBrightness = false;
                isFastScraping = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 하나로 통합된 layout에 자식 layout들의 id를 가져오고 값들을 세팅해준다.
    private void findLayout() {
        booknavi_ltr = findViewById(R.id.booknavi_ltr);
        booknavi_ltr.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_rtl = findViewById(R.id.booknavi_rtl);
        booknavi_rtl.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_ttb = findViewById(R.id.booknavi_ttb);
        booknavi_ttb.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_ltr.setVisibility(View.GONE);
        booknavi_rtl.setVisibility(View.GONE);
        booknavi_ttb.setVisibility(View.GONE);
        booknavi_scroll = findViewById(R.id.booknavi_scroll);
        booknavi_scroll.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_scroll.setVisibility(View.GONE);

        loadingGif = findViewById(R.id.loadingGifGray1);
        viewerLayout = findViewById(R.id.viewer_layout);
        pageView = (RelativeLayout) findViewById(R.id.pageView);
        curr = (RelativeLayout) pageView.findViewById(R.id.page1);
        currIv = (EpubView) curr.findViewById(R.id.bookPage);

        next = (RelativeLayout) pageView.findViewById(R.id.page2);
        nextIv = (EpubView) next.findViewById(R.id.bookPage);

        // Only curr stays attached; drawNext re-adds next when a turn is drawn.
        pageView.removeView(next);
        bookMark1 = (ImageView) curr.findViewById(R.id.bookmarkBig);
        bookMark2 = (ImageView) next.findViewById(R.id.bookmarkBig);
        // Tapping the ribbon removes the bookmark for the current page and hides the ribbon at
        // once.
        bookMark1.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });
        bookMark2.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });

        // Page-mode touches go by state: 2 to the fast highlighter drag, 1 to the selection
        // handles, and any other state, view and listen included, to page turning.
        pageView.setOnTouchListener((v, event) -> {
            switch (state) {
                case 2:
                    return onTouchEventInFastHighlihgerPen(v, event);
                case 1:
                    return onTouchEventInScrap(v, event);
                default:
                    return onPageTouchMode(event);
            }
        });
        pageView.setOnLongClickListener(v -> onLongClickEvent());

        bookmarkScroll = findViewById(R.id.bookmarkScroll);
        bookmarkScroll.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });

        mContentView = findViewById(R.id.fullscreen_content);
        gestureDetector = new GestureDetector(this, new ThisGestureListender());
        // In scroll mode the gesture detector is fed only outside states 1 to 3, so while
        // listening (state 3) the content cannot be dragged or flung, although taps are still
        // handled.
        mContentView.setOnTouchListener((v, event) -> {
            switch (state) {
                case 2:
                    return onTouchEventInFastHighlihgerPen(v, event);
                case 1:
                    return onTouchEventInScrap(v, event);
                case 3:
                    return onScrollTouchMode(event);
                default: {
                    gestureDetector.onTouchEvent(event);
                    return onScrollTouchMode(event);
                }
            }
        });
        mContentView.setOnLongClickListener(v -> onLongClickEvent());
        mContentView.setThisOnScrollChangedListener(scrollChangedListener);
        mContentView.setBackgroundColor(pref.getBackgroundColor());
        background = findViewById(R.id.background);

        // Both handles start as the up arrow; drawSelectionBtn switches a handle to the down arrow
        // when it would fall off the bottom.
        selectionStartBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_up_arrow, null);
        selectionEndBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_up_arrow, null);
        memoBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.viewer_memo_icon, null);
        selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
        selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
        memoBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_memo_icon);

        scrap_menu1 = findViewById(R.id.scrap_menu1);
        scrap_menu1_back = findViewById(R.id.scrap_menu1_back);
        scrap_menu1_back.setOnClickListener(v -> openContinueScrapMenu(true));
        scrap_menu1_highlighterPen = scrap_menu1.findViewById(R.id.highlighterPenBtn);
        // Adds a highlight in the saved pen colour straight from the main menu; the underline
        // colour is stored as scrap type 1 and every other colour as type 0.
        scrap_menu1_highlighterPen.setOnClickListener(v -> {
            addScrap(pref.getHighlighterPenColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE? 1: 0, pref.getHighlighterPenColor());
            clearScrapAll();
        });
        scrap_menu1_memo = scrap_menu1.findViewById(R.id.memoBtn);
        scrap_menu1_memo.setOnClickListener(v -> onClickMemoBtn());
        scrap_menu1_search = scrap_menu1.findViewById(R.id.searchBtn);
        scrap_menu1_search.setOnClickListener(v -> onClickSearchBtn());
        scrap_menu1_share = scrap_menu1.findViewById(R.id.shareBtn);
        scrap_menu1_share.setOnClickListener(v -> onClickShareBtn());
        scrap_menu1_tts_listen = scrap_menu1.findViewById(R.id.tts_listenBtn);
        scrap_menu1_tts_listen.setOnClickListener(v -> {
            scrap_menu1.setVisibility(View.GONE);
            onClickTtsListenBtn();
        });

        scrap_menu2 = findViewById(R.id.scrap_menu2);
        scrap_menu2_delete = scrap_menu2.findViewById(R.id.deleteBtn);
        scrap_menu2_delete.setOnClickListener(v -> onClickDeleteBtn());
        scrap_menu2_highlighterPen = scrap_menu2.findViewById(R.id.highlighterPenBtn);
        scrap_menu2_highlighterPen.setOnClickListener(v -> openScrapColorMenu());
        scrap_menu2_memo = scrap_menu2.findViewById(R.id.memoBtn);
        scrap_menu2_memo.setOnClickListener(v -> onClickMemoEditBtn());
        scrap_menu2_share = scrap_menu2.findViewById(R.id.shareBtn);
        scrap_menu2_share.setOnClickListener(v -> onClickShareBtn());
        scrap_menu2_tts_listen = scrap_menu2.findViewById(R.id.tts_listenBtn);
        scrap_menu2_tts_listen.setOnClickListener(v->{
            scrap_menu2.setVisibility(View.GONE);
            onClickTtsListenBtn();
        });

        scrap_menu3 = findViewById(R.id.scrap_menu3);
        scrap_menu3_continue_scrap = scrap_menu3.findViewById(R.id.scrap_menu3_continue_scrap);
        scrap_menu3_continue_scrap.setOnClickListener(v -> onClickContinueScrapBtn());
        scrap_menu3_forward = scrap_menu3.findViewById(R.id.scrap_menu3_forward);
        // From the continue menu, the arrow goes back to the main menu placed at the selection
        // end.
        scrap_menu3_forward.setOnClickListener(v -> {
            openMainScrapMenu(selectionEndRect, true);
        });

        scrap_color = findViewById(R.id.scrap_color);
        scrap_color.findViewById(R.id.color1).setOnClickListener(v -> onClickScrapColorBtn(0));
        scrap_color.findViewById(R.id.color2).setOnClickListener(v -> onClickScrapColorBtn(1));
        scrap_color.findViewById(R.id.color3).setOnClickListener(v -> onClickScrapColorBtn(2));
        scrap_color.findViewById(R.id.color4).setOnClickListener(v -> onClickScrapColorBtn(3));
        scrap_color.findViewById(R.id.color5).setOnClickListener(v -> onClickScrapColorBtn(4));


        magnifierView = findViewById(R.id.magnifier);
        addInfo = findViewById(R.id.addInfo);
        addInfoLoading = findViewById(R.id.addInfoLoading);
        // Fixed 28 dp info bar; getNavLabelScrollView allows for the same 28 dp.
        addInfo.getLayoutParams().height = dpToPx(28);
        addInfoAll = findViewById(R.id.addInfoAll);
        addInfoLeft = findViewById(R.id.addInfoLeft);
        addInfoRight = findViewById(R.id.addInfoRight);
    }

    private synchronized void initEpub(Intent intent) throws IOException {
        // A null intent keeps the book fields from the previous open.
        if(intent != null) {
            book = intent.getParcelableExtra("book");
            serial = intent.getParcelableExtra("serial");
            series = intent.getParcelableExtra("series");
            loadContentState = intent.getIntExtra("loadContentState", -1);
        }

        // The document is opened elsewhere and left on the singleton. If it is missing, the
        // IOException thrown here ends in errorStop in every caller shown.
        epubDocument = BookPlayer.getInstance().getEpubDocument();
        if (epubDocument == null) {
            throw new IOException(getString(R.string.not_enough_memory));
        }
        if (isScrollView()) {
            setScrollMode();
            mContentView.setSurfaceRenderer(epubDocument);
        } else {
            setPageMode();
            currIv.setSurfaceRenderer(epubDocument);
            nextIv.setSurfaceRenderer(epubDocument);
        }

        viewerLayout.setBackgroundColor(pref.getBackgroundColor());
        changeScrapMenuColor();
        changeAddInfoLayoutColor();

        // isPending blocks touches and page turns until one of the branches below, or a later
        // document callback, finishes the first draw.
        isPending = true;
        epubDocument.setEpubChangedListener(this);
        epubDocument.setSurfaceResources(selectionStartBtnBitmap, selectionEndBtnBitmap, memoBtnBitmap);

        // A serial's title is the book title plus its episode count; otherwise the document's own
        // title is used.
        if (serial != null) {
            title = book.getTitle() + " " + serial.getSerialcount() + "화";
        } else {
            title = epubDocument.getTitle();
        }
        author = book.getAuthor();

        // viewRect is the area the book is drawn in and canvasRect is the whole screen. In scroll
        // mode the view rectangle keeps its horizontal margins but spans the full screen height.
        viewRect = BookPlayer.getInstance().makeViewRect(this, true);
        canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
        if (isScrollView()) {
            viewRect = new Rect(viewRect.left, 0, viewRect.right, BookPlayer.SCREEN_SIZE.y);
            mContentView.setViewRect(viewRect);
        }
        // A two-page preference falls back to one page on a tablet that is not in landscape.
        int pageView = pref.getEpubPageView();
        if (BookPlayer.isTablet() && isTwoPageView() && BookPlayer.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE) {
            pageView = 0;
        }

        // Auto-scroll bands for dragging a handle in scroll mode, the top and bottom tenth. With a
        // 2000 px view, a finger above y 200 scrolls up and one below y 1800 scrolls down.
        scrapScrollTopRange = viewRect.height() * 0.1f;
        scrapScrollBottomRange = viewRect.height() * 0.9f;

        prevSelectionStart = -1;
        isScheduledFastScrap = false;

        checkAddInfoLayout();
        DisplayMetrics displayMetrics = LoadActivity.makeDisplayMetrics(this);
        // The branch depends on what changed: a new density relays out everything, a new size or
        // page mode calls changeSize, and only when neither changed is the existing layout reused.
        // Either relayout leaves isPending set until the document callbacks clear it.
        if (displayMetrics.density != epubDocument.getDensity()) {
            epubDocument.changeDensity(canvasRect, viewRect, displayMetrics.density);
            backgroundLoading();
        } else if (viewRect.width() != epubDocument.getViewRect().width() ||
                viewRect.height() != epubDocument.getViewRect().height() ||
                pageView != epubDocument.getPageView()) {
            epubDocument.changeSize(pageView, canvasRect, viewRect, pref.getCenterMargin(), BookPlayer.SCREEN_SIZE.y);
            backgroundLoading();
        } else {
            // A half turn keeps the same size, so only the view rectangles are reset and the page
            // is redrawn.
            if (this.rotateScreen180Degree) {
                epubDocument.setViewRect(canvasRect,viewRect);
                isPending = false;
                needsInvalidate();
                changeAddInfoView(true);
                this.rotateScreen180Degree = false;
            } else {
                setMemoBtn();
                // While still loading, drawFlag 1 tells the invalidate methods to end the pending
                // state once the document reports that it can draw.
                if (!epubDocument.isLoadFinished()) {
                    drawFlag = 1;
                    loadingGif.setVisibility(View.VISIBLE);
                } else {
                    isPending = false;
                    needsInvalidate();
                }
            }
        }
    }

    private void initNaviRect(int direction) {
        int canvasWidth = canvasRect.width();
        int canvasHeight = canvasRect.height();

        // The screen is split in thirds. With a 1080 x 1920 canvas, width1 = 640 and width2 = 640,
        // so the top-bottom centre band is y 640 to 1280; width3 = 360, so the centre column is x
        // 360 to 720.
        int width1 = canvasHeight / 3;
        int width2 = (canvasHeight - width1) / 2;
        int width3 = canvasWidth / 3;

        naviMenuRectTB = new Rect(0, width2, canvasWidth, width2 + width1);
        naviMenuRectLR = new Rect(width3, 0, width3 + width3, canvasHeight);

        // On the first open of a book, the guide for the current mode and direction is shown;
        // tapping it or pressing a volume key dismisses it through onClickBookNaviInfo.
        if (epubDocument.isFirstOpen()) {
            if (isScrollView()) {
                booknavi_scroll.setVisibility(View.VISIBLE);
            } else {
                switch (direction) {
                    case 0:
                        booknavi_ltr.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        booknavi_rtl.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        booknavi_ttb.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Either marks a reload as pending so the next invalidate finishes it or, when the document
     * has already loaded, clears the pending state and redraws now.
     */
    private void backgroundLoading() {
        if (!epubDocument.isLoadFinished()) {
            this.drawFlag = 1;
            isPending = true;
            loadingGif.setVisibility(View.VISIBLE);
        } else {
            isPending = false;
            needsInvalidate();
        }
    }

    /**
     * Called from onCreate and from changedPage. The next-book flag is cleared only when a first
     * sentence is found, so a later page callback can retry if the content was not ready yet.
     */
    private synchronized void ttsNextBookPlay() {
        if (epubDocument == null || !isTTSPlayWhenOnCreate) return;
        SentenceText sentence;
        if (isScrollView()) {
            sentence = epubDocument.getSentence(epubDocument.getContentName(), 0, 0L);
        } else {
            sentence = epubDocument.getSentence(epubDocument.getContentName(), 0, 0L, false);
        }
        if (sentence != null) {
            ttsPlayer.setTTSNextBook(false);
            ttsPlayer.play(sentence, getIntent());
            BookPlayer.ttsStartTime = System.currentTimeMillis();
        }
    }

    private void changeViewerColor() {
        if (epubDocument != null) {
            // Themes 1 to 8 map to text colours, and the boolean is true for themes 2 and 8. Any
            // other theme value leaves the text colour alone, but the page is still redrawn.
            switch (pref.getViewerTheme()) {
                case 1:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor1), false);
                    break;
                case 2:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor2), true);
                    break;
                case 3:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor3), false);
                    break;
                case 4:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor4), false);
                    break;
                case 5:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor5), false);
                    break;
                case 6:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor6), false);
                    break;
                case 7:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor7), false);
                    break;
                case 8:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor8), true);
                    break;
            }

            if (mContentView != null) {
                mContentView.setBackgroundColor(pref.getBackgroundColor());
            }

            changeScrapMenuColor();

        }

        refresh();
    }

    private void changeScrapMenuColor() {
        int backgroundColor;
        int textColor;
        // Same theme numbering as changeViewerColor; an unknown theme leaves the menus as they
        // were.
        switch (pref.getViewerTheme()) {
            case 1:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor1);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor1);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor2);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor2);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 3:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor3);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor3);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 4:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor4);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor4);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 5:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor5);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor5);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 6:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor6);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor6);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 7:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor7);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor7);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 8:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor8);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor8);
                setScrapMenuColor(backgroundColor, textColor);
                break;
        }
    }

    private void changeAddInfoLayoutColor() {
        switch (pref.getViewerTheme()) {
            case 1:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor1));
                break;
            case 2:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor2));
                break;
            case 3:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor3));
                break;
            case 4:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor4));
                break;
            case 5:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor5));
                break;
            case 6:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor6));
                break;
            case 7:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor7));
                break;
            case 8:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor8));
                break;
        }
    }

    private void setScrapMenuBackground(View scrapMenu, int backgroundColor) {
        // The 1000 dp radius is far larger than any menu is tall, so both ends of each menu come
        // out fully round.
        int adjust = dpToPx(2);
        float radius = dpToPx(1000);

        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(ContextCompat.getColor(this, R.color.scrapMenuBgColorShadow));
        shadow.setCornerRadius(radius);

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(radius);

        // The shadow layer shows below and to the right of the inset background layer
        Drawable[] layers = {shadow, background};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, adjust, adjust);

        scrapMenu.setBackground(layerDrawable);
    }

    private void setScrapMenuColor(int backgroundColor, int textColor) {
        setScrapMenuBackground(scrap_menu1, backgroundColor);
        setScrapMenuBackground(scrap_menu2, backgroundColor);
        setScrapMenuBackground(scrap_menu3, backgroundColor);
        setScrapMenuBackground(scrap_color, backgroundColor);

        scrap_menu1_highlighterPen.setTextColor(textColor);
        scrap_menu1_memo.setTextColor(textColor);
        scrap_menu1_search.setTextColor(textColor);
        scrap_menu1_share.setTextColor(textColor);
        scrap_menu1_tts_listen.setTextColor(textColor);
        scrap_menu2_highlighterPen.setTextColor(textColor);
        scrap_menu2_memo.setTextColor(textColor);
        scrap_menu2_delete.setTextColor(textColor);
        scrap_menu2_share.setTextColor(textColor);
        scrap_menu2_tts_listen.setTextColor(textColor);
        scrap_menu3_continue_scrap.setTextColor(textColor);
    }

    private void registerTTSNotiPlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TTS_NOTIFICATION_PLAY");
        registerReceiver(notificationPlayerReceiver, filter);
    }

    private void registerTimeTick() {
        IntentFilter intentFilter = new IntentFilter();
        // The action string equals Intent.ACTION_TIME_TICK, which TimeTickReceiver checks for.
        intentFilter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(timeTickReceiver, intentFilter);
    }

    @Override
    public void changeAddInfoView(boolean isChangedSetting) {
        // Posted so that callers on any thread reach the views on the main thread.
        postHandler.post(() -> {
            if (BookPlayer.hasAddInfo()) {
                // The bar is filled in once all pages are counted, or at once when one side shows
                // the clock (3) and the other is hidden (4), since neither needs a page count.
                // Otherwise a blinking loading label replaces it, and the visibility check keeps
                // the animation from restarting on every call.
                if ((epubDocument != null && epubDocument.isCalcAllPage())
                        || ((pref.getViewerAddInfoLeft() == 4 && pref.getViewerAddInfoRight() == 3)
                        || (pref.getViewerAddInfoLeft() == 3 && pref.getViewerAddInfoRight() == 4))) {
                    setAddInfo(isChangedSetting);
                    addInfoAll.setVisibility(View.VISIBLE);
                    addInfoLoading.setAnimation(null);
                    addInfoLoading.setVisibility(View.GONE);
                } else {
                    if (addInfoLoading.getVisibility() != View.VISIBLE) {
                        addInfoAll.setVisibility(View.GONE);
                        addInfoLoading.setAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
                        addInfoLoading.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void setCheckAddInfoLayout(boolean checkAddInfoLayout) {
        this.checkAddInfoLayout = checkAddInfoLayout;
    }

    private void checkAddInfoLayout() {
        if (BookPlayer.hasAddInfo()) {
            addInfo.setVisibility(View.VISIBLE);
        } else {
            addInfo.setVisibility(View.GONE);
        }
        checkAddInfoLayout = false;
    }

    private synchronized void setAddInfo(boolean isChangedSetting) {
        if (epubDocument != null) {
            int totalPage = epubDocument.getTotalPageCount();
            // getTotalPageNum is zero-based, hence +1. In two-page view spreads are counted:
            // position 9 gives 10, then 10 / 2 + 1 = 6. The result is then clamped to the range 1
            // to total.
            int currPage = epubDocument.getTotalPageNum() + 1;

            if (epubDocument.isTwoPageView()) {
                totalPage = epubDocument.calcPageNumToTwoPageView(totalPage);
                currPage = (currPage / 2) + 1;
            }

            currPage = Math.min(totalPage, currPage);
            currPage = Math.max(1, currPage);

            String navLabel;
            if (isScrollView()) {
                navLabel = getNavLabelScrollView(epubDocument.getScrollY());
            } else {
                navLabel = getNavLabel(currPage);
            }

            String currTime = getCurrentTime();

            // Nothing is redrawn when page, total, label and minute are all unchanged, unless a
            // settings change forces it.
            if (!isChangedSetting && currPage == addInfoCurrPage && totalPage == addInfoTotalPage
                    && navLabel.equals(addInfoNavLabel) && currTime.equals(addInfoTime)) {
                return;
            }

            addInfoCurrPage = currPage;
            addInfoTotalPage = totalPage;
            addInfoNavLabel = navLabel;
            addInfoTime = currTime;

            if (addInfo != null && addInfo.getVisibility() == View.VISIBLE) {
                // Text of the form current/total(percent%), with the percentage from
                // BookPlayer.amendBookPercentage.
                int bookPercentage = (int) BookPlayer.amendBookPercentage(addInfoCurrPage, addInfoTotalPage);
                String currTotalPercentage = addInfoCurrPage + "/" + addInfoTotalPage + "(" + bookPercentage + "%)";

                addInfoLeft.setVisibility(View.VISIBLE);
                addInfoRight.setVisibility(View.VISIBLE);

                // Both sides first get equal weight. A page number or clock facing a chapter label
                // is then switched to wrap its content, so the label takes the remaining width.
                addInfoLeft.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                addInfoRight.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                // 1: chapter label, 2: page number, 3: time, 4: hidden
                switch (pref.getViewerAddInfoLeft()) {
                    case 1:
                        addInfoLeft.setText(addInfoNavLabel);
                        break;

                    case 2:
                        if (pref.getViewerAddInfoRight() == 1) {
                            addInfoLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoLeft.setText(currTotalPercentage);
                        break;

                    case 3:
                        if (pref.getViewerAddInfoRight() == 1) {
                            addInfoLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoLeft.setText(addInfoTime);
                        break;

                    case 4:
                        addInfoLeft.setVisibility(View.GONE);
                        break;
                }

                switch (pref.getViewerAddInfoRight()) {
                    case 1:
                        addInfoRight.setText(addInfoNavLabel);
                        break;

                    case 2:
                        if (pref.getViewerAddInfoLeft() == 1) {
                            addInfoRight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoRight.setText(currTotalPercentage);
                        break;

                    case 3:
                        if (pref.getViewerAddInfoLeft() == 1) {
                            addInfoRight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoRight.setText(addInfoTime);
                        break;

                    case 4:
                        addInfoRight.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    private void changeCurrentTime() {
        // Runs on each time tick and touches only the clock text, the left side before the right.
        // addInfoTime is updated too, so it matches the text now shown.
        addInfoTime = getCurrentTime();
        if (BookPlayer.hasAddInfo() && addInfo.getVisibility() == View.VISIBLE) {
            if (pref.getViewerAddInfoLeft() == 3) {
                addInfoLeft.setText(addInfoTime);
            } else if (pref.getViewerAddInfoRight() == 3) {
                addInfoRight.setText(addInfoTime);
            }
        }
    }

    private String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Pattern a HH:mm in the Korean locale: the day-period marker followed by a 24-hour hour
        // and the minutes.
        SimpleDateFormat format = new SimpleDateFormat("a HH:mm", Locale.KOREAN);
        return format.format(date);
    }

    private String getNavLabel(int currPage) {
        // TOC totals are cumulative page counts, and the label is the chapter the page falls in.
        // With totals 10, 25 and 40: page 5 gives the first chapter, page 12 also the first (the
        // last whose total is below 12), and page 50 the third. In two-page view the spread number
        // is doubled first to become a page number.
        ArrayList<EpubTocItem> toc = epubDocument.getToc();
        EpubTocItem beforeNavLabel = null;
        EpubTocItem afterNavLabel;
        String navLabel = "";

        if (toc != null && toc.size() > 0) {
            if (epubDocument != null && epubDocument.isTwoPageView()) {
                currPage = currPage * 2;
            }

            for (EpubTocItem item : toc) {
                int total = item.getTotal();

                if (total > currPage) {
                    if (beforeNavLabel == null) {
                        afterNavLabel = item;
                    } else {
                        afterNavLabel = beforeNavLabel;
                    }
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else if (total == currPage) {
                    afterNavLabel = item;
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else {
                    beforeNavLabel = item;
                }
            }
        }

        if (beforeNavLabel != null) {
            navLabel = beforeNavLabel.getNavLabel();
        }
        return navLabel != null ? navLabel : "";
    }

    private String getNavLabelScrollView(int currentScrollYPosition) {
        ArrayList<EpubTocItem> toc = epubDocument.getToc();
        EpubTocItem beforeNavLabel = null;
        EpubTocItem afterNavLabel;
        String navLabel = "";

        if (toc != null && toc.size() > 0) {
            for (EpubTocItem item : toc) {
                // Same search as getNavLabel but on heights: each chapter's cumulative height
                // minus one screen plus the 28 dp bar. With a 1920 px screen, an 84 px bar and a
                // chapter ending at 5000, the threshold is 5000 - 1920 + 84 = 3164, compared with
                // the scroll offset.
                int total = item.getTotalHeight() - BookPlayer.SCREEN_SIZE.y + dpToPx(28);

                if (total > currentScrollYPosition) {
                    if (beforeNavLabel == null) {
                        afterNavLabel = item;
                    } else {
                        afterNavLabel = beforeNavLabel;
                    }
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else if (total == currentScrollYPosition) {
                    afterNavLabel = item;
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else {
                    beforeNavLabel = item;
                }
            }
        }

        if (beforeNavLabel != null) {
            navLabel = beforeNavLabel.getNavLabel();
        }

        return navLabel != null ? navLabel : "";
    }

    private void moveReviewActivity() {
        // Only B2C builds open a review screen; others show a last-page toast. The extra chosen
        // follows the numbers: the series number when present, then book numbers starting with se
        // or sf as serials, else a plain book.
        if (BookPlayer.IS_B2C) {
            Intent intent = new Intent(this, ReviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String bookNum = epubDocument.getBookNum();
            String seriesNum = epubDocument.getSeries_num();
            if (seriesNum != null && !"".equals(seriesNum)) {
                intent.putExtra("series_num", seriesNum);
            } else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
                intent.putExtra("serial_num", bookNum);
            } else {
                intent.putExtra("book_num", bookNum);
            }
            startActivity(intent);
        } else {
            BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT);
        }
    }

    private void registerDisplayListener() {
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A 180-degree turn gives no configuration change, so it is detected from the display rotation
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Each rotation is paired with one BookPlayer.SCREEN_ORIENTATION code. On a match
                // the flag is set and onConfigurationChanged is called directly with the current
                // configuration.
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        if (BookPlayer.SCREEN_ORIENTATION == 2) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_90:
                        if (BookPlayer.SCREEN_ORIENTATION == 3) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_180:
                        if (BookPlayer.SCREEN_ORIENTATION == 0) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_270:
                        if (BookPlayer.SCREEN_ORIENTATION == 1) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                }
            }
        };
        // A null handler delivers the callbacks on the looper of the registering thread, here the
        // main thread.
        displayManager.registerDisplayListener(displayListener, null);
    }

    private void relocateAddInfoLayout() {
        if (addInfo != null) {
            // Side margins equal the safe insets, so the bar stays clear of the cutout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addInfo.getLayoutParams();
            lp.setMargins(BookPlayer.SAFE_INSET_LEFT, 0, BookPlayer.SAFE_INSET_RIGHT, 0);
            addInfo.setLayoutParams(lp);
        }
    }

    /**
     * Saves the position before the book is closed on the singleton, then shows the stack trace in
     * a dialog that cannot be cancelled, and confirming finishes the activity. The dialog is
     * posted because errorStop is also reached from background work such as the series lookups.
     */
    private void errorStop(Throwable e) {
        try {
            saveLastRead();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        BookPlayer.getInstance().closeOpenedBook();

        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);

        postHandler.post(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            SafeAlertDialog alertDialog = new SafeAlertDialog(this);
            alertDialog.setTitle(getString(R.string.app_error_raise));
            try {
                alertDialog.setMessage(baos.toString("utf-8"));
            } catch (UnsupportedEncodingException ue) {
            }
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> finish());
            alertDialog.show();
        });
    }

    /**
     * Clears the fields that saveLastRead and the order checks depend on, so callers must save
     * first, as shutdown does. A book whose user number is free has its file deleted.
     */
    private void closeBook() {
        isOpenedOrderActivity = false;
        series = null;
        serial = null;
        if (epubDocument != null) {
            epubDocument.clearSelection();
            epubDocument.clearSearchDatas();
        }
        if (book != null && "free".equals(book.getUser_num())) {
            BookPlayer.getInstance().deleteFreeBookFile();
        }
        book = null;
        epubDocument = null;
    }

	/**
	 * A non-null url opens the bookshelf with it; BuyCheckTasker passes the book's target page url
	 * when a not-logged-in reader agrees to buy.
	 */
	private synchronized void shutdown(String url) {
		try {
			saveLastRead();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		closeBook();

		if (ttsPlayer != null && !ttsPlayer.isStopped()) {
			ttsPlayer.stop(true);
		}

		if (url != null) {
			Intent intent;
			intent = new Intent(this, BookShelfActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		finish();
	}

	private void changeToWakeMode(boolean lock) {
		// Newer platforms use the window flag. Older ones hold a screen wake lock, acquired at
		// most once and released when lock is false.
		if (BookPlayer.hasHoneycombMR2()) {
			if (lock)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (wakeLock == null && lock) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "digitallibrary:wakelock");
				wakeLock.acquire();
			}

			if (!lock && wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	private void onClickBookNaviInfo() {
		epubDocument.setFirstOpen(false);
		booknavi_ltr.setVisibility(View.GONE);
		booknavi_rtl.setVisibility(View.GONE);
		booknavi_ttb.setVisibility(View.GONE);
		booknavi_scroll.setVisibility(View.GONE);
	}

	private void deleteBookmark() {
		// A bookmark is keyed by book, split, file type, content, and the current page's first
		// object index and object count, the same key findBookmark uses.
		String contentName = epubDocument.getContentName();
		String bookNum = epubDocument.getBookNum();
		String splitNum = epubDocument.getSplitNum();
		String fileType = epubDocument.getFileType();

		ReadInfoDTO readInfoDTO = new ReadInfoDTO();
		readInfoDTO.setBook_num(bookNum);
		readInfoDTO.setSplit_num(splitNum);
		readInfoDTO.setFile_type(fileType);
		readInfoDTO.setMark_position(epubDocument.getObjectIndex());
		readInfoDTO.setMark_position_end(epubDocument.getObjectCount());
		readInfoDTO.setContent(contentName);

		readInfoDTO = mylibraryManager.selectBookmark(readInfoDTO);

		// A bookmark never uploaded is deleted locally; an uploaded one is marked deleted and
		// queued for upload so the server drops it too.
		if (readInfoDTO != null) {
			if (!readInfoDTO.isUploaded()) {
				mylibraryManager.deleteReadInfo(readInfoDTO);
			} else {
				readInfoDTO.setDeleted(true);
				mylibraryManager.updateReadInfoDeleted(readInfoDTO);
				BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
			}
		}
	}

	private void drawBookmark(RelativeLayout pageView) {
		// The ribbon is looked up inside the given container because curr and next each have their
		// own.
		View bookmark = pageView.findViewById(R.id.bookmarkBig);
		if (bookmark == null)
			return;

		bookmarkScroll.setVisibility(View.GONE);

		boolean isContentBookmark = findBookmark() != null;
		// With no bookmark the ribbon is INVISIBLE, which keeps its space in the layout.
		if (isContentBookmark) {
			bookmark.setVisibility(View.VISIBLE);
		} else {
			bookmark.setVisibility(View.INVISIBLE);
		}
	}

	private void drawScrollBookmark() {
		boolean isContentBookmark = findBookmark() != null;
		if (isContentBookmark) {
			bookmarkScroll.bringToFront();
			bookmarkScroll.setVisibility(View.VISIBLE);
		} else {
			bookmarkScroll.setVisibility(View.GONE);
		}
	}

	private ReadInfoDTO findBookmark() {
		if (epubDocument == null)
			return null;
		String contentName = epubDocument.getContentName();
		if (contentName == null)
			return null;
		String bookNum = epubDocument.getBookNum();
		String splitNum = epubDocument.getSplitNum();
		String fileType = epubDocument.getFileType();

		ReadInfoDTO readInfoDTO = new ReadInfoDTO();
		readInfoDTO.setBook_num(bookNum);
		readInfoDTO.setSplit_num(splitNum);
		readInfoDTO.setFile_type(fileType);
		readInfoDTO.setContent(contentName);
		long objectIndex = epubDocument.getObjectIndex();
		long objectCount = epubDocument.getObjectCount();
		readInfoDTO.setMark_position(objectIndex);
		readInfoDTO.setMark_position_end(objectCount);
		return mylibraryManager.selectBookmark(readInfoDTO);
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	private boolean defineMovement(int downX, int downY, int moveX, int moveY, int movement) {
		// A coordinate of -1 means that axis is unknown. Movement 1 is a tap: both axes known and
		// each moved less than touchSlop. 2 is a swipe and 3 a brightness drag: either known axis
		// moved more than 3 or 8 times touchSlop. With a 24 px slop: under 24 px is a tap, over 72
		// px a swipe, over 192 px a brightness drag; other codes give false.
		boolean result = false;
		switch (movement) {
			case 1:// tap
				if (downX != -1 && downY != -1 && moveX != -1 && moveY != -1 && (Math.abs(downX - moveX) < touchSlop && Math.abs(downY - moveY) < touchSlop))
					result = true;
				else
					result = false;
				break;
			case 2:// scroll
				if ((downX != -1 && moveX != -1 && Math.abs(downX - moveX) > touchSlop * 3) || (downY != -1 && moveY != -1 && Math.abs(downY - moveY) > touchSlop * 3))
					result = true;
				else
					result = false;
				break;
			case 3:// brightness bar
				if ((downX != -1 && moveX != -1 && Math.abs(downX - moveX) > touchSlop * 8) || (downY != -1 && moveY != -1 && Math.abs(downY - moveY) > touchSlop * 8))
					result = true;
				else
					result = false;
		}
		return result;
	}

	private boolean onPageTouchMode(MotionEvent event) {
		// Returning false lets the view's own handling see the event, which the long-click
		// listener relies on. While loading, touches are ignored; with no document, they are
		// consumed.
		if (isPending)
			return false;

		if (epubDocument == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownPageMode(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpPageMode(x);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMovePageMode(x, y);
				break;
		}
		return false;
	}

	private void onTouchDownPageMode(int x, int y) {
		// With a footnote open, the down is ignored and the matching up closes the footnote.
		if (isOpendFootnote())
			return;

		// Links and embedded objects win over screen regions. Left-to-right and right-to-left
		// books split by columns, and the centre column also starts a possible brightness drag;
		// top-to-bottom books split by rows, and brightness still needs the centre column.
		if (!checkLinkObject(x, y)) {
			switch (pref.getPageDirection()) {
				case 0:
				case 1:
					if (naviMenuRectLR != null) {
						if (x < naviMenuRectLR.left) {
							point = 1;
						} else if (naviMenuRectLR.contains(x, 0)) {
							point = 2;
							brightY = y;
						} else {
							point = 3;
						}
					}
					break;
				case 2:
					if (naviMenuRectTB != null) {
						if (y < naviMenuRectTB.top) {
							point = 5;
						} else if (naviMenuRectTB.contains(0, y)) {
							point = 2;
						} else {
							point = 6;
						}
					}
					if (naviMenuRectLR.contains(x, 0)) {
						brightY = y;
					}
					break;
			}
		}
	}

	private void onTouchMovePageMode(int x, int y) {
		// An embedded object receives the moves in document coordinates, with the view rectangle's
		// offset removed.
		if (point == 8) {
			Point p = new Point(x, y);
			p.offset(-viewRect.left, -viewRect.top);
			epubDocument.touchMove(p);
			linkX = x;
			linkY = y;
		}

		if (!defineMovement(naviX, naviY, x, y, 1)) { // moved beyond the tap slop
			// Moving past the slop cancels the region tap and the long click. A brightness drag
			// starts only from the centre column after 8 slops of vertical travel, and then
			// follows every move.
			point = 0;
			longClickX = 0;
			longClickY = 0;

			if (naviMenuRectLR == null)
				return;

			if (!isChangingBrightness) {
				if (brightY == 0 || !defineMovement(-1, brightY, -1, y, 3))
					return;
			}
			isChangingBrightness = true;
			// Brightness changes by the drag as a fraction of screen height: moving up 96 px on a
			// 1920 px screen raises it by 0.05. brightY then follows the finger, so the next move
			// adds only its own distance.
			changeScreenBrightness(canvasRect.height(), brightY - y);
			brightY = y;
		}

	}

	private void onTouchUpPageMode(int x) {
		// Order matters here: a footnote close swallows the tap, an embedded object gets its up,
		// and a tap on an existing highlight opens the modify menu before any page turn.
		if (isOpendFootnote()) {
			closeFootnote();
			return;
		}

		if (point == 8) {
			Point p = new Point(x, linkY);
			p.offset(-viewRect.left, -viewRect.top);
			epubDocument.touchUp(p);
		}

		if (checkHighlighterOrMemo()) {
			refresh();
			return;
		}

		// Side taps turn by direction: in left-to-right books the left side goes back, in
		// right-to-left books it goes forward. The centre opens the menu screen with request code
		// 2.
		switch (point) {
			case 1:
				switch (pref.getPageDirection()) {
					case 0:
						ifEnablePrev();
						break;
					case 1:
						ifEnableNext();
						break;
				}
				break;
			case 3:
				switch (pref.getPageDirection()) {
					case 0:
						ifEnableNext();
						break;
					case 1:
						ifEnablePrev();
						break;
				}
				break;
			case 2:
				Intent intent = new Intent(this, EpubMenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("book", book);
				intent.putExtra("series", series);
				intent.putExtra("serial", serial);
				intent.putExtra("search", searchBundle);
				intent.putExtra("enableViewPrev", enableViewPrev);
				intent.putExtra("enableViewNext", enableViewNext);
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in, 0);
				break;
			case 4:
				openLinkDialog(linkHref);
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 5:
				ifEnablePrev();
				break;
			case 6:
				ifEnableNext();
				break;
			case 7:
				openFootnote();
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			// No region: a swipe longer than 3 slops turns the page. naviX is -1 after a long
			// click, so that gesture never turns. A finger moving right (naviX - x below 0) goes
			// back in left-to-right and top-to-bottom books and forward in right-to-left ones.
			default:
				if (naviX == -1) {
					break;
				}
				if (isChangingBrightness) {
					break;
				}
				if (!defineMovement(naviX, -1, x, -1, 2)) {
					break;
				}
				if ((naviX - x) < 0) {
					switch (pref.getPageDirection()) {
						case 0:
						case 2:
							ifEnablePrev();
							break;
						case 1:
							ifEnableNext();
							break;
					}
				} else {
					switch (pref.getPageDirection()) {
						case 0:
						case 2:
							ifEnableNext();
							break;
						case 1:
							ifEnablePrev();
							break;
					}
				}
				break;
		}
	}

	private void ifEnablePrev() {
		// While listening, a toast is shown instead of turning the page.
		if (!ttsPlayer.isPlaying()) {
			prev();
		} else {
			BookPlayer.showToast(this, getString(R.string.listen_mode_do_not_move), Toast.LENGTH_SHORT);
		}
	}

	private void ifEnableNext() {
		if (!ttsPlayer.isPlaying()) {
			next();
		} else {
			BookPlayer.showToast(this, getString(R.string.listen_mode_do_not_move), Toast.LENGTH_SHORT);
		}
	}

	private boolean onTouchEventInScrap(View v, MotionEvent event) {
		if (epubDocument == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A down on a handle's enlarged touch area grabs it. The margin keeps the probe
				// point steady: margin = y - rect.bottom + 10 dp, so y - margin starts 10 dp above
				// the line's bottom and then moves with the finger. A down elsewhere returns true
				// so its up is seen and clears the selection.
				if (selectionEndBtnRect != null && selectionEndBtnRect.contains(x, y)) {
					currClick = selectionEndBtn;
					selectionEndBtnMargin = y - selectionEndRect.bottom + dpToPx(10);
					clearScrapMenu();
				} else if (selectionStartBtnRect != null && selectionStartBtnRect.contains(x, y)) {
					currClick = selectionStartBtn;
					selectionStartBtnMargin = y - selectionStartRect.bottom + dpToPx(10);
					clearScrapMenu();
				} else {
					currClick = null;
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (currClick != null) {
					int scrollDistance = 0;
					int scrollOffset = dpToPx(20);
					if (currClick == selectionStartBtn) {
						int btnY = y - selectionStartBtnMargin;
						if (v == mContentView) {
							// In scroll mode the top and bottom tenths auto-scroll by 20 dp per
							// move. A move is dropped when that scroll would push the other edge
							// or handle out of view, or when the start handle has no earlier
							// object to reach.
							if (y < scrapScrollTopRange) {
								Point p = new Point(x, btnY);
								p.offset(-viewRect.left, -viewRect.top);

								if (selectionStartBtnRect.bottom + scrollOffset > viewRect.height() || !epubDocument.hasPreviousObjectInContent(p)) {
									return false;
								}

								scrollDistance = -scrollOffset;
								forceScroll(scrollDistance);
							} else if (y > scrapScrollBottomRange) {
								if (selectionStartRect.top - scrollOffset < 0) {
									return false;
								}

								scrollDistance = scrollOffset;
								forceScroll(scrollDistance);
							}
						}
						// The probe point and the magnifier are shifted by the scroll just
						// applied, so they stay on the same text.
						moveSelectionBtn(v, 0, x, btnY, scrollDistance);
						drawMagnifierView(x, btnY + scrollDistance);
					} else if (currClick == selectionEndBtn) {
						int btnY = y - selectionEndBtnMargin;
						if (v == mContentView) {
							if (y < scrapScrollTopRange) {
								if (selectionEndBtnRect.bottom + scrollOffset > viewRect.height()) {
									return false;
								}

								scrollDistance = -scrollOffset;
								forceScroll(scrollDistance);
							} else if (y > scrapScrollBottomRange) {
								Point p = new Point(x, btnY);
								p.offset(-viewRect.left, -viewRect.top);

								if (selectionEndRect.top - scrollOffset < 0 || !epubDocument.hasNextObjectInContent(p)) {
									return false;
								}

								scrollDistance = scrollOffset;
								forceScroll(scrollDistance);
							}
						}
						moveSelectionBtn(v, 1, x, btnY, scrollDistance);
						drawMagnifierView(x, btnY + scrollDistance);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currClick != null) {
					removeMagnifierView();

					// On release, the scroll surface first brings the moved edge back into view,
					// then the menu opens at the handle.
					if (currClick == selectionStartBtn || currClick == selectionEndBtn) {
						if (currClick == selectionStartBtn) {
							if (v == mContentView) {
								checkOutBoundScrapRect(v, 0);
							}
							endSelectionBtn(v, selectionStartBtnRect);
						} else {
							if (v == mContentView) {
								checkOutBoundScrapRect(v, 1);
							}
							endSelectionBtn(v, selectionEndBtnRect);
						}
						if (v == mContentView) {
							mContentView.invalidate();
						} else {
							currIv.invalidate();
						}
					}
				} else {
					// An up away from the handles ends the selection; a fast highlight left
					// waiting at the continue menu is saved first.
					if(isScheduledFastScrap ){
						// scrap type 1 for the underline pen color, 0 otherwise
						addScrap(pref.getHighlighterPenColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 1 : 0, pref.getHighlighterPenColor());
						isScheduledFastScrap = false;
					}
					clearScrapAll();
					prevSelectionStart = -1;
				}
				currClick = null;
				break;
		}
		return false;
	}

	private void forceScroll(int scrollDistance) {
		// Content and stored rectangles move in opposite directions: scrolling by 20 dp moves both
		// selection rectangles up by 20 dp, keeping them on the same text in view coordinates.
		selectionStartRect.offset(0, -scrollDistance);
		selectionEndRect.offset(0, -scrollDistance);
		mContentView.onScroll(0, scrollDistance);
	}

	private boolean onLongClickEvent() {
		// naviX = -1 stops the following up from being read as a swipe, and point 0 cancels the
		// region tap.
		point = 0;
		naviX = -1;

		if (isPending)
			return false;

		if (epubDocument == null)
			return true;

		// Only in view state. longClickX is zeroed once the finger moves, so a long press after a
		// drag does nothing. Images (types 2 and 4 with a reference) open the image viewer, and
		// any other non-zero type starts the fast highlighter unless listening. Returning true
		// consumes the long click.
		if (state == 0) {
			// long click on document
			if (longClickX != 0 && !isOpendFootnote()) {
				Point p = new Point(longClickX, longClickY);
				p.offset(-viewRect.left, -viewRect.top);
				ObjectInfo objectInfo = epubDocument.getObjectInfo(p, false);
				if (objectInfo != null) {
					selectionHref = objectInfo.getContent();

					switch (objectInfo.getType()) {
						case 0:
							break;
						case 2:
						case 4:
							if (objectInfo.getRefString() != null) {
								Intent intent = new Intent(this, ImageViewerActivity.class);
								intent.putExtra("imageName", objectInfo.getRefString());
								startActivityForResult(intent, 2);
								return true;
							}
							break;
						default:
							if (ttsPlayer.isPlaying()) {
								BookPlayer.showToast(Epub30ViewerActivity.this, getString(R.string.do_not_have_scrap_while_listening), Toast.LENGTH_SHORT);
							} else {
								fastHighlightPen(objectInfo);
							}
							return true;
					}
				}
				return false;
			}
		}
		return true;
	}

  private boolean onTouchEventInFastHighlihgerPen(View v, MotionEvent event) {
    if (epubDocument == null) {
      return true;
    }
    int x = (int) event.getX();
    int y = (int) event.getY();
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_MOVE:
        // After a long press, the first move beyond the slop switches to dragging, and later moves
        // keep extending the selection end. Near the top or bottom tenth of the scroll view, each
        // move also scrolls by 20 dp.
        if (isFastScraping || !defineMovement(longClickX, longClickY, x, y, 1)) {
          isFastScraping = true;
          int scrollDistance = dpToPx(20);
          int offset;
          if (v == mContentView) {
            if (y < scrapScrollTopRange) {
              if (selectionEndRect.bottom + scrollDistance > viewRect.height()) {
                return false;
              } else {
                offset = -1 * scrollDistance;
                forceScroll(offset);
              }
            } else if (y > scrapScrollBottomRange) {
              Point point = new Point(x, y);
              point.offset(-viewRect.left, -viewRect.top);
              if (selectionEndRect.top - scrollDistance < 0
                  || !epubDocument.hasNextObjectInContent(point)) {
                return false;
              }
              offset = scrollDistance;
              forceScroll(offset);
            } else {
              offset = 0;
            }
          } else {
            offset = 0;
          }
          drawFastHighlighterPenRect(x, y, offset);
          drawMagnifierView(x, y + offset);
        }
        return false;

      case MotionEvent.ACTION_UP:
        removeMagnifierView();
        // Released without dragging: the long-pressed object becomes a normal selection with both
        // handles.
        if (isFastScraping == false) {
          brightY = 0;
          isChangingBrightness = false;
          returnToScrapProcess(v);
          return false;
        }
        if (v == mContentView) {
          checkOutBoundScrapRect(v, 1);
        } else {
          // In page mode, a selection ending on the page's last line with more content after it is
          // not saved yet. State 1 and the scheduled flag keep it until the continue menu is used
          // or the selection is dismissed.
          if (checkLastLineOnViewForScrap()) {
            state = 1;
            isScheduledFastScrap = true;
            openContinueScrapMenu(false);
            return false;
          }
        }
        // Otherwise the highlight is saved at once in the saved pen colour.
        addScrap(
            pref.getHighlighterPenColor() != ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 0 : 1,
            pref.getHighlighterPenColor());

        clearScrapAll();
        return false;
    }
    return false;
  }

  private void drawMagnifierView(int x, int y) {
    int width = 0;
    int height = 0;
    // In landscape the canvas height is used as the width and the width as the height.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      width = canvasRect.width();
      height = canvasRect.height();
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = canvasRect.height();
      height = canvasRect.width();
    }
    // The magnifier is 60% by 8%, centred on x and lifted above the finger by its height plus 5%.
    // With 1080 x 1920 portrait it is 648 x 153; a touch at (100, 600) gives offsetX 100 - 324 =
    // -224, clamped to 0, and offsetY 600 - 153 - 96 = 351.
    int magnifierWidth = (int) (width * 0.6f);
    int magnifierHeight = (int) (height * 0.08f);
    int offsetX = x - (magnifierWidth / 2);
    int offsetY = (y - magnifierHeight) - (int) (height * 0.05f);
    if (offsetX < 0) {
      offsetX = 0;
    } else if (offsetX > canvasRect.width() - magnifierWidth) {
      offsetX = canvasRect.width() - magnifierWidth;
    }
    if (offsetY < 0) {
      offsetY = 0;
    }

    final FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(magnifierWidth, magnifierHeight);
    params.setMargins(offsetX, offsetY, 0, 0);

    // The first call in a drag builds the view and a full-screen capture bitmap; later calls
    // repaint the capture and move the view.
    if (magnifierView == null) {
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      magnifierView = (MagnifierView) inflater.inflate(R.layout.viewer_magnifier, null);
      magnifierView.setBorderColor(ContextCompat.getColor(this, R.color.borderMagnifier));
      magnifierView.setBorderWidth(dpToPx(2));
      magnifierView.setBorderCorner(dpToPx(10));

      captureBitmap = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(),
          Bitmap.Config.ARGB_8888);
      captureCanvas = new Canvas();
      captureCanvas.setBitmap(captureBitmap);
      captureCanvas.drawColor(pref.getBackgroundColor());
      epubDocument.captureView(captureBitmap);

      magnifierView.setCaptureBitmap(x, y, magnifierWidth, magnifierHeight, captureBitmap);
      addContentView(magnifierView, params);
    } else {
      captureCanvas.drawColor(pref.getBackgroundColor());
      epubDocument.captureView(captureBitmap);

      magnifierView.setCaptureBitmap(x, y, magnifierWidth, magnifierHeight, captureBitmap);
      magnifierView.setLayoutParams(params);
    }

    magnifierView.invalidate();
  }

  /**
   * Recycles the capture so each drag builds a new one; nulling magnifierView makes the next drag
   * inflate a fresh view.
   */
  private void removeMagnifierView() {
    if (magnifierView != null) {
      ViewManager viewManager = (ViewManager) magnifierView.getParent();
      viewManager.removeView(magnifierView);
      magnifierView = null;
    }
    if (captureBitmap != null && !captureBitmap.isRecycled()) {
      captureBitmap.recycle();
      captureBitmap = null;
    }
  }

  private void returnToScrapProcess(View v) {
    // Uses the long-press point, converted to document coordinates.
    Point point = new Point(longClickX, longClickY);
    point.offset(-viewRect.left, -viewRect.top);
    ObjectInfo oi = epubDocument.getObjectInfo(point, false);
    if (oi != null) {
      selectionHref = oi.getContent();
      int type = oi.getType();
      if (type != 0) {
        if (type != 2 && type != 4) {
          // any other object starts a text selection
          if (ttsPlayer.isPlaying()) {
            BookPlayer.showToast(this, getString(R.string.do_not_have_scrap_while_listening), Toast.LENGTH_SHORT);
          } else {
            drawSelection(v, oi);
          }
        } else if (oi.getRefString() != null) {
          Intent intent = new Intent(this, ImageViewerActivity.class);
          intent.putExtra("imageName", oi.getRefString());
          startActivityForResult(intent, 2);
        }
      }
    }
  }

  private void prev() {
    // At the first page of the content an earlier volume is looked for in the local library. A
    // serial with none, or a series of service type 8 with none, starts a purchase check
    // (direction 0); otherwise a toast. Inside the content, drawFlag 2 marks a backward turn,
    // which changedPage moves to 4 once the page is ready.
    if (epubDocument != null && !isPending) {
      if (!epubDocument.isMorePrev()) {
        if (serial != null) {
          if (hasPrevSerial()) {
            startPrevSerial();
          } else {
            openBuyActivity(0);
          }
        } else if (series != null) {
          if (hasPrevSeries()) {
            startPrevSeries();
          } else {
            if (book.getService_type() == 8) {
              openBuyActivity(0);
            } else {
              BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT);
            }
          }
        } else {
          BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT);
        }
      } else {
        if (epubDocument.isPrevLoadingWait()) {
          isPending = true;
          drawFlag = 2;
          loadingPrevContent();
        } else {
          drawFlag = 2;
          epubDocument.prevPage();
        }
      }
    }
  }

  private void next() {
    if (epubDocument != null && !isPending) {
      // Mirrors prev. At the end of a series with no next volume, a type 5 series or a book of any
      // type other than 8 goes to the review screen, and the rest to a purchase check. A plain
      // book goes to review and clears the listen-next default. A forward turn sets drawFlag 3,
      // which changedPage moves to 5.
      if (!epubDocument.isMoreNext()) {
        if (serial != null) {
          if (hasNextSerial()) {
            startNextSerial();
          } else {
            openBuyActivity(1);
          }
        } else if (series != null) {
          if (hasNextSeries()) {
            startNextSeries();
          } else {
            if (series.getService_type() == 5
                || book.getService_type() != 8) {
              moveReviewActivity();
            } else {
              openBuyActivity(1);
            }
          }
        } else {
          moveReviewActivity();
          ttsPlayer.setTTSNextBookDefault(false);
        }
      } else {
        if (epubDocument.isNextLoadingWait()) {
          isPending = true;
          drawFlag = 3;
          loadingNextContent();
        } else {
          drawFlag = 3;
          epubDocument.nextPage();
        }
      }
    }
  }

  /**
   * Volume jumps from the menu; unlike prev and next they show no toast when no volume exists.
   */
  private void prevBook() {
    if (epubDocument != null && !isPending) {
      if (serial != null) {
        if (hasPrevSerial()) {
          startPrevSerial();
        } else {
          openBuyActivity(0);
        }
      } else if (series != null) {
        if (hasPrevSeries()) {
          startPrevSeries();
        } else {
          if (book.getService_type() == 8) {
            openBuyActivity(0);
          }
        }
      }
    }
  }

  private void nextBook() {
    if (epubDocument != null && !isPending) {
      if (serial != null) {
        if (hasNextSerial()) {
          startNextSerial();
        } else {
          openBuyActivity(1);
        }
      } else if (series != null) {
        if (hasNextSeries()) {
          startNextSeries();
        } else {
          if (series.getService_type() == 5
              || book.getService_type() != 8) {
          } else {
            // 모두보기가 아닌것중 시리지의 마지막인 경우
            openBuyActivity(1);
          }
        }
      }
    }
  }

  /**
   * next is detached so nothing stale is shown while the neighbouring content loads behind the
   * spinner.
   */
  private void loadingPrevContent() {
    pageView.removeView(next);
    loadingGif.setVisibility(View.VISIBLE);
    epubDocument.prevPage();
  }

  private void loadingNextContent() {
    pageView.removeView(next);
    loadingGif.setVisibility(View.VISIBLE);
    epubDocument.nextPage();
  }

  private void animation(int nextOrPrev) {
    Animation animation = null;

    // Each effect ends with the same swap: the old page leaves the layout, curr and next (and
    // their views) trade places, and isPending clears. With an animation the swap waits for
    // onAnimationEnd, so turns stay blocked until it ends. Forward turns then resume listening and
    // redraw a selection continued from the previous page.
    NextPageEffect effect = pref.getNextPageEffect();
    switch (effect) {
      case SPLASH_APPEAR:
        next.setVisibility(View.VISIBLE);
        animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            pageView.removeView(curr);

            RelativeLayout cur = curr;
            curr = next;
            next = cur;

            EpubView civ = currIv;
            currIv = nextIv;
            nextIv = civ;

            isPending = false;
            if (nextOrPrev == 1) {
              ttsNextFilePlayChecking();
              if (prevSelectionStart != -1) {
                drawContinueSelection(currIv);
              }
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
        });
        next.startAnimation(animation);
        break;
      case SLIDE:
        next.setVisibility(View.VISIBLE);
        if (nextOrPrev == 1) {
          animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        } else {
          animation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            pageView.removeView(curr);

            RelativeLayout cur = curr;
            curr = next;
            next = cur;

            EpubView civ = currIv;
            currIv = nextIv;
            nextIv = civ;

            isPending = false;
            if (nextOrPrev == 1) {
              ttsNextFilePlayChecking();
              if (prevSelectionStart != -1) {
                drawContinueSelection(currIv);
              }
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
        });
        next.startAnimation(animation);
        break;
      default:
        next.setVisibility(View.VISIBLE);
        pageView.removeView(curr);

        RelativeLayout cur = curr;
        curr = next;
        next = cur;

        EpubView civ = currIv;
        currIv = nextIv;
        nextIv = civ;

        isPending = false;
        if (nextOrPrev == 1) {
          ttsNextFilePlayChecking();
          if (prevSelectionStart != -1) {
            drawContinueSelection(currIv);
          }
        }
        break;
    }
    // On the last page of this content with a next volume available, the reader is told that
    // continuous viewing is possible.
    if (!epubDocument.isMoreNext() && enableViewNext) {
      BookPlayer.showToast(this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG);
    }
  }

  private void saveLastRead() throws SQLException {
    // Nothing is saved for free books or after closeBook; the document field is read once into a
    // local.
    if (book != null && !"free".equals(book.getUser_num())) {
      EpubDocument epubDocument = this.epubDocument;
      if (epubDocument != null) {
        String contentName = epubDocument.getContentName();
        if (contentName != null) {
          saveLastRead(contentName);
        }
      }
    }
  }

  private void saveLastRead(String href) throws SQLException {
    String book_num = epubDocument.getBookNum();
    String split_num = epubDocument.getSplitNum();
    String file_type = epubDocument.getFileType();

    // Keeps one last-read row per book, split and file type, inserting or updating it, marking it
    // not uploaded and queueing it; the shelf entry's time and progress are updated afterwards.
    ReadInfoDTO last = mylibraryManager.getLastReadInfo(book_num, split_num, file_type);
    String currStartTime = BookPlayer.dateString(new Date());
    String markProgress = findBookmarkProgress();

    if (last == null) {
      last = new ReadInfoDTO();
      last.setBook_num(book_num);
      last.setSplit_num(split_num);
      last.setFile_type(file_type);
      last.setContent(href);
      last.setMark_position(epubDocument.getObjectIndex());
      last.setMark_time(currStartTime);
      last.setMark_progress(markProgress);
      last.setUploaded(false);
      last.setDeleted(false);
      mylibraryManager.insertLastReadInfo(last);
      BookPlayer.uploadReadInfo(book, last.getId());
    } else {
      last.setContent(href);
      last.setMark_position(epubDocument.getObjectIndex());
      last.setMark_time(currStartTime);
      last.setMark_progress(markProgress);
      last.setUploaded(false);
      last.setDeleted(false);
      mylibraryManager.updateLastRead(last);
      BookPlayer.uploadReadInfo(book, last.getId());
    }
    saveCurrentBookLastReadTime(currStartTime, markProgress);
  }

  /**
   * 마지막으로 읽은 북마크 진도를 계산한다.
   */
  private String findBookmarkProgress() {
    int currentPage = epubDocument.getTotalPageCount();
    int currentPagePosition = epubDocument.getTotalPageNum();

    String markProgress = "0";

    // -1 for either value means the count is not known yet, and progress stays 0. Otherwise the
    // zero-based position becomes one-based: position 49 of 200 is passed as 50.
    if (currentPagePosition != -1 && currentPage != -1) {
      currentPagePosition++;
      int percentage = (int) BookPlayer.amendBookPercentage(currentPagePosition, currentPage);
      markProgress = String.valueOf(percentage);
    }
    return markProgress;
  }

  public void saveCurrentBookLastReadTime(String currTime, String read_progress) {
    // With a serial or series, that row holds the progress and the book row gets only the read
    // time; a stand-alone book gets both.
    if (book != null) {
      book.setLast_read_time(currTime);
      if (serial != null) {
        serial.setLast_read_time(currTime);
        serial.setRead_progress(read_progress);
        mylibraryManager.updateSerialLastReadTimeAndReadProgress(serial);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      } else if (series != null) {
        series.setLast_read_time(currTime);
        series.setRead_progress(read_progress);
        mylibraryManager.updateSeriesLastReadTimeAndReadProgress(series);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      } else {
        book.setLast_read_time(currTime);
        book.setRead_progress(read_progress);
        mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
      }
    }
  }

  private void changeScreenBrightness(int totalValue, int variableValue) {
    // Applies a brightness drag; ignored with automatic brightness, with touch control off, or in
    // scroll mode.
    if (pref.isAutoBrithness()) {
      return;
    }
    if (!pref.isViewBrightControlOnTouch()
        || isScrollView()) {
      return;
    }
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    float currentValue = pref.getScreenBrightness();

    // New value = stored + drag / height, clamped to 0.08..1. Below 0.1 the window holds 0.1 and a
    // black overlay darkens the page further: an alpha of 8 from (int)(brightness * 100) gives an
    // overlay alpha of (13 - 8) * 16 = 80.
    float brightness = Math.max(0.08f, Math.min(1,
        (currentValue + (float) variableValue / totalValue)));
    if (brightness < 0.1f) {
      background.setVisibility(View.VISIBLE);
      int alpha = (int) (brightness * 100);
      background.setBackgroundColor(Color.argb((13 - alpha) * 16, 0, 0, 0));
      lp.screenBrightness = 0.1f;
    } else {
      lp.screenBrightness = brightness;
      background.setVisibility(View.INVISIBLE);
    }
    // Each move is saved to preferences, so onResume restores the last dragged level.
    pref.setScreenBrightness(brightness);
    pref.save();
    window.setAttributes(lp);
  }

  private void changeScreenBrightness(float brightness) {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    // The lower bound excludes -1, which goes to the window unchanged and hands control back to
    // the system.
    if (brightness > -1 && brightness < 0.1f) {
      background.setVisibility(View.VISIBLE);
      int alpha = (int) (brightness * 100);
      background.setBackgroundColor(Color.argb((13 - alpha) * 16, 0, 0, 0));
      lp.screenBrightness = 0.1f;
    } else {
      lp.screenBrightness = brightness;
      background.setVisibility(View.INVISIBLE);
    }
    window.setAttributes(lp);
  }

  /**
   * 데이터 화면에 다시 표시하기~
   */
  private void refresh() {
    // Redraws the visible page and its bookmark ribbon; any failure ends in errorStop.
    try {
      if (isScrollView()) {
        mContentView.invalidate();
        drawScrollBookmark();
      } else {
        drawBookmark(curr);
        currIv.invalidate();
      }
    } catch (Throwable e) {
      e.printStackTrace();
      errorStop(e);
    }
  }

  private boolean runOtherIntent(String externalAddress) {
    // Returns false when no activity can open the address; the failure is only printed.
    final Uri uri = Uri.parse(externalAddress);
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      this.startActivity(intent);
      return true;
    } catch (Throwable e) {
      System.out.println("인식할 수 없는 Intent(\"" + externalAddress + "\") 입니다. ");
      return false;
    }
  }

  private void openLinkDialog(final String ref) {
    // Asks before following a link; cancelling does nothing.
    new SafeAlertDialog(this)
        .setTitle(getString(R.string.move_to_page))
        .setMessage(getString(R.string.do_you_want_move_to_link_page))
        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm),
            (dialog, which) -> openLinkHref(ref))
        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        }).show();
  }


    private void openLinkHref(String href)
    {
        if (href != null)
        {
            // 외부 링크
            if (href.startsWith("http://")
                    || href.startsWith("https://")
                    || href.startsWith("tel:")
                    || href.startsWith("mailto:"))
            {
                runOtherIntent(href);
            }
            // 내부 링크
            else if (this.epubDocument != null)
            {
                // The href names a content file and an object id; the document jumps there, and
                // backgroundLoading finishes the redraw once it has loaded.
                if (epubDocument.validateHref(href))
                {
                    String contentName = EpubDocument.findContentName(href);
                    String objectId = EpubDocument.findLink(href);

                    epubDocument.loadId(contentName, objectId);

                    // 페이지 넘김 및 페이지 정보 읽기
                    this.backgroundLoading();
                }
            }
        }
    }

    /**
     * Opens the modify menu when the long-clicked object is an existing highlight.
     */
    private boolean checkHighlighterOrMemo()
    {
        boolean isHighlighter = false;

        // Uses the touch-down point, which the move handlers set to 0, 0 once the finger moves. A
        // stored highlight is matched by the touched object's exact start and end.
        Point point = new Point(longClickX, longClickY);
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;
        ObjectInfo oi = epubDocument.getObjectInfo2(point, false);
        if (oi != null && oi.getType() != 0)
        {
            selectionHref = oi.getContent();

            ReadInfoDTO vo = new ReadInfoDTO();
            vo.setBook_num(epubDocument.getBookNum());
            vo.setSplit_num(epubDocument.getSplitNum());
            vo.setFile_type(epubDocument.getFileType());
            vo.setMark_position(oi.getStart());
            vo.setMark_position_end(oi.getEnd());
            vo.setContent(selectionHref);

            ReadInfoDTO exists = mylibraryManager.selectHighlighterPen(vo);
            if (exists != null)
            {
                this.brightY = 0;
                this.isChangingBrightness = false;

                if (ttsPlayer.isPlaying())
                {
                    BookPlayer.showToast(this, getString(R.string.do_not_have_scrap_while_listening), 0);
                    return false;
                }

                // State 1 routes the following touches to the selection handler while the modify
                // menu is shown.
                isHighlighter = true;
                state = 1;
                modifyScrap(exists, oi);
            }
        }

        return isHighlighter;
    }

    private boolean checkLinkObject(int x, int y)
    {
        // A link press whose finger has moved past the slop since its down is dropped, and this
        // touch is treated as a plain one.
        if (linkX != 0)
        {
            if (!defineMovement(linkX, linkY, x, y, 1))
            {
                linkHref = null;
                linkX = 0;
                linkY = 0;
                return false;
            }
        }

        Point point = new Point(x, y);
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;
        ObjectInfo oi = epubDocument.getObjectInfo2(point, false);

        // Types 3, 4, 7, 11 and 12 react to taps: 11 and 12 open the footnote (point 7), and the
        // others keep the href for the link dialog (point 4). Type 10 is an embedded object that
        // receives the down, moves and up directly (point 8).
        if (oi != null && (oi.getType() == 3
                || oi.getType() == 4
                || oi.getType() == 7
                || oi.getType() == 11
                || oi.getType() == 12))
        {
            if (linkX == 0)
            {
                linkX = x;
                linkY = y;
            }

            if (oi.getType() == 11 || oi.getType() == 12)
            {
                this.point = 7;
            }
            else
            {
                linkHref = oi.getHref();
                this.point = 4;
            }

            return true;
        }

        if (oi != null && oi.getType() == 10)
        {
            this.point = 8;
            linkX = x;
            linkY = y;

            epubDocument.touchDown(point);

            return true;
        }

        // No link here, so any earlier link state is dropped.
        linkX = 0;
        linkY = 0;
        linkHref = null;

        return false;
    }

    /**
     * Clears the current selection.
     */
    private void clearSelection()
    {
        selectedDTO = null;
        selectionStart = 0;
        selectionEnd = 0;
        selectionStartRect = null;
        selectionEndRect = null;
        selectionStartBtnRect = null;
        selectionEndBtnRect = null;

        // Clears both the page view's handles and the document's selection drawing.
        currIv.clearSelection();
        if (this.epubDocument != null)
        {
            epubDocument.clearSelection();
        }
    }

    /**
     * 연속 스크랩을 위해서 선택 영역을 지운다.
     */
    private void clearSelectionForContinueScrap()
    {
        // Unlike clearSelection, the document's selection drawing is left here;
        // drawContinueSelection clears it after the next page is drawn.
        isScheduledFastScrap = false;

        selectedDTO = null;
        selectionStart = 0;
        selectionEnd = 0;
        selectionStartRect = null;
        selectionEndRect = null;
        selectionStartBtnRect = null;
        selectionEndBtnRect = null;

        currIv.clearSelection();
    }

    /**
     * Hides the scrap menus.
     */
    private void clearScrapMenu()
    {
        scrap_menu1.setVisibility(View.GONE);
        scrap_menu2.setVisibility(View.GONE);
        scrap_menu3.setVisibility(View.GONE);
    }

    /**
     * Hides the scrap color menu.
     */
    private void clearScrapColorMenu()
    {
        scrap_color.setVisibility(View.GONE);
    }

    private void clearScrapLayout()
    {
        clearSelection();
        clearScrapMenu();
        clearScrapColorMenu();
    }

    private void clearScrapAll()
    {
        // Returning to state 0 hands touches back to page turning or scrolling.
        state = 0;
        clearScrapLayout();
    }

    private void fastHighlightPen(ObjectInfo oi)
    {
        state = 2;

        ReadInfoDTO vo = new ReadInfoDTO();
        vo.setBook_num(epubDocument.getBookNum());
        vo.setSplit_num(epubDocument.getSplitNum());
        vo.setFile_type(epubDocument.getFileType());
        vo.setMark_position(oi.getStart());
        vo.setMark_position_end(oi.getEnd());
        vo.setContent(selectionHref);

        // Remembered so that dragging extends the selection only within the same content file.
        firstScrapSelectionHref = oi.getContent();
        // Start and end begin as the single long-pressed object. Its rectangle moves from document
        // to view coordinates, plus the document offset in scroll mode, and the red drawing marks
        // the drag in progress.
        this.selectionStart = oi.getStart();
        this.selectionEnd = oi.getEnd();
        selectionStartRect = new Rect(oi.getRect());
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = new Rect(oi.getRect());
        selectionEndRect.offset(viewRect.left, viewRect.top);
        if (isScrollView())
        {
            selectionStartRect.offset(0, epubDocument.getOffset());
            selectionEndRect.offset(0, epubDocument.getOffset());
        }

        epubDocument.drawSelection(selectionHref, selectionStart, selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
    }

    private void drawSelection(View v, ObjectInfo oi)
    {
        // Opens a selection with both bars and handles around one object, then shows the menu at
        // the start handle, or the continue menu when the object sits on the page's last line.
        state = 1;
        selectionStart = oi.getStart();
        selectionEnd = oi.getEnd();
        selectionStartRect = new Rect(oi.getRect());
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = new Rect(oi.getRect());
        selectionEndRect.offset(viewRect.left, viewRect.top);
        if (isScrollView())
        {
            selectionStartRect.offset(0, epubDocument.getOffset());
            selectionEndRect.offset(0, epubDocument.getOffset());
        }

        drawSelectionBar(v, selectionStartRect, 0);
        drawSelectionBtn(v, selectionStartRect, selectionStartBtn, 0);
        drawSelectionBar(v, selectionEndRect, 1);
        drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);

        if (v == mContentView)
        {
            mContentView.invalidate();
        }
        else
        {
            currIv.invalidate();
        }

        endSelectionBtn(v, selectionStartBtnRect);
    }

    private void drawContinueSelection(View v)
    {
        // Runs after a forward turn during a continued scrap. The new part starts at the page's
        // first object and ends at the end of its first sentence, capped at the page's object
        // count; the end rectangle is that of the last included object, wordEndOffset - 1.
        // prevSelectionStart still holds the real start on the earlier page.
        epubDocument.clearSelection();

        long offset = epubDocument.getObjectIndex();

        long wordEndOffset = epubDocument.getSentence(selectionHref, epubDocument.getPage(), offset, false).getEnd();
        if (wordEndOffset > epubDocument.getObjectCount())
        {
            wordEndOffset = epubDocument.getObjectCount();
        }

        Rect startRect = epubDocument.getObjectRectInPage(selectionHref, epubDocument.getPage(), offset);
        Rect endRect = epubDocument.getObjectRectInPage(selectionHref, epubDocument.getPage(), wordEndOffset - 1);
        state = 1;

        selectionStart = offset;
        selectionEnd = wordEndOffset;
        selectionStartRect = startRect;
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = endRect;
        selectionEndRect.offset(viewRect.left, viewRect.top);

        // only the end bar and button are drawn when continuing a selection
        drawSelectionBar(v, selectionEndRect, 1);
        drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);
        endSelectionBtn(v, selectionEndBtnRect);
        epubDocument.drawSelection(selectionHref, selectionStart, selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
    }

    private void ttsSectenceHighlighter(String content, long start, long end)
    {
        if (this.epubDocument != null)
        {
            // Orange marks the sentence being read, apart from the red used for selections.
            this.epubDocument.drawSelection(content, start, end, 0, ViewerEnvironment.HIGHLIGHT_COLOR_ORANGE, true);
        }
    }

    private void modifyScrap(ReadInfoDTO exists, ObjectInfo oi)
    {
        // Loads the stored range. This path leaves selectionStartBtnRect as it is, and
        // onClickScrapColorBtn reads it to choose between modifying and adding.
        this.selectedDTO = exists;
        this.selectionStart = (int) exists.getMark_position();
        this.selectionEnd = (int) exists.getMark_position_end();

        Rect rect = new Rect(oi.getRect());
        rect.offset(viewRect.left, viewRect.top);

        if (isScrollView())
        {
            int offsetX = 0;
            int offsetY = 0;
            offsetY += epubDocument.getOffset();
            rect.offset(offsetX, offsetY);
        }

        openModifyScrapMenu(rect);
    }

    private void checkScrapBtnPosition()
    {
        if ((this.selectionStartRect.left > this.selectionEndRect.left && this.selectionStartRect.top >= this.selectionEndRect.top)
                || this.selectionStartRect.top > this.selectionEndRect.top)
        {
            Rect tempRect = new Rect(this.selectionStartRect);
            this.selectionStartRect = this.selectionEndRect;
            this.selectionEndRect = tempRect;
            long temp = this.selectionStart;
            this.selectionStart = this.selectionEnd;
            this.selectionEnd = temp;
        }

        if ((this.selectionEndRect.left < this.selectionStartRect.left && this.selectionEndRect.top <= this.selectionStartRect.top)
                || this.selectionEndRect.top < this.selectionStartRect.top)
        {
            Rect tempRect = new Rect(this.selectionStartRect);
            this.selectionStartRect = this.selectionEndRect;
            this.selectionEndRect = tempRect;
            long temp = this.selectionStart;
            this.selectionStart = this.selectionEnd;
            this.selectionEnd = temp;
        }
    }

    /**
     * Draws the selection bar at the start or the end of the selection.
     *
     * @param v             View
     * @param startOrEnd    start(0) or end(1)
     * @param selectionRect Rect
     */
    private void drawSelectionBar(View v, Rect selectionRect, int startOrEnd)
    {
        // A 2 dp bar as tall as the object: the start bar sits just left of the rectangle and the
        // end bar at its right edge. The scroll surface draws it through the document; the page
        // view takes a Paint.
        Rect selectionBarRect = new Rect(0, 0, dpToPx(2), selectionRect.height());
        if (startOrEnd == 0)
        {
            selectionBarRect.offset(selectionRect.left - dpToPx(2), selectionRect.top);
        }
        else
        {
            selectionBarRect.offset(selectionRect.right, selectionRect.top);
        }
        if (v == mContentView)
        {
            epubDocument.setSelectionBarRect(startOrEnd, selectionBarRect, Color.rgb(222, 78, 32));
        }
        else
        {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(222, 78, 32));
            paint.setStyle(Paint.Style.FILL);
            currIv.setSelectionRect(startOrEnd, selectionBarRect, paint);
        }
    }

    private void drawSelectionBtn(View v, Rect selectionRect, Drawable selectionBtn, int startOrEnd)
    {
        Rect selectionBtnRect = null;
        // the button goes above the selection when it would not fit below it
        if (selectionRect.bottom + selectionBtn.getMinimumHeight() > canvasRect.height())
        {
            // The scroll surface draws handles from bitmaps, so the matching arrow bitmap is
            // decoded and handed to the document each time; the page view receives the Drawable.
            if (v == mContentView)
            {
                if (startOrEnd == 0)
                {
                    this.selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_down_arrow);
                }
                else
                {
                    this.selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_down_arrow);
                }

                epubDocument.setSurfaceResources(this.selectionStartBtnBitmap, this.selectionEndBtnBitmap, this.memoBtnBitmap);
            }

            selectionBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_down_arrow, null);
            selectionBtnRect = new Rect(0, 0, selectionBtn.getMinimumWidth(), selectionBtn.getMinimumHeight());
            selectionBtnRect.offset(0, selectionRect.top - selectionBtnRect.height());
        }
        else
        {
            if (v == mContentView)
            {
                if (startOrEnd == 0)
                {
                    this.selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
                }
                else
                {
                    this.selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
                }

                epubDocument.setSurfaceResources(this.selectionStartBtnBitmap, this.selectionEndBtnBitmap, this.memoBtnBitmap);
            }

            selectionBtnRect = new Rect(0, 0, selectionBtn.getMinimumWidth(), selectionBtn.getMinimumHeight());
            selectionBtnRect.offset(0, selectionRect.bottom);
        }

        // The handle is centred on the selection edge, the left edge for the start and the right
        // edge for the end.
        if (startOrEnd == 0)
        {
            selectionBtnRect.offset(selectionRect.left - selectionBtnRect.width() / 2, 0);
        }
        else
        {
            selectionBtnRect.offset(selectionRect.right - selectionBtnRect.width() / 2, 0);
        }

        if (v == mContentView)
        {
            epubDocument.setSelectionCursorRect(startOrEnd, selectionBtnRect);
        }
        else
        {
            currIv.setSelectionBtn(startOrEnd, selectionBtn, selectionBtnRect);
        }

        setSelectionBtnLayout(selectionRect, selectionBtnRect, startOrEnd);
    }

    private void setSelectionBtnLayout(Rect selectionRect, Rect selectionBtnRect, int startOrEnd)
    {
        // The touch area is widened by 20 dp on each side, stretched toward the text by the
        // selection height and away from it by 20 dp. With 20 dp as 20 px, a handle at (100, 500,
        // 140, 540) below a 40 px line becomes (80, 460, 160, 560).
        int increase = dpToPx(20);

        Rect temp = new Rect(selectionBtnRect);
        temp.left = temp.left - increase;
        temp.right = temp.right + increase;

        if (temp.top > selectionRect.top)
        {
            temp.top = temp.top - selectionRect.height();
            temp.bottom = temp.bottom + increase;
        }
        else
        {
            temp.top = temp.top - increase;
            temp.bottom = temp.bottom + selectionRect.height();
        }

        if (startOrEnd == 0)
        {
            selectionStartBtnRect = temp;
        }
        else
        {
            selectionEndBtnRect = temp;
        }
    }

    private void checkScrapMenuRect(LinearLayout layout, Rect selectionBtnRect)
    {
        // measure(0, 0) asks for an unspecified size, giving the menu's natural width and height
        // before it is placed.
        layout.measure(0, 0);
        scrapMenuDrawRect = new Rect(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        int height = scrapMenuDrawRect.height();
        int width = scrapMenuDrawRect.width();
        int offset = dpToPx(10);

        // vertical position
        if (selectionBtnRect.top - height - offset < 0)
        {
            // With no room above for the menu and its 10 dp gap, it goes just below the handle: a
            // 120 px menu over a handle at top 100 gives 100 - 120 - 10 < 0, so it is placed at
            // the handle's bottom.
            scrapMenuDrawRect.offset(0, selectionBtnRect.bottom);
        }
        else
        {
            scrapMenuDrawRect.offset(0, selectionBtnRect.top - height - offset);
        }

        // keep the menu from covering the start button
        if (selectionStartBtnRect != null && selectionBtnRect == selectionEndBtnRect && Rect.intersects(this.scrapMenuDrawRect, this.selectionStartBtnRect))
        {
            // The menu moves above the start handle only if it fits there; otherwise the overlap
            // stays.
            if (selectionStartBtnRect.top - height - offset >= 0)
            {
                scrapMenuDrawRect.offset(0, selectionStartBtnRect.top - height - offset - scrapMenuDrawRect.top);
            }
        }

        // horizontal position
        if (selectionBtnRect.left + width > canvasRect.width())
        {
            // A menu that would run past the right edge is pushed left to end at the screen's
            // edge.
            scrapMenuDrawRect.offset(canvasRect.width() - width, 0);
        }
        else
        {
            scrapMenuDrawRect.offset(selectionBtnRect.left, 0);
        }
    }

    private void checkOutBoundScrapRect(View v, int startOrEnd)
    {
        // Works out how far to scroll so the moved edge and its handle are visible again: a
        // rectangle above the top scrolls by its negative top, and a handle past the bottom by its
        // overflow. During a fast highlight only the end rectangle is checked.
        int scrollY = 0;
        if (startOrEnd == 0)
        {
            if (selectionStartRect.top < 0)
            {
                scrollY = selectionStartRect.top;
            }
            else
            {
                if (selectionStartBtnRect.bottom > viewRect.height())
                {
                    scrollY = selectionStartBtnRect.bottom - viewRect.height();
                }
            }
        }
        else
        {
            if (!isFastScraping)
            {
                if (selectionEndRect.top < 0)
                {
                    scrollY = selectionEndRect.top;
                }
                else
                {
                    if (selectionEndBtnRect.bottom > viewRect.height())
                    {
                        scrollY = selectionEndBtnRect.bottom - viewRect.height();
                    }
                }
            }
            else
            {
                if (selectionEndRect.bottom > viewRect.height())
                {
                    scrollY = selectionEndRect.bottom - viewRect.height();
                }
            }
        }

        forceScroll(scrollY);

        // Handles are redrawn after the scroll, except during a fast highlight, which shows none.
        if (!isFastScraping)
        {
            drawSelectionBar(v, selectionStartRect, 0);
            drawSelectionBtn(v, selectionStartRect, selectionStartBtn, 0);
            drawSelectionBar(v, selectionEndRect, 1);
            drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);
        }
    }

    // Returns true when the selection end is on the last line shown and the content continues.
    private boolean checkLastLineOnViewForScrap()
    {
        boolean check = true;

        // Probes the last pixel inside the end rectangle, in document coordinates.
        Point point = new Point(selectionEndRect.right - 1, selectionEndRect.bottom - 1);
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;

        // In two-page view, a selection ending in the left half never continues, since the right
        // page follows on the same screen.
        if (epubDocument.isTwoPageView())
        {
            if ((canvasRect.width() / 2) > (selectionEndRect.right - 1))
            {
                return false;
            }
        }

        // Returns true only when nothing follows the end on this screen and the content does not
        // end on that line.
        if (epubDocument.hasNextObjectOnView(point) || epubDocument.isLastLineInContent(point))
        {
            check = false;
        }

        return check;
    }

    private boolean isExistDuplicatedScrap(ReadInfoDTO vo)
    {
        boolean value = false;

        // Any stored highlight returned for this query counts as a duplicate.
        ArrayList<ReadInfoDTO> list = mylibraryManager.selectHighlighterPenList(vo);
        if (list != null && list.size() > 0)
        {
            value = true;
        }

        return value;
    }


    private void addScrap(int type, int color)
    {
        // A continued selection uses the start saved on the earlier page, which is used up here.
        if (prevSelectionStart != -1)
        {
            selectionStart = prevSelectionStart;
            prevSelectionStart = -1;
        }


        String bookNum = epubDocument.getBookNum();
        String splitNum = epubDocument.getSplitNum();
        String fileType = epubDocument.getFileType();

        ReadInfoDTO vo = new ReadInfoDTO();
        vo.setBook_num(bookNum);
        vo.setSplit_num(splitNum);
        vo.setFile_type(fileType);
        vo.setMark_position(selectionStart);
        vo.setMark_position_end(selectionEnd);
        vo.setColor(color);
        vo.setContent(selectionHref);
        vo.setMark_string(epubDocument.selectionText(selectionHref, selectionStart, selectionEnd));
        vo.setMark_time(BookPlayer.dateString(new Date()));
        vo.setMark_progress(findBookmarkProgress());

        // A duplicate only shows a toast; otherwise the row is stored, drawn into the document,
        // and queued for upload.
        if (!isExistDuplicatedScrap(vo))
        {
            mylibraryManager.insertHighlighterPen(vo);

            epubDocument.addScrap(selectionHref, selectionStart, selectionEnd, 2, type, color);

            vo.setUploaded(false);
            BookPlayer.uploadReadInfo(book, vo.getId());
        }
        else
        {
            BookPlayer.showToast(Epub30ViewerActivity.this, getString(R.string.duplicate_scrap), 0);
        }
    }

    private void modifyScrap(int color)
    {
        // Does nothing without a selected stored highlight. The new colour also becomes the
        // default pen colour.
        if (this.selectedDTO != null)
        {
            this.selectedDTO.setMark_time(BookPlayer.dateString(new Date()));
            this.selectedDTO.setColor(color);
            mylibraryManager.updateHighlighterPen(this.selectedDTO);

            epubDocument.modifyScrap(selectionHref, selectionStart, selectionEnd,
                    color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 1 : 0, color);

            this.selectedDTO.setUploaded(false);
            mylibraryManager.updateReadInfoUploaded(this.selectedDTO);

            BookPlayer.uploadReadInfo(book, this.selectedDTO.getId());

            pref.setHighlighterPenColor(color);
            pref.save();
        }
    }

    private void onClickScrapColorBtn(int id) {
        int color = 0;
        // Buttons 0 to 4 map to yellow, red, green, blue and underline.
        switch (id) {
            case 0:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW;
                break;
            case 1:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_RED;
                break;
            case 2:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_GREEN;
                break;
            case 3:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_BLUE;
                break;
            case 4:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE;
                break;
        }
        if(selectionStartBtnRect == null) { //첫번째 선택이 아닌 경우는 색상변경
            modifyScrap(color);
        } else { //첫번째 선택인 경우는 추가
            int type = 0; //형광펜
            if(id == 4) type = 1; //밑줄
            addScrap(type, color);
        }
        clearScrapAll();
    }

    private void onClickDeleteBtn() {
        if(selectedDTO == null) return;
        // Info type 3 asks first using the memo dialog texts; other types are deleted at once.
        if(selectedDTO.getInfo_type() == 3) {
            new SafeAlertDialog(this)
                    .setTitle(getString(R.string.memo))
                    .setMessage(getString(R.string.do_you_want_delete_memo))
                    .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                        deleteScrap(selectedDTO);
                        clearScrapAll();
                    })
                    .setNegativeButton(getString(com.melveto.digitallibrary.R.string.cancel), (dialog, which) -> {

                    })
                    .show();
        } else {
            deleteScrap(selectedDTO);
            clearScrapAll();
        }
    }

    private void deleteScrap(ReadInfoDTO readInfoDTO) {
        // Same rule as for bookmarks: never-uploaded rows are removed, uploaded ones are marked
        // deleted and queued. The document drops the drawing for the current range.
        if(!readInfoDTO.isUploaded()) {
            mylibraryManager.deleteReadInfo(readInfoDTO);
        } else {
            readInfoDTO.setDeleted(true);
            mylibraryManager.updateReadInfoDeleted(readInfoDTO);
            BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
        }
        epubDocument.removeScrap(selectionHref, selectionStart, selectionEnd);
    }

    private void moveSelectionBtn(View v, int type, int viewX, int viewY, int offset) {
        // The probe point is adjusted for the scroll just made and moved into document
        // coordinates. Only objects in the content where the selection began are taken.
        Point point = new Point(viewX, viewY + offset);
        point.offset(-this.viewRect.left, -this.viewRect.top);
        ObjectInfo info = this.epubDocument.getObjectInfo2(point, true);
        if (!(info == null || info.getType() == 0)) {
            if (info.getContent().equals(this.firstScrapSelectionHref)) {
                String selectionString;
                // The start handle may move only before the end, and the end only after the start.
                // Either way the text must stay within 1000 characters, counted from the earlier
                // page's start when the selection continues across pages.
                if (type == 0 && info.getStart() < this.selectionEnd) {
                    if (this.epubDocument.selectionText(info.getContent(), info.getStart(), this.selectionEnd).length() <= 1000) {
                        this.isOverScrapCharacter = false;
                        this.selectionHref = info.getContent();
                        this.selectionStart = info.getStart();
                        this.selectionStartRect = new Rect(info.getRect());
                        this.selectionStartRect.offset(this.viewRect.left, this.viewRect.top);
                        if (isScrollView()) {
                            this.selectionStartRect.offset(0, this.epubDocument.getOffset());
                        }
                        this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                    } else if (!this.isOverScrapCharacter) {
                        BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                        this.isOverScrapCharacter = true;
                    }
                } else if (type == 1 && this.selectionStart < info.getEnd()) {
                    if (this.prevSelectionStart == -1) {
                        selectionString = this.epubDocument.selectionText(info.getContent(), this.selectionStart, info.getEnd());
                    } else {
                        selectionString = this.epubDocument.selectionText(info.getContent(), this.prevSelectionStart, info.getEnd());
                    }
                    if (selectionString.length() <= 1000) {
                        this.isOverScrapCharacter = false;
                        this.selectionHref = info.getContent();
                        this.selectionEnd = info.getEnd();
                        this.selectionEndRect = new Rect(info.getRect());
                        this.selectionEndRect.offset(this.viewRect.left, this.viewRect.top);
                        if (isScrollView()) {
                            this.selectionEndRect.offset(0, this.epubDocument.getOffset());
                        }
                        this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                    } else if (!this.isOverScrapCharacter) {
                        BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                        this.isOverScrapCharacter = true;
                    }
                }
            }
        }
        // In a continued selection the start lies on an earlier page, so only the end bar and
        // handle are drawn.
        if (this.prevSelectionStart == -1) {
            drawSelectionBar(v, this.selectionStartRect, 0);
            drawSelectionBtn(v, this.selectionStartRect, this.selectionStartBtn, 0);
        }
        drawSelectionBar(v, this.selectionEndRect, 1);
        drawSelectionBtn(v, this.selectionEndRect, this.selectionEndBtn, 1);
    }

    private void endSelectionBtn(View v, Rect rect) {
        if (v == mContentView || !checkLastLineOnViewForScrap()) { //본문 뷰이거나 화면의 마지막 줄이 아닌경우 기본 메뉴
            openMainScrapMenu(rect, false);
        } else { //화면의 마지막 줄인경우 스크랩 계속 메뉴
            openContinueScrapMenu(true);
        }
    }

    private void drawFastHighlighterPenRect(int x, int y, int offset) {
        // Fast highlight drag: only the end moves, within the same content and within 1000
        // characters.
        Point point = new Point(x, y + offset);
        point.offset(-this.viewRect.left, -this.viewRect.top);
        ObjectInfo info = this.epubDocument.getObjectInfo2(point, true);
        if (!(info == null || info.getType() == 0)) {
            if (this.selectionStart < info.getEnd() && info.getContent().equals(this.firstScrapSelectionHref)) {
                if (this.epubDocument.selectionText(info.getContent(), this.selectionStart, info.getEnd()).length() <= 1000) {
                    this.isOverScrapCharacter = false;
                    this.selectionHref = info.getContent();
                    this.selectionEnd = info.getEnd();
                    this.selectionEndRect = new Rect(info.getRect());
                    this.selectionEndRect.offset(this.viewRect.left, this.viewRect.top);
                    if (isScrollView()) {
                        this.selectionEndRect.offset(0, this.epubDocument.getOffset());
                    }
                    this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                } else if (!this.isOverScrapCharacter) {
                    BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                    this.isOverScrapCharacter = true;
                }
            }
        }
    }

    private void onClickMemoBtn() {
        // The memo is prepared on the full range in yellow, and a duplicate range only gives a
        // toast; the selection is cleared either way.
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        String bookNum = this.epubDocument.getBookNum();
        String splitNum = this.epubDocument.getSplitNum();
        String fileType = this.epubDocument.getFileType();
        ReadInfoDTO readInfoDTO = new ReadInfoDTO();
        readInfoDTO.setBook_num(bookNum);
        readInfoDTO.setSplit_num(splitNum);
        readInfoDTO.setFile_type(fileType);
        readInfoDTO.setMark_position(this.selectionStart);
        readInfoDTO.setMark_position_end(this.selectionEnd);
        readInfoDTO.setContent(this.selectionHref);
        readInfoDTO.setMark_string(this.epubDocument.selectionText(this.selectionHref, this.selectionStart, this.selectionEnd));
        readInfoDTO.setMark_time(BookPlayer.dateString(new Date()));
        readInfoDTO.setMark_progress(findBookmarkProgress());
        readInfoDTO.setColor(ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW);
        if (isExistDuplicatedScrap(readInfoDTO)) {
            BookPlayer.showToast(this, getString(R.string.duplicate_scrap), 0);
        } else {
            Intent intent = new Intent(this, MemoActivity.class);
            intent.putExtra("book", this.book);
            intent.putExtra("readInfoDTO", readInfoDTO);
            startActivityForResult(intent, 2);
        }
        clearScrapAll();
    }

    private void onClickMemoEditBtn() {
        Intent intent;
        if (this.selectedDTO != null) {
            intent = new Intent(this, MemoActivity.class);
            intent.putExtra("book", this.book);
            intent.putExtra("readInfoDTO", this.selectedDTO);
            startActivityForResult(intent, 2);
        }
        clearScrapAll();
    }

    private void onClickSearchBtn() {
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        // The selected text becomes the search query; SearchActivity is started without expecting
        // a result.
        String query = this.epubDocument.selectionText(this.selectionHref, this.selectionStart, this.selectionEnd);
        clearSelection();
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        clearScrapAll();
    }

    private void setMemoBtn() {
        if (this.epubDocument != null) {
            this.epubDocument.setMemoBtn(this.memoBtn);
        }
    }

    private void onClickShareBtn() {
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        // The selection's HTML is turned into plain text, and each pair of newlines becomes one.
        String quotation = Html.fromHtml(this.epubDocument.selectionTextWithTag(this.selectionHref, this.selectionStart, this.selectionEnd)).toString().trim().replace("\n\n", "\n");
        clearScrapAll();
        openShareDialog(this.epubDocument.getBookNum(), this.book.getSeries_num(), this.title, this.author, quotation);
    }

    private void onClickTtsListenBtn() {
        try {
            // The engine is created on first use; a tap while already playing does nothing.
            if (this.ttsPlayer.isUninitialized()) {
                this.ttsPlayer.create(this, this.pref.getTtsLang(), this.pref.getTtsSpk(), this.pref.getTtsSpeed());
            } else if (this.ttsPlayer.isPlaying()) {
                return;
            }
        } catch (TTSException e) {
            errorStop(e);
            return;
        }
        int page;
        SentenceText sentence;
        // In two-page view the sentence is taken from the page of whichever side holds the
        // selection's content.
        if (this.epubDocument.isTwoPageView()) {
            if (this.selectionHref.equals(this.epubDocument.getRightContentName())) {
                page = this.epubDocument.getRightPage();
            } else {
                page = this.epubDocument.getLeftPage();
            }
        } else {
            page = this.epubDocument.getPage();
        }
        if (isScrollView()) {
            // In scroll mode, a selection above the top is scrolled into view before its sentence
            // is read.
            Rect objectRect = this.epubDocument.getObjectRect(this.selectionHref, this.selectionStart);
            objectRect.offset(this.viewRect.left, this.viewRect.top + this.epubDocument.getOffset());
            if (objectRect.top < 0) {
                this.mContentView.onScroll(0, objectRect.top);
            }
            sentence = this.epubDocument.getSentence(this.selectionHref, this.epubDocument.getOffset(), this.selectionStart);
            this.epubDocument.clearSelection();
        } else {
            if (this.prevSelectionStart != -1) {
                this.selectionStart = this.prevSelectionStart;
                this.prevSelectionStart = -1;
            }
            // A selection continued from the previous page starts before this page's first object,
            // so the document moves back there first.
            if (this.selectionStart < this.epubDocument.getObjectIndex()) {
                this.epubDocument.loadObject(this.selectionHref, this.selectionStart);
                backgroundLoading();
            }
            sentence = this.epubDocument.getSentence(this.selectionHref, page, this.selectionStart, false);
            currIv.clearSelection();
        }
        // Rotation is locked to the current orientation while listening, and that orientation is
        // saved as the fixed one.
        if (sentence != null) {
            this.ttsPlayer.play(sentence, getIntent());
            BookPlayer.initOrientation(this, false, BookPlayer.getOrientation(this));
            this.pref.setFixedOrientation(BookPlayer.getOrientation(this));
        }
    }

    private void onClickContinueScrapBtn() {
        // Continuing needs a following page, and the text selected so far plus the first sentence
        // of that page must stay within 1000 characters.
        if(epubDocument.isMoreNext()) {
            int nextPage = this.epubDocument.getPage() + 1;
            SentenceText nextPageSentence = this.epubDocument.getSentence(selectionHref, nextPage, selectionEnd, false);
            String selection = "";
            if(prevSelectionStart == -1) {
                selection = epubDocument.selectionText(selectionHref, selectionStart, selectionEnd);
            } else {
                selection = epubDocument.selectionText(selectionHref, prevSelectionStart, selectionEnd);
            }
            if(selection.length() + nextPageSentence.getText().length() <= 1000) {
                // The real start is stored once, so a second continuation keeps the first page's
                // start.
                if(prevSelectionStart == -1) prevSelectionStart = selectionStart;
                clearSelectionForContinueScrap();
                clearScrapMenu();
                clearScrapColorMenu();
                // The document drawing is kept while the next page loads; animation then calls
                // drawContinueSelection because prevSelectionStart is set.
                if(epubDocument.isNextLoadingWait()) {
                    isPending = true;
                    drawFlag = 3;
                    loadingNextContent();
                }
                else {
                    drawFlag = 3;
                    this.epubDocument.nextPage();
                }
            } else {
                BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
            }
        }
    }

    private void openShareDialog(final String bookNum, final String seriesNum, final String title, final String author, final String quotation) {
        // Option 0 builds a share image and option 1 sends plain text through the chooser; a link
        // is added only for series numbers or for book numbers starting with se or sf.
        String[] shareMethods = {getString(R.string.share_image), getString(R.string.share_text)};
        String bookUrlPrefix = getString(R.string.share_link_header);
        String bookUrl = "";
        if (seriesNum != null && !"".equals(seriesNum)) {
            bookUrl = "https://www.shop.example/book/m/detail.asp?series_num=" + seriesNum;
        } else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
            bookUrl = "https://www.shop.example/novel/m/detail.asp?serial_num=" + bookNum;
        }
        String subject = getString(R.string.share_text_header) + title;
        String message = bookUrlPrefix + bookUrl;
        String extraStream = quotation + "\n\n" + author + " [" + title + "]\n" + message;
        new SafeAlertDialog(this).setTitle(getString(R.string.share_method)).setItems(shareMethods, (dialog, which) -> {
            if (which != 0) {
                if (which == 1) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, extraStream);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.melveto_share)));
                }
            } else  {
                ShareDTO shareDTO = new ShareDTO();
                shareDTO.setBook_num(bookNum);
                shareDTO.setSeries_num(seriesNum);
                shareDTO.setTitle(title);
                shareDTO.setAuthor(author);
                shareDTO.setQuotation(quotation);
                shareDTO.setMessage(message);
                Intent shareImageintent = new Intent(this, ShareImageActivity.class);
                shareImageintent.putExtra("shareDTO", shareDTO);
                startActivity(shareImageintent);
                clearScrapAll();
            }
        }).show();
    }


    private void openMainScrapMenu(Rect btnRect, boolean isContinued) {
        // The back arrow shows only when arriving from the continue menu, so the reader can return
        // to it.
        this.scrap_menu3.setVisibility(View.GONE);
        if(isContinued)
            this.scrap_menu1_back.setVisibility(View.VISIBLE);
        else
            this.scrap_menu1_back.setVisibility(View.GONE);

        checkScrapMenuRect(this.scrap_menu1, btnRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu1.setLayoutParams(params);
        this.scrap_menu1.setVisibility(View.VISIBLE);
    }

    private void openModifyScrapMenu(Rect btnRect) {
        checkScrapMenuRect(this.scrap_menu2, btnRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu2.setLayoutParams(params);
        this.scrap_menu2.setVisibility(View.VISIBLE);
    }


    private void openScrapColorMenu() {
        this.scrap_menu2.setVisibility(View.GONE);
        // Reuses the place computed for the modify menu, widened to the colour row and pulled left
        // if it passes the screen's right edge.
        this.scrap_color.measure(0, 0);
        if (this.scrapMenuDrawRect.width() != this.scrap_color.getMeasuredWidth()) {
            Rect rect = this.scrapMenuDrawRect;
            rect.right = rect.left + this.scrap_color.getMeasuredWidth();
        }
        if (this.scrapMenuDrawRect.right > this.canvasRect.right) {
            this.scrapMenuDrawRect.offset(this.canvasRect.right - this.scrapMenuDrawRect.right, 0);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_color.setLayoutParams(params);
        this.scrap_color.setVisibility(View.VISIBLE);
    }

    private void openContinueScrapMenu(boolean isBtnExpend) {
        this.scrap_menu1.setVisibility(View.GONE);
        if (isBtnExpend) {
            this.scrap_menu3_forward.setVisibility(View.VISIBLE);
        } else {
            this.scrap_menu3_forward.setVisibility(View.GONE);
        }
        // Anchored to the selection's end rectangle itself rather than to a handle.
        checkScrapMenuRect(this.scrap_menu3, this.selectionEndRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu3.setLayoutParams(params);
        this.scrap_menu3.setVisibility(View.VISIBLE);
    }

    private SerialSplitDTO findNextSerial() {
        // Looks up serial count + 1 of the same book and file type in the local library.
        if (book == null || serial == null) return null;
        return mylibraryManager.findSerialBySerialCount(book.getId(), serial.getSerialcount() + 1, serial.getFile_type());
    }

    private boolean hasNextSerial() {
        return findNextSerial() != null;
    }

    // 다음 회차 정보 찾기
    private SeriesDTO findNextSeries() {
        // Neighbouring volumes are looked up only for service types 8, 9 and 11; a lookup error
        // closes the viewer through errorStop.
        if (this.series == null) return null;
        DownloadDTO book = mylibraryManager.getBook(this.series.getDownload_id());
        if(book == null) return null;
        try {
            switch (book.getService_type()) {
                case 8:
                case 9:
                case 11:
                    return mylibraryManager.findSeries(this.series.getDownload_id(), this.series.getFile_type(), this.series.getSeries_count() + 1, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.errorStop(e);
        }
        return null;
    }

    private boolean hasNextSeries() {
        return findNextSeries() != null;
    }

    private void startNextSerial() {
        // The neighbour is looked up again in the background and passed to ViewNextBookActivity;
        // this viewer then shuts down, saving its position.
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_next_serial), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("serial", findNextSerial());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void startNextSeries() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_next_book), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("series", findNextSeries());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private SerialSplitDTO findPrevSerial() {
        // Serial 1 has no previous serial.
        if (book == null || serial == null || serial.getSerialcount() <= 1) {
            return null;
        }
        return mylibraryManager.findSerialBySerialCount(book.getId(), serial.getSerialcount() - 1, serial.getFile_type());
    }

    private boolean hasPrevSerial() {
        return findPrevSerial() != null;
    }

    private SeriesDTO findPrevSeries() {
        if (series == null || series.getSeries_count() <= 1) {
            return null;
        }
        DownloadDTO dto = mylibraryManager.getBook(series.getDownload_id());
        if (dto == null) {
            return null;
        }
        try {
            switch (dto.getService_type()) {
                case 8:
                case 9:
                case 11:
                    return mylibraryManager.findSeries(series.getDownload_id(), series.getFile_type(), series.getSeries_count() - 1, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            errorStop(e);
            return null;
        }
        return null;
    }

    private boolean hasPrevSeries() {
        return findPrevSeries() != null;
    }

    private void startPrevSerial() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_prev_serial), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("serial", findPrevSerial());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void startPrevSeries() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_prev_book), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("series", findPrevSeries());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void downloadReadInfo() {
        // Queues a foreground sync job for this book and its serial or series (sub id 0 when
        // neither); service types 3, 4 and 5 are skipped.
        if (pref.isUseSyncReadInfo()) {
            if (book != null) {
                switch (book.getService_type()) {
                    case 3:
                    case 4:
                    case 5:
                        return;
                }
                ManagementDTO dto = new ManagementDTO();
                String now = BookPlayer.dateString(new Date());
                dto.setInsert_time(now);
                dto.setWill_be_time(now);
                dto.setSchedule_mode(0);
                dto.setSystem(0);
                dto.setJob_id(book.getId());
                long sub_id = 0;
                if (serial != null) {
                    sub_id = serial.getId();
                } else if (series != null) {
                    sub_id = series.getId();
                }
                dto.setSub_id(sub_id);
                dto.setBackground(false);
                dto.setCancel_all_job(false);
                dto.setWait_finished(true);
                BookPlayer.getInstance().getManagement().addManagejob(dto);
            }
        }
    }

    private void downloadLastReadInfo() {
        // Runs only when sync is on and the launch state is not 10.
        if (loadContentState != 10 && pref.isUseSyncReadInfo()) {
            new SyncLastReadInfoTasker().execute();
        }
    }

    /**
     * 구매 확인 작업을 시작함
     *
     * @param taskid BuyCheckTasker 에 넘겨줄 값
     */
    private void openBuyActivity(int taskid) {
        // Needs a network and allows one check at a time; isPending blocks page turns until the
        // task's onPostExecute clears it.
        if (!BookPlayer.getInstance().isConnectedNetwork()) {
            return;
        }
        if (isOpenedOrderActivity) {
            return;
        }
        isOpenedOrderActivity = true;
        isPending = true;
        loadingGif.setVisibility(View.VISIBLE);
        new BuyCheckTasker(taskid).execute();
    }

    @Override
    public void onSentenceStarting(SentenceText sentence) {
        // State 3 routes touches to the default handlers, and the sentence is kept so
        // onChangedConfig can replay it.
        isTTSStopped = false;
        state = 3;
        if (sentence != null) {
            this.sentence = sentence;
            ttsSectenceHighlighter(sentence.getContent(), sentence.getStart(), sentence.getEnd());
        }
    }

    @Override
    public void onSentenceFinished(SentenceText sentence) {
        if (isChangingTTS) {
            return;
        }
        if (isTTSStopped) {
            return;
        }
        if (epubDocument == null) {
            return;
        }
        // Decides one of three outcomes: turn the page and continue, end this book, or read the
        // next sentence. A null sentence means nothing was left on this page. In two-page view,
        // finishing the left content moves to the right content, and when both sides show the same
        // content reading continues there until its objects run out.
        SentenceText text = null;
        boolean nextPage = false;
        boolean nextBook = false;
        if (sentence == null) { // 파라미터가 null 이면 더 읽을 것이 없음
            if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                nextPage = true;
            } else {
                nextBook = true;
            }
        } else if (!sentence.isLastLine()) { //한페이지에서 끝나는 것이 아니라면
            if (isScrollView()) {
                text = epubDocument.getSentence(sentence.getContent(), epubDocument.getOffset(), sentence.getEnd());
            } else {
                text = epubDocument.getSentence(sentence.getContent(), sentence.getEndPage(), sentence.getEnd(), false);
            }
            // 읽을 내용이 없으면 재생을 끝냄
            nextBook = text == null;
        } else if (epubDocument.isTwoPageView()) { //왼쪽,오른쪽 문서가 모두 있을수 있음
            String rightId = epubDocument.getRightContentName();
            String leftId = epubDocument.getLeftContentName();
            if (rightId != null) {
                if (!leftId.equals(rightId)) {
                    if (leftId.equals(sentence.getContent())) { //왼쪽페이지와 sentence.getContent() values equal. 정상처리
                        text = epubDocument.getSentence(rightId, 0, 0, false); //오른쪽 문서를 처음부터 읽음
                    } else {
                        if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                            nextPage = true;
                        } else {
                            nextBook = true;
                        }
                    }
                } else {
                    if (epubDocument.getObjectCount(rightId, epubDocument.getRightPage()) <= sentence.getEnd()) { //왼쪽과 오른쪽 모두 읽을 내용이 없음
                        if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                            nextPage = true;
                        } else {
                            nextBook = true;
                        }
                    } else {
                        text = epubDocument.getSentence(rightId, sentence.getEndPage() + 1, sentence.getEnd(), false);
                    }
                }
            } else {
                nextBook = true;
            }
        } else if (epubDocument.isScrollView()) {
            if (sentence.getEnd() < epubDocument.getObjectCount()) {
                // 현재 문서에 남은 내용이 있으면 아무것도 하지 않음
            } else if (!epubDocument.isMoreNext()) {
                nextBook = true;
            } else {
                nextPage = true;
            }
        } else if (!epubDocument.isMoreNext()) {
            nextBook = true;
        } else {
            nextPage = true;
        }
        if (nextPage) { // 현재 읽은 위치를 기억하고 다음 페이지로 넘어감
            if (sentence != null) {
                ttsHref = sentence.getContent();
                ttsPage = sentence.getEndPage();
                ttsStart = sentence.getEnd();
            } else {
                ttsHref = null;
                ttsPage = 0;
                ttsStart = 0;
            }
            ttsNextPage();
        } else if (nextBook) {
            ttsHref = null;
            ttsPlayer.stop(false);
            ttsPlayer.sendTTSPlayInfo(book, series, serial);
            state = 0;
            if (pref.isTtsSerieseAutoPlay()) {
                ttsNextBook();
            }
        } else if (text != null && ttsPlayer.getCommand() != TTSPlayer.STOP) {
            // The next sentence's position is recorded before it plays, so a page turn can resume
            // from it; nothing plays once the command is STOP.
            ttsHref = text.getContent();
            ttsPage = text.getEndPage();
            ttsStart = text.getEnd();
            ttsPlayer.play(text, getIntent());
        }
    }

    @Override
    public void onSentenceStopped() {
        // Posted because the selection views must be changed on the main thread.
        isTTSStopped = true;
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                clearScrapAll();
            }
        });
    }

    @Override
    public void onTimerStarted() {
        if (ttsPlayer.isUninitialized()) {
            try {
                ttsPlayer.create(this, pref.getTtsLang(), pref.getTtsSpk(), pref.getTtsSpeed());
            } catch (TTSException e) {
                errorStop(e);
                return;
            }
        }
        // Command PAUSE resumes in place. A stopped player restarts from the object shown on the
        // current page.
        if (ttsPlayer.getCommand() == TTSPlayer.PAUSE) {
            ttsPlayer.resume();
        } else if (ttsPlayer.isStopped()) {
            if (epubDocument == null) {
                return;
            }
            int page = epubDocument.getPage();
            long start = epubDocument.getObjectIndex();
            SentenceText text = null;
            if (isScrollView()) {
                text = epubDocument.getSentence(epubDocument.getContentName(), epubDocument.getOffset(), start);
            } else {
                text = epubDocument.getSentence(epubDocument.getContentName(), page, start, false);
            }
            ttsPlayer.play(text, getIntent());
        }
    }

    @Override
    public void onTimerExpired() {
        // When the sleep timer expires, playback pauses rather than stops, so onTimerStarted can
        // resume it.
        ttsPlayer.pause(false);
    }

    @Override
    public void onChangingConfig() {
        isChangingTTS = true;
    }

    @Override
    public void onChangedConfig() {
        isChangingTTS = false;
        ttsPlayer.play(sentence, getIntent());
    }

    private void ttsNextPage() {
        // shouldPlay tells ttsNextFilePlayChecking to resume after the new page is drawn. A turn
        // already requested (3) or ready (5) is not requested again.
        ttsPlayer.setShouldPlay(true);
        synchronized (this) {
            if (drawFlag == 3
                    || drawFlag == 5) {
                return;
            }
            isPending = true;
            drawFlag = 3;
        }
        // In the background the scroll offset is set directly; in the foreground scrollBy moves
        // one view height. Both reach scrollChangedListener.
        if (isScrollView()) {
            if (isTTSBackground) {
                mContentView.setScrollY(mContentView.getScrollY() + viewRect.height());
            } else {
                mContentView.scrollBy(0, viewRect.height());
            }
        } else {
            epubDocument.nextPage();
        }
    }

    private void ttsNextBook() {
        // Sets the flag that the next viewer's onCreate reads, closes the timer and navigation
        // screens, waits half a second on the calling thread, then posts next(), which at the end
        // of the content goes on to the next volume.
        ttsPlayer.setTTSNextBook(true);
        if (ttsPlayer.getTimerUI() != null) {
            ((AppCompatActivity) ttsPlayer.getTimerUI()).finish();
        }
        if (ttsPlayer.getNaviUI() != null) {
            ((AppCompatActivity) ttsPlayer.getNaviUI()).finish();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                next();
            }
        });
    }

    private void ttsNextFilePlayChecking() {
        if (epubDocument == null) {
            return;
        }
        // The same content continues from ttsStart on the new page, and a different content starts
        // from object 0. When nothing can be read but a previous sentence exists, an empty
        // last-line sentence at its end is built, so playing it leads straight back to
        // onSentenceFinished and the next turn.
        if (ttsPlayer.shouldPlay()) {
            if (ttsHref != null && ttsHref.equals(epubDocument.getContentName())) {
                ttsPage = epubDocument.getPage();
            } else {
                ttsHref = epubDocument.getContentName();
                ttsPage = 0;
                ttsStart = 0;
            }
            SentenceText text = null;
            if (isScrollView()) {
                text = epubDocument.getSentence(ttsHref, epubDocument.getOffset(), ttsStart);
            } else {
                text = epubDocument.getSentence(ttsHref, ttsPage, ttsStart, false);
            }
            if (text != null) {
                ttsPlayer.setShouldPlay(false);
            } else if (sentence != null) { // 문서가 변경되었지만, 변경된 부분에 읽을 내용이 없는 경우
                text = new SentenceText();
                text.setContent(sentence.getContent());
                text.setText("");
                text.setLastLine(true);
                text.setStart(sentence.getEnd());
                text.setEnd(sentence.getEnd());
                text.setEndPage(ttsPage);
            }
            // Playback is resumed only when the player's command is START; otherwise the prepared text
            // is dropped and shouldPlay stays as it is.
            if (ttsPlayer.getCommand() == TTSPlayer.START) {
                ttsPlayer.play(text, getIntent());
            }
        }
    }

    @Override
    public void occuredException(final Throwable e) {
        // Same dialog as errorStop but without saving; confirming finishes the activity and closes
        // the book.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        final PrintStream pstr = new PrintStream(baos);
        e.printStackTrace(pstr);
        postHandler.post(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            SafeAlertDialog dialog = new SafeAlertDialog(Epub30ViewerActivity.this);
            dialog.setTitle(getString(R.string.app_error_raise));
            try {
                dialog.setMessage(baos.toString("utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dlg, i) -> {
                Epub30ViewerActivity.this.finish();
                BookPlayer.getInstance().closeOpenedBook();
            });
            dialog.show();
        });
    }

    @Override
    public synchronized void changeTotalHeight(int height) {
        // The document reports its laid-out height, which bounds how far the surface can scroll.
        mContentView.setContentHeight(height);
    }

    @Override
    public synchronized void setScrollPoint(int point) {
        // Skips setScrollY when the surface is already at that point.
        if (mContentView.getScrollY() != point)
            mContentView.setScrollY(point);
    }

    @Override
    public void needsInvalidate() {
        // The scroll surface is invalidated at once from the calling thread; the state handling is
        // posted to the main thread.
        if (isScrollView()) {
            mContentView.directInvalidate();
        }
        postHandler.post(() -> {
            if (isScrollView()) {
                invalidateScroll();
            } else {
                invalidatePage();
            }
        });
    }

    @Override
    public void reDrawBookmark() {
        if (isScrollView()) {
            drawScrollBookmark();
        } else {
            drawBookmark(curr);
        }
    }

    private void invalidateScroll() {
        boolean next_page = false;
        synchronized (this) {
            // drawFlag 1 (reload) or 4 (backward turn ready) only ends the pending state; 5
            // (forward turn ready) also resumes listening.
            switch (drawFlag) {
                case 1:
                case 4:
                    isPending = false;
                    drawFlag = 0;
                    break;
                case 5:
                    next_page = true;
                    isPending = false;
                    drawFlag = 0;
                    break;
            }
        }
        if (next_page) {
            ttsNextFilePlayChecking();
        }
        loadingGif.setVisibility(View.INVISIBLE);
        drawScrollBookmark();
    }

    private void invalidatePage() {
        boolean cur = false;
        boolean next = false;
        boolean prev = false;
        synchronized (this) {
            // drawFlag: 0 idle, 1 reload pending, 2 and 3 backward and forward turns requested, 4
            // and 5 those turns ready. Idle redraws the current page unless a load is pending; 1
            // redraws and ends pending; 4 and 5 draw the neighbouring page and animate; requested
            // turns wait for changedPage.
            switch (drawFlag) {
                case 0:
                    if (!isPending) {
                        cur = true;
                    }
                    break;
                case 1:
                    cur = true;
                    drawFlag = 0;
                    isPending = false;
                    break;
                case 4:
                    prev = true;
                    drawFlag = 0;
                    break;
                case 5:
                    next = true;
                    drawFlag = 0;
                    break;
            }
        }
        if (cur) {
            drawCurrent();
        } else if (prev) {
            drawNext(-1);
        } else if (next) {
            drawNext(1);
        }
    }

    @Override
    public void changedPage(final String contentName, final int pageIndex, final int startIndex, final int side) {
        synchronized (this) {
            // Only the callback for side 0 moves drawFlag on: a reload clears pending, and
            // requested turns become ready (2 to 4, 3 to 5) for invalidatePage.
            if (side == 0) {
                switch (drawFlag) {
                    case 1:
                        isPending = false;
                        break;
                    case 2:
                        drawFlag = 4;
                        break;
                    case 3:
                        drawFlag = 5;
                        break;
                }
            }
        }
        // The info bar is refreshed and, if a previous viewer ended a book while listening,
        // reading starts on the new content.
        postHandler.post(() -> {
            changeAddInfoView(false);
            if (ttsPlayer.isTTSNextBook()) {
                ttsNextBookPlay();
            }
        });
    }

    private void drawCurrent() {
        drawBookmark(curr);
        currIv.invalidate();
        loadingGif.setVisibility(View.INVISIBLE);
    }

    private void drawNext(final int action) {
        // In the background no views are touched: pending simply ends, and a forward turn resumes
        // listening.
        if (!isTTSBackground) {
            drawBookmark(next);
            nextIv.invalidate();
            loadingGif.setVisibility(View.INVISIBLE);
            next.setVisibility(View.GONE);
            // next is detached after every swap and by the loading methods, so it is attached
            // again here before the animation.
            if (next.getParent() != pageView) {
                pageView.addView(next);
            }
            animation(action);
        } else {
            isPending = false;
            if (action == 1) {
                ttsNextFilePlayChecking();
            }
        }
    }

    private boolean isScrollView() {
        // Page-view preference: 2 scroll, 1 two pages, 0 one page.
        return pref.getEpubPageView() == 2;
    }

    private boolean isOnePageView() {
        return pref.getEpubPageView() == 0;
    }

    private boolean isTwoPageView() {
        return pref.getEpubPageView() == 1;
    }

	private void checkFileUpdate() {
		// Books of service type 3 skip the update check; confirming the dialog opens the update
		// screen and closes the viewer.
		if(book.getService_type() == 3){
			return;
		}

		BookFileUpdateCheckHelper.check(new BookFileUpdateCheckHelper.ResultCallback() {
			@Override
			public void onCheckResult(boolean hasFileUpdate) {
				if(hasFileUpdate){
					new SafeAlertDialog(Epub30ViewerActivity.this).setMessage("책 파일 내 수정된 사항이 있습니다.\n수정된 파일을 다운로드하시겠습니까?").setPositiveButton("확인", (di, which) -> {
						Intent intent = new Intent(Epub30ViewerActivity.this, CheckForBookFileUpdateActivity.class);
						intent.putExtra("book", book);
						intent.putExtra("series", series);
						intent.putExtra("serial", serial);
						startActivity(intent);
						finish();
					}).setNegativeButton("취소", (di, which) -> {

					}).show();
				}
			}
		}, book, series, serial);
	}

	private boolean checkChangedPageView(){
		// Rebuilds the layout when the page-view preference differs from the document's or the
		// info bar must be re-checked, and returns true so onNewIntent does not reload as well.
		// The two-page fallback and the size check match initEpub.
		if (pref.getEpubPageView() != epubDocument.getPageView() || checkAddInfoLayout) {
			if (isScrollView()) {
				setScrollMode();
				mContentView.setSurfaceRenderer(epubDocument);
			} else {
				setPageMode();
				currIv.setSurfaceRenderer(epubDocument);
				nextIv.setSurfaceRenderer(epubDocument);
			}

			viewRect = BookPlayer.getInstance().makeViewRect(this, true);
			canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x,
					BookPlayer.SCREEN_SIZE.y);

			if (isScrollView()) {
				viewRect = new Rect(viewRect.left, 0, viewRect.right,
						BookPlayer.SCREEN_SIZE.y);
				mContentView.setViewRect(viewRect);
			}

			checkAddInfoLayout();

			int viewType = pref.getEpubPageView();
			if(BookPlayer.isTablet()){
				if(isTwoPageView() && BookPlayer.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE){
					viewType = 0;
				}
			}

			if (viewType != epubDocument.getPageView()
					|| viewRect.width() != epubDocument.getViewRect().width()
					|| viewRect.height() != epubDocument.getViewRect().height()) {
				epubDocument.changeSize(viewType, canvasRect,
						viewRect,
						pref.getCenterMargin(), BookPlayer.SCREEN_SIZE.y);
				backgroundLoading();
			} else if (addInfo.getVisibility() == View.VISIBLE){
				changeAddInfoView(true);
			}
			return true;
		}
		return false;
	}

	private void setPageMode(){
		// The surface is paused before it is hidden.
		scrollViewOnPause();
		mContentView.setVisibility(View.GONE);
		pageView.setVisibility(View.VISIBLE);
	}

	private void setScrollMode(){
		pageView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
	}

	private void scrollViewOnPause(){
		if (isScrollView()) {
			mContentView.onPause();
		}
	}

	private boolean onScrollTouchMode(MotionEvent event) {
		if (isPending) {
			return false;
		}

		if (epubDocument == null) {
			return true;
		}

		// A touch that meets a running or force-stopped scroll is marked, so its up only ends the
		// scroll instead of acting as a tap.
		if(state != 3 && (!mContentView.isFinished() || mContentView.forceFinished())) {
			isScrolling = true;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownScrollMode(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpScrollMode();
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMoveScrollMode(x, y);
				break;
		}
		return false;
	}

	private void onTouchDownScrollMode(int x, int y){
		if (isOpendFootnote()) {
			return;
		}

		// Scroll mode splits only by columns and has no brightness drag.
		if (!checkLinkObject(x,y) && naviMenuRectLR != null) {
			if (x < naviMenuRectLR.left) {
				point = 1;
			} else if (naviMenuRectLR.contains(x, 0)) {
				point = 2;
			} else {
				point = 3;
			}
		}
	}

	private void onTouchMoveScrollMode(int x, int y){
		mContentView.onMove( x, y);
		if(!defineMovement(naviX, naviY, x, y, 1)){
			point = 0;
			longClickX = 0;
			longClickY = 0;
		}
	}

	private void onTouchUpScrollMode(){

		// The surface gets the up before any footnote or tap handling can return early.
		mContentView.onUp();

		if (isOpendFootnote()) {
			closeFootnote();
			return;
		}

		if(isScrolling){
			isScrolling = false;
			return;
		}
		if(checkHighlighterOrMemo()){
			refresh();
			return;
		}

		// Side taps do nothing in scroll mode; only links, footnotes and the centre menu react.
		switch (point) {
			case 4:
				openLinkDialog(linkHref);
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 7:
				openFootnote();
				linkX = 0;
				linkY = 0;
				linkHref = null;
				break;
			case 2:
				Intent intent = new Intent(this, EpubMenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("book", book);
				intent.putExtra("series", series);
				intent.putExtra("serial", serial);
				intent.putExtra("search", searchBundle);
				intent.putExtra("enableViewPrev", enableViewPrev);
				intent.putExtra("enableViewNext", enableViewNext);
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in, 0);
				break;
		}
	}

	@Override
	public void onSentencePaused(SentenceText sentence) {

	}

	@Override
	public void onSentenceResumed(SentenceText sentence) {

	}

	private void openFootnote(){
		epubDocument.openFootnote();
	}

	private void closeFootnote(){
		epubDocument.closeFootnote();
	}

	private boolean isOpendFootnote(){
		return epubDocument.isOpendFootnote();
	}

	/* 연속 보기를 처리할 Background Task */
	private class CheckContinuesViewTasker extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			if(book == null){
				return null;
			}

			// Local neighbours are checked first. Without one, a network order check (0 previous,
			// 1 next) enables the direction when the volume is bought or buyable; any error leaves
			// the flags false.
			try {
				if((serial != null && hasPrevSerial()) || (series != null && hasPrevSeries())){
					enableViewPrev = true;
				} else if(BookPlayer.getInstance().isConnectedNetwork()){
					B2COrder.Order order = continueCheck.checkNext(0);
					if(order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())){
						enableViewPrev = true;
					}
				}

				if((serial != null && hasNextSerial()) || (series != null && hasNextSeries())){
					enableViewNext = true;
				} else if(BookPlayer.getInstance().isConnectedNetwork()){
					B2COrder.Order order = continueCheck.checkNext(1);
					if(order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())){
						enableViewNext = true;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class BuyCheckTasker extends AsyncTask<Void, Void, B2COrder.Order> {

		int flag = 1;

		BuyCheckTasker(int flag) {
			this.flag = flag;
		}

		@Override
		protected B2COrder.Order doInBackground(Void... arg0) {
			if (book == null) {
				return null;
			}

			// A subscription check runs when the book or its series has service type 7, otherwise
			// a purchase check; a failure returns null.
			int serviceType = book.getService_type();

			boolean useSubscription = serviceType == 7;

			if(!useSubscription && series != null){
				useSubscription = series.getService_type() == 7;
			}

			try {
				if(useSubscription){
					return continueCheck.subscription(flag);
				}
				return continueCheck.checkBuy(flag);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(B2COrder.Order order) {
			// Ends the pending state set by openBuyActivity. Outcomes: an error toast; a bought
			// volume opens and this viewer shuts down; a buyable one asks a not-logged-in reader
			// to go and buy, or opens the order-type or order screen; otherwise a cannot-buy or
			// cannot-rent message or, going forward with no volume at all, the review screen.
			isPending = false;
			loadingGif.setVisibility(View.INVISIBLE);

			if (order == null) {
				isOpenedOrderActivity = false;
			}

			if (order != null) {
				if (order.hasError()) { // 결제 서버 에러 존재시 종료
					BookPlayer.showToast(Epub30ViewerActivity.this, order.getError().getError_message(), Toast.LENGTH_SHORT);
					isOpenedOrderActivity = false;
				} else {
					if (order.isBuyDone()) {
						if("free".equals(order.getUser_num())) {
							ContinuousOrderCheckHelper.noLoginOpenViewNextBookActivity(Epub30ViewerActivity.this, order);
						} else {
							ContinuousOrderCheckHelper.openViewNextBookActivity(Epub30ViewerActivity.this, order);
						}

						isOpenedOrderActivity = false;
						shutdown(null);
					} else if (order.isAnyTypeBuyable()) {
						if (ttsPlayer != null) ttsPlayer.setTTSNextBookDefault(false);
						if ("free".equals(book.getUser_num())) {
							String toastMsg;
							if (serial != null) {
								toastMsg = getString(R.string.if_you_buy_then_you_can_use_next_serial);
							} else {
								toastMsg = getString(R.string.if_you_buy_then_you_can_use_next_series);
							}

							new SafeAlertDialog(Epub30ViewerActivity.this) //
									.setTitle(getString(R.string.pay_for_continuos_view)) //
									.setMessage(toastMsg) //
									.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (di, which) -> shutdown(book.getTarget_page_url())) //
									.setNegativeButton(getString(R.string.cancel), (di, which) -> {

									}) //
									.show();
						} else if (order.isFreeTicketUseable() || !order.sameServiceType() || order.orderTypeCount() > 1) {
							ContinuousOrderCheckHelper.openOrderTypeActivity(Epub30ViewerActivity.this, order, flag, 2);
						} else if (order.sameServiceType() && order.orderTypeCount() == 1) {
							ContinuousOrderCheckHelper.openOrderActivity(Epub30ViewerActivity.this, order, flag, 2);
						}
					} else {
						String msg = "";

						if (ttsPlayer != null) ttsPlayer.setTTSNextBookDefault(false);

						if((!TextUtils.isEmpty(order.getBook_num()) || !TextUtils.isEmpty(order.getSerial_num()))){
							if(order.getSell_type().equalsIgnoreCase("rental")){
								if (serial != null) {
									msg = getString(R.string.dont_rental_serial);
								} else {
									msg = getString(R.string.dont_rental_book);
								}
							} else {
								if (serial != null) {
									msg = getString(R.string.dont_buy_serial);
								} else {
									msg = getString(R.string.dont_buy_book);
								}
							}
						} else {
							if(flag == 1){
								moveReviewActivity();
								isOpenedOrderActivity = false;
								return;
							} else {
								if (serial != null) {
									msg = getString(R.string.none_prev_serial);
								} else {
									msg = getString(R.string.none_prev_book);
								}
							}
						}
						BookPlayer.showToast(Epub30ViewerActivity.this, msg, Toast.LENGTH_SHORT);
						isOpenedOrderActivity = false;
					}
				}
			}
		}
	}

	private class SyncLastReadInfoTasker extends AsyncTask<Void, Void, ReadInfoDTO> {

		@Override
		protected ReadInfoDTO doInBackground(Void... arg0) {
			if (book == null) {
				return null;
			}

			// Asks the server for the last position saved for this book and its serial or series;
			// any failure counts as none.
			DownloadLastReadInfo mSyncTaker = new DownloadLastReadInfo(book.getId(), (serial != null) ? serial.getId() : ((series != null) ? series.getId() : 0L));
			ReadInfoDTO ret = null;

			try {
				ret = mSyncTaker.process();
			} catch(Exception ex) {
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(final ReadInfoDTO fromDb) {
			if (epubDocument != null && null != fromDb) {
				String bookNum = epubDocument.getBookNum();
				String splitNum = epubDocument.getSplitNum();
				String file_type = epubDocument.getFileType();

				ReadInfoDTO current = mylibraryManager.getLastReadInfo(bookNum, splitNum, file_type);

				// Nothing happens when the local row equals the server's or has the same or a
				// later mark time; a time that cannot be parsed falls through to the dialog.
				if(current == null || !fromDb.equals(current)) {
					if(current != null){
						try {
							if(current.getMark_time().equals(fromDb.getMark_time()) ||
									BookPlayer.parseDate(current.getMark_time()).after(BookPlayer.parseDate(fromDb.getMark_time()))) {
								return;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}


					String displayedTime = fromDb.getMark_time();
					// Only the first 16 characters of the saved time are shown.
					if(displayedTime.length() > 16){
						displayedTime = displayedTime.substring(0, 16);
					}

					SafeAlertDialog dialog = new SafeAlertDialog(Epub30ViewerActivity.this);
					dialog.setTitle(getString(R.string.last_read));
					dialog.setMessage(getString(R.string.do_you_move_last_page_saved_other_device, displayedTime));

					// Accepting stores the server position locally as already uploaded and jumps
					// there.
					dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog1, which) -> {
						fromDb.setDeleted(false);
						fromDb.setUploaded(true);
						mylibraryManager.updateLastRead(fromDb);

						if(epubDocument != null){
							epubDocument.loadObject(fromDb.getContent(), fromDb.getMark_position());
							backgroundLoading();
						}
					});
					dialog.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> {
						// Declining stores the server row as deleted and uploads it.
						fromDb.setDeleted(true);
						fromDb.setUploaded(true);
						mylibraryManager.insertLastReadInfo(fromDb);
						BookPlayer.uploadReadInfo(book, fromDb.getId());
					});

					dialog.show();
				}
			}
		}
	}
}
