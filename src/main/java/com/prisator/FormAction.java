package com.prisator;

import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;

/**
 * Adds nothing to FormComponent and passes its arguments straight through.
 */
public class FormAction extends FormComponent {

	public FormAction(BaseForm parent, Document document,
			ActionListener actionListener) {
		super(parent,document,actionListener);
	}
}
