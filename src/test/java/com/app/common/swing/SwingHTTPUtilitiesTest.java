package com.app.common.swing;

import static org.junit.Assert.assertEquals;

import com.rj.common.web.LocalServlet;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line ServerRequest: one command with the data file's text, to the servlet path named by
 * its key, the password sent as Base64(MD5).
 */
public class SwingHTTPUtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sendsOneCommandToNamedServlet() throws Exception {
		LocalServlet servlet = new LocalServlet();
		String config = servlet.writeConfig(folder.newFile("config.xml"), "DbSchedulerServletPath", "/jilroy/DbSchedulerServerSideUtilities");
		String data = Files.write(folder.newFile("data.txt").toPath(), "<nJobId>7</nJobId>".getBytes()).toString();
		SwingHTTPUtilities.main(new String[] { config, "admin", "secret", "DbSchedulerServletPath", "GetJobs", data });
		servlet.stop();
		// Base64 of the MD5 digest of "secret"
		assertEquals("[/jilroy/DbSchedulerServerSideUtilities <Credentials><User>admin</User><Password>Xr4ilOzQ4PCOq3aQ0qbuaQ==</Password><Root>\t<strCommand>GetJobs</strCommand>\t<strData><nJobId>7</nJobId></strData></Root></Credentials>]",
				servlet.requests.toString());
	}
}
