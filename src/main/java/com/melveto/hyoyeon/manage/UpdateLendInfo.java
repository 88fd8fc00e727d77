/*
 * Refreshes the lending record of one downloaded book from the server. process looks up the local
 * lend by download id, or by download id and series id for a package, then fetches the XML at its
 * lendinfo_path with the device key added and parses it as either an error or a lendInfo record.
 * If the server reports the lend as expired, the local expiry is set to the return time. Otherwise
 * the local lend is updated only when the server's expiry is later or a license or contents path
 * differs, and the new license file is downloaded into the bookshelf folder. Exceptions are caught
 * and kept for getExcepiton rather than thrown.
 */
package com.melveto.hyoyeon.manage;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.util.Downloader;
import com.telvetro.openoz.xml.XPathReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class UpdateLendInfo extends UrlGet implements Runnable{
	private long download_id;
	private long series_id;
	private boolean isSuccess;
	private MyLibraryManager mylibrary;
	private String response;
	private Exception excepiton;
	private String error_num, error_desc;
	private LendDTO dto;
	private String lendinfo_path;
	private String bookfileFolder;
	private String book_num;
	private String split_num;
	public String getResponse() {
		return response;
	}

	public Exception getExcepiton() {
		return excepiton;
	}
	/**
	 * A series_id of 0 means a single book; any other value makes process use the package lookup.
	 */
	public UpdateLendInfo(long download_id, long series_id) {
		super();
		this.download_id = download_id;
		this.series_id = series_id;
	}
	protected void process() {
		// Without a network connection the call returns quietly, leaving isSuccess false and no
		// exception recorded.
		if (!BookPlayer.getInstance().isConnectedNetwork()) {
			return;
		}
		mylibrary = BookPlayer.getInstance().getMyLibraryManager();
		LendDTO lendDTO;
		if(series_id == 0){
			lendDTO = mylibrary.findLend(this.download_id);	
		}else{
			lendDTO = mylibrary.findLendPackage(this.download_id, this.series_id);	
		} 
		if (lendDTO == null){
			return;
		}
		this.lendinfo_path = lendDTO.getLendinfo_path();
		// A lend without a lendinfo_path has nothing to query, so nothing changes.
		if(lendinfo_path == null || "".equals(lendinfo_path)){
			return;
		}
		try {
			readLendInfo();
			// isSuccess is true only when the response had no error code, and dto stays null for a
			// response that is neither an error nor a lendInfo record.
			if(!isSuccess)
				return;
			if(this.dto == null)
				return;
			DownloadDTO downLoadDTO = mylibrary.getBook(download_id);
			if (this.dto.isExpired()) {
				if (downLoadDTO != null) {
					downLoadDTO.setExpire_date(dto.getReturn_time());
					mylibrary.updateExpireDate(downLoadDTO);
					// For a package, every lend with the same download id gets the return time,
					// not just the one found above.
					if(series_id == 0){
						lendDTO.setExpire_time(dto.getReturn_time());
						mylibrary.updateLend(lendDTO);	
					} else {
						ArrayList<LendDTO> list = mylibrary.findLendPackage(download_id);
						for(LendDTO l :list){
							l.setExpire_time(dto.getReturn_time());
							mylibrary.updateLend(l);	
						}
					}
				}
			} else {
				boolean isUpdate = false;
				// Example: a server expiry later than the local one triggers an update; the same
				// expiry with a different non-null license path also does; a null path from the
				// server never triggers an update by itself.
				if (BookPlayer.parseDate(this.dto.getExpire_time()).after(BookPlayer.parseDate(lendDTO.getExpire_time()))){
					isUpdate = true;
				} else if (this.dto.getLicense_path() != null	&& !this.dto.getLicense_path().equals(lendDTO.getLicense_path())){
					isUpdate = true;
				} else if (this.dto.getContents_path() != null && !this.dto.getContents_path().equals(lendDTO.getContents_path())){
					isUpdate = true;
				} 
				if(isUpdate){
					lendDTO.setExpire_time(this.dto.getExpire_time());
					lendDTO.setLicense_path(this.dto.getLicense_path());
					lendDTO.setContents_path(this.dto.getContents_path());
					lendDTO.setMw_view_path(this.dto.getMw_view_path());
					this.bookfileFolder = BookPlayer.getInstance().getAppEnvironment().getDefaultBookshelfPath();
					// The lend changes set above are saved only when the book's download record
					// exists, and only after the license download succeeds, because a download
					// failure throws to the catch below.
					if(downLoadDTO!= null){
						this.book_num = downLoadDTO.getBook_num();
						this.split_num = this.dto.getSplit_num();
						download(this.dto.getLicense_path());
						downLoadDTO.setExpire_date(this.dto.getExpire_time());
						mylibrary.updateExpireDate(downLoadDTO);
						mylibrary.updateLend(lendDTO);
					}
				}
			}
		} catch (Exception e) {
			this.excepiton = e;
			e.printStackTrace();
		} 
	}
	/**
	 * Example: device key "12-34" becomes "1234"; path "a/b?x=1" becomes "a/b?x=1&devicekey=1234",
	 * and "a/b" becomes "a/b?devicekey=1234". A path whose last "devicekey" comes after its last
	 * "?" is left unchanged.
	 */
	private void readLendInfo() throws IOException {
		String path = this.lendinfo_path;
		String devicekey = BookPlayer.getInstance().getPreference()
				.getDevice_key().replaceAll("-", "");
		int devicekey_seperator = path.lastIndexOf("?");
		if (devicekey_seperator != -1) {
			int index = path.lastIndexOf("devicekey");
			if (index == -1 || index < devicekey_seperator) {
				path += "&devicekey=" + devicekey;
			}
		} else {
			path += "?devicekey=" + devicekey;
		}
		response = get(path);
		findString(response);
		// An error element with no code child leaves error_num null, so it also sets isSuccess
		// true.
		if (this.error_num == null) {
			this.isSuccess = true;
		} else {
			this.isSuccess = false;
		}
	}
	/**
	 * Reads the root element: an error root fills error_num and error_desc, and a lendInfo root
	 * builds a new LendDTO from whichever child elements are present. Missing children leave their
	 * fields unset.
	 */
	private void findString(String response) throws IOException {
		XPathReader reader = new XPathReader(response);
		if ((Node) reader.read("/error", XPathConstants.NODE) != null) {
			Node code_node = (Node) reader.read("/error/code",
					XPathConstants.NODE);
			if (code_node != null)
				error_num = code_node.getTextContent();
			Node desc_node = (Node) reader.read("/error/desc",
					XPathConstants.NODE);
			if (desc_node != null)
				error_desc = desc_node.getTextContent();
		} else if ((Node) reader.read("/lendInfo", XPathConstants.NODE) != null) {
			dto = new LendDTO();
			Node node = (Node) reader.read("/lendInfo/create_time",
					XPathConstants.NODE);
			if (node != null){
				dto.setCreate_time(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/expire_time",
					XPathConstants.NODE);
			if (node != null){
				dto.setExpire_time(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/expire_yn",
					XPathConstants.NODE);
			if (node != null) {
				// "Y" in any letter case marks the lend expired; other text or a missing element
				// leaves it not expired.
				dto.setExpired("Y".equalsIgnoreCase(node.getTextContent()));
			}

			node = (Node) reader.read("/lendInfo/return_time",
					XPathConstants.NODE);
			if (node != null){
				dto.setReturn_time(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/license_path",
					XPathConstants.NODE);
			if (node != null){
				dto.setLicense_path(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/contents_path",
					XPathConstants.NODE);
			if (node != null){
				dto.setContents_path(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/lendinfo_path",
					XPathConstants.NODE);
			if (node != null){
				dto.setLendinfo_path(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/mw_view_path",
					XPathConstants.NODE);
			if (node != null){
				dto.setMw_view_path(node.getTextContent());
			}
			node = (Node) reader.read("/lendInfo/split_num",
					XPathConstants.NODE);
			if (node != null){
				dto.setSplit_num(node.getTextContent());
			}
		}
	}
	/**
	 * Saves the file at path into the bookshelf folder as book_num + split_num + the path's
	 * extension. Example: "lic/a.lcs" gives ".lcs", while "v1.2/lic" has its last dot before its
	 * last slash, so nothing is downloaded. A null or empty path does nothing.
	 */
	private void download(String path) throws IOException {
		if (path != null && !"".equals(path)) {
			String extension = null;
			int index = path.lastIndexOf(".");
			if (index > path.lastIndexOf("/") && index != -1) {
				extension = path.substring(index); 
			}
			else return;
			File f = new File(bookfileFolder, book_num + split_num + extension);
			// A name that resolves outside the bookshelf folder is refused with an IOException
			// before any connection is made.
			if (!isInsideFolder(new File(bookfileFolder, ""), f)) {
				throw new IOException("Invalid book file name: " + f.getName());
			}
			Downloader d = null;
			try {
				d = new Downloader(path, f, null);
				d.connect();
				d.download();
				d.disconnect();
			} catch (IOException e) {
				throw e;
			} finally {
				if(d!= null){
					d.disconnect();
				}
			}
		}
	}

	/**
	 * The trailing separator makes the check match whole folder names: folder "/books" becomes
	 * "/books/", so "/books/x" passes and "/books2/x" is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Lets the refresh run on a separate thread; callers read the results back through getResponse
	 * and getExcepiton.
	 */
	@Override
	public void run() {
		process();
	}

}
