/*
 * Asks the order-check service for the file type of a purchased book and split, reading the answer
 * from attributes of the first row. Null means no row, an error or no file type.
 */
package com.melveto.hyoyeon.job;

import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * book_num, split_num으로 file_type 찾기
 * 
 */
public class FindFileType extends UrlGet {
	/**
	 * 구매한 책의 file_type 찾기
	 * 
	 */
	public String fileType(String book_num, String split_num)
			throws IOException {
		String url = "https://kpc.ebookshop.example/kpc/order_book_check.asp?book_num="
				+ book_num + "&split_num=" + split_num;

		String response = get(url);
		return findString(response);
	}

	private String findString(String response) throws IOException {
		XPathReader xpathReader = new XPathReader(response);

		Node root = (Node) xpathReader.read("/root", XPathConstants.NODE);
		if (root != null) {
			Node row = (Node) xpathReader.read("/root/row", XPathConstants.NODE);
			if (row != null) {
				NamedNodeMap nnm = row.getAttributes();

				for (int j = 0; j < nnm.getLength(); j++) {
					// Returns on the first deciding attribute in map order. A nonzero error_num
					// gives null, but a file_type met before error_num is returned without
					// checking it.
					Node node = nnm.item(j);
					if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "error_num".equals(node.getNodeName())) {
						if (!"0".equals(node.getTextContent())) {
							return null;
						}
					} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
							&& "file_type".equals(node.getNodeName())) {
						return node.getTextContent();
					} 
				}
			}
		}
		
		return null;
	}
}
