package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisator.Base64Codec;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.sql.Connection;

import org.junit.Test;

/** Server file editing, table definition files, versions and the agents' file commands, behind the licence check. */
public class CommonFileCommandsTest {

	@Test
	public void serverFilesVersionAndAgentFiles() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		assertEquals("Version 1.0", servlet.handleCommand(con, "getVersionInfo", "").trim());
		String file = servlet.handleCommand(con, "getFileData", "strVersionFileName");
		assertTrue(file, file.contains("<FileData>" + base64("Version 1.0\n")));
		// saveFileData writes the file a config key names
		servlet.config.findElement("strVersionFileName").setValue(new File(root, "temp/version.txt").getPath());
		assertEquals("Save completed successfully", servlet.handleCommand(con, "saveFileData", "<Data><FileCode>strVersionFileName</FileCode><FileData>" + base64("Version 2") + "</FileData></Data>"));
		assertEquals("Version 2", servlet.handleCommand(con, "getVersionInfo", ""));
		assertEquals("Save failed!", servlet.handleCommand(con, "saveFileData", "<Data><FileCode>NoSuchKey</FileCode><FileData>" + base64("x") + "</FileData></Data>"));

		assertEquals("Save completed.", servlet.handleCommand(con, "SaveProvisioningFileData", base64("10.0.0.1\n")));
		assertEquals("10.0.0.1\n", Base64Codec.decodeToString(servlet.handleCommand(con, "getProvisioningFileData", "")));
		assertTrue(Base64Codec.decodeToString(servlet.handleCommand(con, "getProvisioningFileName", "")).endsWith("conf/provisioning.csv"));
		assertEquals("Save completed.", servlet.handleCommand(con, "SaveIpIncludeListFileData", base64("127.0.0.2\n")));
		assertEquals("127.0.0.2\n", Base64Codec.decodeToString(servlet.handleCommand(con, "getIpIncludeListFileData", "")));

		String temp = servlet.handleCommand(con, "saveTempFileData", "item params");
		assertEquals("item params", read(new File(root, "temp/" + temp).getPath()));
		servlet.handleCommand(con, "deleteTempFileData", temp);
		assertFalse(new File(root, "temp/" + temp).exists());

		// DownloadGUIFiles sends the GUIDownloadFiles under RootDir, by path relative to it
		String download = servlet.handleCommand(con, "DownloadGUIFiles", "");
		assertTrue(download, download.contains("<RelativePath>/conf/viewgenerators/Network.xml</RelativePath>"));

		// The agents' file commands read RootDir + the relative path
		assertEquals("127.0.0.2\n", Base64Codec.decodeToString(servlet.handleCommand(con, "getFileInBase64", "conf/IpIncludeListFile.txt")));
		assertEquals(servlet.handleCommand(con, "getMD5ofFile", "conf/provisioning.csv"), com.prisator.StringUtils.toHexString(com.prisator.Md5Hasher.digest("10.0.0.1\n".getBytes())));
		con.close();
	}

	@Test
	public void databaseTableDefinitions() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		TestDatabase.execute("DROP TABLE IF EXISTS tblDefined");
		assertEquals("File was created", servlet.handleCommand(con, "createDbFile", "tblDefined"));
		assertTrue(servlet.handleCommand(con, "getDatabaseFilesList", "").contains("<File>tblDefined</File>"));
		assertEquals("Invalid table definition file was supplied.", servlet.handleCommand(con, "createDbTable", "tblDefined"));
		String definition = "<Tables><Table><Name>tblDefined</Name><Fields>strName varchar NULL, nCount int NULL</Fields></Table></Tables>";
		servlet.handleCommand(con, "saveFileData", "<Data><FileCode>DbTable:tblDefined</FileCode><FileData>" + base64(definition) + "</FileData></Data>");
		assertTrue(Base64Codec.decodeToString(servlet.handleCommand(con, "getDbFileData", "tblDefined").replaceAll(".*<FileData>|</FileData>", "")).contains("nCount int"));
		assertEquals("Table:tblDefined was defined.", servlet.handleCommand(con, "createDbTable", "DbTable:tblDefined"));
		assertTrue(SqlHelper.tableExists(con, "tblDefined"));
		// updateDbTable adds the new fields and drops the ones no longer defined
		definition = definition.replace("nCount int NULL", "strOwner varchar NULL");
		servlet.handleCommand(con, "saveFileData", "<Data><FileCode>DbTable:tblDefined</FileCode><FileData>" + base64(definition) + "</FileData></Data>");
		servlet.handleCommand(con, "updateDbTable", "tblDefined");
		TestDatabase.execute("INSERT INTO tblDefined (strName, strOwner) VALUES ('a', 'b')");
		assertEquals("Table:tblDefined was deleted.", servlet.handleCommand(con, "deleteDbTable", "tblDefined"));
		assertFalse(SqlHelper.tableExists(con, "tblDefined"));
		servlet.handleCommand(con, "deleteDbFile", "tblDefined");
		assertFalse(new File(root, "conf/tables/tblDefined").exists());
		con.close();
	}
}
