package com.rj.checkit;

import com.prisator.ExceptionFormatter;
import com.rj.monitoringplatformgui.MonitoringPlatformGUI;

import java.util.logging.Logger;

/**
 * GUI entry point for CheckIT; it reuses the platform GUI and only changes which servlet path the
 * application uses.
 */
public class CheckITGUI extends MonitoringPlatformGUI
{
	// default values
	public String checkITServletPath = null;
	
	/**
	 * class constructor
	 */
	public CheckITGUI() 
	{
		super();
	}
	
	/**
	 * @param configFilePath path of the GUI configuration file
	 */
	public CheckITGUI(String configFilePath) 
	{
		super(configFilePath);
	}
	
	@Override
	public void layoutContent()
	{
		// The base layout runs first, so the applicationServletPath set below replaces whatever
		// the base class chose.
		super.layoutContent();
		
		// Null when CheckITServletPath is absent from the configuration, and that null is then
		// copied into applicationServletPath.
		checkITServletPath = config.getValue("CheckITServletPath", (String)null);
		applicationServletPath = checkITServletPath;
	}
	
	/**
	 * program entry point
	 * 
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// check the number of arguments
		if (args.length < 1)
		{
			System.out.println("Format:" + CheckITGUI.class.getSimpleName() + "  ConfigGUI.xml  ");
		}
		else
		{
			// This logger only records failures raised before the GUI exists; after a successful
			// initialize it is replaced by the GUI's own logger.
			Logger logger = Logger.getLogger("gui.log");
			try
			{
				// create a new instance of Gui template class 
				String configFilePath = args[0];
				CheckITGUI gui = new CheckITGUI(configFilePath);
				gui.initialize(new CheckITCommandListener(gui), new CheckITActions(gui),new CheckITBaseListener(gui));
				logger = gui.logger;
				logger.info("network.discovery.gui:: completed successfully");
			}
			catch (Throwable t)
			{
				ExceptionFormatter.logTrace(t, logger);
			}
		}
	}
}
