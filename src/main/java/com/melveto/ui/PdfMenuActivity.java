/*
 * Shows a navigation menu over the reader. onCreate takes the shared PdfPlayer and Preference from
 * the BookPlayer singleton, applies the saved viewer theme and fills the title, navigation buttons
 * and seek bar from the player and from the book, series and serial intent extras. Some actions
 * close the menu with a result code for the calling screen: 0 for a tap on the centre area, 1 for
 * back, 5 after a bookmark, 11 for viewer settings, and 16 or 17 for the previous or next book.
 * Other actions start another screen and finish this one. Dragging the seek bar previews a page
 * number, and releasing it loads that page and reopens the viewer that matches the file format.
 */
package com.melveto.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.util.CallbackIndicator;

import java.util.Date;

/**
 * Also acts as a CallbackIndicator, so a caller can ask it to redraw the seek bar through
 * setIndicator.
 */
public class PdfMenuActivity extends AppCompatActivity implements CallbackIndicator {

    private PdfPlayer pdfPlayer;
    LinearLayout navi_top;

    private DownloadDTO book;
    private SeriesDTO series;
    private SerialSplitDTO serial;
    private Preference pref;

    private ImageButton rotateBtn;
    private boolean rotate;

    private boolean isRightComics = false;
    private boolean enableViewPrev;
    private boolean enableViewNext;

    private TextView progressRatio;
    private SeekBar progressBar;
    private View tocLayout;
    private TextView tocPage, tocText;
    /**
     * True only while the user drags the seek bar, so onProgressChanged ignores the setProgress
     * calls made by drawProgressBar.
     */
    private boolean isChangedProgress;

    /**
     * Created in onCreate on the UI thread, so work posted through it runs on that thread.
     */
    private Handler postHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = BookPlayer.getInstance().getPreference();

        postHandler = new Handler();

        // The theme must be set before setContentView so the inflated views and the theme
        // attributes read later use it; values outside 2 to 8 keep the activity's default theme.
        switch (pref.getViewerTheme()) {
            case 2:
                setTheme(R.style.AppTheme_Viewer2);
                break;
            case 3:
                setTheme(R.style.AppTheme_Viewer3);
                break;
            case 4:
                setTheme(R.style.AppTheme_Viewer4);
                break;
            case 5:
                setTheme(R.style.AppTheme_Viewer5);
                break;
            case 6:
                setTheme(R.style.AppTheme_Viewer6);
                break;
            case 7:
                setTheme(R.style.AppTheme_Viewer7);
                break;
            case 8:
                setTheme(R.style.AppTheme_Viewer8);
                break;
        }

        setContentView(R.layout.activity_pdf_menu);

        rotate = pref.isEnableRotate();

        pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
        // Without a player there is nothing to show, and the return stops the rest of onCreate
        // from dereferencing pdfPlayer.
        if (pdfPlayer == null) {
            finish();
            return;
        }

        if (getIntent() != null) {
            book = getIntent().getParcelableExtra("book");
            series = getIntent().getParcelableExtra("series");
            serial = getIntent().getParcelableExtra("serial");
            enableViewPrev = getIntent().getBooleanExtra("enableViewPrev", false);
            enableViewNext = getIntent().getBooleanExtra("enableViewNext", false);
        }

        // The series reader type takes precedence over the book's; "R" in either case marks a
        // right-to-left comic, which selects the mirrored seek bar and is passed on to the
        // settings screen.
        if (series != null) {
            isRightComics = "R".equalsIgnoreCase(series.getReader_type());
        } else if (book != null) {
            isRightComics = "R".equalsIgnoreCase(book.getReader_type());
        }

        navi_top = findViewById(R.id.navi_top);
        TextView bookTitle = findViewById(R.id.bookTitle);
        // This branch reads book, so it relies on book being passed whenever serial is; the label
        // is the book title plus the serial count and an episode suffix.
        if (serial != null) {
            bookTitle.setText(book.getTitle() + " " + serial.getSerialcount() + "화");
        } else {
            bookTitle.setText(pdfPlayer.getTitle());
        }

        findViewById(R.id.backBtn).setOnClickListener(v -> {
            setResult(1);
            finish();
            PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
        });

        findViewById(R.id.bookmarkBtn).setOnClickListener(view -> {
            addBookmark();
            setResult(5);
            finish();
            PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
        });

        // Any touch on either centre area closes the menu with result 0; returning false leaves
        // the event unconsumed.
        findViewById(R.id.naviCenter).setOnTouchListener((v, event) -> {
            setResult(0);
            finish();
            PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
            return false;
        });

        findViewById(R.id.naviCenter1).setOnTouchListener((v, event) -> {
            setResult(0);
            finish();
            PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
            return false;
        });

        // The jump-to-start button gets its enabled icon, colour and listener only when the player
        // reports earlier pages; otherwise it keeps its layout defaults.
        Button prevBmBtn = findViewById(R.id.move_start);
        if (pdfPlayer.isMorePrev()) {
            prevBmBtn.setCompoundDrawablesWithIntrinsicBounds(
                    getStyledDrawableId(R.attr.navi_move_start_on), 0, 0, 0);
            prevBmBtn.setTextColor(getStyledColor(android.R.attr.textColor));
            prevBmBtn.setEnabled(true);
            prevBmBtn.setOnClickListener(v -> {
                // Loads page index 0 and always reopens PdfViewerActivity, whatever the file
                // format.
                pdfPlayer.loadPage(0);
                startActivity(new Intent(PdfMenuActivity.this, PdfViewerActivity.class));
                finish();
                PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
            });
        }

        Button prevBookBtn = findViewById(R.id.move_prev_book);
        if (enableViewPrev) {
            prevBookBtn.setCompoundDrawablesWithIntrinsicBounds(
                    getStyledDrawableId(R.attr.navi_move_prev_book_on), 0, 0, 0);
            prevBookBtn.setTextColor(getStyledColor(android.R.attr.textColor));
            prevBookBtn.setEnabled(true);
            // Unlike the other exits, these two finish without the slide-out transition and leave
            // the book switch to the caller through result 16 or 17.
            prevBookBtn.setOnClickListener(v -> {
                setResult(16);
                finish();
            });
        }

        Button nextBookBtn = findViewById(R.id.move_next_book);
        if (enableViewNext) {
            nextBookBtn.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, getStyledDrawableId(R.attr.navi_move_next_book_on), 0);
            nextBookBtn.setTextColor(getStyledColor(android.R.attr.textColor));
            nextBookBtn.setEnabled(true);
            nextBookBtn.setOnClickListener(v -> {
                setResult(17);
                finish();
            });
        }

        // The move row is shown only when a book is present and its service type is not 3, 4 or
        // 11; serial content gets the serial labels on the same buttons.
        if (book != null
                && book.getService_type() != 3
                && book.getService_type() != 11
                && book.getService_type() != 4) {
            if (serial != null) {
                prevBookBtn.setText(getString(R.string.serial_prev));
                nextBookBtn.setText(getString(R.string.serial_next));
            }
            findViewById(R.id.move_menu_layout).setVisibility(View.VISIBLE);
        }

        progressRatio = findViewById(R.id.progressRatio);
        // Right-to-left comics use progressBarRtl and hide the left-to-right bar, so only one seek
        // bar is visible.
        if (isRightComics) {
            progressBar = findViewById(R.id.progressBarRtl);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
            progressBar = findViewById(R.id.progressBar);
        }
        // progressRatio and progressBar must be assigned before this call, because drawProgressBar
        // writes to both.
        drawProgressBar();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is clamped to 1..pageCount and then turned into a zero-based index;
                // with 120 pages, a position of 0 loads index 0 and a position of 120 loads index
                // 119.
                int progress = Math.max(1, Math.min(pdfPlayer.getPageCount(), seekBar.getProgress()));
                pdfPlayer.loadPage(progress - 1);

                Intent intent = null;
                // Formats 8, 9 and 15 reopen the PDF viewer and formats 3 to 7 reopen the EPUB 3
                // viewer.
                switch (pdfPlayer.getFileFormat()) {
                    case 8:
                    case 9:
                    case 15:
                        intent = new Intent(PdfMenuActivity.this, PdfViewerActivity.class);
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        intent = new Intent(PdfMenuActivity.this, Epub30ViewerActivity.class);
                        break;
                }
                startActivity(intent);
                finish();
                PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);

                // Clears the drag flag so later programmatic progress updates are not shown as a
                // preview.
                isChangedProgress = false;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks the start of a drag so the next progress changes are treated as user
                // previews.
                isChangedProgress = true;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isChangedProgress) return;

                int pageCount = pdfPlayer.getPageCount();
                // Uses the same clamping as the release handler; for page 30 of 120 it shows
                // "30/120(N%)", where N is amendBookPercentage truncated to an int.
                progress = Math.max(1, Math.min(pageCount, progress));
                String percentage = progress
                        + "/"
                        + pageCount
                        + "("
                        + (int) BookPlayer.amendBookPercentage(progress, pageCount)
                        + "%)";
                String page = progress + "/" + pdfPlayer.getPageCount();

                progressRatio.setText(percentage);
                // tocPage and tocLayout are assigned later in onCreate, but this only runs after a
                // user drag, by which time both are set.
                tocPage.setText(page);
                tocLayout.setVisibility(View.VISIBLE);
            }
        });

        // The icon reflects the saved auto-rotate preference; rotate() swaps it when the user
        // toggles.
        rotateBtn = findViewById(R.id.rotateBtn);
        if (rotate) {
            rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
        } else {
            rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
        }
        rotateBtn.setOnClickListener(v -> rotate());

        findViewById(R.id.tocBtn).setOnClickListener(view -> tocMenu());

        findViewById(R.id.scrapBtn).setOnClickListener(view -> scrapMenu());

        findViewById(R.id.reviewBtn).setOnClickListener(view -> reviewMenu());

        findViewById(R.id.viewerSettingBtn).setOnClickListener(view -> viewerMenu());

        findViewById(R.id.settingBtn).setOnClickListener(view -> settingMenu());

        tocLayout = findViewById(R.id.tocLayout);

        tocPage = findViewById(R.id.tocPage);
        tocText = findViewById(R.id.tocText);
        // Only the page number is shown in the preview overlay, so the heading text is hidden.
        tocText.setVisibility(View.GONE);
        /* 현재 페이지를 가운데 배치 */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tocPage.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which turns the centring rule on for the page number.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity without setting a result code here; the same
        // slide-out animation used by the other exits follows.
        super.onBackPressed();
        PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * 테마에서 drawable id 를 가져온다.
     *
     * @param id 테마 속성 id
     * @return drawable id
     */
    private int getStyledDrawableId(int id) {
        // Returns -1 when the theme does not define the attribute; recycle releases the TypedArray
        // and must come after the value is read.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[] { id });
        int result = ta.getResourceId(0, -1);
        ta.recycle();

        return result;
    }

    private int getStyledColor(int id) {
        TypedArray ta = getTheme().obtainStyledAttributes(new int[] { id });
        // The fallback -1 as an ARGB int is opaque white.
        int result = ta.getColor(0, -1);
        ta.recycle();

        return result;
    }

    /**
     * 책갈피 저장
     */
    private void addBookmark() {
        // The lookup key is book number, split number, file type and the current page as the mark
        // position, with empty content. A new bookmark is stamped, stored locally and uploaded
        // only if none exists for that key, so repeated taps on one page do not add duplicates.
        if (pdfPlayer == null) return;

        MyLibraryManager mlm = BookPlayer.getInstance().getMyLibraryManager();
        String bookNum = pdfPlayer.getBookNum();
        String splitNum = pdfPlayer.getSplitNum();
        String fileType = pdfPlayer.getFileType();

        ReadInfoDTO selectedBookmark = new ReadInfoDTO();
        selectedBookmark.setBook_num(bookNum);
        selectedBookmark.setSplit_num(splitNum);
        selectedBookmark.setFile_type(fileType);
        selectedBookmark.setMark_position(pdfPlayer.getPageNum());
        selectedBookmark.setContent("");

        ReadInfoDTO bookmark = mlm.selectBookmark(selectedBookmark);
        if (bookmark == null) {
            selectedBookmark.setMark_time(BookPlayer.dateString(new Date()));
            selectedBookmark.setMark_progress(findBookmarkProgress());
            selectedBookmark.setUploaded(false);

            mlm.addBookmark(selectedBookmark);

            // The upload uses the id read back from the DTO after the local add.
            BookPlayer.uploadReadInfo(book, selectedBookmark.getId());
        }
    }

    /**
     * 현재 페이지의 책갈피 진행률 반환
     */
    private String findBookmarkProgress() {
        // getPageNum is zero-based, hence the +1; unlike drawProgressBar, the value is not clamped
        // before the percentage is computed.
        int pageCount = pdfPlayer.getPageCount();
        return String.valueOf(
                BookPlayer.amendBookPercentage(pdfPlayer.getPageNum() + 1, pageCount));
    }

    @Override
    public boolean setIndicator(long maxPos, long pos) {
        pdfPlayer.getPageCount();
        // The redraw is posted to the UI-thread handler, so a caller on another thread can trigger
        // it; the method always returns false.
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                drawProgressBar();
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        return false;
    }

    /**
     * 진행률 그리기
     */
    private void drawProgressBar() {
        if (pdfPlayer == null) return;

        int pageCount = pdfPlayer.getPageCount();
        // Turns the zero-based page into a 1-based position within 1..pageCount; page index 0 of
        // 50 gives 1/50. With 0 pages it still gives position 1, and the bar maximum becomes 0.
        int progress = Math.max(1, Math.min(pageCount, pdfPlayer.getPageNum() + 1));
        String firstResume =
                progress
                        + "/"
                        + pageCount
                        + "("
                        + (int) BookPlayer.amendBookPercentage(progress,pageCount)
                        + "%)";
        progressRatio.setText(firstResume);

        progressBar.setMax(pageCount);
        progressBar.setProgress(progress);
    }

    /**
     * 자동회전 설정/해제
     */
    private void rotate() {
        // The toggle works only while the system auto-rotate setting is on; otherwise a toast is
        // shown and nothing changes.
        if (BookPlayer.getSystemRotate(this)) {
            rotate = !rotate;
            if (rotate) {
                rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable));
            } else {
                rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable));
            }

            // The current orientation is saved as the fixed one before the flag, so turning
            // rotation off locks the screen to the orientation in use. initOrientation then
            // applies the saved values.
            int fixedOrientation = BookPlayer.getOrientation(this);
            pref.setFixedOrientation(fixedOrientation);
            pref.setEnableRotate(rotate);
            pref.save();
            BookPlayer.initOrientation(this, rotate, fixedOrientation);
        } else {
            Toast.makeText(PdfMenuActivity.this,
                            getString(R.string.device_disabled_rotate),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * TOC 메뉴
     */
    protected void tocMenu() {
        // Finishing here keeps the menu off the back stack, so returning from the next screen
        // skips it; the later menu actions do the same.
        startActivity(new Intent(PdfMenuActivity.this, TocActivity.class));
        finish();
    }

    /**
     * 스크랩
     */
    protected void scrapMenu() {
        Intent intent = new Intent(this, ScrapActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("book_num", pdfPlayer.getBookNum());
        intent.putExtra("split_num", pdfPlayer.getSplitNum());
        intent.putExtra("file_type", pdfPlayer.getFileType());
        startActivity(intent);
        finish();
    }

    /**
     * 리뷰
     */
    protected void reviewMenu() {
        Intent intent = new Intent(this, ReviewActivity.class);
        // A non-empty series number wins. Otherwise a book number starting with "se" or "sf" is
        // sent as a serial number, and anything else as a book number.
        if (pdfPlayer.getSeries_num() != null && !"".equals(pdfPlayer.getSeries_num())) {
            /* 시리즈 정보 넘기기 */
            intent.putExtra("series_num", pdfPlayer.getSeries_num());
        } else if (pdfPlayer.getBookNum().startsWith("se")
                || pdfPlayer.getBookNum().startsWith("sf")) {
            /* 연재 정보 넘기기 */
            intent.putExtra("serial_num", pdfPlayer.getBookNum());
        } else {
            /* 일반 정보 넘기기 */
            intent.putExtra("book_num", pdfPlayer.getBookNum());
        }
        startActivity(intent);
        finish();
    }

    /**
     * 보기설정
     */
    protected void viewerMenu() {
        // Viewer settings are not opened here; the caller handles result 11 after the menu closes.
        setResult(11);
        finish();
        PdfMenuActivity.this.overridePendingTransition(0, R.anim.push_right_out);

    }

    /**
     * 환경설정
     */
    protected void settingMenu() {
        Intent intent = new Intent(this, PdfSettingActivity.class);
        // The settings screen receives the right-to-left flag computed in onCreate.
        intent.putExtra("isRightComics", isRightComics);
        startActivity(intent);
        finish();
    }
}
