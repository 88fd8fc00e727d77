/*
 * Builds navMap from the nav document whose nav carries a "toc" epub:type, or failing that from
 * the NCX that the first spine's toc attribute names in the manifest, and fills chapters only from
 * itemrefs whose idref is in the manifest. The XHTML walk keeps one paragraphStart field across
 * walk, startParagraph and endParagraph, so chapters are read one at a time and readChapter closes
 * the last open paragraph. A chapter that does not parse as XML becomes a single paragraph of its
 * tag-stripped text. entry() reopens the book file on each call and gives null for a missing entry
 * or a read error.
 */
package com.melveto.shadows;

import com.melveto.epub.ContainerParser;
import com.melveto.epub.ManifestItem;
import com.melveto.epub.NavMap;
import com.melveto.epub.NavMapItem;
import com.melveto.epub.NavPoint;
import com.melveto.epub.OpfParser;
import com.melveto.epub.PublicationMetaData;
import com.melveto.epub.Spine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the stand-in for the native EPUB renderer (see ShadowEpubDocument): reads a plain EPUB
 * file as that library does before laying it out. container.xml gives the OPF (the project's own
 * ContainerParser and OpfParser read it and the metadata); the OPF's manifest and spine give the
 * contents in reading order, its nav document (or NCX) the table of contents. Each content's
 * XHTML becomes plain text: block elements are paragraphs joined by '\n', an image is one object
 * character, and positions (object indexes) are character offsets into that text. Links, footnote
 * references, images and element ids are kept with their offsets; footnote bodies (aside
 * epub:type="footnote") are kept apart, as the renderer shows them in a pop-up.
 */
final class PlainEpub {
    static final char IMAGE_CHAR = '\uFFFC';

    /** An object of the text that is not plain text: a link, a footnote reference or an image. */
    static final class Item {
        final int start;
        final int end;
        final int type;
        /** link target (OPF-relative content path with fragment, or the external URL), or the image's zip path */
        final String target;

        Item(int start, int end, int type, String target) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.target = target;
        }
    }

    /** One content of the spine as text. */
    static final class Chapter {
        final String href;
        final String zipPath;
        final StringBuilder text = new StringBuilder();
        /** [start, end) of each paragraph in text */
        final List<int[]> paragraphs = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final Map<String, Integer> ids = new HashMap<>();
        final Map<String, String> notes = new HashMap<>();

        Chapter(String href, String zipPath) {
            this.href = href;
            this.zipPath = zipPath;
        }

        Item itemAt(long offset) {
            for (Item item : items) {
                if (offset >= item.start && offset < item.end) {
                    return item;
                }
            }
            return null;
        }
    }

    final String path;
    final String rootFile;
    final String opfDir;
    final PublicationMetaData metaData;
    final Spine spine = new Spine();
    final NavMap navMap = new NavMap();
    final List<Chapter> chapters = new ArrayList<>();

    PlainEpub(String path) throws IOException {
        this.path = path;
        try (ZipFile zip = new ZipFile(path)) {
            ContainerParser container = new ContainerParser(bytes(zip, "META-INF/container.xml"));
            if (!container.isWellFormedXml()) {
                throw new IOException("container.xml has no rootfile: " + path);
            }
            rootFile = container.getRootfile();
            int slash = rootFile.lastIndexOf('/');
            opfDir = slash == -1 ? "" : rootFile.substring(0, slash + 1);
            byte[] opf = bytes(zip, rootFile);
            OpfParser opfParser = new OpfParser(opf);
            metaData = new PublicationMetaData(opfParser.getTitle(), opfParser.getCreator(), opfParser.getPublisher());

            Document doc = parse(opf);
            Map<String, Element> manifest = new HashMap<>();
            String navHref = null;
            for (Element item : elements(doc.getDocumentElement(), "item")) {
                manifest.put(item.getAttribute("id"), item);
                if (item.getAttribute("properties").contains("nav")) {
                    navHref = item.getAttribute("href");
                }
            }
            for (Element itemref : elements(doc.getDocumentElement(), "itemref")) {
                Element item = manifest.get(itemref.getAttribute("idref"));
                if (item == null) {
                    continue;
                }
                String href = item.getAttribute("href");
                spine.addManifestItem(new ManifestItem(item.getAttribute("id"), href, item.getAttribute("media-type")));
                Chapter chapter = new Chapter(href, opfDir + href);
                readChapter(chapter, bytes(zip, chapter.zipPath));
                chapters.add(chapter);
            }
            if (navHref != null) {
                readNav(parse(bytes(zip, opfDir + navHref)), opfDir + navHref);
            } else {
                List<Element> spines = elements(doc.getDocumentElement(), "spine");
                Element ncx = spines.isEmpty() ? null : manifest.get(spines.get(0).getAttribute("toc"));
                if (ncx != null) {
                    String ncxPath = opfDir + ncx.getAttribute("href");
                    readNcx(parse(bytes(zip, ncxPath)).getDocumentElement(), ncxPath, 0);
                }
            }
        }
    }

    Chapter chapter(String href) {
        for (Chapter chapter : chapters) {
            if (chapter.href.equals(href)) {
                return chapter;
            }
        }
        return null;
    }

    int indexOf(String href) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).href.equals(href)) {
                return i;
            }
        }
        return -1;
    }

    /** The bytes of an entry of the book file, or null when there is none. */
    byte[] entry(String zipPath) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(zipPath);
            return entry == null ? null : bytes(zip, zipPath);
        } catch (IOException e) {
            return null;
        }
    }

    /* ------------------------------ navigation ------------------------------ */

    private void readNav(Document nav, String navPath) {
        for (Element element : elements(nav.getDocumentElement(), "nav")) {
            if (element.getAttribute("epub:type").contains("toc")) {
                for (Element ol : children(element, "ol")) {
                    readNavList(ol, navPath, 0);
                }
                return;
            }
        }
    }

    private void readNavList(Element ol, String navPath, int depth) {
        for (Element li : children(ol, "li")) {
            for (Element a : children(li, "a")) {
                addNavPoint(li.getAttribute("id"), a.getTextContent().trim(), resolve(navPath, a.getAttribute("href")), depth);
            }
            for (Element sub : children(li, "ol")) {
                readNavList(sub, navPath, depth + 1);
            }
        }
    }

    private void readNcx(Element parent, String ncxPath, int depth) {
        for (Element point : children(parent, "navPoint")) {
            String label = "";
            for (Element navLabel : children(point, "navLabel")) {
                label = navLabel.getTextContent().trim();
            }
            for (Element content : children(point, "content")) {
                addNavPoint(point.getAttribute("id"), label, resolve(ncxPath, content.getAttribute("src")), depth);
            }
            readNcx(point, ncxPath, depth + 1);
        }
        for (Element map : children(parent, "navMap")) {
            readNcx(map, ncxPath, depth);
        }
    }

    private void addNavPoint(String id, String label, String zipPath, int depth) {
        NavMapItem item = new NavMapItem();
        item.setDepth(depth);
        String id2 = id == null || id.isEmpty() ? "navPoint-" + (navMap.getDatas().size() + 1) : id;
        item.setNavPoint(new NavPoint(id2, label, toHref(zipPath)));
        navMap.addNavMapItem(item);
    }

    /* ------------------------------ contents ------------------------------ */

    private void readChapter(Chapter chapter, byte[] xhtml) throws IOException {
        Document doc;
        try {
            doc = parse(xhtml);
        } catch (IOException e) {
            // Not well-formed XML: the text without its markup, one paragraph.
            String text = new String(xhtml, StandardCharsets.UTF_8).replaceAll("(?s)<head.*?</head>", "")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            chapter.text.append(text);
            chapter.paragraphs.add(new int[]{0, text.length()});
            return;
        }
        List<Element> bodies = elements(doc.getDocumentElement(), "body");
        walk(chapter, bodies.isEmpty() ? doc.getDocumentElement() : bodies.get(0));
        endParagraph(chapter);
        if (chapter.paragraphs.isEmpty()) {
            chapter.paragraphs.add(new int[]{0, 0});
        }
    }

    private int paragraphStart = -1;

    private void walk(Chapter chapter, Node node) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            String text = node.getNodeValue().replaceAll("\\s+", " ");
            if (paragraphStart == -1) {
                text = text.replaceAll("^ ", "");
            }
            if (!text.isEmpty()) {
                startParagraph(chapter);
                chapter.text.append(text);
            }
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Element element = (Element) node;
        String name = element.getTagName().toLowerCase();
        if (name.equals("script") || name.equals("style") || name.equals("head")) {
            return;
        }
        String epubType = element.getAttribute("epub:type");
        if (name.equals("aside") && epubType.contains("footnote") || epubType.equals("footnote")) {
            chapter.notes.put(element.getAttribute("id"), element.getTextContent().replaceAll("\\s+", " ").trim());
            return;
        }
        boolean block = isBlock(name);
        if (block || name.equals("br")) {
            endParagraph(chapter);
        }
        if (!element.getAttribute("id").isEmpty()) {
            chapter.ids.put(element.getAttribute("id"), chapter.text.length() + (paragraphStart == -1 && chapter.text.length() > 0 ? 1 : 0));
        }
        if (name.equals("img") || name.equals("image")) {
            String src = name.equals("img") ? element.getAttribute("src") : element.getAttribute("xlink:href");
            endParagraph(chapter);
            startParagraph(chapter);
            int at = chapter.text.length();
            chapter.text.append(IMAGE_CHAR);
            chapter.items.add(new Item(at, at + 1, ShadowEpubDocument.TYPE_IMAGE, resolve(chapter.zipPath, src)));
            endParagraph(chapter);
            return;
        }
        int start = chapter.text.length() + (paragraphStart == -1 && chapter.text.length() > 0 ? 1 : 0);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            walk(chapter, child);
        }
        if (name.equals("a") && !element.getAttribute("href").isEmpty() && chapter.text.length() > start) {
            String href = element.getAttribute("href");
            boolean note = epubType.contains("noteref");
            String target = href.contains(":") ? href : toHref(resolve(chapter.zipPath, href));
            chapter.items.add(new Item(start, chapter.text.length(), note ? ShadowEpubDocument.TYPE_FOOTNOTE : ShadowEpubDocument.TYPE_LINK, target));
        }
        if (block) {
            endParagraph(chapter);
        }
    }

    private void startParagraph(Chapter chapter) {
        if (paragraphStart == -1) {
            if (!chapter.paragraphs.isEmpty()) {
                chapter.text.append('\n');
            }
            paragraphStart = chapter.text.length();
        }
    }

    private void endParagraph(Chapter chapter) {
        if (paragraphStart != -1) {
            int end = chapter.text.length();
            while (end > paragraphStart && chapter.text.charAt(end - 1) == ' ') {
                end--;
            }
            chapter.text.setLength(end);
            chapter.paragraphs.add(new int[]{paragraphStart, end});
            paragraphStart = -1;
        }
    }

    private static boolean isBlock(String name) {
        switch (name) {
            case "p": case "div": case "li": case "blockquote": case "section": case "h1": case "h2":
            case "h3": case "h4": case "h5": case "h6": case "pre": case "tr": case "figure": case "figcaption":
            case "dt": case "dd": case "header": case "footer": case "article": case "table": case "ul": case "ol":
                return true;
            default:
                return false;
        }
    }

    /* ------------------------------ paths and XML ------------------------------ */

    /** A reference relative to the entry at fromZipPath, as a zip path (fragment kept). */
    static String resolve(String fromZipPath, String ref) {
        String fragment = "";
        int hash = ref.indexOf('#');
        if (hash != -1) {
            fragment = ref.substring(hash);
            ref = ref.substring(0, hash);
        }
        if (ref.isEmpty()) {
            return fromZipPath + fragment;
        }
        List<String> parts = new ArrayList<>();
        int slash = fromZipPath.lastIndexOf('/');
        if (!ref.startsWith("/") && slash != -1) {
            for (String part : fromZipPath.substring(0, slash).split("/")) {
                parts.add(part);
            }
        }
        for (String part : ref.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts) + fragment;
    }

    /** A zip path as the spine names contents: relative to the OPF's folder. */
    private String toHref(String zipPath) {
        return zipPath.startsWith(opfDir) ? zipPath.substring(opfDir.length()) : zipPath;
    }

    private static List<Element> elements(Element root, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (localName(element).equals(tag)) {
                list.add(element);
            }
        }
        return list;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName((Element) child).equals(tag)) {
                list.add((Element) child);
            }
        }
        return list;
    }

    private static String localName(Element element) {
        String name = element.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static Document parse(byte[] xml) throws IOException {
        if (xml == null) {
            throw new IOException("missing entry");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] bytes(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("no entry " + name + " in " + zip.getName());
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
