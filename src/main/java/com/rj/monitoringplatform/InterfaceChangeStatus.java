/*
 * Command-line tool that bulk-updates interface status in the database. It loads the config, opens
 * a connection from the first DataBase element and calls MonitoringElement.updateStatusBulk once
 * per interface id for the Selected type, or once with a null id for any other type. The
 * connection is closed in finally even when an update throws.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class InterfaceChangeStatus {

	public InterfaceChangeStatus() {
	}
	
	public static void main(String[] args) {
		if (args.length < 3) {
			
			System.out.println("Format:InterfaceChangeStatus Config.xml UpdateType NewStatus [InterfaceId [, InterfaceId , ...]");
			System.out.println("Where: UpdateType = All | NotSignaled | Selected ");
			System.out.println("\t\tNewStatus = Up| Down | Admin Down | Oper Down");
			return;
		}
		Logger logger = Logger.getLogger("InterfaceChangeStatus.log");
		try 
		{
			String configPath = args[0];
			String updateType = args[1];
			String newStatus = args[2];
			Document config = IniDocumentLoader.loadIniDocument(configPath);
			Connection connection = SqlHelper.openConnectionFromDocument( config.findElements("DataBase").get(0).toDocument(config) );
			try {
			if (updateType.compareToIgnoreCase("Selected") == 0)
			{
				// Interface ids start at the fourth argument; Selected with no ids updates
				// nothing.
				for(int i=3; i<args.length;i++) {
					MonitoringElement.updateStatusBulk(connection, updateType, newStatus, args[i]);
				}
			}
			else
				MonitoringElement.updateStatusBulk(connection, updateType, newStatus, null);
			} finally {
				connection.close();
			}
			
			logger.info("InterfaceUpdateStatus:: completed successfully");
		} 
		catch (Throwable e) {
			ExceptionFormatter.logTrace(e, logger);
		}
	}

}
