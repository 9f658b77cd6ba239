/*
 * Adds monitoring menu commands to the discovery rules action handler. The base handler tries each
 * event first, and only commands it leaves unhandled are checked here. One of them opens a panel,
 * and the others are posted by name to the monitoring servlet. The returned flag tells the caller
 * whether the command was handled at either level.
 */
package com.rj.monitoringplatformgui;

import com.app.common.swing.AppFrame;
import com.rj.networkdiscoverygui.DiscoveryRulesAction;

import java.awt.event.ActionEvent;

public class MonitoringActionListener extends DiscoveryRulesAction {
	
	public MonitoringActionListener(AppFrame gui) {
		super(gui);
		// Uses the inherited frame field, which must already hold a MonitoringPlatformGUI when
		// super returns, or the cast fails.
		this.gui = (MonitoringPlatformGUI)this.frame;
	}
	
	MonitoringPlatformGUI gui = null;

	@Override
	public Boolean handleAction(ActionEvent actionEvent) {
		
		Boolean bRetval = super.handleAction(actionEvent);
		
		if ( !bRetval ) {
			
			String command = actionEvent.getActionCommand();

			// Opens the "JobStatusReport" panel under the title "Local Services Status".
			if (command.compareToIgnoreCase("Local Services Status") == 0) {
				bRetval = true;
				openPanelAs("JobStatusReport", "Local Services Status");
			}
			
			// The suspend, resume and cycle count commands send the command text itself to
			// serverUrl plus monitoringPlatformServletPath.
			if (command.compareToIgnoreCase("Suspend ICMP Monitors") == 0) {
				bRetval = true;
				sendRequest(command, frame.serverUrl + gui.monitoringPlatformServletPath);
			}
			
			if (command.compareToIgnoreCase("Suspend SNMP Monitors") == 0) {
				bRetval = true;
				sendRequest(command, frame.serverUrl + gui.monitoringPlatformServletPath);
			}

			if (command.compareToIgnoreCase("Resume ICMP Monitors") == 0) {
				bRetval = true;
				sendRequest(command, frame.serverUrl + gui.monitoringPlatformServletPath);
			}
			
			if (command.compareToIgnoreCase("Resume SNMP Monitors") == 0) {
				bRetval = true;
				sendRequest(command, frame.serverUrl + gui.monitoringPlatformServletPath);
			}

			
			if (command.compareToIgnoreCase("Request Cycle count Information") == 0) {
				bRetval = true;
				sendRequest(command, frame.serverUrl + gui.monitoringPlatformServletPath);
			}
			
		}
		
		return (bRetval);
		
	}

}
