package com.rj.loggingdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.rj.common.io.FileTools;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingDaemonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesUdpLinesAsRecordsThatReadersTailAcrossRollOver() throws Exception {
		File dir = tmp.getRoot();
		String config = logLines("<MaxLoggerFileSize>5</MaxLoggerFileSize>", "first line", "second");

		// the first record passes the 5-byte limit, so the second one starts the next version
		assertEquals("10\nfirst line", FileTools.readString(dir + "/events.log.0"));
		assertEquals("6\nsecond", FileTools.readString(dir + "/events.log.1"));

		// a restart keeps the complete records of the current file and cuts off a partial one
		FileTools.appendString(dir + "/events.log.1", "7\npart");
		LoggingDaemon restarted = new LoggingDaemon();
		restarted.initialize(config);
		restarted.shutdown();
		assertEquals("6\nsecond", FileTools.readString(dir + "/events.log.1"));

		String position = dir + "/reader.position";
		LoggingDaemon.saveOffset(position, dir + "/events.log.0", 0);
		assertEquals("first line", LoggingDaemon.readChunk(position, true));
		assertEquals("second", LoggingDaemon.readChunk(position, true));
		assertNull(LoggingDaemon.readChunk(position, true));
		assertFalse(new File(dir + "/events.log.0").exists());
	}

	@Test
	public void aRecordWithNonAsciiTextKeepsTheReaderInStep() throws Exception {
		File dir = tmp.getRoot();
		logLines("", "caf\u00e9 down", "second");

		// the length line counts the bytes written, so the record after it is read whole
		String position = dir + "/reader.position";
		LoggingDaemon.saveOffset(position, dir + "/events.log.0", 0);
		assertEquals("caf\u00e9 down", LoggingDaemon.readChunk(position, false));
		assertEquals("second", LoggingDaemon.readChunk(position, false));
	}

	/** A daemon logging to events.log in the temporary folder (with the settings given) is sent each line as a UTF-8 datagram and writes them; returns its config. */
	private String logLines(String settings, String... lines) throws Exception {
		int port = DaemonTestSupport.freeUdpPort();
		String config = DaemonTestSupport.writeConfig(tmp.getRoot(), "LoggingDaemon", "<LoggerBindPort>" + port + "</LoggerBindPort>"
				+ "<LoggerFileName>" + tmp.getRoot() + "/events.log</LoggerFileName>" + settings);
		LoggingDaemon daemon = new LoggingDaemon();
		daemon.initialize(config);

		DatagramSocket sender = new DatagramSocket();
		for (String line : lines) {
			byte[] bytes = line.getBytes("UTF-8");
			sender.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
		}
		sender.close();
		Thread.sleep(300);
		daemon.processPending();
		daemon.shutdown();
		return config;
	}
}
