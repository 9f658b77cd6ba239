package com.rj.common.initgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.rj.networkdiscoverygui.GuiStandIn.button;
import static com.rj.networkdiscoverygui.GuiStandIn.find;
import static com.rj.networkdiscoverygui.GuiStandIn.menu;
import static com.rj.networkdiscoverygui.GuiStandIn.shown;

import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.TextEditorPanel;
import com.prisator.BaseForm;
import com.prisator.ConfigAction;
import com.prisator.IniFile;
import com.rj.common.io.FileTools;
import com.rj.networkdiscoverygui.GuiStandIn;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * InitGUI on a copy of the shipped conf/initgui, logged in by a local stand-in of the servlet's
 * Login answer; needs a display (Xvfb under .ci/run).
 */
public class InitGUITest {
	HttpServer server;
	Path dir;
	InitGUI gui;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			String result = request.contains("Login") ? "Role=admin" : "Command not found.";
			byte[] answer = ("<root><ReturnCode>0</ReturnCode><Result>" + result + "</Result></root>").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// the shipped files, with their paths and the server URL pointing at the copy and the stand-in
		dir = GuiStandIn.copyConf("conf/initgui", server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		if (gui != null)
			gui.dispose();
		server.stop(0);
	}

	@Test
	public void editsAndSavesTheIniFilesThroughItsForms() throws Exception {
		gui = new InitGUI(dir.resolve("InitGUI.xml").toString());
		gui.initialize("Edit Configuration Parameters", "InitMenu", new EditConfigAction(gui),
				new InitMenuAction(gui), new ConfigAction(gui));
		assertTrue(gui.loggedIn && gui.isVisible());

		// the on-load properties form shows the GUI's INI file; Save writes what was typed
		assertEquals("ConfigurationParameters", gui.currentPage);
		BaseForm form = gui.panelManager.getPanel(gui.currentPage);
		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("ServerURL"), "http://127.0.0.1:9090");
		shown(() -> button(gui, "Save"));
		assertEquals("http://127.0.0.1:9090", new IniFile(dir.resolve("InitGUI.ini").toString()).getValue("General", "ServerURL"));
		assertEquals("http://127.0.0.1:9090", gui.serverUrl);

		// File menu: the GUI's INI file and the connection file in the text editor
		editAndSave("Edit GUI Config File", "InitGUI.ini", "Verbose=INFO", "Verbose=FINE");
		assertEquals("FINE", new IniFile(dir.resolve("InitGUI.ini").toString()).getValue("General", "Verbose"));
		editAndSave("Edit Connection File", "Connection.ini", "User=admin", "User=operator");
		assertEquals("operator", new IniFile(dir.resolve("Connection.ini").toString()).getValue("General", "User"));
	}

	void editAndSave(String command, String file, String from, String to) throws Exception {
		menu(gui, command);
		TextEditorPanel editor = find(gui.getContentPane(), TextEditorPanel.class);
		assertNotNull(command, editor);
		String text = FileTools.readString(dir.resolve(file).toString());
		assertEquals(text, editor.getText());
		editor.setText(text.replace(from, to));
		AbstractButton save = findSave(editor);
		shown(() -> GuiStandIn.onEventThread(save::doClick));
		assertTrue(FileTools.readString(dir.resolve(file).toString()).contains(to));
	}

	AbstractButton findSave(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && "Save".equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = findSave((Container) child);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
