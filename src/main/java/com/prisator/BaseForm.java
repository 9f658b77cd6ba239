/*
 * Holds one form's settings read from an XML document and builds its Swing parts: a query panel,
 * an optional widget panel and an optional action panel. The constructor reads the settings,
 * buildComponents creates the panels by form type, and layoutForm stacks them in rows in either
 * the window's content pane or a new modal dialog. fillFieldValues pushes a map of values into the
 * query fields. buildFieldXml and buildFieldXmlFromMap emit a run of Field elements with
 * Base64-encoded values.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.rj.common.swing.widgets.WidgetPanel;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class BaseForm {

	public ActionListener actionListener = null;
	Document      document    = null;

	ArrayList<String> fieldNames = null;

	AppFrame window      = null;

	String formName    = null;
	public String toolBarName = null; // links to toolbar

	public String formType     = null; // Report, Graph, Widgets, etc.

	public DynamicFormPanel queryPanel  = null;

	public WidgetPanel widgetPanel = null;
	public ActionPanel actionPanel = null;

	public String propertiesFilePath = null;
	
	public String displayName = "";

	public Boolean singleField = false;
	public String fieldName = null;
	public String fieldValue = null;
	public String fieldType = null;
	
	public Boolean inModalFrame = false;
	public String modalTitle   = null;
	

	public BaseForm(){

	}

	public BaseForm(AppFrame window, Document document, ActionListener actionListener, String formName){
		this.window          = window;
		this.document        = document;
		this.actionListener  = actionListener;
		this.formName        = formName;

		// loadFormSettings can be overridden, so a subclass override runs here before the subclass
		// constructor body has run.
		loadFormSettings();
	}

	public void  loadFormSettings(){
		this.formType    = document.getValue("FormType", "Report");
		this.toolBarName = document.getValue("ToolBar", (String)null);
		this.displayName = document.getValue("FormDisplayName", formName); 	
		this.inModalFrame = document.getBoolean("IsOpenInNewModalFrame", false);
		this.modalTitle  = document.getValue("NewModealFrameTitle", "Sample Apps.");
		
		Boolean build  = false;
		if ( this.formType.compareToIgnoreCase("PropertiesFile") == 0 )
			build = true;

		
		if ( this.formType.compareToIgnoreCase("ResultSetBasedForm") == 0 ){
			build = true;	
			queryPanel = new DynamicFormPanel(window, this,  null, actionListener, "InputField");
			queryPanel.buildFieldsFromTable();
		}		
	}

	public String getQueryText(){
		return this.queryPanel.getText();
	}

	public void buildComponents(String searchFieldsPath, String searchDynamicFieldPath, String actionsPath, String actionFieldsPath){
		if ( this.document != null ){		

			// Detail forms and query-based forms get no query panel here; any other type,
			// including ResultSetBasedForm, gets a new one that replaces any panel made in
			// loadFormSettings.
			if ( formType.compareToIgnoreCase("ResultSetDetailsForm") != 0 && formType.compareToIgnoreCase("QueryBasedForm") != 0 ){	
				// The QueryFields path casts this to ReportForm, so it works only on ReportForm
				// instances; other paths build a dynamic panel from the given element name.
				if ( searchFieldsPath.compareToIgnoreCase("QueryFields") == 0 )
					queryPanel = new QueryFieldPanel(window, (ReportForm)this, document, actionListener);
				else	
					queryPanel = new DynamicFormPanel(window, this,  document, actionListener, searchDynamicFieldPath);
				queryPanel.buildFields();
			}

			if ( formType.compareToIgnoreCase("Widgets") == 0 ){
				List<XmlElement> widgetElements = document.findElements("Widget");

				// The widget panel is built only when some Widget element exists, and it is then
				// built from the first Widgets element.
				if ( widgetElements.size() > 0)	// only build widgets if the section exists
				{
					XmlElement widgets = document.findElements("Widgets").get(0);

					this.widgetPanel = new WidgetPanel(window, this, widgets.toDocument(document), actionListener, "Widget");
				}
			}
			if ( formType.compareToIgnoreCase("QueryBasedForm") != 0 ){
				
				List<XmlElement> actionElements = document.findElements(actionsPath);

				// Only the first element that matches actionsPath is used; its elements named by
				// actionFieldsPath become the action components.
				if ( actionElements.size() > 0 ){
					// only build actions if the section exists
					XmlElement actionsElement = actionElements.get(0);
					this.actionPanel = new ActionPanel(this, actionsElement.toDocument(document), actionListener, actionFieldsPath);
				}	
			}	
		}
	}

	public void layoutForm(AppFrame window){	
		Container content = window.getContentPane();
		
		// A modal form gets a fresh dialog with its own GridBagLayout; otherwise the main window's
		// content pane is emptied and its toolbar is switched before the rows are added again.
		if ( inModalFrame ){
			this.window.dialog = new JDialog(window, modalTitle, true);
			
			GridBagLayout layout = new GridBagLayout();
			this.window.dialog.setLayout(layout);
			content = this.window.dialog.getContentPane();						
		}
		else {
			window.getContentPane().removeAll();
			window.showToolBar(this.toolBarName);			
		}

		GridBagConstraints gb = new GridBagConstraints();
		gb.gridy   = 0;
		gb.gridx   = 0;
		gb.weightx = 0.0;
		gb.weighty = 1.0;
		gb.fill = GridBagConstraints.BOTH;
		gb.anchor    = GridBagConstraints.EAST;

		if ( !inModalFrame )
			this.window.setTitle(this.displayName);
		
		// gridy is raised before each add, so row 0 stays empty and the rows run spacer, query
		// panel, spacer, then the optional actions block. Every row has vertical weight 1, so
		// extra height is shared among all of them.
		gb.gridy++;
		content.add(new JLabel(" "), gb);
        gb.gridy++;
		content.add(queryPanel, gb);
		queryPanel.refreshFields();
		gb.gridy++;

        content.add(new JLabel(" "), gb);
        
		gb.gridy++;
		
		if ( this.actionPanel != null ){
			content.add(new JLabel("Actions:"), gb);
			gb.gridy++;
			
	        content.add(new JLabel(" "), gb);
	        gb.gridy++;
				
			content.add(actionPanel, gb);
			actionPanel.refreshCombos();
			gb.gridy++;
	            
	        content.add(new JLabel(" "), gb);
	        gb.gridy++;
		}
		
		content.add(new JLabel(" "), gb);
		
		if ( this.inModalFrame ){
        	this.window.dialog.pack();
        	
        	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        	// Centres the packed dialog: a 600 by 400 dialog on a 1920 by 1080 screen is placed at
        	// 660, 340.
        	this.window.dialog.setLocation((screenSize.width/2) - (this.window.dialog.getSize().width/2), (screenSize.height/2) - (this.window.dialog.getSize().height/2));        	
        	
        	
        	// A modal dialog blocks here until it is closed, so the lines after this one run only
        	// after the user dismisses it.
        	this.window.dialog.setVisible(true);
			        	
        } else	        
        	this.window.updateSavedSize();
        
		content.setVisible(true);
		this.window.setVisible(true);
	}

	public void fillFieldValues(HashMap<String, String> source){
		// modified is raised while the values are written and lowered afterwards, so the panel is
		// left marked unmodified after these writes.
		queryPanel.modified = true;
		for (FormField f: queryPanel.fields ){
			String val = source.get(f.fieldName);

			// A field with no entry in the map is cleared to an empty string rather than keeping
			// its old value.
			if ( val == null ) val = "";

			FormFieldUtils.writeFieldValue(f, val);
		}

		queryPanel.modified = false;
	}

	public String buildFieldXml()
	{
		String fields = "";
		
		// Single-field mode ignores the query panel and emits one Field with an equals condition,
		// built from fieldName, fieldValue and fieldType.
		if ( this.singleField )
		{
			String v = fieldValue;
			// A non-empty value is Base64-encoded from its bytes in the platform default charset;
			// an empty value is written as it is.
			if ( v != null && v.length() > 0  )
				v = Base64Codec.encode(v.getBytes());

			
			fields = "\t<Field>"+ 
			 		 "\t\t<Name>" + this.fieldName + "</Name>"+ 
			 		 "\t\t<Value>" + v  + "</Value>"+ 
			 		 "\t\t<Condition>=</Condition>"+ 
			 		 "\t\t<Type>" + fieldType + "</Type>"+ 
			 		 "\t</Field>"
			 		 ;			
		} else
		for (FormField f: queryPanel.fieldsByName.values() )
		{
			// Each query field must be a ConditionForm, whose condition and type are written next
			// to its encoded current value.
			ConditionForm dc = (ConditionForm)f;

			String v = FormFieldUtils.readFieldValue(dc);
			if ( v != null && v.length() > 0 )
			{
				v = Base64Codec.encode(v.getBytes());
			}
			
			fields += 
				"\t<Field>" +
				"\t\t<Name>"      + dc.fieldName + "</Name>" +
				"\t\t<Value>"     + v + "</Value>" +
				"\t\t<Condition>" + dc.condition + "</Condition>" +
				"\t\t<Type>" + dc.fieldType + "</Type>" +
				"\t</Field>";			
		}
		
		return fields;
	}

	/**
	 * Produces the same Field layout as buildFieldXml, but takes each value from the map by field
	 * name instead of from the widgets.
	 */
	public String buildFieldXmlFromMap(HashMap<String, String> fields ){
		String f = "";

		for (FormField fd: queryPanel.fieldsByName.values() )
		{
			ConditionForm dc = (ConditionForm)fd;

			String v = fields.get(dc.fieldName);
			if ( v != null && v.length() > 0 )
			{
				v = Base64Codec.encode(v.getBytes());
			}

			f += 
				"\t<Field>" +
				"\t\t<Name>"      + dc.fieldName + "</Name>" +
				"\t\t<Value>"     + v + "</Value>" +
				"\t\t<Condition>" + dc.condition + "</Condition>" +
				"\t\t<Type>" + dc.fieldType + "</Type>" +
				"\t</Field>";
		}

		return f;
	}

	public void updateTitle(){
		applyWindowTitle(window);
	}
	
	public void applyWindowTitle(AppFrame w){
		if ( w != null )
		{
			// A null or empty display name leaves only the frame name as the title; otherwise a
			// frame named Main with display name Sales gives Main:Sales.
			if ( this.displayName == null || this.displayName.compareTo("") == 0 )
				w.setTitle(w.frameName);
			else
				w.setTitle(w.frameName + ":" + this.displayName);
		}
	}
}
