package com.rj.networkdiscoverygui;

import static org.junit.Assert.assertNotNull;

import com.app.common.swing.AppFrame;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stands in for the servlets on 127.0.0.1 for the GUI tests (they need a display: Xvfb under .ci/run).
 * Every request is recorded as path, strCommand, strData (read as AbstractServerSideUtilities.doPost
 * reads them). Login is answered as the servlet does for the shipped user admin/admin; every other
 * command gets the licence refusal the servlets give here, unless a test hands in the answer the
 * servlet computes behind the check (answers, by "command|data" or by command), written as doPost writes it.
 */
public class GuiStandIn {
	public static final String ADMIN = "ISMvKXpXpadDiUoOSoAfww==";
	public HttpServer server;
	public List<String[]> requests = new ArrayList<String[]>();
	public HashMap<String, String> answers = new HashMap<String, String>();
	public Path dir;

	public GuiStandIn() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			String xml = URLDecoder.decode(body.substring(body.indexOf("RequestXML=") + "RequestXML=".length()), "ISO-8859-1");
			Document request = new Document(xml);
			String command = request.getValue("strCommand", "");
			String data = request.getValue("strData", "");
			synchronized (requests) {
				requests.add(new String[] {exchange.getRequestURI().getPath(), command, data, xml});
			}
			String code = "0";
			String result;
			if (command.equals("Login")) {
				result = xml.contains("<Password>" + ADMIN + "</Password>") ? "Role=admin" : "Invalid credentials supplied.";
				code = result.startsWith("Role=") ? "0" : "-1";
			} else if (answers.containsKey(command + "|" + data)) {
				result = answers.get(command + "|" + data);
			} else if (answers.containsKey(command)) {
				result = answers.get(command);
			} else {
				code = "-1";
				result = "Invalid License file";
			}
			byte[] answer = ("<root><ReturnCode>" + code + "</ReturnCode><Result>" + result + "</Result></root>").getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	/** A copy of the shipped conf/gui whose paths and server URL point at the copy and this stand-in. */
	public Path copyConf() throws Exception {
		dir = Files.createTempDirectory("gui");
		Path shipped = Path.of("conf/gui");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else if (p.toString().matches(".*\\.(xml|ini|menu)"))
					Files.writeString(target, Files.readString(p).replace("conf/gui", dir.toString())
							.replace("http://127.0.0.1:8080", "http://127.0.0.1:" + server.getAddress().getPort()));
				else
					Files.copy(p, target);
			}
		}
		return dir;
	}

	/** The last request of that command: path, command, data, the whole request. */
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
					if ((Boolean.TRUE.equals(gui.loggedIn) && gui.isShowing() && gui.currentPage != null) || (gui.dialog != null && gui.dialog.isShowing()))
						return type.cast(f);
				}
		}
		throw new AssertionError("the GUI did not open");
	}

	/** A menu or toolbar command, as the menu handler gets it. */
	public static void menu(AppFrame gui, String command) {
		gui.menuActionHandler.actionPerformed(new ActionEvent(gui, 0, command));
	}

	/** A form button, as the form listener gets it. */
	public static void button(AppFrame gui, String command) {
		gui.inputFormListener.actionPerformed(new ActionEvent(gui, 0, command));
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
		t.join(10000);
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
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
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
