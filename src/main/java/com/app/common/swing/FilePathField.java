package com.app.common.swing;

import com.prisator.ExceptionFormatter;
import com.prisator.FormField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Class FilePathField can be used to display a file chooser for selecting files
 * or directories using a JFileChooser.
 *   
 */
public class FilePathField implements ActionListener {
	FormField formField = null;
	JTextField textField=null;
	JButton browseButton = null;
	String initialDir = null;
	
// Constuctor
	public FilePathField(FormField formField) {
		this.addToForm(formField);
	}	
	
// Additional constuctor for setting initial directory location
	public FilePathField(FormField formField, String initialDir) {
		this.initialDir=initialDir;
		this.addToForm(formField);
	}	
	
// Sets ui layout and default text value
	private void addToForm(FormField formField) {
		this.formField=formField;
		// The field starts with the form field's current value.
		textField = new JTextField(formField.defaultValue);
		browseButton = new JButton();
		browseButton.setText("...");
		browseButton.setMinimumSize(new Dimension(20, 10));
		browseButton.setMaximumSize(new Dimension(20, 10));
		browseButton.setPreferredSize(new Dimension(20, 10)); 
		// GridBagLayout copies the constraints when a component is added, so setting weightx back
		// to 0 later leaves the text field with all the extra width.
		formField.layoutHelper.getConstraints().weightx=1;

		formField.panel.add(
				textField, formField.layoutHelper.getConstraints());
		// The height comes from the reference component's current size, which is 0 if it has not
		// yet been laid out.
		textField.setMinimumSize(new Dimension(formField.size, formField.labelComponent.getSize().height));
		textField.setPreferredSize(new Dimension(formField.size, formField.labelComponent.getSize().height));
		formField.layoutHelper.nextColumn();
	
		// Add actionListener for file chooser
		browseButton.addActionListener(this);
		
		//reset constraints back to default so we
		//can add buttons at normal width.
		formField.layoutHelper.getConstraints().weightx=0;
		
		formField.panel.add(
				browseButton,
				formField.layoutHelper.getConstraints());
		
	}

	
	/**
	 * fieldType is compared ignoring case; an unrecognized type leaves the chooser in its
	 * default files-only mode. The text changes only when the approved selection exists and, for
	 * file or directory types, has the right kind; otherwise a message is shown and the old text
	 * stays.
	 */
	public void openChooser() {
		Boolean valid = true;
		Object encoding = null;
		JFileChooser fileChooser = null;
				if (this.initialDir!=null) {
					fileChooser = new JFileChooser(this.initialDir);
				} else {
					 fileChooser = new JFileChooser();
				}
				if (formField.fieldType.compareToIgnoreCase("DirectoryChooser") == 0) {
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				if (formField.fieldType.compareToIgnoreCase("FileChooser") == 0) {
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				// Either kind is accepted in this mode, so below only existence is checked.
				if (formField.fieldType.compareToIgnoreCase("FileDirectoryChooser") == 0) {
					fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);					
				}
				int returnVal = fileChooser.showOpenDialog(formField.frame.getContentPane());
				if (returnVal == JFileChooser.APPROVE_OPTION){
					
					File selectedFile = fileChooser.getSelectedFile();
					Integer selectedType = 0;
					
					// A name typed into the dialog need not exist on disk.
					if (!selectedFile.exists()) {
						JOptionPane.showMessageDialog(
								formField.frame.getContentPane(),
								"File does not exist.",
								"File Chooser",
								JOptionPane.INFORMATION_MESSAGE);
						valid = false;
					} else {
						if (formField.fieldType.compareToIgnoreCase("FileChooser") == 0) {
							if (!selectedFile.isFile()) {
								JOptionPane.showMessageDialog(
										formField.frame.getContentPane(),
										"Selected Item is not a file.",
										"File Chooser",
										JOptionPane.INFORMATION_MESSAGE);
								valid = false;
							}
						}
						if (formField.fieldType.compareToIgnoreCase("DirectoryChooser") == 0) {
							if (!selectedFile.isDirectory()) {
								JOptionPane.showMessageDialog(
										formField.frame.getContentPane(),
										"Selected Item is not a directory.",
										"Directory Chooser",
										JOptionPane.INFORMATION_MESSAGE); 
								valid = false;
							}
						}
						if (valid){
							textField.setText(selectedFile.getAbsolutePath());
						}
					}
				}
	}
	
	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event){
		Boolean runQuery = false;
		try {

		String menuItem = event.getActionCommand();
		formField.frame.logger.info("File Chooser Action item [" + menuItem + "] was pressed.");
			
		// A button's action command defaults to its text, so only the "..." browse button opens
		// the chooser.
		if (menuItem.compareToIgnoreCase("...") == 0) {
			openChooser();
		}
			
			
		} catch (Exception e) {
			ExceptionFormatter.logTrace(e, formField.frame.logger);
		}
	}
	
	
}
