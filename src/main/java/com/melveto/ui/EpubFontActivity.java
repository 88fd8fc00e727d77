/*
 * Lists the fonts available to the reader, marks the selected one, and applies a tapped font to
 * the open EPUB viewer through the shared preferences. It can also copy a user-picked .ttf/.otf
 * file into the custom font folder on a background task. A third path downloads and unpacks a
 * Kopub font zip on a worker thread. Both the copy and the unzip paths end by rebuilding the list
 * on the main thread through postHandler. The fields font and fontList hold the current selection
 * and the list entries, and every redraw path reads them.
 */
package com.melveto.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Font;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.RealPathUtil;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.util.CallbackIndicator;
import com.melveto.util.Downloader;
import com.melveto.widget.SafeAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Screen for picking the reader font; its state lives in the fields below and is rebuilt from the
 * font folder after each import.
 */
public class EpubFontActivity extends AppCompatActivity{
	
	private Preference pref;
	private ArrayList<Font> fontList;
	private Font font;
	private LinearLayout fontListLayout;
	private LinearLayout kopubFontInstallLayout;
	/**
	 * Set while a Kopub download runs; it blocks a second start and is returned to the downloader
	 * as its continue signal.
	 */
	private boolean isContinueDownloadKopub;
	private AlertDialog downDialog;
	/**
	 * Main-thread handler used by the worker thread and the async task to touch dialogs and the
	 * list.
	 */
	Handler postHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epub_font);

		pref = BookPlayer.getInstance().getPreference();
		postHandler = new Handler();
		// Must run before inflateFontList, which iterates fontList and reads font to place the
		// check mark.
		loadPreference();
		
		// The edge views are optional in the layout, so each one is null-checked; tapping outside
		// the panel closes the screen.
		View top = findViewById(R.id.top);
		if (top != null) {
			top.setOnClickListener(v -> finish());
		}
		View bottom = findViewById(R.id.bottom);
		if (bottom != null) {
			bottom.setOnClickListener(v -> finish());
		}
		View left = findViewById(R.id.left);
		if (left != null) {
			left.setOnClickListener(v -> finish());
		}
		View right = findViewById(R.id.right);
		if (right != null) {
			right.setOnClickListener(v -> finish());
		}
		
		findViewById(R.id.backBtn).setOnClickListener(v -> {
			// Only the back button sets a result code; the edge taps finish without one.
			setResult(11);
			finish();
		});

		fontListLayout = findViewById(R.id.fontListLayout);

		findViewById(R.id.fontInstallGuide).setOnClickListener(v -> openCustomFontPopup());

		inflateFontList();
	}

	private void openCustomFontPopup() {

		new SafeAlertDialog(this)
				.setTitle(getString(R.string.fontManualInsert))
				.setMessage(getString(R.string.fontManualInsertDescription))
				.setPositiveButton(getString(R.string.confirm), (dialog, which) ->
						openDocument()
				)
				.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {})
				.show();
	}

	private void openDocument() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		// The request code here must match the one tested in onActivityResult.
		startActivityForResult(intent, 18);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 18) {
			// A cancelled picker or an empty result ends with a toast and no copy.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// Get the URI of the selected file
				Uri fileUri = data.getData();
				new CustomFontCopyTask().execute(fileUri);
			} else {
				BookPlayer.showToast(this, getString(R.string.disable_import_data_font), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Copies the picked document into the custom font folder; doInBackground returns null on
	 * success or the message to show on failure.
	 */
	private class CustomFontCopyTask extends AsyncTask<Uri, Integer, String> {

		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(EpubFontActivity.this);
			progress.setMessage(getString(R.string.importing_file_font));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMax(100);
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Uri... uris) {
			String fileName = RealPathUtil.getFileName(EpubFontActivity.this, uris[0]);
			// A provider that reports no display name cannot be copied, since the name becomes the
			// destination file name.
			if(fileName == null || "".equals(fileName)) {
				return getString(R.string.disable_import_file_font);
			}
			// Names must be longer than the four-character extension, so "a.ttf" (5) passes while
			// ".ttf" (4) gets the format message.
			if(fileName.length() > 4) {
				String extendedName = fileName.substring(fileName.length() - 4);
				if(extendedName.equalsIgnoreCase(".ttf") || extendedName.equalsIgnoreCase(".otf")) {

					AppEnvironment appEnvironment = BookPlayer.getInstance().getAppEnvironment();

					File customFontDirectory = new File(appEnvironment.getExternalFontPath2());
					if(!customFontDirectory.exists()) {
						// mkdir creates only the last path level.
						customFontDirectory.mkdir();
					}
					File destinationFile = new File(customFontDirectory, fileName);

					InputStream inputStream = null;
					OutputStream outputStream = null;

					try {
						// Rejects a provider-supplied name whose canonical destination falls
						// outside the font folder, for example one containing "../".
						if (!isInsideDirectory(customFontDirectory, destinationFile)) {
							return getString(R.string.disable_import_file_font);
						}
						inputStream = getContentResolver().openInputStream(uris[0]);

						outputStream = new FileOutputStream(destinationFile);

						byte[] buffer = new byte[1024];
						int bytesRead;

						long sourceFileSize = RealPathUtil.getFileSize(EpubFontActivity.this, uris[0]);
						// With an unknown size the bar switches to indeterminate and no progress
						// is published.
						if(sourceFileSize <= 0) {
							runOnUiThread(() -> progress.setIndeterminate(true));
						}
						long totalReaded = 0;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
							if(sourceFileSize > 0) {
								totalReaded += bytesRead;
								// Integer percent of bytes copied, e.g. 512 of 2048 bytes gives
								// 51200 / 2048 = 25.
								int percentage = Math.round(totalReaded * 100 / sourceFileSize);
								publishProgress(percentage);
							}
						}

						outputStream.flush();

					} catch (IOException e) {
						e.printStackTrace();
						return e.getMessage();
					} finally {
						try {
							if (outputStream != null) {
								outputStream.close();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							return e.getMessage();
						}
					}

				} else {
					return getString(R.string.incorrect_extension_font);
				}
			} else {
				return getString(R.string.incorrect_file_format_font);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String errorCause) {

			progress.dismiss();

			if(errorCause != null) {
				BookPlayer.showToast(EpubFontActivity.this, errorCause, Toast.LENGTH_SHORT);
			} else {
				// On success the list is cleared before re-inflating, because inflateFontList only
				// appends rows.
				postHandler.post(() -> {
					fontListLayout.removeAllViews();
					// getFontList gets a different argument depending on whether an EPUB document
					// is open.
					fontList = BookPlayer.getInstance().getAppEnvironment().getFontList(EpubFontActivity.this, BookPlayer.getInstance().getEpubDocument() != null ? 3 : 2);// refresh list by font folder
					inflateFontList();
					checkedFontName();
					fontListLayout.invalidate();
				});
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	/**
	 * Chooses the initial font: with an open EPUB that uses its CSS font family, the list's first
	 * entry. Otherwise it is the entry whose file name matches the saved one, skipping the entry
	 * named as the original font, with the app's default EPUB font as fallback.
	 */
	private void loadPreference() {
		String currentFontFileName = pref.getFontName();
		fontList = BookPlayer.getInstance().getAppEnvironment().getFontList(this, BookPlayer.getInstance().getEpubDocument() != null ? 3 : 2);
		if(BookPlayer.getInstance().getEpubDocument() != null && pref.isUseCssFontFamily()) { //원문 폰트일때
			font = fontList.get(0);
		} else {
			String originalFontName = getString(R.string.original_font);
			for(Font f : fontList) {
				if (!f.getFontName().equals(originalFontName) && f.getFileName().equals(currentFontFileName)) {
					font = f;
					break;
				}
			}
			if (font == null) {
				font = BookPlayer.getInstance().getEpubDefaultFont();
			}
		}
	}
	
	/**
	 * Shows the check mark only on the row whose displayed name equals the selected font's name;
	 * rows without a check image, such as the Kopub install row, are left as they are.
	 */
	private void checkedFontName(){
		int count = fontListLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = fontListLayout.getChildAt(i);
			if (v instanceof LinearLayout) {
				TextView fontName = v.findViewById(R.id.text);
				ImageView checked = v.findViewById(R.id.checked);
				String f = font.getFontName();

				if (checked != null) {
					if (fontName.getText().equals(f))
						checked.setVisibility(View.VISIBLE);
					else checked.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Appends one row per font, plus a Kopub install row while the preference says Kopub is not
	 * installed, then refreshes the check marks.
	 */
	private void inflateFontList(){
		LinearLayout layout;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		for (Font f : fontList) {
			layout = new LinearLayout(this);
			inflater.inflate( R.layout.viewer_font_item, layout, true );
			TextView fontNameTxtv = layout.findViewById( R.id.text);
			fontNameTxtv.setText(f.getFontName());
			fontListLayout.addView(layout, lp);
			// Font name is shown in a toast when applying the font throws.
			layout.findViewById(R.id.clickLayout).setOnClickListener(v -> {
				try {
					changeFont(f);
				} catch (Exception e) {
					Toast.makeText(EpubFontActivity.this, f.getFontName() + "폰트 변경 실패", Toast.LENGTH_SHORT).show();
				}
			});
		}
		//KOPUB font install view
		if(!pref.isInstalledKopubFonts()) {
			layout = new LinearLayout(this);
			inflater.inflate( R.layout.viewer_font_kopub_install, layout, true );
			kopubFontInstallLayout = layout;
			fontListLayout.addView(layout, lp);
			// The row, its install button and its download button all start the same download.
			kopubFontInstallLayout.findViewById(R.id.kopubFontInstallLayout).setOnClickListener(v -> installKopubFont());
			kopubFontInstallLayout.findViewById(R.id.kopubInstallBtn).setOnClickListener(v -> installKopubFont());
			kopubFontInstallLayout.findViewById(R.id.downloadBtn).setOnClickListener(v -> installKopubFont());
		}
		checkedFontName();
	}
	
	/**
	 * Order matters: the field is set first so checkedFontName and viewerRefresh see the new font,
	 * and the preference is saved before the viewer reloads.
	 */
	private void changeFont(Font font) throws IOException{
		this.font = font;
		EpubDocument epubDoc = BookPlayer.getInstance().getEpubDocument();
		// The CSS font-family flag is only touched while an EPUB is open; picking the
		// original-font entry turns it on.
		if(epubDoc != null) {
			if(font.getFontName().equals(getString(R.string.original_font))) {
				pref.setUseCssFontFamily(true);
			} else {
				pref.setUseCssFontFamily(false);
			}
		}
		pref.setFontName(this.font.getFileName());
		pref.save();
		checkedFontName();
		viewerRefresh();
	}
	
	/**
	 * Does nothing unless both the viewer activity and an EPUB document exist; otherwise loads the
	 * font file, reapplies it with the saved size and line height, then tells the viewer to
	 * redraw.
	 */
	protected void viewerRefresh() throws IOException{
		Epub30ViewerActivity viewerActivity =  BookPlayer.getInstance().getEpub30ViewerActivity();
		if(viewerActivity == null) return;
		EpubDocument epubDoc = BookPlayer.getInstance().getEpubDocument();
		if(epubDoc != null) {
			epubDoc.loadFont(font.getFileName(), BookPlayer.getInstance().getFontFilePath(font.getFileName()));
			epubDoc.changeFont(font.getFileName(), pref.getFontSize(), pref.getMinLineHeight(), pref.isUseCssFontFamily(), !pref.isMustUseOnlyThisFont());
			viewerActivity.settingChanged();
		}
	}
	
	/**
	 * Download progress callback. The percent is computed as a float before rounding, e.g. 300 of
	 * 1200 bytes gives 25. Returning the flag lets the Cancel button, which clears it, signal the
	 * downloader.
	 */
	private class KopubDownload implements CallbackIndicator {
		@Override
		public boolean setIndicator(final long max, final long curr) {
			if(downDialog != null) {
				if(max > 0 && postHandler != null) {
					postHandler.post(() -> {
						int percentage = Math.round((float) curr/max * 100);
						downDialog.setMessage(String.format(getString(R.string.downloading_progress),percentage));
					});
				}
			}
			return isContinueDownloadKopub;
		}
	}
	
	private void installKopubFont() {
		// Ignores taps while a download is already running.
		if(isContinueDownloadKopub) return;
		
		if(BookPlayer.getInstance().isConnectedNetwork()) {
			downDialog = new SafeAlertDialog(this)
					.setTitle(getString(R.string.kopubFontDownload))
					.setMessage(getString(R.string.downloading_progress))
					.setPositiveButton(getString(R.string.cancel), (dialog, which) -> isContinueDownloadKopub = false)
					.create()
					.getAlertDialog();
			
			downDialog.show();
			// The dialog cannot be dismissed by back or outside taps; only its Cancel button
			// clears the flag.
			downDialog.setCancelable(false);
			downDialog.setCanceledOnTouchOutside(false);
			isContinueDownloadKopub = true;
			
			new Thread() {
				public void run() {
					Downloader dl = null;
					File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					File kopubZipFile = new File(downloadDir,"KOPUB_TTF_FONTS.zip");
					try {
						dl = new Downloader("https://downloads.example/fonts/KOPUB_TTF_FONTS.zip", kopubZipFile, new KopubDownload());
						dl.connect();

						// The zip is only unpacked and the installed flag saved when download
						// reports success and the file is on disk.
						if (dl.download() && kopubZipFile.exists()) {
							zipFileExtractFont(kopubZipFile);
							pref.setInstalledKopubFonts(true);
							pref.save();
						}
					} catch (Exception e) {
						// fall back to the mirror server
						try {
							dl = new Downloader("https://mirror.example/fonts/KOPUB_TTF_FONTS.zip", kopubZipFile, new KopubDownload());
							dl.connect();

							if (dl.download() && kopubZipFile.exists()) {
								zipFileExtractFont(kopubZipFile);
								pref.setInstalledKopubFonts(true);
								pref.save();
							}
						} catch (Exception e1) {
							stopDownloadAndError(e1);
						}
					} finally {
						if (dl != null) {
							dl.disconnect();
						}
					}
				}
			}.start();
		} else {
			Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Clears the running flag on the calling thread, then closes the dialog and shows the failure
	 * toast on the main thread.
	 */
	private void stopDownloadAndError(final Throwable th) {
		isContinueDownloadKopub = false;
		postHandler.post(() -> {
			downDialog.dismiss();
			Toast.makeText(EpubFontActivity.this, getString(R.string.kopubDownloadFail), Toast.LENGTH_SHORT).show();
		});
	}
	
	/**
	 * Runs on the worker thread. The dialog changes and the list rebuild are posted to the main
	 * thread, with the Cancel button hidden while unpacking. The zip is deleted before the list
	 * reloads.
	 */
	private void zipFileExtractFont(File kopubZipFile) throws IOException {

		postHandler.post(() -> {
			downDialog.setTitle(getString(R.string.kopubFontDownload));
			downDialog.setMessage(getString(R.string.font_install));
			Button btn = downDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if(btn != null)
				btn.setVisibility(View.GONE);
		});
		
		wirteZipEntry(kopubZipFile);
		
		kopubZipFile.delete();
		postHandler.post(() -> {
			downDialog.dismiss();
			fontListLayout.removeAllViews();
			fontList = BookPlayer.getInstance().getAppEnvironment().getFontList(EpubFontActivity.this, BookPlayer.getInstance().getEpubDocument() != null ? 3 : 2);// refresh list by font folder
			inflateFontList();
			checkedFontName();
			fontListLayout.invalidate();
		});
	}
	
	private void wirteZipEntry(File kopubZipFile) throws IOException {
		FileInputStream fis = new FileInputStream(kopubZipFile);
		ZipInputStream zis = new ZipInputStream(fis);
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// Directory entries are skipped; each file entry is written by extractFontFile
				// while the stream is positioned at that entry.
				if (ze.isDirectory()) {
					continue;
				} else {
					extractFontFile(zis, ze.getName());
				}
			}
		} catch(IOException e){
			throw e;
		} finally {
			zis.close();
		}
	}
	
	private void extractFontFile(final InputStream is, String fileName) throws IOException {
		boolean writeFlag = false;
		// Entries are written under the app's private files directory, keeping any folder part of
		// the entry name.
		File selectedFile = new File(getFilesDir(), fileName);
		// An entry name that resolves outside that directory aborts the whole extraction with an
		// IOException.
		if (!isInsideDirectory(getFilesDir(), selectedFile)) {
			throw new IOException("Invalid zip entry name: " + fileName);
		}
		FileOutputStream fos = null;
		try {
			if(selectedFile.exists()) {
				// An existing file is left untouched when its length equals what the stream
				// reports as available; otherwise it is overwritten.
				if (selectedFile.length() == is.available()) {
				} else {
					fos = openFileOutput(fileName, MODE_PRIVATE);
					writeFlag = true;
				}
			} else {
				fos = openFileOutput(fileName, MODE_PRIVATE);
				writeFlag = true;
			}
			if(is != null && fos != null) {
				if(writeFlag) {
					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = is.read(buffer, 0, 1024)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
				}
			}
		} catch(IOException e){
			throw e;
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so with base "/data/fonts" a
	 * file at "/data/fontsX/a.ttf" does not count as inside.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
