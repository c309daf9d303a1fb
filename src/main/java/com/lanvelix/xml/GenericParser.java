package com.lanvelix.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/*
 * Feeds an XML stream to a SAX handler. The parser is namespace aware, because the handlers read
 * each element's name from localName.
 */
public class GenericParser {

	InputStream in;
	DefaultHandler handler;

	public GenericParser(InputStream in, DefaultHandler handler) {
		this.in = in;
		this.handler = handler;
	}

	public void parse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, handler);
	}
}
