/*
 * Sends a GET to the version-check page with the stored version and, when asked, a must flag, and
 * returns the response body. Parameters are joined with '&', so the page constant must already
 * hold a query.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.AppEnvironment;

import java.io.IOException;

public class VersionCheck extends UrlGet {
	private int version = 0;

	public VersionCheck(int version) {
		this.version = version;
	}

	public String checkVersion(boolean mustAlert) throws IOException {
		String page = AppEnvironment.VERSION_CHECK_PAGE + "&version=" + version;
		if (mustAlert) {
			page += "&must=must";
		}

		String ret = get(page);
		return ret;
	}
}
