package com.rj.checkit;

import com.app.common.swing.AppFrame;
import com.rj.monitoringplatformgui.DiscoveryGuiAdapter;

/**
 * CheckITBaseListener - The display event adapter for the CheckIT GUI. It
 * keeps a typed reference to the CheckITGUI it was created for.
 */
public class CheckITBaseListener extends DiscoveryGuiAdapter {
	CheckITGUI checkITGui = null;
	/**
	 * Constructor.
	 * 
	 * @param appFrame
	 *            the application frame, expected to be a CheckITGUI.
	 */
	public CheckITBaseListener(AppFrame appFrame) {
		super(appFrame);
		// Fails with ClassCastException if the frame is not a CheckITGUI.
		checkITGui = (CheckITGUI) appFrame;
	}
	
}
