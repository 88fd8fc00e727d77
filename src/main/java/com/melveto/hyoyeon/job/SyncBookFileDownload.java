/*
 * Downloads a book's file in one of several forms through a BookFileDownloader, then stamps the
 * current time and absolute path on the matching DTO and saves both through the library manager.
 * Serial and series files also record their parent folder on the owning book, and that row is
 * written only when the folder has changed. The B2B path first looks up the book and its lend
 * record, refreshing the lend info on a worker thread if needed, before downloading with the
 * lend's license and contents paths. A null download result means nothing is saved. Exceptions
 * from the downloader pass straight to the caller.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.OrderInformationException;
import com.melveto.hyoyeon.manage.UpdateLendInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.BookFileDownloadCallback;
import com.melveto.util.CallbackIndicator;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class SyncBookFileDownload {
	private BookFileDownloader downloader = null;

	public SyncBookFileDownload() {
		// Both directory arguments get the same preference value, the book file download location.
		this.downloader = new BookFileDownloader(
				BookPlayer.getInstance().getPreference()
						.getBookFileDownloadLocation(), BookPlayer
						.getInstance().getPreference()
						.getBookFileDownloadLocation());
	}

	public void doProcess(DownloadDTO b,
			BookFileDownloadCallback downloadCallback,
			CallbackIndicator indicator) throws IOException,
			DeviceCountException, OrderInformationException,
			InterruptedException {
		File downloadedFile = null;
		// Any service type other than 4 takes the full download with the device key. For type 4,
		// play type 2 selects the pre-listen file and any other play type selects the preview
		// file.
		if (b.getService_type() != 4) {
			downloadedFile = downloader.downloadBookFile(b, BookPlayer.getInstance().getPreference().getDevice_key(),
					downloadCallback, indicator);
		} else if (b.getPlayType() != 2) {
			downloadedFile = downloader.downloadPreviewFile(b.getBook_num(), b.getSplit_num(), b.getPreview_url(),
					indicator);
		} else {
			downloadedFile = downloader.downloadPreListenFile(b.getBook_num(), b.getSplit_num(), b.getPreview_url(),
					indicator);
		}
		if (downloadedFile != null) {
			b.setDownload_time(BookPlayer.dateString(new Date()));
			b.setFile_name(downloadedFile.getAbsolutePath());

			BookPlayer.getInstance().getMyLibraryManager()
					.updateDownloadTimeAndFilePath(b);
		}
	}

	public void doProcess(DownloadDTO b, SerialSplitDTO seDTO,
			BookFileDownloadCallback downloadCallback,
			CallbackIndicator indicator) throws IOException,
			DeviceCountException, OrderInformationException {
		File downloadedFile = downloader.downloadSerialFile(b, seDTO,
				BookPlayer.getInstance().getPreference().getDevice_key(),
				downloadCallback, indicator);

		if (downloadedFile != null) {
			seDTO.setDownload_time(BookPlayer.dateString(new Date()));
			seDTO.setFile_name(downloadedFile.getAbsolutePath());

			// The book row stores the folder holding its serial files, so it is rewritten only
			// when this file landed in a different folder than the one already recorded.
			if (!downloadedFile.getParent().equals(b.getFile_name())) {
				b.setFile_name(downloadedFile.getParent());
				b.setDownload_time(seDTO.getDownload_time());
				BookPlayer.getInstance().getMyLibraryManager()
						.updateDownloadTimeAndFilePath(b);
			}

			BookPlayer.getInstance().getMyLibraryManager()
					.updateSerialDownloadTimeAndFilePath(seDTO);
		}
	}

	public void doProcess(DownloadDTO b, SeriesDTO seriesDTO,
			BookFileDownloadCallback downloadCallback,
			CallbackIndicator indicator) throws IOException,
			DeviceCountException, OrderInformationException {
		File downloadedFile = null;
		int service_type = seriesDTO.getService_type();
		// Only these five service types download. Any other type leaves downloadedFile null, so
		// the method returns without saving anything.
		if (service_type == 1
				|| service_type == 10
				|| service_type == 5
				|| service_type == 6
				|| service_type == 7) {
			downloadedFile = downloader.downloadSeriesFile(seriesDTO,
					BookPlayer.getInstance().getPreference().getDevice_key(),
					downloadCallback, indicator);
		}

		if (downloadedFile != null) {
			seriesDTO.setDownload_time(BookPlayer.dateString(new Date()));
			seriesDTO.setFile_name(downloadedFile.getAbsolutePath());

			if (!downloadedFile.getParent().equals(b.getFile_name())) {
				b.setFile_name(downloadedFile.getParent());
				b.setDownload_time(seriesDTO.getDownload_time());
				BookPlayer.getInstance().getMyLibraryManager()
						.updateDownloadTimeAndFilePath(b);
			}

			BookPlayer.getInstance().getMyLibraryManager()
					.updateSeriesDownloadTimeAndFilePath(seriesDTO);
		}
	}

	public SeriesDTO doB2BProcess(DownloadDTO b, CallbackIndicator indicator)
			throws IOException, DeviceCountException,
			OrderInformationException, InterruptedException {
		File downloadedFile = null;
		MyLibraryManager myLibraryManager = BookPlayer.getInstance()
				.getMyLibraryManager();

		SeriesDTO seriesDTO = null;
		// Only service type 3 is handled. For any other type nothing is downloaded and null is
		// returned.
		if (b.getService_type() == 3) {
			DownloadDTO book = myLibraryManager.findBook(b.getUser_num(),
					b.getBook_num(), b.getSplit_num(), b.getFile_type());
			// A match on user, book, split and file type copies its id into b. Otherwise the
			// lookup falls back to book number alone, and b's id is left unchanged.
			if (book == null) {
				book = myLibraryManager.findBook(b.getBook_num());
			} else {
				b.setId(book.getId());
			}

			if (book != null) {
				LendDTO lend = null;
				// Type 11 books keep their lend under the series package. Other books keep it
				// under the book id.
				if (book.getService_type() == 11) {
					seriesDTO = myLibraryManager.findSeries(b.getBook_num(),
							b.getSplit_num(), b.getFile_type());

					if (seriesDTO != null) {
						lend = myLibraryManager.findLendPackage(
								seriesDTO.getDownload_id(), seriesDTO.getId());
					}
				} else {
					lend = myLibraryManager.findLend(book.getId());
				}

				if (lend != null) {
					if ("".equals(lend.getLicense_path())
							|| lend.getLicense_path() == null
							|| "".equals(lend.getContents_path())
							|| lend.getContents_path() == null) {
						// A lend missing its license or contents path is refreshed only when it
						// has a lend info path and a series was found. The thread is joined so the
						// reload below sees the updated row, and an interrupt while waiting
						// propagates as InterruptedException.
						if (lend.getLendinfo_path() != null) {
							if (seriesDTO != null) {
								Thread t = new Thread(
										new UpdateLendInfo(
												seriesDTO.getDownload_id(),
												seriesDTO.getId()),
										"UpdateLendInfo");
								t.start();
								t.join();
								// 대여정보 업데이트
								lend = myLibraryManager.findLendPackage(
										seriesDTO.getDownload_id(), seriesDTO.getId());
							}
						}
					}
				}

				if (lend != null) {
					downloadedFile = downloader.downloadB2bFile(
							b.getBook_num(), b.getSplit_num(),
							b.isDownloaded(), lend.getLicense_path(),
							lend.getContents_path(), indicator);
				}
			}
		}

		if (downloadedFile != null) {
			if (seriesDTO != null) {
				seriesDTO.setDownload_time(BookPlayer
						.dateString(new Date()));
				// The folder is compared with b's file name, but the row updated is the book
				// fetched by the series' download id. That row is not saved when its user number
				// is "free".
				if (!downloadedFile.getParent().equals(b.getFile_name())) {
					DownloadDTO book = myLibraryManager.getBook(seriesDTO
							.getDownload_id());
					book.setFile_name(downloadedFile.getParent());
					book.setDownload_time(seriesDTO.getDownload_time());

					if (!"free".equals(book.getUser_num())) {
						myLibraryManager.updateDownloadTimeAndFilePath(book);
					}
				}
				seriesDTO
						.setFile_name(downloadedFile.getAbsolutePath());

				BookPlayer.getInstance().getMyLibraryManager()
						.updateSeriesDownloadTimeAndFilePath(seriesDTO);
			} else {
				b.setDownload_time(BookPlayer.dateString(new Date()));
				b.setFile_name(downloadedFile.getAbsolutePath());

				BookPlayer.getInstance().getMyLibraryManager()
						.updateDownloadTimeAndFilePath(b);
			}
		}

		// The series is returned whenever one was found for a type 11 book, even if no file was
		// downloaded. Otherwise null is returned.
		return seriesDTO;
	}
}
