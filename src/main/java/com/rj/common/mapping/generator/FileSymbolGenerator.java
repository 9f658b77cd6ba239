/*
 * Generates map symbols from the rows of delimited text loaded by SqlHelper.loadCsvFromSource. The
 * fields come from XML or a map. commitFields resolves them against overrides after saving their
 * raw text in savedOverrides, and restoreFields puts that raw text back. generate loads the rows
 * once. For each row it feeds the columns into overrides, re-resolves the fields, saves or updates
 * a symbol named from the chosen column and runs the child generators under it.
 */
package com.rj.common.mapping.generator;

import com.prisator.BooleanConverter;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class FileSymbolGenerator extends MapSymbol {
	public String url;
	public String separator;
	public String user;
	public String password;
	public String command;
	public String sqlQueryFieldName;
	public String firstLineHeaderText;
	public Boolean firstLineHeader;

	public FileSymbolGenerator(ViewGeneratorFile file) {
		super(file);
	}

	@Override
	public void readFromXml(XmlElement a_SelectedNode) {
		super.readFromXml(a_SelectedNode);
		url = a_SelectedNode.toDocument(context.document).getValue("strURL", "");
		separator = a_SelectedNode.toDocument(context.document).getValue("strSeparator", "");
		user = a_SelectedNode.toDocument(context.document).getValue("strUser", (String) null);
		password = a_SelectedNode.toDocument(context.document).getValue("strPassword", (String) null);
		command = a_SelectedNode.toDocument(context.document).getValue("strCommand", "");
		sqlQueryFieldName = a_SelectedNode.toDocument(context.document).getValue("strSQLQueryFieldName", "");
		// The header flag defaults to "0"; its text is kept separately so it can be saved and
		// re-resolved, while firstLineHeader holds the parsed value.
		firstLineHeaderText = a_SelectedNode.toDocument(context.document).getValue("strIsFirstLineHeader", "0");
		firstLineHeader = BooleanConverter.parseBoolean(firstLineHeaderText);
	}

	@Override
	public void commitFields(Boolean storeOriginal) {
		super.commitFields(storeOriginal);
		if (storeOriginal) savedOverrides.put("m_strUrl", url);
		url = XmlParameters.computeValue(overrides, null, url);

		if (storeOriginal) savedOverrides.put("m_strSeparator", separator);
		separator = XmlParameters.computeValue(overrides, null, separator);

		if (storeOriginal) savedOverrides.put("m_strUser", user);
		user = XmlParameters.computeValue(overrides, null, user);

		if (storeOriginal) savedOverrides.put("m_strPassword", password);
		password = XmlParameters.computeValue(overrides, null, password);

		if (storeOriginal) savedOverrides.put("m_strCommand", command);
		command = XmlParameters.computeValue(overrides, null, command);

		if (storeOriginal) savedOverrides.put("m_strSQLQueryFieldName", sqlQueryFieldName);
		sqlQueryFieldName = XmlParameters.computeValue(overrides, null, sqlQueryFieldName);

		// The header text is saved rather than the Boolean, so each row re-parses the resolved
		// text with parseBooleanSafe.
		if (storeOriginal) savedOverrides.put("m_strIsFirstLineHeader", firstLineHeaderText);
		firstLineHeader = BooleanConverter.parseBooleanSafe(
			XmlParameters.computeValue(overrides, null, firstLineHeaderText));
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		url = savedOverrides.get("m_strUrl");
		separator = savedOverrides.get("m_strSeparator");
		user = savedOverrides.get("m_strUser");
		password = savedOverrides.get("m_strPassword");
		command = savedOverrides.get("m_strCommand");
		sqlQueryFieldName = savedOverrides.get("m_strSQLQueryFieldName");
		// Re-parses the saved header text, matching how commitFields stores it.
		firstLineHeader = BooleanConverter.parseBooleanSafe(savedOverrides.get("m_strIsFirstLineHeader"));
	}

	public QueryResult executeQuery() {
		// Always uses the shared connection from context.generators; url, user, password, command,
		// separator and the header flag are passed to the loader as they stand after the last
		// commitFields.
		return SqlHelper.loadCsvFromSource(context.generators.connection, url, user, password,
			command, separator, firstLineHeader, context.generators.logger);
	}

	@Override
	public void generate(HashMap<String, String> addedObjects) {
		QueryResult result = executeQuery();
		String infoUuid = null;
		// infoUuid is the parent's saved symbol uuid, or null when there is no parent or the
		// parent has saved nothing yet.
		MapSymbol parentSymbol = context.symbolsByUuid.get(parentUuid);
		if (parentSymbol != null && parentSymbol.symbolInfo != null) {
			infoUuid = parentSymbol.symbolInfo.uuid;
		}

		while (result.next()) {
			// There is no fallback column here: the name is always read from the column named by
			// sqlQueryFieldName.
			String symbolName = result.getString(sqlQueryFieldName);

			Set<String> keys = result.getColumnIndexes().keySet();
			// Every column becomes an override keyed by its name, so the resolved fields can use
			// this row's values.
			for (String key : keys) {
				overrides.put(key, result.getString(key));
			}

			overrides.put("strName", symbolName);
			// Restore, then commit with false: each row starts from the raw templates, and the
			// saved templates stay untouched.
			restoreFields();
			commitFields(false);

			// A symbol already saved under this container, generator uuid and name keeps its uuid;
			// otherwise a random UUID is made.
			com.prisator.MapSymbol symbol = context.dbWriter.findSymbol(infoUuid, uuid, symbolName);

			String uuid;
			if (symbol == null) {
				symbol = new com.prisator.MapSymbol(context.dbWriter);
				uuid = UUID.randomUUID().toString();
			} else {
				uuid = symbol.uuid;
			}

			Integer l_Weight = null;
			// A missing or non-numeric weight or position is saved as null.
			if ((weight != null) && StringUtils.isNumeric(weight)) {
				l_Weight = Integer.parseInt(weight);
			}

			Integer l_XPos = null;
			if ((xPos != null) && StringUtils.isNumeric(xPos)) {
				l_XPos = Integer.parseInt(xPos);
			}

			Integer l_YPos = null;
			if ((yPos != null) && StringUtils.isNumeric(yPos)) {
				l_YPos = Integer.parseInt(yPos);
			}

			symbol.save(uuid, infoUuid, context.rootSymbol.uuid, this.uuid,
				symbolName, symbolType, symbolSubType, description, label, state,
				iconName, backgroundImage, layout, userData, colorSource, l_Weight,
				l_XPos,
				l_YPos);
			// Set before processChildren so that children reading their parent's symbolInfo attach
			// to this row's symbol.
			this.symbolInfo = symbol;

			registerSymbol(addedObjects, symbol);
			processChildren();
		}
	}

	@Override
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t<SymbolGenerator>\n");
		sb.append(super.toXml());
		sb.append("\t\t<strURL>" + StringUtils.escapeXml(url) + "</strURL>\n");
		sb.append("\t\t<strSeparator>" + StringUtils.escapeXml(separator) + "</strSeparator>\n");
		sb.append("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
		sb.append("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
		sb.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		sb.append("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(sqlQueryFieldName) + "</strSQLQueryFieldName>\n");
		// The header flag is written through BooleanConverter.toInteger of the parsed value,
		// matching the "0" default that readFromXml reads.
		sb.append("\t\t<strIsFirstLineHeader>" + BooleanConverter.toInteger(firstLineHeader) + "</strIsFirstLineHeader>\n");
		sb.append("\t</SymbolGenerator>\n");
		return sb.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		url = map.get("strURL");
		separator = map.get("strSeparator");
		user = map.get("strUser");
		password = map.get("strPassword");
		command = map.get("strCommand");
		sqlQueryFieldName = map.get("strSQLQueryFieldName");
		firstLineHeaderText = map.get("strIsFirstLineHeader");
		// A missing header key leaves firstLineHeader false while firstLineHeaderText stays null.
		firstLineHeader = false;
		if (firstLineHeaderText != null)
		{
			firstLineHeader = BooleanConverter.parseBooleanSafe(firstLineHeaderText);
		}
	}
	
	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strURL", url);
		map.put("strSeparator", separator);
		map.put("strUser", user);
		map.put("strPassword", password);
		map.put("strCommand", command);
		map.put("strSQLQueryFieldName", sqlQueryFieldName);
		map.put("strIsFirstLineHeader", firstLineHeaderText);
		return map;
	}

	@Override
	public MapSymbol copy() {
		// The copy is built from toMap output, so it carries the header text rather than the
		// parsed flag.
		FileSymbolGenerator symbol = new FileSymbolGenerator(context);
		symbol.loadFromMap(this.toMap());
		return symbol;
	}
}
