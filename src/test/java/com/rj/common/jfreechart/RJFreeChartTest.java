package com.rj.common.jfreechart;

import static com.rj.common.swing.widgets.WidgetWindowsTest.colours;
import static com.rj.common.swing.widgets.WidgetWindowsTest.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.junit.Test;

/** The chart window of RJFreeChart.main opens and draws its chart; needs a display (Xvfb). */
public class RJFreeChartTest {

	@Test
	public void mainOpensAWindowThatDrawsTheChart() throws Exception {
		RJFreeChart.main(new String[0]);
		ChartPanel panel = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isShowing() && panel == null)
				panel = find(((JFrame) f).getContentPane());
		assertNotNull(panel);
		assertTrue(colours(panel) > 2);
		((JFrame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
	}
}
