/*
 * Asks the server whether a new notice should be shown for one member and returns the
 * new_notice_display_yn value from the JSON reply as a string.
 */
package com.melveto.hyoyeon.manage;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.UrlGet;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAlamInfo extends UrlGet {
	private String memberNum;
	
	public UserAlamInfo(String memberNum) {
		this.memberNum = memberNum;
	}
	
	/**
	 * An empty reply, or one without new_notice_display_yn, yields "false"; malformed JSON throws
	 * JSONException to the caller.
	 */
	private String readAlamInfo() throws IOException, JSONException {
		String jsonString = get("https://www.shop.example/xml/alarm_new_check.asp?member_num="
				+ memberNum);
		if (!jsonString.isEmpty()) {
			JSONObject jobj = new JSONObject(jsonString);
			if (jobj.has("new_notice_display_yn")) {
				return jobj.getString("new_notice_display_yn");
			}
			return "false";
		}
		return "false";
	}
	public String getCheck() throws IOException, JSONException {
		// When offline it returns "false" without making a request.
		if(BookPlayer.getInstance().isConnectedNetwork()) {			
			return readAlamInfo();
		}else {
			return "false";
		}
	}
}
