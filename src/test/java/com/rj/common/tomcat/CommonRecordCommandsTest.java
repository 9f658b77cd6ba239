package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.repository.common.database.TestDatabase.value;

import com.prisator.Base64Codec;
import com.prisator.Md5Hasher;
import com.prisator.UserCredentials;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TestDatabase;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;

import org.junit.Test;

/** The form record commands of CommonServerSideUtilities, behind the licence check. */
public class CommonRecordCommandsTest {

	@Test
	public void usersAndPermissions() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		TestDatabase.execute("DELETE FROM tblUsers WHERE strUser LIKE 'form%'");
		TestDatabase.execute("DELETE FROM tblPermissions WHERE strRole = 'formrole'");
		servlet.handleCommand(con, "Add To Users Table", parameters("USER_NAME", "formuser", "PASSWORD", "pw1", "ROLE", "formrole"));
		servlet.handleCommand(con, "Update Users Table", parameters("USER_NAME", "formuser", "PASSWORD", "pw2", "ROLE", "formrole"));
		assertEquals("pw2", value("SELECT strPassword FROM tblUsers WHERE strUser = 'formuser'"));
		try {
			servlet.handleCommand(con, "Add To Users Table", parameters("USER_NAME", "formuser", "PASSWORD", "x", "ROLE", "x"));
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("already exists"));
		}
		// AddUser / UpdateUser: the password hash of "nullpassword" keeps the stored password
		String keep = Base64Codec.encode(Md5Hasher.digest("nullpassword".getBytes()));
		assertEquals("User Added", servlet.handleCommand(con, "AddUser", "<Data><strUserName>formuser2</strUserName><strPassword>pw</strPassword><strRole>viewer</strRole></Data>"));
		assertEquals("User Updated", servlet.handleCommand(con, "UpdateUser", "<Data><strUserName>formuser2</strUserName><strPassword>" + keep + "</strPassword><strRole>formrole</strRole></Data>"));
		assertEquals("pw", value("SELECT strPassword FROM tblUsers WHERE strUser = 'formuser2'"));
		assertEquals("Request failed: User does not exist", servlet.handleCommand(con, "UpdateUser", "<Data><strUserName>formnobody</strUserName><strPassword>p</strPassword><strRole>r</strRole></Data>"));

		// A command mapped to a permission runs only for a role holding it (or @ALL@)
		UserCredentials user = new UserCredentials(new Document("<Credentials><User>formuser</User><Password>pw2</Password></Credentials>"), con);
		try {
			user.checkPermission("RRDGraph", servlet.authParams);
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("Invalid credentials supplied"));
		}
		user.checkPermission("isResponsive", servlet.authParams);
		// the built-in service user is refused while the config gives it no password
		try {
			new UserCredentials(new Document("<Credentials><User>Internal_ServiceUser</User><Password>&lt;INTERNAL_PASSWORD&gt;</Password></Credentials>"), con);
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("Invalid credentials supplied"));
		}
		servlet.handleCommand(con, "Add To Permissions Table", parameters("COMMAND", "RRD", "ROLE", "formrole"));
		user.checkPermission("RRDGraph", servlet.authParams);
		servlet.handleCommand(con, "Delete From Permissions Table", "<Data><Record><Parameter><Key>COMMAND</Key><Value>RRD</Value></Parameter><Parameter><Key>ROLE</Key><Value>formrole</Value></Parameter></Record></Data>");
		assertEquals(null, value("SELECT strRole FROM tblPermissions WHERE strRole = 'formrole'"));

		servlet.handleCommand(con, "Delete From Users Table", "<Data><Record><Parameter><Key>USER_NAME</Key><Value>formuser</Value></Parameter></Record><Record><Parameter><Key>USER_NAME</Key><Value>formuser2</Value></Parameter></Record></Data>");
		assertEquals(null, value("SELECT strUser FROM tblUsers WHERE strUser LIKE 'form%'"));
		con.close();
	}

	@Test
	public void jobsEventsRepositoryAndTruncate() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		TestDatabase.execute("DELETE FROM tblJobs WHERE strName = 'formjob'");
		servlet.handleCommand(con, "Add To Jobs Table", parameters("strJobName", "formjob", "strScheduleTime", "00:10:00", "strCommandLine", "echo 1", "strDescription", "d"));
		servlet.handleCommand(con, "Update Jobs Table", parameters("strJobName", "formjob", "strCommandLine", "echo 2", "strDescription", "d", "strJobCategory", "Maps"));
		assertEquals("echo 2", value("SELECT strCommand FROM tblJobs WHERE strName = 'formjob'"));
		assertEquals("Maps", value("SELECT strJobCategory FROM tblJobs WHERE strName = 'formjob'"));

		TestDatabase.execute("DELETE FROM tblEventLog WHERE strUUID IN ('e1', 'e2')");
		TestDatabase.execute("INSERT INTO tblEventLog (strUUID, strSeverity, strOwner) VALUES ('e1', 'MINOR', 'nobody')");
		TestDatabase.execute("INSERT INTO tblEventLog (strUUID, strSeverity, strOwner) VALUES ('e2', 'MINOR', 'nobody')");
		servlet.handleCommand(con, "SetEventsOwner", "<Data><EventsUUID>e1,e2</EventsUUID><Owner>admin</Owner></Data>");
		servlet.handleCommand(con, "UpdateEventSeverity", "<Data><EventsUUID>e2</EventsUUID><Severity>CRITICAL</Severity></Data>");
		assertEquals("admin", value("SELECT strOwner FROM tblEventLog WHERE strUUID = 'e2'"));
		assertEquals("CRITICAL", value("SELECT strSeverity FROM tblEventLog WHERE strUUID = 'e2'"));
		servlet.handleCommand(con, "DeleteEvents", "<Data><EventsUUID>e1</EventsUUID></Data>");
		assertEquals(null, value("SELECT strUUID FROM tblEventLog WHERE strUUID = 'e1'"));

		TestDatabase.execute("DELETE FROM tblEventActions WHERE nId = 777");
		servlet.handleCommand(con, "Add To Event Actions Table", parameters("nId", "777", "nExecutionOrder", "1", "strDescription", "mail", "strType", "ICMP",
				"strActionType", "Mail", "fContinueSearchForMatches", "0", "fRegexMatch", "0"));
		assertEquals(null, value("SELECT nId FROM tblEventActions WHERE nId = 777"));
		String id = value("SELECT nId FROM tblEventActions WHERE strDescription = 'mail'");
		servlet.handleCommand(con, "Update Event Actions Table", parameters("nId", id, "nExecutionOrder", "2", "strDescription", "mail2", "strType", "ICMP",
				"strActionType", "Mail", "fContinueSearchForMatches", "0", "fRegexMatch", "0"));
		assertEquals("mail2", value("SELECT strDescription FROM tblEventActions WHERE nId = " + id));
		servlet.handleCommand(con, "DeleteEventActions", "<Data><EventActionsId>" + id + "</EventActionsId></Data>");
		assertEquals(null, value("SELECT nId FROM tblEventActions WHERE nId = " + id));

		// A repository field of a new table creates the table, of a table adds its column; deleting a field drops its column
		TestDatabase.execute("DELETE FROM tblRepositoryTables WHERE strTableName LIKE 'tblFormRepo%'");
		TestDatabase.execute("DROP TABLE IF EXISTS tblFormRepo");
		TestDatabase.execute("DROP TABLE IF EXISTS tblFormRepoNew");
		servlet.handleCommand(con, "Add To Repository Tables", parameters("ORIGIN_NAME", "test", "TABLE_NAME", "tblFormRepoNew", "TABLE_DESCRIPTION", "t",
				"FIELD_NAME", "strColour", "FIELD_DESCRIPTION", "f", "FIELD_TYPE", "String"));
		assertTrue(SqlHelper.tableExists(con, "tblFormRepoNew"));
		TestDatabase.execute("CREATE TABLE tblFormRepo (nSize int)");
		servlet.handleCommand(con, "Add To Repository Tables", parameters("ORIGIN_NAME", "test", "TABLE_NAME", "tblFormRepo", "TABLE_DESCRIPTION", "t",
				"FIELD_NAME", "strColour", "FIELD_DESCRIPTION", "f", "FIELD_TYPE", "String"));
		assertEquals("String", value("SELECT strFieldType FROM tblRepositoryTables WHERE strTableName = 'tblFormRepo'"));
		TestDatabase.execute("INSERT INTO tblFormRepo (strColour, nSize) VALUES ('red', 1)");
		servlet.handleCommand(con, "Delete From Repository Tables", "<Data><Record><Parameter><Key>ORIGIN_NAME</Key><Value>test</Value></Parameter><Parameter><Key>TABLE_NAME</Key><Value>tblFormRepo</Value></Parameter><Parameter><Key>FIELD_NAME</Key><Value>strColour</Value></Parameter></Record></Data>");
		assertEquals(null, value("SELECT strFieldName FROM tblRepositoryTables WHERE strTableName = 'tblFormRepo'"));
		assertEquals("1", value("SELECT * FROM tblFormRepo"));

		assertEquals("Truncate was executed.", servlet.handleCommand(con, "TruncateTable", "<Data><Record><Parameter><Key>TABLE_NAME</Key><Value>tblFormRepo</Value></Parameter></Record></Data>"));
		assertEquals(null, value("SELECT COUNT(*) FROM tblFormRepo HAVING COUNT(*) > 0"));
		con.close();
	}
}
