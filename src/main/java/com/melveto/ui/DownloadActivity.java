/*
 * Downloads the books passed in by the launching intent and then opens the viewer for the first
 * one marked for viewing. onCreate hands the list to a BookFileDownload: serial entries when
 * "is_serial" is true, otherwise generic list items. When notifyStop arrives, errors are reported
 * first: a DeviceCountException leads to a dialog posted through postHandler, and any other errors
 * are joined into one message. Only when there are no errors and the user has not cancelled does
 * checkViewYn pick a book to open or close the screen. checkViewYn also runs straight from
 * onCreate when adding the download returns false.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.BookFileDownload;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.control.ListItemParcelable;
import com.melveto.widget.SafeAlertDialog;

import java.util.ArrayList;

public class DownloadActivity extends AbstractProgressReceiveActivity{
	/**
	 * Start empty but are replaced by the intent's "list" extra, which may be null; checkViewYn
	 * tests for null before use.
	 */
	private ArrayList<ListItemParcelable> books;
	private ArrayList<SerialSplitDTO> serials;
	
	private Preference pref;
	/**
	 * Set by the cancel button so that a later notifyStop does not go on to open a book.
	 */
	private boolean cancelDownload;
	private BookFileDownload bfd;
	/**
	 * Result of adding the list to the downloader; while true, checkViewYn holds back its
	 * already-downloaded toast, and while false it runs at once without waiting for notifyStop.
	 */
	private boolean existDownload = false;
	/**
	 * Only one of books or serials is filled from the intent; the other stays an empty list, which
	 * lets checkViewYn tell which kind of list it got.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = BookPlayer.getInstance().getPreference();
		bfd = new BookFileDownload(this);
		books = new ArrayList<ListItemParcelable>();
		serials = new ArrayList<SerialSplitDTO>();
		
		if(getIntent() != null){
			Intent i = getIntent();
			if(i.getBooleanExtra("is_serial", false)){
				serials = i.getParcelableArrayListExtra("list");
				existDownload = bfd.addDownloadSerial(serials);
			}else{
				books = i.getParcelableArrayListExtra("list");
				existDownload = bfd.addDownloadGeneric(books);
			}			
			
			if(!existDownload)checkViewYn();
		}
	}
	
	@Override
	protected void onClickedCancelBtn() {
		// The flag is set before shutdown so that a notifyStop raised by the shutdown does not
		// call checkViewYn.
		cancelDownload = true;
		bfd.shutdown();
		finish();
	}

	@Override
	public void notifyStop() {
		super.notifyStop();
		// Only the first exception decides the path; if it is a DeviceCountException, any later
		// exceptions are dropped.
		if(!exceptionList.isEmpty()) {
			Throwable th = exceptionList.get(0);
			if (th instanceof DeviceCountException) {
				String message = th.getMessage();
				DeviceCountException e = (DeviceCountException) th;
				moveMyDeviceManagePage(message, e.memberNum(), e.userId());
			} else {
				String message = th.getMessage();
				// Joins all messages with newlines, e.g. messages "a", "b", "c" become "a\nb\nc".
				for (int i = 1; i < exceptionList.size(); i++) {
					message += "\n" + exceptionList.get(i).getMessage();
				}
				showDownloadErrorMessage(message);
			}
			// Clearing the list means a later notifyStop reports nothing again and can reach
			// checkViewYn.
			exceptionList.clear();
		}else if (!cancelDownload) {
			checkViewYn();
		}
	}
	
	/**
	 * Walks the list and stops at the first entry whose isView() is true, putting it into a
	 * ViewNextBookActivity intent. finish() only schedules closing, so the loop goes on past
	 * entries that are not for viewing, and a later viewable entry still launches the viewer.
	 */
	private void checkViewYn() {
		MyLibraryManager mlm = BookPlayer.getInstance().getMyLibraryManager();
		Intent it = new Intent(this, ViewNextBookActivity.class);
		
		if (books != null && !books.isEmpty()) {
			
			for (int j = 0; j < books.size(); j++) {
				
				ListItemParcelable it_p = books.get(j);
				
				// Series entries are stored as a download id, so the book record is looked up
				// through MyLibraryManager; plain DownloadDTO entries are passed as they are.
				if (it_p instanceof SeriesDTO) {
					SeriesDTO temp = (SeriesDTO) it_p;
					
					if (temp.isView()) {
						it.putExtra("book", mlm.getBook(temp.getDownload_id()));
						it.putExtra("series", temp);
						break;
					} else {
						// The already-downloaded toast appears once for each entry that is not for
						// viewing before a viewable one is found.
						if(!existDownload) Toast.makeText(this, "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요.", Toast.LENGTH_SHORT).show();
						
						finish();
					}
				} else {
					DownloadDTO temp = (DownloadDTO) it_p;
					
					if (temp.isView()) {
						it.putExtra("book", temp);
						break;
					} else {
						if(!existDownload) Toast.makeText(this, "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요.", Toast.LENGTH_SHORT).show();						
						finish();
					}
				}
			}
			
		} else if (serials != null && !serials.isEmpty()) {
			
			for (int j = 0; j < serials.size(); j++) {
				if (serials.get(j).isView()) {
					SerialSplitDTO temp = serials.get(j);
					
					it.putExtra("book", mlm.getBook(temp.getDownload_id()));
					it.putExtra("serial", temp);
					it.putExtra("loadContentState", 0);
					break;
				} else {
					if(!existDownload) Toast.makeText(this, "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요.", Toast.LENGTH_SHORT).show();
					
					finish();
				}
			}
			
		} else {
			finish();
		}
		
		// Extras are non-null only if some putExtra ran, which happens only when a viewable entry
		// was found; otherwise no activity is started.
		if (it.getExtras() != null) {
			it.putExtra("loadContentState", 0);
			startActivity(it);
			finish();
		}
	}
	
	/**
	 * Shows the device-limit dialog on postHandler. If the stored member number differs from the
	 * exception's member number (after memberNumBrace), a login-mismatch dialog is shown instead,
	 * and it only closes the screen.
	 */
	private void moveMyDeviceManagePage(final String message, final String member_num, final String user_id) {
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!pref.getMemberNum().equals(MelvetoURLUtil.memberNumBrace(member_num))) {
					new SafeAlertDialog(DownloadActivity.this)
							.setTitle("로그인 불일치")
							.setMessage(getString(R.string.user_id_missmatched_use_correct_login_id, user_id))
							.setPositiveButton("확인", (dialog, which) -> {
								dialog.dismiss();
								finish();
							}).show();
				} else {
					new SafeAlertDialog(DownloadActivity.this).setTitle("이용 단말기 대수 초과")
							.setMessage(message)
							.setPositiveButton("기기관리 이동", (dialog, which) -> {
								Intent intentDeviceManageWeb = new Intent(DownloadActivity.this, MyDeviceManageActivity.class);
								// The device key has its hyphens removed before it is added as a
								// parameter, e.g. "ab-12-cd" becomes "ab12cd".
								intentDeviceManageWeb.putExtra("url", MelvetoURLUtil.appendParameter(MelvetoURLUtil.appendMemberNum("https://www.ebook-store.example/mRoute.asp?page_type=device"), "device_key", pref.getDevice_key().replaceAll("-", "")));
								startActivity(intentDeviceManageWeb);
								finish();
							}).setNegativeButton("취소", (dialog, which) -> {
								dialog.dismiss();
								finish();
							}).show();
				}
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void downloadBookImg(final ArrayList<DownloadDTO> list) {
		// Runs BookImgDownload.doProcess off the main thread, passing this activity as the
		// ProgressReceive.
		AsyncTask<ProgressReceive, Void, Void> downloadImgAsync = new AsyncTask<ProgressReceive, Void, Void>() {

			@Override
			protected Void doInBackground(ProgressReceive... params) {				
				new BookImgDownload(list).doProcess(params[0]);
				return null;
			}
		};
		downloadImgAsync.execute(this);
	}
}
