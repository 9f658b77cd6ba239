/*
 * An ActionPanel for a ReportForm, built with QueryAction as the fixed fourth base-constructor
 * argument.
 */
package com.prisator;

import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;

public class QueryAction extends ActionPanel {
	
	public QueryAction(ReportForm parent, Document document, ActionListener actionListener) {
		super(parent, document, actionListener, "QueryAction");
	}

}
