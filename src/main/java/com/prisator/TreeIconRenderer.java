/*
 * Renders tree nodes whose user object is TreeNodeData with an icon looked up in the provider's
 * elementIcons map by the node's subType or type, and uses the matched key as the tooltip.
 */
package com.prisator;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeIconRenderer extends DefaultTreeCellRenderer{
	TreeFormPanel provider = null;
	public TreeIconRenderer(TreeFormPanel provider){
		this.provider = provider;
	}
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The renderer component is reused for every cell, so the tooltip is cleared first to stop
		// one node's tooltip from carrying over to the next.
		setToolTipText(null);
		DefaultMutableTreeNode node = null;
		TreeNodeData nodeData = null;
		if (value != null){
			node = (DefaultMutableTreeNode) value;
			// A node whose text is "Root" in any case keeps the default icon from the superclass.
			if (node != null && node.toString() != null && node.toString().compareToIgnoreCase("Root") != 0){
				if (node.getUserObject() != null){
					nodeData = (TreeNodeData)node.getUserObject();
					// The subType icon wins over the type icon; the tooltip shows whichever key supplied the
					// icon.
					if (nodeData.subType != null && provider.elementIcons.get(nodeData.subType) != null){
						setIcon(provider.elementIcons.get(nodeData.subType));
						setToolTipText(nodeData.subType);
					}
					else if (provider.elementIcons.get(nodeData.type) != null){
						setIcon(provider.elementIcons.get(nodeData.type));
						setToolTipText(nodeData.type);
					}
				}
			}
		}
		return this;
	}

}
