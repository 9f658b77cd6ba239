/*
 * Menu action handler for the InitGUI frame that reads the action command, acts on nothing and
 * returns false for every event.
 */
package com.rj.common.initgui;

import com.app.common.swing.AppFrame;
import com.prisator.MenuActionHandler;

import java.awt.event.ActionEvent;

public class EditConfigAction extends MenuActionHandler {
	
	 InitGUI gui=null;

	 public EditConfigAction(AppFrame frame) {
		super(frame);
		// The cast throws ClassCastException when given any frame other than an InitGUI.
		gui=(InitGUI)frame;
	}

	@Override
	public Boolean handleAction(ActionEvent e) {
		e.getActionCommand();
		
		return false;
	} 

}
