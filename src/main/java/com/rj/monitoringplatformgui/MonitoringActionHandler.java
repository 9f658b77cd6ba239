/*
 * Adds monitoring commands to the discovery item actions of a MonitoringPlatformGUI window.
 * handleAction checks the action command against two names: one posts an interface status update,
 * and the other sends an element id taken from a query panel. Every command then goes on to the
 * base handler. sendEventAction collects the IDs of the selected table rows and posts them under
 * the given action name. Each request is an XML Root envelope whose strData CDATA carries a Data
 * block, and the reply's Result value is shown in a dialog.
 */
package com.rj.monitoringplatformgui;

import com.prisator.FormField;
import com.prisator.ListUtils;
import com.prisator.ReportForm;
import com.prisator.StringUtils;
import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.networkdiscoverygui.DiscoveryItemActions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class MonitoringActionHandler extends DiscoveryItemActions {

	public MonitoringActionHandler(AppFrame gui) {
		super(gui);
		// Reads the inherited window field after super(gui) has returned; the cast throws
		// ClassCastException unless the frame is a MonitoringPlatformGUI.
		this.gui = (MonitoringPlatformGUI) window;
	}
	
	MonitoringPlatformGUI gui = null;

	@Override
	public void handleAction(ActionEvent actionEvent) {

		MonitoringPlatformGUI gui = (MonitoringPlatformGUI) window;

		String command = actionEvent.getActionCommand();

		// Command names are compared ignoring case, and the two checks are independent ifs, so one
		// command runs at most one of them.
		if (command.compareToIgnoreCase("Update Interface Status") == 0) {
			updatePropFile();
		}
		
		if (command.compareToIgnoreCase("Request Specific Cycle count Information") == 0) {
			
			// The element id comes from the query panel of the "SpecificCycleInformationData"
			// panel, whichever page is current.
			FormField field = window.panelManager.getPanel("SpecificCycleInformationData").queryPanel.fieldsByName.get("strElementId");
			
			String elementId = FormFieldUtils.readFieldValue(field);
			// A null or blank id only shows a message; nothing is sent and the dialog stays open.
			if (elementId == null || StringUtils.isBlank(elementId) ) {
				
				JOptionPane.showMessageDialog(window.getContentPane(),
						"No Value was entered for Element Id",
						"Request Specific Cycle count Information", JOptionPane.INFORMATION_MESSAGE);
			} else {
				// The request goes to serverUrl joined with monitoringPlatformServletPath, which
				// layoutContent fills in.
				window.menuActionHandler.sendServerRequest(command, window.serverUrl + gui.monitoringPlatformServletPath, elementId);				
				// close the input dialog and return to the form shown before it
				if ( window.dialog != null ) {
					window.dialog.dispose();
					window.dialog = null;
					if ( window.previousPage != null ) {
						window.currentPage = window.previousPage;
						window.previousPage = null;
					}
				}
			}
		}


		// Runs for every command, including the two handled above, so the base handler also
		// receives them.
		super.handleAction(actionEvent);

	}
	
	/**
	 * Builds and posts an "Update Interface Status" request from the report form on the current
	 * page, reading the "Update Value" and "Update Type" widgets of its action panel.
	 */
	private void updatePropFile() {

		ReportForm deviceDetailsForm = (ReportForm) window.panelManager.getPanel(window.currentPage);

		FormField updateValueField = deviceDetailsForm.actionPanel.widgetsByName.get("Update Value").input;
		FormField updateTypeField = deviceDetailsForm.actionPanel.widgetsByName.get("Update Type").input;
		String statusValue = FormFieldUtils.readFieldValue(updateValueField);
		String updateType = FormFieldUtils.readFieldValue(updateTypeField);
		String ids = "";
		// Only the "Selected" type (any case) sends row ids; every other type sends an empty
		// SelectedList.
		if ( updateType.compareToIgnoreCase("Selected") == 0 ) {
			Object[] selectedIds = deviceDetailsForm.resultsPanel.getSelectedValues("Object_Id");
			for ( Object selectedId : selectedIds ) {
				ids += (String) selectedId + ",";
			}
			// Drops the trailing comma: selected ids "7" and "9" give "7,9," and then "7,9".
			ids = StringUtils.removeLastChar(ids);
		}
		
		

		// The three Key/Value parameters are concatenated into one Data string that goes inside a
		// CDATA section of the envelope.
		String strData = "";
		strData += "<Data>";

		strData += "\t<Parameter>";
		strData += "\t\t<Key>UpdateType</Key>";
		strData += "\t\t<Value>" + updateType + "</Value>";
		strData += "\t</Parameter>";

		strData += "\t<Parameter>";
		strData += "\t\t<Key>NewStatus</Key>";
		strData += "\t\t<Value>" + statusValue + "</Value>";
		strData += "\t</Parameter>";
		
		strData += "\t<Parameter>";
		strData += "\t\t<Key>SelectedList</Key>";
		strData += "\t\t<Value>" + ids + "</Value>";
		strData += "\t</Parameter>";

		strData += "</Data>";

		String postData = "";
		postData += "<Root>";
		postData += "\t<strCommand>Update Interface Status</strCommand>";
		postData += "\t<strData><![CDATA[" + strData + "]]></strData>";
		postData += "</Root>";

		MonitoringPlatformGUI gui = (MonitoringPlatformGUI) window;
		String servletUrl = window.serverUrl + gui.monitoringPlatformServletPath;

		Document reply = SwingHTTPUtilities.sendRequest(window, servletUrl,
				postData, logger);
		// A null reply shows no dialog; otherwise the Result value is displayed, which may be
		// null.
		if (reply != null) {
			String resultsMessage = reply.getValue("Result", (String) null);
			JOptionPane.showMessageDialog(window.getContentPane(),
					resultsMessage, "Update Interface Status", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	
	/**
	 * Posts the given action name with the IDs of the selected result rows, then refreshes the
	 * table.
	 */
	public void sendEventAction(String action) {
		ReportForm discoveryForm = (ReportForm) window.panelManager.getPanel(window.currentPage);
		Integer[] indexes = discoveryForm.resultsPanel.getSelectedRows();
		
		// Row 0 of tableRows is the header row, so the ID column is found by its "ID" title.
		Integer idColumn = ListUtils.indexOf(window.tableRows.get(0), "ID");
		ArrayList<String>  alarms = new  ArrayList<String> ();
		for ( Integer index : indexes ) {
			// Selected row indexes are shifted by one to skip the header: selected row 0 reads
			// tableRows row 1.
			alarms.add(window.tableRows.get(index+1).get(idColumn));
		}
		String[] value = alarms.toArray(new String[0]);

		// With no rows selected, nothing is sent and the table is not refreshed.
		if (value.length > 0) {


			String requestdata = "";
			String idList = "";

			for (String id : value) {
				idList += id + ",";
			}
			if (idList.length() > 0) idList = StringUtils.removeLastChar(idList);

			// Selected IDs "12" and "15" produce a Data block containing <Id>12,15</Id>.
			requestdata = "<Data>\n";

			requestdata += "\t<Id>" + idList + "</Id>\n";

			requestdata += "</Data>\n";

			String postData = "";
			postData += "<Root>";
			postData += "\t<strCommand>" + action + "</strCommand>";
			postData += "\t<strData><![CDATA[" + requestdata
					+ "]]></strData>";
			postData += "</Root>";

			// For this GUI, applicationServletPath equals monitoringPlatformServletPath once layoutContent has run.
			String servletUrl = window.serverUrl
					+ window.applicationServletPath;

			Document reply = SwingHTTPUtilities.sendRequest(window, servletUrl,
					postData, logger);

			if (reply != null) {
				String resultsMessage = reply
						.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						resultsMessage, "Event Action Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}

			// Runs after every request that was sent, even when the reply was null.
			refreshTable();

		}
	}
}
