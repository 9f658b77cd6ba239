/*
 * Listens for selection changes in the JTree given through setTree and logs each selected node to
 * standard output, and builds labels for tree paths from their TreeNodeData user objects.
 */
package com.prisator;

import com.app.common.swing.AppFrame;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ConfigAction implements TreeSelectionListener {

    JTree tree = null;

    AppFrame frame = null;

    public  ConfigAction(AppFrame frame) {
        this.frame = frame;
    }

    /**
     * Must be called before any selection event arrives, since valueChanged reads the tree field.
     */
    public void setTree(JTree jt) {
        this.tree = jt;
    }

    @Override
    public void valueChanged(final TreeSelectionEvent evt) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)(this.tree.getLastSelectedPathComponent());
        System.out.println(("DefaultTreeSelectionListner: Node selected:" + node));
        if ((node != null)) {
            node.getUserObject();
        };
    }

    /**
     * Returns "Root:" plus the name when the type is "Directory" in any case, otherwise the full
     * name; e.g. type "directory" and name "conf" give "Root:conf". A node without a user object
     * gives null, and the cast fails if the user object is not TreeNodeData.
     */
    public String getPathLabel(TreePath path) {
        String label = null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)(path.getLastPathComponent());
        if ((node != null)) {
            TreeNodeData xmlData = (TreeNodeData)(node.getUserObject());
            if ((xmlData != null)) {
                if ((xmlData.type.compareToIgnoreCase( "Directory") == 0)) {
                    label = ("Root:" + xmlData.name);
                } else {
                    label = xmlData.fullName;
                };
            };
        };
        return label;
    }
}
