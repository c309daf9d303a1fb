/*
 * Wraps one HttpURLConnection request. The constructor stores the URL, the body and a content
 * type: "form" selects form-urlencoded, and any other value selects text/xml. post() opens the
 * connection, writes the body, checks the status and exposes the reply through the public `in`
 * stream. The caller reads `in` and then calls disconnect, which closes the stream and the
 * connection. Every failure inside post() is rethrown as a plain Exception whose message describes
 * it.
 */
package com.lanvelix.xml;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;



public class PostXML {
	
	String urlStr;

	String xmlStr;
	HttpURLConnection con;
	public InputStream in;
	String content_type;

	
	public PostXML(String u, String s, String c_type) {
		urlStr = u;
		xmlStr = s;
		con = null;
		in = null;
		
		if (c_type.equals("form"))
			content_type = "application/x-www-form-urlencoded";
		else
			content_type = "text/xml";
		
		
	}
	
	public void post() throws Exception {
	
	try {
		URL url = new URL(urlStr);
		con = (HttpURLConnection) url.openConnection();
		if (con==null) throw new Exception("Could not connect to the server, please retry.");
		
		
		// Both timeouts are in milliseconds, so 20000 is 20 seconds.
		con.setConnectTimeout(20000);
		con.setReadTimeout(20000);
		con.setRequestProperty("Connection","Close");
        con.setDoInput(true);
        
        // With a null body, output is never enabled, so the connection keeps its default GET
        // method; writing a body switches it to POST.
        if (xmlStr!=null) {
	        con.setDoOutput(true);
	        con.setRequestProperty("Content-Type", content_type);
	        
	        DataOutputStream os = new DataOutputStream(con.getOutputStream());
	        // writeBytes keeps only the low eight bits of each char, which is enough for
	        // form-encoded ASCII text.
	        os.writeBytes(xmlStr);
	        os.flush();
	        os.close();
        }
         
        int resp_code = con.getResponseCode();
        // The exception thrown here is caught by the general handler below, which appends the
        // error-stream body. For example, a 500 reply reads "general connection exception Got resp
        // code 500: " followed by the reply text.
        if (resp_code==HttpURLConnection.HTTP_INTERNAL_ERROR) {
        	in = con.getErrorStream();
        	throw new Exception("Got resp code 500");
        }
        
        in = con.getInputStream();
        
        if (in==null) {
        	// no input stream?
        	throw new Exception("Could not get input stream from the server, please retry.");
        }
        
	} catch (SocketTimeoutException ste) {
		throw new Exception("Connection timed out, please retry "+ste.getMessage());
	} catch (IOException ex) {
		// An IOException before the connection exists gives only its message. Otherwise the
		// response code is queried and reported.
		if (con == null) throw new Exception("IO Exception, "+ex.getMessage());
		int resp_code = con.getResponseCode();
		throw new Exception("IO Exception, resp code= "+resp_code);
	} catch (Exception ex) {
		// The error body's lines are joined with no separator.
		InputStream es = con.getErrorStream();
		String s = "";
		if (es!=null){
			BufferedReader rd = new BufferedReader(new InputStreamReader(es));
			String line;
			while ((line = rd.readLine()) != null) 
		        s+=line;
		}
		throw new Exception("general connection exception "+ex.getMessage()+(s.length() > 0 ? ": "+s : ""));
	}
        
	}
	    
	/**
	 * The null checks let this run even when post() failed before opening a connection, and close
	 * errors are ignored.
	 */
	public void disconnect() {
		try {
			if (in!=null) in.close();
			if (con!=null) con.disconnect();
		} catch (Exception e) {
			
		}
		
	}
	

}
