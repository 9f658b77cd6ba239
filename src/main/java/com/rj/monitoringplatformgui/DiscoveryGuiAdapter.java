/*
 * Hands the frame to the base path namer and keeps its own reference to the same frame, cast to
 * NetworkDiscoveryGUI.
 */
package com.rj.monitoringplatformgui;

import com.app.common.swing.AppFrame;
import com.rj.networkdiscoverygui.DiscoveryPathNamer;
import com.rj.networkdiscoverygui.NetworkDiscoveryGUI;

public class DiscoveryGuiAdapter extends DiscoveryPathNamer {

	public DiscoveryGuiAdapter(AppFrame gui) {
		super(gui);
		this.gui = (NetworkDiscoveryGUI) gui;
	}
	
	NetworkDiscoveryGUI gui = null;
}
