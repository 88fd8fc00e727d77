/*
 * Builds, from a book number, split number and file type, the web address of a stored book file,
 * and compares that file's Last-Modified header with a local download time to tell whether the
 * server copy is newer. The constructor fixes the address once. isUpdated answers false when there
 * is no address, no header or no usable time.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.FileFormat;

import java.io.IOException;

public class CheckBookFileUpdated extends UrlGet {
	private String book_num;
	private String split_num;
	private String file_type;
	private String page;

	/**
	 * web에 저장된 파일의 최근 수정날짜 확인용 주소 생성
	 * 
	 */
	public CheckBookFileUpdated(String book_num, String split_num,
			String file_type) {
		this.book_num = book_num;
		this.split_num = split_num;
		this.file_type = file_type;

		if (book_num != null) {
			// Numbers starting with se or sf use one host with the number as folder: book se12
			// with split 3 gives se12/se123 plus the extension.
			if (book_num.startsWith("se") || book_num.startsWith("sf")) {
				page = "https://serial.ebookshop.example/" + book_num + "/"
						+ book_num + split_num
						+ FileFormat.makeExtention(file_type);
			} else {
				// Other numbers pick a host by format code. A code not listed leaves page null, so
				// isUpdated returns false without a request.
				switch (FileFormat.getFileFormat(file_type)) {
				case 3:
					page = "https://epb.ebookshop.example/";
					break;
				case 7:
					page = "https://kpc.ebookshop.example/";
					break;
				case 15:
					page = "https://mkpc.ebookshop.example/";
					break;
				case 5:
					page = "https://bcb.ebookshop.example/";
					break;
				case 10:
					page = "https://aud.ebookshop.example/";
					break;
				case 12:
					page = "https://bzip.ebookshop.example/";
					break;
				case 8:
					page = "https://bpdf.ebookshop.example/";
					break;
				}

				if (page != null) {
					// The first four characters become one folder and the rest another, so
					// book_num needs at least four characters or substring throws.
					page += book_num.substring(0, 4) + "/"
							+ book_num.substring(4) + "/" + book_num
							+ split_num + FileFormat.makeExtention(file_type);
				}
			}
		}
	}

	public boolean isUpdated(String download_time) throws IOException {
		if (download_time == null || "".equals(download_time)) {
			return false;
		}

		if (page != null) {
			String response = readResponse(page, "last-modified");
			if (response == null) {
				return false;
			}

			// Removes the zone suffix so the text fits GMT_DF. A parse failure is printed and
			// falls through to false.
			String updated = response.replace(" GMT", "");

			try {
				return BookPlayer.GMT_DF.parse(updated).after(BookPlayer.dateFormat.parse(download_time));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return false;
		}
		
		return false;
	}
}
