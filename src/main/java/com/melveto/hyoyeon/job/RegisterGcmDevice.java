/*
 * Registers the device's push token with the shop server on a background thread. register() is the
 * only way to build one, and it starts a named thread that runs run(). run() does nothing without
 * a token. Otherwise it clears the registered-device flag in Preference, which is the same flag
 * RegisterPmsDevice uses, and sends the request. It then stores whether the server's XML reply
 * carried error_num "0".
 */
package com.melveto.hyoyeon.job;

import android.os.Build;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RegisterGcmDevice implements Runnable {

	private Preference pref;
	
	private RegisterGcmDevice(Preference pref) {
		this.pref = pref;
	}
	
	public static void register(Preference pref) {
		RegisterGcmDevice rpd = new RegisterGcmDevice(pref);
		new Thread(rpd, "RegisterGcmDevice").start();	
	}

	public void run() {
		try {
			if (pref.getGcmToken() == null) {
				return;
			}
			
			// The flag is cleared before the request so that a thrown exception leaves it false.
			pref.setRegisterPmsDevice(false);
			
			SendDeviceInfo sdi = new SendDeviceInfo();
			
			boolean result = sdi.send(pref.getDevice_key().replaceAll("-",""), pref.isReceiveMelvetoNotification(), pref.getGcmToken());
			
			pref.setRegisterPmsDevice(result);
			
			// Only success saves the preferences, together with a fixed version value; after a
			// failure the flag is set to false in memory but is not saved here.
			if (result == true) {
				pref.setVersionInt(20217);
				pref.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class SendDeviceInfo extends UrlGet {
				
		public boolean send(String device_key, boolean able, String gcmToken) throws IOException {
			// The model and the token are URL-encoded, but the device key is sent as given; the
			// caller has already stripped its dashes.
			String ret = get("https://www.ebookshop.example/xml/device_input.asp?device_key="+device_key+"&device_name="+URLEncoder.encode(Build.MODEL,"utf-8")+"&os=android"+"&push_able="+(able?"Y":"N")+"&gcm_id="+URLEncoder.encode(gcmToken,"utf-8")+"&os_version="+BookPlayer.getOsVersion()+"&app_version="+"2.2.23");
			return "0".equals(findString(ret));
		}
		
		/**
		 * Returns the error_num attribute of the first /root/row element, or null when the root,
		 * the row or the attribute is missing; null makes send() return false.
		 */
		private String findString(String ret) throws IOException {
			XPathReader xpath = new XPathReader(ret); 
			Node item;
			if ((item=(Node)xpath.read("/root",XPathConstants.NODE))!=null) { 
				item=(Node)xpath.read("/root/row",XPathConstants.NODE); 
				if (item!=null) { 
					NamedNodeMap an = item.getAttributes(); 
					for(int i = 0; i < an.getLength(); i++) { 
						Node n = an.item(i); 
						if((n.getNodeType() == Node.ATTRIBUTE_NODE) && ("error_num".equals(n.getNodeName()))) { 
							return n.getTextContent();
						} 
					} 
				} 
			}
			return null;
		}
	}
}
