package com.prisator;

import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

/**
 * Table definition editor with six icon buttons. Every click goes to the one listener passed to
 * setActionListeners.
 */
public class TableDefinitionPanel extends JPanel {

	public String tableName = null;
	com.app.common.swing.AppFrame context = null;
	DatabaseFilesPanel controller = null;

	public TableDefinitionPanel(com.app.common.swing.AppFrame context, DatabaseFilesPanel controller, String tableName) {
		
		// Must run first. The button fields are null until initComponents creates them, and the
		// icon setup below uses them.
		initComponents();
		
		this.tableName = tableName;
		this.context = context;
		this.controller = controller;

	
		
		// Icons are read from basePath/resource/29. Any failure is swallowed and ends the block,
		// so the failing button and every later one keep their text labels. For example, if
		// save.gif is missing, Cancel shows an icon and the other five show text.
		try {

			String cancelImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/cancel.gif");
			ImageIcon cancelImage = new ImageIcon(FileTools.readBytes(cancelImagePath), "Cancel");

			cancelButton.setIcon(cancelImage);
			cancelButton.setToolTipText("Cancel");
			// The shared listener tells the buttons apart by these commands: Cancel, Save,
			// CreateTable, UpdateTable, DeleteTable and ViewTable.
			cancelButton.setActionCommand("Cancel");
			// Text is cleared only after the icon was read, so a button never ends up with neither
			// icon nor label.
			cancelButton.setText("");
			
			String saveImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/save.gif");
			ImageIcon saveImage = new ImageIcon(FileTools.readBytes(saveImagePath), "Save");

			saveButton.setIcon(saveImage);
			saveButton.setToolTipText("Save");
			saveButton.setActionCommand("Save");
			saveButton.setText("");

			String createImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/new_table.gif");
			ImageIcon createImage = new ImageIcon(FileTools.readBytes(createImagePath), "CreateTable");

			createTableButton.setIcon(createImage);
			createTableButton.setToolTipText("Create Table");
			createTableButton.setActionCommand("CreateTable");
			createTableButton.setText("");
			
			
			String updatedImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/update_table.gif");
			ImageIcon updateImage = new ImageIcon(FileTools.readBytes(updatedImagePath), "UpdateTable");

			updateTableButton.setIcon(updateImage);
			updateTableButton.setToolTipText("Update Table");
			updateTableButton.setActionCommand("UpdateTable");
			updateTableButton.setText("");

			String deleteImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/delete_table.gif");
			ImageIcon deleteImage = new ImageIcon(FileTools.readBytes(deleteImagePath), "DeleteTable");

			deleteTableButton.setIcon(deleteImage);
			deleteTableButton.setToolTipText("Delete Table");
			deleteTableButton.setActionCommand("DeleteTable");
			deleteTableButton.setText("");
			
			String viewImagePath = PathUtils.normalizePath(context.rootDir
					+ "/resource/29/details.gif");
			ImageIcon viewImage = new ImageIcon(FileTools.readBytes(viewImagePath), "ViewTable");

			viewTableButton.setIcon(viewImage);
			viewTableButton.setToolTipText("View Table Data");
			viewTableButton.setActionCommand("ViewTable");
			viewTableButton.setText("");
			
		} catch (Exception e) {
		}

	}

	/**
	 * Text labels set here serve as the fallback when an icon cannot be loaded.
	 */
	private void initComponents() {
		fileNameLabel = new JLabel();
		saveButton = new JButton();
		cancelButton = new JButton();
		createTableButton = new JButton();
		updateTableButton = new JButton();
		deleteTableButton = new JButton();
		viewTableButton = new JButton();
		contentScrollPane = new JScrollPane();
		contentArea = new JEditorPane();
		headerField = new JTextField();


		fileNameLabel.setText("File Name:");

		saveButton.setText("Save");

		cancelButton.setText("Cancel");

		createTableButton.setText("Create Table");
		createTableButton.setActionCommand("CreateTable");
		
		updateTableButton.setText("Update Table");
		updateTableButton.setActionCommand("UpdateTable");
		
		deleteTableButton.setText("Delete Table");
		deleteTableButton.setActionCommand("DeleteTable");
		
		viewTableButton.setText("View Data");
		viewTableButton.setActionCommand("ViewTable");
		
		contentScrollPane.setViewportView(contentArea);

		headerField.setEditable(false);
		headerField.setText("Table Definition Panel:");
		headerField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onHeaderFieldAction(evt);
			}
		});

		// Horizontally, the label and editor are 1044 wide. The buttons are right-aligned in the
		// order view, delete, update, create, save, cancel.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup().addContainerGap()
										.add(
												layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								fileNameLabel,
																								GroupLayout.DEFAULT_SIZE,
																								1044,
																								Short.MAX_VALUE)
																						.add(
																								contentScrollPane,
																								GroupLayout.PREFERRED_SIZE,
																								1044,
																								GroupLayout.PREFERRED_SIZE)
																						.add(
																								org.jdesktop.layout.GroupLayout.TRAILING,
																								layout
																										.createSequentialGroup()
																										
																										.add(
																												viewTableButton,
																												GroupLayout.PREFERRED_SIZE,
																												27,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED)
																										.add(
																												deleteTableButton,
																												GroupLayout.PREFERRED_SIZE,
																												26,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED)
																										.add(
																												updateTableButton,
																												GroupLayout.PREFERRED_SIZE,
																												26,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED)
																										.add(
																												createTableButton,
																												GroupLayout.PREFERRED_SIZE,
																												29,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED)
																										.add(
																												saveButton,
																												GroupLayout.PREFERRED_SIZE,
																												30,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED)
																										.add(
																												cancelButton,
																												GroupLayout.PREFERRED_SIZE,
																												27,
																												GroupLayout.PREFERRED_SIZE)))
														.add(
																22,
																22,
																22))
										.add(
												layout
														.createSequentialGroup()
														.add(
																headerField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addContainerGap(932,
																Short.MAX_VALUE)))));
		// Vertically: header, file label, then the editor (preferred height 463, grows with the
		// panel), then the button row aligned on baseline.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup().add(headerField,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(fileNameLabel).addPreferredGap(
												org.jdesktop.layout.LayoutStyle.UNRELATED)
										.add(contentScrollPane,
												GroupLayout.DEFAULT_SIZE, 463,
												Short.MAX_VALUE).addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(cancelButton).add(
																saveButton)
																.add(createTableButton)
																.add(updateTableButton)
																.add(deleteTableButton)
																.add(viewTableButton))
										.addContainerGap()));
	}

	/**
	 * No action is bound to the header field.
	 */
	private void onHeaderFieldAction(ActionEvent evt) {
		

	}

	public void setContent(String str) {
		contentArea.setText(str);
	}

	public String getContent() {
		return contentArea.getText();
	}

	public void setFileName(String str) {
		// No separator is added, so "x.xml" shows as "File Name:x.xml".
		fileNameLabel.setText("File Name:" + str);
	}

	/**
	 * Replaces every listener on each of the six buttons with al. Repeated calls therefore do not
	 * stack listeners, and al receives each click once.
	 */
	public void setActionListeners(ActionListener al) {

		// getActionListeners returns an array, so removing listeners while looping over it does
		// not disturb the loop.
		for (ActionListener lst : saveButton.getActionListeners()) {
			saveButton.removeActionListener(lst);
		}

		saveButton.addActionListener(al);

		for (ActionListener lst : cancelButton.getActionListeners()) {
			cancelButton.removeActionListener(lst);
		}

		cancelButton.addActionListener(al);
		
		for (ActionListener lst : createTableButton.getActionListeners()) {
			createTableButton.removeActionListener(lst);
		}

		createTableButton.addActionListener(al);
		
		for (ActionListener lst : deleteTableButton.getActionListeners()) {
			deleteTableButton.removeActionListener(lst);
		}

		deleteTableButton.addActionListener(al);
		
		
		for (ActionListener lst : updateTableButton.getActionListeners()) {
			updateTableButton.removeActionListener(lst);
		}
		
		updateTableButton.addActionListener(al);
		
		for (ActionListener lst : viewTableButton.getActionListeners()) {
			viewTableButton.removeActionListener(lst);
		}
		
		viewTableButton.addActionListener(al);

	}

	// Variables declaration - do not modify
	private JLabel fileNameLabel;
	private JScrollPane contentScrollPane;
	private JButton cancelButton;
	private JEditorPane contentArea;
	private JButton saveButton;
	private JButton viewTableButton;
	private JButton updateTableButton;
	private JButton deleteTableButton;
	private JButton createTableButton;
	private JTextField headerField;
	// End of variables declaration

}
