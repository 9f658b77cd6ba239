/*
 * Posts XML requests as a RequestXML form field over HTTP and parses the reply into a Document.
 * The frame-bound sendRequest wraps the body in the frame's stored credentials and reports
 * failures through the logger and optional dialogs. sendRequestToUrl takes explicit credentials
 * and prints to standard output, which lets the command-line main use it. Both return null when
 * the post throws or no text comes back; only sendRequest also discards replies whose ReturnCode
 * is not 0.
 */
package com.app.common.swing;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.Md5Hasher;
import com.prisator.StringUtils;
import com.rj.common.apache.abstraction.SimpleHTTPClient;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SwingHTTPUtilities
{
    /**
     * Shows error dialogs by default.
     */
    public static Document sendRequest(AppFrame owner, String url, String xml, Logger logger)
    {
    	return sendRequest(owner, url, xml, logger, true);
    }
    
    /**
     * Returns the parsed reply only when ReturnCode is exactly 0. A thrown post, a null reply or
     * any other code yields null, with a dialog each time if postException is set.
     */
    public static Document sendRequest(AppFrame owner, String url, String xml, Logger logger, Boolean postException)
    {
        Boolean success = true;
        String returnValue;
        Document returnDocument = null;
        String postResponseUrl = url;
        
        // Whenever the frame has connection settings, the credentials go ahead of the body inside
        // one root, e.g.
        // <Credentials><User>u</User><Password>p</Password><Root>...</Root></Credentials>.
        if (owner.connectionConfig != null)
        	xml = "<Credentials><User>" + StringUtils.escapeXml(owner.connectionConfig.user) + "</User>"
        	   + "<Password>" + StringUtils.escapeXml(owner.connectionConfig.password) + "</Password>"
        	   + xml
        	   + "</Credentials>";

        SimpleHTTPClient httpClient = new SimpleHTTPClient();
	    
	    try
	    {
	    	returnValue = httpClient.postForm(postResponseUrl, "RequestXML", xml);
	    }
	    catch (Exception e)
	    {
	    	returnValue = null;
	    	success = false;
    	    ExceptionFormatter.logTrace(e, logger);
    	    if (postException)
    	    	JOptionPane.showMessageDialog(owner, "Error occured when accessing the Application Server:" + e.getCause(),
    	    		"Error", JOptionPane.INFORMATION_MESSAGE);
	    }
	    
	    if (success)
	    {
		    if (returnValue != null)
		    {
		    	returnDocument = new Document(returnValue);
		    	// Comparing from the constant side means that a missing ReturnCode, read as null,
		    	// also counts as an error.
		    	if (!"0".equals(returnDocument.getValue("ReturnCode", null)))
		    	{
		    		//get message from result node in the xml returned
		    		String message = returnDocument.getValue("Result", null);
		    	    logger.info("HTTP Server Error:" + message);
		    	    if (postException == true)
		    	    	JOptionPane.showMessageDialog(owner.getContentPane(), message, "Error", JOptionPane.INFORMATION_MESSAGE);
		    		returnDocument = null;
		    	}
		    }
		    else
		    {
		    	if (postException)
		    		JOptionPane.showMessageDialog(owner.getContentPane(), "No Message was recieved from Application server",
		    				"Error", JOptionPane.INFORMATION_MESSAGE);
		    }
	    }
	    
	    return returnDocument;
    }
    
    /**
     * Adds credentials only when both user and password are non-empty, and only prints outcomes.
     * Unlike sendRequest, it returns the parsed document even when ReturnCode is nonzero.
     */
    public static Document sendRequestToUrl(String url, String user, String password, String xml, Logger logger, Boolean postException)
    {
        Boolean success = true;
        String returnValue;
        Document returnDocument = null;
        String postResponseUrl = url;
        
	    if ((user != null) && (user.compareTo("") != 0) && (password != null) && (password.compareTo("") != 0))
	    	xml = "<Credentials><User>" + StringUtils.escapeXml(user) + "</User>"
	    	   + "<Password>" + StringUtils.escapeXml(password) + "</Password>"
	    	   + xml
	    	   + "</Credentials>";

        SimpleHTTPClient httpClient = new SimpleHTTPClient();
	    
	    try
	    {
	    	returnValue = httpClient.postForm(postResponseUrl, "RequestXML", xml);
	    }
	    catch (Exception e)
	    {
	    	returnValue = null;
	    	success = false;
    	    System.out.println("Requested URL:" + url + "\n" + ExceptionFormatter.formatTrace(e));
	    }
	    
	    if (success)
	    {
		    if (returnValue != null)
		    {
		    	returnDocument = new Document(returnValue);
		    	if (!"0".equals(returnDocument.getValue("ReturnCode", null)))
		    	{
		    		//get message from result node in the xml returned
		    		String message = returnDocument.getValue("Result", null);
		    	    System.out.println("HTTP Server Error:" + message);
		    	}
		    	else
		    	{
		    		String message = returnDocument.getValue("Result", null);
		    		// A result whose text is literally null is not printed.
		    		if ((message != null) && (message.compareToIgnoreCase("null") != 0))
		    			System.out.println("Return Value:" + message);
		    	}
		    }
		    else
		    {
		    	System.out.println("No Message was recieved from Application server");
		    }
	    }
	    
	    return returnDocument;
    }

	/**
	 * Expects a config file, a user, a password, the config key that holds the servlet path, a
	 * command, and an optional data file whose text goes into strData.
	 */
	public static void main(String args[])
	{
		if (args.length < 5)
			System.out.println("Format:ServerRequest Config.xml strUser strPassword strServletPathParameterName strCommandName [strDataFile] ");
		else
		{
			String configFile = null;
			
			try
			{
				configFile = args[0];
				String strUser = args[1];
				String strPassword = args[2];
				String strServletPathParameterName = args[3];
				String strCommandName = args[4];
				String strDataFile = null;
				if (args.length > 5)
					strDataFile = args[5];
				
				//initialize
			    Document config = IniDocumentLoader.loadIniDocument(configFile);
		        String serverUrl = config.getValue("ServerURL", null);
		        String servletPath = config.getValue(strServletPathParameterName, null);
			    // The request URL is ServerURL from the config followed by the path stored under
			    // the given key.
			    String postResponseUrl = serverUrl + servletPath;
			    String data = "";
			    if (strDataFile != null)
			    {
			    	data = FileTools.readString(strDataFile);
			    }
			    
			    //create xml from the input passed, and send request.
			    
			    String xml =
			        "<Root>"
			      + "\t<strCommand>" + strCommandName + "</strCommand>"
			      + "\t<strData>" + data + "</strData>"
			      + "</Root>";
			    
			    // The password is sent as the Base64 form of its MD5 digest, not as typed.
			    String encodedPassword=  Base64Codec.encode(Md5Hasher.digest(strPassword.getBytes()));
			    Logger logger = null;
			    Boolean postException = false;
			    
			    // Passes no logger and suppresses dialogs, so results appear only on standard
			    // output.
			    Document returnXml = sendRequestToUrl(postResponseUrl, strUser, encodedPassword, xml, logger, postException);
			    
			    String strResult = returnXml != null ? returnXml.getValue("Result", null) : null;
			    
			    System.out.println("ServerRequest completed.");
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
