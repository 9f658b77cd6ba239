/*
 * Builds Swing forms from XML panel definitions and caches them by key. The constructor indexes
 * the panel files under the configured PanelsPath, plus a subfolder named after the host's role.
 * getPanel then loads a form on its first request, chooses a display map, query form or input form
 * from markers in the text, and keeps the form in loadedPanels for later calls.
 */
package com.prisator;

import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.AppFrame;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class PanelManager{
	AppFrame  host               = null;
	Document  config;
	Logger    logger;
	String    panelsPath         = null;
	ActionListener listener;

	public HashMap<String,BaseForm> loadedPanels = new HashMap<String,BaseForm>();
	public HashMap<String,File> panelFiles = new HashMap<String,File>();
	public PanelManager(AppFrame host, ActionListener l, Document config, Logger logger){
		this.host = host;
		this.listener = l;
		this.config = config;
		this.logger = logger;
		this.loadPanelFiles();
	}
	public void loadPanelFiles(){
		String key = null;
		this.panelsPath = this.config.getValue("PanelsPath", (String)null);
		// Get all the files
		int icount = 0;
		List<File> files = FileUtils.listFilesRecursive(this.panelsPath, false);
		for (File file: files){
			// The key is the first part of the file name split on '.', so "Orders.xml" is stored
			// as "Orders"; files with the same key overwrite each other.
			key = StringUtils.split(file.getName(), ".")[0];
			this.panelFiles.put(key, file);
		}

		// Now add the role specific files
		if (host != null && host.role != null){
			// Role files are indexed after the base files, so a role file with the same key
			// replaces the base one.
			files = FileUtils.listFilesRecursive(PathUtils.normalizePath(this.panelsPath + "/" + host.role), true);
			for (File file: files){
				key = StringUtils.split(file.getName(), ".")[0];
				this.panelFiles.put(key, file);
			}
		}
	}
	public void loadPanel(String key){
		String xml = null;
		String formType = "InputForm";
		File file = null;
		Document xmlDoc = null;
		Document doc = null;
		BaseForm form = null;
		this.logger.info("InputForms::Loading Panel file:" + key);
		file = this.panelFiles.get(key);
		if (file == null){
			this.logger.info("InputForms::Panel file:" + key + " not found!!");
			// The fallback form is cached under the requested key, so later calls for that key
			// return the not-found form without loading again.
			file = this.panelFiles.get("PanelNotFound");
		}
		xml = FileTools.readString(file.getAbsolutePath());
		xml = FileTools.expandIncludeFiles(xml);
		formType = "InputForm";
		// A display map receives the whole document; the other two kinds receive only the first
		// InputForm or QueryForm element as a sub-document.
		if (xml.indexOf("<FormType>DisplayMap</FormType>") > -1){
			formType = "DisplayMap";
			xmlDoc = new Document(xml);
			form = new BaseForm(this.host, xmlDoc, this.listener, key);
		}
		else{
			formType = "InputForm";
			if (xml.indexOf("<QueryForm>") > -1){
				formType = "QueryForm";
			}
			// If neither form name appears, form stays null, nothing is cached and getPanel
			// returns null.
			if (xml.indexOf(formType) > -1){
				xmlDoc = new Document(xml);
				doc = xmlDoc.findElements(formType).get(0).toDocument(xmlDoc);
				if (formType.compareToIgnoreCase("InputForm") == 0){
					form = new BaseForm(this.host, doc, this.listener, key);
					form.buildComponents("InputFields","InputField","InputActions","InputAction");
				}
				if (formType.compareToIgnoreCase("QueryForm") == 0){
					form = new ReportForm(this.host, doc, this.listener, key);
					form.buildComponents("QueryFields","QueryField","QueryActions","QueryAction");
				}
			}
		}
		if (form != null){
			loadedPanels.put(key, form);
		}
	}
	public BaseForm getPanel(String key){
		BaseForm form = null;
		if (key != null){
			form = this.loadedPanels.get(key);
			if (form == null){
				this.loadPanel(key);
				form = this.loadedPanels.get(key);
			}
		}
		return form;
	}
}
