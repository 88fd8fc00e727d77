/*
 * Checks on a background task whether a book file on the server is newer than the downloaded copy,
 * and reports true or false to a callback on the main thread.
 */
package com.melveto.ui;

import android.os.AsyncTask;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.CheckBookFileUpdated;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

public class BookFileUpdateCheckHelper {

	public static void check(final ResultCallback resultCallback, final DownloadDTO book, final SeriesDTO series, final SerialSplitDTO serial) {
		new AsyncTask<Void, Void, Boolean>() {

			protected Boolean doInBackground(Void... unused) {
				try {
					// With no network, no book, or any exception during the check, the result is
					// false.
					if(BookPlayer.getInstance().isConnectedNetwork()) {
						if(book != null) {
							// The serial takes precedence, paired with the book's number and the
							// serial's split, then the series, and finally the book itself.
							if (serial != null)
								return new CheckBookFileUpdated(book.getBook_num(), serial.getSplit_num(), serial.getFile_type()).isUpdated(serial.getDownload_time());
							else if (series != null)
								return new CheckBookFileUpdated(series.getBook_num(), series.getSplit_num(), series.getFile_type()).isUpdated(series.getDownload_time());
							else
								return new CheckBookFileUpdated(book.getBook_num(), book.getSplit_num(), book.getFile_type()).isUpdated(book.getDownload_time());
						}
					}
				} catch (Exception e) {}

				return false;
			}

			// Runs on the main thread after doInBackground, so the callback can update views
			// directly.
			protected void onPostExecute(Boolean isUpdated) {
				if(resultCallback != null)
					resultCallback.onCheckResult(isUpdated);
			}
		}.execute();
	}

	public interface ResultCallback {
		public void onCheckResult(boolean isBookFileUpdated);
	}
}
