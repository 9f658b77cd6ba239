/*
 * Reads a chart title and type from an XML document, builds the matching dataset through
 * DatasetFactory, and turns it into a JFreeChart. Callers must run datasetFactory.updateDataset
 * before createChart, because createChart casts the dataset field that the factory fills. main
 * follows that order and shows the chart in a Swing window.
 */
package com.rj.common.jfreechart;

import com.prisator.ExceptionFormatter;
import com.rj.common.xmlparser.Document;

import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYDataset;

public class RJFreeChart
{
	Document document;
	Logger logger;
	String title;
	String type;
	Long minTime;
	Long maxTime;
	public DatasetFactory datasetFactory;
	public JFreeChart chart;

	public RJFreeChart(Document doc, Logger l) 
	{
		this.document = doc;
		this.logger = l;
		this.title = document.getValue("Title", "");
		// Type defaults to TimeSeries when the document has no Type element, and the same string
		// drives both the dataset choice and the chart choice.
		this.type = document.getValue("Type", "TimeSeries");
		datasetFactory = new DatasetFactory(this.type, this.document);
	}
	
	public void createChart()
	{
		if(this.type.compareToIgnoreCase("PIE") == 0)
		{
			// The pie chart ignores the document title and uses a fixed one. The cast needs the
			// factory to have built a pie dataset.
			chart = ChartFactory.createPieChart("Sample Pie Chart", (DefaultPieDataset)datasetFactory.dataset, true, true, false);
		}

		if(this.type.compareToIgnoreCase("TimeSeries") == 0)
		{
			String cTitle = document.getValue("Title", "");
			String yLabel = document.getValue("VerticalLabel", "");
			// Axis labels come from HorizontalLabel and VerticalLabel and default to empty
			// strings.
			chart = ChartFactory.createTimeSeriesChart(cTitle, document.getValue("HorizontalLabel", ""), yLabel, (XYDataset) datasetFactory.dataset, true, true, false);
		}
	}

	public static void main(String s[])
	{
	  Logger logger = Logger.getLogger("jfreegraph.log");

		try
		{
			// Create window to hold chart
			JFrame f = new JFrame();
			Document doc = new Document("<root>" +
										"   <Title>Pie1</Title>" +
										"   <Type>TimeSeries</Type>" +
										"</root>");

			RJFreeChart rChart = new RJFreeChart(doc, logger);
							
			rChart.datasetFactory.updateDataset();
			rChart.createChart();
			
			ChartPanel chartPanel = new ChartPanel(rChart.chart, false);
			chartPanel.setPreferredSize(new Dimension(500, 270));
			chartPanel.setDisplayToolTips(true);
			
			f.getContentPane().add(chartPanel);
			
			f.pack();
			f.setVisible(true);
		}
		catch(Throwable t)
		{
			// Any failure, including building the window, is logged here instead of being thrown
			// on.
			ExceptionFormatter.logTrace(t, logger);
		}
	}
}
