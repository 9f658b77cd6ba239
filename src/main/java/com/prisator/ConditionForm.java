/*
 * A form field that, after the base attributes load, also reads an optional Condition value from
 * its definition, with null as the default when Condition is absent.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.GridBagSettings;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class ConditionForm extends FormField {
	String condition;
	public ConditionForm(AppFrame parent, GridBagSettings layout, JPanel parentPanel,
			Document document, ActionListener actionListener) {
		super(parent, layout, parentPanel, document, actionListener);
	}
	@Override
	protected void loadAttributes() {
		super.loadAttributes();
		this.condition = this.definition.getValue("Condition", (String) null);
	}
}
