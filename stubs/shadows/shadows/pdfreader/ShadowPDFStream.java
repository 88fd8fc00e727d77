/*
 * Stand-in for the native stream of the PDF library (libFrameWork2 / libDrm2) behind
 * com.melveto.pdfreader.PDFStream's `native` methods: a Robolectric shadow reading the file bytes
 * that ShadowPdfPlayer.readFileToStream handed out.
 */
package shadows.pdfreader;

import com.melveto.pdfreader.PDFStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFStream.class)
public class ShadowPDFStream {

    @Implementation
    protected int getSize(long handle) {
        ShadowPdfPlayer.Stream s = ShadowPdfPlayer.streams.get(handle);
        return s == null ? 0 : s.data.length;
    }

    @Implementation
    protected int read(long handle, byte[] buf) {
        ShadowPdfPlayer.Stream s = ShadowPdfPlayer.streams.get(handle);
        if (s == null || s.position >= s.data.length) {
            return 0;
        }
        int n = Math.min(buf.length, s.data.length - s.position);
        System.arraycopy(s.data, s.position, buf, 0, n);
        s.position += n;
        return n;
    }

    @Implementation
    protected boolean seek(long handle, int offset) {
        ShadowPdfPlayer.Stream s = ShadowPdfPlayer.streams.get(handle);
        if (s == null || offset < 0 || offset > s.data.length) {
            return false;
        }
        s.position = offset;
        return true;
    }

    @Implementation
    protected int tell(long handle) {
        ShadowPdfPlayer.Stream s = ShadowPdfPlayer.streams.get(handle);
        return s == null ? 0 : s.position;
    }

    @Implementation
    protected void close(long handle) {
        ShadowPdfPlayer.streams.remove(handle);
    }
}
