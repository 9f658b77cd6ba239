package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.sql.Connection;

import org.junit.Test;

/** Map generators, map generation and map navigation (conf/viewgenerators/Network.xml) behind the licence check. */
public class CommonMapCommandsTest {

	private static String between(String text, String from, String to) {
		int start = text.indexOf(from) + from.length();
		return text.substring(start, text.indexOf(to, start));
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
}
