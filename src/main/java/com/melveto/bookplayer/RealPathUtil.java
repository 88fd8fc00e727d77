package com.melveto.bookplayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Resolves what a picked file Uri points to: its path on the device, its name and its size.
 * "file:" Uris are read directly; "content:" Uris are asked of their content provider.
 */
public class RealPathUtil {

	private RealPathUtil() {
	}

	/**
	 * The file system path of uri, or null when the provider does not tell one. Document Uris of
	 * the external storage, downloads and media providers are mapped to their file; other
	 * "content:" Uris are asked for their MediaStore data column.
	 */
	public static String getRealPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(scheme)) {
			return null;
		}

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();

			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:Download/a.ttf"
				String[] split = documentId.split(":", 2);
				if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			}
			else if ("com.android.providers.downloads.documents".equals(authority)) {
				// "raw:/storage/emulated/0/Download/a.ttf" or a download id
				if (documentId.startsWith("raw:")) {
					return documentId.substring("raw:".length());
				}
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
					return queryData(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42"
				String[] split = documentId.split(":", 2);
				if (split.length != 2) {
					return null;
				}
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					contentUri = MediaStore.Files.getContentUri("external");
				}
				return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
		}

		return queryData(context, uri, null, null);
	}

	/**
	 * The display name of uri, for example "MyFont.ttf", or null when it cannot be found.
	 */
	public static String getFileName(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String name = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (index != -1 && !cursor.isNull(index)) {
						name = cursor.getString(index);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (name == null || "".equals(name)) {
			String path = getRealPath(context, uri);
			if (path != null && !"".equals(path)) {
				name = new File(path).getName();
			} else {
				name = uri.getLastPathSegment();
			}
		}
		return name;
	}

	/**
	 * The size of uri in bytes, or -1 when it is not known.
	 */
	public static long getFileSize(Context context, Uri uri) {
		if (uri == null) {
			return -1;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { OpenableColumns.SIZE }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (index != -1 && !cursor.isNull(index)) {
						return cursor.getLong(index);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		String path = getRealPath(context, uri);
		if (path != null) {
			File file = new File(path);
			if (file.isFile()) {
				return file.length();
			}
		}
		return -1;
	}

	/**
	 * The MediaStore data column (the file path) of the first row the query returns.
	 */
	private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index != -1 && !cursor.isNull(index)) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
