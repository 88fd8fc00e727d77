/*
 * Runs the app's start-up screen. It first collects any denied runtime permissions and requests
 * them one at a time, then optionally shows a lock screen. It then runs a background task that
 * does one-time file setup, device registration, a version check, and handling of a deep-link Uri
 * from the launching intent. The Uri handling may store lent or purchased books in the local
 * library, download their images and files, and record in shared fields which book, series or
 * serial episode to open. The task's integer result, together with those fields and updateUrl,
 * decides in onPostExecute which activity starts next or whether an update dialog comes first.
 * Progress text goes through postHandler because most of the work runs on the task's worker
 * thread.
 */
package com.melveto.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2BWebService;
import com.melveto.hyoyeon.job.B2CDownService;
import com.melveto.hyoyeon.job.B2CWebService;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.hyoyeon.job.FindBookInfo;
import com.melveto.hyoyeon.job.InitExtractFont;
import com.melveto.hyoyeon.job.InitSampleDownload;
import com.melveto.hyoyeon.job.IntentFilter;
import com.melveto.hyoyeon.job.MoveBookImgFolder;
import com.melveto.hyoyeon.job.PreInit;
import com.melveto.hyoyeon.job.RegisterGcmDevice;
import com.melveto.hyoyeon.job.RegisterPmsDevice;
import com.melveto.hyoyeon.job.SyncBookFileDownload;
import com.melveto.hyoyeon.job.VersionCheck;
import com.melveto.hyoyeon.manage.UpdateLendInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.LibraryDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSPlayer;
import com.melveto.util.CallbackIndicator;
import com.melveto.widget.SafeAlertDialog;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the download-info callbacks so that expiry dates reported during file downloads are
 * written to the library; the activity itself is passed as that callback to SyncBookFileDownload.
 */
public class InitActivity extends AppCompatActivity implements BookFileDownloadCallback {

	/**
	 * Created during construction on the main thread, so every runnable posted through it runs on
	 * the UI thread; the worker-thread code uses it for all text-view and dialog updates.
	 */
	private Handler postHandler = new Handler();

	/**
	 * Result codes of the background task, switched on in onPostExecute and updateAlert. As final
	 * ints with constant initializers they are constant expressions, which is what lets them serve
	 * as case labels even though they are instance fields.
	 */
	public final int NONE = 0;
	public final int BOOKSHELF = 1;
	public final int OPEN_BOOK = 2;
	public final int MOVE_URL = 3;
	public final int MUST_UPDATE = 4;

	public final int ORDER_URL = 5;
	
	public final int DEVICE_COUNT_EXCEPTION = 6;

	private long startTimeMillis;

	/**
	 * Set only when the background task catches DeviceCountException, then forwarded to
	 * BookShelfActivity under the "exception" extra.
	 */
	private DeviceCountException exception;
	/**
	 * Read once when the activity is constructed, from the BookPlayer singleton; the start-up task
	 * saves the same preferences after each one-time setup step.
	 */
	private Preference pref = BookPlayer.getInstance().getPreference();
	private TextView tv;
	/**
	 * These open fields describe what to show when the result is OPEN_BOOK. They are filled on the
	 * worker thread and read in onPostExecute or the update dialog, where a series wins over a
	 * serial episode if both are set.
	 */
	private SeriesDTO openSeries;
	private SerialSplitDTO openSerial;
	private DownloadDTO openBook;

	private String order_num;

	/**
	 * Target passed to BookShelfActivity for a MOVE_URL result; only assigned from a non-empty
	 * link.
	 */
	private String moveUrl;

	/**
	 * Shelf start page chosen from settings when no Uri was given; it stays null for the bookshelf
	 * setting or when a Uri was handled.
	 */
	private String startPage;

	/**
	 * Non-null only when the version check returned a non-empty URL; its presence turns a
	 * BOOKSHELF or OPEN_BOOK result into MUST_UPDATE.
	 */
	private String updateUrl;

	/**
	 * Destination held back while the update prompt is shown, so cancelling the prompt can
	 * continue there.
	 */
	private int intentResult;
	
	/**
	 * Stays 0 until init runs. While it is 0 the back key finishes the activity; init sets it to 1
	 * and nothing resets it, so back is ignored from the lock screen or background task onward.
	 */
	private int state = 0;	// 부팅 진행중 back 방지처리를 위해...

	private MyLibraryManager mylibraryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);

		// The immersive sticky flags hide the status bar on KitKat and later; older releases keep
		// the default window.
		if (BookPlayer.hasKitKat()) {
			this.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		
		mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();

		// Start time for the minimum half-second display enforced at the end of the background
		// task.
		startTimeMillis = System.currentTimeMillis();
		tv = (TextView) this.findViewById(R.id.init_message);

		intentResult = NONE;
		updateUrl = null;
	
		permission_check_layout = (RelativeLayout)findViewById(R.id.permission_check_layout);
		permission_process_btn = (RelativeLayout)findViewById(R.id.permission_process_btn);
		// The button only appears when at least one permission was denied; pressing it hides the
		// prompt and starts requesting the denied permissions one at a time.
		permission_process_btn.setOnClickListener(view -> {
			permission_check_layout.setVisibility(View.GONE);
			permissionProcess();
		});
		
		state = 0;
		// Must exist before checkAllPermission runs, because that method fills it with the denied
		// permissions.
		requestPermissions = new ArrayList<>();
		// Any denied permission defers init until the request chain in checkNextPermission ends;
		// otherwise start-up proceeds immediately.
		if(checkAllPermission() > 0) {
			showPermissionPopup();
		}
		else {
			init();
		}
		
		
	}

	@Override
	public void onBackPressed() {
		if (state == 0) {
			this.finish();
		}
	}

	private RelativeLayout permission_check_layout;
	private RelativeLayout permission_process_btn;
	
	private ArrayList<Permission> requestPermissions;
	
	/**
	 * Collects without asking: each denied permission is appended to requestPermissions with its
	 * request code, and the count is returned. READ_EXTERNAL_STORAGE is checked only on Jelly Bean
	 * and later. The list is not cleared here, so a second call would add duplicates.
	 */
	private int checkAllPermission() {
		
		checkPermission("android.permission.READ_PHONE_STATE", PERMISSIONS_REQUEST_READ_PHONE_STATE, false);
		if(BookPlayer.hasJellyBean()) {
			checkPermission("android.permission.READ_EXTERNAL_STORAGE", PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, false);
		}
		checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, false);
		
		return requestPermissions.size();
	}
	
	/**
	 * Requests only the first pending permission, because the loop breaks after one pass; the rest
	 * are requested one by one from onRequestPermissionsResult through checkNextPermission. An
	 * empty list does nothing.
	 */
	private void permissionProcess() {
		Iterator<Permission> iterator = requestPermissions.iterator();
		while(iterator.hasNext()) {
			Permission permission = iterator.next();
			checkPermission(permission.name, permission.code, true);
			break;
		}
	}
	
	/**
	 * With request false it only records a denied permission. With request true it asks the system
	 * for a denied one; if the permission has meanwhile been granted, it drops it from the list
	 * and moves on. That can recurse through checkNextPermission until a denied entry is requested
	 * or init runs.
	 */
	private void checkPermission(String permission, int requestCode, boolean request) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
			if(request) {
				// 권한 없음
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
			else {
				requestPermissions.add(new Permission(permission, requestCode));
			}
		} 
		else {
			// 권한 있음
			if(request) {
				removePermission(permission);
				checkNextPermission();
			}
		}
	}
	
	/**
	 * Removes the first entry with that name. The loop breaks right after the removal, so the
	 * iterator is never advanced over the modified list.
	 */
	private void removePermission(String permission) {
		Iterator<Permission> iterator = requestPermissions.iterator();
		while(iterator.hasNext()) {
			Permission p = iterator.next();
			if(p.name.equals(permission)) {
				requestPermissions.remove(p);
				break;
			}
		}
	}
	
	/**
	 * Marks a refused permission with flag 1 so checkNextPermission skips it; the entry stays in
	 * the list.
	 */
	private void permissionFail(String permission) {
		Iterator<Permission> iterator = requestPermissions.iterator();
		while(iterator.hasNext()) {
			Permission p = iterator.next();
			if(p.name.equals(permission)) {
				p.flag = 1;
				break;
			}
		}
	}
	
	/**
	 * Resets every flag to 0, which would make checkNextPermission ask again for every permission
	 * still in the list.
	 */
	private void clearPermissionFlag() {
		Iterator<Permission> iterator = requestPermissions.iterator();
		while(iterator.hasNext()) {
			Permission p = iterator.next();
			p.flag = 0;
		}
	}
	
	/**
	 * Each request carries one permission, so only index 0 is read. An empty grant array, as when
	 * the request is cancelled, counts as a refusal. Whatever the outcome, checkNextPermission
	 * then requests the next pending permission or starts init.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        	case PERMISSIONS_REQUEST_READ_PHONE_STATE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 권한 있음
    				removePermission(permissions[0]);
				}
        		else {
        			// 권한 없음
        			permissionFail("android.permission.READ_PHONE_STATE");
            	}
            }
            break;
            
        	case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 권한 있음
    				removePermission(permissions[0]);
    			}
    			else {
    				// 권한 없음
    				permissionFail("android.permission.READ_EXTERNAL_STORAGE");
    			}
	        }
	        break;
	        
        	case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 권한 있음
    				removePermission(permissions[0]);
    			} 
    			else {
    				// 권한 없음
    				permissionFail("android.permission.WRITE_EXTERNAL_STORAGE");
    			}
    		}
    		break;
           
        }
        
        checkNextPermission();
        
	}
	
	/**
	 * Finds the first entry not yet refused and requests it. Init runs only when every remaining
	 * entry has flag 1 or the list is empty, so refused permissions do not block start-up.
	 * Example: with phone state granted and storage refused, the list ends up holding only storage
	 * with flag 1, so init runs.
	 */
	private void checkNextPermission() {
		boolean runInit = true;
		Iterator<Permission> iterator = requestPermissions.iterator();
		while(iterator.hasNext()) {
			Permission permission = iterator.next();
			if(permission.flag == 0) {
				runInit = false;
				checkPermission(permission.name, permission.code, true);
				break;
			}
		}
		
		if(runInit) {
			init();
		}
	}
	
	private void showPermissionPopup() {
		permission_check_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Request codes matched in onRequestPermissionsResult; like the result codes, they are
	 * constant expressions usable as case labels.
	 */
	public final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 0; 
	public final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1; 
	public final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2; 
	
	/**
	 * Blocks on the Firebase instance-id task, so it must run off the main thread; it is only
	 * called from the background task. Both device registrations run when the token differs from
	 * the stored one or the stored version differs from 20217, the same value given to
	 * VersionCheck.
	 */
	private void checkRegistrationInfo() {
		try {
			final boolean[] isUpdate = { false };
			
			try {
				// Tasks.await blocks until the task completes and throws if the task fails; that
				// failure is only logged, and the version comparison still runs.
				InstanceIdResult instanceIdResult = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId());
				String token = instanceIdResult.getToken();
				// The new token is saved before registering, so a failed registration is not
				// repeated on the next launch unless the version also differs.
				if (!token.equals(pref.getGcmToken())) {
					// Gcm Token이 변경됨
					isUpdate[0] = true;
					pref.setGcmToken(token);
					pref.save();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pref.getVersionInt() != 20217) {
				isUpdate[0] = true;
			}
			if (isUpdate[0]) {
				RegisterPmsDevice.register(pref);
				RegisterGcmDevice.register(pref);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point once permissions are settled: marks start-up as begun, then either shows the
	 * lock screen or starts the background task. The lock screen uses request code 1, which
	 * onActivityResult shares with the welcome page.
	 */
	private void init() {
		
		state = 1;
		
		if(pref.getLockBookshelfApp()) {
			Intent intent = new Intent(this, LockNumberActivity.class);
			intent.putExtra("callerActivity", 2);
			// The outcome arrives in onActivityResult, where result code 7 is the one that starts
			// initialize.
			startActivityForResult(intent, 1);
		}
		else {
			initialize();
		}
	}
	
	/**
	 * Runs all start-up work on an AsyncTask worker thread and returns a result code to
	 * onPostExecute on the main thread. The BookImageDownloadReceive passed to execute reaches
	 * doInBackground as p[0] and is handed to the free sample download.
	 */
	private void initialize() {

		new AsyncTask<ProgressReceive, String, Integer>() {

			protected Integer doInBackground(ProgressReceive... p) {
				try {

					// 필요 파일 조정 ........................................................................ s
					new PreInit().doProcess();

					Preference preference = BookPlayer.getInstance()
							.getPreference();
					if (!preference.isMoveBookImgFolder()) {
						this.publishProgress("책이미지 조정중입니다.");

						new MoveBookImgFolder().doProcess(InitActivity.this);
						preference.setMoveBookImgFolder(true);
						preference.save();
					}
					
					if (!preference.isInstalledFont()) {
						this.publishProgress("폰트 파일 조정중입니다.");
						new InitExtractFont().doProcess();
						preference.setInstalledFont(true);
						preference.save();
					}
					
					if (!preference.isInstallTTSVoice()) {
						this.publishProgress("TTS voice 파일 복사 중입니다.");
						TTSPlayer.ttsVoiceCopyAll(InitActivity.this);
						preference.setInstallTTSVoice(true);
						preference.save();
					}
					// ........................................................................ e

					if (BookPlayer.getInstance().isConnectedNetwork()) {

						// 무료 전자책 다운로드 여부 ............................................... s
						if (!preference.isDownloadFreeBook()) {
							this.publishProgress("무료 전자책 다운로드 중입니다.");
							try {
								// Any failure here is swallowed so the rest of start-up continues.
								new InitSampleDownload().doProcess(p[0]);
							} catch (Throwable t) {
							}
						}
						// ........................................................................ e

						// google play 인증 정보 등록
						// --------------------------------------------------- s

						if (BookPlayer.getInstance()
								.isGooglePlayServiceAvaliable()) {
							checkRegistrationInfo();
						}
						// --------------------------------------------------- e

						// 버전 체크
						// --------------------------------------------------- s
						try {
							// A null or empty URL means there is no update page; a thrown error is
							// logged and also leaves updateUrl unset.
							String url = new VersionCheck(20217)
											.checkVersion(true);
							if (url != null && !"".equals(url)) {
								// 업그레이드 페이지가 존재
								updateUrl = url;
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
						// --------------------------------------------------- e

					}
					// A launching Uri is turned into a destination by intentService; without one,
					// the shelf opens, possibly with a start page.
					int uri = 0;
					if (getIntent() != null && getIntent().getData() != null) {
						// Intent service process
						// --------------------------------------------------- s
						uri = intentService();
						// --------------------------------------------------- e
					} else {
						uri = BOOKSHELF;
						// The start page chosen in the settings opens over the shelf; the shelf
						// (INIT_SET_BOOKSHELF) opens none.
						switch (pref.getInitMainPage()) {
						case InitMainSelectActivity.INIT_SET_LIBRARY:
							startPage = AppEnvironment.B2BLIBRARY_PAGE;
							break;
						case InitMainSelectActivity.INIT_SET_MELVETO:
							startPage = AppEnvironment.INIT_PAGE;
							break;
						case InitMainSelectActivity.INIT_SET_WEBSTORY:
							startPage = AppEnvironment.STORYCUBE_PAGE;
							break;
						case InitMainSelectActivity.INIT_SET_WEBTOON:
							startPage = AppEnvironment.WEBTOON_PAGE;
							break;
						}
					}

					// Example: if 120 ms have passed, the thread sleeps 380 ms more; at 500 ms or
					// later it does not sleep.
					long runtime = System.currentTimeMillis() - startTimeMillis;
					if (runtime < 500L) {
						// 최소한 0.5초동안 화면에 보여준다.
						try {
							Thread.sleep(500L - runtime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The update prompt replaces only the shelf or a book opening; MOVE_URL and
					// the other results go ahead without it. The replaced destination is kept in
					// intentResult.
					if (updateUrl != null) {

						if (uri == BOOKSHELF || uri == OPEN_BOOK) {
							// update page를 보여주어야 함.
							intentResult = uri;
							return MUST_UPDATE;
						}

					}

					return uri;
				} 
				catch (DeviceCountException e) {
					exception = e;
					return DEVICE_COUNT_EXCEPTION;
				}
				catch (Throwable t) {
					// errorStop shows the stack trace; the task then returns NONE, which
					// onPostExecute ignores, so the dialog's button is what finishes the activity.
					errorStop(t);
				}

				return NONE;
			}

			protected void onProgressUpdate(String... progress) {
				// Messages from publishProgress arrive here on the main thread.
				tv.setText(progress[0]);
			}

			protected void onPostExecute(Integer result) {
				// When BookPlayer.IS_B2C is true and the welcome page has not been checked, the
				// welcome page takes precedence over every result, including MUST_UPDATE. Its
				// outcome returns through onActivityResult with request code 1.
				if (!pref.isCheckedWelcomePage() && BookPlayer.IS_B2C) {
					// profile view
					Intent intent = new Intent(InitActivity.this,
							WelcomeActivity.class);
					startActivityForResult(intent, 1);
				} else {
					switch (result) {
					case BOOKSHELF:
						Intent intent = new Intent(InitActivity.this,
								BookShelfActivity.class);
						// startPage may be null, in which case the extra carries null.
						intent.putExtra("url", startPage);
						startActivity(intent);
						InitActivity.this.finish();
						break;
					case OPEN_BOOK:
						intent = new Intent(InitActivity.this,
								LoadActivity.class);
						intent.putExtra("book", openBook);

						if (openSeries != null) {
							intent.putExtra("series", openSeries);
						} else if (openSerial != null) {
							intent.putExtra("serial", openSerial);
						}

						startActivity(intent);
						InitActivity.this.finish();
						break;
					case MOVE_URL:
						intent = new Intent(InitActivity.this,
								BookShelfActivity.class);
						intent.putExtra("url", moveUrl);
						startActivity(intent);
						InitActivity.this.finish();
						break;

					case MUST_UPDATE:
                        updateAlert();
						break;
					case DEVICE_COUNT_EXCEPTION:
						intent = new Intent(InitActivity.this, BookShelfActivity.class);
						intent.putExtra("exception", exception);
						startActivity(intent);
						InitActivity.this.finish();
						break;
					default:
						break;
					}
				}
			}

		}.execute(new BookImageDownloadReceive());
	}

    /**
     * Shows the update dialog on the UI thread. Confirming opens updateUrl with ACTION_VIEW and
     * finishes; if starting that activity throws, an error alert is shown whose button also
     * finishes. Cancelling resumes the destination saved in intentResult, which is only ever
     * BOOKSHELF or OPEN_BOOK.
     */
    private void updateAlert() {
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				new SafeAlertDialog(InitActivity.this)
                        .setTitle(getString(R.string.dialog_app_update))
                        .setMessage(getString(R.string.dialog_request_app_update))
                        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                            Uri uri = Uri.parse(updateUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                                finish();
                            } catch (Throwable t) {
                                showAlert(getString(R.string.dialog_app_update), getString(R.string.dialog_error_app_update));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                            switch (intentResult) {

                                case BOOKSHELF:
                                    Intent intent = new Intent(InitActivity.this, BookShelfActivity.class);
                                    intent.putExtra("url", startPage);
                                    startActivity(intent);
                                    InitActivity.this.finish();
                                    break;

                                case OPEN_BOOK:
                                    intent = new Intent(InitActivity.this, LoadActivity.class);
                                    intent.putExtra("book", openBook);
                                    if (openSeries != null) {
                                        intent.putExtra("series", openSeries);
                                    } else if (openSerial != null) {
                                        intent.putExtra("serial", openSerial);
                                    }
                                    startActivity(intent);
                                    InitActivity.this.finish();
                                    break;
                            }

                        }).show();
			}
		});

    }

    /**
     * Does nothing when the activity is already finishing; otherwise it shows a one-button dialog
     * whose button finishes the activity.
     */
    private void showAlert(final String title, final String msg) {
		if (this.isFinishing()) {
			return;
		}

		postHandler.post(new Runnable() {
			public void run() {

				new SafeAlertDialog(InitActivity.this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("확인", (dialog, which) -> {
							InitActivity.this.finish();
						}).show();
			}
		});

	}

	/**
	 * Prints the stack trace into a memory buffer on the calling thread, then shows it as UTF-8
	 * text in a dialog on the UI thread; confirming finishes the activity. The 200 is only the
	 * buffer's initial size, which grows as needed.
	 */
	private void errorStop(final Throwable t) {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
		t.printStackTrace(new PrintStream(bout));

		postHandler.post(new Runnable() {
			public void run() {

				SafeAlertDialog dialog = new SafeAlertDialog(InitActivity.this);
				dialog.setTitle("App 에러 발생");
				try {
					dialog.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				dialog.setPositiveButton("확인", (dialog1, which) -> InitActivity.this.finish());
				dialog.show();
			}
		});

	}

	/**
	 * Parses the launching Uri with IntentFilter and performs the matching action. It returns
	 * OPEN_BOOK or MOVE_URL when something should be shown and BOOKSHELF otherwise. Codes without
	 * a case, and branches whose data is missing, fall back to BOOKSHELF. The actions run on the
	 * worker thread and may download files before returning.
	 */
	private int intentService() throws Exception {
		int uri = BOOKSHELF;
		Uri data = this.getIntent().getData();

		IntentFilter filter = new IntentFilter(data);
		int result = filter.parse();

		switch (result) {
		// b2b 대출 정보
		// --------------------------------------------------------- s
		case 6:
			// Only a response with a null or empty error code is acted on; otherwise nothing is
			// stored and the shelf opens.
			B2BWebService info = filter.findB2b();
			if (info != null) {
				if (info.getErrorCode() == null || "".equals(info.getErrorCode())) {
					ArrayList<DownloadDTO> series = info.getSeries();
					// A non-empty series list takes the lend-package path; otherwise the
					// single-book lend path below is used.
					if (series != null && !series.isEmpty()) {
						ArrayList<LendDTO> lends = info.getLends();
						DownloadDTO download = info.getDownload();

						MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
						DownloadDTO existBook = manager.findBook(download.getBook_num(),
								download.getSplit_num(), download.getFile_type());
						// A stored copy registered by another user is deleted and forgotten, so
						// the book is downloaded again for the current user.
						if(existBook != null && 
								!download.getUser_num().equals(existBook.getUser_num())) {
							// 기존에 등록된 도서가 있고, 등록한 사용자와 현재 사용자가 다를 경우,
							// 기존에 등록된 도서를 삭제한다.
							ArrayList<Long> downloadIdList = new ArrayList<>();
							downloadIdList.add(existBook.getId());
							manager.deleteBookList(downloadIdList);
							existBook = null;
						}
						
						LibraryDTO library = info.getLibrary();
						pubLendPackage(library, series, lends);

						if(download != null) {
							if (info.isOpenViewer()) {
								SeriesDTO enableBook = manager.findSeries(
										download.getBook_num(), download.getSplit_num(), download.getFile_type());

								// The stored file is reused only if a local record survived and
								// its series has a non-empty download time; then the lend info is
								// refreshed instead of downloading. Otherwise every book in the
								// series list is downloaded.
								if (existBook != null && enableBook.getDownload_time() != null
										&& !"".equals(enableBook.getDownload_time())) {
									openBook = existBook;

									SeriesDTO seriesDTO = manager.findSeries(download.getBook_num(), download.getSplit_num(),
											download.getFile_type());
									openSeries = seriesDTO;
									// 라이선스 갱신이 되어야 함
									checkB2bLendInfoIntent(openBook, seriesDTO);
								}
								else {
									downloadB2bBook(series);
								}
								
								uri = OPEN_BOOK;
								
							}
						}
					}
					else {
						DownloadDTO book = info.getDownload();
						if (book != null) {
							ArrayList<DownloadDTO> list = new ArrayList<>();
							list.add(book);
							LibraryDTO library = info.getLibrary();

							LendDTO lend = info.getLend();
							pubMyLibraryLend(library, book, lend);

							if (info.isOpenViewer()) {
								MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
								DownloadDTO enableBook = manager.findBook(list.get(0).getBook_num(),
										list.get(0).getSplit_num(), list.get(0).getFile_type());

								// Same rule for a single lend: a record with a non-empty download
								// time is opened as it is after refreshing its lend info;
								// otherwise the book is downloaded.
								if (enableBook != null && enableBook.getDownload_time() != null
										&& !"".equals(enableBook.getDownload_time())) {
									openBook = enableBook;
									checkB2bLendInfoIntent(openBook, null);
								} else {
									downloadB2bBook(list);
								}
								
								uri = OPEN_BOOK;
								
							}
						}
					}
				}
			}

			break;
		// --------------------------------------------------------- e
		case 3: // 미리보기
			// OPEN_BOOK is returned even when the book-information lookup failed, because that
			// IOException is swallowed inside; a failed download still propagates.
			downloadPreview(filter.getBook_num());
			uri = OPEN_BOOK;
			break;
		case 8: // 미리듣기
			downloadPreListen(filter.getBook_num());
			uri = OPEN_BOOK;
			break;
		case 7: // 링크 이동
			String url = filter.getMove();
			if (url != null && !"".equals(url)) {
				moveUrl = url;
				uri = MOVE_URL;
			}
			break;
		case 9: // b2c 주문
			// order_num is kept in a field, and webOrder runs only for a non-empty order number;
			// here view comes from the Uri itself.
			order_num = filter.getOrder_num();
			if (order_num != null && !"".equals(order_num)) {
				String serialNum = filter.getSerial_num();
				webOrder(order_num, serialNum);
			}

			view = filter.getView();
			// The book opens only if webOrder set openBook and the Uri asked for viewing with Y,
			// case-insensitively.
			if (openBook != null && "Y".equalsIgnoreCase(view)) {
				uri = OPEN_BOOK;
			}
			break;
		case 10: // b2c 다운로드

			// Here view is not read from the Uri; webDown sets it from the view_yn values in its
			// response.
			cb = filter.getCb();

			if (cb != null && !"".equals(cb)) {
				webDown(cb);
				if (openBook != null && "Y".equalsIgnoreCase(view)) {
					uri = OPEN_BOOK;
				}
			}
			break;
		}

		return uri;
	}

	/**
	 * Builds a preview record (service type 4, split 00, empty file type, owner set to the device
	 * key) and fills in its details with FindBookInfo. It then downloads the file synchronously
	 * while posting progress text. A failed lookup is ignored, so the title shown may be null, but
	 * a failed download propagates.
	 */
	private void downloadPreview(String bookNum) throws Exception {
		openBook = new DownloadDTO();
		openBook.setService_type(4);
		openBook.setUser_num(BookPlayer.getInstance().getPreference()
				.getDevice_key());
		openBook.setBook_num(bookNum);
		openBook.setSplit_num("00");
		openBook.setFile_type("");

		FindBookInfo findbook = new FindBookInfo();

		try {
			findbook.findBookInfo(openBook.getBook_num(), openBook);

		} catch (IOException e) {
		}

		final String title = openBook.getTitle();


		postHandler.post(new Runnable() {
			public void run() {
				if (tv != null) {
					String message = InitActivity.this
							.getString(R.string.download_bookfile_progress)
							+ "\n" + title;
					tv.setText(message);
				}
			}
		});

		SyncBookFileDownload sync = new SyncBookFileDownload();
		sync.doProcess(openBook, this, new DownloadCallback(title));



		postHandler.post(new Runnable() {
			public void run() {
				String message = InitActivity.this
						.getString(R.string.download_bookfile_progress)
						+ "\n" + title + " 완료";
				tv.setText(message);
			}
		});
	}

	/**
	 * Same steps as downloadPreview except for file type D.
	 */
	private void downloadPreListen(String bookNum) throws Exception {
		openBook = new DownloadDTO();
		openBook.setService_type(4);
		openBook.setUser_num(BookPlayer.getInstance().getPreference()
				.getDevice_key());
		openBook.setBook_num(bookNum);
		openBook.setSplit_num("00");
		openBook.setFile_type("D");

		FindBookInfo findbook = new FindBookInfo();

		try {
			findbook.findBookInfo(openBook.getBook_num(), openBook);

		} catch (IOException e) {
		}

		final String title = openBook.getTitle();


		postHandler.post(new Runnable() {
			public void run() {
				if (tv != null) {
					String message = InitActivity.this
							.getString(R.string.download_bookfile_progress)
							+ "\n" + title;
					tv.setText(message);
				}
			}
		});

		SyncBookFileDownload sync = new SyncBookFileDownload();
		sync.doProcess(openBook, this, new DownloadCallback(title));



		postHandler.post(new Runnable() {
			public void run() {
				String message = InitActivity.this
						.getString(R.string.download_bookfile_progress)
						+ "\n" + title + " 완료";
				tv.setText(message);
			}
		});
	}

	/**
	 * Stores one lend in the library; the cover images are fetched only when the manager returns a
	 * record.
	 */
	private void pubMyLibraryLend(LibraryDTO library, DownloadDTO book,
			LendDTO lend) throws Exception {

		DownloadDTO download = BookPlayer
				.getInstance()
				.getMyLibraryManager()
				.pubMyLibraryLend(library, book, lend);
		if (download != null) {
			ArrayList<DownloadDTO> list = new ArrayList<>();
			list.add(download);
			BookImgDownload bookImg = new BookImgDownload(list);
			bookImg.doProcess(new BookImageDownloadReceive());

		}
	}

	/**
	 * For B2B books with service type 3 or 11, a network connection and a stored lend, starts
	 * UpdateLendInfo on its own thread. Only an expired book waits for that thread, so the viewer
	 * gets the refreshed lend; otherwise the update continues while start-up proceeds. A missing
	 * series gives series id 0.
	 */
	private void checkB2bLendInfoIntent(DownloadDTO downloadDTO, SeriesDTO seriesDTO) {

		Thread licenseCheckThread = null;

		// b2b service type
		if (BookPlayer.getInstance().isConnectedNetwork() && downloadDTO != null
				&& (downloadDTO.getService_type() == 3 || downloadDTO.getService_type() == 11)) {

			LendDTO lend = mylibraryManager.findLend(downloadDTO.getId());
			if (lend != null && lend.getLendinfo_path() != null && !"".equals(lend.getLicense_path())) {

				long download_id = downloadDTO.getId();
				long series_id = 0;
				if (seriesDTO != null) {
					series_id = seriesDTO.getId();
				}

				licenseCheckThread = new Thread(new UpdateLendInfo(download_id, series_id), "UpdateLendInfo");
				licenseCheckThread.start();

				if (downloadDTO.isExpire()) {
					// 만료된 도서인 경우, lend_info 값을 업데이트 할 때까지 기다려야 한다.
					try {
						licenseCheckThread.join();
					} catch (InterruptedException e) {
					}
				}

			}
		}

	}

	/**
	 * Downloads every entry in the list in order. The first entry's title labels all progress
	 * messages, and only the series returned by the first download becomes openSeries. The list
	 * must be non-empty, since its first element is read unconditionally.
	 */
	private void downloadB2bBook(ArrayList<DownloadDTO> downloadDtos) throws Exception {

		openBook = downloadDtos.get(0);
		final String title = openBook.getTitle();

		postHandler.post(new Runnable() {
			public void run() {
				if (tv != null) {
					String message = InitActivity.this
							.getString(R.string.download_bookfile_progress)
							+ "\n" + title;
					tv.setText(message);
				}
			}
		});

		SyncBookFileDownload sync = new SyncBookFileDownload();

		for (int i = 0; i < downloadDtos.size(); i++) {
			DownloadDTO dto = downloadDtos.get(i);

			if (i == 0) {
				openSeries = sync.doB2BProcess(dto, new DownloadCallback(title));
			} else {
				sync.doB2BProcess(dto, new DownloadCallback(title));
			}
		}

		postHandler.post(new Runnable() {
			public void run() {
				String message = InitActivity.this
						.getString(R.string.download_bookfile_progress)
						+ "\n" + title + " 완료";
				tv.setText(message);
			}
		});
	}

	/**
	 * Stores a lend package, the series books plus their lends, and fetches images for whatever
	 * records the manager returns.
	 */
	private void pubLendPackage(LibraryDTO library,
			ArrayList<DownloadDTO> downloadList, ArrayList<LendDTO> lendList)
			throws Exception {
		ArrayList<DownloadDTO> downloads = BookPlayer.getInstance()
				.getMyLibraryManager()
				.putLend(library, downloadList, lendList);
		if (downloads != null) {
			BookImgDownload bookImg = new BookImgDownload(downloads);
			bookImg.doProcess(new BookImageDownloadReceive());
		}
	}

	/**
	 * Fetches a B2C order and stores it. With a serial number, the serial and its episodes are
	 * stored and the first episode the server marked for viewing is downloaded. Without one, the
	 * book list is stored and its first book is downloaded. Any download failure is rethrown as an
	 * IOException carrying only the message.
	 */
	private void webOrder(String orderNum, String serialNum) throws IOException {

		B2CWebService web = new B2CWebService(orderNum, serialNum);
		web.process();
		
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();

		if (serialNum != null && !"".equals(serialNum)) {
			// serial packaage

			DownloadDTO serial = web.getSerial();
			ArrayList<SerialSplitDTO> serialList = web.getSeriallist();

			if (serial != null && serialList != null && !serialList.isEmpty()) {

				ArrayList<SerialSplitDTO> list = manager.putMyLibrarySerial(serial, serialList);

				// view로 지정된 첫 회차를 화면에 띄운다.
				if (list != null && !list.isEmpty()) {
					// Walks the episodes in the server's order and matches stored ones by split
					// number, so the first viewable episode in server order wins. Example: server
					// order 01 (not viewable), then 02 (viewable), both stored; openSplit becomes
					// the stored 02.
					SerialSplitDTO openSplit = null;
					for (int i = 0; i < serialList.size(); i++) {
						for (int j = 0; j < list.size(); j++) {
							if (serialList.get(i).getSplit_num().equals(list.get(j).getSplit_num())) {
								if (serialList.get(i).isView()) {
									openSplit = list.get(j);
									break;
								}
							}
						}

						if (openSplit != null) {
							break;
						}
					}

					// Images are fetched for the parent book, found through the first stored
					// episode's download id, before the episode file is downloaded.
					long downloadId = list.get(0).getDownload_id();
					DownloadDTO download = BookPlayer.getInstance()
							.getMyLibraryManager().getBook(downloadId);
					ArrayList<DownloadDTO> downloadList = new ArrayList<>();
					downloadList.add(download);
					BookImgDownload downloadImg = new BookImgDownload(
							downloadList);
					downloadImg.doProcess(new BookImageDownloadReceive());

					try {
						if (openSplit != null) {
							downloadB2cSerial(download, openSplit);
						}

					} catch (Exception t) {
						throw new IOException(t.getMessage());
					}

				}
			}

		} else {
			ArrayList<DownloadDTO> list = web.getList();

			if (list != null && !list.isEmpty()) {

				ArrayList<DownloadDTO> retun = manager.putMyLibraryBook(list, null);

				// 중지되거나 에러가 발생되어도 이미지는 다운로드 받는다.
				if (retun != null && !retun.isEmpty()) {
					BookImgDownload downloadImg = new BookImgDownload(retun);
					downloadImg.doProcess(new BookImageDownloadReceive());
				}

				try {
					// Only the first book of the order is downloaded and opened.
					downloadB2cBook(list.get(0));
				} catch (Exception t) {
					throw new IOException(t.getMessage());
				}
			}
		}
	}
	


	/**
	 * Resolves the stored record for a book, falling back through its series when the book itself
	 * has no record, and sets openBook and openSeries. If nothing is found it returns without
	 * touching openBook, so the caller's OPEN_BOOK check fails. If the book or series file already
	 * has a file name and download time, it skips downloading, and no completion message is
	 * posted.
	 */
	private void downloadB2cBook(DownloadDTO downloadDTO) throws Exception {
		
		MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();

		DownloadDTO download = manager.findBook(downloadDTO.getBook_num(),
				downloadDTO.getSplit_num(), downloadDTO.getFile_type());

		if (download == null) {
			if(downloadDTO.getSeries_num() != null && !"".equals(downloadDTO.getSeries_num())) {
				SeriesDTO series = manager.findSeries(downloadDTO.getBook_num(), downloadDTO.getSplit_num(), downloadDTO.getFile_type());
				openSeries = series;
				if(series != null) {
					// series의 download id로 등록된 book을 찾는다.
					download = manager.getBook(series.getDownload_id());
				}
			}
			
			if(download == null) {
				return;
			}
		}
		else {
			if(downloadDTO.getSeries_num() != null && !"".equals(downloadDTO.getSeries_num())) {
				openSeries = manager.findSeries(downloadDTO.getBook_num(), downloadDTO.getSplit_num(), downloadDTO.getFile_type());
			}
		}
		
		openBook = download;
		
		String title = null;
		
		// A series title takes precedence in the progress messages.
		if (openSeries == null) {
			title = download.getTitle();            
        } 
        else {
            title = openSeries.getTitle();
        }
		
		final String t = title;

		postHandler.post(() -> {
            if (tv != null) {
                String message = InitActivity.this
                        .getString(R.string.download_bookfile_progress)
                        + "\n" + t;
                tv.setText(message);
            }
        });
		
		SyncBookFileDownload sync = new SyncBookFileDownload();

		// file 및 이미지가 다운로드 되어 있지 않은 경우
		if (openSeries == null) {
		    if(openBook.getFile_name() != null && openBook.getDownload_time() != null) {
                // 파일이 이미 다운로드되어 있으면 다시 받지 않는다.
                return;
            }
			sync.doProcess(openBook, this, new DownloadCallback(t));
        } 
        else {
            if(openSeries.getFile_name() != null && 
            		openSeries.getDownload_time() != null) {
            	return;
            }
            sync.doProcess(openBook, openSeries, this, new DownloadCallback(t));
        }
		
		postHandler.post(() -> {
            String message = InitActivity.this
                    .getString(R.string.download_bookfile_progress)
                    + "\n" + t + " 완료";
            tv.setText(message);
        });
	}

	

	/**
	 * Downloads one serial episode and sets both openBook and openSerial; the progress label is
	 * the book title, a space, then the episode name.
	 */
	private void downloadB2cSerial(DownloadDTO downloadDTO,
			SerialSplitDTO serialDTO) throws Exception {

		SyncBookFileDownload sync = new SyncBookFileDownload();

		openBook = downloadDTO;
		openSerial = serialDTO;

		final String title = openBook.getTitle() + " "
				+ openSerial.getName();



		postHandler.post(new Runnable() {
			public void run() {
				if (tv != null) {
					String message = InitActivity.this
							.getString(R.string.download_bookfile_progress)
							+ "\n" + title;
					tv.setText(message);
				}
			}
		});

		sync.doProcess(openBook, openSerial, this, new DownloadCallback(title));



		postHandler.post(new Runnable() {
			public void run() {
				String message = InitActivity.this
						.getString(R.string.download_bookfile_progress)
						+ "\n" + title + " 완료";
				tv.setText(message);
			}
		});
	}
	
	/**
	 * Parameters of the B2C download link. view is also written by webDown and noLoginWebDown, and
	 * intentService reads it afterwards to decide on OPEN_BOOK.
	 */
	private String cb;
	private String view;

	/**
	 * Written from notifyBegin and read later in posted runnables, so each message shows whichever
	 * title is current when the runnable runs.
	 */
	private String downloadTitle; // 다운로드 중인 도서 제목

	/**
	 * Fetches the download list named by cb. A user number of "free" means no login: nothing is
	 * stored, and noLoginWebDown downloads directly. Otherwise books and serials are stored with
	 * their images, and the first book marked view_yn Y is downloaded, or failing that the first
	 * such serial episode. DeviceCountException is rethrown unchanged so the task can route it;
	 * other failures become IOException.
	 */
	private void webDown(String cb) throws IOException, JSONException, DeviceCountException  {
		B2CDownService web = new B2CDownService(cb);
		web.process();

		if ("free".equals(web.getUser_num())) {
			noLoginWebDown(web);
			
			
		} 
		else {

			MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
			JSONArray book = web.getBookJSONArray();
			JSONArray serial = web.getSerialJSONArray();
			
			ArrayList<DownloadDTO> downloadList = manager.putMyLibraryBook(book);
			String serialNum = null, splitNum = null, fileTyp = null;
			DownloadDTO openDownload = null;

			// 중지되거나 에러가 발생되어도 이미지는 다운로드 받는다.
			if (downloadList != null && !downloadList.isEmpty()) {
				// 목록에 담겨있는 도서의 이미지를 다운로드 받는다.
				BookImgDownload downloadImg = new BookImgDownload(downloadList);
				downloadImg.doProcess(new BookImageDownloadReceive());
				
			}

			for (int i = 0; i < book.length(); i++) {
				JSONObject j = book.getJSONObject(i);
				// view keeps the last view_yn value read, and the loop stops at the first Y, so
				// view ends as Y when one exists. Example: entries N then Y leave view as Y and
				// open the second book.
				if (j.has("view_yn")) {
					view = j.getString("view_yn");
					if ("Y".equalsIgnoreCase(view)) {
						String bookNum = j.getString("book_num");
						splitNum = j.getString("split_num");
						fileTyp = j.getString("file_type");
						openDownload = manager.makeDownloadBook(j);
						
						// 화면에 보여줄 도서는 첫 번째 것만 사용한다.
						break;
					}
				}
			}

			// A new list holds the serial package images; the book images were already
			// handed to BookImgDownload.
			downloadList = new ArrayList<>();
			
			// Each stored episode contributes its parent book's record, so a parent appears once
			// for every stored episode.
			ArrayList<SerialSplitDTO> serialList = manager.putMyLibrarySerial(serial);
			if(serialList != null && !serialList.isEmpty()) {
				for(int i = 0; i < serialList.size(); i++) {
					long downloadId = serialList.get(i).getDownload_id();
					DownloadDTO download = BookPlayer.getInstance().getMyLibraryManager().getBook(downloadId);
					downloadList.add(download);
				}
			}
			
			// 중지되거나 에러가 발생되어도 이미지는 다운로드 받는다.
			if (downloadList != null && !downloadList.isEmpty()) {
				// 목록에 담겨있는 도서의 이미지를 다운로드 받는다.
				BookImgDownload downloadImg = new BookImgDownload(downloadList);
				downloadImg.doProcess(new BookImageDownloadReceive());
				
			}
			
			// This scan runs only when no book was chosen, since a chosen book takes
			// precedence below.
			for (int i = 0; openDownload == null && i < serial.length(); i++) {
				JSONObject j = serial.getJSONObject(i);
				if (j.has("view_yn")) {
					view = j.getString("view_yn");
					if ("Y".equalsIgnoreCase(view)) {
						// 이 값은 serial_num 입니다.
						serialNum = j.getString("serial_num");
						splitNum = j.getString("split_num");
						fileTyp = j.getString("file_type");
						
						// 화면에 보여줄 회차는 첫 번째 것만 사용한다.
						break;
					}
				}
			}
			
			
			// 화면에 보여지는 책이 있는 경우
			if (openDownload != null) {
				try {
					downloadB2cBook(openDownload);
				}
				catch(DeviceCountException e) {
					throw e;
				}
				catch (Exception t) {
					throw new IOException(t.getMessage());
				}
			}
			else if (serialNum != null) {
				// 화면에 보여지는 회차가 있는 경우
				try {
					// The serial is looked up by its serial number, then the episode by download
					// id, split number and file type.
					DownloadDTO download = manager.findBook(serialNum);
					SerialSplitDTO split = manager.findSerial(download.getId(), splitNum, fileTyp);
					downloadB2cSerial(download, split);
				} 
				catch(DeviceCountException e) {
					throw e;
				}
				catch (Exception t) {
					throw new IOException(t.getMessage());
				}
			}

		}

	}


	/**
	 * Builds records straight from the JSON without storing them. A serial episode marked Y
	 * overrides any book marked Y and forces view to Y. The chosen item is then downloaded, with
	 * any failure rethrown as IOException.
	 */
	private void noLoginWebDown(B2CDownService web) throws IOException, JSONException {
		JSONArray book = web.getBookJSONArray();
		JSONArray serial = web.getSerialJSONArray();

		SerialSplitDTO openSerial = null;
		DownloadDTO openDownload = null;

		for (int i = 0; i < book.length(); i++) {
			JSONObject j = book.getJSONObject(i);
			if (j.has("view_yn")) {
				view = j.getString("view_yn");
				if ("Y".equalsIgnoreCase(view)) {
					openDownload = MyLibraryManager.makeDownloadBook(j);
					break;
				}
			}
		}

		for (int i = 0; i < serial.length(); i++) {
			JSONObject j = serial.getJSONObject(i);
			if (j.has("view_yn")) {
				if ("Y".equalsIgnoreCase(j.getString("view_yn"))) {
					view = "Y";
					openDownload = MyLibraryManager.makeDownloadSerial(j);
					openSerial = MyLibraryManager.makeSerialSplit(j);
					break;
				}
			}
		}
		
		try {
			if (openSerial != null) {
				downloadB2cSerial(openDownload, openSerial);
			}
			else {
				downloadNoLoginBook(openDownload);
			}
		} catch (Exception t) {
			throw new IOException(t.getMessage());
		}
	}

    /**
     * Sets openBook. A non-empty series number also builds openSeries from the record and, after
     * that conversion, sets the record's service type to 8. Already-downloaded files are not
     * fetched again, and then no completion text is posted.
     */
    private void downloadNoLoginBook(DownloadDTO downloadDTO) throws Exception {

        openBook = downloadDTO;
        
        if(openBook.getSeries_num() != null && !"".equals(openBook.getSeries_num())) {
        	// 시리즈 도서인 경우 Series 정보를 만든다.
        	openSeries = new SeriesDTO();
        	MyLibraryManager.convertDownloadDTO2SeriesDTO(downloadDTO, openSeries);
			// 서비스 타입 변경
			downloadDTO.setService_type(8);
        }

        final String title = openBook.getTitle();

        postHandler.post(new Runnable() {
            public void run() {
                if (tv != null) {
                    String message = InitActivity.this
                            .getString(R.string.download_bookfile_progress)
                            + "\n" + title;
                    tv.setText(message);
                }
            }
        });

        SyncBookFileDownload sync = new SyncBookFileDownload();


        if (openSeries == null) {
            if(openBook.getFile_name() != null && openBook.getDownload_time() != null) {
                // 파일이 이미 다운로드되어 있으면 다시 받지 않는다.
                return;
            }
            sync.doProcess(openBook, InitActivity.this, new DownloadCallback(title));
        } 
        else {
            if (openSeries.getFile_name() != null && openSeries.getDownload_time() != null) {
                return;
            }
            
            sync.doProcess(openBook, openSeries, InitActivity.this, new DownloadCallback(title));
        }

        postHandler.post(new Runnable() {
            public void run() {
                String message = InitActivity.this
                        .getString(R.string.download_bookfile_progress)
                        + "\n" + title + " 완료";
                tv.setText(message);
            }
        });
    }

	/**
	 * Handles request code 1 from both the lock screen and the welcome page. RESULT_OK opens the
	 * shelf without a start page, 7 runs the start-up task, 1 finishes the activity, and 10 and 8
	 * leave the screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				Intent intent = new Intent(this, BookShelfActivity.class);
				startActivity(intent);
				this.finish();
			}
			else if(resultCode == 10) {
				
			}
			else if(resultCode == 7) {
				initialize();
			}
			else if(resultCode == 8) {
				
			}
			else if(resultCode == 1) {
				this.finish();
			}
		}
	}
	
	/**
	 * Called by SyncBookFileDownload with this activity as its callback; only a non-empty expiry
	 * date is written to the library. The next two overloads do the same for series and serial
	 * episodes.
	 */
	@Override
	public void onReceivedDownloadInfo(DownloadDTO book) {
		if(book.getExpire_date() != null && !"".equals(book.getExpire_date())) {
			mylibraryManager.updateExpireDate(book);
		}
	}

	@Override
	public void onReceivedDownloadInfo(SeriesDTO series) {
		if(series.getExpire_date() != null && !"".equals(series.getExpire_date())) {
			mylibraryManager.updateExpireDate(series);
		}
	}

	@Override
	public void onReceivedDownloadInfo(SerialSplitDTO seDto) {
		if(seDto.getExpire_date() != null && !"".equals(seDto.getExpire_date())) {
			mylibraryManager.updateExpireDate(seDto);
		}
	}

	/**
	 * Shows image-download progress. It is passed to the free sample download and to every
	 * BookImgDownload; notifyStart and notifyStop do nothing.
	 */
	private class BookImageDownloadReceive implements ProgressReceive {

		@Override
		public void notifyStart() {
		}

		@Override
		public void notifyBegin(String chapter) {
			downloadTitle = chapter;



			postHandler.post(new Runnable() {
				public void run() {
					if (tv != null) {
						String message = InitActivity.this
								.getString(R.string.download_bookimg_progress)
								+ "\n" + downloadTitle;
						tv.setText(message);
					}
				}
			});
		}

		@Override
		public void progress(long total, long curr) {
			// Example: 512 of 2048 gives 25. With total 0 the float division gives Infinity, or
			// NaN when curr is also 0, which the int cast turns into Integer.MAX_VALUE or 0.
			final int per = (int) ((((float) curr / (float) total) * 100));



			postHandler.post(new Runnable() {
				public void run() {
					String message = InitActivity.this
							.getString(R.string.download_bookimg_progress)
							+ "\n" + downloadTitle + "(" + per + "%) 진행중";
					tv.setText(message);
				}
			});
		}

		@Override
		public void notifyStop() {
		}

		@Override
		public void notifyEnd() {



			postHandler.post(new Runnable() {
				public void run() {
					String message = InitActivity.this
							.getString(R.string.download_bookimg_progress)
							+ "\n" + downloadTitle + " 완료";
					tv.setText(message);
				}
			});
		}

		@Override
		public boolean raiseException(Throwable t) {



			postHandler.post(new Runnable() {
				public void run() {
					String message = InitActivity.this
							.getString(R.string.download_bookimg_progress)
							+ "\n" + downloadTitle + " 에러 발생";
					tv.setText(message);
				}
			});

			return true;
		}

	}

	/**
	 * Reports book-file download progress under a title fixed at construction; setIndicator
	 * returns true on every call.
	 */
	private class DownloadCallback implements CallbackIndicator {
		private String title;

		private DownloadCallback(String title) {
			this.title = title;
		}

		public boolean setIndicator(long total, long curr) {
			// Same percentage arithmetic as the image progress: curr 300 of total 1200 gives 25.
			final int per = (int) ((((float) curr / (float) total) * 100));



			postHandler.post(new Runnable() {
				public void run() {
					String message = InitActivity.this
							.getString(R.string.download_bookfile_progress)
							+ "\n" + title + "(" + per + "%) 진행중";
					tv.setText(message);
				}
			});

			return true;
		}

	}
	
	/**
	 * One pending permission: its name, the request code used for it, and a flag that becomes 1
	 * once the permission is refused.
	 */
	private class Permission {
		public String name;
		public int code;
		public int flag;
		
		private Permission(String name, int code) {
			this.name = name;
			this.code = code;
			this.flag = 0; // 0: 초기값, 1: 권한 체크 허락 안함
		}
	}
}
