package com.repository.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisator.Base64Codec;
import com.prisator.Md5Hasher;
import com.rj.common.xmlparser.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SQL tools of this package run against the suite's database (TestDatabase).
 */
public class SqlToolsTest
	{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String name, String text) throws IOException
		{
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
		return file.getPath();
		}

	private int count(String table) throws Exception
		{
		return SqlHelper.countRows(TestDatabase.connect(), table, "1 = 1");
		}

	/** Runs a main with stdout captured and returns what it printed. */
	private String run(Runnable main)
		{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
			{
			main.run();
			}
		finally
			{
			System.setOut(out);
			}
		return printed.toString();
		}

	@Test
	public void createTablesAndExecuteCommandsLoadTheShippedSchemaAndStartRows() throws Exception
		{
		String config = TestDatabase.config();
		for (String table : new File("conf/tables").list())
			{
			assertTrue(table, SqlHelper.tableExists(TestDatabase.connect(), table));
			}
		QueryResult admin = TestDatabase.query("SELECT strPassword, strRole FROM tblUsers WHERE strUser = 'admin'");
		assertTrue(admin.next());
		// Login compares with what the GUI sends: Base64 of the MD5 of the password
		assertEquals(Base64Codec.encode(Md5Hasher.digest("admin".getBytes())), admin.getString("strPassword"));
		assertEquals(1, TestDatabase.query("SELECT strRole FROM tblPermissions WHERE strRole = 'administrator' AND strCommand = '@ALL@'").getRowCount());
		assertEquals(1, count("tblUniqueCounter"));
		assertEquals(1, TestDatabase.query("SELECT INDEX_NAME FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE INDEX_NAME = 'IDXOBJECTPARENT'").getRowCount());

		// A named table file is dropped and created again; an unknown action only prints
		TestDatabase.execute("INSERT INTO tblArp (strIpAddr, nLastDiscoveredObjectId) VALUES ('10.1.1.1', 1)");
		CreateTables.main(new String[] { config, "TABLE", "tblArp" });
		assertEquals(0, count("tblArp"));
		assertTrue(run(() -> { try { CreateTables.main(new String[] { config, "COLUMN" }); } catch (Exception e) { throw new RuntimeException(e); } })
				.contains("Error::Invalid command=COLUMN"));
		}

	@Test
	public void createDbCreatesAnHsqldbDatabase() throws Exception
		{
		File db = new File(tmp.getRoot(), "created");
		String printed = run(() -> { try { CreateDb.main(new String[] { TestDatabase.DRIVER, "jdbc:hsqldb:file:" + db.getPath(), "SA", "" }); } catch (Exception e) { throw new RuntimeException(e); } });
		assertTrue(printed, printed.contains("CreateDb:: completed."));
		assertTrue(new File(db.getPath() + ".properties").exists());
		}

	@Test
	public void sqlExecRunsEachCommandAndDoublesBackslashesOnRequest() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblLog");
		String commands = file("commands.xml", "<Commands>"
				+ "<Command>INSERT INTO tblNoSuchTable (nDate) VALUES (1)</Command>"
				+ "<Command>INSERT INTO tblLog (nDate, strMessage) VALUES (2, 'C:\\temp')</Command>"
				+ "</Commands>");
		SQLExec.main(new String[] { TestDatabase.DRIVER, TestDatabase.url(), "SA", "", "y", commands });
		QueryResult row = TestDatabase.query("SELECT nDate, strMessage FROM tblLog");
		assertEquals(1, row.getRowCount());
		assertEquals("C:\\\\temp", row.getString("strMessage"));
		}

	@Test
	public void loadTableInfoInsertsEachLineButComments() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblIpsToDiscover");
		String input = file("ips.txt", "10.0.0.5;public\n#10.0.0.9;skipped\n10.0.0.6;o'brien\n");
		LoadTableInfoMain.main(new String[] { TestDatabase.config(), "tblIpsToDiscover", input, ";" });
		QueryResult rows = TestDatabase.query("SELECT strIpAddr, strAdditionalCommunity FROM tblIpsToDiscover ORDER BY strIpAddr");
		assertEquals(2, rows.getRowCount());
		rows.next();
		rows.next();
		assertEquals("o'brien", rows.getString("strAdditionalCommunity"));
		}

	@Test
	public void sqlUtilitiesExecutesCommandsAndMovesTablesThroughCsv() throws Exception
		{
		String config = TestDatabase.config();
		TestDatabase.execute("DELETE FROM tblViewGenerators");
		String commands = file("exec.sql", "INSERT INTO tblViewGenerators (strName, strDescription) VALUES ('net', 'a,b')\n"
				+ "# comment\n\nINSERT INTO tblViewGenerators (strName, strDescription) VALUES ('core', 'c')\n");
		SQLUtilitiesMain.main(new String[] { config, "ExecSQL", commands });
		assertEquals(2, count("tblViewGenerators"));

		String csv = new File(tmp.getRoot(), "vg.csv").getPath();
		String instructions = file("csv.txt", "tblViewGenerators\n" + csv + "\n,\n;\n");
		SQLUtilitiesMain.main(new String[] { config, "Table2CSV", instructions });
		assertTrue(new String(Files.readAllBytes(new File(csv).toPath())).contains("'net','a;b',null,"));

		// The import empties the table first and turns the replacement back into the separator
		TestDatabase.execute("UPDATE tblViewGenerators SET strDescription = 'changed'");
		SQLUtilitiesMain.main(new String[] { config, "CSV2Table", instructions });
		assertEquals(1, TestDatabase.query("SELECT strName FROM tblViewGenerators WHERE strDescription = 'a,b'").getRowCount());
		assertEquals(2, count("tblViewGenerators"));

		// Without the replacement line the import is refused
		String shortInstructions = file("short.txt", "tblViewGenerators\n" + csv + "\n,\n");
		assertTrue(run(() -> { try { SQLUtilitiesMain.main(new String[] { config, "CSV2Table", shortInstructions }); } catch (Exception e) { throw new RuntimeException(e); } })
				.contains("Invalid number of Paramerters"));
		assertEquals(2, count("tblViewGenerators"));
		}

	@Test
	public void timeBasedDeleteRemovesOnlyRowsOlderThanTheTimeout() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblServiceMessages");
		long now = System.currentTimeMillis() / 1000;
		TestDatabase.execute("INSERT INTO tblServiceMessages (strType, strMessage, nMessageTime) VALUES ('ALL', 'old', " + (now - 7200) + ")");
		TestDatabase.execute("INSERT INTO tblServiceMessages (strType, strMessage, nMessageTime) VALUES ('ALL', 'new', " + (now - 60) + ")");
		SQLTableTimeBasedDelete.main(new String[] { TestDatabase.config(), "tblServiceMessages", "nMessageTime", "3600" });
		QueryResult rows = TestDatabase.query("SELECT strMessage FROM tblServiceMessages");
		assertEquals(1, rows.getRowCount());
		assertEquals("new", rows.getString("strMessage"));
		}

	@Test
	public void truncateTablesEmptiesTheNamedTableOrEveryTableOfTheTablesPath() throws Exception
		{
		File tables = tmp.newFolder("tables");
		for (String table : new String[] { "tblArp", "tblIcmpEvents" })
			{
			Files.copy(new File("conf/tables", table).toPath(), new File(tables, table).toPath());
			}
		String config = TestDatabase.writeConfig(new File(tmp.getRoot(), "truncate.xml"), tables.getPath());
		TestDatabase.execute("INSERT INTO tblArp (strIpAddr) VALUES ('10.1.1.1')");
		TestDatabase.execute("INSERT INTO tblIcmpEvents (strIpAddr) VALUES ('10.1.1.1')");
		TestDatabase.execute("INSERT INTO tblSystemStatus (nSqlRequestsQueueSize) VALUES (3)");
		int users = count("tblUsers");

		TruncateTables.main(new String[] { config, "tblSystemStatus" });
		assertEquals(0, count("tblSystemStatus"));
		assertEquals(1, count("tblArp"));

		TruncateTables.main(new String[] { config, "ALL" });
		assertEquals(0, count("tblArp"));
		assertEquals(0, count("tblIcmpEvents"));
		assertEquals(users, count("tblUsers"));
		}

	@Test
	public void tableFieldMainTruncatesEveryTableOfTheRepository() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblRepositoryTables");
		TestDatabase.execute("INSERT INTO tblRepositoryTables (strOriginInfoName, strTableName, strFieldName, strFieldType) VALUES ('test', 'tblMonitoringSummary', 'strStatus', 'String')");
		TestDatabase.execute("INSERT INTO tblRepositoryTables (strOriginInfoName, strTableName, strFieldName, strFieldType) VALUES ('test', 'tblMonitoringStatusHistory', 'strStatus', 'String')");
		TestDatabase.execute("INSERT INTO tblMonitoringSummary (strStatus) VALUES ('UP')");
		TestDatabase.execute("INSERT INTO tblMonitoringStatusHistory (strStatus) VALUES ('UP')");
		TableField.main(new String[] { TestDatabase.config() });
		assertEquals(0, count("tblMonitoringSummary"));
		assertEquals(0, count("tblMonitoringStatusHistory"));
		assertEquals(2, count("tblRepositoryTables"));
		}

	@Test
	public void sqlWorkerThreadsRunTheQueuedCommandsOnPooledConnections() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblObject");
		String printed = run(() -> { try { SQLWorkerThreads.main(new String[] { TestDatabase.config() }); } catch (Exception e) { throw new RuntimeException(e); } });
		assertTrue(printed.contains("SQLWorkerThreads:: test completed."));
		assertEquals(1000, count("tblObject"));
		assertEquals(1000, (int) SqlHelper.countRows(TestDatabase.connect(), "tblObject", "nObjectId BETWEEN -999 AND 0"));

		// A failing command ends its worker; the next recovery round starts a new one for the rest
		TestDatabase.execute("DELETE FROM tblObject");
		Document db = new Document("<DataBase><strDriverName>" + TestDatabase.DRIVER + "</strDriverName><strDriverManager>"
				+ TestDatabase.url() + "</strDriverManager><strDriverUser>SA</strDriverUser></DataBase>");
		List<String> commands = new LinkedList<String>(Arrays.asList("INSERT INTO tblNoSuchTable (nObjectId) VALUES (1)",
				"INSERT INTO tblObject (nObjectId) VALUES (5)"));
		SQLWorkerThreads workers = new SQLWorkerThreads(1, db, commands, java.util.logging.Logger.getLogger("test"));
		run(() -> {
			try
				{
				workers.start();
				workers.m_workers[0].join(5000);
				assertFalse(workers.m_workers[0].isAlive());
				assertEquals(1, commands.size());
				workers.restartDeadWorkers();
				for (int i = 0; i < 50 && !commands.isEmpty(); i++)
					{
					Thread.sleep(100);
					}
				workers.shutdown();
				}
			catch (InterruptedException e)
				{
				throw new RuntimeException(e);
				}
		});
		assertEquals(new ArrayList<String>(), new ArrayList<String>(commands));
		assertEquals(1, count("tblObject"));
		}

	@Test
	public void delimitedRowsWithoutAHeaderRowAreAllReadAsData() throws Exception
		{
		QueryResult rows = SqlHelper.loadDelimitedRows(TestDatabase.connect(), "10.0.0.1,up\n10.0.0.2,down",
				"SELECT F1, F2 FROM #TEMPTABLE# ORDER BY F1", ",", false, java.util.logging.Logger.getLogger("test"));
		assertTrue(rows.next());
		assertEquals("10.0.0.1", rows.getString("F1"));
		assertTrue(rows.next());
		assertEquals("10.0.0.2", rows.getString("F1"));
		assertFalse(rows.next());
		}
	}
