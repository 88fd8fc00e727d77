/*
 * Shows a holding screen between books. It makes sure the chosen book, serial part or series
 * volume is on the device, loads it into a shared player, and then hands off to the matching
 * viewer activity. When the window is attached, CheckBookFileTask either starts Load right away or
 * queues a download with BookFileDownload. notifyStop then either reports the errors gathered in
 * exceptionList or opens the content. Load opens the content in the background into the epub, pdf
 * or audio player from BookPlayer, and its onPostExecute starts the viewer and finishes this
 * activity. In every step a serial takes precedence over a series, and a series over the plain
 * book.
 */
package com.melveto.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melveto.audio.AudioPlayer;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.ContentNotLoadingException;
import com.melveto.epubreader.DrmException;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ExpireException;
import com.melveto.hyoyeon.job.BookFileDownload;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.widget.SafeAlertDialog;

import java.io.IOException;
import java.util.Date;

public class ViewNextBookActivity extends AbstractProgressReceiveActivity {

	/**
	 * Read once in onCreate; it supplies the background color and brightness, and the member
	 * number and device key used by the device-limit dialog.
	 */
	private Preference pref;

	private EpubDocument epubDocument;
	private AudioPlayer audioPlayer;
	private PdfPlayer pdfPlayer;

	/**
	 * Queue for missing or stale files; onClickedCancelBtn shuts it down.
	 */
	private BookFileDownload bfd;
	/**
	 * Required: onCreate finishes the activity without it. serial and series are optional and
	 * decide which branch every later step takes.
	 */
	private DownloadDTO book;
	private SerialSplitDTO serial;
	private SeriesDTO series;
	/**
	 * Defaults to 10 when the intent has no value. It is forwarded to the LoadActivity open calls
	 * and to the viewer intent.
	 */
	private int loadContentState = 10;

	/**
	 * Set just before finish() so that dispatchTouchEvent swallows input while the activity
	 * closes.
	 */
	private boolean isFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (BookPlayer.hasKitKat()) {
			// The same flags are applied again in onWindowFocusChanged each time focus returns.
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}

		pref = BookPlayer.getInstance().getPreference();


		viewNextLayout.setBackgroundColor(pref.getBackgroundColor());
		// In auto mode the window brightness is left as the system sets it.
		if (!pref.isAutoBrithness())
			changeScreenBrightness(pref.getScreenBrightness());

		bfd = new BookFileDownload(ViewNextBookActivity.this);
		isFinished = false;
		if (getIntent() != null) {
			Intent intent = getIntent();
			book = intent.getParcelableExtra("book");
			serial = intent.getParcelableExtra("serial");
			series = intent.getParcelableExtra("series");
			// Missing extras leave the DTO fields null.
			loadContentState = intent.getIntExtra("loadContentState", 10);
		}

		// Nothing can be opened without a book, so the activity closes at once and is marked
		// finished.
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
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no view reacts to touches after leaving has begun.
		return isFinished ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (BookPlayer.requireCheckDisplayCutout())
			BookPlayer.calcDisplayCutoutBound(this);
		// Checking runs on an AsyncTask thread, after any display-cutout bounds are computed.
		new CheckBookFileTask().execute();
	}

	@Override
	public void notifyStop() {
		super.notifyStop();
		// Only the first error decides the path. A DeviceCountException opens the device dialog.
		// Any other errors are joined one per line in list order, so errors "A" and "B" show as
		// "A\nB".
		if (!exceptionList.isEmpty()) {
			Throwable e = exceptionList.get(0);
			if (e instanceof DeviceCountException) {
				String message = e.getMessage();
				String memberNum = ((DeviceCountException) e).memberNum();
				String userId = ((DeviceCountException) e).userId();
				moveMyDeviceManagePage(message, memberNum, userId);
			} else {
				String errorMsg = e.getMessage();
				for (int i = 1; i < exceptionList.size(); i++) {
					errorMsg += '\n' + exceptionList.get(i).getMessage();
				}
				showDownloadErrorMessage(errorMsg);
			}
			// Cleared so that a later stop does not report the same errors again.
			exceptionList.clear();
		} else if ("free".equals(book.getUser_num())) {
			startNextFreeBook();
		} else {
			startNextBook();
		}
	}

	private void moveMyDeviceManagePage(final String message, final String member_num, final String user_id) {
		// Posted to postHandler, so the dialog is built on that handler's thread rather than the
		// caller's.
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				// The stored member number is compared with the exception's number after
				// memberNumBrace wraps it. On a mismatch the user only gets a notice, and the
				// activity closes.
				if (!pref.getMemberNum().equals(MelvetoURLUtil.memberNumBrace(member_num))) {
					new SafeAlertDialog(ViewNextBookActivity.this).setTitle("로그인 불일치")
							.setMessage(getString(R.string.user_id_missmatched_use_correct_login_id, user_id))
							.setPositiveButton("확인", (dialog, which) -> {
								dialog.dismiss();
								finish();
							}).show();
				} else {
					// Same member: the positive button opens device management with the member
					// number and the hyphen-free device key appended. Both buttons finish this
					// activity.
					new SafeAlertDialog(ViewNextBookActivity.this).setTitle("이용 단말기 대수 초과").setMessage(message)
							.setPositiveButton("기기관리 이동", (dialog, which) -> {
								Intent intent = new Intent(ViewNextBookActivity.this, MyDeviceManageActivity.class);
								String url = MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?page_type=device");
								url = MelvetoURLUtil.appendParameter(url, "device_key",
										pref.getDevice_key().replaceAll("-", ""));
								intent.putExtra("url", url);
								startActivity(intent);
								finish();
							}).setNegativeButton("취소", (dialog, which) -> {
								dialog.dismiss();
								finish();
							}).show();
				}
			}
		});
	}

	private boolean isExpired(long lendId) {
		LendDTO lend = BookPlayer.getInstance().getMyLibraryManager().findLend(lendId);
		Date expireDate = null;
		try {
			// Any exception here, including a null lend from findLend or a parse failure, leaves
			// expireDate null, which counts as not expired.
			expireDate = BookPlayer.parseDate(lend.getExpire_time());
		} catch (Exception e) {
		}
		// Expired only when the expire time is strictly before now.
		return expireDate != null && expireDate.compareTo(new Date()) < 0;
	}

	@Override
	protected void onClickedCancelBtn() {
		// Queued downloads are stopped before the activity closes.
		bfd.shutdown();
		isFinished = true;
		finish();
	}

	public void startNextBook() {
		// Each record is read again by id, so the download flag comes from the library rather than
		// from the intent copy. Opening still uses the intent DTOs (this.*), which the locals
		// shadow. If the record is missing or not downloaded, nothing is opened.
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
		if (serial != null) {
			SerialSplitDTO serial = manager.getSerial(this.serial.getId());
			if (serial != null && serial.isDownloaded())
				openSerial(this.book, this.serial);
		} else if (series != null) {
			SeriesDTO series = manager.getSeries(this.series.getId());
			if (series != null && series.isDownloaded())
				openSeries(this.book, this.series);
		} else if (book != null) {
			DownloadDTO book = manager.getBook(this.book.getId());
			if (book != null && book.isDownloaded())
				openBook(this.book);
		}
	}

	private void startNextFreeBook() {
		if (serial != null && serial.isDownloaded()) {
			openSerial(this.book, this.serial);
		} else if (series != null && series.isDownloaded()) {
			openSeries(this.book, this.series);
		} else if (book != null && book.isDownloaded()) {
			openBook(this.book);
		}
	}

	/**
	 * All three open helpers start the same Load task, which picks its branch from the serial,
	 * series and book fields.
	 */
	private void openBook(DownloadDTO book) {
		new Load().execute();
	}

	private void openSerial(DownloadDTO book, SerialSplitDTO serial) {
		new Load().execute();
	}

	private void openSeries(DownloadDTO book, SeriesDTO series) {
		new Load().execute();
	}

	/**
	 * Runs in the background and returns a Throwable for onPostExecute instead of throwing. A
	 * queued download returns null, and in that case this task does not start Load.
	 */
	private class CheckBookFileTask extends AsyncTask<Void, Void, Throwable> {

		@Override
		protected Throwable doInBackground(Void... params) {
			// Drops errors left by an earlier attempt.
			exceptionList.clear();
			if (serial != null) {
				// Opens directly only when the file is present and its expire date has not
				// changed. Otherwise it downloads again, using the combined book-and-serial
				// download for free books.
				if (serial.isDownloaded() && !serial.isChangedExpireDate()) {
					openSerial(book, serial);
				} else {
					if (book != null && "free".equals(book.getUser_num())) {
						bfd.addDownloadBookSerial(book, serial);
					} else {
						bfd.addDownloadSerial(serial);
					}
				}
			} else if (series != null) {
				// Expired series of service types 6, 7 and 10 are deleted from the library and
				// reported as expired instead of downloaded.
				if ((series.getService_type() == 6
						|| series.getService_type() == 7
						|| series.getService_type() == 10) && series.isExpire()) {
					BookPlayer.getInstance().getMyLibraryManager().deleteSeries(series.getId());
					return new IOException(getString(R.string.expired_book));
				}
				if (series.isDownloaded() && !series.isChangedExpireDate()) {
					openSeries(book, series);
				} else {
					if (book != null && "free".equals(book.getUser_num())) {
						bfd.addDownloadBookSeries(book, series);
					} else {
						bfd.addDownloadSeries(series);
					}
				}
			} else if (book == null) {
				return new IllegalArgumentException("book is null");
			} else {
				// A plain book counts as downloaded when download_time is non-null and non-empty.
				if (book.getDownload_time() != null && !"".equals(book.getDownload_time()) && !book.isChangedExpireDate()) {
					openBook(book);
				} else {
					bfd.addDownloadBook(book);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Throwable result) {

			if (result != null) {
				// Only the message reaches errorStop.
				errorStop(result.getMessage());
			}

		}

	}

	// Play type 2 opens audio, 3 opens zip; otherwise the file format decides:
	// 3-7 and 14 epub, 8, 9 and 15 pdf, 10 and 11 audio, 12 zip.
	private class Load extends AsyncTask<Void, Void, Throwable> {

		@Override
		protected Throwable doInBackground(Void... params) {
			try {
				// Starts from the shared players; each branch replaces the one it uses with the
				// instance LoadActivity returns.
				pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
				audioPlayer = BookPlayer.getInstance().getAudioPlayer();
				epubDocument = BookPlayer.getInstance().getEpubDocument();

				if (serial != null) {
					switch (serial.getPlayType()) {
						case 2:
							audioPlayer = LoadActivity.openAudioSerial(audioPlayer, book, serial);
							break;

						case 3:
							LoadActivity.openSerialZip(ViewNextBookActivity.this, book, serial, postHandler);
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(serial.getFile_name())) {
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									epubDocument = LoadActivity.openSerial(ViewNextBookActivity.this, epubDocument, loadContentState, book,
											serial);
									break;

								case 8:
								case 9:
								case 15:
									pdfPlayer = LoadActivity.openSerial(ViewNextBookActivity.this, pdfPlayer, loadContentState, book, serial);
									break;

								case 10:
								case 11:
									audioPlayer = LoadActivity.openAudioSerial(audioPlayer, book, serial);
									break;

								case 12:
									LoadActivity.openSerialZip(ViewNextBookActivity.this, book, serial, postHandler);
									break;

								default:
									// An unknown format is returned as an error, and nothing is
									// opened.
									return new IOException("올바르지 않는 파일 타입 입니다.");
							}
							break;
					}

				} else if (series != null) {
					switch (series.getPlayType()) {
						case 2:
							audioPlayer = LoadActivity.openAudioSeries(audioPlayer, book, series);
							break;

						case 3:
							LoadActivity.openSeriesZip(ViewNextBookActivity.this, series, postHandler);
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(series.getFile_name())) {
								case 8:
								case 9:
								case 15:
									pdfPlayer = LoadActivity.openSeries(ViewNextBookActivity.this, pdfPlayer, loadContentState, series, book);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									epubDocument = LoadActivity.openSeries(ViewNextBookActivity.this, epubDocument, loadContentState, series, book);
									break;

								case 10:
								case 11:
									audioPlayer = LoadActivity.openAudioSeries(audioPlayer, book, series);
									break;

								case 12:
									LoadActivity.openSeriesZip(ViewNextBookActivity.this, series, postHandler);
									break;

								default:
									return new IOException("올바르지 않는 파일 타입 입니다.");
							}
							break;
					}

				} else {
					if (book == null) {
						// Returned, not thrown, so onPostExecute reports it like any other
						// failure.
						return new NullPointerException("Book");
					}
					switch (book.getPlayType()) {
						case 2:
							audioPlayer = LoadActivity.openAudio(audioPlayer, book);
							break;

						case 3:
							LoadActivity.openZip(ViewNextBookActivity.this, book, postHandler);
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(book.getFile_name())) {
								case 8:
								case 9:
								case 15:
									pdfPlayer = LoadActivity.openBook(ViewNextBookActivity.this, pdfPlayer, book);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									epubDocument = LoadActivity.openBook(ViewNextBookActivity.this, epubDocument, book);
									break;

								case 10:
								case 11:
									audioPlayer = LoadActivity.openAudio(audioPlayer, book);
									break;

								case 12:
									LoadActivity.openZip(ViewNextBookActivity.this, book, postHandler);
									break;

								default:
									return new IOException("올바르지 않는 파일 타입 입니다.");
							}
							break;
					}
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

			// Repeats the dispatch used in doInBackground to pick a viewer. Play type 3 and format
			// 12 start no activity here; those zip opens received postHandler instead.
			if (result == null) {
				if (serial != null) {
					switch (serial.getPlayType()) {
						case 2:
							runAudioPlayerActivity();
							break;

						case 3:
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(serial.getFile_name())) {
								case 8:
								case 9:
								case 15:
									// The pdf group is passed as 8.
									runBookViewActivity(8);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									// 5 stands for the whole epub group (3-7 and 14) when picking the
									// viewer.
									runBookViewActivity(5);
									break;

								case 10:
								case 11:
									runAudioPlayerActivity();
									break;

								default:
									break;
							}
							break;
					}
				} else if (series != null) {
					switch (series.getPlayType()) {
						case 2:
							runAudioPlayerActivity();
							break;

						case 3:
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(series.getFile_name())) {
								case 8:
								case 9:
								case 15:
									runBookViewActivity(8);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									runBookViewActivity(5);
									break;

								case 10:
								case 11:
									runAudioPlayerActivity();
									break;

								default:
									break;
							}
							break;
					}
				} else {
					switch (book.getPlayType()) {
						case 2:
							runAudioPlayerActivity();
							break;

						case 3:
							break;

						default:
							switch (FileFormat.getFileFormatByFileName(book.getFile_name())) {
								case 8:
								case 9:
								case 15:
									runBookViewActivity(8);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 14:
									runBookViewActivity(5);
									break;

								case 10:
								case 11:
									runAudioPlayerActivity();
									break;

								default:
									break;
							}
							break;
					}
				}
			} else {
				// On failure, whatever book and audio are open are closed before the error is
				// reported.
				BookPlayer.getInstance().closeOpenedBook();
				BookPlayer.getInstance().closeOpenedAudio();
				// Expiry, DRM, content-loading and SQLite errors pass only their message; any
				// other Throwable goes to errorStop whole.
				if (result instanceof ExpireException) {
					errorStop(result.getMessage());
				} else if (result instanceof DrmException || result instanceof ContentNotLoadingException) {
					errorStop(result.getMessage());
				} else if (result instanceof SQLiteException) {
					errorStop(result.getMessage());
				} else {
					errorStop(result);
				}
			}
		}
	}

	/**
	 * Maps a group code to a viewer class. Callers pass 8 or 5.
	 */
	private void runBookViewActivity(int fileFormat) {
		Intent intent;
		switch (fileFormat) {
			case 8:
			case 9:
			case 15:
				intent = new Intent(ViewNextBookActivity.this, PdfViewerActivityGL.class);
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				intent = new Intent(ViewNextBookActivity.this, Epub30ViewerActivity.class);
				break;

			default:
				intent = null;
		}
		// The viewer gets the same DTOs and loadContentState that this activity received.
		intent.putExtra("book", book);
		intent.putExtra("serial", serial);
		intent.putExtra("series", series);
		intent.putExtra("loadContentState", loadContentState);
		startActivity(intent);
		isFinished = true;
		// Finishing keeps this holding screen off the back stack.
		finish();
	}

	private void runAudioPlayerActivity() {
		// Unlike runBookViewActivity, this intent does not pass loadContentState.
		Intent intent = new Intent(ViewNextBookActivity.this, AudioActivity.class);
		intent.putExtra("book", book);
		intent.putExtra("serial", serial);
		intent.putExtra("series", series);
		startActivity(intent);
		isFinished = true;
		finish();
	}

	private void changeScreenBrightness(float brightness) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Below 0.1 the window brightness is held at 0.1, and a black overlay darkens further. Its
		// alpha is (13 − truncated brightness×100)×16: 0.05 gives 8×16 = 128, 0.09 gives 64, and 0
		// gives 208.
		if (brightness < 0.1f) {
			background.setVisibility(View.VISIBLE);
			background.setBackgroundColor(Color.argb((13 - ((int) (brightness * 100))) * 16, 0, 0, 0));
			params.screenBrightness = 0.1f;
		} else {
			params.screenBrightness = brightness;
			background.setBackgroundColor(4);
		}
		// The edited params take effect only once they are set back on the window.
		window.setAttributes(params);
	}

}
