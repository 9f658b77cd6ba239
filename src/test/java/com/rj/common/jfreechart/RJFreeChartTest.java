package com.rj.common.jfreechart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;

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
		assertTrue(drawnColours(panel) > 2);
		((JFrame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
	}

	static ChartPanel find(Container c) {
		if (c instanceof ChartPanel)
			return (ChartPanel) c;
		for (Component child : c.getComponents()) {
			ChartPanel p = child instanceof Container ? find((Container) child) : null;
			if (p != null)
				return p;
		}
		return null;
	}

	/** Number of different colours the component paints: a blank area gives one. */
	static int drawnColours(Component c) throws Exception {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// on the event thread, which paints the window too
		javax.swing.SwingUtilities.invokeAndWait(() -> c.paint(image.getGraphics()));
		java.util.HashSet<Integer> colours = new java.util.HashSet<>();
		for (int x = 0; x < image.getWidth(); x += 3)
			for (int y = 0; y < image.getHeight(); y += 3)
				colours.add(image.getRGB(x, y));
		return colours.size();
	}
}
