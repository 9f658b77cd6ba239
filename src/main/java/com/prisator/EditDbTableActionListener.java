/*
 * Drives the table definition editor. Save posts the editor text to the server; CreateTable,
 * UpdateTable and DeleteTable first save and then ask the server to act on the table named by
 * editor.tableName. Every request is an XML document sent to the form's server URL plus servlet
 * path, and the server's Result text is shown in a dialog. Cancel puts the editor's controller
 * panel back in the frame, and ViewTable hands the table to the SQL query editor. The wait cursor
 * covers the whole action and is restored after any Exception, which is logged.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Class EditDbTableActionListener handles the commands of the database table
 * definition editor. It saves the table definition file and asks the server
 * to create, update or delete the table.
 */
public class EditDbTableActionListener implements ActionListener {
	
	Logger logger;
	AppFrame form;
	TableDefinitionPanel editor;
	
	public EditDbTableActionListener(AppFrame form,TableDefinitionPanel editor){
		this.form = form;
		this.editor = editor;
		this.logger = form.logger;
	};
	

    @Override
    public void actionPerformed(ActionEvent e) {
    	form.setCursor(form.waitCursor);
    	try {
	    	String cmd = e.getActionCommand(); 
			this.logger.info("Edit Database table Config File form item [" + cmd + "] was pressed.");
		    
	    	if(cmd.compareToIgnoreCase("Cancel") == 0)
		   	{			
				GridBagConstraints ct = new GridBagConstraints();
				form.clearContent();			
				ct.weightx = 0;
				ct.weighty = 0;
				// Only the controller panel is added back; its contents are not reloaded here.
				form.getContentPane().add(this.editor.controller, ct);
				form.repaint();
	    		form.setVisible(true);
		   	}
	    	
	    	if(cmd.compareToIgnoreCase("Save") == 0)
	    	{				
		    		// The save result is shown as is, whether it is the success text or the
		    		// failure message.
		    		String answerStr = save();	
		    		JOptionPane.showMessageDialog(form.getContentPane(), 
		    				answerStr, "Information",JOptionPane.INFORMATION_MESSAGE);				
	    	}
	    	// From here the commands form an else-if chain, separate from Cancel and Save, which
	    	// are plain ifs.
	    	if(cmd.compareToIgnoreCase("CreateTable") == 0)
	    	{				
	    		String saveAnswer = save();
	    		// A null Result or the default failure text means the definition was not stored,
	    		// so createDbTable is not sent.
	    		if(saveAnswer == null || saveAnswer.compareTo("Save Operation failed") == 0){
	    			JOptionPane.showMessageDialog(form.getContentPane(), 
	    				"Save Operation failed", "Error", JOptionPane.ERROR_MESSAGE);
	    		} else {
				// Now Make the form submit to the Server 
				String requestXML = 
						"<root>"+
						"\t<strCommand>createDbTable</strCommand>"+
						"\t<strData>" + this.editor.tableName + "</strData>" +
						"</root>";
				
				String url = form.serverUrl + form.servletPath;
				Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
				if(doc != null){	
					String msg = doc.getValue("Result",(String)null);
					JOptionPane.showMessageDialog(form.getContentPane(), 
					   msg, "Information", JOptionPane.INFORMATION_MESSAGE);				
				}
	    		}
	    	} else
	    	if(cmd.compareToIgnoreCase("UpdateTable") == 0)
	    	{				
	    		String saveAnswer = save();
	    		if(saveAnswer == null || saveAnswer.compareTo("Save Operation failed") == 0){
	    			JOptionPane.showMessageDialog(form.getContentPane(), 
	    				"Save Operation failed", "Error", JOptionPane.ERROR_MESSAGE);
	    		} else {
			
				// Now Make the form submit to the Server 
				String requestXML = 
						"<root>"+
						"\t<strCommand>updateDbTable</strCommand>"+
						"\t<strData>" + this.editor.tableName + "</strData>" +
						"</root>";
				
				String url = form.serverUrl + form.servletPath;
				Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
				if(doc != null){	
	    			String msg = doc.getValue("Result",(String)null);				    			
					JOptionPane.showMessageDialog(form.getContentPane(), 
					   msg, "Information", JOptionPane.INFORMATION_MESSAGE);				
				}
	    		}
	    	} else
	    	if(cmd.compareToIgnoreCase("DeleteTable") == 0)
	    	{				
	    		// Unlike Create and Update, the save result is ignored here, and the delete
	    		// request is sent whether or not saving succeeded.
	    		save();	    		
			
				// Now Make the form submit to the Server 
				String requestXML = 
						"<root>"+
						"\t<strCommand>deleteDbTable</strCommand>"+
						"\t<strData>" + this.editor.tableName + "</strData>" +
						"</root>";
				
				String url = form.serverUrl + form.servletPath;
				Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
				if(doc != null){	
	    			String msg = doc.getValue("Result",(String)null);				    			
					JOptionPane.showMessageDialog(form.getContentPane(), 
					   msg, "Information", JOptionPane.INFORMATION_MESSAGE);				
				}
	    	} else
	   	   	if(cmd.compareToIgnoreCase("ViewTable") == 0)
	    	    	{
	    	    		// tableName was set by the tables list's Open command as "DbTable:" plus
	    	    		// the selected name; dropping the prefix gives the name used in the query.
	    	    		String fileCode = StringUtils.replace(this.editor.tableName,"DbTable:","");	    		   			
	    		   			ReportForm sqlForm = (ReportForm)this.form.panelManager.getPanel("SQLQueryEditor");
	    		   			if(sqlForm != null){
	    		   				// Check the contents of the Query Panel if Blank fill in a default query
	    		   				// for this table
	    		   				String strSql = sqlForm.queryPanel.fields.get(0).textArea.getText();
	    		   				// Only a blank query is replaced here, so an existing query for
	    		   				// another table is kept; the tables list's ViewTable replaces that
	    		   				// case as well.
	    		   				if(strSql == null || strSql.length() == 0 || StringUtils.isBlank(strSql)){
	    		   					sqlForm.queryPanel.fields.get(0).textArea.setText("SELECT * FROM " +fileCode);
	    		   				}	    		   				

	    		   		    	// Switch to the SQL query editor
	    		   				form.menuActionHandler.openPanelAs("SQLQueryEditor","SQLQuery Analyzer:" + fileCode);
	    		   			}
	    	    	}
    	}   		
    	catch (Exception E){
			ExceptionFormatter.logTrace(E, this.logger);
    	}
    	form.setCursor(form.defaultCursor);
		
	} // ActionPerformed


	public void setLogger(Logger l) {
		this.logger = l;
		
	}

	/**
	 * Posts the editor text and returns the server's Result, or "Save Operation failed" when no
	 * document comes back. Callers compare against that exact text, so it must stay in step with
	 * their checks.
	 */
	private String save() {
		// Save
		// Now post data            	    	
		String fileData = this.editor.getContent();	  				
		String answerStr = "Save Operation failed";
		
		String requestXML = 
		"<Data>"+
		"\t<FileCode>"+this.editor.tableName+"</FileCode>"+
		"\t<FileData>"+Base64Codec.encode(fileData)+"</FileData>" +
		"</Data>";
		
		requestXML = 
			"<root>"+
			"\t<strCommand>saveFileData</strCommand>"+
			"\t<strData><![CDATA[" + requestXML + "]]></strData>" +
			"</root>";

		String url = form.serverUrl + form.servletPath;
		Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
		if(doc != null){	
			// A response without a Result element yields null, which CreateTable and UpdateTable
			// treat as failure.
			answerStr = doc.getValue("Result",(String)null);				    			
		} 
		return answerStr;
	}
	
} // Class
