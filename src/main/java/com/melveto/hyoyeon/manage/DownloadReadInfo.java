/*
 * Downloads every reading record a member has for one book or part and merges them into the local
 * library and any open EPUB view. process resolves book_num, split_num, file_type and member_num
 * from the local entries by service type. download fetches and parses the XML into readList, and
 * mergeReadInfo syncs that list with stored records by upload id. The merge runs only when the
 * reply reports no error. Callers read the outcome afterwards through isSuccess and getError_num.
 */
package com.melveto.hyoyeon.manage;

import android.database.sqlite.SQLiteException;
import android.graphics.Color;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.epubreader.EpubDocument;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadReadInfo extends UrlGet {
	
	private MyLibraryManager mylibrary;
	/**
	 * Holds one DTO for each parsed row that has a num; it is created once in the constructor and
	 * only ever added to.
	 */
	private ArrayList<ReadInfoDTO> readList;
	/**
	 * Stays false when offline or when fetching, parsing or merging throws; the early-return paths
	 * and a missing book row set it true.
	 */
	private boolean isSuccess;
	private String error_num;
	private long download_id;
	private long sub_id;
	private String book_num;
	private String split_num;
	private String file_type;
	private String member_num;
	
	public DownloadReadInfo(long download_id, long sub_id) {
		this.download_id = download_id;
		this.sub_id = sub_id;
		readList = new ArrayList<ReadInfoDTO>();
	}

	public boolean isSuccess() {
		return isSuccess;
	}
	
	public String getError_num() {
		return error_num;
	}
	
	/**
	 * The service type picks the source of the four query fields exactly as in
	 * DownloadLastReadInfo. Types 3, 4, 5, 11 and 12, and a missing split or series row, end as a
	 * success with no request.
	 */
	public void process() {
		if (BookPlayer.getInstance().isConnectedNetwork()) {
			mylibrary = BookPlayer.getInstance().getMyLibraryManager();
			DownloadDTO book = mylibrary.getBook(download_id);
			if (book != null) {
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
						return;
					}
					break;
				case 3:
				case 4:
				case 5:
				case 11:
				case 12:
					isSuccess = true;
					return;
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
						return;
					}
					break;
				default:
					book_num = book.getBook_num();
					split_num = book.getSplit_num();
					file_type = book.getFile_type();
					member_num = book.getUser_num();
					break;
				}
				
				// Any Throwable clears isSuccess, for example a NumberFormatException on
				// start_index, end_index or num, or an SQLiteException from the merge.
				try {
					download();
					if (isSuccess == true) {
						mergeReadInfo();
					}
				} catch (Throwable t) {
						t.printStackTrace();
						isSuccess = false;
				}
			} else {
				isSuccess = true;
			}
		}
	}
	
	private void download() throws IOException {
		String url = "https://www.readerstore.example/xml/member_book_file_list.asp?" + makeUrlParam();
		String xml = get(url);
		error_num = findString(xml);
		// An error reply, or one without a root, must not be merged as an empty list.
		isSuccess = "".equals(error_num) || "0".equals(error_num);
	}
	
	private String makeUrlParam() throws IOException {
		String url = "member_num=" + member_num;
		url += "&book_num=" + book_num;
		url += "&split_num=" + split_num;
		url += "&file_type=" + file_type;
		return url;
	}

	/**
	 * Returns null when the reply has no root, an empty string when it has a root, or else the
	 * error_num attribute of the last row that carries one. download treats null as a failure.
	 */
	private String findString(String xml) throws IOException {
		XPathReader reader = new XPathReader(xml);
		Node nodeRoot;
		String error = null;
		
		nodeRoot = (Node) reader.read("/root", XPathConstants.NODE);
		
		if(nodeRoot != null) {
			error = "";
			// Only direct children named row are read; text nodes and other elements in between
			// fail the name check and are skipped.
			NodeList rows = nodeRoot.getChildNodes();
			Node row;
			for (int i = 0, length = rows.getLength(); i < length; i ++) {
				row = rows.item(i);
				if (row != null && "row".equals(row.getNodeName())) {
					NamedNodeMap attributes = row.getAttributes();
					String num = null;       // infoUploadId
					String scrapFlag = null; // 0:이어보기, 1:책갈피, 2:하이라이트, 3:메모
					String scrapDate = null;
					String fileName = null;
					String startNum = null;
					String endNum = null;
					String penColor = null;
					String memo = null;
					String type = null;
					String scrapTitle = null;
					for(int j=0; j < attributes.getLength(); j++) {
						Node attribute = attributes.item(j);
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
							endNum = attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "scrapFlag".equals(attribute.getNodeName())) {
							scrapFlag = attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "pen_color".equals(attribute.getNodeName())) {
							penColor = attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "memo".equals(attribute.getNodeName())) {
							memo = attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "OS_info".equals(attribute.getNodeName())) {
							attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "deviceKey".equals(attribute.getNodeName())) {
							attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "device_name".equals(attribute.getNodeName())) {
							attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "ratio".equals(attribute.getNodeName())) {
							type = attribute.getTextContent();
						} else if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "error_num".equals(attribute.getNodeName())) {
							error = attribute.getTextContent();
						}
					}
					// Rows without a num add no record, but they may still have set error above.
					if (num != null && !"".equals(num)) {
						ReadInfoDTO dto = new ReadInfoDTO();
						dto.setBook_num(book_num);
						dto.setSplit_num(split_num);
						dto.setFile_type(file_type);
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
						dto.setMark_position(Long.parseLong(startNum));
						// end_index and pen_color are used only for info_type 2 and 3. pen_color 0
						// to 4 selects one of five fixed colour values, and any other value leaves
						// the colour unset.
						if (dto.getInfo_type() == 2 || dto.getInfo_type() == 3) {
							dto.setMark_position_end(Long.parseLong(endNum));
							if ("0".equals(penColor)) {
								dto.setColor(1207959296);
							} else if ("1".equals(penColor)) {
								dto.setColor(1206787108);
							} else if ("2".equals(penColor)) {
								dto.setColor(1702675830);
							} else if ("3".equals(penColor)) {
								dto.setColor(1694528188);
							} else if ("4".equals(penColor)) {
								dto.setColor(1701195153);
							}
						}
						dto.setMark_string(scrapTitle);
						// The ratio attribute is stored as the progress value.
						dto.setMark_progress(type);
						dto.setUpload_id(Long.parseLong(num));
						dto.setMemo(memo);
						readList.add(dto);
					}
				}
			}
		}
		return error;
	}
	
	public static String convertISOtime(String isoDate) {
		if (isoDate.length() > 10) {
			String rtn = isoDate.substring(0, 10);
			rtn += " " + isoDate.substring(11);
			return rtn;
		}
		return isoDate;
	}
	
	private void mergeReadInfo() throws SQLiteException {
		// The delete call runs before the select and receives the downloaded list, so folderList
		// holds the stored records left after it. Its returned list is used below to remove scraps
		// from the open document.
		ArrayList<ReadInfoDTO> deletedList = mylibrary.deleteReadInfoNotIncludeUploadId(book_num, split_num, file_type, readList, false);
		ArrayList<ReadInfoDTO> folderList = mylibrary.selectReadInfo(book_num, split_num, file_type);
		ArrayList<ReadInfoDTO> insertList = new ArrayList<ReadInfoDTO>();
		ArrayList<ReadInfoDTO> updateList = new ArrayList<ReadInfoDTO>();
		int same = 0;
		ReadInfoDTO folderReadInfo;
		if (folderList != null) {
			// Rows with info_type 0 are never inserted or updated. A row that matches a stored
			// upload id takes over that entry's local id. It is skipped if info_type and mark_time
			// both match and updated otherwise; a row with no match is inserted. Example: stored
			// upload id 7 with info_type 1, downloaded row id 7 with info_type 2, gives an update.
			for (ReadInfoDTO dto : readList) {
				if (dto.getInfo_type() == 0) {
					continue;
				}
				same = 0;
				folderReadInfo = isExistsUploadId(folderList, dto);
				if (folderReadInfo != null) {
					dto.setId(folderReadInfo.getId());
					if (dto.getInfo_type() == folderReadInfo.getInfo_type() &&
							dto.getMark_time().equals(folderReadInfo.getMark_time())) {
						same = 1;
					} else {
						same = 2;
					}
				}
				if (same == 0) {
					// 추가
					dto.setDeleted(false);
					dto.setUploaded(true);
					insertList.add(dto);
				} else if (same == 2) {
					// 수정
					dto.setDeleted(false);
					dto.setUploaded(true);
					updateList.add(dto);
				} else {
					continue;
				}
			}
		} else {
			// With no stored list, every row whose type is not 0 is inserted.
			for (ReadInfoDTO dto : readList) {
				if (dto.getInfo_type() == 0) {
					continue;
				}
				dto.setDeleted(false);
				dto.setUploaded(true);
				insertList.add(dto);
			}
		}

		// Database writes happen before the open document is touched, so an exception in the
		// display step still leaves the stored records changed while process reports failure.
		mylibrary.insertReadInfo(insertList);
		mylibrary.updateReadInfo(updateList);
		
		// 열린 책의 표시 리스트 업데이트
		EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
		// Only entries with content (the file_name from the reply) are applied to the open
		// document. Deletions go first, then additions, then changes.
		if (epubDocument != null) {
			if (deletedList != null) {
				for (ReadInfoDTO dto : deletedList) {
					if (dto.getContent() != null) {
						epubDocument.removeScrap(dto.getContent(), dto.getMark_position(), dto.getMark_position_end());
					}
				}
			}
			for (ReadInfoDTO dto : insertList) {
				if (dto.getContent() != null) {
					// The style argument is 1 only when the colour equals Color.argb(101, 102, 45,
					// 145), otherwise 0.
					epubDocument.addScrap(dto.getContent(), dto.getMark_position(), dto.getMark_position_end(), dto.getInfo_type(), dto.getColor() == Color.argb(101, 102, 45, 145) ? 1 : 0, dto.getColor());
				}
			}
			for (ReadInfoDTO dto : updateList) {
				if (dto.getContent() != null) {
					epubDocument.modifyScrap(dto.getContent(), dto.getMark_position(), dto.getMark_position_end(), dto.getColor() == Color.argb(101, 102, 45, 145) ? 1 : 0, dto.getColor());
				}
			}
		}
	}
	
	/**
	 * A linear search that returns the first entry with an equal upload id, or null if none; dto
	 * must not be null.
	 */
	public static ReadInfoDTO isExistsUploadId(ArrayList<ReadInfoDTO> list, ReadInfoDTO dto) {
		for (ReadInfoDTO read : list) {
			if (read.getUpload_id() == dto.getUpload_id()) {
				return read;
			}
		}
		return null;
	}
}
