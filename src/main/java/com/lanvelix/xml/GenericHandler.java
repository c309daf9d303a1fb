/*
 * A SAX handler that flattens a whole XML document into one map from element local name to its
 * text. Elements with the same name, wherever they are nested, share one entry and their text is
 * joined, and attributes are ignored.
 */
package com.lanvelix.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenericHandler extends DefaultHandler {
	
	  String  current_tag;
	  public HashMap<String,String> xmlData;
	  
	  public GenericHandler(){
	    xmlData =  new HashMap<String,String>();
	  }

	  @Override
	  public void startDocument() throws SAXException {
	  }
	  
	  @Override
	  public void endElement(String uri, String localName, String qName) throws SAXException {
		  // After a closing tag the key becomes empty, so whitespace between elements collects
		  // under the empty-string key instead of the last element.
		  current_tag="";
	  }

	  @Override
	  public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		  current_tag=name;
	  }
	  
	  @Override
	  public void characters(char ch[], int start, int length) {
	      // SAX may deliver one element's text in several chunks, so each chunk is appended to the
	      // stored value.
	      String old_string = xmlData.get(current_tag);
	      if (old_string==null) old_string="";
	      old_string+=new String(ch, start, length);
	      xmlData.put(current_tag, old_string);
	  }  

}
