package com.rj.networkdiscoverygui;

import com.prisator.ExceptionFormatter;
import com.app.common.swing.AppFrame;

import java.util.logging.Logger;

public class NetworkDiscoveryGUI extends AppFrame{
	

	
	public NetworkDiscoveryGUI() {
	
	}
	/**
	 * NetworkDiscoveryGUI
	 * <P>
	 * @param fileName the configuration file
	 */
	public NetworkDiscoveryGUI(String fileName) {
		super(fileName);
	}
	/************************* START CUSTOMIZABLE PARAMETERS *************************/
	public String networkDiscoveryServletPath = null;
	//***** Read in configurable settings here or else set defaults in AppFrame
	@Override
	public void layoutContent() {
		//*********** BEGIN Read in configurable properties.
		networkDiscoveryServletPath=config.getValue("NetworkDiscoveryServletPath", (String)null);
		// The servlet path from the config becomes the path appended to serverUrl for every
		// request; a missing key leaves it null.
		applicationServletPath=networkDiscoveryServletPath;
		//*********** END Read in configurable properties.
	}

	/************************** END CUSTOMIZABLE PARAMETERS **************************/

	//**********************************************************
	//******************** STARTUP *****************************
	//**********************************************************
	/**
	 * main
	 * <P>
	 * @param args
	 */
	public static void main(String[] args) {
		// The configuration file path is required as the first argument; without it only the usage
		// line is printed and nothing starts.
		if(args.length<1) {
			System.out.println("Format:NetworkDiscoveryGUI  ConfigGUI.xml  ");
			return;
		}
		Logger	logger=Logger.getLogger("gui.log");
		try {
			String	configFile=args[0];
			NetworkDiscoveryGUI s=new NetworkDiscoveryGUI(configFile);
			// Each handler gets the frame so it can reach the frame's forms, tree panels and
			// server settings.
			s.initialize(new DiscoveryRulesAction(s),new DiscoveryItemActions(s),new DiscoveryPathNamer(s));
			s.setTitle("Acme Inventory, Network Discovery & Provisioning GUI");
			// From here on the frame's own logger is used; anything thrown before this point is
			// logged to the "gui.log" logger.
			logger = s.logger;
			logger.info("network.discovery.gui::"+" completed successfully");

		} catch(Throwable e) {
			ExceptionFormatter.logTrace(e, logger);
		}
	}

}
