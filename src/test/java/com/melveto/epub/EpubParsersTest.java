/*
 * Builds small EPUB zip files in a temporary folder and checks how EpubZipReader and its three
 * parsers read them. The reader follows the container file to the OPF and reads title, creator and
 * publisher from it. It takes the first spine item's manifest href as the cover XHTML and the
 * first img in that XHTML as the cover image. Each relative path is resolved against the folder of
 * the file that named it. The parser tests check each step on its own, including that malformed or
 * incomplete XML yields null from the getters.
 */
package com.melveto.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EpubParsersTest {
    /**
     * Points at OEBPS/content.opf, which makes OEBPS the base folder for every manifest href.
     */
    private static final String CONTAINER = "<?xml version=\"1.0\"?>"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";
    /**
     * The manifest lists ch1 before cover while the spine lists cover first, so the tests can tell
     * spine order apart from manifest order.
     */
    private static final String OPF = "<?xml version=\"1.0\"?>"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:title>The Title</dc:title><dc:creator>An Author</dc:creator><dc:publisher>A House</dc:publisher>"
            + "</metadata><manifest>"
            + "<item id=\"ch1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"cover\" href=\"Text/cover.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"cover-image\" href=\"Images/cover.jpg\" media-type=\"image/jpeg\"/>"
            + "</manifest><spine><itemref idref=\"cover\"/><itemref idref=\"ch1\"/></spine></package>";
    /**
     * The cover img is nested in a div and a p, and a second img follows at body level. A parser
     * that read only the direct children of body would pick second.jpg.
     */
    private static final String COVER_XHTML = "<?xml version=\"1.0\"?>"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Cover</title></head>"
            + "<body><div><p><img src=\"../Images/cover.jpg\" alt=\"cover\"/></p></div><img src=\"second.jpg\"/></body></html>";
    /**
     * The rootfile element is never closed, so the document is not well-formed.
     */
    private static final String MALFORMED = "<container><rootfiles><rootfile full-path=\"a.opf\"></container>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * With withContainer false the container entry is null and is skipped. The archive then has
     * its OPF and content but no way to reach them.
     */
    private File epub(boolean withContainer) throws IOException {
        File file = tmp.newFile("book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            String[][] entries = {
                    {"mimetype", "application/epub+zip"},
                    {"META-INF/container.xml", withContainer ? CONTAINER : null},
                    {"OEBPS/content.opf", OPF},
                    {"OEBPS/Text/cover.xhtml", COVER_XHTML},
                    {"OEBPS/Text/ch1.xhtml", "<html><body><p>text</p></body></html>"},
                    {"OEBPS/Images/cover.jpg", "\u00ff\u00d8 not really a jpeg"},
            };
            for (String[] entry : entries) {
                if (entry[1] != null) {
                    zip.putNextEntry(new ZipEntry(entry[0]));
                    zip.write(bytes(entry[1]));
                    zip.closeEntry();
                }
            }
        }
        return file;
    }

    @Test
    public void readerFollowsContainerToOpfMetadata() throws IOException {
        EpubZipReader reader = new EpubZipReader(epub(true).getPath());
        assertEquals("The Title", reader.getTitle());
        assertEquals("An Author", reader.getCreator());
        assertEquals("A House", reader.getPublisher());
    }

    @Test
    public void coverImagePathIsResolvedFromOpfFolderThroughCoverXhtmlFolder() throws IOException {
        EpubZipReader reader = new EpubZipReader(epub(true).getPath());
        // The cover XHTML sits at OEBPS plus Text/cover.xhtml. Its src ../Images/cover.jpg climbs
        // out of OEBPS/Text, which gives OEBPS/Images/cover.jpg.
        assertEquals("OEBPS/Images/cover.jpg", reader.getCoverImage());
        // readFile returns bytes for a path that has an entry and null for one that has none.
        assertNotNull(reader.readFile(reader.getCoverImage()));
        assertNull(reader.readFile("OEBPS/missing.jpg"));
    }

    @Test
    public void coverImageBesideARootCoverXhtmlKeepsItsOwnFolder() throws IOException {
        // All files sit at the archive root. The XHTML's src is lower-case images/cover.jpg while
        // the manifest still names Images/cover.jpg, so the expected path can only come from the
        // XHTML.
        File file = tmp.newFile("root.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            String[][] entries = {
                    {"META-INF/container.xml", CONTAINER.replace("OEBPS/content.opf", "content.opf")},
                    {"content.opf", OPF.replace("Text/cover.xhtml", "cover.xhtml")},
                    {"cover.xhtml", COVER_XHTML.replace("../Images/cover.jpg", "images/cover.jpg")},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(bytes(entry[1]));
                zip.closeEntry();
            }
        }
        // With the root as base folder the result has no leading slash or ./. It is returned even
        // though this archive holds no image entry.
        assertEquals("images/cover.jpg", new EpubZipReader(file.getPath()).getCoverImage());
    }

    @Test
    public void zipWithoutContainerHasNoMetadataOrCover() throws IOException {
        EpubZipReader reader = new EpubZipReader(epub(false).getPath());
        // Without the container the OPF is never found, so metadata and cover come back null.
        assertNull(reader.getTitle());
        assertNull(reader.getCoverImage());
    }

    @Test
    public void containerParserReadsRootfileFullPathAndNeedsOne() {
        ContainerParser parser = new ContainerParser(bytes(CONTAINER));
        assertTrue(parser.isWellFormedXml());
        assertEquals("OEBPS/content.opf", parser.getRootfile());

        ContainerParser empty = new ContainerParser(bytes("<container><rootfiles/></container>"));
        // This XML is syntactically valid but has no rootfile, and it still reports not
        // well-formed, so the flag also requires a rootfile.
        assertFalse(empty.isWellFormedXml());
        assertNull(empty.getRootfile());
    }

    @Test
    public void opfParserTakesCoverXhtmlFromFirstSpineItemsManifestHref() {
        OpfParser parser = new OpfParser(bytes(OPF));
        assertTrue(parser.isWellFormedXml());
        // The first spine item's href is returned relative to the OPF's own folder; the reader
        // does the joining.
        assertEquals("Text/cover.xhtml", parser.getCoverImage());
        assertEquals("The Title", parser.getTitle());
    }

    @Test
    public void coverXhtmlParserFindsFirstImgInBodyAtAnyDepth() {
        assertEquals("../Images/cover.jpg", new CoverXhtmlParser(bytes(COVER_XHTML)).getCoverImage());
    }

    @Test
    public void malformedXmlIsNotWellFormedAndYieldsNothing() {
        ContainerParser container = new ContainerParser(bytes(MALFORMED));
        assertFalse(container.isWellFormedXml());
        assertNull(container.getRootfile());

        // Cutting 12 characters removes the closing package tag and part of the spine's, so the
        // document breaks and gives no cover.
        OpfParser opf = new OpfParser(bytes(OPF.substring(0, OPF.length() - 12)));
        assertFalse(opf.isWellFormedXml());
        assertNull(opf.getCoverImage());

        // The XHTML is parsed as XML, so one unclosed img, valid in HTML, leaves the whole
        // document without a cover.
        CoverXhtmlParser cover = new CoverXhtmlParser(bytes("<html><body><img src=\"a.jpg\"></body></html>"));
        assertNull(cover.getCoverImage());
    }
}
