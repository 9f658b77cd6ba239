package com.rj.networkdiscoverygui;

import static com.rj.networkdiscoverygui.GuiStandIn.answered;
import static com.rj.networkdiscoverygui.GuiStandIn.button;
import static com.rj.networkdiscoverygui.GuiStandIn.menu;
import static com.rj.networkdiscoverygui.GuiStandIn.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.common.swing.FormFieldUtils;
import com.prisator.Base64Codec;
import com.prisator.BaseForm;
import com.prisator.Md5Hasher;
import com.prisator.TreeFormPanel;
import com.prisator.XmlParameters;
import com.rj.common.CommonApiJni;
import com.rj.common.io.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NetworkDiscoveryGUI on a copy of the shipped conf/gui, against GuiStandIn on 127.0.0.1; needs a display.
 */
public class NetworkDiscoveryGUITest {
	static final String ND = "/jilroy/NetworkDiscoveryServerSideUtilities";
	GuiStandIn server;
	NetworkDiscoveryGUI gui;

	@Before
	public void setUp() throws Exception {
		server = new GuiStandIn();
		server.copyConf();
	}

	@After
	public void tearDown() {
		if (gui != null)
			gui.dispose();
		server.stop();
	}

	static String[] sent(String[] request) {
		return Arrays.copyOf(request, 3);
	}

	@Test
	public void opensFromItsConfigAndLogsIn() throws Exception {
		// a wrong password in the connection file is refused: the Login form asks
		Path connection = server.dir.resolve("Connection.ini");
		Files.writeString(connection, Files.readString(connection).replace(GuiStandIn.ADMIN,
				Base64Codec.encode(Md5Hasher.digest("wrong".getBytes()))));
		gui = server.start(NetworkDiscoveryGUI::main, NetworkDiscoveryGUI.class, "NetworkDiscoveryGUI.xml");
		assertFalse(gui.loggedIn);
		assertEquals("Login", gui.currentPage);
		assertEquals(ND, server.last("Login")[0]);

		BaseForm login = gui.panelManager.getPanel("Login");
		assertEquals("admin", FormFieldUtils.readFieldValue(login.queryPanel.fieldsByName.get("strUserName")));
		FormFieldUtils.writeFieldValue(login.queryPanel.fieldsByName.get("strPassword"), "admin");
		button(gui, "Login");
		assertTrue(gui.loggedIn);
		assertEquals("administrator", gui.role);
		assertTrue(server.last("Login")[3].contains("<Password>" + GuiStandIn.ADMIN + "</Password>"));
		// the start-up completes (Logo page; Cancel in a modal form then only closes it)
		for (int i = 0; i < 50 && !(gui.isShowing() && gui.initialized); i++)
			Thread.sleep(100);
		assertTrue(gui.isShowing() && gui.initialized);
		assertEquals("Logo", gui.currentPage);
	}

	@Test
	public void discoveryJobsAndInformation() throws Exception {
		gui = server.start(NetworkDiscoveryGUI::main, NetworkDiscoveryGUI.class, "NetworkDiscoveryGUI.xml");
		assertTrue(gui.loggedIn);
		assertEquals("Logo", gui.currentPage);

		// behind the licence the servlet refuses, and the GUI shows it
		assertEquals("Invalid License file", shown(() -> menu(gui, "Run Discovery")));
		assertArrayEquals(new String[] {ND, "Run Discovery", ""}, sent(server.last("Run Discovery")));
		// behind the check: the job the servlet queued
		server.answers.put("Run Arp Provisioning and Discovery", "GUI Launched:Run Arp Provisioning and Discovery");
		assertEquals("GUI Launched:Run Arp Provisioning and Discovery", shown(() -> menu(gui, "Run Arp Provisioning and Discovery")));
		assertEquals(ND, server.last("Run Arp Provisioning and Discovery")[0]);

		// About, and the licence information of the server (answered behind the licence too) and the local one
		assertEquals("Invalid License file", shown(() -> menu(gui, "About")));
		assertEquals(ND, server.last("getVersionInfo")[0]);
		String serverInfo = shown(() -> menu(gui, "License Info"));
		assertEquals(server.last("getPrintFileInfo")[4], serverInfo);
		assertTrue(serverInfo, serverInfo.endsWith("Product.lic: does not exist; it holds no valid license."));
		assertEquals(CommonApiJni.CommonGetFilePrintInfo(PathUtils.normalizePath(server.dir + "/conf/Product.lic")),
				shown(() -> menu(gui, "Local License Info")));
	}

	static String item(String name, String type, String parent, String id, Integer children) {
		return "<Item><Name>" + name + "</Name><strFullName>" + name + "</strFullName><strParentName>" + parent
				+ "</strParentName><Type>" + type + "</Type><HaveChildren>" + children + "</HaveChildren><ID>" + id + "</ID></Item>";
	}

	@Test
	public void discoveryRulesTree() throws Exception {
		server.answers.put("GetDiscoveryRulesChild|Root", item("Nodes", "DiscoveryItem", "Root", "1", 1) + item("Ports", "DiscoveryItem", "Root", "2", 0));
		server.answers.put("GetDiscoveryRulesChild|Nodes", item("strIp", "FieldItem", "Nodes", "7", 0));
		server.answers.put("GetDiscoveryRulesChild", "");
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("strName", "Nodes");
		properties.put("strDescription", "All nodes");
		server.answers.put("GetDiscoveryRulesProperties", XmlParameters.toXml(properties));
		gui = server.start(NetworkDiscoveryGUI::main, NetworkDiscoveryGUI.class, "NetworkDiscoveryGUI.xml");

		// the tree loads from the ServletPath servlet
		menu(gui, "Discovery Rules");
		assertArrayEquals(new String[] {ND, "GetDiscoveryRulesChild", "Root"}, sent(server.last("GetDiscoveryRulesChild")));
		TreeFormPanel tree = gui.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		assertEquals(2, tree.rootNode.getChildCount());
		DefaultMutableTreeNode nodes = (DefaultMutableTreeNode) tree.rootNode.getChildAt(0);
		select(tree, nodes);
		assertEquals("DiscoveryItemProperties", gui.currentPage);
		BaseForm form = gui.panelManager.getPanel(gui.currentPage);
		assertEquals("All nodes", FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strDescription")));

		// save properties
		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("strDescription"), "Every node");
		assertEquals("Invalid License file", shown(() -> button(gui, "DiscoveryItemSave")));
		server.answers.put("SaveDiscoveryRulesProperties", "Save Completed Successfully.");
		assertEquals("Save Completed Successfully.", shown(() -> button(gui, "DiscoveryItemSave")));
		String[] save = server.last("SaveDiscoveryRulesProperties");
		assertEquals(ND, save[0]);
		assertTrue(save[2], save[2].startsWith("<Data><ItemName>Nodes</ItemName>") && save[2].contains("<Value>Every node</Value>"));

		// new item under the selected one
		assertEquals("Invalid License file", answered(() -> menu(gui, "NewDiscoveryItem"), "Routers"));
		assertArrayEquals(new String[] {ND, "NewDiscoveryItem", "Nodes:Routers"}, sent(server.last("NewDiscoveryItem")));

		// copy a field item, paste it into the other item under a new name
		GuiStandIn.onEventThread(() -> tree.loadChildren(new TreePath(nodes.getPath()), true));
		DefaultMutableTreeNode field = (DefaultMutableTreeNode) nodes.getChildAt(0);
		select(tree, field);
		menu(gui, "CopyDiscoveryRulesEntry");
		select(tree, (DefaultMutableTreeNode) tree.rootNode.getChildAt(1));
		server.answers.put("PasteDiscoveryRulesItem", "Paste completed");
		assertEquals(null, answered(() -> menu(gui, "PasteDiscoveryRulesEntry"), "strAddress"));
		assertArrayEquals(new String[] {ND, "PasteDiscoveryRulesItem", "CopyDiscoveryRulesEntry:Ports:FieldItem:Nodes:strIp:strAddress"},
				sent(server.last("PasteDiscoveryRulesItem")));

		// move and delete the field item
		select(tree, field);
		server.answers.put("MoveFieldItemUp", "Move Field Item was done");
		menu(gui, "MoveFieldItemUp");
		assertArrayEquals(new String[] {ND, "MoveFieldItemUp", "Nodes:7"}, sent(server.last("MoveFieldItemUp")));
		field = (DefaultMutableTreeNode) nodes.getChildAt(0);
		select(tree, field);
		server.answers.put("DeleteDiscoveryRulesItem", "Element was deleted");
		menu(gui, "DeleteDiscoveryRulesEntry");
		assertArrayEquals(new String[] {ND, "DeleteDiscoveryRulesItem", "Nodes:FieldItem:strIp"}, sent(server.last("DeleteDiscoveryRulesItem")));
		assertEquals(0, nodes.getChildCount());

		// run an inventory of the selected item with a parameters file
		select(tree, nodes);
		Path parameters = server.dir.resolve("inventory.properties");
		Files.writeString(parameters, "host=127.0.0.1\n");
		server.answers.put("saveTempFileData", "temp1700000000000");
		server.answers.put("Run Inventory process", "GUI Launched:Run Inventory process");
		assertEquals("GUI Launched:Run Inventory process", GuiStandIn.chosen(() -> menu(gui, "RunInventoryFromTree"), parameters.toFile()));
		assertArrayEquals(new String[] {ND, "saveTempFileData", "host=127.0.0.1\n"},
				sent(server.last("saveTempFileData")));
		assertArrayEquals(new String[] {ND, "Run Inventory process", "Nodes temp1700000000000"}, sent(server.last("Run Inventory process")));
	}

	void select(TreeFormPanel tree, DefaultMutableTreeNode node) {
		GuiStandIn.select(gui, tree, node);
	}
}
