package com.rj.common.telnet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Logs in to the telnetd that .ci/run starts on 127.0.0.1:23 (user rjtelnet, see ci-protocols) and runs a
 * command script the way the discovery TelnetSSH step does: each line waits for its prompt, then is sent.
 */
public class AutomatedTelnetClientTest {

	@Test
	public void logsInAndRunsCommandScript() throws Exception {
		AutomatedTelnetClient client = new AutomatedTelnetClient("127.0.0.1", 23);
		client.processCommand("rjtelnet", "login:", null, 20, true);
		client.processCommand("rjtelnet-pw", "Password:", null, 20, true);
		client.processCommand("echo out-$((6*7))", "$ ", null, 20, true);
		client.processCommand(null, "$ ", null, 20, true);
		client.disconnect();
		String output = client.getReceivedText();
		assertTrue(output, output.contains("out-42"));
	}
}
