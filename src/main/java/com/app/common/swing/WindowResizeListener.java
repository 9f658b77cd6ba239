package com.app.common.swing;

import com.prisator.TreeFormPanel;
import com.rj.common.graph.GraphRepaintTask;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Timer;

/**
 * Keeps the frame at or above minSize and lays out the active panel again on each resize.
 */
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
		// If either side drops below minSize, the content pane is pinned to exactly minSize,
		// because minimum and maximum are both set to it.
		if (H < frame.minSize.getHeight()) {resetSize = true; H = frame.minSize.getHeight();};
		if (W < frame.minSize.getWidth())  {resetSize = true; W = frame.minSize.getWidth();};
		if (resetSize == true) {
			frame.getContentPane().setSize(frame.minSize);
			frame.getContentPane().setMinimumSize(frame.minSize);
			frame.getContentPane().setMaximumSize(frame.minSize);
			frame.setVisible(true);
		}
		if (frame.currentPage != null && frame.activePanel != null) {
			try {
				TreeFormPanel panel = frame.panelCache.getTreePanel(frame.currentPage);
				if (panel != null) {
					if (panel == frame.panelCache.getTreePanel("MapsTreeDisplay")) {
						// Repaint of the map tree is deferred by a timer
						if (! panel.graphView.repaintPending) {
							panel.graphView.repaintPending = true;
							if (panel.graphView.repaintTimer != null) {
								panel.graphView.repaintTimer.cancel();
								panel.graphView.repaintTimer = null;
							}
							panel.graphView.repaintTimer = new  Timer();
							GraphRepaintTask task = new GraphRepaintTask(panel);
							panel.graphView.repaintTimer.schedule(task, (long)1000);
						}
					} else {
						// Other panels are laid out again synchronously on every resize event.
						panel.layoutForm(frame);
					}
				}
			} catch(Exception e) {
				System.out.println("zzz" + e);
			}
		}
		// This runs whether or not a panel was laid out again.
		frame.validate();
	}

	@Override
	public void componentShown(ComponentEvent event) {

	}

}
