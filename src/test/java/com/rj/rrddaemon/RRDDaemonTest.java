package com.rj.rrddaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rj.common.rrd.RRDUtilities;
import com.rj.monitoringplatform.XmlEvent;
import com.rj.serveragent.DaemonTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rrd4j.core.RrdDb;

public class RRDDaemonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesLogSamplesIntoTheDefinedRrdFileThatRrdUtilitiesDumps() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "rrd").mkdir();
		long sampleTime = System.currentTimeMillis() / 1000;
		String data = "<root><DefinitionEntryName>ResponseTime</DefinitionEntryName><SampleTime>" + sampleTime + "</SampleTime>"
				+ "<strIpAddr>127.0.0.1</strIpAddr><lResponseTimeMs>42</lResponseTimeMs></root>";
		DaemonTestSupport.appendLogRecord(new File(dir, "events.log.0"), new XmlEvent("SNMP", data).toXml());

		String config = DaemonTestSupport.writeConfig(dir, "RRDDaemon", "<LoggerFileName>" + dir + "/events.log</LoggerFileName>"
				+ "<LoggerLastPositionFileName>" + dir + "/rrd.position</LoggerLastPositionFileName>"
				+ "<RRDDbDirPath>" + dir + "/rrd</RRDDbDirPath><RRDDefinitionEntriesPath>conf/daemons/rrd</RRDDefinitionEntriesPath>");
		RRDDaemon daemon = new RRDDaemon();
		daemon.initialize(config);
		daemon.processPending();
		daemon.shutdown();

		String rrdPath = dir + "/rrd/ResponseTime/127.0.0.1.rrd";
		RrdDb rrd = new RrdDb(rrdPath);
		assertEquals(sampleTime, rrd.getLastUpdateTime());
		assertEquals(42.0, rrd.getDatasource(0).getLastValue(), 0.0);
		rrd.close();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			RRDUtilities.main(new String[] { "rrddump", rrdPath, "AVERAGE", "00:00", "23:59" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("ResponseTime") && printed.toString().contains("Data from time:00:00 to 23:59"));
		assertTrue(new File(rrdPath + ".xml").exists());
	}
}
