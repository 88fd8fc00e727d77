package com.melveto.hyoyeon.job;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.LibraryDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the reply of a library (B2B) lending link, whose callUrl comes from the deep link
 * "b2b?callUrl=...". The device key is added to callUrl as devicekey=... The reply is read in the
 * constructor.
 *
 * <pre>
 * &lt;root view_yn="Y"&gt;
 *   &lt;row library_id="..." library_name="..." book_num="..." split_num="..." file_type="..."
 *        title="..." subtitle="..." author="..." publisher="..." expire_date="..."
 *        create_time="..." expire_time="..." license_path="..." contents_path="..."
 *        lendinfo_path="..."/&gt;
 * &lt;/root&gt;
 * </pre>
 *
 * or, on failure, &lt;error&gt;&lt;code&gt;...&lt;/code&gt;&lt;/error&gt;, as the lend info server answers.
 *
 * Each row is one lent book, with the keys MyLibraryManager.putLend reads. One row is a single
 * book (getDownload / getLend, getSeries empty). Several rows are the volumes of one package:
 * getSeries and getLends hold them in parallel, and getDownload / getLend is the first. The
 * library comes from the first row. view_yn "Y" asks to open the book in the viewer.
 */
public class B2BWebService extends UrlGet {
	private String errorCode;
	private boolean openViewer;
	private LibraryDTO library;
	private DownloadDTO download;
	private LendDTO lend;
	private ArrayList<DownloadDTO> series;
	private ArrayList<LendDTO> lends;

	public B2BWebService(String devicekey, String callUrl) throws IOException {
		read(get(appendDevicekey(callUrl, devicekey)));
	}

	/**
	 * Null or empty when the server answered without an error.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The volumes of a package, empty for a single book. Null when the reply had an error.
	 */
	public ArrayList<DownloadDTO> getSeries() {
		return series;
	}

	/**
	 * The lends of getSeries, index for index.
	 */
	public ArrayList<LendDTO> getLends() {
		return lends;
	}

	/**
	 * The lent book, or the first volume of a package. Null when the reply had no row.
	 */
	public DownloadDTO getDownload() {
		return download;
	}

	public LibraryDTO getLibrary() {
		return library;
	}

	public LendDTO getLend() {
		return lend;
	}

	public boolean isOpenViewer() {
		return openViewer;
	}

	/**
	 * Adds devicekey=key unless the query already has one. "a/b?x=1" becomes
	 * "a/b?x=1&devicekey=K", and "a/b" becomes "a/b?devicekey=K".
	 */
	private static String appendDevicekey(String path, String devicekey) {
		int seperator = path.lastIndexOf("?");
		if (seperator != -1) {
			int index = path.lastIndexOf("devicekey=");
			if (index == -1 || index < seperator) {
				path += "&devicekey=" + devicekey;
			}
		} else {
			path += "?devicekey=" + devicekey;
		}
		return path;
	}

	private void read(String xml) throws IOException {
		XPathReader reader = new XPathReader(xml);

		// An error reply leaves series, lends, download and lend null.
		if ((Node) reader.read("/error", XPathConstants.NODE) != null) {
			Node node = (Node) reader.read("/error/code", XPathConstants.NODE);
			if (node != null) {
				errorCode = node.getTextContent();
			}
			return;
		}

		series = new ArrayList<DownloadDTO>();
		lends = new ArrayList<LendDTO>();

		Node result = (Node) reader.read("/root", XPathConstants.NODE);
		if (result == null) {
			return;
		}

		NamedNodeMap rootAttrs = result.getAttributes();
		if (rootAttrs != null) {
			Node view = rootAttrs.getNamedItem("view_yn");
			openViewer = view != null && "Y".equalsIgnoreCase(view.getTextContent());
		}

		ArrayList<DownloadDTO> books = new ArrayList<DownloadDTO>();
		ArrayList<LendDTO> bookLends = new ArrayList<LendDTO>();

		NodeList rows = result.getChildNodes();
		int length = rows.getLength();
		for (int i = 0; i < length; i++) {
			Node row = rows.item(i);

			// Whitespace, comments and elements other than row are skipped.
			if (row == null || !"row".equals(row.getNodeName()))
				continue;

			HashMap<String, String> values = new HashMap<String, String>();
			NamedNodeMap attrs = row.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				if (attr.getNodeType() == Node.ATTRIBUTE_NODE) {
					values.put(attr.getNodeName(), attr.getTextContent());
				}
			}

			if (library == null) {
				library = makeLibraryDTO(values);
			}
			books.add(makeLendBook(values));
			bookLends.add(makeLendDTO(values));
		}

		if (books.isEmpty()) {
			return;
		}

		download = books.get(0);
		lend = bookLends.get(0);
		if (books.size() > 1) {
			series = books;
			lends = bookLends;
		}
	}

	private static DownloadDTO makeLendBook(HashMap<String, String> values) {
		DownloadDTO book = new DownloadDTO();
		book.setService_type(3);
		book.setUser_num(values.get("library_id"));
		book.setBook_num(values.get("book_num"));
		book.setTitle(values.get("title"));
		book.setSplit_num(values.get("split_num"));
		book.setFile_type(values.get("file_type"));
		if (values.get("subtitle") != null) {
			book.setName(values.get("subtitle"));
			book.setSubtitle(values.get("subtitle"));
		}
		book.setAuthor(values.get("author"));
		book.setPublisher(values.get("publisher"));
		book.setExpire_date(values.get("expire_date"));
		return book;
	}

	private static LibraryDTO makeLibraryDTO(HashMap<String, String> values) {
		LibraryDTO library = new LibraryDTO();
		library.setLibrary_id(values.get("library_id"));
		library.setLibrary_name(values.get("library_name"));
		return library;
	}

	private static LendDTO makeLendDTO(HashMap<String, String> values) {
		LendDTO lend = new LendDTO();
		lend.setCreate_time(values.get("create_time"));
		lend.setExpire_time(values.get("expire_time"));
		lend.setLicense_path(values.get("license_path"));
		lend.setContents_path(values.get("contents_path"));
		lend.setLendinfo_path(values.get("lendinfo_path"));
		return lend;
	}
}
