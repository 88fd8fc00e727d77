/*
 * Lets the user browse device directories in a list and either import an EPUB into the app's
 * library or hand a chosen path back to the calling screen. onCreate takes the start directory
 * from the "path" extra, and initFileList fills fileList, which the adapter displays. Navigation
 * changes currPath, refills that same list and calls notifyDataSetChanged. A plain tap on a file
 * goes to insertUserFile, which reads the EPUB's metadata, registers a library entry and writes a
 * cover image, drawing a text cover when the book has none. A long press instead returns the path
 * as the activity result.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epub.EpubZipReader;
import com.melveto.mylibrary.dto.DownloadDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * 시스템 파일 브라우저.
 * 
 */
public class UserFileInputActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Directory being shown; it stays null until it is set from the intent or by initFileList,
	 * which falls back to the external storage root.
	 */
	private File currPath;// 현재 경로
	private TextView pathTv;
	private ListView fileListView;
	/**
	 * The same list object is handed to the adapter, so the view is refreshed by refilling this
	 * list in place and notifying the adapter.
	 */
	private ArrayList<String> fileList;
	private FileListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userfile_input);

		pathTv = findViewById(com.radaee.viewlib.R.id.path);
		fileListView = findViewById(R.id.fileList);
		fileList = new ArrayList<String>();

		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		// An absent or empty "path" extra leaves currPath null, so initFileList starts at the
		// external storage root.
		if (path != null && !"".equals(path)) {
			currPath = new File(path);
		}

		// This runs after pathTv is found, because initFileList writes the path into it, and
		// before the adapter is built around the filled list.
		initFileList();

		adapter = new FileListAdapter(this,
				android.R.layout.simple_list_item_1, fileList);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setOnItemLongClickListener(this);
	}

	/**
	 * Only paths ending in ".epub" are imported; any other file falls through to finish(), and the
	 * activity closes without adding anything.
	 */
	private void insertUserFile(String userFilePath) {

		// 끝에 .epub 가 붙어 있으면 지운다.
		if (userFilePath.endsWith(".epub")) {
			String title = "";
			String file_type = "U";
			int pos = userFilePath.lastIndexOf(".epub");
			int slash = userFilePath.lastIndexOf('/');

			// The title is the text between the last slash and ".epub", so
			// "/sdcard/books/Alice.epub" gives "Alice"; without a slash it is everything before
			// ".epub".
			if (slash != -1) {

				String nm1 = userFilePath.substring(0, slash + 1);
				String nm2 = userFilePath.substring(slash + 1, pos);
				title = nm2;

			} else {
				String nm2 = userFilePath.substring(0, pos);
				title = nm2;
			}

			// Titles longer than nine characters are cut to nine, e.g.
			// "/sdcard/books/MyLongBookName.epub" gives "MyLongBoo". The whole file name stays the
			// book number and the cover file name, so two books never share them.
			String book_num = title;
			if (title.length() > 9) {
				title = title.substring(0, 9);
			}

			EpubZipReader epubZipReader = null;

			try {

				// Opening the reader may throw, and every failure in this block lands in the catch
				// below.
				epubZipReader = new EpubZipReader(userFilePath);
				DownloadDTO downloadDTO = new DownloadDTO();

				downloadDTO.setService_type(12);
				downloadDTO.setUser_num("userbook");
				downloadDTO.setBook_num(book_num);
				downloadDTO.setSplit_num("00");
				downloadDTO.setFile_type(file_type);
				// The stored title joins the short file-name title with the EPUB's own title, for
				// example "Alice/Alice in Wonderland".
				downloadDTO.setTitle(title + "/" + epubZipReader.getTitle());
				downloadDTO.setAuthor(epubZipReader.getCreator());
				downloadDTO.setPublisher(epubZipReader.getPublisher());
				downloadDTO.setDownload_time(BookPlayer
						.dateString(new Date()));
				downloadDTO.setFile_name(userFilePath);
				downloadDTO.setDownload_yn("Y");

				ArrayList<DownloadDTO> downloadDTOList = new ArrayList<DownloadDTO>();
				downloadDTOList.add(downloadDTO);

				// The entry is added first, then its download time and file path are written to
				// it.
				BookPlayer.getInstance().getMyLibraryManager()
						.addMyLibrary(downloadDTOList);

				BookPlayer.getInstance().getMyLibraryManager()
						.updateDownloadTimeAndFilePath(downloadDTO);
				// The cover file is named after book_num, the uncut file name.
				saveCoverImage(book_num, epubZipReader);

			} catch (Exception e) {
				// On failure the error is shown in a dialog, and return skips finish(), so the
				// user stays in the browser; the finally block still closes the reader.
				e.printStackTrace();
				errorAndContinue(this, e);
				return;
			} finally {
				if (epubZipReader != null) {
					try {
						epubZipReader.close();
					} catch (IOException e) {
					}
				}
			}

		}
		finish();

	}

	// 커버 이미지 저장
	private void saveCoverImage(String book_num, EpubZipReader epubReader)
			throws IOException {
		// Writes the cover to the default book image path as book_num + ".jpg". It falls back to a
		// drawn text cover when the EPUB names no cover or the named entry cannot be read. Bytes
		// are copied unchanged in 1 KB chunks, so the file holds the EPUB cover's own format
		// whatever its extension.
		String PATH = BookPlayer.getInstance().getAppEnvironment()
				.getDefaultBookImgPath();
		File file = new File(PATH, book_num + ".jpg");
		String cover_image = epubReader.getCoverImage();

		if (cover_image == null) {

			saveTextCoverImage(book_num, epubReader.getTitle(), file);
			return;
		}

		InputStream is = epubReader.readFile(cover_image);

		if (is == null) {

			saveTextCoverImage(book_num, epubReader.getTitle(), file);
			return;
		}

		FileOutputStream os = null;
		try {

			byte[] buf = new byte[1024];
			int ln = -1;

			os = new FileOutputStream(file);

			while ((ln = is.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, ln);
			}

			is.close();
			os.flush();
			os.close();

		} catch (IOException e) {
			throw e;

		} finally {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
		}
	}

	// 텍스트 커버 이미지 저장
	private void saveTextCoverImage(String book_num, String lableText, File file)
			throws IOException {
		// Draws a 150×220 white card with black 20-px text. book_num starts at baseline y=60, and
		// the label starts at the baseline drawTextCenter returns, so the label begins below the
		// last book_num line. Any existing file is deleted before the JPEG is written at quality
		// 80, and the bitmap is recycled whether or not compression succeeds.
		Bitmap bit = null;
		Canvas canvas = null;

		bit = Bitmap.createBitmap(150, 220, Bitmap.Config.ARGB_8888);
		canvas = new Canvas();
		canvas.setBitmap(bit);
		canvas.drawColor(Color.WHITE);

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(20);

		Rect Rect1 = new Rect(0, 60, 150, 220);

		int lastH = drawTextCenter(canvas, paint, Rect1, book_num);
		Rect Rect2 = new Rect(0, lastH, 150, 220);
		drawTextCenter(canvas, paint, Rect2, lableText);

		FileOutputStream os = null;

		try {
			if (file.exists())
				file.delete();

			os = new FileOutputStream(file);
			bit.compress(Bitmap.CompressFormat.JPEG, 80, os);
		} catch (IOException e) {
			throw e;

		} finally {
			if (bit != null)
				bit.recycle();

			if (os != null)

				os.close();
		}
	}

	// 텍스트 이미지 중앙정렬하기
	private int drawTextCenter(Canvas canvas, Paint paint, Rect rect,
			String driverName) {

		// Centres the text horizontally in rect with rect.top as the first baseline, wraps it by
		// glyph width when it is wider than rect, and returns the baseline for the next line. Each
		// line adds the paint's text size, so one 20-px line at top 60 returns 80.
		int count = 0;
		float textWidth = 0;
		int paintY = rect.top;
		float paintX = 0;
		int startIndex = 0;

		float fontwords[] = null;
		float fontcxts = 0;
		float textsize = 0;
		boolean bend = true;

		textsize = paint.measureText(driverName);

		// 글자수가 한줄에 맞지 않으면 글자수에 맞게 자동으로 줄바꿈 해준다.
		if (textsize > rect.width()) {

			fontwords = new float[driverName.length()];
			paint.getTextWidths(driverName, 0, driverName.length(), fontwords);
			count = 0;
			textWidth = 0;
			startIndex = 0;
			bend = false;

			// Each pass of the outer loop lays out one line, starting at startIndex.
			while (driverName.length() > startIndex) {
				textWidth = 0;
				count = startIndex;
				bend = true;

				while (driverName.length() > count) {
					// Glyphs are added while the sum stays strictly below the width. With width
					// 150 and glyphs 20 wide, 7 glyphs sum to 140 and fit, while an 8th would make
					// 160, so the line ends after 7 characters and the next line starts at index
					// 7.
					if (fontwords[count] + textWidth < rect.width()) {
						textWidth = textWidth + fontwords[count];
						count++;

					} else {
						bend = false;
						paintX = (rect.width() - textWidth) / 2f;
						canvas.drawText((String) driverName, startIndex,
								count, paintX, paintY, paint);
						paintY = (int) (paintY + paint.getTextSize());
						startIndex = count;
						break;
					}
				}

				// bend still true means the inner loop ran out of characters without overflowing,
				// so this is the last line: the remainder is drawn and the outer loop ends.
				if (bend) {
					paintX = (rect.width() - textWidth) / 2f;
					canvas.drawText((String) driverName, startIndex, count,
							paintX, paintY, paint);
					paintY = (int) (paintY + paint.getTextSize());
					break;
				}
			}

		} else {
			// Text that fits takes one line; 100-px text in a 150-px rect starts at x=25.
			paintX = (rect.width() - textsize) / 2f;
			canvas.drawText(driverName, paintX, paintY, paint);
			paintY = (int) (paintY + paint.getTextSize());
		}

		return paintY;
	}

	/**
	 * Rebuilds fileList from currPath. If currPath is null and external storage is not mounted, it
	 * returns with an empty list and leaves the path text unchanged. ".." is added only when the
	 * directory can be listed, so an unlistable directory shows an empty list.
	 */
	private void initFileList() {
		fileList.clear();
		if (currPath == null) {
			String sdStatus = Environment.getExternalStorageState();
			// 확장 메모리가 인식된 경우...
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				return;
			}
			currPath = Environment.getExternalStorageDirectory();
			pathTv.setText(currPath.getAbsolutePath());
		} else {
			pathTv.setText(currPath.getAbsolutePath());
		}
		String[] fileArray = currPath.list();

		if (fileArray != null) {
			// 부모 디렉토리 나타내는 문자열 추가
			fileList.add("..");
			for (String filename : fileArray) {
				fileList.add(filename);
			}
		}
		// ".." is sorted along with the names, so the comparator decides where it appears.
		sortFileName(fileList);
	}

	/**
	 * 파일이름으로 정렬한다.
	 */
	public static void sortFileName(ArrayList<String> fileList) {
		Collections.sort(fileList, FileComparator.getInstance());
	}

	/**
	 * 파일이름 비교 클래스.
	 * 
	 */
	public static class FileComparator implements Comparator<String> {
		/**
		 * A single shared instance is enough because the comparator holds no state.
		 */
		private static FileComparator INSTANCE = new FileComparator();

		public static FileComparator getInstance() {
			return INSTANCE;
		}

		/**
		 * Compares upper-cased copies, so "apple" against "Banana" compares "APPLE" with "BANANA"
		 * and sorts first; names that differ only by case compare equal.
		 */
		public int compare(String object1, String object2) {
			return object1.toUpperCase().compareTo(object2.toUpperCase());
		}

	}

	/**
	 * Returns the current directory to the caller in the same shape as a long press: action
	 * "file", the path in the "file" extra and result code 3.
	 */
	private void selectFolder() {
		Intent iData = new Intent();
		iData.setAction("file");
		iData.putExtra("file", currPath.getAbsolutePath());
		setResult(3, iData);
		finish();
	}

	/**
	 * Asks for a name; Ok passes the typed text to createNewFile, and Cancel does nothing.
	 */
	private void openNewFileInputDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("파일생성");
		alert.setMessage("새롭게 만들 파일 이름을 입력해 주세요.");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				createNewFile(value);
			}
		});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	/**
	 * Creates an empty file in currPath unless the name already exists, then reloads the listing;
	 * any Throwable is shown through errorAndContinue rather than propagated.
	 */
	private void createNewFile(String fi) {
		try {
			File newFile = new File(currPath, fi);
			if (!newFile.exists()) {
				newFile.createNewFile();
			}
			initFileList();
			adapter.notifyDataSetChanged();
		} catch (Throwable e) {
			errorAndContinue(this, e);
		}
	}

	/**
	 * Prints the stack trace into an in-memory buffer and shows it as the message of a dialog
	 * whose only button just dismisses it.
	 */
	public static void errorAndContinue(final Context ctx, final Throwable t) {
		ByteArrayOutputStream errBuff = new ByteArrayOutputStream(200);
		PrintStream ps = new PrintStream(errBuff);
		t.printStackTrace(ps);

		AlertDialog.Builder build = new AlertDialog.Builder(ctx);
		build.setTitle("App 에러 발생");
		try {
			// UTF-8 is a charset that every Java platform must support.
			build.setMessage(errBuff.toString("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Ignore - will never happen
		}
		build.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignore - "continue"
					}
				});
		build.show();
	}

	/**
	 * A tap on ".." moves up; at a directory with no parent, getParentFile gives null and
	 * initFileList falls back to the external storage root. A tap on a directory enters it, and a
	 * tap on a file goes to insertUserFile and returns without refreshing, since that call either
	 * finishes the activity or shows an error.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String fileString = fileList.get(position);
		if ("..".equals(fileString)) {
			// 상위 디렉토리로 이동
			currPath = currPath.getParentFile();
		} else {
			File tempSelectedFile = new File(currPath, fileString);

			if (tempSelectedFile.isDirectory()) {
				currPath = tempSelectedFile;
			} else {
				insertUserFile(tempSelectedFile.getAbsolutePath());
				return;

			}
		}
		initFileList();
		adapter.notifyDataSetChanged();
	}

	/**
	 * A long press on ".." navigates up like a tap. On any other entry, file or directory, the
	 * absolute path is returned to the caller (action "file", result code 3) and the activity
	 * closes; returning true consumes the event, so no tap fires as well.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		String fileString = fileList.get(position);
		if ("..".equals(fileString)) {
			currPath = currPath.getParentFile();
			initFileList();
			adapter.notifyDataSetChanged();
			return true;
		}
		// 선택할 파일정보.
		File tempSelectedFile = new File(currPath, fileString);

		Intent iData = new Intent();
		iData.setAction("file");
		iData.putExtra("file", tempSelectedFile.getAbsolutePath());
		setResult(3, iData);
		finish();
		return true;
	}

	/**
	 * Inflates simple_list_item_1 rows, reuses convertView, and reads each row's text by position
	 * from the outer fileList, which is the same list object passed to the superclass.
	 */
	private class FileListAdapter extends ArrayAdapter<String> {
		private int resource;
		private LayoutInflater inflater;

		public FileListAdapter(Context context, int resource,
				ArrayList<String> objects) {
			super(context, resource, objects);
			this.resource = resource;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						android.R.layout.simple_list_item_1, null);
			}
			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(fileList.get(position));
			return convertView;
		}
	}

}
