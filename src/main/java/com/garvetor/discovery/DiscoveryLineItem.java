package com.garvetor.discovery;

import com.prisator.ExceptionFormatter;
import com.rj.common.CommonApiJni;
import com.rj.common.xmlparser.Document;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one-row counterpart of DiscoveryTable: each field item gives one value, and the values form a
 * single row of the item's table, inserted when its key is new and updated otherwise.
 */
public class DiscoveryLineItem extends DiscoveryItem
{
	public HashMap<String, String> values = new HashMap<String, String>();

	public DiscoveryLineItem(Document item, DiscoveryRules driver, String location)
	{
		super(item, driver, location);
		type = "Line";
	}

	@Override
	public void doDiscovery()
	{
		values = new HashMap<String, String>();
		if (CommonApiJni.CommonPrepareCommandForExecute() == 0)
		{
			// error!
			return;
		}
		discoverLine();
	}

	void discoverLine()
	{
		for (DiscoveryField field : fieldItems)
		{
			field.process(this.parameters);
			values.put(field.tableField, field.currentValue);
		}

		if (!skipResults && manager.connection != null)
		{
			if (!existsInDatabase())
			{
				if (manager.counter != -1 && manager.counter <= manager.tableCount)
					manager.logger.severe("Error::Discovery Lines license limits:" + manager.counter + " was reached. ");
				else
				{
					manager.tableCount++;
					String columns = "";
					String marks = "";
					for (DiscoveryField field : fieldItems)
					{
						columns = columns + field.tableField + ",";
						marks = marks + "?,";
					}
					writeRow("INSERT INTO " + tableName + " (" + columns.substring(0, columns.length() - 1) + ") VALUES (" + marks.substring(0, marks.length() - 1) + ")", new ArrayList<DiscoveryField>());
				}
			}
			else if (!updateOnChangeOnly || hasChanged(null))
			{
				String assignments = "";
				String whereClause = "";
				for (DiscoveryField field : fieldItems)
					assignments = assignments + field.tableField + " = ?,";
				for (DiscoveryField field : keyFieldItems)
					whereClause = whereClause + field.tableField + " = ? AND ";
				writeRow("UPDATE " + tableName + " SET " + assignments.substring(0, assignments.length() - 1) + " WHERE " + whereClause.substring(0, whereClause.length() - 5), keyFieldItems);
			}
		}

		// run the child items with this line's values
		HashMap<String, String> childParameters = (HashMap<String, String>)parameters.clone();
		childParameters.putAll(values);
		for (DiscoveryField field : fieldItems)
		{
			if (field.keyedResults != null && field.keyedResults.get(field.currentValue) != null)
				childParameters.putAll(field.keyedResults.get(field.currentValue));
		}
		for (DiscoveryItem child : childItems.values())
		{
			child.discover((HashMap<String, String>)childParameters.clone(), objectParameters);
		}
	}

	// Binds every field's value, then the given key fields' values, to the statement's parameters
	void writeRow(String sql, ArrayList<DiscoveryField> keys)
	{
		manager.logger.info("Line SQL command:=" + sql + " values:" + values);
		ArrayList<DiscoveryField> bound = new ArrayList<DiscoveryField>(fieldItems);
		bound.addAll(keys);
		try (PreparedStatement statement = manager.connection.prepareStatement(sql))
		{
			for (int i = 0; i < bound.size(); i++)
			{
				String value = values.get(bound.get(i).tableField);
				if (bound.get(i).fieldType.compareToIgnoreCase("String") == 0 && value == null)
					value = "";
				statement.setObject(i + 1, value);
			}
			statement.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionFormatter.logTrace(e, manager.logger);
		}
	}
}
