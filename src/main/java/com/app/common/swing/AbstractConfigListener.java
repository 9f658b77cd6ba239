package com.app.common.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

/**
 * AbstractConfigListener.java, abstract base class for action listeners
 * that log through the frame's logger.
 *   
 */
public abstract class AbstractConfigListener implements ActionListener {
	protected Logger logger;
	protected AppFrame window;

	/**
	 * Leaves window and logger null; a subclass using this constructor has to supply a logger
	 * through setLogger before logging.
	 */
	public AbstractConfigListener() {
	}	

/**
 * General use constructor.
 */
	public AbstractConfigListener(AppFrame window) {
		this.window = window;
		this.logger = window.logger;	
	}
	
/**
 * Method to handle actions performed on components that use this as a listener.
 */
	public abstract void actionPerformed(ActionEvent event);	
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Subclasses must implement both this method and actionPerformed.
	 */
	public abstract void handleAction(ActionEvent event);
}
