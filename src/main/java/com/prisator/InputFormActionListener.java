/*
 * Dispatches every button command raised in the forms of an AppFrame window by testing the action
 * command string, case-insensitively, against a series of independent if blocks, then passes the
 * event to handleAction for subclass treatment. The branches share their state through the window:
 * currentPage, the history list used as a back stack, the modal dialog, formValues, selectedId,
 * serverUrl and the servlet paths. Most operations build a
 * `<Root><strCommand>…</strCommand><strData><![CDATA[…]]></strData></Root>` request, post it with
 * SwingHTTPUtilities to serverUrl plus servletPath, applicationServletPath or
 * dbSchedulerServletPath, and show the returned Result element in a message box. Table operations
 * then reload the grid through refreshTable, which reads either a local CSV file or a server
 * query. Map generator tree nodes are saved and collapsed through saveMapTreeNode, which the
 * treeBusy flag guards against re-entry.
 */
package com.prisator;

import com.rj.common.jfreechart.RJFreeChart;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;

import com.app.common.swing.AbstractConfigListener;
import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.repository.common.database.QueryResult;
import com.rj.common.io.FileTools;
import com.rj.common.io.TaggedValue;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.XmlElement;

/**
 * The InputFormActionListener implements ActionListener. This class should be inherited in order to add event treatment.
 */
public abstract class InputFormActionListener extends AbstractConfigListener {
	
	/**
	 * Re-entry guard for saveMapTreeNode. The body runs only while the flag is false, and the
	 * statement at the end of that method sets it back to false on every path that returns
	 * normally, including a call that found it already true.
	 */
	Boolean treeBusy = false;
		
	//=================================================================================================================
	// CONSTRUCTORS
	//=================================================================================================================
	
	/**
	 * Class constructor
	 * @param parent
	 */
	public InputFormActionListener(AppFrame parent) {
		// window and logger, used throughout this class, are not declared here, so they come from
		// AbstractConfigListener, which receives the frame.
		super(parent);
	}
	
	
	//=================================================================================================================
	// EVENT HANDLING
	//=================================================================================================================
	
	/**
	 * The actionPerformed() method handles any button push event of the user interface.  
	 */
    @Override
    @SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
	    // All dispatch runs inside this try, so an exception in one branch skips the later
	    // branches, handleAction and the repaint. The exception is logged, and the cursor is still
	    // reset after the catch.
	    try {
	      	window.setCursor(window.waitCursor);
	    	// The panel of the current page is the default target. The Login, ShowUpdateUserPanel,
	    	// AddUser/UpdateUser and Show Input Panel branches replace it with a panel looked up
	    	// by name.
	    	BaseForm form = window.panelManager.getPanel(window.currentPage);
		    String actionItem = e.getActionCommand();
		    logger.info("Input Form Action item ["+actionItem+"] was pressed.");
		    
		    // The widget in the form's action panel whose name equals the command. It stays null
		    // when the form has no action panel or no widget by that name, and branches that use
		    // its targetForm or parameters test for null first, except Save_Single_Record_In_Table
		    // and Show Input Panel.
		    FormComponent element = null;
		    if (form.actionPanel != null) {
		    	element = form.actionPanel.widgetsByName.get(actionItem);
		    }
		    //-----------------------------------------------------------------------------------------------------------
		    // LOGIN 
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Login") == 0) {
		    	form = window.panelManager.getPanel(actionItem);
		    	String user = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strUserName"));
		    	// The null test comes first so that length() cannot throw. A name made only of
		    	// whitespace is rejected as well.
		    	if (user == null || user.length() == 0 || StringUtils.isBlank(user)) {
		    		JOptionPane.showMessageDialog(window.getContentPane(), "No user was given.", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    	} else {
		    		String url = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strURL"));
			    	if (url == null || url.length() == 0 || StringUtils.isBlank(url)) {
			    		JOptionPane.showMessageDialog(window.getContentPane(), "No Server URL was given.", actionItem, JOptionPane.INFORMATION_MESSAGE);
			    	} else {
			    		String password = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strPassword"));
			    		Boolean savePassword = BooleanConverter.parseBoolean(FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strSavePassword")));
			    		
			    		window.connectionConfig.user = user; 
			    		window.connectionConfig.url = url;
			    		// Only the Base64 text of the MD5 digest of the password's default-charset
			    		// bytes is kept in the connection config. The AddUser/UpdateUser branch
			    		// encodes passwords the same way.
			    		window.connectionConfig.password = Base64Codec.encode(Md5Hasher.digest(password.getBytes()));
			    		
			    		// the start-up thread waits on this dialog: it is closed once the login is done
			    		javax.swing.JDialog loginDialog = window.dialog;
				    	// The dialog is held in a local so it can be disposed after login(true)
				    	// has run and, on success, after the optional save and the on-load action
				    	// have completed.
				    	window.dialog = null;
				    	window.login(true);
				    	// window.initialized is read as the outcome of the login. When it is
				    	// false, nothing is saved and no on-load action runs, but the dialog is
				    	// still disposed.
				    	if (window.initialized) {
				    		if (savePassword) {
				    			window.connectionConfig.save();
				    		}
				    		window.runOnLoadAction();
				    	}
				    	loginDialog.dispose();
			    	}
		    	}
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Refresh the current panel.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Refresh") == 0) {
		    	// Report and CSVFile forms both go through refreshTable, which chooses between the
		    	// CSV reader and the server query. Graph forms rebuild the chart and Widgets forms
		    	// refresh each widget. updateSavedSize runs for every form type.
		    	if (form.formType.compareToIgnoreCase("Report") == 0 || form.formType.compareToIgnoreCase("CSVFile") == 0) {
		    		refreshTable();
		    	}
		    	if (form.formType.compareToIgnoreCase("Graph") == 0) {
		    		showChartPanel();
		    	}
		    	if (form.formType.compareToIgnoreCase("Widgets") == 0) {
		    		form.widgetPanel.refreshAll();
		    	}
		    	window.updateSavedSize();
		    }
		    //-----------------------------------------------------------------------------------------------------------
		    // Action items
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Update_in_prop_file") == 0) {
		    	// Writes each field back to its own properties file, then returns to the Logo
		    	// panel.
		    	updatePropFile();
		    	window.menuActionHandler.showPanel("Logo");
		    }
		    if (actionItem.compareToIgnoreCase("SavePropFileData") == 0 ||
		    	actionItem.compareToIgnoreCase("SaveProvisioningFileData") == 0 ||
		    	actionItem.compareToIgnoreCase("SaveIpIncludeListFileData") == 0
		    	) {
		    	// The three save commands differ only in the strCommand sent, which is the button
		    	// name itself. Base64 encoding keeps arbitrary file text, including a "]]>"
		    	// sequence, from ending the CDATA section early.
		    	String encodedData = Base64Codec.encode(FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strFileData")).getBytes());
		    	String request = "<Root>" +
				 "	<strCommand>"+actionItem+"</strCommand>" +
				 "	<strData><![CDATA["+encodedData+"]]></strData>"+
				 "</Root>";
		    	String postUrl = window.serverUrl + window.servletPath;
		    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

				// A null document shows no message, but the Logo panel is opened in either case.
				if (result != null) {
					
					String resultValue = result.getValue("Result", (String)null);
					JOptionPane.showMessageDialog(window.getContentPane(), resultValue, actionItem, JOptionPane.INFORMATION_MESSAGE);
				}
		    	window.menuActionHandler.showPanel("Logo");
		    }
		     
		    //-----------------------------------------------------------------------------------------------------------
		    // Table manipulation
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Add_Record_To_Table") == 0 || actionItem.compareToIgnoreCase("Update_Record_In_Table") == 0) {
		    	// Pushes the current form onto history, so that Save or Cancel can return to it,
		    	// and moves to the edit form. The button's parameters are kept in
		    	// window.formValues for the later Save_Record_In_Table command.
		    	if (element != null && element.targetForm != null) {
		    		window.history.add(form.formName);
			    	window.currentPage = element.targetForm;
			
			    	window.formValues = element.parameters;    
			    	ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
			    	
			    	//-------------------------------------------------------------------------------------
			    	// Clear query panel fields
			    	//-------------------------------------------------------------------------------------
			    	if (actionItem.compareToIgnoreCase("Add_Record_To_Table") == 0) {
			    		// For an add, every query field of the edit form is cleared by writing
			    		// null. Each field is cast to ConditionForm.
			    		for (FormField thisField: reportForm.queryPanel.fields) {
			    			FormFieldUtils.writeFieldValue((ConditionForm)thisField, null);
			    		}
			    	}
			    	
			    	//-------------------------------------------------------------------------------------
			    	// Show add or updated from
			    	//-------------------------------------------------------------------------------------
			    	ReportForm senderForm = (ReportForm)form;
			    	if (actionItem.compareToIgnoreCase("Update_Record_In_Table") == 0) {
			    		// For an update, the first selected row index of the sending table is
			    		// recorded. For an add it is null, so the edit form can tell the two cases
			    		// apart.
			    		window.selectedId = senderForm.resultsPanel.getFirstSelectedRow();
			    	} else {
			    		window.selectedId = null;
			    	}
		    		window.menuActionHandler.showForm(window.currentPage);
		    	}
		    }
		    if (actionItem.compareToIgnoreCase("Save_Record_In_Table") == 0) {
		    	if (window.formValues != null) {
		    		// handleRecordCommand inspects the last history entry to choose between CSV
		    		// and server storage, so it has to run before that entry is removed below.
		    		handleRecordCommand(window.formValues);
		    		//Goes back to the previous form
		    		if (window.history.size() > 0) {
		    			// Pops the form that opened the edit form and shows it again. With an
		    			// empty history the Logo panel is shown instead.
		    			window.currentPage = window.history.remove(window.history.size()-1);
		    			window.menuActionHandler.showForm(window.currentPage);
		    		} else {
		    			window.menuActionHandler.showPanel("Logo");    			
		    		}
		    	}
		    	// Any open modal dialog is closed, whether or not formValues was set.
		    	if (window.dialog != null) {
			    	window.dialog.dispose();
			    	window.dialog = null;
				}
		    }
		    if (actionItem.compareToIgnoreCase("Save_Single_Record_In_Table") == 0) {
    			// Sends the current form's field values with the button's own parameters and
    			// redisplays the same page. Unlike the branches above, there is no null test on
    			// element here.
    			handleServerRecordCommand(element.parameters);
    			window.menuActionHandler.showForm(window.currentPage);
		    }
		    if (actionItem.compareToIgnoreCase("Delete_Record_From_Table") == 0) {
		    	if (element != null && element.parameters != null) {
			    	// Deletes the selected records, from the CSV file or on the server, then
			    	// reloads the table so they disappear from the grid.
			    	applyCommand(element.parameters);
			    	refreshTable();
		    	}
		    }
		    if (actionItem.compareToIgnoreCase("Truncate_Table") == 0) {
		    	truncateTable();
		    }
		    //-----------------------------------------------------------------------------------------------------------
		    // Cancel Save
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Cancel") == 0) {
		    	// With a modal dialog open, Cancel closes it and restores previousPage if one was
		    	// recorded. If the window has not finished initializing (for example, the login
		    	// dialog is cancelled before any login), the JVM exits.
		    	if (window.dialog != null) {
			    	window.dialog.dispose();
			    	window.dialog = null;
		    		
		    		if (window.previousPage != null) {
			    		window.currentPage = window.previousPage;
			    		window.previousPage = null;
		    		}
		    		
			    	if (!window.initialized) {
				    	System.exit(0);
			    	}
		    	} else if (window.history.size() > 0) {
	    			// Without a dialog, Cancel pops the history back stack. DbTablesManagement is
	    			// shown through showDatabaseTables rather than showForm.
	    			window.currentPage = window.history.remove(window.history.size()-1);
	    			if (window.currentPage.compareToIgnoreCase("DbTablesManagement") == 0) {
	    				window.menuActionHandler.showDatabaseTables();
	    			} else {
	    				window.menuActionHandler.showForm(window.currentPage);
	    			}
	    		} else {
	    			window.menuActionHandler.showPanel("Logo");    			
	    		}
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Save all displayed data to properties file.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Save") == 0 && form.formType.compareToIgnoreCase("PropertiesFile") == 0) {
		    	//Update the forms with the values
		    	form.queryPanel.saveFields();
		    	// The ini file is read again after saveFields has written it, so a changed
		    	// ServerURL or Verbose level takes effect at once. Reading it first would apply
		    	// the old values.
		    	IniFile iniFile = new IniFile(window.iniFilePath);
		    	window.serverUrl = iniFile.getValue("General", "ServerURL");
		    	String verbose = iniFile.getValue("General", "Verbose");
		    	LogConfigurator.setLevelRecursive(logger, verbose);
				JOptionPane.showMessageDialog(window.getContentPane(), "Save completed successfuly.", "Save File", JOptionPane.INFORMATION_MESSAGE);
	    		window.menuActionHandler.showPanel("Logo");    			
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Save a local file
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("SaveLocalFile") == 0) {
		    	// Writes the edited text to the path typed in the form. The paths are compared in
		    	// absolute form and case-insensitively, so a relative name that resolves to the
		    	// ini file also triggers the reload of the server URL and log level.
		    	String fileName = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strFileName"));
		    	FileTools.writeString(fileName, FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strFileData")));
		    	File targetFile = new File(fileName);
		    	File propFile = new File(window.iniFilePath);
		    	if (targetFile.getAbsolutePath().compareToIgnoreCase(propFile.getAbsolutePath()) == 0) {
			    	IniFile iniFile = new IniFile(window.iniFilePath);
			    	window.serverUrl = iniFile.getValue("General", "ServerURL");
			    	String verbose = iniFile.getValue("General", "Verbose");
			    	LogConfigurator.setLevelRecursive(logger, verbose);
		    	}
		    	JOptionPane.showMessageDialog(window.getContentPane(), "Save completed successfuly.", "Save File", JOptionPane.INFORMATION_MESSAGE);
    			// reloadFlag is cleared at the end of this same dispatch, so the true value is
    			// seen only by code running later in this call, such as handleAction.
    			window.reloadFlag = true;
		    	
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Print to a CSV file.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Print to CSV") == 0) {
		    	printToCsv();
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Select all.
		    //-----------------------------------------------------------------------------------------------------------
			if (actionItem.compareToIgnoreCase("Select ALL") == 0) {
				setAllSelected(true);
			}
	
		    //-----------------------------------------------------------------------------------------------------------
	    	// Unselect  all.
		    //-----------------------------------------------------------------------------------------------------------
			if (actionItem.compareToIgnoreCase("Reset Selection") == 0) {
				setAllSelected(false);
			}
			
			//-----------------------------------------------------------------------------------------------------------
	    	// Cancel modified Map Generator form.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("MapGeneratorCancel") == 0) {
				// Clearing selectedPath and laying the tree panel out again drops the unsaved
				// values shown in the node form.
				TreeFormPanel treePanel = window.panelCache.getTreePanel("MapGeneratorTreeProperties");
		    	treePanel.selectedPath = null;
		    	treePanel.layoutForm(window);
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Save modified Map Generator form.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("MapGeneratorSave") == 0) {
				TreeFormPanel treePanel = window.panelCache.getTreePanel("MapGeneratorTreeProperties");
		    	// Saves the selected node to the server, shows the result and collapses the tree.
		    	// The NoNotify variant below differs only in not showing the result dialog.
		    	saveMapTreeNode(form, treePanel, treePanel.selectedPath, true, true, true);
		    }
		    
		    //-----------------------------------------------------------------------------------------------------------
	    	// Save modified Map Generator form with no notification.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("MapGeneratorSaveNoNotify") == 0) {
				TreeFormPanel treePanel = window.panelCache.getTreePanel("MapGeneratorTreeProperties");
				saveMapTreeNode(form, treePanel, treePanel.selectedPath, true, false, true);
		    }
		    
		    //-----------------------------------------------------------------------------------------------------------
	    	// Set the event owner.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Set Event Owner") == 0) {
		    	setEventsOwner();
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Delete active events.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Delete selected Events") == 0) {
		    	deleteEvents();
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Update events severity.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Update_event_severity") == 0) {
		    	updateEventSeverity();
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Delete selected event actions.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Delete selected Event Actions") == 0) {
		    	deleteEventActions();
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Show update user panel
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("ShowUpdateUserPanel") == 0) {
		    	// Column 0 of the selected row is taken as the user name and column 1 as the role.
		    	ReportForm reportForm = (ReportForm)form;
		    	if (reportForm.resultsPanel != null && reportForm.resultsPanel.getFirstSelectedRow() != null) {
		    		Integer selected = reportForm.resultsPanel.getFirstSelectedRow();
		    		String userName = (String)reportForm.resultsPanel.table.getValueAt(selected, 0);
		    		String role = (String)reportForm.resultsPanel.table.getValueAt(selected, 1);
		    		form = window.panelManager.getPanel("UpdateUser");
		    		// Only panels shown outside a modal frame are pushed on history. Modal panels
		    		// are closed through window.dialog instead.
		    		if (!form.inModalFrame) {
		    			window.history.add(form.formName);
		    		}
		    		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("strUserName"), userName);
		    		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("strRole"), role);
		    		// Both password fields receive the same placeholder text, so the equality test
		    		// in the AddUser/UpdateUser branch passes when the user leaves them unchanged.
		    		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("strPassword"), "nullpassword");
		    		FormFieldUtils.writeFieldValue(form.queryPanel.fieldsByName.get("strReenterPassword"), "nullpassword");
		    		form.layoutForm(window);
		    	}
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Add Update user
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("AddUser") == 0 || actionItem.compareToIgnoreCase("UpdateUser") == 0) {
		    	// The panel is looked up by the command name itself, so the panels must be
		    	// registered as AddUser and UpdateUser.
		    	form = window.panelManager.getPanel(actionItem);
		    	String userName = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strUserName"));
		    	if (userName == null || userName.length() == 0 || StringUtils.isBlank(userName)) {
		    		JOptionPane.showMessageDialog(window.getContentPane(), "No user was given.", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    	} else {
		    		//Check role
		    		String role = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strRole"));
		    		if (role == null || role.length() == 0 || StringUtils.isBlank(role)) {
		    			JOptionPane.showMessageDialog(window.getContentPane(), "No Role was given.", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    		} else {
				    	//Check password
			    		String password = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strPassword"));
			    		String reenter = FormFieldUtils.readFieldValue(form.queryPanel.fieldsByName.get("strReenterPassword"));
			    		// The passwords are compared case-sensitively. Only a null value counts as
			    		// missing, so two empty entries pass this test.
			    		if (password == null || reenter == null || password.compareTo(reenter) != 0) {
			    			JOptionPane.showMessageDialog(window.getContentPane(), "No Password given or Mismatch between password values.", actionItem, JOptionPane.INFORMATION_MESSAGE);
			    		} else {
			    	    	//---------------------------------
			    	    	// Add or update user
			    	    	//---------------------------------
				    		String data = "<Data>" +
							 "	<strUserName>" + userName + "</strUserName>";
				    		data += "	<strPassword>" + Base64Codec.encode(Md5Hasher.digest(password.getBytes())) + "</strPassword>";
				    		data += "	<strRole>" + role + "</strRole>";
				    		data += "</Data>";
				    		String request = "<Root>" +
							 "	<strCommand>"+actionItem+"</strCommand>"+
							 "	<strData><![CDATA["+data+"]]></strData>"+
							 "</Root>";
				    		String postUrl = window.serverUrl + window.servletPath;
				    		Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);
				
							if (result != null) {
								String resultValue = result.getValue("Result", (String)null);
								JOptionPane.showMessageDialog(window.getContentPane(), resultValue, actionItem, JOptionPane.INFORMATION_MESSAGE);
								// Success is recognized by the substring "User Added" or "User
								// Updated" in the server's reply. The dialog is then closed, and
								// the "Users management" menu action is fired to redisplay the
								// user list.
								if (resultValue != null && (resultValue.indexOf("User Added") != -1 || resultValue.indexOf("User Updated") != -1)) {
									window.dialog.dispose();
								    window.dialog = null;
									ActionEvent menuEvent = new ActionEvent(this, 0, "Users management");
									window.menuActionHandler.actionPerformed(menuEvent);
								}
							}
			    		}
		    		}
		    	}
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Delete or kill jobs
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Delete selected") == 0 ||actionItem.compareToIgnoreCase("Kill selected") == 0) {
		    	// When the KillDeleteType widget reads "Selected", the Job_Id values of the
		    	// selected rows are sent. Any other value is passed on as a job group type
		    	// together with the button text.
		    	String killDeleteType = FormFieldUtils.readFieldValue(form.actionPanel.widgetsByName.get("KillDeleteType").input);
		    	if (killDeleteType.compareToIgnoreCase("Selected") == 0) {
		    		if (actionItem.compareToIgnoreCase("Delete selected") == 0) {
		    			sendJobRequest("DeleteJobList");
		    		} else {
		    			sendJobRequest("KillJobList");
		    		}
		    	} else {
		    		sendKillDeleteRequest(actionItem, killDeleteType);
		    	}
		    }
		    if (actionItem.compareToIgnoreCase("Restart selected") == 0) {
		    	restartJobs();
		    }
		    
		    
		    //-----------------------------------------------------------------------------------------------------------
	    	// Show input panel.
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.toUpperCase().indexOf("SHOW INPUT PANEL") == 0) {
		    	// The command is matched as an upper-cased prefix, so any command starting with
		    	// "Show input panel" opens the panel named by the button's targetForm.
		    	form = window.panelManager.getPanel(element.targetForm);
		    	if (!form.inModalFrame) {
		    		window.history.add(form.formName);
		    	}
		    	form.layoutForm(window);
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Show sub report panel
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.toUpperCase().indexOf("SHOW SUBREPORT") == 0) {
		    	// The sub-report's key field is preset from the first selected row. The value is
		    	// read from the column named by KeyFieldNickName, while KeyFieldTrueName and
		    	// KeyFieldType describe the field to filter on.
		    	ReportForm reportForm = (ReportForm)form;
		    	if (reportForm.resultsPanel != null && reportForm.resultsPanel.getFirstSelectedRow() != null) {
			    	if (element != null && element.targetForm != null) {
			    		window.history.add(form.formName);
			    		//Get the value of the field and put that as a single search element in the next form
				    	ReportForm subForm = (ReportForm)window.panelManager.getPanel(element.targetForm);
				    	if (subForm != null) {
				    		subForm.fieldName = element.parameters.get("KeyFieldTrueName");
				    		subForm.fieldValue = (String)reportForm.resultsPanel.getSelectedValues(element.parameters.get("KeyFieldNickName"))[0];
				    		subForm.fieldType = element.parameters.get("KeyFieldType");
				    		// singleField is true only during openPanelAs and is reset to false
				    		// right after it, so the single-key filter applies only to this
				    		// opening.
				    		subForm.singleField = true;
				    	}
				    	window.menuActionHandler.openPanelAs(element.targetForm, element.parameters.get("Query"));
				    	
				    	subForm.singleField = false;
			    	}
		    	}
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Show selected record details
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("Selected Record Details") == 0) {
		    	ReportForm reportForm = (ReportForm)form;
		    	if (reportForm.resultsPanel != null && reportForm.resultsPanel.getFirstSelectedRow() != null) {
			    	if (element != null && element.targetForm != null) {
			    		window.history.add(form.formName);
				    	// currentPage is switched before showRecordDetails because that method
				    	// renders into the panel of window.currentPage.
				    	window.currentPage = element.targetForm;
				    	showRecordDetails(element.parameters.get("Query"), 
				    			element.parameters.get("KeyFieldTrueName"), 
				    			(String)reportForm.resultsPanel.getSelectedValues(element.parameters.get("KeyFieldNickName"))[0], 
				    			element.parameters.get("KeyFieldType"));
			    	}
		    	} else {
		    		JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    	}		    	
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Jump to the current map in the mapping rules tree
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("ToMappingRulesTree") == 0) {
		    	TreeFormPanel treePanel = window.panelCache.getTreePanel("MapGeneratorTreeProperties");
		    	ReportForm reportForm = (ReportForm)form;
		    	if (reportForm.resultsPanel != null && reportForm.resultsPanel.getFirstSelectedRow() != null) {
		    		// The map is located by the NAME column of the first selected row.
		    		String name = (String)reportForm.resultsPanel.getSelectedValues("NAME")[0];
		    		//Clear the tree
		    		TreePath lastNode = treePanel.tree.getNextMatch("Root", 0, null);
		    		// Collapses everything below Root before searching, so that only the path to
		    		// the found node ends up expanded.
		    		treePanel.collapseAll(lastNode);
		    		//Build the tree.
		    		TreePath selectedPath = treePanel.findPath(name, "View", (DefaultMutableTreeNode)null, (TreePath)null); 
		    		//Update the gui
					treePanel.tree.setSelectionPath(selectedPath);
					treePanel.selectedPath = selectedPath;
					treePanel.expandToRoot(selectedPath);
		    		// The tree is shown rooted at the Root match, with the found path already
		    		// selected and expanded.
		    		window.menuActionHandler.showTree("MapGeneratorTreeProperties", treePanel.tree.getNextMatch("Root", 0, null));
		    	} else {
		    		JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    	}		    	
		    }
		    //-----------------------------------------------------------------------------------------------------------
	    	// Jump to the current map in the mapping tree
		    //-----------------------------------------------------------------------------------------------------------
		    if (actionItem.compareToIgnoreCase("ToMappingTree") == 0) {
		    	TreeFormPanel treePanel = window.panelCache.getTreePanel("MapsTreeDisplay");
		    	ReportForm reportForm = (ReportForm)form;
		    	if (reportForm.resultsPanel != null && reportForm.resultsPanel.getFirstSelectedRow() != null) {
		    		// This tree is searched by the UUID column with no node-type filter, unlike
		    		// the mapping rules tree above, which filters on "View".
		    		String name = (String)reportForm.resultsPanel.getSelectedValues("UUID")[0];
		    		//Clear the tree
		    		TreePath lastNode = treePanel.tree.getNextMatch("Root", 0, null);
		    		treePanel.collapseAll(lastNode);
		    		//Build the tree.
		    		TreePath selectedPath = treePanel.findPath(name, (String)null, (DefaultMutableTreeNode)null, (TreePath)null); 
		    		//Update the gui
					treePanel.tree.setSelectionPath(selectedPath);
					treePanel.selectedPath = selectedPath;
					treePanel.expandToRoot(selectedPath);
		    		window.menuActionHandler.showTree("MapsTreeDisplay", treePanel.tree.getNextMatch("Root", 0, null));
		    		// currentPage is set after showTree, so it names MapDisplay for the later
		    		// commands whatever showTree assigned.
		    		window.currentPage = "MapDisplay";
		    	} else {
		    		JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected", actionItem, JOptionPane.INFORMATION_MESSAGE);
		    	}		    	
		    }
	
		    //Send the user defined event
		    handleAction(e);
	    
	    	if (!window.reloadFlag) {
	    	}
	    	// The flag is reset on every dispatch that returns without an exception.
	    	window.reloadFlag = false;

	    	// The window is repainted and made visible after any branch, so panel changes made
	    	// above become visible.
	    	window.repaint();
	    	window.setVisible(true);
	    	
	    } catch (Exception ex) {
	    	ExceptionFormatter.logTrace(ex, logger);
	    } 
	    // This runs after the catch, so the busy cursor is removed even when a branch threw.
	    window.setCursor(window.defaultCursor);
    }
	//=================================================================================================================
	// MENU HANDLING METHODS
	//=================================================================================================================

    /* Writes the values of the current form's fields back to their properties files. 
     */
    private void updatePropFile() {
    	
		// Each field names its own ini file and a "Section.Key" entry. For example,
		// "General.ServerURL" writes key ServerURL in section General. The file is opened, set and
		// saved once per field, so fields that share a file rewrite it several times.
		BaseForm currentForm = window.panelManager.getPanel(window.currentPage);
		for (FormField field: currentForm.queryPanel.fieldsByName.values()) {
			IniFile iniFile = new IniFile(field.defaultPropFile);
			String[] splitKey = StringUtils.split(field.defaultPropField, ".");
			iniFile.setValue(splitKey[0], splitKey[1], FormFieldUtils.readFieldValue(field));
			iniFile.save();
		}
	}
    
    /**
     * The applyCommand() executes the specified action on a database record.
     * @param parameters A hash table of query definitions.
     */
    public void applyCommand(HashMap<String, String> parameters) {
    	// The choice depends on the type of the current page's form. CSVFile forms edit the local
    	// file, and all other forms send the command to the server.
    	ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	if (reportForm.formType.compareToIgnoreCase("CSVFile") == 0) {
    		handleCsvCommand(parameters);
    	} else {
    		sendServerCommand(parameters);
    	}
    }
    
    /**
     * The handleCsvCommand() executes the specified action on a CSV file record.
     * @param parameters A hash table of query definitions.
     */
    @SuppressWarnings("unchecked")
	public void handleCsvCommand(HashMap<String, String> parameters) {
		String message = "Operation completed.";
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		// The CSV path and the key column come from window.parameters rather than from the form.
		// The key column defaults to 0 when CSVFileKeyIndex is not set.
		String csvFile = window.parameters.get("CSVFilePath");
		String keyIndexString = window.parameters.get("CSVFileKeyIndex");
		Integer keyIndex = 0;
		if (keyIndexString != null) {
			keyIndex = Integer.parseInt(keyIndexString);
		}
		String command = parameters.get("Command");
		//Loads the file
		ArrayList csvData = FileTools.readSplitTable(csvFile, ",", 0);
		//---------------------------------------------------------------------------------------------------------
		// Delete selected record
		//---------------------------------------------------------------------------------------------------------
		String xmlData = reportForm.resultsPanel.getSelectedRecordsXml();
		// The selected rows arrive as XML with one Record element per row. Each record is turned
		// back into a value list whose position keyIndex holds the key.
		Document document = new Document(xmlData);
		for (XmlElement thisElement: document.findElements("Record")) {
			ArrayList values = XmlParameters.getParameterValues(thisElement.toDocument(document));
			Boolean foundRow = false;
			int targetRow = 0;
			Integer rowIndex = 0;
			// The scan does not stop at a match, so the last row whose key matches
			// case-insensitively wins. For example, keys "a" at index 1 and "A" at index 3 give
			// targetRow 3.
			for (ArrayList thisRow: (ArrayList<ArrayList>)csvData) {
				if (((String)thisRow.get(keyIndex)).compareToIgnoreCase((String)values.get(keyIndex)) == 0) {
					targetRow = rowIndex;
					foundRow = true;
				}
				rowIndex++;
			}
			// Only the delete command changes the data. The file is rewritten after each removal,
			// and because csvData is shared across records, later lookups see the earlier
			// removals.
			if (command != null && command.compareToIgnoreCase("Delete_Record_From_Table") == 0) {
					if (foundRow) {
						csvData.remove(targetRow);
						//Writes back the file
						FileTools.writeTable(csvFile, ",", csvData);

					}
			}
		}
		// The message never changes in this method, so "Operation completed." is shown even when
		// no row matched.
		JOptionPane.showMessageDialog(window.getContentPane(), message, command, JOptionPane.INFORMATION_MESSAGE);
		
    }
    
    /**
     * The sendServerCommand() sends the specified action on a database record to the server.
     * @param parameters A hash table of query definitions.
     */
	@SuppressWarnings("unchecked")
	public void sendServerCommand(HashMap<String, String> parameters) {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	String command = parameters.get("Command");
    	if (command != null) {
			// The selected records' XML is forwarded unchanged as strData to the application
			// servlet. When the parameters carry no Command, nothing is sent.
			String paramsData = reportForm.resultsPanel.getSelectedRecordsXml();
	    	String request = "<Root>" +
	    			"	<strCommand>"+command+"</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
	    		
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, command, JOptionPane.INFORMATION_MESSAGE);
			}		    	
		}
    }


	/**
     * The truncateTable() deletes all records from a database table
     */
    public void truncateTable() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	// The selected records' XML is sent along with the TruncateTable command, to servletPath
    	// rather than the application servlet.
    	String paramsData = reportForm.resultsPanel.getSelectedRecordsXml();
    	String request = "<Root>" +
    			"	<strCommand>TruncateTable</strCommand>" +
				 "	<strData><![CDATA["+paramsData+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.servletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

    	if (result != null) {
			String resultValue = result.getValue("Result", (String)null);
			JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Truncate Table", JOptionPane.INFORMATION_MESSAGE);
		}		    	
    }

    /**
     * Builds a condition on the fixed column nParentObjectId. For example, type "Integer" with
     * value "42" gives "nParentObjectId = 42", and any other type with "abc" gives
     * "nParentObjectId = 'abc'".
     */
    public String buildParentClause(String parentName, String parentValue, String parentType) {
		String parentClause = "nParentObjectId = ";
		if (parentType != null && parentType.compareToIgnoreCase("Integer") == 0) {
			parentClause += parentValue;
		} else {
			parentClause += "'" + parentValue + "'";
		}
		return(parentClause);
    }

    /**
     * Queries one record and shows it transposed as a two-column table. The caller must point
     * window.currentPage at the target panel first, because the result is written into that panel.
     */
    public void showRecordDetails(String queryName, String nickName, String fieldValue, String fieldType) {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	String paramsData = "<Data>";
		// LinesLimit 1 with a single equality condition asks for one record. The value is
		// Base64-encoded, and a null or empty value is sent as an empty string.
		paramsData += "<LinesLimit>"+1+"</LinesLimit>";
		paramsData += "<QueryType>"+queryName+"</QueryType>";
		String encodedValue = "";
		if (fieldValue != null && fieldValue.length() > 0) {
			encodedValue = Base64Codec.encode(fieldValue.getBytes()); 
		}
		paramsData +=   
			"	<Field>" +
			"		<Name>" + nickName + "</Name>" +
			"		<Value>" + encodedValue + "</Value>" +
			"		<Condition>=</Condition>" +
			"		<Type>" + fieldType + "</Type>" +
			"	</Field>";
		paramsData +=
			"</Data>";

		//Execute the query
    	String request = "<Root>" +
    			"	<strCommand>getQuery</strCommand>" +
				 "	<strData><![CDATA["+paramsData+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.servletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);
		//Stores the retrieved value in the table.
    	if (result != null) {
			String resultValue = result.getValue("Result", (String)null);
			if (resultValue != null) {
				// The decoded Result is parsed into a list whose element 0 is the header list and
				// element 1 is the first data row. Only that first row is displayed.
				ArrayList retrievedRecords = QueryResult.fromXml(new String(Base64Codec.decode(resultValue)));
				//Sets the table values
				ArrayList newTableData = new ArrayList();
				{
					ArrayList newHeader = new ArrayList();
					newHeader.add("Field Name");
					newHeader.add("Value");
					newTableData.add(newHeader);
				}
				ArrayList headers = (ArrayList)retrievedRecords.get(0);
				ArrayList rows = (ArrayList)retrievedRecords.get(1);
				Integer index = 0;
				// Each column becomes a row of [header, value]. For example, headers [ID, NAME]
				// with row [7, x] give the rows [ID, 7] and [NAME, x] under the headers "Field
				// Name" and "Value".
				while (index < headers.size()) {
					ArrayList thisRow = new ArrayList();
					String displayValue = "null";
					thisRow.add(headers.get(index));
					// indexOf > 0 requires "_TIME" after the first character, so a header such as
					// "END_TIME" converts while one beginning with "_TIME" does not. Cells holding
					// "null" or "-1" are shown as they are.
					if (((String)headers.get(index)).toUpperCase().indexOf("_TIME") > 0) {
						String checkTime = (String)rows.get(index);
						if (checkTime != null && checkTime.compareToIgnoreCase("null") != 0 && checkTime.compareTo("-1") != 0) {
							// The seconds value is multiplied by the long 1000L, so the product
							// does not overflow int. For example, 90 becomes new Date(90000L),
							// ninety seconds after the epoch, printed by Date.toString.
							Integer timeValue = Integer.parseInt(checkTime);
							Date date = new Date(timeValue * 1000L);
							checkTime = date.toString();
						}
						thisRow.add(checkTime);
					} else {
						thisRow.add(rows.get(index));
					}
					newTableData.add(thisRow);
					index++;
				}
				reportForm.resultsPanel.setData(newTableData);
			}
	    }
    	//Shows the created page
    	reportForm.layoutForm(window);
    }

    /**
     * The handleRecordCommand() applies a record command to the previous form's table.
     * @param parameters A hash table of query definitions.
     */
    public void handleRecordCommand(HashMap<String, String> parameters) {
    	// The form on top of history is the one that opened the edit form, and its type decides
    	// the storage. History must hold at least one entry here.
    	ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.history.get(window.history.size()-1));
    	if (reportForm.formType.compareToIgnoreCase("CSVFile") == 0) {
    		handleCsvRecordCommand(parameters);
    	} else {
    		handleServerRecordCommand(parameters);    		
    	}
    }
    
    /**
     * The handleCsvRecordCommand() executes the specified action on a CSV file record.
     * @param parameters A hash table of query definitions.
     */
    @SuppressWarnings("unchecked")
	public void handleCsvRecordCommand(HashMap<String, String> parameters) {
		String message = "Operation completed.";
		// Field values are read from the current page, the edit form, in declaration order. Its
		// fields must line up with the CSV columns, since position keyIndex is compared against
		// the file's key column.
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		String csvFile = window.parameters.get("CSVFilePath");
		String keyIndexString = window.parameters.get("CSVFileKeyIndex");
		Integer keyIndex = 0;
		if (keyIndexString != null) {
			keyIndex = Integer.parseInt(keyIndexString);
		}
		//Loads the file
		ArrayList csvData = FileTools.readSplitTable(csvFile, ",", 0);
		//---------------------------------------------------------------------------------------------------------
		// Gets the data from the fields
		//---------------------------------------------------------------------------------------------------------
		//Converts data to the A, B as a string
		String checkItem = "";
		ArrayList dataRow = new ArrayList();
		for (FormField thisField: reportForm.queryPanel.fields) {
			String value = FormFieldUtils.readFieldValue(thisField);
			dataRow.add(value);
			// Builds the CSV line to append. Fields "a" and "b" give "a,b," and then, after the
			// trailing comma is removed, "a,b\n".
			checkItem += value + ",";
		}
		checkItem = StringUtils.removeLastChar(checkItem) + "\n";
		//Find if the record already exists
		Boolean foundRow = false;
		int targetRow = 0;
		Integer rowIndex = 0;
		// As in handleCsvCommand, the last case-insensitive key match wins.
		for (ArrayList thisRow: (ArrayList<ArrayList>)csvData) {
			if (((String)thisRow.get(keyIndex)).compareToIgnoreCase((String)dataRow.get(keyIndex)) == 0) {
				targetRow = rowIndex;
				foundRow = true;
			}
			rowIndex++;
		}
		//---------------------------------------------------------------------------------------------------------
		// Add record
		//---------------------------------------------------------------------------------------------------------
		String command = parameters.get("Command");
		// An add appends only when the key is absent. The file's trailing whitespace is trimmed
		// first so no blank line is left before the new record.
		if (command != null && command.compareToIgnoreCase("Add_Record_To_Table") == 0) {
				if (!foundRow) {
					//Writes back the file
					String allString = FileTools.readString(csvFile);
					allString = StringUtils.trimEnd(allString) + "\n" + checkItem;
					FileTools.writeString(csvFile, allString);
				} else {
					message = "Operation failed. Record already exists.";
				}
		}
		//---------------------------------------------------------------------------------------------------------
		// Update record
		//---------------------------------------------------------------------------------------------------------
		if (command != null && command.compareToIgnoreCase("Update_Record_In_Table") == 0) {
				// An update replaces the row at the same index, so row order is kept, then writes
				// the whole table back.
				if (foundRow) {
					csvData.remove(targetRow);
					csvData.add(targetRow, dataRow);
					//Writes back the file
					FileTools.writeTable(csvFile, ",", csvData);

				} else {
					message = "Operation failed. Record was not found";
				}
		}
		JOptionPane.showMessageDialog(window.getContentPane(), message, command, JOptionPane.INFORMATION_MESSAGE);
		
    }

    //=================================================================================================================
	// MENU HANDLING METHODS
	//=================================================================================================================

    /**
     * The handleServerRecordCommand() sends the query panel values with a record command to the server.
     * @param parameters A hash table of query definitions.
     */
	public void handleServerRecordCommand(HashMap<String, String> parameters) {
		// Reads the fields of the current page, which during Save_Record_In_Table is still the
		// edit form, because the history entry is popped only afterwards.
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	String command = parameters.get("Command");
    	if (command != null) {
    		String paramsData = "<Data>";
    		for (FormField thisField: reportForm.queryPanel.fields) {
    			ConditionForm conditionField = (ConditionForm)thisField;
    			// Each query field is sent as a Parameter element keyed by its ConditionForm field
    			// name, in the order the form declares them.
    			paramsData += 
    			"	<Parameter>" +
    			"		<Key>" + conditionField.fieldName + "</Key>" +
    			"		<Value>" + FormFieldUtils.readFieldValue(conditionField) + "</Value>" +
    			"	</Parameter>";
    		}
    		paramsData += "</Data>";
	    	String request = "<Root>" +
	    			"	<strCommand>"+command+"</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);
	
	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, command, JOptionPane.INFORMATION_MESSAGE);
			}		    	
		}
    }

    /**
     * The printToCsv() saves the current table data to a CSV file.
     */
    public void printToCsv() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		// A null or empty CSV text means there is nothing to save, and no file chooser is opened.
		String csvData = reportForm.resultsPanel.toCsv();
    	if (csvData == null || csvData.length() == 0) {
			JOptionPane.showMessageDialog(window.getContentPane(), "No data to print.", "Print to CSV", JOptionPane.INFORMATION_MESSAGE);    		
		} else {
			JFileChooser fileChooser = new JFileChooser();
			if (fileChooser.showSaveDialog(window.getContentPane()) == JFileChooser.APPROVE_OPTION) {
				File targetFile = fileChooser.getSelectedFile();
				// Defaults to YES so that a new file is written without a prompt. Only an existing
				// file asks for confirmation, and dismissing the chooser writes nothing.
				Integer displayResult = JOptionPane.YES_OPTION;
				if (targetFile.exists()) {
					displayResult = JOptionPane.showConfirmDialog(
							window.getContentPane(), "File Exists. \nOverwrite?", "Print to CSV", JOptionPane.YES_NO_OPTION);
				}
				if (displayResult == JOptionPane.YES_OPTION) {
			    	FileTools.writeString(targetFile.getAbsolutePath(), csvData);
					JOptionPane.showMessageDialog(window.getContentPane(), "File saved.", "Print to CSV", JOptionPane.INFORMATION_MESSAGE);		    	
				}
			}
		}
    }
    
    /**
     * Requests a rendered graph image for the current page and shows it in the form's image panel.
     */
    public void showRrdGraph() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	String paramsData;
    	Integer imageWidth = 200;
    	Integer imageHeight = 200;
    	try {
    		String sizeString = FormFieldUtils.readFieldValue(reportForm.queryPanel.fieldsByName.get("ImageSize"));
    		// ImageSize is read as "width,height". For example, "640,480" gives 640 by 480.
    		// Parsing stops at the first failure, so "640" sets the width to 640 and leaves the
    		// height at 200, and a missing field keeps both at 200.
    		String[] splitSizes = sizeString.split(",");
    		imageWidth = Integer.parseInt(splitSizes[0]);
    		imageHeight = Integer.parseInt(splitSizes[1]);
    	} catch (Exception ex) {}
     	// The current page name is sent as the graph type, followed by the query fields' XML.
     	paramsData = "<Data>" + "<GraphType>" + window.currentPage + "</GraphType>";
    	paramsData += reportForm.buildFieldXml();
    	paramsData += "</Data>";
    	String request = "<Root>" +
    			"	<strCommand>RRDGraph</strCommand>" +
				 "	<strData><![CDATA["+paramsData+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.servletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

    	if (result != null) {
			String imageData = result.getValue("Result", (String)null);
			byte[] imageBytes = null;
			// A reply containing "Error" anywhere is dropped without a message. Otherwise the
			// decoded bytes are drawn at the parsed size.
			if (imageData != null && imageData.indexOf("Error") == -1) {
		    	imageBytes = Base64Codec.decode(imageData);
				if (imageBytes == null) {
					JOptionPane.showMessageDialog(window.getContentPane(), "No data to display."+imageData, "Graphs", JOptionPane.INFORMATION_MESSAGE);
				} else {
					reportForm.graphGifPanel.setImage(imageBytes, imageWidth, imageHeight);
			    }
			}
		}		    	
    }
    
    /**
     * Fetches graph data for the current page, builds a JFreeChart from it and installs the chart
     * as the form's chart panel.
     */
    public void showChartPanel() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		//Get the size of the image; only the height is read from the form
    	Integer imageWidth = 200;
    	Integer imageHeight = 200;
    	try {
    		String sizeString = FormFieldUtils.readFieldValue(reportForm.queryPanel.fieldsByName.get("ImageSize"));
    		// Here ImageSize holds only a height. A value such as "640,480" fails to parse and
    		// leaves the height at 200, and the width is always 200.
    		imageHeight = Integer.parseInt(sizeString);
    	} catch (Exception ex) {}
    	
     	String content = "<Data>" + "<GraphType>" + window.currentPage + "</GraphType>";
    	content += reportForm.buildFieldXml();
    	content += "</Data>";
    	String request = "<Root>" +
    			"	<strCommand>RRDGraphData</strCommand>" +
				 "	<strData><![CDATA["+content+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.servletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

    	if (result != null) {
    		//Parses data
    		RJFreeChart currentChart = new RJFreeChart(result, logger);
    		// The dataset is filled from the parsed reply before createChart builds the chart,
    		// because the chart is drawn from that dataset.
    		currentChart.datasetFactory.updateDataset();
    		currentChart.createChart();
    		//Create the new panel
        	ChartPanel framePanel = new ChartPanel(currentChart.chart, false);
        	framePanel.setPreferredSize(new Dimension(imageWidth, imageHeight));
        	framePanel.setMaximumSize(new Dimension(imageWidth, imageHeight));
        	framePanel.setDisplayToolTips(true);
        	reportForm.chartPanel = framePanel;
        	reportForm.layoutForm(window);

		}		    	
    }

    /**
     * Sends the given job command for the Job_Id values of the selected rows. With no selection
     * nothing is sent and the table is not refreshed.
     */
    public void sendJobRequest(String command) {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	Object[] data = reportForm.resultsPanel.getSelectedValues("Job_Id");
    	if (data.length > 0) {
	    	String values = "";
	    	for (Object thisValue: data) {
	    		// Joins the ids with commas. For example, "12" and "15" give "12,15" once the
	    		// trailing comma is removed.
	    		values += (String)thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	String request = "<Root>" +
	    			"	<strCommand>"+command+"</strCommand>" +
					 "	<strData><![CDATA["+values+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.dbSchedulerServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Job Request:", JOptionPane.INFORMATION_MESSAGE);
			}		    	
			refreshTable();
	    }
    }

    /**
     * Sends the button text as RequestType together with the chosen group type, then always
     * reloads the table, even when no reply came back.
     */
    public void sendKillDeleteRequest(String command, String job) {
    	String paramsData = "<Data>";
    	paramsData += "<RequestType>" + command + "</RequestType>";
    	paramsData += "<KillDeleteType>" + job + "</KillDeleteType>";    		
    	paramsData += "</Data>";
    	String request = "<Root>" +
    			"	<strCommand>DeleteJobGroup</strCommand>" +
				 "	<strData><![CDATA["+paramsData+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.dbSchedulerServletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

    	if (result != null) {
			String resultValue = result.getValue("Result", (String)null);
			JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Job Request:", JOptionPane.INFORMATION_MESSAGE);
		}		    	
		refreshTable();
    }

    /**
     * Restarts the jobs whose Job_Id values are selected, using the same comma-joined id list and
     * the scheduler servlet as sendJobRequest.
     */
    public void restartJobs() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	Object[] data = reportForm.resultsPanel.getSelectedValues("Job_Id");
    	if (data.length > 0) {
	    	String values = "";
	    	for (Object thisValue: data) {
	    		values += (String)thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	String request = "<Root>" +
	    			"	<strCommand>RestartJobList</strCommand>" +
					 "	<strData><![CDATA["+values+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.dbSchedulerServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Job Request:", JOptionPane.INFORMATION_MESSAGE);
			}		    	
			refreshTable();
	    }
    }
    
	/**
	 * Assigns the owner typed in the Owner widget to the selected events, identified by their
	 * hidden UUID column.
	 */
	public void setEventsOwner() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		//Finds the selected values
		Integer[] selectedRows = reportForm.resultsPanel.getSelectedRows();
		// The UUIDs are read from window.tableRows rather than from the grid. Row 0 of that list
		// is the header row, so selected row r maps to index r + 1. For example, selected rows [0,
		// 2] read entries 1 and 3 in the HIDE_UUID column.
		Integer columnIndex = ListUtils.indexOf(window.tableRows.get(0), "HIDE_UUID");
		ArrayList eventsUUID = new ArrayList();
		for (Integer thisRow: selectedRows) {
			eventsUUID.add(window.tableRows.get(thisRow + 1).get(columnIndex)); 			
		}
		String[] eventUUIDs = (String[])eventsUUID.toArray(new String[0]);
		
		//Gets the owner value
		String owner = FormFieldUtils.readFieldValue(reportForm.actionPanel.widgetsByName.get("Owner").input);
    	if (eventUUIDs.length > 0) {
    		//Prepare the values in a comma separated string.
	    	String values = "";
	    	for (String thisValue: eventUUIDs) {
	    		values += thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	//Prepares the data
	    	String paramsData = "<Data>\n";
	    	paramsData += "	<EventsUUID>" + values + "</EventsUUID>\n";
	    	paramsData += "	<Owner>" + owner + "</Owner>\n";
	    	paramsData += "</Data>\n";
	    	//Prepares the request
	    	String request = "<Root>" +
	    			"	<strCommand>SetEventsOwner</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Event Request:", JOptionPane.INFORMATION_MESSAGE);
			}		    	
			refreshTable();
	    }
    }
	
	/**
	 * Sets the severity chosen in the action panel on the selected events and reloads the table.
	 */
	public void updateEventSeverity() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		//Finds the selected values
		Integer[] selectedRows = reportForm.resultsPanel.getSelectedRows();
		Integer columnIndex = ListUtils.indexOf(window.tableRows.get(0), "HIDE_UUID");
		ArrayList eventsUUID = new ArrayList();
		for (Integer thisRow: selectedRows) {
			eventsUUID.add(window.tableRows.get(thisRow + 1).get(columnIndex)); 			
		}
		String[] eventUUIDs = (String[])eventsUUID.toArray(new String[0]);
		
		//Gets the severity value
		String severity = FormFieldUtils.readFieldValue(reportForm.actionPanel.widgetsByName.get("Severity_color".toUpperCase()).input);
    	if (eventUUIDs.length > 0) {
    		//Prepare the values in a comma separated string.
	    	String values = "";
	    	for (String thisValue: eventUUIDs) {
	    		values += thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	//Prepares the data
	    	String paramsData = "<Data>\n";
	    	paramsData += "	<EventsUUID>" + values + "</EventsUUID>\n";
	    	paramsData += "	<Severity>" + severity + "</Severity>\n";
	    	paramsData += "</Data>\n";
	    	//Prepares the request
	    	String request = "<Root>" +
	    			"	<strCommand>UpdateEventSeverity</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Event Request:", JOptionPane.INFORMATION_MESSAGE);
			}
			refreshTable();
	    }
    }
	
	/**
	 * Deletes the selected events by UUID through the application servlet and reloads the table
	 * when at least one was selected.
	 */
	public void deleteEvents() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		//Finds the selected values
		Integer[] selectedRows = reportForm.resultsPanel.getSelectedRows();
		Integer columnIndex = ListUtils.indexOf(window.tableRows.get(0), "HIDE_UUID");
		ArrayList eventsUUID = new ArrayList();
		for (Integer thisRow: selectedRows) {
			eventsUUID.add(window.tableRows.get(thisRow + 1).get(columnIndex)); 			
		}
		String[] eventUUIDs = (String[])eventsUUID.toArray(new String[0]);
		
    	if (eventUUIDs.length > 0) {
    		//Prepare the values in a comma separated string.
	    	String values = "";
	    	for (String thisValue: eventUUIDs) {
	    		values += thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	//Prepares the data
	    	String paramsData = "<Data>\n";
	    	paramsData += "	<EventsUUID>" + values + "</EventsUUID>\n";
	    	paramsData += "</Data>\n";
	    	//Prepares the request
	    	String request = "<Root>" +
	    			"	<strCommand>DeleteEvents</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Event Request:", JOptionPane.INFORMATION_MESSAGE);
			}		    	
			refreshTable();
	    }
    }
	
	/**
	 * Same flow as deleteEvents, but the ids come from the HIDE_ID column and are sent as
	 * EventActionsId.
	 */
	public void deleteEventActions() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		//Finds the selected values
		Integer[] selectedRows = reportForm.resultsPanel.getSelectedRows();
		Integer columnIndex = ListUtils.indexOf(window.tableRows.get(0), "HIDE_ID");
		ArrayList eventsUUID = new ArrayList();
		for (Integer thisRow: selectedRows) {
			eventsUUID.add(window.tableRows.get(thisRow + 1).get(columnIndex)); 			
		}
		String[] eventUUIDs = (String[])eventsUUID.toArray(new String[0]);
		
    	if (eventUUIDs.length > 0) {
    		//Prepare the values in a comma separated string.
	    	String values = "";
	    	for (String thisValue: eventUUIDs) {
	    		values += thisValue + ",";
	    	}
	    	if (values.length() > 0) {
	    		values = StringUtils.removeLastChar(values);
	    	}
	    	//Prepares the data
	    	String paramsData = "<Data>\n";
	    	paramsData += "	<EventActionsId>" + values + "</EventActionsId>\n";
	    	paramsData += "</Data>\n";
	    	//Prepares the request
	    	String request = "<Root>" +
	    			"	<strCommand>DeleteEventActions</strCommand>" +
					 "	<strData><![CDATA["+paramsData+"]]></strData>"+
					 "</Root>";
	    	String postUrl = window.serverUrl + window.applicationServletPath;
	    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);

	    	if (result != null) {
				String resultValue = result.getValue("Result", (String)null);
				JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Event Action Request:", JOptionPane.INFORMATION_MESSAGE);
			}		    
	    	
	    	//Refresh the table
			refreshTable();
	    }
    }
	
    /**
     * The setAllSelected() allows the selection of all rows.
     * @param value The value used for setting the selected rows.
     */
    public void setAllSelected(Boolean value) {
		// Selects or clears every row of the current page's result table.
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	reportForm.resultsPanel.setAllSelected(value);    	
    }
    
    /**
     * The refreshTable() refreshes the table.
     */
    public void refreshTable() {
    	ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	// Dispatches on form type: CSVFile forms read their file again, and all others query the
    	// server.
    	if (reportForm.formType.compareToIgnoreCase("CSVFile") == 0) {
    		refreshCsvTable();
    	} else {
    		refreshDbTable();
    	}
    }
    
    /**
     * The refreshDbTable() refreshes the table from the server.
     */
    public void refreshDbTable() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
		// The LinesLimit widget text is passed on as it is, with the form's own query command.
		String linesLimit = FormFieldUtils.readFieldValue(reportForm.actionPanel.widgetsByName.get("LinesLimit").input);
		sendQueryRequest(linesLimit, reportForm.queryCommand);
    }
    /**
     * The sendQueryRequest() sends a query to the server.
     * @param linesLimit A String containing the allocated number of lines.
     * @param queryType A String containing the query type.
     */
    public void sendQueryRequest(String linesLimit, String queryType) {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	// Builds the query from the line limit, the query type and each field condition, and posts
    	// it with the getQuery command.
    	String paramsData = "<Data>";
		paramsData += "<LinesLimit>"+linesLimit+"</LinesLimit>";
		paramsData += "<QueryType>"+queryType+"</QueryType>";
		paramsData += reportForm.buildFieldXml();
		paramsData +=
			"</Data>";

		//Execute the query
    	String request = "<Root>" +
    			"	<strCommand>getQuery</strCommand>" +
				 "	<strData><![CDATA["+paramsData+"]]></strData>"+
				 "</Root>";
    	String postUrl = window.serverUrl + window.servletPath;
    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);
		//Stores the retrieved value in the table.
    	if (result != null) {
			String resultValue = result.getValue("Result", (String)null);
			// A missing or empty Result leaves the table unchanged. Otherwise the Base64 text is
			// decoded and parsed into the header and row lists that setData expects.
			if (resultValue != null && resultValue.length() > 0) {
				ArrayList retrievedRecords = QueryResult.fromXml(new String(Base64Codec.decode(resultValue)));
				//Sets the table values
				reportForm.resultsPanel.setData(retrievedRecords);
			}
	    }
    }

    /**
     * The refreshCsvTable() refreshes the table using a CSV file.
     */
	@SuppressWarnings("unchecked")
	public void refreshCsvTable() {
		ReportForm reportForm = (ReportForm)window.panelManager.getPanel(window.currentPage);
    	//Load the a table with the csv data.
    	ArrayList csvData = FileTools.readSplitTable(reportForm.csvFilePath, ",", 0);
    	String linesLimitString = FormFieldUtils.readFieldValue(reportForm.actionPanel.widgetsByName.get("LinesLimit").input);
		// The limit stays -1 when the widget text is missing or not numeric, and that value is
		// passed to filterRows.
		Integer linesLimit = -1;
		if (linesLimitString != null && StringUtils.isNumeric(linesLimitString)) {
	    	linesLimit = Integer.parseInt(linesLimitString);
		}
    	//Create filters
		ArrayList filters = new ArrayList();
		// Builds one filter per query field from its name, current value and comparison condition.
		for (FormField thisField: reportForm.queryPanel.fieldsByName.values()) {
			ConditionForm conditionField = (ConditionForm)thisField;
			filters.add(new TaggedValue(conditionField.fieldName, FormFieldUtils.readFieldValue(conditionField), conditionField.condition));
		}
    	//Parse the table and updates values
		csvData = FileTools.filterRows(csvData, linesLimit, filters);
		reportForm.resultsPanel.setData(csvData);
	}

	

	//=================================================================================================================
	// TREE HANDLING METHODS
	//=================================================================================================================

	/**
     * The saveMapTreeNode() collects all data from the active panel and saves it to the server.
     */
	public void saveMapTreeNode(BaseForm form, TreeFormPanel treePanel, TreePath treePath, Boolean save) {
		// Overloads that default both showNotification and collapseTree to true.
		saveMapTreeNode(form, treePanel, treePath, save, true, true);
	}
	public void saveMapTreeNode(BaseForm form, TreeFormPanel treePanel, TreePath treePath, Boolean save, Boolean showNotification) {
		saveMapTreeNode(form, treePanel, treePath, save, showNotification, true);
	}
	/**
	 * Builds the form's XML for the node at treePath and optionally posts it to the server. It
	 * then collapses the edited branch and, when the node is the selected one, reloads it so the
	 * form shows fresh data.
	 */
	public void saveMapTreeNode(BaseForm form, TreeFormPanel treePanel, TreePath treePath, Boolean save, Boolean showNotification, Boolean collapseTree) {
		if (!treeBusy) {
			// Set for the whole save so that a nested call during it does nothing.
			treeBusy = true;
			//Updates the tree
			if (treePath != null) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				// The Root node carries no editable data and is never saved.
				if (treeNode.toString().compareToIgnoreCase("Root") != 0) {
					treePanel.expandToRoot(treePath);
		    		TreeNodeData nodeData = (TreeNodeData)treeNode.getUserObject();
		    		
	
					String paramsData = "<Data>"+
					"<ItemName>" + nodeData.name + "</ItemName>";
					// A null result from buildFormXml skips both the save and the collapse, and
					// restores the previously selected path.
					String dataToSave = FormFieldUtils.buildFormXml(window, form);
					if (dataToSave != null) {
						paramsData += dataToSave;
						paramsData +=
							"</Data>";
		
			    		// When save is false, the data is built but nothing is sent, and the
			    		// collapse and reload steps still run.
			    		if (save) {
									    	String request = "<Root>" +
									    			"	<strCommand>SaveMapGeneratorProperties</strCommand>" +
													 "	<strData><![CDATA["+paramsData+"]]></strData>"+
													 "</Root>";
									    	String postUrl = window.serverUrl + window.applicationServletPath;
									    	Document result = SwingHTTPUtilities.sendRequest(window, postUrl, request, logger);
		
											if (result != null) {
												String resultValue = result.getValue("Result", (String)null);
												if (resultValue != null && resultValue.length() > 0) { 
													if (showNotification) {
														JOptionPane.showMessageDialog(window.getContentPane(), resultValue, "Save Map Generator", JOptionPane.INFORMATION_MESSAGE);
													}
												}
											}
			    		}
						//Collapse the path
			    		if (collapseTree) {
				    		// An expanded inner node is collapsed unless the selected path lies
				    		// beneath it. Its children are replaced by one empty placeholder,
				    		// which keeps the node non-leaf so it can be expanded again.
				    		if (!treeNode.isLeaf()) {
				    			if (!treePath.isDescendant(treePanel.selectedPath)) {
				    				treePanel.tree.collapsePath(treePath);
				    				treeNode.removeAllChildren();
				    				treeNode.add(new DefaultMutableTreeNode());
				    			} 
				    		} else {
				    			//Goes through all the parents children an collapses them
				    			TreePath parentPath = treePath.getParentPath();
				    			treePanel.tree.collapsePath(parentPath);
				    			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)treeNode.getParent();
				    			if (parentNode != null) {	
				    				parentNode.removeAllChildren();
				    				parentNode.add(new DefaultMutableTreeNode());
				    			}
				    		}
			    		}
			    		
			    		// Paths are matched by their string form, case-insensitively, so a saved
			    		// node counts as the selected one when its printed path is the same.
			    		if (treePanel.selectedPath != null && treePanel.selectedPath.toString().compareToIgnoreCase(treePath.toString()) == 0) {
			    			//Recreates the node so it reflects the update
			    			if (collapseTree) {
			    				// Reloading the parent's children replaces the node objects, so
			    				// the selected path is re-resolved by name to point at the new
			    				// node.
			    				treePanel.loadChildren(treePanel.selectedPath.getParentPath(), true);
			    				treePanel.selectedPath = findMatchingNode(treePanel.selectedPath);
			    			}
			    			treePanel.layoutForm(window);
			    			// updateUI makes the tree pick up the node changes made above.
			    			treePanel.tree.updateUI();
			    		}
					} else {
						treePanel.selectedPath = treePanel.lastSelectedPath;
						treePanel.tree.setSelectionPath(treePanel.lastSelectedPath);
					}
				}
			}
		}
		// Runs on every path that returns normally, including a call whose guard test failed.
		treeBusy = false;
    }
	/**
	 * Finds the new node with the same label under the selected node's parent. For example, a
	 * selection "MapA" under a parent whose children are [MapB, MapA] returns the path to the
	 * second child.
	 */
	private TreePath findMatchingNode(TreePath selectedPath) {
		// The parent path is the fallback result when no child matches.
		TreePath result = selectedPath.getParentPath();
    	Boolean found = false;
    	DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
    	DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)result.getLastPathComponent();
    	//Loops throught the children and finds if already exist.
    	if (parentNode != null) {
    		for (int index = 0; index < parentNode.getChildCount(); index++) {
    			// found keeps the first matching child, and later children with the same label are
    			// ignored.
    			if (!found) {
	    			DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)parentNode.getChildAt(index);
	    			if (thisNode != null) {
	    				// The labels are compared case-sensitively, unlike the case-insensitive
	    				// path comparison in saveMapTreeNode.
	    				if (selectedNode.toString().compareTo(thisNode.toString()) == 0) {
	    					found = true;
	    					result = new TreePath(thisNode.getPath());
	    				}
	    			}
    			}
    		}
    	}
    	return(result);
	}


}
