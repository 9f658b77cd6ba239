package com.rj.common.mapping.generator;

import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class MapSymbol implements SymbolDescriptor {
	ViewGeneratorFile context;
	public String uuid;
	public String viewUuid;
	public String parentUuid;
	public String name;
	public String description;
	public String type;
	public String symbolType;
	public String symbolSubType;
	String label;
	String state;
	String iconName;
	String backgroundImage;
	public String layout;
	String userData;
	String colorSource;
	public String xPos;
	public String yPos;
	String weight;
	com.prisator.MapSymbol symbolInfo = null;
	HashMap<String, String> extraAttributes = new HashMap<String, String>();
	// children for fast lookup by key
	public HashMap<String, MapSymbol> childrenByKey = new HashMap<String, MapSymbol>();
	public ArrayList<MapSymbol> children = new ArrayList<MapSymbol>();
	public HashMap<String, String> overrides = new HashMap<String, String>();
	HashMap<String, String> savedOverrides = new HashMap<String, String>();

	public MapSymbol() {
	}

	public MapSymbol(ViewGeneratorFile vgf) {
		context = vgf;
	}

	public void readFromXml(XmlElement element) {
		parseFields(element);
	}

	public void parseFields(XmlElement element) {
		uuid = element.toDocument(context.document).getValue("strUUID", uuid);
		viewUuid = element.toDocument(context.document).getValue("strViewUUID");
		parentUuid = element.toDocument(context.document).getValue("strParentUUID");
		name = element.toDocument(context.document).getValue("strName");
		type = element.toDocument(context.document).getValue("strType", (String) null);
		symbolType = element.toDocument(context.document).getValue("strSymbolType", (String) null);
		symbolSubType = element.toDocument(context.document).getValue("strSymbolSubType", (String) null);
		state = element.toDocument(context.document).getValue("strState", (String) null);

		description = element.toDocument(context.document).getValue("strDescription", (String) null);
		label = element.toDocument(context.document).getValue("strLabel", (String) null);
		iconName = element.toDocument(context.document).getValue("strIconName", (String) null);
		backgroundImage = element.toDocument(context.document).getValue("strBackgroundImage", (String) null);
		layout = element.toDocument(context.document).getValue("strLayout", (String) null);
		userData = element.toDocument(context.document).getValue("strUserData", (String) null);
		colorSource = element.toDocument(context.document).getValue("strColorSource", (String) null);
		weight = element.toDocument(context.document).getValue("nWeight", (String) null);
		xPos = element.toDocument(context.document).getValue("nXpos", (String) null);
		yPos = element.toDocument(context.document).getValue("nYpos", (String) null);
	}

	/**
	 * Resolves the overridable fields against the overrides.
	 * 
	 * @param commit
	 *            - true to first save the original values so that
	 *            restoreFields can bring them back.
	 */
	public void commitFields(Boolean commit) {
		if (commit) {
			savedOverrides.clear();
			savedOverrides.put("m_strName", name);
		}
		name = XmlParameters.computeValue(overrides, null, name);

		if (commit)
			savedOverrides.put("m_strDescription", description);
		description = XmlParameters.computeValue(overrides, null, description);

		if (commit)
			savedOverrides.put("m_strLabel", label);
		label = XmlParameters.computeValue(overrides, null, label);

		if (commit)
			savedOverrides.put("m_strState", state);
		state = XmlParameters.computeValue(overrides, null, state);

		if (commit)
			savedOverrides.put("m_strIconName", iconName);
		iconName = XmlParameters.computeValue(overrides, null, iconName);

		if (commit)
			savedOverrides.put("m_strBackgroundImage", backgroundImage);
		backgroundImage = XmlParameters.computeValue(overrides, null, backgroundImage);

		if (commit)
			savedOverrides.put("m_strLayout", layout);
		layout = XmlParameters.computeValue(overrides, null, layout);

		if (commit)
			savedOverrides.put("m_strUserData", userData);
		userData = XmlParameters.computeValue(overrides, null, userData);

		if (commit)
			savedOverrides.put("m_strColorSource", colorSource);
		colorSource = XmlParameters.computeValue(overrides, null, colorSource);

		if (commit)
			savedOverrides.put("m_strWeight", weight);
		weight = XmlParameters.computeValue(overrides, null, weight);

		if (commit)
			savedOverrides.put("m_strXpos", xPos);
		xPos = XmlParameters.computeValue(overrides, null, xPos);

		if (commit)
			savedOverrides.put("m_strYpos", yPos);
		yPos = XmlParameters.computeValue(overrides, null, yPos);
	}

	/**
	 * Restore original values when exiting a context.
	 */
	public void restoreFields() {
		name = savedOverrides.get("m_strName");
		description = savedOverrides.get("m_strDescription");
		label = savedOverrides.get("m_strLabel");
		state = savedOverrides.get("m_strState");
		iconName = savedOverrides.get("m_strIconName");
		backgroundImage = savedOverrides.get("m_strBackgroundImage");
		layout = savedOverrides.get("m_strLayout");
		userData = savedOverrides.get("m_strUserData");
		colorSource = savedOverrides.get("m_strColorSource");
		weight = savedOverrides.get("m_strWeight");
		xPos = savedOverrides.get("m_strXpos");
		yPos = savedOverrides.get("m_strYpos");
	}

	/**
	 * Copies all overrides from parent to this symbol.
	 */
	public void inheritOverrides() {
		MapSymbol owner = (MapSymbol) getOwner();
		overrides.clear();
		if (owner != this) {
			for (String key : owner.overrides.keySet()) {
				overrides.put(key, owner.overrides.get(key));
			}
		}
	}

	/**
	 * Inherits the parent's overrides, resolves the fields, generates this
	 * symbol and restores the original field values.
	 * 
	 * @param refreshed
	 *            - all symbols that have been refreshed
	 */
	public void refresh(HashMap<String, String> refreshed) {
		inheritOverrides();
		commitFields(true);
		generate(refreshed);
		restoreFields();
	}

	/**
	 * Generate the symbols of this generator.
	 * 
	 * @param symbols
	 *            - refreshed symbols
	 */
	abstract public void generate(HashMap<String, String> symbols);

	/**
	 * Process each child. Give it its symbols to look up and give it a new
	 * symbolsRefreshed instance to put its own new symbols in.
	 */
	public void processChildren() {
		HashMap<String, String> symbolsRefreshed = new HashMap<String, String>();
		HashMap<String, String> childParents = new HashMap<String, String>();
		// do non-deferred first
		for (MapSymbol child : children) {
			if (!child.isDeferred()) {
				if (symbolInfo != null)
					child.querySymbols(symbolInfo.uuid, childParents, "Symbol");
				child.refresh(symbolsRefreshed);
			}
		}
		// do deferred second
		for (MapSymbol child : children) {
			if (child.isDeferred()) {
				if (symbolInfo != null)
					child.querySymbols(symbolInfo.uuid, childParents, "Symbol");
				child.refresh(symbolsRefreshed);
			}
		}
	}

	/**
	 * Mark all symbols not in refreshed as deleted, together with their
	 * children.
	 * 
	 * @param symbols
	 *            - previous symbols
	 * @param refreshed
	 *            - current symbols
	 */
	public void markStaleSymbolsDeleted(HashMap<String, String> symbols, HashMap<String, String> refreshed) {
		for (String sym : symbols.keySet()) {
			if (!refreshed.containsKey(sym)) {
				Integer time = (int) (System.currentTimeMillis() / 1000);
				String sql = "UPDATE tblMapSymbols SET fDelete = 1, nLastUpdateTime = " + time.toString() + " WHERE strUUID = '" + sym + "'";
				SqlHelper.executeQuery(context.generators.connection, sql, SqlHelper.QueryKind.NonQuery);
				markChildrenDeleted(sym, time);
			}
		}
	}

	/**
	 * Mark all children of symbol as deleted.
	 * 
	 * @param symbolUUID
	 *            - this symbol
	 */
	public void markChildrenDeleted(String symbolUUID, Integer time) {
		Boolean hasChildren = true;
		String query = "SELECT strUUID FROM tblMapSymbols WHERE strParentUUID = '" + symbolUUID + "'";
		QueryResult rs = SqlHelper.executeQuery(context.generators.connection, query, SqlHelper.QueryKind.Query);
		while (rs.next()) {
			hasChildren = true;
			String childUUID = rs.getString("strUUID");
			markChildrenDeleted(childUUID, time);
		}
		if (hasChildren) {
			String sql = "UPDATE tblMapSymbols SET fDelete = 1, nLastUpdateTime = " + time.toString() + " WHERE strParentUUID = '" + symbolUUID + "'";
			SqlHelper.executeQuery(context.generators.connection, sql, SqlHelper.QueryKind.NonQuery);
		}
	}

	/**
	 * Register that you've created or updated this symbol.
	 * 
	 * @param symbolsRefreshed
	 *            - add this symbol to list of symbols created in this refresh
	 *            cycle
	 * @param newSymbol
	 *            - the created or updated symbol
	 */
	public void registerSymbol(HashMap<String, String> symbolsRefreshed, com.prisator.MapSymbol newSymbol) {
		if (type.compareToIgnoreCase("View") != 0) {
			if (parentUuid != null) {
				if (context.symbolsByUuid.containsKey(parentUuid)) {
					if (symbolsRefreshed != null) {
						symbolsRefreshed.put(newSymbol.uuid, newSymbol.name);
					}
				}
			}
		}
	}

	/**
	 * Query for symbol uuids belonging to this generator for a given parent
	 * 
	 * @param parentUUID
	 *            - this symbol's parent
	 * @param childParents
	 *            - the map to populate with entries
	 * @param symbolType
	 *            - the type of symbol we're looking for (e.g. TABLE)
	 * @return child sym uuids
	 */
	public HashMap<String, String> querySymbols(String parentUUID, HashMap<String, String> childParents, String symbolType) {
		return loadSymbols(childParents, parentUUID, uuid, symbolType);
	}

	/**
	 * Query for symbol uuids belonging to a symbolgenerator for a given parent
	 * 
	 * @param childParents
	 *            - parent name/uuid map
	 * @param parentUUID
	 *            - this symbol's parent
	 * @param generatorUUID
	 *            - the generator's uuid
	 * @param symbolType
	 *            - type of symbol we're looking for (e.g. table)
	 * @return new child parents map
	 */
	public HashMap<String, String> loadSymbols(HashMap<String, String> childParents, String parentUUID, String generatorUUID, String symbolType) {
		if (parentUUID != null) {
			String typeCriteria = "";
			if (symbolType != null && symbolType.compareToIgnoreCase("ALL") != 0)
				typeCriteria = " AND strType = '" + symbolType + "'";
			String query = "SELECT \tstrUUID,strName" + " FROM tblMapSymbols " + "" + "WHERE (fDelete = 0 " + " OR fDelete is NULL" + " ) " + "  AND strParentUUID = '" + parentUUID + "' "
					+ "" + "AND strViewGeneratorUUID = '" + this.viewUuid + "' AND strSymbolGeneratorUUID = '" + generatorUUID + "'" + typeCriteria;
			QueryResult rs = SqlHelper.executeQuery(context.generators.connection, query, SqlHelper.QueryKind.Query);
			while (rs.next()) {
				childParents.put(rs.getString("strUUID"), rs.getString("strName"));
			}
		}
		return childParents;
	}

	public void loadFromMap(HashMap<String, String> map) {
		if (map.containsKey("strUUID")) {
			uuid = map.get("strUUID");
		}
		if (map.containsKey("strViewUUID"))
			viewUuid = map.get("strViewUUID");
		if (map.containsKey("strParentUUID"))
			parentUuid = map.get("strParentUUID");
		name = map.get("strName");
		if (map.containsKey("strType"))
			type = map.get("strType");
		symbolType = map.get("strSymbolType");
		symbolSubType = map.get("strSymbolSubType");
		state = map.get("strState");
		description = map.get("strDescription");
		label = map.get("strLabel");
		iconName = map.get("strIconName");
		backgroundImage = map.get("strBackgroundImage");
		layout = map.get("strLayout");
		userData = map.get("strUserData");
		colorSource = map.get("strColorSource");
		weight = map.get("nWeight");
		xPos = map.get("nXpos");
		yPos = map.get("nYpos");
	}

	// Get the map-symbol portion of the XML definition.
	public String toXml() {
		StringBuffer os = new StringBuffer();
		os.append("\t\t<strUUID>" + uuid + "</strUUID>\n");
		os.append("\t\t<strParentUUID>" + parentUuid + "</strParentUUID>\n");
		os.append("\t\t<strViewUUID>" + viewUuid + "</strViewUUID>\n");
		os.append("\t\t<strName>" + StringUtils.escapeXml(name) + "</strName>\n");
		os.append("\t\t<strType>" + StringUtils.escapeXml(type) + "</strType>\n");
		os.append("\t\t<strSymbolType>" + StringUtils.escapeXml(symbolType) + "</strSymbolType>\n");
		os.append("\t\t<strSymbolSubType>" + StringUtils.escapeXml(symbolSubType) + "</strSymbolSubType>\n");

		os.append("\t\t<strDescription>" + StringUtils.escapeXml(description) + "</strDescription>\n");
		os.append("\t\t<strLabel>" + StringUtils.escapeXml(label) + "</strLabel>\n");
		os.append("\t\t<strState>" + StringUtils.escapeXml(state) + "</strState>\n");
		os.append("\t\t<strIconName>" + StringUtils.escapeXml(iconName) + "</strIconName>\n");
		os.append("\t\t<strBackgroundImage>" + StringUtils.escapeXml(backgroundImage) + "</strBackgroundImage>\n");
		os.append("\t\t<strLayout>" + StringUtils.escapeXml(layout) + "</strLayout>\n");
		os.append("\t\t<strUserData>" + StringUtils.escapeXml(userData) + "</strUserData>\n");
		os.append("\t\t<strColorSource>" + StringUtils.escapeXml(colorSource) + "</strColorSource>\n");
		os.append("\t\t<nWeight>" + StringUtils.escapeXml(weight) + "</nWeight>\n");
		os.append("\t\t<nXpos>" + StringUtils.escapeXml(xPos) + "</nXpos>\n");
		os.append("\t\t<nYpos>" + StringUtils.escapeXml(yPos) + "</nYpos>\n");
		return os.toString();
	}

	public HashMap<String, String> toMap() {
		HashMap<String, String> retval = new HashMap<String, String>();
		retval.put("strUUID", uuid);
		retval.put("strViewUUID", viewUuid);
		retval.put("strParentUUID", parentUuid);
		retval.put("strName", name);
		retval.put("strType", type);
		retval.put("strSymbolType", symbolType);
		retval.put("strSymbolSubType", symbolSubType);

		retval.put("strState", state);
		retval.put("strDescription", description);
		retval.put("strLabel", label);
		retval.put("strIconName", iconName);
		retval.put("strBackgroundImage", backgroundImage);
		retval.put("strLayout", layout);
		retval.put("strUserData", userData);
		retval.put("strColorSource", colorSource);
		retval.put("nWeight", weight);
		retval.put("nXpos", xPos);
		retval.put("nYpos", yPos);

		return retval;
	}

	/**
	 * Make a copy of this object with the same settings.
	 * 
	 * @return the copy
	 */
	abstract public MapSymbol copy();

	/**
	 * Delete a subtree. Remove all children, etc.
	 */
	public void deleteSubtree(MapSymbol start) {
		ArrayList<MapSymbol> itemsToBeRemoved = new ArrayList<MapSymbol>();
		itemsToBeRemoved.add(start);
		while (itemsToBeRemoved.size() > 0) {
			MapSymbol symbol = itemsToBeRemoved.remove(0);
			MapSymbol parent = symbol.context.symbolsByUuid.get(symbol.parentUuid);
			for (MapSymbol child : symbol.children) {
				itemsToBeRemoved.add(child);
			}
			if (parent != null) {
				parent.children.remove(symbol);
				parent.childrenByKey.remove(symbol.uuid);
			}
			this.context.symbolsByUuid.remove(symbol.uuid);
		}
	}

	@Override
	public SymbolDescriptor getOwner() {
		return context.symbolsByUuid.get(parentUuid);
	}

	@Override
	public String getDescription() {
		return type;
	}

	@Override
	public String getTitle() {
		return viewUuid + ":" + uuid;
	}

	/**
	 * Clone this symbol from another location. Place all subsymbols directly
	 * within.
	 */
	public void cloneUnder(MapSymbol newParent) {
		ArrayList<MapSymbol> itemsToBeCloned = new ArrayList<MapSymbol>();
		HashMap<String, String> uuidMap = new HashMap<String, String>();
		uuidMap.put(newParent.uuid, newParent.uuid);
		itemsToBeCloned.add(this);
		while (itemsToBeCloned.size() > 0) {
			MapSymbol original = itemsToBeCloned.remove(0);
			MapSymbol symbol = original.copy();
			/*
			 * The parent is either the place we are cloning into, or the parent
			 * mapped to what we planned to use.
			 */
			if (symbol.uuid.compareToIgnoreCase(this.uuid) == 0) {
				symbol.parentUuid = newParent.uuid;
			} else {
				symbol.parentUuid = uuidMap.get(original.parentUuid);
			}
			// Assign a new UUID and store it in the map
			String newUUID = UUID.randomUUID().toString();
			uuidMap.put(original.uuid, newUUID);
			symbol.uuid = newUUID;
			// need to convert into simple symbol generator
			if (symbol.type.compareToIgnoreCase("View") == 0) {
				HashMap<String, String> map = symbol.toMap();
				map.put("strType", "Container");
				symbol = (MapSymbol) new SingleSymbolGenerator(newParent.context);
				symbol.loadFromMap(map);
			}

			// Assign it to the right view
			symbol.viewUuid = newParent.context.rootSymbol.uuid;
			// Assign it to the right document object
			symbol.context = newParent.context;
			// Make sure it can be looked up from the document level
			newParent.context.symbolsByUuid.put(symbol.uuid, symbol);
			// Add to the parent's children
			MapSymbol direct = newParent.context.symbolsByUuid.get(symbol.parentUuid);
			if (direct != null) {
				if (direct.uuid.compareTo(symbol.uuid) != 0) {
					direct.children.add(symbol);
					direct.childrenByKey.put(symbol.uuid, symbol);
				}
			}

			for (MapSymbol subChild : original.children) {
				itemsToBeCloned.add(subChild);
			}
		}
	}

	public static String findChildUuid(MapSymbol parent, String name) {
		String selectedChild = null;
		for (MapSymbol child : parent.children) {
			Boolean match = child.name.compareToIgnoreCase(name) == 0;
			if (match) {
				selectedChild = child.uuid;
			}
		}
		return selectedChild;
	}

	Boolean isDeferred() {
		return false;
	}
}
