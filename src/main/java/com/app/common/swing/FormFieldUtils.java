/*
 * Moves values between form fields and text, packs them as XML and exchanges them with the frame's
 * server endpoint, and sizes table columns. readFieldValue and writeFieldValue dispatch on each
 * field's type name, compared ignoring case. buildFormXml and submitForm read every field through
 * readFieldValue. submitForm and fetchQuery wrap their data as CDATA in a Root request, send it
 * with SwingHTTPUtilities.sendRequest and Base64-decode the Result element of the reply.
 */
package com.app.common.swing;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.BaseForm;
import com.prisator.FormField;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class FormFieldUtils {

	/**
	 * Sizes each column in turn with fitColumn.
	 */
	public static void fitAllColumns(JTable myTable, int padding) {
		for (int i=0; i<myTable.getColumnCount(); i++) {
			fitColumn(myTable, i, padding);
		}
	}

	/**
	 * Sets the preferred width to the widest of the header and every cell as rendered, plus the
	 * padding on both sides; for example, a widest cell of 120 pixels with padding 4 gives 128.
	 * The column model must be a DefaultTableColumnModel, or the cast fails.
	 */
	public static void fitColumn(JTable myTable, int col, int padding) {

        TableModel model = myTable.getModel();
        TableColumnModel cm = myTable.getColumnModel();
        DefaultTableColumnModel dcm = (DefaultTableColumnModel)cm;
        TableColumn column = dcm.getColumn(col);

        TableCellRenderer r = column.getHeaderRenderer();
        if (r == null) {
        	r = myTable.getTableHeader().getDefaultRenderer();
        }

        Component c = r.getTableCellRendererComponent(myTable, column.getHeaderValue(), false, false, 0, 0);
        int width = c.getPreferredSize().width;

        // Every row is rendered, so the cost grows with the row count.
        for (int row=0; row < myTable.getRowCount(); row++) {
              TableCellRenderer rr = myTable.getCellRenderer(row,col);
              c = rr.getTableCellRendererComponent(myTable, myTable.getValueAt(row,col), false, false, row, col);
              width = Math.max(width, c.getPreferredSize().width);
        }
        column.setPreferredWidth(width + padding*2);
        
	}

	
	/**
	 * Builds a Data block with one Parameter entry per field, in the map's key order, with key and
	 * value XML-escaped. Each required field that reads empty or null shows its own dialog. If any
	 * did, the whole result is null, so callers must treat null as rejected input.
	 */
	public static String buildFormXml(AppFrame frame, BaseForm baseForm)
	{
		Boolean formValid = true;
		String paraXml = "<Data>";
		for (String tag : baseForm.queryPanel.fieldsByName.keySet()) {
			FormField formField = baseForm.queryPanel.fieldsByName.get(tag);
			String fieldValue = readFieldValue(formField);
			// Check for required field is populated
			if (formField.isDataRequired == true && (fieldValue == null || fieldValue.length() == 0)) {
				formValid = false;
				JOptionPane.showMessageDialog(frame.getContentPane(), "Missing value for required field:" + formField.labelText,"Get Fields input",JOptionPane.INFORMATION_MESSAGE);
			}
			paraXml = paraXml + "\t<Parameter>" +
								"\t\t<Key>" + StringUtils.escapeXml(tag) + "</Key>" +
								"\t\t<Value>" + StringUtils.escapeXml(fieldValue) + "</Value>" +
								"\t</Parameter>";
		}
		paraXml = paraXml + "</Data>";
		if (formValid == false) paraXml = null;
		return paraXml;
	}

	
	/**
	 * Sends every field of the frame's current page under the given command, with each non-empty
	 * value Base64-encoded and the names left as they are. It returns the decoded Result text, or
	 * null when no document comes back or the document has no Result.
	 */
	public static String submitForm(AppFrame frame, String command) {
		String Result = null;
		BaseForm baseForm = frame.panelManager.loadedPanels.get(frame.currentPage);
		
		String paraXml = "<Data>";
		for (FormField formField : baseForm.queryPanel.fieldsByName.values()) {
			String fieldValue = readFieldValue(formField);
			if (fieldValue != null && fieldValue.length() > 0) {
				fieldValue = Base64Codec.encode(fieldValue.getBytes());
			}
			paraXml = paraXml + "\t<Field>" +
								"\t\t<Name>" + formField.fieldName + "</Name>" +
								"\t\t<Value>" + fieldValue + "</Value>" +
								"\t</Field>";
		}
		paraXml = paraXml + "</Data>";

		String attachXml = "<Root>\t<strCommand>" + command + "</strCommand>" +
					 "\t<strData><![CDATA[" + paraXml + "]]></strData>" +
					 "</Root>";

		Document doc = SwingHTTPUtilities.sendRequest(frame, frame.serverUrl + frame.servletPath, attachXml, frame.logger);
		if (doc != null) {
			Result = doc.getValue("Result", (String)null);
			if (Result != null) Result = new String(Base64Codec.decode(Result));
		}
		return Result;
	}

	
	/**
	 * Requests the query of the given type and returns its decoded rows, or null when no document
	 * or no Result arrives.
	 */
	public static ArrayList<ArrayList<String>> fetchQuery(AppFrame frame, String QueryType) {
		ArrayList<ArrayList<String>> ResultSet = null;
		
		String paraXml = "<Data>";
		paraXml = paraXml + "<QueryType>" + QueryType + "</QueryType>";
		paraXml = paraXml + "</Data>";

		String attachXml = "<Root>" +
					 "\t<strCommand>getQuery</strCommand>" +
					 "\t<strData><![CDATA[" + paraXml + "]]></strData>" +
					 "</Root>";

		Document doc = SwingHTTPUtilities.sendRequest(frame, frame.serverUrl + frame.servletPath, attachXml, frame.logger);
		if (doc != null) {
			String tempString = doc.getValue("Result", (String)null);
			if (tempString == null) return null;
			ResultSet = QueryResult.fromXml(new String(Base64Codec.decode(tempString)));
			// The first row of the decoded result is dropped, so callers get one row fewer than
			// the reply holds.
			if (ResultSet.size() > 0) {ResultSet.remove(0);};
		}
		return ResultSet;
	}
	
	
	/**
	 * Reads the value that matches the field's type. Text-like types read the input component,
	 * TextArea and the file choosers read their own members, and combos give their selected item.
	 * Check boxes give 1 or 0, and date pickers give epoch seconds. An unlisted type gives null.
	 */
	public static String readFieldValue(FormField formField) {
		String fieldValue = null;
		if (formField.fieldType.compareToIgnoreCase("String") == 0 ||
				formField.fieldType.compareToIgnoreCase("Password") == 0 ||
				formField.fieldType.compareToIgnoreCase("InputField") == 0 ||
				formField.fieldType.compareToIgnoreCase("Integer") == 0 ||
				formField.fieldType.compareToIgnoreCase("ReadOnly") == 0  
				) {
			fieldValue = ((JTextField) formField.inputComponent).getText();
		}
		if (formField.fieldType.compareToIgnoreCase("TextArea") == 0) {
			fieldValue = formField.textArea.getText();
		}
		if (formField.fieldType.compareToIgnoreCase("Combo") == 0 || formField.fieldType.compareToIgnoreCase("ReportCombo") == 0) {
			fieldValue = (String) ((JComboBox) formField.inputComponent).getSelectedItem();
			// An unselected combo reads as an empty string rather than null.
			if (fieldValue == null) {fieldValue = "";};
		}
		if (formField.fieldType.compareToIgnoreCase("CheckBox") == 0) {
			if (((JCheckBox) formField.inputComponent).isSelected()) {
				fieldValue = "1";
			} else {
				fieldValue = "0";
			}
		}
		if (formField.fieldType.compareToIgnoreCase("DateTimePicker") == 0) {
			fieldValue = formField.dateTimePicker.getEpochSeconds().toString();
		}
		if (formField.fieldType.compareToIgnoreCase("FileChooser") == 0 || formField.fieldType.compareToIgnoreCase("DirectoryChooser") == 0 ||
				formField.fieldType.compareToIgnoreCase("FileDirectoryChooser") == 0  ) {
			fieldValue = formField.fileChooser.getText();
		}
		// The literal text null, in any case, is read as empty.
		if (fieldValue != null && fieldValue.compareToIgnoreCase("null") == 0 ) {fieldValue = "";};

		return fieldValue;
	}

	
	/**
	 * Puts the value into the field by the same type dispatch as readFieldValue, after turning the
	 * text null into empty. It then stores the value as the field's defaultValue and returns it.
	 */
	public static String writeFieldValue(FormField formField, String fieldValue) {
		if (fieldValue != null && fieldValue.compareToIgnoreCase("null") == 0 ) {fieldValue = "";};
		if (formField.fieldType.compareToIgnoreCase("String") == 0 ||
				formField.fieldType.compareToIgnoreCase("Password") == 0 ||
				formField.fieldType.compareToIgnoreCase("InputField") == 0 ||
				formField.fieldType.compareToIgnoreCase("Integer") == 0 ||
				formField.fieldType.compareToIgnoreCase("ReadOnly") == 0  
				) {
			((JTextField) formField.inputComponent).setText(fieldValue);
		}
		if (formField.fieldType.compareToIgnoreCase("TextArea") == 0) {
			formField.textArea.setText(fieldValue);
		}
		if (formField.fieldType.compareToIgnoreCase("Combo") == 0 || formField.fieldType.compareToIgnoreCase("ReportCombo") == 0) {
			JComboBox fieldObject = (JComboBox) formField.inputComponent;
			// Combos take true and false, in any case, as the items 1 and 0.
			if (fieldValue != null && fieldValue.compareToIgnoreCase("true") == 0) {fieldValue = "1";};
			if (fieldValue != null && fieldValue.compareToIgnoreCase("false") == 0) {fieldValue = "0";};           
			fieldObject.setSelectedItem(fieldValue);
		}
		if (formField.fieldType.compareToIgnoreCase("CheckBox") == 0) {
			JCheckBox fieldObject = (JCheckBox) formField.inputComponent;
			// "true" in any case, or the "1" that readFieldValue gives, checks the box; every other
			// value, null included, clears it.
			if (fieldValue != null && (fieldValue.compareToIgnoreCase("true") == 0 || fieldValue.compareTo("1") == 0)) {
				fieldObject.setSelected(true);
			} else {
				fieldObject.setSelected(false);
			}
		}
		if (formField.fieldType.compareToIgnoreCase("DateTimePicker") == 0) {
			// Date pickers cannot be set; the throw comes before defaultValue is changed.
			throw new ApplicationException("XSwingUtilities", 1, "Set not supported for date picker");
		}
		if (formField.fieldType.compareToIgnoreCase("FileChooser") == 0 || formField.fieldType.compareToIgnoreCase("DirectoryChooser") == 0 ||
				formField.fieldType.compareToIgnoreCase("FileDirectoryChooser") == 0  ) {
			formField.fileChooser.setText(fieldValue);
		}
		
		// Reached for unlisted types too, which change no component but still update the default.
		formField.defaultValue = fieldValue;
		return fieldValue;
	}
	
	
}
