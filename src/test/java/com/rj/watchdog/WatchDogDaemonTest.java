package com.rj.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.loggingdaemon.LoggingDaemon;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatchDogDaemonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String status(Connection db) {
		QueryResult row = SqlHelper.executeQuery(db, "SELECT STRSTATUS FROM tblServiceStatus WHERE STRSERVICENAME = 'LoggingDaemon'", SqlHelper.QueryKind.Query);
		return row.next() ? row.getString("STRSTATUS") : null;
	}

	@Test
	public void pingsTheServiceRecordsItsStatusAndReportsTheChange() throws Exception {
		File dir = tmp.getRoot();
		Connection db = DaemonTestSupport.database();
		SqlHelper.executeQuery(db, "DELETE FROM tblServiceStatus", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, "DELETE FROM tblJobs", SqlHelper.QueryKind.NonQuery);
		int tcpPort = DaemonTestSupport.freeBindPort();
		int udpPort = DaemonTestSupport.freeUdpPort();
		File key = new File(dir, "agent.key");
		FileTools.writeString(key.getPath(), "0123456789abcdef-test");

		// the watched service: a LoggingDaemon that accepts the watchdog as a Connector
		FileTools.writeString(dir + "/service-peers.csv", "127.0.0.1,-1,Connector,WatchDogDaemon," + key + "\n");
		LoggingDaemon service = new LoggingDaemon();
		service.initialize(DaemonTestSupport.writeConfig(dir, "LoggingDaemon", "<CommType>Listener</CommType><BindPort>" + tcpPort + "</BindPort>"
				+ "<PeerListFile>" + dir + "/service-peers.csv</PeerListFile><LoggerBindPort>" + udpPort + "</LoggerBindPort>"
				+ "<LoggerFileName>" + dir + "/events.log</LoggerFileName>"));

		FileTools.writeString(dir + "/targets.csv", "127.0.0.1," + tcpPort + ",Listener,LoggingDaemon," + key + "\n");
		FileTools.writeString(dir + "/services.csv", "#service,seconds\nLoggingDaemon,30\n");
		WatchDogDaemon watchDog = new WatchDogDaemon();
		watchDog.initialize(DaemonTestSupport.writeConfig(dir, "WatchDogDaemon", "<CommType>Connector</CommType>"
				+ "<WatchDogTargets>" + dir + "/targets.csv</WatchDogTargets><WatchDogServicesList>" + dir + "/services.csv</WatchDogServicesList>"
				+ "<ServiceChangeStatusCommand>echo</ServiceChangeStatusCommand>"
				+ "<LoggerEventlogIpAddress>127.0.0.1</LoggerEventlogIpAddress><LoggerEventlogPort>" + udpPort + "</LoggerEventlogPort>"));
		assertEquals("UnKnown", status(db));

		Thread serviceLoop = new Thread(service::runLoop);
		Thread watchDogLoop = new Thread(watchDog::runLoop);
		serviceLoop.setDaemon(true);
		watchDogLoop.setDaemon(true);
		serviceLoop.start();
		watchDogLoop.start();
		try {
			for (int i = 0; i < 100 && !"Running".equals(status(db)); i++) {
				Thread.sleep(100);
			}
			assertEquals("Running", status(db));
			QueryResult job = SqlHelper.executeQuery(db, "SELECT STRCOMMAND FROM tblJobs WHERE STRJOBCATEGORY = 'WatchDog'", SqlHelper.QueryKind.Query);
			assertTrue(job.next());
			assertEquals("echo LoggingDaemon Running", job.getString("STRCOMMAND"));
			File log = new File(dir, "events.log.0");
			for (int i = 0; i < 50 && FileTools.readString(log.getPath()).indexOf("StatusChange,Running,WatchDog") < 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(FileTools.readString(log.getPath()).indexOf("StatusChange,Running,WatchDog,,Service,LoggingDaemon") > 0);
		} finally {
			// both loops end after three failed passes
			watchDog.services = null;
			service.shutdown();
			serviceLoop.join(5000);
			watchDogLoop.join(5000);
		}
	}
}
