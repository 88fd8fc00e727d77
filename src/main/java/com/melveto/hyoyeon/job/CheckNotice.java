/*
 * Fetches the notice document from the configured notice address and turns its notice element into
 * a NoticeDTO, one child element per field. findNotice returns null when the reply is null or
 * empty. findString returns null when there is no notice root. Otherwise a DTO is returned even if
 * every field is absent.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.mylibrary.dto.NoticeDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class CheckNotice extends UrlGet {
	public NoticeDTO findNotice() throws IOException {
		String response = get(AppEnvironment.NOTICE_URL);
		if (response == null || "".equals(response)) {
			return null;
		}

		return findString(response);
	}

	private NoticeDTO findString(String response) throws IOException {
		// Each field is read with its own absolute XPath query on the same reader. A missing
		// element leaves the matching DTO field untouched.
		XPathReader xpathReader = new XPathReader(response);

		Node root = (Node) xpathReader.read("/notice", XPathConstants.NODE);
		if (root != null) {
			NoticeDTO dto = new NoticeDTO();

			Node id = (Node) xpathReader.read("/notice/id", XPathConstants.NODE);
			if (id != null) {
				// A non-numeric id is swallowed, leaving the id unset rather than failing the
				// whole notice.
				try {
					dto.setId(Long.parseLong(id.getTextContent()));
				} catch (Throwable t) {
				}
			}

			Node os = (Node) xpathReader.read("/notice/os", XPathConstants.NODE);
			if (os != null) {
				dto.setOs(os.getTextContent());
			}

			Node os_version = (Node) xpathReader.read("/notice/os_version",
					XPathConstants.NODE);
			if (os_version != null) {
				dto.setOs_version(os_version.getTextContent());
			}

			Node app_name = (Node) xpathReader.read("/notice/app_name",
					XPathConstants.NODE);
			if (app_name != null) {
				dto.setApp_name(app_name.getTextContent());
			}

			Node app_version = (Node) xpathReader.read("/notice/app_version",
					XPathConstants.NODE);
			if (app_version != null) {
				dto.setApp_version(app_version.getTextContent());
			}
			
			Node version_int = (Node) xpathReader.read("/notice/version_int",
					XPathConstants.NODE);
			if (version_int != null) {
				// Same rule as id: any Throwable from parsing version_int is ignored and the field
				// stays unset.
				try {
					dto.setVersion_int(Integer.parseInt(version_int.getTextContent()));
				}catch(Throwable t){}
			}

			Node begin_date = (Node) xpathReader.read("/notice/begin_date",
					XPathConstants.NODE);
			if (begin_date != null) {
				// Dates are kept as raw text, and no format is checked here.
				dto.setBegin_date(begin_date.getTextContent());
			}

			Node end_date = (Node) xpathReader.read("/notice/end_date",
					XPathConstants.NODE);
			if (end_date != null) {
				dto.setEnd_date(end_date.getTextContent());
			}

			Node title = (Node) xpathReader.read("/notice/title",
					XPathConstants.NODE);
			if (title != null) {
				dto.setTitle(title.getTextContent());
			}

			Node message = (Node) xpathReader.read("/notice/message",
					XPathConstants.NODE);
			if (message != null) {
				dto.setMessage(message.getTextContent());
			}

			Node url = (Node) xpathReader.read("/notice/url",
					XPathConstants.NODE);
			if (url != null) {
				dto.setUrl(url.getTextContent());
			}

			// Returned even when only the root exists, so callers get an empty DTO rather than
			// null.
			return dto;
		} else {
			return null;
		}
	}
}
