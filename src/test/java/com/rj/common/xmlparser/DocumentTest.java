package com.rj.common.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class DocumentTest {

	@Test
	public void mainPrintsElementsValuesAndAttributes() {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Document.main(new String[] { "conf/tools/sample.xml" });
		} finally {
			System.setOut(saved);
		}
		String text = out.toString();
		assertTrue(text.startsWith("Node:Agent IsContainer:true IsClosed:true\n"));
		assertTrue(text.contains("Node:Host IsContainer:false IsClosed:true\n Value:127.0.0.1\n Attributes list:\nport=9515\n"));
		assertTrue(text.endsWith("Node:Peer IsContainer:false IsClosed:true\n Value:two\n"));
	}

	@Test
	public void elementPropertiesAreChildConfigAttributes() {
		Document doc = new Document("<Root><Daemon><Java config=\"java\"/><LogFile config=\"d.log\">x</LogFile></Daemon></Root>");
		XmlElement daemon = doc.findElements("Daemon").get(0);
		assertEquals("java", daemon.getProperties().get("Java"));
		assertEquals("d.log", daemon.getProperties().get("LogFile"));
		assertEquals(2, daemon.getProperties().size());
	}

	@Test
	public void streamIsReadToItsEndNotOnlyWhatIsAvailable() throws Exception {
		// available() of the sequence is only that of its first part
		Document doc = new Document(new SequenceInputStream(new ByteArrayInputStream("<Root><A>one</A>".getBytes()),
				new ByteArrayInputStream("<B>two</B></Root>".getBytes())));
		assertEquals("one", doc.getValue("A", (String) null));
		assertEquals("two", doc.getValue("B", (String) null));
	}
}
