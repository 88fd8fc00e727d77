/*
 * Integer service-type codes for library items, plus the names used for some of them.
 */
package com.melveto.mylibrary;

public class ServiceType {
	/**
	 * Codes 1 to 12 are distinct; UploadReadInfo switches on them to choose where the member
	 * number comes from.
	 */
	public static final int B2C_BOOK		= 1;		// 단권구매
	public static final int B2C_SERIAL		= 2;		// 낱권구매
	public static final int B2B_BOOK		= 3;
	public static final int B2C_PREVIEW	= 4;
	public static final int B2C_FREE 		= 5;		// 무료 
	public static final int B2C_RENTAL		= 6;		// 대출
	public static final int B2C_SUBSCRIPTION = 7; 		// 구독
	public static final int B2C_SERIES		= 8;		// 시리즈
	public static final int B2C_PACKAGE = 9; 			// 패키지
	public static final int B2C_RENTAL_10		= 10;
	public static final int B2B_PACKAGE			= 11;
	public static final int USER_BOOK			= 12;
	
	public final static String NAME_FREETICKET = "freeticket";
	public final static String NAME_BUY = "buy";
	public final static String NAME_RENTAL = "rental";
	public final static String NAME_RENTAL_10 = "rental_10";
	
	/**
	 * Only subscription (7), rental (6) and rental_10 (10) have names of their own; every other
	 * value, including ones not defined here, maps to "buy".
	 */
	public static String getSerivceTypeName(int serviceType) {
		switch(serviceType) {
		case ServiceType.B2C_SUBSCRIPTION:
			return ServiceType.NAME_FREETICKET;
		case ServiceType.B2C_RENTAL:
			return ServiceType.NAME_RENTAL;
		case ServiceType.B2C_RENTAL_10:
			return ServiceType.NAME_RENTAL_10;
		default:
			return ServiceType.NAME_BUY;
		}
	}
	
}
