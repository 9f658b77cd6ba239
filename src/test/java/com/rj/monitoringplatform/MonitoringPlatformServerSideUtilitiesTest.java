package com.rj.monitoringplatform;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.repository.common.database.TestDatabase.value;

import com.repository.common.database.TestDatabase;

import java.sql.Connection;

import org.junit.Test;

/** The MonitoringPlatform servlet's commands, behind the licence check. */
public class MonitoringPlatformServerSideUtilitiesTest {

	@Test
	public void monitorControlAndInterfaceStatus() throws Exception {
		MonitoringPlatformServerSideUtilities servlet = new MonitoringPlatformServerSideUtilities();
		Connection con = connect(servlet);
		// Monitor control requests are service messages the monitoring daemons read
		TestDatabase.execute("DELETE FROM tblServiceMessages");
		servlet.handleCommand(con, "Suspend ICMP Monitors", "");
		servlet.handleCommand(con, "Resume SNMP Monitors", "");
		servlet.handleCommand(con, "Request Specific Cycle count Information", "4711");
		assertEquals("SUSPEND", value("SELECT strMessage FROM tblServiceMessages WHERE strType = 'ICMP'"));
		assertEquals("RESUME", value("SELECT strMessage FROM tblServiceMessages WHERE strType = 'SNMP'"));
		assertEquals("4711", value("SELECT strData FROM tblServiceMessages WHERE strMessage = 'SendSpecificCycleCount'"));

		TestDatabase.execute("DELETE FROM tblMonitoringStatus WHERE nObjectId IN (801, 802)");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus) VALUES (801, 'UP')");
		TestDatabase.execute("INSERT INTO tblMonitoringStatus (nObjectId, strStatus) VALUES (802, 'UP')");
		TestDatabase.execute("DELETE FROM tblObjectLastMonitoringTime");
		assertEquals("Update Command was executed.", servlet.handleCommand(con, "Update Interface Status",
				parameters("UpdateType", "Selected", "NewStatus", "down", "SelectedList", "802")));
		assertEquals("UP", value("SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = 801"));
		assertEquals("DOWN", value("SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = 802"));
		assertTrue(Integer.parseInt(value("SELECT nLastDiscoveryTime FROM tblObjectLastMonitoringTime")) > 0);
		// Anything else goes up the chain
		assertEquals("The System is responsive", servlet.handleCommand(con, "isResponsive", ""));
		con.close();
	}
}
