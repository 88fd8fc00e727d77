/*
 * Checked exception carrying a member number and user id alongside its message; the constructor
 * that wraps another exception leaves both of them null.
 */
package com.melveto.bookplayer;

import java.io.Serializable;

public class DeviceCountException extends Exception implements Serializable{

	private static final long serialVersionUID = -3812016026937500737L;
	private String member_num;
	private String user_id;

	public DeviceCountException(String message, String memberNum, String userId) {
		super(message);
		member_num = memberNum;
		user_id = userId;
	}
	
	public DeviceCountException(Exception e) {
		super(e);
	}

	public String memberNum() {
		return member_num;
	}
	
	public String userId() {
		return user_id;
	}
}
