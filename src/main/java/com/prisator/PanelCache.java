package com.prisator;

import com.app.common.swing.AppFrame;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Builds the tree panels (TreeFormPanel) from the panel files that the frame's PanelManager found
 * under PanelsPath, and keeps each one by its name.
 */
public class PanelCache {
	AppFrame host = null;
	ConfigAction selectionHandler = null;
	Document config;
	Logger logger;

	public HashMap<String, TreeFormPanel> treePanels = new HashMap<String, TreeFormPanel>();

	public PanelCache(AppFrame host, ConfigAction selectionHandler, Document config, Logger logger) {
		this.host = host;
		this.selectionHandler = selectionHandler;
		this.config = config;
		this.logger = logger;
	}

	/**
	 * Loads on first request; an unknown name falls back to the "PanelNotFound" file, as in
	 * PanelManager.
	 */
	public TreeFormPanel getTreePanel(String name) {
		TreeFormPanel panel = treePanels.get(name);
		if (panel == null) {
			this.logger.info("TreePanels::Loading Panel file:" + name);
			File file = host.panelManager.panelFiles.get(name);
			if (file == null) {
				this.logger.info("TreePanels::Panel file:" + name + " not found!!");
				file = host.panelManager.panelFiles.get("PanelNotFound");
			}
			String xml = FileTools.readString(file.getAbsolutePath());
			xml = FileTools.expandIncludeFiles(xml);
			panel = new TreeFormPanel(host, new Document(xml), selectionHandler, name);
			treePanels.put(name, panel);
		}
		return panel;
	}
}
