package com.melveto.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.SearchResultCallback;
import com.melveto.mylibrary.FileFormat;
import com.melveto.pdf.OutLineItem;
import com.melveto.pdfreader.PdfChangedListener;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.pdfreader.PdfTocItem;
import com.melveto.widget.CustomImageView;
import com.radaee.comm.Global;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.util.RDMemStream;
import com.radaee.util.RadaeePluginCallback;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The PDF viewer on the Radaee path. Page turns, zoom, bookmarks, settings, menu results and the
 * last read page work as in PdfViewerActivity; only the pages come from a Radaee Document, opened
 * from the player's decrypted file, instead of the native renderer. The player gets the document,
 * page count, TOC, text flag and two-page mode from here, and its page number follows
 * RadaeePluginCallback's page change.
 */
public class PdfViewerActivityGL extends PdfViewerActivity implements PdfChangedListener {

    /** Search hits are marked in the colour the EPUB search uses. */
    private static final int SEARCH_HIGHLIGHT_COLOR = Color.argb(0x47, 0xee, 0x1c, 0x24);

    private Document document;
    /** The player the document was opened for; another player (another book) needs a new one. */
    private PdfPlayer documentPlayer;
    /** The last rendered page or spread, which drawPage shows. */
    private Bitmap pageBitmap;
    /** SearchActivity's query and results, handed back to it through the menu. */
    private Bundle searchBundle;
    private int highlightPage = -1;
    private ArrayList<float[]> highlightRects;

    /**
     * Every caller of this viewer sends its state as loadContentState. A search returning here
     * brings its results, which the next menu passes back to the search screen.
     */
    @Override
    protected synchronized void initBookDto(Intent intent) {
        super.initBookDto(intent);
        if (intent != null) {
            pdfPlayerState = intent.getIntExtra("loadContentState", -1);
            if (intent.getBundleExtra("search") != null) {
                searchBundle = intent.getBundleExtra("search");
            }
        }
        pageDirection = readPageDirection();
    }

    /**
     * The base draws at once through the native renderer when the view size is unchanged.
     * Clearing the player's view rect sends every load through backgroundLoading instead.
     */
    @Override
    protected synchronized void initPdf() throws IOException {
        PdfPlayer player = BookPlayer.getInstance().getPdfPlayer();
        if (player != null) {
            player.setPdfChangedListener(this);
            player.setViewRect(null);
        }
        super.initPdf();
    }

    @Override
    protected void backgroundLoading() {
        final PdfPlayer player = pdfPlayer;
        if (player == null) {
            return;
        }
        applyViewerMode();
        isPending = true;
        timeMilles = System.currentTimeMillis();
        loadingGif.setVisibility(View.VISIBLE);
        new Thread("backgroundLoading") {
            public void run() {
                try {
                    final Bitmap bitmap;
                    // onDestroy closes the document under the same lock, so it is never closed
                    // mid-render, nor opened again once the viewer is gone.
                    synchronized (PdfViewerActivityGL.this) {
                        if (isDestroyed()) {
                            return;
                        }
                        openDocument(player);
                        bitmap = renderPages(player, player.getPageNum());
                    }
                    runOnUiThread(() -> {
                        pageBitmap = bitmap;
                        loadingGif.setVisibility(View.INVISIBLE);
                        curr.setVisibility(View.INVISIBLE);
                        drawPage(curr, 0);
                        drawBookmark(curr);
                        if (!player.isMoreNext() && enableViewNext) {
                            Toast.makeText(PdfViewerActivityGL.this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG).show();
                        }
                        isPending = false;
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    errorStop(e);
                }
            }
        }.start();
    }

    @Override
    protected synchronized void drawPage(RelativeLayout pageLayout, int nextOrPrev) {
        if (pdfPlayer != null) {
            CustomImageView canvas = pageLayout.findViewById(R.id.bookPage);
            canvas.setImageMatrix(null);
            canvas.setImageBitmap(pageBitmap);
            createAttacher(canvas, pdfPlayer, lastDrawnRectF, nextOrPrev);
        }
    }

    /**
     * Turns within the book here; at the first page the base goes on to the previous volume.
     */
    @Override
    public void prev() {
        if (isPending || pdfPlayer == null)
            return;
        if (pdfPlayer.isMorePrev()) {
            int pageNum = pdfPlayer.getPageNum();
            turnPage(pdfPlayer.isViewingTwoPage() ? (pageNum / 2 - 1) * 2 : pageNum - 1, -1);
        } else {
            super.prev();
        }
    }

    @Override
    public void next() {
        if (isPending || pdfPlayer == null)
            return;
        if (pdfPlayer.isMoreNext()) {
            int pageNum = pdfPlayer.getPageNum();
            turnPage(pdfPlayer.isViewingTwoPage() ? (pageNum / 2 + 1) * 2 : pageNum + 1, 1);
        } else {
            super.next();
        }
    }

    /**
     * As the base's page turn: the detached page layout gets the new page and slides in.
     */
    private void turnPage(int pageNo, int nextOrPrev) {
        timeMilles = System.currentTimeMillis();
        isPending = true;
        goToPage(pdfPlayer, pageNo);
        pageBitmap = renderPages(pdfPlayer, pdfPlayer.getPageNum());
        next.setVisibility(View.INVISIBLE);
        pageView.addView(next);
        drawBookmark(next);
        drawPage(next, nextOrPrev);
    }

    @Override
    protected void goPdfMenuActivity() {
        Intent in = new Intent(PdfViewerActivityGL.this, PdfMenuActivityGL.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("book", book);
        in.putExtra("series", series);
        in.putExtra("serial", serial);
        in.putExtra("search", searchBundle);
        in.putExtra("enableViewPrev", enableViewPrev);
        in.putExtra("enableViewNext", enableViewNext);
        startActivityForResult(in, 2);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDocument();
    }

    /**
     * Scroll mode reads top to bottom; otherwise the comics direction from the settings.
     */
    private int readPageDirection() {
        Preference pref = BookPlayer.getInstance().getPreference();
        if (pref.isScrollViewPdf()) {
            return 2;
        }
        return isRightComics ? pref.getRightComicsPageDirection() : pref.getLeftComicsPageDirection();
    }

    /**
     * Two pages side by side only in landscape and not in scroll mode. Right-to-left puts the
     * first page of a spread on the right.
     */
    private void applyViewerMode() {
        Preference pref = BookPlayer.getInstance().getPreference();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        pdfPlayer.setIsViewingTwoPage(pref.isTwoPageViewPdf() && !pref.isScrollViewPdf() && landscape);
        Global.rtol = pageDirection == 1;
    }

    /**
     * A KPDF file was decrypted into the player's memory stream when it was certified; any other
     * file was read into the player by LoadActivity. The first document of a player starts at the
     * saved page, a later one (the viewer made again) stays on the player's page.
     */
    private synchronized void openDocument(PdfPlayer player) throws IOException {
        if (document != null && documentPlayer == player) {
            return;
        }
        closeDocument();
        Document doc = new Document();
        RDMemStream stream = null;
        if (player.getFileFormat() == FileFormat.KPDF) {
            stream = player.getRdMemStream();
        } else if (player.getReadFile() != null) {
            stream = new RDMemStream(player.getReadFile());
        }
        int result = stream != null ? doc.OpenStream(stream, null) : -1;
        if (result != 0) {
            throw new IOException("책읽기가 실패하였습니다. 책파일 삭제후 다시 다운로드 받아주세요.(오류코드:" + result + ")");
        }
        document = doc;
        documentPlayer = player;

        boolean firstDocument = player.getPageCount() == 0;
        player.setPageCountGL(doc.GetPageCount());
        goToPage(player, firstDocument ? player.getLastReadPage() : player.getPageNum());
        player.setDocument(doc);
        ArrayList<PdfTocItem> toc = new ArrayList<PdfTocItem>();
        addOutlines(toc, doc.GetOutlines(), 0);
        player.setTocList(toc);
        player.setSearchableText(hasText(doc));
    }

    private synchronized void closeDocument() {
        if (document != null) {
            documentPlayer.setDocument(null);
            document.Close();
            document = null;
            documentPlayer = null;
        }
    }

    private static void addOutlines(ArrayList<PdfTocItem> toc, Document.Outline outline, int level) {
        for (; outline != null; outline = outline.GetNext()) {
            toc.add(new PdfTocItem(new OutLineItem(level, outline.GetLabel(), outline.GetDest())));
            addOutlines(toc, outline.GetChild(), level + 1);
        }
    }

    /**
     * Search is offered only when some page has text; a scanned book has none.
     */
    private static boolean hasText(Document doc) {
        for (int i = 0; i < doc.GetPageCount(); i++) {
            Page page = doc.GetPage(i);
            page.ObjsStart();
            boolean text = page.ObjsGetCharCount() > 0;
            page.Close();
            if (text) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player's page number moves only through the Radaee reader's page-change callback. Two
     * pages side by side are named as the menu reads them (PdfMenuActivityGL.drawProgressBar): by
     * their first page, right to left by their second.
     */
    private static void goToPage(PdfPlayer player, int pageNo) {
        int lastPage = player.getPageCount() - 1;
        int page = Math.max(0, Math.min(pageNo, lastPage));
        if (player.isViewingTwoPage()) {
            page = Math.min(page - page % 2 + (Global.rtol ? 1 : 0), lastPage);
        }
        RadaeePluginCallback.getInstance().didChangePage(page);
    }

    /**
     * loadPage moves only the native path's page: the accepted last read page is moved to as the
     * menus' jumps move (movePage), and the base's backgroundLoading then shows it.
     */
    @Override
    protected void moveToLastReadPage(int page) {
        highlightPage = -1;
        goToPage(pdfPlayer, page);
    }

    /**
     * Two pages side by side keep their bookmark where the menu puts it
     * (PdfMenuActivityGL.calcTwoPageBookmarkPageNum): right-to-left comics on the even page, others
     * on the odd page unless it is the last page.
     */
    @Override
    protected int bookmarkPosition() {
        int page = pdfPlayer.getPageNum();
        if (!pdfPlayer.isViewingTwoPage()) {
            return page;
        }
        if (isRightComics) {
            return page - page % 2;
        }
        return page % 2 == 0 && page < pdfPlayer.getPageCount() - 1 ? page + 1 : page;
    }

    /**
     * Renders the page, or in two-page mode the spread (2n, 2n+1) holding it, at the scale the
     * native path uses: large enough to fill the screen in either orientation, so zooming keeps
     * detail. The size fitted into the view becomes the player's default size, which the zoom
     * levels are taken from.
     */
    private Bitmap renderPages(PdfPlayer player, int pageNo) {
        int first = pageNo;
        int second = -1;
        if (player.isViewingTwoPage()) {
            first = pageNo - pageNo % 2;
            if (first + 1 < player.getPageCount()) {
                second = first + 1;
            }
        }
        // The second page is scaled to the first page's height.
        float height = document.GetPageHeight(first);
        float firstWidth = document.GetPageWidth(first);
        float width = firstWidth;
        if (second >= 0) {
            width += document.GetPageWidth(second) * height / document.GetPageHeight(second);
        }

        Rect viewRect = player.getViewRect();
        float fitScale = Math.min(viewRect.width() / width, viewRect.height() / height);
        player.getDefaultPdfSize().set(width * fitScale, height * fitScale);
        float scale = Math.min(Math.max(viewRect.width() / width, viewRect.height() / height),
                Math.max(viewRect.height() / width, viewRect.width() / height));
        int bitmapWidth = Math.round(width * scale);
        int bitmapHeight = Math.round(height * scale);

        if (second < 0) {
            return renderPage(first, bitmapWidth, bitmapHeight);
        }
        int firstBitmapWidth = Math.round(firstWidth * scale);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap firstPage = renderPage(first, firstBitmapWidth, bitmapHeight);
        Bitmap secondPage = renderPage(second, bitmapWidth - firstBitmapWidth, bitmapHeight);
        if (Global.rtol) {
            canvas.drawBitmap(secondPage, 0f, 0f, null);
            canvas.drawBitmap(firstPage, bitmapWidth - firstBitmapWidth, 0f, null);
        } else {
            canvas.drawBitmap(firstPage, 0f, 0f, null);
            canvas.drawBitmap(secondPage, firstBitmapWidth, 0f, null);
        }
        firstPage.recycle();
        secondPage.recycle();
        return bitmap;
    }

    /**
     * A page on white paper, with the chosen search hit marked. Hit rects are in page space
     * (points, y up from the bottom edge).
     */
    private Bitmap renderPage(int pageNo, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Page page = document.GetPage(pageNo);
        page.RenderThumb(bitmap);
        page.Close();

        if (pageNo == highlightPage && highlightRects != null) {
            float pageHeight = document.GetPageHeight(pageNo);
            float scaleX = width / document.GetPageWidth(pageNo);
            float scaleY = height / pageHeight;
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(SEARCH_HIGHLIGHT_COLOR);
            for (float[] rect : highlightRects) {
                canvas.drawRect(rect[0] * scaleX, (pageHeight - rect[3]) * scaleY, rect[2] * scaleX, (pageHeight - rect[1]) * scaleY, paint);
            }
        }
        return bitmap;
    }

    ////////////////////////// PdfChangedListener //////////////////////////

    /**
     * Scroll or two-page mode was switched in the settings: the direction is read again and the
     * page drawn anew.
     */
    @Override
    public void changeViewerMode() {
        if (pdfPlayer == null)
            return;
        pageDirection = readPageDirection();
        initNaviRect(pageDirection);
        backgroundLoading();
    }

    /**
     * The settings picked another direction; a spread changes sides with it.
     */
    @Override
    public void changePageDirection(int direction) {
        if (pdfPlayer == null)
            return;
        pageDirection = BookPlayer.getInstance().getPreference().isScrollViewPdf() ? 2 : direction;
        initNaviRect(pageDirection);
        backgroundLoading();
    }

    /**
     * Runs on SearchActivity's search thread. Each hit goes back with its page, a quotation (6
     * characters before, 100 after, as the EPUB search), the rects of its characters and its order
     * on the page, until the search is stopped or the callback asks to stop.
     */
    @Override
    public void onSearchStart(String searchString, SearchResultCallback callback) {
        PdfPlayer player = pdfPlayer;
        Document doc = document;
        if (player != null && doc != null && searchString != null && searchString.length() > 0) {
            int length = searchString.length();
            boolean searching = true;
            for (int i = 0; searching && i < doc.GetPageCount() && player.getIsSearching(); i++) {
                Page page = doc.GetPage(i);
                page.ObjsStart();
                String text = page.ObjsGetString(0, page.ObjsGetCharCount());
                int order = 0;
                for (int at = 0; searching && at + length <= text.length(); at++) {
                    if (!text.regionMatches(true, at, searchString, 0, length)) {
                        continue;
                    }
                    ArrayList<float[]> rects = new ArrayList<float[]>();
                    for (int c = at; c < at + length; c++) {
                        float[] rect = new float[4];
                        page.ObjsGetCharRect(c, rect);
                        rects.add(rect);
                    }
                    String quotation = text.substring(Math.max(0, at - 6), Math.min(text.length(), at + length + 100));
                    searching = callback.onSearchResult(i, quotation, rects, order++);
                    at += length - 1;
                }
                page.Close();
            }
        }
        callback.onFinishedSearch();
    }

    @Override
    public void movePage(int page) {
        if (pdfPlayer == null)
            return;
        highlightPage = -1;
        goToPage(pdfPlayer, page);
        backgroundLoading();
    }

    @Override
    public void reDrawBookmark() {
        runOnUiThread(() -> {
            if (!isPending)
                drawBookmark(curr);
        });
    }

    /**
     * SearchActivity picked a hit: the page is shown with the hit marked, and the search is kept
     * for the next menu.
     */
    @Override
    public void moveSearchResult(int page, ArrayList<float[]> highlightRects, Bundle searchResultInfo) {
        searchBundle = searchResultInfo;
        if (pdfPlayer == null)
            return;
        this.highlightPage = page;
        this.highlightRects = highlightRects;
        goToPage(pdfPlayer, page);
        backgroundLoading();
    }
}
