/*
 * Opens a window with one thermometer chart that shows a fixed reading of 43 with a grey outline.
 * Nothing changes the value after construction.
 */
package com.rj.common.swing.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.ApplicationFrame;

public class Thermometer_sample extends ApplicationFrame {

	public Thermometer_sample(String title) {
		super(title);
		DefaultValueDataset dataset = new DefaultValueDataset(new Double(43.0));
		ThermometerPlot plot = new ThermometerPlot(dataset);
		// The false argument turns the legend off. The 100 by 100 preferred size below sets the
		// window size when pack runs.
		JFreeChart chart = new JFreeChart("Thermometer Demo 2",
				JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		plot.setThermometerStroke(new BasicStroke(2.0f));
		plot.setThermometerPaint(Color.lightGray);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(100, 100));
		setContentPane(chartPanel);
	}

	public static void main(String[] args) {

		Thermometer_sample demo = new Thermometer_sample(
				"Thermometer Demo 2");
		demo.pack();
		demo.setVisible(true);
	}

}
