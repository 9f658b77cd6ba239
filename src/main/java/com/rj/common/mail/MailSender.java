/*
 * Sends one plain-text mail through an SMTP host after checking that all five arguments are
 * non-blank. A failed check raises ApplicationException naming the missing value.
 */
package com.rj.common.mail;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/*
 * Helper Methods to send Email.
 */


public class MailSender {
	public static void sendMail(String mailServer,String from,String to,String subject,String message) throws MessagingException {
		Boolean ok=true;
		String missing="";
		
		// Each failing check overwrites missing, so only the last one is reported: a blank From
		// together with a blank Body gives "No Body supplied."
		if (mailServer == null || StringUtils.isBlank(mailServer))
		{
			ok=false;
			missing="MailServer";
		}
		if (from == null || StringUtils.isBlank(from))
		{
			ok=false;
			missing="From MailAddress";
		}
		if (to == null || StringUtils.isBlank(to))
		{
			ok=false;
			missing="To MailAddress";
		}
		if (subject == null || StringUtils.isBlank(subject))
		{
			ok=false;
			missing="Subject";
		}
		if (message == null || StringUtils.isBlank(message))
		{
			ok=false;
			missing="Body";
		}
		if (!ok)
		{
			throw new ApplicationException("sendMail",1,"No "+missing+" supplied.");
		}
		
		// Get a Properties object
		Properties props = System.getProperties();
		// System.getProperties returns the JVM's own properties, so this host setting stays in
		// effect for the whole process after the call.
		props.put("mail.smtp.host", mailServer);	
		
		Session session = Session.getInstance(props,null);

		// Define a new mail message
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));

		// Insert the recipient into the message's "To" field
		InternetAddress[] address;

		address = new InternetAddress[1];
		// The whole to string is parsed as one address, giving exactly one TO recipient.
		address[0] = new InternetAddress(to);
		msg.setRecipients(Message.RecipientType.TO, address);

		msg.setSubject(subject);
		msg.setContent(message, "text/plain");
		Transport.send(msg);		
	}
	
}
