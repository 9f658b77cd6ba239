package com.rj.dbscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.tomcat.ServerTestSupport;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
import com.rj.serveragent.DaemonTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbSchedulerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private QueryResult job(Connection connection, String name) {
		QueryResult row = SqlHelper.executeQuery(connection, "SELECT * FROM TBLJOBS WHERE STRNAME = '" + name + "'", SqlHelper.QueryKind.Query);
		assertTrue("job " + name, row.next());
		return row;
	}

	private DbScheduler startScheduler(int schedulerId) throws Exception {
		Connection db = DaemonTestSupport.database();
		SqlHelper.executeQuery(db, "DELETE FROM TBLJOBS", SqlHelper.QueryKind.NonQuery);
		String config = DaemonTestSupport.writeConfig(tmp.getRoot(), "DbScheduler", "<SchedulerId>" + schedulerId + "</SchedulerId>");
		DbScheduler scheduler = new DbScheduler();
		scheduler.initialize(config);
		return scheduler;
	}

	@Test
	public void runsTheDueJobsLoadedFromXmlAndReportsThem() throws Exception {
		DbScheduler scheduler = startScheduler(7);
		File done = new File(tmp.getRoot(), "done");
		DatagramSocket trapReceiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		trapReceiver.setSoTimeout(5000);
		String jobs = "<Jobs>"
				+ DbProcess.buildJobXml("00:00:00", "touch " + done + "@JobId@", "OsJob", "os command", null, null, "00:00:00", "Default", 7)
				+ DbProcess.buildJobXml("00:00:00", "snmptrap 127.0.0.1 " + trapReceiver.getLocalPort() + " public 1.3.6.1.4.1.8072 6 1 1.3.6.1.4.1.8072.1 hello",
						"TrapJob", "trap", null, null, "00:00:00", "Default", 7)
				+ DbProcess.buildJobXml("00:00:00", "javainternaljob com.rj.dbscheduler.a InLine", "InternalJob", "internal", null, null, "00:00:00", "Default", 7)
				+ DbProcess.buildJobXml("00:00:00", "touch " + done + "-other", "OtherScheduler", "not ours", null, null, "00:00:00", "Default", 8)
				+ "</Jobs>";
		DbProcess.addFromXml(scheduler.connection, scheduler.config, jobs, scheduler.getLogger());
		Thread.sleep(1100);

		scheduler.scheduleDueJobs();
		trapReceiver.receive(new DatagramPacket(new byte[1000], 1000));
		trapReceiver.close();
		Integer osJobId = job(scheduler.connection, "OsJob").getInt("NJOBID");
		File touched = new File(done.getPath() + osJobId);
		for (int i = 0; i < 50 && !touched.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(touched.exists());
		Thread.sleep(200);
		scheduler.removeStoppedProcesses();

		for (String name : new String[] { "OsJob", "TrapJob", "InternalJob" }) {
			QueryResult row = job(scheduler.connection, name);
			assertNotNull(name, row.getInt("NSTARTTIME"));
			assertNotNull(name, row.getInt("NSTOPTIME"));
		}
		assertEquals(null, job(scheduler.connection, "OtherScheduler").getInt("NSTARTTIME"));

		final StringBuilder report = new StringBuilder();
		Handler collector = new Handler() {
			public void publish(LogRecord record) { report.append(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("").addHandler(collector);
		DbSchedulerReport.main(new String[] { scheduler.configFilePath });
		Logger.getLogger("").removeHandler(collector);
		assertTrue(report.toString(), report.indexOf("OtherScheduler") > 0 && report.indexOf("InternalJob") > 0);
		scheduler.shutdown();
	}

	@Test
	public void startsTheLauncherOfAJobTheServletQueues() throws Exception {
		DbScheduler scheduler = startScheduler(1);
		NetworkDiscoveryServerSideUtilities servlet = new NetworkDiscoveryServerSideUtilities();
		ServerTestSupport.connect(servlet).close();
		servlet.handleCommand(scheduler.connection, "Run Discovery", "");
		Thread.sleep(1100);
		scheduler.scheduleDueJobs();
		// RootDir/bin/discovernet runs NetworkDiscoveryMain from RootDir, which stops at its licence check
		DbProcess job = scheduler.categories.get("DEFAULT").processes.values().iterator().next();
		assertTrue(job.process.waitFor(60, TimeUnit.SECONDS));
		String log = ServerTestSupport.read(ServerTestSupport.root + "/temp/networkdiscovery.log");
		assertTrue(log, log.contains("Invalid License file"));
		scheduler.shutdown();
	}

	@Test
	public void killDeleteAndRestartFromTheCommandLine() throws Exception {
		DbScheduler scheduler = startScheduler(9);
		DbProcess.addFromXml(scheduler.connection, scheduler.config,
				DbProcess.buildJobXml("00:00:00", "sleep 5", "LongJob", "long", null, null, "00:00:00", "Default", 9), scheduler.getLogger());
		Thread.sleep(1100);
		scheduler.scheduleDueJobs();
		DbProcess running = scheduler.categories.get("DEFAULT").processes.values().iterator().next();
		assertTrue(running.process.isAlive());
		String id = job(scheduler.connection, "LongJob").getString("NJOBID");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// the report and the tools leave the running job as it is
			DbSchedulerReport.main(new String[] { scheduler.configFilePath });
			DbSchedulerUtilitiesMain.main(new String[] { scheduler.configFilePath, "delete", id });
			assertTrue(printed.toString(), printed.toString().contains("Job:" + id + " is Currently running."));
			DbSchedulerUtilitiesMain.main(new String[] { scheduler.configFilePath, "kill", id });
			Process process = running.process;
			scheduler.removeStoppedProcesses();
			assertTrue("killed", process.waitFor(2, TimeUnit.SECONDS));
			assertEquals("Reset by User Request", job(scheduler.connection, "LongJob").getString("STRSTATUS"));

			DbSchedulerUtilitiesMain.main(new String[] { scheduler.configFilePath, "restart", id });
			assertTrue(printed.toString(), printed.toString().contains("Job:" + id + " has started."));
			DbSchedulerUtilitiesMain.main(new String[] { scheduler.configFilePath, "kill", id });
			DbSchedulerUtilitiesMain.main(new String[] { scheduler.configFilePath, "delete", id });
			assertTrue(printed.toString(), printed.toString().contains("Job:" + id + " was deleted."));
			assertFalse(SqlHelper.executeQuery(scheduler.connection, "SELECT * FROM TBLJOBS WHERE NJOBID = " + id, SqlHelper.QueryKind.Query).next());
		} finally {
			System.setOut(out);
			scheduler.shutdown();
		}
	}
}
