/*
 * Defines an abstract field of a discovery item that is configured from an XML document or a
 * string map and can be written back to XML or a map. Each run goes through process: it saves the
 * configured settings, substitutes run variables into them, lets the subclass's execute produce
 * currentValue and/or resultRows, optionally reshapes those rows with a final SQL query, and then
 * restores the saved settings. Data parsers, the key query and the collect/build helpers read and
 * rewrite the same shared state (currentValue, resultRows, keyedResults). load needs the
 * two-argument constructor, and restoreSaved depends on an earlier applyOverrides(true).
 */
package com.garvetor.discovery;

import com.prisator.BooleanConverter;
import com.prisator.ExceptionFormatter;
import com.prisator.ListUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.rj.common.dataparser.DataParser;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.naming.NamingException;

/**
 * Subclasses supply execute and copyField, and the ItemDescriptor methods at the end of the class
 * delegate to fieldId, method and copyField.
 */
public abstract class DiscoveryField implements ItemDescriptor {
	/**
	 * Each constructor sets this to a random UUID, and load replaces it with strId when the
	 * document has one.
	 */
	public String 				fieldId = null;
	public DiscoveryItem		discoveryItem = null;
	/**
	 * The constructors set only one of lineItem and itemGroup, and collectValues, collectValuesFor
	 * and buildMap read whichever is non-null.
	 */
	DiscoveryLineItem			lineItem = null;
	DiscoveryTable					itemGroup = null;
	/**
	 * Only the two-argument constructor sets this, and load dereferences it.
	 */
	Document						document = null;
	public String				tableField = null;
	public String				tableFieldDescription = null;
	public String				fieldType = null;
	/**
	 * originalValue is the configured value, and currentValue is the working value that process
	 * resets from it on every run.
	 */
	public String				originalValue = null;
	public String				currentValue = null;
	public String				valueFunction = null;
	public String				uniqueFieldQuery = null;
	public String				method = null;
	public Boolean				isKey = false;
	/**
	 * The raw flag text is kept next to isKey so that applyOverrides can recompute the Boolean
	 * after substituting variables.
	 */
	String						keyFlag;
	String						finalSQLQuery = null;
	String						finalSQLFieldName = null;
	String						finalSQLTableKeyName = null;
	/**
	 * processFinalSQLQuery sets this to the rewound query result, or to null when it returns early
	 * or the query yields nothing.
	 */
	public QueryResult			resultSet = null;
	public Boolean				isTableKey = false;
	String 						tableKeyFlag;
	Boolean						checked = false;
	String						pendingValue;
	/**
	 * The row layout depends on who filled it: setSingleResult and populateFromKeyMap put a header
	 * row first, while processFinalSQLQuery writes rows of [field name, value, key values].
	 */
	ArrayList<ArrayList<String>>	resultRows = null;
	/**
	 * Maps a key value to a column-name-to-value map, built either from the final query or by
	 * parseRows for line items.
	 */
	HashMap<String, HashMap<String, String>> keyedResults = null;
	/**
	 * Snapshot written by applyOverrides(true) under fixed keys and read back by restoreSaved.
	 */
	HashMap<String, String> 	savedFields = new HashMap<String, String>();
	public	String 				tableKeyFieldName; // Optional: Needed for complex key fields
	public  Boolean				skipProtocolIfFails = false;	// Skip the current protocol if the row cannot be added
	String						skipFlag;
	/**
	 * Variables from the current process call, which applyOverrides substitutes into the settings.
	 */
	HashMap<String, String>		variables;
	public ArrayList<DataParser> dataParsers = new ArrayList<DataParser>();
	/**
	 * Holds only the output of the most recent parseData call made inside parseRows.
	 */
	ArrayList<ArrayList<String>> parsedRows = new ArrayList<ArrayList<String>>();

	/**
	 * process calls this after overrides are applied and before the final SQL query runs; it is
	 * expected to leave its output in currentValue and/or resultRows.
	 */
	abstract public void execute() throws IOException, InterruptedException, SQLException, NamingException;

	public DiscoveryField(){
	}

	/**
	 * A type of "Line" (any case) selects the line-item view, and any other type is cast to
	 * DiscoveryTable, which throws ClassCastException if the item is not a table.
	 */
	public DiscoveryField(DiscoveryItem discoveryItem){
		this.discoveryItem = discoveryItem;
		if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0)
			this.lineItem = (DiscoveryLineItem)discoveryItem;
		else
			this.itemGroup = (DiscoveryTable)discoveryItem;
		fieldId = UUID.randomUUID().toString();
	}

	/**
	 * Here the choice depends on whether className contains "DiscoveryLineItem", not on the type
	 * field that the other constructor uses.
	 */
	public DiscoveryField(Document document, DiscoveryItem discoveryItem) {
		this.document = document;
		this.discoveryItem = discoveryItem;
		if (discoveryItem.className.indexOf("DiscoveryLineItem") != -1)
			this.lineItem = (DiscoveryLineItem)discoveryItem;
		else
			this.itemGroup = (DiscoveryTable)discoveryItem;
		fieldId = UUID.randomUUID().toString();
	}

	/**
	 * Reads the settings from document, falling back to these defaults: the existing UUID when
	 * strId is missing, "None" for the value function, and "0" for each flag. Each DataParser
	 * element becomes a parser, added in document order.
	 */
	public void load () {
		fieldId = document.getValue("strId", fieldId);
		method = document.getValue("strMethod");
		tableField = document.getValue("strTableField");
		tableFieldDescription = document.getValue("strTableFieldDescription", (String)null);
		fieldType = document.getValue("strFieldType");
		originalValue = document.getValue("strValue", (String)null);
		valueFunction = document.getValue("strValueFunction", "None");
		// The flag text is stored as well as the parsed Boolean, because applyOverrides and
		// restoreSaved recompute the flags from the text.
		keyFlag = document.getValue("fIsKey", "0");
		isKey = BooleanConverter.parseBoolean(keyFlag);
		skipFlag = document.getValue("fSkipProtocolIfFails", "0");
		skipProtocolIfFails = BooleanConverter.parseBoolean(skipFlag);
		uniqueFieldQuery = document.getValue("strUniqueFieldQuery", (String)null);
		finalSQLQuery = document.getValue("strFinalSQLQuery", (String)null);
		finalSQLFieldName = document.getValue("strFinalSQLFieldName", (String)null);
		finalSQLTableKeyName = document.getValue("strFinalSQLTableKeyName", (String)null);
		tableKeyFlag = document.getValue("fIsTableKey", "0");
		isTableKey = BooleanConverter.parseBoolean(tableKeyFlag);
		tableKeyFieldName = document.getValue("strTableKeyFieldName", (String)null);
		for (XmlElement parser : document.findElements("DataParser")) {
			DataParser newParser = new DataParser(parser.toDocument(document), this, discoveryItem.name, tableField, discoveryItem.manager.logger, discoveryItem.manager.connection);
			dataParsers.add(newParser);
		}
	}

	/**
	 * Exceptions from any step are logged and swallowed, so the caller gets no sign that a run
	 * failed.
	 */
	public void process(HashMap<String, String> variables) {
		try {
			this.discoveryItem.manager.logger.info("Field.Item::process::Start::DiscoveryItem="+this.discoveryItem.name+" Method="+this.method+" Type="+this.fieldType+" Table Field="+this.tableField);

			this.variables = variables;
			// Clearing the output of the previous run keeps stale rows or values from feeding into
			// populateResults or the final query.
			this.currentValue = this.originalValue;
			this.resultRows = null;
			this.keyedResults = null;

			// Passing true snapshots every setting before it is overwritten, which is what
			// restoreSaved reads.
			applyOverrides(true);

			// The finally block undoes the overrides even when execute throws, and it also reverts
			// any finalSQLTableKeyName or finalSQLFieldName defaults that processFinalSQLQuery or
			// populateResults assigned during the run.
			try {
				this.execute(); // Runs the field's method

				// Perform a final SQL Query if one exists
				processFinalSQLQuery();
			} finally {
				restoreSaved();
			}

			this.discoveryItem.manager.logger.info("Field.Item::process::Stop::DiscoveryItem="+this.discoveryItem.name+" Method="+this.method+" Type="+this.fieldType+" Table Field="+this.tableField);

			if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0)
				this.discoveryItem.manager.logger.info("Field.Item::process::Value Returned="+this.currentValue);
		} catch (Exception e) {
			ExceptionFormatter.logTrace(e, this.discoveryItem.manager.logger);
		}
	}

	/**
	 * Table items with no rows stop here. Line items go on, because populateResults can build a
	 * one-cell table from currentValue.
	 */
	public void processFinalSQLQuery() {
		resultSet = null;

		if ((this.resultRows == null || this.resultRows.size() <= 0) && this.discoveryItem.type.compareToIgnoreCase("Line") != 0) 
			return;

		// A query that is missing, blank or the literal text "null" disables this step; toXml
		// writes "null" for unset fields.
		if (this.finalSQLQuery == null || this.finalSQLQuery.length() <= 0 || StringUtils.isBlank(finalSQLQuery) || this.finalSQLQuery.compareToIgnoreCase("null") == 0)
			return; // Nothing to do

		if (this.finalSQLFieldName == null || this.finalSQLFieldName.length() <= 0) 
			return; // Nothing to do

		// The key name falls back to the field name, so a field name "Total" with a blank key name
		// indexes the results by "Total".
		if (this.finalSQLTableKeyName == null || this.finalSQLTableKeyName.length() == 0 || this.finalSQLTableKeyName.compareToIgnoreCase("null") == 0)
			this.finalSQLTableKeyName = finalSQLFieldName;

		// After this call a line item has a header row and a value row, and a table item keeps its
		// existing rows.
		populateResults();
		
		String sourceData;
		// Load this.resultRows into a datatable

		sourceData = com.prisator.StringUtils.joinRows(this.resultRows);

		// Execute the SQL Query using the source data & include final sql field name and key name
		this.discoveryItem.manager.logger.info("processFinalSQLQuery::"+"Processing sql command:\n"+finalSQLQuery);
		// The joined rows are sent with ";" as the delimiter, together with the final query,
		// through the manager's connection.
		QueryResult qs = SqlHelper.loadDelimitedRows(this.discoveryItem.manager.connection, sourceData, finalSQLQuery, ";", true, this.discoveryItem.manager.logger);

		// Replace the contents of resultRows with the values returned from the resultset
		this.resultRows.clear();

		if (qs != null) {
			// Each result row becomes [finalSQLFieldName, value, the key column's values].
			while (qs.next()) {
				ArrayList<String> values = new ArrayList<String>();
				values.add(finalSQLFieldName);
				String value = "";
				// The check above only rejects null or empty names, so a name of "null" or
				// whitespace falls through to the first column.
				if (finalSQLFieldName != null && finalSQLFieldName.length() != 0 && finalSQLFieldName.compareToIgnoreCase("null") != 0 &&  !StringUtils.isBlank(finalSQLFieldName))
					value = qs.getString(finalSQLFieldName);
				else
					value = qs.getStringAt(1);
				values.add(value);
				values.add(qs.valuesOf(finalSQLTableKeyName));
				this.resultRows.add(values);
			}
			// Results are indexed by the key column, and the cursor is rewound so that whatever
			// later reads resultSet starts at the first row.
			keyedResults = qs.indexBy(this.finalSQLTableKeyName);
			qs.rewind();
		}

		// If DiscoveryLineItem, populate this.currentValue with finalSQLField,
		// Leaving the rest empty
		if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0) {
			// For a line item, the value becomes the second cell of the first result row, or null
			// when the query returned no rows.
			this.currentValue = null;
			if (this.resultRows.size() > 0)
				this.currentValue = this.resultRows.get(0).get(1);
		}
		resultSet = qs;
	}
	
	/**
	 * For a line item with no rows yet, this builds a header/value pair, using tableField as the
	 * header when no final field name is set. Otherwise it tries to build rows from keyedResults.
	 */
	public void populateResults() {
		if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0 && this.resultRows == null) {
			// Load line item field up so the script can access it like a datatable
			if (this.finalSQLFieldName == null)
				this.finalSQLFieldName = this.tableField;
			setSingleResult(this.finalSQLFieldName, this.currentValue);
		} else {
			populateFromKeyMap();
		}
	}
	
	/**
	 * Each setting is passed through XmlParameters.computeValue with the current variables. The
	 * flags are recomputed from their raw text with parseBooleanSafe. With saveOriginal false
	 * nothing is saved, and substitution runs on values that may already be substituted.
	 */
	public void applyOverrides(Boolean saveOriginal) {
		// Compute each of the variables for this item using the supplied list of variable overrides

		if (saveOriginal) {
			savedFields.clear();
			savedFields.put("m_strTableField", this.tableField);
		}
		// The original is saved before this assignment overwrites it, so the save must stay ahead
		// of the substitution for each field.
		this.tableField = XmlParameters.computeValue(variables, null, this.tableField);

		if (saveOriginal)
			savedFields.put("m_strTableFieldDescription", this.tableFieldDescription);
		this.tableFieldDescription = XmlParameters.computeValue(variables, null, this.tableFieldDescription);

		if (saveOriginal)
			savedFields.put("m_strFieldType", this.fieldType);
		this.fieldType = XmlParameters.computeValue(variables, null, this.fieldType);
		if (saveOriginal)
			savedFields.put("m_strOriginalValue", this.originalValue);
		this.originalValue = XmlParameters.computeValue(variables, null, this.originalValue);
		if (saveOriginal)
			savedFields.put("m_strValueFunction", this.valueFunction);
		this.valueFunction = XmlParameters.computeValue(variables, null, this.valueFunction);
		if (saveOriginal)
			savedFields.put("m_strIsKey", this.keyFlag);
		this.isKey = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(variables, null, this.keyFlag));
		if (saveOriginal)
			savedFields.put("m_strSkipProtocolIfFails", this.skipFlag);
		this.skipProtocolIfFails = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(variables, null, this.skipFlag));
		if (saveOriginal)
			savedFields.put("m_strUniqueFieldQuery", this.uniqueFieldQuery);
		this.uniqueFieldQuery = XmlParameters.computeValue(variables, null, this.uniqueFieldQuery);
		if (saveOriginal)
			savedFields.put("m_strFinalSQLQuery", this.finalSQLQuery);
		this.finalSQLQuery = XmlParameters.computeValue(variables, null, this.finalSQLQuery);
		if (saveOriginal)
			savedFields.put("m_strFinalSQLFieldName", this.finalSQLFieldName);
		this.finalSQLFieldName = XmlParameters.computeValue(variables, null, this.finalSQLFieldName);
		if (saveOriginal)
			savedFields.put("m_strFinalSQLTableKeyName", this.finalSQLTableKeyName);
		this.finalSQLTableKeyName = XmlParameters.computeValue(variables, null, this.finalSQLTableKeyName);
		if (saveOriginal)
			savedFields.put("m_strIsTableKey", this.tableKeyFlag);
		this.isTableKey = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(variables, null, this.tableKeyFlag));
		if (saveOriginal)
			savedFields.put("m_strTableKeyFieldName", this.tableKeyFieldName);
		this.tableKeyFieldName = XmlParameters.computeValue(variables, null, this.tableKeyFieldName);
	}

	/**
	 * Reads back the keys written by applyOverrides(true). Without such a snapshot every string
	 * setting becomes null, because HashMap.get returns null for missing keys.
	 */
	public void restoreSaved() {
		// Restore the original variables saved by the applyOverrides method
		// that were temporally overridden
		this.tableField = savedFields.get("m_strTableField");
		this.tableFieldDescription = savedFields.get("m_strTableFieldDescription");
		this.fieldType = savedFields.get("m_strFieldType");
		this.originalValue = savedFields.get("m_strOriginalValue");
		this.valueFunction = savedFields.get("m_strValueFunction");
		// The raw flag strings were never overwritten, so only the Booleans need to be reparsed.
		this.isKey = BooleanConverter.parseBooleanSafe(savedFields.get("m_strIsKey"));
		this.skipProtocolIfFails = BooleanConverter.parseBooleanSafe(savedFields.get("m_strSkipProtocolIfFails"));
		this.uniqueFieldQuery = savedFields.get("m_strUniqueFieldQuery");
		this.isTableKey = BooleanConverter.parseBooleanSafe(savedFields.get("m_strIsTableKey"));
		this.tableKeyFieldName = savedFields.get("m_strTableKeyFieldName");
		this.finalSQLQuery = savedFields.get("m_strFinalSQLQuery");
		this.finalSQLFieldName = savedFields.get("m_strFinalSQLFieldName");
		this.finalSQLTableKeyName = savedFields.get("m_strFinalSQLTableKeyName");
	}

	/**
	 * Parsers run in list order, and a later parser only runs while the results are still null or
	 * empty, so the first non-empty output wins. The method returns null for null or empty data,
	 * or when there are no parsers.
	 */
	public ArrayList<ArrayList<String>> parseData(String data) {
		ArrayList<ArrayList<String>> results = null;
		
		if (data != null && data.length() > 0 && this.dataParsers.size() > 0) {
			// Process any defined data parsers
			for (DataParser parser : this.dataParsers) {
				if (results == null || results.size() == 0)
					results = parser.parseInto(data, results);
			}
			this.discoveryItem.manager.logger.info("Results of processing Data parser for:"+this.tableField+" of type:"+this.fieldType);
			ListUtils.logRows(this.discoveryItem.manager.logger, results);
		}
		return results;
	}

	/**
	 * For table items that have rows, each cell is replaced in place by the first cell of its
	 * parsed output. Line items, and table items with only a currentValue, instead parse
	 * currentValue as a whole.
	 */
	public void parseRows() {
		// Apply parsers to all rows
		if (this.discoveryItem.type.compareToIgnoreCase("Line") != 0 && (this.currentValue == null || this.resultRows != null)) {
			if (this.resultRows != null) {
				for (ArrayList<String> row : this.resultRows) {
					for (Integer ix = 0; ix < row.size(); ix++) {
						// parsedRows is overwritten for every cell, so after the loop it holds
						// only the output for the last cell.
						this.parsedRows = parseData(row.get(ix));
						if (this.parsedRows != null && this.parsedRows.size() > 0 && this.parsedRows.get(0).size() > 0)
							row.set(ix, this.parsedRows.get(0).get(0));
					}

				}
			}
		} else {
			this.parsedRows = parseData(this.currentValue);
			// At least two rows are needed here, a header and one data row. Single-row output
			// leaves every field unchanged.
			if (this.parsedRows != null && this.parsedRows.size() > 1 && this.parsedRows.get(0).size() > 0) {
				if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0) {
					// For example, parsed rows [[name,size],[disk1,40]] give currentValue "disk1"
					// and keyedResults {disk1:{name:disk1,size:40}}.
					this.currentValue = this.parsedRows.get(1).get(0); // Select first value... Only first is used in a line item anyway
					// Copy data rows to result rows
					HashMap<String, String> values = new HashMap<String, String>();
					// The data row must have at least as many cells as the header, or get throws
					// IndexOutOfBoundsException.
					for (Integer ix = 0; ix < this.parsedRows.get(0).size() ; ix++) {
						values.put(this.parsedRows.get(0).get(ix), this.parsedRows.get(1).get(ix));
					}
					this.keyedResults = new HashMap<String, HashMap<String, String>>();
					this.keyedResults.put(this.currentValue, values);
					this.resultRows = this.parsedRows;
				} else
					this.resultRows = this.parsedRows;  // update the rows & let the field decide what to do with these
			}
		}
	}


	public void applyValueFunction(HashMap<String, String> variables) {
		// The value function is passed as the expression argument, and the current value is passed
		// as the value it works on.
		this.currentValue = XmlParameters.computeValue(variables, this.valueFunction, this.currentValue);
	}
	
	/**
	 * Only key fields do anything: they mark the item as a possible update line and, if a unique
	 * query is configured, run it after substituting the item's parameters. The method returns
	 * null when the field is not a key or has no query.
	 */
	public QueryResult getKeyValue() {
		// Check if a key field & a key value Exists
		// If not then check the custom sql statement
		// & depending on the result set's count do other actions

		QueryResult qs = null;
		Boolean curKeyValueExists = false;
		if (this.isKey) {
			// Mark items as "Possible" updateable line
			this.discoveryItem.possibleUpdateLine = true;
			
			// Only do a query if one is supplied
			if (this.uniqueFieldQuery != null) {
				// Substitute query with keyValues 
				String sql = SqlHelper.substituteParameters(this.uniqueFieldQuery, this.discoveryItem.parameters);
				
				this.discoveryItem.manager.logger.info("Field.Item::GetKeyValue::"+sql);
	
				// Run the query using the sql connection
				// Save the results
				qs = SqlHelper.executeQuery(this.discoveryItem.manager.connection, sql, SqlHelper.QueryKind.Query);
				
				// Any returned row counts as the key already existing. With no rows, or no query
				// at all, the item is flagged initialized.
				if (qs.getRowCount() > 0) {
					curKeyValueExists = true;
					this.discoveryItem.manager.logger.info("Field.Item::GetKeyValue::Key found. Rs Count="+qs.getRowCount());
				} else
					this.discoveryItem.manager.logger.info("Field.Item::GetKeyValue::Key not found.");
			}
			if (!curKeyValueExists) {
				this.discoveryItem.initialized = true;
			}
			
		} else
			this.discoveryItem.manager.logger.info("getKeyValue::Not a key field operation skipped.");
		return qs;
	}

	/**
	 * Eight fields are permanently changed from null to "" as a side effect. The two final-SQL
	 * names are not, so string concatenation writes a null one as "null", which
	 * processFinalSQLQuery treats as unset.
	 */
	public String toXml() {
		if (this.method == null) this.method = "";
		if (this.tableField == null) this.tableField = "";
		if (this.tableFieldDescription == null) this.tableFieldDescription = "";
		if (this.fieldType == null) this.fieldType = "";
		if (this.originalValue == null) this.originalValue = "";
		if (this.uniqueFieldQuery == null) this.uniqueFieldQuery = "";
		if (this.valueFunction == null) this.valueFunction = "";
		if (this.tableKeyFieldName == null) this.tableKeyFieldName = "";

		// Only the two SQL strings are XML-escaped. The other values are inserted verbatim, and
		// the flags are written as integers.
		String xml = 
			"\t\t<strId>" + this.fieldId + "</strId>\n" +
			"\t\t<strMethod>" + this.method + "</strMethod>\n" +
			"\t\t<strTableField>" + this.tableField + "</strTableField>\n" +
			"\t\t<strTableFieldDescription>" + this.tableFieldDescription + "</strTableFieldDescription>\n" +
			"\t\t<strFieldType>" + this.fieldType + "</strFieldType>\n" +
			"\t\t<strValue>" + this.originalValue + "</strValue>\n" + 
			"\t\t<strUniqueFieldQuery>" + StringUtils.escapeXml(this.uniqueFieldQuery) + "</strUniqueFieldQuery>\n" + 
			"\t\t<strValueFunction>" + this.valueFunction + "</strValueFunction>\n" +
			"\t\t<strFinalSQLQuery>" + StringUtils.escapeXml(this.finalSQLQuery) + "</strFinalSQLQuery>\n" +
			"\t\t<strFinalSQLFieldName>" + this.finalSQLFieldName + "</strFinalSQLFieldName>\n" +
			"\t\t<strFinalSQLTableKeyName>" + this.finalSQLTableKeyName + "</strFinalSQLTableKeyName>\n" +
			"\t\t<fIsKey>" + BooleanConverter.toInteger(this.isKey) + "</fIsKey>\n" +
			"\t\t<fSkipProtocolIfFails>" + BooleanConverter.toInteger(this.skipProtocolIfFails) + "</fSkipProtocolIfFails>\n" +
			"\t\t<fIsTableKey>" + BooleanConverter.toInteger(this.isTableKey) + "</fIsTableKey>\n" +
			"\t\t<strTableKeyFieldName>" + this.tableKeyFieldName + "</strTableKeyFieldName>\n";

		// Append all the parsers' xml
		for (DataParser parser : this.dataParsers)
			xml += parser.toXml();

		return xml;
	}

	public void loadFromMap(HashMap<String, String> map) {
		// When the name changes (ignoring case) or was null, the field is registered under its new
		// name in fieldItemsByName. With a non-null tableField, the map must contain
		// strTableField, or compareToIgnoreCase throws NullPointerException.
		if (tableField == null || tableField.compareToIgnoreCase(map.get("strTableField")) != 0) {
			String oldTableField = tableField;
			tableField = map.get("strTableField");
			// Update fieldItemsByName table
			this.discoveryItem.fieldItemsByName.remove(oldTableField);
			this.discoveryItem.fieldItemsByName.put(tableField, this);
		}
		
		tableFieldDescription = map.get("strTableFieldDescription");
		method = map.get("strMethod");
		fieldType = map.get("strFieldType");
		originalValue = map.get("strValue");
		uniqueFieldQuery = map.get("strUniqueFieldQuery");
		valueFunction = map.get("strValueFunction");
		finalSQLQuery = map.get("strFinalSQLQuery");
		finalSQLFieldName = map.get("strFinalSQLFieldName");
		finalSQLTableKeyName = map.get("strFinalSQLTableKeyName");
		// A missing or "null" flag is false, numeric text is true when non-zero (so "2" is true
		// and "0" is false), and any other text goes to parseBoolean.
		if (map.get("fIsKey") == null || map.get("fIsKey").compareToIgnoreCase("null") == 0)
			isKey = false;
		else
			if (StringUtils.isNumeric(map.get("fIsKey")))
				isKey = BooleanConverter.isNonZero(Integer.parseInt(map.get("fIsKey")));
			else
				isKey = BooleanConverter.parseBoolean(map.get("fIsKey"));
		// The raw flag text is rebuilt in integer form so that later applyOverrides and
		// restoreSaved calls compute from the new value.
		keyFlag = String.valueOf(BooleanConverter.toInteger(isKey));
		
		if (map.get("fSkipProtocolIfFails") == null || map.get("fSkipProtocolIfFails").compareToIgnoreCase("null") == 0)
			skipProtocolIfFails = false;
		else
			if (StringUtils.isNumeric(map.get("fSkipProtocolIfFails")))
				skipProtocolIfFails = BooleanConverter.isNonZero(Integer.parseInt(map.get("fSkipProtocolIfFails")));
			else
				skipProtocolIfFails = BooleanConverter.parseBoolean(map.get("fSkipProtocolIfFails"));
		skipFlag = String.valueOf(BooleanConverter.toInteger(skipProtocolIfFails));

		if (map.get("fIsTableKey") == null || map.get("fIsTableKey").compareToIgnoreCase("null") == 0)
			isTableKey = false;
		else 
			if (StringUtils.isNumeric(map.get("fIsTableKey")))
				isTableKey = BooleanConverter.isNonZero(Integer.parseInt(map.get("fIsTableKey")));
			else
				isTableKey = BooleanConverter.parseBoolean(map.get("fIsTableKey"));
		tableKeyFlag = String.valueOf(BooleanConverter.toInteger(isTableKey));

		tableKeyFieldName = map.get("strTableKeyFieldName");	
	}
	
	/**
	 * Flags are written as "true"/"false". loadFromMap accepts these through its non-numeric
	 * parseBoolean branch. fieldId is neither written here nor read there.
	 */
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("strMethod", this.method);
		map.put("strTableField", this.tableField);
		map.put("strTableFieldDescription", this.tableFieldDescription);
		map.put("strFieldType", this.fieldType);
		map.put("strValue", this.originalValue);
		map.put("strUniqueFieldQuery", this.uniqueFieldQuery);
		map.put("strValueFunction", this.valueFunction);
		map.put("strFinalSQLQuery", this.finalSQLQuery);
		map.put("strFinalSQLFieldName", this.finalSQLFieldName);
		map.put("strFinalSQLTableKeyName", this.finalSQLTableKeyName);
		map.put("fIsKey", this.isKey.toString());
		map.put("fSkipProtocolIfFails", this.skipProtocolIfFails.toString());
		map.put("fIsTableKey", this.isTableKey.toString());
		map.put("strTableKeyFieldName", this.tableKeyFieldName);
		return map;
	}

	abstract public DiscoveryField copyField();

	/**
	 * Returns the first parser whose id matches without regard to case, or null if none matches.
	 * Later matches are ignored because of the null check.
	 */
	public DataParser findDataParser(String ParserId) {
		DataParser parser = null;
		for (DataParser p : this.dataParsers) {
			if (parser == null && p.parserId.compareToIgnoreCase(ParserId) == 0)
				parser = p;
		}
		return parser;
	}

	@Override
	public String getTitle() {
		return fieldId;
	}

	@Override
	public String getDescription() {
		return this.method;
	}

	@Override
	public ItemDescriptor copy() {
		return copyField();
	}

	/**
	 * Looks up each comma-separated name in tableKeyFieldName and joins the values with no
	 * separator, so "host,port" with values "a" and "80" gives "a80". Names are not trimmed, and a
	 * null tableKeyFieldName gives "".
	 */
	public String buildKeyFromFields(QueryResult qs) {
		String keyValue = "";
		if (this.tableKeyFieldName != null) {
			// Loop through all the fields and construct
			// key
			String[] fields = this.tableKeyFieldName.split(",");
			for (String fieldName : fields) {
				keyValue += qs.getString(fieldName);
			}
			
		}
		return keyValue;
	}

	/**
	 * Replaces resultRows with a two-row table: a header row holding fieldName and a value row
	 * holding fieldValue.
	 */
	public void setSingleResult(String fieldName, String fieldValue) {
		this.resultRows = new ArrayList<ArrayList<String>>();
		this.resultRows.clear();
		ArrayList<String> fieldNames = new ArrayList<String>();
		ArrayList<String> fieldValues = new ArrayList<String>();
		fieldNames.add(fieldName);
		fieldValues.add(fieldValue);
		this.resultRows.add(fieldNames);
		this.resultRows.add(fieldValues);
	}

	/**
	 * Only runs when there are no rows but there are keyed results. It builds a header
	 * [finalSQLFieldName, "strKey"] and then one row per key holding that key's tableField value.
	 * Row order follows HashMap iteration and is not defined.
	 */
	public void populateFromKeyMap() {
		// Loop through each of the keys and widen the table by one column
		// the column is the finalSQLFieldName
		// the rows are the values associate with this key value

		if (this.resultRows == null && this.keyedResults != null) {
			this.resultRows = new ArrayList<ArrayList<String>>();
			ArrayList<String> columnNames = new ArrayList<String>();
			columnNames.add(this.finalSQLFieldName);
			columnNames.add("strKey");
			this.resultRows.add(columnNames);
			
			for (String key : this.keyedResults.keySet()) {
				ArrayList<String> row = new ArrayList<String>();
				row.add(this.keyedResults.get(key).get(this.tableField)); // Only the tableField selected
				row.add(key);
				this.resultRows.add(row);
			}
		}
	}
	/**
	 * Builds a header row holding tableField followed by one row holding currentValue, the same
	 * shape setSingleResult produces.
	 */
	public ArrayList<ArrayList<String>> buildValuePairs() {
		// Extract all values processed into the following format
		ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();

		ArrayList<String> fields = new ArrayList<String>();
		fields.add(this.tableField);
		values.add(fields);
		
		ArrayList<String> row = new ArrayList<String>();
		row.add(this.currentValue);
		values.add(row);
		return values;
	}
	
	public ArrayList<ArrayList<String>> splitValues() {
		// Extract all values processed into the following format
		ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
		// Given a value that has been split by a ',' into it's individual values
		// this method will return
		// a resultsSet value pair row in the following order:
		//		Field1, values1
		//		Field1, value2,
		// suitable for building insert statements that insert multiple rows or records at a time
		String[] columnValues = this.currentValue.split(",");
		for (String s : columnValues) {
			ArrayList<String> row = new ArrayList<String>();
			row.add(this.tableField);
			row.add(s);
			if (this.isTableKey)
				row.add(s);
			values.add(row);
		}
		return values;
	}
	
	/**
	 * Gathers the named column from every keyed table row and from the line item's values,
	 * skipping null, empty and "null" values.
	 */
	public ArrayList<String> collectValues(String fieldName) {
		ArrayList<String> values = new ArrayList<String>();
		if(itemGroup != null) {
			// Loop through each of the rowsbykey and add all values to values
			// that have already been added to it.
			for(HashMap<String, String> item : itemGroup.rowsByKey.values()) {
				String value = item.get(fieldName);
				if (value != null && value.length() > 0 && value.compareToIgnoreCase("null") != 0)
					values.add(value);
			}
		}
		if (lineItem != null) {
			String value = lineItem.values.get(fieldName);
			if (value != null && value.length() > 0 && value.compareToIgnoreCase("null") != 0)
				values.add(value);
		}
		return values;
	}

	public ArrayList<String> collectValuesFor(String asyncTableName, String asyncFieldName) {
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<AsyncFieldsCompareCondition> conditions = new ArrayList<AsyncFieldsCompareCondition>();
		
		// Extract only the desired conditions from the current discovery item
		for (DiscoveryCondition condition : this.discoveryItem.conditions.values()) {
			AsyncFieldsCompareCondition asyncCondition = null;
			// Only conditions whose method starts with "ASYNC_" (in any case) are cast, and they
			// must be AsyncFieldsCompareCondition instances. Of those, only ones whose
			// asyncFieldName matches the table name are kept.
			if (condition.method.toUpperCase().indexOf("ASYNC_") == 0) {
				// Cast the condition for the method name given
				asyncCondition = (AsyncFieldsCompareCondition)condition;
				if (asyncCondition.asyncFieldName != null && asyncCondition.asyncFieldName.compareToIgnoreCase(asyncTableName) == 0)
					conditions.add(asyncCondition);
			}
		}
		if(itemGroup != null) {
			// Loop through each of the rowsbykey and add all values to values
			// that have already been added to it.
			for(HashMap<String, String> item : itemGroup.rowsByKey.values()) {
				Boolean allTrue = true;
				// A row is used only if every kept condition passes; with no conditions, every row
				// passes. Because of &&, checks stop being evaluated after the first failure.
				for (AsyncFieldsCompareCondition condition : conditions) {
					allTrue = allTrue && FieldsCompareCondition.checkCondition(this.discoveryItem.manager, condition.name, condition.key, condition.value, condition.function, item);
				}
				if (allTrue) {
					String value = item.get(asyncFieldName);
					if (value != null && value.length() > 0 && value.compareToIgnoreCase("null") != 0)
						values.add(value);
				}
			}
		}
		if (lineItem != null) {
			Boolean allTrue = true;
			for (AsyncFieldsCompareCondition condition : conditions) {
				allTrue = allTrue && FieldsCompareCondition.checkCondition(this.discoveryItem.manager, condition.name, condition.key, condition.value, condition.function, lineItem.values);
			}
			if (allTrue) {
				String value = lineItem.values.get(asyncFieldName);
				if (value != null && value.length() > 0 && value.compareToIgnoreCase("null") != 0)
					values.add(value);
			}
		}
		return values;
	}
	
	/**
	 * Filters rows the same way as collectValuesFor, then maps each row's key field to its value
	 * field. Blank or "null" keys are skipped.
	 */
	public HashMap<String, String> buildMap(String asyncTableName, String keyFieldName, String valueFieldName) {
		HashMap<String, String> values = new HashMap<String, String>();
		ArrayList<AsyncFieldsCompareCondition> conditions = new ArrayList<AsyncFieldsCompareCondition>();
		
		// Extract only the desired conditions from the current discovery item
		for (DiscoveryCondition condition : this.discoveryItem.conditions.values()) {
			AsyncFieldsCompareCondition asyncCondition = null;
			if (condition.method.toUpperCase().indexOf("ASYNC_") == 0) {
				// Cast the condition for the method name given
				asyncCondition = (AsyncFieldsCompareCondition)condition;
				if (asyncCondition.asyncFieldName != null && asyncCondition.asyncFieldName.compareToIgnoreCase(asyncTableName) == 0)
					conditions.add(asyncCondition);
			}
		}
		if(itemGroup != null) {
			// Loop through each of the rowsbykey and add all values to values
			// that have already been added to it.
			for(HashMap<String, String> item : itemGroup.rowsByKey.values()) {
				Boolean allTrue = true;
				for (AsyncFieldsCompareCondition condition : conditions) {
					allTrue = allTrue && FieldsCompareCondition.checkCondition(this.discoveryItem.manager, condition.name, condition.key, condition.value, condition.function, item);
				}
				if (allTrue) {
					String key = item.get(keyFieldName);
					// A duplicate key overwrites the earlier entry. Because the line item is
					// handled last, its entry wins over table rows with the same key.
					if (key != null && key.length() > 0 && key.compareToIgnoreCase("null") != 0)
						values.put(key, item.get(valueFieldName));
				}
			}
		}
		if (lineItem != null) {
			Boolean allTrue = true;
			for (AsyncFieldsCompareCondition condition : conditions) {
				allTrue = allTrue && FieldsCompareCondition.checkCondition(this.discoveryItem.manager, condition.name, condition.key, condition.value, condition.function, lineItem.values);
			}
			if (allTrue) {
				String key = lineItem.values.get(keyFieldName);
				if (key != null && key.length() > 0 && key.compareToIgnoreCase("null") != 0)
					values.put(key, lineItem.values.get(valueFieldName));
			}
		}
		return values;
	}
}
