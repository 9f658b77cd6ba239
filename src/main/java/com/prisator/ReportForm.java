/*
 * Extends the base form with report settings (query command, auto-run and result checkboxes) and
 * with a results table or image panel chosen by form type. buildComponents lets the base class
 * make the query and action panels first, then adds the result panel. layoutForm stacks labels and
 * panels in one column using a single GridBagConstraints, in either a new modal dialog or the
 * cleared main window. It then gives the spare height either to the results table or to a closing
 * filler row.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.rj.common.xmlparser.Document;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jfree.chart.ChartPanel;

public class ReportForm extends BaseForm {

    public String queryCommand;
	public Boolean autoRunQuery;
	public Boolean addCheckBoxToResults;
	
    public ResultTablePanel resultsPanel;
    public ImagePanel        graphGifPanel;
    public ChartPanel chartPanel;
	
	public String  csvFilePath;
	public String  queryName;
	
	public ReportForm(AppFrame window, Document document, ActionListener actionListener, String formName){
		super(window, document, actionListener, formName);
	}
	@Override
	public void loadFormSettings(){
		// The base constructor calls this override, so document is already set when these extra
		// settings are read.
		super.loadFormSettings();
	
		this.queryCommand    = document.getValue("QueryCommand", (String)null);	
		this.autoRunQuery    = document.getBoolean("AutoRunQuery", true);	
		this.addCheckBoxToResults = document.getBoolean("AddCheckBoxToResults", false);	
		
	}
	
	@Override
	public void buildComponents(String searchFieldsPath, String searchDynamicFieldPath, String actionsPath, String actionFieldsPath){
		super.buildComponents(searchFieldsPath, searchDynamicFieldPath, actionsPath, actionFieldsPath);
		
		// The four table-based types share one results table; GraphGif gets an image panel
		// instead.
		if ( formType.compareToIgnoreCase("Report") == 0 ||
			 formType.compareToIgnoreCase("CSVFile") == 0 ||
			 formType.compareToIgnoreCase("ResultSetDetailsForm") == 0 ||	
			 formType.compareToIgnoreCase("QueryBasedForm") == 0 ){
	 		resultsPanel = new ResultTablePanel(this);	
		}       
		if ( formType.compareToIgnoreCase("GraphGif") == 0 ){
			graphGifPanel  = new ImagePanel(this);
		}
		if ( formType.compareToIgnoreCase("Graph") == 0 ){
			// A Graph form starts with no chart, so layoutForm shows only the label until
			// chartPanel is set.
			chartPanel = null;
		}
	}
	
	@Override
	public void layoutForm(AppFrame window){
		Container content = null;
		
		if ( inModalFrame ){
			this.window.dialog = new JDialog(window, modalTitle, true);
			
			GridBagLayout layout = new GridBagLayout();
			this.window.dialog.setLayout(layout);
			content = this.window.dialog.getContentPane();						
		}
		else {
			window.clearContent();
			content = window.getContentPane();
			window.showToolBar(this.toolBarName);			
		}
		GridBagConstraints cs = new GridBagConstraints();
        cs.gridy   = 0;
        cs.gridx   = 0;	
        cs.weightx = 1.0;
        cs.weighty = 0.0;
        cs.fill = GridBagConstraints.BOTH;
        cs.anchor    = GridBagConstraints.EAST;
        
        // Report forms show the query command as the report name, and Graph forms show the form
        // name.
        if ( formType.compareToIgnoreCase("Report") == 0 ){
            JLabel reportLbl = new JLabel("Report Name:  " + queryCommand);
            content.add(reportLbl, cs);        	
        }
        if ( formType.compareToIgnoreCase("Graph") == 0 ){
            JLabel grapLbl = new JLabel("Graph Type Name:  " + formName);
            content.add(grapLbl, cs);        	
        }        
        
	    cs.gridy++;
        // Detail forms skip the query block, and so do forms whose query panel has no fields; the
        // panel is refreshed through a cast to QueryFieldPanel.
        if ( formType.compareToIgnoreCase("ResultSetDetailsForm") != 0 ) {
        	if ( queryPanel.fields.size() > 0 ){
	            content.add(new JLabel(" "), cs);
	            cs.gridy++;		   
			    
	            content.add(new JLabel("Query Fields:"), cs);
	            cs.gridy++;
	            content.add(new JLabel(" "), cs);
	            cs.gridy++;
	            content.add(queryPanel, cs);
	            ((QueryFieldPanel)queryPanel).refreshFields();
	            cs.gridy++;	            
        	}
        }
        content.add(new JLabel(" "), cs);
        cs.gridy++;
	    
	    content.add(new JLabel("Actions:"), cs);
	    cs.gridy++;
	    content.add(new JLabel(" "), cs);
	    cs.gridy++;
        // Query-based forms get no action panel from buildComponents, so the panel is added only
        // for other types.
        if ( formType.compareToIgnoreCase("QueryBasedForm") != 0 ){
		    content.add(actionPanel, cs);
		    actionPanel.refreshCombos();
		    cs.gridy++;	            
        }

	    content.add(new JLabel(" "), cs);
	    cs.gridy++;	    
        if ( formType.compareToIgnoreCase("Report") == 0 || 
        	 formType.compareToIgnoreCase("ResultSetDetailsForm") == 0 ||	
        	 formType.compareToIgnoreCase("QueryBasedForm") == 0 ||
        	 formType.compareToIgnoreCase("CSVFile") == 0 ){
	            // The label row keeps weight 0 and the table row gets 1, so the table takes the
	            // spare height.
	            cs.weighty = 0.0;
	            JLabel results = new JLabel("Query Results:");
	            content.add(results, cs);
	            cs.gridy++;
	            cs.weighty = 1.0;
	            
	            content.add(resultsPanel, cs);
	            cs.gridy++;
	    }
        
        if ( formType.compareToIgnoreCase("GraphGif") == 0 ){
            JLabel imgL = new JLabel("Graph Results:");
            content.add(imgL, cs);
            cs.gridy++;
            
            content.add(graphGifPanel, cs);
            cs.gridy++;
        }
		
        if ( formType.compareToIgnoreCase("Graph") == 0 ){
            JLabel imgL = new JLabel("Graph Results:");
            content.add(imgL, cs);
            cs.gridy++;
            
            if ( chartPanel != null ){
                content.add(chartPanel, cs);
                cs.gridy++;            	
            }
        }		
		
        if ( formType.compareToIgnoreCase("Widgets") == 0 ){
        	// Widget values are refreshed before the panel is added.
        	widgetPanel.refreshAll();
            content.add(widgetPanel, cs);
        }

	    
        // If the results table took weight 1, the closing filler gets 0; otherwise the filler
        // takes the spare height and pushes the rows above it to the top.
        if ( cs.weighty == 1.0 )
            cs.weighty = 0.0;
        else
            cs.weighty = 1.0;
	    
	    content.add(new JLabel(" "), cs); 	    
        
        if ( this.inModalFrame ){
        	this.window.dialog.pack();
        	
        	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        	// Centres the packed dialog on the screen using offsets of half its size.
        	this.window.dialog.setLocation((screenSize.width/2) - (this.window.dialog.getSize().width/2), (screenSize.height/2) - (this.window.dialog.getSize().height/2));        		
        	// Because the dialog is modal, this call blocks until the dialog is closed.
        	this.window.dialog.setVisible(true);
			        	
        }
        else	        
        	this.window.updateSavedSize();

        content.setVisible(true);
        window.setVisible(true);
	}	
}
