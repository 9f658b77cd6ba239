/*
 * Lays out a file name label, a scrollable editor pane, and Save and Cancel buttons for editing
 * text inside an AppFrame. The constructor builds the components, then replaces the button
 * captions with icons read from under the frame's rootDir. If reading either icon fails, the
 * exception is swallowed and the buttons keep whatever state they had reached. Callers put text in
 * with setText and read it back with getText. Both buttons go to one listener, which tells them
 * apart by their Save and Cancel action commands.
 */
package com.app.common.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;

public class TextEditorPanel extends JPanel {
	
	public String name = null;
	AppFrame frame = null;
	
	/**
	 * The icons are read from resource/29 under the frame's rootDir.
	 */
	public TextEditorPanel(AppFrame inFrame, String inName)
	{
		name = inName;
		frame = inFrame;
		initComponents();
		try
		{
			String iconFileName = PathUtils.normalizePath(frame.rootDir + 
				"/resource/29/cancel.gif");
			ImageIcon icon = new ImageIcon(FileTools.readBytes(iconFileName), "Cancel");
			cancelButton.setIcon(icon);
			cancelButton.setToolTipText("Cancel");
			// Setting the command explicitly keeps it as Cancel after the caption is cleared
			// below, so a shared listener can still tell the buttons apart.
			cancelButton.setActionCommand("Cancel");
			cancelButton.setText("");
			
			iconFileName = PathUtils.normalizePath(frame.rootDir + 
			"/resource/29/save.gif");
			icon = new ImageIcon(FileTools.readBytes(iconFileName), "Save");
			saveButton.setIcon(icon);
			saveButton.setToolTipText("Save");
			saveButton.setActionCommand("Save");
			saveButton.setText("");
		}
		catch (Exception e)
		{
		}
	}
	
	public void setText(String inText)
	{
		textArea.setText(inText);
	}
	
	public String getText()
	{
		return textArea.getText();
	}
	
	
	public void setFileName(String inFileName)
	{
		fileNameLabel.setText("File Name:" + inFileName);
	}
	
	/**
	 * Removes every existing listener from both buttons first, so repeated calls leave one
	 * listener per button instead of stacking them.
	 */
	public void setButtonListener(ActionListener listener)
	{
		for (ActionListener existingListener : saveButton.getActionListeners())
		     saveButton.removeActionListener(existingListener);
		saveButton.addActionListener(listener);
		for (ActionListener existingListener : cancelButton.getActionListeners())
		     cancelButton.removeActionListener(existingListener);
		cancelButton.addActionListener(listener);
	}

	private void initComponents() {
		saveButton = new JButton();
		cancelButton = new JButton();
		fileNameLabel = new JLabel();
		scrollPane = new JScrollPane();
		textArea = new JEditorPane();

		//======== this ========
		setAutoscrolls(true);

		//---- saveButton ----
		saveButton.setText("Save");

		//---- cancelButton ----
		cancelButton.setText("Cancel");

		//---- fileNameLabel ----
		fileNameLabel.setText("File Name:");

		//======== scrollPane ========
		{
			scrollPane.setHorizontalScrollBar(null);
			// The scroll pane asks for at least 400x400, regardless of the editor's own 30x30
			// size.
			scrollPane.setMinimumSize(new Dimension(400, 400));
			scrollPane.setPreferredSize(new Dimension(400, 400));

			//---- textArea ----
			textArea.setMinimumSize(new Dimension(30, 30));
			textArea.setPreferredSize(new Dimension(30, 30));
			scrollPane.setViewportView(textArea);
		}

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Horizontally, the scroll pane spans the width between flexible gaps; below it, the label
		// and Save share a column and Cancel sits to their right.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(layout.createParallelGroup(GroupLayout.TRAILING)
						.add(GroupLayout.LEADING, scrollPane, GroupLayout.DEFAULT_SIZE, 681, Short.MAX_VALUE)
						.add(layout.createSequentialGroup()
							.add(layout.createParallelGroup(GroupLayout.TRAILING)
								.add(layout.createSequentialGroup()
									.add(fileNameLabel, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
									.add(379, 379, 379))
								.add(saveButton, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.RELATED)
							.add(cancelButton, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Vertically, the label comes first, then the scroll pane growing from 507, a 14-pixel
		// gap, and both buttons aligned on their baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.add(fileNameLabel)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(scrollPane, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
					.add(14, 14, 14)
					.add(layout.createParallelGroup(GroupLayout.BASELINE)
						.add(saveButton)
						.add(cancelButton))
					.addContainerGap())
		);
	}

	/**
	 * These are created in initComponents, which the constructor calls before it touches them.
	 */
	private JButton saveButton;
	private JButton cancelButton;
	private JLabel fileNameLabel;
	private JScrollPane scrollPane;
	private JEditorPane textArea;
}
