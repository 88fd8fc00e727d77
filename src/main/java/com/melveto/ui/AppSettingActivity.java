/*
 * Shows the app settings screen and writes each choice straight into the shared Preference object
 * from BookPlayer, saving right after every change. onCreate applies the stored bookshelf theme
 * before inflating the layout. initLayout then binds the views, fills them from Preference and
 * attaches the listeners, and a theme change repeats that whole sequence in place. The login,
 * free-sample and lock-number screens are all started with request code 1 and report back through
 * onActivityResult, where only three result codes change anything. The ProgressReceive callbacks
 * route their view work through postHandler, and leaving the screen returns result 13 or 14
 * depending on whether the theme changed.
 */
package com.melveto.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.BookFileDownload;
import com.melveto.hyoyeon.job.VersionCheck;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.widget.SafeAlertDialog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Also acts as a ProgressReceive, so a download can report its title, percentage, errors and end
 * to the footer views bound in initLayout.
 */
public class AppSettingActivity extends AppCompatActivity implements ProgressReceive {
    /**
     * Created in onCreate on the main thread, so Runnables posted from versionCheck's worker
     * thread or from the progress callbacks run on that thread, where views may be changed.
     */
    private Handler postHandler;
    
    private RelativeLayout appSettingBack;

    /**
     * Start-page codes stored through setInitMainPage. initLayout and mainSelect translate between
     * these codes and spinner positions, and the mapping depends on which list the spinner shows.
     */
    public static final int INIT_SET_BOOKSHELF = 1;
    public static final int INIT_SET_MELVETO = 2;
    public static final int INIT_SET_WEBSTORY = 3;
    public static final int INIT_SET_WEBTOON = 4;
    public static final int INIT_SET_LIBRARY = 5;

    private TextView loginTitle, loginLogoutText;
    private RelativeLayout loginBtn, mydeviceMngBtn, freeBookDown, melvetoLock;
    private TextView melvetoLockTitle;
    private RelativeLayout melvetoPassUpdate;
    private RelativeLayout bookshelfTheme, downloadPath, mainSelect;
    private View mainSelectDivider;
    private RelativeLayout cacheRemove, userSync, importFile, storePushNoti, libraryPushNoti;
    private RelativeLayout appUpdate, accessTerms;
    private TextView currentVersion;
    private SwitchCompat userSyncSwitch, libraryPushNotiSwitch, storePushNotiSwitch, readBookYnSwitch;
    private RelativeLayout readBookYn;
    private boolean isUseEpubEmbeddedFont;
    private EditText libraryNum;
    private AppCompatSpinner themeSpiner;
    private ArrayAdapter<String> themeAdapter;
    private AppCompatSpinner downloadPathSpinner, mainSelectSpinner;
    private ArrayAdapter<String> downPathListAdapter, mainSelectListAdapter;
    /**
     * The index chosen here is what setDownloadPathCheck stores: 0 for the default path, 1 for the
     * SD card path.
     */
    private String[] downPathList = {"내부저장소", "외부저장소 (SD카드)"};
    /**
     * Positions 0 to 4 correspond to INIT_SET_BOOKSHELF through INIT_SET_LIBRARY in order, so
     * position equals code minus one.
     */
    private String[] mainSelectList = {"내서재", "서점", "웹소설", "웹툰", "도서관"};
    /**
     * The shorter list used when BookPlayer.IS_B2C is false: position 0 maps to INIT_SET_BOOKSHELF
     * and position 1 to INIT_SET_LIBRARY.
     */
    private String[] mainSelectList2 = {"내서재", "전자도서관"};

    /**
     * Counts selection callbacks on the download path spinner. While it is 0, the next callback
     * only increments it and is not treated as a user choice, so the selection made while the
     * layout is built cannot trigger a location change.
     */
    private int firstTime = 0;

    /**
     * Snapshot of the bookshelf theme taken in onCreate only. backFromAppSetting compares it with
     * the saved value to tell the caller whether the theme changed during this visit.
     */
    public int theme;
    private String[] themeList = {"화이트 모드", "다크 모드"};
    
    private String bookFileDownloadLocation;
    
    private Preference pref;
    
    private int mdindex;
    private int mdcount;
    private String downloadTitle;
    //다운로드 시작화면
    private RelativeLayout downloadLayout;
    //진행률
    private TextView percentText;
    //다운로드 프로그래스바
    private ProgressBar progressBar;
    //다운로드 메세지
    private TextView downloadText;
    //다운로드 제목
    private TextView footerDownTitleText;

    /**
     * Error collection for the download callbacks: raiseException fills it and notifyStop joins,
     * shows and empties it.
     */
    private ArrayList<Throwable> exceptionList = new ArrayList<>();

    public static final int BOOKIMG_DOWNLOAD = 0;            //책 이미지 다운로드
    public static final int BOOKFILE_DOWNLOAD = 1;            //책 파일 다운로드
    public static final int MULTI_DOWNLOAD = 2;            //책파일, 썸네일 한번에 다운로드 (전체)

    private int downloadType = BOOKFILE_DOWNLOAD;            //다운로드 타입

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postHandler = new Handler();
        this.pref = BookPlayer.getInstance().getPreference();
        this.bookFileDownloadLocation = this.pref.getBookFileDownloadLocation();
        
        // Only themes 1 and 2 select a style; any other stored value keeps the manifest theme.
        // setTheme has to run before setContentView, otherwise the inflated views would not pick
        // up the style.
        this.theme = pref.getBookshelfTheme();
        switch (this.theme) {
        case 1:
            this.setTheme(R.style.AppTheme_Bookshelf1);
            break;
        case 2:
            this.setTheme(R.style.AppTheme_Bookshelf2);
            break;
        }
        
        this.setContentView(R.layout.activity_app_setting);

        // Reset before initLayout so the spinner's first selection callback is absorbed by the
        // counter.
        firstTime = 0;
        
        this.initLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after the lock-number screen returns, so the lock row shows the current lock
        // state and the password-change row appears only while a lock is set.
        if (this.pref.getLockBookshelfApp()) {
            this.melvetoLockTitle.setText("잠금 해제");
            this.melvetoPassUpdate.setVisibility(View.VISIBLE);
        } else {
            this.melvetoLockTitle.setText("내서재 잠금");
            this.melvetoPassUpdate.setVisibility(View.GONE);
        }

        // Only switches the labels to the logged-in state. The logged-out labels come from
        // initLayout and from the logout and cache handlers.
        if (!this.pref.getLoginId().equals("") && !this.pref.getMemberNum().equals("")) {
            this.loginTitle.setText(this.pref.getLoginId());
            this.loginLogoutText.setText("로그아웃");
        }
    }

    private void initLayout() {
        this.appSettingBack = (RelativeLayout) this.findViewById(R.id.app_setting_back_btn);
        this.loginTitle = (TextView) this.findViewById(R.id.appset_login_title);
        this.loginLogoutText = (TextView) this.findViewById(R.id.appset_login_logout);
        this.loginBtn = (RelativeLayout) this.findViewById(R.id.appset_login);
        this.mydeviceMngBtn = (RelativeLayout) this.findViewById(R.id.mydeviceMngBtn);
        this.freeBookDown = (RelativeLayout) this.findViewById(R.id.appset_free_book_down);
        this.melvetoLock = (RelativeLayout) this.findViewById(R.id.appset_melveto_lock);
        this.melvetoLockTitle = (TextView) this.findViewById(R.id.lock_title);
        this.melvetoPassUpdate = (RelativeLayout) this.findViewById(R.id.appset_melveto_lock_pass_update);
        this.bookshelfTheme = (RelativeLayout) this.findViewById(R.id.appset_bookshelf_theme);
        this.downloadPath = (RelativeLayout) this.findViewById(R.id.appset_down_path);
        this.mainSelect = (RelativeLayout) this.findViewById(R.id.appset_main_select);
        this.mainSelectDivider = this.findViewById(R.id.appset_main_select_divider);
        this.cacheRemove = (RelativeLayout) this.findViewById(R.id.appset_cache_remove);
        this.userSync = (RelativeLayout) this.findViewById(R.id.appset_user_sync);
        this.userSyncSwitch = (SwitchCompat) this.findViewById(R.id.user_sync_switch);
        this.importFile = (RelativeLayout) this.findViewById(R.id.appset_import_file);
        // This row is hidden and has no click listener.
        this.importFile.setVisibility(View.GONE); 
        this.storePushNoti = (RelativeLayout) this.findViewById(R.id.appset_store_push_noti);
        this.storePushNotiSwitch = (SwitchCompat) this.findViewById(R.id.store_push_noti_switch);
        this.libraryPushNoti = (RelativeLayout) this.findViewById(R.id.appset_library_push_noti);
        this.libraryPushNotiSwitch = (SwitchCompat) this.findViewById(R.id.library_push_noti_switch);
        this.libraryNum = (EditText) this.findViewById(R.id.appset_identity_num);
        this.appUpdate = (RelativeLayout) this.findViewById(R.id.appset_app_update);
        this.accessTerms = (RelativeLayout) this.findViewById(R.id.appset_access_terms);
        this.currentVersion = (TextView) this.findViewById(R.id.appset_current_version);
        this.themeSpiner = (AppCompatSpinner) this.findViewById(R.id.appset_theme_spinner);
        this.downloadPathSpinner = (AppCompatSpinner) this.findViewById(R.id.appset_down_path_spinner);
        this.mainSelectSpinner = (AppCompatSpinner) this.findViewById(R.id.appset_main_select_spinner);
        
        this.downloadLayout = (RelativeLayout) this.findViewById(R.id.footer_downloadLayout);
        this.downloadText = (TextView) this.findViewById(R.id.footer_download_text);
        this.footerDownTitleText = (TextView) this.findViewById(R.id.footer_down_title_text);
        this.progressBar = (ProgressBar) this.findViewById(R.id.footer_down_progressBar);
        this.percentText = (TextView) this.findViewById(R.id.footer_down_percent_text);

        this.readBookYn = (RelativeLayout) this.findViewById(R.id.read_book_yn);
        this.readBookYnSwitch = (SwitchCompat) this.findViewById(R.id.read_book_yn_switch);

        // 위의 동작에서 만들어진 preference를 화면에 적용 시키기
        if (this.pref.getLockBookshelfApp()) {
            this.melvetoLockTitle.setText("잠금 해제");
            this.melvetoPassUpdate.setVisibility(View.VISIBLE);
        } else {
            this.melvetoLockTitle.setText("내서재 잠금");
            this.melvetoPassUpdate.setVisibility(View.GONE);
        }

        // Switch states are set before their change listeners are attached further down, so
        // filling them from Preference does not save anything back.
        this.userSyncSwitch.setChecked(this.pref.isUseSyncReadInfo());
        // Remembered so onDestroy can tell whether the embedded-font setting changed while this
        // screen was open.
        this.isUseEpubEmbeddedFont = this.pref.isUseEpubEmbeddedFont();

        this.storePushNotiSwitch.setChecked(this.pref.isReceiveMelvetoNotification());
        this.libraryPushNotiSwitch.setChecked(this.pref.isReceiveLibraryNotification());
        this.readBookYnSwitch.setChecked(this.pref.isReadBookYn());
        String serialNum = this.pref.getSerial_num();
        this.libraryNum.setText(serialNum);
        this.currentVersion.setText(getString(R.string.current_version) + " 2.2.23");

        this.appSettingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFromAppSetting();
            }
        });
        // Being logged in means both the login id and the member number are non-empty. A tap then
        // clears both locally. Otherwise it opens the login web view with request code 1, and
        // onResume shows the new id once that screen closes.
        this.loginBtn.setOnClickListener(v -> {
            if (!BookPlayer.getInstance().isConnectedNetwork()) {
                Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!this.pref.getLoginId().equals("") && !this.pref.getMemberNum().equals("")) {
                this.pref.setLoginId("");
                this.pref.setMemberNum("");
                this.pref.save();
                this.loginTitle.setText("로그인이 필요합니다.");
                this.loginLogoutText.setText("로그인");
            } else if (pref.getLoginId().isEmpty() || pref.getMemberNum().isEmpty()) {
                final Intent intent = new Intent(this, LoginWebViewActivity.class);
                intent.putExtra("url", AppEnvironment.LOGIN_TO_MELVETO);
                this.startActivityForResult(intent, 1);
            }
        });

        this.mydeviceMngBtn.setOnClickListener(v -> {
            if (!BookPlayer.getInstance().isConnectedNetwork()) {
                Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
                return;
            }

            // The device management page is opened only when logged in. Its address gets the
            // member number and the device key, with every hyphen removed from the key.
            if ( !pref.getLoginId().isEmpty() && !pref.getMemberNum().isEmpty() ) {
                final Intent intent = new Intent(this, MyDeviceManageActivity.class);
                String uri = MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?page_type=device");
                uri = MelvetoURLUtil.appendParameter(uri, "device_key", this.pref.getDevice_key().replaceAll("-",""));
                intent.putExtra("url", uri);
                this.startActivity(intent);
            }
            else {
                Toast.makeText(this, getString(R.string.set_login_content1), Toast.LENGTH_SHORT).show();
            }
        });

        this.freeBookDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	freeSample();
            }
        });
        
        this.melvetoLock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMelvetoAppLock();
            }
        });
        
        this.melvetoPassUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMelvetoAppLockPassUpdate();
            }
        });
        
        this.bookshelfTheme.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                themeSpiner.performClick();
            }
        });
        
        this.downloadPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPathSpinner.performClick();
            }
        });
        
        this.mainSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainSelectSpinner.performClick();
			}
		});

        this.cacheRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On confirm, clearCookie also erases the stored login, which is why the login
                // labels are reset here. truncateCalcPage then discards the stored calculated page
                // data.
                new SafeAlertDialog(AppSettingActivity.this)
                    .setTitle("주의")
                    .setMessage("임시파일을 삭제 하시겠습니까?")
                    .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (di, i) -> {
                        clearCookie();
                        loginTitle.setText("로그인이 필요합니다.");
                        loginLogoutText.setText("로그인");
                        truncateCalcPage();
                    })
                    .setNegativeButton(getString(R.string.cancel), (di, i) -> {

                    }).show();
            }
        });
        
        this.userSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch, and its change listener persists the new
                // value. The same pattern is used for the other switch rows below.
                userSyncSwitch.setChecked(!userSyncSwitch.isChecked());
            }
        });
        
        this.storePushNoti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                storePushNotiSwitch.setChecked(!storePushNotiSwitch.isChecked());
            }
        });
        
        this.libraryPushNoti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                libraryPushNotiSwitch.setChecked(!libraryPushNotiSwitch.isChecked());
            }
        });
        
        this.appUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                versionCheck();
            }
        });
        
        this.accessTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAccessTerms();
            }
        });
        
        this.themeAdapter = new ArrayAdapter<String>(this, R.layout.appsetting_spinner_textview, this.themeList);
        // The dropdown row layout follows the theme. With a theme other than 1 or 2, no dropdown
        // resource is set on the adapter.
        switch (this.pref.getBookshelfTheme()) {
        case 1:
            this.themeAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
            break;
        case 2:
            this.themeAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview2);
            break;
        }
        this.themeSpiner.setAdapter(themeAdapter);

        // The initial setSelection below picks the position that already matches the stored theme,
        // so clickTheme's guard makes that first callback a no-op.
        this.themeSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
                clickTheme(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        
        this.downPathListAdapter = new ArrayAdapter<String>(this, R.layout.appsetting_spinner_textview, this.downPathList);
        switch (this.pref.getBookshelfTheme()) {
        case 1:
            this.downPathListAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
            break;
        case 2:
            this.downPathListAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview2);
            break;
        }
        this.downloadPathSpinner.setAdapter(this.downPathListAdapter);
        
        this.downloadPathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the first callback, every selection is checked against a running download
                // before the location changes.
                if (firstTime >= 1) {
                    clickBookFileDownloadLocation(position);
                } else {
                    firstTime++;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        // The B2C build offers five start pages and the other build only two, so the position
        // mapping in mainSelect and below must follow the same choice.
        if (BookPlayer.IS_B2C) {
        	this.mainSelectListAdapter = new ArrayAdapter<String>(this, R.layout.appsetting_spinner_textview, this.mainSelectList);
        } else {
        	this.mainSelectListAdapter = new ArrayAdapter<String>(this, R.layout.appsetting_spinner_textview, this.mainSelectList2);
        }
        
        switch (this.pref.getBookshelfTheme()) {
        case 1:
            this.mainSelectListAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
            break;
        case 2:
            this.mainSelectListAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview2);
            break;
        }
        this.mainSelectSpinner.setAdapter(this.mainSelectListAdapter);
        
        this.mainSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mainSelect(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.userSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userDataSync(isChecked);
            }
        });
        
        this.storePushNotiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                storePushEnable(isChecked);
            }
        });
        
        this.libraryPushNotiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                libraryPushEnable(isChecked);
            }
        });

        if (!this.pref.getLoginId().equals("") && !this.pref.getMemberNum().equals("")) {
            this.loginTitle.setText(this.pref.getLoginId());
            this.loginLogoutText.setText("로그아웃");
        } else {
            this.loginTitle.setText("로그인이 필요합니다.");
            this.loginLogoutText.setText("로그인");
        }

        // Theme 1 is shown at position 0 and theme 2 at position 1, the inverse of clickTheme's
        // position + 1.
        switch (this.pref.getBookshelfTheme()) {
        case 1:
            this.themeSpiner.setSelection(0);
            break;
        case 2:
            this.themeSpiner.setSelection(1);
            break;
        }

        // The stored index is used directly as the spinner position, so it must be 0 or 1 to match
        // downPathList.
        int checkDownLocation = pref.getDownloadPathCheck();

        this.downloadPathSpinner.setSelection(checkDownLocation);

        int initIdx = this.pref.getInitMainPage();
        
        // An unknown or unset code falls to default and shows the first entry. For example, in the
        // short list a stored INIT_SET_MELVETO (2) displays as position 0; if the spinner then
        // reports that selection, mainSelect saves INIT_SET_BOOKSHELF.
        if (BookPlayer.IS_B2C) {
        	switch(initIdx) {
        	case INIT_SET_BOOKSHELF:
        	default:
        		this.mainSelectSpinner.setSelection(0);
        		break;
        	case INIT_SET_MELVETO:
        		this.mainSelectSpinner.setSelection(1);
        		break;
        	case INIT_SET_WEBSTORY:
        		this.mainSelectSpinner.setSelection(2);
        		break;
        	case INIT_SET_WEBTOON:
        		this.mainSelectSpinner.setSelection(3);
        		break;
        	case INIT_SET_LIBRARY:
        		this.mainSelectSpinner.setSelection(4);
        		break;
        	}
        } else {
        	switch(initIdx) {
        	case INIT_SET_BOOKSHELF:
        	default:
        		this.mainSelectSpinner.setSelection(0);
        		break;
        	case INIT_SET_LIBRARY:
        		this.mainSelectSpinner.setSelection(1);
        		break;
        	}
        }
        
        this.readBookYn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                readBookYnSwitch.setChecked(!readBookYnSwitch.isChecked());
            }
        });

        this.readBookYnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readBookEnable( isChecked );
            }
        });
    }
    
    private void backFromAppSetting() {
        // Result 14 means the theme was changed during this visit and 13 means it was not; the
        // result is set before finish so the caller receives it.
        if (this.theme != this.pref.getBookshelfTheme()) {
            this.setResult(14);
        } else {
            this.setResult(13);
        }
        this.finish();
    }

    private void freeSample() {
        if (!BookPlayer.getInstance().isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent( AppSettingActivity.this, FreeSampleActivity.class );
        startActivityForResult( intent, 1 );
    }
    
    private void clickBookFileDownloadLocation(int position) {
        // A download is only checked here: if one is running, the location may not change, and the
        // spinner is put back on the saved index.
        BookFileDownload download = new BookFileDownload(this);

        if (download.isRunning()) {
            new SafeAlertDialog(this)
                .setTitle("다운로드 위치 변경")
                .setMessage(this.getString(R.string.dontChangeWhenBookfileDownloading))
                .setPositiveButton("확인", (di, i) -> {

                }).show();

            // Zeroed before resetting the selection, so a callback caused by the reset only bumps
            // the counter instead of re-entering this method.
            this.firstTime = 0;
            this.downloadPathSpinner.setSelection(this.pref.getDownloadPathCheck());
        } else {
            changeBookFileDownloadLocation(position);
        }
    }
    
    private void clickTheme(int position) {
        // Themes are numbered from 1 and positions from 0. Example: stored theme 1 with position 1
        // gives 0 != 1, so theme 2 is saved. With stored theme 2 and position 1 the guard is false
        // and nothing is rebuilt, which stops the rebuild from looping through its own initial
        // selection.
        if ((this.pref.getBookshelfTheme() - 1) != position) {
            this.themeSpiner.setSelection(position);
            this.pref.setBookshelfTheme(position + 1);
            this.pref.save();

            switch (this.pref.getBookshelfTheme()) {
            case 1:
                this.setTheme(R.style.AppTheme_Bookshelf1);
                break;
            case 2:
                this.setTheme(R.style.AppTheme_Bookshelf2);
                break;
            }

            // Re-inflating replaces every view, so initLayout has to bind them again and reattach
            // all listeners. The theme snapshot in the theme field is not updated here, which lets
            // backFromAppSetting still see the change.
            this.setContentView(R.layout.activity_app_setting);
            
            firstTime = 0;
            
            this.initLayout();
        }
    }

    private void changeBookFileDownloadLocation(int position) {
        AppEnvironment appEnv = BookPlayer.getInstance().getAppEnvironment();
        String sdCardLocation = appEnv.getSdCardBookshelfPath();
        // Choosing the SD card needs KitKat or later and a non-null SD bookshelf path. Either
        // failure shows a dialog, moves the spinner back to 0 and returns before anything is
        // saved, so the stored download path index stays as it was.
        if(position == 1){//외부저장소 선택
            if(!BookPlayer.hasKitKat()) {
                new SafeAlertDialog(this)
                    .setTitle("다운로드 위치 변경")
                    .setMessage(this.getString(R.string.dontsupportOsExternalSDcard))
                    .setPositiveButton("확인", (di, i) -> {

                    }).show();

                this.firstTime = 0;
                this.downloadPathSpinner.setSelection(0);

                return;
            }
            if(sdCardLocation == null){
                new SafeAlertDialog(this).setTitle("다운로드 위치 변경")
                    .setMessage(this.getString(R.string.dontHaveSdCard))
                    .setPositiveButton("확인", (di, i) -> {

                    }).show();

                this.firstTime = 0;
                this.downloadPathSpinner.setSelection(0);

                return;
            }
            else{
                // The new folder is stored in Preference here, but it is written to disk only by
                // the save at the end of the method.
                this.pref.setBookFileDownloadLocation(sdCardLocation);
                new SafeAlertDialog(this)
                    .setTitle("다운로드 위치 변경")
                    .setMessage("다운받은 책은 외부저장소(SD카드)에 저장됩니다. \n 외부저장소(SD카드)를 제거하면 책을 읽을 수 없으니 반드시 SD카드를 삽입한 상태에서 실행 해 주세요.")
                    .setPositiveButton("확인", (di, i) -> {

                    }).show();
                this.downloadPathSpinner.setSelection(position);
            }
        }else{//기본경로로 위치 변경
            this.pref.setBookFileDownloadLocation(appEnv.getDefaultBookshelfPath());

            new SafeAlertDialog(this)
                .setTitle("다운로드 위치 변경")
                .setMessage(this.getString(R.string.internalLocation))
                .setPositiveButton("확인", (di, i) -> {

                }).show();

            this.downloadPathSpinner.setSelection(position);
        }
        // Both the book file folder and the serial file folder are pointed at the newly chosen
        // location, whichever branch set it.
        BookFileDownload download = new BookFileDownload(this);
        download.setBookfileFolder(this.pref.getBookFileDownloadLocation());
        download.setSerialFileFolder(this.pref.getBookFileDownloadLocation());

        // Stored as the spinner index, so initLayout and clickBookFileDownloadLocation can restore
        // the spinner from it.
        this.pref.setDownloadPathCheck(position);
        this.pref.save();
    }
    
    /**
     * Translates a spinner position into a start-page code. Example: in the B2C list position 3
     * saves INIT_SET_WEBTOON (4), and in the short list position 1 saves INIT_SET_LIBRARY (5). A
     * position outside the switch leaves the stored code unchanged but still saves.
     */
    private void mainSelect(int position) {
    	if (BookPlayer.IS_B2C) {
    		switch(position) {
    		case 0:
    			this.pref.setInitMainPage(INIT_SET_BOOKSHELF);
    			break;
    		case 1:
    			this.pref.setInitMainPage(INIT_SET_MELVETO);
    			break;
    		case 2:
    			this.pref.setInitMainPage(INIT_SET_WEBSTORY);
    			break;
    		case 3:
    			this.pref.setInitMainPage(INIT_SET_WEBTOON);
    			break;
    		case 4:
    			this.pref.setInitMainPage(INIT_SET_LIBRARY);
    			break;
    		}
    	} else {
    		switch(position) {
    		case 0:
    			this.pref.setInitMainPage(INIT_SET_BOOKSHELF);
    			break;
    		case 1:
    			this.pref.setInitMainPage(INIT_SET_LIBRARY);
    			break;
    		}
    	}
    	this.pref.save();
    }

    private void startMelvetoAppLock() {
        // With no lock set, the lock-number screen opens without a caller extra. With a lock set,
        // it passes callerActivity 4. Either way it uses request code 1, and a returned result 9
        // ends in releaseLocked.
        if (!this.pref.getLockBookshelfApp()) {
            Intent intent = new Intent(this, LockNumberActivity.class);
            this.startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, LockNumberActivity.class);
            intent.putExtra("callerActivity", 4); //clicked release lock button
            this.startActivityForResult(intent,1);
        }
    }
    
    public void startMelvetoAppLockPassUpdate() {
        // Offered only while a lock is set; callerActivity 3 opens the lock-number screen for a
        // password change.
        if (this.pref.getLockBookshelfApp()) {
            Intent intent = new Intent(this, LockNumberActivity.class);
            intent.putExtra("callerActivity", 3);
            this.startActivityForResult(intent, 1);
        }
    }
    
    /**
     * Clears both the password and the lock flag and saves them, then updates the row labels
     * without waiting for onResume.
     */
    public void releaseLocked() {
        this.melvetoLockTitle.setText("잠금 설정하기");
        this.melvetoPassUpdate.setVisibility(View.GONE);
        this.pref.setLockPassword("");
        this.pref.setLockBookshelfApp(false);
        this.pref.save();
    }

    /**
     * Called from the switch listener, so each toggle is saved at once.
     */
    private void readBookEnable( boolean isChecked ) {

        if ( isChecked ) {
            this.pref.setReadBookYn(true);
        } else {
            this.pref.setReadBookYn(false);
        }
        this.pref.save();
    }

    /**
     * Saved immediately. onDestroy reads this flag to start or stop the management task.
     */
    private void userDataSync(boolean isChecked) {
        if (isChecked) {
            this.pref.setUseSyncReadInfo(true);
        } else {
            this.pref.setUseSyncReadInfo(false);
        }
        this.pref.save();
    }
    
    /**
     * Saved immediately when the store notification switch changes.
     */
    private void storePushEnable(boolean isChecked) {
        if (isChecked) {
            this.pref.setReceiveMelvetoNotification(true);
        } else {
            this.pref.setReceiveMelvetoNotification(false);
        }
        this.pref.save();
    }
    
    /**
     * Saved immediately when the library notification switch changes.
     */
    private void libraryPushEnable(boolean isChecked) {
        if (isChecked) {
            this.pref.setReceiveLibraryNotification(true);
        } else {
            this.pref.setReceiveLibraryNotification(false);
        }
        this.pref.save();
    }

    private void versionCheck() {
        if (!BookPlayer.getInstance().isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
            return;
        }

        // The version check runs on its own thread because checkVersion may do network I/O. Any
        // dialog it needs is posted through postHandler, either directly or through showAlert.
        new Thread("versionCheckUpdate") {
            public void run() {
                VersionCheck update = new VersionCheck(20217);
                try {
                    String r = update.checkVersion(false);
                    // A non-empty result is taken as the address to open for the update. A null or
                    // empty result means the current version is up to date.
                    if (r != null && !"".equals(r)) {
                        postHandler.post(new Runnable() {
                            public void run() {
                                new SafeAlertDialog(AppSettingActivity.this)
                                    .setTitle("프로그램 업데이트")
                                    .setMessage("업데이트가 필요 합니다")
                                    .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (di, i) -> {
                                        Uri uri = Uri.parse(r);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        try {
                                            startActivity(it);
                                        } catch (Throwable e) {
                                            showAlert("프로그램 업데이트",
                                                "업데이트 오류가 발생 하였습니다. 이후에 다시 시도해 주세요.");
                                        }
                                        // The settings screen closes after the update attempt,
                                        // whether or not the view intent could be started.
                                        finish();
                                    }).show();
                            }
                        });
                    } else {
                        showAlert("프로그램 업데이트",
                            "최신버전입니다");
                    }
                } catch (IOException e) {
                    showAlert("프로그램 업데이트",
                        e.getMessage());
                }
            }
        }.start();
    }
    
    private void showAccessTerms() {
    	Intent intent = new Intent(this, AccessTermsActivity.class);
    	this.startActivity(intent);
    }

    public void clearCookie() {
        // API 22 and later clear cookies with removeAllCookies and write the change out with
        // flush. Older releases go through CookieSyncManager, which must be started, used and then
        // synced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // Dropping the login id and member number together puts the screen in the logged-out state
        // used by the login button.
        this.pref.setLoginId("");
        this.pref.setMemberNum("");
        this.pref.save();
    }

    private void truncateCalcPage() {
        // The opened book is closed before its calculated book, content and table-of-contents data
        // are truncated.
        BookPlayer.getInstance().closeOpenedBook();
        MyLibraryManager myLibManager = BookPlayer.getInstance().getMyLibraryManager();
        myLibManager.truncateCalcBook();
        myLibManager.truncateCalcContent();
        myLibManager.truncateCalcToc();

    }

    /**
     * Always posts to postHandler, so it can be called from the version-check thread as well as
     * from the main thread.
     */
    private void showAlert(final String title, final String msg) {
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                new SafeAlertDialog(AppSettingActivity.this).setTitle(title)
                .setMessage(msg).setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), null).show();
            }

        });
    }

    /**
     * Shows the joined download error text as the message of a failure dialog.
     */
    private void showDownloadErrorMessage(final String title) {
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                showAlert("다운로드 실패", title);
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.backFromAppSetting();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is shared by the login, free sample and lock screens, so only the result
        // code tells them apart: 9 releases the lock, while 11 and 3 show the free-sample outcome.
        // Any other result, including a cancel, is ignored.
        switch( requestCode ) {
            case 1: {
                switch ( resultCode ) {
                    case 9: {
                        this.releaseLocked();
                        break;
                    }
                    case 11: {
                        Toast.makeText(this, "내서재에 이미 담겨있습니다.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 3: {
                        Toast.makeText(this, getString(R.string.free_sample_book) + " 다운로드 완료 되었습니다.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
        }

    }

    @Override 
    public void onDestroy() {
        // Whatever is in the identity number field is saved here, so edits to it are stored only
        // when the activity is destroyed.
        String libraryNum = this.libraryNum.getText().toString();
        this.pref.setSerial_num(libraryNum);
        
        // The opened book is closed when the embedded-font setting differs from the snapshot taken
        // in initLayout.
        if(isUseEpubEmbeddedFont != pref.isUseEpubEmbeddedFont()){
            BookPlayer.getInstance().closeOpenedBook();
        }

        this.pref.save();
        
        // Starts or stops the management task according to the final sync switch value, after the
        // preferences have been saved.
        if (!this.pref.isUseSyncReadInfo()) {
            BookPlayer.getInstance().getManagement().stopManagement();
        } else {
            BookPlayer.getInstance().getManagement().runManagement();
        }
        
        super.onDestroy();
    }
    
    @Override
    public void notifyStart() {
        postHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    @Override
    public void notifyBegin(String title) {
        // Counts begun items, and keeps the title for the progress, end and error messages that
        // follow.
        this.mdindex++;
        postHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        this.downloadTitle = title;
    }

    @Override
    public void progress(long max, long p) {
        // Percent is computed in float. For example, p = 250 and max = 1000 give 25. With max 0
        // the division yields NaN or infinity, and the int cast turns these into 0 or
        // Integer.MAX_VALUE.
        final int per = (int) ((float) p * 100 / (float) max);

        postHandler.post(new Runnable() {
            @Override
            public void run() {
                // The footer views are null until initLayout has bound them, so an early progress
                // update is dropped.
                if(footerDownTitleText == null)
                    return ;
                //다운로드 제목
                if(footerDownTitleText != null) {
                    footerDownTitleText.setText(downloadTitle);
                }
                //다운로드 프로그래스바
                if(progressBar != null){
                    percentText.setText(per+"%");
                    progressBar.setProgress(per);
                }
            }
        });
    }


    @Override
    public boolean raiseException(final Throwable t) {
        // A DeviceCountException replaces every collected error and returns false; any other error
        // is prefixed with the current title, kept, and returns true.
        if (t instanceof DeviceCountException) {
            exceptionList.clear();
            exceptionList.add(t);
            return false;
        } else {
            exceptionList.add(new Exception(downloadTitle + " " + t.getMessage()));
        }
        return true;
    }
    
    @Override
    public void notifyEnd() {

        postHandler.post(new Runnable() {
            @Override
            public void run() {
                if(footerDownTitleText == null)
                    return ;
                //다운로드 제목
                if(footerDownTitleText != null) {
                    footerDownTitleText.setText(downloadTitle + " " + getString(R.string.finish));
                    progressBar.setProgress(0);
                }
            }
        });
    }
    
    @Override
    public void notifyStop() {

        // All collected messages are joined with newlines into one dialog, and the list is emptied
        // so the next download starts with no old errors.
        if (!this.exceptionList.isEmpty()) {
            String title = this.exceptionList.get(0).getMessage();
            for (int i = 1; i < this.exceptionList.size(); i++) {
                title += "\n" + this.exceptionList.get(i).getMessage();
            }

            this.showDownloadErrorMessage(title);
            this.exceptionList.clear();
        }
        
        // The footer is hidden after the error handling, whether or not any errors were collected.
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadLayout != null) {
                    downloadLayout.setVisibility(View.GONE);
                }
            }
        });
    }

}
