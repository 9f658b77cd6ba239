package com.rj.monitoringplatformgui;

import static com.rj.networkdiscoverygui.GuiStandIn.button;
import static com.rj.networkdiscoverygui.GuiStandIn.menu;
import static com.rj.networkdiscoverygui.GuiStandIn.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.common.swing.FormFieldUtils;
import com.prisator.Base64Codec;
import com.prisator.ReportForm;
import com.rj.networkdiscoverygui.GuiStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MonitoringPlatformGUI on a copy of the shipped conf/gui, against GuiStandIn on 127.0.0.1; needs a display.
 */
public class MonitoringPlatformGUITest {
	static final String MP = "/jilroy/MonitoringPlatformServerSideUtilities";
	GuiStandIn server;
	MonitoringPlatformGUI gui;

	@Before
	public void setUp() throws Exception {
		server = new GuiStandIn();
		server.copyConf();
		gui = server.start(MonitoringPlatformGUI::main, MonitoringPlatformGUI.class, "MonitoringPlatformGUI.xml");
	}

	@After
	public void tearDown() {
		gui.dispose();
		server.stop();
	}

	/** A getQuery result as the servlet sends it: Base64 of the lines, each value Base64. */
	public static String rows(String[]... rows) {
		String xml = "<Lines>";
		for (String[] row : rows) {
			xml += "<Line>";
			for (String value : row)
				xml += "<Value><![CDATA[" + Base64Codec.encode(value.getBytes()) + "]]></Value>";
			xml += "</Line>";
		}
		return Base64Codec.encode((xml + "</Lines>").getBytes());
	}

	@Test
	public void monitorControlAndInterfaceStatus() throws Exception {
		assertTrue(gui.loggedIn);
		// suspend / resume: refused behind the licence, and what the servlet answers behind the check
		assertEquals("Invalid License file", shown(() -> menu(gui, "Suspend ICMP Monitors")));
		assertArrayEquals(new String[] {MP, "Suspend ICMP Monitors", ""}, Arrays.copyOf(server.last("Suspend ICMP Monitors"), 3));
		server.answers.put("Resume SNMP Monitors", "Request to RESUME all SNMP monitors was sent for processing.");
		assertEquals("Request to RESUME all SNMP monitors was sent for processing.", shown(() -> menu(gui, "Resume SNMP Monitors")));
		assertEquals(MP, server.last("Resume SNMP Monitors")[0]);

		// the interface status report, its rows selected, set to Down
		server.answers.put("getQuery", rows(new String[] {"OBJECT_ID", "STRIPADDR", "STRSTATUS"},
				new String[] {"12", "127.0.0.1", "UP"}, new String[] {"15", "127.0.0.2", "UP"}));
		menu(gui, "Interface Status");
		assertTrue(server.last("getQuery")[2].contains("<QueryType>Interface Status</QueryType>"));
		ReportForm report = (ReportForm) gui.panelManager.getPanel("InterfaceStatusReport");
		report.resultsPanel.setAllSelected(true);
		FormFieldUtils.writeFieldValue(report.actionPanel.widgetsByName.get("Update Value").input, "Down");
		FormFieldUtils.writeFieldValue(report.actionPanel.widgetsByName.get("Update Type").input, "Selected");
		server.answers.put("Update Interface Status", "Update Command was executed.");
		assertEquals("Update Command was executed.", shown(() -> button(gui, "Update Interface Status")));
		String[] update = server.last("Update Interface Status");
		assertEquals(MP, update[0]);
		assertTrue(update[2], update[2].replaceAll("\\s", "").contains("<Key>UpdateType</Key><Value>Selected</Value></Parameter><Parameter>"
				+ "<Key>NewStatus</Key><Value>Down</Value></Parameter><Parameter><Key>SelectedList</Key><Value>12,15</Value>"));
	}

	@Test
	public void specificCycleCountInformation() throws Exception {
		Thread form = new Thread(() -> menu(gui, "Specific Cycle count Information"));
		form.start();
		for (int i = 0; i < 50 && (gui.dialog == null || !gui.dialog.isShowing()); i++)
			Thread.sleep(100);
		FormFieldUtils.writeFieldValue(gui.panelManager.getPanel("SpecificCycleInformationData").queryPanel.fieldsByName.get("strElementId"), "12");
		server.answers.put("Request Specific Cycle count Information", "Request to 'Send Specific Cycle Information' was sent for processing.");
		assertEquals("Request to 'Send Specific Cycle Information' was sent for processing.",
				shown(() -> button(gui, "Request Specific Cycle count Information")));
		assertArrayEquals(new String[] {MP, "Request Specific Cycle count Information", "12"},
				Arrays.copyOf(server.last("Request Specific Cycle count Information"), 3));
		form.join(5000);
		assertEquals(null, gui.dialog);
	}
}
