/*
 * Re-sends SNMP traps for devices that have held a given status for longer than a timeout.
 * initialize must be called first: it loads the config, sets up the logger, reads the trap command
 * from an ini file and opens the database connection. resendTraps then selects matching IP
 * addresses from tblMonitoringStatus and sends one trap per address through TrapSender.
 * closeConnection releases the connection afterwards.
 */
package com.rj.monitoringplatform;

import com.prisator.IniDocumentLoader;
import com.prisator.IniFile;
import com.prisator.StringUtils;
import com.rj.common.args.CommandLine;
import com.rj.common.args.CommandLineParser;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.snmp.TrapSender;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

public class ResendTrapAlarms {

	Logger logger = null;
	LogConfigurator logCfg;
	String configFileName = null;
	public Document	config;
	String status = null;
	/**
	 * Names the ini entry that holds the trap command text, in group_name.field_name form.
	 */
	String strStatusTrapCommandTagName = null;
	/**
	 * Seconds a status must have stayed unchanged before its trap is sent again.
	 */
	Integer nTimeout = null;
	String trapCommand = null;
	Connection connection = null;
	
	public ResendTrapAlarms(String configFileName, String status, String strStatusTrapCommandTagName, Integer nTimeout)
	{
		this.configFileName = configFileName;
		this.status = status;
		this.strStatusTrapCommandTagName = strStatusTrapCommandTagName;
		this.nTimeout = nTimeout;
	}
	public void initialize() throws Exception
	{
		//loads config from XML file
		config = IniDocumentLoader.loadIniDocument(configFileName);
		//configures the logger from the XML file
		String loggerName = "loaddb.log";
		Document loggerConfig = config.findElements(loggerName).get(0).toDocument(config);
		String verbose = config.getValue("Verbose", "FINEST");
		logCfg = new LogConfigurator(loggerConfig);
		logger = Logger.getLogger(loggerName);
		LogConfigurator.setLevelRecursive(logger, verbose);
		
		String iniFileName= config.findElements("IniFile").get(0).getText();
		IniFile iniFile = new IniFile(iniFileName);
		if (null != strStatusTrapCommandTagName) {
			// The tag must yield exactly two parts, group and field, or initialization fails; when
			// the tag is null, trapCommand stays unset.
			String tmp[] = StringUtils.split(strStatusTrapCommandTagName, ".", 2);
			if (tmp.length != 2)
				throw new Exception("Invalid value was given for 'straStatusTrapCommandTagName':"+strStatusTrapCommandTagName +"\n format is group_name.field_name");
			trapCommand = iniFile.getValue(tmp[0], tmp[1]);
		}
		
		//doConnect
		connection = SqlHelper.openConnectionFromDocument(config.findElements("DataBase").get(0).toDocument(config));
		logger.info("ResendTrapAlamrms:Initialization completed.");
	}
	public void closeConnection() throws SQLException
	{
		if (connection != null)
			connection.close();
	}

	public void resendTraps()
	{
		// Cutoff example: at 5000 seconds with nTimeout 3600, goodTo is 1400, so only rows whose
		// nLastStatusChangeTime is below 1400 are selected.
		Integer nowSeconds = (int)(System.currentTimeMillis()/1000);
		Integer goodTo = nowSeconds - nTimeout;
		
		// Single quotes in status are doubled so the value stays inside the SQL string literal;
		// the time comparison uses seconds, matching goodTo.
		String selectSql = 
				"SELECT strIpAddr FROM\ttblMonitoringStatus WHERE strStatus = '"+(status == null ? null : status.replace("'", "''"))+"' AND "+
				" nLastStatusChangeTime < "+goodTo;
		QueryResult results = SqlHelper.executeQuery(connection, selectSql, SqlHelper.QueryKind.Query);
		while (results.next())
		{
			String strIpAddr = results.getStringAt(1); 
			// The IP address is appended as the last argument of the configured command, and the
			// parsed parameters become TrapSender's argument array.
			String command = trapCommand + " " + strIpAddr;
			CommandLineParser parser = new CommandLineParser();
			CommandLine cmd = new CommandLine(command);
			parser.parse(cmd);
			try {
				logger.finest("ResendTrapAlamrms:send command:"+command);
				TrapSender s = new TrapSender(cmd.parameters.toArray(new String[0]));
				s.send();
			} catch (Exception e) {
				logger.severe("ResendTrapAlarms::snmptrap::send trap failed. Reason:"+e.toString());
			}
		}
	}
	
	/**
	 * Requires exactly four arguments; a non-numeric timeout throws NumberFormatException, which
	 * is caught and printed with the other failures.
	 */
	public static void main(String[] args) {

		if (args.length != 4) {
			System.out.println("Format:ResendTrapAlarms Config.xml strStatus strStatusTrapCommandTagName nTimeout_in_sec ");
			System.out.println("\texample ResendTrapAlarms config.xml DOWN ICMP.trap_down_job 3600 ");
			return;
		}

		try {
			String configFileName = args[0];

			String status = args[1];
			String straStatusTrapCommandTagName = args[2];
			Integer nTimeout = Integer.parseInt(args[3]);
							
			ResendTrapAlarms alarms = new ResendTrapAlarms(configFileName, status, straStatusTrapCommandTagName, nTimeout);
			alarms.initialize();
			alarms.resendTraps();
			alarms.closeConnection();
			System.out.println("ServerRequest completed.");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

}
