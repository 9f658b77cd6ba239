package com.prisator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void propertiesSplitOnFirstEqualsAndSkipEmptyLines() {
		HashMap<String, String> props = MapUtils.parseProperties("url=jdbc:x?a=b\n\n# comment\nflag\n");
		assertEquals("jdbc:x?a=b", props.get("url"));
		assertEquals("", props.get("flag"));
		assertEquals(2, props.size());
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.split("a||||b||", "||"));
		assertArrayEquals(new String[] { "1", "2", "" }, StringUtils.split("1/2/", "/", -1));
	}

	@Test
	public void ipRangeListDropsEmptyEntries() {
		assertEquals(Arrays.asList("10.0.1.7", "10.0.2.7", "10.0.0.9"), NetAddressUtilities.createIpRanges("10.0.1-2.7,,10.0.0.9"));
	}

	@Test
	public void replaceIsLiteral() {
		// SkipTextLocator turns the two characters \n into a newline while keeping \\n
		String text = "a\\nb\\\\nc";
		text = StringUtils.replace(text, "\\\\n", "\\\\@@Marker@@");
		text = StringUtils.replace(text, "\\n", "\n");
		text = StringUtils.replace(text, "\\\\@@Marker@@", "\\\\n");
		assertEquals("a\nb\\\\nc", text);
		assertEquals("$1.*", StringUtils.replace("a.*", "a", "$1"));
	}

	@Test
	public void placeholdersAreFilledFromValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("host", "srv1");
		values.put("IFINDEX", "3");
		assertEquals("srv1_3_@unknown@.rrd", XmlParameters.substitutePlaceholders(values, "@host@_@ifIndex@_@unknown@.rrd"));
	}

	@Test(timeout = 10000)
	public void repeatedUnknownPlaceholderIsKept() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("host", "srv1");
		assertEquals("srv1_@unknown@_@unknown@.rrd", XmlParameters.substitutePlaceholders(values, "@host@_@unknown@_@unknown@.rrd"));
	}

	@Test
	public void timeOfDayIsFormattedAsHoursAndMinutes() {
		assertEquals("01:30", TimeUtils.formatTime(5400));
		assertEquals("23:59", TimeUtils.formatTime(86399));
	}
}
