/*
 * Timer task that refreshes the context's map view. A pending redraw is done through the frame's
 * menu action handler and then cleared; otherwise the map data for mapId is reloaded and, if it
 * loads, the graph and frame are repainted. Errors are logged, not thrown.
 */
package com.rj.common.graph;

import com.prisator.ExceptionFormatter;
import com.prisator.TreeFormPanel;

import java.util.TimerTask;

public class GraphRepaintTask extends TimerTask {
	TreeFormPanel context;
	public GraphRepaintTask(TreeFormPanel context) {
		this.context=context;
	}


	public void run()  {
		try {
			if (context.graphView.pending) {
				context.f.menuActionHandler.redrawMap();
				// Cleared only after redrawMap returns, so a failed redraw stays pending for the
				// next run.
				context.graphView.pending=false;
			}
			else {
				   org.jgraph.JGraph newView = context.graphView.loadMapData(context.graphView.mapId,context.graphView.viewSize);
				    if (newView != null) {
				    	 context.graphView.graph.updateUI();
					      context.f.repaint();
			 		      context.f.setVisible(true);	
					     
				    }
			} }
			catch (Exception ex) {
			ExceptionFormatter.logTrace(ex,context.f.logger);		
		}
	}
	
	
}
