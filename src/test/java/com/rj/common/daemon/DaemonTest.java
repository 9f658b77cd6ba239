package com.rj.common.daemon;

import static org.junit.Assert.assertTrue;

import com.rj.common.io.FileTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs Daemon in its own JVM over a short-lived child and signals it the way a second instance
 * does (-r, -s). The test touches the watchdog file in the child's place where it must be fresh.
 */
public class DaemonTest {

	static String log(File dir) {
		return new File(dir, "d.log").exists() ? FileTools.readString(dir + "/d.log") : "";
	}

	static void waitFor(File dir, String text, File watchdog) throws InterruptedException {
		for (int i = 0; i < 150 && !log(dir).contains(text); i++) {
			if (watchdog != null) {
				watchdog.setLastModified(System.currentTimeMillis());
			}
			Thread.sleep(100);
		}
		assertTrue("log lacks: " + text + "\n" + log(dir), log(dir).contains(text));
	}

	@Test
	public void restartsOnStaleWatchdogAndOnRequestThenStops() throws Exception {
		File dir = Files.createTempDirectory("daemon").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		String cp = System.getProperty("java.class.path");
		String cfg = dir + "/d.xml";
		FileTools.writeString(cfg, "<Daemon>"
				+ "<Java config=\"" + java + "\"/><Classpath config=\"-cp " + cp + "\"/>"
				+ "<MainClass config=\"com.rj.common.args.CommandLineParser\"/><Params config=\"conf/tools/commandline.txt\"/>"
				+ "<WatchdogFile config=\"" + dir + "/wd.out\"/><ShutdownFile config=\"" + dir + "/d.shutdown\"/>"
				+ "<RestartFile config=\"" + dir + "/d.restart\"/><LogFile config=\"" + dir + "/d.log\"/>"
				+ "<LogLevel config=\"FINER\"/><CriticalTimeout config=\"1000\"/></Daemon>");
		Process daemon = new ProcessBuilder(java, "-cp", cp, "com.rj.common.daemon.Daemon", cfg).redirectErrorStream(true)
				.redirectOutput(new File(dir, "console.txt")).start();
		try {
			// the child's output reaches the log, and nobody touches the watchdog: killed and started again
			waitFor(dir, "Paremeter:My Documents/a b.txt:", null);
			waitFor(dir, "Process unresponsive for:", null);
			assertTrue(log(dir).indexOf("Process started") != log(dir).lastIndexOf("Process started"));

			File watchdog = new File(dir, "wd.out");
			Daemon.main(new String[] { cfg, "-r" });
			waitFor(dir, "Restart request found", watchdog);
			Daemon.main(new String[] { cfg, "--shutdown" });
			waitFor(dir, "Shutdown request found", watchdog);
			for (int i = 0; i < 50 && daemon.isAlive(); i++) {
				Thread.sleep(100);
			}
			assertTrue(!daemon.isAlive());
			assertTrue(log(dir).contains("Daemon ended."));
		} finally {
			daemon.destroy();
		}
	}
}
