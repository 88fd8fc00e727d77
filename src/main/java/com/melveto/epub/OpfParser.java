/*
 * Parses an EPUB OPF package document in its constructor. Title, creator and publisher are copied
 * from the metadata children. The first spine itemref is taken as the cover, and its idref is
 * looked up in the manifest to get its href. wellFormed is true only when that href is found. Any
 * parse exception is swallowed, leaving whatever fields were already set.
 */
package com.melveto.epub;

import com.telvetro.openoz.xml.XPathReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpfParser {
    private boolean wellFormed;
    private String title;
    private String creator;
    private String publisher;
    private String cover;

    /**
     * @param data opf xml 내용
     */
    public OpfParser(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            parseXml(bis);
        }
        catch (Exception ignored) {
            wellFormed = false;
        }
    }

    /**
     * @param inputStream opf xml 스트림
     */
    public OpfParser(InputStream inputStream) {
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

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * @return 커버로 지정된 xhtml 파일 path
     */
    public String getCoverImage() {
        return cover;
    }

    private void parseXml(InputStream inputStream) throws IOException {
        XPathReader reader = new XPathReader(inputStream);
        // Missing metadata leaves title, creator and publisher null, but the cover search still
        // runs.
        Node metaNode = (Node) reader.read("/package/metadata", XPathConstants.NODE);
        String coverId = null;
        if (metaNode != null) {
            NodeList childNodeList = metaNode.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node childNode = childNodeList.item(i);
                // Names are compared with their dc: prefix as written; a repeated element
                // overwrites the earlier one, so the last one wins.
                if (childNode.getNodeName().equals("dc:title")) {
                    title = childNode.getTextContent();
                    continue;
                }
                if (childNode.getNodeName().equals("dc:creator")) {
                    creator = childNode.getTextContent();
                    continue;
                }
                if (childNode.getNodeName().equals("dc:publisher")) {
                    publisher = childNode.getTextContent();
                    continue;
                }
            }
        }

        // The first itemref in spine order is taken as the cover XHTML, whatever its id.
        Node spineNode = (Node) reader.read("/package/spine", XPathConstants.NODE);
        Node firstNode = null;
        if (spineNode != null) {
            NodeList childNodeList = spineNode.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node childNode = childNodeList.item(i);
                if (childNode.getNodeName().equals("itemref")) {
                    firstNode = childNode;
                    break;
                }
            }
        }

        if (firstNode != null) {
            coverId = firstNode.getAttributes().getNamedItem("idref").getTextContent();
        }

        if (coverId == null) {
            return;
        }

        // Example: a spine itemref with idref=cover and a manifest item with id=cover and
        // href=Text/cover.xhtml give cover Text/cover.xhtml, a path relative to the OPF's folder.
        Node manifest = (Node) reader.read("/package/manifest", XPathConstants.NODE);
        if (manifest == null) {
            return;
        }

        NodeList manifestChild = manifest.getChildNodes();
        for (int i = 0; i < manifestChild.getLength(); i++) {
            Node manifestNode = manifestChild.item(i);
            if (manifestNode.getNodeName().equals("item")) {
                NamedNodeMap attrMap = manifestNode.getAttributes();
                Node idAttr = attrMap.getNamedItem("id");
                Node hrefAttr = attrMap.getNamedItem("href");
                // Items without an id are skipped. The first id match ends the search even if it
                // has no href, in which case cover stays null and wellFormed stays false.
                if (idAttr != null) {
                    String idValue = idAttr.getTextContent();
                    if (idValue.equals(coverId)) {
                        if (hrefAttr != null) {
                            cover = hrefAttr.getTextContent();
                            wellFormed = true;
                        }
                        return;
                    }
                }
            }
        }

    }

}
