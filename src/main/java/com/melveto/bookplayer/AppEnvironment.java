/*
 * Holds the app's fixed web page and XML endpoint URLs, content and image host prefixes, widget
 * defaults and audio image sizes. A few URLs are picked in static initializers from the
 * BookPlayer.IS_B2B and IS_B2C edition flags. An instance built from a Context resolves storage
 * locations once in its constructor: the internal files directory, the shared storage root when
 * mounted, the app-specific external directory and a secondary external volume. From these it
 * derives bookshelf, book image and font folders, preferring external storage. getFontList then
 * scans the internal files directory for known font files, and the two derived external font
 * folders for .ttf and .otf files.
 */
package com.melveto.bookplayer;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.melveto.digitallibrary.R;
import com.melveto.util.PathUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class AppEnvironment {
	
	/**
	 * Blank final, assigned in the first static block below together with NOTI_MAN,
	 * REDOWNLOAD_PAGE and FREE_GIFT_URL; the compiler requires each to be set exactly once there.
	 */
	public final static String LOGIN_TO_MELVETO;
	public final static String INIT_PAGE = "https://www.store.example/mRoute.asp?site=melveto";
	public final static String BOOK_DETAIL_PAGE = "https://www.store.example/mRoute.asp?site=melveto&page_type=detail&login=N";
	public final static String BOOK_SHARE_DETAIL_PAGE = "https://www.store.example/book/m/detail.asp";

	public final static String STORYCUBE_PAGE = "https://www.store.example/mRoute.asp?site=storycube";
	public final static String SERIAL_REVIEW_PAGE = "https://www.store.example/mRoute.asp?site=storycube&page_type=review";
	public final static String SERIAL_DETAIL_PAGE = "https://www.store.example/mRoute.asp?site=storycube&page_type=detail&login=N";
	public final static String SERIAL_SHARE_DETAIL_PAGE = "https://www.store.example/novel/m/detail.asp";
	public final static String REVIEW_PAGE = "https://www.store.example/mRoute.asp?site=melveto&page_type=review";

	public final static String WEBTOON_PAGE = "https://www.store.example/mRoute.asp?site=webtoon";
	public final static String WEBTOON_CONTANTS_URL = "https://www.store.example/mobile/webtoon";

	public final static String PREVIEW_PAGE = "https://pre.store.example/epub.php?book_num=";
	public final static String CS_PAGE = "https://www.store.example/mobile/web/customer/my1vs1.asp";
	public final static String HELP_PAGE = "https://www.store.example/mobile/web/customer/use.asp";
	public final static String ACCESS_TERMS_PAGE = "https://www.store.example/book/app/notice_view.asp?num=24007";
	public final static String NOTI_MAN ;
	/**
	 * Not final, unlike most URLs here: a static block chooses it by BookPlayer.IS_B2C, and any
	 * class can still reassign it afterwards.
	 */
	public static String NOTICE_URL;
	public static final String B2BLIBRARY_PAGE = "https://library.store.example/mobile/b2b/library.asp";
	public static final String B2BLIBRARY_LIST_PAGE = "https://library.store.example/mobile/b2b/library_list.asp";
	public static final String MYDEVICE_MNG_URL = "https://www.store.example/mRoute.asp?page_type=device";
	public final static String REDOWNLOAD_PAGE;
	public final static String FREE_GIFT_URL;
	
	public final static String PMS_DEVICE_REGISTER_URL = "http://pms.store.example/device/insert.php";
	
	public final static String GCM_DEVICE_REGISTER_URL = "https://www.store.example/xml/device_input.asp";
	
	public static String VERSION_CHECK_PAGE;					// 버전 확인 페이지
	
	public final static int LOCK_BOOK_TITLE_LENGTH = 3;

	public final static String READINFO_SYNC_QUERY_URL = "https://www.store.example/xml/member_book_file_list.asp";
	public final static String READINFO_SYNC_DELETE_URL = "https://www.store.example/xml/member_book_file_delete.asp";
	public final static String READINFO_SYNC_UPLOAD_URL = "https://www.store.example/xml/member_book_file_input.asp";

	public final static String PRELISTEN_INFO_URL = "https://www.store.example/xml/prelisten_url_check.asp";
	public final static String SERIES_INFO_URL = "https://www.store.example/xml/app_series_file_list.asp";

	public final static String PREVIEW_INFO_URL = "https://www.store.example/xml/b2b_preview_check.asp";	// 미리듣기, 미리보기 파일 정보 url 조회
	public final static String ORDER_PROCESS_URL = "https://www.store.example/xml/b2c_order_process.asp?os=android";
	public final static String ORDER_COUPON_LIST = "https://www.store.example/xml/member_coupon_list.asp?os=android";
	public final static String ORDER_COUPON_DISCOUNT_URL = "https://www.store.example/xml/coupon_discount.asp?os=android";
	public final static String ORDER_NEXT_URL = "https://www.store.example/xml/b2c_order_next.asp?os=android";
	public static final String ORDER_CART_URL = "https://www.store.example/xml/b2c_order_cart.asp?os=android";
	public final static String ORDER_FREETICKET_URL = "https://www.store.example/xml/b2c_order_freeticket.asp?os=android";
	public final static String ORDER_INFO_URL = "https://www.store.example/xml/b2c_order_book_file_list.asp?os=android";
			
	public final static String ORDER_VALIDATE_PASSWORD_URL = "https://www.store.example/xml/validate_password.asp";
	public static final String MEMBER_DEVICE_INPUT_URL = "https://www.store.example/xml/device_member_input.asp";
	public final static String ALAM_CHECK_URL = "https://www.store.example/xml/alarm_new_check.asp";	// 새 알람 존재 여부 확인 url

	public static String MELVETO_FREE_SAMPLE;
	public static String MELVETO_INIT_SAMPLE ;
	
	public static final int WEBVIEW_UPLOAD_IMAGE_SIZE_MAX = 2048;			// 웹뷰에서 업로드할 이미지의 최대 가로 세로 크기
	
	/**
	 * These instance paths are assigned only in the constructor and returned unchanged by the
	 * getters; any of them derived from external storage can be null, so callers must check before
	 * building File objects from them.
	 */
	private String internalDataDir;
	private String external;
	private String externalDataDir;
	private String extSdCardDataDir;
	private String externalMelvetoPath;
	private String externalFontPath;
	private String externalFontPath2;
	private String defaultBookshelfPath;
	private String defaultBookImgPath;
	private String sdCardBookshelfPath;
	
	public final static String FILE_TYPE_URL = "https://kpc.store.example/kpc/order_book_check.asp";
	public final static String BPDF_FILE = "https://bpdf.store.example/";
	public final static String BZIP_FILE = "https://bzip.store.example/";
	public final static String BCB_FILE = "https://bcb.store.example/";
	public final static String EPB_FILE = "https://epb.store.example/";
	public final static String KPUB_FILE = "https://kpc.store.example/";
	public final static String KPDF_FILE = "https://mkpc.store.example/";
	public final static String AUD_FILE = "https://aud.store.example/";

	public final static String BOOKIMG_URL = "https://bookimg.store.example/150/";
	public final static String BOOKIMG_URL200 = "https://bookimg.store.example/200/";
	public final static String BOOKIMG_URL270 = "https://bookimg.store.example/270/";
	public final static String SERIALIMG_URL = "https://serialimg.store.example/150/";
	public final static String SERIALIMG_URL200 = "https://serialimg.store.example/200/";
	public final static String SERIALIMG_URL270 = "https://serialimg.store.example/270/";
	
	public final static String SERIAL_FILE = "https://serial.store.example/";
	public final static String MELVETO_BOOK_FILE_URL = "https://epb.store.example";
	public final static String MELVETO_BOOK_INFO = "https://www.store.example/xml/book_view.asp";

	public final static String TTS_INFO_INPUT_URL = "https://www.store.example/xml/app_tts_input.asp";

	public final static String BOOKFILE_CERTIFICATE_PAGE;
	public final static String SERIAL_CERTIFICATE_PAGE;
	public final static String MELVETO_NOSTORE_MAIN = "https://www.store.example/mRoute.asp";

	public final static String B2C_PUSH_RECEIVE_URL = "https://www.store.example/mobile/apppush/send.asp";
	public final static String PMS_RECEIVE_URL = "http://pms.store.example/push/send.php";

	public final static String MELVETO_HOST = "www.store.example";
	public final static String B2B_HOST = "library.store.example";
	public final static String B2B_HOST_HOPE = "lib.store.example";
	public final static String B2B_RELEND_PATH = "/FxLibrary/mw/index"; 
	
	public final static int DEFAULT_WIDGET_THEME = 1;
	public final static int DEFAULT_WIDGET_OPACITY = 35;
	public final static int DEFAULT_WIDGET_LIST_SIZE = 5;
	public final static int MAX_WIDGET_OPACITY = 90;
	public final static int MAX_WIDGET_LIST_SIZE = 10;

	public final static String KOPUB_FONT_DOWNLOAD_URL = "https://up.store.example/store/file/KOPUB_TTF_FONTS.zip";
	public final static String KOPUB_FONT_DOWNLOAD_URL2 = "http://player.publisher.example/fonts/KOPUB_TTF_FONTS.zip";
	public final static String TTS_SPK_ARAM_DOWNLOAD_URL = "http://player.publisher.example/TTS/aram_ko_kr.zip";
	public final static String TTS_SPK_ARAM_RICHARD_DOWNLOAD_URL = "http://player.publisher.example/TTS/aram_richard.zip";
	public final static String TTS_SPK_RICHARD_DOWNLOAD_URL = "http://player.publisher.example/TTS/richard_en_us.zip";

	public final static String WIDGET_PREFERENCE_NAME = "WidgetConfig";
	
	public static final String COOKIE_CATEGORY_NAME  = "last_s";
	public static final String COOKIE_CATEGORY_WEBTOON = "toon";
	public static final String COOKIE_CATEGORY_STORYCUBE = "novel";
	public static final String COOKIE_CATEGORY_INIT = "book";

	/**
	 * Each width/height pair keeps a 9:16 ratio, and the HD and FHD pairs are 2x and 3x the base,
	 * e.g. 360x3 = 1080 and 640x3 = 1920.
	 */
	public static final int AUDIO_IMG_SIZE_WIDTH = 360;
	public static final int AUDIO_IMG_SIZE_HEIGHT = 640;
	public static final int AUDIO_IMG_SIZE_WIDTH_HD = 720;
	public static final int AUDIO_IMG_SIZE_HEIGHT_HD = 1280;
	public static final int AUDIO_IMG_SIZE_WIDTH_FHD = 1080;
	public static final int AUDIO_IMG_SIZE_HEIGHT_FHD = 1920;

	static {
		LOGIN_TO_MELVETO = "https://www.store.example/mRoute.asp?page_type=login";
		NOTI_MAN = "https://www.store.example/mRoute.asp?page_type=alarm";
		REDOWNLOAD_PAGE = "https://www.store.example/mRoute.asp?page_type=download";
		FREE_GIFT_URL = "https://www.store.example/mRoute.asp?page_type=freegift";
	}
	static {
		// BookPlayer.IS_B2B is read once, at class initialisation; this block tests IS_B2B,
		// whereas the sample and notice blocks below test IS_B2C.
		if(BookPlayer.IS_B2B){
			VERSION_CHECK_PAGE = "http://player.publisher.example/app/version.asp?flag=digitalLibrary";
		} else {
			VERSION_CHECK_PAGE = "http://player.publisher.example/app/version.asp?flag=melvetoShelf";
		}
	}

	static {
		BOOKFILE_CERTIFICATE_PAGE = "https://kpc.store.example/kpc/certificate.asp";
		SERIAL_CERTIFICATE_PAGE = "https://kpc.store.example/kpc/certificate_serial.asp";
	}
	
	static {
		// For each edition, MELVETO_FREE_SAMPLE and MELVETO_INIT_SAMPLE resolve to the same URL.
		if(BookPlayer.IS_B2C){
			MELVETO_FREE_SAMPLE = "https://www.store.example/xml/xml_auto_free_list.asp";
		} else {
			MELVETO_FREE_SAMPLE = "https://library.store.example/mobile/xml/xml_auto_free_list.asp";
		}
	}

	static {
		if(BookPlayer.IS_B2C){
			MELVETO_INIT_SAMPLE = "https://www.store.example/xml/xml_auto_free_list.asp";
		} else {
			MELVETO_INIT_SAMPLE = "https://library.store.example/mobile/xml/xml_auto_free_list.asp";
		}
	}

	static {
		if(BookPlayer.IS_B2C){
			NOTICE_URL = "http://terminal.publisher.example/notice/notice.asp";
		} else {
			NOTICE_URL = "https://library.store.example/mobile/notice/notice.asp";
		}
	}

	/**
	 * Queries storage only here; the getters never re-query, so a card inserted or removed while
	 * this object lives is not reflected until a new instance is built.
	 */
	public AppEnvironment(Context ctx) {
		internalDataDir = ctx.getFilesDir().getAbsolutePath();
		// external stays null unless shared storage is mounted read-write. In that case
		// externalMelvetoPath and externalFontPath also stay null.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			external = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		if(external != null) {
			externalMelvetoPath = external + "/Melveto";
			externalFontPath = externalMelvetoPath + "/fonts";
		}

		File[] extFileDirs;
		// Android returns null here when shared storage is unavailable, which leaves
		// externalDataDir null and sends the derived paths to internal storage below.
		File extDataDir = ctx.getExternalFilesDir(null);
		if(extDataDir != null) {
			externalDataDir = extDataDir.getAbsolutePath();
		}
		
		// Both calls return an array of app-specific dirs with the primary volume first; an entry
		// can be null when its volume is unavailable, hence the null check inside the loop.
		if(BookPlayer.hasKitKat()) {
			extFileDirs = ctx.getExternalFilesDirs(null);
		} else {
			extFileDirs = ContextCompat.getExternalFilesDirs(ctx, null);
		}

		if(extFileDirs != null) {
			for(File file : extFileDirs) {
				if(file != null) {
					String filePath = file.getAbsolutePath();

					// Any non-null entry whose path differs from the primary app-specific dir is
					// taken as the SD card dir, and the loop keeps the last such entry. With
					// externalDataDir null, no entry qualifies. For [A, B] with A the primary,
					// extSdCardDataDir becomes B.
					if(externalDataDir != null && !externalDataDir.equals(filePath)) {
						extSdCardDataDir = filePath;
					}
				}
			}
		}

		// With no app-specific external dir, book images and the bookshelf fall back to internal
		// storage and externalFontPath2 stays null; loadExternalFont2 depends on that pairing.
		if(externalDataDir != null) {
			defaultBookImgPath  = externalDataDir + "/bookimg";
			defaultBookshelfPath = externalDataDir + "/bookshelf";
			externalFontPath2 = externalDataDir + "/fonts";
		} else {
			defaultBookImgPath  = internalDataDir + "/bookimg";
			defaultBookshelfPath = internalDataDir + "/bookshelf";
		}

		if(extSdCardDataDir != null) {
			sdCardBookshelfPath = extSdCardDataDir + "/bookshelf";
		}
	}

	public String getInternalDataDir() {
		return internalDataDir;
	}

	public String getExternal() {
		return external;
	}

	public String getExternalDataDir() {
		return externalDataDir;
	}
	
	public String getExtSdCardDataDir() {
		return extSdCardDataDir;
	}
	
	public String getExternalMelvetoPath() {
		return externalMelvetoPath;
	}
	
	public String getExternalFontPath() {
		return externalFontPath;
	}
	
	public String getExternalFontPath2() {
		return externalFontPath2;
	}
	
	public String getDefaultBookshelfPath() {
		return defaultBookshelfPath;
	}

	public String getDefaultBookImgPath() {
		return defaultBookImgPath;
	}
	
	public String getSdCardBookshelfPath() {
		return sdCardBookshelfPath;
	}
	
	/**
	 * The result is ordered: the original-font entry (libVersion 3 only), then built-in internal
	 * fonts in the fixed order below, then shared-storage fonts, then app-specific external fonts.
	 * Missing files are skipped silently, so the list can be empty.
	 */
	public ArrayList<Font> getFontList(Context ctx, int libVersion) {
		ArrayList<Font> fontList = new ArrayList<Font>();

		if(libVersion == 3) {
			// With libVersion 3 and KoPubDotumMedium.ttf present, the same file is listed twice:
			// here under the localized original-font label, and again below under its own Dotum
			// Medium label.
			File fileOrigin = new File(ctx.getFilesDir(), "KoPubDotumMedium.ttf");
			if(fileOrigin.exists())
				fontList.add(new Font(ctx.getString(R.string.original_font), fileOrigin.getAbsolutePath()));
		}

		File filesDir = ctx.getFilesDir();

		File fileNanumGothic = new File(filesDir, "NanumGothic.ttf");
		if(fileNanumGothic.exists())
			fontList.add(new Font("나눔고딕", fileNanumGothic.getAbsolutePath()));

		File fileNanumMyeongjo = new File(filesDir, "NanumMyeongjo.ttf");
		if(fileNanumMyeongjo.exists())
			fontList.add(new Font("나눔명조", fileNanumMyeongjo.getAbsolutePath()));

		File fileMedium = new File(filesDir, "KoPubDotumMedium.ttf");
		if(fileMedium.exists())
			fontList.add(new Font("KoPub돋움체 Medium", fileMedium.getAbsolutePath()));

		// Bold, Light and the Batang faces also accept a spaced file name such as "KoPub Dotum
		// Bold.ttf". The else branch adds it only when the compact name is absent, so each of
		// those faces appears at most once. Dotum Medium has no spaced fallback.
		File fileBold = new File(filesDir, "KoPubDotumBold.ttf");
		if(fileBold.exists())
			fontList.add(new Font("KoPub돋움체 Bold", fileBold.getAbsolutePath()));
		else {
			fileBold = new File(filesDir, "KoPub Dotum Bold.ttf");
			if(fileBold.exists())
				fontList.add(new Font("KoPub돋움체 Bold", fileBold.getAbsolutePath()));
		}

		File fileLight = new File(filesDir, "KoPubDotumLight.ttf");
		if(fileLight.exists())
			fontList.add(new Font("KoPub돋움체 Light", fileLight.getAbsolutePath()));
		else {
			fileLight = new File(filesDir, "KoPub Dotum Light.ttf");
			if(fileLight.exists())
				fontList.add(new Font("KoPub돋움체 Light", fileLight.getAbsolutePath()));
		}

		//KoPabBatung
		fileMedium = new File(filesDir, "KoPubBatangMedium.ttf");
		// fileMedium is reused here for the Batang face; the Dotum Medium entry added above keeps
		// the path string it was given.
		if(fileMedium.exists())
			fontList.add(new Font("KoPub바탕체 Medium", fileMedium.getAbsolutePath()));
		else {
			fileMedium = new File(filesDir, "KoPub Batang Medium.ttf");
			if(fileMedium.exists())
				fontList.add(new Font("KoPub바탕체 Medium", fileMedium.getAbsolutePath()));
		}

		File fileBoldBatang = new File(filesDir, "KoPubBatangBold.ttf");
		if(fileBoldBatang.exists())
			fontList.add(new Font("KoPub바탕체 Bold", fileBoldBatang.getAbsolutePath()));
		else {
			fileBoldBatang = new File(filesDir, "KoPub Batang Bold.ttf");
			if(fileBoldBatang.exists())
				fontList.add(new Font("KoPub바탕체 Bold", fileBoldBatang.getAbsolutePath()));
		}

		File fileLightBatang = new File(filesDir, "KoPubBatangLight.ttf");
		if(fileLightBatang.exists())
			fontList.add(new Font("KoPub바탕체 Light", fileLightBatang.getAbsolutePath()));
		else {
			fileLightBatang = new File(filesDir, "KoPub Batang Light.ttf");
			if(fileLightBatang.exists())
				fontList.add(new Font("KoPub바탕체 Light", fileLightBatang.getAbsolutePath()));
		}

		// Built-in entries are added without any duplicate check, while the two loaders skip fonts
		// the list already contains. The shared-storage folder is scanned first, so when both
		// folders hold an equal Font, the shared-storage one is kept.
		loadExternalFont(fontList);
		loadExternalFont2(fontList);

		return fontList;
	}
	
	/**
	 * Adds .ttf and .otf files from the Melveto fonts folder on shared storage. Adds nothing when
	 * that storage was unmounted at construction.
	 */
	private void loadExternalFont(ArrayList<Font> fontList) {
		if(externalFontPath == null)
			return;
		
		File f = new File(externalFontPath);
		String[] files = f.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				// Requires more than four characters, so a file named just ".ttf" is rejected. The
				// last four characters are compared ignoring case, so "Gothic.TTF" passes and
				// "Gothic.woff" (last four "woff") fails.
				if(filename.length() > 4) {
					String extensionMasked = filename.substring(filename.length() - 4);
					if(extensionMasked.equalsIgnoreCase(".ttf") || extensionMasked.equalsIgnoreCase(".otf")) {
						return true;
					}
				}
				
				return false;
			}
		});
		
		// File.list returns null when the folder does not exist or cannot be read, in which case
		// nothing is added.
		if(files != null) {
			for(String fileName : files) {
				// The display name is PathUtil.fileTitle(fileName) and the path is the folder plus
				// the raw name; List.contains compares with Font.equals, so that method decides
				// what counts as a duplicate.
				Font font = new Font(PathUtil.fileTitle(fileName), externalFontPath + File.separator + fileName);
				if(!fontList.contains(font))
					fontList.add(font);
			}
		}
	}
	
	/**
	 * Applies the same filter and de-duplication as loadExternalFont to the fonts folder inside
	 * the app-specific external directory. Testing externalDataDir is enough because the
	 * constructor sets externalFontPath2 exactly when externalDataDir is non-null.
	 */
	private void loadExternalFont2(ArrayList<Font> fontList) {
		if(externalDataDir == null)
			return;
		
		File f = new File(externalFontPath2);
		String[] files = f.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.length() > 4) {
					String extensionMasked = filename.substring(filename.length() - 4);
					if(extensionMasked.equalsIgnoreCase(".ttf") || extensionMasked.equalsIgnoreCase(".otf")) {
						return true;
					}
				}
				
				return false;
			}
		});
		
		if(files != null) {
			for(String fileName : files) {
				Font font = new Font(PathUtil.fileTitle(fileName), externalFontPath2 + File.separator + fileName);
				if(!fontList.contains(font))
					fontList.add(font);
			}
		}
	}
}
