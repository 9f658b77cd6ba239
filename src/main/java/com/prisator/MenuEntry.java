/*
 * Holds one menu item read from an XML document: name, icon, type, shortcut, action, file name and
 * optional parameters.
 */
package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuEntry {
	String name = null;
	String type = null;
	String icon = null;
	public String action = null;
	char shortcut = '#';
	public String itemFileName = null;
	public HashMap<String, String> parameters = null;

	public MenuEntry() {

	}

	public MenuEntry(Document document) {
		name = document.getValue("Name", (String) null);
		icon = document.getValue("Icon", (String) null);
		type = document.getValue("Type");
		// Keeps only the first character of Shortcut, so "Save" gives 'S'. The "#" default matches
		// the field's initial value.
		shortcut = document.getValue("Shortcut", "#").charAt(0);
		action = document.getValue("Action", (String) null);
		itemFileName = document.getValue("ItemFileName", (String) null);
		// Without an ItemFileName element, the item's name doubles as its file name.
		if (itemFileName == null) {
			itemFileName = name;
		}
		ArrayList parametersNodes = document.findElements("Parameters");

		// Only the first Parameters element is read. Without one, parameters stays null.
		if (parametersNodes.size() > 0) {
			parameters = XmlParameters.getParameters(((XmlElement) parametersNodes.get(0)).toDocument(document));
		}


	}
}
