/*
 * Fetches one cover JPEG per content number into a fixed folder, picking a 150, 200 or 270 size
 * path from the screen density. It skips writing when a file whose length equals the server's
 * content length is already there. Serial covers use the number directly; book covers add a
 * four-character prefix folder and need a number of at least nine characters.
 */
package com.melveto.hyoyeon.job;

import com.melveto.util.CallbackIndicator;
import com.melveto.util.Downloader;

import java.io.File;
import java.io.IOException;

public class BookImgDownloader {
	private String bookImgFolder;
	private Throwable throwable;
	
	public BookImgDownloader(String bookImgFolder){
		this.bookImgFolder = bookImgFolder;
	}
	
	public void downloadSerialImg(String contentNum, float density, CallbackIndicator callback) throws IOException {
        String url;
        // Example: density 2.5 fails the first test and passes the second, so the 200 path is
        // used; anything above 3.0 gets 270.
        if (density <= 2.0F) {
            url = "https://serialcovers.shop.example/150/";
        } else if (density <= 3.0F) {
            url = "https://serialcovers.shop.example/200/";
        } else {
            url = "https://serialcovers.shop.example/270/";
        }
        url = url + contentNum + ".jpg";

        Downloader downloader = null;
        // Book and serial covers are both saved as contentNum.jpg in the same folder.
        File outfile = new File(bookImgFolder, contentNum + ".jpg");
        try {
            downloader = new Downloader(url, outfile, callback);
            // connect comes before the size check, which reads the content length through
            // getContentLength.
            downloader.connect();
            // skip the download when the same-sized file is already present
            if (!(outfile.exists() && outfile.length() == downloader.getContentLength())) {
                downloader.download();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            // disconnect runs on success and failure alike; downloader is still null only if its
            // constructor threw.
            if (downloader != null) {
                downloader.disconnect();
            }
        }
    }
	
	public void downloadBookImg(String contentNum, float density, CallbackIndicator callback) throws IOException{
		// A null number or one shorter than nine characters is refused before any connection is
		// made.
		if(contentNum == null || contentNum.length() < 9){
			throw new IOException("잘못된 북넘 번호 입니다.");
		}
        String url;
        if (density <= 2.0F) {
			url = "https://covers.shop.example/150/";
		} else if (density <= 3.0F) {
			url = "https://covers.shop.example/200/";
		} else {
			url = "https://covers.shop.example/270/";
		}
		// Example: number ABCDEFGHI gives the path segment ABCD/ABCDEFGHI.jpg after the size
		// folder.
		url = url + contentNum.substring(0, 4)
				+ "/" + contentNum + ".jpg";
		
		Downloader downloader = null;
		File outfile = new File(bookImgFolder, contentNum + ".jpg");
		try {
			downloader = new Downloader(url, outfile, callback);
			downloader.connect();
			// skip the download when the same-sized file is already present
			if (!(outfile.exists() && outfile.length() == downloader.getContentLength())) {
				downloader.download();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		} finally {
			if (downloader != null) {
				downloader.disconnect();
			}
		}
	}

    public Throwable getError() {
        return throwable;
    }
}
