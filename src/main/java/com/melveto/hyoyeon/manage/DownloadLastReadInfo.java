/*
 * Fetches one reading-position record for a downloaded book or one of its parts from the store's
 * member_book_file_list endpoint and returns it as a ReadInfoDTO. process looks up the local
 * library entry and uses the service type to choose which record supplies book_num, split_num,
 * file_type and member_num. download then builds the query, fetches the XML and hands it to
 * findString, which fills the dto field from the first row. Those four fields and dto are instance
 * state shared by the three steps, so process must run first. process returns null when offline,
 * when the type needs no lookup, or on any failure.
 */
package com.melveto.hyoyeon.manage;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DownloadLastReadInfo extends UrlGet {
	
	private MyLibraryManager mylibrary;
	private ReadInfoDTO dto;
	/**
	 * Set true on the early-return paths and after a reply has been fetched and parsed without
	 * throwing; process returns dto only when it is true.
	 */
	private boolean isSuccess;
	private String error_num;
	private long download_id;
	private long sub_id;
	private String book_num;
	private String split_num;
	private String file_type;
	private String member_num;
	
	public DownloadLastReadInfo(long download_id, long sub_id) {
		this.download_id = download_id;
		this.sub_id = sub_id;
	}
	
	/**
	 * Returns null without a request when there is no network or no book row for download_id, and
	 * also at once for types 3, 4, 5, 11 and 12.
	 */
	public ReadInfoDTO process() {
		if (BookPlayer.getInstance().isConnectedNetwork()) {
			mylibrary = BookPlayer.getInstance().getMyLibraryManager();
			DownloadDTO book = mylibrary.getBook(download_id);
			if (book != null) {
				// Case 2 takes split_num and file_type from the serial split row for sub_id, but
				// book_num and member_num from the book; cases 8 and 9 take all four from the
				// series row; any other type uses the book row alone. A missing split or series
				// row ends with null and no request.
				switch (book.getService_type()) {
				case 2:
					SerialSplitDTO dtoSplit = mylibrary.getSerial(sub_id);
					if (dtoSplit != null) {
						book_num = book.getBook_num();
						split_num = dtoSplit.getSplit_num();
						file_type = dtoSplit.getFile_type();
						member_num = book.getUser_num();
					} else {
						isSuccess = true;
						return null;
					}
					break;
				case 3:
				case 4:
				case 5:
				case 11:
				case 12:
					isSuccess = true;
					return null;
				case 8:
				case 9:
					SeriesDTO dtoSeries = mylibrary.getSeries(sub_id);
					if (dtoSeries != null) {
						book_num = dtoSeries.getBook_num();
						split_num = dtoSeries.getSplit_num();
						file_type = dtoSeries.getFile_type();
						member_num = dtoSeries.getUser_num();
					} else {
						isSuccess = true;
						return null;
					}
					break;
				default:
					book_num = book.getBook_num();
					split_num = book.getSplit_num();
					file_type = book.getFile_type();
					member_num = book.getUser_num();
					break;
				}
				
				// Any Throwable is caught here and becomes a null result, including a
				// NumberFormatException from parsing start_index or num and a NullPointerException
				// from a missing scrap_date.
				try {
					download();
					if (isSuccess == true) {
						return dto;
					}
				} catch (Throwable t) {
						t.printStackTrace();
						isSuccess = false;
				}
			}
		}
		return null;
	}
	
	private void download() throws IOException {
		// scrapFlag=0 is appended to the query here; DownloadReadInfo sends the same four
		// parameters without it.
		String url = "https://www.readerstore.example/xml/member_book_file_list.asp?" + makeUrlParam();
		url += "&scrapFlag=0";
		String xml = get(url);
		// findString fills dto as a side effect; isSuccess is set once the fetch and parse have
		// finished without throwing.
		error_num = findString(xml);
		isSuccess = true;
	}
	
	private String makeUrlParam() throws IOException {
		// Parameters go in a fixed order; a null field becomes the text null through string
		// concatenation.
		String url = "member_num=" + member_num;
		url += "&book_num=" + book_num;
		url += "&split_num=" + split_num;
		url += "&file_type=" + file_type;
		return url;
	}

	private String findString(String xml) throws IOException {
		XPathReader reader = new XPathReader(xml);
		Node nodeRoot;
		
		nodeRoot = (Node) reader.read("/root", XPathConstants.NODE);
		
		if(nodeRoot != null) {
			// Only the first row under root is read. Without a row, dto keeps its current value,
			// which is null on a fresh instance.
			Node node = (Node) reader.read("/root/row", XPathConstants.NODE);
			if (node != null) {
				NamedNodeMap attributes = node.getAttributes();
				String num = null;       // infoUploadId
				String scrapFlag = null; // 0:이어보기, 1:책갈피, 2:하이라이트, 3:메모
				String scrapDate = null;
				String fileName = null;
				String startNum = null;
				String scrapTitle = null;
				// Attributes are matched by exact, case-sensitive name; only num, scrap_date,
				// scrap_title, file_name, start_index and scrapFlag are stored in locals.
				for(int i=0; i<attributes.getLength(); i++) {
					Node attribute = attributes.item(i);
					if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "num".equals(attribute.getNodeName())) {
						num = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "scrap_date".equals(attribute.getNodeName())) {
						scrapDate = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "scrap_title".equals(attribute.getNodeName())) {
						scrapTitle = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "file_name".equals(attribute.getNodeName())) {
						fileName = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "start_index".equals(attribute.getNodeName())) {
						startNum = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "end_index".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "scrapFlag".equals(attribute.getNodeName())) {
						scrapFlag = attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "pen_color".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "memo".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "OS_info".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "deviceKey".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "device_name".equals(attribute.getNodeName())) {
						attribute.getTextContent();
					}
				}
				// A row whose num is missing or empty produces no record, so process returns null.
				if (num != null && !"".equals(num)) {
					dto = new ReadInfoDTO();
					dto.setBook_num(book_num);
					dto.setSplit_num(split_num);
					dto.setFile_type(file_type);
					// scrapFlag 0 to 3 maps to the same info_type; any other value leaves
					// info_type at whatever the DTO holds by default.
					if ("0".equals(scrapFlag)) {
						dto.setInfo_type(0);
					} else if ("1".equals(scrapFlag)) {
						dto.setInfo_type(1);
					} else if ("2".equals(scrapFlag)) {
						dto.setInfo_type(2);
					} else if ("3".equals(scrapFlag)) {
						dto.setInfo_type(3);
					}
					dto.setMark_time(convertISOtime(scrapDate));
					dto.setContent(fileName);
					// For audio file types start_index is scaled by 1000, so 75 becomes 75000;
					// other types store it unchanged.
					if (FileFormat.isAudio(file_type)) {
						dto.setMark_position(Long.parseLong(startNum) * 1000);
					} else {
						dto.setMark_position(Long.parseLong(startNum));
					}
					dto.setMark_string(scrapTitle);
					dto.setUpload_id(Long.parseLong(num));
				}
			}
		}
		return "";
	}
	
	/**
	 * Joins the first ten characters and everything after index 10 with a space, dropping the
	 * character at index 10, so AAAAAAAAAAxBB becomes AAAAAAAAAA BB. Strings of ten characters or
	 * fewer come back unchanged, and a null argument throws.
	 */
	public static String convertISOtime(String isoDate) {
		if (isoDate.length() > 10) {
			String rtn = isoDate.substring(0, 10);
			rtn += " " + isoDate.substring(11);
			return rtn;
		}
		return isoDate;
	}

}
