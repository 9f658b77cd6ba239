package com.prisator;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeIconRenderer extends DefaultTreeCellRenderer{
	TreePanel provider = null;
	public TreeIconRenderer(TreePanel provider){
		this.provider = provider;
	}
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The default label and icon are set first and kept unless a matching icon is found below.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		DefaultMutableTreeNode node = null;
		TreeNodeData nodeData = null;
		if (value != null){
			node = (DefaultMutableTreeNode) value;
			// A node whose text is "Root", in any case, keeps the default icon.
			if (node != null && node.toString() != null && node.toString().compareToIgnoreCase("Root") != 0){
				if (node.getUserObject() != null){
					nodeData = (TreeNodeData)node.getUserObject();
					// iconName wins over typeName; the tooltip shows whichever key supplied the
					// icon.
					if (nodeData.iconName != null && provider.icons.get(nodeData.iconName) != null){
						setIcon(provider.icons.get(nodeData.iconName));
						setToolTipText(nodeData.iconName);
					}
					else if (provider.icons.get(nodeData.typeName) != null){
						setIcon(provider.icons.get(nodeData.typeName));
						setToolTipText(nodeData.typeName);
					}
				}
			}
		}
		return this;
	}

}
