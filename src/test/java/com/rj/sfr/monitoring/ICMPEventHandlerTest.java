package com.rj.sfr.monitoring;

import static org.junit.Assert.assertEquals;
import static com.repository.common.database.TestDatabase.value;

import com.prisator.DatagramReceiver;
import com.repository.common.database.TestDatabase;
import com.rj.common.snmp.TrapReceiver;
import com.rj.dbscheduler.DbScheduler;
import com.rj.monitoringplatform.DataCollectorServer;
import com.rj.monitoringplatform.MonitoringServerSupport;
import com.rj.monitoringplatform.XmlEvent;
import com.rj.serveragent.DaemonTestSupport;

import java.nio.file.Files;

import org.junit.Test;
import org.snmp4j.smi.OID;

/** ICMPEventHandler's pass (processPending without its pause): status-change jobs (one queued by the server's shipped ICMP agent config, past a pass of the shipped DbScheduler) to pinged events, and after the recheck a trap. */
public class ICMPEventHandlerTest {

	@Test(timeout = 30000)
	public void confirmedStatusJobBecomesATrap() throws Exception {
		int port = DaemonTestSupport.freeUdpPort();
		DatagramReceiver receiver = new DatagramReceiver(port, 100000, true);
		receiver.bind();
		TestDatabase.execute("DELETE FROM tblJobs");
		TestDatabase.execute("DELETE FROM tblIcmpEvents");
		// The status-change jobs: the server on its shipped config queues 127.0.0.1's change to UP (answers),
		// and one as it queues them: 127.0.0.2 DOWN (answers too)
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName, strIpAddr, strMonitoringMethod) VALUES (9006, 'Node', 'loopback', '127.0.0.1', 'ICMP')");
		try {
			DataCollectorServer server = MonitoringServerSupport.server();
			server.getMonitoredList(1, "FULL", "ICMP");
			MonitoringServerSupport.processEvents(server, 1, new XmlEvent("JILROY_ChangeStatus", "ICMP,9006,127.0.0.1,loopback,UNKNOWN,UP,1000,1,30").toXml());
		} finally {
			TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = 9006");
		}
		for (int i = 0; i < 50 && value("SELECT COUNT(*) FROM tblJobs").equals("0"); i++) {
			Thread.sleep(100);
		}
		// DbScheduler, running beside them as the README starts it, takes its due jobs and deletes those of no known category
		Thread.sleep(1100);
		DbScheduler scheduler = new DbScheduler();
		scheduler.initialize(MonitoringServerSupport.copy("conf/daemons/DbScheduler.xml", "target/daemons/", Files.createTempDirectory("daemons") + "/"));
		scheduler.scheduleDueJobs();
		TestDatabase.execute("INSERT INTO tblJobs (nSchedulerId, nJobId, strCommand) VALUES (2, 990002, 'ICMPEvent NoBackBoneFailure,ICMP,9002,127.0.0.2,loopback2,UP,DOWN,1000,1,30')");
		ICMPEventHandler handler = new ICMPEventHandler();
		handler.initialize(MonitoringServerSupport.copy("conf/monitoring/ICMPEventHandler.xml",
				"<nRecheckTimeoutSec>600<", "<nRecheckTimeoutSec>0<",
				"<nManagerPort>9162<", "<nManagerPort>" + port + "<"));
		handler.processNewJobs();
		assertEquals("0", value("SELECT COUNT(*) FROM tblJobs"));
		assertEquals("1", value("SELECT COUNT(*) FROM tblIcmpEvents"));
		assertEquals("UP", value("SELECT strEventStatus FROM tblIcmpEvents WHERE strIpAddr = '127.0.0.1'"));
		Thread.sleep(1100);
		handler.processIcmpEvents();
		TrapReceiver trap = new TrapReceiver();
		trap.parseTrap(receiver.receive(), null);
		receiver.close();
		handler.shutdown();
		assertEquals("127.0.0.1", trap.pdu.getVariable(new OID("1.3.6.1.4.1.8072.2.3.2")).toString());
		assertEquals("0", value("SELECT COUNT(*) FROM tblIcmpEvents"));
	}
}
