package com.rj.layer2monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.monitoringplatform.XmlEvent;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Layer2MonitorDaemonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File log;

	/** An SNMP table event as the agent reports it: old value in field 4, new value in field 5, key in field 9. */
	private void event(String type, String key, String oldValue, String newValue) throws Exception {
		String data = "SNMP,500,127.0.0.1/161,Switch1," + oldValue + "," + newValue + ",0,1,0," + key + ",Layer2";
		DaemonTestSupport.appendLogRecord(log, new XmlEvent(type, data).toXml());
	}

	@Test
	public void recordsAndRemovesTheDeviceLocationBehindASwitchPort() throws Exception {
		File dir = tmp.getRoot();
		log = new File(dir, "events.log.0");
		Connection db = DaemonTestSupport.database();
		for (String table : new String[] { "tblLayer2Switches", "tblLayer2SwitchInterfaces", "tblLayer2DeviceLocation", "tblObject" }) {
			SqlHelper.executeQuery(db, "DELETE FROM " + table, SqlHelper.QueryKind.NonQuery);
		}
		SqlHelper.executeQuery(db, "INSERT INTO tblLayer2Switches (nId, nObjectId, strNickName) VALUES (5, 500, 'Switch1')", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, "INSERT INTO tblLayer2SwitchInterfaces (nId, nSwitchId, nObjectId, strIfIndex, strNickName) VALUES (6, 5, 600, '3', 'Port3')",
				SqlHelper.QueryKind.NonQuery);

		event("JILROY_Layer2_bridge_index", "17", "", "2");
		event("JILROY_Layer2_bridge_index_ifindex", "2", "", "3");
		event("JILROY_Layer2_bridge_mac_address", "17", "", "00:11:22:33:44:55");
		String config = DaemonTestSupport.writeConfig(dir, "Layer2MonitorDaemon", "<LoggerFileName>" + dir + "/events.log</LoggerFileName>"
				+ "<LoggerLastPositionFileName>" + dir + "/layer2.position</LoggerLastPositionFileName>");
		Layer2MonitorDaemon daemon = new Layer2MonitorDaemon();
		daemon.initialize(config);
		daemon.processPending();

		QueryResult location = SqlHelper.executeQuery(db, "SELECT NSWITCHID, NINTERFACEOBJECTID, NDEVICEINTERFACEOBJECTID FROM tblLayer2DeviceLocation",
				SqlHelper.QueryKind.Query);
		assertTrue(location.next());
		assertEquals(Integer.valueOf(5), location.getInt("NSWITCHID"));
		assertEquals(Integer.valueOf(600), location.getInt("NINTERFACEOBJECTID"));
		QueryResult device = SqlHelper.executeQuery(db, "SELECT NOBJECTID FROM tblObject WHERE STRTYPE = 'Interface' AND STRMACADDR = '00:11:22:33:44:55'",
				SqlHelper.QueryKind.Query);
		assertTrue(device.next());
		assertEquals(location.getInt("NDEVICEINTERFACEOBJECTID"), device.getInt("NOBJECTID"));

		// the agent reports a vanished entry with the removal marker as the new value
		event("JILROY_Layer2_bridge_mac_address", "17", "00:11:22:33:44:55", "@JILROY_INTERNAL_REMOVE_ENTRY@");
		daemon.processPending();
		assertFalse(SqlHelper.executeQuery(db, "SELECT * FROM tblLayer2DeviceLocation", SqlHelper.QueryKind.Query).next());
		daemon.shutdown();
	}
}
