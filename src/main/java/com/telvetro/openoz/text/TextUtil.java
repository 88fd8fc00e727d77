package com.telvetro.openoz.text;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	
	/**
	 * Bit flags; findInputClass ORs together one flag for each class found in the text.
	 */
	public static final int HANGUL	= 0x00000001;
	public static final int ENGLISH	= 0x00000002;
	public static final int DIGIT	= 0x00000004;
	public static final int SPECIAL	= 0x00000008;
	 	
	private static final String email = "[^@]+@[a-z0-9-]+\\.[a-z]{2,}+((\\.[a-z]{2,}+){1,5})?";
	/**
	 * Digit groups joined by single hyphens: "010-1234-5678" matches, while "", "-12" and "12--3"
	 * do not.
	 */
	private static final String phone = "[0-9]+(-[0-9]+)*?";
	
	// 미리 컴파일해 둔 패턴을 재사용한다.
	private static final Pattern digitPattern = Pattern.compile("\\d+",Pattern.CASE_INSENSITIVE);
	private static final Pattern wordPattern = Pattern.compile("[a-z]+",Pattern.CASE_INSENSITIVE);
	/**
	 * \p{Punct} covers ASCII punctuation only, so full-width or other Unicode symbols set no
	 * SPECIAL flag.
	 */
	private static final Pattern specialPattern = Pattern.compile("[\\p{Punct}]+",Pattern.CASE_INSENSITIVE);
	
	/**
	 * 입력된 문자에 따라 결과값 반환
	 * @param inputText
	 * @return
	 */
	public static int findInputClass(String inputText) {
		int result = 0x0;
		
		if(inputText == null) {
			return result;
		}
		
		if(inputText != null) {
			//for hangul
			char[] cs = inputText.toCharArray();
			for(int ix = 0; ix < cs.length; ix++) {
				// AC00 to D7A3 is the precomposed Hangul syllable block, so standalone jamo such
				// as ㄱ are not counted as HANGUL.
				if(cs[ix] >= 0xac00 && cs[ix] <= 0xd7a3) {
					result = HANGUL;
					break;
				} 	
			}
		}
		
		//for digit
		Matcher matchers = digitPattern.matcher(inputText);
		if(matchers.find()) {
			result |= DIGIT;
		}
		
		matchers.reset(); //attention! reset
		
		//for word(alphabet)
		matchers = wordPattern.matcher(inputText);
		if(matchers.find()) {
			result |= ENGLISH;
		}
		
		matchers.reset();
		
		//for special char
		matchers = specialPattern.matcher(inputText);
		if(matchers.find()) {
			result |= SPECIAL;
		}
		
		return result;
	}
	
	/**
	 * 한글로만 되어있는지 검사.
	 * @param inputText
	 * @return true : 한글로만 되어 있는 경우, false : 그 외의 경우
	 */
	public static boolean isOnlyHangul(String inputText) {
		// Characters that belong to no class, such as spaces, set no flag, so "가 나" counts as
		// Hangul only.
		return findInputClass(inputText) == HANGUL;
	}
	
	/**
	 * 영문으로만 되어있는지 검사.
	 * @param inputText
	 * @return true : 영문으로만 되어 있는 경우, false : 그 외의 경우
	 */
	public static boolean isOnlyEnglish(String inputText) {
		return findInputClass(inputText) == ENGLISH;
	}
	
	/**
	 * 숫자로만 되어있는지 검사.
	 * @param inputText
	 * @return true : 숫자로만 되어 있는 경우, false : 그 외의 경우
	 */
	public static boolean isOnlyDigit(String inputText) {
		return findInputClass(inputText) == DIGIT;
	}
	
	/**
	 * 특수문자로만 되어있는지 검사.
	 * @param inputText
	 * @return true : 특수문자로만 되어 있는 경우, false : 그 외의 경우
	 */
	public static boolean isOnlySpecialChar(String inputText) {
		return findInputClass(inputText) == SPECIAL;
	}
	
	/**
	 * 한글을 포함하고 있는지 검사.
	 * @param inputText
	 * @return true : 한글을 포함하고 있는 경우, false : 그 외의 경우
	 */
	public static boolean isHaveHangul(String inputText) {
		int result = findInputClass(inputText);
		
		return (result & HANGUL) == HANGUL;
	}
	
	/**
	 * 영문자를 포함하고 있는지 검사.
	 * @param inputText
	 * @return true : 영문자를 포함하고 있는 경우, false : 그 외의 경우
	 */
	public static boolean isHaveEnglish(String inputText) {
		int result = findInputClass(inputText);
		
		return (result & ENGLISH) == ENGLISH;
	}
	
	/**
	 * 숫자를 포함하고 있는지 검사.
	 * @param inputText
	 * @return true : 숫자를 포함하고 있는 경우, false : 그 외의 경우
	 */
	public static boolean isHaveDigit(String inputText) {
		int result = findInputClass(inputText);
		
		return (result & DIGIT) == DIGIT;
	}
	
	/**
	 * 특수문자를 포함하고 있는지 검사.
	 * @param inputText
	 * @return true : 특수문자를 포함하고 있는 경우, false : 그 외의 경우
	 */
	public static boolean isHaveSpecialChar(String inputText) {
		int result = findInputClass(inputText);
		
		return (result & SPECIAL) == SPECIAL;
	}
	
	/**
	 * 전화번호 형식으로 구성된 패턴인지 검사.
	 * @param number
	 * @return boolean
	 */
	public static boolean isPhoneNumber(String number) {
		return Pattern.matches(phone, number);
	}
	
	/**
	 * 전자메일 주소 형식으로 구성된 패턴인지 검사.
	 * @param address
	 * @return boolean
	 */
	public static boolean isEmail(String address) {
		return Pattern.matches(email, address);
	}

	public static boolean isAcceptableLength(String inputText, int fixLength) {
		
		// A negative limit is always rejected; null text counts as within any limit of 0 or more.
		if(fixLength < 0) {
			return false;
		}
		
		if(inputText != null) {
			return inputText.length() <= fixLength;
		} else {
			return true; //길이를 초과하는 것은 아니기 때문에..
		}
	}
	
	/**
	 * 문자열의 길이를 변환한다.
	 * @param szText 
	 * @param nLength 
	 * @return 
	 */
	public static String strCut(String szText, int nLength) {
		String tmp = null;
		try {
			//바이트 배열로 변화
			byte[] bts = szText.getBytes("UTF-8");
			//표시 길이 (한글 2, 그 외 1)
			int nSize = 0, nCount = 0;
			//바이트 배열을 loop
			while (nCount < bts.length) {
				//Byte 값이 0x80 이상이면 한글 등 멀티바이트 문자의 첫 바이트이다.
				if ((bts[nCount] & 0x80) != 0) {
					//멀티바이트 문자는 길이 2, 첫 바이트에 따라 2~4Byte로 계산한다.
					nSize += 2;
					// 만일 길이를 넘으면 여기서 끝.
					if (nSize > nLength)
						break;
					// A lead byte with the high bit set starts a 2- to 4-byte character
					// of width 2. Example: "가나abc" with nLength 5 gives "가나a".
					int lead = bts[nCount] & 0xff;
					nCount += lead >= 0xf0 ? 4 : (lead >= 0xe0 ? 3 : 2);
				} else {
					nSize++;
					if (nSize > nLength)
						break;
					nCount++;
				}
			}
			// Math.min keeps the end inside the array if the last multi-byte step goes past it;
			// nLength 0 gives "".
			tmp = new String(bts, 0, Math.min(nCount, bts.length), "UTF-8"); //자릿수만큼 짜름
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			tmp = szText;
		}
		return tmp;
	}
	
	/**
	 * 토큰을 기준으로 특정 스트링 replace
	 * @param src           : source string to replace.
	 * @param token         : token string
	 * @param replaceStr    : replace string
	 *
	 * @return String
	 */
	public static String tokenReplace(String src, String token, String replaceStr) {
		if (src == null || token == null || replaceStr == null) {
			return null;
		}

		// Every character of token is a separate delimiter and empty tokens are dropped: ("a,,b",
		// ",", "-") gives "a-b", and leading or trailing delimiters vanish.
		StringTokenizer tokenizer = new StringTokenizer(src, token);
		String res = "";

		while (tokenizer.hasMoreTokens()) {
			res += tokenizer.nextToken() + replaceStr;
		}

		// Removes the replaceStr added after the last token; text made only of delimiters gives
		// "".
		return res.length() > 0 ? res.substring(0, res.length() - replaceStr.length()) : res;
	}
	
	/**
	 * duplicateString이 연속으로 중복된 패턴을 하나로 만든다.
	 * @param src				    : source string to replace.
	 * @param duplicateString		: 중복을 제거할 문자열(정규식).
	 * @return String
	 */
	public static String distinctDuplicateString(String src, String duplicateString) {
		
		if (src == null || duplicateString == null) {
			return null; 
		}
		
		// duplicateString is a regex and "+" binds only to its last element: "ab" turns "abbb"
		// into "ab" but leaves "abab". In the replacement, $ and \ are special.
		return src.replaceAll(duplicateString + "+", duplicateString);
	}
	
	/**
	 * Posix 형식으로 없앨 수 있는 특수문자열을 지정된 문자로 변환.
	 * @param src				    : source string.
	 * @param replaceString			: replace 문자열.
	 * @return String
	 */
	public static String replaceSpecialChar(String src, String replaceString) {
		if (src == null || replaceString == null) {
			return null;
		}
		
		// replaceAll treats $ and \ in replaceString as group references and escapes.
		return specialPattern.matcher(src).replaceAll(replaceString);
	}
	
	/**
	 * Posix 형식으로 특수문자열을 제거.
	 * @param src				    : source string.
	 * @return String
	 */
	public static String removeSpecialChar(String src) {
		return replaceSpecialChar(src, "");
	}
	
	/**
	 * 제어 문자인 ascii 코드 값 0-31 (탭, 줄바꿈 제외), 127 의 문자 제거
	 * @param src				    : source string.
	 * @return String
	 */
	public static String removeAsciiControlChar(String src) {
		if (src == null ) {
			return null;
		}

		// Tab, LF and CR (0x09, 0x0A, 0x0D) are kept.
		return src.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");		
	}
	
	/**
	 * null 문자를 empty 문자("")로 replace 시켜 준다
	 * @param src				: source string.
	 * @return String
	 */
	public static String removeNull(String src) {
		return removeNull(src, "");
	}
	
	/**
	 * null 문자를 지정 문자로 replace 시켜 준다.
	 * @param src				: source string.
	 * @return String
	 */
	public static String removeNull(String src, String replaceString) {
		// Only null is replaced; "" is returned unchanged.
		return src == null ? replaceString : src;
	}



}
