/*
 * Loads a tree node's children on demand: just before a node expands, a first child whose toString
 * is null is taken as a placeholder, and the loader fills in the real children.
 */
package com.prisator;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeExpandHandler implements TreeWillExpandListener {
	  TreeFormPanel loader = null;
	  
	  public TreeExpandHandler(TreeFormPanel loader){
	    this.loader = loader;
	  }
	  @Override
	  public void treeWillExpand(TreeExpansionEvent e) {
	    TreePath path = e.getPath();
	    DefaultMutableTreeNode next = (DefaultMutableTreeNode) path.getLastPathComponent();
	    
	    DefaultMutableTreeNode subItem = null;
	    if ( next.isLeaf() == false )
	    	subItem = (DefaultMutableTreeNode)next.getFirstChild();
	    
	    if ( subItem != null && subItem.toString() == null ){
	      try {
	        loader.loadChildren(path, true);
	      } catch ( Exception ex ){
	    		// A failed load is logged rather than thrown, so the node still expands.
	    		ExceptionFormatter.logTrace(ex, loader.f.logger);
	      }
	    }
	  }
	  @Override
	  public void treeWillCollapse(TreeExpansionEvent e) {
	  }
	}
