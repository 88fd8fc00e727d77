package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.EpubTocItem;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reader screen for an EPUB book. Besides the page view it keeps an info bar whose two sides each
 * show the chapter label, the page count, the clock or nothing, and it recolours the
 * text-selection menus to match the viewer theme.
 */
public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
    private EpubDocument epubDocument;
    private FrameLayout addInfo;
    private LinearLayout addInfoAll;
    private TextView addInfoLeft;
    private TextView addInfoRight;
    private TextView addInfoLoading;
    private DownloadDTO book;
    private SerialSplitDTO serial = null;
    private SeriesDTO series = null;
    private NotificationPlayerReceiver notificationPlayerReceiver;
    private TimeTickReceiver timeTickReceiver;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private Preference pref;
    private boolean rotateScreen180Degree;
    private boolean isOpenedOrderActivity = false;
    private int addInfoCurrPage = -1;
    private int addInfoTotalPage = -1;
    private String addInfoNavLabel = "";
    private String addInfoTime;
    private boolean checkAddInfoLayout;
    private EpubSurfaceView mContentView;
    private Handler postHandler;

    private LinearLayout scrap_menu1;
    private TextView scrap_menu1_highlighterPen;
    private TextView scrap_menu1_memo;
    private TextView scrap_menu1_search;
    private TextView scrap_menu1_share;
    private TextView scrap_menu1_tts_listen;
    private LinearLayout scrap_menu2;
    private TextView scrap_menu2_highlighterPen;
    private TextView scrap_menu2_memo;
    private TextView scrap_menu2_delete;
    private TextView scrap_menu2_share;
    private TextView scrap_menu2_tts_listen;
    private LinearLayout scrap_menu3;
    private TextView scrap_menu3_continue_scrap;
    private LinearLayout scrap_color;

    /**
     * Themes 1 to 8 set the text colour; any other value leaves the text colour as it is. The
     * refresh at the end runs even when no document is open.
     */
    private void changeViewerColor() {
        if (epubDocument != null) {
            switch (pref.getViewerTheme()) {
                case 1:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor1), false);
                    break;
                case 2:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor2), true);
                    break;
                case 3:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor3), false);
                    break;
                case 4:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor4), false);
                    break;
                case 5:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor5), false);
                    break;
                case 6:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor6), false);
                    break;
                case 7:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor7), false);
                    break;
                case 8:
                    epubDocument.changeTextColor(ContextCompat.getColor(this, R.color.viewerTextColor8), true);
                    break;
            }

            if (mContentView != null) {
                mContentView.setBackgroundColor(pref.getBackgroundColor());
            }

            changeScrapMenuColor();

        }

        refresh();
    }

    /**
     * A theme outside 1 to 8 leaves the menu colours unchanged.
     */
    private void changeScrapMenuColor() {
        int backgroundColor;
        int textColor;
        switch (pref.getViewerTheme()) {
            case 1:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor1);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor1);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor2);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor2);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 3:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor3);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor3);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 4:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor4);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor4);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 5:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor5);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor5);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 6:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor6);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor6);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 7:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor7);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor7);
                setScrapMenuColor(backgroundColor, textColor);
                break;
            case 8:
                backgroundColor = ContextCompat.getColor(this, R.color.scrapMenuBgColor8);
                textColor = ContextCompat.getColor(this, R.color.menuTextColor8);
                setScrapMenuColor(backgroundColor, textColor);
                break;
        }
    }

    private void changeAddInfoLayoutColor() {
        switch (pref.getViewerTheme()) {
            case 1:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor1));
                break;
            case 2:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor2));
                break;
            case 3:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor3));
                break;
            case 4:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor4));
                break;
            case 5:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor5));
                break;
            case 6:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor6));
                break;
            case 7:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor7));
                break;
            case 8:
                addInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor8));
                break;
        }
    }

    private void setScrapMenuBackground(View scrapMenu, int backgroundColor) {
        // The 1000dp radius is far more than any menu's half-height, so both layers come out fully
        // rounded at the ends.
        int adjust = dpToPx(2);
        float radius = dpToPx(1000);

        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(ContextCompat.getColor(this, R.color.scrapMenuBgColorShadow));
        shadow.setCornerRadius(radius);

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(radius);

        // The shadow layer shows below and to the right of the inset background layer
        Drawable[] layers = {shadow, background};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, adjust, adjust);

        scrapMenu.setBackground(layerDrawable);
    }

    private void setScrapMenuColor(int backgroundColor, int textColor) {
        setScrapMenuBackground(scrap_menu1, backgroundColor);
        setScrapMenuBackground(scrap_menu2, backgroundColor);
        setScrapMenuBackground(scrap_menu3, backgroundColor);
        setScrapMenuBackground(scrap_color, backgroundColor);

        scrap_menu1_highlighterPen.setTextColor(textColor);
        scrap_menu1_memo.setTextColor(textColor);
        scrap_menu1_search.setTextColor(textColor);
        scrap_menu1_share.setTextColor(textColor);
        scrap_menu1_tts_listen.setTextColor(textColor);
        scrap_menu2_highlighterPen.setTextColor(textColor);
        scrap_menu2_memo.setTextColor(textColor);
        scrap_menu2_delete.setTextColor(textColor);
        scrap_menu2_share.setTextColor(textColor);
        scrap_menu2_tts_listen.setTextColor(textColor);
        scrap_menu3_continue_scrap.setTextColor(textColor);
    }

    /**
     * Holds only the custom TTS notification action. The receiver is the one the notification
     * player broadcasts to.
     */
    private void registerTTSNotiPlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TTS_NOTIFICATION_PLAY");
        registerReceiver(notificationPlayerReceiver, filter);
    }

    /**
     * TIME_TICK is delivered only to receivers registered at runtime, once a minute. It drives the
     * clock in the info bar.
     */
    private void registerTimeTick() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(timeTickReceiver, intentFilter);
    }

    @Override
    public void changeAddInfoView(boolean isChangedSetting) {
        // Posted so the views are only touched on the handler's thread, whichever thread the
        // document reports from.
        postHandler.post(() -> {
            if (BookPlayer.hasAddInfo()) {
                // The bar waits for the full page count, unless one side shows the clock and the
                // other is hidden. That setup needs no page numbers, so it can show at once.
                if ((epubDocument != null && epubDocument.isCalcAllPage())
                        || ((pref.getViewerAddInfoLeft() == 4 && pref.getViewerAddInfoRight() == 3)
                        || (pref.getViewerAddInfoLeft() == 3 && pref.getViewerAddInfoRight() == 4))) {
                    setAddInfo(isChangedSetting);
                    addInfoAll.setVisibility(View.VISIBLE);
                    addInfoLoading.setAnimation(null);
                    addInfoLoading.setVisibility(View.GONE);
                } else {
                    // The blink animation is started only when loading is not already shown, so
                    // repeated calls do not restart it.
                    if (addInfoLoading.getVisibility() != View.VISIBLE) {
                        addInfoAll.setVisibility(View.GONE);
                        addInfoLoading.setAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
                        addInfoLoading.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void setCheckAddInfoLayout(boolean checkAddInfoLayout) {
        this.checkAddInfoLayout = checkAddInfoLayout;
    }

    /**
     * Clears the flag, so this check runs again only after setCheckAddInfoLayout(true).
     */
    private void checkAddInfoLayout() {
        if (BookPlayer.hasAddInfo()) {
            addInfo.setVisibility(View.VISIBLE);
        } else {
            addInfo.setVisibility(View.GONE);
        }
        checkAddInfoLayout = false;
    }

    /**
     * Synchronized so two posted updates cannot interleave the cached fields and the text they
     * write.
     */
    private synchronized void setAddInfo(boolean isChangedSetting) {
        if (epubDocument != null) {
            int totalPage = epubDocument.getTotalPageCount();
            // getTotalPageNum is zero-based, so one is added for display.
            int currPage = epubDocument.getTotalPageNum() + 1;

            if (epubDocument.isTwoPageView()) {
                totalPage = epubDocument.calcPageNumToTwoPageView(totalPage);
                // Converts a single-page number to a spread number. For example, index 4 gives
                // page 5, and 5 / 2 + 1 = 3.
                currPage = (currPage / 2) + 1;
            }

            // Clamps to 1..totalPage, so a count still being computed cannot show a page past the
            // end or below one.
            currPage = Math.min(totalPage, currPage);
            currPage = Math.max(1, currPage);

            String navLabel;
            if (isScrollView()) {
                navLabel = getNavLabelScrollView(epubDocument.getScrollY());
            } else {
                navLabel = getNavLabel(currPage);
            }

            String currTime = getCurrentTime();

            // Skips the relayout when page, total, label and minute are all unchanged. A settings
            // change always redraws.
            if (!isChangedSetting && currPage == addInfoCurrPage && totalPage == addInfoTotalPage
                    && navLabel.equals(addInfoNavLabel) && currTime.equals(addInfoTime)) {
                return;
            }

            addInfoCurrPage = currPage;
            addInfoTotalPage = totalPage;
            addInfoNavLabel = navLabel;
            addInfoTime = currTime;

            if (addInfo != null && addInfo.getVisibility() == View.VISIBLE) {
                int bookPercentage = (int) BookPlayer.amendBookPercentage(addInfoCurrPage, addInfoTotalPage);
                String currTotalPercentage = addInfoCurrPage + "/" + addInfoTotalPage + "(" + bookPercentage + "%)";

                addInfoLeft.setVisibility(View.VISIBLE);
                addInfoRight.setVisibility(View.VISIBLE);

                // Both sides start with equal weight. A page or clock side is shrunk to its
                // content only when the other side shows the chapter label, so the label gets the
                // remaining width.
                addInfoLeft.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                addInfoRight.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                // 1: chapter label, 2: page number, 3: time, 4: hidden
                switch (pref.getViewerAddInfoLeft()) {
                    case 1:
                        addInfoLeft.setText(addInfoNavLabel);
                        break;

                    case 2:
                        if (pref.getViewerAddInfoRight() == 1) {
                            addInfoLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoLeft.setText(currTotalPercentage);
                        break;

                    case 3:
                        if (pref.getViewerAddInfoRight() == 1) {
                            addInfoLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoLeft.setText(addInfoTime);
                        break;

                    case 4:
                        addInfoLeft.setVisibility(View.GONE);
                        break;
                }

                switch (pref.getViewerAddInfoRight()) {
                    case 1:
                        addInfoRight.setText(addInfoNavLabel);
                        break;

                    case 2:
                        if (pref.getViewerAddInfoLeft() == 1) {
                            addInfoRight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoRight.setText(currTotalPercentage);
                        break;

                    case 3:
                        if (pref.getViewerAddInfoLeft() == 1) {
                            addInfoRight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        addInfoRight.setText(addInfoTime);
                        break;

                    case 4:
                        addInfoRight.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Updates only the clock text, without recomputing pages. If both sides are set to the clock,
     * only the left one is updated.
     */
    private void changeCurrentTime() {
        addInfoTime = getCurrentTime();
        if (BookPlayer.hasAddInfo() && addInfo.getVisibility() == View.VISIBLE) {
            if (pref.getViewerAddInfoLeft() == 3) {
                addInfoLeft.setText(addInfoTime);
            } else if (pref.getViewerAddInfoRight() == 3) {
                addInfoRight.setText(addInfoTime);
            }
        }
    }

    private String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Gives a Korean AM/PM marker followed by 24-hour time. A new formatter is built on each
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("a HH:mm", Locale.KOREAN);
        return format.format(date);
    }

    /**
     * currPage is the displayed number, a spread number in two-page view. The label returned is
     * that of the last entry whose total is below the page. Only when no entry is below does the
     * first entry at or past the page give the label. An empty or null table of contents gives "".
     */
    private String getNavLabel(int currPage) {
        ArrayList<EpubTocItem> toc = epubDocument.getToc();
        EpubTocItem beforeNavLabel = null;
        EpubTocItem afterNavLabel;
        String navLabel = "";

        if (toc != null && toc.size() > 0) {
            if (epubDocument != null && epubDocument.isTwoPageView()) {
                // TOC totals count single pages, so a spread number is doubled before comparing.
                // Spread 3 is compared as page 6.
                currPage = currPage * 2;
            }

            for (EpubTocItem item : toc) {
                int total = item.getTotal();

                if (total > currPage) {
                    if (beforeNavLabel == null) {
                        afterNavLabel = item;
                    } else {
                        afterNavLabel = beforeNavLabel;
                    }
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else if (total == currPage) {
                    afterNavLabel = item;
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else {
                    beforeNavLabel = item;
                }
            }
        }

        if (beforeNavLabel != null) {
            navLabel = beforeNavLabel.getNavLabel();
        }
        return navLabel != null ? navLabel : "";
    }

    /**
     * Same selection rule as getNavLabel, but the scroll offset is compared with each entry's end
     * height.
     */
    private String getNavLabelScrollView(int currentScrollYPosition) {
        ArrayList<EpubTocItem> toc = epubDocument.getToc();
        EpubTocItem beforeNavLabel = null;
        EpubTocItem afterNavLabel;
        String navLabel = "";

        if (toc != null && toc.size() > 0) {
            for (EpubTocItem item : toc) {
                // An entry counts as reached once its end is within a screen of the top, less
                // 28dp. For example, a height of 5000, a screen of 2000 and 28dp = 84px give a
                // threshold of 3084.
                int total = item.getTotalHeight() - BookPlayer.SCREEN_SIZE.y + dpToPx(28);

                if (total > currentScrollYPosition) {
                    if (beforeNavLabel == null) {
                        afterNavLabel = item;
                    } else {
                        afterNavLabel = beforeNavLabel;
                    }
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else if (total == currentScrollYPosition) {
                    afterNavLabel = item;
                    navLabel = afterNavLabel.getNavLabel();
                    break;
                } else {
                    beforeNavLabel = item;
                }
            }
        }

        if (beforeNavLabel != null) {
            navLabel = beforeNavLabel.getNavLabel();
        }

        return navLabel != null ? navLabel : "";
    }

    /**
     * Only B2C builds have a review screen. Other builds just tell the reader this is the last
     * page.
     */
    private void moveReviewActivity() {
        if (BookPlayer.IS_B2C) {
            Intent intent = new Intent(this, ReviewActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing review screen instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String bookNum = epubDocument.getBookNum();
            String seriesNum = epubDocument.getSeries_num();
            // A series number takes priority. Otherwise a book number starting "se" or "sf" is
            // sent as a serial number. bookNum must be non-null here.
            if (seriesNum != null && !"".equals(seriesNum)) {
                intent.putExtra("series_num", seriesNum);
            } else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
                intent.putExtra("serial_num", bookNum);
            } else {
                intent.putExtra("book_num", bookNum);
            }
            startActivity(intent);
        } else {
            BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The Surface.ROTATION_* constants are 0 to 3. Each case fires when the current rotation is
     * two steps, or 180 degrees, from BookPlayer.SCREEN_ORIENTATION.
     */
    private void registerDisplayListener() {
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A 180-degree turn gives no configuration change, so it is detected from the display rotation
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        if (BookPlayer.SCREEN_ORIENTATION == 2) {
                            rotateScreen180Degree = true;
                            // The configuration change is called by hand with the unchanged
                            // configuration, with the flag telling it this was a 180-degree turn.
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_90:
                        if (BookPlayer.SCREEN_ORIENTATION == 3) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_180:
                        if (BookPlayer.SCREEN_ORIENTATION == 0) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                    case Surface.ROTATION_270:
                        if (BookPlayer.SCREEN_ORIENTATION == 1) {
                            rotateScreen180Degree = true;
                            onConfigurationChanged(getResources().getConfiguration());
                        }
                        break;
                }
            }
        };
        // With a null handler, callbacks arrive on the looper of the registering thread.
        displayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * The margins follow the safe insets so the bar stays clear of cutouts. The layout params must
     * be RelativeLayout ones, or the cast fails.
     */
    private void relocateAddInfoLayout() {
        if (addInfo != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addInfo.getLayoutParams();
            lp.setMargins(BookPlayer.SAFE_INSET_LEFT, 0, BookPlayer.SAFE_INSET_RIGHT, 0);
            addInfo.setLayoutParams(lp);
        }
    }

    /**
     * The reading position is saved before the book is closed, since saving still needs the open
     * book. A failed save is logged and does not stop the error dialog.
     */
    private void errorStop(Throwable e) {
        try {
            saveLastRead();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        BookPlayer.getInstance().closeOpenedBook();

        // The stack trace is captured into memory so it can be shown as the dialog text.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);

        postHandler.post(() -> {
            // FLAG_SECURE blocks screenshots. It is cleared so the error text can be captured.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            SafeAlertDialog alertDialog = new SafeAlertDialog(this);
            alertDialog.setTitle(getString(R.string.app_error_raise));
            try {
                // If the encoding is refused, the dialog shows no message, only the title.
                alertDialog.setMessage(baos.toString("utf-8"));
            } catch (UnsupportedEncodingException ue) {
            }
            // The dialog cannot be dismissed. The only way out is confirm, which finishes the
            // activity.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> finish());
            alertDialog.show();
        });
    }

    private void closeBook() {
        isOpenedOrderActivity = false;
        series = null;
        serial = null;
        if (epubDocument != null) {
            epubDocument.clearSelection();
            epubDocument.clearSearchDatas();
        }
        // Free books have their file deleted on close. This must happen before book is set to
        // null, which loses the user number.
        if (book != null && "free".equals(book.getUser_num())) {
            BookPlayer.getInstance().deleteFreeBookFile();
        }
        book = null;
        // The selection and search state are cleared before the document reference is dropped.
        epubDocument = null;
    }
}
