package com.garvetor.discovery;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.IniFile;
import com.prisator.ListUtils;
import com.rj.common.CommonApiJni;
import com.rj.common.compression.CompressionUilities;
import com.repository.common.database.CreateTables;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.common.io.FileUtils;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.app.common.swing.DbConnectionConfig;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class RemoteInventory
{
	String configPath;
	String siteId;
	String ruleDirectory;
	String rootDir;
    String productName;
    IniFile connectionInfo;
    DbConnectionConfig httpClient;
    String encryptionKey;
    Logger logger;
    String servletPath;
    String servletPathConfig;
    String rootRuleName;
    /**
     * INI file whose unnamed section becomes the discovery parameters in runDiscovery; may be
     * null.
     */
    String connectionInfoPath = null;
    
    String internalDbPath = null;
    Connection connection;
    
    /**
     * Set from the center's reply in loadRemoteRules; a value of 1 makes initialize empty the
     * local database directory and recreate its tables. It stays null when no rules reply arrived.
     */
    Integer deleteCurrentDatabase = null;
   
	
	public RemoteInventory(String configPath, String siteId, String connectionInfoPath)
	{
		this.configPath = configPath;
		this.siteId = siteId;
		this.connectionInfoPath = connectionInfoPath;
	}
	
	public void initialize() throws IOException
	{
        Document xmlConfig = IniDocumentLoader.loadIniDocument(configPath);
        
        // configure logger
        String loggerName = "inventory.log";
        Document configLogger = xmlConfig.findElements(loggerName).get(0).toDocument(xmlConfig);
        String logLevel = configLogger.getValue("Verbose", "FINEST");
        LogConfigurator logConfig = new LogConfigurator(configLogger);
        logger = Logger.getLogger(loggerName);
        LogConfigurator.setLevelRecursive(logger, logLevel);
        
        // Set some folders
        rootDir = xmlConfig.getValue("RootDir", (String)null);
        productName = xmlConfig.getValue("strMainProductName", (String)null);
        encryptionKey = xmlConfig.getValue("EncryptionKey","0123456789abcdef");

        
        String connecitonInfoFile = xmlConfig.getValue("ConnectionInfoPath",(String)null);
        // httpClient is built only when the config names a ConnectionInfoPath, yet loadRemoteRules
        // below reads url, user and password from it, so that setting is needed for initialize to
        // get past the download.
        if (connecitonInfoFile != null)
        {
        	connectionInfo = new IniFile(connecitonInfoFile);
        	httpClient = new DbConnectionConfig(connectionInfo);
        }
        servletPathConfig = xmlConfig.getValue("NetworkDiscoveryServletPath",(String)null);
        // The servlet path is appended to the client url by both loadRemoteRules and
        // uploadResults.
        servletPath = this.servletPathConfig;
        
        ruleDirectory = PathUtils.normalizePath(rootDir + "/doc/remotediscoveryrules");
        new File(ruleDirectory).mkdirs();
        
        // Must run before the database check below, because the reply it reads sets
        // deleteCurrentDatabase.
        loadRemoteRules();
        
        // Load the internal database
        internalDbPath = xmlConfig.getValue("strInternalDbPath", (String)null);
        if (internalDbPath == null)
        {
        	internalDbPath = PathUtils.normalizePath(rootDir + "/RemoteDiscovery");
        }
        new File(internalDbPath).mkdirs();
        
        Boolean createTables = false;
        // Example: a reply with nIsToDeleteCurrentDatabase 1 empties the directory and creates the
        // tables; with 0 or no value, the tables are created only if the directory holds no files
        // yet.
        if (deleteCurrentDatabase != null && deleteCurrentDatabase.compareTo(Integer.valueOf(1)) == 0)
        {
        	FileUtils.deleteContents(new File(this.internalDbPath));
        	createTables = true;
        }
        else
        {
        	 ArrayList<File> databaseFiles = FileUtils.listFilesRecursive(internalDbPath, false);
             if (databaseFiles.size() == 0)
             {
            	 createTables = true;
             }
        }
        // File-based HSQL database named acmeRemoteDiscovery inside internalDbPath, opened as user
        // sa with an empty password.
        String connectString = PathUtils.normalizePath(internalDbPath + "/acmeRemoteDiscovery");
        connection = SqlHelper.openConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:" + connectString, "sa", "" );
        if (createTables)
        {
            // The same three table names are passed as prefixes to listNewTables in uploadResults.
            CreateTables.createTables(connection, "HSQL", new File(PathUtils.normalizePath(this.rootDir + "/conf/tables/tblUniqueCounter")));
            CreateTables.createTables(connection, "HSQL", new File(PathUtils.normalizePath(this.rootDir + "/conf/tables/tblDiscoveryItems")));
            CreateTables.createTables(connection, "HSQL", new File(PathUtils.normalizePath(this.rootDir + "/conf/tables/tblRepositoryTables")));
        }
        
	}
	
	public void loadRemoteRules() throws IOException
	{
		// Construct the message to send to the center
        String dataXmlMessage = "<Root>";
        // Request body is a Root element with the command name and the site id as strData.
        dataXmlMessage += "\t<strCommand>LoadRemoteDiscoveryRules</strCommand>";
        dataXmlMessage += "\t<strData>" + this.siteId + "</strData>";
        dataXmlMessage += "</Root>";
        
        // Send the data and wait for reply
        Document result = SwingHTTPUtilities.sendRequestToUrl(this.httpClient.url + this.servletPath, this.httpClient.user, this.httpClient.password, dataXmlMessage, logger, false);
        
        // A null reply or an empty Result leaves the rules directory as it was and rootRuleName
        // unchanged, which is still null on the first call.
        if (result != null)
        {
        	String subresultXml = result.getValue("Result", (String)null);
        	if (subresultXml != null && subresultXml.length() > 0)
        	{
        		Document subResultDocument = new Document(subresultXml);
        		String zipData = subResultDocument.getValue("Zip", (String)null);
        		this.rootRuleName = subResultDocument.getValue("RootDiscoveryRuleName");
        		this.deleteCurrentDatabase = subResultDocument.getInt("nIsToDeleteCurrentDatabase");
        		// Double.toString of the millisecond clock gives scientific notation, so the name
        		// looks like discoveryrule_1.7E12.zip rather than a plain integer.
        		Double currentTime = new Double(System.currentTimeMillis());
        		
        		// Create a zip file with the results
                String zipFileName = PathUtils.normalizePath(this.rootDir + "/temp/discoveryrule_" + currentTime.toString() + ".zip");
                FileTools.writeBytes(zipFileName, Base64Codec.decode(zipData));
                
                // Delete the existing directory and the contents
                File rulesDir = new File(this.ruleDirectory);
                // Old rules are removed before extraction so no files from a previous rule set
                // remain next to the new ones.
                FileUtils.deleteContents(rulesDir);
                
                // Extract contents into the rules directory
                CompressionUilities.unzip(zipFileName, rulesDir.getAbsolutePath());
                // The temporary zip is removed once its contents are in the rules directory.
                new File(zipFileName).delete();
        	}
        }
	}
	
	public void runDiscovery()
	{
		// Product is fixed to "HSQL" to match the local database opened in initialize; the root
		// rule name comes from the center's reply.
		DiscoveryRules discoveryRules = new DiscoveryRules(this.rootDir, this.configPath, this.connection, "HSQL", this.ruleDirectory, rootRuleName, logger);
        discoveryRules.initialize();

        // Validate the license, with optional harcoded string
        int iRet = CommonApiJni.CommoncheckLicenseFile(PathUtils.normalizePath(discoveryRules.rootDir + "/conf/" + productName), "NETDISCOVER#OEM#CHECKIT");
        // A zero result from the license check switches the rules off and leads to the exception
        // below.
        if (iRet == 0)
        {
            discoveryRules.active = false;
        }

        
        if (discoveryRules.active == true)
        {
            // With no root rule name from the center, no item runs and no error is raised.
            if (this.rootRuleName != null)
            {
        	    DiscoveryItem curItem = discoveryRules.items.get(this.rootRuleName);
            	HashMap<String, String> parameters = new HashMap<String, String>();
                if (connectionInfoPath != null)
                {
                	 IniFile iniFile = new IniFile(connectionInfoPath);
                	 parameters = iniFile.sections.get("");
                }
                // SiteId is put after the INI section is loaded, so it replaces any SiteId value
                // in that file.
                parameters.put("SiteId", this.siteId);
            	if (curItem != null)
            	{
            		curItem.discover(parameters, null);
            	}
            	else
            	{
            		System.out.println("Error::Discovery Item:" + this.rootRuleName + " not found.");
            	}
            }
        }
        else
        {
        	// Propagates out of runDiscovery; main's finally still closes the connection and the
        	// outer catch logs it.
        	throw new ApplicationException("RemoteInventroy", 1, "Invalid License file" );
        }
	}
	
	public void uploadResults() throws IOException, SQLException
	{
		HashMap<String, Integer> prefixes = new HashMap<String, Integer>();
		
		// Keys are upper-cased before being passed to listNewTables.
		prefixes.put("tblUniqueCounter".toUpperCase(), 1);
		prefixes.put("tblDiscoveryItems".toUpperCase(), 1);
		prefixes.put("tblRepositoryTables".toUpperCase(), 1);
		ArrayList<String> newTables = SqlHelper.listNewTables(this.connection, prefixes);
		String tablesListCommaSeparated = ListUtils.joinWithCommas(newTables);
		/* Zip files, once the database is shut down: all its rows written and its lock file gone, so the center can open it. */
		SqlHelper.executeQuery(this.connection, "SHUTDOWN", SqlHelper.QueryKind.NonQuery);
    	// A null zip name means nothing is sent and the method returns quietly.
    	String zipFileName = CompressionUilities.zipDirectory(this.internalDbPath, PathUtils.normalizePath(this.rootDir + "/temp"));
    	if (zipFileName != null)
    	{
    		
    		/* Construct the message to send to the center. */
    		
	        String dataXmlMessage = "<Data><SiteId>" + this.siteId + "</SiteId>";
	        // The whole zipped database travels Base64-encoded inside the XML message.
	        dataXmlMessage += "<Zip>" + Base64Codec.encode(FileTools.readBytes(zipFileName)) + "</Zip>";
	        dataXmlMessage += "<TablesListCSV>" + tablesListCommaSeparated + "</TablesListCSV>";
	        dataXmlMessage += "</Data>";
	        
	        // The zip is deleted once its bytes are in the message, before the request is sent.
	        new File(zipFileName).delete();
	        
	        String message = "<Root>";
	        message += "\t<strCommand>UploadRemoteDiscoveryResults</strCommand>";
	        // CDATA keeps the inner Data element as text of strData instead of nested XML.
	        message += "\t<strData><![CDATA[" + dataXmlMessage + "]]></strData>";
	        message += "</Root>";
	        
	        /* Send the data and wait for reply. */
	        Document result = SwingHTTPUtilities.sendRequestToUrl(this.httpClient.url + this.servletPath, this.httpClient.user, this.httpClient.password, message, logger, false);
	        
	        // Only success is reported; a null or empty reply prints nothing and raises no error.
	        if (result != null)
	        {
	        	String subresultXml = result.getValue("Result", (String)null);
	        	if (subresultXml != null && subresultXml.length() > 0)
	        	{
	        		System.out.println("Remote Discovery Results were sent to the center.");
	        	}
	        }
    	}	
	}
	
	public void closeConnection() throws SQLException
	{
		 // close the local connection to the database
        if (this.connection != null)
        {
            // Connection is null when initialize failed before opening the database.
            this.connection.close();
        }
	}
	
    /**
     * Entry points
     * @param args arguments, see the help message for more info
     */
    public static void main(String[] args)
    {
        // Fallback logger used until initialize has configured the real one.
        Logger logger = Logger.getLogger("inventory.log");
        
        if (args.length < 2)
        {
            System.out.println("Format:RemoteInventory ConfigRemoteInventory.xml SiteID [Parameters_ini_file]");
            return;
        }

        String configPath = args[0];
        String siteId = args[1];
        String connectionInfoPath = null;
        if (args.length > 2)
        {
        	connectionInfoPath = args[2];
        }
       
        try
        {
            RemoteInventory remoteInventory = new RemoteInventory(configPath, siteId, connectionInfoPath);
            // initialize sits outside the inner try, so if it throws, neither discovery nor
            // closeConnection runs; the outer catch only logs.
            remoteInventory.initialize();
            logger = remoteInventory.logger;
            // Steps run in order; an exception skips the rest, but the connection is still closed.
            try
            {
                remoteInventory.runDiscovery();
                remoteInventory.uploadResults();
            }
            finally
            {
                remoteInventory.closeConnection();
            }
            // Printed only when every step finished without an exception.
            System.out.println("Remote Inventory process completed");
        }
        catch (Throwable e)
        {
            // Catches Throwable, so errors are logged too and main returns normally.
            ExceptionFormatter.logTrace(e, logger);
        }
    }
}
