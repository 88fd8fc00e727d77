/*
 * Settings screen for the PDF viewer that reads the shared Preference, shows it in switches and
 * spinners, and writes each change back at once. onCreate loads the values, wires the listeners,
 * then initLayout pushes the values into the widgets. Later user changes go through changedSwitch,
 * changePageEffect or changePageDirection, which update the local copy, the Preference (saved
 * every time) and, for the view-mode switches, the PdfPlayer right away. A new page direction is
 * only handed to the player in onStop.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.NextPageEffect;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.pdfreader.PdfPlayer;

public class PdfSettingActivity  extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private SwitchCompat scrollModeSwitch;
    private SwitchCompat twoPageModeSwitch;
    private TextView twoPageModeText;
    private SwitchCompat volumeKeySwitch;
    private SwitchCompat wakeModeSwitch;

    /**
     * Working copies of the Preference values, read once in loadPreference and kept in step with
     * the Preference whenever a control changes.
     */
    private boolean isScrollViewPdf;
    private boolean isTwoPageViewPdf;
    private boolean isPageMoveOnVolumeKey;
    private boolean isWakeMode;

    private ArrayAdapter<CharSequence> effectAdapter;
    private AppCompatSpinner pageEffectSpinner;
    private NextPageEffect pageEffect;

    private ArrayAdapter<CharSequence> moveAdapter;
    private AppCompatSpinner pageDirectionSpinner;
    private TextView pageDirectionText;
    private TextView volumeKeyText;
    private ImageButton pageDirectionBtn;

    /**
     * Picks which direction list the spinner shows and which Preference key the direction is read
     * from and written to, taken from the launching Intent.
     */
    private boolean isRightComics;
    /**
     * Stored direction value, not a spinner position; see changePageDirection for how the two map
     * onto each other.
     */
    private int pageDirection;

    private Preference pref;

    /**
     * Set only when a new page direction is stored, so onStop skips the player call when the
     * direction was left alone.
     */
    private boolean changed;

    private PdfPlayer pdfPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_setting);
        // Both objects come from the shared BookPlayer instance, so writes here are seen by the
        // running reader.
        pref = BookPlayer.getInstance().getPreference();
        pdfPlayer = BookPlayer.getInstance().getPdfPlayer();

        Intent intent = getIntent();
        // Must run before the adapters and initLayout below, since they depend on isRightComics
        // and the loaded values.
        loadPreference(intent);

        // Each of the four edge views, if the layout has it, closes the screen when tapped.
        View top = findViewById(R.id.top);
        if(top != null)
            top.setOnClickListener(v -> finish());
        View bottom = findViewById(R.id.bottom);
        if(bottom != null)
            bottom.setOnClickListener(v -> finish());
        View left = findViewById(R.id.left);
        if(left != null)
            left.setOnClickListener(v -> finish());
        View right = findViewById(R.id.right);
        if(right != null)
            right.setOnClickListener(v -> finish());

        findViewById(R.id.backBtn).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        scrollModeSwitch = (SwitchCompat)findViewById(R.id.scrollModeSwitch);
        scrollModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isShown() is false while the views are not yet attached to a window, so the
                // setChecked calls in initLayout during onCreate do not write the Preference
                // again; only changes made once the screen is visible go through.
                if(compoundButton.isShown())
                    changedSwitch(scrollModeSwitch, b);
            }
        });

        twoPageModeText = (TextView)findViewById(R.id.twoPageModeText);
        twoPageModeSwitch = (SwitchCompat)findViewById(R.id.twoPageModeSwitch);
        twoPageModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isShown())
                    changedSwitch(twoPageModeSwitch, b);
            }
        });

        effectAdapter = ArrayAdapter.createFromResource(this, R.array.page_effect_array, R.layout.appsetting_spinner_textview);
        effectAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);

        pageEffectSpinner = (AppCompatSpinner)findViewById(R.id.changePageEffect);
        if(pageEffectSpinner != null)
            pageEffectSpinner.setAdapter(effectAdapter);
        pageEffectSpinner.setOnItemSelectedListener(this);

        findViewById(R.id.pageEffectBtn).setOnClickListener(v -> pageEffectSpinner.performClick());

        volumeKeyText = (TextView)findViewById(R.id.volumeKeyText);
        volumeKeySwitch = (SwitchCompat)findViewById(R.id.volumeKeySwitch);
        volumeKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isShown())
                    changedSwitch(volumeKeySwitch, b);
            }
        });

        wakeModeSwitch = (SwitchCompat)findViewById(R.id.wakeModeSwitch);
        wakeModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isShown())
                    changedSwitch(wakeModeSwitch, b);
            }
        });

        // The spinner gets a different string array for each reading direction, but both use the
        // same position-to-value mapping rules in changePageDirection.
        if(isRightComics)
            moveAdapter = ArrayAdapter.createFromResource(this, R.array.rightComicsPageMove, R.layout.appsetting_spinner_textview);
        else
            moveAdapter = ArrayAdapter.createFromResource(this, R.array.leftComicsPageMove, R.layout.appsetting_spinner_textview);
        moveAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);

        pageDirectionText = (TextView)findViewById(R.id.pageDirectionText);
        pageDirectionSpinner = (AppCompatSpinner)findViewById(R.id.pageDirectionSpinner);
        if(pageDirectionSpinner != null)
            pageDirectionSpinner.setAdapter(moveAdapter);
        pageDirectionSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.pageDirectionBtn).setOnClickListener(v -> pageDirectionSpinner.performClick());
        pageDirectionBtn = (ImageButton)findViewById(R.id.pageDirectionBtn);

        // The page-effect row is hidden, though its spinner is still filled and wired above.
        findViewById(R.id.vsetting_page_effect).setVisibility(View.GONE);
        findViewById(R.id.vsetting_viewer_scroll_pdf).setVisibility(View.VISIBLE);
        findViewById(R.id.vsetting_viewer_double_pdf).setVisibility(View.VISIBLE);

        // Runs last because it needs every widget found above and the values from loadPreference.
        initLayout();
    }

    @Override
    protected void onStop() {
        // Hands over the direction only once, when the screen stops, instead of on every spinner
        // selection.
        if(changed)
            pdfPlayer.changePageDirection(pageDirection);

        super.onStop();
    }

    private void loadPreference(Intent intent) {
        isScrollViewPdf = pref.isScrollViewPdf();
        isTwoPageViewPdf = pref.isTwoPageViewPdf();
        pageEffect = pref.getNextPageEffect();
        isPageMoveOnVolumeKey = pref.isPageMoveOnVolumeKey();
        isWakeMode = pref.isWakeMode();
        if(intent != null) {
            // A missing extra or a null Intent leaves isRightComics false, so the left-comics list
            // and key are used.
            isRightComics = intent.getBooleanExtra("isRightComics", false);
        }

        if(isRightComics)
            pageDirection = pref.getRightComicsPageDirection();
        else
            pageDirection = pref.getLeftComicsPageDirection();
    }

    private void initLayout() {
        scrollModeSwitch.setChecked(isScrollViewPdf);
        twoPageModeSwitch.setChecked(isTwoPageViewPdf);

        // Spinner positions follow the order of page_effect_array; an effect outside these three
        // leaves the spinner at its default position.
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
        // Applies the enabled or disabled state that matches the loaded scroll mode before the
        // direction spinner is set.
        changeScrollView();

        // Reverses the mapping in changePageDirection: right-comics value 3 selects position 2; a
        // left-comics value of 0 sets nothing, which leaves the spinner at position 0. When the
        // spinner later reports this selection, changePageDirection maps it back to the same value
        // and stores nothing.
        if(isRightComics) {
            pageDirectionSpinner.setSelection(pageDirection-1);
        }else if (pageDirection > 0) {
            pageDirectionSpinner.setSelection(pageDirection-1);
        }
    }

    private void changeScrollView() {
        // Scroll mode turns off the direction, two-page and volume-key controls and grays their
        // labels; the switch values themselves are kept.
        if (isScrollViewPdf) {
            pageDirectionText.setTextColor(0xffe0e0e0);
            pageDirectionSpinner.setEnabled(false);
            pageDirectionSpinner.setClickable(false);
            pageDirectionSpinner.setVisibility(View.INVISIBLE);
            pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.serially_more_icon2));
            pageDirectionBtn.setEnabled(false);

            twoPageModeText.setTextColor(0xffe0e0e0);
            twoPageModeSwitch.setEnabled(false);

            volumeKeyText.setTextColor(0xffe0e0e0);
            volumeKeySwitch.setEnabled(false);
        } else {
            pageDirectionText.setTextColor(0xff000000);
            pageDirectionSpinner.setEnabled(true);
            pageDirectionSpinner.setClickable(true);
            pageDirectionSpinner.setVisibility(View.VISIBLE);
            pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.serially_more_icon));
            pageDirectionBtn.setEnabled(true);

            twoPageModeText.setTextColor(0xff000000);
            twoPageModeSwitch.setEnabled(true);

            volumeKeyText.setTextColor(0xff000000);
            volumeKeySwitch.setEnabled(true);
        }
    }

    private void changePageEffect(NextPageEffect effect) {
        // Skips the save when the spinner reports the effect already stored, as it does after
        // initLayout selects it.
        if(pageEffect != effect) {
            pageEffect = effect;
            pref.setNextPageEffect(effect);
            pref.save();
        }
    }

    private void changePageDirection(int direction) {
        // Spinner positions are shifted by one, except position 0 of the left-comics list
        if(isRightComics)
            direction++;
        else if(direction > 0)
            direction++;

        // The equality check turns the spinner's first callback after initLayout into a no-op, so
        // changed stays false unless the user picks a new entry.
        if(pageDirection != direction) {
            changed = true;
            pageDirection = direction;
            if(isRightComics)
                pref.setRightComicsPageDirection(direction);
            else
                pref.setLeftComicsPageDirection(direction);
            pref.save();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners share this listener, so the adapter view decides which setting a position
        // belongs to.
        if(adapterView == pageEffectSpinner) {
            switch (i) {
                case 0:
                    changePageEffect(NextPageEffect.SPLASH_APPEAR);
                    break;
                case 1:
                    changePageEffect(NextPageEffect.SLIDE);
                    break;
                case 2:
                    changePageEffect(NextPageEffect.NONE);
                    break;
            }
        }

        if(adapterView == pageDirectionSpinner) {
            changePageDirection(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void changedSwitch(SwitchCompat switchView, boolean b) {
        // Scroll and two-page changes make the player re-layout at once through changeViewerMode;
        // volume-key and wake changes are only saved for the reader to pick up later. The scroll
        // case also refreshes which controls are enabled before saving.
        switch (switchView.getId()) {
            case R.id.scrollModeSwitch:
                isScrollViewPdf = b;
                changeScrollView();
                pref.setScrollViewPdf(isScrollViewPdf);
                pref.save();
                pdfPlayer.changeViewerMode();
                break;
            case R.id.twoPageModeSwitch:
                isTwoPageViewPdf = b;
                pref.setTwoPageViewPdf(b);
                pref.save();
                pdfPlayer.changeViewerMode();
                break;
            case R.id.volumeKeySwitch:
                isPageMoveOnVolumeKey = b;
                pref.setPageMoveOnVolumeKey(b);
                pref.save();
                break;
            case R.id.wakeModeSwitch:
                isWakeMode = b;
                pref.setWakeMode(b);
                pref.save();
                break;
        }
    }
}
