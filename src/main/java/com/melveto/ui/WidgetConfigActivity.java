/*
 * Configuration screen for one home-screen app widget: it loads that widget's theme, opacity and
 * list size from the "WidgetConfig" preferences, lets the user change them against a live preview
 * drawn over the current wallpaper, and on confirm saves them and pushes new RemoteViews to the
 * widget. Settings are kept per widget under keys suffixed with ":" and the widget id. The
 * activity result stays RESULT_CANCELED unless createWidget runs, so leaving by back, close or
 * cancel reports cancellation to the widget host. changePreviewTheme and
 * changePreviewBackgroundColor read the shared theme and opacity fields, so they must run after
 * those fields change.
 */
package com.melveto.ui;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.widget.WidgetProvider;

public class WidgetConfigActivity extends AppCompatActivity {

    private SharedPreferences pref;

    /**
     * Id of the widget being configured; stays 0, the value of INVALID_APPWIDGET_ID, when the
     * intent carries no extras.
     */
    private int widgetId;

    /**
     * opacity is a percentage from 0 to 90, listSize is kept between 1 and 10 by the buttons, and
     * theme is 1 for the black background or 2 for the white one.
     */
    private int opacity, listSize, theme;

    private AppWidgetManager appWidgetManager;
    private ImageView widgetPreviewBackground, widgetPreviewSetting, widgetPreviewItemThumbnail;
    private TextView widgetPreviewLogoTitle, widgetPreviewItemTitle, widgetPreviewItemAuthor,
            widgetOpacityText, widgetPreviewOpacityText, widgetThemeBlack, widgetThemeWhite;
    private LinearLayout widgetPreviewDividerTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);

        // Set first so that any exit before confirm, including the finish below for a missing id,
        // tells the host the widget was not configured.
        setResult(RESULT_CANCELED);

        appWidgetManager = AppWidgetManager.getInstance(this);

        Intent extra = getIntent();
        Bundle extras;
        if((extras = extra.getExtras()) != null){
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }

        pref = getSharedPreferences("WidgetConfig", 0);
        // Defaults for a widget with no saved settings: black theme, 35% opacity, five list items.
        theme = pref.getInt("widgetTheme:" + widgetId, 1);
        opacity = pref.getInt("widgetOpacity:" + widgetId, 35);
        listSize = pref.getInt("widgetListSize:" + widgetId, 5);

        // The wallpaper is drawn behind the preview so the chosen opacity can be judged against
        // the real home screen.
        Drawable wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
        LinearLayout mainView = findViewById(R.id.widget_config_frame);
        mainView.setBackground(wallpaperDrawable);

        ImageView closeBtn = findViewById(R.id.widget_back_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        widgetPreviewBackground = findViewById(R.id.widget_preview_background);
        widgetPreviewLogoTitle = findViewById(R.id.widget_preview_logo_title);
        widgetPreviewSetting = findViewById(R.id.widget_preview_setting);
        widgetPreviewDividerTop = findViewById(R.id.widget_preview_divider_top);
        widgetPreviewItemThumbnail = findViewById(R.id.widget_preview_item_thumbnail);
        widgetPreviewItemTitle = findViewById(R.id.widget_preview_item_title);
        widgetPreviewItemAuthor = findViewById(R.id.widget_preview_item_author);
        widgetPreviewOpacityText = findViewById(R.id.widget_preview_opacity_text);

        widgetThemeBlack = findViewById(R.id.widget_config_theme_black);
        widgetThemeBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theme = 1;
                changePreviewTheme();
            }
        });

        widgetThemeWhite = findViewById(R.id.widget_config_theme_white);
        widgetThemeWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theme = 2;
                changePreviewTheme();
            }
        });

        // 리스트 개수 조절
        final TextView widgetListSizeText = findViewById(R.id.widget_list_size_text);
        widgetListSizeText.setText(String.valueOf(listSize));

        ImageView down = findViewById(R.id.widget_list_size_down);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound 1: at one item further taps change nothing.
                if (listSize > 1) {
                    listSize--;
                    widgetListSizeText.setText(String.valueOf(listSize));
                }
            }
        });

        ImageView up = findViewById(R.id.widget_list_size_up);
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper bound 10, matching the lower bound in the down button.
                if (listSize < 10) {
                    listSize++;
                    widgetListSizeText.setText(String.valueOf(listSize));
                }
            }
        });

        // 투명도 조절
        final int opacityMax = 90;
        widgetOpacityText = findViewById(R.id.widget_opacity_text);
        widgetOpacityText.setText(opacity + "%");

        SeekBar seekBar = findViewById(R.id.widget_opacity);
        // Track and thumb are tinted with the same configured color.
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.widget_config_seekBar), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.widget_config_seekBar), PorterDuff.Mode.SRC_IN);
        seekBar.setProgress(opacityMax - opacity);
        seekBar.setMax(opacityMax);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                opacity = opacityMax - progress;
                widgetOpacityText.setText(opacity + "%");
                // The preview background is recomputed with the current theme on every progress
                // change.
                changePreviewBackgroundColor(getWidgetBackgroundColor(theme));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        Button cancel = findViewById(R.id.widget_config_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button confirm = findViewById(R.id.widget_config_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createWidget();
            }
        });

        // Applies the loaded theme once so the preview matches the saved settings before any tap.
        changePreviewTheme();
    }

    /**
     * Recolors the preview background, swaps text colors, settings icon, divider, thumbnail and
     * opacity label color for theme 2 or 1, and gives the matching theme button its selected
     * drawable while the other gets its normal selector. A theme value other than 1 or 2 updates
     * only the background.
     */
    private void changePreviewTheme() {
        changePreviewBackgroundColor(getWidgetBackgroundColor(theme));

        switch (theme) {
            case 2:
                widgetPreviewLogoTitle.setTextColor(ContextCompat.getColor(this, R.color.widget_text2));
                widgetPreviewSetting.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_widget_setting2));
                widgetPreviewDividerTop.setBackgroundColor(ContextCompat.getColor(this, R.color.widget_divider_top2));
                widgetPreviewItemThumbnail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.widget_preview_thumbnail2));
                widgetPreviewItemTitle.setTextColor(ContextCompat.getColor(this, R.color.widget_text2));
                widgetPreviewItemAuthor.setTextColor(ContextCompat.getColor(this, R.color.widget_text2));

                widgetThemeBlack.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_widget_config_theme_black));
                widgetThemeWhite.setBackground(ContextCompat.getDrawable(this, R.drawable.widget_config_theme_white_selected));

                widgetPreviewOpacityText.setTextColor(ContextCompat.getColor(this, R.color.widget_text2));

                break;

            case 1:
                widgetPreviewLogoTitle.setTextColor(ContextCompat.getColor(this, R.color.widget_text1));
                widgetPreviewSetting.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_widget_setting1));
                widgetPreviewDividerTop.setBackgroundColor(ContextCompat.getColor(this, R.color.widget_divider_top1));
                widgetPreviewItemThumbnail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.widget_preview_thumbnail1));
                widgetPreviewItemTitle.setTextColor(ContextCompat.getColor(this, R.color.widget_text1));
                widgetPreviewItemAuthor.setTextColor(ContextCompat.getColor(this, R.color.widget_text1));

                widgetThemeBlack.setBackground(ContextCompat.getDrawable(this, R.drawable.widget_config_theme_black_selected));
                widgetThemeWhite.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_widget_config_theme_white));

                widgetPreviewOpacityText.setTextColor(ContextCompat.getColor(this, R.color.widget_text1));
                break;
        }
    }

    /**
     * Takes the bg_widget layer drawable, sets its gradient layer's color from colorCode combined
     * with the current opacity through BookPlayer.setColorAlpha, and installs it as the preview
     * background; it must run again after opacity changes to show them.
     */
    private void changePreviewBackgroundColor(String colorCode) {
        LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bg_widget);
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bg_widget_gradient_drawable);
        gradientDrawable.setColor(BookPlayer.setColorAlpha(opacity, colorCode));
        widgetPreviewBackground.setBackground(layerDrawable);
    }

    /**
     * Writes all three settings under this widget's keys; commit is synchronous, so they are
     * stored before createWidget rebuilds the widget.
     */
    private void saveWidgetConfig() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("widgetTheme:" + widgetId, theme);
        editor.putInt("widgetOpacity:" + widgetId, opacity);
        editor.putInt("widgetListSize:" + widgetId, listSize);
        editor.commit();
    }

    /**
     * Saves the settings, builds the widget views from WidgetProvider with the current theme and
     * opacity, applies them, and asks the host to reload the widget_list collection. Returning
     * RESULT_OK with the widget id tells the host the configuration succeeded; finish then closes
     * the screen.
     */
    private void createWidget() {
        saveWidgetConfig();

        RemoteViews views = WidgetProvider.updateWidgetListView(this, widgetId, theme, opacity);
        appWidgetManager.updateAppWidget(widgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Maps a theme to its background color string: 2 gives white, while 1 and any other value give
     * black. Public and static, so callers need no instance of this activity.
     */
    public static String getWidgetBackgroundColor(int theme) {
        switch (theme) {
            case 2:
                return "#FFFFFF";
            default:
                return "#000000";
        }
    }
}
