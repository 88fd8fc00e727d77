/*
 * Turns an incoming Uri into an action code and pulls named values out of its query string for the
 * caller to read back. A caller builds it with the Uri, calls parse(), switches on the returned
 * DO_ code, then reads the matching getter. parse() is also what sets query, so findB2b() and the
 * getters give nothing useful before it runs. Dispatch is by host first and, for the melveto host
 * only, by exact path. Each finder takes the text after the first "key=" up to the next "&" or the
 * end, and URL-decodes it as UTF-8 into its own field.
 */
package com.melveto.hyoyeon.job;

import android.net.Uri;

import com.melveto.bookplayer.BookPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class IntentFilter {
	/**
	 * Only isOurService() checks the scheme; parse() looks at host and path alone.
	 */
	public static final String APP_INTENT_SCHEME = "bookcubedigitallibrary";
	public static final String HOST_URL = "move";
	public static final String HOST_MELVETO = "melveto";
	public static final String HOST_B2B = "b2b";
	public static final String HOST_KCP_PAY = "/kcp_pay";
	public static final String UNINSTALL_SHORTCUT_PAGE = "/uninstallShortcut";
	public static final String INSTALL_SHORTCUT_PAGE = "/installShortcut";
	public static final String PREVIEW = "/preview";
	public static final String PRELISTEN = "/prelisten";
	public static final String ORDER = "/order";
	public static final String DOWN= "/down";
	/**
	 * Action codes returned by parse(); 0 is left unused so it can mean no match.
	 */
	public static final int DO_CREATE_SHORTCUT = 1;
	public static final int DO_UNINSTALL_SHORTCUT = 2;
	public static final int DO_PUT_PREVIEW = 3;
	public static final int DO_OPEN_BOOKSHELF = 4;
	public static final int DO_KCP=5;
	public static final int DO_B2B = 6;
	public static final int DO_MOVE = 7;
	public static final int DO_PUT_PRELISTEN = 8;
	public static final int DO_ORDER=9;
	public static final int DO_DOWN=10;
	
	/**
	 * Filled by findCB() on the /down path or by setCb(); stays null when the key is absent.
	 */
	private String cb;
	private B2BWebService b2bws;
	private String name="IntentFilter";
	private Uri uri=null;
	private String query;
	private String shortcut;
	private String book_num;
	private String move;
	private String order_num;
	private String view;
	private String serial_num;
	private Exception exception;
	
	
	public IntentFilter(Uri uri){
		this.uri = uri;
	}
	
	/**
	 * True for the same instance or for a String equal to name; hashCode() uses the same name, so
	 * the two agree.
	 */
	public boolean equals(Object paramObject){
        return this == paramObject || this.name.equals(paramObject);
    }
	
	 public int hashCode(){
	        return this.name.hashCode();
	    }
	    
	 public String getName(){
	        return this.name;
	    }
	 
	 /**
	  * Checks the Uri passed in, not the one held, so it can be called before or without parse().
	  */
	 public boolean isOurService(Uri uri){
		 if(IntentFilter.APP_INTENT_SCHEME.equals(uri.getScheme())){
	            return true;
		 }	 
		 return false;
	 }; 
	 
	 /**
	  * Paths are compared with equals, so a trailing slash or a different case gives no match and
	  * the result is 0.
	  */
	 public int parse(){
		 String host = this.uri.getHost();
		 String path = this.uri.getPath();
		 // The query is kept encoded so that a percent-encoded "&" or "=" inside a value cannot
		 // split it; each finder decodes its own slice afterwards.
		 this.query = this.uri.getEncodedQuery();
		 // An empty string replaces a missing query so the finders' indexOf calls do not throw,
		 // and getQuery() returns "" rather than null.
		 if (this.query == null) this.query = "";
		
		 if (IntentFilter.HOST_MELVETO.equals(host)) 
		 {
			 // KCP, uninstall-shortcut and the b2b host return a code without reading any
			 // parameter; for b2b the caller reads callUrl through findB2b().
			 if(IntentFilter.HOST_KCP_PAY.equals(path)){
				 return DO_KCP;
			 }else if(IntentFilter.INSTALL_SHORTCUT_PAGE.equals(path)) {		
				 findShortcut();
				 return DO_CREATE_SHORTCUT;
			}else if(IntentFilter.UNINSTALL_SHORTCUT_PAGE.equals(path)) {
		        return DO_UNINSTALL_SHORTCUT;			
			}else if(IntentFilter.PREVIEW.equals(path)) {
				findBooknum();	  
				return DO_PUT_PREVIEW;
			}else if(IntentFilter.PRELISTEN.equals(path)) {
				findBooknum();
				return DO_PUT_PRELISTEN;
			}else if(IntentFilter.ORDER.equals(path)) {
				findOrder();
				return DO_ORDER;
			}else if(IntentFilter.DOWN.equals(path)) {
				findCB();
				return DO_DOWN;
			}
		 } else if (IntentFilter.HOST_B2B.equals(host)) {    
		       return DO_B2B;
		 } else if(IntentFilter.HOST_URL.equals(host)){
			   findMove();
			   return DO_MOVE;
		 }
		 
		 // Reached for an unknown host and also for the melveto host with an unlisted path, since
		 // that branch falls through.
		 return 0;
	}
	 
	 private void findShortcut(){
		int pos = this.query.indexOf("name=");
		
		if (pos > -1){   
			String s2 = this.query;
			int s3 = pos+"name=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.shortcut = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	 }
	 
	 /**
	  * With query "book_num=12%2034&x=1", pos is 0, s3 is 9, s4 is the "&" at 16, and the slice
	  * "12%2034" decodes to "12 34". If the key appears twice only the first is used; if it is
	  * absent, book_num keeps its earlier value.
	  */
	 private void findBooknum(){
		int pos = this.query.indexOf("book_num=");
		
		if (pos > -1){   
			String s2 = this.query;
			int s3 = pos+"book_num=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.book_num = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	 }
	
	 private void findMove(){
		int pos = this.query.indexOf("url=");
		String s2 = this.query;
		int s3 = pos+"url=".length();
		int s4 = s2.indexOf("&",s3);
			
		if (pos > -1){   
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.move = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Returns null when callUrl is absent; otherwise a service built from the device key and the
	 * decoded URL. query must already be set by parse(), or indexOf is called on null and throws
	 * NullPointerException.
	 */
	public B2BWebService findB2b() throws IOException{
		 
		int pos = this.query.indexOf("callUrl=");
		
		if (pos > -1){   
			String s2 = this.query;
			int s3 = pos+"callUrl=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				s2 = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace();
			}
			
			// Every "-" is stripped from the device key, so a 36-character UUID string becomes 32
			// characters.
			return new B2BWebService(BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-", ""), s2);			
		}
		
		return null;
	 }
	
	/**
	 * order_num, view and serial_num are each searched for separately; a missing key leaves its
	 * field as it was, so a query may carry any subset of them.
	 */
	private void findOrder(){
		int pos = this.query.indexOf("order_num=");
		String s2 = "";
		
		if (pos > -1){
			s2 = this.query;
			int s3 = pos+"order_num=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.order_num = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}					
		}
		
		pos = this.query.indexOf("view=");
		s2 = "";
		
		if (pos > -1){
			s2 = this.query;
			int s3 = pos+"view=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.view = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}					
		}
		
		pos = this.query.indexOf("serial_num=");
		s2 = "";
		
		if (pos > -1){
			s2 = this.query;
			int s3 = pos+"serial_num=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.serial_num = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}					
		}
	}
	private void findCB(){
		int pos = this.query.indexOf("cb=");
		
		if (pos > -1){   
			String s2 = this.query;
			int s3 = pos+"cb=".length();
			int s4 = s2.indexOf("&",s3);
			
			if (s4 > -1) {
				s2 = this.query.substring(s3, s4);
			} else{
				s2 = this.query.substring(s3);
			}
			
			try {
				this.cb = URLDecoder.decode(s2,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	 }
	
	public Uri getUri() {
		return uri;
	}
	public String getBook_num() {
		return book_num;
	}
	public String getQuery() {
		return query;
	}

	public String getShortcut() {
		return shortcut;
	}
	
	public String getMove() {
		return move;
	}
	
	public String getOrder_num(){
		return order_num;
	}

	public String getView(){
		return view;
	}

	public String getSerial_num(){
		return serial_num;
	}
	public String getCb() {
		return cb;
	}
	
	public void setCb(String cb) {
		this.cb=cb;
	}
}
