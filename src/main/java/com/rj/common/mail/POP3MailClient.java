package com.rj.common.mail;

import com.sun.mail.pop3.POP3SSLStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/*
 * Helper class to manage a POP3 Mailbox.
 */
public class POP3MailClient {
	String host;
	Integer port;
	String protocol;
	String username;
	String password;
	String pattern;
	String matchType;
	String searchIn;
	String outputField;
	String deleteMode;
	
	Store store;
	Session session;	
	Folder folder;
	
	//class constructor
	public POP3MailClient(String host, 
			Integer port,
			String protocol,
			String username,
			String password,
			String pattern,
			String matchType,
			String searchIn,
			String outputField,
			String deleteMode)
	{
		this.host=host;
		this.port=port;
		this.protocol=protocol;
		this.username=username;
		this.password=password;
		this.pattern=pattern;
		this.matchType=matchType;
		this.searchIn=searchIn;
		this.outputField=outputField;
		this.deleteMode=deleteMode;
	}
	//method to connect to Mail Server
	public void connect() throws MessagingException
	{
		// The SSL branch builds its own session with a socket factory and fallback disabled, so
		// the connection never drops to a plain socket. The port is used both as the POP3 port and
		// as the socket factory port.
		if (protocol != null && protocol.compareToIgnoreCase("SSL") == 0) {
			String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
			// Get a Properties object
			Properties props = new Properties();
			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.pop3.socketFactory.fallback", "false");
			props.setProperty("mail.pop3.port", port.toString());
			props.setProperty("mail.pop3.socketFactory.port", port.toString());
			session = Session.getInstance(props, null);
			URLName urlName = new URLName("pop3", host, port, "", username,
					password);
			store = new POP3SSLStore(session, urlName);
			store.connect();
		}
		// Only "SSL", null, empty or "None" assign store, and the INBOX lookup below needs it.
		// "SSL" and "None" are matched ignoring case.
		if (protocol == null || protocol.compareTo("") == 0
				|| protocol.compareToIgnoreCase("None") == 0) {
			Properties props = new Properties();
			session = Session.getInstance(props);
			store = session.getStore("pop3");
			store.connect(host, port, username, password);
		}
		folder = store.getFolder("INBOX");
		// The folder is opened READ_WRITE so that the DELETED flags set in fetchMatching can be
		// applied.
		folder.open(Folder.READ_WRITE); 
	}
	//disconnect from the Mail server
	public void disconnect() throws MessagingException {
		if (folder != null) {
			// Passing true expunges every message flagged as deleted while the folder closes.
			folder.close(true);
			folder = null;
		}
		if (store != null) {
			store.close();
			store = null;
		}
	}
	//get the number of messages in the mailbox
	public Integer getMessageCount() throws MessagingException {
		return folder.getMessageCount();
	}
	//get a message wrapped as MailMessage
	public MailMessage getMessage(Integer msgno) throws MessagingException {
		Message msg;
		msg = folder.getMessage(msgno);
		return new MailMessage(msg);	
	}

	//fetch messages matching some creteria
	public ArrayList<String> fetchMatching(Integer max) throws MessagingException, IOException {
		ArrayList<String> list = new ArrayList<String>(); 
		
		Integer fetched=0;
		Integer count = getMessageCount();
		// POP3 message numbers start at 1, so this runs from 1 to count inclusive.
		for (Integer i = 1; i <= count; i++) {
			MailMessage m = getMessage(i);
			if (m.matches(pattern,matchType,searchIn)) {
				// A max below zero means no limit. Otherwise at most max matches are collected.
				// With max 2, the third match ends the loop before the delete checks below run for
				// that message.
				if (max > -1) {
					if (max > fetched) {
						list.add(m.getFields(outputField));
						fetched++;
					} else {
						// force loop break
						break;
					}
				} else {
					list.add(m.getFields(outputField));
				}
				// deleteMode must not be null. "DeleteALL" flags every visited message whether it
				// matched or not.
				if (deleteMode.compareToIgnoreCase("DeleteMatched") == 0) {
					m.delete();
				}
			} else if (deleteMode.compareToIgnoreCase("DeleteUnmatched") == 0) {
				m.delete();
			}
			if (deleteMode.compareToIgnoreCase("DeleteALL") == 0) {
				m.delete();
			}
		}
		// Flagged messages are removed when disconnect closes the folder (POP3 has no expunge).
		return list;
	}
	public static void main(String args[]) {
		try {
			// just for testing: the arguments name the server, host port protocol(SSL|None) user password

			POP3MailClient mc = new POP3MailClient(args[0], Integer.parseInt(args[1]), args[2],
					args[3], args[4], "", "Text", "Data", "Data",
					"DeleteALL");
			mc.connect();
			int total_msg = mc.folder.getMessageCount();
			System.out.println(total_msg + " total messages");
			for (int i = 1; i <= total_msg; i++) {
				MailMessage m = mc.getMessage(i);
				System.out.println(m.getSummary());
			}
			mc.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
