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
		gui = (NetworkDiscoveryGUI)frame;
	}
	
	/**
	 * Builds colon-separated names by node type. For example, a FieldItem with key "k" under item
	 * "A" gives "A:k". Falls back to the superclass when no rule applies.
	 */
	@Override
	public String getNodeName(TreePath t) {
		String sval = null;
		
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)t.getLastPathComponent();
		if(dmt != null) {
			TreeNodeData tnd = (TreeNodeData)dmt.getUserObject();
			if((tnd.nodeType.compareToIgnoreCase("Root")==0) || (tnd.nodeType.compareToIgnoreCase("DiscoveryItem") ==0) ) {
				sval = tnd.toString();
			}else if((tnd.nodeType.compareToIgnoreCase("Directory") ==0) ){
				// Directory nodes are always named under "Root", e.g. "Root:Dir1".
				sval = "Root"+":"+tnd.name;
			}else if((tnd.nodeType.compareToIgnoreCase("FieldItem") ==0) || (tnd.nodeType.compareToIgnoreCase("DiscoveryCondition") ==0)){
				TreePath tp2 = t.getParentPath();
				DefaultMutableTreeNode dmt2 = (DefaultMutableTreeNode)tp2.getLastPathComponent();

				sval = dmt2.toString()+":"+tnd.key;
			}else {
				// Other nodes need FieldItem, DataParser and DiscoveryItem ancestors and give
				// item:field:parser:key. Once a FieldItem is found, a DataParser ancestor must
				// exist.
				DefaultMutableTreeNode dmt2 = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(TreeNodeData) null);
				if(dmt2 == null) {
					dmt2 = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(TreeNodeData) null);
				}
				if(dmt2!=null) {
					TreeNodeData tnd2 = (TreeNodeData)dmt2.getUserObject();
					DefaultMutableTreeNode dmt3 = DiscoveryRulesAction.findAncestorNode(t,"DataParser",(TreeNodeData)null);
					TreeNodeData tnd3 = (TreeNodeData)dmt3.getUserObject();
					DefaultMutableTreeNode found = DiscoveryRulesAction.findAncestorNode(t,"DiscoveryItem",(TreeNodeData)null);
					sval = found+":"+tnd2.key+":"+tnd3.key+":"+tnd.key;
				}
			}
		}
		if(sval==null){
			sval = super.getNodeName(t);
		}
		
		return sval;
	}
}
