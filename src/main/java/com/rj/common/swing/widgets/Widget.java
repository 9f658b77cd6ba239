/*
 * Builds one gauge chart, a thermometer or a speedometer dial, from settings in an XML document
 * and places it in a host panel's grid. createPlot builds the chart for the configured type, adds
 * it at the host's shared grid constraints and moves one column on. updateValue fetches the
 * reading, either fixed in the settings or from a named SQL query, and applyValue sets it on the
 * chart in the plot field, so createPlot must run first. reload does both, in that order.
 */
package com.rj.common.swing.widgets;

import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.GridBagSettings;
import com.rj.common.xmlparser.Document;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;

/**
 * Chart widget (thermometer or speedometer) configured from an XML document
 */
public class Widget {
	public AppFrame source = null;
	Document document = null;
	public GridBagSettings layout = null;
	public JPanel panel = null;
	String name = null;
	String label = null;
	String type = null;
	Integer width = null;
	Integer height = null;
	Double lowMark = null;
	Double highMark = null;
	String unit = null;
	Double warningLevel = null;
	Double severeLevel = null;
	String valueMethod = null;
	Double directValue = null;
	String sqlQueryName = null;
	Boolean newLine = false;
	Boolean multiWidget = false;

	/**
	 * Hold the chart last built by createPlot. applyValue writes into plot, and reload removes
	 * chartPanel from the host before it builds the next chart.
	 */
	Plot plot;
	ChartPanel chartPanel;

	public Widget() {
	}

	/**
	 * @param source
	 *            - data source used for SQL values
	 * @param layout
	 *            - grid placement for the widget
	 * @param panel
	 *            - Panel where the widget will be placed
	 * @param document
	 *            - XML document for widget parameters loading
	 * @param listener
	 *            - action listener (not used by the widget)
	 */
	public Widget(AppFrame source, GridBagSettings layout, JPanel panel,
			Document document, ActionListener listener) {
		this.source = source;
		this.layout = layout;
		this.panel = panel;
		this.document = document;
		loadSettings();

	}

	public Plot createPlot(String value) {

		if (newLine) {
			// start a new row at the first column
			layout.nextRow();
			layout.setColumn(0);
		}

		ChartPanel panel = null;
		// A missing Type setting leaves type null, so this comparison throws NullPointerException.
		// The thermometer takes its title from label, while the speedometer takes it from the
		// value argument, which reload passes as the label.
		if (type.compareToIgnoreCase("Thermometer") == 0) {
			ThermometerPlot plotT = new ThermometerPlot();
			JFreeChart chart = new JFreeChart(label,
					JFreeChart.DEFAULT_TITLE_FONT, plotT, false);
			plotT.setThermometerStroke(new BasicStroke(2.0f));
			plotT.setThermometerPaint(Color.lightGray);
			plotT.setRange(lowMark, highMark);
			// For example, low 0, warning 60, severe 80 and high 100 give normal 0 to 60, warning
			// 60 to 80 and critical 80 to 100. The meter intervals below split the scale the same
			// way.
			plotT.setSubrange(ThermometerPlot.NORMAL, lowMark, warningLevel);
			plotT.setSubrange(ThermometerPlot.WARNING, warningLevel, severeLevel);
			plotT.setSubrange(ThermometerPlot.CRITICAL, severeLevel, highMark);
			panel = new ChartPanel(chart);
			panel.setPreferredSize(new Dimension(width, height));
			plot = plotT;
			chartPanel = panel;

		}
		if (type.compareToIgnoreCase("Speedometer") == 0) {
			MeterPlot plotS = new MeterPlot();
			JFreeChart chart = new JFreeChart(value,
					JFreeChart.DEFAULT_TITLE_FONT, plotS, false);
			plotS.setDialShape(DialShape.CHORD);
			plotS.setRange(new Range(lowMark, highMark));
			MeterInterval normal = new MeterInterval("NORMAL", new Range(
					lowMark, warningLevel), Color.GREEN, new BasicStroke(2f),
					Color.GREEN);
			plotS.addInterval(normal);
			MeterInterval warning = new MeterInterval("WARNING", new Range(
					warningLevel, severeLevel), Color.YELLOW,
					new BasicStroke(2f), Color.YELLOW);
			plotS.addInterval(warning);
			MeterInterval critical = new MeterInterval("CRITICAL", new Range(
					severeLevel, highMark), Color.RED, new BasicStroke(2f),
					Color.RED);
			plotS.addInterval(critical);
			plotS.setDialOutlinePaint(Color.BLACK);
			plotS.setDialBackgroundPaint(Color.GRAY);
			plotS.setNeedlePaint(Color.BLACK);
			plotS.setUnits(unit);
			panel = new ChartPanel(chart);
			panel.setPreferredSize(new Dimension(width, height));
			plot = plotS;
			chartPanel = panel;

		}

		this.panel.add(panel, layout.getConstraints());
		// nextColumn advances the grid column, so the next chart goes in the next cell of the
		// row.
		layout.nextColumn();
		return plot;
	}

	public void reload() {
		if (chartPanel != null)
			this.panel.remove(chartPanel);
		Plot plot = createPlot(label);

		updateValue();
	}

	public void updateValue() {

		// The value stays 0 unless valueMethod is Direct or SQL, in any letter case. A missing
		// ValueMethod setting makes the comparison below throw NullPointerException.
		Double value = 0d;
		if (valueMethod.compareToIgnoreCase("Direct") == 0)
			value = directValue;

		if (valueMethod.compareToIgnoreCase("SQL") == 0) {

			// Only the first column of the first row is read. A row of "42.5" gives 42.5; an empty
			// result, empty text or the text null keeps 0; and non-numeric text throws
			// NumberFormatException.
			ArrayList fields = FormFieldUtils.fetchQuery(source, sqlQueryName);
			if (fields != null && fields.size() > 0
					&& ((ArrayList) fields.get(0)).size() > 0
					&& ((ArrayList) fields.get(0)).get(0) != null
					&& ((String) ((ArrayList) fields.get(0)).get(0)).length() > 0
					&& ((String) ((ArrayList) fields.get(0)).get(0))
							.compareToIgnoreCase("null") != 0)
				value = Double.parseDouble((String) ((ArrayList) fields.get(0))
						.get(0));
		}

		applyValue(plot, value);

	}

	public void applyValue(Plot plot, Double value) {

		Plot plotT = null;
		// Each call sets a fresh dataset on the plot field, which redraws the chart. The field is
		// null until createPlot has run.
		DefaultValueDataset dataset = new DefaultValueDataset(new Double(value));
		if (type.compareToIgnoreCase("Thermometer") == 0) {
			((ThermometerPlot) this.plot).setDataset(dataset);

		}
		if (type.compareToIgnoreCase("Speedometer") == 0) {
			((MeterPlot) this.plot).setDataset(dataset);

		}

		return;
	}

	protected void loadSettings() {

		name = document.getValue("Name", (String) null);
		label = document.getValue("Label", (String) null);
		type = document.getValue("Type", (String) null);
		width = document.getInt("Width", 100);
		height = document.getInt("Height", 100);
		// Settings are read as text and parsed, so a malformed number throws
		// NumberFormatException. Limits and levels that are not set default to 0.0.
		lowMark = Double.parseDouble(document.getValue("LowMark", "0.0"));
		highMark = Double.parseDouble(document.getValue("HighMark", "0.0"));
		warningLevel = Double.parseDouble(document.getValue("WarningLevel",
				"0.0"));
		severeLevel = Double.parseDouble(document.getValue("SevereLevel", "0.0"));
		valueMethod = document.getValue("ValueMethod", (String) null);
		directValue = Double.parseDouble(document.getValue("DirectValue",
				"0.0"));
		sqlQueryName = document.getValue("SQLQueryName", "");
		// isNewLine makes createPlot start a new grid row, and isMultiWidget makes WidgetPanel
		// replace this widget with a MultiWidget.
		newLine = document.getBoolean("isNewLine", false);
		multiWidget = document.getBoolean("isMultiWidget", false);
		unit = document.getValue("Unit", "");
	}

	/**
	 * Returns the widget label
	 */
	@Override
	public String toString() {
		return label;
	}

}
