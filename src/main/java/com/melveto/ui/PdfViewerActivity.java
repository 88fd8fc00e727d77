/*
 * Shows a downloaded PDF book one page at a time in a full-screen, screenshot-blocked activity,
 * using the shared PdfPlayer from BookPlayer as the page renderer. Two page layouts are kept: the
 * one on screen and a detached spare. A page turn renders into the spare, attaches it, positions
 * it with a zoom attacher, then animates and swaps the two. Taps and volume keys move pages, open
 * the menu, or at a book's edge hand off to the previous or next serial or series volume, a
 * purchase check, or the review screen. Reading position, bookmarks and last-read sync go through
 * MyLibraryManager, and the position is saved on stop, on errors and on shutdown.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.NextPageEffect;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2COrder.Order;
import com.melveto.hyoyeon.manage.DownloadLastReadInfo;
import com.melveto.hyoyeon.manage.ManagementDTO;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.widget.CustomImageView;
import com.melveto.widget.CustomImageViewAttacher;
import com.melveto.widget.SafeAlertDialog;
import com.melveto.widget.WidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Much of the state below is written from background threads (the loading thread and AsyncTasks)
 * and read on the main thread, with no locking beyond the synchronized init and draw methods.
 */
public class PdfViewerActivity extends AppCompatActivity {
    /**
     * Created in onCreate on the main thread, so work posted from the loading thread or from
     * errorStop runs on the UI thread.
     */
    private Handler postHandler;
    protected PdfPlayer pdfPlayer;
    private Preference pref;
    private MyLibraryManager mylibraryManager;
    protected DownloadDTO book;
    protected SerialSplitDTO serial = null;
    protected SeriesDTO series = null;
    /**
     * Start time of the current pending operation; onBackPressed uses it to let back exit a stuck
     * operation after 2000 ms.
     */
    protected long timeMilles;
    /**
     * True while a page load, a page-turn animation or a purchase check is running; taps, prev,
     * next and the book-switch methods ignore input while it is set.
     */
    protected boolean isPending = false;
    /**
     * The page on screen; next is a spare page kept detached from pageView except during a turn,
     * and the two references swap when a turn ends.
     */
    protected RelativeLayout curr;
    protected RelativeLayout next;
    protected RelativeLayout pageView;
    /**
     * Image views inside curr and next; they are swapped together with the layouts so each stays
     * paired with its own page.
     */
    private CustomImageView currIv;
    private CustomImageView nextIv;
    protected ProgressBar loadingGif;
    private ImageView bookMark1;
    private ImageView bookMark2;
    private View background;
    private View booknavi_ltr;
    private View booknavi_rtl;
    private View booknavi_ttb;
    /**
     * 0 is left-to-right, 1 right-to-left and 2 top-to-bottom, as read by the tap router and
     * initNaviRect; other values make taps do nothing.
     */
    protected int pageDirection;
    private Rect canvasRect;
    /**
     * Screen band that opens the menu when tapped; taps outside it turn pages according to which
     * side of the band they fall on.
     */
    private Rect naviMenuRect;
    private ContinuousOrderCheckHelperImpl continueCheck;
    /**
     * Read from the launching intent, -1 when absent; the value 10 makes downloadLastReadInfo skip
     * the server last-read check.
     */
    protected int pdfPlayerState = -1;
    /**
     * Set by the start*Serial and start*Series methods so a second tap cannot launch a second book
     * switch before this viewer shuts down.
     */
    private boolean isLoadingBook = false;
    /**
     * Written by CheckContinuesViewTasker on a background thread and passed to the menu; both stay
     * false for service types where the check is skipped.
     */
    protected boolean enableViewPrev = false;
    protected boolean enableViewNext = false;
    /**
     * Stops BuyCheckTasker from stacking a second OrderTypeActivity; cleared by result codes 7, 8
     * and 9 and by closeBook.
     */
    private boolean isOpendOrderActivity = false;
    private CustomImageViewAttacher customImageViewAttacher;
    /**
     * Screen rectangle of the last displayed page, updated on every matrix change; the next drawn
     * page uses it to keep the same zoom and position.
     */
    protected RectF lastDrawnRectF;
    /**
     * Held only while the activity is resumed with wake mode on; onPause releases it.
     */
    private PowerManager.WakeLock wakeLock;

    // reader_type 이 "R" 인 만화책
    protected boolean isRightComics = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initBookDto picks pageDirection and the book, initLayout finds the
        // views that initPdf draws into, and initPdf sets canvasRect, which initNaviRect measures.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        if (BookPlayer.hasKitKat()) {
            // Hides status and navigation bars in sticky immersive mode, with the layout extending
            // under them so the page can fill the whole screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (BookPlayer.hasDisplayCutout()) {
            // Lets the page draw into the short-edge display cutout area as well.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        postHandler = new Handler();
        pref = BookPlayer.getInstance().getPreference();
        mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
        this.continueCheck = new ContinuousOrderCheckHelperImpl();
        BookPlayer.initOrientation(this, pref.isEnableRotate(), pref.getFixedOrientation());
        initBookDto(getIntent());

        initLayout();
        // FLAG_SECURE keeps the page out of screenshots and recordings; errorStop clears it before
        // showing its error dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);


        // Any failure while opening, including a null player reported by initPdf, is saved and
        // shown through errorStop, which then finishes the activity.
        try {
            initPdf();
            initNaviRect(pageDirection);
            isLoadingBook = false;
            downloadReadInfo();
            downloadLastReadInfo();

        } catch (Throwable e) {
            e.printStackTrace();
            errorStop(e);
        }
        BookPlayer.getInstance().setTTSPlayer(null);
        // Service types 3, 4, 5 and 11 skip the neighbour check; for other types both flags are
        // reset first so the menu sees false until the background task sets them.
        if (this.book != null && this.book.getService_type() != 3 && this.book.getService_type() != 11 &&
                book.getService_type() != 4 && this.book.getService_type() != 5) {
            enableViewPrev = false;
            enableViewNext = false;

            new CheckContinuesViewTasker().execute();
        }
        if (isRightComics) {
            Toast.makeText(this, getString(R.string.notice_pdf_right_comics), Toast.LENGTH_SHORT).show();
        }
        // Starts the asynchronous file-update check; its callback may replace this viewer with the
        // update screen.
        checkFileUpdate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Saves the extras of the launching intent rather than the current fields, so a restore
        // reopens the book that was originally passed in.
        if (getIntent() != null) {
            outState.putParcelable("book", getIntent().getParcelableExtra("book"));
            outState.putParcelable("serial", getIntent().getParcelableExtra("serial"));
            outState.putParcelable("series", getIntent().getParcelableExtra("series"));
            outState.putInt("pdfPlayerState", getIntent().getIntExtra("pdfPlayerState", -1));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring does not rebuild the viewer in place: it relaunches LoadActivity with the
        // saved extras and finishes this instance.
        if (savedInstanceState != null) {
            Intent in = new Intent(this, LoadActivity.class);
            in.putExtra("book", (DownloadDTO) savedInstanceState.getParcelable("book"));
            in.putExtra("serial", (SerialSplitDTO) savedInstanceState.getParcelable("serial"));
            in.putExtra("series", (SeriesDTO) savedInstanceState.getParcelable("series"));
            in.putExtra("pdfPlayerState", savedInstanceState.getInt("pdfPlayerState"));
            startActivity(in);
            finish();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied whenever the window regains focus, for example after a
        // dialog or another activity closes.
        if (hasFocus && BookPlayer.hasKitKat()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bitmaps are detached and the old attacher cleaned up before the layout is inflated
        // again, and lastDrawnRectF is cleared so the new page is not placed using the old
        // screen's coordinates.
        if (currIv != null) {
            currIv.setImageBitmap(null);

        }

        if (nextIv != null) {
            nextIv.setImageBitmap(null);

        }

        if (customImageViewAttacher != null) {
            customImageViewAttacher.cleanup();
            lastDrawnRectF = null;
        }

        // Rebuilds the views and reruns the same open sequence as onCreate for the new screen
        // size, without the read-info sync or the neighbour check.
        setContentView(R.layout.activity_pdf_viewer);
        initBookDto(getIntent());
        initLayout();
        try {
            initPdf();
            initNaviRect(pageDirection);
            BookPlayer.initOrientation(this, pref.isEnableRotate(), pref.getFixedOrientation());
        } catch (Throwable e) {
            e.printStackTrace();
            errorStop(e);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The brightness extra defaults to 1.0; with automatic brightness -1 is passed, which
        // changeScreenBrightness hands to the window as the system default.
        float screenBrightness = intent.getFloatExtra("screenBrightness", 1.0f);
        if (!pref.isAutoBrithness()) {
            changeScreenBrightness(screenBrightness);
        } else {
            changeScreenBrightness(-1.0f);
        }
        // Must run before initBookDto, which overwrites the fields this comparison reads.
        boolean changeSunny = isChangeSunny(intent);
        initBookDto(intent);
        initNaviRect(pageDirection);
        if (changeSunny) {
            // A different book: closeBook clears all fields, so initBookDto is called again to
            // reload them from the intent before initPdf opens the new book.
            try {
                closeBook();
                initBookDto(intent);
                initPdf();
            } catch (Throwable e) {
                e.printStackTrace();
                errorStop(e);
                return;
            }
        } else {
            BookPlayer.initOrientation(this, pref.isEnableRotate(), pref.getFixedOrientation());
            // Same book: only orientation is reapplied and the current player is reloaded and
            // redrawn in the background.
            backgroundLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is handled; the menu, settings and order screens are all started
        // with it.
        if (requestCode != 2)
            return;
        switch (resultCode) {
            // Code 1 saves the position, clears the book and closes the viewer.
            case 1: //종료
                shutdown(null);
                break;
            case 5://책갈피 다시 그리기
                // Skipped while a turn or load is pending, since those redraw the bookmark
                // themselves.
                if (!isPending)
                    drawBookmark(curr);
                break;
            case 8:
                isOpendOrderActivity = false;
                break;
            case 9://구매하기 상품선택화면
                isOpendOrderActivity = false;
                // Reads the order and flag from the result intent, so this code must come with
                // data; the order screen reports back here with request code 2 again.
                ContinuousOrderCheckHelper.openOrderActivity(this, (Order) data.getParcelableExtra("order"), data.getIntExtra("flag", 1), 2);
                break;
            case 7:
                isOpendOrderActivity = false;
                // Opens the next book from the order result and then shuts this viewer down.
                ContinuousOrderCheckHelper.openViewNextBookActivity(this, (Order) data.getParcelableExtra("order"));
                shutdown(null);
                break;
            case 10:// layout setting
                // Code 10 applies the new background colour and then falls through to code 11, so
                // both reopen the settings screen.
                pageView.setBackgroundColor(pref.getBackgroundColor());
            case 11://setting
            {
                Intent in = new Intent(PdfViewerActivity.this, PdfViewerSettingActivity.class);
                startActivityForResult(in, 2);
                overridePendingTransition(R.anim.push_left_in, 0);
            }
            break;
            case 16://이전권 열기
                prevBook();
                break;
            case 17://다음권 열기
                nextBook();
                break;
            default:
                // Any other result code, including a cancel, reapplies the rotation preferences.
                BookPlayer.initOrientation(this, pref.isEnableRotate(), pref.getFixedOrientation());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies stored brightness and wake mode on every resume, since onPause always drops
        // the wake lock.
        if (!pref.isAutoBrithness()) {
            changeScreenBrightness(pref.getScreenBrightness());
        } else {
            changeScreenBrightness(-1.0f);
        }
        changeToWakeMode(pref.isWakeMode());

    }

    @Override
    protected void onPause() {
        // Releases the wake lock before the activity leaves the foreground.
        changeToWakeMode(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Saving on every stop keeps the position even if the activity is never resumed; only
        // SQLException is caught here.
        try {
            saveLastRead();
            WidgetProvider.refreshWidgetList(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Back exits at once when idle; while pending it exits only after 2 s, e.g. pending since
        // t, a press at t+1500 is ignored and one at t+2500 shuts down.
        if (!isPending || this.timeMilles + 2000 < System.currentTimeMillis()) {
            shutdown(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the page-move preference on, volume up goes back and volume down goes forward; the
        // first press also dismisses the first-open guide, and returning true keeps the volume
        // from changing.
        if (pdfPlayer != null) {
            if (pref.isPageMoveOnVolumeKey()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (pdfPlayer.isFirstOpen()) {
                        onClickBookNaviInfo();
                    }
                    prev();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (pdfPlayer.isFirstOpen()) {
                        onClickBookNaviInfo();
                    }
                    next();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (pref.isPageMoveOnVolumeKey()) {
            // The matching key-up events are consumed too, so the system does not act on the
            // release.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops page bitmaps from both image views before destruction.
        if (currIv != null) {
            currIv.setImageBitmap(null);
        }
        if (nextIv != null) {
            nextIv.setImageBitmap(null);
        }
        super.onDestroy();
    }

    /**
     * Each object field is overwritten only when its extra is present, so an intent missing an
     * extra keeps the previous value; pdfPlayerState is always replaced, with -1 when absent.
     */
    protected synchronized void initBookDto(Intent intent) {
        if (intent != null) {
            if ((intent.getParcelableExtra("book")) != null) {
                this.book = intent.getParcelableExtra("book");
            }
            if ((intent.getParcelableExtra("serial")) != null) {
                this.serial = intent.getParcelableExtra("serial");
            }

            if ((intent.getParcelableExtra("series")) != null) {
                this.series = intent.getParcelableExtra("series");
            }

            this.pdfPlayerState = intent.getIntExtra("pdfPlayerState", -1);

            // reader_type 이 "R" 인 만화책인지 확인
            isRightComics = false;
            // The series' reader type wins over the book's; the result selects which of two stored
            // direction preferences sets pageDirection.
            if (series != null) {
                isRightComics = "R".equalsIgnoreCase(series.getReader_type());
            } else if (book != null) {
                isRightComics = "R".equalsIgnoreCase(book.getReader_type());
            }

            if (!isRightComics) {
                pageDirection = pref.getLeftComicsPageDirection();
            } else {
                pageDirection = pref.getRightComicsPageDirection();
            }
        }

    }

    private void initLayout() {
        this.booknavi_ltr = findViewById(R.id.booknavi_ltr);
        this.booknavi_ltr.setOnClickListener(v -> onClickBookNaviInfo());

        this.booknavi_rtl = findViewById(R.id.booknavi_rtl);
        this.booknavi_rtl.setOnClickListener(v -> onClickBookNaviInfo());

        this.booknavi_ttb = findViewById(R.id.booknavi_ttb);
        this.booknavi_ttb.setOnClickListener(v -> onClickBookNaviInfo());

        // All three first-open guides start hidden; initNaviRect shows at most one.
        booknavi_ltr.setVisibility(View.GONE);
        booknavi_rtl.setVisibility(View.GONE);
        booknavi_ttb.setVisibility(View.GONE);

        loadingGif = findViewById(R.id.loadingGifGray1);

        pageView = findViewById(R.id.pageView);
        pageView.setBackgroundColor(pref.getBackgroundColor());
        // Both page layouts contain views with the same ids, so image and bookmark lookups are
        // scoped to each layout.
        curr = pageView.findViewById(R.id.page1);
        currIv = curr.findViewById(R.id.bookPage);
        next = pageView.findViewById(R.id.page2);
        nextIv = next.findViewById(R.id.bookPage);
        // The second page starts detached; prev and next attach it for a turn and the animation
        // detaches the outgoing page.
        pageView.removeView(next);

        bookMark1 = curr.findViewById(R.id.bookmarkBig);
        bookMark2 = next.findViewById(R.id.bookmarkBig);
        background = findViewById(R.id.background);

        // Tapping the large bookmark removes the bookmark for the current page and hides the icon
        // right away, without waiting for a redraw.
        bookMark1.setOnClickListener(view -> {
            deleteBookmark();
            view.setVisibility(View.INVISIBLE);
        });

        bookMark2.setOnClickListener(view -> {
            deleteBookmark();
            view.setVisibility(View.INVISIBLE);
        });

    }

    protected synchronized void initPdf() throws IOException {
        // The player is shared through BookPlayer; a null player ends opening with an IOException
        // carrying the not-enough-memory message.
        this.pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
        if (this.pdfPlayer == null) {
            throw new IOException(getString(R.string.not_enough_memory));
        }
        isPending = true;
        this.timeMilles = System.currentTimeMillis();
        // makeViewRect fills SCREEN_SIZE, and the canvas always covers the whole screen.
        BookPlayer.getInstance().makeViewRect(this, false);
        this.canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);

        // A player laid out for a different rectangle (first open, rotation) is re-laid out and
        // re-rendered off the main thread; otherwise the page is drawn at once and pending is
        // cleared immediately.
        if (!this.canvasRect.equals(pdfPlayer.getViewRect())) {
            pdfPlayer.setViewRect(this.canvasRect);
            backgroundLoading();
        } else {
            pdfPlayer.drawPage();
            drawBookmark(curr);
            drawPage(curr, 0);
            isPending = false;
        }

    }


    protected void initNaviRect(int pageDirection) {
        int width = canvasRect.width();
        int height = canvasRect.height();
        // Horizontal modes use a full-height strip as wide as the centre navigation view, centred;
        // e.g. screen width 1080 and strip width 360 give left 360 and a band from 360 to 720.
        if (pageDirection != 2) {
            RelativeLayout bookNaviCetner = findViewById(R.id.bookNaviCetner);
            bookNaviCetner.measure(0, 0);
            int bookNaviCetnerWidth = bookNaviCetner.getMeasuredWidth();
            int locationLeft = (width - bookNaviCetnerWidth) / 2;
            naviMenuRect = new Rect(locationLeft, 0, locationLeft + bookNaviCetnerWidth, height);

        } else {
            // Vertical mode uses the middle third of the height across the full width; e.g. height
            // 1920 gives a 640 band from 640 to 1280.
            int naviMenuRectHeight = height / 3;
            int offset = (height - naviMenuRectHeight) / 2;
            naviMenuRect = new Rect(0, offset, width, offset + naviMenuRectHeight);
        }

        // The direction guide appears only while the player reports a first open;
        // onClickBookNaviInfo clears that state.
        if (pdfPlayer.isFirstOpen()) {
            switch (pageDirection) {
                case 0:
                    booknavi_ltr.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    booknavi_rtl.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    booknavi_ttb.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    private void moveReviewActivity() {
        // In the B2C build the review screen is keyed by series number when set, else by serial
        // number for book numbers starting with "se" or "sf", else by book number; other builds
        // only show the last-page toast.
        if (BookPlayer.IS_B2C) {
            Intent in = new Intent(PdfViewerActivity.this, ReviewActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (pdfPlayer.getSeries_num() != null && !"".equals(pdfPlayer.getSeries_num())) {
                in.putExtra("series_num", pdfPlayer.getSeries_num());
            } else if (pdfPlayer.getBookNum().startsWith("se") || pdfPlayer.getBookNum().startsWith("sf")) {
                in.putExtra("serial_num", pdfPlayer.getBookNum());
            } else {
                in.putExtra("book_num", pdfPlayer.getBookNum());
            }
            startActivity(in);
        } else {
            BookPlayer.showToast(PdfViewerActivity.this, getString(R.string.lastPage), Toast.LENGTH_SHORT);
        }
    }

    protected void errorStop(final Throwable t) {
        try {
            // Saves the position and closes the shared book before reporting, so the failure does
            // not lose the reading place.
            saveLastRead();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        BookPlayer.getInstance().closeOpenedBook();
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
        // Renders the full stack trace into the buffer; the 200-byte initial size grows as needed.
        t.printStackTrace(new PrintStream(bout));
        // Posted to the main thread because errorStop is also called from the background loading
        // thread.
        postHandler.post(new Runnable() {
            public void run() {
                // Screenshots are allowed again while the error is shown; the dialog cannot be
                // cancelled and its confirm button finishes the activity.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                SafeAlertDialog alert = new SafeAlertDialog(PdfViewerActivity.this);
                alert.setTitle(PdfViewerActivity.this.getString(R.string.app_error_raise));
                try {
                    alert.setMessage(bout.toString("utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
                alert.setCancelable(false);
                alert.setPositiveButton(PdfViewerActivity.this.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                    PdfViewerActivity.this.finish();
                });
                alert.show();
            }
        });

    }

    /**
     * Shows the spinner and marks pending on the calling thread, then loads and renders on a
     * worker; the UI steps are posted back through postHandler.
     */
    protected void backgroundLoading() {
        isPending = true;
        timeMilles = System.currentTimeMillis();
        loadingGif.setVisibility(View.VISIBLE);
        new Thread("backgroundLoading") {
            public void run() {
                try {
                    pdfPlayer.load();
                    pdfPlayer.drawPage();
                    postHandler.post(new Runnable() {
                        public void run() {
                            loadingGif.setVisibility(View.INVISIBLE);
                            // curr is hidden until createAttacher's posted step has placed the
                            // image and shows it again for nextOrPrev 0, so an unplaced page is
                            // never visible.
                            curr.setVisibility(View.INVISIBLE);
                            drawPage(curr, 0);
                            drawBookmark(curr);
                            // At the last page, when a next volume or purchase is available, a
                            // toast tells the reader that continued viewing is possible.
                            if (!pdfPlayer.isMoreNext() && enableViewNext) {
                                Toast.makeText(PdfViewerActivity.this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG).show();
                            }
                            isPending = false;
                        }
                    });

                } catch (Throwable e) {
                    e.printStackTrace();
                    errorStop(e);
                }
            }
        }.start();
    }

    private boolean isChangeSunny(Intent intent) {
        // Returns true when any of the three extras is present and not equal to the current field;
        // missing extras count as unchanged.
        if (intent != null) {
            DownloadDTO book = intent.getParcelableExtra("book");
            SerialSplitDTO serial = intent.getParcelableExtra("serial");
            SeriesDTO series = intent.getParcelableExtra("series");
            if ((book != null && !book.equals(this.book)) || (serial != null && !serial.equals(this.serial)) || (series != null && !series.equals(this.series))) {
                return true;
            }
        }
        return false;
    }

    private synchronized void shutdown(String url) {
        try {
            saveLastRead();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        closeBook();

        // A non-null url opens the bookshelf with it; the calls here all pass null, which only
        // saves and finishes.
        if (url != null) {
            Intent intent = new Intent(this, BookShelfActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Only drops references; afterwards pdfPlayer is null, so page moves and taps are ignored and
     * saveLastRead does nothing.
     */
    private void closeBook() {
        this.isOpendOrderActivity = false;
        this.book = null;
        this.series = null;
        this.serial = null;
        this.pdfPlayer = null;
    }

    private void changeToWakeMode(boolean wake) {

        // A lock is acquired only when none is held and wake is requested, so repeated resumes do
        // not stack locks; it is held without a timeout until released.
        if (this.wakeLock == null && wake) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "digitallibrary:wakelock");
            this.wakeLock.acquire();
        }

        if (!wake) {
            if (this.wakeLock != null) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
        }
    }

    private void onClickBookNaviInfo() {
        // Clears the player's first-open state so initNaviRect will not show a guide again, and
        // hides all three guides.
        pdfPlayer.setFirstOpen(false);
        booknavi_ltr.setVisibility(View.GONE);
        booknavi_rtl.setVisibility(View.GONE);
        booknavi_ttb.setVisibility(View.GONE);
    }

    private void deleteBookmark() {
        // The lookup key is the player's book number, split number and file type plus
        // bookmarkPosition, matching the key findBookmark uses.
        String book_num = pdfPlayer.getBookNum();
        String split_num = pdfPlayer.getSplitNum();
        String file_type = pdfPlayer.getFileType();
        ReadInfoDTO readInfo = new ReadInfoDTO();
        readInfo.setBook_num(book_num);
        readInfo.setSplit_num(split_num);
        readInfo.setFile_type(file_type);
        readInfo.setMark_position(bookmarkPosition());
        readInfo.setContent("");

        ReadInfoDTO bookmark = mylibraryManager.selectBookmark(readInfo);
        if (bookmark != null) {
            // An uploaded bookmark is only marked deleted and the deletion is uploaded so the
            // server drops it too; one never uploaded is deleted locally.
            if (bookmark.isUploaded()) {
                bookmark.setDeleted(true);
                mylibraryManager.updateReadInfoDeleted(bookmark);
                BookPlayer.uploadReadInfo(this.book, bookmark.getId()); // 북마크 삭제 정보를 업로드
            } else {
                mylibraryManager.deleteReadInfo(bookmark);
            }
        }

    }

    protected void drawBookmark(RelativeLayout pageLayout) {
        // The icon's visibility reflects whether the current page has a stored bookmark.
        View bookmark = pageLayout.findViewById(R.id.bookmarkBig);
        ReadInfoDTO findBookmark = findBookmark();
        if (findBookmark != null) {
            bookmark.setVisibility(View.VISIBLE);
        } else {
            bookmark.setVisibility(View.INVISIBLE);
        }
    }

    protected synchronized void drawPage(RelativeLayout pageLayout, int nextOrPrev) {
        if (pdfPlayer != null) {
            CustomImageView canvas = pageLayout.findViewById(R.id.bookPage);
            // The image matrix is reset before the new bitmap is set so the previous page's zoom
            // does not carry over; the attacher then restores a position from lastDrawnRectF.
            canvas.setImageMatrix(null);
            canvas.setImageBitmap(pdfPlayer.getBitmap());

            //핀치기능
            createAttacher(canvas, pdfPlayer, lastDrawnRectF, nextOrPrev);

        }
    }

    protected void createAttacher(final CustomImageView customImageView, PdfPlayer pdfPlayer, RectF preLocationRectF, int nextOrPrev) {
        // A new attacher is built for every drawn page and replaces the field, so the tap and
        // matrix listeners always belong to the page just drawn.
        this.customImageViewAttacher = new CustomImageViewAttacher(customImageView);
        customImageViewAttacher.onGlobalLayout();
        customImageViewAttacher.setViewerContext(this);

        // Phone in landscape: scale levels of ratio, twice and five times the ratio, where the
        // ratio compares view and PDF width when the view is wider, otherwise height.
        if (!BookPlayer.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (pdfPlayer.getViewRect().width() > pdfPlayer.getDefaultPdfSize().x) {
                float screenPdfRatio = pdfPlayer.getViewRect().width() / pdfPlayer.getDefaultPdfSize().x;
                this.customImageViewAttacher.setScaleLevels(screenPdfRatio, screenPdfRatio * 2, screenPdfRatio * 5);
            } else {
                float screenPdfRatio = pdfPlayer.getViewRect().height() / pdfPlayer.getDefaultPdfSize().y;
                this.customImageViewAttacher.setScaleLevels(screenPdfRatio, screenPdfRatio * 2, screenPdfRatio * 5);
            }
        } else {
            float screenPdfRatio;
            // Elsewhere the minimum is 1.0 and the middle level is the ratio, e.g. view width 1080
            // over PDF width 540 gives 2.0 and levels 1, 2, 5.
            if (pdfPlayer.getViewRect().width() > pdfPlayer.getDefaultPdfSize().x) {
                screenPdfRatio = (float) pdfPlayer.getViewRect().width() / pdfPlayer.getDefaultPdfSize().x;
            } else {
                screenPdfRatio = (float) pdfPlayer.getViewRect().height() / pdfPlayer.getDefaultPdfSize().y;
            }
            //tablet //pdf
            if (screenPdfRatio >= 3) {
                customImageViewAttacher.setScaleLevels(1.0f, screenPdfRatio, screenPdfRatio * 2);
            } else {
                customImageViewAttacher.setScaleLevels(1.0f, screenPdfRatio, 5.0f);
            }
        }
        // Taps are routed by pageDirection; the touch handlers decide between menu, previous and
        // next.
        customImageViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                switch (pageDirection) {
                    case 0:
                        onTouchEventLeftRightMode(x, y);
                        break;
                    case 1:
                        onTouchEventRightLeftMode(x, y);
                        break;
                    case 2:
                        onTouchEventTopBottomMode(x, y);
                        break;
                }
            }
        });

        // Records every zoom or pan so the next page can reuse the same viewport.
        customImageViewAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                lastDrawnRectF = rect;
            }
        });

        // Posted so it runs after the image view has laid out and the display rectangle is valid.
        customImageViewAttacher.getImageView().post(new Runnable() {
            @Override
            public void run() {

                // A phone in landscape with no previous viewport fits the page to the top-left at
                // minimum scale.
                if (preLocationRectF == null && !BookPlayer.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    correctCustomImageLocation(null);
                } else {
                    // Scale mode 0 keeps the previous page's zoom and pan; mode 1 corrects only a
                    // phone in landscape and otherwise leaves the attacher's default fit.
                    switch (pref.getPdfPageScale()) {
                        case 0:
                            if (preLocationRectF != null) {
                                switch (pref.getPdfPageFocus()) {
                                    case 1:
                                        // Focus 1 pulls the rectangle so the new page's left and
                                        // top edges are shown, e.g. previous left -300 with view
                                        // left 0 gives delta 300 and moves it to left 0.
                                        float deltaXLeft = pdfPlayer.getViewRect().left - preLocationRectF.left;
                                        float deltaYTop = pdfPlayer.getViewRect().top - preLocationRectF.top;
                                        if (deltaXLeft > 0) {
                                            preLocationRectF.offset(deltaXLeft, 0);
                                        }
                                        if (deltaYTop > 0) {
                                            preLocationRectF.offset(0, deltaYTop);
                                        }
                                        break;
                                    case 2:
                                        // Focus 2 does the same for the right and top edges,
                                        // shifting left only when the image's right edge lies past
                                        // the view's right.
                                        float deltaXRight = pdfPlayer.getViewRect().right - preLocationRectF.right;
                                        float deltaYTop2 = pdfPlayer.getViewRect().top - preLocationRectF.top;
                                        if (deltaXRight < 0) {
                                            preLocationRectF.offset(deltaXRight, 0);
                                        }
                                        if (deltaYTop2 > 0) {
                                            preLocationRectF.offset(0, deltaYTop2);
                                        }
                                        break;
                                }
                                correctCustomImageLocation(preLocationRectF);
                            }
                            break;
                        case 1:
                            if (!BookPlayer.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                correctCustomImageLocation(null);
                            }
                            break;
                    }
                }


                // nextOrPrev 0 (first draw or reload) simply reveals curr; -1 or 1 starts the turn
                // animation only after the page has been placed.
                switch (nextOrPrev) {
                    default:
                        animation(nextOrPrev);
                        break;
                    case 0:
                        PdfViewerActivity.this.curr.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    private void correctCustomImageLocation(RectF preLocation) {
        Matrix matrix = new Matrix();
        // Maps the current display rectangle onto the target with CENTER, which keeps the aspect
        // ratio and centres the image in the target.
        RectF originPages = new RectF(customImageViewAttacher.getDisplayRect());
        RectF destPages = null;
        if (preLocation != null) {
            destPages = new RectF(preLocation);
        } else {
            // With no target the page is scaled by the attacher's minimum scale and placed at the
            // top-left corner, since the target keeps the display rectangle's proportions.
            destPages = new RectF();
            destPages.top = 0;
            destPages.left = 0;
            destPages.bottom = (customImageViewAttacher).getDisplayRect().height() * (customImageViewAttacher).getMinimumScale();
            destPages.right = (customImageViewAttacher).getDisplayRect().width() * (customImageViewAttacher).getMinimumScale();
        }
        matrix.setRectToRect(originPages, destPages, Matrix.ScaleToFit.CENTER);
        customImageViewAttacher.setDisplayMatrix(matrix);
    }

    public int getPageDirection() {
        return pageDirection;
    }

    private ReadInfoDTO findBookmark() {
        // Uses the same key as deleteBookmark plus an end position of 0; returns null when no
        // player is open.
        if (pdfPlayer != null) {
            String book_num = pdfPlayer.getBookNum();
            String split_num = pdfPlayer.getSplitNum();
            String file_type = pdfPlayer.getFileType();
            ReadInfoDTO readInfo = new ReadInfoDTO();
            readInfo.setBook_num(book_num);
            readInfo.setSplit_num(split_num);
            readInfo.setFile_type(file_type);
            readInfo.setContent("");
            readInfo.setMark_position(bookmarkPosition());
            readInfo.setMark_position_end(0);

            ReadInfoDTO bookmark = mylibraryManager.selectBookmark(readInfo);
            return bookmark;
        }
        return null;
    }

    /**
     * The position the current page's bookmark is kept at.
     */
    protected int bookmarkPosition() {
        return pdfPlayer.getPageNum();
    }

    /**
     * The viewer's part of moving to a last read page accepted from another device; here loadPage
     * has moved the player's page already.
     */
    protected void moveToLastReadPage(int page) {
    }

    protected void goPdfMenuActivity() {
        // CLEAR_TOP and SINGLE_TOP reuse a menu already on the stack; request code 2 routes its
        // result to onActivityResult.
        Intent in = new Intent(PdfViewerActivity.this, PdfMenuActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("book", book);
        in.putExtra("series", series);
        in.putExtra("serial", serial);
        in.putExtra("enableViewPrev", enableViewPrev);
        in.putExtra("enableViewNext", enableViewNext);
        startActivityForResult(in, 2);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    private void onTouchEventLeftRightMode(float x, float y) {
        if (isPending)
            return;

        if (pdfPlayer == null)
            return;


        // Only x is tested, with y fixed at 0, because the band spans the full height from top 0;
        // e.g. band 360 to 720, x 900 goes next and x 100 goes back.
        if (naviMenuRect.contains((int) x, 0)) {
            goPdfMenuActivity();
        } else {
            // The band's right edge is exclusive, so a tap exactly at x 720 in that example falls
            // to the previous page.
            if (naviMenuRect.right < (int) x) {
                next();
            } else {
                prev();
            }
        }
    }

    private void onTouchEventRightLeftMode(float x, float y) {
        if (isPending)
            return;

        if (pdfPlayer == null)
            return;

        // Mirror of left-to-right mode: taps right of the band go back and taps left of it go
        // forward.
        if (naviMenuRect.contains((int) x, 0)) {
            goPdfMenuActivity();
        } else {
            if (naviMenuRect.right < (int) x) {
                prev();
            } else {
                next();
            }
        }
    }

    private void onTouchEventTopBottomMode(float x, float y) {
        if (isPending)
            return;

        if (pdfPlayer == null)
            return;

        // Only y is tested, with x fixed at 0, because the band spans the full width; taps below
        // it go forward and above it go back.
        if (naviMenuRect.contains(0, (int) y)) {
            goPdfMenuActivity();
        } else {
            if (naviMenuRect.bottom < (int) y) {
                next();
            } else {
                prev();
            }
        }
    }

    public void prev() {
        if (isPending)
            return;

        if (pdfPlayer == null)
            return;
        // Within the book: marks pending, steps and renders the player, attaches the hidden spare
        // page and draws it with -1 so the turn animates once it is placed.
        if (pdfPlayer.isMorePrev()) {
            timeMilles = System.currentTimeMillis();
            isPending = true;
            pdfPlayer.prevPage();
            pdfPlayer.drawPage();
            next.setVisibility(View.INVISIBLE);
            pageView.addView(next);
            drawBookmark(next);
            drawPage(next, -1);
        } else {
            // At the first page a serial opens the previous serial or a purchase check with flag
            // 0; a series opens the previous volume, or a purchase check only for book service
            // type 8.
            if (serial != null) {
                if (hasPrevSerial()) {
                    startPrevSerial();
                } else {
                    openBuyActivity(0);
                }
            } else if (series != null) {
                if (hasPrevSeries()) {
                    startPrevSeries();
                } else {
                    if (this.book.getService_type() == 8) {
                        openBuyActivity(0);
                    } else {
                        Toast.makeText(PdfViewerActivity.this, getString(R.string.firstPage), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(PdfViewerActivity.this, getString(R.string.firstPage), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void next() {
        if (isPending)
            return;

        if (pdfPlayer == null)
            return;
        // Same turn as prev, drawn with 1 so the forward animation is used.
        if (pdfPlayer.isMoreNext()) {
            timeMilles = System.currentTimeMillis();
            isPending = true;
            pdfPlayer.nextPage();
            pdfPlayer.drawPage();
            next.setVisibility(View.INVISIBLE);
            pageView.addView(next);
            drawBookmark(next);
            drawPage(next, 1);
        } else {
            if (serial != null) {
                if (hasNextSerial()) {
                    startNextSerial();
                } else {
                    openBuyActivity(1);
                }
            } else if (series != null) {
                if (hasNextSeries()) {
                    startNextSeries();
                } else {
                    // With no next volume, a series of service type 5 or a book not of type 8 ends
                    // at the review screen; other cases start a purchase check with flag 1.
                    if (this.series.getService_type() == 5 || this.book.getService_type() != 8) {
                        moveReviewActivity();
                    } else {
                        openBuyActivity(1);
                    }
                }
            } else {
                moveReviewActivity();
            }
        }
    }

    /**
     * Reached from menu result 16; the same edge handling as prev without stepping pages and
     * without the first-page toast.
     */
    private void prevBook() {
        if (isPending)
            return;
        if (pdfPlayer == null)
            return;
        if (serial != null) {
            if (hasPrevSerial()) {
                startPrevSerial();
            } else {
                openBuyActivity(0);
            }
        } else if (series != null) {
            if (hasPrevSeries()) {
                startPrevSeries();
            } else {
                if (this.book.getService_type() == 8) {
                    openBuyActivity(0);
                }
            }
        }
    }

    /**
     * Reached from menu result 17; like next's edge handling, but a series with no next volume
     * only starts a purchase check and never opens the review screen.
     */
    private void nextBook() {
        if (isPending)
            return;
        if (pdfPlayer == null)
            return;
        if (serial != null) {
            if (hasNextSerial()) {
                startNextSerial();
            } else {
                openBuyActivity(1);
            }
        } else if (series != null) {
            if (hasNextSeries()) {
                startNextSeries();
            } else {
                if (this.series.getService_type() != 5 && this.book.getService_type() == 8) {
                    openBuyActivity(1);
                }
            }
        }
    }

    private void animation(int dir) {
        switch (pref.getNextPageEffect()) {

            case SLIDE:
                Animation fadeOut;
                Animation fadeIn;
                // For right-read comics the slide directions are reversed, so a forward turn
                // slides to the right.
                if (isRightComics) {
                    if (dir == 1) {
                        fadeOut = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_right_out);
                        fadeIn = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_right_in);
                    } else {
                        fadeOut = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_left_out);
                        fadeIn = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_left_in);
                    }
                } else {
                    if (dir == 1) {
                        fadeOut = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_left_out);
                        fadeIn = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_left_in);
                    } else {
                        fadeOut = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_right_out);
                        fadeIn = AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.push_right_in);
                    }
                }

                // The incoming page becomes visible as its animation starts; at the end the
                // outgoing page is detached and the layouts and image views swap, leaving next as
                // the detached spare for the following turn.
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        next.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        pageView.removeView(curr);
                        RelativeLayout temp = curr;
                        curr = next;
                        next = temp;

                        CustomImageView tempImage = currIv;
                        currIv = nextIv;
                        nextIv = tempImage;

                        // Pending is cleared only here, so input stays blocked for the whole
                        // slide.
                        isPending = false;
                    }
                });
                curr.startAnimation(fadeOut);
                next.startAnimation(fadeIn);
                break;
            case SPLASH_APPEAR:
                Animation animation;
                // Only the incoming page fades in over the outgoing one; the swap on animation end
                // is the same as for the slide.
                animation = AnimationUtils.loadAnimation(PdfViewerActivity.this, android.R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        next.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        pageView.removeView(curr);
                        RelativeLayout temp = curr;
                        curr = next;
                        next = temp;

                        CustomImageView tempImage = currIv;
                        currIv = nextIv;
                        nextIv = tempImage;

                        isPending = false;
                    }
                });
                next.startAnimation(animation);
                break;
            default:
                // Without an effect the swap happens at once and pending clears immediately.
                next.setVisibility(View.VISIBLE);
                pageView.removeView(curr);
                RelativeLayout temp = curr;
                curr = next;
                next = temp;

                CustomImageView tempImage = currIv;
                currIv = nextIv;
                nextIv = tempImage;

                isPending = false;
                break;
        }
        // Runs as soon as the animation starts, not when it ends.
        if (!pdfPlayer.isMoreNext() && enableViewNext) {
            Toast.makeText(PdfViewerActivity.this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG).show();
        }
    }

    public void saveLastRead() throws SQLException {

        // Nothing is saved when no book is open or its user number is "free".
        if (this.book == null || "free".equals(this.book.getUser_num())) {
            return;
        }
        if (pdfPlayer != null)
            saveLastRead(pdfPlayer.getPageNum());
    }

    private void saveLastRead(int currentPage) throws SQLException {
        String bookNum = pdfPlayer.getBookNum();
        String split_num = pdfPlayer.getSplitNum();
        String file_type = pdfPlayer.getFileType();

        // Updates the existing last-read row for this book, split and file type or inserts one,
        // marks it not uploaded and queues its upload by id.
        ReadInfoDTO findLastReadInfo = mylibraryManager.getLastReadInfo(bookNum, split_num, file_type);
        String date_str = BookPlayer.dateString(new Date());
        String markProgress = findBookmarkProgress();
        if (findLastReadInfo == null) {
            ReadInfoDTO readInfo = new ReadInfoDTO();
            readInfo.setBook_num(bookNum);
            readInfo.setSplit_num(split_num);
            readInfo.setFile_type(file_type);
            readInfo.setContent("");
            readInfo.setMark_position(currentPage);
            readInfo.setMark_time(date_str);
            readInfo.setMark_progress(markProgress);
            readInfo.setUploaded(false);
            readInfo.setDeleted(false);
            mylibraryManager.insertLastReadInfo(readInfo);
            BookPlayer.uploadReadInfo(this.book, readInfo.getId());
        } else {
            findLastReadInfo.setContent("");
            findLastReadInfo.setMark_position(currentPage);
            findLastReadInfo.setMark_time(date_str);
            findLastReadInfo.setMark_progress(markProgress);
            findLastReadInfo.setUploaded(false);
            findLastReadInfo.setDeleted(false);
            mylibraryManager.updateLastRead(findLastReadInfo);
            BookPlayer.uploadReadInfo(this.book, findLastReadInfo.getId());
        }
        //save last read time in using book
        saveCurrentBookLastReadTime(date_str, markProgress);
    }

    private String findBookmarkProgress() {
        int pageCount = pdfPlayer.getPageCount();
        // The player's page number is zero-based, so one is added, e.g. index 49 of 200 pages
        // passes 50 and 200 to amendBookPercentage.
        int currentPageNum = pdfPlayer.getPageNum() + 1;
        return String.valueOf(BookPlayer.amendBookPercentage(currentPageNum, pageCount));

    }

    public void saveCurrentBookLastReadTime(String now, String readProgress) {
        // With a serial or series, the progress goes onto that record and the book row only gets
        // its time updated in memory before being written; the book's own progress is set only
        // when neither is open.
        if (this.book != null) {
            this.book.setLast_read_time(now);
            if (this.serial != null) {
                this.serial.setLast_read_time(now);
                this.serial.setRead_progress(readProgress);
                mylibraryManager.updateSerialLastReadTimeAndReadProgress(this.serial);
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(this.book);
            } else if (this.series != null) {
                this.series.setLast_read_time(now);
                this.series.setRead_progress(readProgress);
                mylibraryManager.updateSeriesLastReadTimeAndReadProgress(this.series);
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(this.book);
            } else {
                this.book.setLast_read_time(now);
                this.book.setRead_progress(readProgress);
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(this.book);
            }
        }
    }

    private void changeScreenBrightness(float sunnyness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Values between -1 and 0.1 dim below the window minimum: the window stays at 0.1 and a
        // black overlay darkens further, e.g. 0.05 gives alpha (13-5)*16 = 128 and 0.0 gives 208.
        if (sunnyness > -1.0f && sunnyness < 0.1f) {
            background.setVisibility(View.VISIBLE);
            background.setBackgroundColor(Color.argb((13 - (int) (sunnyness * 100)) * 16, 0, 0, 0));
            lp.screenBrightness = 0.1f;
        } else {
            // -1 itself lands here and asks for the system default brightness; values from 0.1 up
            // are applied directly with no overlay.
            lp.screenBrightness = sunnyness;
            background.setVisibility(View.INVISIBLE);
        }
        window.setAttributes(lp);
    }

    private SerialSplitDTO findNextSerial() {
        if (this.book != null && this.serial != null) {
            // The next serial is the one with serial count plus one under the same download id and
            // file type; null when there is none or no book or serial.
            return mylibraryManager.findSerialBySerialCount(this.book.getId(), this.serial.getSerialcount() + 1, this.serial.getFile_type());
        }
        return null;
    }

    private boolean hasNextSerial() {
        return findNextSerial() != null;
    }

    private SeriesDTO findNextSeries() {
        if (this.series != null) {
            // Next volumes are searched only when the parent book is service type 8, 9 or 11;
            // other types always report no next volume.
            DownloadDTO book = mylibraryManager.getBook(this.series.getDownload_id());
            if (book == null) {
                return null;
            }
            try {
                if (book.getService_type() == 8 || book.getService_type() == 9 || book.getService_type() == 11) {
                    return mylibraryManager.findSeries(this.series.getDownload_id(), this.series.getFile_type(), this.series.getSeries_count() + 1, 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A lookup failure saves the position and shows the error screen, and the method
                // still returns null.
                errorStop(e);
            }
        }
        return null;
    }

    private boolean hasNextSeries() {
        return findNextSeries() != null;
    }

    private void startNextSerial() {
        // isLoadingBook is never cleared here, since the viewer shuts down once the next activity
        // starts.
        if (this.isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        Toast.makeText(PdfViewerActivity.this, getString(R.string.view_next_serial), Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // The lookup for the next serial runs in the background; onPostExecute opens the
                // switching activity and then saves and closes this viewer.
                Intent in = new Intent(PdfViewerActivity.this, ViewNextBookActivity.class);
                in.putExtra("book", book);
                in.putExtra("serial", findNextSerial());
                return in;

            }

            @Override
            protected void onPostExecute(Intent intent) {
                startActivity(intent);
                shutdown(null);
            }
        }.execute((Void) null);

    }

    private void startNextSeries() {
        if (this.isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        // Same flow as startNextSerial, passing the next series volume instead of a serial.
        Toast.makeText(PdfViewerActivity.this, getString(R.string.view_next_book), Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                Intent in = new Intent(PdfViewerActivity.this, ViewNextBookActivity.class);
                in.putExtra("book", book);
                in.putExtra("series", findNextSeries());
                return in;

            }

            @Override
            protected void onPostExecute(Intent intent) {
                startActivity(intent);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private SerialSplitDTO findPrevSerial() {
        if (this.book != null && this.serial != null) {
            // Only serial counts above 1 are searched, so the first serial never looks for count
            // 0.
            if (this.serial.getSerialcount() > 1) {
                return mylibraryManager.findSerialBySerialCount(this.book.getId(), this.serial.getSerialcount() - 1, this.serial.getFile_type());
            }
        }
        return null;
    }

    private boolean hasPrevSerial() {
        return findPrevSerial() != null;
    }

    private SeriesDTO findPrevSeries() {
        // Only volumes with a series count above 1 are searched, and only for parent service types
        // 8, 9 and 11.
        if (this.series != null && this.series.getSeries_count() > 1) {
            DownloadDTO book = mylibraryManager.getBook(this.series.getDownload_id());
            if (book == null) {
                return null;
            }
            try {
                if (book.getService_type() == 8 || book.getService_type() == 9 || book.getService_type() == 11) {
                    return mylibraryManager.findSeries(this.series.getDownload_id(), this.series.getFile_type(), this.series.getSeries_count() - 1, 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                errorStop(e);
            }
        }
        return null;
    }

    private boolean hasPrevSeries() {
        return findPrevSeries() != null;
    }

    private void startPrevSerial() {
        if (this.isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        // Same flow as startNextSerial, passing the previous serial.
        Toast.makeText(PdfViewerActivity.this, getString(R.string.view_prev_serial), Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                Intent in = new Intent(PdfViewerActivity.this, ViewNextBookActivity.class);
                in.putExtra("book", book);
                in.putExtra("serial", findPrevSerial());
                return in;

            }

            @Override
            protected void onPostExecute(Intent intent) {
                startActivity(intent);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void startPrevSeries() {
        if (this.isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        // Same flow as startNextSerial, passing the previous series volume.
        Toast.makeText(PdfViewerActivity.this, getString(R.string.view_prev_book), Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                Intent in = new Intent(PdfViewerActivity.this, ViewNextBookActivity.class);
                in.putExtra("book", book);
                in.putExtra("series", findPrevSeries());
                return in;

            }

            @Override
            protected void onPostExecute(Intent intent) {
                startActivity(intent);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    /**
     * Fetches the last-read position saved on the server and offers to jump to it when it is newer
     * than the local one.
     */
    private class SyncLastReadInfoTasker extends AsyncTask<Void, Void, ReadInfoDTO> {

        @Override
        protected ReadInfoDTO doInBackground(Void... params) {
            if (book == null) {
                return null;
            }
            // The sub id is the serial id, else the series id, else 0; any failure is treated as
            // having no server record.
            DownloadLastReadInfo job = new DownloadLastReadInfo(book.getId(), serial != null ? serial.getId() : series != null ? series.getId() : 0);
            try {
                return job.process();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ReadInfoDTO result) {
            if (pdfPlayer == null || result == null) {
                return;
            }
            String readInfoBookNum = pdfPlayer.getBookNum();
            String readInfoSplitNum = pdfPlayer.getSplitNum();
            String readInfoFileType = pdfPlayer.getFileType();
            ReadInfoDTO localLastReadInfo = mylibraryManager.getLastReadInfo(readInfoBookNum, readInfoSplitNum, readInfoFileType);
            // Equal page positions need no prompt; when a local record exists, a matching or newer
            // local time also keeps the local position.
            if (localLastReadInfo == null || result.getMark_position() != localLastReadInfo.getMark_position()) {
                if (localLastReadInfo != null) {
                    try {
                        if (localLastReadInfo.getMark_time().equals(result.getMark_time()) || BookPlayer.parseDate(localLastReadInfo.getMark_time()).after(BookPlayer.parseDate(result.getMark_time()))) {
                            return;
                        }
                    } catch (ParseException e) {
                        // An unparseable time falls through, so the prompt is still shown.
                        e.printStackTrace();
                    }
                }
                String serverMarkTime = null;
                String markTime = result.getMark_time();
                // Only the first 16 characters of the server time are shown in the prompt.
                if (markTime.length() > 16) {
                    serverMarkTime = markTime.substring(0, 16);
                } else {
                    serverMarkTime = markTime;
                }

                SafeAlertDialog alert = new SafeAlertDialog(PdfViewerActivity.this);
                alert.setTitle(getString(R.string.last_read));
                String message = getString(R.string.do_you_move_last_page_saved_other_device, serverMarkTime);
                alert.setMessage(message);

                // Accepting stores the server record locally as uploaded, moves the player to its
                // page and reloads it in the background.
                alert.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                    result.setDeleted(false);
                    result.setUploaded(true);
                    mylibraryManager.updateLastRead(result);
                    if (pdfPlayer != null) {
                        pdfPlayer.loadPage((int) result.getMark_position());
                        moveToLastReadPage((int) result.getMark_position());
                        backgroundLoading();
                    }
                });
                // Declining inserts the server record marked deleted and uploaded, then passes it
                // to uploadReadInfo.
                alert.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    result.setDeleted(true);
                    result.setUploaded(true);
                    mylibraryManager.insertLastReadInfo(result);
                    BookPlayer.uploadReadInfo(PdfViewerActivity.this.book, result.getId());
                });
                alert.show();
            }
        }
    }

    /**
     * Reads the activity's fields on every call, so the helper always sees the current book,
     * serial and series rather than copies taken at creation.
     */
    private class ContinuousOrderCheckHelperImpl extends ContinuousOrderCheckHelper {

        @Override
        protected DownloadDTO getBook() {
            return book;
        }

        @Override
        protected SerialSplitDTO getSerial() {
            return serial;
        }

        @Override
        protected SeriesDTO getSeries() {
            return series;
        }
    }




    private void downloadReadInfo() {
        // Queues a management job for this book, with the serial or series id as sub id, timed now
        // and marked not background and wait-finished; skipped when sync is off or for service
        // types 3, 4 and 5.
        if (pref.isUseSyncReadInfo()) {
            if (this.book != null) {
                int serviceType = book.getService_type();
                if (serviceType != 3 && serviceType != 4 && serviceType != 5) {
                    ManagementDTO management = new ManagementDTO();
                    String nowTimeString = BookPlayer.dateString(new Date());
                    management.setInsert_time(nowTimeString);
                    management.setWill_be_time(nowTimeString);
                    management.setSchedule_mode(0);
                    management.setSystem(0);
                    management.setJob_id(this.book.getId());
                    long sub_id = 0;
                    if (this.serial != null) {
                        sub_id = this.serial.getId();
                    } else if (this.series != null) {
                        sub_id = this.series.getId();
                    }
                    management.setSub_id(sub_id);
                    management.setBackground(false);
                    management.setCancel_all_job(false);
                    management.setWait_finished(true);
                    BookPlayer.getInstance().getManagement().addManagejob(management);
                }
            }
        }
    }

    private void downloadLastReadInfo() {
        // The server last-read check runs only when sync is on and the launch state is not 10.
        if (pdfPlayerState != 10) {
            if (pref.isUseSyncReadInfo()) {
                new SyncLastReadInfoTasker().execute();
            }
        }
    }


    private void openBuyActivity(final int flag) {
        // Without a network connection the edge tap does nothing and shows no message.
        if (!BookPlayer.getInstance().isConnectedNetwork()) {
            return;
        }
        timeMilles = System.currentTimeMillis();
        // The spinner and pending flag stay until BuyCheckTasker's onPostExecute clears them.
        isPending = true;

        loadingGif.setVisibility(View.VISIBLE);
        new BuyCheckTasker(flag).execute();
    }

    private class BuyCheckTasker extends AsyncTask<Void, Void, Order> {

        /**
         * 0 asks about the previous book and 1 about the next, as passed by prev and next.
         */
        int flag = 1;

        BuyCheckTasker(int flag) {
            this.flag = flag;
        }

        @Override
        protected Order doInBackground(Void... params) {
            if (book == null) {
                return null;
            }
            // A book or series of service type 7 takes the subscription path; otherwise the
            // purchase path. An IOException gives null, which only clears the spinner.
            boolean isSubscription = book.getService_type() == 7 ? true : false;
            if (!isSubscription && series != null) {
                isSubscription = series.getService_type() == 7 ? true : false;
            }
            try {

                if (isSubscription) {
                    return continueCheck.subscription(flag);
                } else {
                    return continueCheck.checkBuy(flag);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Order result) {
            // Pending is cleared first, so every outcome below re-enables input.
            isPending = false;
            loadingGif.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.hasError()) {
                    Toast.makeText(PdfViewerActivity.this, result.getError().getError_message(), Toast.LENGTH_SHORT).show();
                } else {
                    // Already bought: opens the target book, using the logged-out route for user
                    // "free", then shuts this viewer down.
                    if (result.isBuyDone()) {
                        String userNum = result.getUser_num();
                        if ("free".equals(userNum)) {
                            ContinuousOrderCheckHelper.noLoginOpenViewNextBookActivity(PdfViewerActivity.this, result);
                            PdfViewerActivity.this.shutdown(null);
                        } else {
                            ContinuousOrderCheckHelper.openViewNextBookActivity(PdfViewerActivity.this, result);
                            PdfViewerActivity.this.shutdown(null);
                        }
                    } else if (result.isAnyTypeBuyable()) {
                        String userNum = book.getUser_num();
                        // Logged-out readers only get a purchase notice; its confirm closes the
                        // viewer and cancel returns to reading.
                        if ("free".equals(userNum)) {
                            String message = null;
                            if (serial != null) {
                                message = getString(R.string.if_you_buy_then_you_can_use_next_serial);
                            } else {
                                message = getString(R.string.if_you_buy_then_you_can_use_next_series);
                            }
                            SafeAlertDialog builder = new SafeAlertDialog(PdfViewerActivity.this);
                            builder.setTitle(getString(R.string.pay_for_continuos_view));
                            builder.setMessage(message);
                            builder.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                                shutdown(null);

                            });
                            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                            });
                            builder.show();
                        } else {
                            // Without a usable free ticket, one service type and at most one order
                            // type, the order screen opens directly only when there is exactly one
                            // type; zero types does nothing.
                            if (!result.isFreeTicketUseable() && result.sameServiceType() && result.orderTypeCount() <= 1) {
                                if (result.sameServiceType() && result.orderTypeCount() == 1) {
                                    ContinuousOrderCheckHelper.openOrderActivity(PdfViewerActivity.this, result, flag, 2);
                                }
                            } else {
                                // Otherwise the order-type chooser opens, unless one is already
                                // open.
                                if (!isOpendOrderActivity) {
                                    isOpendOrderActivity = true;
                                    Intent in = new Intent(PdfViewerActivity.this, OrderTypeActivity.class);
                                    in.putExtra("order", result);
                                    in.putExtra("flag", flag);
                                    startActivityForResult(in, 2);
                                }
                            }
                        }
                    } else {
                        String msg = null;
                        // When the order names a book or serial it cannot be bought or rented, and
                        // the message picks rental or purchase wording from sell type.
                        if ((result.getBook_num() != null && !"".equals(result.getBook_num())) || (result.getSerial_num() != null && !"".equals(result.getSerial_num()))) {
                            if (result.getSell_type().equalsIgnoreCase("rental")) {
                                if (serial != null) {
                                    msg = getString(R.string.dont_rental_serial);
                                } else {
                                    msg = getString(R.string.dont_rental_book);
                                }
                            } else {
                                if (serial != null) {
                                    msg = getString(R.string.dont_buy_serial);
                                } else {
                                    msg = getString(R.string.dont_buy_book);
                                }
                            }
                        } else {
                            // With no target and flag 1 the reader is at the real end and goes to
                            // the review screen; with flag 0 a no-previous-book or serial toast is
                            // shown.
                            if (flag == 1) {
                                moveReviewActivity();
                                isOpendOrderActivity = false;
                                return;
                            } else {
                                if (serial != null) {
                                    msg = getString(R.string.none_prev_serial);
                                } else {
                                    msg = getString(R.string.none_prev_book);
                                }
                            }
                        }
                        Toast.makeText(PdfViewerActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private class CheckContinuesViewTasker extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (book == null) {
                return null;
            }

            try {
                // Previous is enabled when a local previous serial or volume exists, else when an
                // online check with checkNext(0) finds it bought or buyable.
                if (serial != null && hasPrevSerial() || series != null && hasPrevSeries()) {
                    enableViewPrev = true;
                } else {
                    if (BookPlayer.getInstance().isConnectedNetwork()) {
                        Order order = continueCheck.checkNext(0);
                        if (order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())) {
                            enableViewPrev = true;
                        }
                    }
                }

                // Next is decided the same way with checkNext(1); the flags are written from this
                // background thread and read later on the main thread.
                if (serial != null && hasNextSerial() || series != null && hasNextSeries()) {
                    enableViewNext = true;
                } else {
                    if (BookPlayer.getInstance().isConnectedNetwork()) {
                        Order order = continueCheck.checkNext(1);
                        if (order != null && !order.hasError() && (order.isBuyDone() || order.isAnyTypeBuyable())) {
                            enableViewNext = true;
                        }
                    }
                }
            } catch (Throwable e) {
                // Errors are only logged, leaving any flag not yet set at false.
                e.printStackTrace();
            }

            return null;
        }

    }

    private void checkFileUpdate() {

        // 서비스 타입 3 은 업데이트 체크하지 않는다.
        int serviceType = book.getService_type();
        if (serviceType == 3) {
            return;
        }

        //파일 업데이트 될 경우
        BookFileUpdateCheckHelper.check(new BookFileUpdateCheckHelper.ResultCallback() {
            @Override
            public void onCheckResult(boolean updated) {
                if (updated) {
                    // 수정된 경우 전용 액티비티(CheckForBookFileUpdateActivity)에서 처리되도록 함
                    new SafeAlertDialog(PdfViewerActivity.this)
                            .setMessage("책 파일 내 수정된 사항이 있습니다.\n수정된 파일을 다운로드하시겠습니까?")
                            .setPositiveButton("확인", (dialog, which) -> {
                                // Confirming hands the current book, series and serial to the
                                // update activity and finishes this viewer; cancelling keeps
                                // reading the current file.
                                Intent i = new Intent(PdfViewerActivity.this, CheckForBookFileUpdateActivity.class);
                                i.putExtra("book", PdfViewerActivity.this.book);
                                i.putExtra("series", PdfViewerActivity.this.series);
                                i.putExtra("serial", PdfViewerActivity.this.serial);
                                startActivity(i);
                                finish();
                            })
                            .setNegativeButton("취소", (dialog, which) -> {
                            })
                            .show();
                }
            }
        }, book, series, serial);
    }
}
