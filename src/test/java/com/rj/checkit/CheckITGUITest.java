package com.rj.checkit;

import static com.rj.networkdiscoverygui.GuiStandIn.button;
import static com.rj.networkdiscoverygui.GuiStandIn.menu;
import static com.rj.networkdiscoverygui.GuiStandIn.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.common.swing.FormFieldUtils;
import com.prisator.BaseForm;
import com.prisator.ReportForm;
import com.rj.monitoringplatformgui.MonitoringPlatformGUITest;
import com.rj.networkdiscoverygui.GuiStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CheckITGUI on a copy of the shipped conf/gui, against GuiStandIn on 127.0.0.1; needs a display.
 */
public class CheckITGUITest {
	static final String CK = "/jilroy/CheckITServerSideUtilities";
	GuiStandIn server;
	CheckITGUI gui;

	@Before
	public void setUp() throws Exception {
		server = new GuiStandIn();
		server.copyConf();
		gui = server.start(CheckITGUI::main, CheckITGUI.class, "CheckITGUI.xml");
	}

	@After
	public void tearDown() {
		gui.dispose();
		server.stop();
	}

	String[] sent(String command) {
		return Arrays.copyOf(server.last(command), 3);
	}

	/** Opens a modal input form from the menu, fills it and presses its button; returns the message shown. */
	String inForm(String menuItem, String form, String button, String... fields) throws Exception {
		Thread open = new Thread(() -> menu(gui, menuItem));
		open.start();
		for (int i = 0; i < 50 && (gui.dialog == null || !gui.dialog.isShowing()); i++)
			Thread.sleep(100);
		BaseForm panel = gui.panelManager.getPanel(form);
		for (int i = 0; i < fields.length; i += 2)
			FormFieldUtils.writeFieldValue(panel.queryPanel.fieldsByName.get(fields[i]), fields[i + 1]);
		return shown(() -> button(gui, button));
	}

	@Test
	public void discoveryCycleAndNodesToDiscover() throws Exception {
		assertTrue(gui.loggedIn);
		assertEquals("Invalid License file", shown(() -> menu(gui, "Run Discovery Cycle")));
		assertArrayEquals(new String[] {CK, "Run Discovery Cycle", ""}, sent("Run Discovery Cycle"));

		server.answers.put("DiscoverNode", "GUI Launched:Run Discovery Cycle IP Address was added to Discovery list.");
		assertEquals("GUI Launched:Run Discovery Cycle IP Address was added to Discovery list.",
				inForm("Discover Node", "DiscoverNodePanel", "DiscoverNode", "strNodeName", "127.0.0.1", "strCommunity", "public"));
		assertArrayEquals(new String[] {CK, "DiscoverNode", "<Data>\t<strNode>127.0.0.1</strNode>\t<strCommunity>cHVibGlj</strCommunity></Data>"},
				sent("DiscoverNode"));
		assertNull(gui.dialog);

		// only a class C subnet address is sent
		assertEquals("Value given is not a class C subnet address (a.b.c.0)",
				inForm("Discover Subnet", "DiscoverSubnetPanel", "DiscoverSubnet", "strSubnetName", "127.0.0.5", "strCommunity", "public"));
		assertNull(server.last("DiscoverSubnet"));
		FormFieldUtils.writeFieldValue(gui.panelManager.getPanel("DiscoverSubnetPanel").queryPanel.fieldsByName.get("strSubnetName"), "127.0.0.0");
		assertEquals("Invalid License file", shown(() -> button(gui, "DiscoverSubnet")));
		assertArrayEquals(new String[] {CK, "DiscoverSubnet", "<Data>\t<strSubnet>127.0.0.0</strSubnet>\t<strCommunity>cHVibGlj</strCommunity></Data>"},
				sent("DiscoverSubnet"));
	}

	@Test
	public void layer2ListsAndInterfaceStatus() throws Exception {
		server.answers.put("getQuery", MonitoringPlatformGUITest.rows(new String[] {"ID", "STRIPADDR"}, new String[] {"3", "127.0.0.1"}));
		menu(gui, "Layer2 Switches");
		assertTrue(server.last("getQuery")[2].contains("<QueryType>Layer2 Switches</QueryType>"));
		ReportForm report = (ReportForm) gui.panelManager.getPanel("Layer2SwitchesReport");
		report.resultsPanel.setAllSelected(true);
		server.answers.put("Layer2 Rediscover selected switch", "Node was rediscovered.");
		assertEquals("Node was rediscovered.", shown(() -> button(gui, "Layer2 Rediscover selected switch")));
		String[] rediscover = server.last("Layer2 Rediscover selected switch");
		assertEquals(CK, rediscover[0]);
		assertTrue(rediscover[2], rediscover[2].replaceAll("\\s", "").equals("<Data><Parameter><Key>ID</Key><Value>3</Value></Parameter></Data>"));
		report.resultsPanel.setAllSelected(true);
		server.answers.put("Delete selected Layer2 Switch", "Delete was done.");
		assertEquals("Delete was done.", shown(() -> button(gui, "Delete selected Layer2 Switch")));
		assertArrayEquals(new String[] {CK, "Delete selected Layer2 Switch", "<Data>\n\t<Id>3</Id>\n</Data>\n"}, sent("Delete selected Layer2 Switch"));

		// Update Interface Status goes to the CheckIT servlet, then to the monitoring one
		server.answers.put("getQuery", MonitoringPlatformGUITest.rows(new String[] {"OBJECT_ID", "STRSTATUS"}, new String[] {"12", "UP"}));
		menu(gui, "Interface Status");
		ReportForm status = (ReportForm) gui.panelManager.getPanel("InterfaceStatusReport");
		status.resultsPanel.setAllSelected(true);
		FormFieldUtils.writeFieldValue(status.actionPanel.widgetsByName.get("Update Value").input, "Down");
		server.answers.put("Update Interface Status", "Update Command was executed.");
		assertEquals("Update Command was executed.", shown(() -> button(gui, "Update Interface Status")));
		assertEquals("Update Command was executed.", shown(() -> {}));
		assertEquals(2, server.requests.stream().filter(r -> r[1].equals("Update Interface Status")).count());
		assertEquals(CK, server.requests.stream().filter(r -> r[1].equals("Update Interface Status")).findFirst().get()[0]);
		assertEquals("/jilroy/MonitoringPlatformServerSideUtilities", server.last("Update Interface Status")[0]);
	}
}
