/*
 * Builds a colon-separated label for a selected node of the discovery rules tree, choosing the
 * format from the node's type. Deep nodes are labelled from their discovery item, field and parser
 * ancestors, and any case that builds no label falls back to the label from ConfigAction.
 */
package com.rj.networkdiscoverygui;

import com.prisator.ConfigAction;
import com.prisator.TreeNodeData;
import com.app.common.swing.AppFrame;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DiscoveryPathNamer extends ConfigAction
{
	NetworkDiscoveryGUI gui = null;
	
	public DiscoveryPathNamer(AppFrame frame){
		super(frame);
		// The cast requires the frame to be a NetworkDiscoveryGUI; any other AppFrame throws
		// ClassCastException here.
		gui = (NetworkDiscoveryGUI)frame;
	}
	
	@Override
	public String getPathLabel(TreePath t) {
		String sval = null;
		
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)t.getLastPathComponent();
		if(dmt != null) {
			TreeNodeData tnd = (TreeNodeData)dmt.getUserObject();
			// Root and discovery item nodes are labelled by their node data's own text alone.
			if((tnd.type.compareToIgnoreCase("Root")==0) || (tnd.type.compareToIgnoreCase("DiscoveryItem") ==0) ) {
				sval = tnd.toString();
			}else if((tnd.type.compareToIgnoreCase("Directory") ==0) ){
				sval = "Root"+":"+tnd.name;
			}else if((tnd.type.compareToIgnoreCase("FieldItem") ==0) || (tnd.type.compareToIgnoreCase("DiscoveryCondition") ==0)){
				TreePath parentPath = t.getParentPath();
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parentPath.getLastPathComponent();

				// A field item or condition takes its parent's text plus its own id, so id 7 under
				// a node shown as Router gives Router:7.
				sval = parentNode.toString()+":"+tnd.id;
			}else {
				// Any other type is treated as nested below a field item and labelled only if such
				// an ancestor exists.
				DefaultMutableTreeNode fieldNode = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(String) null);
				if(fieldNode == null) {
					fieldNode = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(String) null);
				}
				if(fieldNode!=null) {
					TreeNodeData fieldData = (TreeNodeData)fieldNode.getUserObject();
					DefaultMutableTreeNode parserNode = DiscoveryRulesAction.findAncestorNode(t,"DataParser",(String) null);
					TreeNodeData parserData = (TreeNodeData)parserNode.getUserObject();
					DefaultMutableTreeNode found = DiscoveryRulesAction.findAncestorNode(t,"DiscoveryItem",(String) null);
					// The discovery item node is concatenated through its toString, giving for
					// example Router:F1:P2:C3.
					sval = found+":"+fieldData.id+":"+parserData.id+":"+tnd.id;
				}
			}
		}
		// Reached when no branch produced a label.
		if(sval==null){
			sval = super.getPathLabel(t);
		}
		
		return sval;
	}
}
