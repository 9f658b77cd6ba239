/*
 * Runs an LDAP subtree search over JNDI and uses the text of the results as the field value. load
 * reads the connection and search settings from the XML document, applyOverrides replaces them
 * with values computed from the variables, and execute calls queryDirectory with the computed
 * settings. queryDirectory authenticates with the user and password, searches source using command
 * as the filter, and writes one line per entry. toMap, addFieldsTo and loadFromMap share the same
 * keys, and copyField builds its copy through them.
 */
package com.garvetor.discovery;

import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Queries LDAP directory
 *
 */
public class LdapDiscovery extends DiscoveryField {

	// Configuration parameters
	public String user;
	public String password;
	public String url;
	public String source;
	public String command;
	
	// Execution parameters and results
	ArrayList<ArrayList<String>> rows;
	ArrayList<String> results = new ArrayList<String>();
	
	public LdapDiscovery() {
		super();
	}

	public LdapDiscovery(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "LDAP";
	}
	
	public LdapDiscovery(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "LDAP";
	}

	@Override
	public void load() {		
		super.load();
		// Each setting defaults to an empty string when its element is absent.
		user = document.getValue("strUser", "");
		password = document.getValue("strPassword", "");
		command = document.getValue("strCommand", "");
		source = document.getValue("strSource", "");
		url = document.getValue("strURL", "");
		
	}

	@Override
	public void applyOverrides(Boolean saveOriginal)
	{
		super.applyOverrides(saveOriginal);
		// With saveOriginal set, each raw value is stored under the key restoreSaved reads before
		// it is replaced by its computed value.
		if (saveOriginal) savedFields.put("m_strUser", user);
		user = XmlParameters.computeValue(variables, null, user);
		if (saveOriginal) savedFields.put("m_strPassword", password);
		password = XmlParameters.computeValue(variables, null, password);
		if (saveOriginal) savedFields.put("m_strCommand", command);
		command = XmlParameters.computeValue(variables, null, command);
		if (saveOriginal) savedFields.put("m_strSource", source);
		source = XmlParameters.computeValue(variables, null, source);
		if (saveOriginal) savedFields.put("m_strURL", url);
		url = XmlParameters.computeValue(variables, null, url);
	}
	
	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
		user = savedFields.get("m_strUser");
		password = savedFields.get("m_strPassword");
		command = savedFields.get("m_strCommand");
		source = savedFields.get("m_strSource");
		url = savedFields.get("m_strURL");
	}
	/**
	 * Builds the environment, opens an InitialLdapContext and returns the concatenated search
	 * output. A NamingException from connecting, searching or reading results goes to the caller.
	 * The context is created before the try, so a failed connection leaves nothing to close.
	 */
	public String queryDirectory() throws NamingException{
		String output = "";
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
			    "com.sun.jndi.ldap.LdapCtxFactory");
		    env.put(Context.PROVIDER_URL,
		    		url);

		    // Ignore referrals
		    env.put(Context.REFERRAL, "ignore");
		    // Security authentication method
		    env.put(Context.SECURITY_PRINCIPAL, user);
		    env.put(Context.SECURITY_CREDENTIALS, password);
		    // Simple authentication sends user and password as the principal and credentials.
		    env.put(Context.SECURITY_AUTHENTICATION,"simple");

		    LdapContext ctx = null;
		    NamingEnumeration<?> results = null;

		    // Create initial context
		    
		    ctx = new InitialLdapContext(env, null);
		    try {

		    // Create the search controls 		  
		    SearchControls searchCtls = new SearchControls();
		    
		    // Search the whole subtree
		    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		    String searchgroup = null;
		    // Search the source using the command as the filter
		    results = ctx.search(source, command,
		                                    searchCtls);
		    
		    // Each entry gives one line: its name, then each attribute in the form its toString
		    // produces, each preceded by a space, then a newline.
		    while (results.hasMore()) 
		    {			        
		        	 SearchResult searchResult = (SearchResult) results.next(); 
		 	        // get entry name
		 	        String returnedAtts = searchResult.getName();
		 	       output += returnedAtts;
		 	       Attributes attributes = searchResult.getAttributes();
		 	      NamingEnumeration anEnum = attributes.getIDs();
		 	     while (anEnum.hasMore()) {
		             String anId = anEnum.next().toString();
		             output += " "+attributes.get(anId).toString();
		         }
		         
		         output +="\n";
		    }
		    
		    } finally {
		    	// The nested finally closes the context even when closing the enumeration throws.
		    	try {
		    		if (results != null) results.close();
		    	} finally {
		    		ctx.close();
		    	}
		    }
		    
	return output;
		
	}
	/**
	 * A NamingException from the directory query is passed on to the caller of execute.
	 */
	@Override
	public void execute() throws NamingException
	{
		QueryResult resultSet = null;
		Boolean matchFound = false;

		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			// Single inventory record run mode
			
			// Use the value returned by the SQL query, if any
			resultSet = getKeyValue();
			// In Line mode, a value from the SQL query is read into currentValue first.
			if ( (resultSet != null) && (resultSet.next()) )
			{
				currentValue = resultSet.getStringAt(1);					
			}
    }
		// matchFound is not changed after it is set, so the directory is queried on each call and
		// its output becomes currentValue before processFinalSQLQuery runs.
		if (!matchFound) {
			String output = queryDirectory();
			
				currentValue=output;
					
			processFinalSQLQuery();
	}
			
		
		// When parsedRows holds any rows they become resultRows; otherwise resultRows is left as
		// it was.
		if (parsedRows != null && parsedRows.size() > 0)
			resultRows = parsedRows;
	
	}

	@Override
	public String toXml()
	{
		// Nulls are replaced by empty strings on the object itself before the XML is built.
		if (user == null) user = "";
		if (password == null) password = "";
		if (command == null) command = "";
		if (source == null) source = "";
		if (url == null) url = "";
		String xml = super.toXml();

		xml += "\t\t<strUser>" + user + "</strUser>\n"
			+ "\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n"
			+ "\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n"
			+ "\t\t<strSource>" + source + "</strSource>\n"
			+ "\t\t<strURL>" + url + "</strURL>\n"; 
			
		return xml;
	}

	@Override
	public void loadFromMap(HashMap<String, String> map)
	{
		super.loadFromMap(map);
		user = map.get("strUser");
		password = map.get("strPassword");
		command = map.get("strCommand");
		url = map.get("strURL");
		source = map.get("strSource");
	}

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> result = null;
		// The superclass map is extended in place by addFieldsTo.
		return addFieldsTo(super.toMap());
	}

	/**
	 * Adds the five settings to the given map under the keys loadFromMap reads, and returns that
	 * same map.
	 */
	public HashMap<String, String> addFieldsTo(HashMap<String, String> map)
	{
		map.put("strUser", user);
		map.put("strPassword", password);
		map.put("strCommand", command);
		map.put("strSource", source);
		map.put("strURL", url);
		return map;
	}
	
	@Override
	public DiscoveryField copyField()
	{
		// The copy is rebuilt from toMap, so only the mapped settings carry over.
		LdapDiscovery copy = new LdapDiscovery(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}

}
