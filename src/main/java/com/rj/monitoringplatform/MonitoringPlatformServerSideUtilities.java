/*
 * Extends the network-discovery server utilities with monitoring commands. handleCommand matches
 * the command text case-insensitively and either updates interface status directly or records a
 * service message (suspend, resume, cycle-count requests) for the agents to pick up. Any command
 * it does not match is passed to the parent's handleCommand. afterConnect reads SchedulerId after
 * the parent's own setup.
 */
package com.rj.monitoringplatform;

import com.prisator.XmlParameters;
import com.rj.common.xmlparser.Document;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;

import java.sql.Connection;
import java.util.HashMap;

public class MonitoringPlatformServerSideUtilities  extends NetworkDiscoveryServerSideUtilities 
{
	
	public MonitoringPlatformServerSideUtilities() {
	}

	@Override
	public void afterConnect(Connection connection)
	{
		super.afterConnect(connection);
		// Defaults to 1 when SchedulerId is absent from the config.
		schedulerId = config.getInt("SchedulerId", 1);
	}

	@Override
	public String handleCommand(Connection connection, String command,
			String targetId) {
		// Each command is tested by its own if, and handled records whether any of them matched,
		// so an unmatched command falls through to the parent and the parent's reply replaces the
		// default text.
		boolean handled = false;
		
		String retVal = "Command not found.";

		if (command.compareToIgnoreCase("Update Interface Status") == 0) {
			handled = true;
			retVal = updateInterfaceStatus(connection, targetId);
		}
		if (command.compareToIgnoreCase("Suspend ICMP Monitors") ==0) {
			handled = true;
			logServiceMessage(connection, "ICMP", "SUSPEND");
			retVal = "Request to SUSPEND all ICMP monitors was sent for processing.";
		}
		if (command.compareToIgnoreCase("Suspend SNMP Monitors") ==0) {
			handled = true;
			logServiceMessage(connection, "SNMP", "SUSPEND");
			retVal = "Request to SUSPEND all SNMP monitors was sent for processing.";
		}
		if (command.compareToIgnoreCase("Resume ICMP Monitors") ==0) {
			handled = true;
			logServiceMessage(connection, "ICMP", "RESUME");
			retVal = "Request to RESUME all ICMP monitors was sent for processing.";
		}
		if (command.compareToIgnoreCase("Resume SNMP Monitors") ==0) {
			handled = true;
			logServiceMessage(connection, "SNMP", "RESUME");
			retVal = "Request to RESUME all SNMP monitors was sent for processing.";
		}
		if (command.compareToIgnoreCase("Request Cycle count Information") ==0) {
			handled = true;
			logServiceMessage(connection, "ALL", "SendCycleCount");
			retVal = "Request to 'Send Cycle Information' was sent for processing.";
		}
		// Unlike the other requests, this one carries targetId, so it goes through
		// insertServiceMessage rather than logServiceMessage.
		if (command.compareToIgnoreCase("Request Specific Cycle count Information") ==0) {
			handled = true;
			insertServiceMessage(connection, "ALL", "SendSpecificCycleCount", targetId);
			retVal = "Request to 'Send Specific Cycle Information' was sent for processing.";
		}
		
		if (handled == false) 
			retVal = super.handleCommand(connection, command, targetId);
		return retVal;
	}

	/**
	 * Here targetId holds XML parameters: UpdateType, NewStatus (upper-cased before use) and
	 * SelectedList, a comma-separated id list read only for Selected. Example: Selected with
	 * SelectedList "12,15" makes two updateStatusBulk calls, for "12" and "15".
	 */
	private String updateInterfaceStatus(Connection connection,
			String xmlParameters) {
		
		Document xO = new Document(xmlParameters);
		HashMap<String, String> params = XmlParameters.getParameters(xO);

		String UpdateSubCommand = params.get("UpdateType");
		String status = params.get("NewStatus");
		String selectedInterfaceCsv = params.get("SelectedList");
		if (UpdateSubCommand.compareToIgnoreCase("Selected") == 0)
		{
			String list[] = selectedInterfaceCsv.split(","); 
			for(String interfaceId: list) {
				MonitoringElement.updateStatusBulk(connection, UpdateSubCommand, status.toUpperCase(), interfaceId);
			}
		}
		else
			MonitoringElement.updateStatusBulk(connection, UpdateSubCommand, status.toUpperCase(), null);
		
		// Runs once after all status updates, whatever the update type.
		UpdateTblObjectLastUpdateTime.updateLastMonitoringTime(connection);
		
		return "Update Command was executed.";
	}

}
