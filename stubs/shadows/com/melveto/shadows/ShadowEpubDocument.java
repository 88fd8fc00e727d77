package com.melveto.shadows;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.EpubSetting;
import com.melveto.epubreader.ObjectInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native EPUB renderer (libEpubDocument and the libraries EpubDocument loads):
 * a Robolectric shadow of EpubDocument's native methods, registered in robolectric.properties.
 * <p>
 * A plain renderer: it reads a plain EPUB (PlainEpub: container, OPF, spine, navigation, the text
 * of each content) and lays the text out in fixed cells. A character is half the font size wide,
 * a line is the line height (in em) times the font size high; the font size in pt becomes pixels
 * at the setting's density (4/3 px per pt at density 1). Each paragraph starts a new line, an
 * image takes one. A page holds as many lines as fit the view height; in two-page view a page is
 * half the view width less the centre margin. Object indexes are character offsets; a content's
 * height is its lines times the line height. It reports to EpubDocument through its private
 * call-backs (onFinishedReadingContainer, onStartCalculation, onFinishedLoading,
 * onFinishedCalculation, onChangedPage, onClosedContent, onInvalidate), which it makes later on
 * the main looper, as the native library makes them from its own thread. It paints a page bitmap
 * in the reader's page colour (the preference the Java side paints the buffer with) with one bar
 * of the text colour per text line. Fonts are only noted. The DRM natives refuse: openBpubFile
 * with a certificate, openKpubFile and readCertFile; openBpubFile without one (the formats the
 * code opens without a certificate) opens the file as a plain EPUB.
 */
@Implements(EpubDocument.class)
public class ShadowEpubDocument {
    static final int TYPE_TEXT = 1;
    static final int TYPE_IMAGE = 2;
    static final int TYPE_LINK = 3;
    static final int TYPE_FOOTNOTE = 11;
    /** errorCode after a refused DRM open: no licence for this device */
    static final int ERROR_NO_LICENCE = 1;

    private static final Map<Long, ShadowEpubDocument> DOCUMENTS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong(0x5000);

    @RealObject
    private EpubDocument real;

    private final Handler nativeThread = new Handler(Looper.getMainLooper());
    private EpubSetting setting;
    private PlainEpub book;
    private long handle;
    private int errorCode;
    private String errorMessage;

    // layout of the current settings
    private int charWidth;
    private int lineHeight;
    private int pageWidth;
    private int perLine;
    private int perPage;
    private int[][] lineStarts;
    private int[][] lineEnds;
    private boolean calculated;
    private final Set<Integer> loaded = new HashSet<>();

    // position: content index, page, and the point (y inside the content) of the first line shown
    private int current = -1;
    private int page;
    private int point;
    private int textColor = Color.BLACK;
    private String touchedNote;
    private String openNote;

    static ShadowEpubDocument of(long handle) {
        return DOCUMENTS.get(handle);
    }

    @Resetter
    public static void reset() {
        DOCUMENTS.clear();
    }

    /* ------------------------------ handle and book ------------------------------ */

    @Implementation
    protected long newHandle(EpubSetting setting, AssetManager assetManager) {
        this.setting = setting;
        handle = HANDLES.incrementAndGet();
        DOCUMENTS.put(handle, this);
        return handle;
    }

    @Implementation
    protected void closeHandle(long handle) {
        DOCUMENTS.remove(handle);
        nativeThread.removeCallbacksAndMessages(this);
        book = null;
        current = -1;
    }

    @Implementation
    protected void loadFont(long handle, String name, String path) throws IOException {
        // Fonts do not change this renderer's cells.
    }

    @Implementation
    protected boolean openEpubFile(long handle, String dataPath) throws IOException {
        if (!new File(dataPath).isFile()) {
            return false;
        }
        book = new PlainEpub(dataPath);
        later(() -> call("onFinishedReadingContainer",
                ClassParameter.from(String.class, book.rootFile),
                ClassParameter.from(com.melveto.epub.PublicationMetaData.class, book.metaData),
                ClassParameter.from(com.melveto.epub.Spine.class, book.spine),
                ClassParameter.from(com.melveto.epub.NavMap.class, book.navMap)));
        return true;
    }

    /** Formats 3, 4 and 6 without a certificate are plain EPUB files; with one they are protected. */
    @Implementation
    protected boolean openBpubFile(long handle, String dataPath, String certPath, String deviceKey) throws IOException {
        return certPath == null ? openEpubFile(handle, dataPath) : refuse();
    }

    @Implementation
    protected boolean openKpubFile(long handle, String certPath) {
        return refuse();
    }

    @Implementation
    protected boolean readCertFile(long handle, String fileName) {
        return refuse();
    }

    private boolean refuse() {
        errorCode = ERROR_NO_LICENCE;
        errorMessage = "no licence for this device";
        return false;
    }

    @Implementation
    protected int errorCode(long handle) {
        return errorCode;
    }

    @Implementation
    protected String errorMessage(long handle) {
        return errorMessage;
    }

    @Implementation
    protected void changeTextColor(long handle, int color, boolean cssColor) {
        textColor = color;
        later(() -> call("onInvalidate"));
    }

    /* ------------------------------ loading and moving ------------------------------ */

    @Implementation
    protected boolean loadContent(long handle, String href) {
        int index = indexOf(href);
        if (index == -1) {
            return false;
        }
        layout();
        loaded.add(index);
        return true;
    }

    @Implementation
    protected void loadObject(long handle, String href, long objectId) {
        later(() -> show(indexOf(href), objectId));
    }

    @Implementation
    protected void loadPage(long handle, String href, int page) {
        later(() -> {
            int index = indexOf(href);
            if (index != -1) {
                layout();
                show(index, lineStart(index, Math.min(page, pageCount(index) - 1) * perPage));
            }
        });
    }

    @Implementation
    protected void loadPoint(long handle, String href, int point) {
        later(() -> {
            int index = indexOf(href);
            if (index != -1) {
                layout();
                show(index, lineStart(index, point / lineHeight));
            }
        });
    }

    @Implementation
    protected void loadId(long handle, String href, String htf) {
        later(() -> {
            int index = indexOf(href);
            Integer offset = index == -1 || htf == null ? null : book.chapters.get(index).ids.get(htf);
            show(index, offset == null ? 0 : offset);
        });
    }

    @Implementation
    protected void nextPage(long handle) {
        later(() -> {
            if (current == -1) {
                return;
            }
            int step = isTwoPage() ? 2 : 1;
            int global = globalPage(current, page) + step;
            if (global < totalPages()) {
                showPage(global);
            } else {
                changedPage();
            }
        });
    }

    @Implementation
    protected void prevPage(long handle) {
        later(() -> {
            if (current == -1) {
                return;
            }
            int step = isTwoPage() ? 2 : 1;
            showPage(Math.max(0, globalPage(current, page) - step));
        });
    }

    /** Scroll view: moves by old minus new scroll position, across contents. */
    @Implementation
    protected boolean scroll(long handle, int offset) {
        if (current == -1) {
            return false;
        }
        int y = contentTop(current) + point - offset;
        int index = 0;
        while (index < book.chapters.size() - 1 && y >= contentTop(index + 1)) {
            index++;
        }
        boolean changed = index != current;
        int pageBefore = page;
        current = index;
        // past a content's end the point runs on into the margin after it
        point = Math.max(0, y - contentTop(index));
        page = point / viewHeight();
        // a new content, or a new page (a view's height) of it, is reported as a page change
        if (changed || page != pageBefore) {
            later(() -> {
                load(current);
                changedPage();
            });
        } else {
            later(() -> call("onInvalidate"));
        }
        return true;
    }

    @Implementation
    protected void closeContent(long handle, String href) {
        int index = indexOf(href);
        if (loaded.remove(index)) {
            call("onClosedContent", ClassParameter.from(String.class, href));
        }
    }

    /* ------------------------------ settings ------------------------------ */

    @Implementation
    protected void changeFont(long handle, String familyName, String fontSize, String lineHeight, boolean useCssFontFamily, boolean useCssFontStyle) {
        relayout();
    }

    @Implementation
    protected void changeSize(long handle, int pageView, int pageWidth, int pageHeight, int centerMargin, int scrollMargin) {
        relayout();
    }

    @Implementation
    protected void changeDensity(long handle, int width, int height, float density) {
        relayout();
    }

    @Implementation
    protected void changeTextAlign(long handle, int align) {
        later(() -> call("onInvalidate"));
    }

    /**
     * The setting object is the one EpubDocument changes before it calls these natives; the book
     * is laid out again and shown at the object that was first on the page.
     */
    private void relayout() {
        long anchor = current == -1 ? 0 : objectIndex();
        int index = current;
        calculated = false;
        lineStarts = null;
        loaded.clear();
        later(() -> show(index, anchor));
    }

    /* ------------------------------ queries ------------------------------ */

    @Implementation
    protected String content(long handle) {
        return current == -1 ? null : book.chapters.get(current).href;
    }

    @Implementation
    protected String leftContent(long handle) {
        return content(handle);
    }

    @Implementation
    protected String rightContent(long handle) {
        int[] right = rightPage();
        return right == null ? null : book.chapters.get(right[0]).href;
    }

    @Implementation
    protected int page(long handle) {
        return page;
    }

    @Implementation
    protected int leftPage(long handle) {
        return page;
    }

    @Implementation
    protected int rightPage(long handle) {
        int[] right = rightPage();
        return right == null ? -1 : right[1];
    }

    @Implementation
    protected int pageCount(long handle) {
        return current == -1 ? 0 : pageCount(current);
    }

    @Implementation
    protected int pageCount(long handle, String href) {
        int index = indexOf(href);
        return index == -1 ? 0 : pageCount(index);
    }

    @Implementation
    protected int contentHeight(long handle) {
        return current == -1 ? 0 : contentHeight(current);
    }

    @Implementation
    protected int contentHeight(long handle, String href) {
        int index = indexOf(href);
        return index == -1 ? 0 : contentHeight(index);
    }

    @Implementation
    protected int point(long handle) {
        return isScroll() ? point : current == -1 ? 0 : lineOf(current, objectIndex()) * lineHeight;
    }

    @Implementation
    protected int offset(long handle) {
        return -point(handle);
    }

    @Implementation
    protected int totalPageCount(long handle) {
        return book == null || current == -1 ? -1 : totalPages();
    }

    @Implementation
    protected int totalPage(long handle) {
        return current == -1 ? 0 : globalPage(current, page);
    }

    @Implementation
    protected int totalLeftPage(long handle) {
        return totalPage(handle);
    }

    @Implementation
    protected int totalRightPage(long handle) {
        int[] right = rightPage();
        return right == null ? -1 : globalPage(right[0], right[1]);
    }

    @Implementation
    protected long totalContentHeight(long handle) {
        return book == null ? 0 : contentTop(book.chapters.size());
    }

    @Implementation
    protected int getPage(long handle, String href, long objectId) {
        int index = indexOf(href);
        return index == -1 ? 0 : lineOf(index, objectId) / perPage;
    }

    @Implementation
    protected int getPage(long handle, String href, String htf) {
        int index = indexOf(href);
        Integer offset = index == -1 ? null : book.chapters.get(index).ids.get(htf);
        return offset == null ? 0 : lineOf(index, offset) / perPage;
    }

    @Implementation
    protected int point(long handle, String href, long objectId) {
        int index = indexOf(href);
        return index == -1 ? 0 : lineOf(index, objectId) * lineHeight;
    }

    @Implementation
    protected int point(long handle, String href, String htf) {
        int index = indexOf(href);
        Integer offset = index == -1 ? null : book.chapters.get(index).ids.get(htf);
        return offset == null ? 0 : lineOf(index, offset) * lineHeight;
    }

    /** The first object shown. */
    @Implementation
    protected long getObjectIndex(long handle) {
        return current == -1 ? 0 : objectIndex();
    }

    @Implementation
    protected long getObjectIndex(long handle, String href, int page) {
        int index = indexOf(href);
        return index == -1 ? 0 : lineStart(index, page * perPage);
    }

    @Implementation
    protected long getObjectIndex(long handle, String href, Point point) {
        ObjectInfo info = getObjectInfo(handle, point, true);
        return info == null ? 0 : info.getStart();
    }

    /** The end (exclusive) of the objects shown. */
    @Implementation
    protected long getObjectCount(long handle) {
        if (current == -1) {
            return 0;
        }
        return lineStart(current, point / lineHeight + linesPerView());
    }

    @Implementation
    protected long getObjectCount(long handle, String href, int page) {
        int index = indexOf(href);
        return index == -1 ? 0 : lineStart(index, (page + 1) * perPage);
    }

    @Implementation
    protected ObjectInfo getObjectInfo(long handle, Point point, boolean findNearest) {
        if (current == -1 || point == null) {
            return null;
        }
        int index = current;
        int pageShown = page;
        int x = point.x;
        if (isTwoPage() && x >= pageWidth + setting.centerMargin) {
            int[] right = rightPage();
            if (right == null) {
                return null;
            }
            index = right[0];
            pageShown = right[1];
            x -= pageWidth + setting.centerMargin;
        }
        int line = isScroll() ? (point.y + this.point) / lineHeight : pageShown * perPage + point.y / lineHeight;
        if (!isScroll() && point.y / lineHeight >= perPage || line >= lineStarts[index].length || point.y < 0) {
            return null;
        }
        int offset = lineStarts[index][line] + Math.max(0, x) / charWidth;
        if (offset >= lineEnds[index][line]) {
            if (!findNearest || lineEnds[index][line] == lineStarts[index][line]) {
                return null;
            }
            offset = lineEnds[index][line] - 1;
        }
        PlainEpub.Chapter chapter = book.chapters.get(index);
        PlainEpub.Item item = chapter.itemAt(offset);
        Rect rect = objectRect(index, pageShown, offset);
        if (item == null) {
            return new ObjectInfo(chapter.href, TYPE_TEXT, offset, offset + 1, rect, null, null);
        }
        if (item.type == TYPE_FOOTNOTE) {
            touchedNote = noteText(item.target);
        }
        return new ObjectInfo(chapter.href, item.type, item.start, item.end, rect,
                item.type == TYPE_IMAGE ? null : item.target, item.type == TYPE_IMAGE ? item.target : null);
    }

    @Implementation
    protected ObjectInfo getObjectInfo2(long handle, Point point, boolean findNearest) {
        return getObjectInfo(handle, point, findNearest);
    }

    @Implementation
    protected byte[] getImage(long handle, String fullName) {
        return book == null ? null : book.entry(fullName);
    }

    /* ------------------------------ footnotes ------------------------------ */

    /** The footnote a reference points to: its aside, or else the paragraph its id starts. */
    private String noteText(String target) {
        int hash = target.indexOf('#');
        PlainEpub.Chapter chapter = hash == -1 ? null : book.chapter(target.substring(0, hash));
        if (chapter == null) {
            return null;
        }
        String id = target.substring(hash + 1);
        if (chapter.notes.containsKey(id)) {
            return chapter.notes.get(id);
        }
        Integer offset = chapter.ids.get(id);
        if (offset != null) {
            for (int[] paragraph : chapter.paragraphs) {
                if (offset >= paragraph[0] && offset <= paragraph[1]) {
                    return chapter.text.substring(paragraph[0], paragraph[1]);
                }
            }
        }
        return null;
    }

    @Implementation
    protected void openFootnote(long handle) {
        openNote = touchedNote;
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected void closeFootnote(long handle) {
        openNote = null;
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected boolean isOpendFootnote(long handle) {
        return openNote != null;
    }

    /* ------------------------------ drawing ------------------------------ */

    /**
     * Paints the view rect of the bitmap in the page colour, then one bar of the text colour for
     * each text line shown (half the line high, as long as the line's characters), and the open
     * footnote as a bar of the text colour across the bottom line.
     */
    @Implementation
    protected void draw(long handle, Bitmap bitmap, float offsetX, float offsetY, float width, float height) {
        paint(bitmap, (int) offsetX, (int) offsetY, (int) (offsetX + width), (int) (offsetY + height),
                BookPlayer.getInstance().getPreference().getBackgroundColor());
    }

    /** Paints what is shown into this part of the bitmap (also for the scroll view's surface). */
    void paint(Bitmap bitmap, int left, int top, int right, int bottom, int pageColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(bitmap.getWidth(), right);
        bottom = Math.min(bitmap.getHeight(), bottom);
        fill(bitmap, left, top, right, bottom, pageColor);
        if (current == -1 || lineStarts == null) {
            return;
        }
        drawLines(bitmap, current, page, left, top, right, bottom);
        int[] rightPage = rightPage();
        if (rightPage != null) {
            drawLines(bitmap, rightPage[0], rightPage[1], left + pageWidth + setting.centerMargin, top, right, bottom);
        }
        if (openNote != null) {
            fill(bitmap, left, bottom - lineHeight, right, bottom, textColor);
        }
        drawMarks(bitmap, left, top, right, bottom);
    }

    private void drawLines(Bitmap bitmap, int index, int pageShown, int left, int top, int right, int bottom) {
        int first = isScroll() ? point / lineHeight : pageShown * perPage;
        int shift = isScroll() ? point % lineHeight : 0;
        int count = isScroll() ? linesPerView() + 1 : perPage;
        for (int i = 0; i < count && first + i < lineStarts[index].length; i++) {
            int length = lineEnds[index][first + i] - lineStarts[index][first + i];
            int y = top + i * lineHeight - shift;
            fill(bitmap, left, Math.max(top, y), Math.min(right, left + length * charWidth), Math.min(bottom, y + lineHeight / 2), textColor);
        }
    }

    private static void fill(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        int[] row = new int[right - left];
        java.util.Arrays.fill(row, color);
        for (int y = top; y < bottom; y++) {
            bitmap.setPixels(row, 0, row.length, left, y, row.length, 1);
        }
    }

    /* ------------------------------ the renderer's work ------------------------------ */

    /**
     * Runs on the main looper after the calling native returns, as the library's thread would; a
     * failure there goes to EpubDocument's catchedNativeThrowale, as the library reports it.
     */
    private void later(Runnable work) {
        nativeThread.postAtTime(() -> {
            if (book != null && DOCUMENTS.containsKey(handle)) {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    call("catchedNativeThrowale", ClassParameter.from(Throwable.class, cause));
                }
            }
        }, this, android.os.SystemClock.uptimeMillis());
    }

    private Object call(String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(real, method, args);
    }

    /**
     * Lays the book out if the settings changed, measures every content when EpubDocument asks
     * for it (onStartCalculation true), then shows the page holding the object.
     */
    private void show(int index, long objectIndex) {
        if (index == -1) {
            index = current == -1 ? 0 : current;
        }
        layout();
        if (!calculated) {
            calculated = true;
            if ((Boolean) call("onStartCalculation")) {
                for (int i = 0; i < book.chapters.size(); i++) {
                    loaded.add(i);
                    finishedLoading(i);
                }
                call("onFinishedCalculation", ClassParameter.from(int.class, totalPages()),
                        ClassParameter.from(int.class, contentTop(book.chapters.size())));
            }
        }
        int line = lineOf(index, objectIndex);
        if (isScroll()) {
            current = index;
            point = line * lineHeight;
            page = point / viewHeight();
            load(current);
            changedPage();
        } else {
            showPage(globalPage(index, line / perPage));
        }
    }

    private void showPage(int global) {
        // two-page view shows a spread of the whole book's pages: an even page and the next
        int[] at = localPage(isTwoPage() ? global & ~1 : global);
        current = at[0];
        page = at[1];
        point = page * perPage * lineHeight;
        load(current);
        changedPage();
    }

    private void load(int index) {
        if (loaded.add(index)) {
            finishedLoading(index);
        }
        int[] right = rightPage();
        if (right != null && loaded.add(right[0])) {
            finishedLoading(right[0]);
        }
    }

    private void finishedLoading(int index) {
        call("onFinishedLoading", ClassParameter.from(String.class, book.chapters.get(index).href),
                ClassParameter.from(int.class, pageCount(index)), ClassParameter.from(int.class, contentHeight(index)));
    }

    private void changedPage() {
        String href = book.chapters.get(current).href;
        int shownPoint = isScroll() ? point : page * perPage * lineHeight;
        call("onChangedPage", ClassParameter.from(String.class, href), ClassParameter.from(int.class, page),
                ClassParameter.from(int.class, shownPoint), ClassParameter.from(int.class, 0));
        int[] right = rightPage();
        if (right != null) {
            call("onChangedPage", ClassParameter.from(String.class, book.chapters.get(right[0]).href),
                    ClassParameter.from(int.class, right[1]), ClassParameter.from(int.class, right[1] * perPage * lineHeight),
                    ClassParameter.from(int.class, 1));
        }
        call("onInvalidate");
    }

    /* ------------------------------ layout arithmetic ------------------------------ */

    private boolean isScroll() {
        return setting.pageView == 2;
    }

    private boolean isTwoPage() {
        return setting.pageView == 1;
    }

    private int viewHeight() {
        return Math.max(1, setting.height);
    }

    private int linesPerView() {
        return Math.max(1, viewHeight() / lineHeight);
    }

    private void layout() {
        if (lineStarts != null) {
            return;
        }
        int fontPx = Math.max(2, Math.round(number(setting.fontSize, 13f) * Math.max(0.5f, setting.density) * 4f / 3f));
        charWidth = Math.max(1, fontPx / 2);
        lineHeight = Math.max(1, Math.round(fontPx * number(setting.lineHeight, 1.8f)));
        pageWidth = isTwoPage() ? (setting.width - setting.centerMargin) / 2 : setting.width;
        perLine = Math.max(1, pageWidth / charWidth);
        perPage = linesPerView();
        int count = book.chapters.size();
        lineStarts = new int[count][];
        lineEnds = new int[count][];
        for (int i = 0; i < count; i++) {
            List<int[]> lines = new ArrayList<>();
            for (int[] paragraph : book.chapters.get(i).paragraphs) {
                int start = paragraph[0];
                do {
                    int end = Math.min(paragraph[1], start + perLine);
                    lines.add(new int[]{start, end});
                    start = end;
                } while (start < paragraph[1]);
            }
            lineStarts[i] = new int[lines.size()];
            lineEnds[i] = new int[lines.size()];
            for (int l = 0; l < lines.size(); l++) {
                lineStarts[i][l] = lines.get(l)[0];
                lineEnds[i][l] = lines.get(l)[1];
            }
        }
    }

    private static float number(String value, float otherwise) {
        if (value != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([0-9]+(\\.[0-9]+)?)").matcher(value);
            if (m.find()) {
                return Float.parseFloat(m.group(1));
            }
        }
        return otherwise;
    }

    private int indexOf(String href) {
        return book == null || href == null ? -1 : book.indexOf(href);
    }

    private int pageCount(int index) {
        layout();
        return Math.max(1, (lineStarts[index].length + perPage - 1) / perPage);
    }

    private int contentHeight(int index) {
        layout();
        return lineStarts[index].length * lineHeight;
    }

    /** Scroll view: where a content starts, each content followed by the scroll margin. */
    private int contentTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += contentHeight(i) + setting.scrollMargin;
        }
        return top;
    }

    private int totalPages() {
        int total = 0;
        for (int i = 0; i < book.chapters.size(); i++) {
            total += pageCount(i);
        }
        return total;
    }

    private int globalPage(int index, int pageInContent) {
        int total = pageInContent;
        for (int i = 0; i < index; i++) {
            total += pageCount(i);
        }
        return total;
    }

    /** {content index, page} of a page of the whole book. */
    private int[] localPage(int global) {
        for (int i = 0; i < book.chapters.size(); i++) {
            if (global < pageCount(i)) {
                return new int[]{i, global};
            }
            global -= pageCount(i);
        }
        int last = book.chapters.size() - 1;
        return new int[]{last, pageCount(last) - 1};
    }

    /** Two-page view: {content index, page} of the right page, or null past the book's end. */
    private int[] rightPage() {
        if (!isTwoPage() || current == -1 || lineStarts == null) {
            return null;
        }
        int global = globalPage(current, page) + 1;
        return global < totalPages() ? localPage(global) : null;
    }

    /** The first object shown; point is the first line's y in both views. */
    private long objectIndex() {
        layout();
        return lineStart(current, point / lineHeight);
    }

    private int lineStart(int index, int line) {
        int[] starts = lineStarts[index];
        if (line >= starts.length) {
            return book.chapters.get(index).text.length();
        }
        return starts[Math.max(0, line)];
    }

    private int lineOf(int index, long offset) {
        layout();
        int[] starts = lineStarts[index];
        int line = 0;
        while (line + 1 < starts.length && starts[line + 1] <= offset) {
            line++;
        }
        return line;
    }

    /** The cell of an object: in the page for page views, in the content for scroll view. */
    private Rect objectRect(int index, int pageShown, int offset) {
        int line = lineOf(index, offset);
        int x = (offset - lineStarts[index][line]) * charWidth;
        int y = isScroll() ? line * lineHeight : (line - pageShown * perPage) * lineHeight;
        return new Rect(x, y, x + charWidth, y + lineHeight);
    }

    /* ------------------------------ search, selection and scraps ------------------------------ */

    /** A range the renderer marks: a saved scrap (highlight, underline, memo), the selection or a search hit. */
    private static final class Mark {
        final String href;
        final long start;
        final long end;
        int infoType;
        int backgroundType;
        int color;

        Mark(String href, long start, long end, int infoType, int backgroundType, int color) {
            this.href = href;
            this.start = start;
            this.end = end;
            this.infoType = infoType;
            this.backgroundType = backgroundType;
            this.color = color;
        }
    }

    private final List<Mark> scraps = new ArrayList<>();
    private Mark selection;
    private Mark searchMark;
    private volatile boolean searchStopped;

    /**
     * Finds each match of the query (ignoring case) in the text of the spine's contents in order;
     * each hit goes to the callback with its content, object index and quotation (the context's
     * characters before and after it); a false answer stops the search. Runs after the call
     * returns, as the library's search thread does.
     */
    @Implementation
    protected void search(long handle, String queryString, com.melveto.epubreader.SearchContext ctx,
                          com.melveto.epubreader.SearchResultCallback callback) {
        searchStopped = false;
        later(() -> {
            String query = queryString.toLowerCase(java.util.Locale.ROOT);
            boolean go = !query.isEmpty();
            for (int i = 0; go && i < book.chapters.size(); i++) {
                PlainEpub.Chapter chapter = book.chapters.get(i);
                String text = chapter.text.toString();
                String lower = text.toLowerCase(java.util.Locale.ROOT);
                for (int at = lower.indexOf(query); go && at != -1; at = lower.indexOf(query, at + query.length())) {
                    String quotation = text.substring(Math.max(0, at - ctx.getQutationBeforeCharCount()),
                            Math.min(text.length(), at + query.length() + ctx.getQutationAfterCharCount()));
                    go = !searchStopped && callback.onSearchResult(chapter.href, at, quotation);
                }
            }
            callback.onFinishedSearch();
        });
    }

    @Implementation
    protected void stopSearch(long handle) {
        searchStopped = true;
    }

    @Implementation
    protected void clearSearchData(long handle) {
        searchMark = null;
    }

    /** Shows the page of a search hit and marks the word there. */
    @Implementation
    protected void loadSearch(long handle, String href, long objectId, String queryString) {
        searchMark = new Mark(href, objectId, objectId + (queryString == null ? 0 : queryString.length()), 0, 0, 0x47ee1c24);
        loadObject(handle, href, objectId);
    }

    /** The text between two object indexes of a content. */
    @Implementation
    protected String selectionText(long handle, String href, long startIndex, long endIndex) {
        PlainEpub.Chapter chapter = chapterOf(href);
        if (chapter == null) {
            return "";
        }
        int length = chapter.text.length();
        int start = (int) Math.max(0, Math.min(startIndex, length));
        return chapter.text.substring(start, (int) Math.max(start, Math.min(endIndex, length)));
    }

    /** The same text as XHTML: one p element per paragraph it touches. */
    @Implementation
    protected String selectionTextWithTag(long handle, String href, long startIndex, long endIndex) {
        StringBuilder tagged = new StringBuilder();
        for (String paragraph : selectionText(handle, href, startIndex, endIndex).split("\n")) {
            tagged.append("<p>").append(paragraph.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>");
        }
        return tagged.toString();
    }

    @Implementation
    protected String objectText(long handle, String href, long startId, long endId) {
        return selectionText(handle, href, startId, endId);
    }

    /** Loads a content that is not shown yet (for the scrap list's pages): its onFinishedLoading follows. */
    @Implementation
    protected void readContent(long handle, String href) {
        later(() -> {
            int index = indexOf(href);
            if (index != -1) {
                layout();
                loaded.add(index);
                finishedLoading(index);
            }
        });
    }

    @Implementation
    protected void drawSelection(long handle, String href, long startIndex, long endIndex, int backgroundType, int backgroundColor, boolean callInvalidate) {
        selection = new Mark(href, Math.min(startIndex, endIndex), Math.max(startIndex, endIndex), 0, backgroundType, backgroundColor);
        if (callInvalidate) {
            later(() -> call("onInvalidate"));
        }
    }

    @Implementation
    protected void clearSelection(long handle) {
        selection = null;
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected void addScrap(long handle, String href, long startIndex, long endIndex, int infoType, int backgroundType, int backgroundColor) {
        scraps.add(new Mark(href, startIndex, endIndex, infoType, backgroundType, backgroundColor));
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected void modifyScrap(long handle, String href, long startIndex, long endIndex, int backgroundType, int backgroundColor) {
        for (Mark scrap : scraps) {
            if (scrap.href.equals(href) && scrap.start == startIndex && scrap.end == endIndex) {
                scrap.backgroundType = backgroundType;
                scrap.color = backgroundColor;
            }
        }
        later(() -> call("onInvalidate"));
    }

    /** A highlight that gets a memo becomes a memo (info type 3). */
    @Implementation
    protected void migrationMemo(long handle, String href, long startIndex, long endIndex, int infoType) {
        for (Mark scrap : scraps) {
            if (scrap.href.equals(href) && scrap.start == startIndex && scrap.end == endIndex) {
                scrap.infoType = infoType;
            }
        }
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected void removeScrap(long handle, String href, long startIndex, long endIndex) {
        scraps.removeIf(scrap -> scrap.href.equals(href) && scrap.start == startIndex && scrap.end == endIndex);
        later(() -> call("onInvalidate"));
    }

    @Implementation
    protected Rect getObjectRect(long handle, String location, long objectIndex) {
        int index = indexOf(location);
        return index == -1 ? null : objectRect(index, page, (int) objectIndex);
    }

    @Implementation
    protected Rect getObjectRectInPage(long handle, String location, int page, long objectIndex) {
        int index = indexOf(location);
        return index == -1 ? null : objectRect(index, page, (int) objectIndex);
    }

    /** The end (exclusive) of the objects on the line at this point. */
    @Implementation
    protected long getLineObjectCount(long handle, Point point) {
        int[] at = lineAt(point);
        return at == null ? 0 : lineEnds[at[0]][at[1]];
    }

    @Implementation
    protected boolean hasNextObjectOnView(long handle, Point point) {
        int[] at = lineAt(point);
        if (at == null) {
            return false;
        }
        long offset = lineStarts[at[0]][at[1]] + Math.max(0, point.x) / charWidth;
        boolean lastLineShown = !isScroll() && at[1] % perPage == perPage - 1;
        return offset + 1 < lineEnds[at[0]][at[1]] || !lastLineShown && at[1] + 1 < lineStarts[at[0]].length;
    }

    @Implementation
    protected boolean isLastLineInContent(long handle, Point point) {
        int[] at = lineAt(point);
        return at != null && at[1] == lineStarts[at[0]].length - 1;
    }

    @Implementation
    protected boolean hasNextObjectInContent(long handle, Point point) {
        int[] at = lineAt(point);
        return at != null && (at[1] < lineStarts[at[0]].length - 1
                || lineStarts[at[0]][at[1]] + Math.max(0, point.x) / charWidth + 1 < lineEnds[at[0]][at[1]]);
    }

    @Implementation
    protected boolean isFirstLineInContent(long handle, Point point) {
        int[] at = lineAt(point);
        return at != null && at[1] == 0;
    }

    @Implementation
    protected boolean hasPreviousObjectInContent(long handle, Point point) {
        int[] at = lineAt(point);
        return at != null && (at[1] > 0 || point.x >= charWidth);
    }

    private PlainEpub.Chapter chapterOf(String href) {
        int index = indexOf(href);
        return index == -1 ? null : book.chapters.get(index);
    }

    /** {content index, line} under a point of the view (the left page), or null. */
    private int[] lineAt(Point point) {
        if (current == -1 || point == null || point.y < 0) {
            return null;
        }
        layout();
        int line = isScroll() ? (point.y + this.point) / lineHeight : page * perPage + point.y / lineHeight;
        return line < lineStarts[current].length ? new int[]{current, line} : null;
    }

    /**
     * Paints the marks of the pages shown: a highlight fills the lower half of each marked cell
     * in its colour, an underline (background type 1) a line at the cell's foot; the selection and
     * the search hit likewise. A memo (info type 3) also reports its end cell to onDrawSelectionStop,
     * where EpubDocument puts the memo button.
     */
    private void drawMarks(Bitmap bitmap, int left, int top, int right, int bottom) {
        if (current == -1 || lineStarts == null) {
            return;
        }
        List<Mark> marks = new ArrayList<>(scraps);
        if (searchMark != null) {
            marks.add(searchMark);
        }
        if (selection != null) {
            marks.add(selection);
        }
        int[] rightPage = rightPage();
        for (Mark mark : marks) {
            drawMark(bitmap, mark, current, page, left, top, right, bottom);
            if (rightPage != null) {
                drawMark(bitmap, mark, rightPage[0], rightPage[1], left + pageWidth + setting.centerMargin, top, right, bottom);
            }
        }
    }

    private void drawMark(Bitmap bitmap, Mark mark, int index, int pageShown, int left, int top, int right, int bottom) {
        if (indexOf(mark.href) != index || mark.end <= mark.start) {
            return;
        }
        int first = isScroll() ? point / lineHeight : pageShown * perPage;
        int last = first + (isScroll() ? linesPerView() + 1 : perPage);
        int shift = isScroll() ? point % lineHeight : 0;
        Rect end = null;
        for (int line = first; line < last && line < lineStarts[index].length; line++) {
            long from = Math.max(mark.start, lineStarts[index][line]);
            long to = Math.min(mark.end, lineEnds[index][line]);
            if (from >= to) {
                continue;
            }
            int y = top + (line - first) * lineHeight - shift;
            int x0 = left + (int) (from - lineStarts[index][line]) * charWidth;
            int x1 = left + (int) (to - lineStarts[index][line]) * charWidth;
            int markTop = mark.backgroundType == 1 ? y + lineHeight - Math.max(1, lineHeight / 10) : y + lineHeight / 2;
            fill(bitmap, Math.max(left, x0), Math.max(top, markTop), Math.min(right, x1), Math.min(bottom, y + lineHeight), mark.color | 0xff000000);
            end = new Rect(x1 - charWidth, y, x1, y + lineHeight);
        }
        if (end != null && mark.infoType == 3) {
            call("onDrawSelectionStop", ClassParameter.from(Rect.class, end), ClassParameter.from(String.class, mark.href),
                    ClassParameter.from(long.class, mark.start), ClassParameter.from(long.class, mark.end));
        }
    }

    /* ------------------------------ sentences for read-aloud ------------------------------ */

    /**
     * The sentence of a page to read aloud from an object on: it starts at the first character to
     * read (not a space, line break or image) at or after objIdx and ends after its full stop,
     * question or exclamation mark (and closing quotes or brackets), at its paragraph's end or at
     * the page's end, whichever comes first. endPage is the page; lastLine says nothing is left to
     * read on the page after it. Null when nothing is left to read on the page from objIdx.
     */
    @Implementation
    protected com.melveto.epubreader.SentenceText getContentSentencePage(long handle, String href, int pageIdx, long objIdx, boolean isNext) {
        int index = indexOf(href);
        if (index == -1 || pageIdx < 0 || pageIdx >= pageCount(index)) {
            return null;
        }
        return sentence(index, objIdx, lineStart(index, (pageIdx + 1) * perPage), pageIdx, false);
    }

    /**
     * Scroll view: the same within the objects shown at this offset (minus the point of the first
     * line shown) of the current content, or to its end for another content; a sentence after
     * which nothing is left to read in the view ends at the view's end.
     */
    @Implementation
    protected com.melveto.epubreader.SentenceText getContentSentenceScroll(long handle, String href, int offset, long objIdx) {
        int index = indexOf(href);
        if (index == -1) {
            return null;
        }
        layout();
        int firstLine = Math.max(0, -offset) / lineHeight;
        int limit = index == current ? lineStart(index, firstLine + linesPerView()) : book.chapters.get(index).text.length();
        return sentence(index, objIdx, limit, firstLine / perPage, true);
    }

    private com.melveto.epubreader.SentenceText sentence(int index, long from, int limit, int page, boolean toLimit) {
        String text = book.chapters.get(index).text.toString();
        limit = Math.min(limit, text.length());
        int start = (int) Math.max(0, from);
        while (start < limit && !readable(text.charAt(start))) {
            start++;
        }
        if (start >= limit) {
            return null;
        }
        int end = start;
        while (end < limit && text.charAt(end) != '\n') {
            char c = text.charAt(end++);
            if (c == '.' || c == '?' || c == '!') {
                while (end < limit && "\"')]\u201d\u2019".indexOf(text.charAt(end)) != -1) {
                    end++;
                }
                if (end >= limit || Character.isWhitespace(text.charAt(end))) {
                    break;
                }
            }
        }
        boolean lastLine = true;
        for (int i = end; i < limit && lastLine; i++) {
            lastLine = !readable(text.charAt(i));
        }
        com.melveto.epubreader.SentenceText sentence = new com.melveto.epubreader.SentenceText();
        sentence.setContent(book.chapters.get(index).href);
        sentence.setText(text.substring(start, end));
        sentence.setStart(start);
        sentence.setEnd(lastLine && toLimit ? limit : end);
        sentence.setLastLine(lastLine);
        ReflectionHelpers.setField(sentence, "endPage", page);
        return sentence;
    }

    private static boolean readable(char c) {
        return !Character.isWhitespace(c) && c != PlainEpub.IMAGE_CHAR;
    }
}
