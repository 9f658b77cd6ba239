package com.rj.common.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rj.common.io.FileTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FormatXMLFileTest {

	@Test
	public void indentsEachElementOnItsOwnLine() throws Exception {
		File out = new File(Files.createTempDirectory("fmt").toFile(), "out.xml");
		FormatXMLFile.main(new String[] { "conf/tools/sample.xml", out.getPath() });
		String xml = FileTools.readString(out.getPath());
		assertEquals(true, xml.contains("<Agent>\n  <ProcessName>Sample</ProcessName>\n"));
		assertEquals(true, xml.contains("  <Peers>\n    <Peer>one</Peer>\n    <Peer>two</Peer>\n  </Peers>\n</Agent>"));
		// formatting a formatted file changes nothing
		assertEquals(xml, XmlUtils.formatXml(xml));
	}

	@Test
	public void arrayXmlRoundTrip() {
		String xml = XmlUtils.toArrayXml(new Object[] { "a.rrd", "b.rrd" });
		assertEquals("<Array><Entry>a.rrd</Entry><Entry>b.rrd</Entry></Array>", xml);
		assertArrayEquals(new String[] { "a.rrd", "b.rrd" }, XmlUtils.parseArrayXmlToArray(xml));
		assertArrayEquals(new String[0], XmlUtils.parseArrayXmlToArray("<Array></Array>"));
	}
}
