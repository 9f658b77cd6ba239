/*
 * Wraps a JavaMail Message and turns its headers and content into plain strings. getSummary builds
 * a multi-line report, getFields joins the chosen fields into one space-separated string, and
 * matches searches that string by plain text or by regular expression. Body text comes from
 * getBodyText for String or stream content, and from getMultipartText for multipart content, which
 * recurses into nested parts. delete only sets the DELETED flag.
 */
package com.rj.common.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/*
 * Helper Class that wraps a mail Message.
 */


public class MailMessage {
	Message message = null;

	public MailMessage(Message message) {
		this.message = message;
	}

	/**
	 * Recipients are listed one per line with a leading tab. getAllRecipients returns null when
	 * there are none, and the recipient block is then left empty.
	 */
	public String getSummary() throws MessagingException {
		message.getSentDate();
		Address[] from = message.getFrom();
		Address[] to = message.getAllRecipients();
		String subject = message.getSubject();
		String ctype = message.getContentType();

		StringBuffer result = new StringBuffer();
		result.append("Message:" + "Subject:" + subject + "\n");
		// This expects at least one From address.
		result.append("From:" + from[0].toString() + "\n");
		result.append("Recipients:" + "\n");
		if (to != null) for (Address s : to) {
			result.append("\t"+s.toString() + "\n");
		}
		result.append("ContentType:" + ctype + "\n");
		return result.toString();
	}
	/**
	 * fields names one field, compared case-insensitively: Subject, Sender, Recipients, Body,
	 * TextMultiParts, or All for every one of them. Each value is followed by a space, so Sender
	 * gives the first From address plus a space; an unknown name gives an empty string.
	 */
	public String getFields(String fields) throws MessagingException, IOException {
		String result="";
		if (fields.compareToIgnoreCase("Subject")==0 || fields.compareToIgnoreCase("All")==0) {
			String subject = message.getSubject();
			result+=subject+" ";
		}
		if (fields.compareToIgnoreCase("Sender")==0 || fields.compareToIgnoreCase("All")==0) {
			Address[] from = message.getFrom();			
			result+=from[0].toString()+" ";
		}
		if (fields.compareToIgnoreCase("Recipients")==0 || fields.compareToIgnoreCase("All")==0) {
			Address[] to = message.getAllRecipients();
			if (to != null) for (Address s : to) {
				result+=s.toString()+" ";
			}
		}	
		if (fields.compareToIgnoreCase("Body")==0 || fields.compareToIgnoreCase("All")==0) {
			result+=getBodyText(message)+" ";
		}
		
		if (fields.compareToIgnoreCase("TextMultiParts")==0 || fields.compareToIgnoreCase("All")==0) {
			result+=getFullText(message)+" ";
		}
		return result;
	}
	/**
	 * Text does a case-sensitive substring test and Regex does a find anywhere in the joined
	 * fields; any other matchType returns false. Under Text an empty pattern matches every
	 * message, since indexOf of an empty string is 0.
	 */
	public Boolean matches(String pattern,String matchType,String searchIn) throws MessagingException, IOException	{
		Boolean result=false;
		String textToSearch=getFields(searchIn);

		if (matchType.compareToIgnoreCase("Text")==0)
		{
			if (textToSearch.indexOf(pattern)>-1) result=true;
		}
		if (matchType.compareToIgnoreCase("Regex")==0)
		{
			  Matcher m= Pattern.compile(pattern).matcher(textToSearch);
			  result=m.find();
		}
		return result;
	}
	public String getBodyText(Message msg)
	{
		try {
		String result="";
		//for text content
		Object o=msg.getContent();

	    if (o instanceof String) {
	        result=(String)o;
	    }			  

	    //stream content
	    if (o instanceof InputStream)
	    {
	    	InputStream is = (InputStream)o;
	    	// Assumes character content (not binary images)
	    	if (is.available() > 0) {
	    		// Takes as many bytes as available() reports at this moment in one read, and
	    		// decodes them with the platform default charset.
	    		byte[] c = new byte[is.available()];
	    		is.read(c);
	    		result=new String(c);		    		
	    	}
	    }
		return result; 
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public String getFullText(Message msg) throws MessagingException, IOException
	{
		StringBuffer result = new StringBuffer();
		result.append(getBodyText(msg));
		
		Object o=msg.getContent();
		//multipart content
		if (o instanceof Multipart) {
			result.append(getMultipartText((Multipart)o));
		}
		return result.toString();
	}
	public void delete() throws MessagingException {
		message.setFlag(Flags.Flag.DELETED, true);
	}
	public String getMultipartText(Multipart mp)
	{
		try {
		StringBuffer result = new StringBuffer();
		int count = mp.getCount();
		for (Integer i = 0; i < count; i++) {
			Object o = mp.getBodyPart(i).getContent();
			if (o instanceof String) {
				result.append((String)o);
		    }
		    if (o instanceof Multipart) {
		    	result.append(getMultipartText((Multipart)o));
		    }
		    // A binary content
		    if (o instanceof InputStream) {
		    	InputStream is = (InputStream)o;
		    	// Assumes character content (not binary images)
		    	if (is.available() > 0) {
		    		byte[] c = new byte[is.available()];
		    		is.read(c);
		    		result.append(new String(c));		    		
		    		}
		     }
		 }
		return result.toString();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Lets the body readers rethrow checked exceptions unchecked: the cast to T is erased, so the
	 * original exception is thrown unchanged and the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
