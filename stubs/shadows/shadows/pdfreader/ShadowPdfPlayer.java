/*
 * Stand-in for the native PDF renderer and DRM library (libPdfReaderWrap with libFrameWork2 and
 * libDrm2) behind com.melveto.pdfreader.PdfPlayer's `native` methods: a Robolectric shadow, since
 * that library is not to be had. It is a plain renderer doing real work on the real file: openFile
 * on a plain PDF (no certificate) reads it through the Radaee stand-in's Document (page count, page
 * sizes, outline); gotoPage/drawPage fill the bitmap with a plain page colour at the asked size;
 * readFile / readFileToStream hand the file's bytes on (PDFStream reads them through
 * ShadowPDFStream). Every DRM call refuses: certificates are not read, a file opened with a
 * certificate (format 8), a KPDF (format 15) and its memory are refused, and the error code then
 * reads DRM_REFUSED.
 */
package shadows.pdfreader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melveto.pdf.OutLine;
import com.melveto.pdf.OutLineItem;
import com.melveto.pdfreader.PdfPlayer;
import com.radaee.pdf.Document;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfPlayer.class)
public class ShadowPdfPlayer {
    /** Error code after a plain file could not be read as a PDF. */
    public static final int FILE_DAMAGED = 3;
    /** Error code after any DRM call: no licence, no certificate, nothing decrypted. */
    public static final int DRM_REFUSED = 12;
    /** The plain colour pages are drawn in. */
    public static final int PAGE_COLOR = Color.WHITE;

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Opened> handles = new ConcurrentHashMap<Long, Opened>();
    /** Streams made by readFileToStream, read by ShadowPDFStream. */
    static final Map<Long, Stream> streams = new ConcurrentHashMap<Long, Stream>();

    private static final class Opened {
        String path;
        Document document;
        int page;
        int errorCode;
    }

    static final class Stream {
        final byte[] data;
        int position;

        Stream(byte[] data) {
            this.data = data;
        }
    }

    private static Opened opened(long handle) {
        Opened o = handles.get(handle);
        return o != null ? o : new Opened();
    }

    @Implementation
    protected long newHandle() {
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, new Opened());
        return handle;
    }

    @Implementation
    protected void freeHandle(long handle) {
        Opened o = handles.remove(handle);
        if (o != null && o.document != null) {
            o.document.Close();
        }
    }

    @Implementation
    protected boolean readCertFile(long handle, String certPath) {
        opened(handle).errorCode = DRM_REFUSED;
        return false;
    }

    @Implementation
    protected String getCertMeta(long handle, String key) {
        return null;
    }

    @Implementation
    protected boolean openFile(long handle, String filename) {
        Opened o = opened(handle);
        Document doc = new Document();
        if (doc.Open(filename, null) != Document.ERR_NONE) {
            o.errorCode = FILE_DAMAGED;
            return false;
        }
        o.path = filename;
        o.document = doc;
        o.page = 0;
        o.errorCode = 0;
        return true;
    }

    @Implementation
    protected boolean openFile(long handle, String cert, String filename, String userKey) {
        opened(handle).errorCode = DRM_REFUSED;
        return false;
    }

    @Implementation
    protected int countPagesInternal(long handle) {
        Document doc = opened(handle).document;
        return doc == null ? 0 : doc.GetPageCount();
    }

    @Implementation
    protected void gotoPageInternal(long handle, int pageNo) {
        Opened o = opened(handle);
        if (o.document != null && pageNo >= 0 && pageNo < o.document.GetPageCount()) {
            o.page = pageNo;
        }
    }

    @Implementation
    protected float getPageWidth(long handle) {
        Opened o = opened(handle);
        return o.document == null ? 0 : o.document.GetPageWidth(o.page);
    }

    @Implementation
    protected float getPageHeight(long handle) {
        Opened o = opened(handle);
        return o.document == null ? 0 : o.document.GetPageHeight(o.page);
    }

    @Implementation
    protected boolean drawPage(long handle, Bitmap bitmap, int destOnDeviceWidth, int destOnDeviceHeight,
            int startX, int startY, int partWidth, int partHeight) {
        if (opened(handle).document == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        bitmap.eraseColor(PAGE_COLOR);
        return true;
    }

    @Implementation
    protected boolean updatePageInternal(long handle, Bitmap bitmap, int destOnDeviceWidth, int destOnDeviceHeight,
            int startX, int startY, int partWidth, int partHeight, int pNo) {
        gotoPageInternal(handle, pNo);
        return drawPage(handle, bitmap, destOnDeviceWidth, destOnDeviceHeight, startX, startY, partWidth, partHeight);
    }

    @Implementation
    protected OutLine getOutlineInternal(long handle) {
        Document doc = opened(handle).document;
        Document.Outline first = doc == null ? null : doc.GetOutlines();
        if (first == null) {
            return null;
        }
        OutLine outline = new OutLine();
        addOutlines(outline, first, 0);
        return outline;
    }

    private static void addOutlines(OutLine outline, Document.Outline item, int level) {
        for (; item != null; item = item.GetNext()) {
            outline.addOutLineItem(new OutLineItem(level, item.GetLabel(), item.GetDest()));
            addOutlines(outline, item.GetChild(), level + 1);
        }
    }

    @Implementation
    protected boolean hasOutlineInternal(long handle) {
        Document doc = opened(handle).document;
        return doc != null && doc.GetOutlines() != null;
    }

    @Implementation
    protected boolean openKpdfFile(long handle) {
        opened(handle).errorCode = DRM_REFUSED;
        return false;
    }

    @Implementation
    protected boolean setKpcMemorySize(long handle, long size) {
        opened(handle).errorCode = DRM_REFUSED;
        return false;
    }

    @Implementation
    protected void writeKpcData(long handle, byte[] buffer, int offset, int size) {
    }

    @Implementation
    protected int getErrorCodeInternal(long handle) {
        return opened(handle).errorCode;
    }

    @Implementation
    protected String fileFormatInternal(long handle) {
        return opened(handle).document == null ? null : "PDF";
    }

    /** The bytes of the plain file this handle has open; a certificate (DRM) is refused. */
    @Implementation
    protected byte[] readFile(long handle, String certPath, String filename, String userKey) throws IOException {
        Opened o = opened(handle);
        if (certPath != null || o.document == null || !filename.equals(o.path)) {
            o.errorCode = certPath != null ? DRM_REFUSED : o.errorCode;
            return null;
        }
        return Files.readAllBytes(Paths.get(filename));
    }

    @Implementation
    protected long readFileToStream(long handle, String certPath, String filename, String userKey) throws IOException {
        byte[] data = readFile(handle, certPath, filename, userKey);
        if (data == null) {
            return 0;
        }
        long stream = lastHandle.incrementAndGet();
        streams.put(stream, new Stream(data));
        return stream;
    }
}
