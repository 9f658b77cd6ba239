package com.rj.common.dataparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestParserTest {

	@Test
	public void mainPrintsParsedRows() {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TestParser.main(new String[] { "conf/tools/parser/interfaces.xml", "conf/tools/parser/interfaces.txt" });
		} finally {
			System.setOut(saved);
		}
		String text = out.toString();
		// row 1 holds the field names, then one row per line after the header line, a cell per regex group
		assertTrue(text, text.contains("Line Index=1\n\tField Index=1 Value=Interface\n\tField Index=2 Value=Value_0\n\tField Index=3 Value=Value_1\n"));
		assertTrue(text, text.contains("Line Index=3\n\tField Index=1 Value=eth1\n\tField Index=2 Value=down\n\tField Index=3 Value=100\n"));
		assertTrue(text, !text.contains("Line Index=5"));
		assertTrue(text, text.endsWith("TestParser completed successfully\n"));
	}

	@Test
	public void savedParserKeepsContinueUntilEndOfData() {
		DataParser parser = new DataParser(new Document(FileTools.readString("conf/tools/parser/interfaces.xml")), null, null, null, null, null);
		parser.elementParsers.get(0).continueUntilEnd = false;
		DataParser reloaded = new DataParser(new Document(parser.toXml()), null, null, null, null, null);
		assertFalse(reloaded.elementParsers.get(0).continueUntilEnd);
	}
}
