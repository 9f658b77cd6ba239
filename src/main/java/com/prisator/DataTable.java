package com.prisator;

import java.io.InputStream;
import java.sql.Connection;

/**
 * A table read from XML (XmlTableReader): a header row and the rows under it, kept under the
 * table's name.
 */
public class DataTable implements DbFileRepository {

	protected String name = "DataTable";
	public String[] headers;
	public Object[][] rows;

	public DataTable(String[] headers, Object[][] rows) {
		this.headers = headers;
		this.rows = rows;
	}

	/**
	 * Writes the table as XML under its name: one Row element per row, one element per column
	 * named by its header.
	 */
	@Override
	public String toXml() {
		StringBuilder result = new StringBuilder("<" + this.name + ">");
		for (Object[] row : rows) {
			result.append("\n\t<Row>");
			for (int i = 0; i < headers.length && i < row.length; i++)
				result.append("<" + headers[i] + ">" + escapeText(row[i]) + "</" + headers[i] + ">");
			result.append("</Row>");
		}
		result.append("\n</" + this.name + ">");
		return result.toString();
	}

	private static String escapeText(Object value) {
		// A nested table is written as XML; only text is escaped.
		if (!(value instanceof String))
			return String.valueOf(value);
		return StringUtils.escapeXml((String) value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String tableName) {
		this.name = tableName;
	}

	@Override
	public void createSchema(Connection c) {
	}

	@Override
	public void store(String key, InputStream is) {
	}

	@Override
	public void dropSchema(Connection c) {
	}

	@Override
	public void remove(String key) {
	}

	@Override
	public String toString() {
		return toXml();
	}
}
