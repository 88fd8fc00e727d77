/*
 * Splits path strings on the platform separator and on the last dot; each helper returns its input
 * unchanged when the character it looks for is absent.
 */
package com.melveto.util;

import java.io.File;

public class PathUtil {
	public static String dir(String filePath) {
		int idx = filePath.lastIndexOf(File.separator);
		if(idx != -1) {
			filePath = filePath.substring(0, idx);
		}
		
		return filePath;
	}
	
	public static String fileName(String filePath) {
		int idx = filePath.lastIndexOf(File.separator);
		if(idx != -1) {
			filePath = filePath.substring(idx + 1);
		}
		
		return filePath;
	}
	
	public static String fileExt(String filePath) {
		int idx = filePath.lastIndexOf(".");
		if(idx != -1) {
			// The extension keeps its dot, so "photo.png" gives ".png".
			filePath = filePath.substring(idx);
		}
		
		return filePath;
	}
	
	public static String removeExt(String filePath) {
		int idx = filePath.lastIndexOf(".");
		if(idx != -1) {
			filePath = filePath.substring(0, idx);
		}
		
		return filePath;
	}
	
	public static String fileTitle(String filePath) {
		String fileName = PathUtil.fileName(filePath);
		
		// "/sdcard/data.tar.gz" gives "data.tar", because only the last extension is removed.
		return PathUtil.removeExt(fileName);
	}
}
