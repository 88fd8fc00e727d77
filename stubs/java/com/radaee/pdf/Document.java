/*
 * Stand-in for the Radaee PDF SDK's com.radaee.pdf.Document (renderer, not served by any registry):
 * an open PDF document. This plain renderer reads the real PDF bytes it is given (a file path or an
 * RDStream): the page count and page sizes come from the page tree (/Pages, /Kids, /Page objects
 * with their MediaBox and Rotate, inherited from the parent nodes), also when those objects sit in
 * compressed object streams; the outline (GetOutlines) from /Outlines; the text of a page (see
 * Page.ObjsStart) from its content streams. Page content is not drawn (see Page). Only the members
 * the project and its PDF viewers call.
 */
package com.radaee.pdf;

import com.radaee.comm.RDStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Document {
    /** Open results: 0 is success. */
    public static final int ERR_NONE = 0;
    /** The data is no PDF, or no page can be found in it. */
    public static final int ERR_DAMAGED = -3;
    /** The file or stream cannot be read. */
    public static final int ERR_ACCESS = -10;

    /** US Letter, for a page whose tree gives no MediaBox. */
    private static final float[] DEFAULT_BOX = {0, 0, 612, 792};

    /** The open document; null while none is open. */
    private volatile PdfFile pdf;

    /** An outline (bookmark) entry: its title, the page it leads to, its first child and next sibling. */
    public static class Outline {
        private final String label;
        private final int dest;
        Outline child;
        Outline next;

        Outline(String label, int dest) {
            this.label = label;
            this.dest = dest;
        }

        public String GetLabel() {
            return label;
        }

        /** The page (from 0) the entry leads to, or -1. */
        public int GetDest() {
            return dest;
        }

        public Outline GetChild() {
            return child;
        }

        public Outline GetNext() {
            return next;
        }
    }

    public Document() {
    }

    /** Opens the PDF file at path. Returns 0, or a negative error code. */
    public int Open(String path, String password) {
        // The password argument is never read here, so an encrypted file is parsed as if it had
        // none. The Radaee SDK uses the password to open encrypted documents and returns a
        // negative code when a needed one is missing.
        Close();
        byte[] data;
        try (InputStream in = new FileInputStream(new File(path))) {
            data = readAll(in);
        } catch (IOException | RuntimeException e) {
            return ERR_ACCESS;
        }
        return load(data);
    }

    /** Opens the PDF held by stream, read from its start. Returns 0, or a negative error code. */
    public int OpenStream(RDStream stream, String password) {
        // As in Open, the password is ignored in this stub, whereas the Radaee SDK uses it for
        // encrypted documents.
        Close();
        if (stream == null) {
            return ERR_ACCESS;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        stream.seek(0);
        int read;
        while ((read = stream.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return load(out.toByteArray());
    }

    public int GetPageCount() {
        PdfFile p = pdf;
        return p == null ? 0 : p.pages.size();
    }

    public float GetPageWidth(int pageno) {
        PdfFile.PageInfo page = pageInfo(pageno);
        return page == null ? 0 : page.width;
    }

    public float GetPageHeight(int pageno) {
        PdfFile.PageInfo page = pageInfo(pageno);
        return page == null ? 0 : page.height;
    }

    /** The page at pageno (from 0), or null when there is no such page. */
    public Page GetPage(int pageno) {
        if (pageInfo(pageno) == null) {
            return null;
        }
        return new Page(this, pageno);
    }

    /** The first top-level outline entry, or null when the document has no outline. */
    public Outline GetOutlines() {
        PdfFile p = pdf;
        if (p == null) {
            return null;
        }
        try {
            return p.outlines();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void Close() {
        // Only the parsed data is dropped here, for the garbage collector to reclaim. The Radaee
        // SDK's Close also frees the native document that it holds.
        pdf = null;
    }

    private PdfFile.PageInfo pageInfo(int pageno) {
        PdfFile p = pdf;
        return p == null || pageno < 0 || pageno >= p.pages.size() ? null : p.pages.get(pageno);
    }

    /** The characters of page pageno with their boxes; none when it cannot be read. */
    TextChars pageText(int pageno) {
        PdfFile p = pdf;
        PdfFile.PageInfo page = pageInfo(pageno);
        TextChars chars = new TextChars();
        if (p != null && page != null) {
            try {
                p.readText(page, chars);
            } catch (RuntimeException e) {
                // text up to the damaged part
            }
        }
        return chars;
    }

    private int load(byte[] data) {
        PdfFile p;
        try {
            p = new PdfFile(data);
        } catch (RuntimeException e) {
            return ERR_DAMAGED;
        }
        if (p.pages.isEmpty()) {
            return ERR_DAMAGED;
        }
        pdf = p;
        return ERR_NONE;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }

    /** The text of a page: one char per entry, with its box [left, bottom, right, top] in page space. */
    static final class TextChars {
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<float[]>();

        void add(char c, float[] box) {
            text.append(c);
            boxes.add(box);
        }
    }

    /** PDF values: names, strings, indirect references, operators; numbers are Double, dictionaries Map, arrays List. */
    private static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }
    }

    private static final class Str {
        final byte[] bytes;

        Str(byte[] bytes) {
            this.bytes = bytes;
        }

        /** As a text string: UTF-16BE with its mark, UTF-8 with its mark, otherwise one char per byte. */
        String text() {
            if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
            }
            if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
                return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
            }
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static final class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    private static final class Op {
        final String name;

        Op(String name) {
            this.name = name;
        }
    }

    /** The objects of a PDF file, its pages, outline and page text. */
    private static final class PdfFile {
        private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
        private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

        final class PageInfo {
            int objNum = -1;
            float[] box;
            float width;
            float height;
            Map<String, Object> resources;
            Object contents;
        }

        private final String text;
        private final Map<Integer, Object> objects = new HashMap<Integer, Object>();
        /** Where the data of each stream object lies in text: start and end. */
        private final Map<Integer, int[]> streams = new HashMap<Integer, int[]>();
        private final List<Integer> pageObjectsInFileOrder = new ArrayList<Integer>();
        private final Map<Integer, FontInfo> fonts = new HashMap<Integer, FontInfo>();
        private Object root;
        final List<PageInfo> pages = new ArrayList<PageInfo>();

        PdfFile(byte[] data) {
            // one char per byte, so offsets in text are offsets in the file
            text = new String(data, StandardCharsets.ISO_8859_1);
            int header = text.indexOf("%PDF-");
            if (header < 0 || header > 1024) {
                return;
            }
            readObjects();
            readTrailers();
            readPages();
        }

        private Map<String, Object> catalog() {
            Map<String, Object> catalog = dict(resolve(root));
            if (catalog == null) {
                for (Object o : objects.values()) {
                    Map<String, Object> d = dict(o);
                    if (d != null && isType(d, "Catalog")) {
                        catalog = d;
                    }
                }
            }
            return catalog;
        }

        private void readPages() {
            Map<String, Object> catalog = catalog();
            if (catalog != null) {
                walk(catalog.get("Pages"), null, null, null, new HashSet<Integer>());
            }
            if (pages.isEmpty()) {
                // no usable tree: the page objects in the order the file holds them
                for (Integer num : pageObjectsInFileOrder) {
                    Map<String, Object> page = dict(objects.get(num));
                    if (page != null && isType(page, "Page")) {
                        addPage(num, page, inherited(page, "MediaBox"), inherited(page, "Rotate"), dict(resolve(inherited(page, "Resources"))));
                    }
                }
            }
        }

        private void walk(Object nodeRef, Object box, Object rotate, Map<String, Object> resources, Set<Integer> seen) {
            if (nodeRef instanceof Ref && !seen.add(((Ref) nodeRef).num)) {
                return;
            }
            Map<String, Object> node = dict(resolve(nodeRef));
            if (node == null) {
                return;
            }
            if (node.containsKey("MediaBox")) box = node.get("MediaBox");
            if (node.containsKey("Rotate")) rotate = node.get("Rotate");
            if (node.containsKey("Resources")) resources = dict(resolve(node.get("Resources")));
            Object kids = resolve(node.get("Kids"));
            if (isType(node, "Page") || (!(kids instanceof List) && !isType(node, "Pages"))) {
                addPage(nodeRef instanceof Ref ? ((Ref) nodeRef).num : -1, node, box, rotate, resources);
            } else if (kids instanceof List) {
                for (Object kid : (List<?>) kids) {
                    walk(kid, box, rotate, resources, seen);
                }
            }
        }

        private Object inherited(Map<String, Object> node, String key) {
            Set<Map<String, Object>> seen = new HashSet<Map<String, Object>>();
            while (node != null && seen.add(node)) {
                if (node.containsKey(key)) {
                    return node.get(key);
                }
                node = dict(resolve(node.get("Parent")));
            }
            return null;
        }

        private void addPage(int objNum, Map<String, Object> node, Object box, Object rotate, Map<String, Object> resources) {
            PageInfo page = new PageInfo();
            page.objNum = objNum;
            page.box = rect(box);
            page.resources = resources;
            page.contents = node.get("Contents");
            float w = Math.abs(page.box[2] - page.box[0]);
            float h = Math.abs(page.box[3] - page.box[1]);
            Object r = resolve(rotate);
            int degrees = r instanceof Double ? (((((Double) r).intValue() % 360) + 360) % 360) : 0;
            page.width = degrees == 90 || degrees == 270 ? h : w;
            page.height = degrees == 90 || degrees == 270 ? w : h;
            pages.add(page);
        }

        private float[] rect(Object box) {
            Object b = resolve(box);
            if (b instanceof List && ((List<?>) b).size() == 4) {
                float[] rect = new float[4];
                for (int i = 0; i < 4; i++) {
                    Object v = resolve(((List<?>) b).get(i));
                    if (!(v instanceof Double)) {
                        return DEFAULT_BOX;
                    }
                    rect[i] = ((Double) v).floatValue();
                }
                if (rect[2] != rect[0] && rect[3] != rect[1]) {
                    return new float[] {Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3])};
                }
            }
            return DEFAULT_BOX;
        }

        /** Every "n g obj" in file order; a later definition of a number replaces an earlier one. */
        private void readObjects() {
            Matcher m = OBJ.matcher(text);
            int from = 0;
            while (from < text.length() && m.find(from)) {
                int num = Integer.parseInt(m.group(1));
                Parser p = new Parser(text, m.end(), false);
                int next = m.end();
                try {
                    Object value = p.value();
                    next = p.pos;
                    objects.put(num, value);
                    streams.remove(num);
                    Map<String, Object> d = dict(value);
                    if (d != null && isType(d, "Page")) {
                        pageObjectsInFileOrder.add(num);
                    }
                    int streamEnd = streamEnd(p);
                    if (streamEnd > 0) {
                        streams.put(num, new int[] {p.pos, streamEnd});
                        if (d != null && isType(d, "ObjStm")) {
                            readObjectStream(num, d);
                        }
                        if (d != null && isType(d, "XRef") && d.containsKey("Root")) {
                            root = d.get("Root");
                        }
                        next = streamEnd;
                    }
                } catch (RuntimeException e) {
                    // a damaged object is skipped
                }
                from = Math.max(next, m.end());
            }
        }

        /** When a stream follows the object's value: moves p to its data and returns where it ends. */
        private int streamEnd(Parser p) {
            p.skipSpace();
            if (!text.startsWith("stream", p.pos)) {
                return -1;
            }
            int start = p.pos + "stream".length();
            if (start < text.length() && text.charAt(start) == '\r') start++;
            if (start < text.length() && text.charAt(start) == '\n') start++;
            int end = text.indexOf("endstream", start);
            if (end < 0) {
                return -1;
            }
            p.pos = start;
            return end;
        }

        /** The data of stream object num, decoded; null when it has a filter this reader lacks. */
        private byte[] streamData(int num) {
            int[] at = streams.get(num);
            Map<String, Object> d = dict(objects.get(num));
            if (at == null || d == null) {
                return null;
            }
            byte[] bytes = text.substring(at[0], at[1]).getBytes(StandardCharsets.ISO_8859_1);
            Object filter = resolve(d.get("Filter"));
            if (filter instanceof List && ((List<?>) filter).size() == 1) {
                filter = resolve(((List<?>) filter).get(0));
            }
            if (filter == null) {
                return bytes;
            }
            if (filter instanceof Name && "FlateDecode".equals(((Name) filter).value)) {
                return inflate(bytes);
            }
            return null;
        }

        /** The objects packed in a compressed object stream (/Type /ObjStm). */
        private void readObjectStream(int num, Map<String, Object> d) {
            byte[] bytes = streamData(num);
            Object n = resolve(d.get("N"));
            Object first = resolve(d.get("First"));
            if (bytes == null || !(n instanceof Double) || !(first instanceof Double)) {
                return;
            }
            String content = new String(bytes, StandardCharsets.ISO_8859_1);
            Parser header = new Parser(content, 0, false);
            int count = ((Double) n).intValue();
            int base = ((Double) first).intValue();
            for (int i = 0; i < count; i++) {
                Object objNum = header.value();
                Object offset = header.value();
                if (!(objNum instanceof Double) || !(offset instanceof Double)) {
                    return;
                }
                try {
                    Object value = new Parser(content, base + ((Double) offset).intValue(), false).value();
                    int on = ((Double) objNum).intValue();
                    objects.put(on, value);
                    streams.remove(on);
                    Map<String, Object> od = dict(value);
                    if (od != null && isType(od, "Page")) {
                        pageObjectsInFileOrder.add(on);
                    }
                } catch (RuntimeException e) {
                    // a damaged object is skipped
                }
            }
        }

        private static byte[] inflate(byte[] bytes) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(bytes);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int len = inflater.inflate(buf);
                    if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
                return out.toByteArray();
            } catch (DataFormatException e) {
                return null;
            } finally {
                inflater.end();
            }
        }

        /** The /Root of the last trailer dictionary (cross-reference streams are read with the objects). */
        private void readTrailers() {
            int at = text.lastIndexOf("trailer");
            while (at >= 0) {
                try {
                    Map<String, Object> trailer = dict(new Parser(text, at + "trailer".length(), false).value());
                    if (trailer != null && trailer.containsKey("Root")) {
                        root = trailer.get("Root");
                        return;
                    }
                } catch (RuntimeException e) {
                    // look at the trailer before
                }
                at = at > 0 ? text.lastIndexOf("trailer", at - 1) : -1;
            }
        }

        private Object resolve(Object value) {
            Set<Integer> seen = new HashSet<Integer>();
            while (value instanceof Ref && seen.add(((Ref) value).num)) {
                value = objects.get(((Ref) value).num);
            }
            return value instanceof Ref ? null : value;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> dict(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : null;
        }

        private boolean isType(Map<String, Object> d, String type) {
            Object t = resolve(d.get("Type"));
            return t instanceof Name && type.equals(((Name) t).value);
        }

        private static String nameOrString(Object value) {
            if (value instanceof Name) return ((Name) value).value;
            if (value instanceof Str) return ((Str) value).text();
            return null;
        }

        // ---------------------------------------------------------------- outline

        Outline outlines() {
            Map<String, Object> catalog = catalog();
            Map<String, Object> root = catalog == null ? null : dict(resolve(catalog.get("Outlines")));
            return root == null ? null : outlineList(root.get("First"), catalog, new HashSet<Integer>());
        }

        private Outline outlineList(Object first, Map<String, Object> catalog, Set<Integer> seen) {
            Outline head = null;
            Outline last = null;
            Object itemRef = first;
            while (itemRef != null) {
                if (itemRef instanceof Ref && !seen.add(((Ref) itemRef).num)) {
                    break;
                }
                Map<String, Object> item = dict(resolve(itemRef));
                if (item == null) {
                    break;
                }
                Object title = resolve(item.get("Title"));
                Outline o = new Outline(title instanceof Str ? ((Str) title).text() : "", destPage(item, catalog));
                o.child = outlineList(item.get("First"), catalog, seen);
                if (head == null) {
                    head = o;
                } else {
                    last.next = o;
                }
                last = o;
                itemRef = item.get("Next");
            }
            return head;
        }

        /** The page index an outline item leads to: its /Dest, or the /D of a GoTo action /A. */
        private int destPage(Map<String, Object> item, Map<String, Object> catalog) {
            Object dest = resolve(item.get("Dest"));
            if (dest == null) {
                Map<String, Object> action = dict(resolve(item.get("A")));
                if (action != null && "GoTo".equals(nameOrString(resolve(action.get("S"))))) {
                    dest = resolve(action.get("D"));
                }
            }
            String named = nameOrString(dest);
            if (named != null) {
                dest = namedDest(named, catalog);
            }
            Map<String, Object> destDict = dict(dest);
            if (destDict != null) {
                dest = resolve(destDict.get("D"));
            }
            if (dest instanceof List && !((List<?>) dest).isEmpty()) {
                Object target = ((List<?>) dest).get(0);
                if (target instanceof Ref) {
                    int num = ((Ref) target).num;
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i).objNum == num) {
                            return i;
                        }
                    }
                } else if (target instanceof Double) {
                    return ((Double) target).intValue();
                }
            }
            return -1;
        }

        /** A named destination: from the catalog's /Dests, or the /Dests name tree under /Names. */
        private Object namedDest(String name, Map<String, Object> catalog) {
            Map<String, Object> dests = dict(resolve(catalog.get("Dests")));
            if (dests != null && dests.containsKey(name)) {
                return resolve(dests.get(name));
            }
            Map<String, Object> names = dict(resolve(catalog.get("Names")));
            return names == null ? null : nameTreeLookup(names.get("Dests"), name, new HashSet<Integer>());
        }

        private Object nameTreeLookup(Object nodeRef, String name, Set<Integer> seen) {
            if (nodeRef instanceof Ref && !seen.add(((Ref) nodeRef).num)) {
                return null;
            }
            Map<String, Object> node = dict(resolve(nodeRef));
            if (node == null) {
                return null;
            }
            Object names = resolve(node.get("Names"));
            if (names instanceof List) {
                List<?> list = (List<?>) names;
                for (int i = 0; i + 1 < list.size(); i += 2) {
                    if (name.equals(nameOrString(resolve(list.get(i))))) {
                        return resolve(list.get(i + 1));
                    }
                }
            }
            Object kids = resolve(node.get("Kids"));
            if (kids instanceof List) {
                for (Object kid : (List<?>) kids) {
                    Object found = nameTreeLookup(kid, name, seen);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        // ---------------------------------------------------------------- page text

        /** A font's codes: one or two bytes each, their Unicode text and their widths (1/1000 em). */
        private final class FontInfo {
            boolean twoByte;
            final Map<Integer, String> toUnicode = new HashMap<Integer, String>();
            final Map<Integer, Float> widths = new HashMap<Integer, Float>();
            float defaultWidth = 500;
            final Map<Integer, String> differences = new HashMap<Integer, String>();

            FontInfo(Map<String, Object> font) {
                String subtype = nameOrString(resolve(font.get("Subtype")));
                twoByte = "Type0".equals(subtype);
                Object toUni = font.get("ToUnicode");
                if (toUni instanceof Ref) {
                    byte[] cmap = streamData(((Ref) toUni).num);
                    if (cmap != null) {
                        readToUnicode(new String(cmap, StandardCharsets.ISO_8859_1));
                    }
                }
                if (twoByte) {
                    Object descendants = resolve(font.get("DescendantFonts"));
                    Map<String, Object> cid = descendants instanceof List && !((List<?>) descendants).isEmpty()
                            ? dict(resolve(((List<?>) descendants).get(0))) : null;
                    defaultWidth = 1000;
                    if (cid != null) {
                        Object dw = resolve(cid.get("DW"));
                        if (dw instanceof Double) defaultWidth = ((Double) dw).floatValue();
                        readCidWidths(resolve(cid.get("W")));
                    }
                } else {
                    Object firstChar = resolve(font.get("FirstChar"));
                    Object w = resolve(font.get("Widths"));
                    if (firstChar instanceof Double && w instanceof List) {
                        int code = ((Double) firstChar).intValue();
                        for (Object v : (List<?>) w) {
                            Object width = resolve(v);
                            if (width instanceof Double) widths.put(code, ((Double) width).floatValue());
                            code++;
                        }
                    }
                    Map<String, Object> encoding = dict(resolve(font.get("Encoding")));
                    Object diffs = encoding == null ? null : resolve(encoding.get("Differences"));
                    if (diffs instanceof List) {
                        int code = 0;
                        for (Object v : (List<?>) diffs) {
                            Object d = resolve(v);
                            if (d instanceof Double) {
                                code = ((Double) d).intValue();
                            } else if (d instanceof Name) {
                                String glyph = glyphText(((Name) d).value);
                                if (glyph != null) differences.put(code, glyph);
                                code++;
                            }
                        }
                    }
                }
            }

            private void readCidWidths(Object w) {
                if (!(w instanceof List)) {
                    return;
                }
                List<?> list = (List<?>) w;
                for (int i = 0; i < list.size(); ) {
                    Object a = resolve(list.get(i));
                    Object b = i + 1 < list.size() ? resolve(list.get(i + 1)) : null;
                    if (a instanceof Double && b instanceof List) {
                        int code = ((Double) a).intValue();
                        for (Object v : (List<?>) b) {
                            Object width = resolve(v);
                            if (width instanceof Double) widths.put(code, ((Double) width).floatValue());
                            code++;
                        }
                        i += 2;
                    } else if (a instanceof Double && b instanceof Double && i + 2 < list.size() && resolve(list.get(i + 2)) instanceof Double) {
                        float width = ((Double) resolve(list.get(i + 2))).floatValue();
                        for (int code = ((Double) a).intValue(); code <= ((Double) b).intValue() && code - ((Double) a).intValue() < 65536; code++) {
                            widths.put(code, width);
                        }
                        i += 3;
                    } else {
                        return;
                    }
                }
            }

            /** bfchar and bfrange entries of a ToUnicode CMap. */
            private void readToUnicode(String cmap) {
                Parser p = new Parser(cmap, 0, true);
                List<Object> operands = new ArrayList<Object>();
                String section = null;
                while (true) {
                    Object token;
                    try {
                        p.skipSpace();
                        if (p.pos >= cmap.length()) break;
                        token = p.value();
                    } catch (RuntimeException e) {
                        break;
                    }
                    if (!(token instanceof Op)) {
                        operands.add(token);
                        continue;
                    }
                    String op = ((Op) token).name;
                    if (op.equals("beginbfchar") || op.equals("beginbfrange")) {
                        section = op;
                    } else if (op.equals("endbfchar")) {
                        for (int i = 0; i + 1 < operands.size(); i += 2) {
                            if (operands.get(i) instanceof Str && operands.get(i + 1) instanceof Str) {
                                toUnicode.put(code(((Str) operands.get(i)).bytes), utf16(((Str) operands.get(i + 1)).bytes));
                            }
                        }
                        section = null;
                    } else if (op.equals("endbfrange")) {
                        for (int i = 0; i + 2 < operands.size(); i += 3) {
                            if (!(operands.get(i) instanceof Str) || !(operands.get(i + 1) instanceof Str)) continue;
                            int lo = code(((Str) operands.get(i)).bytes);
                            int hi = code(((Str) operands.get(i + 1)).bytes);
                            Object dst = operands.get(i + 2);
                            for (int c = lo; c <= hi && c - lo < 65536; c++) {
                                if (dst instanceof Str) {
                                    byte[] base = ((Str) dst).bytes.clone();
                                    int add = c - lo;
                                    for (int k = base.length - 1; k >= 0 && add > 0; k--) {
                                        int v = (base[k] & 0xff) + add;
                                        base[k] = (byte) v;
                                        add = v >> 8;
                                    }
                                    toUnicode.put(c, utf16(base));
                                } else if (dst instanceof List && c - lo < ((List<?>) dst).size() && ((List<?>) dst).get(c - lo) instanceof Str) {
                                    toUnicode.put(c, utf16(((Str) ((List<?>) dst).get(c - lo)).bytes));
                                }
                            }
                        }
                        section = null;
                    }
                    if (section == null || op.startsWith("begin")) {
                        operands.clear();
                    }
                }
            }

            String unicode(int code) {
                String u = toUnicode.get(code);
                if (u != null) return u;
                if (twoByte) return "";
                u = differences.get(code);
                if (u != null) return u;
                return new String(new byte[] {(byte) code}, WINDOWS_1252);
            }

            float width(int code) {
                Float w = widths.get(code);
                return w != null ? w : defaultWidth;
            }
        }

        private static int code(byte[] bytes) {
            int c = 0;
            for (byte b : bytes) c = (c << 8) | (b & 0xff);
            return c;
        }

        private static String utf16(byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_16BE);
        }

        /** The text of a glyph name: uniXXXX, a one-letter name, or a few common names. */
        private static String glyphText(String name) {
            if (name.length() == 1) return name;
            if (name.startsWith("uni") && name.length() == 7) {
                try {
                    return String.valueOf((char) Integer.parseInt(name.substring(3), 16));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            String[] digits = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
            for (int i = 0; i < digits.length; i++) {
                if (digits[i].equals(name)) return String.valueOf((char) ('0' + i));
            }
            switch (name) {
                case "space": return " ";
                case "period": return ".";
                case "comma": return ",";
                case "hyphen": return "-";
                case "colon": return ":";
                case "semicolon": return ";";
                case "question": return "?";
                case "exclam": return "!";
                case "quoteright": return "\u2019";
                case "quoteleft": return "\u2018";
                case "parenleft": return "(";
                case "parenright": return ")";
                default: return null;
            }
        }

        private FontInfo font(Object fontRef) {
            if (fontRef instanceof Ref) {
                int num = ((Ref) fontRef).num;
                FontInfo f = fonts.get(num);
                if (f == null) {
                    Map<String, Object> d = dict(resolve(fontRef));
                    f = new FontInfo(d != null ? d : new HashMap<String, Object>());
                    fonts.put(num, f);
                }
                return f;
            }
            Map<String, Object> d = dict(fontRef);
            return new FontInfo(d != null ? d : new HashMap<String, Object>());
        }

        /** Runs the text operators of the page's content streams and collects the shown characters. */
        void readText(PageInfo page, TextChars out) {
            Object contents = resolve(page.contents);
            List<Object> parts = new ArrayList<Object>();
            if (contents instanceof List) {
                parts.addAll((List<?>) contents);
            } else if (page.contents != null) {
                parts.add(page.contents);
            }
            StringBuilder all = new StringBuilder();
            for (Object part : parts) {
                if (part instanceof Ref) {
                    byte[] data = streamData(((Ref) part).num);
                    if (data != null) {
                        all.append(new String(data, StandardCharsets.ISO_8859_1)).append('\n');
                    }
                }
            }
            Map<String, Object> fontRes = page.resources == null ? null : dict(resolve(page.resources.get("Font")));
            new TextRun(page, fontRes, out).run(all.toString());
        }

        /** The text state while a content stream runs. */
        private final class TextRun {
            private final PageInfo page;
            private final Map<String, Object> fontRes;
            private final TextChars out;
            private double[] ctm = {1, 0, 0, 1, 0, 0};
            private double[] tm = {1, 0, 0, 1, 0, 0};
            private double[] tlm = {1, 0, 0, 1, 0, 0};
            private FontInfo font;
            private double fontSize = 12;
            private double charSpacing;
            private double wordSpacing;
            private double scale = 1;
            private double leading;
            private double rise;
            private final List<Object[]> stack = new ArrayList<Object[]>();
            /** End of the last glyph, to add a space where the text leaves a gap. */
            private double lastX = Double.NaN;
            private double lastY;

            TextRun(PageInfo page, Map<String, Object> fontRes, TextChars out) {
                this.page = page;
                this.fontRes = fontRes;
                this.out = out;
            }

            void run(String content) {
                Parser p = new Parser(content, 0, true);
                List<Object> operands = new ArrayList<Object>();
                while (true) {
                    p.skipSpace();
                    if (p.pos >= content.length()) {
                        return;
                    }
                    Object token = p.value();
                    if (!(token instanceof Op)) {
                        operands.add(token);
                        continue;
                    }
                    String op = ((Op) token).name;
                    if (op.equals("BI")) {
                        p.skipInlineImage();
                    } else {
                        operator(op, operands);
                    }
                    operands.clear();
                }
            }

            private double num(List<Object> operands, int i) {
                Object v = i < operands.size() ? operands.get(i) : null;
                return v instanceof Double ? (Double) v : 0;
            }

            private double[] matrix(List<Object> operands) {
                return new double[] {num(operands, 0), num(operands, 1), num(operands, 2), num(operands, 3), num(operands, 4), num(operands, 5)};
            }

            private void operator(String op, List<Object> operands) {
                switch (op) {
                    case "q":
                        stack.add(new Object[] {ctm, font, fontSize, charSpacing, wordSpacing, scale, leading, rise});
                        break;
                    case "Q":
                        if (!stack.isEmpty()) {
                            Object[] s = stack.remove(stack.size() - 1);
                            ctm = (double[]) s[0];
                            font = (FontInfo) s[1];
                            fontSize = (Double) s[2];
                            charSpacing = (Double) s[3];
                            wordSpacing = (Double) s[4];
                            scale = (Double) s[5];
                            leading = (Double) s[6];
                            rise = (Double) s[7];
                        }
                        break;
                    case "cm":
                        ctm = multiply(matrix(operands), ctm);
                        break;
                    case "BT":
                        tm = new double[] {1, 0, 0, 1, 0, 0};
                        tlm = tm;
                        break;
                    case "Tf": {
                        Object name = operands.isEmpty() ? null : operands.get(0);
                        Object ref = fontRes != null && name instanceof Name ? fontRes.get(((Name) name).value) : null;
                        font = ref != null ? font(ref) : null;
                        fontSize = num(operands, 1);
                        break;
                    }
                    case "Tc":
                        charSpacing = num(operands, 0);
                        break;
                    case "Tw":
                        wordSpacing = num(operands, 0);
                        break;
                    case "Tz":
                        scale = num(operands, 0) / 100;
                        break;
                    case "TL":
                        leading = num(operands, 0);
                        break;
                    case "Ts":
                        rise = num(operands, 0);
                        break;
                    case "Td":
                        moveLine(num(operands, 0), num(operands, 1));
                        break;
                    case "TD":
                        leading = -num(operands, 1);
                        moveLine(num(operands, 0), num(operands, 1));
                        break;
                    case "Tm":
                        tm = matrix(operands);
                        tlm = tm;
                        break;
                    case "T*":
                        moveLine(0, -leading);
                        break;
                    case "Tj":
                        if (!operands.isEmpty() && operands.get(0) instanceof Str) show(((Str) operands.get(0)).bytes);
                        break;
                    case "'":
                        moveLine(0, -leading);
                        if (!operands.isEmpty() && operands.get(0) instanceof Str) show(((Str) operands.get(0)).bytes);
                        break;
                    case "\"":
                        wordSpacing = num(operands, 0);
                        charSpacing = num(operands, 1);
                        moveLine(0, -leading);
                        if (operands.size() > 2 && operands.get(2) instanceof Str) show(((Str) operands.get(2)).bytes);
                        break;
                    case "TJ":
                        if (!operands.isEmpty() && operands.get(0) instanceof List) {
                            for (Object item : (List<?>) operands.get(0)) {
                                if (item instanceof Str) {
                                    show(((Str) item).bytes);
                                } else if (item instanceof Double) {
                                    advance(-((Double) item) / 1000 * fontSize * scale);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            private void moveLine(double tx, double ty) {
                tlm = multiply(new double[] {1, 0, 0, 1, tx, ty}, tlm);
                tm = tlm;
            }

            private void advance(double tx) {
                tm = multiply(new double[] {1, 0, 0, 1, tx, 0}, tm);
            }

            private void show(byte[] bytes) {
                if (font == null) {
                    return;
                }
                int step = font.twoByte ? 2 : 1;
                for (int i = 0; i + step <= bytes.length; i += step) {
                    int code = step == 2 ? ((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff) : bytes[i] & 0xff;
                    double w = font.width(code) / 1000 * fontSize;
                    String u = font.unicode(code);
                    // the glyph's box in text space, then in page space
                    double[] trm = multiply(tm, ctm);
                    double descent = -0.2 * fontSize + rise;
                    double ascent = 0.8 * fontSize + rise;
                    double[][] corners = {
                            point(0, descent, trm), point(w * scale, descent, trm),
                            point(0, ascent, trm), point(w * scale, ascent, trm)};
                    double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE, right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;
                    for (double[] c : corners) {
                        left = Math.min(left, c[0]);
                        right = Math.max(right, c[0]);
                        bottom = Math.min(bottom, c[1]);
                        top = Math.max(top, c[1]);
                    }
                    left -= page.box[0];
                    right -= page.box[0];
                    bottom -= page.box[1];
                    top -= page.box[1];
                    double[] origin = point(0, 0, trm);
                    double size = Math.max(1, Math.abs(top - bottom));
                    if (!Double.isNaN(lastX) && u.length() > 0 && !Character.isWhitespace(u.charAt(0)) && out.text.length() > 0
                            && !Character.isWhitespace(out.text.charAt(out.text.length() - 1))
                            && (Math.abs(origin[1] - lastY) > size * 0.5 || origin[0] - lastX > size * 0.2)) {
                        // a gap or a new line between shown glyphs reads as a space
                        boolean newLine = Math.abs(origin[1] - lastY) > size * 0.5;
                        float[] gap = newLine
                                ? new float[] {(float) left, (float) bottom, (float) left, (float) top}
                                : new float[] {(float) (lastX - page.box[0]), (float) bottom, (float) left, (float) top};
                        out.add(' ', gap);
                    }
                    for (int k = 0; k < u.length(); k++) {
                        double l = left + (right - left) * k / u.length();
                        double r = left + (right - left) * (k + 1) / u.length();
                        out.add(u.charAt(k), new float[] {(float) l, (float) bottom, (float) r, (float) top});
                    }
                    double tx = (w + charSpacing + (step == 1 && code == 32 ? wordSpacing : 0)) * scale;
                    advance(tx);
                    double[] end = point(0, 0, multiply(tm, ctm));
                    lastX = end[0];
                    lastY = end[1];
                }
            }
        }

        /** a x b, PDF matrices [a b c d e f] applied to row vectors. */
        private static double[] multiply(double[] a, double[] b) {
            return new double[] {
                    a[0] * b[0] + a[1] * b[2], a[0] * b[1] + a[1] * b[3],
                    a[2] * b[0] + a[3] * b[2], a[2] * b[1] + a[3] * b[3],
                    a[4] * b[0] + a[5] * b[2] + b[4], a[4] * b[1] + a[5] * b[3] + b[5]};
        }

        private static double[] point(double x, double y, double[] m) {
            return new double[] {x * m[0] + y * m[2] + m[4], x * m[1] + y * m[3] + m[5]};
        }
    }

    /** Reads one PDF value (COS syntax) from text at pos; in content streams also operators. */
    private static final class Parser {
        private final String s;
        private final boolean operators;
        int pos;

        Parser(String s, int pos, boolean operators) {
            this.s = s;
            this.pos = pos;
            this.operators = operators;
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '%') {
                    while (pos < s.length() && s.charAt(pos) != '\n' && s.charAt(pos) != '\r') pos++;
                } else if (isSpace(c)) {
                    pos++;
                } else {
                    return;
                }
            }
        }

        /** Skips an inline image after BI: its dictionary, ID, the data, and EI. */
        void skipInlineImage() {
            int id = s.indexOf("ID", pos);
            if (id < 0) {
                pos = s.length();
                return;
            }
            int at = id + 2;
            while (true) {
                int ei = s.indexOf("EI", at);
                if (ei < 0) {
                    pos = s.length();
                    return;
                }
                boolean before = ei > 0 && isSpace(s.charAt(ei - 1));
                boolean after = ei + 2 >= s.length() || isSpace(s.charAt(ei + 2));
                if (before && after) {
                    pos = ei + 2;
                    return;
                }
                at = ei + 2;
            }
        }

        Object value() {
            skipSpace();
            if (pos >= s.length()) {
                throw new IllegalStateException("end of data");
            }
            char c = s.charAt(pos);
            if (s.startsWith("<<", pos)) {
                pos += 2;
                Map<String, Object> d = new HashMap<String, Object>();
                while (true) {
                    skipSpace();
                    if (s.startsWith(">>", pos)) {
                        pos += 2;
                        return d;
                    }
                    Object key = value();
                    if (!(key instanceof Name)) {
                        throw new IllegalStateException("dictionary key expected");
                    }
                    d.put(((Name) key).value, value());
                }
            }
            if (c == '[') {
                pos++;
                List<Object> a = new ArrayList<Object>();
                while (true) {
                    skipSpace();
                    if (pos >= s.length()) {
                        throw new IllegalStateException("end of data");
                    }
                    if (s.charAt(pos) == ']') {
                        pos++;
                        return a;
                    }
                    a.add(value());
                }
            }
            if (c == '/') {
                int start = ++pos;
                while (pos < s.length() && !isSpace(s.charAt(pos)) && !isDelimiter(s.charAt(pos))) pos++;
                return new Name(hashDecoded(s.substring(start, pos)));
            }
            if (c == '(') {
                return new Str(literalString());
            }
            if (c == '<') {
                int end = s.indexOf('>', pos);
                if (end < 0) {
                    throw new IllegalStateException("end of data");
                }
                String hex = s.substring(pos + 1, end).replaceAll("[^0-9A-Fa-f]", "");
                pos = end + 1;
                if (hex.length() % 2 == 1) {
                    hex = hex + "0";
                }
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return new Str(bytes);
            }
            if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
                Double number = number();
                int after = pos;
                if (!operators && number.doubleValue() >= 0 && number.doubleValue() == Math.floor(number.doubleValue())) {
                    // "num gen R" is a reference
                    skipSpace();
                    int genStart = pos;
                    while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
                    if (pos > genStart) {
                        skipSpace();
                        if (pos < s.length() && s.charAt(pos) == 'R'
                                && (pos + 1 >= s.length() || isSpace(s.charAt(pos + 1)) || isDelimiter(s.charAt(pos + 1)))) {
                            pos++;
                            return new Ref(number.intValue());
                        }
                    }
                    pos = after;
                }
                return number;
            }
            // keywords: true, false, null; in content streams, operators
            int start = pos;
            while (pos < s.length() && !isSpace(s.charAt(pos)) && !isDelimiter(s.charAt(pos))) pos++;
            if (pos == start) {
                pos++;
                if (operators) {
                    return new Op(String.valueOf(c));
                }
                throw new IllegalStateException("unexpected " + c);
            }
            String word = s.substring(start, pos);
            if ("true".equals(word)) return Boolean.TRUE;
            if ("false".equals(word)) return Boolean.FALSE;
            if ("null".equals(word)) return null;
            if (operators) return new Op(word);
            throw new IllegalStateException("unexpected " + word);
        }

        /** A literal string's bytes, with its escapes read. */
        private byte[] literalString() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 0;
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\\') {
                    if (pos >= s.length()) break;
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': out.write('\n'); break;
                        case 'r': out.write('\r'); break;
                        case 't': out.write('\t'); break;
                        case 'b': out.write('\b'); break;
                        case 'f': out.write('\f'); break;
                        case '\r':
                            if (pos < s.length() && s.charAt(pos) == '\n') pos++;
                            break;
                        case '\n':
                            break;
                        default:
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                for (int k = 0; k < 2 && pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '7'; k++) {
                                    v = v * 8 + (s.charAt(pos++) - '0');
                                }
                                out.write(v & 0xff);
                            } else {
                                out.write(e);
                            }
                    }
                } else if (c == '(') {
                    depth++;
                    out.write(c);
                } else if (c == ')') {
                    if (depth == 0) {
                        return out.toByteArray();
                    }
                    depth--;
                    out.write(c);
                } else {
                    out.write(c);
                }
            }
            throw new IllegalStateException("end of data");
        }

        private static String hashDecoded(String name) {
            if (name.indexOf('#') < 0) {
                return name;
            }
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == '#' && i + 2 < name.length()) {
                    try {
                        b.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    } catch (RuntimeException e) {
                        // a plain '#'
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private Double number() {
            int start = pos;
            if (s.charAt(pos) == '+' || s.charAt(pos) == '-') pos++;
            while (pos < s.length() && ((s.charAt(pos) >= '0' && s.charAt(pos) <= '9') || s.charAt(pos) == '.')) pos++;
            String t = s.substring(start, pos);
            try {
                return Double.valueOf(t.equals("-") || t.equals("+") || t.equals(".") ? "0" : t);
            } catch (NumberFormatException e) {
                return Double.valueOf(0);
            }
        }

        private static boolean isSpace(char c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
        }

        private static boolean isDelimiter(char c) {
            return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
        }
    }
}
