package com.prisator;

import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.app.common.swing.GridBagSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Given a document which defines a single component, this creates that component
 * and adds it to the action panel of the form.
 */
public class FormComponent
{
	/** This object refers to the Xml definition of a component*/
	Document definition = null;
	
	/** This is the name of the control*/
	String name=null;
	
	/** This the control type*/
	String controlType=null;
	
	
	/** This is the value displayed on the button or label displayed in front of an input field*/
	String label=null;
	
	
	String tooltip=null;
	
	
	/** this is the width of the button or input field*/
	Integer width=null;
	
	/** this is whether or not the control starts a new line*/
	Boolean startsNewLine=false;
	
	/** File path to an icon image. */
	String iconPath=null;

	/** a form to which to go to */
	public String targetForm = null;

	/**
	 * the form this component belongs to
	 */
	BaseForm form = null;		
		
	public FormField input = null;
	
	JLabel statusLabel = null;		
	Component component = null;
	
	/** the listener notified when the component is activated*/
	ActionListener listener = null;
	
	public HashMap<String,String> parameters=null;

	public FormComponent(BaseForm form, Document definitionDocument, ActionListener listener)
	{
		this.form = form;
		this.definition = definitionDocument;
		this.listener = listener;

		readDefinition();
		GridBagSettings gridbag = form.actionPanel;
		if (startsNewLine)
		{
			gridbag.nextRow();
			gridbag.setColumn(0);
		}
		statusLabel = new JLabel(" ");
		if (controlType.compareToIgnoreCase("Button")==0)
		{
			JButton button = new JButton();
			
			button.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),name);
			button.getActionMap().put(name,new AbstractAction(name){
				public void actionPerformed(ActionEvent e){
					ActionEvent ae = new ActionEvent(this,0,this.getValue("Name").toString());
					FormComponent.this.listener.actionPerformed(ae);
				}
			});
			if (iconPath!=null)
			{
				ImageIcon icon=new ImageIcon(FileTools.readBytes(iconPath),label);
				button.setIcon(icon);
				//needed to get heights and widths aligned
				button.setMinimumSize(new Dimension(icon.getIconWidth()+2,icon.getIconHeight()+2));
				button.setPreferredSize(new Dimension(icon.getIconWidth()+2,icon.getIconHeight()+2));
				button.setMaximumSize(new Dimension(icon.getIconWidth()+2,icon.getIconHeight()+2));
				button.setToolTipText(label);
			}
			else
			{
				button.setMinimumSize(new Dimension(width,statusLabel.getSize().height));
				button.setPreferredSize(new Dimension(width,statusLabel.getSize().height));
				button.setText(label);
			}
			button.setActionCommand(name);
			button.addActionListener(listener);
			component = button;
			gridbag.getConstraints().weightx=0.0d;
			form.actionPanel.add(component,gridbag.getConstraints());
			gridbag.nextColumn();
			gridbag.getConstraints().weightx=0.0d;
			form.actionPanel.add(statusLabel,gridbag.getConstraints());
			gridbag.nextColumn();
		}
		if (controlType.compareToIgnoreCase("InputField")==0)
		{
		}
	}


	private void readDefinition()
	{
		name = definition.getValue("Name", (String)null);
		controlType = definition.getValue("Type", (String)null);
		label = definition.getValue("Label", (String)null);
		if (controlType.compareToIgnoreCase("InputField")==0 || controlType.compareToIgnoreCase("Combo")==0)
		{
			input = new FormField(form.window, form.actionPanel, form.actionPanel,definition,null);
		}
		startsNewLine = definition.getBoolean("isNewLine", false);
		width = definition.getInt("Size", 40);
		iconPath = definition.getValue("Icon",(String)null);
		targetForm = definition.getValue("GoToForm",(String)null);
		//<Parameter><Key>xxx</Key><Value>yyy</Value></Parameter>
		ArrayList<XmlElement> nParams = definition.findElements("Parameters");
		if (nParams.size()>0)
		{
			parameters = XmlParameters.getParameters(nParams.get(0).toDocument(definition));
		}
	}
	
}
