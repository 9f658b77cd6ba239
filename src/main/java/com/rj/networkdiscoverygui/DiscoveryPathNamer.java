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
	public String getPathLabel(TreePath t) {
		String sval = null;
		
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)t.getLastPathComponent();
		if(dmt != null) {
			TreeNodeData tnd = (TreeNodeData)dmt.getUserObject();
			if((tnd.type.compareToIgnoreCase("Root")==0) || (tnd.type.compareToIgnoreCase("DiscoveryItem") ==0) ) {
				sval = tnd.toString();
			}else if((tnd.type.compareToIgnoreCase("Directory") ==0) ){
				// Directory nodes are always named under "Root", e.g. "Root:Dir1".
				sval = "Root"+":"+tnd.name;
			}else if((tnd.type.compareToIgnoreCase("FieldItem") ==0) || (tnd.type.compareToIgnoreCase("DiscoveryCondition") ==0)){
				TreePath tp2 = t.getParentPath();
				DefaultMutableTreeNode dmt2 = (DefaultMutableTreeNode)tp2.getLastPathComponent();

				sval = dmt2.toString()+":"+tnd.id;
			}else {
				// Other nodes need FieldItem, DataParser and DiscoveryItem ancestors and give
				// item:field:parser:key. Once a FieldItem is found, a DataParser ancestor must
				// exist.
				DefaultMutableTreeNode dmt2 = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(String) null);
				if(dmt2 == null) {
					dmt2 = DiscoveryRulesAction.findAncestorNode(t,"FieldItem",(String) null);
				}
				if(dmt2!=null) {
					TreeNodeData tnd2 = (TreeNodeData)dmt2.getUserObject();
					DefaultMutableTreeNode dmt3 = DiscoveryRulesAction.findAncestorNode(t,"DataParser",(String) null);
					TreeNodeData tnd3 = (TreeNodeData)dmt3.getUserObject();
					DefaultMutableTreeNode found = DiscoveryRulesAction.findAncestorNode(t,"DiscoveryItem",(String) null);
					sval = found+":"+tnd2.id+":"+tnd3.id+":"+tnd.id;
				}
			}
		}
		if(sval==null){
			sval = super.getPathLabel(t);
		}
		
		return sval;
	}
}
