/*
 * Fetches one HTTP resource with a GET and writes its body to a local file, reporting progress to
 * an optional indicator that can also stop the transfer. Calls must come in order: the constructor
 * parses the URL, connect opens the connection, requires status 200 and records the length,
 * download streams the body, and disconnect releases the connection. download reads from the
 * connection that connect leaves in conn.
 */
package com.melveto.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	private URL srcUrl = null;
	private File destFile = null;
	private HttpURLConnection conn = null;
	private CallbackIndicator indicator = null;
	/**
	 * Holds the Content-Length reported by the connection, which is -1 when the server sends none;
	 * it is set by connect.
	 */
	private int contentLength;
	
	public Downloader(String url, File destFile, CallbackIndicator indicator) throws IOException {
		// Below API level 9, HTTP keep-alive is turned off through a system property, which
		// affects every connection in the process.
		if(Build.VERSION.SDK_INT < 9) {
			System.setProperty("http.keepAlive", "false");
		}

		this.destFile = destFile;
		this.indicator = indicator;
		
		this.srcUrl = new URL(url);
	}
	
	/**
	 * Connect to url, if the result is not normal, will throw out IOException
	 * @throws IOException 
	 */
	public void connect() throws IOException {
		try {
			conn = (HttpURLConnection)srcUrl.openConnection();
			
			conn.setReadTimeout(30 * 1000);
			conn.setDoInput(true);
	        conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("GET");
			
			int responseCode = conn.getResponseCode();
			// A status other than 200 is raised as an IOException, which the catch below also
			// handles, so the error body is still drained.
			if(responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException(srcUrl.toString() + " Call Error:" + conn.getResponseCode());
			}
			
			contentLength = conn.getContentLength();
			
			if(indicator != null) {
				indicator.setIndicator(contentLength, 0L);
			}
		}
		catch(IOException ex) {
			// Before the exception is rethrown, any error body is read to its end and closed.
			if(conn != null) {
				InputStream is = conn.getErrorStream();
				
				if(is != null) {
					byte[] buf = new byte[1024];
					
					while(is.read(buf) > 0);
					
					is.close();
				}
			}
			
			throw ex;
		}
		catch(Exception ex) {
			if(conn != null) {
				InputStream is = conn.getErrorStream();
				
				if(is != null) {
					byte[] buf = new byte[1024];
					
					while(is.read(buf) > 0);
					
					is.close();
				}
			}
			
			// Any other exception is rethrown as an IOException that carries only the original
			// message.
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * get the length of download file
	 * @return
	 */
	public int getContentLength() {
		return contentLength;
	}
	
	/**
	 * disconnect from url
	 */
	public void disconnect() {
		if(conn != null) {
			conn.disconnect();
			conn = null;
		}
	}
	
	/**
	 * download the url data, if success return true, or return false, 
	 * if the result is not normal, will throw out IOException
	 * @return
	 * @throws IOException
	 */
	public boolean download() throws IOException {
		boolean result = false;
		
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			
			byte[] buf = new byte[1024];
			fos = new FileOutputStream(destFile);
			int readed = 0, readCount = 0;
			// Progress is reported about once per percent: for 50000 bytes the step is 500, so the
			// first 1024-byte read triggers a report and the next one waits until more than 1524
			// bytes have arrived; a length of -1 gives a step of 0 and a report on every read.
			int threshold = contentLength / 100;
			int nextThreshold = threshold;
			
			is = conn.getInputStream();
			while((readed = is.read(buf, 0, 1024)) != -1) {
				fos.write(buf, 0, readed);
				
				readCount += readed;
				
				if(indicator != null && nextThreshold < readCount) {
					// the indicator may cancel the download
					if(!indicator.setIndicator(contentLength, readCount)) {
						// Stopping early leaves readed above -1, so the method returns false and
						// the file keeps only the bytes written so far.
						break;
					}
					
					nextThreshold = readCount + threshold;
				}
			}
			
			// completed only if the end of the stream was reached
			result = readed == -1;
			
			is.close();
			fos.flush();
			fos.close();
			
			// A final report passes the full byte count, because the last step threshold may not
			// have been crossed.
			if(result && indicator != null) {
				indicator.setIndicator(contentLength, readCount);
			}
		} 
		catch (IOException ex) {
			if(conn != null) {
				InputStream ins = conn.getErrorStream();
				
				if(ins != null) {
					byte[] buf = new byte[1024];
					
					while(ins.read(buf) > 0);
					
					ins.close();
				}
			}
			
			throw ex;
		} 
		catch (Exception ex) {
			if(conn != null) {
				InputStream ins = conn.getErrorStream();
				
				if(ins != null) {
					byte[] buf = new byte[1024];
					
					while(ins.read(buf) > 0);
					
					ins.close();
				}
			}
			
			throw new IOException(ex.getMessage());
		}
		finally {
			if(is != null) {
				is.close();
			}
			
			if(fos != null) {
				fos.close();
			}
		}
		
		return result;
	}
}
