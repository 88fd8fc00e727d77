/*
 * Sends HTTP GET or POST requests for a URL string and returns either the response body as text or
 * its headers. Each public call opens a connection into the shared conn field, reads from it and
 * disconnects in finally, so one instance must not serve two calls at once. Redirect status 301,
 * 302 and 303 are followed by recursing on the Location header, and any status of 400 or more
 * becomes an IOException. On failure the error stream is read out and closed before the exception
 * is rethrown.
 */
package com.melveto.hyoyeon.job;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class UrlGet {
	private URL url;
	private HttpURLConnection conn = null;

	/**
	 * The timeout is in milliseconds and applies only to opening the connection.
	 */
	private final int timeoutValue = 3000;
	public String get(String page) throws IOException
	{
		String ret = "";
		try {
			connect(page);
			ret = findString();
		}
		catch(IOException e)
		{
			// Reading the error stream to its end and closing it releases the failed response
			// before the finally block disconnects.
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			throw e;
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			throw new IOException(e.getMessage());
		}
		finally {
			// disconnect also clears conn, so a later call cannot reuse a stale connection.
			disconnect();
		}
		return ret;
	}
	
	protected String post(String page) throws IOException
	{
		String ret = "";
		try {
			connectPost(page);
			ret = findString();
		}
		catch(IOException e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			throw e;
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			throw new IOException(e.getMessage());
		}
		finally {
			disconnect();
		}
		return ret;
	}

	/**
	 * Only headers of the final response after redirects are returned, and the body is never read.
	 */
	protected Map<String, List<String>> readResponse(String page) throws IOException
	{
		Map<String, List<String>> ret = null;
		try {
			connect(page);
			ret = conn.getHeaderFields();
		}
		catch(IOException e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			
			throw e;
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			
			throw new IOException(e.getMessage());
		}
		finally {
			disconnect();
		}
		return ret;
	}

	protected String readResponse(String page, String key) throws IOException
	{
		String ret = null;
		try {
			connect(page);
			// Returns null when the final response has no header with this key.
			ret = conn.getHeaderField(key);
		} 
		catch(IOException e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			throw e;
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				InputStream stream = conn.getErrorStream();
				if(stream != null)
				{
					try
					{
						byte[] buffer = new byte[1024];
						while(stream.read(buffer) > 0)
						{
						}
						stream.close();
					}
					catch(Exception ee)
					{
					}
				}
			}
			
			throw new IOException(e.getMessage());
		}
		finally {
			disconnect();
		}
		return ret;
	}

	private void connect(String page) throws IOException
	{
		url = new URL(page);
		
		conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(timeoutValue);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
		conn.setRequestMethod("GET");

		int responseCode = conn.getResponseCode();
		// Each redirect disconnects and recurses, so url and conn end up describing the last hop.
		if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
		{
			String location = conn.getHeaderField("Location");
			disconnect();		
			connect(location);
			return;
		}
		
		// The message carries the address of the failing hop and its status code, for example a
		// 404 at the last hop.
		if(responseCode >= 400)
		{
			throw new IOException(url.toString() + " Call Error:" + conn.getResponseCode());	
		}
	}
	
	// Splits "base?params" and sends the query part as the POST body
	private void connectPost(String page) throws IOException
	{
		Uri uri = Uri.parse(page);
		String orgUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
		String param = page.substring(orgUrl.length() + 1);
		url = new URL(orgUrl);
		
		conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(timeoutValue);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
	    conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		
		// The body must be written and closed before getResponseCode sends the request and waits
		// for the reply.
		OutputStreamWriter send = new OutputStreamWriter(conn.getOutputStream());
		send.write(param);
		send.flush();
		send.close();

		int responseCode = conn.getResponseCode();
		if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
		{
			String location = conn.getHeaderField("Location");
			disconnect();		
			// The redirect target goes through the same split, so its query string becomes the
			// body of the new POST.
			connectPost(location);
			return;
		}
		
		if(responseCode >= 400)
		{
			throw new IOException(url.toString() + " Call Error:" + conn.getResponseCode());	
		}
	}

	private void disconnect()
	{
		if(conn != null)
		{			
			conn.disconnect();	
			conn = null;			
		}
	}
	
	/**
	 * Reads the whole body in 2048-char chunks and decodes it with the platform default charset.
	 */
	private String findString() throws IOException
	{
		InputStreamReader in = null;
		try
		{
			BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
			in = new InputStreamReader(stream);

			StringBuffer str = new StringBuffer();
			
			char [] buffer = new char[2048];
			int ret = 0;
			while((ret = in.read(buffer)) != -1 )
			{
				str.append(new String(buffer, 0, ret));
			}
			in.close();
			return str.toString();
			
		}
		finally {
			if(in != null)
			{
				in.close();
			}
		}
	}
}
