/*
 * Copies three font files, stored in the app assets under .png names, into the app's private files
 * directory as .ttf files. Each one is copied when it is missing or when its stored length differs
 * from what the asset stream reports as available. Otherwise it is left alone.
 */
package com.melveto.hyoyeon.job;

import android.content.Context;

import com.melveto.bookplayer.BookPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 초기화시 폰트 파일 추출
 * 
 */
public class InitExtractFont {
	private String name = "InitExtractFont";

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || name.equals(obj);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public void doProcess() throws Exception {
		extractFontFile("NanumGothic.png", "NanumGothic.ttf");
		extractFontFile("NanumMyeongjo.png", "NanumMyeongjo.ttf");
		extractFontFile("KoPubDotumMedium.png", "KoPubDotumMedium.ttf");
	}

	private void extractFontFile(String assets_file, String internal_file)
			throws Exception {
		Context bookplayer = BookPlayer.getInstance();
		File filesdir = bookplayer.getFilesDir();
		File file = new File(filesdir, internal_file);

		InputStream is = null;
		FileOutputStream os = null;

		if (file.exists()) {
			is = bookplayer.getAssets().open(assets_file);
			// A length mismatch is taken as a stale copy. Equal lengths skip copying, and the
			// asset stream is only closed.
			if (file.length() != is.available()) { // re-copy
				os = bookplayer.openFileOutput(internal_file, 0);
			}
		} else {
			is = bookplayer.getAssets().open(assets_file);
			// Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
			os = bookplayer.openFileOutput(internal_file, 0);
		}

		try {
			if (is != null && os != null) {
				int len = 0;
				byte[] data = new byte[1024];
				while ((len = is.read(data, 0, 1024)) != -1) {
					os.write(data, 0, len);
				}
				os.flush();
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} finally {
				if (os != null) {
					os.close();
				}
			}
		}
	}
}
