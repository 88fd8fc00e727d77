/*
 * Holds the process-wide singleton and the services built from it (app environment, preferences,
 * library manager and management job server), plus whichever EPUB document, PDF, audio or TTS
 * player is currently open. onCreate sets INSTANCE, measures the screen, builds the services and
 * starts the Kakao SDK; getInstance rebuilds any service that closeApplication set to null. Reader
 * screens call calcDisplayCutoutBound and then makeViewRect, which share static screen, inset and
 * margin fields to produce the page rectangle. saveLastRead writes the reading position of the
 * open document to the library database, queues an upload job for EPUB and PDF, and then stores
 * last-read time and progress on the book, serial or series. Static helpers cover API-level
 * checks, orientation locking, date formatting and comparison, toasts, cover padding, percentages
 * and colour alpha.
 */
package com.melveto.bookplayer;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.audio.AudioPlayer;
import com.melveto.epubreader.EpubDocument;
import com.melveto.hyoyeon.job.FindSeriesInfo;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.hyoyeon.manage.ManagementDTO;
import com.melveto.hyoyeon.manage.ManagementServer;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.SeriesInfo;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.sunny.Content;
import com.melveto.tts.TTSPlayer;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.Epub30ViewerActivity;
import com.melveto.widget.SafeAlertDialog;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPlayer extends Application {

	public  static final String TAG = "BookPlayer";
	public static final String VERSION = "2.2.23";
	public static final int VERSION_INT = 20217;

	public static final String DEVELOPER = "digitallibrary";
	public static final boolean HAS_RADAEE_PDF = true;
	public static final boolean HAS_STORE = true;


	public static final boolean IS_B2B = true;
	public static final boolean IS_B2C = false;

	public static final int LONG_CLICK_BOOK = 1;
	public static final int LONG_CLICK_SERIAL = 2;
	public static final int LONG_CLICK_SERIES = 3;
	public static final int LONG_CLICK_SERIES_ONE = 4;
	public static final int LONG_CLICK_SERIAL_LIST = 5;
	public static final int LONG_CLICK_SERIES_LIST = 6;

	/**
	 * These code groups each restart at 1, so values overlap between groups (BOOK_UNLOCK_CANCEL
	 * equals LONG_CLICK_BOOK); compare a value only against constants of its own group.
	 */
	public static final int BOOK_UNLOCK_CANCEL = 1;
	public static final int BOOK_UNLOCK_TO_BOOK = 2;
	public static final int BOOK_UNLOCK_TO_SERIES = 3;
	public static final int BOOK_UNLOCK_TO_SERIAL = 4;
	public static final int BOOK_UNLOCK_TO_INFO = 5;

	public static final String TTS_NOTIFICATION_PLAY = "TTS_NOTIFICATION_PLAY";
	public static final String TTS_STATE_CHANGED = "TTS_STATE_CHANGED";

	public static final String AUDIO_NOTIFICATION_PLAY = "AUDIO_NOTIFICATION_PLAY";
	public static final String AUDIO_NOTIFICATION_FORWARD = "AUDIO_NOTIFICATION_FORWARD";
	public static final String AUDIO_NOTIFICATION_BACKWARD = "AUDIO_NOTIFICATION_BACKWARD";

	public static final String LOAD_CONTENT = "LOAD_CONTENT";

	/********************** 공유 이미지 **************************/
	public static final int SHARE_IMAGE_RATIO_SQUARE = 1;
	public static final int SHARE_IMAGE_RATIO_RECTANGLE = 2;

	public static final int SHARE_IMAGE_FONT_COLOR_WHITE = 1;
	public static final int SHARE_IMAGE_FONT_COLOR_BLACK = 2;

	public static final int SHARE_IMAGE_FONT_BASIC = 1;
	public static final int SHARE_IMAGE_FONT_NANUMGOTHIC = 2;
	public static final int SHARE_IMAGE_FONT_NANUMMYUNGJO = 3;
	public static final int SHARE_IMAGE_FONT_KOPUBDOTUM = 4;

	public static final int SHARE_IMAGE_FONT_SIZE_SMALL = 1;
	public static final int SHARE_IMAGE_FONT_SIZE_MEDIUM = 2;
	public static final int SHARE_IMAGE_FONT_SIZE_BIG = 3;

	public static final int SHARE_IMAGE_ALIGN_JUSTIFY = 1;
	public static final int SHARE_IMAGE_ALIGN_LEFT = 2;
	public static final int SHARE_IMAGE_ALIGN_CENTER = 3;
	public static final int SHARE_IMAGE_ALIGN_RIGHT = 4;

	/********************** 공통 액티비티 **************************/
	public static final int ACTIVITY_REQUEST = 1;
	public static final int ACTIVITY_REQUEST_INIT_PASS_ACTION = 2;
	public static final int ACTIVITY_REQUEST_UPDATE_PASS_ACTION = 3;
	public static final int ACTIVITY_REQUEST_RELEASE_PASS_ACTION = 4;
	public static final int ACTIVITY_REQUEST_IMAGE_UPLOAD_ACTION = 5;

	public static final int RESULT_CLOSE_APP = 1;
	public static final int RESULT_MELVETO_HELP = 2;
	public static final int RESULT_FREE_SAMPLE_DOWNLOAD = 3;
	public static final int RESULT_BOOKSHELF_CHANGE = 4;
	public static final int RESULT_SORT_CHANGE = 5;
	public static final int RESULT_LOCK_BOOKSHELF = 6;
	public static final int RESULT_LOCK_PASS_SUCCESS = 7;
	public static final int RESULT_LOCK_PASS_FAIL = 8;
	public static final int RESULT_LOCK_PASS_RELEASE_SUCCESS = 9;
	public static final int RESULT_WELCOME_PAGE = 10;
	public static final int RESULT_FREE_SAMPLE_ALREADY_DOWNLOAD = 11;
	public static final int RESULT_KAKAOLOGIN = 12;
	public static final int RESULT_APP_SETTING = 13;
	public static final int RESULT_THEME_CHANGED = 14;
	public static final int RESULT_ADD_INFO_CHANGED = 15;

	/********************* 추가 정보 설정 상수 **********************/
	public static final int TAB_BAR_NONE = 1;
	public static final int TAB_BAR_BOOKSHELF = 2;
	public static final int TAB_BAR_LIBRARY = 3;
	public static final int TAB_BAR_FREE_GIFT = 4;
	public static final int ADD_INFO_CHAPTER = 1;
	public static final int ADD_INFO_PAGE = 2;
	public static final int ADD_INFO_TIME = 3;
	public static final int ADD_INFO_NONE = 4;

	/********************* 폰트 Name  **********************/
	public static final String NUNUM_GOTHIC = "NanumGothic";
	public static final String NANUM_MYEONGJO = "NanumMyeongjo";
	public static final String KOPUB_DOTUM_MEDIUM = "KoPubDotumMedium";

	/**
	 * Set to 8% of the screen width in onCreate and again in makeViewRect; while it is still 0,
	 * getLeftRightMarginIncrease uses the fixed fallback steps.
	 */
	public static float MAX_MARGIN_WIDTH;
	/**
	 * Set only in onCreate, and from the screen width rather than the height: a 1080-pixel-wide
	 * screen gives 1080 * 0.16 = 172.8.
	 */
	public static float MAX_MARGIN_HEIGHT;

	/**
	 * Holds the full display size in pixels on API 17+ (getRealSize includes system bars); older
	 * levels use display metrics instead. makeViewRect replaces it with a new Point on each call.
	 */
	public static Point SCREEN_SIZE;
	/**
	 * Holds a Surface.ROTATION_* value, not a Configuration orientation; makeViewRect leaves it
	 * unchanged when the rotation is not one of the four known values.
	 */
	public static int  SCREEN_ORIENTATION;

	/**
	 * CHECK becomes true as soon as calcDisplayCutoutBound runs, whether or not a cutout was
	 * found; nothing in this class sets either flag back to false.
	 */
	public static boolean CHECK_DISPLAY_CUTOUT = false;
	public static boolean HAS_DISPLAY_CUTOUT = false;

	/**
	 * These stay 0 on devices without a cutout, so makeViewRect then starts from the whole screen.
	 */
	public static int SAFE_INSET_LEFT = 0;
	public static int SAFE_INSET_TOP = 0;
	public static int SAFE_INSET_RIGHT = 0;
	public static int SAFE_INSET_BOTTOM = 0;

	/**
	 * Assigned in onCreate; getInstance and the static helpers that read INSTANCE rely on onCreate
	 * having already run.
	 */
	private static BookPlayer INSTANCE;
	private AppEnvironment appEnvironment;
	private EpubDocument epubDocument;
	private Preference preference;
	private MyLibraryManager mylibraryManager;
	private ManagementServer management;
	private AudioPlayer audioPlayer;
	private PdfPlayer pdfPlayer;
	private TTSPlayer ttsPlayer = null;
	private BookShelfActivity bookShelfActivity;

	private Epub30ViewerActivity epub3Viewer;
	private boolean googlePlayServiceAvaliable=false;

	/* 날짜 표시형식 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN);
	/**
	 * Uses English day and month names and is pinned to GMT in the static block below; the pattern
	 * has no zone suffix.
	 */
	public static SimpleDateFormat GMT_DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	public static SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.KOREAN);
	/* 마지막 tts 시작 시간 */
	public static long ttsStartTime;

	static {
		GMT_DF.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/* 실행 객체  */
	public static BookPlayer getInstance() {
		// Only services that are null are created, so a call after closeApplication rebuilds them.
		// Preference is created before ManagementServer because the server takes it as an
		// argument.
		if (INSTANCE.appEnvironment == null) {
			INSTANCE.appEnvironment = new AppEnvironment(INSTANCE);
		}
		if (INSTANCE.mylibraryManager == null) {

			INSTANCE.mylibraryManager = new MyLibraryManager(INSTANCE);
		}
		if (INSTANCE.preference == null) {
			INSTANCE.preference = new Preference(INSTANCE);
		}
		if (INSTANCE.management == null) {
			INSTANCE.management = new ManagementServer(INSTANCE, INSTANCE.preference);
		}
		return INSTANCE;
	}

	/* 종료시  객체 제거 */
	public static void closeApplication() {
		// Stops the management jobs before dropping the server; the open book, audio and TTS
		// references are not touched here.
		INSTANCE.appEnvironment = null;
		INSTANCE.mylibraryManager = null;
		INSTANCE.preference = null;
		INSTANCE.management.stopManagement();
		INSTANCE.management = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so that the Kakao adapter's getApplicationContext and any getInstance call
		// reached during the setup below can find this object.
		INSTANCE = this;

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (windowManager != null) {
			SCREEN_SIZE = new Point();
			if (hasJellyBeanMR1()) {
				windowManager.getDefaultDisplay().getRealSize(SCREEN_SIZE);
			} else {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(displayMetrics);
				SCREEN_SIZE.x = displayMetrics.widthPixels;
				SCREEN_SIZE.y = displayMetrics.heightPixels;
			}

			// Example: a 1080 x 2340 screen gives a width margin cap of 86.4 and a height cap of
			// 172.8 pixels.
			MAX_MARGIN_WIDTH = (float)( SCREEN_SIZE.x * 0.08);
			MAX_MARGIN_HEIGHT = (float)( SCREEN_SIZE.x *0.16);
		}

		// Preference must exist before ManagementServer, which is constructed with it.
		appEnvironment = new AppEnvironment(this);
		mylibraryManager = new MyLibraryManager(this);
		preference = new Preference(this);
		management = new ManagementServer(this, preference);

		KakaoSDK.init(new KakaoSDKAdapter());
	}

	/**
	 * Returns one eighth of the width cap, truncated: 86.4 / 8 = 10.8 gives 10. Before any
	 * measurement the step is 10 on large screens and 5 otherwise.
	 */
	public static int getLeftRightMarginIncrease() {
		if (MAX_MARGIN_WIDTH !=0) {
			return (int) (MAX_MARGIN_WIDTH / 8);
		} else {
			if (isTablet()) {
				return 10;
			} else {
				return 5;
			}
		}
	}

	/**
	 * Same rule from the height cap: 172.8 / 8 = 21.6 gives 21.
	 */
	public static int getTopBottomMarginIncrease() {
		if (MAX_MARGIN_HEIGHT !=0) {
			return (int) (MAX_MARGIN_HEIGHT / 8);
		} else {
			if (isTablet()) {
				return 10;
			} else {
				return 5;
			}
		}
	}

	public AppEnvironment getAppEnvironment() {
		return appEnvironment;
	}

	public Preference getPreference() {
		return preference;
	}

	public MyLibraryManager getMyLibraryManager() {
		return mylibraryManager;
	}

	public ManagementServer getManagement() {
		return management;
	}

	public void setPdfPlayer(PdfPlayer pd) {
		this.pdfPlayer = pd;
	}

	public PdfPlayer getPdfPlayer() {
		return pdfPlayer;
	}

	public EpubDocument getEpubDocument() {
		return epubDocument;
	}

	public void setEpubDocument(EpubDocument epubDocument) {
		this.epubDocument = epubDocument;
	}

	/**
	 * Closes and clears both the PDF player and the EPUB document, so a later saveLastRead skips
	 * them; audio and TTS players are closed by their own methods.
	 */
	public synchronized void closeOpenedBook() {
		if (pdfPlayer != null) {
			pdfPlayer.close();
			pdfPlayer = null;
		}
		if (epubDocument != null) {
			epubDocument.close();
			epubDocument = null;
		}
	}

	/**
	 * Only the open EPUB document's path is compared with the file name; on a match
	 * closeOpenedBook runs (closing any PDF player too) before the library row is deleted.
	 */
	public synchronized void deleteBook(DownloadDTO dto) {
		if (epubDocument != null) {
			if (epubDocument.getDataPath().equals(dto.getFile_name())) {
				closeOpenedBook();
			}
		}
		mylibraryManager.deleteBook(dto.getId());
	}

	/**
	 * Same order as deleteBook: close a matching open EPUB first, then delete the serial row by
	 * id.
	 */
	public synchronized void deleteSerial(SerialSplitDTO dto) {
		if (epubDocument != null) {
			if (epubDocument.getDataPath().equals(dto.getFile_name())) {
				closeOpenedBook();
			}
		}
		mylibraryManager.deleteSerial(dto.getId());
	}

	/**
	 * Same order as deleteBook, applied to a series row.
	 */
	public synchronized void deleteSeries(SeriesDTO dto) {
		if (epubDocument != null) {
			if (epubDocument.getDataPath().equals(dto.getFile_name())) {
				closeOpenedBook();
			}
		}
		mylibraryManager.deleteSeries(dto.getId());
	}

	/**
	 * Deletes the file behind the open EPUB by its path without closing the document; does nothing
	 * when no EPUB is open.
	 */
	public synchronized void deleteFreeBookFile() {
		if (epubDocument != null) {
			mylibraryManager.deleteBookFileNoLogin(epubDocument.getDataPath());
		}
	}

	/**
	 * Each hasX helper is a plain comparison of the running API level with a fixed level number.
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= 8;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= 12;
	}

	public static boolean hasHoneycombMR2() {
		return Build.VERSION.SDK_INT >= 13;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= 17;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean hasLolliPop() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean hasMarshmallow() {
		return Build.VERSION.SDK_INT >= 23;
	}

	public static boolean hasNougat() {
		return Build.VERSION.SDK_INT >= 24;
	}

	public static boolean hasOreo() {
		return Build.VERSION.SDK_INT >= 26;
	}

	public static boolean hasPie() {
		return Build.VERSION.SDK_INT >= 28;
	}

	public static boolean hasAndroid10() {
		return Build.VERSION.SDK_INT >= 29;
	}

	/**
	 * True for the large and xlarge screen-size buckets, since those compare at or above
	 * SCREENLAYOUT_SIZE_LARGE after masking.
	 */
	public static boolean isTablet() {
		return (INSTANCE.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycombTablet() {
		return hasHoneycomb() && isTablet();
	}

	/**
	 * True on API 28+ until calcDisplayCutoutBound has run once.
	 */
	public static boolean requireCheckDisplayCutout() {
		return hasPie() && !BookPlayer.CHECK_DISPLAY_CUTOUT;
	}

	public static boolean hasDisplayCutout() {
		return hasPie() && BookPlayer.HAS_DISPLAY_CUTOUT;
	}

	public static float getDensity() {
		return INSTANCE.getResources().getDisplayMetrics().density;
	}

	/**
	 * The positive button has a null listener, so pressing it only dismisses the dialog.
	 */
	public static void showAlert(Context activity, String title, String msg) {
		new SafeAlertDialog(activity).setTitle(title).setMessage(msg).setPositiveButton("확인", null).show();
	}

	/**
	 * Matches the requested name against each font's file name in the list from getFontList(this,
	 * 2). With no match, or a null list, it returns the NanumMyeongjo.ttf path in the files
	 * directory without checking that the file exists.
	 */
	public String getFontFilePath(final String fontName) {
		ArrayList<Font> list = appEnvironment.getFontList(this, 2);
		if (list != null) {
			for (Font font : list) {
				if (font.getFileName().equals(fontName)) {
					return font.getPath();
				}
			}
		}
		/* 해당하는 폰트가 없으면 나눔명조로 대체 */
		File file = new File(getFilesDir(), "NanumMyeongjo.ttf");
		return file.getAbsolutePath();
	}

	/**
	 * Builds a new Font object on every call, pointing at KoPubDotumMedium.ttf in the files
	 * directory.
	 */
	public Font getEpubDefaultFont() {
		File file = new File(getFilesDir(), "KoPubDotumMedium.ttf");
		Font font = new Font("KoPub돋움체 Medium", file.getAbsolutePath());
		return font;
	}

	/**
	 * Returns null when the lookup yields null; a JSON parse failure is rethrown as IOException so
	 * callers handle a single exception type.
	 */
	public static JSONObject findSeriesInfo(final String series_num) throws IOException {
		String result = new FindSeriesInfo().find(series_num);
		if (result != null) {
			try {
				return new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		} else {
			return null;
		}
	}

	/**
	 * Loads the book row by the series' download id. Service type 8 fetches series JSON and
	 * returns the first entry of a SeriesInfo built from the user and series numbers; type 9
	 * converts the series DTO itself. Any other type, or a null series, returns null.
	 */
	public DownloadDTO findFirstSeriesBook_num(SeriesDTO series) throws IOException {
		DownloadDTO bookSample = null;
		if (series != null) {
			bookSample = mylibraryManager.getBook(series.getDownload_id());
			try {
				if (bookSample.getService_type() == 8) {
					JSONObject jsonObject = BookPlayer.findSeriesInfo(bookSample.getSeries_num());
					SeriesInfo seriesInfo = new SeriesInfo(bookSample.getUser_num(), bookSample.getSeries_num());
					seriesInfo.setSeriesInfo(jsonObject);
					return seriesInfo.getFirst();
				} else if (bookSample.getService_type() == 9) {
					return MyLibraryManager.convertSeriesDTO2DownlaodDTO(series);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void fullScreen(AppCompatActivity activity) {
		View decorView = activity.getWindow().getDecorView();
		int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
		if (BookPlayer.hasICS()) {
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (BookPlayer.hasJellyBean()) {
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (BookPlayer.hasKitKat()) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		decorView.setSystemUiVisibility(uiOptions);
	}

	public static void calcDisplayCutoutBound(AppCompatActivity activity) {

		// Marked first, so requireCheckDisplayCutout returns false afterward even when the insets
		// below are not yet available.
		BookPlayer.CHECK_DISPLAY_CUTOUT = true;

		// getRootWindowInsets can be null before the decor view is attached; then no cutout is
		// recorded.
		WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
		if (windowInsets != null) {
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if (displayCutout != null) {
				BookPlayer.HAS_DISPLAY_CUTOUT = true;
				SAFE_INSET_LEFT = displayCutout.getSafeInsetLeft();
				SAFE_INSET_TOP = displayCutout.getSafeInsetTop();
				SAFE_INSET_RIGHT = displayCutout.getSafeInsetRight();
				SAFE_INSET_BOTTOM = displayCutout.getSafeInsetBottom();
			}
		}
	}

	/**
	 * Re-measures the screen, refreshes only the width margin cap and records the rotation, then
	 * builds the text area between the cutout safe insets. It reserves a 28 dp bottom strip for
	 * the info bar and finally shrinks the rectangle by the preference margins on both sides.
	 */
	public Rect makeViewRect(AppCompatActivity activity, boolean hasInfoLayout) {
		SCREEN_SIZE = new Point();
		if (hasJellyBeanMR1()) {
			activity.getWindowManager().getDefaultDisplay().getRealSize(SCREEN_SIZE);
		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			SCREEN_SIZE.x = displayMetrics.widthPixels;
			SCREEN_SIZE.y = displayMetrics.heightPixels;
		}

		/* 여백 최대 크기는 화면 너비의 8% */
		MAX_MARGIN_WIDTH = (float)( SCREEN_SIZE.x * 0.08);

		// Only the four known rotation constants are copied; any other value keeps the previous
		// SCREEN_ORIENTATION.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				SCREEN_ORIENTATION = Surface.ROTATION_0;
				break;
			case Surface.ROTATION_90:
				SCREEN_ORIENTATION = Surface.ROTATION_90;
				break;
			case Surface.ROTATION_180:
				SCREEN_ORIENTATION = Surface.ROTATION_180;
				break;
			case Surface.ROTATION_270:
				SCREEN_ORIENTATION = Surface.ROTATION_270;
				break;
			default:
				break;
		}

		int left = SAFE_INSET_LEFT;
		int top = SAFE_INSET_TOP;
		int right = SCREEN_SIZE.x - BookPlayer.SAFE_INSET_RIGHT;
		int bottom = SCREEN_SIZE.y - BookPlayer.SAFE_INSET_BOTTOM;

		Rect rect = null;
		// Example: 1080 x 2340 with no cutout at density 3 reserves 84 px, so bottom becomes 2256.
		if (hasInfoLayout && hasAddInfo()) {
			rect = new Rect(left, top, right, bottom - dpToPx(28));
		} else {
			rect = new Rect(left, top, right, bottom);
		}

		// inset shrinks both opposite sides: margins of 40 and 60 turn (0,0,1080,2256) into
		// (40,60,1040,2196).
		rect.inset(preference.getLeftRightMargin(), preference.getTopBottomMargin());

		return rect;
	}
	/**
	 * Result is truncated to int: 28 dp at density 2.75 is 77 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				this.getResources().getDisplayMetrics());
	}
	/**
	 * True unless both the left and the right info slot are set to ADD_INFO_NONE.
	 */
	public static boolean hasAddInfo() {
		Preference p = BookPlayer.getInstance().getPreference();
		return (!(p.getViewerAddInfoLeft() == ADD_INFO_NONE && p.getViewerAddInfoRight() == ADD_INFO_NONE));
	}

	/**
	 * Reads the system auto-rotate setting; a missing setting counts as 0, meaning off.
	 */
	public static boolean getSystemRotate(Context context) {
		int s = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		return s == 1;
	}

	@SuppressWarnings("deprecation")
	public static int getOrientation(AppCompatActivity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int w, h;
		if (BookPlayer.hasHoneycombMR2()) {
			Point size = new Point();
			display.getSize(size);
			w = size.x;
			h = size.y;
		} else {
			w = display.getWidth();
			h = display.getHeight();
		}
		if (w > h) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * When rotation is allowed or system auto-rotate is off, the orientation is left unspecified.
	 * Otherwise it locks to the given orientation, picking the normal or reverse variant from the
	 * current rotation; for example, portrait with ROTATION_180 locks to reverse portrait.
	 */
	public static void initOrientation(AppCompatActivity activity, boolean isRotate, int orientation) {
		try {
			if (isRotate || !getSystemRotate(activity)) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				return;
			}

			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			// Orientation values other than portrait or landscape leave the requested orientation
			// unchanged.
			switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
					break;
			}
		}catch(IllegalStateException e){}
	}

	/**
	 * Returns the API level as text, such as "29".
	 */
	public static final String getOsVersion(){
		int osVersion = Build.VERSION.SDK_INT;
		return "" + osVersion;
	}
	public synchronized AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}
	public synchronized void setAudioPlayer(AudioPlayer p) {
		this.audioPlayer = p;
	}
	/**
	 * Closes the player and clears the reference, so getAudioPlayer returns null afterward.
	 */
	public synchronized void closeOpenedAudio() {
		if (audioPlayer != null) {
			audioPlayer.close();
			audioPlayer = null;
		}
	}

	/**
	 * EPUB is saved only when a content name is available. PDF takes priority over audio, but an
	 * EPUB and a PDF can both be saved in one call. An SQLException is printed and swallowed, so
	 * steps that had already run before it stay written.
	 */
	public synchronized void saveLastRead(DownloadDTO book, SerialSplitDTO serial, SeriesDTO series) {
		try {
			String content;
			Content currentContent;
			if (epubDocument != null && (content = epubDocument.getContentName()) != null) {
				saveLastRead(mylibraryManager, epubDocument, content, book, serial, series);
			}
			if (pdfPlayer != null) {
				saveLastRead(mylibraryManager, pdfPlayer, book, serial, series);
			} else if (audioPlayer != null && (currentContent = audioPlayer.getCurrentCotent()) != null) {
				saveLastRead(mylibraryManager, audioPlayer, currentContent, book, serial, series);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Epub	마지막 위치	저장.
	 */
	private static void saveLastRead(MyLibraryManager mylibraryManager, EpubDocument epubDocument, String content, DownloadDTO book, SerialSplitDTO serial, SeriesDTO series) throws SQLException {

		String book_num = epubDocument.getBookNum();
		String split_num = epubDocument.getSplitNum();
		String file_type = epubDocument.getFileType();

		// Reading positions are keyed by book number, split number and file type: a row is
		// inserted for a new key and updated otherwise.
		ReadInfoDTO lastRead = mylibraryManager.getLastReadInfo(book_num, split_num, file_type);
		// One timestamp is used for both the read-info row and the book, serial or series
		// last-read time, so the two always match.
		String mark_time = dateString(new Date());
		if (lastRead == null) {
			ReadInfoDTO newRead = new ReadInfoDTO();
			newRead.setBook_num(book_num);
			newRead.setSplit_num(split_num);
			newRead.setFile_type(file_type);
			newRead.setContent(content);
			newRead.setMark_position(epubDocument.getObjectIndex());
			newRead.setMark_time(mark_time);

			// Clearing uploaded marks the row as pending for the upload job queued just below.
			newRead.setUploaded(false);
			newRead.setDeleted(false);

			mylibraryManager.insertLastReadInfo(newRead);
			// upload
			uploadReadInfo(book, newRead.getId());
		} else {
			lastRead.setContent(content);
			lastRead.setMark_position(epubDocument.getObjectIndex());
			lastRead.setMark_time(mark_time);

			lastRead.setUploaded(false);
			lastRead.setDeleted(false);

			mylibraryManager.updateLastRead(lastRead);
			// upload
			uploadReadInfo(book, lastRead.getId());

		}

		// Progress comes from page counts, so it is computed after the position above has been
		// stored.
		saveCurrentBookLastReadTime(mylibraryManager, book, serial, series, mark_time, findBookmarkProgress(epubDocument));
	}

	private static void saveLastRead(MyLibraryManager mylibraryManager, PdfPlayer pdfPlayer, DownloadDTO book, SerialSplitDTO serial, SeriesDTO series) throws SQLException {
		String book_num = pdfPlayer.getBookNum();
		String split_num = pdfPlayer.getSplitNum();
		String file_type = pdfPlayer.getFileType();

		ReadInfoDTO lastRead = mylibraryManager.getLastReadInfo(book_num, split_num, file_type);

		String mark_time = dateString(new Date());
		if (lastRead == null) {
			ReadInfoDTO newRead = new ReadInfoDTO();
			newRead.setBook_num(book_num);
			newRead.setSplit_num(split_num);
			newRead.setFile_type(file_type);
			// A PDF position is a page number alone, so content is stored as an empty string.
			newRead.setContent("");
			newRead.setMark_position(pdfPlayer.getPageNum());
			newRead.setMark_time(mark_time);
			newRead.setUploaded(false);
			newRead.setDeleted(false);

			mylibraryManager.insertLastReadInfo(newRead);
			// upload
			uploadReadInfo(book, newRead.getId());
		} else {
			lastRead.setContent("");
			lastRead.setMark_position(pdfPlayer.getPageNum());
			lastRead.setMark_time(mark_time);
			lastRead.setUploaded(false);
			lastRead.setDeleted(false);

			mylibraryManager.updateLastRead(lastRead);
			// upload
			uploadReadInfo(book, lastRead.getId());
		}

		saveCurrentBookLastReadTime(mylibraryManager, book, serial, series, mark_time, findBookmarkProgress(pdfPlayer));
	}

	/**
	 * Audio keeps its position in getCurrPos units and sets no upload or deleted flags; no upload
	 * job is queued here.
	 */
	private static void saveLastRead(MyLibraryManager mylibraryManager, AudioPlayer audioPlayer, Content content, DownloadDTO book, SerialSplitDTO serial, SeriesDTO series) throws SQLException {
		String book_num = audioPlayer.getBookNum();
		String split_num = audioPlayer.getSplitNum();
		String file_type = audioPlayer.getFileType();

		ReadInfoDTO lastRead = mylibraryManager.getLastReadInfo(book_num, split_num, file_type);
		String mark_time = dateString(new Date());

		if (lastRead == null) {
			ReadInfoDTO newRead = new ReadInfoDTO();
			newRead.setBook_num(book_num);
			newRead.setSplit_num(split_num);
			newRead.setFile_type(file_type);
			newRead.setContent(content.getName());
			newRead.setMark_position(audioPlayer.getCurrPos());
			newRead.setMark_time(mark_time);

			mylibraryManager.insertLastReadInfo(newRead);
		} else {
			lastRead.setContent(content.getName());
			lastRead.setMark_position(audioPlayer.getCurrPos());
			lastRead.setMark_time(mark_time);

			mylibraryManager.updateLastRead(lastRead);
		}

		saveCurrentBookLastReadTime(mylibraryManager, book, serial, series, mark_time, findBookmarkProgress(audioPlayer));
	}

	/**
	 * Queues a management job for the read-info row with identical insert and scheduled times.
	 * job_id is the read-info row id and sub_id is the book id. A null book, or service types 3, 4
	 * and 5, queue nothing.
	 */
	public static void uploadReadInfo(DownloadDTO book, long id) {
		if (book == null)
			return;

		// 오디오 콘텐츠(3, 4, 5)는 업로드하지 않음
		if (book.getService_type() == 3 || book.getService_type() == 4 || book.getService_type() == 5)
			return;

		ManagementDTO m = new ManagementDTO();
		String dateString = dateString(new Date());
		m.setInsert_time(dateString);
		m.setWill_be_time(dateString);
		m.setSchedule_mode(0);
		m.setSystem(1);
		m.setJob_id(id);
		m.setSub_id(book.getId());
		m.setBackground(false);
		m.setCancel_all_job(false);
		m.setWait_finished(true);
		BookPlayer.getInstance().getManagement().addManagejob(m);
	}

	/**
	 * getTotalPageNum is treated as zero-based: index 49 of 200 pages gives 50 / 200 = 0.25,
	 * rounded to 25 and returned as "25.0", because the int is turned into a float before the
	 * text.
	 */
	private static String findBookmarkProgress(EpubDocument epubDocument) {
		int totalPageCount = epubDocument.getTotalPageCount();
		int currPageCount = epubDocument.getTotalPageNum() + 1;
		float percent = (float) currPageCount / (float) totalPageCount;
		int round = Math.round(percent * 100);
		return  (float) round+"";
	}

	/**
	 * Same formula with PDF pages: page index 0 of 10 gives 1 / 10 = 10 and returns "10.0".
	 */
	private static String findBookmarkProgress(PdfPlayer pdfPlayer) {
		int totalPageCount = pdfPlayer.getPageCount();
		int currPageCount = pdfPlayer.getPageNum() + 1;
		float percent = (float) currPageCount / (float) totalPageCount;
		int round = Math.round(percent * 100);
		return (float) round+"";
	}

	/**
	 * Position over duration: 90000 of 360000 gives "25.0". When both are 0, 0/0 is NaN and
	 * Math.round returns 0, giving "0.0".
	 */
	private static String findBookmarkProgress(AudioPlayer audioPlayer) {
		long duration = audioPlayer.getDuration();
		long currPos = audioPlayer.getCurrPos();
		float percent = (float) currPos / (float) duration;
		int round = Math.round(percent * 100);
		return (float) round+"";
	}

	/**
	 * A serial takes priority over a series; progress goes to the serial or series when one is
	 * given, and then the book gets only the time. The book gets progress only when neither is
	 * given. A null book updates nothing.
	 */
	private static void saveCurrentBookLastReadTime(MyLibraryManager mylibraryManager, DownloadDTO book, SerialSplitDTO serial, SeriesDTO series, final String time, final String read_progress) {
		if (book != null) {
			book.setLast_read_time(time);
			if (serial != null) {
				serial.setLast_read_time(time);
				serial.setRead_progress(read_progress);
				mylibraryManager.updateSerialLastReadTimeAndReadProgress(serial);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);

			} else if (series != null) {
				series.setLast_read_time(time);
				series.setRead_progress(read_progress);
				mylibraryManager.updateSeriesLastReadTimeAndReadProgress(series);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
			} else {
				book.setLast_read_time(time);
				book.setRead_progress(read_progress);
				mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book);
			}
		}
	}

	public boolean isConnectedNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// On API 23+ only the active network is checked, and "connecting" also counts as
		// connected.
		if (BookPlayer.hasMarshmallow()) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
		}

		// Older levels accept any connected mobile, Wi-Fi or Ethernet network; any of these may be
		// null when the type is not present.
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo ethernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		return ((mobile != null && mobile.isConnected())
				|| (wifi != null && wifi.isConnected())
				|| ethernet != null && ethernet.isConnected());
	}

	/**
	 * Formats in the shared pattern, for example a 19-character "yyyy-MM-dd HH:mm:ss" string.
	 */
	public static String dateString(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Expects the same pattern as dateString; other text throws ParseException.
	 */
	public static Date parseDate(String date) throws ParseException {
		return	dateFormat.parse(date);
	}

	public TTSPlayer getTTSPlayer() {
		return ttsPlayer;
	}

	public void setTTSPlayer(TTSPlayer tts) {
		this.ttsPlayer = tts;
	}

	/**
	 * Destroys the player and clears the reference, so getTTSPlayer returns null afterward.
	 */
	public void closeOpenedTTS() {
		if (ttsPlayer != null) {
			ttsPlayer.destroy();
			ttsPlayer = null;
		}
	}
	public void setGooglePlayServiceAvaliable(boolean result){
		googlePlayServiceAvaliable = result;
	}
	public boolean isGooglePlayServiceAvaliable(){
		return	googlePlayServiceAvaliable;	}

	public Epub30ViewerActivity getEpub30ViewerActivity() {
		return epub3Viewer;
	}

	public void setEpub30ViewerActivity(Epub30ViewerActivity epub3Viewer) {
		this.epub3Viewer = epub3Viewer;
	}

	/**
	 * Date Parse 시 String이 null 인 경우 NullPointerException 이 발생함.
	 * 그래서 최신날짜를 리턴하기 위해 null 조건 추가
	 * */
	public static int compareDateTime(String date1, String date2) throws ParseException {
		Date dt1 = null;
		Date dt2 = null;

		if( (date1 == null || "".equals(date1)) && (date2 == null || "".equals(date2))  ){
			return 0;
		}

		if( date1 != null && !"".equals(date1))
			dt1 =  dateFormat.parse(date1);
		else
			dt1 = new Date(99999999999999L);

		if( date2 != null && !"".equals(date2))
			dt2 = dateFormat.parse(date2);
		else
			dt2 = new Date(99999999999999L);
		return dt2.compareTo(dt1);
	}


	/**
	 * Each call starts a new thread, so the HTTP request never runs on the caller's thread. It
	 * sends the device key with hyphens removed, the UTF-8-encoded device model and the member
	 * number; any failure is only printed.
	 */
	public static void registerMelvetoMemberDeviceInfo(){
		class MelvetoMemberService extends UrlGet{
			public void register(){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Preference preference = BookPlayer.getInstance().getPreference();
							String apiBase = "https://www.ebookservice.example/xml/device_member_input.asp";
							String api = apiBase;
							api = MelvetoURLUtil.appendParameter(api, "device_key", preference.getDevice_key().replaceAll("-",""));
							api = MelvetoURLUtil.appendParameter(api, "device_name", URLEncoder.encode(Build.MODEL,"utf-8"));
							api = MelvetoURLUtil.appendParameter(api, "member_num", preference.getMemberNum());
							get(api);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		new MelvetoMemberService().register();
	}

	/**
	 * Sends TTS listening time measured from ttsStartTime to now, only when more than 1000 ms have
	 * passed. sessionTime / 1000 is long division before Math.round, so 2999 ms reports 2 seconds.
	 * ttsStartTime is reset to 0 only after a send; here the device key is sent as stored.
	 */
	public static void sendTTSPlayTime(String book_num, String split_num, String file_type){
		class TimeCollector extends UrlGet{
			public void sendInfo(){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							long endTime = System.currentTimeMillis();
							long sessionTime = endTime - ttsStartTime;
							if(sessionTime>1000){
								int playTime = Math.round(sessionTime/1000);
								Preference pf = BookPlayer.getInstance().getPreference();
								String apiBase = "https://www.ebookservice.example/xml/app_tts_input.asp";
								String api = apiBase;
								api = MelvetoURLUtil.appendParameter(api, "book_num", book_num);
								api = MelvetoURLUtil.appendParameter(api, "split_num", split_num);
								api = MelvetoURLUtil.appendParameter(api, "file_type", file_type);
								api = MelvetoURLUtil.appendParameter(api, "device_key", pf.getDevice_key());
								api = MelvetoURLUtil.appendParameter(api, "play_time", Integer.toString(playTime));
								api = MelvetoURLUtil.appendParameter(api, "speaker", Integer.toString(pf.getTtsSpk()));
								get(api);
								ttsStartTime = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		new TimeCollector().sendInfo();
	}
	/**
	 * The session config allows all Kakao login types, with no web-view timer, secure mode off,
	 * individual approval and form data saved. The application config hands the SDK this
	 * application, throwing IllegalStateException if onCreate has not set INSTANCE.
	 */
	private static class KakaoSDKAdapter extends KakaoAdapter {

		@Override
		public ISessionConfig getSessionConfig() {
			return new ISessionConfig() {

				@Override
				public AuthType[] getAuthTypes() {
					return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
				}

				@Override
				public boolean isUsingWebviewTimer() {
					return false;
				}

				@Override
				public boolean isSecureMode() {
					return false;
				}

				@Override
				public ApprovalType getApprovalType() {
					return ApprovalType.INDIVIDUAL;
				}

				@Override
				public boolean isSaveFormData() {
					return true;
				}
			};
		}

		@Override
		public IApplicationConfig getApplicationConfig() {
			return new IApplicationConfig() {
				@Override
				public Context getApplicationContext() {
					if(INSTANCE == null) {
						throw new IllegalStateException("this application does not implements com.kakao.IApplicationConfig");
					}
					return INSTANCE;
				}
			};
		}
	}

	/**
	 * A single shared reference, so showToast cancels the previous toast before showing the next
	 * and messages never queue up.
	 */
	private static Toast toast;
	/*
	 * Show a toast message
	 * */
	public static void showToast(Context context, String text, final int length) {
		cancelToast();
		toast = Toast.makeText(context, text, length);
		toast.show();
	}

	/**
	 * Cancels but keeps the reference; a repeated cancel on the same toast is harmless.
	 */
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Pads a cover to a square by growing its shorter side and drawing the original centred on a
	 * transparent ARGB_8888 canvas. Example: 300 x 400 gives newWidth 100, a 400 x 400 bitmap and
	 * a draw at x = 50. A square input is still copied into a new bitmap.
	 */
	public static Bitmap resizeCoverImg(Bitmap bitmap){
		int newWidth = 0;
		int newHeight =0;

		/* 정사각형이 아니면 짧은 쪽을 늘려 정사각형으로 만든다 */
		if(bitmap.getWidth() != bitmap.getHeight()){
			if(bitmap.getWidth() > bitmap.getHeight()) newHeight = bitmap.getWidth() - bitmap.getHeight();
			else newWidth = bitmap.getHeight() - bitmap.getWidth();
		}

		Bitmap newImg = Bitmap.createBitmap( bitmap.getWidth() + newWidth, bitmap.getHeight()+newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newImg);
		canvas.drawBitmap( bitmap, newWidth/2, newHeight/2, new Paint(Paint.FILTER_BITMAP_FLAG));

		return newImg;
	}

	/**
	 * curr == 1 always maps to 0. Otherwise values between 0 and 1 become 1, values between 99 and
	 * 100 become 99, and the rest are capped at 100 and rounded. Examples out of 500: 3 gives 0.6
	 * and returns 1, 497 gives 99.4 and returns 99, and 250 returns 50. With total 0 and curr
	 * above 1 the result is infinite, so it is capped to 100.
	 */
	public static float amendBookPercentage(int curr, int total) {
		float percent = ((float) curr / (float) total)*100;
		if (curr == 1) {
			return 0.0f;
		} else if (percent > 0 && percent < 1 ) {
			return 1.0f;
		} else if ( percent > 99 && percent < 100) {
			return 99.0f;
		} else {
			percent = Math.min(percent, 100f);
			return Math.round(percent);
		}
	}

	/**
	 * Treats percent as transparency: alpha = 255 - percent * 2.55, truncated, and prefixed as two
	 * hex digits to form #AARRGGBB. Example: 30 with "#336699" gives 178.5, then 178 = b2, so
	 * "#b2336699". colorStr must hold six hex digits; otherwise parseColor throws
	 * IllegalArgumentException.
	 */
	public static int setColorAlpha(int percent , String colorStr){
		double ratio = (double) percent;
		String colorHex = colorStr.replace("#","");

		StringBuilder sb = new StringBuilder(colorHex);
		int alpha =  (int) (255 - ((ratio/ 100 ) * 255));
		if(Integer.toHexString(alpha).length() == 1){
			sb.insert(0,"#0"+Integer.toHexString(alpha));
		}
		else{
			sb.insert(0,"#"+Integer.toHexString(alpha));
		}
		int alphaValue = Color.parseColor(sb.toString());
		return alphaValue;
	}
}
