/*
 * Downloads the initial sample list and adds it to the library. It then fetches the books' images
 * and records in preferences that the free books were downloaded. Rows are parsed exactly as
 * FreeSampleDownload parses them. doProcess runs these steps in that order, and equality rests on
 * a fixed name string.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.ui.ProgressReceive;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InitSampleDownload extends UrlGet {
	private String name = "InitSampleDownload";

	@Override
	public boolean equals(Object obj) {
		return this == obj || name.equals(obj);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public String getName() {
		return name;
	}

	/**
	 * 초기샘플 다운로드
	 * 
	 */
	public void doProcess(ProgressReceive progressReceive) throws Exception {
		// Preference object taken up front from the app singleton and saved at the end.
		Preference pf = BookPlayer.getInstance().getPreference();

		ArrayList<DownloadDTO> list = findDownload();
		// An empty list skips both the library and the image step, yet the flag below is still
		// set.
		if (list.size() > 0) {
			BookPlayer.getInstance().getMyLibraryManager().addMyLibrary(list);
			BookImgDownload bookImgDownload = new BookImgDownload(list);
			// With a receiver, that receiver is passed to the image job; otherwise the overload
			// without one is used.
			if(progressReceive != null){
				bookImgDownload.doProcess(progressReceive);
			}else{
				bookImgDownload.doProcess();
			}
		}

		// Reached only if nothing above threw, so a failed fetch, parse or image step leaves the
		// flag unchanged.
		pf.setDownloadFreeBook(true);
		pf.save();
	}

	private ArrayList<DownloadDTO> findDownload() throws IOException {
		String response = get(AppEnvironment.MELVETO_INIT_SAMPLE);
		return findString(response);
	}

	private ArrayList<DownloadDTO> findString(String response)
			throws IOException {
		XPathReader xpathReader = new XPathReader(response);
		ArrayList<DownloadDTO> list = new ArrayList<DownloadDTO>();

		Node root = (Node) xpathReader.read("/root", XPathConstants.NODE);
		if (root != null) {
			NodeList childs = root.getChildNodes();

			int len = childs.getLength();
			for (int i = 0; i < len; i++) {
				Node row = childs.item(i);
				// Only direct row children count, and text nodes between rows are skipped.
				if (row != null && "row".equals(row.getNodeName())) {
					DownloadDTO dto = new DownloadDTO();

					// Service type 5 and an empty user number are set on each sample before its
					// attributes are read.
					dto.setService_type(5);
					dto.setUser_num("");

					NamedNodeMap nnm = row.getAttributes();

					// Known attributes fill the DTO and others are ignored. A row without any
					// still yields a DTO.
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

		return list;
	}
}
