package com.rj.networkdiscoverygui;

import static org.junit.Assert.assertNotNull;

import com.app.common.swing.AppFrame;
import com.prisator.TreeFormPanel;
import com.rj.checkit.CheckITServerSideUtilities;
import com.rj.common.tomcat.AbstractServerSideUtilities;
import com.rj.common.tomcat.ServerTestSupport;
import com.rj.monitoringplatform.MonitoringPlatformServerSideUtilities;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Stands in for the servlet container on 127.0.0.1 for the GUI tests (they need a display: Xvfb under
 * .ci/run). Each request goes to the doPost of the servlet web.xml maps to its path (ServerTestSupport:
 * the test database, credentials checked), so Login and the licence refusal are the servlets' own.
 * Behind the check, a test hands in the answer the servlet's handleCommand computes (answers, by
 * "command|data" or by command), written as doPost writes it. Every request is recorded as path,
 * strCommand, strData (read as doPost reads them), the whole request and the Result answered.
 */
public class GuiStandIn {
	public static final String ADMIN = "ISMvKXpXpadDiUoOSoAfww==";
	public HttpServer server;
	public List<String[]> requests = new ArrayList<String[]>();
	public HashMap<String, String> answers = new HashMap<String, String>();
	/** Commands answered behind the licence check: the servlet's handleCommand computes the answer on the test database. */
	public java.util.HashSet<String> behind = new java.util.HashSet<String>();
	public Path dir;
	static final HashMap<String, Class<? extends AbstractServerSideUtilities>> SERVLETS = new HashMap<String, Class<? extends AbstractServerSideUtilities>>();
	static {
		SERVLETS.put("NetworkDiscoveryServerSideUtilities", NetworkDiscoveryServerSideUtilities.class);
		SERVLETS.put("MonitoringPlatformServerSideUtilities", MonitoringPlatformServerSideUtilities.class);
		SERVLETS.put("CheckITServerSideUtilities", CheckITServerSideUtilities.class);
		SERVLETS.put("DbSchedulerServerSideUtilities", com.rj.dbscheduler.DbSchedulerServerSideUtilities.class);
	}

	public GuiStandIn() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			String xml = URLDecoder.decode(body.substring(body.indexOf("RequestXML=") + "RequestXML=".length()), "ISO-8859-1");
			Document request = new Document(xml);
			String command = request.getValue("strCommand", "");
			String data = request.getValue("strData", "");
			byte[] answer;
			AbstractServerSideUtilities servlet;
			String code = "0";
			String result = answers.containsKey(command + "|" + data) ? answers.get(command + "|" + data) : answers.get(command);
			String name = exchange.getRequestURI().getPath().substring("/jilroy/".length());
			if (result == null && behind.contains(command)) {
				// what doPost writes once the licence check is passed
				try (Connection con = ServerTestSupport.connect(servlet = SERVLETS.get(name).getDeclaredConstructor().newInstance())) {
					result = servlet.handleCommand(con, command, data);
				} catch (Throwable e) {
					result = "<![CDATA[" + e + "]]>";
					code = "-1";
				}
			}
			if (result != null) {
				answer = ("<root><ReturnCode>" + code + "</ReturnCode><Result>" + result + "</Result></root>").getBytes("ISO-8859-1");
			} else {
				try {
					// the servlet of that path, as web.xml maps it: its doPost, with its licence and credential checks
					answer = ServerTestSupport.post(SERVLETS.get(name).getDeclaredConstructor().newInstance(),
							ServerTestSupport.config(true), xml).getBytes("ISO-8859-1");
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			synchronized (requests) {
				requests.add(new String[] {exchange.getRequestURI().getPath(), command, data, xml,
						new Document(new String(answer, "ISO-8859-1")).getValue("Result", "")});
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	/** A copy of the shipped conf/gui whose paths and server URL point at the copy and this stand-in. */
	public Path copyConf() throws Exception {
		dir = copyConf("conf/gui", server.getAddress().getPort());
		return dir;
	}

	/** A copy of a shipped conf folder whose paths and server URL point at the copy and a servlet stand-in on the port. */
	public static Path copyConf(String folder, int port) throws Exception {
		Path dir = Files.createTempDirectory("gui");
		Path shipped = Path.of(folder);
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else if (p.toString().matches(".*\\.(xml|ini|menu)"))
					Files.writeString(target, Files.readString(p).replace(folder, dir.toString())
							.replace("http://127.0.0.1:8080", "http://127.0.0.1:" + port));
				else
					Files.copy(p, target);
			}
		}
		return dir;
	}

	/** The last request of that command: path, command, data, the whole request, the Result answered. */
	public String[] last(String command) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i)[1].equals(command))
					return requests.get(i);
		}
		return null;
	}

	/**
	 * Starts a GUI as its main does, on the config of copyConf; returns the frame once it is logged
	 * in and showing, or shows the Login form.
	 */
	public <T extends AppFrame> T start(Consumer<String[]> main, Class<T> type, String configFile) throws Exception {
		String[] args = {dir.resolve(configFile).toString()};
		List<Frame> earlier = Arrays.asList(Frame.getFrames());
		new Thread(() -> main.accept(args)).start();
		for (int i = 0; i < 200; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (type.isInstance(f) && !earlier.contains(f)) {
					AppFrame gui = (AppFrame) f;
					if ((Boolean.TRUE.equals(gui.initialized) && gui.isShowing()) || (gui.dialog != null && gui.dialog.isShowing()))
						return type.cast(f);
				}
		}
		throw new AssertionError("the GUI did not open");
	}

	/** A menu or toolbar command, as the menu handler gets it from a click: on the event thread. */
	public static void menu(AppFrame gui, String command) {
		onEventThread(() -> gui.menuActionHandler.actionPerformed(new ActionEvent(gui, 0, command)));
	}

	/** Selects a tree node on the event thread, as a click does: the form of the node is laid out. */
	public static void select(AppFrame gui, TreeFormPanel tree, DefaultMutableTreeNode node) {
		onEventThread(() -> {
			TreePath path = new TreePath(node.getPath());
			tree.tree.setSelectionPath(path);
			tree.selectedPath = path;
			tree.layoutForm(gui);
		});
	}

	/** Runs a user's step on the event thread, as a click runs it (not beside the frame's own handlers), and waits for it. */
	public static void onEventThread(Runnable step) {
		try {
			SwingUtilities.invokeAndWait(step);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the showing form button of that name (the key of its Enter binding), on the event thread as a mouse click. */
	public static void button(AppFrame gui, String command) {
		List<Container> places = new ArrayList<Container>(Arrays.asList(gui.getOwnedWindows()));
		places.add(0, gui);
		for (Container place : places) {
			JButton button = find(place, JButton.class, b -> b.isShowing() && b.getActionMap().get(command) != null);
			if (button != null) {
				onEventThread(button::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + command + " shown");
	}

	/** Runs an action that ends with a message box; returns the message shown, closing the box as the user would. */
	public static String shown(Runnable action) throws Exception {
		return answered(action, null);
	}

	/**
	 * Runs an action; when value is given, types it into the first box (an input box). Returns the
	 * message of the box that follows (null when the action ends without one).
	 */
	public static String answered(Runnable action, String value) throws Exception {
		Thread t = new Thread(action);
		t.start();
		if (value != null) {
			JOptionPane pane = waitForPane(null);
			SwingUtilities.invokeAndWait(() -> {
				pane.setInputValue(value);
				pane.setValue(JOptionPane.OK_OPTION);
			});
		}
		JOptionPane result = waitForPane(value == null ? null : t);
		String message = result == null ? null : String.valueOf(result.getMessage());
		if (result != null)
			SwingUtilities.invokeAndWait(() -> result.setValue(JOptionPane.OK_OPTION));
		t.join(2000);
		return message;
	}

	/** Runs an action that asks for a file: picks it, then returns the message box that follows. */
	public static String chosen(Runnable action, File file) throws Exception {
		Thread t = new Thread(action);
		t.start();
		JFileChooser chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && chooser == null)
					chooser = find((Container) w, JFileChooser.class);
		}
		assertNotNull("no file chooser shown", chooser);
		JFileChooser picked = chooser;
		SwingUtilities.invokeAndWait(() -> {
			picked.setSelectedFile(file);
			picked.approveSelection();
		});
		return answered(() -> {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}, null);
	}

	/** The box shown next; null if the thread given ends first. */
	static JOptionPane waitForPane(Thread t) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find((Container) w, JOptionPane.class);
					if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
						return pane;
				}
			if (t != null && !t.isAlive())
				return null;
		}
		throw new AssertionError("no message box shown");
	}

	public static <T> T find(Container c, Class<T> type) {
		return find(c, type, t -> true);
	}

	static <T> T find(Container c, Class<T> type, Predicate<T> wanted) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && wanted.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, wanted);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}
}
