package com.rj.sfr.discovery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReformatProvisioningFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void widensFiveColumnRowsAndDropsComments() throws Exception {
		File source = tmp.newFile("old.csv");
		Files.write(source.toPath(), "# ip,discovery,monitoring,force,community\n127.0.0.1,SNMP,ICMP,1,rjlocal\n127.0.0.2,ICMP\n".getBytes());
		File destination = new File(tmp.getRoot(), "new.csv");
		ReformatProvisioningFile.main(new String[] { source.getPath(), destination.getPath() });
		String[] lines = new String(Files.readAllBytes(destination.toPath())).split("\n");
		assertEquals(2, lines.length);
		assertEquals("127.0.0.1,SNMP,ICMP,1,rjlocal,none,1,,,,none,none,none,none,none", lines[1]);
	}
}
