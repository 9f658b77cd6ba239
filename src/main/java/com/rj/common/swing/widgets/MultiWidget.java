package com.rj.common.swing.widgets;

import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.GridBagSettings;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.Plot;

/**
 * Builds one chart per distinct name returned by the widget's SQL query, instead of a single
 * chart.
 */
public class MultiWidget extends Widget {
	Integer countInRow;
	HashMap<String, Double> values = new HashMap<String, Double>();
	HashMap<String, Plot> plots = new HashMap<String, Plot>();
	HashMap<String, ChartPanel> panels = new HashMap<String, ChartPanel>();

	public MultiWidget(AppFrame source, GridBagSettings layout,
			JPanel panel, Document document, ActionListener listener) {
		super(source, layout, panel, document, listener);
		loadSettings();
	}

	/**
	 * The old chart panels are taken off the host panel before the maps are cleared. After
	 * clearing, nothing refers to them, so they could no longer be removed.
	 */
	public void refresh() {
		for (ChartPanel chartPanel : panels.values())
			this.panel.remove(chartPanel);
		values.clear();
		plots.clear();
		panels.clear();
		// Each row is a list with the name in column 0 and the value as a string in column 1. Rows
		// with fewer columns or a null value (a SQL NULL arrives as the text "null") are skipped,
		// and a non-numeric value throws NumberFormatException.
		ArrayList fields = FormFieldUtils.fetchQuery(source, sqlQueryName);
		for (Object row : fields) {
			ArrayList field = (ArrayList) row;
			if (field.size() >= 2 && field.get(1) != null
					&& ((String) field.get(1)).compareToIgnoreCase("null") != 0) {
				String name = (String) field.get(0);
				Double val = Double.parseDouble((String) field.get(1));
				// Only the first row for a name is used; later rows with the same name are
				// ignored.
				if (!values.containsKey(name)) {
					values.put(name, val);
					Plot plot = createPlot(name);
					plots.put(name, plot);
					applyValue(plot, val);
					// chartPanel is the field createPlot just set for this name's chart.
					panels.put(name, chartPanel);
				}
			}
		}
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		// Defaults to 2 when CountInRow is absent.
		countInRow = document.getInt("CountInRow", 2);
	}

}
