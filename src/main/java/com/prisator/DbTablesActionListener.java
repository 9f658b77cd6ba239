/*
 * Handles the buttons of the database tables list. Each command reads the selected list entry,
 * sends an XML request with a strCommand and strData to the form's server URL plus servlet path,
 * and then shows the server's Result text or opens an editor. Commands are tested with separate if
 * statements rather than else-if, so a successful New can rewrite cmd to "Open" and fall through
 * into the Open block for the new file; that block must stay after New. The wait cursor is shown
 * for the whole action and restored after any Exception, which is only logged.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/** 
 * DbTablesActionListener is the ActionListener class for the database tables form.
 * 
 * Handles the form's button commands and
 * opens the table file that is selected
 *
 */
public class DbTablesActionListener implements ActionListener {
	
	Logger logger;
	AppFrame form;
	DatabaseFilesPanel tablesPanel;
	
	public DbTablesActionListener(AppFrame form,DatabaseFilesPanel tablesPanel){
		this.form = form;
		this.tablesPanel = tablesPanel;
		// The logger is taken from the form; setLogger can replace it later.
		this.logger = form.logger;
	};
	

    @Override
    public void actionPerformed(ActionEvent e) {
    	form.setCursor(form.waitCursor);
    	try {
    	String cmd = e.getActionCommand(); 
		this.logger.info("DbTables Definitions form item [" + cmd + "] was pressed.");
	    
    	// Cancel clears the form's content area and redisplays the empty frame.
    	if(cmd.compareToIgnoreCase("Cancel") == 0)
	   	{
    		form.clearContent();			
			form.repaint();
    		form.setVisible(true);
	   	}
    	if(cmd.compareToIgnoreCase("Refresh") == 0)
	   	{
    		this.tablesPanel.loadFileList();
	   	}
    	if(cmd.compareToIgnoreCase("Delete") == 0)
	   	{
	   		String fileName = (String)this.tablesPanel.fileList.getSelectedValue();
	   		if(fileName == null){
	   			JOptionPane.showMessageDialog(form.getContentPane(), 
	   					"A Table must be selected for this operation.", 
	   					 "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);	
	   		} else {
	   			int answer = JOptionPane.showConfirmDialog(form.getContentPane(),
	   					 "Are you sure want to delete:" + fileName + " and its database table ?", 
	   					 "Database tables manipulation",
	   					 JOptionPane.YES_NO_OPTION);
	   			// 0 is JOptionPane.YES_OPTION; choosing No or closing the dialog leaves the table
	   			// alone.
	   			if(answer == 0) {
	   	    		String requestXML = 
	   	    		"<Root>"+
	   				"\t<strCommand>deleteDbFile</strCommand>"+
	   				"\t<strData>" + fileName + "</strData>" +
	   				"</Root>";	    		
	   	    		
	   	    		String url = form.serverUrl + form.servletPath;
	   	    		Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
	   	    		if(doc != null){	
	   	        		String msg = doc.getValue("Result",(String)null);
						JOptionPane.showMessageDialog(form.getContentPane(), 
						   msg, "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
						// The list is reloaded so the deleted entry disappears.
						this.tablesPanel.loadFileList();    			    	    		
	   	    		} 
	   			}
	   		}
	    }
    	if(cmd.compareToIgnoreCase("New") == 0)
	   	{
    		String fileName = JOptionPane.showInputDialog(null, 
    				"Enter Table File Name (Not full path): ", 
					"Database tables manipulation",JOptionPane.INFORMATION_MESSAGE); 
    		// A null name means the input dialog was cancelled, and nothing is sent.
    		if(fileName != null) {		
    			// Names containing "..", "/", "\" or "~" are refused, so only a plain file name,
    			// not a path, is sent to the server.
    			if(fileName.indexOf("..") > -1 ||
    					fileName.indexOf("/") > -1 ||
    					fileName.indexOf("\\") > -1 ||
    					fileName.indexOf("~") > -1 
    					){
    				JOptionPane.showMessageDialog(form.getContentPane(), 
						   "Table name may not conain ..,~,/,\\ letters", 
						   "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
    			}
    			else {
		    		String requestXML = 
					"<Root>"+				
					"\t<strCommand>createDbFile</strCommand>"+
					"\t<strData>" + fileName + "</strData>" +
					"</Root>";				
					
					String url = form.serverUrl + form.servletPath;
					Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);			
					// The flow continues into Open only when the server returned a document; a
					// failed request ends the action.
					if(doc != null){
					    // Continue with the Open command for the new file
					    cmd = "Open";
					    this.tablesPanel.loadFileList();
					    // Select the new file in the list
				    	this.tablesPanel.fileList.setSelectedValue(fileName,true);
					}  
    			}
    		}
    	} 
	
    	if(cmd.compareToIgnoreCase("Open") == 0)
	    {
    		String fileCode = (String)this.tablesPanel.fileList.getSelectedValue();
	    	
	   		if(fileCode == null){
	   			JOptionPane.showMessageDialog(form.getContentPane(), 
	   					"A Table must be selected for this operation.", 
	   					 "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);	
	   		} else {
		   		// Create the content panel;
	    		TableDefinitionPanel ctrl = new TableDefinitionPanel(form,this.tablesPanel,null);			
				ctrl.setActionListeners(new EditDbTableActionListener(form,ctrl));

				form.getSize();
				
				String requestXML = 
				"<Root>"+
				"\t<strCommand>getDbFileData</strCommand>"+
				"\t<strData>" + fileCode + "</strData>" +
				"</Root>";	    		
	    		
	    		String url = form.serverUrl + form.servletPath;
	    		Document doc =  SwingHTTPUtilities.sendRequest(form, url,requestXML,this.logger);    			
	    		if(doc != null){
	    			String fileName = doc.getValue("FileName","");
	    			String fileData = doc.getValue("FileData","");
	    			// FileData arrives Base64-encoded and is decoded into the editor text with the
	    			// platform default charset.
	    			ctrl.setContent(new String(Base64Codec.decode(fileData)));
	    			ctrl.setFileName(fileName);
	    			// The "DbTable:" prefix marks the editor's table name;
	    			// EditDbTableActionListener sends tableName to the server and strips this
	    			// prefix for ViewTable.
	    			ctrl.tableName = "DbTable:" + fileCode;
					// The editor goes in the first grid cell with zero weight and two blank labels
					// get weight 1, so the spare space goes to the labels and the editor keeps its
					// preferred size in the top-left corner.
					GridBagConstraints ct = new GridBagConstraints();
					form.clearContent();			
					ct.weightx = 0;
					ct.weighty = 0;
					form.getContentPane().add(ctrl, ct);	
					ct.weightx = 1;
					ct.weighty = 1;
					ct.gridx=1;
					form.getContentPane().add(new JLabel(" "),ct);	
	    			ct.gridy = 1;
	    			form.getContentPane().add(new JLabel(" "),ct);

	    			form.updateSavedSize();
					form.repaint();
		    		form.setVisible(true);	    			
	    		}
		   	}
	    }
    	   	if(cmd.compareToIgnoreCase("ViewTable") == 0)
    	    	{
    	    		String fileCode = (String)this.tablesPanel.fileList.getSelectedValue();
    		    	
    		   		if(fileCode == null){
    		   			JOptionPane.showMessageDialog(form.getContentPane(), 
    		   					"A Table must be selected for this operation.", 
    		   					 "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);	
    		   		} else {
    		   			// When no SQLQueryEditor panel is registered, nothing happens.
    		   			ReportForm sqlForm = (ReportForm)this.form.panelManager.getPanel("SQLQueryEditor");
    		   			if(sqlForm != null){
    		   				// Check the contents of the Query Panel if Blank fill in a default query
    		   				// for the selected table
    		   				String strSql = sqlForm.queryPanel.fields.get(0).textArea.getText();
    		   				if(strSql == null || strSql.length() == 0 || StringUtils.isBlank(strSql)){
    		   					sqlForm.queryPanel.fields.get(0).textArea.setText("SELECT * FROM " +fileCode);
    		   				}
    		   				// A query that does not mention the selected name, compared in upper
    		   				// case, is also replaced. With "customers" selected, "SELECT * FROM
    		   				// orders" becomes "SELECT * FROM customers", while any query that
    		   				// already contains "customers" is kept.
    		   				if(strSql != null && strSql.toUpperCase().indexOf(fileCode.toUpperCase()) == -1 ){
    			   				// Existing Query with a Different Table
    		   					sqlForm.queryPanel.fields.get(0).textArea.setText("SELECT * FROM " +fileCode);
    		   				}  

    		   		    	// Switch to the SQL query editor
    		   				form.menuActionHandler.openPanelAs("SQLQueryEditor","SQLQuery Analyzer:" + fileCode);
    		   			}
    		   		}
    	    	}    	
    	}	    		
    	catch (Exception E)
    	{
           ExceptionFormatter.logTrace(E, this.logger);
    	}
    	// Runs after the try and catch, so the cursor is reset both after normal completion and
    	// after a logged Exception.
    	form.setCursor(form.defaultCursor);				
    } // ActionPerformed


	public void setLogger(Logger l) {
		this.logger = l;		
	}

	
} // Class
