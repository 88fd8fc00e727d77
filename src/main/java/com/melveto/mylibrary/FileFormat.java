/*
 * Maps the one-character file-type codes and file extensions used by the library to three kinds of
 * result: a play category (BOOK, AUDIO, ZIP, UNDEFINED), a format int, and an extension string.
 * The static checks compare the code case-insensitively in a fixed order, and unknown or null
 * input falls through to 0 or false. getFileFormatByFileName works from a file name instead, using
 * findExt to pull out the extension. makeExtention turns a code back into an extension through
 * getFileFormat.
 */
package com.melveto.mylibrary;

public class FileFormat {
	public static final String FILE_TYPE_BAUD = "D";
	public static final String FILE_TYPE_BZIP = "C";
	public static final String FILE_TYPE_BPDF = "B";
	public static final String FILE_TYPE_BPUB = "A";
	public static final String FILE_TYPE_KPUB = "9";
	public static final String FILE_TYPE_EPB = "6";
	public static final String FILE_TYPE_KPDF = "F";
	public static final String FILE_TYPE_EPUB = "U";

	/**
	 * These are the play categories returned by getPlayType; ZIP shares the value 3 with the EPB
	 * format constant, so the two sets of ints must not be mixed.
	 */
	public static final int UNDEFINED = 0;	// 타입 정의 안됨.
	public static final int BOOK = 1;		// 북 형식의 파일
	public static final int AUDIO = 2;		// 오디오 북 형식의 파일
	public static final int ZIP = 3;		// zip 형식의 파일
	
	/**
	 * These are the format ints from getFileFormat and getFileFormatByFileName; EPP, PPUB, PPDF,
	 * PAUD and AUD have no type letter and come only from a file name.
	 */
	public final static int EPB = 3;
	public final static int EPP = 4;
	public final static int BPUB = 5;
	public final static int PPUB = 6;
	public final static int KPUB = 7;
	public final static int BPDF = 8;
	public final static int PPDF = 9;
	public final static int BAUD = 10;
	public final static int PAUD = 11;
	public final static int BZIP = 12;
	public final static int AUD = 13;
	public final static int EPUB = 14;
	public final static int KPDF = 15;
	
	/**
	 * These are also returned by getFileFormatByFileName, for .hsc and .hul, and they equal BOOK
	 * and AUDIO in value.
	 */
	public final static int HSC = 1;
	public final static int HUL = 2;
	
	//file ext
	public static final String FILE_EXT_EPB = ".epb";
	public static final String FILE_EXT_BPUB = ".bpub";
	public static final String FILE_EXT_KPUB = ".kpub";
	public static final String FILE_EXT_BPDF = ".bpdf";
	public static final String FILE_EXT_BAUD = ".baud";
	public static final String FILE_EXT_BZIP = ".bzip";
	public static final String FILE_EXT_EPUB = ".epub";
	public static final String FILE_EXT_KPDF = ".kpdf";
	
	
	/**
	 * Type letters A, 9, 6, B, F and U are books, D is audio and C is zip; since case is ignored,
	 * getPlayType("u") returns BOOK.
	 */
	public static int getPlayType(String filetype) {
		if(null == filetype)
			return 0;
		
		if(FILE_TYPE_BAUD.equalsIgnoreCase(filetype)) {
			return AUDIO;
		}else if(FILE_TYPE_BZIP.equalsIgnoreCase(filetype)) {
			return ZIP;
		}else if(FILE_TYPE_BPDF.equalsIgnoreCase(filetype)) {
			return BOOK;
		}else if(FILE_TYPE_BPUB.equalsIgnoreCase(filetype)) {
			return BOOK;
		}else if(FILE_TYPE_KPUB.equalsIgnoreCase(filetype)) {
			return BOOK;
		}else if(FILE_TYPE_EPB.equalsIgnoreCase(filetype)) {
			return BOOK;
		}else if(FILE_TYPE_KPDF.equalsIgnoreCase(filetype)){
			return BOOK;
		}else if(FILE_TYPE_EPUB.equalsIgnoreCase(filetype)){
			return BOOK;
		}

		return UNDEFINED;
	}
	
	public static int getFileFormat(String filetype) {
		if(null == filetype) return 0;
		
		if(FILE_TYPE_BAUD.equalsIgnoreCase(filetype)) {
			return BAUD;
		}else if(FILE_TYPE_BZIP.equalsIgnoreCase(filetype)) {
			return BZIP;
		}else if(FILE_TYPE_BPDF.equalsIgnoreCase(filetype)) {
			return BPDF;
		}else if(FILE_TYPE_BPUB.equalsIgnoreCase(filetype)) {
			return BPUB;
		}else if(FILE_TYPE_KPUB.equalsIgnoreCase(filetype)) {
			return KPUB;
		}else if(FILE_TYPE_EPB.equalsIgnoreCase(filetype)) {
			return EPB;
		}else if(FILE_TYPE_KPDF.equalsIgnoreCase(filetype)) {
			return KPDF;
		}else if(FILE_TYPE_EPUB.equalsIgnoreCase(filetype)) {
			return EPUB;
		}
		
		return UNDEFINED;
	}
	
	/**
	 * True for the types A, 9, 6 and U; false for D, C, B, F, null and anything else.
	 */
	public static boolean isEupb(String filetype) {
		if(null == filetype) return false;
		
		if(FILE_TYPE_BAUD.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BZIP.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BPDF.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BPUB.equalsIgnoreCase(filetype)) {
			return true;
		}else if(FILE_TYPE_KPUB.equalsIgnoreCase(filetype)) {
			return true;
		}else if(FILE_TYPE_EPB.equalsIgnoreCase(filetype)) {
			return true;
		}else if(FILE_TYPE_KPDF.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_EPUB.equalsIgnoreCase(filetype)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for B and F.
	 */
	public static boolean isPdf(String filetype) {
		if(null == filetype) return false;
		
		if(FILE_TYPE_BAUD.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BZIP.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BPDF.equalsIgnoreCase(filetype)) {
			return true;
		}else if(FILE_TYPE_BPUB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_KPUB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_EPB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_KPDF.equalsIgnoreCase(filetype)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for D.
	 */
	public static boolean isAudio(String filetype) {
		if(null == filetype) return false;
		
		if(FILE_TYPE_BAUD.equalsIgnoreCase(filetype)) {
			return true;
		}else if(FILE_TYPE_BZIP.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BPDF.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_BPUB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_KPUB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_EPB.equalsIgnoreCase(filetype)) {
			return false;
		}else if(FILE_TYPE_KPDF.equalsIgnoreCase(filetype)) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Extension matching ignores case, so "Book.EPUB" gives EPUB; .zip and .bzip both give BZIP,
	 * and a name without an extension gives 0 because findExt returns null.
	 */
	public static int getFileFormatByFileName(String filename) {
		if(null == filename)
			return 0;
		
		String ext = findExt(filename);
		
		if(FILE_EXT_EPB.equalsIgnoreCase(ext)) {
			return EPB;
		}else if(".epp".equalsIgnoreCase(ext)) {
			return EPP;
		}else if(FILE_EXT_BPUB.equalsIgnoreCase(ext)) {
			return BPUB;
		}else if(".ppub".equalsIgnoreCase(ext)) {
			return PPUB;
		}else if(FILE_EXT_KPUB.equalsIgnoreCase(ext)) {
			return KPUB;
		}else if(FILE_EXT_BPDF.equalsIgnoreCase(ext)) {
			return BPDF;
		}else if(".ppdf".equalsIgnoreCase(ext)) {
			return PPDF;
		}else if(FILE_EXT_BAUD.equalsIgnoreCase(ext)) {
			return BAUD;
		}else if(".paud".equalsIgnoreCase(ext)) {
			return PAUD;
		}else if(".aud".equalsIgnoreCase(ext)) {
			return AUD;
		}else if(".zip".equalsIgnoreCase(ext) || FILE_EXT_BZIP.equalsIgnoreCase(ext)) {
			return BZIP;
		}else if(".hsc".equalsIgnoreCase(ext)) {
			return HSC;
		}else if(".hul".equalsIgnoreCase(ext)) {
			return HUL;
		}else if(FILE_EXT_EPUB.equalsIgnoreCase(ext)) {
			return FileFormat.EPUB;
		}else if(FILE_EXT_KPDF.equalsIgnoreCase(ext)) {
			return FileFormat.KPDF;
		}
		
		
		return 0;
	}
	/**
	 * Returns the extension including its dot, or null when there is none.
	 */
	public static String findExt(String fileName) {
		if (fileName == null)
			return null;
		
		String ext = null;
		
		// 디렉토리 path가 포함되었을 경우도 있으므로
		// 먼저 '/'문자의 위치를 찾고 그 이후에서 파일명을 추출한다.
		
		int lastSlashIdx = fileName.lastIndexOf('/');
		// The dot search is limited to the part after the last slash, so "dir.v1/readme" gives
		// null rather than ".v1/readme", while "a/book.epub" gives ".epub".
		if (lastSlashIdx != -1) {
			String onlyName = fileName.substring(lastSlashIdx + 1);
			int lastDotIdx = onlyName.lastIndexOf('.');
			if (lastDotIdx != -1)
				ext = onlyName.substring(lastDotIdx);
		} else {
			int lastDotIdx = fileName.lastIndexOf('.');
			if (lastDotIdx != -1)
				ext = fileName.substring(lastDotIdx);
		}
		
		return ext;
	}
	
	/**
	 * Covers the eight type letters; null and unknown letters yield null.
	 */
	public static String makeExtention(String file_type) {
		switch(getFileFormat(file_type)) {
			case FileFormat.EPB:
				return FileFormat.FILE_EXT_EPB;
			case FileFormat.BPUB:
				return FileFormat.FILE_EXT_BPUB;
			case FileFormat.KPUB:
				return FileFormat.FILE_EXT_KPUB;
			case FileFormat.BPDF:
				return FileFormat.FILE_EXT_BPDF;
			case FileFormat.BAUD:
				return FileFormat.FILE_EXT_BAUD;
			case FileFormat.BZIP:
				return FileFormat.FILE_EXT_BZIP;
			case FileFormat.EPUB:
				return FileFormat.FILE_EXT_EPUB;
			case FileFormat.KPDF:
				return FileFormat.FILE_EXT_KPDF;
		}
		return null;
	}
}
