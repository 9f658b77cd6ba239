/*
 * Generates map symbols from the rows of an SQL query. The fields come from XML or a map.
 * commitFields resolves them against the overrides map after keeping their raw text in
 * savedOverrides, and restoreFields puts that raw text back. generate runs executeQuery once. For
 * each row it feeds the columns into overrides, re-resolves the fields, saves or updates a symbol
 * for the row and runs the child generators under it. restoreFields only gets the raw values if
 * commitFields(true) ran earlier.
 */
package com.rj.common.mapping.generator;

import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.XmlElement;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class DatabaseSymbolGenerator extends MapSymbol {
	public String driverName;
	public String manager;
	public String user;
	public String password;
	public String command;
	public String sqlQueryFieldName;

	public DatabaseSymbolGenerator(ViewGeneratorFile file) {
		super(file);
	}

	@Override
	public void readFromXml(XmlElement a_SelectedNode) {
		super.readFromXml(a_SelectedNode);
		// Missing driver, manager, command and field-name elements become empty strings, while
		// missing user and password elements become null.
		driverName = a_SelectedNode.toDocument(context.document).getValue("strDriverName", "");
		manager = a_SelectedNode.toDocument(context.document).getValue("strManager", "");
		user = a_SelectedNode.toDocument(context.document).getValue("strUser", (String) null);
		password = a_SelectedNode.toDocument(context.document).getValue("strPassword", (String) null);
		command = a_SelectedNode.toDocument(context.document).getValue("strCommand", "");
		sqlQueryFieldName = a_SelectedNode.toDocument(context.document).getValue("strSQLQueryFieldName", "");
	}

	@Override
	public void commitFields(Boolean storeOriginal) {
		super.commitFields(storeOriginal);
		// With storeOriginal the unresolved text is kept under an m_ key first, so that later rows
		// can start again from it; with false the saved text is left as it was.
		if (storeOriginal) savedOverrides.put("m_strDriverName", driverName);
		driverName = XmlParameters.computeValue(overrides, null, driverName);

		if (storeOriginal) savedOverrides.put("m_strManager", manager);
		manager = XmlParameters.computeValue(overrides, null, manager);

		if (storeOriginal) savedOverrides.put("m_strUser", user);
		user = XmlParameters.computeValue(overrides, null, user);

		if (storeOriginal) savedOverrides.put("m_strPassword", password);
		password = XmlParameters.computeValue(overrides, null, password);

		if (storeOriginal) savedOverrides.put("m_strCommand", command);
		command = XmlParameters.computeValue(overrides, null, command);

		if (storeOriginal) savedOverrides.put("m_strSQLQueryFieldName", sqlQueryFieldName);
		sqlQueryFieldName = XmlParameters.computeValue(overrides, null, sqlQueryFieldName);
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		// Resets every field to the raw text stored by commitFields(true), which undoes the
		// substitutions made for the previous row.
		driverName = savedOverrides.get("m_strDriverName");
		manager = savedOverrides.get("m_strManager");
		user = savedOverrides.get("m_strUser");
		password = savedOverrides.get("m_strPassword");
		command = savedOverrides.get("m_strCommand");
		sqlQueryFieldName = savedOverrides.get("m_strSQLQueryFieldName");
	}

	@SneakyThrows
	public QueryResult executeQuery() {
		Connection l_SQLConn = context.generators.connection;
		Boolean mustCloseConn = false;

		// A non-empty driver name other than "null" (in any case) opens a separate connection with
		// manager, user and password. "NULL" or "" keeps the shared connection from
		// context.generators, which this method never closes.
		if ( (driverName != null) && (driverName.length() > 0)
			&& (driverName.compareToIgnoreCase("null") != 0)) {
			l_SQLConn = SqlHelper.openConnection(driverName, manager, user,
				password);
			mustCloseConn = true;
		}
		context.generators.logger.info("SQL:Execute command:" + command);
		// The finally block closes only a connection opened here, even when the query throws;
		// @SneakyThrows lets checked SQL exceptions pass without a throws clause.
		try {
			QueryResult result = SqlHelper.executeQuery(l_SQLConn,
				command, SqlHelper.QueryKind.Query);
			result.logAll(context.generators.logger);
			return result;
		} finally {
			// Close connection
			if (mustCloseConn && (l_SQLConn != null)) l_SQLConn.close();
		}
	}

	@Override
	public void generate(HashMap<String, String> addedObjects) {
		QueryResult result = executeQuery();
		String infoUuid = null;
		// The parent generator's current saved symbol becomes the container for every row's
		// symbol; with no parent, or a parent with nothing saved yet, infoUuid stays null.
		MapSymbol parentSymbol = context.symbolsByUuid.get(parentUuid);
		if ((parentSymbol != null) && (parentSymbol.symbolInfo != null)) {
			infoUuid = parentSymbol.symbolInfo.uuid;
		}

		while (result.next()) {
			// The name comes from the first column unless sqlQueryFieldName names a column and is
			// neither blank nor "null".
			String symbolName = result.getStringAt(1);
			if ( (sqlQueryFieldName != null)
				&& (sqlQueryFieldName.compareToIgnoreCase("null") != 0)
				&& (!StringUtils.isBlank(sqlQueryFieldName))) {
				symbolName = result.getString(sqlQueryFieldName);
			}

			Set<String> keys = result.getColumnIndexes().keySet();
			// Each column goes into overrides under its column name, so the fields resolved by
			// commitFields can use this row's values; keys from earlier rows are overwritten.
			for (String key : keys) {
				overrides.put(key, result.getString(key));
			}

			overrides.put("strName", symbolName);
			// Restoring before committing with false makes each row resolve from the raw templates
			// rather than from the previous row's results, and leaves the saved templates intact.
			restoreFields();
			commitFields(false);
			// A symbol already saved under this container, generator uuid and name keeps its uuid
			// and is updated; otherwise a new symbol gets a random UUID.
			com.prisator.MapSymbol symbol = context.dbWriter.findSymbol(
					infoUuid, uuid, symbolName);

			String uuid;
			if (symbol == null) {
				symbol = new com.prisator.MapSymbol(context.dbWriter);
				uuid = UUID.randomUUID().toString();
			} else {
				uuid = symbol.uuid;
			}

			Integer l_Weight = null;
			// Weight and positions are passed only when StringUtils.isNumeric accepts them;
			// otherwise they are passed as null.
			if ((weight != null) && StringUtils.isNumeric(weight))
			{
				l_Weight = Integer.parseInt(weight);
			}

			Integer l_XPos = null;
			if ((xPos != null) && StringUtils.isNumeric(xPos))
			{
				l_XPos = Integer.parseInt(xPos);
			}

			Integer l_YPos = null;
			if ((yPos != null) && StringUtils.isNumeric(yPos))
			{
				l_YPos = Integer.parseInt(yPos);
			}
			symbol.save(uuid, infoUuid, context.rootSymbol.uuid,
					this.uuid, symbolName, symbolType, symbolSubType,
					description, label, state,
					iconName, backgroundImage, layout, userData,
					colorSource,
					l_Weight,
					l_XPos,
					l_YPos
					);
			// Set before processChildren so that child generators, which read their parent's
			// symbolInfo as this method does, attach to this row's symbol.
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
		// Values are escaped for XML. A null field is written as the text "null", which
		// executeQuery and generate treat as unset.
		sb.append("\t\t<strDriverName>" + StringUtils.escapeXml(driverName) + "</strDriverName>\n");
		sb.append("\t\t<strManager>" + StringUtils.escapeXml(manager) + "</strManager>\n");
		sb.append("\t\t<strUser>" + StringUtils.escapeXml(user) + "</strUser>\n");
		sb.append("\t\t<strPassword>" + StringUtils.escapeXml(password) + "</strPassword>\n");
		sb.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		sb.append("\t\t<strSQLQueryFieldName>" + StringUtils.escapeXml(sqlQueryFieldName)
				+ "</strSQLQueryFieldName>\n");
		sb.append("\t</SymbolGenerator>\n");
		return sb.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		// The keys match the XML element names used by toMap, so the two round-trip; a missing key
		// leaves the field null.
		driverName = map.get("strDriverName");
		manager = map.get("strManager");
		user = map.get("strUser");
		password = map.get("strPassword");
		command = map.get("strCommand");
		sqlQueryFieldName = map.get("strSQLQueryFieldName");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strDriverName", driverName);
		map.put("strManager", manager);
		map.put("strUser", user);
		map.put("strPassword", password);
		map.put("strCommand", command);
		map.put("strSQLQueryFieldName", sqlQueryFieldName);
		return map;
	}

	@Override
	public MapSymbol copy() {
		// Builds the copy by feeding toMap output into loadFromMap, so only fields carried by
		// those maps are copied.
		DatabaseSymbolGenerator symbol = new DatabaseSymbolGenerator(context);
		symbol.loadFromMap(this.toMap());
		return symbol;
	}
}
