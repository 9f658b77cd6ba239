/*
 * Loads toolbar definitions from XML files, caches the built toolbars by file name, and places one
 * at the top-left cell of the host frame's content pane. The default toolbar comes from
 * ToolBarPath and ToolBarDefault in the configuration. getToolBar serves cached builders and loads
 * missing ones on demand.
 */
package com.prisator;

import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.AppFrame;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.logging.Logger;

public class ToolBarManager{
	AppFrame  host        = null;
	Document  config;
	Logger    logger;
	String    toolBarPath = null;
	public String    defaultToolBar;
	ActionListener    listener = null;
	public HashMap<String,ToolBarBuilder> toolBars = new HashMap<String,ToolBarBuilder>();
	public ToolBarManager(AppFrame host, ActionListener l, Document config, Logger logger){
		this.host       = host;
		this.config     = config;
		this.logger     = logger;
		this.listener   = l;
		this.toolBarPath = this.config.getValue("ToolBarPath", (String)null);
		// A trailing "/" is added so the default name can be appended directly, which makes the
		// default's cache key its full path.
		this.toolBarPath = PathUtils.normalizePath(this.toolBarPath + "/");
		this.defaultToolBar = this.config.getValue("ToolBarDefault", (String)null);
		if (this.defaultToolBar != null){
			this.defaultToolBar = this.toolBarPath + this.defaultToolBar;
		}
	}
	public ToolBarBuilder loadToolBar(String filename, ActionListener listener){
		ToolBarBuilder tb = null;
		BaseForm userNode = null;
		String xml;
		Document xmlDoc;
		this.logger.info("ToolBars:Processing ToolBar file:" + filename);
		xml = FileTools.readString(filename);
		xml = FileTools.expandIncludeFiles(xml);
		xmlDoc = new Document(xml);
		tb = new ToolBarBuilder(this, filename, listener, xmlDoc);
		tb.build();
		// Loading again under the same name replaces the cached builder.
		this.toolBars.put(filename, tb);
		return tb;
	}
	public ToolBarBuilder getToolBar(String file){
		ToolBarBuilder ret;
		Boolean fResult = false;
		String filePathUrl = null;
		// A null name means the default toolbar; other names are used exactly as given, so a
		// relative path and an absolute path to the same file are cached twice.
		if (file == null){
			ret = this.toolBars.get(this.defaultToolBar);
		}
		else{
			ret = this.toolBars.get(file);
		}
		if (ret == null){
			ret = this.loadToolBar(file == null ? this.defaultToolBar : file, this.listener);
		}
		return ret;
	}
	public void showToolBar(String menuFile){
		ToolBarBuilder toolBar = null;
		GridBagConstraints toolBarConstraints = null;
		toolBarConstraints = new GridBagConstraints();
		toolBar = getToolBar(menuFile);
		toolBarConstraints.gridy = 0;
		toolBarConstraints.gridx = 0;
		toolBarConstraints.weightx = 0;
		toolBarConstraints.weighty = 0;
		toolBarConstraints.fill = GridBagConstraints.BOTH;
		toolBarConstraints.anchor = GridBagConstraints.NORTHWEST;
		toolBarConstraints.weighty = 0;
		// Adds the builder's toolBar component at gridx 0, gridy 0 with no extra weight, filling
		// its cell.
		host.getContentPane().add(toolBar.toolBar, toolBarConstraints);
	}
}
