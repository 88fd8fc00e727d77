/*
 * Edits query strings. appendParameter replaces an existing key's value or appends key=value after
 * '?' or '&', inserting value unencoded, and appendMemberNum applies it with the stored member
 * number. memberNumBrace wraps 36-character values in braces; memberNumUtf8 then also URL-encodes
 * them.
 */
package com.melveto.bookplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MelvetoURLUtil {

	public static String appendMemberNum(String oriUrl) {
		return appendParameter(oriUrl, "member_num", BookPlayer.getInstance().getPreference().getMemberNum());
	}
	
	public static String appendParameter(String oriUrl, String key, String value) {
		
		int searchFrom = 0;
		int foundIdx;

		// key= 가 파라미터 시작 위치(맨 앞, '&' 또는 '?' 뒤)에 있는 곳을 찾는다
		do {
			foundIdx = oriUrl.indexOf( key + "=", searchFrom );
			char preCharacter = '\0';
			if (foundIdx > 0) {
				preCharacter = oriUrl.charAt(foundIdx-1);
			}
			
			// A match preceded by another character is skipped by searching again from the next
			// index. For "a.asp?xkey=1&key=2" with key "key", the hit at 7 (after 'x') is skipped
			// and the hit at 13 (after '&') ends the loop.
			if (preCharacter != '&' && preCharacter != '?' && foundIdx > 0) {
				searchFrom = foundIdx + 1;
			} else {
				searchFrom = 0;
			}
		} while (foundIdx != -1 && searchFrom != 0);
		
		String newUrl = oriUrl;
		boolean hasQuery = true;
		if (oriUrl.contains("?")) {
			hasQuery = true;
		} else {
			hasQuery = false;
		}
		
		// Replaces the old value up to the next '&' or the end, e.g. "p?key=1&b=2" with value 9
		// becomes "p?key=9&b=2".
		if (foundIdx != -1) {
			if (hasQuery) {
				int indexBeforeChangingStart = foundIdx+key.length()+1;
				int indexChangingEnd = newUrl.indexOf("&", indexBeforeChangingStart);
				if (indexChangingEnd != -1) {
					newUrl = newUrl.substring(0,indexBeforeChangingStart)+value+newUrl.substring(indexChangingEnd);
				} else {
					newUrl = newUrl.substring(0,indexBeforeChangingStart)+value;
				}
			} else {
				newUrl = newUrl + "?" + key + "=" + value;	
			}
		} else {
			if (hasQuery) {
				newUrl = newUrl + "&" + key + "=" + value;
			} else {
				newUrl = newUrl + "?" + key + "=" + value;	
			}

		}
		return newUrl;
	}
	
	/**
	 * member_num must be non-null, since length() is called first. The braces become "%7B" and
	 * "%7D" after encoding, and an encoding failure returns "".
	 */
	public static String memberNumUtf8(String member_num) { 
		String retValue = "";
		
		if ( member_num.length() == 36 ) {
			member_num = "{"+member_num+"}";
		}
		try {
			retValue = URLEncoder.encode(member_num, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retValue;
	}

	public static String memberNumBrace(String member_num) {
		if ( member_num.length() == 36 ) {
			member_num = "{"+member_num+"}";
		}
		return member_num;
	}
}
