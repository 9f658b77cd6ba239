/*
 * Form action listener passed to InitGUI alongside the InitMenu menu; handleAction reads each
 * action command and ignores it.
 */
package com.rj.common.initgui;

import com.app.common.swing.AppFrame;
import com.prisator.InputFormActionListener;

import java.awt.event.ActionEvent;

public class InitMenuAction extends InputFormActionListener {
	

	public InitMenuAction(AppFrame frame)  {
		super(frame);

	}

	
	@Override
	public void handleAction(ActionEvent e) {
		e.getActionCommand();
		
	}

}
