package com.prisator;

import java.io.InputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A SAX content and lexical handler that is also Editable, which parses text or streams and
 * reports a path.
 */
public interface XmlLoadingHandler extends Editable, ContentHandler,LexicalHandler {
	public String getPath();
	public void parseText(String text);
	public void parse(InputStream inputStream);

}
