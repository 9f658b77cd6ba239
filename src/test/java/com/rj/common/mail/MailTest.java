package com.rj.common.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.prisator.ApplicationException;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MailSender sends through an SMTP server on 127.0.0.1 and POP3MailClient reads the mail back from the
 * same mailbox over POP3 (GreenMail serves both).
 */
public class MailTest {
	GreenMail mail;

	@Before
	public void startServer() {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(), new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort() });
		mail.start();
		mail.setUser("ops@localhost", "rjmail", "rjmail-pw");
	}

	@After
	public void stopServer() {
		mail.stop();
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.smtp.host");
	}

	@Test
	public void sentMailIsReadBackAndDeleted() throws Exception {
		// MailSender names only the host; the port comes from the system properties it uses
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		MailSender.sendMail("127.0.0.1", "monitor@localhost", "ops@localhost", "Disk C: 95%", "Server alpha is low on disk space.");
		try {
			MailSender.sendMail("127.0.0.1", "monitor@localhost", "ops@localhost", "No body", "");
			fail("mail without body sent");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No Body supplied."));
		}

		POP3MailClient client = new POP3MailClient("127.0.0.1", mail.getPop3().getPort(), "None", "rjmail", "rjmail-pw", "Disk C:", "Text", "Subject", "All", "DeleteMatched");
		client.connect();
		ArrayList<String> found = client.fetchMatching(-1);
		client.disconnect();
		assertEquals(1, found.size());
		assertTrue(found.get(0), found.get(0).startsWith("Disk C: 95% monitor@localhost ops@localhost Server alpha is low on disk space."));

		client.connect();
		assertEquals(Integer.valueOf(0), client.getMessageCount());
		client.disconnect();
	}

	@Test
	public void matchesBeyondTheLimitAreNotDeleted() throws Exception {
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		MailSender.sendMail("127.0.0.1", "monitor@localhost", "ops@localhost", "Disk C: 95%", "Server alpha is low on disk space.");
		MailSender.sendMail("127.0.0.1", "monitor@localhost", "ops@localhost", "Disk D: 97%", "Server beta is low on disk space.");
		assertTrue(mail.waitForIncomingEmail(5000, 2));

		// Both mails match but at most one is fetched; only the fetched one is deleted
		POP3MailClient client = new POP3MailClient("127.0.0.1", mail.getPop3().getPort(), "None", "rjmail", "rjmail-pw", "Disk", "Text", "Subject", "Subject", "DeleteMatched");
		client.connect();
		assertEquals(1, client.fetchMatching(1).size());
		client.disconnect();

		client.connect();
		assertEquals(Integer.valueOf(1), client.getMessageCount());
		client.disconnect();
	}
}
