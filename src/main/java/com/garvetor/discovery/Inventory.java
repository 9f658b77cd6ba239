/*
 * Command-line inventory run that loads an INI-style config document, configures logging from its
 * "inventory.log" section and opens a repository connection from its "DataBase" section. It then
 * builds DiscoveryRules from the configured rules directory and runs the one discovery item named
 * on the command line. A license check decides whether that item runs or an ApplicationException
 * is raised. Every Throwable ends in the catch at the bottom, where its trace goes to the logger,
 * so main itself always returns normally.
 */
package com.garvetor.discovery;

import com.prisator.ApplicationException;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.IniFile;
import com.rj.common.CommonApiJni;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This is the main process that runs the discovery
 */
public class Inventory
{
    /**
     * Entry points
     * @param args arguments, see the help message for more info
     */
    public static void main(String[] args)
    {
        
        // Only the config path is required; the entry name and parameters file are positional, so
        // a parameters file can only be given together with an entry name.
        if (args.length < 1)
        {
            System.out.println("Format:Inventory Config.xml [DiscoveryRulesEntryName [InitParametersFile]] ");
            return;
        }

        String configPath = args[0];
        String discoverEntry = null;
        if (args.length > 1)
        {
            discoverEntry = args[1];
        }
        String initParametersFile = null;
        if (args.length > 2)
        {
            initParametersFile = args[2];
        }

        
        // Fallback logger so the catch block has something to write to if loading the config fails
        // before the configured logger is fetched below.
        Logger logger = Logger.getLogger("inventory.log");
        try
        {
            String productName = null;
            String discoveryRulesDir = null;
            String rootDir = null;
            Connection connection = null;
            Document xmlConfig = IniDocumentLoader.loadIniDocument(configPath);
            
            // configure logger
            String loggerName = "inventory.log";
            // get(0) takes the first matching section; a config without it fails here and ends in
            // the catch block.
            Document configLogger = xmlConfig.findElements(loggerName).get(0).toDocument(xmlConfig);
            String logLevel = configLogger.getValue("Verbose", "FINEST");
            LogConfigurator logConfig = new LogConfigurator(configLogger);
            // Re-fetched after LogConfigurator has run, so later messages and the catch block use
            // the configured level.
            logger = Logger.getLogger(loggerName);
            LogConfigurator.setLevelRecursive(logger, logLevel);
            

            Document dbConfig = xmlConfig.findElements("DataBase").get(0).toDocument(xmlConfig);
            // open a connection to the data repository
            connection = SqlHelper.openConnectionFromDocument(dbConfig);

            // Set some folders
            rootDir = xmlConfig.getValue("RootDir", (String)null);
            productName = xmlConfig.getValue("strMainProductName", (String)null);
            discoveryRulesDir = xmlConfig.getValue("strDiscoveryRulesDir", (String)null);
            
            // Without a rules directory no discovery runs and "Inventory completed" is not
            // printed.
            if (discoveryRulesDir == null)
            {
                System.out.println("No DiscoveryRules directory was supplied.");
            }
            else
            {
                DiscoveryRules discoveryRules = new DiscoveryRules(rootDir, configPath, connection, SqlHelper.detectProductFromDocument(dbConfig), discoveryRulesDir, discoverEntry, logger);
                discoveryRules.initialize();
                
                // Validate the license, with optional harcoded string
                int iRet = CommonApiJni.CommoncheckLicenseFile(PathUtils.normalizePath(discoveryRules.rootDir + "/conf/" + productName), "NETDISCOVER#OEM#CHECKIT");
                // A zero result from the license check switches the rules off, whatever state
                // initialize left them in.
                if (iRet == 0)
                {
                    discoveryRules.active = false;
                }
                
                if (discoveryRules.active == true)
                {
                    // With valid rules but no entry name, nothing is discovered, yet "Inventory
                    // completed" is still printed.
                    if (discoverEntry != null)
                    {
                	    DiscoveryItem curItem = discoveryRules.items.get(discoverEntry);
	            	HashMap<String, String> parameters = new HashMap<String, String>();
	                // The unnamed section "" of the parameters file becomes the parameter map;
	                // without the file an empty map is passed.
	                if (initParametersFile != null)
	                {
	                	 IniFile iniFile = new IniFile(initParametersFile);
	                	 parameters = iniFile.sections.get("");
	                }
                	if (curItem != null)
                	{
                		curItem.discover(parameters, null);
                	}
                	else
                	{
                		System.out.println("Error::Discovery Item:" + discoverEntry + " not found.");
                	}
                    }
                }
                else
                {
                	// Thrown inside the try, so it is logged by the catch below rather than
                	// leaving main.
                	throw new ApplicationException("Inventroy", 1, "Invalid License file" );
                }
                System.out.println("Inventory completed");
            }
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logTrace(e, logger);
        }
    }
}
