/*
 * Handles mouse clicks on the owner's tree by showing a node's popup menu or toggling its
 * expansion on a double click. mousePressed and mouseReleased each pass the event on under
 * opposite path-separator tests, so each click reaches handleClick once. handleClick does nothing
 * while owner.f.runningTask is set. Otherwise it shows the wait cursor and selects the path under
 * the pointer. It then shows the popup for the node's type or subtype, or updates expansion,
 * records the selection and lays out the form. Exceptions are logged and the default cursor is
 * restored.
 */
package com.prisator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A mouselistener for the elements in a tree.
 * Shows the popup menu of the clicked node and expands or collapses
 * nodes on a double click.
 */
public class TreeMouseListener extends MouseAdapter {
    /** Link to the parent of this */
    TreeFormPanel owner  = null;
    /** CTOR */
    public TreeMouseListener( TreeFormPanel owner) {
        this.owner=owner;
    }

    /** On mouse pressed */
    public void mousePressed(MouseEvent e) {
        // Press is handled only where the path separator is not ";" and release only where it is.
        // isPopupTrigger is read on whichever of the two events is used.
        if (java.io.File.pathSeparator.compareTo(";") != 0)
            handleClick(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (java.io.File.pathSeparator.compareTo(";") == 0)
            handleClick(e);
    }

    /** Handle the clicking event */
    private void handleClick(MouseEvent e) {
        // While a task is running, clicks are ignored and the cursor is left unchanged.
        if (owner.f.runningTask == null) {
            /** show the popup menu which is defined for the node at which
             *the event happened
             */
            owner.f.setCursor(owner.f.waitCursor);
            try {
                TreePath path = owner.tree.getPathForLocation(e.getX(), e.getY());
                /** this is the final path which if expanded should not be collapsed */
                TreePath expandingPath = owner.tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    owner.tree.setSelectionPath(path);
                    if (e.isPopupTrigger()) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                        path.getLastPathComponent();
                        TreeNodeData u = null;
                        node.getUserObject();
                        if (node.getUserObject() != null)
                            u = ((TreeNodeData)node.getUserObject());
                        String popupName = "";
                        if (u != null) {
                            // The popup for the node's type is used unless its subType has its own
                            // popup. currentItemName records which of the two keys chose the menu.
                            JPopupMenu popup = owner.elementPopupMenus.get(u.type);
                            String itemName = u.type;
                            if (u.subType != null) {
                                if (owner.elementPopupMenus.get(u.subType) != null) {
                                    popup = owner.elementPopupMenus.get(u.subType);
                                    itemName = u.subType;
                                }
                            }
                            if (popup != null) {
                                owner.f.currentItemName = itemName;
                                popup.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    } else {
                        System.out.println("DefaultPopupListener: Mouse pressed." + e.getClickCount());
                        if (path != null) {
                            // Even click counts (2, 4, ...) toggle expansion, while odd counts
                            // only record the selection and lay out the form again.
                            if (e.getClickCount() % 2 == 0) {
                                System.out.println("collapsed:" + owner.tree.isCollapsed(path));
                                if (owner.tree.isCollapsed(path)) {
                                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                                    path.getLastPathComponent();
                                    DefaultMutableTreeNode testedNode = null;
                                    // A non-leaf node is checked through its first child, and a
                                    // leaf through itself.
                                    if (!node.isLeaf())
                                        testedNode = (DefaultMutableTreeNode)
                                        node.getFirstChild();
                                    else
                                        testedNode = node;
                                    /** Expand if not already */
                                    if (testedNode != null && (testedNode.toString() != null)) {
                                        Boolean expand = false;
                                        if (expandingPath != null)
                                            expand = true;
                                        // The owner loads the children under the path, with expand
                                        // set because a path was found at the click point.
                                        owner.loadChildren(path, expand);
                                    } else if (expandingPath != null)
                                        owner.tree.expandPath(path);
                                } else {
                                    /** Is only expanded */
                                    if (expandingPath != null)
                                        owner.tree.collapsePath(path);
                                }
                            }
                            // Every click that does not open a popup reaches here, including a
                            // single click.
                            owner.selectedPath = path;
                            //Display
                            owner.layoutForm(owner.f);
                        }
                    }
                }
            } catch (Exception ex) { ExceptionFormatter.logTrace(ex,owner.f.logger); }
            // This runs after the try block, so the default cursor comes back even when handling
            // threw and the exception was only logged.
            owner.f.setCursor(owner.f.defaultCursor);
        }
    }
}
