package com.melveto.ui;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ObjectInfo;
import com.melveto.epubreader.SentenceText;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.mylibrary.dto.ShareDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSException;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.SafeAlertDialog;
import java.util.Date;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {

    private Preference pref;
    private DownloadDTO book;
    private SerialSplitDTO serial = null;
    private SeriesDTO series = null;
    private EpubDocument epubDocument;
    private EpubSurfaceView mContentView;
    private EpubView currIv;
    private TTSPlayer ttsPlayer = null;

    private String title;
    private String author;

    private MyLibraryManager mylibraryManager;

    //스크랩 관련
    private Rect canvasRect;
    private Rect viewRect;
    private Drawable selectionStartBtn; // 선택 시작지점 버튼
    private Drawable selectionEndBtn; // 선택 끝지점 버튼
    private Drawable memoBtn; // 메모 버튼
    private Rect selectionStartBtnRect; //선택 시작지점 버튼 영역, 이 값이 null이 아니면 첫번째 선택인 경우
    private Rect selectionStartRect;
    private Rect selectionEndRect;
    private String selectionHref;
    private long selectionStart;
    private long selectionEnd;
    private ReadInfoDTO selectedDTO; // 현재 선택된 스크랩DTO 정보

    private LinearLayout scrap_menu1;
    private LinearLayout scrap_menu1_back;
    private LinearLayout scrap_menu2;
    private LinearLayout scrap_color; //색상 변경 선택화면
    private LinearLayout scrap_menu3_forward;
    private LinearLayout scrap_menu3; //스크랩 계속 선택화면 (다음페이지 메뉴)
    private boolean isOverScrapCharacter;

    private Rect scrapMenuDrawRect; //스크랩 메뉴가 보여질 영역
    private String firstScrapSelectionHref;

    /**
     * -1 means no continued selection. Any other value is the start on the first page of a
     * multi-page scrap.
     */
    private long prevSelectionStart = -1; //다음페이지 스크랩 시작 전 페이지 스크랩 시작지점 기억
    private boolean isPending = false;
    private int drawFlag;
    private SentenceText sentence;

    private void onClickScrapColorBtn(int id) {
        int color = 0;
        // The ids run from 0 to 4. Any other id leaves color at 0. Only id 4 yields scrap type 1;
        // every other id yields type 0.
        switch (id) {
            case 0:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW;
                break;
            case 1:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_RED;
                break;
            case 2:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_GREEN;
                break;
            case 3:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_BLUE;
                break;
            case 4:
                color = ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE;
                break;
        }
        // A non-null selectionStartBtnRect marks a first selection, which adds a new scrap.
        // Otherwise the tapped color replaces the color of the selected scrap.
        if(selectionStartBtnRect == null) { //첫번째 선택이 아닌 경우는 색상변경
            modifyScrap(color);
        } else { //첫번째 선택인 경우는 추가
            int type = 0; //형광펜
            if(id == 4) type = 1; //밑줄
            addScrap(type, color);
        }
        clearScrapAll();
    }

    private void onClickDeleteBtn() {
        if(selectedDTO == null) return;
        // Only info_type 3 asks for confirmation. Cancelling leaves both the scrap and the
        // selection untouched.
        if(selectedDTO.getInfo_type() == 3) {
            new SafeAlertDialog(this)
                    .setTitle(getString(R.string.memo))
                    .setMessage(getString(R.string.do_you_want_delete_memo))
                    .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
                        deleteScrap(selectedDTO);
                        clearScrapAll();
                    })
                    .setNegativeButton(getString(com.melveto.digitallibrary.R.string.cancel), (dialog, which) -> {

                    })
                    .show();
        } else {
            deleteScrap(selectedDTO);
            clearScrapAll();
        }
    }

    private void deleteScrap(ReadInfoDTO readInfoDTO) {
        // A scrap that was never uploaded is removed locally. An uploaded one is flagged as
        // deleted and uploaded again, so the deletion also reaches the server record.
        if(!readInfoDTO.isUploaded()) {
            mylibraryManager.deleteReadInfo(readInfoDTO);
        } else {
            readInfoDTO.setDeleted(true);
            mylibraryManager.updateReadInfoDeleted(readInfoDTO);
            BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
        }
        // The drawn scrap is removed using the current selection fields, not the DTO. Those fields
        // must still describe the selected scrap when this runs.
        epubDocument.removeScrap(selectionHref, selectionStart, selectionEnd);
    }

    /**
     * Moves a selection handle to the touch point. The y value is shifted by offset before the hit
     * test. Type 0 is the start handle and type 1 is the end handle. Only characters in
     * firstScrapSelectionHref are accepted, so a selection never spans two content files.
     */
    private void moveSelectionBtn(View v, int type, int viewX, int viewY, int offset) {
        Point point = new Point(viewX, viewY + offset);
        // Touch coordinates are relative to the view, but the document hit test expects
        // coordinates relative to viewRect. The stored rects are shifted back by viewRect
        // afterwards.
        point.offset(-this.viewRect.left, -this.viewRect.top);
        ObjectInfo info = this.epubDocument.getObjectInfo2(point, true);
        if (!(info == null || info.getType() == 0)) {
            if (info.getContent().equals(this.firstScrapSelectionHref)) {
                String selectionString;
                // The start handle may only move to a point before the current end, so start
                // always stays below end. The 1000-character cap counts from the new start to
                // selectionEnd.
                if (type == 0 && info.getStart() < this.selectionEnd) {
                    if (this.epubDocument.selectionText(info.getContent(), info.getStart(), this.selectionEnd).length() <= 1000) {
                        this.isOverScrapCharacter = false;
                        this.selectionHref = info.getContent();
                        this.selectionStart = info.getStart();
                        this.selectionStartRect = new Rect(info.getRect());
                        this.selectionStartRect.offset(this.viewRect.left, this.viewRect.top);
                        // In scroll view the rect also gets the document scroll offset, so the
                        // handle follows the scrolled content.
                        if (isScrollView()) {
                            this.selectionStartRect.offset(0, this.epubDocument.getOffset());
                        }
                        this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                    } else if (!this.isOverScrapCharacter) {
                        BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                        this.isOverScrapCharacter = true;
                    }
                } else if (type == 1 && this.selectionStart < info.getEnd()) {
                    // When a selection continues from an earlier page (prevSelectionStart != -1),
                    // the cap counts from that original start. This makes the limit cover the
                    // whole multi-page range.
                    if (this.prevSelectionStart == -1) {
                        selectionString = this.epubDocument.selectionText(info.getContent(), this.selectionStart, info.getEnd());
                    } else {
                        selectionString = this.epubDocument.selectionText(info.getContent(), this.prevSelectionStart, info.getEnd());
                    }
                    if (selectionString.length() <= 1000) {
                        this.isOverScrapCharacter = false;
                        this.selectionHref = info.getContent();
                        this.selectionEnd = info.getEnd();
                        this.selectionEndRect = new Rect(info.getRect());
                        this.selectionEndRect.offset(this.viewRect.left, this.viewRect.top);
                        if (isScrollView()) {
                            this.selectionEndRect.offset(0, this.epubDocument.getOffset());
                        }
                        this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                    } else if (!this.isOverScrapCharacter) {
                        BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                        this.isOverScrapCharacter = true;
                    }
                }
            }
        }
        // On a continued page the start lies on an earlier page, so only the end bar and handle
        // are drawn.
        if (this.prevSelectionStart == -1) {
            drawSelectionBar(v, this.selectionStartRect, 0);
            drawSelectionBtn(v, this.selectionStartRect, this.selectionStartBtn, 0);
        }
        drawSelectionBar(v, this.selectionEndRect, 1);
        drawSelectionBtn(v, this.selectionEndRect, this.selectionEndBtn, 1);
    }

    private void endSelectionBtn(View v, Rect rect) {
        // The continue menu appears only outside mContentView and only when the selection ends on
        // the last line of the screen.
        if (v == mContentView || !checkLastLineOnViewForScrap()) { //본문 뷰이거나 화면의 마지막 줄이 아닌경우 기본 메뉴
            openMainScrapMenu(rect, false);
        } else { //화면의 마지막 줄인경우 스크랩 계속 메뉴
            openContinueScrapMenu(true);
        }
    }

    /**
     * Fast-highlighter drag that only extends the end. The same href and 1000-character rules
     * apply, counted from selectionStart.
     */
    private void drawFastHighlighterPenRect(int x, int y, int offset) {
        Point point = new Point(x, y + offset);
        point.offset(-this.viewRect.left, -this.viewRect.top);
        ObjectInfo info = this.epubDocument.getObjectInfo2(point, true);
        if (!(info == null || info.getType() == 0)) {
            if (this.selectionStart < info.getEnd() && info.getContent().equals(this.firstScrapSelectionHref)) {
                if (this.epubDocument.selectionText(info.getContent(), this.selectionStart, info.getEnd()).length() <= 1000) {
                    this.isOverScrapCharacter = false;
                    this.selectionHref = info.getContent();
                    this.selectionEnd = info.getEnd();
                    this.selectionEndRect = new Rect(info.getRect());
                    this.selectionEndRect.offset(this.viewRect.left, this.viewRect.top);
                    if (isScrollView()) {
                        this.selectionEndRect.offset(0, this.epubDocument.getOffset());
                    }
                    this.epubDocument.drawSelection(this.selectionHref, this.selectionStart, this.selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
                } else if (!this.isOverScrapCharacter) {
                    BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
                    this.isOverScrapCharacter = true;
                }
            }
        }
    }

    private void onClickMemoBtn() {
        // A continued selection is restored to its first-page start, and the sentinel is reset to
        // -1. The memo then covers the full range and no stale state is left.
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        String bookNum = this.epubDocument.getBookNum();
        String splitNum = this.epubDocument.getSplitNum();
        String fileType = this.epubDocument.getFileType();
        ReadInfoDTO readInfoDTO = new ReadInfoDTO();
        readInfoDTO.setBook_num(bookNum);
        readInfoDTO.setSplit_num(splitNum);
        readInfoDTO.setFile_type(fileType);
        readInfoDTO.setMark_position(this.selectionStart);
        readInfoDTO.setMark_position_end(this.selectionEnd);
        readInfoDTO.setContent(this.selectionHref);
        readInfoDTO.setMark_string(this.epubDocument.selectionText(this.selectionHref, this.selectionStart, this.selectionEnd));
        readInfoDTO.setMark_time(BookPlayer.dateString(new Date()));
        readInfoDTO.setMark_progress(findBookmarkProgress());
        readInfoDTO.setColor(ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW);
        // The duplicate check runs on the fully built DTO. On a duplicate the memo screen does not
        // open, but the selection is still cleared.
        if (isExistDuplicatedScrap(readInfoDTO)) {
            BookPlayer.showToast(this, getString(R.string.duplicate_scrap), 0);
        } else {
            Intent intent = new Intent(this, MemoActivity.class);
            intent.putExtra("book", this.book);
            intent.putExtra("readInfoDTO", readInfoDTO);
            startActivityForResult(intent, 2);
        }
        clearScrapAll();
    }

    private void onClickMemoEditBtn() {
        Intent intent;
        if (this.selectedDTO != null) {
            intent = new Intent(this, MemoActivity.class);
            intent.putExtra("book", this.book);
            intent.putExtra("readInfoDTO", this.selectedDTO);
            startActivityForResult(intent, 2);
        }
        clearScrapAll();
    }

    private void onClickSearchBtn() {
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        // The query is read before clearSelection, while the selection fields still describe the
        // range.
        String query = this.epubDocument.selectionText(this.selectionHref, this.selectionStart, this.selectionEnd);
        clearSelection();
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        clearScrapAll();
    }

    private void setMemoBtn() {
        if (this.epubDocument != null) {
            this.epubDocument.setMemoBtn(this.memoBtn);
        }
    }

    private void onClickShareBtn() {
        if (this.prevSelectionStart != -1) {
            this.selectionStart = this.prevSelectionStart;
            this.prevSelectionStart = -1;
        }
        // Tagged text becomes plain text. Leading and trailing whitespace is trimmed, and each
        // double newline collapses in one pass. Example: "a\n\nb" becomes "a\nb", and "a\n\n\n\nb"
        // becomes "a\n\nb".
        String quotation = Html.fromHtml(this.epubDocument.selectionTextWithTag(this.selectionHref, this.selectionStart, this.selectionEnd)).toString().trim().replace("\n\n", "\n");
        clearScrapAll();
        openShareDialog(this.epubDocument.getBookNum(), this.book.getSeries_num(), this.title, this.author, quotation);
    }

    private void onClickTtsListenBtn() {
        try {
            // An uninitialized player is created from the saved TTS language, speaker and speed. A
            // player that is already playing makes the tap do nothing. A TTSException stops the
            // viewer through errorStop, and no playback starts.
            if (this.ttsPlayer.isUninitialized()) {
                this.ttsPlayer.create(this, this.pref.getTtsLang(), this.pref.getTtsSpk(), this.pref.getTtsSpeed());
            } else if (this.ttsPlayer.isPlaying()) {
                return;
            }
        } catch (TTSException e) {
            errorStop(e);
            return;
        }
        int page;
        SentenceText sentence;
        // In two-page view the page is the side whose content name matches selectionHref.
        // Otherwise it is the left page.
        if (this.epubDocument.isTwoPageView()) {
            if (this.selectionHref.equals(this.epubDocument.getRightContentName())) {
                page = this.epubDocument.getRightPage();
            } else {
                page = this.epubDocument.getLeftPage();
            }
        } else {
            page = this.epubDocument.getPage();
        }
        if (isScrollView()) {
            Rect objectRect = this.epubDocument.getObjectRect(this.selectionHref, this.selectionStart);
            objectRect.offset(this.viewRect.left, this.viewRect.top + this.epubDocument.getOffset());
            // If the selection start lies above the visible area, the view scrolls by that amount
            // before reading the sentence.
            if (objectRect.top < 0) {
                this.mContentView.onScroll(0, objectRect.top);
            }
            sentence = this.epubDocument.getSentence(this.selectionHref, this.epubDocument.getOffset(), this.selectionStart);
            this.epubDocument.clearSelection();
        } else {
            if (this.prevSelectionStart != -1) {
                this.selectionStart = this.prevSelectionStart;
                this.prevSelectionStart = -1;
            }
            // If the selection starts before the loaded object index, that object is reloaded so
            // the sentence can be read from the selection start.
            if (this.selectionStart < this.epubDocument.getObjectIndex()) {
                this.epubDocument.loadObject(this.selectionHref, this.selectionStart);
                backgroundLoading();
            }
            sentence = this.epubDocument.getSentence(this.selectionHref, page, this.selectionStart, false);
            currIv.clearSelection();
        }
        // Orientation is fixed and saved only when a sentence was found and playback started.
        if (sentence != null) {
            this.ttsPlayer.play(sentence, getIntent());
            BookPlayer.initOrientation(this, false, BookPlayer.getOrientation(this));
            this.pref.setFixedOrientation(BookPlayer.getOrientation(this));
        }
    }

    private void onClickContinueScrapBtn() {
        // Extends the selection onto the next page. It is allowed only if the current selection
        // plus the first sentence of the next page stays within 1000 characters, measured from the
        // original start when already continuing.
        if(epubDocument.isMoreNext()) {
            int nextPage = this.epubDocument.getPage() + 1;
            SentenceText nextPageSentence = this.epubDocument.getSentence(selectionHref, nextPage, selectionEnd, false);
            String selection = "";
            if(prevSelectionStart == -1) {
                selection = epubDocument.selectionText(selectionHref, selectionStart, selectionEnd);
            } else {
                selection = epubDocument.selectionText(selectionHref, prevSelectionStart, selectionEnd);
            }
            if(selection.length() + nextPageSentence.getText().length() <= 1000) {
                // The original start is captured only on the first continuation. Later pages keep
                // the start of the first page.
                if(prevSelectionStart == -1) prevSelectionStart = selectionStart;
                clearSelectionForContinueScrap();
                clearScrapMenu();
                clearScrapColorMenu();
                // If the next content is still loading, isPending defers drawing until loading
                // finishes. Both paths set drawFlag to 3 before the page changes.
                if(epubDocument.isNextLoadingWait()) {
                    isPending = true;
                    drawFlag = 3;
                    loadingNextContent();
                }
                else {
                    drawFlag = 3;
                    this.epubDocument.nextPage();
                }
            } else {
                BookPlayer.showToast(this, getString(R.string.over_scrap_character), 0);
            }
        }
    }

    private void openShareDialog(final String bookNum, final String seriesNum, final String title, final String author, final String quotation) {
        String[] shareMethods = {getString(R.string.share_image), getString(R.string.share_text)};
        String bookUrlPrefix = getString(R.string.share_link_header);
        String bookUrl = "";
        // A series number takes precedence. Book numbers starting with "se" or "sf" get the serial
        // link. Otherwise bookUrl stays empty and the message holds only the prefix.
        if (seriesNum != null && !"".equals(seriesNum)) {
            bookUrl = "https://www.shop.example/book/m/detail.asp?series_num=" + seriesNum;
        } else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
            bookUrl = "https://www.shop.example/novel/m/detail.asp?serial_num=" + bookNum;
        }
        String subject = getString(R.string.share_text_header) + title;
        String message = bookUrlPrefix + bookUrl;
        String extraStream = quotation + "\n\n" + author + " [" + title + "]\n" + message;
        new SafeAlertDialog(this).setTitle(getString(R.string.share_method)).setItems(shareMethods, (dialog, which) -> {
            // Index 0 is image sharing and index 1 is text sharing, matching the order of
            // shareMethods. Only the image path calls clearScrapAll here.
            if (which != 0) {
                if (which == 1) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, extraStream);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.melveto_share)));
                }
            } else  {
                ShareDTO shareDTO = new ShareDTO();
                shareDTO.setBook_num(bookNum);
                shareDTO.setSeries_num(seriesNum);
                shareDTO.setTitle(title);
                shareDTO.setAuthor(author);
                shareDTO.setQuotation(quotation);
                shareDTO.setMessage(message);
                Intent shareImageintent = new Intent(this, ShareImageActivity.class);
                shareImageintent.putExtra("shareDTO", shareDTO);
                startActivity(shareImageintent);
                clearScrapAll();
            }
        }).show();
    }


    private void openMainScrapMenu(Rect btnRect, boolean isContinued) {
        this.scrap_menu3.setVisibility(View.GONE);
        if(isContinued)
            this.scrap_menu1_back.setVisibility(View.VISIBLE);
        else
            this.scrap_menu1_back.setVisibility(View.GONE);

        // scrapMenuDrawRect is read right after checkScrapMenuRect for this menu and anchor, so
        // the call must come first.
        checkScrapMenuRect(this.scrap_menu1, btnRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu1.setLayoutParams(params);
        this.scrap_menu1.setVisibility(View.VISIBLE);
    }

    private void openModifyScrapMenu(Rect btnRect) {
        checkScrapMenuRect(this.scrap_menu2, btnRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu2.setLayoutParams(params);
        this.scrap_menu2.setVisibility(View.VISIBLE);
    }


    private void openScrapColorMenu() {
        this.scrap_menu2.setVisibility(View.GONE);
        // measure(0, 0) passes an unspecified spec, which gives the natural width of the color
        // menu.
        this.scrap_color.measure(0, 0);
        // The color menu reuses the rect of the modify menu. This alias resizes scrapMenuDrawRect
        // in place and keeps its left edge.
        if (this.scrapMenuDrawRect.width() != this.scrap_color.getMeasuredWidth()) {
            Rect rect = this.scrapMenuDrawRect;
            rect.right = rect.left + this.scrap_color.getMeasuredWidth();
        }
        // If the menu would pass the right edge of the canvas, it is shifted left just enough to
        // fit.
        if (this.scrapMenuDrawRect.right > this.canvasRect.right) {
            this.scrapMenuDrawRect.offset(this.canvasRect.right - this.scrapMenuDrawRect.right, 0);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_color.setLayoutParams(params);
        this.scrap_color.setVisibility(View.VISIBLE);
    }

    private void openContinueScrapMenu(boolean isBtnExpend) {
        this.scrap_menu1.setVisibility(View.GONE);
        if (isBtnExpend) {
            this.scrap_menu3_forward.setVisibility(View.VISIBLE);
        } else {
            this.scrap_menu3_forward.setVisibility(View.GONE);
        }
        // The continue menu is anchored at the end of the selection.
        checkScrapMenuRect(this.scrap_menu3, this.selectionEndRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.scrapMenuDrawRect.width(), this.scrapMenuDrawRect.height());
        params.setMargins(this.scrapMenuDrawRect.left, this.scrapMenuDrawRect.top, 0, 0);
        this.scrap_menu3.setLayoutParams(params);
        this.scrap_menu3.setVisibility(View.VISIBLE);
    }

    private SerialSplitDTO findNextSerial() {
        if (book == null || serial == null) return null;
        // The next serial has serialcount + 1 and the same file type. It is null when book or
        // serial is missing.
        return mylibraryManager.findSerialBySerialCount(book.getId(), serial.getSerialcount() + 1, serial.getFile_type());
    }

    private boolean hasNextSerial() {
        return findNextSerial() != null;
    }

    // 다음 회차 정보 찾기
    private SeriesDTO findNextSeries() {
        if (this.series == null) return null;
        DownloadDTO book = mylibraryManager.getBook(this.series.getDownload_id());
        if(book == null) return null;
        try {
            // Only service types 8, 9 and 11 look up a next series; all others return null. The
            // lookup uses series_count + 1.
            switch (book.getService_type()) {
                case 8:
                case 9:
                case 11:
                    return mylibraryManager.findSeries(this.series.getDownload_id(), this.series.getFile_type(), this.series.getSeries_count() + 1, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.errorStop(e);
        }
        return null;
    }

    private boolean hasNextSeries() {
        return findNextSeries() != null;
    }

}
