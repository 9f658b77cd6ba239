/*
 * Turns CheckIT GUI action commands into XML requests posted to the server and shows the server's
 * "Result" value in a message dialog. handleAction tests the action command against each known
 * command, ignoring case. A matching branch reads its parameters from the selected table row or
 * from a discovery form, puts them in a Data block inside the CDATA of a Root envelope whose
 * strCommand names the command, and sends it with SwingHTTPUtilities.sendRequest. Every event then
 * reaches the base class handler, whether or not a branch matched. The discovery branches also
 * change the window's dialog, currentPage and previousPage state.
 */
package com.rj.checkit;

import com.prisator.Base64Codec;
import com.prisator.BaseForm;
import com.prisator.FormField;
import com.prisator.NetAddressUtilities;
import com.prisator.ReportForm;
import com.prisator.StringUtils;
import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.monitoringplatformgui.MonitoringActionHandler;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * CheckITActions. This ActionHandler is responsible for handling all of the
 * Actions in the GUI that are specific to this GUI. NOTE: If an Action occurs
 * that is not specific to this GUI, then handling of this action will be
 * deferred to its base class. See the handleAction method below for clarity.
 * 
 */

@SuppressWarnings("deprecation")
public class CheckITActions extends MonitoringActionHandler 
{

	/**
	 * Class Constructor. This Constructor does nothing more than instantiate
	 * the base class.
	 * @param mainWindow - A reference to the GUI window in which all actions
	 * will be handled.
	 */
	public CheckITActions(AppFrame mainWindow) 
	{
		super(mainWindow);
	}

	@Override
	public void handleAction(ActionEvent e) 
	{
		CheckITGUI gui = (CheckITGUI)window;

		// The tests below are separate ifs, not else-ifs, so the command is compared with every
		// string; the original text of r, not a normalised form, is what the row-based branches
		// send as strCommand.
		String r = e.getActionCommand();
		
		if(r.compareToIgnoreCase("Update Interface Status") == 0)
		{
			updatePropFile();
		}
		
		if(r.compareToIgnoreCase("Layer2 Rediscover selected switch") == 0 ||
				r.compareToIgnoreCase("Layer2 Rediscover selected router") == 0)
		{
			// The panel for the current page is cast to ReportForm, so these commands only work
			// from report pages.
			ReportForm basef = (ReportForm) window.panelManager.getPanel(window.currentPage);

			// Without a results panel or a selected row, nothing is sent and the "No Record was
			// selected" dialog below is shown instead.
			if(basef.resultsPanel != null && basef.resultsPanel.getFirstSelectedRow() != null)
			{

				Integer record = basef.resultsPanel.getFirstSelectedRow();
				// Only the first selected row is used, even when several rows are selected.
				String id = basef.resultsPanel.getRecord(record).get("ID");

				// For example, an ID of 42 gives
				// "<Data>\t<Parameter>\t\t<Key>ID</Key>\t\t<Value>42</Value>\t</Parameter></Data>",
				// with the tabs as literal characters.
				String xml = "<Data>"+
								"\t<Parameter>"+
								"\t\t<Key>ID</Key>"+
								"\t\t<Value>"+id+"</Value>"+
								"\t</Parameter>";


				xml+="</Data>";

				// The Data block sits inside CDATA, so the outer envelope carries it as text and
				// the server parses it separately.
				String oString = "<Root>"+
									"\t<strCommand>"+r+"</strCommand>"+
									"\t<strData><![CDATA["+xml+"]]></strData>"+
								 "</Root>";

				String url  = window.serverUrl+window.applicationServletPath;	 


				// If no Document comes back, no dialog is shown, but the table below is still
				// refreshed.
				Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,logger);



				if (xmlDoc != null) {
					String result = xmlDoc.getValue("Result",(String)null);

					// The result may be null when the response has no Result element; the dialog
					// is shown anyway.
					JOptionPane.showMessageDialog(window.getContentPane(),result,r,JOptionPane.INFORMATION_MESSAGE);	
				}

				//refresh screen
				refreshTable();
			}else
			{
				JOptionPane.showMessageDialog(window.getContentPane(),"No Record was selected",r,JOptionPane.INFORMATION_MESSAGE);		
			}
		}
		
		// Same request flow as the rediscover branch above, but the row's NODE_IP value is sent
		// under the key NODE_IP.
		if(r.compareToIgnoreCase("Rediscover selected Node") == 0)
		{
			
			ReportForm basef = (ReportForm) window.panelManager.getPanel(window.currentPage);

			if(basef.resultsPanel != null && basef.resultsPanel.getFirstSelectedRow() != null)
			{

				Integer record = basef.resultsPanel.getFirstSelectedRow();
				String id = basef.resultsPanel.getRecord(record).get("NODE_IP");

				String xml = "<Data>"+
								"\t<Parameter>"+
								"\t\t<Key>NODE_IP</Key>"+
								"\t\t<Value>"+id+"</Value>"+
								"\t</Parameter>";


				xml+="</Data>";

				String oString = "<Root>"+
									"\t<strCommand>"+r+"</strCommand>"+
									"\t<strData><![CDATA["+xml+"]]></strData>"+
								 "</Root>";

				String url  = window.serverUrl+window.applicationServletPath;	 


				Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,logger);



				if (xmlDoc != null) {
					String result = xmlDoc.getValue("Result",(String)null);

					JOptionPane.showMessageDialog(window.getContentPane(),result,r,JOptionPane.INFORMATION_MESSAGE);	
				}

				//refresh screen
				refreshTable();
			}else
			{
				JOptionPane.showMessageDialog(window.getContentPane(),"No Record was selected",r,JOptionPane.INFORMATION_MESSAGE);		
			}
		}

		
		if(r.compareToIgnoreCase("Layer2 Add to Routers list") == 0 ||
				r.compareToIgnoreCase("Layer2 Add to Switches list") == 0)
		{
			
			ReportForm basef = (ReportForm) window.panelManager.getPanel(window.currentPage);

			if(basef.resultsPanel != null && basef.resultsPanel.getFirstSelectedRow() != null)
			{

				Integer record = basef.resultsPanel.getFirstSelectedRow();
				// The row comes back as a raw HashMap, so the NODE_OBJECTID value is cast to
				// String where it is used.
				HashMap hm = basef.resultsPanel.getRecord(record);
				

				String xml = "<Data>"+
								"\t<Parameter>"+
								"\t\t<Key>NODE_OBJECTID</Key>"+
								"\t\t<Value>"+(String)hm.get("NODE_OBJECTID")+"</Value>"+
								"\t</Parameter>";


				xml+="</Data>";

				String oString = "<Root>"+
									"\t<strCommand>"+r+"</strCommand>"+
									"\t<strData><![CDATA["+xml+"]]></strData>"+
								 "</Root>";

				String url  = window.serverUrl+window.applicationServletPath;	 


				Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,logger);



				if (xmlDoc != null) {
					String result = xmlDoc.getValue("Result",(String)null);

					JOptionPane.showMessageDialog(window.getContentPane(),result,r,JOptionPane.INFORMATION_MESSAGE);	
				}

				//refresh screen
				refreshTable();
			}else
			{
				JOptionPane.showMessageDialog(window.getContentPane(),"No Record was selected",r,JOptionPane.INFORMATION_MESSAGE);		
			}
		}
		
		if(r.compareToIgnoreCase("Delete selected Layer2 Switch") == 0 ||
				r.compareToIgnoreCase("Delete selected Layer2 Router") == 0)
		{
			// Unlike the other row commands, deletion is left entirely to the inherited
			// sendEventAction.
			sendEventAction(r);
		}
		
		
		if(r.compareToIgnoreCase("DiscoverNode") == 0)
		{
			// The discovery form is looked up by its panel name rather than by the current page,
			// since it is shown in a separate dialog.
			BaseForm basef = window.panelManager.getPanel("DiscoverNodePanel");
			String nodeip = FormFieldUtils.readFieldValue(basef.queryPanel.fieldsByName.get("strNodeName"));
			String community = FormFieldUtils.readFieldValue(basef.queryPanel.fieldsByName.get("strCommunity"));
			
			// Only the address is validated; the community string is sent as entered.
			if(nodeip != null && NetAddressUtilities.isValidIpAddress(nodeip))
			{
				{
					// The community is Base64-encoded from its platform-default-charset bytes
					// before it goes into the Data block.
					String xml = "<Data>"+
										"\t<strNode>"+nodeip+"</strNode>"+
										"\t<strCommunity>"+Base64Codec.encode(community.getBytes())+"</strCommunity>"+
									"</Data>";

					String oString = "<Root>"+
										"\t<strCommand>DiscoverNode</strCommand>"+
										"\t<strData><![CDATA["+xml+"]]></strData>"+
									 "</Root>";

					String url  = window.serverUrl+window.applicationServletPath;	 


					// The discovery branches log through window.logger, while the row commands use
					// this handler's logger.
					Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,window.logger);


					if (xmlDoc != null) 
					{
						String result = xmlDoc.getValue("Result",(String)null);
						// Empty or missing results produce no dialog here, unlike the row
						// commands.
						if (result != null && result.length() > 0) 
						{
							JOptionPane.showMessageDialog(window.getContentPane(),result,"Discover Node",JOptionPane.INFORMATION_MESSAGE);
						}
					}

					//close the discovery dialog and return to the previous form
					if (window.dialog != null) 
					{
						// The dialog is closed and the previous page restored even when the
						// request returned nothing; previousPage is cleared so the restore happens
						// once.
						window.dialog.dispose();
						window.dialog = null;
						if (window.previousPage != null) 
						{
							window.currentPage = window.previousPage;
							window.previousPage = null;
						}
					}

				}

			} 
			else 
			{
				JOptionPane.showMessageDialog(window.getContentPane(),"Invalid value was entered for Ip Address","Discover Node",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		
		if(r.compareToIgnoreCase("DiscoverSubnet") == 0)
		{
			
			BaseForm basef = window.panelManager.getPanel("DiscoverSubnetPanel");
			String subnet = FormFieldUtils.readFieldValue(basef.queryPanel.fieldsByName.get("strSubnetName"));
			String community = FormFieldUtils.readFieldValue(basef.queryPanel.fieldsByName.get("strCommunity"));

			if(subnet != null && NetAddressUtilities.isValidIpAddress(subnet) && subnet.compareToIgnoreCase(NetAddressUtilities.networkAddress(subnet, "255.255.255.0")) == 0)
			{
				{
					String xml = "<Data>"+
										"\t<strSubnet>"+subnet+"</strSubnet>"+
										"\t<strCommunity>"+Base64Codec.encode(community.getBytes())+"</strCommunity>"+
									"</Data>";

					String oString = "<Root>"+
										"\t<strCommand>DiscoverSubnet</strCommand>"+
										"\t<strData><![CDATA["+xml+"]]></strData>"+
									 "</Root>";

					String url  = window.serverUrl+window.applicationServletPath;	 


					Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,window.logger);

					if (xmlDoc != null) 
					{
						String result = xmlDoc.getValue("Result",(String)null);
						if (result != null && result.length() > 0) 
						{
							JOptionPane.showMessageDialog(window.getContentPane(),result,"Discover Subnet",JOptionPane.INFORMATION_MESSAGE);
						}
					}

					//close the discovery dialog and return to the previous form
					if (window.dialog != null) 
					{
						window.dialog.dispose();
						window.dialog = null;
						if (window.previousPage != null) 
						{
							window.currentPage = window.previousPage;
							window.previousPage = null;
						}
					}

				}

			} 
			else 
			{
				JOptionPane.showMessageDialog(window.getContentPane(),"Value given is not a class C subnet address (a.b.c.0)","Discover Subnet",JOptionPane.INFORMATION_MESSAGE);
			}		
					
		}
		
		
		// Runs after any branch above, so the base class also sees commands this class already
		// handled.
		super.handleAction(e);
	}

	// sends the entered interface status update to the server
	private void updatePropFile() 
	{
		CheckITGUI gui = (CheckITGUI)window;
		// Reads from the current page, which must be a ReportForm with an action panel holding
		// "Update Value" and "Update Type" widgets.
		ReportForm fp =  (ReportForm) window.panelManager.getPanel(window.currentPage);
		FormField fieldvalue = fp.actionPanel.widgetsByName.get("Update Value").input;
		FormField fieldtype = fp.actionPanel.widgetsByName.get("Update Type").input;
		String value = FormFieldUtils.readFieldValue(fieldvalue); 
		String type = FormFieldUtils.readFieldValue(fieldtype);
		String selected = "";
		// Only an update type of "Selected", in any case, builds the id list; for any other type
		// SelectedList is sent empty.
		if (type.compareToIgnoreCase("Selected") == 0) {
			// Object_Id values are taken from every selected row, not only the first.
			ArrayList temp = new ArrayList(Arrays.asList(fp.resultsPanel.getSelectedValues("Object_Id")));
			Iterator t = temp.iterator();
			while (t.hasNext()) {
				// This joins the selected Object_Id values with commas. For example, 7 and 9
				// give "7,9," before the trailing comma is removed.
				selected += (String) t.next() + ","; 
			}
			selected = StringUtils.removeLastChar(selected);
		}
		// Three parameters are always sent, UpdateType, NewStatus and SelectedList, with the
		// values inserted as they were read from the form.
		String xml = "<Data>"+
					 "\t<Parameter>"+
					 "\t\t<Key>UpdateType</Key>"+
					 "\t\t<Value>"+type+"</Value>"+
					 "\t</Parameter>"+
					 "\t<Parameter>"+
					 "\t\t<Key>NewStatus</Key>"+
					 "\t\t<Value>"+value+"</Value>"+
					 "\t</Parameter>"+
					 "\t<Parameter>"+
					 "\t\t<Key>SelectedList</Key>"+
					 "\t\t<Value>"+selected+"</Value>"+
					 "\t</Parameter>"+
					 "</Data>";

		String oString = "<Root>"+
					 "\t<strCommand>Update Interface Status</strCommand>"+
					 "\t<strData><![CDATA["+xml+"]]></strData>"+
					 "</Root>";

		
		// Uses checkITServletPath rather than the application servlet path used by the other commands.
		String url  = window.serverUrl + gui.checkITServletPath;	 


		// Unlike the other commands, this dialog is titled with the fixed text "Update Interface
		// Status" and no table refresh follows.
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window,url,oString,logger);



		if (xmlDoc != null) 
		{
			String result = xmlDoc.getValue("Result",(String)null);

			JOptionPane.showMessageDialog(window.getContentPane(),result,"Update Interface Status",JOptionPane.INFORMATION_MESSAGE);
		}
		
	}
}
