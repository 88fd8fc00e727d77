/*
 * Loads the reader, library, text-to-speech, notification and account settings from the private
 * SharedPreferences file "MainActivity" into plain fields when constructed, and writes them back
 * only when save() or ttsSave() is called. Setters change memory alone, so a caller that changes a
 * setting must call the matching save method. The TTS values (tHour, tMin, ttsSpk, ttsSpeed,
 * ttsSerieseAutoPlay, ttsSpkRichadDownload, ttsLang, ttsReadBracket) are written only by
 * ttsSave(), and every other persisted value only by save(). A few setters start device
 * registration at once through RegisterPmsDevice or RegisterGcmDevice when the value really
 * changes, passing this instance so the job can read the other fields. Each instance holds its own
 * snapshot, so unsaved changes in one instance are not seen by another, and the later save wins on
 * shared keys.
 */
package com.melveto.bookplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.RegisterGcmDevice;
import com.melveto.hyoyeon.job.RegisterPmsDevice;
import com.melveto.mylibrary.Sort;

/**
 * Holds the settings as unsynchronized instance fields; the constructor is the only place values
 * come from storage, and most field initializers below are overwritten there by the load default.
 */
public class Preference {
	
	/**
	 * Load default for bookshelfName when the key has never been written.
	 */
	public static final String DEFAULT_BOOKSHELF_NAME = "기본책장";
	
	/**
	 * Kept so save() and ttsSave() can reopen the same "MainActivity" preferences file that the
	 * constructor read.
	 */
	private Context ctx;
	
	/**
	 * Defaults to 0 when the key is absent; stored and returned unchanged.
	 */
	private int versionInt;
	/**
	 * Kept as a string with its unit, "13pt" by default, and never parsed here.
	 */
	private String fontSize;
	
	/**
	 * Same string form as fontSize, "1.8em" by default.
	 */
	private String minLineHeight;

	/**
	 * Default comes from the original_font string resource, so it follows the device locale at
	 * construction time.
	 */
	private String fontName;
	
	private boolean isMustUseOnlyThisFont;
	/**
	 * Starts true for every new instance, because neither the constructor nor save() touches it.
	 */
	private boolean useOnlyOneSort = true;
	
	/**
	 * Packed ARGB color int, Color.WHITE when absent.
	 */
	private int backgroundColor;
	
	/**
	 * Loaded with a default of 0.6F; the range is not checked on load or in the setter.
	 */
	private float screenBrightness;
	/**
	 * Never read from or written to storage, so it only lives as long as this object and starts at
	 * 0.0F.
	 */
	private float osScreenBrightness;
	
	/**
	 * Margin defaults are computed in the constructor from BookPlayer's margin increase values.
	 */
	private int topBottomMargin;
	private int leftRightMargin;

	private boolean isScrollViewPdf;
	private boolean isTwoPageViewPdf;

	/**
	 * Persisted as the int from getCode() and rebuilt with NextPageEffect.intOf on load, so it
	 * must be non-null when save() runs.
	 */
	private NextPageEffect nextPageEffect;
	private boolean isViewBrightControlOnTouch;
	private boolean isWakeMode;
	private boolean isPageMoveOnVolumeKey;
	
	
	/**
	 * Changing b2bmid or serial_num through their setters triggers PMS device registration
	 * immediately.
	 */
	private String b2bmid;
	private String serial_num;
	private String device_key;
	private boolean isMelvetoAutoLogin;
	
	/**
	 * All four are persisted as their code() ints and rebuilt with intOf, so none may be null when
	 * save() runs.
	 */
	private ListState listState;
	private Sort defaultSort;
	private Sort defaultSerialSort;
	private Sort defaultSeriesSort;
	private String bookshelfName;
	private boolean isMultidownloadPopupClose = false;	// 패키지 모두 다운로드 시 다시 묻지 않기 체크
	private boolean isDownloadFreeBook = false;			// 패키지 도서 다운로드 시 무료 도서 다운로드 여부
	private boolean isBookImgMove = false;
	
	private boolean isEnableRotate = true;			// 서점뷰어 자동회전여부
	private int fixedOrientation = 1;				// 세로(0), 가로(1)
	
	/**
	 * Paired with textAlign; both are loaded and saved independently.
	 */
	private boolean useOnlyThisTextAlign;
	private int textAlign;

	/**
	 * Starts at 0; the constructor can raise it to 2 from the isCheckedTopBottomMode key.
	 */
	private int pageDirection = 0;
	
	private int pdfPageScale = 0;		// 0:fit width | 1:facing | 2:fit one page | 3: fit two page
	private int pdfPageFocus = 0;		// 0: upperleft | 1: lowerleft
	
	private boolean isRegisterPmsDevice = false;			// PMS 서비스 등록 완료 되었는지 여부
	/**
	 * The setter for this flag re-registers through RegisterGcmDevice, unlike the library flag
	 * below, which uses RegisterPmsDevice.
	 */
	private boolean isReceiveMelvetoNotification = BookPlayer.IS_B2C;		// 북큐브 PMS 수신 동의 설정
	private boolean isReceiveLibraryNotification = true;		// 도서관 PMS 수신 동의 설정
	private boolean isChekcedNotificationDialog = false;

	private boolean isFixFileType = false;					// 파일 다운로드 설정 북큐브|EBOOK
	/**
	 * Int flag, 0 when absent; no range is enforced.
	 */
	private int playOnce;
	private boolean isAudioViewCoverImage = true;
	/**
	 * Loaded with default true even though the field itself starts false.
	 */
	private boolean enableVibration;
	
	private boolean isShowSubtitle = false;
	
	// 음성읽기 설정 저장
	private int tHour = 0;
	/**
	 * tHour loads with default 0 and tMin with 5, so a fresh install reads 0 and 5; tSec is
	 * neither loaded nor saved and is 0 for every new instance.
	 */
	private int tMin = 0;
	private int tSec = 0;
	private int ttsSpk = 0;
	private int ttsLang = 0;
	/**
	 * Clamped to 60..500 on load only; setTtsSpeed stores any value.
	 */
	private int ttsSpeed = 0;
	private boolean ttsSerieseAutoPlay = false;
	/**
	 * Exposed inverted through isTtsSkipInTextBracket and setTtsSkipInTextBracket, and persisted
	 * under its own key ttsReadBracket.
	 */
	private boolean ttsReadBracket;	// 괄호안 읽을지말지.	
	
	private boolean isInstalledKopubFonts = false;	// copus fontpackage가 다운로드하였는지 여부
	private boolean isReadinfoMigrationDone = false;	// 온라인 마이그레이션 함수 수행했는지 여부
	private boolean useSyncReadInfo = BookPlayer.IS_B2C;		// 읽은정보 동기화 사용여부
	/**
	 * Stored as a long with default 0.
	 */
	private long noticeId = 0;	// 최종본 공지사항 id
	private boolean isUseEpubEmbeddedFont;	//Epub 도서안에 폰트 사용하는 옵션
	private boolean ttsSpkRichadDownload= false;
	private boolean isInstallTTSVoice;
	private boolean isCheckedMainPageSetting;
	private int initMainPage;//기본:내서재 | 0:정보 1.내서재 2.스토어
	/**
	 * Defaults to null rather than an empty string, unlike the other string settings.
	 */
	private String gcmToken;
	private boolean isMoveBookImgFolder;
	private boolean isInstalledFont;
	/**
	 * Empty string when no location has been chosen.
	 */
	private String bookFileDownloadLocation;
	private boolean useGooglePlaySerivce;	// 구글플레이 서비스 체크 여부
	private int isListOrThumnail;
	private boolean lockBookshelfApp;
	/**
	 * Loaded with default "0000" and persisted as given.
	 */
	private String lockPassword;
	private boolean isCheckedWelcomePage;
	private int downloadPathCheck;
	/**
	 * loginId and memberNum default to empty strings.
	 */
	private String loginId;
	private String memberNum;
	private int viewerTheme;
	private boolean readBookYn;
	private int bookshelfTheme;
	/**
	 * Held as an opaque string, empty by default, and never parsed here.
	 */
	private String freegiftNewDateClicked;
	private int leftComicsPageDirection;
	private int rightComicsPageDirection;
	/**
	 * ARGB int, which lets the default carry partial transparency.
	 */
	private int highlighterPenColor;

	private boolean isAutoBrithness;
	private boolean dontShowB2BDialog;

	private int scrapSort;
	/**
	 * Left and right default to 1 and 2 respectively.
	 */
	private int viewerAddInfoLeft;
	private int viewerAddInfoRight;

	// 전자책 독후감공유 영역
	private int shareImagePosition;
	private int shareImageRatio;
	private int shareImageFont;
	private int shareImageFontSize;
	private int shareImageFontColor;
	private int shareImageFontAlign;
	private String shareImageBackgroundUri;

	// epub 2페이지 보기 on/off 값 저장
	private boolean isScrollView;
	/**
	 * Together with isScrollView this decides getEpubPageView(); when scroll is on, this flag is
	 * kept but ignored.
	 */
	private boolean isTwoPageViewOnTabletMode;
	/**
	 * Default depends on whether the device is a tablet; see the constructor.
	 */
	private int centerMargin;
	/**
	 * Defaults to 0 on all devices.
	 */
	private int scrollMargin;
	private boolean useCssFontFamily;	// epub css의 font-family 사용할지 anybook의 폰트로 설정할지 | true - 기존 epub css사용 | false - anybook 폰트 사용
	
	/**
	 * Reads every persisted setting, using the second argument of each getter as the value for a
	 * key that was never written. It then applies two corrections: ttsSpeed is clamped, and an
	 * extra isCheckedTopBottomMode key is folded into pageDirection. The result depends on
	 * BookPlayer.isTablet() and BookPlayer.IS_B2C at construction time.
	 */
	public Preference(Context ctx){
		this.ctx = ctx;
		// save() and ttsSave() open the same file name and mode; writing under another name would
		// leave these keys unchanged for the next load.
		SharedPreferences pref = ctx.getSharedPreferences("MainActivity", ctx.MODE_PRIVATE);
		versionInt = pref.getInt("versionInt", 0);
		fontSize = pref.getString("fontSize", "13pt");
		minLineHeight = pref.getString("minLineHeight", "1.8em");
		// Resolves the resource through ctx each time an instance is built.
		fontName = pref.getString("fontName", ctx.getString(R.string.original_font));
		isMustUseOnlyThisFont = pref.getBoolean("isMustUseOnlyThisFont", false); 
		backgroundColor = pref.getInt("backgroundColor", Color.WHITE);
		screenBrightness = pref.getFloat("screenBrightness", 0.6F);
		
		// Both branches read the same keys with the same defaults; the (int) cast binds before *4,
		// so an increase of 2.5 is truncated to 2 and gives a default margin of 8.
		if(BookPlayer.isTablet()){
			topBottomMargin = pref.getInt("topBottomMargin", (int)BookPlayer.getTopBottomMarginIncrease()*4);
			leftRightMargin = pref.getInt("leftRightMargin", (int)BookPlayer.getLeftRightMarginIncrease()*4);
		}else{
			topBottomMargin = pref.getInt("topBottomMargin", (int)BookPlayer.getTopBottomMarginIncrease()*4);
			leftRightMargin = pref.getInt("leftRightMargin", (int)BookPlayer.getLeftRightMarginIncrease()*4);
		}
		// Read as a raw code here and turned into the enum a few steps later with intOf.
		int tempNextPageEffect = pref.getInt("nextPageEffect", NextPageEffect.NONE.getCode());
		
		isScrollViewPdf = pref.getBoolean("isScrollViewPdf",false);
		// PDF two-page view defaults to on, and scroll view defaults to off.
		isTwoPageViewPdf = pref.getBoolean("isTwoPageViewPdf",true);
		
		nextPageEffect = NextPageEffect.intOf(tempNextPageEffect);
		isViewBrightControlOnTouch = pref.getBoolean("isViewBrightControlOnTouch", true); 
		isWakeMode = pref.getBoolean("isWakeMode", true); 
		isPageMoveOnVolumeKey = pref.getBoolean("isPageMoveOnVolumeKey", true);
		
		
		// Empty strings rather than null when absent, which keeps these fields non-null for
		// comparisons and for save().
		b2bmid = pref.getString("b2bmid", "");
		serial_num = pref.getString("serial_num", "");
		device_key = pref.getString("device_key", "");
		isMelvetoAutoLogin = pref.getBoolean("isMelvetoAutoLogin", false);

		// listState defaults to code 1 and the three sorts to code 2; the mapping from code to
		// value lives in intOf.
		listState = ListState.intOf(pref.getInt("listState", 1));
		defaultSort = Sort.intOf(pref.getInt("defaultSort", 2));
		defaultSerialSort = Sort.intOf(pref.getInt("defaultSerialSort", 2));
		defaultSeriesSort = Sort.intOf(pref.getInt("defaultSeriesSort", 2));
		
		bookshelfName = pref.getString("bookshelfName", DEFAULT_BOOKSHELF_NAME);	// 북셀프 이름, 기본값 : 기본책장
		isMultidownloadPopupClose = pref.getBoolean("isMultidownloadPopupClose", false);
		// A load default of true overrides the field initializer false whenever the key is absent.
		isDownloadFreeBook = pref.getBoolean("isDownloadFreeBook", true);
		isBookImgMove = pref.getBoolean("isBookImgMove", false);
		
		isEnableRotate = pref.getBoolean("isEnableRotate", true);		// 서점뷰어 자동회전여부
		fixedOrientation = pref.getInt("fixedOrientation", 1);			// 0:portrait, 1:landscape
		
		useOnlyThisTextAlign = pref.getBoolean("useOnlyThisTextAlign", false);
		textAlign = pref.getInt("textAlign", 0);						// 기본 0:justify | 1: 금칙처리
		
		pageDirection = pref.getInt("pageDirection", 0);
		
		pdfPageScale = pref.getInt("pdfPageScale", 0);		// 0:fit width | 1:facing | 2:fit one page | 3: fit two page
		pdfPageFocus = pref.getInt("pdfPageFocus", 0);		// 0: upperleft | 1: lowerleft
		
		isRegisterPmsDevice = pref.getBoolean("isRegisterPmsDevice", false);	// PMS 서비스 등록  여부
		// The default depends on IS_B2C here as well as in the field initializer, so the build
		// flag decides the initial opt-in.
		isReceiveMelvetoNotification = pref.getBoolean("isReceiveMelvetoNotification", BookPlayer.IS_B2C);	// 북큐브 PMS 수신 동의 설정
		isReceiveLibraryNotification = pref.getBoolean("isReceiveLibraryNotification", true);	// 도서관 PMS 수신 동의 설정
		isChekcedNotificationDialog = pref.getBoolean("isChekcedNotificationDialog", false);
		isFixFileType = pref.getBoolean("isFixFileType", false);			// 파일 다운로드 설정 북큐브|EBOOK
		playOnce = pref.getInt("playOnce", 0);
		enableVibration = pref.getBoolean("enableVibration", true);
		isAudioViewCoverImage = pref.getBoolean("isAudioViewCoverImage", true);
		isShowSubtitle = pref.getBoolean("isShowSubtitle", false);
		
		isInstalledKopubFonts = pref.getBoolean("isInstalledKopubFonts", false);

		isReadinfoMigrationDone = pref.getBoolean("isReadinfoMigrationDone", false);

		// Like the notification opt-in, the default follows IS_B2C.
		useSyncReadInfo = pref.getBoolean("useSyncReadInfo", BookPlayer.IS_B2C);
		
		noticeId = pref.getLong("noticeId", 0);
		isUseEpubEmbeddedFont = pref.getBoolean("isUseEpubEmbeddedFont", false);

		isInstallTTSVoice = pref.getBoolean("isInstallTTSVoice", false);
		
		
		tHour = pref.getInt("tHour", 0);
		// Example: on a fresh install, tHour is 0 and tMin is 5.
		tMin =  pref.getInt("tMin", 5);
		
		
		// Speaker defaults to 1; ttsLang below defaults to 0.
		ttsSpk = pref.getInt("ttsSpk",1);
		ttsSpeed = pref.getInt("ttsSpeed",100);
		// Clamp to 60..500: a stored 40 becomes max(60,40)=60, a stored 700 becomes
		// min(500,700)=500, and an absent key gives 100 unchanged.
		ttsSpeed = Math.max(60, ttsSpeed);
		ttsSpeed = Math.min(500, ttsSpeed);
		
		// Defaults to true on load even though the field initializer is false.
		ttsSerieseAutoPlay = pref.getBoolean("ttsSerieseAutoPlay", true);
		ttsSpkRichadDownload = pref.getBoolean("ttsSpkRichadDownload", false);
		
		ttsLang = pref.getInt("ttsLang", 0);
		
		// With the default false, isTtsSkipInTextBracket() returns true on a fresh install.
		ttsReadBracket = pref.getBoolean("ttsReadBracket", false);
		
		isCheckedMainPageSetting = pref.getBoolean("isCheckedMainPageSetting", false);
		initMainPage = pref.getInt("initMainPage", 1);	// 기본:내서재 | 0:정보 1.내서재 2.스토어
		
		// Must run after pageDirection is read. It changes pageDirection only while it is still 0,
		// so a stored nonzero choice wins: flag true with 0 gives 2, flag true with 1 stays 1.
		// save() removes this key, so after one save the value 2 comes from pageDirection itself.
		boolean isCheckedTopBottomMode = pref.getBoolean("isCheckedTopBottomMode", false);
		if(isCheckedTopBottomMode && pageDirection == 0) {
			pageDirection = 2;
		}
		
		// A null default means callers must handle a missing token.
		gcmToken = pref.getString("gcmToken", null);
		isMoveBookImgFolder = pref.getBoolean("isMoveBookImgFolder", false);
		isInstalledFont = pref.getBoolean("isInstalledFont", false);
		bookFileDownloadLocation = pref.getString("bookFileDownloadLocation", "");
		useGooglePlaySerivce = pref.getBoolean("useGooglePlaySerivce", true);	// 구글플레이 서비스 체크 여부
		isListOrThumnail = pref.getInt("isListOrThumnail", 0);
		bookFileDownloadLocation = pref.getString("bookFileDownloadLocation", "");
		lockBookshelfApp  =pref.getBoolean("lockBookshelfApp", false);		// 보호모드 관련
		// Default lock password when none has been saved.
		lockPassword = pref.getString("lockPassword", "0000");
		
		isCheckedWelcomePage = pref.getBoolean("isCheckedWelcomePage", false);
		downloadPathCheck = pref.getInt("downloadPathCheck", 0);

		loginId = pref.getString("loginId", "");
		memberNum = pref.getString("memberNum", "");
		viewerTheme = pref.getInt("viewerTheme", 1);
		readBookYn = pref.getBoolean("readBookYn", true);		// 카운트 연산자 true 기본은 카운트 실행 여부
		bookshelfTheme = pref.getInt("bookshelfTheme", 1);
		freegiftNewDateClicked = pref.getString("freegiftNewDateClicked", "");
		leftComicsPageDirection = pref.getInt("leftComicsPageDirection", 0);		// 애니웹툰 페이지방향 설정
		// Left defaults to 0 and right to 1.
		rightComicsPageDirection = pref.getInt("rightComicsPageDirection", 1);
		// An alpha of 71 out of 255 makes the default highlighter about 28% opaque yellow.
		highlighterPenColor = pref.getInt("highlighterPenColor", Color.argb(71, 255, 255, 0));		// 16진수로: 0x47ffff00
		isAutoBrithness = pref.getBoolean("isAutoBrithness", true);
		dontShowB2BDialog = pref.getBoolean("dontShowB2BDialog", false);		// B2B에서 더 이상 보지 않기를 클릭 경우

		scrapSort = pref.getInt("scrapSort", 0);		// 최신순(0), 이름순(1), 쪽번호순(2)
		// Defaults 1 and 2; any int is accepted.
		viewerAddInfoLeft = pref.getInt("viewerAddInfoLeft", 1);
		viewerAddInfoRight = pref.getInt("viewerAddInfoRight", 2);

		// 전자책 독후감공유 영역
		shareImagePosition = pref.getInt("shareImagePosition", 1); // 1.위, 2.아래
		shareImageRatio = pref.getInt("shareImageRatio", 1); // 1.3:1, 2.1:1, 3.2:3
		shareImageFont = pref.getInt("shareImageFont", 1); // 1.나눔명조, 2.나눔고딕, 3.카페24 Ohsquare, 4.카페24 시원스피치, 5.카페24 써라운드
		shareImageFontSize = pref.getInt("shareImageFontSize", 1); //1.12pt, 2.14pt, 3.16pt, 4.18pt
		shareImageFontColor = pref.getInt("shareImageFontColor", 1); //1.black, 2.선택
		shareImageFontAlign = pref.getInt("shareImageFontAlign", 1); //1.가운데정렬, 2.좌측정렬
		shareImageBackgroundUri = pref.getString("shareImageBackgroundUri", ""); //선택한 이미지 uri 값

		// On a tablet, two-page EPUB view defaults to on and centerMargin to 8 times the
		// left/right increase (truncated before multiplying); on a phone they default to off and
		// 0. isScrollView defaults to false on both.
		if(BookPlayer.isTablet()){
			isScrollView = pref.getBoolean("isScrollView", false);
			isTwoPageViewOnTabletMode = pref.getBoolean("isTwoPageViewOnTabletMode", true);
			centerMargin = pref.getInt("centerMargin", (int)BookPlayer.getLeftRightMarginIncrease()*8);
		}else{
			isScrollView = pref.getBoolean("isScrollView", false);
			isTwoPageViewOnTabletMode = pref.getBoolean("isTwoPageViewOnTabletMode", false);
			centerMargin = pref.getInt("centerMargin", 0);
		}
		// Same default on every device.
		scrollMargin = pref.getInt("scrollMargin", 0);
		// Defaults to true, so EPUB CSS font-family is used until the user turns it off.
		useCssFontFamily = pref.getBoolean("useCssFontFamily", true);
	}
	
	public int getVersionInt() {
		return versionInt;
	}
	public void setVersionInt(int versionInt) {
		this.versionInt = versionInt;
	}
	public String getFontSize() {
		return fontSize;
	}
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	public boolean isMustUseOnlyThisFont() {
		return isMustUseOnlyThisFont;
	}
	public void setMustUseOnlyThisFont(boolean isMustUseOnlyThisFont) {
		this.isMustUseOnlyThisFont = isMustUseOnlyThisFont;
	}

	public int getTopBottomMargin() {
		return topBottomMargin;
	}
	public void setTopBottomMargin(int topBottomMargin) {
		this.topBottomMargin = topBottomMargin;
	}
	public int getLeftRightMargin() {
		return leftRightMargin;
	}
	public void setLeftRightMargin(int leftRightMargin) {
		this.leftRightMargin = leftRightMargin;
	}
	public String getMinLineHeight() {
		return minLineHeight;
	}
	public void setMinLineHeight(String minLineHeight) {
		this.minLineHeight = minLineHeight;
	}
	public String getFontName() {
		return fontName;
	}
	
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public float getScreenBrightness() {
		return screenBrightness;
	}

	public void setScreenBrightness(float screenBrightness) {
		this.screenBrightness = screenBrightness;
	}
	public float getOsScreenBrightness() {
		return osScreenBrightness;
	}

	public void setOsScreenBrightness(float osScreenBrightness) {
		this.osScreenBrightness = osScreenBrightness;
	}
	
	public boolean isScrollViewPdf() {
		return isScrollViewPdf;
	}

	public void setScrollViewPdf(boolean isScrollViewPdf) {
		this.isScrollViewPdf = isScrollViewPdf;
	}
	public boolean isTwoPageViewPdf() {
		return isTwoPageViewPdf;
	}

	public void setTwoPageViewPdf(boolean isTwoPageViewPdf) {
		this.isTwoPageViewPdf = isTwoPageViewPdf;
	}
	public NextPageEffect getNextPageEffect() {
		return nextPageEffect;
	}

	public void setNextPageEffect(NextPageEffect pageEffect) {
		this.nextPageEffect = pageEffect;
	}
	public boolean isViewBrightControlOnTouch() {
		return isViewBrightControlOnTouch;
	}

	public void setViewBrightControlOnTouch(boolean isViewBrightControlOnTouch) {
		this.isViewBrightControlOnTouch = isViewBrightControlOnTouch;
	}
	public boolean isWakeMode() {
		return isWakeMode;
	}

	public void setWakeMode(boolean isWakeMode) {
		this.isWakeMode = isWakeMode;
	}
	public boolean isPageMoveOnVolumeKey() {
		return isPageMoveOnVolumeKey;
	}

	public void setPageMoveOnVolumeKey(boolean isPageMoveOnVolumeKey) {
		this.isPageMoveOnVolumeKey = isPageMoveOnVolumeKey;
	}
	
	public String getB2bmid() {
		return b2bmid;
	}
	public void setB2bmid(String b2bmid) {
		// Compares before overwriting, so registration runs only on a real change; the argument
		// must be non-null, because equals is called on it. The field is assigned before
		// register(this) so the job sees the new value. Nothing is persisted here, and save() is
		// still required.
		boolean b2bmidUpdated = !b2bmid.equals(this.b2bmid);
		this.b2bmid = b2bmid;
		if(b2bmidUpdated) {
			RegisterPmsDevice.register(this);
		}
	}
	
	public String getSerial_num() {
		return serial_num;
	}
	public void setSerial_num(String serial_num) {
		// Same pattern as setB2bmid: the argument must be non-null, and registration runs only
		// when the serial actually differs, after the field already holds the new value.
		boolean serialNumUpdated = !serial_num.equals(this.serial_num);
		this.serial_num = serial_num;
		if(serialNumUpdated) {
			RegisterPmsDevice.register(this);
		}
	}
	
	public String getDevice_key() {
		return device_key;
	}
	public void setDevice_key(String device_key) {
		this.device_key = device_key;
	}
	
	public boolean isMelvetoAutoLogin() {
		return isMelvetoAutoLogin;
	}
	public void setMelvetoAutoLogin(boolean isMelvetoAutoLogin) {
		this.isMelvetoAutoLogin = isMelvetoAutoLogin;
	}
	/**
	 * Returns true unless setUseOnlyOneSort changed it on this same instance.
	 */
	public boolean isUseOnlyOneSort() {
		return useOnlyOneSort;
	}

	

	public ListState getListState() {
		return listState;
	}
	public void setListState(ListState listState) {
		this.listState = listState;	
	}
	public Sort getDefaultSort() {
		return defaultSort;
	}
	public void setDefaultSort(Sort defaultSort) {
		this.defaultSort = defaultSort;	
	}
	public Sort getDefaultSerialSort() {
		return defaultSerialSort;
	}
	public void setDefaultSerialSort(Sort serialSerialSort) {
		this.defaultSerialSort = serialSerialSort;	
	}
	public Sort getDefaultSeriesSort() {
		return defaultSeriesSort;
	}
	public void setDefaultSeriesSort(Sort defaultSeriesSort) {
		this.defaultSeriesSort = defaultSeriesSort;	
	}
	public String getBookshelfName() {
		return bookshelfName;
	}
	public void setBookshelfName(String bookshelfName) {
		this.bookshelfName = bookshelfName;
	}
	public boolean isMultidownloadPopupClose() {
		return isMultidownloadPopupClose;
	}
	public void setMultidownloadPopupClose(boolean isMultidownloadPopupClose) {
		this.isMultidownloadPopupClose = isMultidownloadPopupClose;
	}
	
	public boolean isDownloadFreeBook() {
		return isDownloadFreeBook;
	}
	public void setDownloadFreeBook(boolean isDownloadFreeBook) {
		this.isDownloadFreeBook = isDownloadFreeBook;
	}
	
	public boolean isBookImgMove() {
		return isBookImgMove;
	}
	public void setBookImgMove(boolean isBookImgMove) {
		this.isBookImgMove = isBookImgMove;
	}
	public boolean isEnableRotate() {
		return isEnableRotate;
	}
	public void setEnableRotate(boolean isDisableRotate) {
		// Stores the argument unchanged into isEnableRotate.
		this.isEnableRotate =isDisableRotate;
	}
	
	public int getFixedOrientation() {
		return fixedOrientation;
	}
	public void setFixedOrientation(int fixedOrientation) {
		this.fixedOrientation = fixedOrientation;
	}
	
	public boolean isUseOnlyThisTextAlign() {
		return useOnlyThisTextAlign;
	}
	public void setUseOnlyThisTextAlign(boolean useOnlyThisTextAlign) {
		this.useOnlyThisTextAlign = useOnlyThisTextAlign;
	}
	public int getTextAlign() {
		return textAlign;
	}
	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}
	public int getPageDirection() {
		return pageDirection;
	}
	public void setPageDirection(int pdfPageMethod) {
		this.pageDirection = pdfPageMethod;
	}
	public int getPdfPageScale() {
		return pdfPageScale;
	}
	public void setPdfPageScale(int pdfPageScale) {
		this.pdfPageScale = pdfPageScale;
	}
	public int getPdfPageFocus() {
		return pdfPageFocus;
	}
	public void setPdfPageFocus(int pdfPagePoint) {
		this.pdfPageFocus = pdfPagePoint;
	}
	public boolean isRegisterPmsDevice() {
		return isRegisterPmsDevice;
	}
	public void setRegisterPmsDevice(boolean isRegisterPmsDevice) {
		this.isRegisterPmsDevice = isRegisterPmsDevice;
	}
	public boolean isReceiveMelvetoNotification() {
		return isReceiveMelvetoNotification;
	}
	public void setReceiveMelvetoNotification(boolean isReceiveMelvetoNotification) {
		// Acts only on a change, so setting the current value again neither writes the field nor
		// registers. The field is updated before RegisterGcmDevice.register(this) reads it;
		// persistence still needs save().
		if(this.isReceiveMelvetoNotification != isReceiveMelvetoNotification) {
			this.isReceiveMelvetoNotification = isReceiveMelvetoNotification;
			RegisterGcmDevice.register(this);
		}
	}
	public boolean isReceiveLibraryNotification() {
		return isReceiveLibraryNotification;
	}
	public void setReceiveLibraryNotification(boolean isReceiveLibraryNotification) {
		// Same change check as the other notification setter, but re-registers through
		// RegisterPmsDevice.
		if(this.isReceiveLibraryNotification != isReceiveLibraryNotification) {
			this.isReceiveLibraryNotification = isReceiveLibraryNotification;
			RegisterPmsDevice.register(this);
		}
	}
	public boolean isChekcedNotificationDialog() {
		return isChekcedNotificationDialog;
	}
	public void setChekcedNotificationDialog(boolean isChekcedNotificationDialog) {
		this.isChekcedNotificationDialog = isChekcedNotificationDialog;
	}
	public boolean isFixFileType() {
		return isFixFileType;
	}
	public void setFixFileType(boolean isFixFileType) {
		this.isFixFileType = isFixFileType;
	}
	public int getPlayOnce() {
		return playOnce;
	}
	public void setPlayOnce(int playOnce) {
		this.playOnce = playOnce;
	}
	
	public boolean isEnableVibration() {
		return enableVibration;
	}
	public void setEnableVibration(boolean enableVibration) {
		this.enableVibration = enableVibration;
	}
	public boolean isAudioViewCoverImage() {
		return isAudioViewCoverImage;
	}
	public void setAudioViewCoverImage(boolean isAudioViewCoverImage) {
		this.isAudioViewCoverImage = isAudioViewCoverImage;
	}
	
	public boolean isShowSubtitle() {
		return isShowSubtitle;
	}

	public void setShowSubtitle(boolean isShowSubtitle) {
		this.isShowSubtitle = isShowSubtitle;
	}
	public boolean isInstalledKopubFonts() {
		return isInstalledKopubFonts;
	}
	
	public void setInstalledKopubFonts(boolean isInstalledKopubFonts) {
		this.isInstalledKopubFonts = isInstalledKopubFonts;
	}

	public boolean isReadinfoMigrationDone() {
		return isReadinfoMigrationDone;
	}

	public void setReadinfoMigrationDone(boolean isReadinfoMigrationDone) {
		this.isReadinfoMigrationDone = isReadinfoMigrationDone;
	}

	public boolean isUseSyncReadInfo() {
		return useSyncReadInfo;
	}

	public void setUseSyncReadInfo(boolean useSyncReadInfo) {
		this.useSyncReadInfo = useSyncReadInfo;
	}
	public long getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(long noticeId) {
		this.noticeId = noticeId;
	}
	public boolean isUseEpubEmbeddedFont() {
		return isUseEpubEmbeddedFont;
	}

	public void setUseEpubEmbeddedFont(boolean isUseEpubEmbeddedFont) {
		this.isUseEpubEmbeddedFont = isUseEpubEmbeddedFont;
	}



	/**
	 * Changes memory only; save() does not write this flag.
	 */
	public void setUseOnlyOneSort(boolean useOnlyOneSort) {
		this.useOnlyOneSort = useOnlyOneSort;
	}
	
	public boolean isInstallTTSVoice() {
		return isInstallTTSVoice;
	}
	public void setInstallTTSVoice(boolean isInstallTTSVoice) {
		this.isInstallTTSVoice = isInstallTTSVoice;
	}

	public boolean isTtsSkipInTextBracket(){
		// Inverts the stored flag: ttsReadBracket false means brackets are skipped, so this
		// returns true.
		return !ttsReadBracket;
	}
	public void setTtsSkipInTextBracket(boolean skip){
		// Stores the inverse; for example, skip=true stores ttsReadBracket=false. The value is
		// persisted only by ttsSave().
		this.ttsReadBracket = !skip;
	}
	
	public boolean isTtsSpkRichadDownload() {
		return ttsSpkRichadDownload;
	}

	public void setTtsSpkRichadDownload(boolean ttsSpkRichadDownload) {
		this.ttsSpkRichadDownload = ttsSpkRichadDownload;
	}
	
	public int gettHour() {
		return tHour;
	}
	public void settHour(int tHour) {
		this.tHour = tHour;
	}
	public int gettMin() {
		return tMin;
	}
	public void settMin(int tMin) {
		this.tMin = tMin;
	}
	public int gettSec() {
		return tSec;
	}
	public void settSec(int tSec) {
		// tSec is never written to storage, so this value is lost with the instance.
		this.tSec = tSec;
	}
	
	
	public int getTtsSpk() {
		return ttsSpk;
	}
	public void setTtsSpk(int ttsSpk) {
		this.ttsSpk = ttsSpk;
	}
	public int getTtsSpeed() {
		return ttsSpeed;
	}
	public void setTtsSpeed(int ttsSpeed) {
		// No clamp here. If 40 is set and saved with ttsSave(), the next constructor reads 40 and
		// raises it to 60.
		this.ttsSpeed = ttsSpeed;
	}
	public boolean isTtsSerieseAutoPlay() {
		return ttsSerieseAutoPlay;
	}
	public void setTtsSerieseAutoPlay(boolean ttsSerieseAutoPlay) {
		this.ttsSerieseAutoPlay = ttsSerieseAutoPlay;
	}
	public int getTtsLang() {
		return ttsLang;
	}

	public void setTtsLang(int ttsLang) {
		this.ttsLang = ttsLang;
	}

	public boolean isCheckedMainPageSetting() {
		return isCheckedMainPageSetting;
	}

	public void setCheckedMainPageSetting(boolean isCheckedMainPageSetting) {
		this.isCheckedMainPageSetting = isCheckedMainPageSetting;
	}

	public int getInitMainPage() {
		return initMainPage;
	}

	public void setInitMainPage(int initMainPage) {
		this.initMainPage = initMainPage;
	}



	public String getGcmToken() {
		return gcmToken;
	}



	public void setGcmToken(String gcmToken) {
		// On save(), putString with null removes the key, so the next load gets the null default
		// again.
		this.gcmToken = gcmToken;
	}



	public boolean isMoveBookImgFolder() {
		return isMoveBookImgFolder;
	}



	public void setMoveBookImgFolder(boolean moveBookImgFolder) {
		this.isMoveBookImgFolder = moveBookImgFolder;
	}



	public boolean isInstalledFont() {
		return isInstalledFont;
	}



	public void setInstalledFont(boolean isInstalledFont) {
		this.isInstalledFont = isInstalledFont;
	}



	public String getBookFileDownloadLocation() {
		return bookFileDownloadLocation;
	}



	public void setBookFileDownloadLocation(String bookFileDownloadLocation) {
		this.bookFileDownloadLocation = bookFileDownloadLocation;
	}


	public int getIsListOrThumnail() {
		return isListOrThumnail;
	}



	public void setIsListOrThumnail(int isListOrThumnail) {
		this.isListOrThumnail = isListOrThumnail;
	}
	
	public void setLockBookshelfApp(boolean lockBookshelfApp) {		// 보호모드 작업 시작
		this.lockBookshelfApp = lockBookshelfApp;
	}
	public boolean getLockBookshelfApp() {
		return lockBookshelfApp;
	}
	public void setLockPassword(String lockPassword) {
		this.lockPassword = lockPassword;
	}
	public String getLockPassword() {
		return lockPassword;
	}												// 보호모드 작업 끝

	public boolean isCheckedWelcomePage() {
		return isCheckedWelcomePage;
	}



	public void setIsCheckedWelcomePage(boolean isCheckedWelcomePage) {
		this.isCheckedWelcomePage = isCheckedWelcomePage;
	}



	public int getDownloadPathCheck() {
		return downloadPathCheck;
	}



	public void setDownloadPathCheck(int downloadPathCheck) {
		this.downloadPathCheck = downloadPathCheck;
	}



	public String getMemberNum() {
		return memberNum;
	}



	public void setMemberNum(String memberNum) {
		this.memberNum = memberNum;
	}



	public String getLoginId() {
		return loginId;
	}



	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
	public boolean isUseGooglePlaySerivce() {
		return useGooglePlaySerivce;
	}
	public void setUseGooglePlaySerivce(boolean useGooglePlaySerivce) {
		this.useGooglePlaySerivce = useGooglePlaySerivce;
	}

	public int getViewerTheme() {
		return viewerTheme;
	}

	public void setViewerTheme(int viewerTheme) {
		this.viewerTheme = viewerTheme;
	}
	
	public boolean isReadBookYn() {
		return readBookYn;
	}

	public void setReadBookYn(boolean readBookYn) {
		this.readBookYn = readBookYn;
	}
	
	public int getBookshelfTheme() {
		return bookshelfTheme;
	}

	public void setBookshelfTheme(int bookshelfTheme) {
		this.bookshelfTheme = bookshelfTheme;
	}

	public String getFreegiftNewDateClicked() {
		return freegiftNewDateClicked;
	}

	public void setFreegiftNewDateClicked(String freegiftNewDateClicked) {
		this.freegiftNewDateClicked = freegiftNewDateClicked;
	}


	public int getLeftComicsPageDirection() {
		return leftComicsPageDirection;
	}

	public void setLeftComicsPageDirection(int leftComicsPageDirection) {
		this.leftComicsPageDirection = leftComicsPageDirection;
	}

	public int getRightComicsPageDirection() {
		return rightComicsPageDirection;
	}

	public void setRightComicsPageDirection(int rightComicsPageDirection) {
		this.rightComicsPageDirection = rightComicsPageDirection;
	}

	public int getHighlighterPenColor() {
		return highlighterPenColor;
	}

	public void setHighlighterPenColor(int highlighterPenColor) {
		this.highlighterPenColor = highlighterPenColor;
	}

	public boolean isAutoBrithness() {
		return isAutoBrithness;
	}

	public void setAutoBrithness(boolean autoBrithness) {
		isAutoBrithness = autoBrithness;
	}

	public boolean dontShowB2BDialog() {
		// Accessor named without an is or get prefix; it returns the stored flag.
		return dontShowB2BDialog;
	}
	public void setDontShowB2BDialog(boolean dontShowB2BDialog) {
		this.dontShowB2BDialog = dontShowB2BDialog;
	}

	public int getScrapSort() {
		return scrapSort;
	}

	public void setScrapSort(int scrapSort) {
		this.scrapSort = scrapSort;
	}

	public  int getViewerAddInfoLeft() {
		return viewerAddInfoLeft;
	}

	public void setViewerAddInfoLeft(int viewerAddInfoLeft) {
		this.viewerAddInfoLeft = viewerAddInfoLeft;
	}

	public int getViewerAddInfoRight() {
		return viewerAddInfoRight;
	}

	public void setViewerAddInfoRight(int viewerAddInfoRight) {
		this.viewerAddInfoRight = viewerAddInfoRight;
	}

	public int getShareImagePosition() {
		return shareImagePosition;
	}

	public void setShareImagePosition(int shareImagePosition) {
		this.shareImagePosition = shareImagePosition;
	}

	public int getShareImageRatio() {
		return shareImageRatio;
	}

	public void setShareImageRatio(int shareImageRatio) {
		this.shareImageRatio = shareImageRatio;
	}

	public int getShareImageFont() {
		return shareImageFont;
	}

	public void setShareImageFont(int shareImageFont) {
		this.shareImageFont = shareImageFont;
	}

	public int getShareImageFontSize() {
		return shareImageFontSize;
	}

	public void setShareImageFontSize(int shareImageFontSize) {
		this.shareImageFontSize = shareImageFontSize;
	}

	public int getShareImageFontColor() {
		return shareImageFontColor;
	}

	public void setShareImageFontColor(int shareImageFontColor) {
		this.shareImageFontColor = shareImageFontColor;
	}

	public int getShareImageFontAlign() {
		return shareImageFontAlign;
	}

	public void setShareImageFontAlign(int shareImageFontAlign) {
		this.shareImageFontAlign = shareImageFontAlign;
	}

	public String getShareImageBackgroundUri() {
		return shareImageBackgroundUri;
	}

	public void setShareImageBackgroundUri(String shareImageBackgroundUri) {
		this.shareImageBackgroundUri = shareImageBackgroundUri;
	}

	// epub 보기 방식: 2 스크롤, 1 2페이지, 0 1페이지
	public int getEpubPageView(){
		// Scroll takes precedence: isScrollView true gives 2 whatever the two-page flag is; scroll
		// false with two-page true gives 1; both false gives 0.
		return isScrollView ? 2 : isTwoPageViewOnTabletMode ? 1 : 0;
	}
	public boolean isScrollView() {
		return isScrollView;
	}

	public void setScrollView(boolean scrollView) {
		// Turning scroll off again returns getEpubPageView() to whatever isTwoPageViewOnTabletMode
		// still holds, because this setter leaves that flag alone.
		isScrollView = scrollView;
	}

	public int getCenterMargin() {
		return centerMargin;
	}

	public void setCenterMargin(int centerMargin) {
		this.centerMargin = centerMargin;
	}

	public int getScrollMargin() {
		return scrollMargin;
	}

	public void setScrollMargin(int scrollMargin) {
		this.scrollMargin = scrollMargin;
	}
	public boolean isUseCssFontFamily() {
		return useCssFontFamily;
	}

	public void setUseCssFontFamily(boolean useCssFontFamily) {
		this.useCssFontFamily = useCssFontFamily;
	}
	
	public boolean isTwoPageViewOnTabletMode() {
		return isTwoPageViewOnTabletMode;
	}

	public void setTwoPageViewOnTabletMode(boolean twoPageViewOnTabletMode) {
		// Persisted by save() on every device type, so a phone keeps a value the user set even
		// though its load default is false.
		isTwoPageViewOnTabletMode = twoPageViewOnTabletMode;
	}

	/**
	 * Writes only the eight TTS keys; all other changed settings stay unwritten until save() is
	 * called. tSec is not among them.
	 */
	public void ttsSave() {
		SharedPreferences pref = ctx.getSharedPreferences("MainActivity", ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("tHour", tHour);
		editor.putInt("tMin", tMin);
		editor.putInt("ttsSpk", ttsSpk);
		editor.putInt("ttsSpeed", ttsSpeed);
		editor.putBoolean("ttsSerieseAutoPlay", ttsSerieseAutoPlay);
		editor.putBoolean("ttsSpkRichadDownload", ttsSpkRichadDownload);
		
		editor.putInt("ttsLang", ttsLang);
		
		editor.putBoolean("ttsReadBracket", ttsReadBracket);
		
		
		// commit() writes synchronously on the calling thread and returns a success flag, which is
		// ignored here.
		editor.commit();
	}
	
	/**
	 * Writes every persisted non-TTS setting in one editor and also removes two keys. It does not
	 * write the TTS keys, tSec, osScreenBrightness or useOnlyOneSort.
	 */
	public void save() {
		SharedPreferences pref = ctx.getSharedPreferences("MainActivity", ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("versionInt", versionInt);
		editor.putString("fontSize", fontSize);
		editor.putString("minLineHeight", minLineHeight);
		editor.putString("fontName", fontName);
		editor.putBoolean("isMustUseOnlyThisFont", isMustUseOnlyThisFont);
		editor.putInt("backgroundColor", backgroundColor);
		editor.putFloat("screenBrightness", screenBrightness);
		editor.putInt("topBottomMargin", topBottomMargin);
		editor.putInt("leftRightMargin", leftRightMargin);
		editor.putBoolean("isScrollViewPdf", isScrollViewPdf);
		editor.putBoolean("isTwoPageViewPdf", isTwoPageViewPdf);
		// getCode() is called on the field, so a null set through setNextPageEffect would make
		// this throw before anything is committed.
		editor.putInt("nextPageEffect", nextPageEffect.getCode());
	
		editor.putBoolean("isViewBrightControlOnTouch", isViewBrightControlOnTouch);
		editor.putBoolean("isWakeMode", isWakeMode);
		editor.putBoolean("isPageMoveOnVolumeKey", isPageMoveOnVolumeKey);

		editor.putString("b2bmid", b2bmid);
		editor.putString("serial_num", serial_num);
		editor.putString("device_key", device_key);
		editor.putBoolean("isMelvetoAutoLogin", isMelvetoAutoLogin);
		
		
		// Same requirement as nextPageEffect: code() is called on each of these four fields.
		editor.putInt("listState", listState.code());
		editor.putInt("defaultSort", defaultSort.code());
		editor.putInt("defaultSerialSort", defaultSerialSort.code());
		editor.putInt("defaultSeriesSort", defaultSeriesSort.code());
		editor.putString("bookshelfName", bookshelfName);
		editor.putBoolean("isMultidownloadPopupClose", isMultidownloadPopupClose);
		editor.putBoolean("isDownloadFreeBook", isDownloadFreeBook);
		editor.putBoolean("isBookImgMove", isBookImgMove);
		
		editor.putBoolean("isEnableRotate", isEnableRotate);
		editor.putInt("fixedOrientation", fixedOrientation);
		
		editor.putBoolean("useOnlyThisTextAlign", useOnlyThisTextAlign);
		editor.putInt("textAlign", textAlign);

		editor.putInt("pageDirection", pageDirection);

		editor.putInt("pdfPageScale", pdfPageScale);
		editor.putInt("pdfPageFocus", pdfPageFocus);

		editor.putBoolean("isRegisterPmsDevice", isRegisterPmsDevice);	// PMS 서비스 등록  여부
		editor.putBoolean("isReceiveMelvetoNotification", isReceiveMelvetoNotification);	// 북큐브 PMS 수신 동의 설정
		editor.putBoolean("isReceiveLibraryNotification", isReceiveLibraryNotification);	// 도서관 PMS 수신 동의 설정
		editor.putBoolean("isChekcedNotificationDialog", isChekcedNotificationDialog);
		editor.putBoolean("isFixFileType", isFixFileType);			// 파일 다운로드 설정 북큐브|EBOOK
		
		editor.putInt("playOnce", playOnce);
		editor.putBoolean("enableVibration", enableVibration);
		editor.putBoolean("isAudioViewCoverImage", isAudioViewCoverImage);
		editor.putBoolean("isShowSubtitle",isShowSubtitle);
		
		editor.putBoolean("isInstalledKopubFonts", isInstalledKopubFonts);

		editor.putBoolean("isReadinfoMigrationDone",isReadinfoMigrationDone);

		editor.putBoolean("useSyncReadInfo", useSyncReadInfo);

		editor.putLong("noticeId", noticeId);
		editor.putBoolean("isUseEpubEmbeddedFont", isUseEpubEmbeddedFont);

		editor.putBoolean("isInstallTTSVoice", isInstallTTSVoice);

		editor.putBoolean("isCheckedMainPageSetting", isCheckedMainPageSetting);
		editor.putInt("initMainPage", initMainPage);
		editor.putInt("isListOrThumnail", isListOrThumnail);
		editor.putString("bookFileDownloadLocation", bookFileDownloadLocation);
		editor.putBoolean("lockBookshelfApp", lockBookshelfApp);
		editor.putString("lockPassword", lockPassword);
		// Uses the getter, which returns the same field value.
		editor.putBoolean("isCheckedWelcomePage", isCheckedWelcomePage());
		editor.putInt("downloadPathCheck", downloadPathCheck);
		editor.putString("loginId", loginId);
		editor.putString("memberNum", memberNum);
		
		// A null gcmToken removes the key instead of storing a value.
		editor.putString("gcmToken", gcmToken);
		editor.putBoolean("isMoveBookImgFolder", isMoveBookImgFolder);
		editor.putBoolean("isInstalledFont", isInstalledFont);
		editor.putString("bookFileDownloadLocation", bookFileDownloadLocation);
		editor.putBoolean("useGooglePlaySerivce", useGooglePlaySerivce);
		editor.putInt("viewerTheme", viewerTheme);
		// Removing isCheckedTopBottomMode ends the constructor's conversion of that key into
		// pageDirection; after this commit, pageDirection is read only from its own key.
		editor.remove("pdfNextPageMethod");
		editor.remove("isCheckedTopBottomMode");
		editor.putBoolean("readBookYn", readBookYn);
		editor.putInt("bookshelfTheme", bookshelfTheme);
		editor.putString("freegiftNewDateClicked", freegiftNewDateClicked);
		editor.putInt("leftComicsPageDirection", leftComicsPageDirection);
		editor.putInt("rightComicsPageDirection", rightComicsPageDirection);
		editor.putInt("highlighterPenColor", highlighterPenColor);
		editor.putBoolean("isAutoBrithness", isAutoBrithness);
		editor.putBoolean("dontShowB2BDialog", dontShowB2BDialog);		// B2B에서 더 이상 보지 않기를 클릭 경우

		editor.putInt("scrapSort", scrapSort);
		editor.putInt("viewerAddInfoLeft", viewerAddInfoLeft);
		editor.putInt("viewerAddInfoRight", viewerAddInfoRight);

		// 전자책 독후감 공유 영역
		editor.putInt("shareImagePosition", shareImagePosition);
		editor.putInt("shareImageRatio", shareImageRatio);
		editor.putInt("shareImageFont", shareImageFont);
		editor.putInt("shareImageFontSize", shareImageFontSize);
		editor.putInt("shareImageFontColor", shareImageFontColor);
		editor.putInt("shareImageFontAlign", shareImageFontAlign);
		editor.putString("shareImageBackgroundUri", shareImageBackgroundUri);

		editor.putBoolean("isScrollView", isScrollView);
		editor.putInt("centerMargin", centerMargin);
		editor.putInt("scrollMargin", scrollMargin);
		editor.putBoolean("useCssFontFamily", useCssFontFamily);
		// Written regardless of isTablet(), matching the setter, which accepts any value.
		editor.putBoolean("isTwoPageViewOnTabletMode", isTwoPageViewOnTabletMode);
		
		// All puts and removes above are applied together by this single commit, whose result is
		// ignored.
		editor.commit();
	}

}
