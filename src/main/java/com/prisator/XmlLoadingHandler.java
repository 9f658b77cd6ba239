package com.prisator;

import java.io.InputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public interface XmlLoadingHandler extends Editable, ContentHandler,LexicalHandler {
	public String getResult();
	public void setEncoding(String encoding);
	public void parse(InputStream inputStream);

}
