/*
 * Fetches the raw series file list for a series number on a new thread and blocks until it ends,
 * returning the text or rethrowing that thread's IOException.
 */
package com.melveto.hyoyeon.job;

import java.io.IOException;

/**
 * series_num으로 책정보 찾기
 * 
 */
public class FindSeriesInfo extends UrlGet implements Runnable {
	private String series_num;
	/**
	 * These fields carry input and output between find and run, and join makes run's writes
	 * visible to find. ie is cleared on each call so an earlier failure is not rethrown.
	 */
	private IOException ie;
	private String ret;

	public String find(String series_num) throws IOException {
		this.series_num = series_num;
		this.ie = null;
		Thread t = new Thread(this);
		t.start();

		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}

		if (ie != null) {
			throw ie;
		} else {
			return ret;
		}
	}

	@Override
	public void run() {
		try {
			ret = query();
		} catch (IOException e) {
			ie = e;
			ret = null;
		}
	}

	private String query() throws IOException {
		String url = "https://www.ebookshop.example/xml/app_series_file_list.asp?series_num="
				+ series_num + "&app=android";

		String response = get(url);

		return response;
	}
}
