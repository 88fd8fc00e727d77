/*
 * Settings screen for the EPUB reader. It copies the shared Preference values from the BookPlayer
 * singleton into fields and shows them in two spinners and five switches. Each user change is
 * written straight back to the preference and saved. Changes that alter the viewer's layout set
 * the changed flag, and on close that flag makes settingClose start Epub30ViewerActivity again.
 * loadPreference must run before initLayout. Scroll mode uses changeScrollView to grey out and
 * disable the paging-related controls.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.NextPageEffect;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

public class EpubSettingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private AppCompatSpinner pageEffectSpinner;
    private TextView pageEffectText;
    /**
     * Spinner rows come from the page_effect_array resource, and their positions 0, 1 and 2 map to
     * SPLASH_APPEAR, SLIDE and NONE in both initLayout and onItemSelected, so the array order and
     * both mappings must stay in step.
     */
    private ArrayAdapter<CharSequence> effectAdapter;
    private TextView addInfoText;
    private ImageButton addInfoBtn,pageEffectBtn,pageDirectionBtn;
    private SwitchCompat volumeKeySwitch,wakeModeSwitch,brightnessSwitch,changeScrollView,tablet2PageView;
    private TextView volumeKeyText, brightnessText,pageDirectionText,changeScrollViewText,tablet2pageViewText;
    private AppCompatSpinner pageDirectionSpinner;
    private ArrayAdapter<CharSequence> moveAdapter;
    private Preference pref;
    private NextPageEffect pageEffect;
    private boolean isViewBrightControlOnTouch;
    private boolean isPageMoveOnVolumeKey;
    private boolean isWakeMode;
    /**
     * Stored as the pageDirectionSpinner position itself, so each index of the pageMove array is
     * the saved value.
     */
    private int pageDirection;
    private boolean isScrollView;
    private boolean isTwoPageViewOnTabletMode;
    /**
     * Set only by page direction, scroll view, two-page view and add-info changes; page effect,
     * wake, volume key and brightness changes are saved without setting it.
     */
    private boolean changed;
    private LinearLayout scrollViewLayout,epub_tablet_2page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_setting);

        // The fields must be filled before initLayout runs at the end of onCreate, because
        // initLayout copies them into the widgets.
        pref = BookPlayer.getInstance().getPreference();
        loadPreference();

        // Taps on any of the four optional edge views close the screen the same way the back
        // button does.
        View top_view = findViewById(R.id.top);
        if (top_view!= null) {
            top_view.setOnClickListener(v -> settingClose());
        }
        View bottom_view = findViewById(R.id.bottom);
        if (bottom_view!= null) {
            bottom_view.setOnClickListener(v -> settingClose());
        }
        View left_view = findViewById(R.id.left);
        if (left_view!= null) {
            left_view.setOnClickListener(v -> settingClose());
        }
        View right_view = findViewById(R.id.right);
        if (right_view!= null) {
            right_view.setOnClickListener(v -> settingClose());
        }

        findViewById(R.id.backBtn).setOnClickListener(v -> settingClose());

        effectAdapter = ArrayAdapter.createFromResource(this,
                R.array.page_effect_array,
                R.layout.appsetting_spinner_textview);
        effectAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
        pageEffectSpinner = findViewById(R.id.changePageEffect);
        if (pageEffectSpinner!= null) {
            pageEffectSpinner.setAdapter(effectAdapter);
        }

        pageEffectText = findViewById(R.id.pageEffectText);

        pageEffectSpinner.setOnItemSelectedListener(this);
        pageEffectBtn = findViewById(R.id.pageEffectBtn);
        pageEffectBtn.setOnClickListener(v -> pageEffectSpinner.performClick());

        addInfoText = findViewById(R.id.addInfoText);
        addInfoText.setOnClickListener(v -> openAddInfoPage());
        addInfoBtn = findViewById(R.id.addInfoBtn);
        addInfoBtn.setOnClickListener(v -> openAddInfoPage());

        volumeKeyText = findViewById(R.id.volumeKeyText);
        volumeKeySwitch = findViewById(R.id.volumeKeySwitch);
        // The isShown check skips calls made while the switch is not on screen, such as the
        // setChecked calls in initLayout during onCreate, so loading the current values does not
        // save them again.
        volumeKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isShown())
                    changedSwitch(volumeKeySwitch, isChecked);

            }
        });

        wakeModeSwitch = findViewById(R.id.wakeModeSwitch);
        wakeModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isShown())
                    changedSwitch(wakeModeSwitch, isChecked);

            }
        });

        moveAdapter = ArrayAdapter.createFromResource(this,
                R.array.pageMove,
                R.layout.appsetting_spinner_textview);
        moveAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);

        pageDirectionText = findViewById(R.id.pageDirectionText);
        pageDirectionSpinner = findViewById(R.id.pageDirectionSpinner);
        if (pageDirectionSpinner!= null) {
            pageDirectionSpinner.setAdapter(moveAdapter);
        }

        // Both spinners share this activity as their listener, and onItemSelected tells them apart
        // by comparing the parent to each field.
        pageDirectionSpinner.setOnItemSelectedListener(this);
        pageDirectionBtn = findViewById(R.id.pageDirectionBtn);
        pageDirectionBtn.setOnClickListener(v -> pageDirectionSpinner.performClick());

        brightnessText = findViewById(R.id.brightnessText);
        brightnessSwitch = findViewById(R.id.brightnessSwitch);
        brightnessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isShown())
                    changedSwitch(brightnessSwitch, isChecked);
            }
        });

        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        changeScrollView = findViewById(R.id.changeScrollView);
        changeScrollView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isShown())
                    changedSwitch(changeScrollView, isChecked);
            }
        });

        changeScrollViewText = findViewById(R.id.changeScrollViewText);

        epub_tablet_2page = findViewById(R.id.epub_tablet_2page);
        tablet2pageViewText = findViewById(R.id.tablet2pageViewText);
        tablet2PageView = findViewById(R.id.table2PageView);
        tablet2PageView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isShown())
                    changedSwitch(tablet2PageView, isChecked);
            }
        });

        // Runs after every listener is attached, so the isShown guards and the equality checks in
        // changePageEffect and changePageDirection are what keep the initial values from counting
        // as user edits.
        initLayout();
    }

    /**
     * When a layout-affecting setting changed, it sets result code 0 and starts
     * Epub30ViewerActivity before finishing. Otherwise it just finishes.
     */
    protected void settingClose() {
        if (changed) {
            setResult(0);

            Intent intent = new Intent(this,Epub30ViewerActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // settingClose already calls finish; the super call then runs the default back handling on
        // the finishing activity.
        settingClose();

        super.onBackPressed();
    }

    private void loadPreference() {
        pageEffect = pref.getNextPageEffect();
        isViewBrightControlOnTouch = pref.isViewBrightControlOnTouch();
        isPageMoveOnVolumeKey = pref.isPageMoveOnVolumeKey();
        isWakeMode = pref.isWakeMode();
        pageDirection = pref.getPageDirection();
        isScrollView = pref.isScrollView();
        isTwoPageViewOnTabletMode = pref.isTwoPageViewOnTabletMode();
    }

    private void initLayout() {
        // Spinner positions follow the page_effect_array order. Any other enum value leaves the
        // spinner at its default first item.
        switch (pageEffect) {
            case SPLASH_APPEAR:
                pageEffectSpinner.setSelection(0);
                break;
            case SLIDE:
                pageEffectSpinner.setSelection(1);
                break;
            case NONE:
                pageEffectSpinner.setSelection(2);
                break;
            default:
                break;
        }
        volumeKeySwitch.setChecked(isPageMoveOnVolumeKey);
        wakeModeSwitch.setChecked(isWakeMode);
        // A Spinner reports setSelection through onItemSelected after layout. Because the position
        // equals pageDirection, changePageDirection returns without saving or setting changed.
        pageDirectionSpinner.setSelection(pageDirection);
        brightnessSwitch.setChecked(isViewBrightControlOnTouch);
        changeScrollView.setChecked(isScrollView);
        tablet2PageView.setChecked(isTwoPageViewOnTabletMode);

        changeAddInfo();

        // Without an open EPUB document, the scroll-view and two-page rows are hidden, and
        // changeScrollView is not applied, so no controls are greyed out.
        if (BookPlayer.getInstance().getEpubDocument()== null) {
            scrollViewLayout.setVisibility(View.GONE);
            epub_tablet_2page.setVisibility(View.GONE);
        } else {
            changeScrollView();

            // On phones the scroll row gets the epub_scroll_desc text and the two-page row is
            // hidden. Tablets keep the two-page row.
            if (!BookPlayer.isTablet() ) {
                changeScrollViewText.setText(getString(R.string.epub_scroll_desc));
                epub_tablet_2page.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the "left / right" summary from the two add-info codes. Codes 1 to 4 map to chapter
     * name, page info, current time and none. Any other code leaves that side empty, so left 2 and
     * right 0 gives the page-info label followed by " / ".
     */
    private void changeAddInfo() {
        String left_info = "";
        String right_info ="";

        switch (pref.getViewerAddInfoLeft()){

            case 1:
                left_info = getString(R.string.chapter_name);
                break;
            case 2:
                left_info = getString(R.string.page_info);
                break;
            case 3:
                left_info = getString(R.string.current_time);
                break;
            case 4:
                left_info = getString(R.string.add_info_none);
                break;
            default:
                break;
        }
        switch (pref.getViewerAddInfoRight()){

            case 1:
                right_info = getString(R.string.chapter_name);
                break;
            case 2:
                right_info = getString(R.string.page_info);
                break;
            case 3:
                right_info = getString(R.string.current_time);
                break;
            case 4:
                right_info = getString(R.string.add_info_none);
                break;
            default:
                break;
        }

        String text = left_info + " / "+ right_info;
        addInfoText.setText(text);

    }

    private void changePageEffect(NextPageEffect effect) {
        // The equality check turns the callback from initLayout's setSelection into a no-op. For
        // example, a saved SLIDE selects position 1, which maps back to SLIDE and is skipped. This
        // change never sets changed, so it alone does not restart the viewer on close.
        if (pageEffect != effect) {
            pageEffect = effect;
            pref.setNextPageEffect(effect);
            pref.save();
        }
    }

    private void changePageDirection(int direction) {
        // Unlike the page effect, a new direction sets changed, so closing the screen restarts the
        // viewer.
        if (pageDirection != direction) {
            changed = true;
            pageDirection = direction;
            pref.setPageDirection(direction);
            pref.save();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == pageEffectSpinner) {
            // Positions must match the cases in initLayout. Positions beyond 2 are ignored.
            switch (position) {
                case 0:
                    changePageEffect(NextPageEffect.SPLASH_APPEAR);
                    break;
                case 1:
                    changePageEffect(NextPageEffect.SLIDE);
                    break;
                case 2:
                    changePageEffect(NextPageEffect.NONE);
                    break;
                default:
                    break;
            }
        } else if (parent == pageDirectionSpinner) {
            changePageDirection(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        return;
    }
    private void openAddInfoPage() {
        Intent intent = new Intent(this, EpubAddInfoActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses an EpubAddInfoActivity already on the stack instead of
        // stacking a second copy. Request code 1 is what onActivityResult matches on.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the add-info screen's result code 15 counts as a change. Any other result leaves
        // the summary and the changed flag as they were.
        if (requestCode==1 &&resultCode==15){
            changed = true;
            changeAddInfo();

            // Flags the open viewer, if there is one, to recheck its add-info layout, because the
            // preference changed while this screen was on top.
            Epub30ViewerActivity viewerActivity = BookPlayer.getInstance().getEpub30ViewerActivity();
            if (viewerActivity != null) {
                viewerActivity.setCheckAddInfoLayout(true);
            }

        }

    }

    private void changedSwitch(SwitchCompat switchCompat, boolean isChecked) {
        // Matches on the view id, so each switch's id must appear here for its value to be stored.
        // Only the scroll-view and two-page switches set changed, and pref.save runs after every
        // branch, including default.
        switch (switchCompat.getId()) {
            case R.id.wakeModeSwitch:
                isWakeMode = isChecked;
                pref.setWakeMode(isChecked);
                break;
            case R.id.volumeKeySwitch:
                isPageMoveOnVolumeKey = isChecked;
                pref.setPageMoveOnVolumeKey(isChecked);
                break;
            case R.id.brightnessSwitch:
                isViewBrightControlOnTouch = isChecked;
                pref.setViewBrightControlOnTouch(isChecked);
                break;
            case R.id.changeScrollView:
                changed = true;
                isScrollView = isChecked;
                pref.setScrollView(isChecked);
                // Refreshes the enabled and greyed state of the other rows at once, so they match
                // the new scroll mode.
                changeScrollView();
                break;
            case R.id.table2PageView:
                changed = true;
                isTwoPageViewOnTabletMode = isChecked;
                pref.setTwoPageViewOnTabletMode(isChecked);
                break;
            default:
                break;
        }
        pref.save();
    }

    private void changeScrollView(){
        // In scroll mode the page-effect, volume-key, direction, brightness and two-page rows get
        // grey text and the alternate more-icon. Their spinners are hidden and disabled, and their
        // buttons and switches are disabled. The wake-mode switch is left enabled in both
        // branches.
        if(isScrollView){
            pageEffectText.setTextColor(0xffe0e0e0);
            volumeKeyText.setTextColor(0xffe0e0e0);
            pageDirectionText.setTextColor(0xffe0e0e0);
            tablet2pageViewText.setTextColor(0xffe0e0e0);
            brightnessText.setTextColor(0xffe0e0e0);
            pageEffectBtn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.serially_more_icon2));
            pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.serially_more_icon2));

            pageEffectSpinner.setVisibility(View.INVISIBLE);
            pageDirectionSpinner.setVisibility(View.INVISIBLE);
            pageEffectSpinner.setEnabled(false);
            pageEffectSpinner.setClickable(false);
            pageEffectBtn.setEnabled(false);
            volumeKeySwitch.setEnabled(false);
            brightnessSwitch.setEnabled(false);
            pageDirectionSpinner.setEnabled(false);
            pageDirectionSpinner.setClickable(false);
            pageDirectionBtn.setEnabled(false);
            tablet2PageView.setEnabled(false);

        }else{
            // The non-scroll branch restores black text, the normal icon, and visible, enabled
            // controls. Every widget changed in the scroll branch is reset here, so a new row
            // added to one branch must be added to the other.
            pageEffectText.setTextColor(0xff000000);
            volumeKeyText.setTextColor(0xff000000);
            pageDirectionText.setTextColor(0xff000000);
            tablet2pageViewText.setTextColor(0xff000000);
            brightnessText.setTextColor(0xff000000);
            pageEffectBtn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.serially_more_icon));
            pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.serially_more_icon));

            pageEffectSpinner.setVisibility(View.VISIBLE);
            pageDirectionSpinner.setVisibility(View.VISIBLE);
            pageEffectSpinner.setEnabled(true);
            pageEffectSpinner.setClickable(true);
            pageEffectBtn.setEnabled(true);
            volumeKeySwitch.setEnabled(true);
            brightnessSwitch.setEnabled(true);
            pageDirectionSpinner.setEnabled(true);
            pageDirectionSpinner.setClickable(true);
            pageDirectionBtn.setEnabled(true);
            tablet2PageView.setEnabled(true);
        }
    }
}
