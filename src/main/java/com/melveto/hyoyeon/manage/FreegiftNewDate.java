/*
 * Asks the store's freegift_new_date endpoint for a date string and returns it. getCheck checks
 * the network state, and readFreegitfNewDateInfo fetches the XML and scans every row under root.
 * The text false is returned when offline or when the reply holds no new_date.
 */
package com.melveto.hyoyeon.manage;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.job.UrlGet;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;

import org.json.JSONException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FreegiftNewDate extends UrlGet {
	
	/**
	 * Fetch and parse errors reach the caller as IOException; callers must compare the result
	 * against the literal text false.
	 */
	public String getCheck() throws IOException, JSONException{

		boolean returnCheck = BookPlayer.getInstance().isConnectedNetwork();

		if(returnCheck){
			return readFreegitfNewDateInfo();
		}else{
			return "false";
		}


	}

	/**
	 * Only null is rejected, so an empty new_date passes as valid.
	 */
	private boolean isValidDate(String date) {
		if (date != null) {
			return true;
		}
		return false;
	}
	
	private String readFreegitfNewDateInfo() throws IOException, JSONException {
		String url = "https://www.readerstore.example/xml/freegift_new_date.asp";
		String xml = get(url);
		XPathReader reader = new XPathReader(xml);
		Node nodeRoot;
		
		String new_date = null;
		
		nodeRoot = (Node)reader.read("/root", XPathConstants.NODE);
		
		if (nodeRoot != null) {
			
			NodeList rows = nodeRoot.getChildNodes();
			Node row;
			// When several rows carry new_date, the last one wins.
			for (int i = 0, length = rows.getLength(); i < length; i ++) {
				row = rows.item(i);
				if (row != null && "row".equals(row.getNodeName())) {
					NamedNodeMap attributes = row.getAttributes();
					for (int j = 0; j < attributes.getLength(); j++) {
						Node attribute = attributes.item(j);
						if (attribute.getNodeType() == Node.ATTRIBUTE_NODE && "new_date".equals(attribute.getNodeName())) {
							new_date = attribute.getTextContent();
						} 
					}
				}
			}
		}
		if (isValidDate(new_date)) {
			return new_date;
		} else {
			return "false";
		}
	}
}
