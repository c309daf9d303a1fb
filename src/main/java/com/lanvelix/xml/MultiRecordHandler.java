/*
 * A SAX handler that gathers repeated records into `list`. Each opening element named `recordName`
 * starts a new map. The text of its child elements goes into that map, keyed by local name, and
 * the closing record tag appends the map to `list`. Text inside any element named "error" is
 * collected in the public `error` field instead.
 */
package com.lanvelix.xml;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiRecordHandler extends DefaultHandler {
	
	  String  current_tag;
	  /**
	   * The record currently being filled. Until the first record starts, it is the map made in
	   * the constructor, which is never added to the list.
	   */
	  private HashMap<String,String> xmlData;
	  public ArrayList<HashMap<String,String>> list;
	  String recordName;
	  public String error;
	  public String title;
	  public String on_hand_total;
	  
	  public MultiRecordHandler(String record_name){
	    xmlData =  new HashMap<String,String>();
	    list = new ArrayList<HashMap<String,String>>();
	    recordName = record_name;
	    error = "";
	    title = "";
	    on_hand_total = "";
	  }

	  @Override
	  public void startDocument() throws SAXException {
	  }
	  
	  @Override
	  public void endElement(String uri, String localName, String qName) throws SAXException {
		  current_tag=localName;
		  if (current_tag.equals(recordName)) {
			  // This adds a reference, not a copy, so text arriving after the record closes but
			  // before the next one opens still goes into the map already in the list.
			  list.add(xmlData);
		  }
		  current_tag="";
	  }

	  @Override
	  public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		  current_tag=name;
		  if (current_tag.equals(recordName)) {
			  xmlData = new HashMap<String,String>();
		  }
	  }
	  
	  @Override
	  public void characters(char ch[], int start, int length) {
		  // Error text is checked before record text, so an error element inside a record never
		  // becomes a map entry.
		  if (current_tag.equals("error")) {
			  error+=new String(ch, start, length);
			  return;
		  }
	      String old_string = xmlData.get(current_tag);
	      if (old_string==null) old_string="";
	      old_string+=new String(ch, start, length);
	      xmlData.put(current_tag, old_string);
	  }  

}
