/*
 * Forwards a form field's change to the action panel's listener as an event whose command is the
 * field's onChangeAction, but only while the form is not marked modified. It then refreshes the
 * form's fields.
 */
package com.prisator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ForwardingActionListener implements ActionListener {
	DynamicFormPanel controller = null;
	FormField item = null;

	public ForwardingActionListener() {
	}

	public ForwardingActionListener(DynamicFormPanel controller, FormField item) {
		this.controller = controller;
		this.item = item;
	}

	public void actionPerformed(ActionEvent evt) {
		if (!controller.modified) {
			if ((item.onChangeAction != null) && (item.onChangeAction != null)) {
				if (controller.config.actionPanel != null) {
					if (controller.config.actionPanel.actionListener != null) {
						ActionEvent event = new ActionEvent(controller.config, 0, item.onChangeAction);
						controller.config.actionPanel.actionListener.actionPerformed(event);
					}
				}
			}
		}

		// The refresh runs whether or not an event was forwarded. Its exceptions are logged
		// through the owner's logger rather than thrown.
		try {
			controller.refreshFields();
		} catch (Exception ex) {
			ExceptionFormatter.logTrace(ex, controller.owner.logger);
		}
	}
}
