package com.rj.common.swing.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialScale;
import org.junit.Test;

/** The dial and thermometer windows open from their mains and draw; needs a display (Xvfb). */
public class WidgetWindowsTest {

	@Test
	public void dialAndThermometerWindowsOpenAndDraw() throws Exception {
		DailDemo.main(new String[0]);
		Thermometer_sample.main(new String[0]);
		// let the event thread lay the windows out before they are drawn here
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		DailDemo dial = showing(DailDemo.class);
		Thermometer_sample thermometer = showing(Thermometer_sample.class);
		assertTrue(colours(find(dial)) > 2);
		assertTrue(colours(find(thermometer)) > 2);
		// the slider moves the needle across the arc in view (about 50 degrees), not by a degree
		dial.slider.setValue(7);
		DialScale scale = ((DialPlot) find(dial).getChart().getPlot()).getScale(0);
		double from = scale.valueToAngle(dial.dataset.getValue().doubleValue());
		dial.slider.setValue(95);
		assertEquals(95.0, dial.dataset.getValue().doubleValue(), 0.0);
		assertTrue(Math.abs(scale.valueToAngle(dial.dataset.getValue().doubleValue()) - from) > 40);
		dial.dispose();
		thermometer.dispose();
	}

	static <T extends Frame> T showing(Class<T> type) {
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f) && f.isShowing())
				return type.cast(f);
		return null;
	}

	public static ChartPanel find(Container c) {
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
	public static int colours(Component c) throws Exception {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// on the event thread, which paints the window too
		javax.swing.SwingUtilities.invokeAndWait(() -> c.paint(image.getGraphics()));
		HashSet<Integer> seen = new HashSet<>();
		for (int x = 0; x < image.getWidth(); x += 2)
			for (int y = 0; y < image.getHeight(); y += 2)
				seen.add(image.getRGB(x, y));
		return seen.size();
	}
}
