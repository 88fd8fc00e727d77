/*
 * Wraps a native EPUB layout and rendering engine, reached through the handle in mHandle, and
 * keeps the Java-side reading state around it. openBook picks a path by file format: plain EPUB, a
 * certificate-protected book, or a KPC DRM book whose decrypted bytes are streamed into native
 * memory before opening. The engine's results arrive through the private on-event methods, which
 * rebuild the spine list, record page counts and heights, and track which content sits on each
 * page. Per-content page counts and heights are cached in the library database under a key made of
 * the layout settings, so a complete cache can replace re-measuring. Pages are drawn into one of
 * two alternating bitmaps, and contents no longer near the view are closed by a weighting pass.
 */
package com.melveto.epubreader;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.epub.ManifestItem;
import com.melveto.epub.NavMap;
import com.melveto.epub.NavMapItem;
import com.melveto.epub.PublicationMetaData;
import com.melveto.epub.Spine;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.CalcBookDTO;
import com.melveto.mylibrary.dto.CalcContentDTO;
import com.melveto.mylibrary.dto.CalcTocDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.util.CallbackIndicator;
import com.melveto.widget.SurfaceRenderer;
import com.talsara.XSyncManager;
import com.talsara.drm.xsync.DRMFile;
import com.talsara.drm.xsync.ErrorCode;
import com.talsara.drm.xsync.LicenseData;
import com.talsara.drm.xsync.enXSyncVersions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * JNI Wrapping Class<br>
 * mainly call EpubDocument native methods.<br>
 * <br>
 * all contents of the spine are contained in contentList,<br>
 * if want to find content, read through {@link #getSpine()}<br>
 * if want to find Table of Content, read through {@link #getNavMap()}<br>
 * !refresh contentList only #onFinishedReadingContainer method<br>
 * <br>
 * !if called {@link #loadConent} method call Event onFinishedLoading to fire Event {@link #pageCountChanged}<br>
 * <br>
 * notice {@link #mHandle} to first argument of native functions<br>
 */
public class EpubDocument implements SurfaceRenderer {

    static {
        // Every library is loaded once, when the class is first initialised; the native methods
        // declared below cannot run until the last load succeeds, and any missing library fails
        // class initialisation with UnsatisfiedLinkError.
        System.loadLibrary("c++_shared");

        System.loadLibrary("avutil-52");

        System.loadLibrary("swresample-0");

        System.loadLibrary("avcodec-55");

        System.loadLibrary("avformat-55");

        System.loadLibrary("swscale-2");

        System.loadLibrary("avfilter-4");

        System.loadLibrary("FrameWork2");

        System.loadLibrary("ffmpeg_wrap");

        System.loadLibrary("Drm2");

        System.loadLibrary("skia_hskim");

        System.loadLibrary("Sooyoung-30");

        System.loadLibrary("EpubDocument");
    }

    /**
     * Receives setIndicator(0, total) from pageCountChanged after each measured content and after
     * the whole-book calculation; null means nobody is told.
     */
    private CallbackIndicator calcCallBack;

    /**
     * Paged views use this and mBufferedBitmap1 as a double buffer sized to canvasRect; both stay
     * null in scroll view, which makes draw return early.
     */
    private Bitmap mBufferedBitmap0;
    private Bitmap mBufferedBitmap1;
    /**
     * Points at whichever of the two buffers draw used last; setViewRect resets it to null so the
     * next draw starts on mBufferedBitmap0.
     */
    private Bitmap mDrawBuffer0;
    /**
     * Size of the off-screen buffers; only a change here recycles and recreates them.
     */
    private Rect canvasRect;
    /**
     * Area the engine draws into; its width and height are copied into mSetting, which feeds the
     * native resize calls and the page-cache key.
     */
    private Rect viewRect;
    /**
     * May be null; the event methods check for null before calling it, except changeBookmark.
     */
    private EpubChangedListener listener;
    // Double buffer lock
    private Object mBufferLock;
    /**
     * Native engine handle from newHandle, passed as the first argument to every native call;
     * close sets it to 0, and most public methods then return a default instead of calling native
     * code.
     */
    private long mHandle;
    /**
     * Library database access, used for stored highlights and for the calc_book, calc_content and
     * calc_toc cache rows.
     */
    private MyLibraryManager mylibraryManager;

    /**
     * calc_content rows of calcBook, where row i describes contentList item i; set to null
     * whenever the cached layout is discarded.
     */
    private ArrayList<CalcContentDTO> pageCache;

    /**
     * Shared with the engine through newHandle; the change methods write new values here before
     * calling native code so that the page-cache key built in settingCalcBook matches the new
     * layout.
     */
    private EpubSetting mSetting;
    private Throwable navtiveThrowable;

    /**
     * scroll point inside loadHref reported by onChangedPage
     */
    private int point;

    /**
     * true when {@link #point} is waiting to be applied to scrollY
     */
    private boolean isPointChanged;
    /**
     * book file path
     */
    private String dataPath;
    /**
     * certificate file path
     */
    private String certPath;
    /**
     * Set only by onFinishedReadingContainer; a non-null value is what isOpend checks, and its
     * directory part is the prefix stripped by findHrefToContentName.
     */
    private String rootFile = null;
    /**
     * metadata
     */
    private PublicationMetaData metaData;
    /**
     * toc.ncx
     */
    private NavMap navMap;
    /**
     * content.opf
     */
    private Spine spine;
    /**
     * Spine contents in reading order, each with its measured page count, height and loaded flag;
     * index positions here are the atindex values stored in the cache.
     */
    private ArrayList<SpineItem> contentList;
    /**
     * Filled from the nav map by parsingNavTocItem; settingPageCache adds cached page and height
     * offsets to each entry.
     */
    private ArrayList<EpubTocItem> tocList;

    /**
     * When true and no loadHref is given, onFinishedReadingContainer opens the first content
     * directly without starting the page calculation.
     */
    private boolean isFirstOpen;

    /**
     * Emptied at the start of each draw and filled by onDrawSelectionStop while the engine draws,
     * so it holds only the memo bars of the current frame.
     */
    private ArrayList<DrawMemo> drawMemoList;

    /**
     * Together with split_num and file_type this keys every database query for highlights, scraps
     * and the page cache.
     */
    private String book_num;

    /**
     * Highlights and memos read from the database; it is reloaded after addScrap and removeScrap
     * so drawMemoBtn matches the saved state.
     */
    private ArrayList<ReadInfoDTO> highlighterPenList;
    private Drawable memoBtn;

    /**
     * DRM Error Code
     */
    private long errorCode;
    /**
     * DRM Error message
     */
    private String errorMessage;

    /**
     * cached page calculation (calc_book table)
     */
    private CalcBookDTO calcBook;

    private String isbn;
    private int price;
    private String title;

    /**
     * In scroll view this is the pixel position within the whole book: heights plus scroll margins
     * of the earlier contents, plus the point inside the current one, as computed in
     * calcScrollPoint.
     */
    private volatile int scrollY;
    private String file_type;
    private String split_num;
    private String series_num;

    /**
     * Object index handed to loadObject once the container has been read, so the book opens at
     * that position.
     */
    private long loadIndex;
    // content requested to load; cleared once its scroll point has been applied
    private String loadHref;

    /**
     * Result of the last touchDown; touchUp and touchCancelled reset it to false.
     */
    private boolean isMediaTouched;
    private ScrapInfoCallback scrapInfoCallback;

    private Object mScrollLock;

    // content shown on the left (or only) page
    private String leftContent;
    // content shown on the right page in two-page view
    private String rightContent;
    /**
     * content last queried by href; kept open by closeUnusedContent
     */
    private String temporaryLoadContent;

    /**
     * Contents the engine holds open, most recently used first; each weight is recomputed by
     * closeUnusedContent to decide which to close.
     */
    private LinkedList<LoadedContent> loadedContentsList;

    /**
     * False while a page move or load is in flight; onChangedPage sets it back to true.
     */
    private boolean loadFinished;

    public EpubDocument(EpubSetting setting, AssetManager assetManager) {
        super();
        this.mSetting = setting;
        contentList = new ArrayList<SpineItem>();
        tocList = new ArrayList<EpubTocItem>();
        // The engine receives the setting object and the asset manager here; every later native
        // call goes through this handle.
        mHandle = newHandle(setting, assetManager);
        scrollY = 0;
        drawMemoList = new ArrayList<>();
        // Taken from the player singleton, so it must be set up before any document is built.
        mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();

        loadFinished = false;
        loadedContentsList = new LinkedList<LoadedContent>();

        mBufferLock = new Object();
        mScrollLock = new Object();
    }

    /**
     * Frees both buffers and the engine once; after this mHandle is 0, so the guarded methods
     * become no-ops and close can be called again safely.
     */
    public void close() {
        if (mBufferedBitmap0 != null) {
            mBufferedBitmap0.recycle();
            mBufferedBitmap0 = null;
        }
        if (mBufferedBitmap1 != null) {
            mBufferedBitmap1.recycle();
            mBufferedBitmap1 = null;
        }
        if (mHandle != 0) {
            closeHandle(mHandle);
            mHandle = 0;
        }
    }

    public String getFontFamily() {
        return mSetting.familyName;
    }

    public String getFontSize() {
        return mSetting.fontSize;
    }

    public String getLineHeight() {
        return mSetting.lineHeight;
    }

    public boolean useCssFontFamily() {
        return mSetting.useCssFontFamily;
    }

    public boolean useCssFontStyle() {
        return mSetting.useCssFontStyle;
    }

    public int getPageView() {
        return mSetting.pageView;
    }

    public boolean isOnePageView() {
        return mSetting.isOnePageView();
    }

    public boolean isTwoPageView() {
        return mSetting.isTwoPageView();
    }

    public boolean isScrollView() {
        return mSetting.isScrollView();
    }

    /**
     * Synchronized with changeSize and changeDensity, which call it while resizing. On the first
     * call this.canvasRect is null and Rect.equals returns false, so the rect is stored; buffers
     * are recreated only when missing.
     */
    public synchronized void setViewRect(Rect canvasRect, Rect viewRect) {
        if (!canvasRect.equals(this.canvasRect)) {
            this.canvasRect = canvasRect;

            if (mBufferedBitmap0 != null) {
                mBufferedBitmap0.recycle();
                mBufferedBitmap0 = null;
            }
            if (mBufferedBitmap1 != null) {
                mBufferedBitmap1.recycle();
                mBufferedBitmap1 = null;
            }
        }

        // Scroll view keeps no buffers; with both null, draw's swap picks null and returns before
        // drawing.
        if (isScrollView()) {
            if (mBufferedBitmap0 != null) {
                mBufferedBitmap0.recycle();
                mBufferedBitmap0 = null;
            }
            if (mBufferedBitmap1 != null) {
                mBufferedBitmap1.recycle();
                mBufferedBitmap1 = null;
            }
        } else if (mBufferedBitmap0 == null) {
            // Both buffers share the canvas size, e.g. a 1080x1920 canvas gives two 1080x1920
            // ARGB_8888 bitmaps of about 8 MB each.
            mBufferedBitmap0 = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
            mBufferedBitmap1 = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
        }
        // With mDrawBuffer0 null, draw's swap compares null with mBufferedBitmap0, finds them
        // different and starts on mBufferedBitmap0.
        mDrawBuffer0 = null;

        if (!viewRect.equals(this.viewRect)) {
            this.viewRect = viewRect;
            // These values are what changeSize and changeDensity pass to the engine and what
            // settingCalcBook puts into the cache key.
            mSetting.width = viewRect.width();
            mSetting.height = viewRect.height();
        }
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public float getDensity() {
        return mSetting.density;
    }

    public void setBookNumInfo(String book_num, String split_num, String file_type, String series_num) {
        this.book_num = book_num;
        this.split_num = split_num;
        this.file_type = file_type;
        this.series_num = series_num;
    }

    public String getBookNum() {
        return book_num;
    }

    public String getSplitNum() {
        return split_num;
    }

    public String getFileType() {
        return file_type;
    }

    public String getSeries_num() {
        return series_num;
    }

    /**
     * A title set through setTitle overrides the one from the book metadata; with neither set,
     * null is returned.
     */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        if (metaData == null) {
            return null;
        }
        return metaData.getTitle();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        if (metaData == null) {
            return null;
        }
        return metaData.getCreator();
    }

    public String getPublisher() {
        if (metaData == null) {
            return null;
        }
        return metaData.getPublisher();
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Pushes the current total height and scroll position straight away, so a listener attached
     * after loading starts in step with the document.
     */
    public synchronized void setEpubChangedListener(EpubChangedListener listener) {
        this.listener = listener;

        if (listener != null) {
            listener.changeTotalHeight(getTotalContentHeight());
            listener.setScrollPoint(scrollY);
        }
    }

    public String getDataPath() {
        return dataPath;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Without an engine handle the font is silently skipped; the native call can throw IOException
     * for a bad font path.
     */
    public void loadFont(String familyName, String fontPath) throws IOException {
        if (mHandle == 0) {
            return;
        }
        loadFont(mHandle, familyName, fontPath);
    }

    /**
     * Finds the certificate file next to dataPath: first the B2C certificate (.hsc),
     * then the B2B certificate (.hul). certPath is null if neither exists.
     */
    private void findCertFile() {
        // Strips the book extension to build the certificate path: ".epb" has 4 characters, any
        // other name is assumed to end in a 5-character extension. For example "/books/a.epb"
        // gives "/books/a", which is tried as "/books/a.hsc" and then "/books/a.hul".
        int R_size = 0;

        if (dataPath.endsWith(".epb"))
            R_size = 4;
        else
            R_size = 5;

        String cert = dataPath.substring(0, dataPath.length() - R_size);
        certPath = cert + ".hsc";
        if (new File(certPath).exists()) {
            return;
        }
        certPath = cert + ".hul";
        if (new File(certPath).exists()) {
            return;
        }
        certPath = null;
    }

    /**
     * Formats 3, 4 and 6 count as complete without a certificate, 5 and 7 only when findCertFile
     * found one, and any other format is never complete.
     */
    private boolean isFullset() {
        switch (FileFormat.getFileFormatByFileName(dataPath)) {
            case 3:
            case 4:
            case 6:
                return true;
            case 5:
            case 7:
                return certPath != null;
            default:
                return false;
        }
    }

    private boolean isOpend() {
        return rootFile != null;
    }

    /**
     * Returns true at once when a book is already open, even for a different path. Formats not
     * listed return false; XHTML files go through openXHtmlFile instead.
     */
    public boolean openBook(AppCompatActivity ctx, String dataPath, String deviceKey, String loadHref, long loadIndex, boolean isFirstOpen) throws IOException, DrmException {
        if (isOpend()) {
            return true;
        }

        switch (FileFormat.getFileFormatByFileName(dataPath)) {
            case 14:
                return openEpubFile(dataPath, loadHref, loadIndex);
            case 3:
            case 4:
            case 5:
            case 6:
                return openBpubFile(dataPath, deviceKey, loadHref, loadIndex, isFirstOpen);
            case 7:
                return openKpubFile(ctx, dataPath, deviceKey, loadHref, loadIndex, isFirstOpen);
        }

        return false;
    }

    /**
     * Plain EPUB opening needs no certificate and loads no stored highlights; on success it
     * records where reading should resume once the container has been read.
     */
    private boolean openEpubFile(String dataPath, String loadHref, long loadIndex) throws IOException {
        if (mHandle == 0) {
            return false;
        }
        this.dataPath = dataPath;

        if (openEpubFile(mHandle, dataPath)) {
            this.loadHref = loadHref;
            this.leftContent = null;
            this.rightContent = null;
            this.loadIndex = loadIndex;
            return true;
        }

        return false;
    }

    /**
     * Needs a non-null certPath; it is reached only from readKpcDrm25, after isFullset has
     * confirmed a certificate exists for format 7.
     */
    private boolean isB2C() {
        return certPath.endsWith(".hsc");
    }

    private boolean isB2B() {
        return certPath.endsWith(".hul");
    }

    /**
     * Opens a DRM book file with its certificate.
     *
     * @param dataPath
     * @param deviceKey
     * @return true if the file was opened
     * @throws IOException
     */
    private boolean openBpubFile(String dataPath, String deviceKey, String loadHref, long loadIndex, boolean isFirstOpen) throws IOException, DrmException {
        // Dashes are stripped from the device key, e.g. "AB-CD-EF" becomes "ABCDEF". Stored
        // highlights are replayed into the engine only after a successful open.
        if (mHandle == 0) {
            return false;
        }
        this.dataPath = dataPath;
        findCertFile();
        if (isFullset() == false) {
            return false;
        }

        if (openBpubFile(mHandle, this.dataPath, certPath, deviceKey.replaceAll("-", ""))) {
            this.isFirstOpen = isFirstOpen;
            this.loadHref = loadHref;
            this.leftContent = null;
            this.rightContent = null;
            this.loadIndex = loadIndex;
            loadScrapInfo();
            return true;
        }

        // After a failed native open the engine's error code and message are copied into fields,
        // so getErrorCode and getErrorMessage report the failure; this path always ends in an
        // exception, never in a false return.
        this.errorCode = errorCode(mHandle);
        this.errorMessage = errorMessage(mHandle);

        // Code 21 raises ExpireException, code 37 a DrmException with its own message, and any
        // other code a DrmException with the code appended.
        if (errorCode == 21) {
            throw new ExpireException("\uc774\uc6a9\uae30\uac04\uc774 \ub9cc\ub8cc\ub41c \ub3c4\uc11c\uc785\ub2c8\ub2e4." + "(\uc624\ub958\ucf54\ub4dc:" + errorCode + ")");
        } else if (errorCode == 37) {
            throw new DrmException("\ub2e8\ub9d0\uae30\uc758 \uc2dc\uac04(\ub0a0\uc9dc)\uc815\ubcf4\uac00 \ud604\uc7ac\uc2dc\uac04\uacfc \ub9de\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n"
                    + "\ub2e8\ub9d0\uae30\uc758 \uc2dc\uac04(\ub0a0\uc9dc)\uc815\ubcf4 \ud655\uc778 \ubd80\ud0c1 \ub4dc\ub9bd\ub2c8\ub2e4.");
        } else {
            throw new DrmException("\ucc45\uc77d\uae30\uac00 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \ucc45\ud30c\uc77c \uc0ad\uc81c\ud6c4 \ub2e4\uc2dc \ub2e4\uc6b4\ub85c\ub4dc \ubc1b\uc544\uc8fc\uc138\uc694." + "(\uc624\ub958\ucf54\ub4dc:" + getErrorCode() + ")\n"
                    + "\uacc4\uc18d \ucc45\uc77d\uae30 \uc2e4\ud328\uc2dc \uc624\ub958\ucf54\ub4dc\ub97c 1:1\uac8c\uc2dc\ud310 \ub610\ub294 \uace0\uac1d\uc13c\ud130\ub85c \uc54c\ub824 \uc8fc\uc138\uc694.");
        }

    }

    /**
     * Opens in two stages: readKpcDrm25 decrypts the whole book into native memory, then the
     * native open needs only the certificate path. A failed first stage throws with the stored
     * code and message; a failed second stage just returns false.
     */
    private boolean openKpubFile(AppCompatActivity ctx, String dataPath, String deviceKey, String loadHref, long loadIndex, boolean isFirstOpen) throws IOException, DrmException {
        if (mHandle == 0) {
            return false;
        }

        this.dataPath = dataPath;
        findCertFile();
        if (isFullset() == false) {
            return false;
        }

        // decrypt the KPC file into native memory before opening it
        if (!readKpcDrm25(deviceKey)) {
            throw new DrmException("\ucc45\uc77d\uae30\uac00 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \ucc45\ud30c\uc77c \uc0ad\uc81c\ud6c4 \ub2e4\uc2dc \ub2e4\uc6b4\ub85c\ub4dc \ubc1b\uc544\uc8fc\uc138\uc694."
                    + "(KPC\uc624\ub958\ucf54\ub4dc:" + errorCode + (errorMessage != null ? "," + errorMessage : "") + ")\n" + "\uacc4\uc18d \ucc45\uc77d\uae30 \uc2e4\ud328\uc2dc \uc624\ub958\ucf54\ub4dc\ub97c 1:1"
                    + "\uac8c\uc2dc\ud310 \ub610\ub294 \uace0\uac1d\uc13c\ud130\ub85c \uc54c\ub824 \uc8fc\uc138\uc694.");
        }

        // Like the other open paths, this one stores loadIndex.
        if (openKpubFile(this.mHandle, certPath)) {
            this.isFirstOpen = isFirstOpen;
            this.loadHref = loadHref;
            this.leftContent = null;
            this.rightContent = null;
            this.loadIndex = loadIndex;
            loadScrapInfo();
            return true;
        }

        return false;
    }

    /**
     * Reads the license of a KPC DRM file and writes its decrypted contents to native memory. <br>
     * {@link #openKpubFile}
     *
     * @param deviceKey
     * @return
     */
    private boolean readKpcDrm25(String deviceKey) throws DrmException {
        // Steps in order: read the certificate natively, take its user id, open the file through
        // the XSync manager, get a license, size native memory to the decrypted length and stream
        // the bytes in. Each failing check returns false, and any exception is turned into
        // DrmException.
        XSyncManager xsm = XSyncManager.getInstance();
        DRMFile drmfile = null;
        LicenseData ld = null;

        try {
            if (!xsm.isDBOpened()) {
                return false;
            }
            if (!readCertFile(mHandle, certPath)) {
                return false;
            }
            // The certificate must have been read by readCertFile before any getCertMeta lookup; a
            // missing user id stops the whole read.
            String tempID = getCertMeta(mHandle, "user_id");
            if (tempID == null) {
                return false;
            }
            xsm.setUserId(tempID);
            xsm.setDeviceKey(deviceKey.replaceAll("-", ""));
            drmfile = xsm.openFile(dataPath);

            if (drmfile == null) {
                return false;
            }
            if (!drmfile.IsDRMFile()) {
                return false;
            }

            enXSyncVersions currVersion = drmfile.getDrmType();
            boolean bNeedReHeader = drmfile.NeedReHeader();
            // A 2.5 file that asks for a new header has its license domain checked first; only
            // when the domain is missing or lacks the fixed marker is the header rewritten, with a
            // domain that depends on the certificate kind.
            if (currVersion == enXSyncVersions.E_XSYNCV25_0 && bNeedReHeader) {
                ld = new LicenseData();
                drmfile.GetLicense(ld);
                String preDomainId = ld.getDomain();
                if (preDomainId == null || !preDomainId.contains("examplebooks@KPC")) {
                    // re-target the license domain: B2C uses the store id, B2B the library id at the store
                    if (isB2C())
                        drmfile.ReHeader("examplebooks", book_num);
                    else {
                        String libid = getCertMeta(mHandle, "libraryid_b2c");
                        drmfile.ReHeader(libid + "@examplebooks", book_num);
                    }
                }
                // Released here and set to null so the finally block does not delete the same
                // license object twice.
                ld.delete();
                ld = null;
                // The license request carries the certificate's splid for B2B and its order_num
                // for B2C.
                if (isB2B()) {
                    String splid = getCertMeta(mHandle, "splid");
                    errorCode = xsm.getLicense(drmfile, "sp_pid=" + splid);
                } else {
                    String ordernum = getCertMeta(mHandle, "order_num");
                    errorCode = xsm.getLicense(drmfile, "sp_pid=" + ordernum);
                }
                // Success is measured against the swig value of E_DRM_OK; only this branch also
                // saves the manager's error string for the exception message.
                if (errorCode != ErrorCode.E_DRM_OK.swigValue()) {
                    errorMessage = xsm.getErrorString();
                    return false;
                }
            } else if (currVersion == enXSyncVersions.E_XSYNCV20_0) {
                // Version 2.0 files take a license directly without any re-header step; on failure
                // errorMessage is left as it was.
                errorCode = xsm.getLicense(drmfile, true, null);

                if (errorCode != ErrorCode.E_DRM_OK.swigValue()) {
                    return false;
                }
            } else {
                // not supported XSync version
                return false;
            }

            // Native memory is sized to the full decrypted length before streaming, so a false
            // result here stops the read before any data is written.
            long contentsLength = drmfile.GetContentsLength();
            if (!setKpcMemorySize(mHandle, contentsLength))
                return false;

            // Reads 4096 bytes at a time until Read returns 0 or less, and passes only the bytes
            // actually read, e.g. 10000 bytes arrive as 4096, 4096 and 1808.
            byte[] mbuf = new byte[4096];
            int read = 0;
            while ((read = (int) drmfile.Read(mbuf)) > 0) {
                writeKpcData(mHandle, mbuf, 0, read);
            }
            return true;

        } catch (DrmException e) {
            // A DrmException from inside is rethrown with the user message and its own message
            // inside it as the code.
            throw new DrmException("\ucc45\uc77d\uae30\uac00 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \ucc45\ud30c\uc77c \uc0ad\uc81c\ud6c4 \ub2e4\uc2dc \ub2e4\uc6b4\ub85c\ub4dc \ubc1b\uc544\uc8fc\uc138\uc694.(KPC\uc624\ub958\ucf54\ub4dc:" + e.getMessage() + ")\n" +
                    "\uacc4\uc18d \ucc45\uc77d\uae30 \uc2e4\ud328\uc2dc \uc624\ub958\ucf54\ub4dc\ub97c 1:1\uac8c\uc2dc\ud310 \ub610\ub294 \uace0\uac1d\uc13c\ud130\ub85c \uc54c\ub824 \uc8fc\uc138\uc694.");
        } catch (Throwable t) {
            // Every other Throwable, including an OutOfMemoryError from setKpcMemorySize, also
            // becomes a DrmException carrying its message.
            t.printStackTrace();
            throw new DrmException("\ucc45\uc77d\uae30\uac00 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \ucc45\ud30c\uc77c \uc0ad\uc81c\ud6c4 \ub2e4\uc2dc \ub2e4\uc6b4\ub85c\ub4dc \ubc1b\uc544\uc8fc\uc138\uc694. (" + t.getMessage() + ")\n" +
                    "\uacc4\uc18d \ucc45\uc77d\uae30 \uc2e4\ud328\uc2dc \uc624\ub958\ucf54\ub4dc\ub97c 1:1\uac8c\uc2dc\ud310 \ub610\ub294 \uace0\uac1d\uc13c\ud130\ub85c \uc54c\ub824 \uc8fc\uc138\uc694.");
        } finally {
            // Cleanup runs on every exit: the license object, the DRM file and the manager's
            // server connection are released, and any error while releasing is swallowed so the
            // original result or exception is kept.
            try {
                if (ld != null) {
                    ld.delete();
                }
                if (drmfile != null) {
                    drmfile.Close();
                    drmfile.delete();
                }
                if (xsm != null) {
                    xsm.closeServer();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Opens a single XHTML file directly; unlike openBook there is no already-open check and no
     * certificate lookup.
     */
    public boolean openXHtmlFile(String dataPath) throws IOException {
        if (mHandle == 0) {
            return false;
        }
        this.dataPath = dataPath;

        return openXHtmlFile(mHandle, dataPath);
    }

    public void setFirstOpen(boolean isFirstOpen) {
        this.isFirstOpen = isFirstOpen;
    }

    public boolean isFirstOpen() {
        return isFirstOpen;
    }

    /**
     * Replays each stored highlight into the engine. A highlight whose color equals this exact
     * ARGB value is sent with background type 1, any other with type 0.
     */
    private void loadScrapInfo() {
        highlighterPenList = mylibraryManager.selectHighlighterPenList(getBookNum(), getSplitNum(), getFileType());
        if (highlighterPenList != null && !highlighterPenList.isEmpty()) {
            for (ReadInfoDTO read : highlighterPenList) {
                addScrap(mHandle, read.getContent(), read.getMark_position(), read.getMark_position_end(), read.getInfo_type(), read.getColor() == Color.argb(101, 102, 45, 145) ? 1 : 0, read.getColor());
            }
        }
    }

    /**
     * return root file path
     *
     * @return
     */
    public String getRootFile() {
        return rootFile;
    }

    public PublicationMetaData getPublicationMetaData() {
        return metaData;
    }

    /**
     * return content.opf
     *
     * @return
     */
    public Spine getSpine() {
        return spine;
    }

    /**
     * return toc.ncx
     *
     * @return
     */
    public NavMap getNavMap() {
        return navMap;
    }

    /**
     * Loads the content of this name and reports it through onFinishedLoading.
     *
     * @param href
     * @return false if loading failed
     */
    public boolean loadConent(String href) {
        // Loads the content synchronously, then reports its page count and height through
        // onFinishedLoading, which writes the page cache and notifies listeners; a failed load
        // skips all of that.
        if (loadContent(mHandle, href) == false) {
            return false;
        }

        int pageCount = getPageCount(href);
        int height = getContentHeight(href);

        onFinishedLoading(href, pageCount, height);

        return true;
    }

    /**
     * return loaded file name
     *
     * @return
     */
    public String getContentName() {
        return content(mHandle);
    }

    public int getPageCount() {
        return pageCount(mHandle);
    }

    public int getContentHeight() {
        return contentHeight(mHandle);
    }

    /**
     * return page count in this name
     *
     * @param href
     * @return
     */
    public int getPageCount(String href) {
        // Each href-based query records the href in temporaryLoadContent, which closeUnusedContent
        // weights at 5 so the content just queried stays open.
        temporaryLoadContent = href;
        return pageCount(mHandle, href);
    }

    /**
     * return content height in this name
     *
     * @param href
     * @return
     */
    public int getContentHeight(String href) {
        temporaryLoadContent = href;
        return contentHeight(mHandle, href);
    }

    /**
     * return located page in this name of this index
     *
     * @param href
     * @param index
     * @return
     */
    public int getPage(String href, long index) {
        temporaryLoadContent = href;
        return getPage(mHandle, href, index);
    }

    /**
     * return located page in this name of this id
     *
     * @param href
     * @param htf
     * @return
     */
    public int getPage(String href, String htf) {
        temporaryLoadContent = href;
        return getPage(mHandle, href, htf);
    }

    /**
     * return total page count on this view(All contentes)
     *
     * @return
     */
    public int getTotalPageCount() {
        // A complete cache gives the stored total. Otherwise the engine's total is used, and -1
        // from it means unknown, so the per-content counts are summed, unmeasured ones adding 0,
        // e.g. counts 10, 0 and 7 give 17.
        if (calcBook != null && calcBook.isComplete_yn()) {
            return calcBook.getPage();
        } else {
            int total = totalPageCount(mHandle);
            if (total == -1) {
                total = 0;
                for (SpineItem content : contentList) {
                    total += content.getPageCount();
                }
            }
            return total;
        }
    }

    /**
     * return sum of page counts of the contents before this content.
     *
     * @param name
     * @return
     */
    public int sumPageCountBefore(String name) {
        // Stops at the first matching href; a name not in the spine gives the sum of all contents,
        // e.g. counts 4, 6 and 5 with the third named give 10.
        int total = 0;
        for (SpineItem content : contentList) {
            if (content.getHref().equals(name)) {
                break;
            }
            total += content.getPageCount();
        }
        return total;
    }

    /**
     * With a complete cache, one scroll margin is added per content on top of the stored height;
     * otherwise only contents with a measured height count, e.g. heights 1000, 0 and 500 with
     * margin 20 give 1540.
     */
    public int getTotalContentHeight() {
        if (calcBook != null && calcBook.isComplete_yn()) {
            return calcBook.getHeight() + contentList.size() * mSetting.scrollMargin;
        }
        int total = 0;
        for (SpineItem content : contentList) {
            if (content.getHeight() > 0)
                total += content.getHeight() + mSetting.scrollMargin;
        }
        return total;
    }

    /**
     * return located page on this view
     *
     * @return
     */
    public int getPage() {
        return page(mHandle);
    }

    /**
     * return lined scroll value on this view
     *
     * @return
     */
    public int getOffset() {
        return offset(mHandle);
    }

    /**
     * With a complete cache the position is pages before the current content plus the position
     * inside it. In scroll view that is the point divided by the view height, rounded up, e.g.
     * point 2500 with view height 1000 adds 3; without the cache the engine's own total is
     * returned.
     */
    public int getTotalPageNum() {
        if (calcBook != null && calcBook.isComplete_yn()) {
            int total = 0;
            String content = content(mHandle);
            for (SpineItem item : contentList) {
                if (item.getHref().equals(content)) {
                    break;
                }
                total += item.getPageCount();
            }
            if (isScrollView()) {
                int point = point(mHandle);
                total += point / mSetting.viewHeight() + (point % mSetting.viewHeight() > 0 ? 1 : 0);
            } else {
                total += page(mHandle);
            }
            return total;
        } else {
            return totalPage(mHandle);
        }
    }

    /**
     * Convert single-column page number into double-column page number.
     * ex) 3 -> 2, 4 -> 2
     * @param pageNo
     * @return
     */
    public int calcPageNumToTwoPageView(int pageNo){
        // Rounds pageNo / 2 up, so 0 stays 0, 1 gives 1 and 5 gives 3.
        return (pageNo%2 == 0 ? pageNo/2 : pageNo/2+1);
    }

    public String getLeftContentName() {
        return leftContent(mHandle);
    }

    public String getRightContentName() {
        return rightContent(mHandle);
    }

    /**
     * return left page number on this view
     *
     * @return
     */
    public int getLeftPage() {
        return leftPage(mHandle);
    }

    /**
     * return right page number on this view
     *
     * @return
     */
    public int getRightPage() {
        return rightPage(mHandle);
    }

    /**
     * Same scheme as getTotalPageNum, but for the content and page on the left side of a two-page
     * view; getTotalRightPageNum does the same for the right side.
     */
    public int getTotalLeftPageNum() {
        if (calcBook != null && calcBook.isComplete_yn()) {
            int total = 0;
            String content = leftContent(mHandle);
            for (SpineItem item : contentList) {
                if (item.getHref().equals(content)) {
                    break;
                }
                total += item.getPageCount();
            }
            total += leftPage(mHandle);
            return total;
        } else {
            return totalLeftPage(mHandle);
        }
    }

    public int getTotalRightPageNum() {
        if (calcBook != null && calcBook.isComplete_yn()) {
            int total = 0;
            String content = rightContent(mHandle);
            for (SpineItem item : contentList) {
                if (item.getHref().equals(content)) {
                    break;
                }
                total += item.getPageCount();
            }
            total += rightPage(mHandle);
            return total;
        } else {
            return totalRightPage(mHandle);
        }
    }

    /**
     * return offset (negative point) of the object in this content.
     *
     * @param href
     * @return
     */
    public int getOffset(String href, long index) {
        // Negates the object's point, so an object 300 pixels down gives -300, matching the sign
        // of offset, where 0 or more means the top of the content.
        temporaryLoadContent = href;
        return -point(mHandle, href, index);
    }

    public int getPoint(String href, long index) {
        temporaryLoadContent = href;
        return point(mHandle, href, index);
    }

    public int getPoint(String href, String htf) {
        temporaryLoadContent = href;
        return point(mHandle, href, htf);
    }

    /**
     * Reports only items whose loaded flag is set; settingCalcContent sets the flag, and
     * onClosedContent and clearPageDatas clear it.
     */
    public ArrayList<String> getLoadedContentsName() {
        ArrayList<String> list = new ArrayList<String>();
        if (contentList != null) {
            for (SpineItem spine : contentList) {
                if (spine.isLoaded()) {
                    list.add(spine.getHref());
                }
            }
        }
        return list;
    }

    /**
     * to call after {@link #loadObject(String, long)}<br>
     * return instance's objectIndex
     *
     * @return
     */
    public long getObjectIndex() {
        // Returns 0 without an engine handle, so 0 cannot tell a missing engine from the first
        // object.
        if (mHandle == 0) {
            return 0;
        }
        return getObjectIndex(mHandle);
    }

    /**
     * to call after {@link #loadObject(String, long)} <br>
     * return objectIndex on this page
     *
     * @return
     */
    public long getObjectIndex(String href, int page) {
        if (mHandle == 0) {
            return 0;
        }
        temporaryLoadContent = href;
        return getObjectIndex(mHandle, href, page);
    }

    /**
     * to call after {@link #loadObject(String, long)} <br>
     * return objectIndex at this point<br>
     *
     * @return
     */
    public long getObjectIndex(String href, Point point) {
        if (mHandle == 0) {
            return 0;
        }
        temporaryLoadContent = href;
        return getObjectIndex(mHandle, href, point);
    }

    public long getObjectCount() {
        if (mHandle == 0) {
            return 0;
        }
        return getObjectCount(mHandle);
    }

    public long getObjectCount(String href, int page) {
        if (mHandle == 0) {
            return 0;
        }
        temporaryLoadContent = href;
        return getObjectCount(mHandle, href, page);
    }

    public ObjectInfo getObjectInfo(Point point, boolean findNearest) {
        if (mHandle == 0) {
            return null;
        }
        return getObjectInfo(mHandle, point, findNearest);
    }

    public ObjectInfo getObjectInfo2(Point point, boolean findNearest) {
        if (mHandle == 0) {
            return null;
        }
        return getObjectInfo2(mHandle, point, findNearest);
    }

    public InputStream getImage(String fullName) {
        if (mHandle == 0) {
            return null;
        }
        byte[] data = getImage(mHandle, fullName);
        return new ByteArrayInputStream(data);
    }

    /**
     * return text of up to 60 objects from the current object index
     *
     * @return
     */
    public String getMarkString() {
        // Takes text from the current object index to 60 objects past it, e.g. index 120 covers
        // objects 120 to 180 of the current content.
        if (mHandle == 0) {
            return null;
        }
        long index = getObjectIndex(mHandle);
        return objectText(mHandle, content(mHandle), index, index + 60);
    }

    /**
     * Same 60-object window, starting at the given position in the named content.
     */
    public String getMarkString(String href, long positionIndex) {
        if (mHandle == 0) {
            return null;
        }
        temporaryLoadContent = href;
        return objectText(mHandle, href, positionIndex, positionIndex + 60);
    }

    public void readContent(String href) {
        if (mHandle == 0) {
            return;
        }
        temporaryLoadContent = href;
        readContent(mHandle, href);
    }

    public void drawSelection(String href, long startIndex, long endIndex, int backgroundType, int backgroundColor, boolean callInvalidate) {
        if (mHandle == 0) {
            return;
        }
        Log.d("Sooyoung-30", "drawSelection:" + href + ",start:" + startIndex + ",end:" + endIndex);
        drawSelection(mHandle, href, startIndex, endIndex, backgroundType, backgroundColor, callInvalidate);
    }

    public void clearSelection() {
        if (mHandle == 0) {
            return;
        }
        clearSelection(mHandle);
    }

    public String selectionText(String href, long startIndex, long endIndex) {
        if (mHandle == 0) {
            return null;
        }
        return selectionText(mHandle, href, startIndex, endIndex);
    }

    public String selectionTextWithTag(String href, long startIndex, long endIndex) {
        if (mHandle == 0) {
            return null;
        }
        return selectionTextWithTag(mHandle, href, startIndex, endIndex);
    }

    /**
     * After the native change the highlight list is re-read from the database, not from the
     * engine, so it shows only what the database holds.
     */
    public void addScrap(String href, long startIndex, long endIndex, int infoType, int backgroundType, int backgroundColor) {
        if (mHandle == 0) {
            return;
        }
        addScrap(mHandle, href, startIndex, endIndex, infoType, backgroundType, backgroundColor);
        highlighterPenList = mylibraryManager.selectHighlighterPenList(getBookNum(), getSplitNum(), getFileType());
    }

    public void removeScrap(String href, long startIndex, long endIndex) {
        if (mHandle == 0) {
            return;
        }
        removeScrap(mHandle, href, startIndex, endIndex);
        highlighterPenList = mylibraryManager.selectHighlighterPenList(getBookNum(), getSplitNum(), getFileType());
    }

    public void modifyScrap(String htf, long startIndex, long endIndex, int backgroundType, int backgroundColor) {
        if (mHandle == 0) {
            return;
        }
        modifyScrap(mHandle, htf, startIndex, endIndex, backgroundType, backgroundColor);
    }

    public void migrationMemo(String htf, long startIndex, long endIndex, int infoType) {
        if (mHandle == 0) {
            return;
        }
        migrationMemo(mHandle, htf, startIndex, endIndex, infoType);
    }

    /**
     * The page overloads read sentences by page index and the scroll overloads by pixel offset;
     * the versions without an href use the engine's current content.
     */
    public SentenceText getSentence(int pageIdx, long objIdx, boolean isNext) {
        if (mHandle == 0) {
            return null;
        }
        return getContentSentencePage(mHandle, content(mHandle), pageIdx, objIdx, isNext);
    }

    public SentenceText getSentence(String href, int pageIdx, long objIdx, boolean isNext) {
        if (mHandle == 0) {
            return null;
        }
        return getContentSentencePage(mHandle, href, pageIdx, objIdx, isNext);
    }

    public SentenceText getSentence(int offset, long objectIdx) {
        if (mHandle == 0) {
            return null;
        }
        return getContentSentenceScroll(mHandle, content(mHandle), offset, objectIdx);
    }

    public SentenceText getSentence(String href, int offset, long objIdx) {
        if (mHandle == 0) {
            return null;
        }
        return getContentSentenceScroll(mHandle, href, offset, objIdx);
    }

    /**
     * Results are delivered to the callback; stopSearch ends a running search and clearSearchDatas
     * drops its stored results.
     */
    public void search(String query, SearchContext ctx, SearchResultCallback callback) {
        if (mHandle == 0) {
            return;
        }
        search(mHandle, query, ctx, callback);
    }

    public void stopSearch() {
        if (mHandle == 0) {
            return;
        }
        stopSearch(mHandle);
    }

    public void clearSearchDatas() {
        if (mHandle == 0) {
            return;
        }
        clearSearchData(mHandle);
    }

    public boolean isLoadFinished() {
        return loadFinished;
    }

    /**
     * Two-page view: no earlier page when the left page is 0 in the first content. One-page view:
     * page 0 of the first content. Scroll view: offset 0 or more, meaning the top, of the first
     * content. contentList is never empty once a container has been read.
     */
    public boolean isMorePrev() {
        if (isTwoPageView()) {
            if (leftPage(mHandle) <= 0 && contentList.get(0).getHref().equals(leftContent)) {
                return false;
            }
        } else if (isOnePageView()) {
            if (page(mHandle) <= 0) {
                String content = content(mHandle);
                if (contentList.get(0).getHref().equals(content)) {
                    return false;
                }
            }
        } else {
            if (offset(mHandle) >= 0) {
                String content = content(mHandle);
                if (contentList.get(0).getHref().equals(content)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * return true when has next page. <br>
     *
     * @return
     */
    public boolean isMoreNext() {
        // Two-page view: no right content means the end; a right page before the last page of its
        // content means more follows; otherwise only the last content ends the book. One-page view
        // ends on the last page of the last content.
        if (mSetting.isTwoPageView()) {
            if (rightContent(mHandle) == null) {
                return false;
            } else if (rightPage(mHandle) < pageCount(mHandle, rightContent) - 1) {
                return true;
            } else {
                if (contentList.get(contentList.size() - 1).getHref().equals(rightContent)) {
                    // last page of the last content
                    return false;
                }
            }

        } else if (mSetting.isOnePageView()) {
            if (page(mHandle) >= pageCount(mHandle) - 1) {
                if (contentList.get(contentList.size() - 1).getHref().equals(leftContent)) {
                    // last page of the last content
                    return false;
                }
            }
        } else {
            // Scroll view ends at the book's last position or at the bottom of the last content,
            // e.g. offset -1980 plus margin 20 reaches a content height of 2000.
            if (isLast()) {
                return false;
            } else if (-offset(mHandle) + mSetting.scrollMargin >= contentHeight(mHandle)) {
                if (contentList.get(contentList.size() - 1).getHref().equals(leftContent)) {
                    // end of the last content
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * return true when has find prev content, but not loaded this content. <br>
     *
     * @return
     */
    public boolean isPrevLoadingWait() {
        // Two-page view looks ahead at left page 1 or less because one turn moves two pages; the
        // answer is true only when a previous content exists and is not yet loaded.
        if (mSetting.isTwoPageView()) {
            if (leftPage(mHandle) <= 1) {
                SpineItem item = findPrevSpine(leftContent);
                if (item != null) {
                    return item.isLoaded() == false;
                }
            }
        } else {
            if (page(mHandle) <= 0) {
                SpineItem item = findPrevSpine(leftContent);
                if (item != null) {
                    return item.isLoaded() == false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the content before href, or null when href is the first content or not in the spine.
     */
    private SpineItem findPrevSpine(String href) {
        SpineItem prevContent = null;
        for (SpineItem content : contentList) {
            if (content.getHref().equals(href)) {
                return prevContent;
            }
            prevContent = content;
        }
        return null;
    }

    /**
     * Returns the content after href, or null when href is the last content or not in the spine.
     */
    private SpineItem findNextSpine(String href) {
        boolean find = false;
        for (SpineItem content : contentList) {
            if (find) {
                return content;
            }
            if (content.getHref().equals(href)) {
                find = true;
            }
        }
        return null;
    }

    /**
     * return true when the view is at the end of the current content
     * and the next content is not loaded yet.
     *
     * @return
     */
    public boolean isNextLoadingWait() {
        // Two-page view warns from the second-to-last page, e.g. with 10 pages at right page 8 or
        // 9, because the next turn can cross into the next content.
        if (mSetting.isTwoPageView()) {
            if (rightContent(mHandle) == null) {
                return false;
            } else if (rightPage(mHandle) >= pageCount(mHandle, rightContent) - 2) {
                SpineItem item = findNextSpine(rightContent);
                if (item != null) {
                    return item.isLoaded() == false;
                }
            }
        } else {
            if (page(mHandle) >= pageCount(mHandle) - 1) {
                SpineItem item = findNextSpine(leftContent);
                if (item != null) {
                    return item.isLoaded() == false;
                }
            }
        }
        return false;
    }

    /**
     * return true if the current content has more to show after the current view
     *
     * @return
     */
    public boolean hasMorePageInContent() {
        // Scroll view compares the bottom of the view, minus offset plus margin, with the content
        // height; the paged views compare the page index with the last page of the content.
        if (isScrollView()) {
            return -offset(mHandle) + mSetting.scrollMargin < contentHeight(mHandle);
        } else if (isOnePageView()) {
            return page(mHandle) < pageCount(mHandle) - 1;
        } else {
            if (rightContent(mHandle) == null) {
                return false;
            } else {
                return rightPage(mHandle) < pageCount(mHandle, rightContent) - 1;
            }
        }
    }

    /**
     * loadFinished stays false until the engine reports the new page through onChangedPage.
     */
    public void nextPage() {
        if (mHandle == 0) {
            return;
        }
        loadFinished = false;
        nextPage(mHandle);
    }

    public void prevPage() {
        if (mHandle == 0) {
            return;
        }
        loadFinished = false;
        prevPage(mHandle);
    }

    /**
     * The engine is given the change as old minus new, e.g. moving from 100 to 300 passes -200. If
     * the engine refuses, scrollY keeps its old value and false is returned; with no handle the
     * new value is only stored.
     */
    public boolean setScrollY(int scrollY) {
        if (mHandle != 0 && this.scrollY != scrollY) {
            loadFinished = false;
            if (scroll(mHandle, this.scrollY - scrollY) == false) {
                return false;
            }
        }
        this.scrollY = scrollY;
        return true;
    }

    public int getScrollY() {
        return scrollY;
    }

    /**
     * Scroll view is at the start only at exactly 0; paged views use the engine's page in the
     * current content.
     */
    public boolean isFirst() {
        if (isScrollView()) {
            return scrollY == 0;
        } else {
            return getPage() == 0;
        }
    }

    /**
     * Scroll view needs exact equality of scrollY plus one margin with the total height. One-page
     * view compares the position with the last page index, and in two-page view an empty right
     * side also counts as the end.
     */
    public boolean isLast() {
        if (isScrollView()) {
            return scrollY + mSetting.scrollMargin == getTotalContentHeight();
        } else if (isOnePageView()) {
            return getTotalPageNum() == getTotalPageCount() - 1;
        } else {
            if (getRightContentName() == null) {
                return true;
            } else {
                return getTotalRightPageNum() == getTotalPageCount() - 1;
            }
        }
    }

    /**
     * Finds the content holding the book-wide page, e.g. counts 5, 8 and 3 with page 7: the first
     * range covers 0 to 4, the second 5 to 12, so the second content opens at local page 2, or at
     * point 2 × view height in scroll view.
     */
    public void loadTotalPage(int totalPage) {
        String href = null;
        int startPage = 0;
        for (SpineItem item : contentList) {
            if (startPage <= totalPage && totalPage < startPage + item.getPageCount()) {
                href = item.getHref();
                break;
            }
            startPage += item.getPageCount();
        }
        // A page past the end falls back to the first page of the first content.
        if (href == null) {
            href = contentList.get(0).getHref();
            loadFinished = false;
            this.loadHref = href;
            this.leftContent = null;
            this.rightContent = null;
            loadPage(mHandle, href, 0);
            return;
        }
        this.loadHref = href;
        this.leftContent = null;
        this.rightContent = null;
        // When the target content is already the current one, loadFinished is set to true straight
        // away; otherwise it waits for onChangedPage.
        loadFinished = href.equals(content(mHandle));
        if (isScrollView()) {
            loadPoint(mHandle, href, (totalPage - startPage) * mSetting.viewHeight());
        } else {
            loadPage(mHandle, href, totalPage - startPage);
        }
    }

    /**
     * Clearing both sides makes onChangedPage record again which content is shown, and setting
     * loadHref lets it capture the scroll point for calcScrollPoint; loadId and loadSearch follow
     * the same steps.
     */
    public void loadObject(String href, long index) {
        if (mHandle == 0) {
            return;
        }
        this.loadHref = href;
        this.leftContent = null;
        this.rightContent = null;
        loadFinished = href.equals(content(mHandle));
        loadObject(mHandle, href, index);
    }

    public void loadId(String href, String id) {
        if (mHandle == 0) {
            return;
        }
        this.loadHref = href;
        this.leftContent = null;
        this.rightContent = null;
        loadFinished = href.equals(content(mHandle));
        loadId(mHandle, href, id);
    }

    public void loadSearch(String href, long index, String word) {
        if (mHandle == 0) {
            return;
        }
        this.loadHref = href;
        this.leftContent = null;
        this.rightContent = null;
        loadFinished = href.equals(content(mHandle));
        loadSearch(mHandle, href, index, word);
    }

    /**
     * Cuts at the last '#', e.g. "ch1.xhtml#sec2" gives "ch1.xhtml"; an href without '#' is
     * returned unchanged.
     */
    public static String findContentName(String href) {
        int index = href.lastIndexOf('#');
        if (index != -1) {
            return href.substring(0, index);
        }
        return href;
    }

    /**
     * Returns the part after the last '#', e.g. "sec2" from "ch1.xhtml#sec2", "" for "ch1.xhtml#",
     * and null when there is no '#'.
     */
    public static String findLink(String href) {
        int index = href.lastIndexOf('#');
        if (index != -1) {
            return href.substring(index + 1);
        }
        return null;
    }

    /**
     * Strips the fragment and the root directory, then looks for an exact spine match; a null href
     * is never valid.
     */
    public boolean validateHref(String href) {
        if (href != null) {
            String newHref = findContentName(href);
            newHref = findHrefToContentName(newHref);
            if (contentList != null) {
                for (SpineItem content : contentList) {
                    if (newHref.equals(content.getHref())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With rootFile "OEBPS/content.opf", the href "OEBPS/Text/c1.xhtml" becomes "Text/c1.xhtml";
     * without a root directory the href is returned unchanged.
     */
    public String findHrefToContentName(String href) {
        String headHref = getContentRootPath();

        if (headHref != null) {
            if (href.startsWith(headHref)) {
                href = href.substring(headHref.length());
                if (href.startsWith("/")) {
                    href = href.substring(1);
                }
            }
        }
        return href;
    }

    /**
     * Returns the directory part of rootFile, or null when it is unset or has no '/'.
     */
    public String getContentRootPath() {
        if (rootFile != null) {
            int index = rootFile.lastIndexOf("/");
            if (index != -1) {
                return rootFile.substring(0, index);
            }
        }
        return null;
    }

    /**
     * The settings are written before anything else so the next cache key reflects the new font.
     * The current content is kept as the reload target, and every page count and height is cleared
     * before the engine lays out again.
     */
    public void changeFont(String familyName, String fontSize, String lineHeight, boolean useCssFontFamily, boolean useCssFontStyle) {
        if (mHandle == 0) {
            return;
        }

        mSetting.familyName = familyName;
        mSetting.fontSize = fontSize;
        mSetting.lineHeight = lineHeight;
        mSetting.useCssFontFamily = useCssFontFamily;
        mSetting.useCssFontStyle = useCssFontStyle;

        this.loadHref = content(mHandle);

        clearPageDatas();
        changeFont(mHandle, familyName, fontSize, lineHeight, useCssFontFamily, useCssFontStyle);
    }

    /**
     * Scroll position resets to 0; setViewRect runs first so mSetting.width and height already
     * hold the new size when they are passed to the engine.
     */
    public synchronized void changeSize(int pageView, Rect canvasRect, Rect viewRect, int centerMargin, int scrollMargin) {
        if (mHandle == 0) {
            return;
        }
        loadFinished = false;

        mSetting.pageView = pageView;
        mSetting.centerMargin = centerMargin;
        mSetting.scrollMargin = scrollMargin;

        this.loadHref = content(mHandle);

        this.scrollY = 0;

        setViewRect(canvasRect, viewRect);
        clearPageDatas();
        changeSize(mHandle, mSetting.pageView, mSetting.width, mSetting.height, centerMargin, scrollMargin);
    }

    public void changeSize(Rect canvasRect, Rect viewRect, int centerMargin, int scrollMargin) {
        changeSize(mSetting.pageView, canvasRect, viewRect, centerMargin, scrollMargin);
    }

    public void changeTextColor(int color, boolean cssColor) {
        if (mHandle == 0) {
            return;
        }
        changeTextColor(mHandle, color, cssColor);
    }

    public void changeTextAlign(int align) {
        if (mHandle == 0) {
            return;
        }
        // Any non-zero alignment is sent to the engine as 1.
        changeTextAlign(mHandle, align == 0 ? 0 : 1);
    }

    /**
     * Same order as changeSize: resize buffers, store the density, keep the current content as the
     * reload target, reset scrolling and page data, then re-layout natively.
     */
    public synchronized void changeDensity(Rect canvasRect, Rect viewRect, float density) {
        if (mHandle == 0) {
            return;
        }
        loadFinished = false;

        setViewRect(canvasRect, viewRect);
        mSetting.density = density;

        this.loadHref = content(mHandle);

        scrollY = 0;
        clearPageDatas();
        changeDensity(mHandle, mSetting.width, mSetting.height, density);
    }

    public void changeBookmark() {
        listener.reDrawBookmark();
    }

    public synchronized void setCalcPageCallback(CallbackIndicator c) {
        calcCallBack = c;
    }

    public synchronized void setScrapInfoCallback(ScrapInfoCallback call) {
        this.scrapInfoCallback = call;
    }

    /**
     * The page calculation counts as complete only when a cache row exists and is flagged
     * complete.
     */
    public boolean isCalcAllPage() {
        if (calcBook != null) {
            return calcBook.isComplete_yn();
        } else {
            return false;
        }
    }

    /**
     * Loads or creates the page calculation cache for the current view settings.
     */
    private synchronized void settingCalcBook() throws SQLiteException {
        // key of the current layout settings
        String calc_type = String.format(Locale.US, "%dx%d/%dm%d/%s/%s/%s/%s/%s/%f", mSetting.width, mSetting.height, mSetting.pageView, (isTwoPageView() ? mSetting.centerMargin : isScrollView() ? mSetting.scrollMargin : 0),
                mSetting.familyName, mSetting.fontSize, mSetting.lineHeight, mSetting.useCssFontFamily ? "Y" : "N", mSetting.useCssFontStyle ? "Y" : "N", mSetting.density);

        Log.d("Sooyoung-30", "settingCalcBook:" + calc_type);

        // The key joins width, height, page view, the margin that matters for that view and the
        // font settings, e.g. width 1080, height 1920, page view 2, margin 30, font "Serif", size
        // "16", line height "1.5", Y, N and density 2.0 give
        // "1080x1920/2m30/Serif/16/1.5/Y/N/2.000000". Locale.US keeps the decimal point the same
        // on every device.
        calcBook = mylibraryManager.selectCalcBook(book_num, split_num, file_type, calc_type);

        // No row for this key: a new incomplete row is inserted with the spine size and zero
        // totals, and any earlier page cache is dropped.
        if (calcBook == null) {
            calcBook = new CalcBookDTO();
            calcBook.setBook_num(book_num);
            calcBook.setSplit_num(split_num);
            calcBook.setFile_type(file_type);
            calcBook.setCalc_type(calc_type);
            calcBook.setContent_count(contentList.size());
            calcBook.setComplete_yn(0);
            calcBook.setPage(0);
            calcBook.setHeight(0);
            mylibraryManager.insertCalcBook(calcBook);

            pageCache = null;
        } else {
            // A spine size that differs from the cached one invalidates the whole row: totals are
            // reset, stored content rows are deleted through the manager, and the cache is
            // dropped.
            if (calcBook.getContent_count() != contentList.size()) {
                calcBook.setContent_count(contentList.size());
                calcBook.setComplete_yn(0);
                calcBook.setPage(0);
                calcBook.setHeight(0);
                mylibraryManager.updateCalcBook(calcBook);

                mylibraryManager.deleteCalcContent(calcBook.getId(), contentList.size() - 1);
                pageCache = null;
            } else if (isFinishedCalcTocHeight(calcBook) == false) {
                calcBook.setComplete_yn(0);
                mylibraryManager.updateCalcBook(calcBook);
                pageCache = null;
            } else {
                // Only a complete, consistent row is applied: cached counts go into contentList
                // and the engine, and the listener learns the new total height. An existing row
                // that is consistent but incomplete is left as it is.
                if (calcBook.isComplete_yn()) {
                    settingPageCache();
                    setNativeCalcData();
                    if (listener != null)
                        listener.changeTotalHeight(getTotalContentHeight());

                }
            }
        }
    }

    /**
     * A null list of content rows means unfinished; an empty list, or one whose TOC rows all have
     * a non-zero height, counts as finished.
     */
    private boolean isFinishedCalcTocHeight(CalcBookDTO book) {
        ArrayList<CalcContentDTO> cacheList = mylibraryManager.selectCalcContentList(book.getId());
        if (cacheList == null) {
            return false;
        } else {

            for (int i = 0; i < cacheList.size(); i++) {
                CalcContentDTO calc = cacheList.get(i);
                ArrayList<CalcTocDTO> tocList = mylibraryManager.selectCalcTocList(calc.getId());
                if (tocList != null) {
                    for (CalcTocDTO toc : tocList) {
                        if (toc.getHeight() == 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies the cached page counts and heights to contentList and the toc items.
     *
     * @return total page count
     * @throws
     */
    private int settingPageCache() throws SQLiteException {
        // Row i of the cache is applied to contentList item i, so the cache must not hold more
        // rows than the spine. For each TOC entry pointing into that content, the cached anchor
        // page and height are copied, then the totals of earlier contents are added, e.g. with
        // counts 4 and 6 an entry in the second content gets 4 added. The total page count is
        // returned.
        pageCache = mylibraryManager.selectCalcContentList(calcBook.getId());
        int tempTot = 0;
        int tempHeightTot = 0;
        if (pageCache == null) {
            return 0;
        }

        for (int i = 0; i < pageCache.size(); i++) {
            CalcContentDTO calc = pageCache.get(i);
            SpineItem item = contentList.get(i);
            item.setPageCount(calc.getPage());
            item.setHeight(calc.getHeight());

            ArrayList<CalcTocDTO> cacheTocList = mylibraryManager.selectCalcTocList(calc.getId());

            // Resolves the row's href from its stored spine index; an index outside the spine
            // leaves href unset, so no TOC entry matches it.
            if (calc.getAtindex() >= 0 && calc.getAtindex() < contentList.size()) {
                SpineItem spineitem = contentList.get(calc.getAtindex());
                calc.href = spineitem.getHref();
            }
            if (tocList != null) {
                for (EpubTocItem toc : tocList) {
                    String contentHref = EpubDocument.findContentName(toc.getContent());
                    String link = EpubDocument.findLink(toc.getContent());
                    if (calc.href != null && calc.href.equals(contentHref)) {
                        if (link != null && !"".equals(link)) {
                            if (cacheTocList != null) {
                                for (CalcTocDTO cachetoc : cacheTocList) {
                                    if (link.equals(cachetoc.getLink())) {
                                        toc.setPageIndex(cachetoc.getPage());
                                        toc.setHeightIndex(cachetoc.getHeight());
                                        break;
                                    }
                                }
                            }
                        }
                        toc.addTotal(tempTot);
                        toc.addTotalHeight(tempHeightTot);
                    }
                }
            }
            tempTot += calc.getPage();
            // Only contents with a positive height add height plus margin to the running height,
            // as in getTotalContentHeight.
            if (calc.getHeight() > 0) {
                tempHeightTot += calc.getHeight() + mSetting.scrollMargin;
            }
        }
        return tempTot;
    }

    /**
     * Stores the page count and height of this content.
     *
     * @param href
     * @param page
     * @param height
     * @return
     * @throws SQLiteException
     */
    private synchronized CalcContentDTO settingCalcContent(String href, int page, int height) throws SQLiteException {
        // The content's position in the spine is its cache index; an href not in the spine gets
        // index equal to the spine size. The row is written only when new or when its page count
        // changed, and only then are the book totals recomputed from the database sums.
        boolean isUpdate = false;
        int atIndex = 0;
        for (SpineItem item : contentList) {
            if (href.equals(item.getHref())) {
                item.setPageCount(page);
                item.setHeight(height);
                item.setLoaded(true);
                break;
            }
            atIndex++;
        }
        CalcContentDTO calc = mylibraryManager.selectCalcContent(calcBook.getId(), atIndex);
        if (calc == null) {
            calc = new CalcContentDTO();
            calc.setCalc_id(calcBook.getId());
            calc.setAtindex(atIndex);
            calc.setPage(page);
            calc.setHeight(height);
            mylibraryManager.insertCalcContent(calc);

            isUpdate = true;
        } else if (calc.getPage() != page) {
            calc.setPage(page);
            calc.setHeight(height);
            mylibraryManager.updateCalcContent(calc);

            isUpdate = true;
        }

        // Attached even when nothing was written, so findTocPageInfo can match TOC entries to this
        // content.
        calc.href = href;

        if (isUpdate) {
            calcBook.setPage(mylibraryManager.sumCalcPage(calcBook.getId()));
            calcBook.setHeight(mylibraryManager.sumCalcHeight(calcBook.getId()));
            mylibraryManager.updateCalcBook(calcBook);
        }
        return calc;
    }

    private void settingCalcContent(CalcContentDTO calc) throws SQLiteException {
        mylibraryManager.updateCalcContent(calc);
    }

    /**
     * Marks the book complete only when there is one cached row per spine content, then stores the
     * page total and the summed height.
     */
    private synchronized void settingAllCalc() throws SQLiteException {
        int totPage = settingPageCache();
        if (pageCache != null && pageCache.size() == calcBook.getContent_count()) {
            calcBook.setComplete_yn(1);
        } else {
            calcBook.setComplete_yn(0);
        }
        calcBook.setPage(totPage);
        calcBook.setHeight(mylibraryManager.sumCalcHeight(calcBook.getId()));
        mylibraryManager.updateCalcBook(calcBook);
    }

    /**
     * For every TOC entry with a fragment in this content, the engine's page and point for the
     * anchor are stored. An entry that throws is skipped so the others are still recorded; an
     * anchor whose stored point is 0 keeps isFinishedCalcTocHeight false.
     */
    private void findTocPageInfo(CalcContentDTO calc) {
        if (tocList != null) {
            for (EpubTocItem toc : tocList) {
                String contentHref = EpubDocument.findContentName(toc.getContent());
                String link = EpubDocument.findLink(toc.getContent());
                if (calc.href != null && calc.href.equals(contentHref)) {
                    if (link != null && !"".equals(link)) {
                        int pageIndex;
                        try {
                            pageIndex = getPage(contentHref, link);
                            int pointIndex = getPoint(contentHref, link);
                            settingCalcToc(calc.getId(), link, pageIndex, pointIndex);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts the anchor row or updates it only when its page or height changed, so repeated loads
     * cause no writes.
     */
    private void settingCalcToc(long id, String link, int pageIndex, int pointIndex) {
        CalcTocDTO toc = mylibraryManager.selectCalcToc(id, link);
        if (toc == null) {
            toc = new CalcTocDTO();
            toc.setContent_id(id);
            toc.setLink(link);
            toc.setPage(pageIndex);
            toc.setHeight(pointIndex);
            mylibraryManager.insertCalcToc(toc);
        } else if (toc.getPage() != pageIndex || toc.getHeight() != pointIndex) {
            toc.setPage(pageIndex);
            toc.setHeight(pointIndex);
            mylibraryManager.updateCalcToc(toc);
        }
    }

    private native void setCalcData(long handle, SpineItem[] list);

    /**
     * Pushes the cached page counts and heights of every spine item to the engine at once.
     */
    private void setNativeCalcData() {
        Log.d("Sooyoung-30", "setNativeCalcData");
        setCalcData(mHandle, contentList.toArray(new SpineItem[0]));
    }

    /**
     * Forwards an error to the listener when one is attached; without a listener it is dropped.
     */
    private void catchedNativeThrowale(Throwable throwable) {
        if (listener != null) {
            listener.occuredException(throwable);
        }
    }

    /**
     * called off method Event finished reading the container <br>
     *
     * @param rootFile
     * @param metaData
     * @param spine
     * @param navMap
     * @throws java.io.IOException if the spine has no contents
     */
    private void onFinishedReadingContainer(String rootFile, PublicationMetaData metaData, Spine spine, NavMap navMap) throws IOException {
        // Rebuilds the spine list and TOC from the parsed container, then chooses where to start.
        // An empty spine throws IOException.
        this.rootFile = rootFile;
        this.metaData = metaData;
        this.spine = spine;
        this.navMap = navMap;

        contentList.clear();

        SpineItem startContent = null;
        for (ManifestItem manifestItem : spine.getDatas()) {
            contentList.add(new SpineItem(manifestItem));
        }

        if (contentList.isEmpty()) {
            throw new IOException("\ubaa9\ucc28 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
        }

        parsingNavTocItem();

        // A resume href opens that content, or the first one when it is not in the spine; resuming
        // also clears isFirstOpen.
        if (loadHref != null) {
            for (SpineItem spineItem : contentList) {
                if (spineItem.getHref().equals(loadHref)) {
                    startContent = spineItem;
                    break;
                }
            }
            isFirstOpen = false;
            if (startContent == null) {
                startContent = contentList.get(0);
            }
        } else if (isFirstOpen) {
            startContent = contentList.get(0);
        } else {
            // Otherwise the page calculation is started and the first content is measured. If it
            // fails to load or has at most one page, reading starts at the second content when the
            // book has one.
            startContent = contentList.get(0);
            onStartCalculation();
            // skip a first content that fails to load or has at most one page
            if (loadConent(startContent.getHref())) {
                if (getPageCount(startContent.getHref()) <= 1) {
                    if (contentList.size() > 1)
                        startContent = contentList.get(1);
                    else
                        startContent = contentList.get(0);
                }
            } else {
                if (contentList.size() > 1)
                    startContent = contentList.get(1);
                else
                    startContent = contentList.get(0);
            }
        }

        // The chosen start is loaded at loadIndex, and loadHref marks it so onChangedPage records
        // its scroll point.
        if (startContent != null) {
            this.loadFinished = false;
            this.loadHref = startContent.getHref();
            loadObject(mHandle, startContent.getHref(), this.loadIndex);
        }
    }

    private void onFinishedReadingContainer4Xhtml() {
    }

    /**
     * Each nav map entry becomes a TOC item keeping its depth and nav point.
     */
    private void parsingNavTocItem() {
        if (navMap == null) {
            return;
        }
        ArrayList<NavMapItem> navMapItemList = navMap.getDatas();
        for (int i = 0; i < navMapItemList.size(); i++) {
            tocList.add(new EpubTocItem(navMapItemList.get(i).getDepth(), navMapItemList.get(i).getNavPoint()));
        }
    }

    public ArrayList<EpubTocItem> getToc() {
        return tocList;
    }

    /**
     * Loads or creates the cache row for the current layout; true means the calculation still has
     * to run.
     */
    private boolean onStartCalculation() {
        settingCalcBook();
        if (calcBook != null && calcBook.isComplete_yn()) {
            Log.d("Sooyoung-30", "onStartCalculation:false");
            return false;
        } else {
            Log.d("Sooyoung-30", "onStartCalculation true");
            return true;
        }
    }

    /**
     * called off method Event finished loading the content <br>
     *
     * @param href
     * @param pageCount
     * @param height
     */
    private void onFinishedLoading(String href, int pageCount, int height) {
        // Order matters: the content is marked used, its counts are stored and its TOC anchors
        // recorded before totals are reported. The pending scroll point is applied only after this
        // content's height is known, and pruning and scrap pages come last.
        addUsedContent(href);

        // in scroll view the page count follows the view height
        if (isScrollView()) {
            // Scroll view derives pages from height, rounded up, e.g. height 2500 with view height
            // 1000 gives 3.
            pageCount = height / mSetting.viewHeight() + (height % mSetting.viewHeight() > 0 ? 1 : 0);
        }

        Log.d("Sooyoung-30", "onFinishedLoading location:" + href + ",pageCount:" + pageCount + ",height:" + height);
        CalcContentDTO content = settingCalcContent(href, pageCount, height);
        findTocPageInfo(content);

        pageCountChanged(getTotalPageCount());

        if (listener != null) {
            listener.changeTotalHeight(getTotalContentHeight());
            listener.changeAddInfoView(false);
        }

        calcScrollPoint();
        // -1 is neither side, so in two-page view the content after the left one is not kept as a
        // neighbour unless it is the next content after the right side.
        closeUnusedContent(-1);

        calcScrapPage(href);
    }

    /**
     * Runs only once the whole book is calculated. Each scrap of this content gets a page: scroll
     * view divides its point by the view height, rounding up, e.g. point 1500 with height 1000
     * gives 2; paged views ask the engine.
     */
    public void calcScrapPage(String href) {
        if (isCalcAllPage()) {
            ArrayList<ReadInfoDTO> scrapList = BookPlayer.getInstance().getMyLibraryManager().selectScrapList(book_num, split_num, file_type, href);
            if (scrapList != null) {
                for (ReadInfoDTO dto : scrapList) {
                    int page;
                    if (isScrollView()) {
                        int pointHeight = getPoint(href, dto.getMark_position());
                        int viewHeight = getViewRect().height();
                        page = pointHeight / viewHeight + (pointHeight % viewHeight > 0 ? 1 : 0);
                    } else {
                        page = getPage(href, dto.getMark_position());
                    }
                    dto.setPage_num(page);
                }
                calcScrapPageFinished(href, scrapList);
            }
        }
    }

    /**
     * Adds height plus margin for each measured content before loadHref, then the pending point,
     * e.g. heights 1000 and 800 with margin 20 and point 300 give 2140. Clearing loadHref and
     * point afterwards makes the jump happen only once.
     */
    private synchronized void calcScrollPoint() {
        if (loadHref == null) {
            return;
        }
        int totalHeight = 0;
        for (SpineItem item : contentList) {
            if (item.getHref().equals(loadHref)) {
                break;
            }
            if (item.getHeight() > 0) {
                totalHeight += item.getHeight() + mSetting.scrollMargin;
            }
        }
        if (isPointChanged) {
            scrollY = totalHeight + point;
            if (listener != null) {
                listener.setScrollPoint(scrollY);
            }
            isPointChanged = false;
            loadHref = null;
            point = 0;
        }

    }

    private void pageCountChanged(int pageCount) {
        if (calcCallBack != null) {
            calcCallBack.setIndicator(0, pageCount);
        }
    }

    private void calcTotalPageFinished() {
        if (scrapInfoCallback != null) {
            scrapInfoCallback.onFinishedCalcTotalPage();
        }
    }

    private void calcScrapPageFinished(String content, ArrayList<ReadInfoDTO> list) {
        if (scrapInfoCallback != null) {
            scrapInfoCallback.onFinishedCalcScrapPage(content, list);
        }
    }

    /**
     * called off method Event finished calculating all contents
     */
    private void onFinishedCalculation(int totalPage, int totalHeight) {
        // The totals passed in are only logged; the stored totals are recomputed from the database
        // rows by settingAllCalc.
        Log.d("Sooyoung-30", "onFinishedCalculation:" + totalPage + "," + totalHeight);

        settingAllCalc();

        pageCountChanged(getTotalPageCount());

        if (listener != null) {
            listener.changeTotalHeight(getTotalContentHeight());
            listener.changeAddInfoView(false);
        }

        calcTotalPageFinished();
    }

    /**
     * called off View Event Changed View<br>
     *
     * @param href
     * @param page
     * @param height
     * @param flag 0 for the left page, otherwise the right page
     */
    private void onChangedPage(String href, int page, int height, int flag) {
        // The scroll point is captured only when the page shown belongs to the content that was
        // requested; the shared lock keeps it consistent with calcScrollPoint.
        loadFinished = true;
        synchronized (this) {
            if (href.equals(loadHref)) {
                point = height;
                isPointChanged = true;
            }

            calcScrollPoint();
        }

        // Outside two-page view every report sets the left content; in two-page view flag 0
        // updates the left side and any other flag the right side.
        if (mSetting.isTwoPageView() == false) {
            if (leftContent == null) {
                leftContent = href;
            } else if (!href.equals(leftContent)) {
                leftContent = href;
            }
        } else {
            if (flag == 0) {
                if (!href.equals(leftContent)) {
                    leftContent = href;
                }
            } else {
                if (!href.equals(rightContent)) {
                    rightContent = href;
                }
            }
        }

        if (listener != null) {
            listener.changedPage(href, page, height, flag);
        }

        // Pruning runs after the shown contents are known, so they and their neighbours keep high
        // weights.
        closeUnusedContent(flag);
    }

    /**
     * called off method Event closed on the content <br>
     *
     * @param href
     */
    private void onClosedContent(String href) {
        // Clears the loaded flag and sets weight 0, which closeUnusedContent leaves untouched;
        // addUsedContent sets weight 1 when it moves the entry to the front or adds it new.
        for (SpineItem content : contentList) {
            if (content.getHref().equals(href)) {
                content.setLoaded(false);
                break;
            }
        }
        for (int i = 0; i < loadedContentsList.size(); i++) {
            LoadedContent content = loadedContentsList.get(i);
            if (content.name.equals(href)) {
                content.weight = 0;
                break;
            }
        }
    }

    /**
     * Weight 0 marks a closed content, 1 one that may be closed, and 5 or more one that must stay
     * open.
     */
    private class LoadedContent {
        public String name;
        public int weight;

        private LoadedContent(String name, int weight) {
            this.name = name;
            this.weight = weight;
        }
    }

    /**
     * Moves this content to the front of the loaded contents list.
     *
     * @param name
     */
    private synchronized void addUsedContent(String name) {
        // Keeps the list most-recent-first, e.g. [B, A] with A used becomes [A, B]; an unknown
        // name is added at the front with weight 1.
        for (int i = 0; i < loadedContentsList.size(); i++) {
            LoadedContent content = loadedContentsList.get(i);
            if (content.name.equals(name)) {
                if (i != 0) {
                    loadedContentsList.remove(i);
                    content.weight = 1;
                    loadedContentsList.addFirst(content);
                }
                return;
            }
        }

        loadedContentsList.addFirst(new LoadedContent(name, 1));
    }

    /**
     * Closes loaded contents that are not shown or next to the shown ones.
     */
    private synchronized void closeUnusedContent(int index) {
        // Neighbours are the content before the left one and the content after the right one, or
        // after the left one when a two-page left page was reported. Before anything is shown, the
        // neighbours of loadHref are used.
        SpineItem first = null;
        SpineItem last = null;
        if (leftContent != null) {
            first = findPrevSpine(leftContent);
            if (isTwoPageView() && index == 0)
                last = findNextSpine(leftContent);
        }
        if (rightContent != null) {
            last = findNextSpine(rightContent);
        }

        if (leftContent == null && first == null && loadHref != null) {
            first = findPrevSpine(loadHref);
        }
        if (isTwoPageView() && rightContent == null && last == null && loadHref != null) {
            last = findNextSpine(loadHref);
        }

        // weight the open contents; shown contents and their neighbours weigh most
        for (int i = 0; i < loadedContentsList.size(); i++) {
            // Weights: requested content 12, left 11, right 10, previous 9, next 8, last href
            // queried 5, anything else 1; closed entries at 0 keep their weight.
            LoadedContent content = loadedContentsList.get(i);
            if (content.weight <= 0) {
                continue;
            }

            if (content.name.equals(loadHref)) {
                content.weight = 12;
            } else if (content.name.equals(leftContent)) {
                content.weight = 11;
            } else if (content.name.equals(rightContent)) {
                content.weight = 10;
            } else if (first != null && content.name.equals(first.getHref())) {
                content.weight = 9;
            } else if (last != null && content.name.equals(last.getHref())) {
                content.weight = 8;
            } else if (content.name.equals(temporaryLoadContent)) {
                content.weight = 5;
            } else {
                content.weight = 1;
            }
        }

        // close weight-1 contents except the most recently used one
        boolean skipOne = false;
        // Keeps the first weight-1 entry, the most recently used, and closes every later one, e.g.
        // [E, C, B, A] with C shown and B as its neighbour closes only A.
        for (int i = 0; i < loadedContentsList.size(); i++) {
            LoadedContent content = loadedContentsList.get(i);
            if (content.weight >= 5) {
                continue;
            }

            if (!skipOne && content.weight == 1) {
                skipOne = true;
            } else if (skipOne && content.weight == 1) {
                closeContent(mHandle, content.name);
            }
        }

    }

    /**
     * Empty handler; media progress events, and the volume events below, are received and ignored.
     */
    private void onChangeMediaProgress(String type, String key, float progress) {
    }

    private void onChangeMediaVolume(String type, String key, float volume) {
    }

    public void changedMediaProgress(String type, String key, float progress) {
    }

    public void changedMediaVolume(String type, String key, float volume) {

    }

    /**
     * called from native code when media playback starts
     *
     * @param type
     * @param key
     */
    private boolean onStartMedia(String type, String key, Rect rect) {
        // Always lets playback start; the stop and pause handlers below do nothing.
        return true;
    }

    public void stoppedMedia(String type, String key) {

    }

    private void onStopMedia(String type, String key, Rect rect) {

    }

    private void onPauseMedia(String type, String key, Rect rect) {

    }

    private void onStartLayout(String href) {

    }

    private void onDrawSelectionStart(Rect cursorRect, String href, long startIndex, long endIndex) {

    }

    /**
     * Collects each memo bar's rectangle while the engine draws, for drawMemoBtn to place icons in
     * the same frame.
     */
    private void onDrawSelectionStop(Rect barRect, String href, long startIndex, long endIndex) {
        DrawMemo memo = new DrawMemo(href, startIndex, endIndex, barRect);
        drawMemoList.add(memo);
    }

    /**
     * Lets the engine ask the view to redraw; nothing happens without a listener.
     */
    private void onInvalidate() {
        if (listener != null) {
            listener.needsInvalidate();
        }
    }

    /**
     * Resets every measured count, height and loaded flag, so totals fall back to 0 until contents
     * are measured again under the new layout.
     */
    private synchronized void clearPageDatas() {
        for (SpineItem content : contentList) {
            content.setPageCount(0);
            content.setHeight(0);
            content.setLoaded(false);
        }
    }

    /**
     * Called only from the constructor; the handle it returns is stored in mHandle.
     */
    private native long newHandle(EpubSetting setting, AssetManager assetManager);

    private native void addScrap(long handle, String href, long startIndex, long endIndex, int infoType, int backgroundType, int backgroundColor);

    private native void changeDensity(long handle, int width, int height, float density);

    private native void changeFont(long handle, String familyName, String fontSize, String lineHeight, boolean useCssFontFamily, boolean useCssFontStyle);

    private native void changeFontFamily(long handle, String familyName);

    private native void changeFontSize(long handle, String fontSize);

    private native void changeLineHeight(long handle, String lineHeight);

    private native void changeOnePageView(long handle);

    private native void changeScrollView(long handle);

    private native void changeSize(long handle, int pageView, int pageWidth, int pageHeight, int centerMargin, int scrollMargin);

    private native void changeTextAlign(long handle, int align);

    private native void changeTextColor(long handle, int color, boolean cssColor);

    private native void changeTwoPageView(long handle);

    private native void changeUseCssFontFamily(long handle, boolean useCssFontFamily);

    private native void changeUseCssFontStyle(long handle, boolean useCssFontStyle);

    private native void changedMediaProgress(long handle, String type, String key, float progress);

    private native void changedMediaVolume(long handle, String type, String key, float volume);

    private native String content(long handle);

    private native int contentHeight(long handle);

    private native int contentHeight(long handle, String href);

    /**
     * Used by draw and captureView with the view rect's position and size as the target area in
     * the bitmap.
     */
    private native void draw(long handle, Bitmap bitmap, float offsetX, float offsetY, float width, float height);

    private native void drawOffest(long handle, String href, int offset, Bitmap bitmap, float offsetX, float offsetY, float width, float height);

    private native void drawPage(long handle, String href, int page, Bitmap bitmap, float offsetX, float offsetY, float width, float height);

    private native void readContent(long handle, String href);

    private native void drawSelection(long handle, String href, long startIndex, long endIndex, int backgroundType, int backgroundColor, boolean callInvalidate);

    private native void clearSelection(long handle);

    private native int errorCode(long handle);

    private native String errorMessage(long handle);

    private native String getCertBookNum(long handle);

    private native String getCertMeta(long handle, String name);

    private native String getCertUserNum(long handle);

    private native SentenceText getContentSentencePage(long handle, String href, int pageIdx, long objIdx, boolean isNext);

    private native SentenceText getContentSentenceScroll(long handle, String href, int offset, long objIdx);

    private native byte[] getImage(long handle, String fullName);

    private native long getObjectCount(long handle);

    private native long getObjectCount(long handle, String href, int pageIndex);

    private native long getObjectIndex(long handle);

    private native long getObjectIndex(long handle, String href, int page);

    private native long getObjectIndex(long handle, String href, Point point);

    private native ObjectInfo getObjectInfo(long handle, Point point, boolean findNearest);

    private native ObjectInfo getObjectInfo2(long handle, Point point, boolean findNearest);

    private native int getPage(long handle, String href, long objectId);

    private native int getPage(long handle, String href, String htf);

    private native boolean isCalcAll(long handle);

    private native String leftContent(long handle);

    private native int leftPage(long handle);

    private native boolean loadContent(long handle, String href);

    private native void loadFont(long handle, String name, String path) throws IOException;

    private native void loadId(long handle, String href, String htf);

    private native void loadObject(long handle, String href, long objectId);

    private native void loadPage(long handle, String href, int page);

    private native void loadPoint(long handle, String href, int point);

    private native void loadSearch(long handle, String href, long objectId, String queryString);

    private native void migrationMemo(long handle, String href, long startIndex, long endIndex, int infoType);

    private native void modifyScrap(long handle, String href, long startIndex, long endIndex, int backgroundType, int backgroundColor);

    private native void nextPage(long handle);

    private native boolean openBpubFile(long handle, String dataPath, String certPath, String deviceKey) throws OutOfMemoryError, IOException;

    private native boolean openEpubFile(long handle, String dataPath) throws OutOfMemoryError, IOException;

    private native boolean openKpubFile(long handle, String certPath) throws OutOfMemoryError, IOException;

    private native boolean openXHtmlFile(long handle, String dataPath) throws OutOfMemoryError, IOException;

    private native int page(long handle);

    private native int pageCount(long handle);

    private native int pageCount(long handle, String href);

    private native int point(long handle);

    private native int offset(long handle);

    private native int pointToPage(long handle, int point);

    private native int pageToPoint(long handle, int point);

    private native void prevPage(long handle);

    private native boolean readCertFile(long handle, String fileName) throws OutOfMemoryError, IOException;

    private native int point(long handle, String href, long objectId);

    private native int point(long handle, String href, String htf);

    private native void removeScrap(long handle, String href, long startIndex, long endIndex);

    private native String rightContent(long handle);

    private native int rightPage(long handle);

    /**
     * Used by setScrollY with old minus new position; a false result leaves scrollY unchanged.
     */
    private native boolean scroll(long handle, int offset);

    private native void search(long handle, String queryString, SearchContext ctx, SearchResultCallback callback);

    private native void clearSearchData(long handle);

    private native void setSurfaceResources(long handle, Bitmap startCursor, Bitmap endCursor, Bitmap memoIcon);

    private native void setSelectionRect(long handle, int x, int y, int width, int height, int color);

    private native void setSelectionCursorRect(long handle, int startEnd, int x, int y, int width, int height);

    private native void setSelectionBarRect(long handle, int startEnd, int x, int y, int width, int height, int color);

    private native void stopSearch(long handle);

    private native void stoppedMedia(long handle, String type, String key);

    private native String selectionText(long handle, String href, long startIndex, long endIndex);

    private native String selectionTextWithTag(long handle, String href, long startIndex, long endIndex);

    /**
     * Called only from close, which then sets mHandle to 0 so the handle is never closed twice.
     */
    private native void closeHandle(long handle);

    private native int totalLeftPage(long handle);

    private native int totalRightPage(long handle);

    private native long totalContentHeight(long handle);

    private native String objectText(long handle, String href, long startId, long endId);

    private native int totalPage(long handle);

    /**
     * getTotalPageCount treats -1 from this call as an unknown total.
     */
    private native int totalPageCount(long handle);

    private native void touchCancelled(long handle, Point point);

    /**
     * Called by closeUnusedContent; the Java state for the content is reset in onClosedContent.
     */
    private native void closeContent(long handle, String href);

    private native boolean touchDown(long handle, Point point);

    private native void touchMove(long handle, Point point);

    private native void touchUp(long handle, Point point);

    private native void openFootnote(long handle);

    private native void closeFootnote(long handle);

    private native boolean isOpendFootnote(long handle);

    /**
     * setKpcMemorySize must succeed before these writes; readKpcDrm25 then writes the decrypted
     * bytes in chunks of at most 4096.
     */
    private native void writeKpcData(long handle, byte[] b, int off, int len);
    private native boolean setKpcMemorySize(long handle, long size)throws OutOfMemoryError;

    private native long getLineObjectCount(long handle, Point point);

    private native Rect getObjectRect(long handle, String location, long objectIndex);

    private native Rect getObjectRectInPage(long handle, String location, int page, long objectIndex);

    private native boolean hasNextObjectOnView(long handle, Point point);

    private native boolean isLastLineInContent(long handle, Point point);

    private native boolean hasNextObjectInContent(long handle, Point point);

    private native boolean isFirstLineInContent(long handle, Point point);

    private native boolean hasPreviousObjectInContent(long handle, Point point);

    /**
     * Media touch
     */
    public boolean isMediaTouched() {
        return isMediaTouched;
    }

    /**
     * Without a handle the previous media-touch state is returned unchanged.
     */
    public boolean touchDown(Point point) {
        if (mHandle != 0) {
            isMediaTouched = touchDown(mHandle, point);
        }
        return isMediaTouched;
    }

    public void touchMove(Point point) {
        if (mHandle != 0) {
            touchMove(mHandle, point);
        }
    }

    /**
     * The media-touch flag is cleared even when no engine handle exists.
     */
    public void touchUp(Point point) {
        if (mHandle != 0) {
            touchUp(mHandle, point);
        }
        isMediaTouched = false;
    }

    public void touchCancelled(Point point) {
        isMediaTouched = false;
        if (mHandle != 0) {
            touchCancelled(mHandle, point);
        }
    }

    public void openFootnote() {
        if (mHandle != 0) {
            openFootnote(mHandle);
        }
    }

    public void closeFootnote() {
        if (mHandle != 0) {
            closeFootnote(mHandle);
        }
    }

    public boolean isOpendFootnote() {
        if (mHandle != 0) {
            return isOpendFootnote(mHandle);
        }
        return false;
    }

    /**
     * Draws the memo icon centred on the bottom-right corner of each memo bar whose start and end
     * match a stored memo, e.g. a 40x40 icon on a bar ending at right 500, bottom 300 gets bounds
     * 480,280 to 520,320. Nothing is drawn without an icon, stored highlights or memo bars.
     */
    private void drawMemoBtn(Canvas canvas) {
        if (memoBtn == null) {
            return;
        }

        if (highlighterPenList == null || highlighterPenList.isEmpty() || drawMemoList == null || drawMemoList.isEmpty()) {
            return;
        }
        Rect rect = new Rect(0, 0, memoBtn.getMinimumWidth(), memoBtn.getMinimumHeight());
        for (DrawMemo dmemo : drawMemoList) {
            for (ReadInfoDTO dto : highlighterPenList) {
                // info type 3: memo
                if (dto.getInfo_type() == 3) {
                    if (dmemo.getStart() == (int) dto.getMark_position()) {
                        if (dmemo.getEnd() == (int) dto.getMark_position_end()) {
                            Rect tempRect = new Rect(rect);
                            tempRect.offset(dmemo.getRect().right - rect.width() / 2, dmemo.getRect().bottom - rect.height() / 2);

                            memoBtn.setBounds(tempRect);
                            memoBtn.draw(canvas);
                        }
                    }
                }
            }
        }
    }

    public void setMemoBtn(Drawable drawable) {
        memoBtn = drawable;
    }

    /**
     * Re-reads highlights and memos from the database so drawMemoBtn uses the saved state.
     */
    public void updateHighlighterPenList() {
        highlighterPenList = mylibraryManager.selectHighlighterPenList(getBookNum(), getSplitNum(), getFileType());
    }

    @Override
    public void draw(Canvas canvas) {
        // The buffer swap and background fill happen under the lock; the native draw then runs on
        // the chosen buffer outside it.
        synchronized (mBufferLock) {
            // swap the double buffer
            if (mDrawBuffer0 == mBufferedBitmap0) {
                mDrawBuffer0 = mBufferedBitmap1;
            } else {
                mDrawBuffer0 = mBufferedBitmap0;
            }

            if (mDrawBuffer0 == null) {
                return;
            }

            Canvas textLayer = new Canvas(mDrawBuffer0);
            textLayer.drawColor(BookPlayer.getInstance().getPreference().getBackgroundColor());
        }

        // Emptied before the native draw, which refills it through onDrawSelectionStop for this
        // frame.
        drawMemoList.clear();

        // The engine draws into the view rect's area of the buffer, then the whole buffer is
        // copied to the canvas at 0,0 and memo icons go on top.
        draw(mHandle, mDrawBuffer0, viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
        canvas.drawBitmap(mDrawBuffer0, 0, 0, null);
        drawMemoBtn(canvas);
    }

    public void setSurfaceResources(Bitmap startCursor, Bitmap endCursor, Bitmap memoIcon) {
        if (mHandle == 0) {
            return;
        }
        setSurfaceResources(mHandle, startCursor, endCursor, memoIcon);
    }

    /**
     * Each Rect is passed to the engine as left, top, width and height, e.g. 10,20 to 110,70
     * becomes 10, 20, 100, 50.
     */
    public void setSelectionRect(Rect rect, int color) {
        if (mHandle == 0) {
            return;
        }
        setSelectionRect(mHandle, rect.left, rect.top, rect.width(), rect.height(), color);
    }

    public void setSelectionCursorRect(int startOrEnd, Rect rect) {
        if (mHandle == 0) {
            return;
        }
        setSelectionCursorRect(mHandle, startOrEnd, rect.left, rect.top, rect.width(), rect.height());
    }

    public void setSelectionBarRect(int startOrEnd, Rect rect, int color) {
        if (mHandle == 0) {
            return;
        }
        setSelectionBarRect(mHandle, startOrEnd, rect.left, rect.top, rect.width(), rect.height(), color);
    }

    /**
     * Exposes the engine handle through the SurfaceRenderer interface; 0 after close.
     */
    @Override
    public long nativeHandle() {
        return mHandle;
    }

    /**
     * Draws the current view straight into the caller's bitmap, with no background fill, buffer
     * swap or memo icons.
     */
    public void captureView(Bitmap bitmap) {
        draw(mHandle, bitmap, viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
    }

    /**
     * Without a handle the object queries return 0, null or false.
     */
    public long getLineObjectCount(Point point) {
        if (mHandle == 0) {
            return 0;
        }
        return getLineObjectCount(mHandle, point);
    }

    public Rect getObjectRect(String location, long objectIndex) {
        if (mHandle == 0) {
            return null;
        }
        return getObjectRect(mHandle, location, objectIndex);
    }

    public Rect getObjectRectInPage(String location, int page, long objectIndex) {
        if (mHandle == 0) {
            return null;
        }
        return getObjectRectInPage(mHandle, location, page, objectIndex);
    }

    public boolean hasNextObjectOnView(Point point) {
        if (mHandle == 0) {
            return false;
        }
        return hasNextObjectOnView(mHandle, point);
    }

    public boolean isLastLineInContent(Point point) {
        if (mHandle == 0) {
            return false;
        }
        return isLastLineInContent(mHandle, point);
    }

    public boolean hasNextObjectInContent(Point point) {
        if (mHandle == 0) {
            return false;
        }
        return hasNextObjectInContent(mHandle, point);
    }

    public boolean isFirstLineInContent(Point point) {
        if (mHandle == 0) {
            return false;
        }
        return isFirstLineInContent(mHandle, point);
    }

    public boolean hasPreviousObjectInContent(Point point) {
        if (mHandle == 0) {
            return false;
        }
        return hasPreviousObjectInContent(mHandle, point);
    }

}
