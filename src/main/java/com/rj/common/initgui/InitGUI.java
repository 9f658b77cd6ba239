/*
 * Frame for editing configuration parameters, started from main with the path of a config file.
 * main builds the frame, initializes it with a title, the InitMenu menu and three action handlers,
 * then sets the window title and logs completion. With no argument it only prints the usage line.
 */
package com.rj.common.initgui;

import com.app.common.swing.AppFrame;
import com.prisator.ConfigAction;
import com.prisator.ExceptionFormatter;

import java.util.logging.Logger;

public class InitGUI extends AppFrame {

	public InitGUI() { super(); }
	
	public InitGUI(String configFile) { 
		super(configFile); 
		}

	@Override
	public void layoutContent() {
	 		

	}
	public static void main(String[] args) {
		if (args.length < 1 ) {	
			System.out.println("Format:InitGUI  Config.xml  ");
		}
		else {
			Logger logger=Logger.getLogger("gui.log");
			try {
				String configFile = args[0];
				InitGUI f = new InitGUI(configFile);
				f.initialize("Edit Configuration Parameters", "InitMenu", new EditConfigAction(f), new InitMenuAction(f),new ConfigAction(f)); 
				f.setTitle("Northwind Initialization GUI");
				// Until this line, failures are logged to the gui.log logger; once the frame
				// exists, its own logger is used.
				logger=f.logger;
				logger.info("network.discovery.gui:: completed successfully");		
			}
			catch (Throwable thr) {
				ExceptionFormatter.logTrace(thr,logger);
			}
		}
	}
}
