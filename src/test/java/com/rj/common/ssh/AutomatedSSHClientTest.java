package com.rj.common.ssh;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prisator.ApplicationException;

import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs in to an Apache MINA sshd on 127.0.0.1 whose shell is /bin/sh, and runs a command script the
 * way the discovery TelnetSSH step does: wait for the logon prompt, then send each line.
 */
public class AutomatedSSHClientTest {
	SshServer sshd;

	@Before
	public void startServer() throws Exception {
		sshd = startSshd();
	}

	/** An sshd on 127.0.0.1 (free port) speaking the trilead client's algorithms, user rjuser / rjpass, shell /bin/sh. */
	public static SshServer startSshd() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// the algorithms the trilead client speaks
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
		sshd.setCipherFactories(Collections.singletonList(BuiltinCiphers.aes128ctr));
		sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
		sshd.setPasswordAuthenticator((user, password, session) -> "rjuser".equals(user) && "rjpass".equals(password));
		// run by /bin/sh -c: an interactive shell with prompt "rj$ ", its error output merged
		sshd.setShellFactory(new ProcessShellFactory("PS1='rj$ ' exec /bin/sh -i 2>&1", "/bin/sh"));
		sshd.start();
		return sshd;
	}

	@After
	public void stopServer() throws Exception {
		sshd.stop(true);
	}

	@Test
	public void runsCommandScriptAndRefusesWrongPassword() throws Exception {
		AutomatedSSHClient client = new AutomatedSSHClient("127.0.0.1", sshd.getPort());
		client.authenticate("Password", "rjuser", "rjpass", null, null);
		client.sendCommand(null, "rj$ ", null, 10, true);
		client.sendCommand("echo out-$((6*7))", "rj$ ", null, 10, true);
		client.sendCommand("uname -s", "rj$ ", null, 10, true);
		String output = client.getOutput();
		client.disconnect();
		assertTrue(output, output.contains("out-42"));
		assertTrue(output, output.contains("Linux"));

		AutomatedSSHClient refused = new AutomatedSSHClient("127.0.0.1", sshd.getPort());
		try {
			refused.authenticate(null, "rjuser", "wrong", null, null);
			fail("wrong password accepted");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SSH Authentication failed"));
		} finally {
			refused.disconnect();
		}
	}
}
