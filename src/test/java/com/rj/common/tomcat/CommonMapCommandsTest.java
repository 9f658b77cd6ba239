package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.sql.Connection;

import org.junit.Test;

/** Map generators, map generation and map navigation (conf/viewgenerators/Network.xml) behind the licence check. */
public class CommonMapCommandsTest {

	private static String between(String text, String from, String to) {
		int start = text.indexOf(from) + from.length();
		return text.substring(start, text.indexOf(to, start));
	}

	/** The ID of the tree item of that name. */
	private static String id(String items, String name) {
		return between(items.substring(items.indexOf("<Name>" + name + "</Name>")), "<ID>", "</ID>");
	}

	@Test
	public void pastedGeneratorsTheirFilesAndStates() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		// RootDir relative to the working folder, as the shipped conf/../ is
		servlet.rootDir = new File("").getAbsoluteFile().toPath().relativize(root.toPath()) + "/";
		servlet.handleCommand(con, "RefreshMapGeneratorTree", "Root");
		// Paste of a view onto Root (the GUI sends command#target#copied item) writes a new view file
		servlet.handleCommand(con, "PasteMapGeneratorEntry", "CopyMapGeneratorEntry#Root:Lab.xml#network-view:network-view");
		assertTrue(new File(root, "conf/viewgenerators/Lab.xml").exists());
		String lab = id(servlet.handleCommand(con, "GetMapGeneratorChild", "Root"), "Lab.xml");
		String servers = id(servlet.handleCommand(con, "GetMapGeneratorChild", lab), "Servers");
		for (String name : new String[] { "rt", "port1" })
			servlet.handleCommand(con, "NewSymbolGenerator", "<Data><strGeneratorName>" + name + "</strGeneratorName><strParentID>" + servers + "</strParentID></Data>");
		String children = servlet.handleCommand(con, "GetMapGeneratorChild", servers);
		String rt = id(children, "rt"), port1 = id(children, "port1");
		// port1 pasted onto rt is cloned under rt
		servlet.handleCommand(con, "PasteMapGeneratorEntry", "CopyMapGeneratorEntry#" + rt + "#" + port1);
		assertTrue(servlet.handleCommand(con, "GetMapGeneratorChild", rt).contains("<Name>port1</Name>"));
		assertEquals("", servlet.handleCommand(con, "GetMapGeneratorChild", port1));

		// States the monitoring writes (DOWN: Severe, UP: Normal) colour the generated symbols
		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId IN (9801, 9802)");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus) VALUES (9801, 'DOWN')");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus) VALUES (9802, 'UP')");
		servlet.handleCommand(con, "SaveMapGeneratorProperties", "<Data><ItemName>" + rt + "</ItemName>" + parameters("strName", "rt", "strType", "Container", "strColorSource", "9801").substring(6));
		servlet.handleCommand(con, "SaveMapGeneratorProperties", "<Data><ItemName>" + port1 + "</ItemName>" + parameters("strName", "port1", "strType", "Container", "strColorSource", "9802").substring(6));
		assertEquals("View was generated", servlet.handleCommand(con, "GenerateView", lab));
		String views = servlet.handleCommand(con, "GetMapChild", "Root");
		String symbols = servlet.handleCommand(con, "GetMapChild", id(servlet.handleCommand(con, "GetMapChild", id(views, "Lab.xml")), "Servers"));
		assertEquals("Red", between(symbols.substring(symbols.indexOf("<Name>rt</Name>")), "<strColor>", "</strColor>"));
		assertEquals("Green", between(symbols.substring(symbols.indexOf("<Name>port1</Name>")), "<strColor>", "</strColor>"));

		// Views reloaded alone, at the top and in a subfolder, keep their files and take their new contents;
		// deleting them moves the files under temp/
		servlet.handleCommand(con, "PasteMapGeneratorEntry", "CopyMapGeneratorEntry#Root:sub/Lab5.xml#network-view:network-view");
		String lab5 = id(servlet.handleCommand(con, "GetMapGeneratorChild", "Root"), "Lab5.xml");
		for (String name : new String[] { "Lab.xml", "sub/Lab5.xml" }) {
			File file = new File(root, "conf/viewgenerators/" + name);
			write(file, read(file.getPath()).replace("<strName>Servers</strName>", "<strName>Hosts</strName>"));
		}
		for (String view : new String[] { lab, lab5 }) {
			servlet.handleCommand(con, "RefreshMapGeneratorTree", view);
			assertTrue(servlet.handleCommand(con, "GetMapGeneratorChild", view).contains("<Name>Hosts</Name>"));
			servlet.handleCommand(con, "DeleteViewGenerator", view);
		}
		assertTrue(new File(root, "temp/viewgenerators/Lab.xml").exists() && new File(root, "temp/viewgenerators/sub/Lab5.xml").exists());
		assertFalse(servlet.handleCommand(con, "GetMapGeneratorChild", "Root").contains("Lab"));
		servlet.handleCommand(con, "RefreshMapGeneratorTree", "Root");
		con.close();
	}

	@Test
	public void generatorsGenerationAndNavigation() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		// The generator tree and its properties
		assertTrue(servlet.handleCommand(con, "GetMapGeneratorChild", "Root").contains("<ID>network-view:network-view</ID>"));
		assertTrue(servlet.handleCommand(con, "GetMapGeneratorChild", "network-view:network-view").contains("<ID>network-view:servers</ID>"));
		assertTrue(servlet.handleCommand(con, "GetMapGeneratorProperties", "network-view:servers").contains("<Key>strState</Key><Value>OK</Value>"));
		assertEquals("", servlet.handleCommand(con, "NewViewGenerator", "Empty.xml"));
		assertTrue(new File(root, "conf/viewgenerators/Empty.xml").exists());
		assertTrue(servlet.handleCommand(con, "NewViewGenerator", "Empty.xml").startsWith("Error::View:"));

		// Generating the view writes its symbols; the view takes the colour of its children's states
		assertEquals("View was generated", servlet.handleCommand(con, "GenerateView", "network-view:network-view"));
		String views = servlet.handleCommand(con, "GetMapChild", "Root");
		assertTrue(views, views.contains("<strLabel>Network</strLabel>") && views.contains("<strColor>Green</strColor>"));
		String viewId = between(views, "<ID>", "</ID>");
		String children = servlet.handleCommand(con, "GetMapChild", viewId);
		assertTrue(children, children.contains("<Name>Servers</Name>") && children.contains("<strState>OK</strState>"));
		String serversId = between(children, "<ID>", "</ID>");

		// State changes recolour the symbol and its view
		servlet.handleCommand(con, "SetState", "<Data><Entry><strMapId>" + serversId + "</strMapId><strState>Critical</strState></Entry></Data>");
		assertTrue(servlet.handleCommand(con, "GetMapChild", viewId).contains("<strColor>Red</strColor>"));
		servlet.handleCommand(con, "SetStateByColorSource", "<Data><Entry><strColorSource>servers</strColorSource><strState>Warning</strState></Entry></Data>");
		assertTrue(servlet.handleCommand(con, "GetMapChild", viewId).contains("<strColor>Yellow</strColor>"));

		// Layouts saved on the server, and ids the server no longer has
		servlet.handleCommand(con, "SaveLayoutInformationInServer", "Circle#" + viewId + "\n" + serversId + "#10#20#30#40");
		QueryResult row = TestDatabase.query("SELECT nXpos, nYpos, nWidth FROM tblMapSymbols WHERE strUUID = '" + serversId.split(":")[1] + "'");
		assertTrue(row.next());
		assertEquals("10 20 30", row.getStringAt(1) + " " + row.getStringAt(2) + " " + row.getStringAt(3));
		assertEquals("network-view:gone ", servlet.handleCommand(con, "LookForNonExistantSymbolIds", serversId + " network-view:gone"));

		servlet.handleCommand(con, "RemoveView", viewId);
		assertFalse(servlet.handleCommand(con, "GetMapChild", "Root").contains(viewId));
		con.close();
	}

	@Test
	public void generatorPositionsAreKeptWhenSavedAndReloaded() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		assertEquals("", servlet.handleCommand(con, "NewViewGenerator", "Positions.xml"));
		String view = id(servlet.handleCommand(con, "GetMapGeneratorChild", "Root"), "Positions.xml");
		servlet.handleCommand(con, "NewSymbolGenerator", "<Data><strGeneratorName>rt</strGeneratorName><strParentID>" + view + "</strParentID></Data>");
		String rt = id(servlet.handleCommand(con, "GetMapGeneratorChild", view), "rt");
		// The GUI sends back the keys GetMapGeneratorProperties gives; the view file is written and read again
		servlet.handleCommand(con, "SaveMapGeneratorProperties", "<Data><ItemName>" + rt + "</ItemName>" + parameters("strName", "rt", "strType", "Container", "nXpos", "15", "nYpos", "25").substring(6));
		servlet.handleCommand(con, "RefreshMapGeneratorTree", view);
		assertTrue(servlet.handleCommand(con, "GetMapGeneratorChild", view).contains("<nXpos>15</nXpos><nYpos>25</nYpos>"));
		// The saved properties go back as XML the GUI parses, markup in a value included
		servlet.handleCommand(con, "SaveMapGeneratorProperties", "<Data><ItemName>" + rt + "</ItemName>" + parameters("strName", "rt", "strType", "Container", "strDescription", "a&lt;b &amp; c").substring(6));
		String properties = servlet.handleCommand(con, "GetMapGeneratorProperties", rt);
		assertEquals("a<b & c", XmlParameters.getParameters(new Document("<Data>" + properties + "</Data>")).get("strDescription"));
		servlet.handleCommand(con, "DeleteViewGenerator", view);
		con.close();
	}
}
