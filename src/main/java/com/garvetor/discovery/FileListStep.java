/*
 * Produces discovery values from a file listing: it lists files under a root path with a name
 * filter, optionally descending into subfolders, and runs a command over that listing through a
 * temporary-table query on the manager's connection. In line mode a stored keyed result is used
 * first, and the listing fills currentValue only when no key match exists; otherwise every row of
 * the listing becomes a result row with its key. applyOverrides and restoreSaved swap the settings
 * for variable-resolved values and back through savedFields, while toMap, loadFromMap and
 * copyField keep the settings in a string map.
 */
package com.garvetor.discovery;

import com.prisator.BooleanConverter;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListStep extends DiscoveryField {
	public String rootPath;
	public String fileNameFilter;
	public String command;
	public String sqlQueryFieldName;
	public Boolean recursive;
	/**
	 * Raw flag text is kept beside the parsed Boolean so applyOverrides can resolve variables in
	 * it before parsing.
	 */
	public String recursiveText;
	/**
	 * Holds the listing query from the latest execute.
	 */
	QueryResult fileListResult = null;

	public FileListStep() {
	}

	public FileListStep(DiscoveryItem parentItem) {
		super(parentItem);
	}

	public FileListStep(Document docDiscoveryField, DiscoveryItem parentItem) {
		super(docDiscoveryField, parentItem);
	}

	@Override
	public void load() {
		super.load();
		this.method = "FileList";
		this.rootPath = document.getValue("strRootPath", "");
		this.fileNameFilter = document.getValue("strFileNameFilter", "");
		this.command = document.getValue("strCommand", "");
		this.sqlQueryFieldName = document.getValue("strSQLQueryFieldName", "");
		// An absent flag defaults to "0", which parses to false, so listing is non-recursive
		// unless configured.
		this.recursiveText = document.getValue("fRecursive", "0");
		this.recursive = BooleanConverter.parseBoolean(this.recursiveText);
	}

	@Override
	public void applyOverrides(Boolean saveOriginal) {
		super.applyOverrides(saveOriginal);

		// Each original value is saved under its m_ key before it is replaced, so restoreSaved can
		// put back the unresolved text; with saveOriginal false, earlier saved values stay as they
		// were.
		if (saveOriginal)
			savedFields.put("m_strRootPath", this.rootPath);
		this.rootPath = XmlParameters.computeValue(variables, null, this.rootPath);

		if (saveOriginal)
			savedFields.put("m_strFileNameFilter", this.fileNameFilter);
		this.fileNameFilter = XmlParameters.computeValue(variables, null, this.fileNameFilter);

		if (saveOriginal)
			savedFields.put("m_strCommand", this.command);
		this.command = XmlParameters.computeValue(variables, null, this.command);

		if (saveOriginal)
			savedFields.put("m_strSQLQueryFieldName", this.sqlQueryFieldName);
		this.sqlQueryFieldName = XmlParameters.computeValue(variables, null, this.sqlQueryFieldName);

		if (saveOriginal)
			savedFields.put("m_strRecursive", this.recursiveText);
		String recursiveValue = XmlParameters.computeValue(variables, null, this.recursiveText);
		// The resolved text is parsed with parseBooleanSafe here, while load uses parseBoolean.
		this.recursive = BooleanConverter.parseBooleanSafe(recursiveValue);
	}

	@Override
	public void restoreSaved() {
		super.restoreSaved();
		this.rootPath = savedFields.get("m_strRootPath");
		this.fileNameFilter = savedFields.get("m_strFileNameFilter");
		this.command = savedFields.get("m_strCommand");
		this.sqlQueryFieldName = savedFields.get("m_strSQLQueryFieldName");
		this.recursive = BooleanConverter.parseBooleanSafe(savedFields.get("m_strRecursive"));
	}

	/*
	 * List the files under rootPath and run the command over them.
	 */
	public QueryResult openQuery() {
		ArrayList<ArrayList<String>> files;
		QueryResult dsResult;
		// Each inner list holds one file's details; that table is the input the command runs over
		// in the next call.
		files = FileUtils.listDetails(rootPath, fileNameFilter, recursive);
		dsResult = SqlHelper.queryWithTempTableResult(discoveryItem.manager.connection, command, files, true, true, null, true,
				false);
		return dsResult;
	}

	@Override
	public void execute() {
		String fieldValue;

		if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
			QueryResult dsKeyedResult = this.getKeyValue();

			// A stored row for this key wins: its first column becomes the value and no listing is
			// done.
			if (dsKeyedResult != null && dsKeyedResult.next()) {
				this.currentValue = dsKeyedResult.getStringAt(1);
			} else {
				// No SQL result yet. Do a list based on rootPath.
				this.fileListResult = this.openQuery();

				// Only the first row of the listing is read; with no rows, currentValue keeps
				// whatever it held before.
				if (fileListResult.next()) {
					fieldValue = fileListResult.getString(this.sqlQueryFieldName);
					this.currentValue = fieldValue;
				}

				// applyValueFunction runs only after a fresh listing, not when the value came from
				// the keyed result.
				applyValueFunction(variables);
			}
		} else { // Normal Mode
			resultRows = new ArrayList<ArrayList<String>>();
			fileListResult = this.openQuery();

			while (fileListResult.next()) {
				// Each row holds three entries in this order: the field name, its value in the
				// current listing row, and the key built from that row.
				ArrayList<String> row = new ArrayList<String>();
				row.add(this.sqlQueryFieldName);
				fieldValue = fileListResult.getString(this.sqlQueryFieldName);
				row.add(fieldValue);
				String key = buildKeyFromFields(fileListResult);
				row.add(key);
				resultRows.add(row);
			}

			// The keyed index is built from the same query result after every row has been read,
			// and the result is rewound afterwards.
			keyedResults = fileListResult.indexBy(tableKeyFieldName);
			fileListResult.rewind();
		}

		parseRows();
	}

	@Override
	public String toXml() {
		// Null settings are replaced by empty strings in the fields themselves, not only in the
		// output.
		if (rootPath == null)
			rootPath = "";

		if (fileNameFilter == null)
			fileNameFilter = "";

		if (command == null)
			command = "";

		if (sqlQueryFieldName == null)
			sqlQueryFieldName = "";

		StringBuilder xml = new StringBuilder(super.toXml());
		xml.append("\t\t<strRootPath>" + rootPath + "</strRootPath>\n");
		xml.append("\t\t<strFileNameFilter>" + fileNameFilter + "</strFileNameFilter>\n");
		// Only the command is XML-escaped; the other values are written as they are.
		xml.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		xml.append("\t\t<strSQLQueryFieldName>" + sqlQueryFieldName + "</strSQLQueryFieldName>\n");
		xml.append("\t\t<fRecursive>" + BooleanConverter.toInteger(this.recursive) + "</fRecursive>\n");
		return xml.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> row) {
		super.loadFromMap(row);
		this.rootPath = row.get("strRootPath");
		this.fileNameFilter = row.get("strFileNameFilter");
		this.command = row.get("strCommand");
		this.sqlQueryFieldName = row.get("strSQLQueryFieldName");

		// A missing value or the text "null" gives false; numeric text is true when non-zero, so
		// "0" gives false and "2" gives true; any other text goes to parseBoolean, which is how
		// the "true" written by toMap is read back.
		if (row.get("fRecursive") != null && row.get("fRecursive").compareToIgnoreCase("null") != 0) {
			if (StringUtils.isNumeric(row.get("fRecursive")))
				this.recursive = BooleanConverter.isNonZero(Integer.parseInt(row.get("fRecursive")));
			else
				this.recursive = BooleanConverter.parseBoolean(row.get("fRecursive"));
		} else
			this.recursive = false;
	}

	@Override
	public HashMap<String, String> toMap() {
		Object oRedirection = null;
		HashMap<String, String> _result = null;
		_result = super.toMap();
		_result.put("strRootPath", this.rootPath);
		_result.put("strFileNameFilter", this.fileNameFilter);
		_result.put("strCommand", this.command);
		_result.put("strSQLQueryFieldName", this.sqlQueryFieldName);
		// The flag is stored as "true" or "false" here, while toXml writes it as an integer.
		_result.put("fRecursive", this.recursive.toString());
		return _result;
	}

	@Override
	public DiscoveryField copyField() {
		FileListStep _e = new FileListStep(this.discoveryItem);
		HashMap<String, String> _row = this.toMap();
		_e.loadFromMap(_row);
		return _e;
	}
}
