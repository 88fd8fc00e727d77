/*
 * Syncs one locally stored reading mark (a ReadInfoDTO) with the server. process() loads the row
 * and works out the member number from the linked download. It then sends a delete request for
 * rows flagged deleted, or an upload request for rows not yet uploaded, and updates the local
 * database. upload and delete both build their query through makeUrlParam, which reads the
 * book_num, split_num, file_type and member_num fields that process sets first, so they can run
 * only after that setup. findString parses the XML reply into error_num and upload_id, and
 * isSuccess ends true only when error_num is "0" or no server call was needed.
 */
package com.melveto.hyoyeon.manage;

import android.os.Build;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.ServiceType;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UploadReadInfo extends UrlGet {
	private long readinfo_id;
	private long download_id;
	private String member_num;
	private String book_num;
	private String split_num;
	private String file_type;
	private boolean isSuccess;
	/**
	 * upload_id and error_num are filled from the server's reply by findString and keep their last
	 * value; a reply without those attributes leaves them as they were, which is null on a fresh
	 * instance.
	 */
	private String upload_id;
	private String error_num;
	
	public UploadReadInfo(long readinfo_id, long download_id) {
		super();
		this.readinfo_id = readinfo_id;
		this.download_id = download_id;
	}
	
	public boolean isSuccess() {
		return isSuccess;
	}

	public String getError_num() {
		return error_num;
	}

	/**
	 * The outcome is reported only through isSuccess and getError_num; offline gives false without
	 * touching the database, and a missing row counts as success because there is nothing to sync.
	 */
	public void process() {
		if(BookPlayer.getInstance().isConnectedNetwork()) {
			MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
			ReadInfoDTO dto = manager.selectReadInfo(readinfo_id);
			if (dto != null) {
				// 이미 업로드된 항목은 다시 보내지 않는다.
				if (!dto.isDeleted() && dto.isUploaded()) {
					isSuccess = true;
					return;
				}
				// These three fields feed makeUrlParam and the serial and series lookups below.
				this.book_num = dto.getBook_num();
				this.split_num = dto.getSplit_num();
				this.file_type = dto.getFile_type();
				DownloadDTO download = manager.getBook(download_id);
				if(null != download) {
					// member_num is looked up per service type; for B2B_BOOK, preview, free,
					// B2B_PACKAGE and USER_BOOK it stays null, as it also does when download is
					// null or a lookup finds nothing, so the server calls below are skipped in
					// those cases.
					switch (download.getService_type()) {
					case ServiceType.B2C_SERIAL:
						if (manager.findSerial(download.getId(), split_num, file_type) != null) {
							this.member_num = download.getUser_num();
						}
						break;
					case ServiceType.B2B_BOOK:
					case ServiceType.B2C_PREVIEW:
					case ServiceType.B2C_FREE:
					case ServiceType.B2B_PACKAGE:
					case ServiceType.USER_BOOK:
						break;
					case ServiceType.B2C_SERIES:
					case ServiceType.B2C_PACKAGE:
						SeriesDTO series = manager.findSeries(download.getId(), book_num, split_num, file_type);
						if(series != null) {
							this.member_num = series.getUser_num();
						}
						break;
					default:
						DownloadDTO origin = manager.findBook(book_num, split_num, file_type);
						if (origin != null) {
							this.member_num = origin.getUser_num();
						}
						break;
					}
				}
				
				// A deleted row is removed locally after a delete request, or without one when
				// member_num is null or empty; if delete throws, the catch skips deleteReadInfo,
				// so the row stays in the database.
				if (dto.isDeleted()) {
					try {
						if(this.member_num != null && !"".equals(member_num)) {
							delete(dto);
						}else {
							isSuccess = true;
						}
						manager.deleteReadInfo(dto);
					} catch (Throwable t) {
						t.printStackTrace();
						isSuccess = false;
					}
				} else {
					// 클라이언트에서 서버로 업로드
					if (!dto.isUploaded()) {
						// setUploaded and updateReadInfoUploaded run once upload returns without
						// throwing; any Throwable, including a non-numeric num attribute in the
						// reply, leaves the row unmarked and sets isSuccess false.
						try {
							if(this.member_num != null && !"".equals(member_num)) {
								upload(dto);
								// 업로드한 마이그레이션 데이터는 old_type 을 초기화한다.
								if(dto.getInfo_type() == 3) {
									// makeUrlParam has already read old_type during upload, so
									// this reset only changes what is saved locally.
									dto.setOld_type(0);
								}
							}else {
								isSuccess = true;
							}
							dto.setUploaded(true);
							manager.updateReadInfoUploaded(dto);
						} catch (Throwable t) {
							t.printStackTrace();
							isSuccess = false;
						}
					}
				}
			} else {
				isSuccess = true;
			}
		} else {
			isSuccess = false;
		}
	}
	
	/**
	 * Appends the optional text fields URL-encoded as UTF-8, a pen_color code and the progress
	 * ratio to the shared parameters, sends them through post, then reads the reply.
	 */
	private void upload(ReadInfoDTO dto) throws IOException {
		String url = "https://www.shop.example/xml/member_book_file_input.asp?"+makeUrlParam(dto);
		if (dto.getMark_string() != null) {
			url += "&scrap_title=" + URLEncoder.encode(dto.getMark_string(),"utf-8");
		}
		if (dto.getMemo() != null) {
			url += "&memo=" + URLEncoder.encode(dto.getMemo(),"utf-8");
		}
		// pen_color is sent only when info_type is not 0, and only for the five color values
		// listed; any other color adds no parameter.
		if(dto.getInfo_type() != 0) {
			switch(dto.getColor()) {
			case 1206787108:
				url += "&pen_color=1";
				break;
			case 1207959296:
				url += "&pen_color=0";
				break;
			case 1694528188:
				url += "&pen_color=3";
				break;
			case 1701195153:
				url += "&pen_color=4";
				break;
			case 1702675830:
				url += "&pen_color=2";
				break;
			}
		}
		if(dto.getMark_progress() != null) {
			url += "&ratio=" + dto.getMark_progress();
		}
		
		String ret = post(url);
		
		findString(ret);
		// upload_id must parse as a long; otherwise parseLong throws and process reports failure.
		if (upload_id != null && !"".equals(upload_id)) {
			dto.setUpload_id(Long.parseLong(upload_id));
		}
		isSuccess = "0".equals(error_num);
	}
	
	/**
	 * Sends only the shared parameters from makeUrlParam, without text, color or ratio, through
	 * get.
	 */
	private void delete(ReadInfoDTO dto) throws IOException {
		String ret = get("https://www.shop.example/xml/member_book_file_delete.asp?"+makeUrlParam(dto));
		findString(ret);
		isSuccess = "0".equals(error_num);
	}
	
	/**
	 * Builds the shared query string from the identity fields set by process, a scrapFlag from
	 * info_type, device and OS data, the mark time and the position range.
	 */
	private String makeUrlParam(ReadInfoDTO dto) throws IOException {
		String ret = "member_num=" + member_num;
		ret += "&book_num=" + book_num;
		ret += "&split_num=" + split_num;
		ret += "&file_type=" + file_type;
		
		// scrapFlag mirrors info_type 0 to 2; type 3 sends scrapFlag=2 plus migration=3 when
		// old_type is 2, and scrapFlag=3 otherwise; any other info_type sends no scrapFlag.
		switch(dto.getInfo_type()) {
		case 0:
			ret += "&scrapFlag=0";
			break;
		case 1:
			ret += "&scrapFlag=1";
			break;
		case 2:
			ret += "&scrapFlag=2";
			break;
		case 3:
				if(dto.getOld_type() == 2) {
					ret += "&scrapFlag=2";
					ret += "&migration=3";
				} else {
					ret += "&scrapFlag=3";
				}
			break;
		}
		ret += "&OS_info=android"+BookPlayer.getOsVersion();
		
		ret += "&deviceKey=" + BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-","");
		ret += "&device_name="+URLEncoder.encode(Build.MODEL,"utf-8");
		ret += "&scrap_date=" + convertISOTtime(dto.getMark_time());
		
		// file_name is sent only for the types isEupb accepts (A, 9, 6, U), and only when content
		// is set.
		if(FileFormat.isEupb(file_type) && dto.getContent() != null) {
			ret += "&file_name=" + URLEncoder.encode(dto.getContent(),"utf-8");
		}
		
		// For audio (type D) the start position is divided by 1000 before sending; end_index is
		// sent undivided for every type.
		if(FileFormat.isAudio(file_type)) {
			ret += "&start_index=" + dto.getMark_position() / 1000;
		}else {
			ret += "&start_index=" + dto.getMark_position();
		}
		ret += "&end_index=" + dto.getMark_position_end();
		
		return ret;
	}
	
	/**
	 * Replaces the character at index 10 with 'T', so a "yyyy-MM-dd HH:mm:ss" string becomes
	 * "yyyy-MM-ddTHH:mm:ss"; strings of 10 characters or fewer come back unchanged, and a null
	 * timestamp throws.
	 */
	public static String convertISOTtime(String timestamp) {
		if (timestamp.length() > 10) {
			String time = timestamp.substring(0, 10) + "T" + timestamp.substring(11);
			return time;
		}
		return timestamp;
	}
	
	/**
	 * Looks only at the first /root/row element and copies its error_num and num attributes; if
	 * either element is missing, neither field changes.
	 */
	private void findString(String strXML) throws IOException {
		XPathReader xpath = new XPathReader(strXML);
		
		Node rootNode = (Node) xpath.read("/root", XPathConstants.NODE);
		if (rootNode != null) {
			Node node = (Node) xpath.read("/root/row", XPathConstants.NODE);
			if (node != null) {
				NamedNodeMap map = node.getAttributes();
				for (int i = 0; i < map.getLength(); i++) {
					Node n = map.item(i);
					if( n.getNodeType() == Node.ATTRIBUTE_NODE && "error_num".equals(n.getNodeName()) ) {
						error_num = n.getTextContent();
					} else if( n.getNodeType() == Node.ATTRIBUTE_NODE && "num".equals(n.getNodeName()) ) {
						upload_id = n.getTextContent();
					}
				}
			}
		}
	}
}
