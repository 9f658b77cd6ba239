/*
 * Fetches messages from a POP3 mailbox through POP3MailClient and turns them into a field value or
 * into result rows. load reads the connection, search and delete settings from the XML document,
 * applyOverrides replaces them with values computed from the variables, and execute calls
 * fetchMessages with the computed settings. In Line mode a value returned by getKeyValue is kept,
 * and the mailbox is read only when there is none; otherwise each returned message becomes a row
 * of resultRows. toXml, toMap and loadFromMap write and read the same settings, and copyField
 * copies through toMap and loadFromMap.
 */
package com.garvetor.discovery;

import com.prisator.XmlParameters;
import com.prisator.ExceptionFormatter;
import com.prisator.NumberUtils;
import com.prisator.DbLogger;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.mail.POP3MailClient;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches one or more messages from a POP3 mailbox
 *
 */
public class Pop3Discovery extends DiscoveryField {

	// Configuration parameters
	public String hostName;		
	public String portText;
	/**
	 * Parsed from portText and recomputed from it by applyOverrides. toXml and toMap write this
	 * value, not portText.
	 */
	public Integer port;
	public String user;
	public String password;
	public String searchPattern;
	public String searchType;
	/**
	 * searchMessagePart and returnedMessagePart are handed to the client unchanged; both default
	 * to Body in load.
	 */
	public String searchMessagePart;
	public String returnedMessagePart;
	public String deleteMethod;
	public String secureConnectionMode;
		
	// Execution parameters and results
	ArrayList<ArrayList<String>> rows;

	public Pop3Discovery() {
		super();
	}

	public Pop3Discovery(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "POP3";
	}
	
	public Pop3Discovery(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "POP3";
	}

	@Override
	public void load() {		
		super.load();
		hostName = document.getValue("strHostName", (String)null);
		// When nPort is absent, the port text defaults to "110".
		portText = document.getValue("nPort", "110");
		port = NumberUtils.parseIntegerOrNull(portText);
		user = document.getValue("strUser", (String)null);
		password = document.getValue("strPassword", (String)null);
		searchPattern = document.getValue("strSearchPattern", "");
		searchType = document.getValue("strSearchType", "Text");
		searchMessagePart = document.getValue("strSearchMessagePart", "Body");
		returnedMessagePart = document.getValue("strReturnedMessagePart", "Body");
		deleteMethod = document.getValue("strDeleteMethod", "DeleteNone");
		// Without their elements, the search type defaults to Text, deletion to DeleteNone and the
		// secure mode to None.
		secureConnectionMode = document.getValue("strSecureConnectionMode", "None");
	}

	@Override
	public void applyOverrides(Boolean saveOriginal)
	{
		super.applyOverrides(saveOriginal);
		// When saveOriginal is set, each raw value is saved before it is replaced by its computed
		// value, so restoreSaved can put it back. Saved keys must match the ones read in
		// restoreSaved.
		if (saveOriginal) savedFields.put("m_strHostName", hostName);
		hostName = XmlParameters.computeValue(variables, null, hostName);
		if (saveOriginal) savedFields.put("m_strPort", portText);
		// Only port gets the computed value. portText keeps the raw text, so each applyOverrides
		// starts from the template again.
		port = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, portText));
		if (saveOriginal) savedFields.put("m_strUser", user);
		user = XmlParameters.computeValue(variables, null, user);
		if (saveOriginal) savedFields.put("m_strPassword", password);
		password = XmlParameters.computeValue(variables, null, password);
		if (saveOriginal) savedFields.put("m_strSearchPattern", searchPattern);
		searchPattern = XmlParameters.computeValue(variables, null, searchPattern);
		if (saveOriginal) savedFields.put("m_strSearchType", searchType);
		searchType = XmlParameters.computeValue(variables, null, searchType);
		if (saveOriginal) savedFields.put("m_strSearchMessagePart", searchMessagePart);
		searchMessagePart = XmlParameters.computeValue(variables, null, searchMessagePart);
		if (saveOriginal) savedFields.put("m_strReturnedMessagePart", returnedMessagePart);
		returnedMessagePart = XmlParameters.computeValue(variables, null, returnedMessagePart);
		if (saveOriginal) savedFields.put("m_strDeleteMethod", deleteMethod);
		deleteMethod = XmlParameters.computeValue(variables, null, deleteMethod);
		if (saveOriginal) savedFields.put("m_strSecureConnectionMode", secureConnectionMode);
		secureConnectionMode= XmlParameters.computeValue(variables, null, secureConnectionMode);
	}
	
	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
		hostName = savedFields.get("m_strHostName");
		// port is rebuilt by parsing the saved text, since savedFields holds only strings.
		port = NumberUtils.parseIntegerOrNull(savedFields.get("m_strPort"));
		user = savedFields.get("m_strUser");
		password = savedFields.get("m_strPassword"); 
		searchPattern = savedFields.get("m_strSearchPattern");
		searchType = savedFields.get("m_strSearchType");
		searchMessagePart = savedFields.get("m_strSearchMessagePart");
		returnedMessagePart = savedFields.get("m_strReturnedMessagePart");
		deleteMethod = savedFields.get("m_strDeleteMethod");
		secureConnectionMode = savedFields.get("m_strSecureConnectionMode");
	}

	/**
	 * Connects, asks the client for up to count matching messages and returns them. Any exception
	 * is logged to the database under this item and field, and to the logger. The list built so
	 * far is then returned, which is the empty initial list if fetchMatching never returned.
	 */
	public ArrayList<String> fetchMessages(Integer count)
	{
		POP3MailClient client = null;
		String output = "";
		ArrayList<String> outputList = new ArrayList<String>();
		try {
		// The constructor takes the secure mode third, between port and user, which is not the
		// order the fields are declared in.
		client=new POP3MailClient(hostName, port, secureConnectionMode, user, password, searchPattern, searchType, searchMessagePart, returnedMessagePart, deleteMethod);
		client.connect();
		outputList=client.fetchMatching(count);
		String b = "";
		discoveryItem.manager.logger.info("Pop3:Total Output received:");
		for (String entry:outputList)
		{
			// Messages are joined with no separator, only for the log and the dump file.
			b += entry;
		}
			
		output = b;
		discoveryItem.manager.logger.info(output);
		
		} catch (Exception e) {
			DbLogger.insertLog(discoveryItem.manager.connection, "Error", "Inventory", discoveryItem.name, tableField, ExceptionFormatter.formatTrace(e));
			ExceptionFormatter.logTrace(e, discoveryItem.manager.logger);
		}
		try { 
			// Disconnect is tried after success and after failure. Its exceptions are swallowed so
			// the dump file is still written.
			if (client != null) client.disconnect(); 
		} catch (Exception e) {}
		// The joined text overwrites temp/pop3.out under rootDir. After a failure the text is
		// empty.
		FileTools.writeString(PathUtils.normalizePath(discoveryItem.manager.rootDir + "/temp/pop3.out"), output);
		return outputList;
	}
	
	@Override
	public void execute()
	{
		
		// Case is ignored, so any spelling of Line selects single record mode.
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			// Single inventory record run mode
			
			// Use the value returned by the SQL query, if any
			QueryResult resultSet = getKeyValue();
			// A value from the SQL query is kept, and no mailbox connection is made.
			if ( (resultSet != null) && (resultSet.next()) )
			{
				currentValue = resultSet.getStringAt(1);					
			}
			else
			{
				// Asks for one message. If none is returned, currentValue keeps its previous
				// value.
				ArrayList<String> output = fetchMessages(1);
				
				// Use the first message as the value
				if (output.size() > 0)
					currentValue = output.get(0);
								
				// The value function is applied only on this path, not to a value from the SQL
				// query.
				applyValueFunction(variables);
			} 
		}
		else {
			
		// Network wide run mode
			resultRows = new ArrayList<ArrayList<String>>();
			// Network-wide mode passes -1 as the count and builds one row for each message.
			ArrayList<String> output = fetchMessages(-1);
			ArrayList<String> values = null;
			
			for (String msg : output) {
			
			values = new ArrayList<String>();
			
			// The row layout is the column name, then the message text twice, e.g. [Data, hello,
			// hello].
			values.add(tableField);		// column
			values.add(msg);
			values.add(msg);
			
			resultRows.add(values);
			
			}
		}	
		
		// Two-step inventory execution?
		processFinalSQLQuery();
	}
	
	@Override
	public String toXml()
	{
		String xml = super.toXml();

		// Null settings are set to empty strings on the object itself, so toXml changes the fields
		// it reads.
		if (hostName == null) hostName = "";
		if (user == null) user = "";
		if (password == null) password = "";
		if (searchPattern == null) searchPattern = "";
		if (searchType == null) searchType = "";
		if (searchMessagePart == null) searchMessagePart = "";
		if (returnedMessagePart == null) returnedMessagePart = "";
		if (deleteMethod == null) deleteMethod = "";
		if (secureConnectionMode == null) secureConnectionMode = "";
		
		String portStr = "";
		// A null port produces an empty nPort element.
		if (port != null) portStr = port.toString();
		
		// Element names match the keys load reads, so this output can be loaded again.
		xml += "\t\t<strHostName>" + hostName + "</strHostName>\n"
			+ "\t\t<nPort>" + portStr + "</nPort>\n"
			+ "\t\t<strSecureConnectionMode>" + secureConnectionMode + "</strSecureConnectionMode>\n"
			+ "\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n"
			+ "\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n"
			+ "\t\t<strSearchPattern>" + StringUtils.escapeXml(searchPattern) + "</strSearchPattern>\n"
			+ "\t\t<strSearchType>" + searchType + "</strSearchType>\n"
			+ "\t\t<strSearchMessagePart>" + searchMessagePart + "</strSearchMessagePart>\n"
			+ "\t\t<strReturnedMessagePart>" + returnedMessagePart + "</strReturnedMessagePart>\n"
			+ "\t\t<strDeleteMethod>" + deleteMethod + "</strDeleteMethod>\n";
	
		return xml;
	}

	@Override
	public void loadFromMap(HashMap<String, String> map)
	{
		super.loadFromMap(map);
		hostName = map.get("strHostName");
		// nPort is parsed only when it is present and numeric. Otherwise port and portText keep
		// their current values.
		if (map.get("nPort") != null && StringUtils.isNumeric(map.get("nPort"))) { portText = map.get("nPort"); port = Integer.parseInt(portText); }
		user = map.get("strUser");
		password = map.get("strPassword");
		searchPattern = map.get("strSearchPattern");
		searchType = map.get("strSearchType");
		searchMessagePart = map.get("strSearchMessagePart");
		returnedMessagePart = map.get("strReturnedMessagePart");
		deleteMethod = map.get("strDeleteMethod");
		secureConnectionMode = map.get("strSecureConnectionMode");
	}

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> result = null;
		result = super.toMap();
		result.put("strHostName", hostName);
		// With a null port, nPort is omitted, and loadFromMap then keeps the target's current
		// port.
		if (port != null) result.put("nPort", port.toString());
		result.put("strUser", user);
		result.put("strPassword", password);
		result.put("strSearchPattern", searchPattern);
		result.put("strSearchType", searchType);
		result.put("strSearchMessagePart", searchMessagePart);
		result.put("strReturnedMessagePart", returnedMessagePart);
		result.put("strDeleteMethod", deleteMethod);
		result.put("strSecureConnectionMode", secureConnectionMode);
		return result;
	}
	
	@Override
	public DiscoveryField copyField()
	{
		// The copy carries only what toMap emits, so runtime state is not copied.
		Pop3Discovery copy = new Pop3Discovery(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}
}
