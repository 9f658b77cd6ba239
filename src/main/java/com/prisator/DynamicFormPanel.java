/*
 * A Swing panel that builds a grid of form fields from XML definitions, INI sections or table
 * columns, then loads, refreshes, reads and saves their values. Each builder wraps one field
 * definition in a small XML document and passes it to createField, which picks FormField or
 * ConditionForm by the panel's fieldType. The result is recorded in both fields (build order) and
 * fieldsByName (lookup). createField hands the panel itself over as GridBagSettings and JPanel, so
 * placement goes through one shared constraints object whose gridx and gridy the next and set
 * methods keep equal to gridColumn and gridRow. saveFields can only write back data that came in
 * through setData.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.rj.common.io.FileTools;
import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.GridBagSettings;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

public class DynamicFormPanel  extends JPanel  implements GridBagSettings {
	/**
	 * Host frame; the table builders and loadByQueryType read its selectedId, tableRows,
	 * parameters and server address.
	 */
	AppFrame owner = null;
	BaseForm config = null;
	Document document = null;
	ActionListener listener = null; 
	/**
	 * Name lookup for the fields; a repeated name keeps only the last field here, while fields
	 * keeps every one in build order.
	 */
	public HashMap<String, FormField> fieldsByName = new HashMap<String, FormField>();
	public ArrayList<FormField> fields = new ArrayList<FormField>();  
	public Boolean modified = false;
	/**
	 * Current grid cell; nextColumn, setColumn, nextRow and setRow copy these into constraints so
	 * both stay equal.
	 */
	public Integer gridColumn = 0;
	public Integer gridRow = 0;
	/**
	 * XML element name that buildFields searches for and the builders use as the wrapper tag;
	 * createField also chooses the field class from it.
	 */
	String fieldType = null;
	/**
	 * INI data last passed to setData; saveFields writes the edited values back into it.
	 */
	IniFile currentData = null;
	/**
	 * One mutable constraints object shared with every field through getConstraints, so a change
	 * made while placing one field carries over to the next.
	 */
	GridBagConstraints constraints = new GridBagConstraints();
		
	public DynamicFormPanel(AppFrame parent, BaseForm formConfig, Document document,
								ActionListener listener, String strFieldType) {
		owner = parent;
		config = formConfig;
		this.document = document;
		this.listener = listener;
		initLayout();
		this.setLayout(new GridBagLayout());
		
		constraints.gridx = gridColumn;
		constraints.gridy = gridRow;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(2, 2, 2, 2);
		
		// Without an explicit type the panel builds plain FormField inputs from InputField
		// elements.
		if (strFieldType == null) {
			fieldType = "InputField";
		} else {
			fieldType = strFieldType;
		}
	}

	/**
	 * Builds one field per element named fieldType in the document, then adds a filler label and
	 * gathers the fields' HTML into text. With no document it only runs collectText over the
	 * fields already present. Text is appended, so a second call adds every field's HTML again.
	 */
	public void buildFields() {
		if (document != null) {
			XmlElement fieldNode;
			for (Iterator<XmlElement> it = document.findElements(fieldType).iterator(); it.hasNext();) {
				fieldNode = it.next();
				// Zero weights keep each field at its preferred size, so the spare space goes to
				// the filler added after the loop.
				constraints.weightx = 0;
				constraints.weighty = 0;
				FormField fld = createField(this, this, fieldNode.toDocument(document), listener);	
				fld.addComboListener(this);
				fieldsByName.put(fld.fieldName, fld);
				fields.add(fld);
			}
			// Trailing filler label takes up the remaining space
			constraints.weightx = 1;
			constraints.weighty = 1;
			// The filler goes one row below the current constraints row, so it sits under the last
			// field placed.
			constraints.gridy = constraints.gridy + 1;
			add(new JLabel(""), constraints);
		}
		collectText();
	}

	/**
	 * Accumulated by collectText and never reset; getText returns it.
	 */
	String text = "";
	/**
	 * Concatenates getHtml of all fields in list order, with no separator.
	 */
	private void collectText() {
		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField curFld = it.next();
			text += curFld.getHtml();
		}
		
	}
	
	/**
	 * Only "InputField" and "QueryField" (case-insensitive) produce a field. Any other type
	 * returns null, and the callers then fail on addComboListener.
	 */
	private FormField createField(GridBagSettings gbSettings, JPanel mainPanel, Document document, ActionListener listener) {
		FormField f = null;
		if (fieldType.compareToIgnoreCase("InputField") == 0) {
			f = new FormField(owner, gbSettings, mainPanel, document, listener);
		} 
		if (fieldType.compareToIgnoreCase("QueryField") == 0) {
			f = new ConditionForm(owner, gbSettings, mainPanel, document, listener);
		}
		return f;
	}

	
	/**
	 * Lays out an INI file as rows: per section a dash separator, a title field named after the
	 * section, another separator, then one String field per key holding its value. Only the title
	 * and key fields go into fields and fieldsByName; the separators are created without being
	 * stored. Passing null clears currentData, so saveFields then writes nothing.
	 */
	public void setData(IniFile ini) {
		currentData  = ini;
		if (ini != null) {
			for (Iterator<String> iterator = ini.sectionNames.iterator(); iterator.hasNext();) {
				String name = iterator.next();
				HashMap<String, String> section = ini.sections.get(name);
				// StringUtils.pad is called with the section name's length and a dash as filler,
				// which sets the separator's size.
				String separator = StringUtils.pad("", name.length(), "-");
				
				String blankLine = "<root>";
				
				blankLine += "\t<" + fieldType + ">";
				
				blankLine += "\t\t<Name>" + separator + "</Name>";
				
				blankLine += "\t\t<Label>" + separator + "</Label>";
				
				blankLine += "\t\t<Type>Title</Type>";
				
				blankLine += "\t\t<isNewLine>1</isNewLine>";
				
				blankLine += "\t</" + fieldType + ">";
				
				blankLine += "</root>";
				
				// The same separator document is reused for the row after the title.
				Document blnDoc = new Document(blankLine);
				createField(this, this, blnDoc, listener);	
				
				
				String sectionTitle = "<root>";
				
				sectionTitle += "\t<" + fieldType + ">";
				
				sectionTitle += "\t\t<Name>" + name + "</Name>";
				
				sectionTitle += "\t\t<Label>" + name + "</Label>";
				
				sectionTitle += "\t\t<Type>Title</Type>";
				
				sectionTitle += "\t\t<isNewLine>1</isNewLine>";
				
				sectionTitle += "\t</" + fieldType + ">";
				
				sectionTitle += "</root>";
								
				Document titleDoc = new Document(sectionTitle);
				
				// The title field's name is the section name; saveFields relies on this and on its
				// Title type to find the section again.
				FormField fld = createField(this, this, titleDoc, listener);
				fld.addComboListener(this);
				fieldsByName.put(fld.fieldName, fld);
				fields.add(fld);

				createField(this, this, blnDoc, listener);
				
				// Keys follow the order in sectionKeys while values come from the section map, so
				// each listed key is looked up there.
				for (Iterator<String> iterator2 = ini.sectionKeys.get(name).iterator(); iterator2.hasNext();) {
					String key = iterator2.next();
					
					String fieldData = "<root>";
					
					fieldData += "\t<" + fieldType + ">";
					
					fieldData += "\t\t<Name>" + key + "</Name>";
					
					fieldData += "\t\t<Label>" + key + "</Label>";
					
					fieldData += "\t\t<Size>500</Size>";
					
					// The INI value goes through StringUtils.escapeXml before being embedded as
					// element text.
					fieldData += "\t\t<DefaultValue>" + StringUtils.escapeXml(section.get(key)) + "</DefaultValue>";
					
					fieldData += "\t\t<Type>String</Type>";
					
					fieldData += "\t\t<isNewLine>1</isNewLine>";
					
					fieldData += "\t</" + fieldType + ">";
					
					fieldData += "</root>";
					
					Document fieldDoc = new Document(fieldData);
					FormField fldData = createField(this, this, fieldDoc, listener);
					fldData.addComboListener(this);
					fieldsByName.put(fldData.fieldName, fldData);
					fields.add(fldData);
				}
			}
		}
	}

	
	/**
	 * Builds one field per table column. This consumes owner.selectedId: it is cleared first, so
	 * a later call starts without a selection.
	 */
	public void buildFieldsFromTable() {
		Integer selectedRow = owner.selectedId;
		owner.selectedId = null;
		if (owner.tableRows != null && owner.tableRows.size() > 0) {			
			Integer i = 0;
			// The first table row holds the column names
			for (Iterator<String> it = owner.tableRows.get(0).iterator(); it.hasNext(); ) {	
				String name = it.next();
				String fieldValue = "";				
				// Row indexes are offset by one because row 0 is the header; e.g. selectedId 2
				// reads tableRows.get(3), and only when at least four rows exist, otherwise the
				// field starts empty.
				if (selectedRow != null && owner.tableRows.size() > selectedRow + 1) {
					fieldValue = owner.tableRows.get(selectedRow + 1).get(i);
				}
				// A per-column type can be set in owner.parameters under the column name plus
				// _field_type, e.g. Price_field_type; without one the field is a String.
				String type = owner.parameters.get(name + "_field_type");
				if (type == null) {
					type = "String";
				}
				String fieldData = "<root>";
				
				fieldData += "\t<" + fieldType + ">";
				
				fieldData += "\t\t<Name>" + name + "</Name>";
				
				fieldData += "\t\t<Label>" + name + "</Label>";
				
				fieldData += "\t\t<Size>500</Size>";
				
				fieldData += "\t\t<DefaultValue>" + StringUtils.escapeXml(fieldValue) + "</DefaultValue>";
				
				fieldData += "\t\t<Type>" + type + "</Type>";
				
				fieldData += "\t\t<isNewLine>1</isNewLine>";
				
				fieldData += "\t</" + fieldType + ">";
				
				fieldData += "</root>";
				
				Document fieldDoc = new Document(fieldData);
				
				FormField fld = createField(this, this, fieldDoc, listener);
				fld.addComboListener(this);
				fieldsByName.put(fld.fieldName, fld);
				fields.add(fld);				
				// i is the column index, so each value comes from the same column as its header
				// name.
				i++;
			}
		}
	}

	
	/**
	 * Asks the server for a single record (LinesLimit 1) of the given query type and writes its
	 * values into the existing fields. This consumes owner.selectedId. Without a selection, the
	 * Id sent is the literal text null.
	 */
	public void loadByQueryType(String strQueryType) {
		Integer selectedRow = owner.selectedId;
		owner.selectedId = null;
		
		String data = "<Data>";
		
		data += "<LinesLimit>1</LinesLimit>";
		
		data += "<QueryType>" + strQueryType + "</QueryType>";

		String strQueryId = "null";
		if (selectedRow != null) {
			// Same header offset as buildFieldsFromTable: the record id is column 0 of the
			// selected data row.
			strQueryId = owner.tableRows.get(selectedRow + 1).get(0);
		}
		
		data +=	"<Id>" + strQueryId +"</Id>";
		
		data += "</Data>";
		
		String strRequestXml = "<Root>";
		
		strRequestXml += "\t<strCommand>getQueryById</strCommand>";
		
		// The inner Data block is wrapped in CDATA so its tags travel as text inside strData.
		strRequestXml += "\t<strData><![CDATA[" + data + "]]></strData>";
		
		strRequestXml += "</Root>";
			
		String url = owner.serverUrl + owner.applicationServletPath; 
		Document doc = SwingHTTPUtilities.sendRequest(owner, url, strRequestXml, config.window.logger);
		if (doc != null) {
			
			String strResult = doc.getValue("Result", (String) null);
			
			if (strResult != null && strResult.length() > 0) {
				
				// Result holds Base64 text; the decoded bytes become a String in the platform
				// default charset before QueryResult.fromXml parses them into rows.
				byte[] bytResult = Base64Codec.decode(strResult);
				
				strResult = new String(bytResult);
								
				ArrayList<ArrayList<String>> rows = QueryResult.fromXml(strResult);
				
				HashMap<String, String> hash = new HashMap<String, String>();
				
				// First row holds the column names, second row the values
				if (rows.size() > 1) {
					
			        // colNames is the same list as rows.get(0), so the renaming below is seen
			        // through it.
			        ArrayList<String> colNames = rows.get(0);  
			        
					Integer i = 0;
					while (i < rows.get(0).size()) {
				        String name = rows.get(0).get(i);
				        // Column names carry dots as $DOT$; e.g. A$DOT$B becomes A.B.
				        name = StringUtils.replace(name, "$DOT$", ".");
				        rows.get(0).set(i, name);
						i++;
					}
												
			        ArrayList<String> colValues = rows.get(1);
					i = 0;
					while (i < colNames.size()) {
						hash.put(colNames.get(i), colValues.get(i));
						i++;
					}
										 
					for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
						FormField fld = it.next(); 
						// Columns are found by the upper-cased field name, e.g. field Name reads
						// column NAME; fields without a matching column are set to an empty string
						// rather than left alone.
						String value = hash.get(fld.fieldName.toUpperCase());
						if (value == null) {
							value = "";
						}
						FormFieldUtils.writeFieldValue(fld, value);					
					}
				}
			}
		}
	}
		
	
	/**
	 * Reloads text fields bound to a file or a node list, then runs removeComboListener, fillComboItems
	 * and addComboListener as three separate passes. This way each step has run for every combo before the
	 * next step starts.
	 */
	public void refreshFields() {
		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField fld = it.next(); 
			// A field bound to a local file gets that file's contents in whichever of textField
			// and textArea it has.
			if ((fld.fillTextFromLocalFile != null) && ((fld.textField != null) || (fld.textArea != null))) {
				String content = FileTools.readString(fld.fillTextFromLocalFile);
				if (fld.textField != null) {
					fld.textField.setText(content);
				}
				if (fld.textArea != null) {
					fld.textArea.setText(content);
				}
			}
			// A field bound to another form gets that form's XML from FormFieldUtils.buildFormXml;
			// when a field has both bindings this runs second, so its text wins.
			if ((fld.sourceForm != null) && ((fld.textField != null) || (fld.textArea != null))) {
				String content = FormFieldUtils.buildFormXml(owner, fld.sourceForm);
				if (fld.textField != null) {
					fld.textField.setText(content);
				}
				if (fld.textArea !=  null) {
					fld.textArea.setText(content);
				}
			}
		}
		
		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField fld = it.next(); 
			if (fld.fieldType.compareToIgnoreCase("Combo") == 0) {
				fld.removeComboListener();
			}
		}
		
		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField fld = it.next(); 
			if (fld.fieldType.compareToIgnoreCase("Combo") == 0) {
				fld.fillComboItems(owner);
			}
		}

		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField fld = it.next(); 
			if (fld.fieldType.compareToIgnoreCase("Combo") == 0) {
				fld.addComboListener(this);
			}
		}		
	}

	
	/**
	 * Walks fields in order, treating each Title field as the start of its section, and copies
	 * text from the fields after it into both the section map and currentData.setValue, then saves
	 * the file once. Does nothing without data from setData.
	 */
	public void saveFields() {
		String currentSection = null;
		HashMap<String, String> section = null;
		if (currentData != null) {
			for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
				FormField fld = it.next(); 
				// Title fields mark the start of a new section
				if (fld.fieldType.compareToIgnoreCase("Title") == 0) {
					section = currentData.sections.get(fld.fieldName);
					currentSection = fld.fieldName;
				} else {
					// Only keys already present with a non-null value in the current section are
					// written, so fields before the first title or with unknown names are skipped.
					if (section != null && (null != section.get(fld.fieldName))) {
						// The cast expects each non-title field with a matching key to use a
						// JTextField as its inputComponent.
						JTextField txt = (JTextField) fld.inputComponent;
						section.put(fld.fieldName, txt.getText());
						currentData.setValue(currentSection, fld.fieldName, section.get(fld.fieldName));
					}
				}
			}
			currentData.save();
		}
	}
	
	/**
	 * Returns the shared object itself, so callers change the placement of later fields through
	 * it.
	 */
	@Override
	public GridBagConstraints getConstraints() {
		return constraints;
	}

	@Override
	public Integer getColumn() {
		return gridColumn;
	}

	/**
	 * nextColumn advances the column, and nextRow advances
	 * the row.
	 */
	@Override
	public Integer nextColumn() {
		gridColumn++;
		constraints.gridx = gridColumn;
		return gridColumn;
	}

	@Override
	public void setColumn(Integer val) {
		// Updating gridx along with the counter decides the column of the next field placed.
		gridColumn = val;
		constraints.gridx = gridColumn;
		
	}

	@Override
	public Integer getRow() {
		return gridRow;
	}

	@Override
	public Integer nextRow() {
		gridRow++;
		constraints.gridy = gridRow;
		return gridRow;
	}

	@Override
	public void setRow(Integer val) {
		gridRow = val;
		constraints.gridy = gridRow;		
	}


	/**
	 * Gives the panel a GroupLayout with a preferred size of 400 by 300 that can grow without
	 * limit; the constructor then replaces it with GridBagLayout.
	 */
	private void initLayout() {
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(0, 400, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(0, 300, Short.MAX_VALUE)
		);
	}
	
	/**
	 * Maps each field name to its text read through FormFieldUtils.readFieldValue, using an empty
	 * string for null; with repeated names the later field's value wins.
	 */
	public HashMap<String, String> getValues() {
		HashMap<String, String> result = new HashMap<String, String>(); 
		for (Iterator<FormField> it = fields.iterator(); it.hasNext(); ) {
			FormField fld = it.next();
			String str = FormFieldUtils.readFieldValue(fld); 
			if (str == null) {
				str = "";
			}
			result.put(fld.fieldName, str);
		}
		return result;
	}
	
	/**
	 * Empty until buildFields has run collectText.
	 */
	public String getText() {
		return text;
	}

}
