/*
 * Handles the buttons of a config-file editor panel. On Save it Base64-encodes the editor text,
 * wraps it with the editor's name in a saveFileData request, posts it to the frame's server URL
 * and shows the returned Result in a dialog. On Save or Cancel it then removes the editor from the
 * frame. The logger starts as the frame's and can be replaced through setLogger.
 */
package com.app.common.swing;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ConfigEditActionListener implements ActionListener {
	Logger logger;
	AppFrame frame;
	TextEditorPanel editor;
	

	public ConfigEditActionListener(AppFrame appFrame, TextEditorPanel textFormPanel) {
		frame = appFrame;
		editor = textFormPanel;
		logger = appFrame.logger;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String actionCommand = e.getActionCommand();
			logger.info("Edit Config File form item [" + actionCommand + "] was pressed.");
			// Commands are matched ignoring case; any other command does nothing.
			if (actionCommand.compareToIgnoreCase("Save") == 0 || actionCommand.compareToIgnoreCase("Cancel") == 0) {
				if (actionCommand.compareToIgnoreCase("Save") == 0) {
				
					String fileText = editor.getText();
					String paraXml = "<Data>" +
								 "\t<FileCode>" + editor.name + "</FileCode>" +
								 "\t<FileData>" + Base64Codec.encode(fileText) + "</FileData>" +
								 "</Data>";

					String attachXml = "<root>" +
								 "\t<strCommand>saveFileData</strCommand>" +
								 "\t<strData><![CDATA[" + paraXml + "]]></strData>" +
								 "</root>";

					String url = frame.serverUrl + frame.servletPath;
					Document doc = SwingHTTPUtilities.sendRequest(frame, url, attachXml, logger);
					if (doc != null) {
						String Result = doc.getValue("Result", (String)null);
			        	JOptionPane.showMessageDialog(frame.getContentPane(),Result,"Information",JOptionPane.INFORMATION_MESSAGE);
					}
				}
				// This runs after Save as well as after Cancel, so the editor closes even when the
				// request returns no document.
				frame.getContentPane().remove(editor);
				frame.repaint();
				frame.setVisible(true);
			}
		} catch (Exception exception) {
			// Any failure, including one from the request, is logged with its trace rather than
			// passed on, so the editor stays open.
			ExceptionFormatter.logTrace(exception, logger);
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
