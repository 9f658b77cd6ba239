package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisator.Base64Codec;
import com.rj.common.rrd.RrdDefinition;
import com.rj.common.rrd.RrdDefinitionRegistry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** RRD graphs and data (RRDDaemon's definitions) behind the licence check. */
public class CommonRrdCommandsTest {

	@Test
	public void graphsAndDataOfAnRrdDatabase() throws Exception {
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = connect(servlet);
		String directory = new File(root, "temp/rrd").getPath();
		new File(directory).mkdirs();
		RrdDefinition definition = new RrdDefinitionRegistry(servlet.config, servlet.logger).definitions.get("ResponseTime");
		String db = directory + "/ResponseTime/127.0.0.1.rrd";
		definition.create(directory, db);
		long now = System.currentTimeMillis() / 1000;
		HashMap<String, String> record = new HashMap<String, String>();
		record.put("lResponseTimeMs", "5");
		record.put("SampleTime", Long.toString(now - 60));
		definition.update(db, record);
		record.put("SampleTime", Long.toString(now));
		definition.update(db, record);

		assertTrue(Base64Codec.decodeToString(servlet.handleCommand(con, "GetRRDDbTypes", "")).contains("ResponseTime"));
		String fields = "<Data><Field><Name>GraphType</Name><Value>" + base64("ResponseTime") + "</Value></Field></Data>";
		assertEquals("<Array><Entry>127.0.0.1.rrd</Entry></Array>", Base64Codec.decodeToString(servlet.handleCommand(con, "GetRRDDbList", fields)));
		// Without GraphType and DbName the defaults of the config are drawn
		String times = "<Field><Name>StartTime</Name><Value>" + base64(Long.toString(now - 3600)) + "</Value></Field>"
				+ "<Field><Name>StopTime</Name><Value>" + base64(Long.toString(now)) + "</Value></Field>";
		String data = servlet.handleCommand(con, "RRDGraphData", "<Data>" + times + "</Data>");
		assertTrue(data, data.contains("<Name>lResponseTimeMs</Name>") && data.contains("<GraphColor>255,0,0</GraphColor>"));
		// The RRD Graph panel's fields with their defaults (Height 300, unit base 1000): a wide graph without "No Data Found" (black) amid it
		Matcher field = Pattern.compile("<Name>(\\w+)</Name>.*<DefaultValue>(.*)</DefaultValue>").matcher(read("conf/gui/panels/RRDGraph.xml"));
		String panel = "";
		while (field.find())
			panel += "<Field><Name>" + field.group(1) + "</Name><Value>" + base64(field.group(2)) + "</Value></Field>";
		byte[] gif = Base64Codec.decode(servlet.handleCommand(con, "RRDGraph", "<Data>" + times + panel + "</Data>"));
		assertEquals("GIF", new String(gif, 0, 3));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
		assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() > image.getHeight());
		for (int x = image.getWidth() / 3; x < 2 * image.getWidth() / 3; x++)
			for (int y = image.getHeight() / 3; y < 2 * image.getHeight() / 3; y++)
				assertTrue((image.getRGB(x, y) & 0xffffff) != 0);
		String missing = "<Field><Name>GraphType</Name><Value>" + base64("ResponseTime") + "</Value></Field><Field><Name>DbName</Name><Value>" + base64("none.rrd") + "</Value></Field>";
		assertTrue(servlet.handleCommand(con, "RRDGraph", "<Data>" + missing + times + "</Data>").endsWith("none.rrd Does not exist."));
		con.close();
	}
}
