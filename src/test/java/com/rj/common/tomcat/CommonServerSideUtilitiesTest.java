package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prisator.Base64Codec;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.sql.Connection;

import org.junit.Test;

public class CommonServerSideUtilitiesTest {

	/** A getQuery result: its XML (header line first, values Base64), then the rows as the GUI reads them. */
	private static String decoded(String base64) {
		String xml = Base64Codec.decodeToString(base64);
		return xml + QueryResult.fromXml(xml);
	}

	@Test
	public void loginAnswersAndOtherCommandsStopAtTheLicenceCheck() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		String withCredentials = config(true);
		assertTrue(post(servlet, withCredentials, request("Login", "")).contains("<ReturnCode>0</ReturnCode>\n<Result>Role=administrator</Result>"));
		assertTrue(post(servlet, withCredentials, request("Login", "").replace("ISMvKXpXpadDiUoOSoAfww==", "wrong"))
				.contains("Invalid credentials supplied."));
		// The licence stand-in refuses: only Login and getPrintFileInfo answer
		assertTrue(post(servlet, withCredentials, request("isResponsive", "")).contains("<ReturnCode>-1</ReturnCode>\n<Result>Invalid License file</Result>"));
		assertTrue(post(servlet, withCredentials, request("getPrintFileInfo", "")).contains("<ReturnCode>0</ReturnCode>\n<Result>License file"));
		// Without isCheckCredentials the credentials are not read, and Login has no role to give
		String withoutCredentials = config(false);
		servlet = new CommonServerSideUtilities();
		assertTrue(post(servlet, withoutCredentials, request("Login", "")).contains("<ReturnCode>-1</ReturnCode>"));
		assertTrue(post(servlet, withoutCredentials, request("isResponsive", "")).contains("Invalid License file"));
	}

	@Test
	public void healthAndNamedReportsBehindTheLicenceCheck() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		assertEquals("The System is responsive", servlet.handleCommand(con, "isResponsive", ""));
		CommonServerSideUtilities.sqlQueries.clear();
		assertEquals("Reload completed", servlet.handleCommand(con, "ReloadInternalBlocks", ""));
		// Every shipped report query runs on the schema (the "... Details" ones take an id: getQueryById)
		for (String report : CommonServerSideUtilities.sqlQueries.keySet())
			if (!report.endsWith("Details"))
				assertTrue(report, decoded(servlet.handleCommand(con, "getQuery", "<Data><LinesLimit>1</LinesLimit><QueryType>" + report + "</QueryType></Data>")).startsWith("<Lines>"));

		TestDatabase.execute("DELETE FROM tblUsers WHERE strUser LIKE 'report%'");
		TestDatabase.execute("INSERT INTO tblUsers (strUser, strPassword, strRole) VALUES ('reportA', 'p', 'viewer')");
		TestDatabase.execute("INSERT INTO tblUsers (strUser, strPassword, strRole) VALUES ('reportB', 'p', 'operator')");
		String filtered = decoded(servlet.handleCommand(con, "getQuery", "<Data><LinesLimit>10</LinesLimit><QueryType>Users</QueryType>"
				+ "<Field><Name>strRole</Name><Value>" + base64("viewer") + "</Value><Condition>=</Condition><Type>String</Type></Field></Data>"));
		assertTrue(filtered, filtered.contains("reportA"));
		assertFalse(filtered, filtered.contains("reportB"));
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId IN (9001, 9002)");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strName) VALUES (9001, 'nodeA')");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strName) VALUES (9002, 'nodeB')");
		String byId = decoded(servlet.handleCommand(con, "getQueryById", "<Data><QueryType>Object Details</QueryType><Id>9002</Id></Data>"));
		assertTrue(byId, byId.contains("nodeB") && !byId.contains("nodeA"));
		String combo = servlet.handleCommand(con, "ExtractReportComboValues", "<Data><QueryType>Users</QueryType>"
				+ "<Field><Name>strRole</Name><Type>ReportCombo</Type></Field></Data>");
		assertTrue(combo, combo.contains("<Name>strRole</Name>") && combo.contains(base64("operator")));
		String analyzer = decoded(servlet.handleCommand(con, "getQuery", "<Data><QueryType>SQLQuery Analyzer</QueryType>"
				+ "<Field><Name>SQL</Name><Value>" + base64("SELECT strRole FROM tblUsers WHERE strUser = 'reportB'") + "</Value></Field></Data>"));
		assertTrue(analyzer, analyzer.contains("operator"));
		try {
			servlet.handleCommand(con, "getQuery", "<Data><QueryType>No Such Report</QueryType></Data>");
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("No SQL Query was found"));
		}
		con.close();
	}
}
