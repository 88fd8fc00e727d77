package com.melveto.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ObjectInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import java.util.ArrayList;
import java.util.Date;

public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener
{

    private DownloadDTO book;

    private TTSPlayer ttsPlayer = null;

    private EpubDocument epubDocument;
    private EpubSurfaceView mContentView;
    private MyLibraryManager mylibraryManager;

    private LinearLayout scrap_menu1, scrap_menu2, scrap_menu3, scrap_color;

    /**
     * checkLinkObject sets 4 for link types, 7 for types 11 and 12, and 8 for type 10.
     */
    private int point = 2;
    /**
     * 0 when cleared, 1 while selecting or modifying, 2 after a fast highlight.
     */
    private int state = 0;                        // scrap mode state
    private long selectionStart;
    private long selectionEnd;
    /**
     * -1 means no saved start; addScrap consumes it.
     */
    private long prevSelectionStart = -1;
    private String selectionHref;
    private String firstScrapSelectionHref;
    private Rect selectionStartRect;
    private Rect selectionEndRect;
    private Rect selectionStartBtnRect;
    private Rect selectionEndBtnRect;
    private Rect scrapMenuDrawRect;
    private Rect canvasRect;
    private Drawable selectionStartBtn;
    private Drawable selectionEndBtn;
    private ReadInfoDTO selectedDTO;

    private EpubView currIv;
    private Preference pref;

    private Rect viewRect;
    private boolean isScheduledFastScrap;
    private boolean isFastScraping;
    private Bitmap selectionStartBtnBitmap;
    private Bitmap selectionEndBtnBitmap;
    private Bitmap memoBtnBitmap;
    private int longClickX;
    private int longClickY;
    private int linkX;
    private int linkY;
    private String linkHref;
    private int brightY;
    private boolean isChangingBrightness;


    /**
     * A null href is ignored. http, https, tel and mailto go to runOtherIntent. Anything else is
     * followed only when a document is loaded and the href validates.
     */
    private void openLinkHref(String href)
    {
        if (href != null)
        {
            // 외부 링크
            if (href.startsWith("http://")
                    || href.startsWith("https://")
                    || href.startsWith("tel:")
                    || href.startsWith("mailto:"))
            {
                runOtherIntent(href);
            }
            // 내부 링크
            else if (this.epubDocument != null)
            {
                if (epubDocument.validateHref(href))
                {
                    String contentName = EpubDocument.findContentName(href);
                    String objectId = EpubDocument.findLink(href);

                    epubDocument.loadId(contentName, objectId);

                    // 페이지 넘김 및 페이지 정보 읽기
                    this.backgroundLoading();
                }
            }
        }
    }

    /**
     * Opens the modify menu when the long-clicked object is an existing highlight.
     */
    private boolean checkHighlighterOrMemo()
    {
        boolean isHighlighter = false;

        Point point = new Point(longClickX, longClickY);
        // Touch coordinates are screen based; hit testing needs view-relative ones.
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;
        ObjectInfo oi = epubDocument.getObjectInfo2(point, false);
        // Only a non-zero object type is looked up as a saved highlight.
        if (oi != null && oi.getType() != 0)
        {
            selectionHref = oi.getContent();

            ReadInfoDTO vo = new ReadInfoDTO();
            vo.setBook_num(epubDocument.getBookNum());
            vo.setSplit_num(epubDocument.getSplitNum());
            vo.setFile_type(epubDocument.getFileType());
            vo.setMark_position(oi.getStart());
            vo.setMark_position_end(oi.getEnd());
            vo.setContent(selectionHref);

            ReadInfoDTO exists = mylibraryManager.selectHighlighterPen(vo);
            if (exists != null)
            {
                this.brightY = 0;
                this.isChangingBrightness = false;

                // Editing is refused during TTS playback. The brightness gesture has already been
                // reset before returning.
                if (ttsPlayer.isPlaying())
                {
                    BookPlayer.showToast(this, getString(R.string.do_not_have_scrap_while_listening), 0);
                    return false;
                }

                isHighlighter = true;
                state = 1;
                modifyScrap(exists, oi);
            }
        }

        return isHighlighter;
    }

    private boolean checkLinkObject(int x, int y)
    {
        // A non-zero linkX means a link touch is being tracked. If defineMovement returns false
        // for the move, tracking is reset and no link is reported.
        if (linkX != 0)
        {
            if (!defineMovement(linkX, linkY, x, y, 1))
            {
                linkHref = null;
                linkX = 0;
                linkY = 0;
                return false;
            }
        }

        Point point = new Point(x, y);
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;
        ObjectInfo oi = epubDocument.getObjectInfo2(point, false);

        if (oi != null && (oi.getType() == 3
                || oi.getType() == 4
                || oi.getType() == 7
                || oi.getType() == 11
                || oi.getType() == 12))
        {
            // Only the first touch point of a link is kept.
            if (linkX == 0)
            {
                linkX = x;
                linkY = y;
            }

            // Types 11 and 12 set point 7 and record no href.
            if (oi.getType() == 11 || oi.getType() == 12)
            {
                this.point = 7;
            }
            else
            {
                linkHref = oi.getHref();
                this.point = 4;
            }

            return true;
        }

        // Type 10 always overwrites the recorded point and forwards the view-relative point to
        // touchDown.
        if (oi != null && oi.getType() == 10)
        {
            this.point = 8;
            linkX = x;
            linkY = y;

            epubDocument.touchDown(point);

            return true;
        }

        // Any other hit clears link tracking.
        linkX = 0;
        linkY = 0;
        linkHref = null;

        return false;
    }

    /**
     * Clears the current selection.
     */
    private void clearSelection()
    {
        selectedDTO = null;
        selectionStart = 0;
        selectionEnd = 0;
        selectionStartRect = null;
        selectionEndRect = null;
        selectionStartBtnRect = null;
        selectionEndBtnRect = null;

        currIv.clearSelection();
        if (this.epubDocument != null)
        {
            epubDocument.clearSelection();
        }
    }

    /**
     * 연속 스크랩을 위해서 선택 영역을 지운다.
     */
    private void clearSelectionForContinueScrap()
    {
        // Unlike clearSelection, this leaves the document's drawn selection in place so the next
        // part can continue it.
        isScheduledFastScrap = false;

        selectedDTO = null;
        selectionStart = 0;
        selectionEnd = 0;
        selectionStartRect = null;
        selectionEndRect = null;
        selectionStartBtnRect = null;
        selectionEndBtnRect = null;

        currIv.clearSelection();
    }

    /**
     * Hides the scrap menus.
     */
    private void clearScrapMenu()
    {
        scrap_menu1.setVisibility(View.GONE);
        scrap_menu2.setVisibility(View.GONE);
        scrap_menu3.setVisibility(View.GONE);
    }

    /**
     * Hides the scrap color menu.
     */
    private void clearScrapColorMenu()
    {
        scrap_color.setVisibility(View.GONE);
    }

    /**
     * Clears selection and menus but keeps state.
     */
    private void clearScrapLayout()
    {
        clearSelection();
        clearScrapMenu();
        clearScrapColorMenu();
    }

    /**
     * Also resets state to 0.
     */
    private void clearScrapAll()
    {
        state = 0;
        clearScrapLayout();
    }

    private void fastHighlightPen(ObjectInfo oi)
    {
        state = 2;

        ReadInfoDTO vo = new ReadInfoDTO();
        vo.setBook_num(epubDocument.getBookNum());
        vo.setSplit_num(epubDocument.getSplitNum());
        vo.setFile_type(epubDocument.getFileType());
        vo.setMark_position(oi.getStart());
        vo.setMark_position_end(oi.getEnd());
        vo.setContent(selectionHref);

        firstScrapSelectionHref = oi.getContent();
        this.selectionStart = oi.getStart();
        this.selectionEnd = oi.getEnd();
        selectionStartRect = new Rect(oi.getRect());
        // Selection rects are kept in screen coordinates. In scroll view the document offset is
        // added, so with viewRect at (10, 50) an object rect at (100, 200) becomes (110, 250) plus
        // the offset.
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = new Rect(oi.getRect());
        selectionEndRect.offset(viewRect.left, viewRect.top);
        if (isScrollView())
        {
            selectionStartRect.offset(0, epubDocument.getOffset());
            selectionEndRect.offset(0, epubDocument.getOffset());
        }

        // A fast highlight is drawn in red from the object's own range.
        epubDocument.drawSelection(selectionHref, selectionStart, selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
    }

    private void drawSelection(View v, ObjectInfo oi)
    {
        state = 1;
        selectionStart = oi.getStart();
        selectionEnd = oi.getEnd();
        selectionStartRect = new Rect(oi.getRect());
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = new Rect(oi.getRect());
        selectionEndRect.offset(viewRect.left, viewRect.top);
        if (isScrollView())
        {
            selectionStartRect.offset(0, epubDocument.getOffset());
            selectionEndRect.offset(0, epubDocument.getOffset());
        }

        drawSelectionBar(v, selectionStartRect, 0);
        drawSelectionBtn(v, selectionStartRect, selectionStartBtn, 0);
        drawSelectionBar(v, selectionEndRect, 1);
        drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);

        if (v == mContentView)
        {
            mContentView.invalidate();
        }
        else
        {
            currIv.invalidate();
        }

        // The start button rect is passed on after both ends are drawn.
        endSelectionBtn(v, selectionStartBtnRect);
    }

    private void drawContinueSelection(View v)
    {
        epubDocument.clearSelection();

        long offset = epubDocument.getObjectIndex();

        // The sentence end is exclusive and is clamped to the object count, so the end rect is
        // taken from object wordEndOffset - 1. For example, offset 40, sentence end 55 and count
        // 50 give end 50 and an end rect from object 49.
        long wordEndOffset = epubDocument.getSentence(selectionHref, epubDocument.getPage(), offset, false).getEnd();
        if (wordEndOffset > epubDocument.getObjectCount())
        {
            wordEndOffset = epubDocument.getObjectCount();
        }

        Rect startRect = epubDocument.getObjectRectInPage(selectionHref, epubDocument.getPage(), offset);
        Rect endRect = epubDocument.getObjectRectInPage(selectionHref, epubDocument.getPage(), wordEndOffset - 1);
        state = 1;

        selectionStart = offset;
        selectionEnd = wordEndOffset;
        selectionStartRect = startRect;
        selectionStartRect.offset(viewRect.left, viewRect.top);
        selectionEndRect = endRect;
        selectionEndRect.offset(viewRect.left, viewRect.top);

        // only the end bar and button are drawn when continuing a selection
        drawSelectionBar(v, selectionEndRect, 1);
        // Only the end bar and button are drawn here; the start is left as it was.
        drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);
        endSelectionBtn(v, selectionEndBtnRect);
        epubDocument.drawSelection(selectionHref, selectionStart, selectionEnd, 0, ViewerEnvironment.HIGHLIGHT_COLOR_RED, true);
    }

    private void ttsSectenceHighlighter(String content, long start, long end)
    {
        if (this.epubDocument != null)
        {
            // The TTS sentence is shown in orange.
            this.epubDocument.drawSelection(content, start, end, 0, ViewerEnvironment.HIGHLIGHT_COLOR_ORANGE, true);
        }
    }

    private void modifyScrap(ReadInfoDTO exists, ObjectInfo oi)
    {
        this.selectedDTO = exists;
        // The stored mark range becomes the current selection.
        this.selectionStart = (int) exists.getMark_position();
        this.selectionEnd = (int) exists.getMark_position_end();

        Rect rect = new Rect(oi.getRect());
        rect.offset(viewRect.left, viewRect.top);

        if (isScrollView())
        {
            int offsetX = 0;
            int offsetY = 0;
            offsetY += epubDocument.getOffset();
            rect.offset(offsetX, offsetY);
        }

        openModifyScrapMenu(rect);
    }

    /**
     * Swaps so the start rect lies above the end rect, or on the same row to its left. Rects and
     * offsets swap together so each rect stays paired with its offset. Once the first block has
     * swapped them, the second condition is false.
     */
    private void checkScrapBtnPosition()
    {
        if ((this.selectionStartRect.left > this.selectionEndRect.left && this.selectionStartRect.top >= this.selectionEndRect.top)
                || this.selectionStartRect.top > this.selectionEndRect.top)
        {
            Rect tempRect = new Rect(this.selectionStartRect);
            this.selectionStartRect = this.selectionEndRect;
            this.selectionEndRect = tempRect;
            long temp = this.selectionStart;
            this.selectionStart = this.selectionEnd;
            this.selectionEnd = temp;
        }

        if ((this.selectionEndRect.left < this.selectionStartRect.left && this.selectionEndRect.top <= this.selectionStartRect.top)
                || this.selectionEndRect.top < this.selectionStartRect.top)
        {
            Rect tempRect = new Rect(this.selectionStartRect);
            this.selectionStartRect = this.selectionEndRect;
            this.selectionEndRect = tempRect;
            long temp = this.selectionStart;
            this.selectionStart = this.selectionEnd;
            this.selectionEnd = temp;
        }
    }

    /**
     * Draws the selection bar at the start or the end of the selection.
     *
     * @param v             View
     * @param startOrEnd    start(0) or end(1)
     * @param selectionRect Rect
     */
    private void drawSelectionBar(View v, Rect selectionRect, int startOrEnd)
    {
        // The bar is 2dp wide and as tall as the selection rect. The start bar sits just left of
        // the rect, the end bar just right of it.
        Rect selectionBarRect = new Rect(0, 0, dpToPx(2), selectionRect.height());
        if (startOrEnd == 0)
        {
            selectionBarRect.offset(selectionRect.left - dpToPx(2), selectionRect.top);
        }
        else
        {
            selectionBarRect.offset(selectionRect.right, selectionRect.top);
        }
        // The surface view is drawn through the document; any other view gets a Paint on currIv.
        if (v == mContentView)
        {
            epubDocument.setSelectionBarRect(startOrEnd, selectionBarRect, Color.rgb(222, 78, 32));
        }
        else
        {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(222, 78, 32));
            paint.setStyle(Paint.Style.FILL);
            currIv.setSelectionRect(startOrEnd, selectionBarRect, paint);
        }
    }

    private void drawSelectionBtn(View v, Rect selectionRect, Drawable selectionBtn, int startOrEnd)
    {
        Rect selectionBtnRect = null;
        // the button goes above the selection when it would not fit below it
        if (selectionRect.bottom + selectionBtn.getMinimumHeight() > canvasRect.height())
        {
            if (v == mContentView)
            {
                if (startOrEnd == 0)
                {
                    this.selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_down_arrow);
                }
                else
                {
                    this.selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_down_arrow);
                }

                epubDocument.setSurfaceResources(this.selectionStartBtnBitmap, this.selectionEndBtnBitmap, this.memoBtnBitmap);
            }

            selectionBtn = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_down_arrow, null);
            selectionBtnRect = new Rect(0, 0, selectionBtn.getMinimumWidth(), selectionBtn.getMinimumHeight());
            selectionBtnRect.offset(0, selectionRect.top - selectionBtnRect.height());
        }
        else
        {
            if (v == mContentView)
            {
                if (startOrEnd == 0)
                {
                    this.selectionStartBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
                }
                else
                {
                    this.selectionEndBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector_up_arrow);
                }

                epubDocument.setSurfaceResources(this.selectionStartBtnBitmap, this.selectionEndBtnBitmap, this.memoBtnBitmap);
            }

            // Below the text, the passed drawable's size is used. Above it, the down-arrow
            // drawable's size is used.
            selectionBtnRect = new Rect(0, 0, selectionBtn.getMinimumWidth(), selectionBtn.getMinimumHeight());
            selectionBtnRect.offset(0, selectionRect.bottom);
        }

        // The start button is centred on the rect's left edge, the end button on its right edge.
        if (startOrEnd == 0)
        {
            selectionBtnRect.offset(selectionRect.left - selectionBtnRect.width() / 2, 0);
        }
        else
        {
            selectionBtnRect.offset(selectionRect.right - selectionBtnRect.width() / 2, 0);
        }

        if (v == mContentView)
        {
            epubDocument.setSelectionCursorRect(startOrEnd, selectionBtnRect);
        }
        else
        {
            currIv.setSelectionBtn(startOrEnd, selectionBtn, selectionBtnRect);
        }

        setSelectionBtnLayout(selectionRect, selectionBtnRect, startOrEnd);
    }

    private void setSelectionBtnLayout(Rect selectionRect, Rect selectionBtnRect, int startOrEnd)
    {
        // The touch area is widened on both sides and stretched over the selection line toward the
        // text. With increase 20, a button at y 300..360 below a 40px-high selection whose top is
        // 260 gets y 260..380.
        int increase = dpToPx(20);

        Rect temp = new Rect(selectionBtnRect);
        temp.left = temp.left - increase;
        temp.right = temp.right + increase;

        if (temp.top > selectionRect.top)
        {
            temp.top = temp.top - selectionRect.height();
            temp.bottom = temp.bottom + increase;
        }
        else
        {
            temp.top = temp.top - increase;
            temp.bottom = temp.bottom + selectionRect.height();
        }

        if (startOrEnd == 0)
        {
            selectionStartBtnRect = temp;
        }
        else
        {
            selectionEndBtnRect = temp;
        }
    }

    private void checkScrapMenuRect(LinearLayout layout, Rect selectionBtnRect)
    {
        // A measure spec of 0 is UNSPECIFIED, so the measured size is the menu's content size.
        layout.measure(0, 0);
        scrapMenuDrawRect = new Rect(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        int height = scrapMenuDrawRect.height();
        int width = scrapMenuDrawRect.width();
        int offset = dpToPx(10);

        // vertical position
        if (selectionBtnRect.top - height - offset < 0)
        {
            scrapMenuDrawRect.offset(0, selectionBtnRect.bottom);
        }
        else
        {
            scrapMenuDrawRect.offset(0, selectionBtnRect.top - height - offset);
        }

        // keep the menu from covering the start button
        if (selectionStartBtnRect != null && selectionBtnRect == selectionEndBtnRect && Rect.intersects(this.scrapMenuDrawRect, this.selectionStartBtnRect))
        {
            if (selectionStartBtnRect.top - height - offset >= 0)
            {
                scrapMenuDrawRect.offset(0, selectionStartBtnRect.top - height - offset - scrapMenuDrawRect.top);
            }
        }

        // horizontal position
        if (selectionBtnRect.left + width > canvasRect.width())
        {
            scrapMenuDrawRect.offset(canvasRect.width() - width, 0);
        }
        else
        {
            scrapMenuDrawRect.offset(selectionBtnRect.left, 0);
        }
    }

    private void checkOutBoundScrapRect(View v, int startOrEnd)
    {
        // A negative scrollY means the rect starts above the view. A positive one is the overflow
        // below it: view height 1000 and button bottom 1080 give 80. While fast scraping, the end
        // rect is used instead of its button. forceScroll is called even with 0.
        int scrollY = 0;
        if (startOrEnd == 0)
        {
            if (selectionStartRect.top < 0)
            {
                scrollY = selectionStartRect.top;
            }
            else
            {
                if (selectionStartBtnRect.bottom > viewRect.height())
                {
                    scrollY = selectionStartBtnRect.bottom - viewRect.height();
                }
            }
        }
        else
        {
            if (!isFastScraping)
            {
                if (selectionEndRect.top < 0)
                {
                    scrollY = selectionEndRect.top;
                }
                else
                {
                    if (selectionEndBtnRect.bottom > viewRect.height())
                    {
                        scrollY = selectionEndBtnRect.bottom - viewRect.height();
                    }
                }
            }
            else
            {
                if (selectionEndRect.bottom > viewRect.height())
                {
                    scrollY = selectionEndRect.bottom - viewRect.height();
                }
            }
        }

        forceScroll(scrollY);

        if (!isFastScraping)
        {
            drawSelectionBar(v, selectionStartRect, 0);
            drawSelectionBtn(v, selectionStartRect, selectionStartBtn, 0);
            drawSelectionBar(v, selectionEndRect, 1);
            drawSelectionBtn(v, selectionEndRect, selectionEndBtn, 1);
        }
    }

    // Returns true when the selection end is on the last line shown and the content continues.
    private boolean checkLastLineOnViewForScrap()
    {
        // Returns false when another object follows on screen or the content ends on this line. In
        // two-page view, an end on the left half also returns false.
        boolean check = true;

        Point point = new Point(selectionEndRect.right - 1, selectionEndRect.bottom - 1);
        point.offset(-viewRect.left, -viewRect.top);

        EpubDocument epubDocument = this.epubDocument;

        if (epubDocument.isTwoPageView())
        {
            // The end's right edge is left of the canvas middle, so the selection ends on the left
            // page.
            if ((canvasRect.width() / 2) > (selectionEndRect.right - 1))
            {
                return false;
            }
        }

        if (epubDocument.hasNextObjectOnView(point) || epubDocument.isLastLineInContent(point))
        {
            check = false;
        }

        return check;
    }

    private boolean isExistDuplicatedScrap(ReadInfoDTO vo)
    {
        boolean value = false;

        ArrayList<ReadInfoDTO> list = mylibraryManager.selectHighlighterPenList(vo);
        if (list != null && list.size() > 0)
        {
            value = true;
        }

        return value;
    }


    private void addScrap(int type, int color)
    {
        // A start saved in prevSelectionStart replaces the current one once; -1 means none is
        // saved.
        if (prevSelectionStart != -1)
        {
            selectionStart = prevSelectionStart;
            prevSelectionStart = -1;
        }


        String bookNum = epubDocument.getBookNum();
        String splitNum = epubDocument.getSplitNum();
        String fileType = epubDocument.getFileType();

        ReadInfoDTO vo = new ReadInfoDTO();
        vo.setBook_num(bookNum);
        vo.setSplit_num(splitNum);
        vo.setFile_type(fileType);
        vo.setMark_position(selectionStart);
        vo.setMark_position_end(selectionEnd);
        vo.setColor(color);
        vo.setContent(selectionHref);
        vo.setMark_string(epubDocument.selectionText(selectionHref, selectionStart, selectionEnd));
        vo.setMark_time(BookPlayer.dateString(new Date()));
        vo.setMark_progress(findBookmarkProgress());

        // A duplicate is any stored row matched by this query; a null or empty list counts as
        // none. A duplicate only shows a toast and is neither saved nor drawn.
        if (!isExistDuplicatedScrap(vo))
        {
            mylibraryManager.insertHighlighterPen(vo);

            epubDocument.addScrap(selectionHref, selectionStart, selectionEnd, 2, type, color);

            // The upload receives the id read from vo after the insert.
            vo.setUploaded(false);
            BookPlayer.uploadReadInfo(book, vo.getId());
        }
        else
        {
            BookPlayer.showToast(Epub30ViewerActivity.this, getString(R.string.duplicate_scrap), 0);
        }
    }

    private void modifyScrap(int color)
    {
        // Without a selected highlight nothing is changed.
        if (this.selectedDTO != null)
        {
            this.selectedDTO.setMark_time(BookPlayer.dateString(new Date()));
            this.selectedDTO.setColor(color);
            mylibraryManager.updateHighlighterPen(this.selectedDTO);

            // The underline colour maps to type 1, every other colour to 0.
            epubDocument.modifyScrap(selectionHref, selectionStart, selectionEnd,
                    color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE ? 1 : 0, color);

            this.selectedDTO.setUploaded(false);
            mylibraryManager.updateReadInfoUploaded(this.selectedDTO);

            BookPlayer.uploadReadInfo(book, this.selectedDTO.getId());

            // The chosen colour is also stored as the highlighter pen colour preference.
            pref.setHighlighterPenColor(color);
            pref.save();
        }
    }


}
