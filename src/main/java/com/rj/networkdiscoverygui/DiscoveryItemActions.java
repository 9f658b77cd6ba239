package com.rj.networkdiscoverygui;

import com.prisator.BaseForm;
import com.prisator.FormComponent;
import com.prisator.FormField;
import com.prisator.ReportForm;
import com.prisator.StringUtils;
import com.prisator.TreeActionBase;
import com.prisator.TreeFormPanel;
import com.prisator.TreeNodeData;
import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DiscoveryItemActions extends TreeActionBase {

	
	/**
	 * Set while handleNodeWithThreeFlags runs, so a nested call caused by its own relayout returns
	 * at once (and clears the flag) instead of saving twice.
	 */
	Boolean updating = false;//protects threads
	
	public DiscoveryItemActions(AppFrame frame)
	{
		super(frame);
	}

	@Override
	public void handleAction(ActionEvent e)
	{
		BaseForm f=window.panelManager.getPanel(window.currentPage);
		TreeFormPanel ai =window.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		// Commands are matched case-insensitively, and each branch is tested on its own.
		String cmd=e.getActionCommand();
		if(cmd.compareToIgnoreCase("DiscoveryItemSave")==0) {
			// Saves and shows the server's result message; the NoNotify variant saves silently.
			// Neither rebuilds the tree.
			handleNodeWithThreeFlags(f,ai,ai.selectedPath,true,true,false);
		}//if
		if(cmd.compareToIgnoreCase("DiscoveryItemSaveNoNotify")==0) {
			handleNodeWithThreeFlags(f,ai,ai.selectedPath,true,false,false);
		}//if
		if(cmd.compareToIgnoreCase("ToDiscoveryRulesTree")==0) {
			ReportForm rf = (ReportForm)f;
			FormComponent action=f.actionPanel.widgetsByName.get(cmd);
			window.selectedId = (rf.resultsPanel!=null) ? rf.resultsPanel.getFirstSelectedRow() : null;
			if((rf.resultsPanel!=null) && (rf.resultsPanel.getFirstSelectedRow()!=null)) {
				Object[] oa=rf.resultsPanel.getSelectedValues("NAME");
							
				String s=(String)oa[0];
				
				ai.loadAllChildren(ai.tree.getNextMatch("Root", 0,null), false);//***** make sure the dummy nodes are loaded
				// The tree item is located by the NAME column of the first selected row.
				TreePath path = ai.findPath(s,"DiscoveryItem",(DefaultMutableTreeNode)null,(TreePath)null);
				ai.tree.setSelectionPath(path);
				ai.selectedPath = path;
				
				window.menuActionHandler.showTree("DiscoveryRulesTreeProperties", ai.tree.getNextMatch("Root",0,null));
			}else {
				JOptionPane.showMessageDialog(window.getContentPane(), "No Record was selected",cmd, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		if(cmd.compareToIgnoreCase("DiscoveryItemCancel")==0) {
			ai.selectedPath=null;
			ai.layoutForm(window);
		}
		if(cmd.compareToIgnoreCase("RunInventoryFromForm")==0) {
			
			ReportForm rf = (ReportForm)window.panelManager.getPanel(window.currentPage);
			// Reads the "Name" column; when no row is selected nothing runs.
			Object[] oa=rf.resultsPanel.getSelectedValues("Name");
			if(oa.length>0) {
				String name=(String)oa[0];
				DiscoveryRulesAction.chooseParametersAndRun((NetworkDiscoveryGUI)window, name);
			}
		}
	}//actionPerformed
	
	
	@Override
	public void handleNode(BaseForm f,TreeFormPanel ai,TreePath path, Boolean actionType)
	{
		// The default node handling saves, reports success and rebuilds the tree.
		handleNodeWithThreeFlags(f,ai,path,actionType,true,true);
	}
	
	@Override
	public void handleNodeWithTwoFlags(BaseForm f,TreeFormPanel ai,TreePath path, Boolean actionType,Boolean successFlag)
	{
		handleNodeWithThreeFlags(f,ai,path,actionType,successFlag,true);
	}
	
	/**
	 * handleNodeWithThreeFlags
	 * <P>
	 * Save the current form and then load data for the selected node into the selected form.
	 * The actionType 'true' means the form data is sent to the server to be saved.
	 * If actionType is false, the method will not send the data to the server to be saved.
	 * The successFlag 'true' means a successful message will be displayed if the save was successful.
	 * <P>
	 * Also if treeUpdateNeededFlag is true, then the tree node and the tree will be updated.
	 * @param f
	 * @param ai
	 * @param path
	 * @param actionType
	 * @param successFlag
	 * @param treeUpdateNeededFlag
	 */
	@Override
	public void handleNodeWithThreeFlags(BaseForm f,TreeFormPanel ai,TreePath path, Boolean actionType,Boolean successFlag,Boolean treeUpdateNeededFlag)
	{
		if(updating==true) {
			updating = false;
			return; //this is a protection in case the new layout triggers another event.
		}
		updating = true;
		String strMethod=null;
		
		if(path==null) {
			updating = false;
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();		
		String action=node.toString();
		if(action.compareToIgnoreCase("Root")==0) {
			//if the user selected the root node, don't save anything.
			updating = false;
			return;
		}
		String name = ai.selectionHandler.getPathLabel(path);
		TreeNodeData tnd =(TreeNodeData)(node.getUserObject());

		// The payload starts with the node name; the form XML is appended and the whole is closed
		// with </Data> below.
		String in = "<Data>"+"<ItemName>"+StringUtils.escapeXml(name)+"</ItemName>";
		for(String key: f.queryPanel.fieldsByName.keySet()) {
			FormField ff = f.queryPanel.fieldsByName.get(key);
			
			// For nodes other than DiscoveryItem, the strMethod field is copied onto the node so
			// it can be set again after the tree reload.
			if((tnd.type.compareToIgnoreCase("DiscoveryItem")!=0)&&(key.compareToIgnoreCase("strMethod")==0)) {
				String tmp = FormFieldUtils.readFieldValue(ff);
				tnd.subType=tmp;
				strMethod=tmp;
			}
		}
		String out = FormFieldUtils.buildFormXml(window,f);
		// A null result from buildFormXml is treated as the user cancelling.
		if(out!=null) {
			out=in+out+"</Data>";
		
			if(actionType){
				// The CDATA section lets the form XML travel as plain text inside strData.
				String pdu = 
						"<Root>"+
						"\t<strCommand>SaveDiscoveryRulesProperties</strCommand>"+
						"\t<strData><![CDATA["+out+"]]></strData>"+
						"</Root>";
		
				String urlString=window.serverUrl+window.applicationServletPath;
				
				Document doc=SwingHTTPUtilities.sendRequest(window,urlString,pdu,logger);
				// With no reply nothing is shown, but the tree is still updated.
				if(doc!=null) {
					
					String s=doc.getValue("Result",(String)null);
					if((s!=null) && (s.length()>0) && (successFlag==true)) {
						JOptionPane.showMessageDialog(window.getContentPane(),s,"Save Discovery Item",JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
	
			if(treeUpdateNeededFlag) {
				// A branch node is collapsed and its children replaced by one empty placeholder so
				// they are fetched again on expand, but only when the selection lies outside it.
				// For a leaf, the same is done to its parent.
				if(!node.isLeaf()) {
					TreePath childPath = path;
					TreePath selPath = ai.selectedPath;
					if(!childPath.isDescendant(selPath)) {
						ai.tree.collapsePath(path);
				
						node.removeAllChildren();
						node.add(new DefaultMutableTreeNode());
					}
				}else {
					ai.tree.collapsePath(path.getParentPath());
					DefaultMutableTreeNode tempNode = (DefaultMutableTreeNode)node.getParent();
					tempNode.removeAllChildren();
					tempNode.add(new DefaultMutableTreeNode());
				}
			}
	
			if(ai.selectedPath!=null) {//if it's null, we may have clicked on the "cancel" button--don't proceed
				if((ai.selectedPath==null) || (ai.selectedPath.toString().compareToIgnoreCase(path.toString())==0)) {//make sure the user didn't change the selection in the tree
					
					if(treeUpdateNeededFlag) {
						ai.loadChildren(ai.selectedPath.getParentPath(), true);//since we removed all children, put them back in 
						// The reloaded children are new node objects, so the selection must be
						// matched again by name.
						ai.selectedPath = findMatchingNode(ai.selectedPath);
					}
					ai.layoutForm(window);//have to reset the form to get it to load the changes
					
			
					ai.tree.updateUI();//and this seems to be necessary
				}
			}
			if((tnd.type.compareToIgnoreCase("FieldItem")==0)||(tnd.type.compareToIgnoreCase("DiscoveryCondition")==0)){
				tnd.subType=strMethod;//used for "open to xxx" label
			}
	
		}else {
			//the user chose cancel, so reset selected path to its previous value.
			ai.selectedPath=ai.lastSelectedPath;
			ai.tree.setSelectionPath(ai.lastSelectedPath);
		}
		updating = false;

	} //handleNode
	
	/**
	 * findMatchingNode
	 * <P>
	 * For a given selectedPath, check to see if there are any changes in its parent,
	 * and return a path that matches it if available.  If not, return the last parent that is still available.
	 * @param selPath
	 * @return
	 */
	private TreePath findMatchingNode(TreePath selPath)
	{
		TreePath parentPath = selPath.getParentPath();
		Boolean found = false;
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
		// Children are compared by toString and the first match wins. If none matches, the parent
		// path is returned. selPath must have a parent.
		if(parentNode!=null) {
			for(int i=0;i<parentNode.getChildCount();i++) {
				if(found==false) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
						if(node!=null) {
							if(selNode.toString().compareTo(node.toString())==0) {
								found=true;
								parentPath = new TreePath(node.getPath());
							}

						
				}
				}
			}//for i
		}
		return parentPath;
	}
	

}
