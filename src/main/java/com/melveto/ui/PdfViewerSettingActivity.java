/*
 * Shows the PDF viewer's reading settings and writes each change straight to the shared
 * Preference, saving after every edit. onCreate loads the stored values into fields, wires the
 * views and then calls initLayout to show those values; that order matters because initLayout
 * reads the fields. Brightness edits flow through brithenss or changeAutoBrithness into
 * changeScreenBrightness, which adjusts the window and a dimming overlay. Picking a different
 * theme saves it, returns result code 10 and closes the screen, while page scale and focus changes
 * save quietly through the spinner callback.
 */
package com.melveto.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

public class PdfViewerSettingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Shared preference object from the BookPlayer singleton; every setter here is followed by
     * save().
     */
    private Preference pref;

    private View background;
    private  SwitchCompat autoBrithness;
    private  boolean isAutoBrithness;
    private  SeekBar brithnessProgressBar;
    /**
     * Last manual brightness as a 0–1 fraction; reapplied when auto brightness is turned off.
     */
    private  float screenBrightness;
    private  View viewerScaleLayout;
    private  HorizontalScrollView themeScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_viewer_setting);

        // Fields must be filled before initLayout, which runs at the end of onCreate and reads
        // them.
        pref = BookPlayer.getInstance().getPreference();
        loadPreference();

        // logo영역 탭 이벤트
        View logo = findViewById(androidx.legacy.v4.R.id.top);
        // Each edge and header view is optional in the layout, so a missing one is skipped instead
        // of crashing; any that exists closes the screen on tap.
        if( logo != null) {
            logo.setOnClickListener(v -> finish());
        }

        // logo영역 탭 이벤트
        View top = findViewById(androidx.legacy.v4.R.id.bottom);
        if (top != null) {
            top.setOnClickListener(v -> finish());
        }

        // logo영역 탭 이벤트
        View left = findViewById(androidx.legacy.v4.R.id.left);
        if ( left != null) {
            left.setOnClickListener(v -> finish());
        }

        // logo영역 탭 이벤트
        View right = findViewById(androidx.legacy.v4.R.id.right);
        if ( right != null) {
            right.setOnClickListener(v -> finish());
        }

        // logo영역 탭 이벤트
        View naviTop = findViewById(R.id.naviTop);
        if (naviTop != null) {
            naviTop.setOnClickListener(v -> finish());
        }

        // 백버튼 탭 이벤트
        View bbtn = findViewById(R.id.backBtn);
        if ( bbtn != null) {
            bbtn.setOnClickListener(v -> finish());
        }

        background = findViewById(R.id.background);

        // 디바이스 밝기 자동 변하기
        autoBrithness = findViewById(R.id.autoBrithness);
        autoBrithness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The slider is locked whenever auto brightness is on, including when initLayout
                // sets the switch.
                PdfViewerSettingActivity.this.brithnessProgressBar.setEnabled(!isChecked);
                // isShown is false while onCreate is still building the screen, so the setChecked
                // call in initLayout only syncs the slider state and does not reapply or re-save
                // brightness.
                if(buttonView.isShown()) changeAutoBrithness(isChecked);
            }
        });

        // 밝기
        brithnessProgressBar = findViewById(R.id.brithnessProgressBar);
        // Progress runs 0–999 and is divided by this max to get a 0–1 brightness fraction.
        brithnessProgressBar.setMax(999);
        brithnessProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same guard as the switch: the setProgress call in initLayout does not write the
                // preference back.
                if(seekBar.isShown()) brithenss(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // viewer 설정 layout
        viewerScaleLayout = findViewById(R.id.viewerScaleLayout);
        // The viewer scale section is always hidden; the spinners inside it are still wired below.
        viewerScaleLayout.setVisibility(View.GONE);


        // 테마
        themeScrollView = findViewById(R.id.themeScrollView);
        theme1 = findViewById(R.id.theme1);
        theme1.setOnClickListener(v -> changeTheme((ImageView) v));
        theme2 = findViewById(R.id.theme2);
        theme2.setOnClickListener(v -> changeTheme((ImageView) v));
        theme3 = findViewById(R.id.theme3);
        theme3.setOnClickListener(v -> changeTheme((ImageView) v));
        theme4 = findViewById(R.id.theme4);
        theme4.setOnClickListener(v -> changeTheme((ImageView) v));
        theme5 = findViewById(R.id.theme5);
        theme5.setOnClickListener(v -> changeTheme((ImageView) v));
        theme6 = findViewById(R.id.theme6);
        theme6.setOnClickListener(v -> changeTheme((ImageView) v));
        theme7 = findViewById(R.id.theme7);
        theme7.setOnClickListener(v -> changeTheme((ImageView) v));
        theme8 = findViewById(R.id.theme8);
        theme8.setOnClickListener(v -> changeTheme((ImageView) v));

        pageScaleSpinner = findViewById(R.id.pageScaleSpinner);

        pageFocusSpinner = findViewById(R.id.pageFocusSpinner);

        // Spinner positions line up with the stored page scale (0–1) and focus (0–2) indexes, one
        // entry per position in these arrays.
        scaleAdapter = ArrayAdapter.createFromResource(this, R.array.scale_array, R.layout.appsetting_spinner_textview);
        scaleAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
        focusAdapter = ArrayAdapter.createFromResource(this, R.array.focus_array, R.layout.appsetting_spinner_textview);
        focusAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);

        pageScaleSpinner.setAdapter(scaleAdapter);
        pageScaleSpinner.setOnItemSelectedListener(this);

        pageFocusSpinner.setAdapter(focusAdapter);
        pageFocusSpinner.setOnItemSelectedListener(this);

        View spIv1 = (View)findViewById(R.id.gtImg);
        // Tapping the arrow image opens the spinner as if the spinner itself were tapped.
        spIv1.setOnClickListener(v-> pageScaleSpinner.performClick());
        View spIv2 = (View)findViewById(R.id.gtImg2);
        spIv2.setOnClickListener(v-> pageFocusSpinner.performClick());

        // Runs last, after every view field above is assigned.
        initLayout();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Gives the closing screen a slide-out exit animation; finish() does the same for closes
        // from code.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(0, R.anim.push_right_out);
    }

    // 현재 설정값들 읽어오기
    private void loadPreference() {
        // Copies the stored values into fields so the layout and the change handlers can compare
        // against them.
        isAutoBrithness = pref.isAutoBrithness();
        screenBrightness = pref.getScreenBrightness();
        pageScale = pref.getPdfPageScale();
        pageFocus = pref.getPdfPageFocus();
    }

    /**
     * 로드된 설정값으로 화면 초기화
     */
    private void initLayout() {

        // 밝기
        int progress = (int) (screenBrightness * brithnessProgressBar.getMax());
        // Example: a stored 0.5 gives (int)(0.5 × 999) = 499.
        brithnessProgressBar.setProgress(progress);
        // 밝기 자동적용 설정
        brithnessProgressBar.setEnabled(!isAutoBrithness);
        // Only fires the listener if the state differs from the default unchecked state.
        autoBrithness.setChecked(isAutoBrithness);


        // Marks the stored theme with its checked image; an out-of-range value marks nothing and
        // leaves the strip unscrolled.
        ImageView selectThemeView = null;
        switch(pref.getViewerTheme()) {
            case 1:
                theme1.setImageResource(R.drawable.viewer_setting_bg1_checked);
                selectThemeView = theme1;
                break;
            case 2:
                theme2.setImageResource(R.drawable.viewer_setting_bg2_checked);
                selectThemeView = theme2;
                break;
            case 3:
                theme3.setImageResource(R.drawable.viewer_setting_bg3_checked);
                selectThemeView = theme3;
                break;
            case 4:
                theme4.setImageResource(R.drawable.viewer_setting_bg4_checked);
                selectThemeView = theme4;
                break;
            case 5:
                theme5.setImageResource(R.drawable.viewer_setting_bg5_checked);
                selectThemeView = theme5;
                break;
            case 6:
                theme6.setImageResource(R.drawable.viewer_setting_bg6_checked);
                selectThemeView = theme6;
                break;
            case 7:
                theme7.setImageResource(R.drawable.viewer_setting_bg7_checked);
                selectThemeView = theme7;
                break;
            case 8:
                theme8.setImageResource(R.drawable.viewer_setting_bg8_checked);
                selectThemeView = theme8;
                break;
            default:
                break;
        }

        ImageView finalSelectThemeView = selectThemeView;
        // Posted so it runs after layout, when getLeft() returns the thumbnail's real position
        // rather than 0.
        themeScrollView.post(new Runnable() {
            @Override
            public void run() {
                if(finalSelectThemeView != null)
                    themeScrollView.scrollTo(finalSelectThemeView.getLeft(), 0);
            }
        });

        // setSelection later triggers onItemSelected, but the equality checks in changePageScale
        // and changePageFocus stop a redundant save.
        switch(pageScale) {
            case 0:
                pageScaleSpinner.setSelection(0);
                break;
            case 1:
                pageScaleSpinner.setSelection(1);
                break;
        }

        switch(pageFocus) {
            case 0:
                pageFocusSpinner.setSelection(0);
                break;
            case 1:
                pageFocusSpinner.setSelection(1);
                break;
            case 2:
                pageFocusSpinner.setSelection(2);
                break;
        }
    }

    // 밝기 조절
    private void brithenss(int progress) {
        // Example: progress 500 gives 500 / 999 ≈ 0.5005.
        screenBrightness = (float) progress / brithnessProgressBar.getMax();
        // Clamped to at least 0.01 so progress 0 never blacks out the screen; for example progress
        // 5 gives 0.005, which becomes 0.01.
        screenBrightness = Math.max(0.01f, Math.min(1.0f, screenBrightness));
        pref.setScreenBrightness(screenBrightness);
        pref.save();
        changeScreenBrightness(screenBrightness);
    }

    private void changeAutoBrithness(boolean isAuto) {

        float currentBrightness;

        if (isAuto) {
            // Stays -1 if the system setting is missing; as a window screenBrightness, -1 means no
            // override, so the device brightness applies.
            currentBrightness = -1.0f;
            try {
                // System brightness runs 0–255, so 128 becomes about 0.502.
                currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } catch (Settings.SettingNotFoundException e) {
            }
        } else {
            // Turning auto off restores the last manual value kept in screenBrightness.
            currentBrightness = screenBrightness;
        }
        changeScreenBrightness(currentBrightness);
        isAutoBrithness = isAuto;
        pref.setAutoBrithness(isAuto);

        pref.save();
    }

    /**
     * 스크린 밝기 변경하기
     */
    private void changeScreenBrightness(float brithness) {
        Window win = getWindow();
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        // Below 0.1 the window brightness is held at 0.1 and a translucent black overlay darkens
        // the screen further; -1 skips this and goes to the else branch.
        if (brithness > -1.0f && brithness < 0.1f) {
            background.setVisibility(View.VISIBLE);
            // Example: 0.05 gives v = 13 − 5 = 8, alpha 128; 0.01 gives v = 12, alpha 192, so
            // lower values mean a darker overlay.
            int v = 13 - (int)(brithness * 100.0f);
            background.setBackgroundColor(Color.argb(v * 16, 0, 0, 0));
            layoutParams.screenBrightness = 0.1f;
        } else {
            // Values of 0.1 and above, and -1, go straight to the window and the overlay is
            // removed.
            layoutParams.screenBrightness = brithness;
            background.setVisibility(View.GONE);

        }
        // Window attributes only take effect once they are set back on the window.
        win.setAttributes(layoutParams);
    }

    /**
     * themeXX 터치 이벤트
     */
    private void changeTheme(ImageView v) {

        // Works out which thumbnail was tapped from its view id; tapping the theme already in use
        // does nothing and keeps the screen open.
        switch (v.getId()) {
            case R.id.theme1:
                if (pref.getViewerTheme() != 1) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor1));
                    pref.setViewerTheme(1);
                    pref.save();
                    // Result code 10 is set before finish so it reaches the calling activity,
                    // which can then redraw with the new background color.
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme2:
                if (pref.getViewerTheme() != 2) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor2));
                    pref.setViewerTheme(2);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme3:
                if (pref.getViewerTheme() != 3) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor3));
                    pref.setViewerTheme(3);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme4:
                if (pref.getViewerTheme() != 4) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor4));
                    pref.setViewerTheme(4);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme5:
                if (pref.getViewerTheme() != 5) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor5));
                    pref.setViewerTheme(5);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme6:
                if (pref.getViewerTheme() != 6) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor6));
                    pref.setViewerTheme(6);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme7:
                if (pref.getViewerTheme() != 7) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor7));
                    pref.setViewerTheme(7);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            case R.id.theme8:
                if (pref.getViewerTheme() != 8) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor8));
                    pref.setViewerTheme(8);
                    pref.save();
                    setResult(10);
                    finish();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Stored page scale index (0 or 1), matching the pageScaleSpinner position.
     */
    private  int pageScale;
    private AppCompatSpinner pageScaleSpinner;
    private ArrayAdapter<CharSequence> scaleAdapter;

    /**
     * Stored page focus index (0–2), matching the pageFocusSpinner position.
     */
    private  int pageFocus;
    private AppCompatSpinner pageFocusSpinner;
    private ArrayAdapter<CharSequence> focusAdapter;

    // 페이지 배율 변경하기
    private void changePageScale(int ind) {

        // Returning when the value is unchanged avoids a preference write on every selection
        // callback.
        if (pageScale == ind) return;
        pageScale = ind;

        pref.setPdfPageScale(ind);
        pref.save();
    }


    // 페이지 포커스 변경하기
    private void changePageFocus(int ind) {

        if (pageFocus == ind) return;
        pageFocus = ind;

        pref.setPdfPageFocus(ind);
        pref.save();
    }

    private  ImageView theme1;
    private  ImageView theme2;
    private  ImageView theme3;
    private  ImageView theme4;
    private  ImageView theme5;
    private  ImageView theme6;
    private ImageView theme7;
    private ImageView theme8;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both spinners share this listener, so they are told apart by comparing the parent
        // object; positions outside the listed cases are ignored.
        if (parent == pageScaleSpinner) {
            switch (pos) {
                case 0:
                    changePageScale(0);
                    break;
                case 1:
                    changePageScale(1);
                    break;
            }
        } else if (parent == pageFocusSpinner) {

            switch (pos) {
                case 0:
                    changePageFocus(0);
                    break;
                case 1:
                    changePageFocus(1);
                    break;
                case 2:
                    changePageFocus(2);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
