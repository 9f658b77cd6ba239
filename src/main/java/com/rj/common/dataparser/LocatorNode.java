/*
 * Base type for one step inside a LocatorGroup. Subclasses implement locate, which returns a
 * cursor index into the given text (negative for failure), and record matchEnd, which
 * LocatorGroup.applyLocators reads to compute its remainder. The id comes from strId or else a
 * random UUID. The node is a leaf: addChild and removeChild do nothing, and findById matches only
 * the node itself.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.UUID;
import java.util.logging.Logger;

public abstract class LocatorNode implements ParserNode {
	public String id = null;
	public String type = null;
	Document document = null;
	/**
	 * Set by the latest locate call. It is package-private so the group can read it.
	 */
	Integer matchEnd = 0;
	LocatorGroup parent = null;
	String sourceFile = null;
	String sourceName = null;
	Logger logger = null;
	Connection connection = null;

	/**
	 * headPositionA is true when the group is cutting from the front of the text.
	 */
	public abstract Integer locate(String startDataA, Boolean headPositionA);

	public LocatorNode(LocatorGroup parentA, Document definitionA, String typeA, String sourceFileA, String sourceNameA, Logger loggerA, Connection connectionA) {
		this.parent = parentA;
		this.document = definitionA;
		this.type = typeA;
		this.sourceFile = sourceFileA;
		this.sourceName =sourceNameA;
		this.logger = loggerA;
		this.connection = connectionA;
		this.id = UUID.randomUUID().toString();
		// Copies pass a null definition, so each copy gets a new random id instead of the
		// original's.
		if (definitionA != null) {
			this.id = definitionA.getValue("strId", this.id);
		}
	}

	/**
	 * Writes the type and id only; subclasses append their own settings.
	 */
	public String toXml() {
		String result = "";
		result = result
				+ "\t\t\t<strType>" + this.type + "</strType>\n";
		result = result
				+ "\t\t\t<strId>" + this.id + "</strId>\n";
		return result;
	}

	public abstract LocatorNode  copy();

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public ParserNode getParent() {
		return this.parent;
	}

	@Override
	public void removeChild(ParserNode child) {
		
	}

	@Override
	public void addChild(ParserNode child, String sourceText) {
		
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public ParserNode findById(String idA) {
		ParserNode result = null;
		// The comparison ignores case.
		if (this.getId().compareToIgnoreCase(idA) == 0) {
			result = this;
		}
		return result;
	}

	@Override
	public Boolean isLocatorType(String typeNameA) {
		return false;
	}


	@Override
	public ParserNode copyTree() {
		return this.copy();
	}

}
