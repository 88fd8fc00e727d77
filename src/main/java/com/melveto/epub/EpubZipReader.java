/*
 * Opens an EPUB file as a zip and reads its package metadata. The constructor follows
 * META-INF/container.xml to the OPF path, remembers the OPF's folder as rootPath, and parses the
 * OPF. If any step finds nothing, opfParser stays null and every getter returns null.
 * getCoverImage goes further: it resolves the OPF's cover XHTML against rootPath, parses that page
 * for its img src, and resolves the src against the XHTML's own folder. close releases the zip.
 */
package com.melveto.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubZipReader {
    private ZipFile zip;
    private String rootfile;
    private String rootPath;
    private OpfParser opfParser;

    public EpubZipReader(String path) throws IOException {
        zip = new ZipFile(path);
        try {
            readOpf();
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    public void close() throws IOException {
        zip.close();
    }

    private InputStream readContainer() throws IOException {
        ZipEntry entry = zip.getEntry("META-INF/container.xml"); // 무조건 이 이름이라 정해져 있다.
        if (entry == null) {
            return null;
        }
        return zip.getInputStream(entry);
    }

    /**
     * Zip으로부터 파일을 읽어온다. 읽지 못했을 경우 null 리턴
     */
    public InputStream readFile(String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            return null;
        }
        // The caller owns the returned stream and must close it.
        return zip.getInputStream(entry);
    }

    private void readOpf() throws IOException {
        InputStream containerStream = readContainer();
        if (containerStream == null) {
            return;
        }
        ContainerParser containerParser = new ContainerParser(containerStream);
        rootfile = containerParser.getRootfile();
        if (rootfile == null) {
            return;
        }
        // rootPath is the folder holding the OPF; for example, OEBPS/content.opf gives OEBPS,
        // while an OPF at the zip root leaves rootPath null.
        int index = rootfile.lastIndexOf('/');
        if (index != -1) {
            rootPath = rootfile.substring(0, index);
        }
        InputStream opfStream = readFile(rootfile);
        if (opfStream == null) {
            return;
        }
        opfParser = new OpfParser(opfStream);
    }

    private void stripDir(String path, ArrayList<String> dirs) {
        if (path == null) {
            return;
        }
        // Splits on slashes and drops empty segments, so leading, trailing or doubled slashes
        // vanish.
        StringTokenizer token = new StringTokenizer(path, "/");
        while (token.hasMoreTokens()) {
            dirs.add(token.nextToken());
        }
    }

    public String getTitle() throws IOException {
        if (opfParser == null) {
            return null;
        }
        return opfParser.getTitle();
    }

    public String getCreator() throws IOException {
        if (opfParser == null) {
            return null;
        }
        return opfParser.getCreator();
    }

    public String getPublisher() throws IOException {
        if (opfParser == null) {
            return null;
        }
        return opfParser.getPublisher();
    }

    public String getCoverImage() throws IOException {
        if (opfParser == null) {
            return null;
        }
        String coverXhtml = opfParser.getCoverImage();
        if (coverXhtml == null) {
            return null;
        }

        coverXhtml = matchParent(rootPath, coverXhtml);
        InputStream coverStream = readFile(coverXhtml);
        if (coverStream == null) {
            return null;
        }
        String coverFile;
        try {
            CoverXhtmlParser coverParser = new CoverXhtmlParser(coverStream);
            coverFile = coverParser.getCoverImage();
        } finally {
            coverStream.close();
        }
        if (coverFile == null) {
            return null;
        }

        int index = coverXhtml.lastIndexOf('/');
        String coverDir;
        if (index != -1) {
            coverDir = coverXhtml.substring(0, index);
        }
        else {
            coverDir = "";
        }

        return matchParent(coverDir, coverFile);
    }

    /**
     * Joins a relative path onto a base folder. A . segment is skipped, and .. drops the last base
     * segment. A segment equal to the base segment at the same index is not added again. Example:
     * OEBPS/Text with ../Images/c.jpg goes to [OEBPS] and ends as OEBPS/Images/c.jpg. Example:
     * OEBPS with OEBPS/c.xhtml gives OEBPS/c.xhtml. A null base, such as a null rootPath, just
     * normalises path2.
     */
    private String matchParent(String path1, String path2) {
        ArrayList<String> dirs1 = new ArrayList<String>();
        stripDir(path1, dirs1);

        ArrayList<String> dirs2 = new ArrayList<String>();
        stripDir(path2, dirs2);

        for (int index = 0; index < dirs2.size(); index++) {
            String dir = dirs2.get(index);
            if (dir.equals(".")) {
                continue;
            }
            if (dir.equals("..")) {
                if (!dirs1.isEmpty()) {
                    dirs1.remove(dirs1.size() - 1);
                }
                else {
                    dirs1.add(dir);
                }
            }
            else {
                if (dirs1.size() > index) {
                    if (!dirs1.get(index).equals(dir)) dirs1.add(dir);
                }
                else {
                    dirs1.add(dir);
                }

            }
        }

        String pathName = "";
        for (int index = 0; index < dirs1.size(); index++) {
            pathName += dirs1.get(index);
            if (index < dirs1.size() - 1) {
                pathName += "/";
            }
        }

        return pathName;
    }

}
