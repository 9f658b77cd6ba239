package com.rj.networkdiscoverygui;

import static com.rj.networkdiscoverygui.GuiStandIn.button;
import static com.rj.networkdiscoverygui.GuiStandIn.menu;
import static com.rj.networkdiscoverygui.GuiStandIn.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.repository.common.database.TestDatabase.value;

import com.app.common.swing.FormFieldUtils;
import com.prisator.Base64Codec;
import com.prisator.Md5Hasher;
import com.prisator.DatabaseFilesPanel;
import com.prisator.ReportForm;
import com.prisator.TableDefinitionPanel;
import com.prisator.TreeFormPanel;
import com.prisator.TreeNodeData;
import com.rj.common.graph.GraphCellData;
import com.rj.common.graph.GraphMouseListener;
import com.app.common.swing.TextEditorPanel;
import com.rj.common.rrd.RrdDefinition;
import com.rj.common.rrd.RrdDefinitionRegistry;
import com.rj.common.tomcat.CommonServerSideUtilities;
import com.rj.common.tomcat.ServerTestSupport;
import com.repository.common.database.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.graph.DefaultGraphCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The framework's shared menus (reports, records, users, jobs, files, tables, graphs, maps) in
 * NetworkDiscoveryGUI on a copy of the shipped conf/gui, against GuiStandIn on 127.0.0.1; needs a display.
 * Behind the licence check the stand-in answers with the servlet's own handleCommand on the test database.
 */
public class SharedMenusGUITest {
	static final String ND = "/jilroy/NetworkDiscoveryServerSideUtilities";
	static final String DB = "/jilroy/DbSchedulerServerSideUtilities";
	GuiStandIn server;
	NetworkDiscoveryGUI gui;

	@Before
	public void setUp() throws Exception {
		server = new GuiStandIn();
		server.copyConf();
		gui = server.start(NetworkDiscoveryGUI::main, NetworkDiscoveryGUI.class, "NetworkDiscoveryGUI.xml");
	}

	@After
	public void tearDown() {
		gui.dispose();
		server.stop();
	}

	/** Runs an action that must end without a message box (a box shown fails the test, closed). */
	void quiet(Runnable action) throws Exception {
		Thread t = new Thread(action);
		t.start();
		JOptionPane pane = GuiStandIn.waitForPane(t);
		if (pane != null) {
			javax.swing.SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
			throw new AssertionError("message shown: " + pane.getMessage() + " " + Arrays.toString(Arrays.copyOf(server.requests.get(server.requests.size() - 1), 3)));
		}
	}

	ReportForm report(String name) {
		return (ReportForm) gui.panelManager.getPanel(name);
	}

	static JTable table(ReportForm report) {
		return GuiStandIn.find(report.resultsPanel, JTable.class);
	}

	/** Ticks the row whose column has that value. */
	static void select(ReportForm report, String column, String value) {
		JTable table = table(report);
		for (int row = 0; row < table.getRowCount(); row++)
			for (int col = 0; col < table.getColumnCount(); col++)
				if (table.getColumnName(col).equalsIgnoreCase(column) && value.equals(table.getValueAt(row, col))) {
					table.setValueAt(true, row, table.getColumnCount() - 1);
					return;
				}
		throw new AssertionError(value + " not in " + column);
	}

	static String cells(ReportForm report) {
		JTable table = table(report);
		String text = "";
		for (int row = 0; row < table.getRowCount(); row++)
			for (int col = 0; col < table.getColumnCount(); col++)
				text += table.getValueAt(row, col) + ";";
		return text;
	}

	@Test
	public void namedReportDrillDownAndQueryAnalyzer() throws Exception {
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId IN (9101, 9102)");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strName, strType) VALUES (9101, 'guiNodeA', 'Node')");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strName, strType) VALUES (9102, 'guiNodeB', 'Node')");
		// behind the licence the servlet refuses the report, and the GUI shows it
		assertEquals("Invalid License file", shown(() -> menu(gui, "Objects")));
		server.behind.add("getQuery");
		quiet(() -> menu(gui, "Objects"));
		assertEquals(ND, server.last("getQuery")[0]);
		assertTrue(server.last("getQuery")[2].contains("<QueryType>Objects</QueryType>"));
		ReportForm objects = report("ObjectsReport");
		assertTrue(server.last("getQuery")[4] + cells(objects), cells(objects).contains("guiNodeB"));

		// drill down: the selected record's details, and the sub-report filtered on its id
		select(objects, "NOBJECTID", "9102");
		quiet(() -> button(gui, "Selected Record Details"));
		assertEquals("RecordDetails", gui.currentPage);
		assertTrue(server.last("getQuery")[2].replaceAll("\\s", "").contains("<Name>nObjectId</Name><Value>OTEwMg==</Value><Condition>=</Condition>"));
		String details = cells(report("RecordDetails"));
		assertTrue(details, details.contains("STRNAME;guiNodeB;") && !details.contains("guiNodeA"));
		quiet(() -> button(gui, "Cancel"));
		assertEquals("ObjectsReport", gui.currentPage);
		quiet(() -> button(gui, "Show SubReport Monitoring"));
		assertEquals("QueryReport", gui.currentPage);
		assertTrue(server.last("getQuery")[2].contains("<QueryType>Monitoring Status</QueryType>"));

		// the SQL query analyzer runs the typed statement
		quiet(() -> menu(gui, "SQLQuery Analyzer"));
		FormFieldUtils.writeFieldValue(report("SQLQueryEditor").queryPanel.fieldsByName.get("SQL"), "SELECT strName FROM tblObject WHERE nObjectId = 9101");
		quiet(() -> button(gui, "Refresh"));
		assertTrue(server.last("getQuery")[2].contains("<QueryType>SQLQuery Analyzer</QueryType>"));
		assertEquals("guiNodeA;", cells(report("SQLQueryEditor")));
	}

	/** Opens a modal form with a form button (blocking until the form closes) and waits until it shows. */
	Thread modal(String command) throws Exception {
		Thread open = new Thread(() -> button(gui, command));
		open.start();
		for (int i = 0; i < 50 && (gui.dialog == null || !gui.dialog.isShowing()); i++)
			Thread.sleep(100);
		return open;
	}

	void fill(String form, String... fields) {
		for (int i = 0; i < fields.length; i += 2)
			FormFieldUtils.writeFieldValue(gui.panelManager.getPanel(form).queryPanel.fieldsByName.get(fields[i]), fields[i + 1]);
	}

	@Test
	public void addUpdateAndDeleteARecordThroughForms() throws Exception {
		TestDatabase.execute("DELETE FROM tblUsers WHERE strUser = 'guiuser1'");
		server.behind.addAll(Arrays.asList("getQuery", "Add To Users Table", "Update Users Table", "Delete From Users Table"));
		quiet(() -> menu(gui, "Users management"));
		quiet(() -> button(gui, "Add_Record_To_Table"));
		assertEquals("UserRecord", gui.currentPage);
		fill("UserRecord", "USER_NAME", "guiuser1", "PASSWORD", "pw1", "ROLE", "viewer");
		assertEquals("Add To Users Table was executed.", shown(() -> button(gui, "Save_Record_In_Table")));
		assertEquals(ND, server.last("Add To Users Table")[0]);
		assertEquals("viewer", value("SELECT strRole FROM tblUsers WHERE strUser = 'guiuser1'"));
		assertEquals("UsersManagement", gui.currentPage);

		quiet(() -> button(gui, "Refresh"));
		select(report("UsersManagement"), "USER_NAME", "guiuser1");
		quiet(() -> button(gui, "Update_Record_In_Table"));
		fill("UserRecord", "USER_NAME", "guiuser1", "PASSWORD", "pw2", "ROLE", "operator");
		assertEquals("Update Users Table was executed.", shown(() -> button(gui, "Save_Record_In_Table")));
		assertEquals("operator", value("SELECT strRole FROM tblUsers WHERE strUser = 'guiuser1'"));

		quiet(() -> button(gui, "Refresh"));
		select(report("UsersManagement"), "USER_NAME", "guiuser1");
		assertEquals("Delete From Users Table was executed.", shown(() -> button(gui, "Delete_Record_From_Table")));
		assertEquals(ND, server.last("Delete From Users Table")[0]);
		assertNull(value("SELECT strRole FROM tblUsers WHERE strUser = 'guiuser1'"));
	}

	@Test
	public void usersAndPermissions() throws Exception {
		TestDatabase.execute("DELETE FROM tblUsers WHERE strUser = 'guiuser2'");
		TestDatabase.execute("DELETE FROM tblPermissions WHERE strRole = 'guirole'");
		server.behind.addAll(Arrays.asList("getQuery", "AddUser", "UpdateUser", "Add To Permissions Table", "Delete From Permissions Table"));
		quiet(() -> menu(gui, "Users management"));
		Thread form = modal("Show Input Panel AddUser");
		fill("AddUser", "strUserName", "guiuser2", "strRole", "viewer", "strPassword", "secret", "strReenterPassword", "other");
		assertEquals("No Password given or Mismatch between password values.", shown(() -> button(gui, "AddUser")));
		assertNull(server.last("AddUser"));
		fill("AddUser", "strReenterPassword", "secret");
		assertEquals("User Added", shown(() -> button(gui, "AddUser")));
		form.join(5000);
		assertTrue(server.last("AddUser")[2].contains("<strPassword>" + Base64Codec.encode(Md5Hasher.digest("secret".getBytes())) + "</strPassword>"));
		assertEquals("viewer", value("SELECT strRole FROM tblUsers WHERE strUser = 'guiuser2'"));

		// the user list was reloaded: update the new user's role, keeping the password
		select(report("UsersManagement"), "USER_NAME", "guiuser2");
		form = modal("ShowUpdateUserPanel");
		fill("UpdateUser", "strRole", "operator");
		assertEquals("User Updated", shown(() -> button(gui, "UpdateUser")));
		form.join(5000);
		assertEquals("operator", value("SELECT strRole FROM tblUsers WHERE strUser = 'guiuser2'"));
		assertEquals(Base64Codec.encode(Md5Hasher.digest("secret".getBytes())), value("SELECT strPassword FROM tblUsers WHERE strUser = 'guiuser2'"));

		// a permission added and deleted
		quiet(() -> menu(gui, "Permissions management"));
		quiet(() -> button(gui, "Add_Record_To_Table"));
		fill("PermissionRecord", "COMMAND", "RRD", "ROLE", "guirole");
		assertEquals("Add To Permissions Table was executed.", shown(() -> button(gui, "Save_Record_In_Table")));
		assertEquals("RRD", value("SELECT strCommand FROM tblPermissions WHERE strRole = 'guirole'"));
		quiet(() -> button(gui, "Refresh"));
		select(report("PermissionsManagement"), "ROLE", "guirole");
		assertEquals("Delete From Permissions Table was executed.", shown(() -> button(gui, "Delete_Record_From_Table")));
		assertNull(value("SELECT strCommand FROM tblPermissions WHERE strRole = 'guirole'"));
	}

	@Test
	public void jobQueue() throws Exception {
		TestDatabase.execute("DELETE FROM tblJobs WHERE nJobId IN (9201, 9202)");
		TestDatabase.execute("INSERT INTO tblJobs (nJobId, nSchedulerId, strName, strCommand, fDelete, nStartTime, nStopTime) VALUES (9201, 1, 'guiJobA', 'true', 0, 100, 200)");
		TestDatabase.execute("INSERT INTO tblJobs (nJobId, nSchedulerId, strName, strCommand, fDelete) VALUES (9202, 1, 'guiJobB', 'true', 0)");
		server.behind.addAll(Arrays.asList("getQuery", "DeleteJobList", "RestartJobList"));
		quiet(() -> menu(gui, "Job queue"));
		ReportForm jobs = report("JobQueue");
		select(jobs, "JOB_ID", "9201");
		assertEquals("Command was sent for Execution.", shown(() -> button(gui, "Restart selected")));
		assertArrayEquals(new String[] {DB, "RestartJobList", "9201"}, Arrays.copyOf(server.last("RestartJobList"), 3));
		assertNull(value("SELECT nStartTime FROM tblJobs WHERE nJobId = 9201"));
		select(jobs, "JOB_ID", "9202");
		assertEquals("Command was sent for Execution.", shown(() -> button(gui, "Delete selected")));
		assertEquals(DB, server.last("DeleteJobList")[0]);
		assertTrue(server.last("DeleteJobList")[2].endsWith("9202"));
		assertEquals("1", value("SELECT fDelete FROM tblJobs WHERE nJobId = 9202"));
		// by state: all jobs of that state (answered by the licence check here)
		FormFieldUtils.writeFieldValue(jobs.actionPanel.widgetsByName.get("KillDeleteType").input, "Pending");
		assertEquals("Invalid License file", shown(() -> button(gui, "Kill selected")));
		assertArrayEquals(new String[] {DB, "DeleteJobGroup", "<Data><RequestType>Kill selected</RequestType><KillDeleteType>Pending</KillDeleteType></Data>"},
				Arrays.copyOf(server.last("DeleteJobGroup"), 3));
	}

	/** Presses the button of that action command inside the container, on the event thread. */
	static void click(Container container, String command) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && command.equals(((JButton) c).getActionCommand())) {
				GuiStandIn.onEventThread(((JButton) c)::doClick);
				return;
			}
			if (c instanceof Container && find((Container) c, command))
				{ click((Container) c, command); return; }
		}
		throw new AssertionError("no button " + command);
	}

	static boolean find(Container container, String command) {
		for (Component c : container.getComponents())
			if ((c instanceof JButton && command.equals(((JButton) c).getActionCommand())) || (c instanceof Container && find((Container) c, command)))
				return true;
		return false;
	}

	@Test
	public void editServerAndLocalFilesAndUpdateGuiFiles() throws Exception {
		// a server file (the server's INI file), fetched and saved behind the check
		server.behind.addAll(Arrays.asList("getFileData", "saveFileData", "DownloadGUIFiles"));
		quiet(() -> menu(gui, "Edit Config File"));
		assertArrayEquals(new String[] {ND, "getFileData", "IniFile"}, Arrays.copyOf(server.last("getFileData"), 3));
		TextEditorPanel editor = GuiStandIn.find(gui.getContentPane(), TextEditorPanel.class);
		File ini = new File(ServerTestSupport.root, "ServerConfig0.ini");
		String shipped = Files.readString(ini.toPath());
		assertEquals(shipped, editor.getText());
		editor.setText(shipped + "# edited\n");
		assertEquals("Save completed successfully", shown(() -> click(editor, "Save")));
		assertTrue(server.last("saveFileData")[2].contains("<FileCode>IniFile</FileCode>"));
		assertEquals(shipped + "# edited\n", Files.readString(ini.toPath()));
		Files.writeString(ini.toPath(), shipped);

		// the local INI file of the GUI, saved where the config names it
		quiet(() -> menu(gui, "Edit Local Config File"));
		TextEditorPanel local = GuiStandIn.find(gui.getContentPane(), TextEditorPanel.class);
		assertTrue(local.getText().contains("[General]"));
		local.setText(local.getText().replace("Verbose=INFO", "Verbose=FINE"));
		assertEquals("File was saved.", shown(() -> click(local, "Save")));
		assertTrue(Files.readString(server.dir.resolve("gui.ini")).contains("Verbose=FINE"));
		assertEquals("http://127.0.0.1:" + server.server.getAddress().getPort(), gui.serverUrl);

		// Update GUI Files: the server's GUI files replace those under the GUI's RootDir (only the old ones go to temp/);
		// those the GUI does not have yet are written, also in folders it lacks (conf/initgui/panels)
		Files.createDirectories(server.dir.resolve("conf/viewgenerators"));
		Files.writeString(server.dir.resolve("conf/viewgenerators/StateColorDefaultMapping.map"), "old");
		assertEquals("Operation completed.\n Restart GUI.", shown(() -> menu(gui, "Update GUI Files")));
		assertEquals(ND, server.last("DownloadGUIFiles")[0]);
		for (String name : new String[] {"viewgenerators/Network.xml", "viewgenerators/StateColorDefaultMapping.map", "initgui/panels/Login.xml", "initgui/panels/Logo.xml"}) {
			assertEquals(Files.readString(new File(ServerTestSupport.root, "conf/" + name).toPath()), Files.readString(server.dir.resolve("conf/" + name)));
			assertEquals(name, name.endsWith(".map"), Files.exists(server.dir.resolve("temp/conf/" + name)));
		}
		assertEquals("old", Files.readString(server.dir.resolve("temp/conf/viewgenerators/StateColorDefaultMapping.map")));
	}

	@Test
	public void databaseTablesManagement() throws Exception {
		TestDatabase.execute("DROP TABLE IF EXISTS tblGuiDefined");
		new File(ServerTestSupport.root, "conf/tables/tblGuiDefined").delete();
		server.behind.addAll(Arrays.asList("getDatabaseFilesList", "createDbFile", "getDbFileData", "saveFileData", "createDbTable"));
		quiet(() -> menu(gui, "Database tables management"));
		DatabaseFilesPanel tables = GuiStandIn.find(gui.getContentPane(), DatabaseFilesPanel.class);
		assertTrue(tables.fileList.getModel().getSize() > 0);
		assertEquals(null, GuiStandIn.answered(() -> click(tables, "New"), "tblGuiDefined"));
		assertArrayEquals(new String[] {ND, "createDbFile", "tblGuiDefined"}, Arrays.copyOf(server.last("createDbFile"), 3));
		TableDefinitionPanel definition = GuiStandIn.find(gui.getContentPane(), TableDefinitionPanel.class);
		definition.setContent("<Tables><Table><Name>tblGuiDefined</Name><Fields>strName varchar NULL</Fields></Table></Tables>");
		assertEquals("Table:tblGuiDefined was defined.", shown(() -> click(definition, "CreateTable")));
		assertTrue(server.last("saveFileData")[2].contains("<FileCode>DbTable:tblGuiDefined</FileCode>"));
		assertEquals("0", value("SELECT COUNT(*) FROM tblGuiDefined"));
		// view the table in the SQL query analyzer
		quiet(() -> click(definition, "ViewTable"));
		assertEquals("SQLQueryEditor", gui.currentPage);
		assertEquals("SELECT * FROM tblGuiDefined", FormFieldUtils.readFieldValue(report("SQLQueryEditor").queryPanel.fieldsByName.get("SQL")));
	}

	@Test
	public void rrdGraphForm() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		ServerTestSupport.connect(servlet).close();
		String directory = new File(ServerTestSupport.root, "temp/rrd").getPath();
		RrdDefinition definition = new RrdDefinitionRegistry(servlet.config, servlet.logger).definitions.get("ResponseTime");
		String db = directory + "/ResponseTime/127.0.0.2.rrd";
		new File(db).getParentFile().mkdirs();
		definition.create(directory, db);
		long now = System.currentTimeMillis() / 1000;
		HashMap<String, String> record = new HashMap<String, String>();
		record.put("lResponseTimeMs", "5");
		record.put("SampleTime", Long.toString(now - 60));
		definition.update(db, record);

		new File(db).deleteOnExit();
		server.behind.add("RRDGraphData");
		quiet(() -> menu(gui, "RRD Graph"));
		fill("RRDGraph", "DbName", "127.0.0.2.rrd", "StartTime", Long.toString(now - 3600), "StopTime", Long.toString(now));
		quiet(() -> button(gui, "Refresh"));
		String[] request = server.last("RRDGraphData");
		assertEquals(ND, request[0]);
		assertTrue(request[2].contains("<Name>DbName</Name>\t\t<Value>MTI3LjAuMC4yLnJyZA==</Value>"));
		assertEquals(1, report("RRDGraph").chartPanel.getChart().getXYPlot().getDataset().getSeriesCount());
		new File(db).delete();
	}

	/** Runs an action; returns the message of the box it ends with (closed), or null when it shows none. */
	static String boxed(Runnable action) throws Exception {
		Thread t = new Thread(action);
		t.start();
		JOptionPane pane = GuiStandIn.waitForPane(t);
		if (pane == null)
			return null;
		javax.swing.SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		t.join(5000);
		return String.valueOf(pane.getMessage());
	}

	DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String id) {
		for (int i = 0; i < parent.getChildCount(); i++)
			if (id.equals(((TreeNodeData) ((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject()).id))
				return (DefaultMutableTreeNode) parent.getChildAt(i);
		String ids = "";
		for (int i = 0; i < parent.getChildCount(); i++)
			ids += ((TreeNodeData) ((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject()).id + ",";
		throw new AssertionError(id + " not under " + parent + ": " + ids);
	}

	/** Selects a tree node (GuiStandIn.select), which must show no message box. */
	void select(TreeFormPanel tree, DefaultMutableTreeNode node) throws Exception {
		quiet(() -> GuiStandIn.select(gui, tree, node));
	}

	@Test
	public void mapGeneratorsAndMaps() throws Exception {
		server.behind.addAll(Arrays.asList("GetMapGeneratorChild", "GetMapGeneratorProperties", "GenerateView", "GetMapChild",
				"GetUpdatedMapChild", "RefreshMapTree", "BlowMapTree", "LookForNonExistantSymbolIds", "SaveLayoutInformationInServer", "SetState"));
		// the generator tree, a generator's properties, and a map generated from it
		quiet(() -> menu(gui, "Map Generators"));
		assertArrayEquals(new String[] {ND, "GetMapGeneratorChild", "Root"}, Arrays.copyOf(server.last("GetMapGeneratorChild"), 3));
		TreeFormPanel generators = gui.panelCache.getTreePanel("MapGeneratorTreeProperties");

		DefaultMutableTreeNode view = node(generators.rootNode, "network-view:network-view");
		select(generators, view);
		assertEquals("MapGeneratorProperties", gui.currentPage);
		assertEquals("network-view:network-view", server.last("GetMapGeneratorProperties")[2]);
		String generated = boxed(() -> menu(gui, "GenerateView"));
		assertArrayEquals(new String[] {ND, "GenerateView", "network-view:network-view"}, Arrays.copyOf(server.last("GenerateView"), 3));
		assertTrue(String.valueOf(generated), generated == null || !generated.contains("rror"));

		// the maps tree: the generated view drawn (refreshed every 5 s while shown), zoomed, laid out
		// in a circle, the layout saved on the server
		quiet(() -> menu(gui, "Network Maps"));
		TreeFormPanel maps = gui.panelCache.getTreePanel("MapsTreeDisplay");
		assertTrue(server.last("GetMapChild")[4], maps.rootNode.getChildCount() > 0);
		DefaultMutableTreeNode network = (DefaultMutableTreeNode) maps.rootNode.getChildAt(0);
		select(maps, network);
		String mapId = ((TreeNodeData) network.getUserObject()).fullName;
		assertTrue(server.last("GetUpdatedMapChild")[2].contains("<strMapId>" + mapId + "</strMapId>"));
		assertTrue(maps.graphView.graph.getModel().getRootCount() > 0);
		quiet(() -> menu(gui, "ZoomIn"));
		quiet(() -> menu(gui, "Circle"));
		assertEquals("Circle#" + mapId, Files.readString(server.dir.resolve("conf/mapinfo/" + mapId)));
		assertEquals("Update Layout information was completed.", boxed(() -> menu(gui, "SaveLayoutInformationInServer")));
		assertArrayEquals(new String[] {ND, "SaveLayoutInformationInServer", "Circle#" + mapId}, Arrays.copyOf(server.last("SaveLayoutInformationInServer"), 3));

		// a symbol's state set from the map: the symbol clicked, then its popup entry
		DefaultGraphCell symbol = null;
		for (DefaultGraphCell cell : maps.graphView.cellsById.values())
			if (cell.getUserObject() instanceof GraphCellData)
				symbol = cell;
		java.awt.geom.Rectangle2D bounds = maps.graphView.graph.getCellBounds(symbol);
		MouseEvent press = new MouseEvent(maps.graphView.graph, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				(int) bounds.getCenterX(), (int) bounds.getCenterY(), 1, false, MouseEvent.BUTTON1);
		for (MouseListener listener : maps.graphView.graph.getMouseListeners())
			if (listener instanceof GraphMouseListener)
				quiet(() -> GuiStandIn.onEventThread(() -> listener.mousePressed(press)));
		assertNull(boxed(() -> menu(gui, "SetStateCritical")));
		String[] state = server.last("SetState");
		assertEquals(ND, state[0]);
		assertTrue(state[2], state[2].contains("<strMapId>" + ((GraphCellData) symbol.getUserObject()).graphName + "</strMapId>")
				&& state[2].contains("<strState>Critical</strState>"));
		// the map's own refresh stopped
		assertEquals("Refresh was disabled", boxed(() -> menu(gui, "DisableRefresh")));
		quiet(() -> menu(gui, "Redraw"));
	}
}
