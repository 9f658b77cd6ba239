package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.repository.common.database.TestDatabase.value;

import com.prisator.DatagramReceiver;
import com.repository.common.database.TestDatabase;
import com.rj.common.snmp.TrapReceiver;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.snmp4j.smi.OID;

/**
 * The monitoring command-line tools on the test database, with copies of conf/monitoring/tools.xml, and the
 * coordinator's BackBoneFailureChecker (DataCollectorServer.xml with isBackBoneFailureOn 1).
 */
public class MonitoringToolsTest {

	@Test
	public void interfaceChangeStatusSetsSelectedAndNotSignaledRows() throws Exception {
		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId IN (9901, 9902)");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus, nBackBoneFailureNode) VALUES (9901, 'UP', 0)");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus, nBackBoneFailureNode) VALUES (9902, 'UP', 1)");
		String config = MonitoringServerSupport.copy("conf/monitoring/tools.xml");
		InterfaceChangeStatus.main(new String[] { config, "Selected", "DOWN", "9901" });
		assertEquals("DOWN", value("SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = 9901"));
		assertEquals("UP", value("SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = 9902"));
		InterfaceChangeStatus.main(new String[] { config, "NotSignaled", "DOWN" });
		assertEquals("DOWN", value("SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = 9902"));
		assertEquals("0", value("SELECT nBackBoneFailureNode FROM tblMonitoringStatus WHERE nObjectId = 9902"));
	}

	@Test
	public void updateTblObjectLastUpdateTimeUpdatesTheRow() throws Exception {
		TestDatabase.execute("DELETE FROM tblObjectLastMonitoringTime");
		TestDatabase.execute("INSERT INTO tblObjectLastMonitoringTime (nLastDiscoveryTime) VALUES (1)");
		UpdateTblObjectLastUpdateTime.main(new String[] { MonitoringServerSupport.copy("conf/monitoring/tools.xml") });
		assertEquals("1", value("SELECT COUNT(*) FROM tblObjectLastMonitoringTime"));
		int time = Integer.parseInt(value("SELECT nLastDiscoveryTime FROM tblObjectLastMonitoringTime"));
		assertTrue(Integer.toString(time), time >= System.currentTimeMillis() / 1000 - 60);
	}

	@Test(timeout = 20000)
	public void resendTrapAlarmsTrapsALongDownAddress() throws Exception {
		int port = DaemonTestSupport.freeUdpPort();
		DatagramReceiver receiver = new DatagramReceiver(port, 100000, true);
		receiver.bind();
		String ini = MonitoringServerSupport.copy("conf/monitoring/tools.ini", " 9162 ", " " + port + " ");
		String config = MonitoringServerSupport.copy("conf/monitoring/tools.xml", "conf/monitoring/tools.ini", ini);
		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId = 9903");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strMonitoringMethod, strIpAddr, strStatus, nLastStatusChangeTime) VALUES (9903, 'ICMP', '127.0.0.3', 'DOWN', 1000)");
		ResendTrapAlarms.main(new String[] { config, "DOWN", "ICMP.trap_down_job", "3600" });
		TrapReceiver trap = new TrapReceiver();
		trap.parseTrap(receiver.receive(), null);
		receiver.close();
		assertEquals("public", trap.community);
		assertEquals("127.0.0.3", trap.pdu.getVariable(new OID("1.3.6.1.4.1.8072.2.3.1")).toString());
	}

	@Test
	public void backBoneFailureFlagsTheChangeInsteadOfWritingIt() throws Exception {
		String config = MonitoringServerSupport.config();
		String xml = new String(Files.readAllBytes(new File(config).toPath()))
				.replace("<isBackBoneFailureOn>0<", "<isBackBoneFailureOn>1<")
				.replace("<MinorThreshhold>50</MinorThreshhold><MajorThreshhold>100</MajorThreshhold>",
						"<MinorThreshhold>2</MinorThreshhold><MajorThreshhold>2</MajorThreshhold><Backbone_failure_change_status_command>BackboneAlarm</Backbone_failure_change_status_command>");
		Files.write(new File(config).toPath(), xml.getBytes());
		DataCollectorServer server = MonitoringServerSupport.server(config);
		MonitoringServerSupport.loadRows();
		// Two other ICMP nodes went DOWN just now: at the MajorThreshhold of 2
		long now = System.currentTimeMillis() / 1000;
		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId IN (9904, 9905)");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strMonitoringMethod, strStatus, nLastStatusChangeTime) VALUES (9904, 'ICMP', 'DOWN', " + now + ")");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strMonitoringMethod, strStatus, nLastStatusChangeTime) VALUES (9905, 'ICMP', 'DOWN', " + now + ")");
		server.getMonitoredList(1, "FULL", "ICMP");
		// The ICMP agent's event: 9001 (127.0.0.1) went DOWN
		MonitoringServerSupport.processEvents(server, 1, new XmlEvent("JILROY_ChangeStatus", "ICMP,9001,127.0.0.1,localhost,UP,DOWN," + now + ",1," + now).toXml());
		assertEquals("1", MonitoringServerSupport.waitFor("SELECT nBackBoneFailureNode FROM tblMonitoringStatus WHERE strHashKey = '9001'", "1"));
		assertNotEquals("DOWN", value("SELECT strStatus FROM tblMonitoringStatus WHERE strHashKey = '9001'"));
		assertEquals("1", value("SELECT COUNT(*) FROM tblJobs WHERE strCommand = 'BackboneAlarm start'"));
		TestDatabase.execute("UPDATE tblMonitoringStatus SET nBackBoneFailureNode = 0 WHERE strHashKey = '9001'");
		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId IN (9904, 9905)");
		TestDatabase.execute("DELETE FROM tblJobs WHERE strCommand LIKE 'BackboneAlarm %'");
	}
}
