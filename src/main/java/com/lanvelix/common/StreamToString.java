/*
 * Reads a whole InputStream as UTF-8 text into a String, 1024 characters at a time, and closes the
 * stream even when reading fails. A null stream returns an empty string.
 */
package com.lanvelix.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamToString {
	
	public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
 
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                // Each read may fill less than the buffer, so only the n characters just read are
                // written.
                while ((n = reader.read(buffer)) != -1){
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
	}

}
