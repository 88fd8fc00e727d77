/*
 * Looks up a book's descriptive data by number from the shop's XML book view and writes it into a
 * DownloadDTO the caller supplies. findBookInfo builds the query and fetches it through the
 * inherited get. findString then copies attributes of the first row element onto that same object,
 * which is returned.
 */
package com.melveto.hyoyeon.job;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * book_num으로 책정보 찾기
 * 
 */
public class FindBookInfo extends UrlGet {
	/**
	 * book_num으로 책정보 찾기
	 * 
	 */
	public DownloadDTO findBookInfo(String book_num, DownloadDTO download) throws IOException {
		String url = "https://www.ebookshop.example/xml/book_view.asp?book_num="
				+ book_num;
		
		// The file type is added only when it is not the empty string. A null type does not equal
		// it, so it is appended too, becoming the text null.
		if(!"".equals(download.getFile_type())){
			url += ("&file_type=" + download.getFile_type());
		}
		
		String response = get(url);
		findString(response, download);

		return download;
	}

	private void findString(String response, DownloadDTO download) throws IOException {
		XPathReader xpathReader = new XPathReader(response);

		Node root = (Node) xpathReader.read("/root", XPathConstants.NODE);
		if (root != null) {
			Node row = (Node) xpathReader.read("/root/row", XPathConstants.NODE);
			if (row != null) {
				// Only attributes of the first row are read. Title, subtitle, publisher, author,
				// reader_type and preview_url overwrite the DTO, and other attributes are ignored.
				// A missing root or row leaves the DTO unchanged.
				NamedNodeMap nnm = row.getAttributes();
				
				for (int j = 0; j < nnm.getLength(); j++) {
					Node node = nnm.item(j);
					if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "title".equals(node.getNodeName())) {
						download.setTitle(node.getTextContent());
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "subtitle".equals(node.getNodeName())) {
						download.setSubtitle(node.getTextContent());
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "publisher".equals(node.getNodeName())) {
						download.setPublisher(node.getTextContent());
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "author".equals(node.getNodeName())) {
						download.setAuthor(node.getTextContent());
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "reader_type".equals(node.getNodeName())) {
						download.setReader_type(node.getTextContent());
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "preview_url".equals(node.getNodeName())) {
						download.setPreview_url(node.getTextContent());
					} 
				}
			}
		}
	}
}
