/*
 * Sends the device details and push token to the push-messaging server on a background thread
 * started by register(). Compared with RegisterGcmDevice it also sends the b2b member id, the
 * terminal serial and the library notification setting, and adds app=b2b in B2B builds. run()
 * clears the shared registered-device flag and does not use send()'s result, so the flag stays
 * false after this job.
 */
package com.melveto.hyoyeon.job;

import android.os.Build;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterPmsDevice implements Runnable {

	private Preference pref;
	
	private RegisterPmsDevice(Preference pref) {
		this.pref = pref;
	}
	
	public static void register(Preference pref) {
		RegisterPmsDevice rpd = new RegisterPmsDevice(pref);
		new Thread(rpd, "RegisterPmsDevice").start();	
	}

	public void run() {
		try {
			// Without a token nothing is sent and the flag is left unchanged.
			if (pref.getGcmToken() == null) {
				return;
			}
			
			pref.setRegisterPmsDevice(false);
			
			SendPmsInfo spi = new SendPmsInfo();
			
			spi.send(pref.getDevice_key().replaceAll("-",""), pref.getB2bmid(), pref.getSerial_num(), pref.isReceiveLibraryNotification(), pref.getGcmToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class SendPmsInfo extends UrlGet {
				
		/**
		 * Null member id or serial are sent as empty values, so the query never holds the text
		 * "null".
		 */
		public boolean send(String device_key, String b2bmid, String terminal_serial, boolean able, String gcmToken) throws IOException {
			String path = "http://pms.ebookshop.example/device/insert.php" + 
			"?devicekey="+device_key+
			"&os=android"+
			"&os_version="+BookPlayer.getOsVersion()+
			"&model="+URLEncoder.encode(Build.MODEL,"utf-8")+
			"&app_version="+"2.2.23"+
			"&b2bmid="+(b2bmid==null ? "" : b2bmid)+
			"&terminal_serial="+(terminal_serial==null ? "" : terminal_serial)+
			"&device_token="+URLEncoder.encode(gcmToken,"utf-8")+
			"&library_push_able="+(able?"Y":"N") ;
			
			if (BookPlayer.IS_B2B) {
				path = path + "&app=b2b";
			}
			String ret = get(path);
			return "true".equals(findString(ret));
		}
		
		/**
		 * Any JSON parse error, or a missing "success" key, is rethrown as IOException, which
		 * run() catches and prints.
		 */
		private String findString(String ret) throws IOException {
			
			JSONObject json = null;
			String ret_to="";
			
			try {
				json = new JSONObject(ret);
				ret_to = json.getString("success");						
			}catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			
			return ret_to;
		}
	}
}
