/*
 * Loads RrdDefinition objects from each file that FileUtils.listFilesRecursive returns under the
 * RRDDefinitionEntriesPath directory, and keeps them keyed by definition name. Each file is read
 * with IniDocumentLoader, and each RRDDefinitionEntry element becomes one definition.
 */
package com.rj.common.rrd;

import com.prisator.IniDocumentLoader;
import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class RrdDefinitionRegistry {
	Document document;
	Logger logger;
	
	public HashMap<String, RrdDefinition> definitions = new HashMap<String, RrdDefinition>();
	
	String definitionsPath = null;
	
	public RrdDefinitionRegistry(){
		super();
	}
	
	public RrdDefinitionRegistry(Document document,Logger log) {
		super();
		this.document = document;
		this.logger = log;
		// The document must hold RRDDefinitionEntriesPath and the logger must be non-null, since
		// load uses both.
		load();
	}

	public void load() {
		definitionsPath = document.getValue("RRDDefinitionEntriesPath");
		Document localDocument = null;
		int n=0;
	   	for (File entryFile : FileUtils.listFilesRecursive(definitionsPath, true)) {
			logger.info("RRDDefinitionEntries::Processing RRDDefinitionEntries file:"+entryFile.getAbsolutePath());
			localDocument = IniDocumentLoader.loadIniDocument(entryFile.getAbsolutePath());
			for (XmlElement definitionElement : localDocument.findElements("RRDDefinitionEntry")){
				  RrdDefinition def = new RrdDefinition(definitionElement.toDocument(localDocument), logger);
				  // A later entry with the same name replaces the earlier one.
				  definitions.put(def.name, def);
				}
		   	}

		
	}
	
	public RrdDefinition findByDbName(String dbName) {
		RrdDefinition out = null;
		for (RrdDefinition def : definitions.values()) {
			// The match ignores case. Only the first match in the map's iteration order is kept,
			// and no match returns null.
			if ((out == null) && (def.dbName.compareToIgnoreCase(dbName) == 0)) out= def;
		}
		return out;
	}

}
