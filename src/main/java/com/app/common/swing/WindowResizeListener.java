/*
 * Reacts to resizes of the frame. When the new size is below the frame's minimum, it pins the
 * content pane to that minimum; it then lays out the active tree panel again and revalidates the
 * frame. The map tree panel is not laid out directly; its repaint is scheduled one second later on
 * a timer. The other component events do nothing.
 */
package com.app.common.swing;

import com.prisator.TreeFormPanel;
import com.rj.common.graph.GraphRepaintTask;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Timer;

public class WindowResizeListener implements ComponentListener {

	AppFrame frame = null;
	
	public WindowResizeListener(AppFrame appFrame) {
		super();
		frame = appFrame;
	}
	
	@Override
	public void componentHidden(ComponentEvent event) {
	}

	@Override
	public void componentMoved(ComponentEvent event) {

		
	}

	@Override
	public void componentResized(ComponentEvent event) {
		Boolean resetSize = false;
		Dimension T = event.getComponent().getSize();
		double H = T.getHeight(); 
		double W = T.getWidth();
		// Height and width are checked separately, and either one below the minimum triggers the
		// reset.
		if (H < frame.getMinimumSize().getHeight()) {resetSize = true; H = frame.getMinimumSize().getHeight();};
		if (W < frame.getMinimumSize().getWidth())  {resetSize = true; W = frame.getMinimumSize().getWidth();};
		if (resetSize == true) {
			frame.getContentPane().setSize(frame.getMinimumSize());
			frame.getContentPane().setMinimumSize(frame.getMinimumSize());
			frame.getContentPane().setMaximumSize(frame.getMinimumSize());
			frame.setVisible(true);
		}
		if (frame.activeTreePanel != null) {
			try {
				TreeFormPanel panel = frame.panelCache.getTreePanel(frame.activeTreePanel);
				if (panel != null) {
					if (panel == frame.panelCache.getTreePanel("MapsTreeDisplay")) {
						// Repaint of the map tree is deferred by a timer
						if (! panel.graphView.pending) {
							panel.graphView.pending = true;
							if (panel.graphView.refreshTimer != null) {
								panel.graphView.refreshTimer.cancel();
								panel.graphView.refreshTimer = null;
							}
							panel.graphView.refreshTimer = new  Timer();
							GraphRepaintTask task = new GraphRepaintTask(panel);
							panel.graphView.refreshTimer.schedule(task, (long)1000);
						}
					} else {
						panel.layoutForm(frame);
					}
				}
			} catch(Exception e) {
				System.out.println("zzz" + e);
			}
		}
		frame.validate();
	}

	@Override
	public void componentShown(ComponentEvent event) {

	}

}
