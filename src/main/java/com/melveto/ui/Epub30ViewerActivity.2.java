package com.melveto.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SentenceText;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.MagnifierView;
import java.io.IOException;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
    private EpubSurfaceView mContentView;
    private RelativeLayout pageView;
    private RelativeLayout curr, next;
    private EpubView currIv, nextIv;
    private ImageView bookMark1, bookMark2, bookmarkScroll;
    private ProgressBar loadingGif;
    private View background;

    private LinearLayout scrap_menu1, scrap_menu2, scrap_menu3, scrap_color;
    private LinearLayout scrap_menu1_back;
    private TextView scrap_menu1_highlighterPen, scrap_menu1_memo, scrap_menu1_tts_listen, scrap_menu1_search, scrap_menu1_share;
    private TextView scrap_menu2_highlighterPen, scrap_menu2_memo, scrap_menu2_tts_listen, scrap_menu2_delete, scrap_menu2_share;
    private TextView scrap_menu3_continue_scrap;
    private LinearLayout scrap_menu3_forward;
    private View booknavi_ltr, booknavi_rtl, booknavi_ttb, booknavi_scroll;
    private RelativeLayout viewerLayout;

    private DownloadDTO book;
    private SerialSplitDTO serial = null;
    private SeriesDTO series = null;
    private int loadContentState = -1;
    private String title;
    private String author;

    private Drawable selectionStartBtn ,selectionEndBtn;
    private Bitmap selectionStartBtnBitmap, selectionEndBtnBitmap;

    private boolean isPending = false;

    private EpubDocument epubDocument;
    private Preference pref;

    private Rect viewRect; // viewer안에서 책을 그리는 영역
    private Rect canvasRect; // viewer의 크기
    private SentenceText sentence;

    private boolean isTTSPlayWhenOnCreate;
    private TTSHeadSetBroadCastReceiver headSetReceiver;
    private NotificationPlayerReceiver notificationPlayerReceiver;
    private TimeTickReceiver timeTickReceiver;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private MagnifierView magnifierView;
    private GestureDetector gestureDetector;

    private TTSPlayer ttsPlayer = null;
    private int drawFlag;
    private float scrapScrollTopRange;
    private float scrapScrollBottomRange;
    /**
     * Reset to 0 on each touch-down in states 0 and 3.
     */
    private int point = 2;
    private FrameLayout addInfo;
    private LinearLayout addInfoAll;
    private TextView addInfoLoading;
    private TextView addInfoLeft;
    private TextView addInfoRight;

    private Bitmap memoBtnBitmap;
    private Drawable memoBtn;

    private int brightY;
    private Rect naviMenuRectTB;
    private Rect naviMenuRectLR;

    private int naviX;
    private int naviY;
    private int longClickX;
    private int longClickY;

    // 페이지 모드일때 이전에 선택한 시작위치를 기억한다.
    private long prevSelectionStart = -1;
    private Rect selectionEndRect;

    private int state = 0; // viewer의 현재 상태(scrap, 형광펜, 일반 상태등...)
    private boolean isScheduledFastScrap;
    private boolean isFastScraping;
    private boolean isChangingBrightness;
    private boolean checkAddInfoLayout;
    /**
     * 0 means back has not been pressed yet.
     */
    private long lastBackPressed = 0;
    private boolean rotateScreen180Degree;

    // 설정이 바뀌면 로딩 중이 아닐 때 다시 로딩한다.
    protected void settingChanged() {
        if (isPending) {
            return;
        }

        backgroundLoading();
    }

    // 백버튼: 로딩 중(isPending)이 아니면 바로 종료한다.
    @Override
    public void onBackPressed() {
        // A press more than 1000 ms after the last one starts a new sequence. While loading, a
        // second press 100 to 1000 ms after the previous one exits. A press within 100 ms only
        // shows the toast again and restarts the timer.
        if (lastBackPressed == 0 || System.currentTimeMillis() - lastBackPressed > 1000) {
            lastBackPressed = System.currentTimeMillis();
        }

        if (!isPending) {
            shutdown(null);
        } else {
            if (System.currentTimeMillis() - lastBackPressed > 100) {
                shutdown(null);
            }
            lastBackPressed = System.currentTimeMillis();
            BookPlayer.showToast(Epub30ViewerActivity.this, "'뒤로' 버튼을 한번 더 누르시면 내서재로 이동 됩니다.", Toast.LENGTH_SHORT);
        }
    }

    // 볼륨 키로 페이지를 넘긴다.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (epubDocument == null || !pref.isPageMoveOnVolumeKey()) return super.onKeyDown(keyCode,event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // On first open a volume key only dismisses the navigation guide.
                if(epubDocument.isFirstOpen()) {
                    onClickBookNaviInfo();
                    return true;
                }
                // While TTS is playing the volume keys fall through to super, so they change the
                // volume instead of the page.
                if(!ttsPlayer.isPlaying()){
                    // In scroll mode the key is still consumed but the page does not move.
                    if(!isScrollView()) {
                        // 스크랩을 clear 해준다.
                        clearScrapAll();
                        prevSelectionStart = -1;
                        isScheduledFastScrap = false;
                        // 이전 페이지로 넘겨준다
                        prev();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(epubDocument.isFirstOpen()) {
                    onClickBookNaviInfo();
                    return true;
                }
                if(!ttsPlayer.isPlaying()){
                    if(!isScrollView()) {
                        // 스크랩을 clear 해준다.
                        clearScrapAll();
                        prevSelectionStart = -1;
                        isScheduledFastScrap = false;
                        // 다음 페이지를 넘겨준다
                        next();
                    }
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { // 볼륨 키로 페이지를 넘기는 경우 볼륨 키 이벤트를 소비한다.
        // Volume key-ups are consumed whenever the preference is on, matching the key-downs used
        // for paging.
        if (pref.isPageMoveOnVolumeKey() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // tts를 멈추고 receiver들을 해제한다.
    @Override
    protected void onDestroy() {
        // TTS is stopped before the receivers that control it are unregistered.
        if (ttsPlayer != null && !ttsPlayer.isStopped()) {
            ttsPlayer.stop(false);
        }
        unregisterReceiver(headSetReceiver);
        unregisterReceiver(notificationPlayerReceiver);
        unregisterReceiver(timeTickReceiver);

        // The display listener is unregistered only on Pie and later, and only if a display
        // manager was obtained.
        if (BookPlayer.hasPie() && displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        super.onDestroy();
    }

    private class ThisGestureListender extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            mContentView.onDown((int) event.getX(), (int) event.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only vertical movement is forwarded; horizontal drag is ignored in scroll mode.
            mContentView.onScroll(0, (int) (distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocity is in finger direction while content offset moves the other way,
            // hence the sign flip. onScroll's distance is already last minus current, so it is
            // passed as is.
            mContentView.onFling(-(int) velocityX, -(int) velocityY);
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index bits. ACTION_DOWN is only the first finger of a
        // gesture.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // This runs before any child touch listener, so per-gesture tracking is reset before
            // onPageTouchMode or onScrollTouchMode sees the event.
            if (state == 0 || state == 3) {
                point = 0;
                naviX = (int) ev.getX();
                naviY = (int) ev.getY();
                longClickX = naviX;
                longClickY = naviY;
                brightY = 0;
                isChangingBrightness = false;
                isFastScraping = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 하나로 통합된 layout에 자식 layout들의 id를 가져오고 값들을 세팅해준다.
    private void findLayout() {
        booknavi_ltr = findViewById(R.id.booknavi_ltr);
        booknavi_ltr.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_rtl = findViewById(R.id.booknavi_rtl);
        booknavi_rtl.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_ttb = findViewById(R.id.booknavi_ttb);
        booknavi_ttb.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_ltr.setVisibility(View.GONE);
        booknavi_rtl.setVisibility(View.GONE);
        booknavi_ttb.setVisibility(View.GONE);
        booknavi_scroll = findViewById(R.id.booknavi_scroll);
        booknavi_scroll.setOnClickListener(v -> onClickBookNaviInfo());
        booknavi_scroll.setVisibility(View.GONE);

        loadingGif = findViewById(R.id.loadingGifGray1);
        viewerLayout = findViewById(R.id.viewer_layout);
        pageView = (RelativeLayout) findViewById(R.id.pageView);
        curr = (RelativeLayout) pageView.findViewById(R.id.page1);
        currIv = (EpubView) curr.findViewById(R.id.bookPage);

        next = (RelativeLayout) pageView.findViewById(R.id.page2);
        nextIv = (EpubView) next.findViewById(R.id.bookPage);

        // page2 is taken out of the layout after its views are found. The references stay valid so
        // the page can be attached again.
        pageView.removeView(next);
        bookMark1 = (ImageView) curr.findViewById(R.id.bookmarkBig);
        bookMark2 = (ImageView) next.findViewById(R.id.bookmarkBig);
        bookMark1.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });
        bookMark2.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });

        pageView.setOnTouchListener((v, event) -> {
            switch (state) {
                case 2:
                    return onTouchEventInFastHighlihgerPen(v, event);
                case 1:
                    return onTouchEventInScrap(v, event);
                default:
                    return onPageTouchMode(event);
            }
        });
        pageView.setOnLongClickListener(v -> onLongClickEvent());

        bookmarkScroll = findViewById(R.id.bookmarkScroll);
        bookmarkScroll.setOnClickListener(v -> {
            deleteBookmark();
            v.setVisibility(View.INVISIBLE);
        });

        mContentView = findViewById(R.id.fullscreen_content);
        gestureDetector = new GestureDetector(this, new ThisGestureListender());
        mContentView.setOnTouchListener((v, event) -> {
            switch (state) {
                case 2:
                    return onTouchEventInFastHighlihgerPen(v, event);
                case 1:
                    return onTouchEventInScrap(v, event);
                case 3:
                    return onScrollTouchMode(event);
                // Normal mode also feeds the gesture detector for drag and fling; state 3 skips
                // it.
                default: {
                    gestureDetector.onTouchEvent(event);
                    return onScrollTouchMode(event);
                }
            }
        });
        mContentView.setOnLongClickListener(v -> onLongClickEvent());
        mContentView.setThisOnScrollChangedListener(scrollChangedListener);
        // pref must already be set before findLayout runs.
        mContentView.setBackgroundColor(pref.getBackgroundColor());
        background = findViewById(R.id.background);

        // Both selection handles use the same arrow image.
        selectionStartBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_up_arrow, null);
        selectionEndBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_up_arrow, null);
        memoBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.viewer_memo_icon, null);
        selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
        selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
        memoBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_memo_icon);

        scrap_menu1 = findViewById(R.id.scrap_menu1);
        scrap_menu1_back = findViewById(R.id.scrap_menu1_back);
        scrap_menu1_back.setOnClickListener(v -> openContinueScrapMenu(true));
        scrap_menu1_highlighterPen = scrap_menu1.findViewById(R.id.highlighterPenBtn);
        scrap_menu1_highlighterPen.setOnClickListener(v -> {
            // The underline color is stored as type 1, every other pen color as type 0.
            addScrap(pref.getHighlighterPenColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE? 1: 0, pref.getHighlighterPenColor());
            clearScrapAll();
        });
        scrap_menu1_memo = scrap_menu1.findViewById(R.id.memoBtn);
        scrap_menu1_memo.setOnClickListener(v -> onClickMemoBtn());
        scrap_menu1_search = scrap_menu1.findViewById(R.id.searchBtn);
        scrap_menu1_search.setOnClickListener(v -> onClickSearchBtn());
        scrap_menu1_share = scrap_menu1.findViewById(R.id.shareBtn);
        scrap_menu1_share.setOnClickListener(v -> onClickShareBtn());
        scrap_menu1_tts_listen = scrap_menu1.findViewById(R.id.tts_listenBtn);
        scrap_menu1_tts_listen.setOnClickListener(v -> {
            scrap_menu1.setVisibility(View.GONE);
            onClickTtsListenBtn();
        });

        scrap_menu2 = findViewById(R.id.scrap_menu2);
        scrap_menu2_delete = scrap_menu2.findViewById(R.id.deleteBtn);
        scrap_menu2_delete.setOnClickListener(v -> onClickDeleteBtn());
        scrap_menu2_highlighterPen = scrap_menu2.findViewById(R.id.highlighterPenBtn);
        scrap_menu2_highlighterPen.setOnClickListener(v -> openScrapColorMenu());
        scrap_menu2_memo = scrap_menu2.findViewById(R.id.memoBtn);
        scrap_menu2_memo.setOnClickListener(v -> onClickMemoEditBtn());
        scrap_menu2_share = scrap_menu2.findViewById(R.id.shareBtn);
        scrap_menu2_share.setOnClickListener(v -> onClickShareBtn());
        scrap_menu2_tts_listen = scrap_menu2.findViewById(R.id.tts_listenBtn);
        scrap_menu2_tts_listen.setOnClickListener(v->{
            scrap_menu2.setVisibility(View.GONE);
            onClickTtsListenBtn();
        });

        scrap_menu3 = findViewById(R.id.scrap_menu3);
        scrap_menu3_continue_scrap = scrap_menu3.findViewById(R.id.scrap_menu3_continue_scrap);
        scrap_menu3_continue_scrap.setOnClickListener(v -> onClickContinueScrapBtn());
        scrap_menu3_forward = scrap_menu3.findViewById(R.id.scrap_menu3_forward);
        scrap_menu3_forward.setOnClickListener(v -> {
            openMainScrapMenu(selectionEndRect, true);
        });

        scrap_color = findViewById(R.id.scrap_color);
        scrap_color.findViewById(R.id.color1).setOnClickListener(v -> onClickScrapColorBtn(0));
        scrap_color.findViewById(R.id.color2).setOnClickListener(v -> onClickScrapColorBtn(1));
        scrap_color.findViewById(R.id.color3).setOnClickListener(v -> onClickScrapColorBtn(2));
        scrap_color.findViewById(R.id.color4).setOnClickListener(v -> onClickScrapColorBtn(3));
        scrap_color.findViewById(R.id.color5).setOnClickListener(v -> onClickScrapColorBtn(4));


        magnifierView = findViewById(R.id.magnifier);
        addInfo = findViewById(R.id.addInfo);
        addInfoLoading = findViewById(R.id.addInfoLoading);
        // The info bar height is fixed at 28 dp regardless of the layout file.
        addInfo.getLayoutParams().height = dpToPx(28);
        addInfoAll = findViewById(R.id.addInfoAll);
        addInfoLeft = findViewById(R.id.addInfoLeft);
        addInfoRight = findViewById(R.id.addInfoRight);
    }

    private synchronized void initEpub(Intent intent) throws IOException {
        // With a null intent the book fields keep their previous values. Missing extras come back
        // as null, and loadContentState as -1.
        if(intent != null) {
            book = intent.getParcelableExtra("book");
            serial = intent.getParcelableExtra("serial");
            series = intent.getParcelableExtra("series");
            loadContentState = intent.getIntExtra("loadContentState", -1);
        }

        epubDocument = BookPlayer.getInstance().getEpubDocument();
        // Without a shared document the viewer cannot open; the caller gets the not-enough-memory
        // message.
        if (epubDocument == null) {
            throw new IOException(getString(R.string.not_enough_memory));
        }
        if (isScrollView()) {
            setScrollMode();
            mContentView.setSurfaceRenderer(epubDocument);
        } else {
            setPageMode();
            currIv.setSurfaceRenderer(epubDocument);
            nextIv.setSurfaceRenderer(epubDocument);
        }

        viewerLayout.setBackgroundColor(pref.getBackgroundColor());
        changeScrapMenuColor();
        changeAddInfoLayoutColor();

        // This stays true until a branch below finds loading finished; settingChanged and the back
        // key depend on it.
        isPending = true;
        epubDocument.setEpubChangedListener(this);
        epubDocument.setSurfaceResources(selectionStartBtnBitmap, selectionEndBtnBitmap, memoBtnBitmap);

        // A serial title is the book title plus its episode count and the "화" suffix.
        if (serial != null) {
            title = book.getTitle() + " " + serial.getSerialcount() + "화";
        } else {
            title = epubDocument.getTitle();
        }
        // book is read here even when the intent had none, so it must already be set.
        author = book.getAuthor();

        viewRect = BookPlayer.getInstance().makeViewRect(this, true);
        canvasRect = new Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y);
        if (isScrollView()) {
            // Scroll mode keeps the horizontal margins but uses the full screen height.
            viewRect = new Rect(viewRect.left, 0, viewRect.right, BookPlayer.SCREEN_SIZE.y);
            mContentView.setViewRect(viewRect);
        }
        // This local shadows the pageView field; it is the page-layout value compared with the
        // document's, not the layout.
        int pageView = pref.getEpubPageView();
        // Tablets show two pages only in landscape, so portrait falls back to a single page (0).
        if (BookPlayer.isTablet() && isTwoPageView() && BookPlayer.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE) {
            pageView = 0;
        }

        // The top and bottom 10% of the view trigger auto-scroll while scrapping. Example: a
        // height of 2000 gives 200 and 1800.
        scrapScrollTopRange = viewRect.height() * 0.1f;
        scrapScrollBottomRange = viewRect.height() * 0.9f;

        prevSelectionStart = -1;
        isScheduledFastScrap = false;

        checkAddInfoLayout();
        DisplayMetrics displayMetrics = LoadActivity.makeDisplayMetrics(this);
        // A density change takes precedence and already covers any size change; only otherwise are
        // width, height and page layout compared.
        if (displayMetrics.density != epubDocument.getDensity()) {
            epubDocument.changeDensity(canvasRect, viewRect, displayMetrics.density);
            backgroundLoading();
        } else if (viewRect.width() != epubDocument.getViewRect().width() ||
                viewRect.height() != epubDocument.getViewRect().height() ||
                pageView != epubDocument.getPageView()) {
            epubDocument.changeSize(pageView, canvasRect, viewRect, pref.getCenterMargin(), BookPlayer.SCREEN_SIZE.y);
            backgroundLoading();
        } else {
            // A 180° turn keeps the same size, so the view rect is reapplied without reloading.
            // The flag is cleared so this happens once per turn.
            if (this.rotateScreen180Degree) {
                epubDocument.setViewRect(canvasRect,viewRect);
                isPending = false;
                needsInvalidate();
                changeAddInfoView(true);
                this.rotateScreen180Degree = false;
            } else {
                setMemoBtn();
                if (!epubDocument.isLoadFinished()) {
                    drawFlag = 1;
                    loadingGif.setVisibility(View.VISIBLE);
                } else {
                    isPending = false;
                    needsInvalidate();
                }
            }
        }
    }

    private void initNaviRect(int direction) {
        int canvasWidth = canvasRect.width();
        int canvasHeight = canvasRect.height();

        // Example: a 1080x2400 canvas gives width1 = 800 and width2 = 800, so the TB band spans y
        // 800..1600. width3 = 360, so the LR band spans x 360..720. Rounding leftovers go to the
        // bottom or right band.
        int width1 = canvasHeight / 3;
        int width2 = (canvasHeight - width1) / 2;
        int width3 = canvasWidth / 3;

        naviMenuRectTB = new Rect(0, width2, canvasWidth, width2 + width1);
        naviMenuRectLR = new Rect(width3, 0, width3 + width3, canvasHeight);

        // The navigation guide appears only on the first open of the book.
        if (epubDocument.isFirstOpen()) {
            if (isScrollView()) {
                booknavi_scroll.setVisibility(View.VISIBLE);
            } else {
                // 0, 1 and 2 pick the ltr, rtl and ttb guide; any other value shows none.
                switch (direction) {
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
    }

    private void backgroundLoading() {
        // Until loading finishes, drawing waits with drawFlag 1 and the spinner shown. Otherwise
        // the page is redrawn at once.
        if (!epubDocument.isLoadFinished()) {
            this.drawFlag = 1;
            isPending = true;
            loadingGif.setVisibility(View.VISIBLE);
        } else {
            isPending = false;
            needsInvalidate();
        }
    }

    private synchronized void ttsNextBookPlay() {
        // TTS continues into the next book only when playback was requested at creation.
        if (epubDocument == null || !isTTSPlayWhenOnCreate) return;
        SentenceText sentence;
        if (isScrollView()) {
            // Reading starts from the beginning (index 0, offset 0) of the current content.
            sentence = epubDocument.getSentence(epubDocument.getContentName(), 0, 0L);
        } else {
            sentence = epubDocument.getSentence(epubDocument.getContentName(), 0, 0L, false);
        }
        // If there is no sentence to read, nothing plays and the next-book flag stays set.
        if (sentence != null) {
            ttsPlayer.setTTSNextBook(false);
            ttsPlayer.play(sentence, getIntent());
            BookPlayer.ttsStartTime = System.currentTimeMillis();
        }
    }
}
