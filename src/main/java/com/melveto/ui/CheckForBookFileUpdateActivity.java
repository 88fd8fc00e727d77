/*
 * Re-downloads the file for the book, serial split or series passed in the launching intent, then
 * checks whether that item has expired and either opens it in LoadActivity or asks the user to
 * delete it. onCreate reads the extras and queues the download on BookFileDownload, and the base
 * class calls notifyStop when the job ends, with any failures collected in exceptionList.
 * notifyStop then either reports those failures or calls startNextBook, which routes to
 * openSerial, openSeries or openBook in that priority order. The expiryPromptPosted flag tells
 * notifyStop whether a posted dialog has taken over finishing the activity.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.BookFileDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.widget.SafeAlertDialog;

import java.util.Date;

/**
 * 도서 파일을 다시 다운로드하여 갱신한 뒤, 만료 여부를 확인하고 도서를 연다.
 */
public class CheckForBookFileUpdateActivity extends AbstractProgressReceiveActivity {
	/**
	 * Download job bound to this activity; created in onCreate and shut down by the cancel button.
	 */
	private BookFileDownload bfd;
	/**
	 * The three items come from the intent; a non-null serial wins over series, and series wins
	 * over the plain book, both when downloading and when opening.
	 */
	private DownloadDTO book;
	private SerialSplitDTO serial;
	private SeriesDTO series;
	/**
	 * Set by the open methods just before posting an expiry dialog, and reset before each
	 * startNextBook call, so notifyStop finishes at once only when no dialog is pending.
	 */
	private boolean expiryPromptPosted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bfd = new BookFileDownload(this);

		downloadLayout.setVisibility(View.INVISIBLE);
		progressMessage.setVisibility(View.INVISIBLE);

		// Without an intent all three fields stay null, so startDownloadLayout stops with an error
		// because book is null.
		if(getIntent() != null) {
			Intent intent = getIntent();
			book = intent.getParcelableExtra("book");
			serial = intent.getParcelableExtra("serial");
			series = intent.getParcelableExtra("series");
		}
		
		startDownloadLayout();
	}

	/**
	 * Builds a LoadActivity intent from the current fields, adding serial and series only when
	 * present; unlike the open methods it does not finish this activity.
	 */
	private void startOpenActivity() {
		final Intent intent = new Intent(this, LoadActivity.class);
		intent.putExtra("book", book);
		if(serial != null) {
			intent.putExtra("serial", serial);
		}
		if(series != null) {
			intent.putExtra("series", series);
		}

		startActivity(intent);
	}

	private void startDownloadLayout() {
		// Open TTS, audio and book are closed in the player before their files are downloaded
		// again.
		BookPlayer.getInstance().closeOpenedTTS();
		BookPlayer.getInstance().closeOpenedAudio();
		BookPlayer.getInstance().closeOpenedBook();

		progressMessage.setVisibility(View.VISIBLE);
		downloadLayout.setVisibility(View.VISIBLE);

		progressMessage.setText(getString(R.string.download_bookfile_progress));

		// Drops errors from an earlier run so notifyStop reports only this download's failures.
		exceptionList.clear();

		// Book is required in every case; a serial or series is queued instead of the book when
		// present.
		if(book == null) {
			errorStop("올바르지 않은 접근 입니다.", "book is null");
		} else if(serial != null) {
			serial.setDownload_time("");
			bfd.addDownloadSerial(serial);
		} else if(series != null) {
			series.setDownload_time("");
			bfd.addDownloadSeries(series);
		} else {
			if(book != null) {
				book.setDownload_time("");
				bfd.addDownloadBook(book);
			} else {
				errorStop("올바르지 않은 접근 입니다.", "serial is null or series is null");
			}
		}
	}

	@Override
	public void notifyStop() {
		super.notifyStop();

		if(!exceptionList.isEmpty()) {
			Throwable throwable = exceptionList.get(0);
			// A device-count failure is shown on its own; other failures are joined one message
			// per line, so exceptions "A" and "B" give "A\nB".
			if(throwable instanceof DeviceCountException) {
				showDownloadErrorMessage(throwable.getMessage());
			} else {
				String errorMessage = throwable.getMessage();
				for(int i=1; i<exceptionList.size(); i++) {
					errorMessage += "\n" + exceptionList.get(i).getMessage();
				}

				showDownloadErrorMessage(errorMessage);
			}
			
			// Clearing keeps the same errors from being shown again on a later stop.
			exceptionList.clear();
		} else {
			expiryPromptPosted = false;
			startNextBook();
			// An expired-item prompt finishes the activity itself once answered.
			if(!expiryPromptPosted) {
				finish();
			}
		}
	}
	
	/**
	 * Compares the lend record's expire time with now; a missing record or an unparsable time
	 * throws inside the try and counts as not expired, as does any time at or after now.
	 */
	private boolean isExpired(long book_num) {
		LendDTO lend = BookPlayer.getInstance().getMyLibraryManager().findLend(book_num);
		Date expireDate = null;
		try {
			expireDate = BookPlayer.parseDate(lend.getExpire_time());
		} catch (Exception e) {
		}
		return (expireDate != null && expireDate.compareTo(new Date()) < 0);
	}
	
	/**
	 * Service type 3 is checked against the lend record, types 6, 7 and 10 use the item's own
	 * isExpire flag, and anything else opens LoadActivity with only the book extra.
	 */
	private void openBook(final DownloadDTO book) {
		if(book.getService_type() == 3 
				&& isExpired(book.getId())) {
			expiryPromptPosted = true;
			// The dialog cannot be dismissed without a button; confirming deletes the book, and
			// both buttons finish the activity.
			postHandler.post(() -> new SafeAlertDialog(CheckForBookFileUpdateActivity.this).setTitle("<" + book.getTitle() + ">")
					.setMessage(getString(R.string.lending_expired_book))
					.setCancelable(false)
					.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
						BookPlayer.getInstance().deleteBook(book);
						finish();
					})
					.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> finish()).show());
		} else if ((book.getService_type() == 6 
				|| book.getService_type() == 7
				|| book.getService_type() == 10)
				&& book.isExpire()) {
			expiryPromptPosted = true;
			postHandler.post(() -> new SafeAlertDialog(CheckForBookFileUpdateActivity.this).setTitle("<" + book.getTitle() + ">")
					.setMessage(getString(R.string.expired_book))
					.setCancelable(false)
					.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
						BookPlayer.getInstance().deleteBook(book);
						finish();
					})
					.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> finish()).show());
		} else {
			Intent intent = new Intent(CheckForBookFileUpdateActivity.this, LoadActivity.class);
			intent.putExtra("book", book);
			startActivity(intent);

			finish();
		}
	}
	
	/**
	 * Only types 6, 7 and 10 with isExpire prompt; confirming deletes this serial split, not the
	 * whole book.
	 */
	private void openSerial(final DownloadDTO book, final SerialSplitDTO serial) {
		if ((serial.getService_type() == 6
				|| serial.getService_type() == 7
				|| serial.getService_type() == 10)
				&& serial.isExpire()) {
			expiryPromptPosted = true;
			postHandler.post(() -> new SafeAlertDialog(CheckForBookFileUpdateActivity.this).setTitle("<" + serial.getName() + ">")
					.setMessage(getString(R.string.expired_book))
					.setCancelable(false)
					.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
						BookPlayer.getInstance().deleteSerial(serial);
						finish();
					})
					.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> finish()).show());
		} else {
			Intent intent = new Intent(CheckForBookFileUpdateActivity.this, LoadActivity.class);
			intent.putExtra("book", book);
			intent.putExtra("serial", serial);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * The dialog title is the split name when non-empty, else the series title; the series' own
	 * expiry is checked first, then the book's lend record for types 3 and 11, and either prompt
	 * deletes the whole series on confirm.
	 */
	private void openSeries(final DownloadDTO book, final SeriesDTO series) {
		String split_name = "";
		if(series.getSplit_name() != null && !"".equals(series.getSplit_name())) {
			split_name = series.getSplit_name();
		} else {
			split_name = series.getTitle();
		}

		final String finalSplit_name = split_name;
		if ((series.getService_type() == 6
				|| series.getService_type() == 7
				|| series.getService_type() == 10)
				&& series.isExpire()) {
			expiryPromptPosted = true;
			postHandler.post(() -> new SafeAlertDialog(CheckForBookFileUpdateActivity.this).setTitle("<" + finalSplit_name + ">")
					.setMessage(getString(R.string.expired_book))
					.setCancelable(false)
					.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
						BookPlayer.getInstance().deleteSeries(series);
						finish();
					})
					.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> finish()).show());
		} else if((book.getService_type() == 3 || book.getService_type() == 11)
				&& isExpired(book.getId())) {

			expiryPromptPosted = true;
			postHandler.post(() -> new SafeAlertDialog(CheckForBookFileUpdateActivity.this).setTitle("<" + finalSplit_name + ">")
					.setMessage(getString(R.string.lending_expired_book))
					.setCancelable(false)
					.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
						BookPlayer.getInstance().deleteSeries(series);
						finish();
					})
					.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> finish()).show());
		} else {
			Intent intent = new Intent(CheckForBookFileUpdateActivity.this, LoadActivity.class);
			intent.putExtra("book", book);
			intent.putExtra("series", series);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * Cancel only shuts down the download job; the activity is not finished here.
	 */
	@Override
	protected void onClickedCancelBtn() {
		bfd.shutdown();
	}

	/**
	 * Re-reads the item from the library and opens it only when the library marks it downloaded;
	 * the object opened is the one from the intent, not the library copy, and if nothing opens,
	 * notifyStop finishes since no prompt was posted.
	 */
	public void startNextBook() {
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();

		if(serial != null) {
			SerialSplitDTO serialFromLibrary = manager.getSerial(this.serial.getId());
			if(serialFromLibrary != null && serialFromLibrary.isDownloaded()) {
				openSerial(this.book, this.serial);
			}
		} else if(series != null) {
			SeriesDTO seriesFromLibrary = manager.getSeries(this.series.getId());
			if(seriesFromLibrary != null && seriesFromLibrary.isDownloaded()) {
				openSeries(this.book, this.series);
			}
		} else {
			if (book != null) {
				DownloadDTO bookFromLibrary = manager.getBook(this.book.getId());
				if (bookFromLibrary != null && bookFromLibrary.isDownloaded()) {
					openBook(this.book);
				}
			}
		}
	}
}
