package com.prisator;

import static org.junit.Assert.assertEquals;

import com.rj.common.xmlparser.Document;

import org.junit.Test;

public class IniDocumentLoaderTest {

	@Test
	public void iniFileValuesReplaceMarkedElements() {
		Document doc = IniDocumentLoader.loadIniDocument("conf/tools/ini-sample.xml");
		assertEquals(Integer.valueOf(9515), doc.getInt("BindPort"));
		assertEquals("127.0.0.1", doc.getValue("Host"));
		// a key the INI file lacks keeps the XML text, unmarked elements are left alone
		assertEquals("INFO", doc.getValue("LogLevel"));
		assertEquals("Sample", doc.getValue("ProcessName"));
	}
}
