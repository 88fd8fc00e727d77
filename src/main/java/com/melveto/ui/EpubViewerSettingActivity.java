/*
 * Settings screen for the EPUB viewer that reads the shared Preference once, shows its values in
 * the controls and saves each user change back to it. Every handler updates a local copy of the
 * setting, calls pref.save(), then uses viewerRefresh to push the change into the open
 * EpubDocument and notify the viewer activity, when one is registered with BookPlayer. onCreate
 * wires all controls and calls initControl last, because initControl sets switch and seek bar
 * values whose listeners use views looked up earlier. onResume then resolves the current Font,
 * which the refresh path needs. Brightness is applied directly to this activity's window, and
 * picking a new theme saves it and closes the screen with a result code.
 */
package com.melveto.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Font;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;

import java.util.ArrayList;

public class EpubViewerSettingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	private Preference pref;
	
	/**
	 * Always of the form digits followed by "pt", clamped to 9pt through 40pt by fontSizeString;
	 * changeFontLevel parses the digits before "pt".
	 */
	private String fontSize; // ex) 12pt
	/**
	 * One of the nine strings produced by lineHeightString; lineHeightLevel maps it back to a
	 * level from 1 to 9.
	 */
	private String lineHeight; // ex) 1.8em
	private boolean isMustUseOnlyThisFont;
	/**
	 * 0 means the book's own alignment and 1 means justified, matching the two positions of the
	 * align spinner.
	 */
	private int textAlign;
	
	private boolean isAutoBrithness;
	private float screenBrightness; // normalized
	/**
	 * Stored margins are kept as whole multiples of the matching increase below, so dividing by
	 * the increase gives the level shown to the user.
	 */
	private int topBottomMargin;
	private int leftRightMargin;
	/**
	 * Step sizes from BookPlayer; each level adds one step, and margins are divided by these
	 * values, so they must be non-zero.
	 */
	private int marginTopBottomIncrease;
	private int marginLeftRightIncrease;
	
	/**
	 * Dimming overlay that changeScreenBrightness shows with a partly transparent black fill when
	 * the requested brightness drops below 0.1.
	 */
	private View background;
	
	private AppCompatSpinner alignSpinner;
	private ArrayAdapter<CharSequence> adapter;
	private SwitchCompat autoBrithness;
	private SeekBar brithnessProgressBar;
	private HorizontalScrollView themeScrollView;
	private ImageView theme1, theme2, theme3, theme4, theme5, theme6, theme7, theme8;
	private SwitchCompat useForceFontSizeLineHeightSwitch;
	private ImageButton fontButton;
	private TextView fontText;
	private ArrayList<Font> fontList;
	/**
	 * Current font, resolved in onResume and read by viewerRefresh when the font settings are
	 * reapplied.
	 */
	private Font font;
	private ImageView fontSizeSmallerBtn;
	private TextView fontSizeTv;
	private ImageView fontSizeLargerBtn;
	private ImageView lineHeightNarrowBtn;
	private TextView lineHeightTv;
	private ImageView lineHeightWidelyBtn;
    private ImageView topBottomSmallerBtn;
    private TextView topBottomTv;
    private ImageView topBottomLargerBtn;
    private ImageView leftRightSmallerBtn;
    private TextView leftRightTv;
    private ImageView leftRightLargerBtn;
	/**
	 * Row holding the top and bottom margin controls, hidden by initControl when the document is
	 * shown as a scroll view.
	 */
	private LinearLayout viewer_top_bottom_margin;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epub_viewer_setting);
		
		pref = BookPlayer.getInstance().getPreference();
		
		// Must run before initControl, which displays these cached values.
		loadPreference();
		marginTopBottomIncrease = BookPlayer.getTopBottomMarginIncrease();
		marginLeftRightIncrease = BookPlayer.getLeftRightMarginIncrease();
		
		// Each of these views closes the screen when tapped; every lookup is checked for null and
		// the view is wired only when it is present.
		View top_view = findViewById(androidx.legacy.v4.R.id.top);
		if(top_view != null) {
			top_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();
				}
				
			});
		}
		
		View bottom_view = findViewById(androidx.legacy.v4.R.id.bottom);
		if(bottom_view != null) {
			bottom_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();
				}
				
			});
		}
		
		View left_view = findViewById(androidx.legacy.v4.R.id.left);
		if(left_view != null) {
			left_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();
				}
				
			});
		}

		View right_view = findViewById(androidx.legacy.v4.R.id.right);
		if(right_view != null) {
			right_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();
				}
				
			});
		}

		View naviTop_view = findViewById(R.id.naviTop);
		if(naviTop_view != null) {
			naviTop_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();
				}
				
			});
		}
		
		View backBtn = findViewById(R.id.backBtn);
		if(backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpubViewerSettingActivity.this.finish();					
				}
				
			});
		}
		
		background = findViewById(R.id.background);

        adapter = ArrayAdapter.createFromResource(this, R.array.align_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Listeners that use other controls are safe here because initControl, which triggers them
		// first, runs only after every view is assigned.
		autoBrithness = (SwitchCompat)findViewById(R.id.autoBrithness);
		autoBrithness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				// The seek bar is enabled only while automatic brightness is off, and this runs
				// even during setup so the initial state matches the switch.
				EpubViewerSettingActivity.this.brithnessProgressBar.setEnabled(!isChecked);
				// During onCreate the views are not attached to a window yet, so isShown() is
				// false and the setChecked call in initControl does not save or apply anything
				// again.
				if (buttonView.isShown()) {
	                changeAutoBrithness(isChecked);
				}
			}
			
		});
		
		brithnessProgressBar = (SeekBar)findViewById(R.id.brithnessProgressBar);
		// A range of 0 to 999 gives brightness steps of about 0.001 once brithenss divides the
		// progress by this maximum.
		brithnessProgressBar.setMax(999);
		brithnessProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Skips the setProgress call made by initControl while the screen is being built,
				// so only later changes are saved.
				if (seekBar.isShown()) {
					brithenss(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		themeScrollView = (HorizontalScrollView)findViewById(R.id.themeScrollView);
		
		theme1 = (ImageView)findViewById(R.id.theme1);
		theme1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme2 = (ImageView)findViewById(R.id.theme2);
		theme2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme3 = (ImageView)findViewById(R.id.theme3);
		theme3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme4 = (ImageView)findViewById(R.id.theme4);
		theme4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme5 = (ImageView)findViewById(R.id.theme5);
		theme5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme6 = (ImageView)findViewById(R.id.theme6);
		theme6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme7 = (ImageView)findViewById(R.id.theme7);
		theme7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		theme8 = (ImageView)findViewById(R.id.theme8);
		theme8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTheme((ImageView)v);
			}
		});
		
		useForceFontSizeLineHeightSwitch = (SwitchCompat)findViewById(R.id.useForceFontSizeLineHeightSwitch);
		useForceFontSizeLineHeightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				// Same guard as the brightness switch: the initial setChecked from initControl is
				// ignored.
				if (buttonView.isShown())
					changeForceUserSetting(isChecked);
			}
			
		});
		
		fontButton = (ImageButton)findViewById(R.id.fontButton);
		fontText = (TextView)findViewById(R.id.fontText);
		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontMenu();
			}
		});
		
		fontText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontMenu();
			}
		});

		fontSizeSmallerBtn = (ImageView)findViewById(R.id.fontSizeSmallerBtn);
		fontSizeTv = (TextView)findViewById(R.id.fontSizeTv);
		fontSizeLargerBtn = (ImageView)findViewById(R.id.fontSizeLargerBtn);
		
		fontSizeSmallerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// changeFontLevel updates the fontSize field even when it saves nothing, so the
				// label is refreshed from that field afterwards.
				changeFontLevel(-1);
				fontSizeTv.setText(fontSize);
			}
			
		});
		fontSizeLargerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFontLevel(+1);
				fontSizeTv.setText(fontSize);
			}
			
		});
		
		lineHeightNarrowBtn = (ImageView)findViewById(R.id.lineHeightNarrowBtn);
		lineHeightTv = (TextView)findViewById(R.id.lineHeightTv);
		lineHeightWidelyBtn = (ImageView)findViewById(R.id.lineHeightWidelyBtn);
		
		lineHeightNarrowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeLineHeight(-1);
			}
			
		});
		lineHeightWidelyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeLineHeight(+1);
			}
			
		});

		viewer_top_bottom_margin = (LinearLayout)findViewById(R.id.viewer_top_bottom_margin);
        topBottomSmallerBtn = (ImageView)findViewById(R.id.topBottomSmallerBtn);
        topBottomTv = (TextView)findViewById(R.id.topBottomTv);
        topBottomLargerBtn = (ImageView)findViewById(R.id.topBottomLargerBtn);

        topBottomSmallerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTopBottom(-1);
			}
			
		});
        topBottomLargerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTopBottom(+1);
			}
			
		});

        leftRightSmallerBtn = (ImageView)findViewById(R.id.leftRightSmallerBtn);
        leftRightTv = (TextView)findViewById(R.id.leftRightTv);
        leftRightLargerBtn = (ImageView)findViewById(R.id.leftRightLargerBtn);

        leftRightSmallerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeLeftRight(-1);
			}
			
		});
        leftRightLargerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeLeftRight(+1);
			}
			
		});
        
		// The adapter lists the two alignment choices, in the order that onItemSelected expects.
		alignSpinner = (AppCompatSpinner)findViewById(R.id.changeAlign);
		if (alignSpinner != null) {
			alignSpinner.setAdapter(adapter);
			alignSpinner.setOnItemSelectedListener(this);
		}
		// Tapping this image opens the spinner's drop-down as if the spinner itself were tapped.
		findViewById(R.id.gtImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alignSpinner.performClick();
			}
		});
		
		// Runs last, after every control and listener is in place.
		initControl();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Passes 3 when an EpubDocument is loaded and 2 otherwise; the list is rebuilt on each
		// resume, so a font picked in EpubFontActivity appears when the user returns.
		fontList = BookPlayer.getInstance().getAppEnvironment().getFontList(
				this, 
				(BookPlayer.getInstance().getEpubDocument() != null)?3:2);
		String originalFont = getString(R.string.original_font);
		String fontFileName = pref.getFontName();
		// Entries named like the "original font" label are skipped, and the first entry whose file
		// name matches the saved font becomes current; this.font is not cleared first, so a font
		// found on an earlier resume stays when nothing matches now.
		for (Font font: fontList) {
			if (font.getFontName().equals(originalFont)) {
				continue;
			}
			if (font.getFileName().equals(fontFileName)) {
				this.font = font;
				break;
			}
		}
		if (this.font == null) {
			this.font = BookPlayer.getInstance().getEpubDefaultFont();
		}
		// With a document open and the CSS font family in use, the label reads "original font"
		// instead of the font's own name.
		if (BookPlayer.getInstance().getEpubDocument() != null) {
			if (pref.isUseCssFontFamily()) 
				fontText.setText(originalFont);
			else
				fontText.setText(font.getFontName());
		}
		else
			fontText.setText(font.getFontName());
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The textAlign checks make a selection of the already active position do nothing, which
		// also covers the selection set by initControl.
		if (parent == alignSpinner) {
			switch (pos) {
			case 0:
				//Alignment origin
				if (textAlign != 0) {
					textAlign = 0;
					pref.setTextAlign(textAlign);
					// The original alignment turns off the forced alignment flag, and justified
					// turns it on.
					pref.setUseOnlyThisTextAlign(false);
					pref.save();
					EpubDocument document = BookPlayer.getInstance().getEpubDocument();
					if (document != null)
						document.changeTextAlign(textAlign);
					// Mode -1 matches no case in viewerRefresh, so only settingChanged is sent to
					// the viewer.
					viewerRefresh(-1);
				}
				break;
			case 1:
				//Justify setting
				if (textAlign != 1) {
					textAlign = 1;
					pref.setTextAlign(textAlign);
					pref.setUseOnlyThisTextAlign(true);
					pref.save();
					EpubDocument document = BookPlayer.getInstance().getEpubDocument();
					if (document != null)
						document.changeTextAlign(textAlign);
					viewerRefresh(-1);
				}
				break;
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back presses and finish both play the slide-out animation with no enter animation.
		overridePendingTransition(0, R.anim.push_right_out);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	private void loadPreference() {
		fontSize = pref.getFontSize();
		lineHeight = pref.getMinLineHeight();
		isAutoBrithness = pref.isAutoBrithness();
		screenBrightness = pref.getScreenBrightness();
		topBottomMargin = pref.getTopBottomMargin();
		leftRightMargin = pref.getLeftRightMargin();
		isMustUseOnlyThisFont = pref.isMustUseOnlyThisFont();
		textAlign = pref.getTextAlign();
	}

	private void initControl() {
		// Converts the normalized brightness to a progress value, truncating; for example 0.5
		// times 999 gives 499.
		int brithenssProgress = (int)(screenBrightness * (float)brithnessProgressBar.getMax());
		brithnessProgressBar.setProgress(brithenssProgress);
		brithnessProgressBar.setEnabled(!isAutoBrithness);
		autoBrithness.setChecked(isAutoBrithness);
        ImageView checked = null;
        // Only themes 1 to 8 get a checked image; any other stored value leaves every theme
        // unmarked and the scroll position unchanged.
        switch (pref.getViewerTheme()) {
			case 1:
                theme1.setImageResource(R.drawable.viewer_setting_bg1_checked);
                checked = theme1;
				break;
			case 2:
                theme2.setImageResource(R.drawable.viewer_setting_bg2_checked);
                checked = theme2;
				break;
			case 3:
                theme3.setImageResource(R.drawable.viewer_setting_bg3_checked);
                checked = theme3;
				break;
			case 4:
                theme4.setImageResource(R.drawable.viewer_setting_bg4_checked);
                checked = theme4;
				break;
			case 5:
                theme5.setImageResource(R.drawable.viewer_setting_bg5_checked);
                checked = theme5;
				break;
			case 6:
                theme6.setImageResource(R.drawable.viewer_setting_bg6_checked);
                checked = theme6;
				break;
			case 7:
                theme7.setImageResource(R.drawable.viewer_setting_bg7_checked);
                checked = theme7;
				break;
            case 8:
                theme8.setImageResource(R.drawable.viewer_setting_bg8_checked);
                checked = theme8;
                break;
            default:
                break;
		}
        final ImageView finalChecked = checked;
        // scroll to the selected theme once the layout is done
        themeScrollView.post(new Runnable() {

			@Override
			public void run() {
				if (finalChecked != null)
					themeScrollView.scrollTo(finalChecked.getLeft(), 0);

			}
			
		});

		fontSizeTv.setText(fontSize);
		useForceFontSizeLineHeightSwitch.setChecked(isMustUseOnlyThisFont);

        lineHeightTv.setText(""+lineHeightLevel());
        // Levels are shown starting at 1, so a margin of zero reads as 1 and a margin of eight
        // steps reads as 9.
        topBottomTv.setText(""+(topBottomMargin/marginTopBottomIncrease+1));
        leftRightTv.setText(""+(leftRightMargin/marginLeftRightIncrease+1));
		// Any value other than 0 is shown as justified.
		if (textAlign == 0) {
			alignSpinner.setSelection(0);
		} else {
			alignSpinner.setSelection(1);
		}
		
		EpubDocument d = BookPlayer.getInstance().getEpubDocument();
		if (d != null) {
			// In scroll view mode the top and bottom margin row is hidden.
			if (d.isScrollView()) {
				viewer_top_bottom_margin.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Maps progress to 0.01 through 1.0, for example progress 0 gives 0.01 and 999 gives 1.0, then
	 * saves and applies it; zero is avoided, so some brightness is always requested.
	 */
	private void brithenss(int progress) {
		float p = (float)progress / (float)(brithnessProgressBar.getMax());
		screenBrightness = Math.max(0.01f, Math.min(1.0f, p));
		pref.setScreenBrightness(screenBrightness);
		pref.save();
		changeScreenBrightness(screenBrightness);
	}

	private void changeAutoBrithness(boolean isAutoBrithness) {
		// Turning automatic brightness off restores the saved manual value.
		float brightness = screenBrightness;
		if (isAutoBrithness) {
			// When on, the system brightness from 0 to 255 is scaled to 0 to 1, for example 128
			// gives about 0.502; -1 is kept only if the setting cannot be read, and the window
			// then follows the system preference.
			brightness = -1;
			try {
	            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
	        } catch (Settings.SettingNotFoundException e1) {
	        }
		}
		changeScreenBrightness(brightness);
		
		this.isAutoBrithness = isAutoBrithness;
		pref.setAutoBrithness(isAutoBrithness);
		pref.save();
	}
	
	private void changeScreenBrightness(float brightness) {
		Window window = getWindow();
		WindowManager.LayoutParams layout = window.getAttributes();
		// Values below 0.1 keep the window at 0.1 and darken the screen with the overlay instead;
		// -1 is excluded by the lower bound and passes straight to the window.
		if (brightness > -1 && brightness < 0.1f) {
			background.setVisibility(View.VISIBLE);
			// The overlay alpha rises as brightness falls: 0.05 gives (13 - 5) * 16 = 128, 0.01
			// gives 12 * 16 = 192, and 0.09 gives 4 * 16 = 64.
			int gb = 13 - (int)(brightness * 100.0f);
			gb = gb * 16;
			background.setBackgroundColor(Color.argb(gb, 0, 0, 0));
			layout.screenBrightness = 0.1f;
		}
		else {
			layout.screenBrightness = brightness;
			background.setVisibility(View.GONE);
		}
		window.setAttributes(layout);
	}
	

	/**
	 * Tapping the theme that is already active does nothing; any other theme saves its background
	 * color and number, sets result 10 and closes the screen.
	 */
	private void changeTheme(ImageView newThemeView) {
		switch (newThemeView.getId()) {
			case R.id.theme1:
				if (pref.getViewerTheme() != 1) {
					pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor1));
					pref.setViewerTheme(1);
					pref.save();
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
			
		}
	}
	
	/**
	 * Stores the switch state and reapplies the font through mode 0, which passes the inverse of
	 * the flag to changeFont.
	 */
	private void changeForceUserSetting(boolean mustMode) {
		isMustUseOnlyThisFont = mustMode;
		pref.setMustUseOnlyThisFont(isMustUseOnlyThisFont);
		pref.save();
		viewerRefresh(0);
	}
	
	/**
	 * Opens the font chooser on top of this screen; onResume picks up the new choice when the user
	 * returns.
	 */
	private void fontMenu() {
		Intent intent = new Intent(this, EpubFontActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, 0);
	}
	
	//----------------------- font size ----------------------
	public static String fontSizeString(int fontSize) {
		// Clamps to 9 through 40: for example 8 gives "9pt", 12 gives "12pt" and 41 gives "40pt".
		if (fontSize >= 9 && fontSize <= 40) {
			return String.valueOf(fontSize) + "pt";
		}
		else if (fontSize > 40) {
			return "40pt";
		}
		return "9pt";
	}
	
	private void changeFontLevel(int changeLevel) {
		// Takes the digits before the last "pt", for example "12pt" gives 12.
		int fontSize_ = Integer.parseInt(fontSize.substring(0, fontSize.lastIndexOf("pt")));
		
		fontSize_ = fontSize_ + changeLevel;
		
		String changedFontSize = fontSizeString(fontSize_);
		// At a limit the clamped string equals the current one, for example "40pt" plus 1 gives
		// 41, which maps back to "40pt", so nothing is saved or refreshed.
		if (!changedFontSize.equals(fontSize)) {
			fontSize = changedFontSize;
			pref.setFontSize(fontSize);
			pref.save();
			viewerRefresh(1);
		}
	}
	
	//----------------------- line height ----------------------
	public static String lineHeightString(int lineHeight) {
		// Levels 2 to 9 map to their em values; level 1 and any out-of-range level give "1.0em".
		// Steps are 0.2em up to level 5 and 0.4em after it.
		switch (lineHeight) {
		case 2:
			return "1.2em";
		case 3:
			return "1.4em";
		case 4:
			return "1.6em";
		case 5:
			return "1.8em";
		case 6:
			return "2.2em";
		case 7:
			return "2.6em";
		case 8:
			return "3.0em";
		case 9:
			return "3.4em";
		}
		return "1.0em";
	}
	
	private void changeLineHeight(int changeLevel) {
		// Clamped to levels 1 through 9; for example "1.8em" is level 5, and plus 1 gives level 6,
		// "2.2em".
		int changedLineHeightLevel = lineHeightLevel() + changeLevel; 
		changedLineHeightLevel = Math.max(changedLineHeightLevel, 1);
		changedLineHeightLevel = Math.min(9, changedLineHeightLevel);
		String changedLineHeight = lineHeightString(changedLineHeightLevel);
		
		if (!changedLineHeight.equals(lineHeight)) {
			lineHeight = changedLineHeight;
			lineHeightTv.setText(""+changedLineHeightLevel);
			pref.setMinLineHeight(lineHeight);
			pref.save();
			viewerRefresh(1);
		}
	}
	
	private int lineHeightLevel() {
		if ("1.0em".equals(lineHeight))
			return 1;
		if ("1.2em".equals(lineHeight))
			return 2;
		if ("1.4em".equals(lineHeight))
			return 3;
		if ("1.6em".equals(lineHeight))
			return 4;
		if ("1.8em".equals(lineHeight))
			return 5;
		if ("2.2em".equals(lineHeight))
			return 6;
		if ("2.6em".equals(lineHeight))
			return 7;
		if ("3.0em".equals(lineHeight))
			return 8;
		if ("3.4em".equals(lineHeight))
			return 9;
		
		// An unrecognized string is treated as level 5, the same as "1.8em".
		return 5;
	}

    private void changeTopBottom(int changeLevel) {
    	// Integer division snaps the margin to a whole level before the step; with an increase of
    	// 10, a margin of 25 is level 2, plus 1 gives 3, and 30 is stored.
    	int changeMargin = topBottomMargin/marginTopBottomIncrease+changeLevel;
    	changeMargin = Math.max(changeMargin, 0);
    	changeMargin = Math.min(8, changeMargin);
    	// The comparison also catches a margin that is not a multiple of the increase: with an
    	// increase of 10, 85 gives level 8, plus 1 is clamped back to 8, and 80 is stored.
    	if (topBottomMargin != changeMargin*marginTopBottomIncrease) {
        	topBottomMargin = changeMargin*marginTopBottomIncrease;
        	topBottomTv.setText(""+(changeMargin+1));
        	pref.setTopBottomMargin(topBottomMargin);
        	pref.save();
        	viewerRefresh(2);
		}
    }

    private void changeLeftRight(int changeLevel) {
    	// Same level arithmetic as changeTopBottom, applied to the left and right margin.
    	int changeMargin = leftRightMargin/marginLeftRightIncrease+changeLevel;
    	changeMargin = Math.max(changeMargin, 0);
    	changeMargin = Math.min(8, changeMargin);
    	if (leftRightMargin != changeMargin*marginLeftRightIncrease) {
        	leftRightMargin = changeMargin*marginLeftRightIncrease;
        	leftRightTv.setText(""+(changeMargin+1));
        	pref.setLeftRightMargin(leftRightMargin);
        	pref.save();
        	viewerRefresh(2);
		}
    }

    /**
     * Preferences are already saved before this is called; without a registered viewer activity
     * the change is simply applied the next time the viewer reads them.
     */
    private void viewerRefresh(int mode) {
		Epub30ViewerActivity viewerActivity = BookPlayer.getInstance().getEpub30ViewerActivity();
		if (viewerActivity == null) {
			return;
		}
		Rect viewRect = BookPlayer.getInstance().makeViewRect(this, true);
		Rect fullRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
		EpubDocument document = BookPlayer.getInstance().getEpubDocument();
		
		// A scroll view uses the full screen height while keeping the computed left and right
		// bounds.
		if (document.isScrollView()) {
			viewRect = new Rect(viewRect.left, 0, viewRect.right, BookPlayer.SCREEN_SIZE.y);
		}
		
		// Mode 0 comes from the force switch, 1 from font size and line height, and 2 from the
		// margins; both font modes make the same changeFont call.
		switch (mode) {
			case 0:
				document.changeFont(
						font.getFileName(), 
						fontSize, 
						lineHeight, 
						pref.isUseCssFontFamily(),
						!isMustUseOnlyThisFont);
				break;
			case 1:
				document.changeFont(
						font.getFileName(), 
						fontSize, 
						lineHeight, 
						pref.isUseCssFontFamily(),
						!isMustUseOnlyThisFont);
				break;
			case 2:
				// Margin changes resize the layout: the full screen rectangle, the view rectangle,
				// the center margin and the screen height.
				document.changeSize(
						fullRect, 
						viewRect, 
						pref.getCenterMargin(), 
						BookPlayer.SCREEN_SIZE.y);
				break;
		}
		// Called for every mode, including -1 from the alignment choice.
		viewerActivity.settingChanged();
	}
}
