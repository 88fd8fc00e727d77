/*
 * Reads an EPUB container.xml and extracts the full-path of the first rootfile element, which is
 * the package file's path inside the zip. Parsing happens in the constructor. Any exception is
 * swallowed and leaves wellFormed false and rootfile null.
 */
package com.melveto.epub;

import com.telvetro.openoz.xml.XPathReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class ContainerParser {
    private boolean wellFormed;
    private String rootfile;

    /**
     * @param data container.xml 내용
     */
    public ContainerParser(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            parseXml(bis);
        }
        catch (Exception ignored) {
            wellFormed = false;
        }
    }

    /**
     * @param inputStream container.xml 스트림
     */
    public ContainerParser(InputStream inputStream) {
        try {
            parseXml(inputStream);
        }
        catch (Exception ignored) {
            wellFormed = false;
        }
    }

    public boolean isWellFormedXml() {
        return wellFormed;
    }

    /**
     * @return zip내 파일 경로
     */
    public String getRootfile() {
        return rootfile;
    }

    private void parseXml(InputStream inputStream) throws IOException {
        XPathReader reader = new XPathReader(inputStream);
        // Only the first matching rootfile is used; a container that lists several packages yields
        // just the first.
        Node rootfileNode = (Node) reader.read("/container/rootfiles/rootfile", XPathConstants.NODE);
        if (rootfileNode == null) {
            return;
        }
        Node fullPathAttribute = rootfileNode.getAttributes().getNamedItem("full-path");
        if (fullPathAttribute == null) {
            return;
        }
        rootfile = fullPathAttribute.getTextContent();
        // wellFormed becomes true only once a full-path attribute is found, so a missing node or
        // attribute leaves it false without an error.
        wellFormed = true;
    }
}
