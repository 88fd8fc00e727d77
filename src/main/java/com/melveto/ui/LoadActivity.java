package com.melveto.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.audio.AudioPlayer;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.BuildConfig;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.ContentNotLoadingException;
import com.melveto.epubreader.DrmException;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.EpubSetting;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.util.PathUtil;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens a downloaded book, serial episode or series volume and hands it to its viewer.
 * <br>
 * The player is chosen from the play type and the file name: EPUB files go to EpubDocument and
 * Epub30ViewerActivity, PDF files to PdfPlayer and the PDF viewer, audio files to AudioPlayer and
 * AudioActivity. Zip files are extracted beside the file. An expired item is not opened. The
 * opened player is kept on BookPlayer, where the viewers pick it up, and this screen finishes once
 * the viewer is started.
 * <br>
 * The static openers are shared with ViewNextBookActivity. Each one gets the player held so far;
 * if that player already has the same file open it is kept, otherwise the old one is closed and
 * a new one is opened at the last read position stored in the readinfo table.
 */
public class LoadActivity extends AppCompatActivity {

	private static final int VIEW_NONE = 0;
	private static final int VIEW_EPUB = 1;
	private static final int VIEW_PDF = 2;
	private static final int VIEW_AUDIO = 3;
	private static final int VIEW_ZIP = 4;

	/**
	 * loadContentState 10 means the item follows the previously read one (next or previous
	 * volume): the viewer skips the server read-info sync, and an item never read opens past its
	 * cover instead of as a first open.
	 */
	private static final int LOAD_CONTENT_CONTINUE = 10;

	private Preference pref;
	private Handler postHandler;

	private DownloadDTO book;
	private SerialSplitDTO serial;
	private SeriesDTO series;
	private int loadContentState = -1;

	private int viewType = VIEW_NONE;
	private boolean isFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);

		if (BookPlayer.hasKitKat()) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}

		postHandler = new Handler();
		pref = BookPlayer.getInstance().getPreference();

		// The reader's background colour, so the change to the viewer does not flash.
		findViewById(R.id.loadLayout).setBackgroundColor(pref.getBackgroundColor());

		isFinished = false;
		if (getIntent() != null) {
			Intent intent = getIntent();
			book = intent.getParcelableExtra("book");
			serial = intent.getParcelableExtra("serial");
			series = intent.getParcelableExtra("series");
			// A PDF viewer restored from its saved state sends its state as pdfPlayerState.
			loadContentState = intent.getIntExtra("loadContentState", intent.getIntExtra("pdfPlayerState", -1));
		}

		if (book == null) {
			Toast.makeText(this, "book is null", Toast.LENGTH_SHORT).show();
			isFinished = true;
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && BookPlayer.hasKitKat()) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isFinished) {
			return;
		}
		// The view rect of an EPUB leaves out the display cutout, so the cutout is measured
		// before the book is opened, as the viewer does.
		if (BookPlayer.requireCheckDisplayCutout())
			BookPlayer.calcDisplayCutoutBound(this);
		if (checkExpired()) {
			return;
		}
		new Load().execute();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return isFinished ? true : super.dispatchTouchEvent(ev);
	}

	/**
	 * Opening cannot be interrupted; the screen closes through the viewer or the error dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * An expired item is not opened: the reader may delete it or just close this screen. Lending
	 * expiry is read from the lend record, the other listed service types use the item's own
	 * expire flag. Returns true when the dialog was shown.
	 */
	private boolean checkExpired() {
		if (serial != null) {
			if (isExpiredServiceType(serial.getService_type()) && serial.isExpire()) {
				showExpiredDialog(serial.getName(), R.string.expired_book,
						() -> BookPlayer.getInstance().deleteSerial(serial));
				return true;
			}
		} else if (series != null) {
			if (isExpiredServiceType(series.getService_type()) && series.isExpire()) {
				showExpiredDialog(findSeriesTitle(series), R.string.expired_book,
						() -> BookPlayer.getInstance().deleteSeries(series));
				return true;
			} else if ((book.getService_type() == 3 || book.getService_type() == 11) && isExpiredLend(book.getId())) {
				showExpiredDialog(findSeriesTitle(series), R.string.lending_expired_book,
						() -> BookPlayer.getInstance().deleteSeries(series));
				return true;
			}
		} else {
			if (book.getService_type() == 3 && isExpiredLend(book.getId())) {
				showExpiredDialog(book.getTitle(), R.string.lending_expired_book,
						() -> BookPlayer.getInstance().deleteBook(book));
				return true;
			} else if (isExpiredServiceType(book.getService_type()) && book.isExpire()) {
				showExpiredDialog(book.getTitle(), R.string.expired_book,
						() -> BookPlayer.getInstance().deleteBook(book));
				return true;
			}
		}
		return false;
	}

	private static boolean isExpiredServiceType(int serviceType) {
		return serviceType == 6 || serviceType == 7 || serviceType == 10;
	}

	/**
	 * Only an expire time that parses and lies before now counts; a missing lend record or an
	 * unparsable time counts as not expired.
	 */
	private boolean isExpiredLend(long download_id) {
		LendDTO lend = BookPlayer.getInstance().getMyLibraryManager().findLend(download_id);
		Date expireDate = null;
		try {
			expireDate = BookPlayer.parseDate(lend.getExpire_time());
		} catch (Exception e) {
		}
		return expireDate != null && expireDate.compareTo(new Date()) < 0;
	}

	private void showExpiredDialog(String title, int messageId, Runnable delete) {
		postHandler.post(() -> new SafeAlertDialog(LoadActivity.this).setTitle("<" + title + ">")
				.setMessage(getString(messageId))
				.setCancelable(false)
				.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
					delete.run();
					isFinished = true;
					finish();
				})
				.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
					isFinished = true;
					finish();
				}).show());
	}

	/**
	 * Play type 2 is audio and 3 is zip; otherwise the file name decides: 3-7 and 14 epub, 8, 9
	 * and 15 pdf, 10 and 11 audio, 12 zip.
	 */
	private int findViewType() {
		int playType;
		String fileName;
		if (serial != null) {
			playType = serial.getPlayType();
			fileName = serial.getFile_name();
		} else if (series != null) {
			playType = series.getPlayType();
			fileName = series.getFile_name();
		} else {
			playType = book.getPlayType();
			fileName = book.getFile_name();
		}

		switch (playType) {
			case FileFormat.AUDIO:
				return VIEW_AUDIO;
			case FileFormat.ZIP:
				return VIEW_ZIP;
		}

		switch (FileFormat.getFileFormatByFileName(fileName)) {
			case FileFormat.EPB:
			case FileFormat.EPP:
			case FileFormat.BPUB:
			case FileFormat.PPUB:
			case FileFormat.KPUB:
			case FileFormat.EPUB:
				return VIEW_EPUB;
			case FileFormat.BPDF:
			case FileFormat.PPDF:
			case FileFormat.KPDF:
				return VIEW_PDF;
			case FileFormat.BAUD:
			case FileFormat.PAUD:
				return VIEW_AUDIO;
			case FileFormat.BZIP:
				return VIEW_ZIP;
		}
		return VIEW_NONE;
	}

	private class Load extends AsyncTask<Void, Void, Throwable> {

		@Override
		protected Throwable doInBackground(Void... params) {
			try {
				viewType = findViewType();
				BookPlayer bookPlayer = BookPlayer.getInstance();
				switch (viewType) {
					case VIEW_EPUB:
						EpubDocument epubDocument = bookPlayer.getEpubDocument();
						if (serial != null) {
							openSerial(LoadActivity.this, epubDocument, loadContentState, book, serial);
						} else if (series != null) {
							openSeries(LoadActivity.this, epubDocument, loadContentState, series, book);
						} else {
							openBook(LoadActivity.this, epubDocument, book);
						}
						break;

					case VIEW_PDF:
						PdfPlayer pdfPlayer = bookPlayer.getPdfPlayer();
						if (serial != null) {
							openSerial(LoadActivity.this, pdfPlayer, loadContentState, book, serial);
						} else if (series != null) {
							openSeries(LoadActivity.this, pdfPlayer, loadContentState, series, book);
						} else {
							openBook(LoadActivity.this, pdfPlayer, book);
						}
						break;

					case VIEW_AUDIO:
						AudioPlayer audioPlayer = bookPlayer.getAudioPlayer();
						if (serial != null) {
							openAudioSerial(audioPlayer, book, serial);
						} else if (series != null) {
							openAudioSeries(audioPlayer, book, series);
						} else {
							openAudio(audioPlayer, book);
						}
						break;

					case VIEW_ZIP:
						// The zip openers report through postHandler; no viewer is started for them.
						if (serial != null) {
							openSerialZip(LoadActivity.this, book, serial, postHandler);
						} else if (series != null) {
							openSeriesZip(LoadActivity.this, series, postHandler);
						} else {
							openZip(LoadActivity.this, book, postHandler);
						}
						break;

					default:
						return new IOException("올바르지 않는 파일 타입 입니다.");
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				return e;
			} catch (Throwable e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Throwable result) {
			if (result == null) {
				switch (viewType) {
					case VIEW_EPUB:
						runBookViewActivity(Epub30ViewerActivity.class);
						break;
					case VIEW_PDF:
						runBookViewActivity(BuildConfig.HAS_RADAEE_PDF ? PdfViewerActivityGL.class : PdfViewerActivity.class);
						break;
					case VIEW_AUDIO:
						runAudioPlayerActivity();
						break;
					default:
						break;
				}
			} else {
				// Whatever was partly opened is released before the error is shown.
				if (viewType == VIEW_AUDIO) {
					BookPlayer.getInstance().closeOpenedAudio();
				} else if (viewType == VIEW_EPUB || viewType == VIEW_PDF) {
					BookPlayer.getInstance().closeOpenedBook();
				}
				// Expiry, DRM, loading, file and SQLite errors carry a message for the reader; any
				// other error is shown with its stack trace.
				if (result instanceof DrmException || result instanceof ContentNotLoadingException
						|| result instanceof IOException || result instanceof SQLiteException) {
					errorStop(result.getMessage());
				} else {
					errorStop(result);
				}
			}
		}
	}

	private void runBookViewActivity(Class<?> viewer) {
		Intent intent = new Intent(LoadActivity.this, viewer);
		intent.putExtra("book", book);
		intent.putExtra("serial", serial);
		intent.putExtra("series", series);
		if (viewer == PdfViewerActivity.class) {
			intent.putExtra("pdfPlayerState", loadContentState);
		} else {
			intent.putExtra("loadContentState", loadContentState);
		}
		startActivity(intent);
		isFinished = true;
		finish();
	}

	private void runAudioPlayerActivity() {
		Intent intent = new Intent(LoadActivity.this, AudioActivity.class);
		intent.putExtra("book", book);
		intent.putExtra("serial", serial);
		intent.putExtra("series", series);
		startActivity(intent);
		isFinished = true;
		finish();
	}

	private void errorStop(final String msg) {
		postHandler.post(() -> showErrorDialog(msg));
	}

	private void errorStop(final Throwable e) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(200);
		e.printStackTrace(new PrintStream(outputStream));
		postHandler.post(() -> {
			String msg = null;
			try {
				msg = outputStream.toString("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			showErrorDialog(msg);
		});
	}

	/**
	 * Not cancelable; confirming finishes the screen.
	 */
	private void showErrorDialog(String msg) {
		SafeAlertDialog dialog = new SafeAlertDialog(this)
				.setTitle(getString(R.string.app_error_raise))
				.setCancelable(false)
				.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (d, which) -> {
					isFinished = true;
					finish();
				});
		if (msg != null) {
			dialog.setMessage(msg);
		}
		dialog.show();
	}

	/**
	 * Metrics of the activity's display. The EPUB document is laid out at this density, and the
	 * viewer compares the document's density with it.
	 */
	public static DisplayMetrics makeDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}

	/* ------------------------------ EPUB ------------------------------ */

	public static EpubDocument openBook(AppCompatActivity activity, EpubDocument epubDocument, DownloadDTO book)
			throws IOException, DrmException, ContentNotLoadingException {
		ReadInfoDTO lastRead = findLastRead(book.getBook_num(), book.getSplit_num(), book.getFile_type());
		return openEpub(activity, epubDocument, book.getFile_name(), book.getBook_num(), book.getSplit_num(),
				book.getFile_type(), book.getSeries_num(), lastRead, lastRead == null);
	}

	/**
	 * A serial episode is numbered by its parent book and its own split number and file type.
	 */
	public static EpubDocument openSerial(AppCompatActivity activity, EpubDocument epubDocument, int loadContentState,
			DownloadDTO book, SerialSplitDTO serial) throws IOException, DrmException, ContentNotLoadingException {
		ReadInfoDTO lastRead = findLastRead(book.getBook_num(), serial.getSplit_num(), serial.getFile_type());
		return openEpub(activity, epubDocument, serial.getFile_name(), book.getBook_num(), serial.getSplit_num(),
				serial.getFile_type(), null, lastRead, isFirstOpen(lastRead, loadContentState));
	}

	/**
	 * A series volume has its own book number; the series number comes from the parent book.
	 */
	public static EpubDocument openSeries(AppCompatActivity activity, EpubDocument epubDocument, int loadContentState,
			SeriesDTO series, DownloadDTO book) throws IOException, DrmException, ContentNotLoadingException {
		ReadInfoDTO lastRead = findLastRead(series.getBook_num(), series.getSplit_num(), series.getFile_type());
		return openEpub(activity, epubDocument, series.getFile_name(), series.getBook_num(), series.getSplit_num(),
				series.getFile_type(), book.getSeries_num(), lastRead, isFirstOpen(lastRead, loadContentState));
	}

	/**
	 * The document is laid out for the view the viewer will show: the same view rect (full height
	 * in scroll view), page view and density, so the viewer does not lay it out again. The calls
	 * keep EpubDocument's order: the native handle is made by the constructor, fonts and text
	 * settings come before the book, the book numbers before openBook (scraps and the page cache
	 * are looked up by them), and the document is shared only once it is open.
	 */
	private static EpubDocument openEpub(AppCompatActivity activity, EpubDocument epubDocument, String filePath,
			String book_num, String split_num, String file_type, String series_num, ReadInfoDTO lastRead,
			boolean isFirstOpen) throws IOException, DrmException, ContentNotLoadingException {
		BookPlayer bookPlayer = BookPlayer.getInstance();
		if (epubDocument != null && epubDocument.getRootFile() != null && filePath.equals(epubDocument.getDataPath())) {
			bookPlayer.setEpubDocument(epubDocument);
			return epubDocument;
		}
		bookPlayer.closeOpenedBook();

		Preference pref = bookPlayer.getPreference();
		Rect viewRect = bookPlayer.makeViewRect(activity, true);
		Rect canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
		int pageView = pref.getEpubPageView();
		// Tablets show two pages only in landscape.
		if (BookPlayer.isTablet() && pageView == 1 && BookPlayer.getOrientation(activity) != Configuration.ORIENTATION_LANDSCAPE) {
			pageView = 0;
		}
		if (pageView == 2) {
			viewRect = new Rect(viewRect.left, 0, viewRect.right, BookPlayer.SCREEN_SIZE.y);
		}

		EpubSetting setting = new EpubSetting();
		setting.familyName = pref.getFontName();
		setting.fontSize = pref.getFontSize();
		setting.lineHeight = pref.getMinLineHeight();
		setting.useCssFontFamily = pref.isUseCssFontFamily();
		setting.useCssFontStyle = !pref.isMustUseOnlyThisFont();
		setting.pageView = pageView;
		setting.width = viewRect.width();
		setting.height = viewRect.height();
		setting.centerMargin = pref.getCenterMargin();
		// The viewer lays the document out again with the screen height as scroll margin.
		setting.scrollMargin = BookPlayer.SCREEN_SIZE.y;
		setting.density = makeDisplayMetrics(activity).density;

		EpubDocument document = new EpubDocument(setting, activity.getAssets());
		try {
			document.loadFont(pref.getFontName(), bookPlayer.getFontFilePath(pref.getFontName()));
			changeTextColor(activity, document, pref.getViewerTheme());
			document.changeTextAlign(pref.getTextAlign());
			document.setViewRect(canvasRect, viewRect);
			document.setBookNumInfo(book_num, split_num, file_type, series_num);

			String loadHref = lastRead != null ? lastRead.getContent() : null;
			long loadIndex = lastRead != null ? lastRead.getMark_position() : 0L;
			if (!document.openBook(activity, filePath, pref.getDevice_key(), loadHref, loadIndex, isFirstOpen)) {
				throw new ContentNotLoadingException("책을 열 수 없습니다. 책파일 삭제후 다시 다운로드 받아주세요.");
			}
		} catch (Throwable t) {
			document.close();
			throw t;
		}

		bookPlayer.setEpubDocument(document);
		return document;
	}

	/**
	 * Text colour of viewer themes 1 to 8, the same colours the viewer applies when the theme
	 * changes; any other theme keeps the document's colour.
	 */
	private static void changeTextColor(AppCompatActivity activity, EpubDocument document, int theme) {
		switch (theme) {
			case 1:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor1), false);
				break;
			case 2:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor2), true);
				break;
			case 3:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor3), false);
				break;
			case 4:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor4), false);
				break;
			case 5:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor5), false);
				break;
			case 6:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor6), false);
				break;
			case 7:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor7), false);
				break;
			case 8:
				document.changeTextColor(ContextCompat.getColor(activity, R.color.viewerTextColor8), true);
				break;
		}
	}

	/* ------------------------------ PDF ------------------------------ */

	public static PdfPlayer openBook(AppCompatActivity activity, PdfPlayer pdfPlayer, DownloadDTO book)
			throws IOException, DrmException {
		ReadInfoDTO lastRead = findLastRead(book.getBook_num(), book.getSplit_num(), book.getFile_type());
		return openPdf(pdfPlayer, book.getFile_name(), book.getBook_num(), book.getSplit_num(), book.getFile_type(),
				book.getSeries_num(), book.getTitle(), lastRead, lastRead == null);
	}

	public static PdfPlayer openSerial(AppCompatActivity activity, PdfPlayer pdfPlayer, int loadContentState,
			DownloadDTO book, SerialSplitDTO serial) throws IOException, DrmException {
		ReadInfoDTO lastRead = findLastRead(book.getBook_num(), serial.getSplit_num(), serial.getFile_type());
		// The same title the EPUB viewer shows for an episode.
		String title = book.getTitle() + " " + serial.getSerialcount() + "화";
		return openPdf(pdfPlayer, serial.getFile_name(), book.getBook_num(), serial.getSplit_num(), serial.getFile_type(),
				null, title, lastRead, isFirstOpen(lastRead, loadContentState));
	}

	public static PdfPlayer openSeries(AppCompatActivity activity, PdfPlayer pdfPlayer, int loadContentState,
			SeriesDTO series, DownloadDTO book) throws IOException, DrmException {
		ReadInfoDTO lastRead = findLastRead(series.getBook_num(), series.getSplit_num(), series.getFile_type());
		return openPdf(pdfPlayer, series.getFile_name(), series.getBook_num(), series.getSplit_num(), series.getFile_type(),
				book.getSeries_num(), findSeriesTitle(series), lastRead, isFirstOpen(lastRead, loadContentState));
	}

	/**
	 * The player is certified and set to the last read page. On the Radaee path the decrypted
	 * file is also read into the player (getReadFile) for the viewer's document; a KPDF file is
	 * already decrypted into the player's memory stream by certification.
	 */
	private static PdfPlayer openPdf(PdfPlayer pdfPlayer, String filePath, String book_num, String split_num,
			String file_type, String series_num, String title, ReadInfoDTO lastRead, boolean isFirstOpen)
			throws IOException, DrmException {
		BookPlayer bookPlayer = BookPlayer.getInstance();
		if (pdfPlayer != null && pdfPlayer.isCertified() && filePath.equals(pdfPlayer.getDataPath())) {
			bookPlayer.setPdfPlayer(pdfPlayer);
			return pdfPlayer;
		}
		bookPlayer.closeOpenedBook();

		String deviceKey = bookPlayer.getPreference().getDevice_key();
		PdfPlayer player = new PdfPlayer(filePath, book_num, split_num, file_type, series_num);
		try {
			player.setTitle(title);
			player.openBook(deviceKey, lastRead != null ? lastRead.getMark_position() : 0L, isFirstOpen);
			if (BuildConfig.HAS_RADAEE_PDF && player.getFileFormat() != FileFormat.KPDF) {
				player.setReadFile(deviceKey);
			}
		} catch (Throwable t) {
			player.close();
			throw t;
		}

		bookPlayer.setPdfPlayer(player);
		return player;
	}

	/* ------------------------------ Audio ------------------------------ */

	public static AudioPlayer openAudio(AudioPlayer audioPlayer, DownloadDTO book) throws IOException, DrmException {
		return openAudio(audioPlayer, book.getFile_name(), book.getBook_num(), book.getSplit_num(), book.getFile_type(),
				book.getSeries_num(), book.getTitle(), book.getAuthor());
	}

	public static AudioPlayer openAudioSerial(AudioPlayer audioPlayer, DownloadDTO book, SerialSplitDTO serial)
			throws IOException, DrmException {
		return openAudio(audioPlayer, serial.getFile_name(), book.getBook_num(), serial.getSplit_num(),
				serial.getFile_type(), null, serial.getName(), book.getAuthor());
	}

	public static AudioPlayer openAudioSeries(AudioPlayer audioPlayer, DownloadDTO book, SeriesDTO series)
			throws IOException, DrmException {
		return openAudio(audioPlayer, series.getFile_name(), series.getBook_num(), series.getSplit_num(),
				series.getFile_type(), book.getSeries_num(), findSeriesTitle(series), book.getAuthor());
	}

	/**
	 * A player already playing the same file is kept, so playback goes on where it is. Otherwise
	 * the file is opened at the last saved position, as AudioActivity opens its tracks.
	 */
	private static AudioPlayer openAudio(AudioPlayer audioPlayer, String filePath, String book_num, String split_num,
			String file_type, String series_num, String title, String author) throws IOException, DrmException {
		BookPlayer bookPlayer = BookPlayer.getInstance();
		if (audioPlayer != null && audioPlayer.isOpend() && filePath.equals(audioPlayer.getDataPath())) {
			bookPlayer.setAudioPlayer(audioPlayer);
			return audioPlayer;
		}
		bookPlayer.closeOpenedAudio();

		Preference pref = bookPlayer.getPreference();
		ReadInfoDTO lastRead = findLastRead(book_num, split_num, file_type);
		AudioPlayer player = new AudioPlayer(filePath, book_num, split_num, file_type, series_num);
		player.enableVibration(pref.isEnableVibration());
		player.setTitle(title);
		player.setAuthor(author);
		try {
			player.open(pref.getDevice_key(), lastRead != null ? lastRead.getMark_position() : 0L);
		} catch (Throwable t) {
			player.close();
			throw t;
		}

		bookPlayer.setAudioPlayer(player);
		return player;
	}

	/* ------------------------------ Zip ------------------------------ */

	public static void openZip(AppCompatActivity activity, DownloadDTO book, Handler handler) throws IOException {
		extractZip(activity, book.getFile_name(), book.getTitle(), handler);
	}

	public static void openSerialZip(AppCompatActivity activity, DownloadDTO book, SerialSplitDTO serial, Handler handler)
			throws IOException {
		extractZip(activity, serial.getFile_name(), book.getTitle() + " " + serial.getSerialcount() + "화", handler);
	}

	public static void openSeriesZip(AppCompatActivity activity, SeriesDTO series, Handler handler) throws IOException {
		extractZip(activity, series.getFile_name(), findSeriesTitle(series), handler);
	}

	/**
	 * Extracts the zip into a folder named after the file, beside it ("/x/book.bzip" into
	 * "/x/book"), then posts a dialog to the handler's thread telling where the files are;
	 * confirming closes the activity. An entry that would land outside the folder stops the
	 * extraction.
	 */
	private static void extractZip(final AppCompatActivity activity, String filePath, final String title, Handler handler)
			throws IOException {
		final File targetDir = new File(PathUtil.removeExt(filePath));
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("압축을 풀 폴더를 만들 수 없습니다.(" + targetDir.getAbsolutePath() + ")");
		}
		String targetPath = targetDir.getCanonicalPath() + File.separator;

		int count = 0;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(filePath));
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					throw new IOException(activity.getString(R.string.error_zip_security));
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				FileOutputStream out = new FileOutputStream(file);
				try {
					int read;
					while ((read = zis.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
				count++;
			}
		} finally {
			if (zis != null) {
				zis.close();
			}
		}

		if (count == 0) {
			throw new IOException("압축 파일에 내용이 없습니다.");
		}

		handler.post(() -> new SafeAlertDialog(activity)
				.setTitle(title)
				.setMessage(activity.getString(R.string.zip_extracted, targetDir.getAbsolutePath()))
				.setCancelable(false)
				.setPositiveButton(activity.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> activity.finish())
				.show());
	}

	/* ------------------------------ helpers ------------------------------ */

	private static ReadInfoDTO findLastRead(String book_num, String split_num, String file_type) throws SQLiteException {
		return BookPlayer.getInstance().getMyLibraryManager().getLastReadInfo(book_num, split_num, file_type);
	}

	/**
	 * An item never read opens as a first open (from its first content, with the page-turn guide)
	 * unless it continues from the previous volume.
	 */
	private static boolean isFirstOpen(ReadInfoDTO lastRead, int loadContentState) {
		return lastRead == null && loadContentState != LOAD_CONTENT_CONTINUE;
	}

	/**
	 * The split name, or the title when it is empty.
	 */
	private static String findSeriesTitle(SeriesDTO series) {
		if (series.getSplit_name() != null && !"".equals(series.getSplit_name())) {
			return series.getSplit_name();
		}
		return series.getTitle();
	}
}
