/*
 * Finds the cover image path in a cover XHTML page. The constructor parses the stream into a DOM,
 * with external entities and DTD loading turned off where the parser supports it. It takes the
 * first body element, searches its subtree depth-first for the first img, and keeps that element's
 * src attribute. Parse failures are swallowed by the constructor, leaving the cover null.
 */
package com.melveto.epub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CoverXhtmlParser {
    private boolean wellFormed;
    private String cover;

    public CoverXhtmlParser(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            parseXml(bis);
        }
        catch (Exception ignored) {
            wellFormed = false;
        }
    }

    /**
     * @param inputStream 커버 xhtml 스트림
     */
    public CoverXhtmlParser(InputStream inputStream) {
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
     * @return 커버로 지정된 이미지 경로(zip내 상대 경로)
     */
    public String getCoverImage() {
        return cover;
    }

    private void parseXml(InputStream inputStream) throws IOException {
        try {
            Document doc = createDocument(inputStream);
            if (doc == null) {
                return;
            }
            // The first body element in document order is used.
            NodeList bodyList = doc.getElementsByTagName("body");
            Node bodyNode = null;
            for (int i = 0; i < bodyList.getLength(); i++) {
                Node node = bodyList.item(i);
                if (node.getNodeName().equals("body")) {
                    bodyNode = node;
                    break;
                }
            }
            if (bodyNode == null) {
                return;
            }
            NodeList bodyChild = bodyNode.getChildNodes();
            Node imgNode = null;
            // Each direct child is checked for img before the search descends into it, giving a
            // pre-order walk; for example, body > div > p > img is found through findImgTag on the
            // div.
            for (int i = 0; i < bodyChild.getLength(); i++) {
                Node node = bodyChild.item(i);
                if (node.getNodeName().equals("img")) {
                    imgNode = node;
                    break;
                }
                if (node.hasChildNodes()) {
                    imgNode = findImgTag(node);
                    if (imgNode != null) {
                        break;
                    }
                }
            }
            if (imgNode == null) {
                return;
            }
            // src is kept as written, relative to this XHTML file; EpubZipReader resolves it
            // against that file's folder.
            Node fullPathAttribute = imgNode.getAttributes().getNamedItem("src");
            if (fullPathAttribute == null) {
                return;
            }
            cover = fullPathAttribute.getTextContent();
        }
        catch (IOException e) {
            // IOExceptions pass through unchanged, while parser and configuration errors are
            // rewrapped as IOException so the method keeps a single checked type; the message is
            // kept, but the cause is not.
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Recursive pre-order walk that returns the first img descendant of node, or null when the
     * subtree has none; recursion depth equals nesting depth.
     */
    private Node findImgTag(Node node) {
        NodeList childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            Node childNode = childList.item(i);
            if (childNode.getNodeName().equals("img")) {
                return childNode;
            }
            if (childNode.hasChildNodes()) {
                Node foundNode = findImgTag(childNode);
                if (foundNode != null) {
                    return foundNode;
                }
            }
        }
        return null;
    }

    private Document createDocument(InputStream xmlstream) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // keep external entities and DTDs from being loaded
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(xmlstream);
    }

    /**
     * An unsupported feature is skipped, so parsing still runs on that parser, just without that
     * setting.
     */
    private void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        }
        catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
    }

}
