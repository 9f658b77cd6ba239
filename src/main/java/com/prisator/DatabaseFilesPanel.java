/*
 * Swing panel that lists the database files reported by the server and offers buttons to refresh,
 * create, open, view, delete and cancel. The constructor builds the components and then replaces
 * each button's text with an icon read from the application's resource folder. loadFileList posts
 * a getDatabaseFilesList XML command through SwingHTTPUtilities and fills the shared list model
 * from the File elements of the reply. setActionListener routes every button, plus a double-click
 * or Enter on the list, to one listener that tells them apart by action command.
 */
package com.prisator;

import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.AppFrame;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DatabaseFilesPanel extends JPanel {
	/**
	 * Supplies rootDir for the icons and serverUrl, servletPath and logger for the server request.
	 */
	AppFrame serverConfig = null;
	/**
	 * The same model instance is cleared and refilled on each load rather than replaced.
	 */
	DefaultListModel fileListModel = new DefaultListModel();
	/**
	 * Kept so that the next setActionListener call can remove this adapter before adding a new
	 * one.
	 */
	private MouseAdapter listMouseListener = null;
	private KeyAdapter listKeyListener = null;

	/** Creates the panel and sets the button icons. */
	public DatabaseFilesPanel(AppFrame serverConfig) {
		this.serverConfig = serverConfig;

		// Must run before the icon block, because it creates the buttons that block configures.
		initComponents();

		// All icons are loaded in one try, so the first failing read skips every later button. For
		// example, a missing open.gif leaves Open, Delete, Refresh and the view button with their
		// text, and their action commands then fall back to that text, so the view button reports
		// "Open" rather than "ViewTable".
		try {
			String iconsPath = serverConfig.rootDir + "/resource/29/";

			String cancel = PathUtils.normalizePath(iconsPath + "cancel.gif");
			ImageIcon icon = new ImageIcon(FileTools.readBytes(cancel), "Cancel");
			cancelButton.setIcon(icon);
			cancelButton.setToolTipText("Cancel");
			// Set explicitly so the command stays "Cancel" after the text is cleared on the next
			// line.
			cancelButton.setActionCommand("Cancel");
			cancelButton.setText("");

			String add = PathUtils.normalizePath(iconsPath + "add.gif");
			icon = new ImageIcon(FileTools.readBytes(add), "New");
			newButton.setIcon(icon);
			newButton.setToolTipText("New");
			newButton.setActionCommand("New");
			newButton.setText("");

			String open = PathUtils.normalizePath(iconsPath + "open.gif");
			icon = new ImageIcon(FileTools.readBytes(open), "Open");
			openButton.setIcon(icon);
			openButton.setToolTipText("Open");
			openButton.setActionCommand("Open");
			openButton.setText("");

			String delete = PathUtils.normalizePath(iconsPath + "delete.gif");
			icon = new ImageIcon(FileTools.readBytes(delete), "Delete");
			deleteButton.setIcon(icon);
			deleteButton.setToolTipText("Delete");
			deleteButton.setActionCommand("Delete");
			deleteButton.setText("");

			String refresh = PathUtils.normalizePath(iconsPath + "refresh.gif");
			icon = new ImageIcon(FileTools.readBytes(refresh), "Refresh");
			refreshButton.setIcon(icon);
			refreshButton.setToolTipText("Refresh");
			refreshButton.setActionCommand("Refresh");
			refreshButton.setText("");

			String view = PathUtils.normalizePath(iconsPath + "details.gif");
			icon = new ImageIcon(FileTools.readBytes(view), "view");
			viewButton.setIcon(icon);
			viewButton.setToolTipText("View table data");
			viewButton.setActionCommand("ViewTable");
			viewButton.setText("");

		} catch (Exception ex) {
			// buttons whose icon cannot be loaded keep their text
		}
	}

		/**
		 * Empties the list before the request, so a failed request (null document) leaves the list
		 * empty rather than showing stale names.
		 */
		public void loadFileList() {
			fileListModel.removeAllElements();
			// The command carries no data; only strCommand selects what the server returns.
			String command = "<Root>" +
			"\t<strCommand>getDatabaseFilesList</strCommand>" +
			"\t<strData></strData>" +
			"</Root>";

		// The two parts are joined with no separator added, so serverUrl and servletPath must
		// already fit together, for example a servletPath that starts with a slash.
		String path = this.serverConfig.serverUrl + this.serverConfig.servletPath;

		// Send request
		Document document = SwingHTTPUtilities.sendRequest(serverConfig, path, command, serverConfig.logger);

		if (document != null) {
			ArrayList<XmlElement> elements = document.findElements("File");
			for(XmlElement element : elements) {
				// Reads the File value of each matching element, passing null as the default, and
				// appends it in the reply's order.
				String filename = element.getValue(document, "File", (String) null);
				fileListModel.addElement(filename);
			}
		}
		// Re-attaches the model on every call, so the list shows the refilled contents.
		fileList.setModel(fileListModel);
	}

  /** This method is called from within the constructor to
   * initialize the form.
   */
	private void initComponents()//GEN-BEGIN:initComponents
  {
    newButton = new javax.swing.JButton();
    openButton = new javax.swing.JButton();
    deleteButton = new javax.swing.JButton();
    refreshButton = new javax.swing.JButton();
    titleField = new javax.swing.JTextField();
    scrollPane = new javax.swing.JScrollPane();
    fileList = new javax.swing.JList();
    cancelButton = new javax.swing.JButton();
    viewButton = new javax.swing.JButton();

    // These texts show only when the constructor's icon loading fails before reaching the button.
    newButton.setText("New");

    openButton.setText("Open");

    deleteButton.setText("delete File");

    refreshButton.setText(" Refresh List");

    // A gray background and no border make this text field read as a heading.
    titleField.setBackground(new java.awt.Color(238, 238, 238));
    titleField.setText("Database tables definition");
    titleField.setBorder(null);

    fileList.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    // Only one file can be selected at a time.
    fileList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    scrollPane.setViewportView(fileList);

    cancelButton.setText("Cancel");

    viewButton.setText("Open");

    // GroupLayout from the org.jdesktop swing-layout library, not javax.swing.GroupLayout.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
    this.setLayout(layout);
    // Horizontally, the title sits at 255 wide above a column of buttons, followed by the
    // 1007-wide file list, with Cancel aligned to the trailing edge.
    layout.setHorizontalGroup(
        layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(titleField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 255, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
              .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 35, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                  .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(deleteButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(viewButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, Short.MAX_VALUE)
                    .add(openButton, 0, 0, Short.MAX_VALUE)
                    .add(refreshButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, Short.MAX_VALUE)
                    .add(newButton, 0, 0, Short.MAX_VALUE))
                  .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                  .add(scrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 1007, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))))
            .add(57, 57, 57))
    );
    // Vertically, refresh, new, open, view and delete are stacked beside the list, and Cancel sits
    // below them.
    layout.setVerticalGroup(
        layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(titleField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(7, 7, 7)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(layout.createSequentialGroup()
                .add(refreshButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(newButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(openButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(viewButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(deleteButton))
              .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(cancelButton)
            .addContainerGap())
    );
  }//GEN-END:initComponents

	/**
	 * Each button's existing listeners are removed before the given one is added, so repeated
	 * calls replace the handler instead of stacking handlers.
	 */
	public void setActionListener(ActionListener actionListener) {
		ActionListener listeners[];
		listeners = openButton.getActionListeners();
		for (ActionListener listener : listeners) {
			openButton.removeActionListener(listener);
		}
		openButton.addActionListener(actionListener);

		listeners = newButton.getActionListeners();
		for (ActionListener listener : listeners) {
			newButton.removeActionListener(listener);
		}
		newButton.addActionListener(actionListener);

		listeners = cancelButton.getActionListeners();
		for (ActionListener listener : listeners) {
			cancelButton.removeActionListener(listener);
		}
		cancelButton.addActionListener(actionListener);

		listeners = deleteButton.getActionListeners();
		for (ActionListener listener : listeners) {
			deleteButton.removeActionListener(listener);
		}
		deleteButton.addActionListener(actionListener);

		listeners = refreshButton.getActionListeners();
		for (ActionListener listener : listeners) {
			refreshButton.removeActionListener(listener);
		}
		refreshButton.addActionListener(actionListener);

		listeners = viewButton.getActionListeners();
		for (ActionListener listener : listeners) {
			viewButton.removeActionListener(listener);
		}
		viewButton.addActionListener(actionListener);

		// A final copy is needed so the anonymous adapters below can reach the listener.
		final ActionListener l = actionListener;
		// On the first call both adapters are still null, and Swing ignores removing a null
		// listener.
		fileList.removeMouseListener(listMouseListener);
		fileList.removeKeyListener(listKeyListener);
		// A double-click sends an "Open" command whose source is this MouseAdapter, not the list
		// or the panel.
		fileList.addMouseListener(listMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (fileList.getSelectedValues().length > 1) {
					return;
				}
				// Only a click count of exactly 2 fires. A triple click reports 3 and is ignored.
				if (e.getClickCount()== 2){
					ActionEvent event = new ActionEvent(this, 0, "Open");
					l.actionPerformed(event);
					e.consume(); 
				}
			}
		});

		// Enter is handled on key release and sends the same "Open" command as a double-click.
		fileList.addKeyListener(listKeyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (fileList.getSelectedValues().length > 1) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					ActionEvent event = new ActionEvent(this, 0, "Open");
					l.actionPerformed(event);
					e.consume(); 
				}
			}
		});
	}


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton deleteButton;
  /**
   * Public so that callers handling "Open" or "Delete" can read the selected file name.
   */
  public javax.swing.JList fileList;
  private javax.swing.JButton newButton;
  private javax.swing.JButton openButton;
  private javax.swing.JButton refreshButton;
  private javax.swing.JScrollPane scrollPane;
  private javax.swing.JTextField titleField;
  private javax.swing.JButton viewButton;
  // End of variables declaration//GEN-END:variables
}
