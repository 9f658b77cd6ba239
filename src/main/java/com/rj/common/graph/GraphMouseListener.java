/*
 * Handles mouse clicks on the map graph shown in a TreeFormPanel. Each click records the screen
 * position and the cell under the pointer on the context's graph view. A popup trigger then shows
 * a menu chosen by the cell type, or the NoCell menu over empty space. A double click on a cell
 * either selects the tree node named by the cell's label beneath the current tree selection, or,
 * with no selection, opens the cell's graphName map in the detail pane. The wait cursor stays up
 * while this runs.
 */
package com.rj.common.graph;

import com.prisator.ExceptionFormatter;
import com.prisator.TreeFormPanel;
import com.prisator.TreeNodeData;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;

public class GraphMouseListener extends MouseAdapter 	 {
	  TreeFormPanel context;
	  MapGraph graphView;

		
	    public GraphMouseListener(MapGraph graphView, TreeFormPanel context) {
	      this.graphView = graphView;
	      this.context=context;
	    }

	    /**
	     * File.pathSeparator is a semicolon on Windows, where isPopupTrigger is true on release;
	     * other platforms report it on press, so each click is handled once, at the event that
	     * carries the trigger.
	     */
	    public void mousePressed(MouseEvent e) {
			  if (File.pathSeparator.compareTo(";")!=0) {
				  handleClick(e); 
			  }				
	    }

	    public void mouseReleased(MouseEvent e) {
			  if (File.pathSeparator.compareTo(";")==0) {
				  handleClick(e); 
			  }   		
	    }
	    
	    private void handleClick(MouseEvent e) {
	    	   context.f.setCursor(context.f.waitCursor);
	    	   try {
			    	   context.graphView.mouseX = e.getXOnScreen();
			    	   context.graphView.mouseY = e.getYOnScreen();		    	
	  	    	   DefaultGraphCell cell = null;
	  	    	   if (context.graphView != null && context.graphView.graph !=null ) {
	    	    	   context.graphView.viewSize=context.detailScroll.getViewport().getSize();
	  	    		   // The lookup uses the graph of the graphView passed to the constructor,
	  	    		   // while the null check above tests context.graphView.
	  	    		   cell = (DefaultGraphCell)graphView.graph.getFirstCellForLocation(e.getX(), e.getY());
				    	   // rootCell becomes null after a click on empty space, but selectedCell
				    	   // below keeps the last cell that was hit.
				    	   context.graphView.rootCell=cell;
	  	    	   }
	  	    	   if (cell !=null) {
	  	    		   context.graphView.selectedCell=context.graphView.rootCell;
	  	    	   }
		    	   if (cell != null) {
		    		   GraphCellData data = (GraphCellData)cell.getUserObject();
		    		   if (e.isPopupTrigger()) {
		    		   		if (data != null) { 
			     	            	  // The menu name is DisplayMapPopup plus the cell type, e.g.
			     	            	  // DisplayMapPopupLink; the item name, tooltip and plain
			     	            	  // label are stored on the frame so the chosen menu action
			     	            	  // can read them.
			     	            	  JPopupMenu p = context.f.menuManager.getSubMenu("DisplayMapPopup"+data.type).popup;
			    		    		  if (p != null) {
			    		    				context.f.currentItemName = "DisplayMapPopup"+data.type;
			    		    				context.f.popupTooltip=data.tooltip;
			    		    				context.f.popupText=data.plainText();
			    		      				p.show(e.getComponent(), e.getX(), e.getY());
			    		    		  }	
		    		    	   }
		    		   }
		    		   else {
		    			   System.out.println("DefaultGraphMouseListener: Mouse pressed."+e.getClickCount());
		    			   // Any even count (2, 4, …) counts as a double click.
		    			   if (data!=null && e.getClickCount()%2==0) {
		    				   context.f.setTitle("Maps GUI:"+cell.toString());
		    				   ArrayList<String> nameList = new ArrayList<String>();
		    				   // Collects the node names from the tree root down to the selection,
		    				   // appends the cell label, and looks up that child path; the form is
		    				   // redrawn only if the path exists.
		    				   if (context.selectedPath!=null) {
			    					Object[] path= context.selectedPath.getPath();
			    					for (Object o: path) {
			    						nameList.add(((TreeNodeData)((DefaultMutableTreeNode)o).getUserObject()).name);
			    					}
		    					    nameList.add(data.label);
		    					    TreePath newPath = context.findPathByNames(nameList,null);
		    					    if (newPath!=null) {
		    					    	context.selectedPath=newPath;
		    					    	context.layoutForm(context.f);
		    							context.expandToRoot(newPath);
		    							context.tree.setSelectionPath(newPath);		    						   
		    					    }	
		    				   }
		    			   	   else {
		    						// A new scroll pane replaces the right side of the split pane
		    						// and is also stored as detailScroll, whose viewport size
		    						// later clicks read.
		    						JGraph newPanel = graphView.previewMap(data.graphName,graphView.viewSize);
		    						if (newPanel!=null) {
		    						 	 context.detailScroll = new JScrollPane(newPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		    							 context.f.splitPane.setRightComponent(context.detailScroll);
		 	    			    	     context.f.updateSavedSize();
		    			    	   	     context.f.repaint();
		    		    		         context.f.setVisible(true);
			    			   	   }						   
		    			   }
		    		   }
		    	   }
		    	   }
		    	   else {
		    		   if (e.isPopupTrigger()) {
			    		   	  JPopupMenu p = context.elementPopupMenus.get("NoCell");
			    		      if (p != null) {
			    		    		context.f.currentItemName = "NoCell";
			    		    		context.f.popupTooltip="";
			      					p.show(e.getComponent(), e.getX(), e.getY()); 
			    		      }	    			   
		      				}
		    	   }
	    	   }
	    	   catch (Exception ex) {
	    		   // Errors are only logged; the cursor reset below lies outside the try, so it
	    		   // runs even after a failure.
	    		   ExceptionFormatter.logTrace(ex,context.f.logger);
	    	   }
	    	   
	    		context.f.setCursor(context.f.defaultCursor);
	    }
	    
	    
	}
