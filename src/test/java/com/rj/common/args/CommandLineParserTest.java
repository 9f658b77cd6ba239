package com.rj.common.args;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CommandLineParserTest {

	@Test
	public void splitsCommandAndQuotedParameters() {
		CommandLine line = new CommandLine("copy -v 'My Documents/a b.txt' \"C:\\\"q\\\" dir\"\n last 'open");
		new CommandLineParser().parse(line);
		assertEquals("copy", line.command);
		assertEquals(Arrays.asList("-v", "My Documents/a b.txt", "C:\"q\" dir", "last", "open"), line.parameters);
	}
}
