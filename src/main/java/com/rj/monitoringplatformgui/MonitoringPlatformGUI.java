/*
 * Specializes the network discovery GUI for the monitoring platform. After the base layout runs,
 * it reads the monitoring servlet path from config and also makes it the application servlet path.
 * main builds the GUI from a config file and wires in this package's listener, handler and path
 * adapter.
 */
package com.rj.monitoringplatformgui;

import com.prisator.ExceptionFormatter;
import com.rj.networkdiscoverygui.NetworkDiscoveryGUI;

import java.util.logging.Logger;

public class MonitoringPlatformGUI extends NetworkDiscoveryGUI {
	
	public MonitoringPlatformGUI() {
		super();
	}

	public MonitoringPlatformGUI(String configFile) {
		super(configFile);
	}
	
	public String monitoringPlatformServletPath = null;

	@Override
	public void layoutContent() {
		super.layoutContent();
		// A missing config key leaves both paths null.
		monitoringPlatformServletPath = config.getValue("MonitoringPlatformServletPath", (String) null);
		// Base-class actions that post to applicationServletPath then reach the monitoring
		// servlet.
		applicationServletPath = monitoringPlatformServletPath;
	}
	
	public static void main(String[] args) {

		if (args.length < 1) {
			System.out.println("Format:MonitoringPlatformGUI  ConfigGUI.xml  ");
			return;
		}

		// This logger is used only until initialize succeeds; after that the GUI's own logger
		// replaces it.
		Logger logger = Logger.getLogger("gui.log");

		try {

			String configFile = args[0];

			MonitoringPlatformGUI gui = new MonitoringPlatformGUI(configFile);

			gui.initialize(new MonitoringActionListener(gui), new MonitoringActionHandler(gui),
					new DiscoveryGuiAdapter(gui) );
			
			logger = gui.logger;
			logger.info("network.discovery.gui:: completed successfully");

		} catch (Throwable t) {

			// Any failure in construction or initialization is logged here, with the initial
			// logger if it happened before the swap.
			ExceptionFormatter.logTrace(t, logger);

		}
	}
	
}
