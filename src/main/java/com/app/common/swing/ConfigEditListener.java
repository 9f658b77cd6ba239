package com.app.common.swing;

import com.prisator.ExceptionFormatter;
import com.prisator.IniFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * ConfigEditListener, used to handle the Save and Cancel buttons of the
 * config file edit panel.
 */
public class ConfigEditListener implements ActionListener {
	Logger logger;
	AppFrame window;
	TextEditorPanel editPanel;
	
/**
 * General use constructor.
 */
public ConfigEditListener(AppFrame window, TextEditorPanel editPanel) {
	this.window = window;
	this.editPanel = editPanel;	
	// The logger is copied from the window once, so a later change to window.logger is not seen
	// here unless setLogger is called.
	logger = window.logger;	
}

/**
 * Saves the edited file on Save (reloading the server URL and log level for
 * the ini file) and removes the edit panel on Save or Cancel.
 */
	public void actionPerformed(ActionEvent event){
	
		try {
			String menuItem = event.getActionCommand();
			logger.info("Edit Config File form item [" + menuItem + "] was pressed.");
					
			// Any other action command is only logged; the edit panel stays in place.
			if ((menuItem.compareToIgnoreCase("Save") == 0)||
				(menuItem.compareToIgnoreCase("Cancel") == 0))
				{
			    	if (menuItem.compareToIgnoreCase("Save") == 0) {
			    		String serverUrl;
			    		String verbose;
			    		String text = editPanel.getText();
			    		// The file is written before the ini file is read back, so the new server
			    		// URL and log level come from the saved text.
			    		com.rj.common.io.FileTools.writeString(window.config.getValue(editPanel.name, (String)null), text);
			    		if (editPanel.name.compareTo("IniFile") == 0) {
			    			IniFile iniFile = new IniFile(window.config.getValue(editPanel.name, (String)null));
			    			serverUrl = iniFile.getValue("General", "ServerURL");
			    			window.serverUrl = serverUrl;
			    			verbose = iniFile.getValue("General", "Verbose");
			    			com.rj.common.logger.LogConfigurator.setLevelRecursive(logger, verbose);
			    		}
			    		JOptionPane.showMessageDialog(window.getContentPane(), 
			    				"File was saved.", "Information", JOptionPane.INFORMATION_MESSAGE);
			    	}
			    	// Both Save and Cancel remove the panel; Cancel never writes, so its edits are
			    	// dropped.
			    	window.getContentPane().remove(editPanel);
			    	window.repaint();
			    	window.setVisible(true); 
			}
				
		} catch (Exception exception) {
			// Any failure, including a failed write, is logged and reported to the user, and the
			// panel is then left in place.
			ExceptionFormatter.logTrace(exception, logger);
			JOptionPane.showMessageDialog(window.getContentPane(),
					"The action could not be completed: " + exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}	

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
}
