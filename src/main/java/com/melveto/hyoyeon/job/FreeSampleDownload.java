/*
 * Downloads the free sample list from the configured address and turns each row element under the
 * root into a DownloadDTO. It passes that list to the shared MyLibraryManager and returns whatever
 * the manager returns. doProcess and download are the same entry point, and equality rests on a
 * fixed name string.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FreeSampleDownload extends UrlGet {
	private MyLibraryManager mylibraryManager;

	/**
	 * Fixed key used by equals and hashCode.
	 */
	private String name = "FreeSampleDownload";

	public FreeSampleDownload(MyLibraryManager value) {
		this.mylibraryManager = value;
	}

	/**
	 * An instance is equal to itself and to the String "FreeSampleDownload", not to another
	 * instance; hashCode is the name's so both agree.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj || name.equals(obj);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public ArrayList<DownloadDTO> doProcess() throws IOException {
		return download();
	}

	/**
	 * 무료 샘플 다운로드
	 * 
	 */
	public ArrayList<DownloadDTO> download() throws IOException {
		ArrayList<DownloadDTO> list = findDownload();
		// The manager decides what is returned, and an empty parsed list is passed to it as well.
		return mylibraryManager.addMyLibrary(list);
	}

	private ArrayList<DownloadDTO> findDownload() throws IOException {
		String response = get(AppEnvironment.MELVETO_FREE_SAMPLE);
		return findString(response);
	}

	private ArrayList<DownloadDTO> findString(String response)
			throws IOException {
		XPathReader xpathReader = new XPathReader(response);
		ArrayList<DownloadDTO> list = new ArrayList<DownloadDTO>();

		Node root = (Node) xpathReader.read("/root", XPathConstants.NODE);
		if (root != null) {
			// Only direct children named row count, so whitespace text nodes between rows are
			// skipped.
			NodeList childs = root.getChildNodes();

			int len = childs.getLength();
			for (int i = 0; i < len; i++) {
				Node row = childs.item(i);
				if (row != null && "row".equals(row.getNodeName())) {
					DownloadDTO dto = new DownloadDTO();

					// Set before attributes are read, and no attribute handled below changes them.
					dto.setService_type(5);
					dto.setUser_num("");

					NamedNodeMap nnm = row.getAttributes();

					// Recognized attributes fill the DTO and unknown ones are ignored. A row with
					// none still adds an otherwise empty DTO.
					for (int j = 0; j < nnm.getLength(); j++) {
						Node node = nnm.item(j);
						if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "book_num".equals(node.getNodeName())) {
							dto.setBook_num(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "split_num".equals(node.getNodeName())) {
							dto.setSplit_num(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "file_type".equals(node.getNodeName())) {
							dto.setFile_type(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "title".equals(node.getNodeName())) {
							dto.setTitle(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "author".equals(node.getNodeName())) {
							dto.setAuthor(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "publisher".equals(node.getNodeName())) {
							dto.setPublisher(node.getTextContent());
						} else if (node.getNodeType() == Node.ATTRIBUTE_NODE
								&& "series_num".equals(node.getNodeName())) {
							dto.setSeries_num(node.getTextContent());
						}
					}

					list.add(dto);
				}
			}
		}

		// Empty when there is no root or no row children.
		return list;
	}
}
