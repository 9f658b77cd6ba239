package com.prisator;

import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.util.logging.Logger;

/**
 * Adds no behaviour; all arguments go straight to PanelManager.
 */
public class DocumentPanel extends PanelManager {

	public DocumentPanel(com.app.common.swing.AppFrame frame, ActionListener listener,
			Document subdocument, Logger logger) {
		super(frame, listener, subdocument, logger);
	}

	

}
