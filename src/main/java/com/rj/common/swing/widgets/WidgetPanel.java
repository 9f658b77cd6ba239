package com.rj.common.swing.widgets;

import com.app.common.swing.AppFrame;
import com.app.common.swing.GridBagSettings;
import com.prisator.BaseForm;
import com.prisator.IniFile;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;

/**
 * Common class for create complex dynamic widget-oriented panels
 * 
 * 
 */
public class WidgetPanel extends JPanel implements GridBagSettings {
	AppFrame data = null;
	BaseForm context = null;
	Document document = null;
	ActionListener listener = null;
	public HashMap<String, Widget> widgetsByName = new HashMap<String, Widget>();
	public ArrayList<Widget> widgets = new ArrayList<Widget>();
	public Boolean modified = false;
	public Integer gridX = 0;
	public Integer gridY = 0;
	String widgetType = null;
	IniFile helper = null;
	/**
	 * One constraints object is shared by every widget. GridBagLayout copies it when a component
	 * is added, so later changes only affect later additions.
	 */
	GridBagConstraints constraints = new GridBagConstraints();
	String log = "";

	/**
	 * 
	 * @param data
	 *            - data source
	 * @param context
	 *            - owning form
	 * @param document
	 *            - XML with widget entries in special format
	 * @param listener
	 *            - action listener passed to the widgets
	 * @param widgetType
	 *            - type of widgets to create, "Widget" when null
	 */
	public WidgetPanel(AppFrame data, BaseForm context, Document document,
			ActionListener listener, String widgetType) {
		this.data = data;
		this.context = context;
		this.document = document;
		this.listener = listener;

		setupLayout();

		// Replaces the layout installed by setupLayout; widgets are placed by this GridBagLayout.
		setLayout(new GridBagLayout());
		constraints.gridx = gridX;
		constraints.gridy = gridY;
		constraints.fill = java.awt.GridBagConstraints.BOTH;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.insets = new Insets(2, 2, 2, 2);
		if (widgetType == null)
			this.widgetType = "Widget";
		else
			this.widgetType = widgetType;
		buildWidgets();
	}

	public void buildWidgets() {

		if (document != null) {
			// create a widget for every Widget element of the document
			ArrayList<XmlElement> children = document.findElements("Widget");
			int i = 0;
			while (i < children.size()) {
				// Zero weights keep each widget at its preferred size instead of taking extra
				// space.
				constraints.weightx = 0;
				constraints.weighty = 0;
				Widget widget = createWidget(this, this,
						children.get(i).toDocument(document), listener);
				if (widget == null) {
					i++;
					continue;
				}
				// The plain Widget only reads the settings, including the multi-widget flag. A
				// flagged element is built again as a MultiWidget, and only that one is kept.
				if (widget.multiWidget)
					widget = new MultiWidget(data, this, this, children.get(i)
							.toDocument(document), listener);
				// A later widget with the same name replaces the earlier one here, but both stay
				// in widgets.
				widgetsByName.put(widget.name, widget);
				widgets.add(widget);
				i++;
			}
			JLabel lab = new JLabel("");
			add(lab, constraints);
		}
		logUnsupported();
	}

	private void logUnsupported() {
		Iterator lst = widgets.iterator();
		while (lst.hasNext()) {
			Widget widget = (Widget) lst.next();
			// Adds the same message once per widget with no separator, so the log grows with the
			// widget count.
			log = log + "widget conversion not yet supported";
		}
	}

	private Widget createWidget(GridBagSettings layout, JPanel panel,
			Document document, ActionListener listener) {
		Widget result = null;
		// Any widgetType other than "Widget" (case-insensitive) gives null, and buildWidgets skips
		// that element.
		if (widgetType.compareToIgnoreCase("Widget") == 0)
			result = new Widget(data, layout, panel, document, listener);
		return result;
	}

	/**
	 * Refresh all widgets from current data source
	 */
	public void refreshAll() {
		Iterator i = widgets.iterator();
		while (i.hasNext()) {
			Widget w = (Widget) i.next();
			// Multi-widgets rebuild all their charts from the query; other widgets rebuild one
			// chart.
			if (w.multiWidget)
				((MultiWidget) w).refresh();
			else
				w.reload();
		}
	}

	@Override
	public GridBagConstraints getConstraints() {
		return constraints;

	}

	/**
	 * Returns the current column.
	 */
	@Override
	public Integer getColumn() {

		return gridX;
	}

	/**
	 * Advances the column by one and keeps the shared constraints in step.
	 * Widget.createPlot calls it after each chart.
	 */
	@Override
	public Integer nextColumn() {
		gridX++;
		constraints.gridx = gridX;
		return gridX;
	}

	/**
	 * Sets the column directly; 0 returns to the first column.
	 */
	@Override
	public void setColumn(Integer spacing) {
		gridX = spacing;
		constraints.gridx = gridX;

	}

	/**
	 * Returns the current row.
	 */
	@Override
	public Integer getRow() {
		return gridY;
	}

	/**
	 * Advances the row by one; Widget calls it to start a new line.
	 */
	@Override
	public Integer nextRow() {
		gridY++;
		constraints.gridy = gridY;
		return gridY;

	}

	/**
	 * Sets the row directly.
	 */
	@Override
	public void setRow(Integer spacing) {
		gridY = spacing;
		constraints.gridy = gridY;

	}

	private void setupLayout() {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(0, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(0, 300, Short.MAX_VALUE));
	}

	public String getLog() {
		return log;
	}

}
