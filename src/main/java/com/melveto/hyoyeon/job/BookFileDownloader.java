/*
 * Downloads paid book, serial and series files, plus preview, pre-listen and B2B files, into local
 * folders. For paid content, a certification request is built from the member, book, split, order,
 * device key and device model. The XML row it returns is parsed by findString into the instance
 * fields error_num, download_url, cert_url, user_id and expire_date, and the calling method then
 * reads those fields to decide whether to throw, report the expire date or download. When the
 * response names a certificate file with an extension, that file is fetched before the content
 * file, and both take their name from book number plus split number plus the URL's extension.
 * Because results travel through instance fields, each lookup must finish before its fields are
 * read, and those fields persist on the instance between calls.
 */
package com.melveto.hyoyeon.job;

import android.os.Build;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.bookplayer.OrderInformationException;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.BookFileDownloadCallback;
import com.melveto.util.CallbackIndicator;
import com.melveto.util.Downloader;
import com.telvetro.openoz.xml.XPathReader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Extends UrlGet for the get(url) call that the lookup methods use to fetch the XML responses.
 */
public class BookFileDownloader extends UrlGet {
	
	/**
	 * Filled by findString from the last certification response; the download methods treat only
	 * the string "0" as success, so a null value left by a missing attribute also fails.
	 */
	private String error_num = null;
	private String download_url = null;
	private String cert_url = null;
	/**
	 * Unlike the three fields above, findString never resets these two before parsing.
	 */
	private String user_id = null;
	private String expire_date = null;
	
	/**
	 * Book, series, preview, pre-listen and B2B files, and their certificate files, go directly
	 * here; serial files go into a per-book subfolder of serialFileFolder.
	 */
	private String bookfileFolder;
	private String serialFileFolder;
	
	public BookFileDownloader(String bookfileFolder, String serialFileFoder) {
		this.bookfileFolder = bookfileFolder;
		this.serialFileFolder = serialFileFoder;
	}
	
	public void setSerialFileFolder(String serialFileFolder) {
		this.serialFileFolder = serialFileFolder;
	}
	
	public void setBookfileFolder(String bookfileFolder) {
		this.bookfileFolder = bookfileFolder;
	}
	
	
	/**
	 * Looks up the book's download info, reports it through bookDownloadCallback, fetches any
	 * certificate file, then fetches the book file. Returns the local File, or null when the URL
	 * has no dot or the transfer reports failure.
	 */
	public File downloadBookFile(DownloadDTO bookdto, String deviceKey, BookFileDownloadCallback bookDownloadCallback, CallbackIndicator callback) throws DeviceCountException, OrderInformationException, IOException {
		Downloader downloader = null;
		try {
			String memberNum = bookdto.getUser_num();
			String bookNum = bookdto.getBook_num();
			String sectionNum = bookdto.getSplit_num();
			String fileType = bookdto.getFile_type();
			
			// Dashes are stripped from the device key before it is sent, e.g. "ab-12-cd" becomes
			// "ab12cd".
			String fileUrl = findFileDownloadUrl(memberNum, bookNum, sectionNum, bookdto.getOrder_num(), deviceKey.replaceAll("-", ""), fileType);
			// The error check comes before the URL check, so a non-"0" error_num throws even when
			// a download_url was also returned; a null error_num is reported with the code text
			// "null".
			if(!"0".equals( error_num )) {
				// Only these two codes map to DeviceCountException, which carries the member
				// number and the user_id from the response; every other code becomes an
				// OrderInformationException whose message includes the code.
				if("60416".equals(error_num) || "60053".equals(error_num)) {
					throw new DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)", memberNum, user_id);
				} else {
					throw new OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.");
				}
			} else if(fileUrl == null || "".equals(fileUrl)) {
				throw new IOException("책파일이 존재하지 않습니다.");
			} else {
				// The expire date is stored and the callback is notified before any file transfer,
				// so the callback has already run if a later download throws.
				bookdto.setExpire_date(expire_date);
				bookDownloadCallback.onReceivedDownloadInfo(bookdto);
			}
			if(cert_url != null && !"".equals(cert_url)) {
				int certFileExtIndex = cert_url.lastIndexOf(".");
				// The certificate is skipped unless its last dot comes after its last slash, i.e.
				// lies in the file name: for a path ending "/lic.key" the extension is ".key", but
				// a dot only in the host name is ignored.
				if(certFileExtIndex <= cert_url.lastIndexOf("/") || certFileExtIndex == -1) {
				} else {
					String certExt = cert_url.substring(certFileExtIndex);
					// For example, book number "123456789", split "01" and ".key" give
					// "12345678901.key" in bookfileFolder.
					File certFile = new File(this.bookfileFolder, bookNum + sectionNum +  certExt);
					try {
						downloader = new Downloader(cert_url, certFile, null);
						downloader.connect();
						downloader.download();
						downloader.disconnect();
					} catch(IOException e) {
						throw e;
					} finally {
						if(downloader != null) {
							downloader.disconnect();
						}
					}
				}
			}
			
			File downloadedBookFile = null;
			try {
				int fileExtIndex = fileUrl.lastIndexOf(".");
				// Only a missing dot is checked here; returning null at this point leaves any
				// certificate downloaded above in place.
				if(fileExtIndex == -1) {
					return null;
				}
				String fileExt = fileUrl.substring(fileExtIndex);
				downloadedBookFile = new File(this.bookfileFolder, bookNum + sectionNum +  fileExt);
				// The transfer is skipped only when the DTO is both already downloaded and marked
				// as having a changed expire date; the File is then returned without checking that
				// it exists on disk.
				if(!bookdto.isDownloaded() || !bookdto.isChangedExpireDate()) {
					downloader = new Downloader(fileUrl, downloadedBookFile, callback);
					downloader.connect();
					boolean downloaded = downloader.download();
					if(downloaded) {
					} else {
						// A transfer that reports failure yields null rather than the target path.
						downloadedBookFile = null;
					}
					return downloadedBookFile;
				} else {
					return downloadedBookFile;
				}
			} catch(IOException e) {
				throw e;
			}
		} catch (IOException e1) {
			// IOExceptions are logged here and rethrown unchanged; the finally below then
			// disconnects whichever Downloader was assigned last, certificate or content.
			e1.printStackTrace();
			throw e1;
		} finally {
			if(downloader != null) {
				downloader.disconnect();
			}
		}
	}
	
	/**
	 * Serial variant: uses the split number and file type from seDTO, the serial certification
	 * endpoint, and a per-book subfolder of serialFileFolder, and checks seDTO's download flags.
	 */
	public File downloadSerialFile(DownloadDTO bookdto, SerialSplitDTO seDTO, String deviceKey, BookFileDownloadCallback serialDownloadCallback, CallbackIndicator callback) throws DeviceCountException, OrderInformationException, IOException {
		Downloader downloader = null;
		try {
			String memberNum = bookdto.getUser_num();
			String bookNum = bookdto.getBook_num();
			String sectionNum = seDTO.getSplit_num();
			String fileType = seDTO.getFile_type();
			
			// Note the argument order here: file type comes before order number, unlike
			// findFileDownloadUrl.
			String fileUrl = findSerialFileDownloadUrl(memberNum, bookNum, sectionNum, fileType, bookdto.getOrder_num(), deviceKey.replaceAll("-", ""));
			if(!"0".equals( error_num )) {
				if("60416".equals(error_num) || "60053".equals(error_num)) {
					throw new DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)", memberNum, user_id);
				} else {
					throw new OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.");
				}
			} else if(fileUrl == null || "".equals(fileUrl)) {
				throw new IOException("책파일이 존재하지 않습니다.");
			} else {
				seDTO.setExpire_date(expire_date);
				serialDownloadCallback.onReceivedDownloadInfo(seDTO);
			}
			
			File serialBookFolder = new File(this.serialFileFolder, bookNum);
			
			// mkdir creates only this last level, so serialFileFolder itself must already exist
			// for the subfolder to be made; the result of mkdir is not checked.
			if(!serialBookFolder.exists()) {
				serialBookFolder.mkdir();
			}
			
			if(cert_url != null && !"".equals(cert_url)) {
				int certFileExtIndex = cert_url.lastIndexOf(".");
				if(certFileExtIndex <= cert_url.lastIndexOf("/") || certFileExtIndex == -1) {
				} else {
					String certExt = cert_url.substring(certFileExtIndex);
					// The certificate goes into the same per-book subfolder as the serial file,
					// under the same book-plus-split base name.
					File certFile = new File(serialBookFolder, bookNum + sectionNum +  certExt);
					try {
						downloader = new Downloader(cert_url, certFile, null);
						downloader.connect();
						downloader.download();
						downloader.disconnect();
					} catch(IOException e) {
						throw e;
					} finally {
						if(downloader != null) {
							downloader.disconnect();
						}
					}
				}
			}
			
			File downloadedFile = null;
			try {
				int fileExtIndex = fileUrl.lastIndexOf(".");
				if(fileExtIndex == -1) {
					return null;
				}
				String fileExt = fileUrl.substring(fileExtIndex);
				downloadedFile = new File(serialBookFolder, bookNum + sectionNum +  fileExt);
				// The skip decision reads seDTO's flags, not bookdto's.
				if(!seDTO.isDownloaded() || !seDTO.isChangedExpireDate()) {
					downloader = new Downloader(fileUrl, downloadedFile, callback);
					downloader.connect();
					boolean downloaded = downloader.download();
					if(downloaded) {
					} else {
						downloadedFile = null;
					}
					return downloadedFile;
				} else {
					return downloadedFile;
				}
			}catch(IOException e) {
				throw e;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			if(downloader != null) {
				downloader.disconnect();
			}
		}
	}
	
	/**
	 * Series variant: same certification endpoint and bookfileFolder as downloadBookFile, with all
	 * identifiers and flags taken from the SeriesDTO.
	 */
	public File downloadSeriesFile(SeriesDTO seDTO, String deviceKey, BookFileDownloadCallback seriesDownloadCallback, CallbackIndicator callback) throws DeviceCountException, OrderInformationException, IOException {
		Downloader downloader = null;
		try {
			String memberNum = seDTO.getUser_num();
			String bookNum = seDTO.getBook_num();
			String sectionNum = seDTO.getSplit_num();
			String fileType = seDTO.getFile_type();
			
			// The series goes through the book certification endpoint, so the same error codes and
			// field handling apply.
			String fileUrl = findFileDownloadUrl(memberNum, bookNum, sectionNum, seDTO.getOrder_num(), deviceKey.replaceAll("-", ""), fileType);
			if(!"0".equals( error_num )) {
				if("60416".equals(error_num) || "60053".equals(error_num)) {
					throw new DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)", memberNum, user_id);
				} else {
					throw new OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.");
				}
			} else if(fileUrl == null || "".equals(fileUrl)) {
				throw new IOException("책파일이 존재하지 않습니다.");
			} else {
				seDTO.setExpire_date(expire_date);
				seriesDownloadCallback.onReceivedDownloadInfo(seDTO);
			}
			if(cert_url != null && !"".equals(cert_url)) {
				int certFileExtIndex = cert_url.lastIndexOf(".");
				if(certFileExtIndex <= cert_url.lastIndexOf("/") || certFileExtIndex == -1) {
				} else {
					String certExt = cert_url.substring(certFileExtIndex);
					File certFile = new File(this.bookfileFolder, bookNum + sectionNum +  certExt);
					try {
						downloader = new Downloader(cert_url, certFile, null);
						downloader.connect();
						downloader.download();
						downloader.disconnect();
					} catch(IOException e) {
						throw e;
					} finally {
						if(downloader != null) {
							downloader.disconnect();
						}
					}
				}
			}
			File downloadedSeriesFile = null;
			try {
				int fileExtIndex = fileUrl.lastIndexOf(".");
				if(fileExtIndex == -1) {
					return null;
				}
				String fileExt = fileUrl.substring(fileExtIndex);
				downloadedSeriesFile = new File(this.bookfileFolder, bookNum + sectionNum +  fileExt);
				if(!seDTO.isDownloaded() || !seDTO.isChangedExpireDate()) {
					downloader = new Downloader(fileUrl, downloadedSeriesFile, callback);
					downloader.connect();
					boolean downloaded = downloader.download();
					if(downloaded) {
					} else {
						downloadedSeriesFile = null;
					}
					return downloadedSeriesFile;
				} else {
					return downloadedSeriesFile;
				}
			} catch (IOException e) {
				throw e;
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(downloader != null) {
				downloader.disconnect();
			}
		}
	}

	/**
	 * Downloads a preview into bookfileFolder named book number plus split number plus the URL's
	 * extension. Unlike the paid downloads, it does not skip files that were already downloaded.
	 */
	public File downloadPreviewFile(String book_num, String split_num, String previewUrl, CallbackIndicator callback) throws IOException {
		Downloader downloader = null;
		if(previewUrl == null || "".equals(previewUrl)) {
			// A server lookup happens only when no URL is passed; it may still yield null, which
			// the next check turns into an IOException.
			previewUrl = findPreviewUrl(book_num);
		}
		if(previewUrl == null || "".equals(previewUrl)) {
			throw new IOException("책파일이 존재하지 않습니다.");
		}
		File downloadedPreviewFile = null;
		int previewFileExtIndex = previewUrl.lastIndexOf(".");
		// With no dot in the URL, nothing is downloaded and null is returned. Otherwise null is
		// also returned when download() reports failure.
		if(previewFileExtIndex != -1) {
			String previewExt = previewUrl.substring(previewFileExtIndex);
			downloadedPreviewFile = new File(this.bookfileFolder, book_num + split_num + previewExt);
			try {
				downloader = new Downloader(previewUrl, downloadedPreviewFile, callback);
				downloader.connect();
				if(!downloader.download()) {
					downloadedPreviewFile = null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if(downloader != null) {
					downloader.disconnect();
				}
			}
		}
		return downloadedPreviewFile;
	}

	/**
	 * Downloads a license file from li_url and a content file from intro into bookfileFolder,
	 * without any certification request. The downloaded flag lets a caller skip the content
	 * transfer.
	 */
	public File downloadB2bFile(String book_num, String split_num, boolean downloaded, String li_url, String intro, CallbackIndicator callback) throws IOException {
		Downloader downloader = null;
		try {
			String live_url = null;
			String intro_url = null;
			
			// The book number must be exactly 9 characters, e.g. "123456789" passes and "12345678"
			// throws.
			if(book_num == null || book_num.length() != 9) {
				throw new IOException("book_num argument error.");
			}
			
			// Empty strings pass this check: an empty li_url just skips the license file, and an
			// empty intro has no dot, so the method returns null.
			if(li_url == null || intro == null) {
				throw new IOException("license_path is null or contents_path is null");
			}
			
			live_url = li_url;
			intro_url = intro;
			
			File downloadedB2bFile = null;
			if(live_url != null && !"".equals(live_url)) {
				int licenseFileExtIndex = live_url.lastIndexOf(".");
				// Same extension rule as the certificate downloads: the dot must come after the
				// last slash.
				if(licenseFileExtIndex <= live_url.lastIndexOf("/") || licenseFileExtIndex == -1) {
				} else {
					String licenseExt = live_url.substring(licenseFileExtIndex);
					File certFile = new File(this.bookfileFolder, book_num + split_num +  licenseExt);
					try {
						downloader = new Downloader(live_url, certFile, null);
						downloader.connect();
						downloader.download();
						downloader.disconnect();
					} catch(IOException e) {
						throw e;
					} finally {
						if(downloader != null) {
							downloader.disconnect();
						}
					}
				}
			}
			
			try {
				int fileExtIndex = intro_url.lastIndexOf(".");
				if(fileExtIndex == -1) {
					return null;
				}
				String fileExt = intro_url.substring(fileExtIndex);
				downloadedB2bFile = new File(this.bookfileFolder, book_num + split_num +  fileExt);
				// When the caller says the file is already downloaded, the path is returned
				// without a request; otherwise the parameter is reused to hold the transfer
				// result.
				if(!downloaded) {
					downloader = new Downloader(intro_url, downloadedB2bFile, callback);
					downloader.connect();
					downloaded = downloader.download();
					if(downloaded) {
					} else {
						downloadedB2bFile = null;
					}
					return downloadedB2bFile;
				} else {
					return downloadedB2bFile;
				}
			} catch(IOException e) {
				throw e;
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(downloader != null) {
				downloader.disconnect();
			}
		}
	}

	/**
	 * Same flow as downloadPreviewFile, but the URL comes from the pre-listen lookup when none is
	 * passed.
	 */
	public File downloadPreListenFile(String book_num, String split_num, String preListenUrl, CallbackIndicator callback) throws IOException {
		Downloader downloader = null;
		if(preListenUrl == null || "".equals(preListenUrl)) {
			preListenUrl = findPreListenUrl(book_num);
		}
		if(preListenUrl == null || "".equals(preListenUrl)) {
			throw new IOException("책파일이 존재하지 않습니다.");
		}
		File downloadedPreListenFile = null;
		int preListenFileExtIndex = preListenUrl.lastIndexOf(".");
		if(preListenFileExtIndex != -1) {
			String preListenExt = preListenUrl.substring(preListenFileExtIndex);
			downloadedPreListenFile = new File(this.bookfileFolder, book_num + split_num + preListenExt);
			try {
				downloader = new Downloader(preListenUrl, downloadedPreListenFile, callback);
				downloader.connect();
				if(!downloader.download()) {
					downloadedPreListenFile = null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if(downloader != null) {
					downloader.disconnect();
				}
			}
		}
		return downloadedPreListenFile;
	}
	
	/**
	 * Builds the serial certification URL from AppEnvironment.SERIAL_CERTIFICATE_PAGE, fetches it,
	 * and parses it with findString, which also sets the shared result fields.
	 */
	private String findSerialFileDownloadUrl(String member_num, String serial_num, String split_num, String file_type, int order_num, String devicekey) throws IOException {
		String certifyUrl = AppEnvironment.SERIAL_CERTIFICATE_PAGE;
		// Adds "&" if the base page already has a query string, else "?", so the parameters attach
		// correctly either way.
		if(certifyUrl.indexOf('?') > -1) {
			certifyUrl += "&";
		} else {
			certifyUrl += "?";
		}
		// Only the device model is URL-encoded as UTF-8; the other values are appended exactly as
		// given.
		certifyUrl	+= "member_num=" 	+ member_num
					+ "&serial_num="	+ serial_num
					+ "&split_num=" 	+ split_num
					+ "&file_type="		+ file_type
					+ "&order_num="		+ order_num
					+ "&devicekey="		+ devicekey
					+ "&devicename="	+ URLEncoder.encode(Build.MODEL,"utf-8");
		try {
			String ret = get(certifyUrl);
			String fileUrl = findString(ret);
 
			return fileUrl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Non-IO failures, such as parse errors, are rewrapped as IOException with only the
			// original message kept.
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Returns the error_num attribute of the first /root/row element, or null when the root, the
	 * row or the attribute is absent. Unlike findString, it sets no fields.
	 */
	private String findErrorNum(String ret) throws IOException {
		XPathReader reader;
		reader = new XPathReader( ret );
		Node rootNode = (Node) reader.read("/root", XPathConstants.NODE);
		if(rootNode != null) {
			Node rowNode = (Node) reader.read( "/root/row", XPathConstants.NODE );
			if(rowNode != null) {
				NamedNodeMap attributes = rowNode.getAttributes();
				for(int i=0; i<attributes.getLength(); i++) {
					Node attr = attributes.item(i);
					if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "error_num".equals(attr.getNodeName())) {
						return attr.getTextContent();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Book and series certification request, built like findSerialFileDownloadUrl but sending
	 * book_num, deviceName and file_type as the last parameter.
	 */
	private String findFileDownloadUrl(String memberNum, String bookNum, String sectionNum, int order_num, String deviceKey, String file_type) throws IOException {
		String certifyUrl = AppEnvironment.BOOKFILE_CERTIFICATE_PAGE;
		if(certifyUrl.indexOf('?') > -1) {
			certifyUrl += "&";
		} else {
			certifyUrl += "?";
		}
		certifyUrl	+= "member_num=" 	+ memberNum
					+ "&book_num="		+ bookNum
					+ "&split_num=" 	+ sectionNum
					+ "&order_num="		+ order_num
					+ "&devicekey="		+ deviceKey
					+ "&deviceName="	+ URLEncoder.encode(Build.MODEL,"utf-8")
					+ "&file_type="		+ file_type;
		try {
			String ret = get(certifyUrl);
			String fileUrl = findString(ret);
 
			return fileUrl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/*
	<root>
		<row error_num="..." user_id="..." download_url="..." cert_url="..." expire_date="..." />
	</root>
*/

	private String findString(String ret) throws IOException {
		// These three are cleared first so that a response missing one of them cannot reuse a
		// value from an earlier call.
		download_url = null;
		cert_url = null;
		error_num = null;
		XPathReader reader;
		reader = new XPathReader( ret );
		// Only the first /root/row is read; with no root or no row, error_num stays null and the
		// calling download method throws OrderInformationException.
		Node rootNode = (Node) reader.read("/root", XPathConstants.NODE);
		if(rootNode != null) {
			Node rowNode = (Node) reader.read( "/root/row", XPathConstants.NODE );
			if(rowNode != null) {
				NamedNodeMap attributes = rowNode.getAttributes();
				for(int i=0; i<attributes.getLength(); i++) {
					Node attr = attributes.item(i);
					if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "download_url".equals(attr.getNodeName())) {
						// Only attributes present in the row are assigned, so user_id or expire_date
						// missing from this response keeps the value from an earlier call on the same instance.
						download_url = attr.getTextContent();
					} else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "cert_url".equals(attr.getNodeName())) {
						cert_url = attr.getTextContent();
					} else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "error_num".equals(attr.getNodeName())) {
						error_num = attr.getTextContent();
					} else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "user_id".equals(attr.getNodeName())) {
						user_id = attr.getTextContent();
					  } else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "expire_date".equals(attr.getNodeName())) {
						expire_date = attr.getTextContent();
					}
				}
			}
		}
		// The return value is null if this response had no download_url
		// attribute.
		return download_url;
	}
	
	private String findPreviewUrl(String book_num) throws IOException {
		// The book number is appended without URL encoding.
		String preview_xml_url = "https://www.ebookshop.example/xml/b2b_preview_check.asp?book_num=" + book_num;
		try {
			String ret = get(preview_xml_url);
			String fileUrl = findPreviewString(ret);
			
			return fileUrl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Returns the first row's url attribute only when its preview_yn attribute is "Y". Otherwise
	 * it returns null, including when either attribute is missing or empty.
	 */
	private String findPreviewString(String ret) throws IOException {
		XPathReader reader;
		reader = new XPathReader( ret );
		Node rootNode = (Node) reader.read("/root", XPathConstants.NODE);
		if(rootNode != null) {
			Node rowNode = (Node) reader.read( "/root/row", XPathConstants.NODE );
			if(rowNode != null) {
				NamedNodeMap attributes = rowNode.getAttributes();
				String preview_yn = "";
				String preview_url = "";
				for(int i=0; i<attributes.getLength(); i++) {
					Node attr = attributes.item(i);
					if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "preview_yn".equals(attr.getNodeName())) {
						preview_yn = attr.getTextContent();
					} else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "url".equals(attr.getNodeName())) {
						preview_url = attr.getTextContent();
					}
					// The test runs after each attribute, so the decision comes as soon as both
					// values are known, whatever their order: preview_yn "Y" returns the url, any
					// other value breaks out and null is returned.
					if("".equals(preview_yn) || "".equals(preview_url)) {
						continue;
					} else {
						if("Y".equals(preview_yn)) {
							return preview_url;
						} else {
							break;
						}
					}
				}
			}
		}
		return null;
	}
	
	private String findPreListenUrl(String book_num) throws IOException {
		// Pre-listen lookup: same request and error handling as findPreviewUrl, against a
		// different check page.
		String preview_xml_url = "https://www.ebookshop.example/xml/prelisten_url_check.asp?book_num=" + book_num;
		try {
			String ret = get(preview_xml_url);
			String fileUrl = findPreListenString(ret);
			
			return fileUrl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Parsed exactly like findPreviewString, with the same preview_yn and url attribute names, so
	 * only a "Y" row yields a URL.
	 */
	private String findPreListenString(String ret) throws IOException {
		XPathReader reader;
		reader = new XPathReader( ret );
		Node rootNode = (Node) reader.read("/root", XPathConstants.NODE);
		if(rootNode != null) {
			Node rowNode = (Node) reader.read( "/root/row", XPathConstants.NODE );
			if(rowNode != null) {
				NamedNodeMap attributes = rowNode.getAttributes();
				String preview_yn = "";
				String preview_url = "";
				for(int i=0; i<attributes.getLength(); i++) {
					Node attr = attributes.item(i);
					if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "preview_yn".equals(attr.getNodeName())) {
						preview_yn = attr.getTextContent();
					} else if(attr.getNodeType() == Node.ATTRIBUTE_NODE && "url".equals(attr.getNodeName())) {
						preview_url = attr.getTextContent();
					}
					if("".equals(preview_yn) || "".equals(preview_url)) {
						continue;
					} else {
						if("Y".equals(preview_yn)) {
							return preview_url;
						} else {
							break;
						}
					}
				}
			}
		}
		return null;
	}
	
}
