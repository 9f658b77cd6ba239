/*
 * Builds one form field from its XML definition: it reads the attributes, then places a label, an
 * input component and a spacer into a shared GridBag panel through layoutHelper, and appends a
 * matching HTML table fragment. The Type attribute decides the component, from text fields,
 * passwords, read-only fields and text areas to combos, check boxes, images, file choosers and
 * date-time panels. Combos are created empty and fillComboItems fills them later from queries,
 * files and ComboValue elements. addComboListener and removeComboListener attach and detach a
 * ForwardingActionListener that reports combo actions to a DynamicFormPanel.
 */
package com.prisator;

import com.rj.common.io.FileTools;
import com.app.common.swing.AppFrame;
import com.app.common.swing.DateTimeChooser;
import com.app.common.swing.DateTimePanel;
import com.app.common.swing.FilePathField;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.GridBagSettings;
import com.rj.common.xml.XmlUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FormField {

    public AppFrame frame = null;

    Document definition = null;

    public JLabel labelComponent = null;

    public JTextField textField = null;

    public JTextArea textArea = null;

    public JScrollPane scrollPane = null;

    JLabel spacerLabel = null;

    public JComponent inputComponent = null;

    /**
     * Kept so fillComboItems can clear and refill the same model after construction.
     */
    DefaultComboBoxModel comboModel = null;

    public String fieldName = null;

    public String labelText = null;

    public String fieldType = null;

    public String defaultValue = null;

    String defaultPropFile = null;

    String defaultPropField = null;

    String defaultValueServerCommand = null;

    public GridBagSettings layoutHelper = null;

    public JPanel panel = null;

    /**
     * Width in pixels; loadAttributes never leaves it null, and -1 means the content pane width
     * minus 25.
     */
    public Integer size = null;

    /**
     * Only used for TextArea fields: null gives 80, and -1 gives the content pane height minus
     * 300.
     */
    public Integer height = null;

    public Integer maxSize = null;

    String specialQuery = null;

    String sqlQuery = null;

    String fillWithListFilePath = null;

    public Boolean checked = false;

    public String fillTextSpecialQuery = null;

    public String fillTextFromLocalFile = null;

    Boolean isNewLine = false;

    Boolean isSkipLineAfterLabel = false;

    public DateTimeChooser dateTimeChooser = null;

    public DateTimePanel dateTimePicker = null;

    public FilePathField fileChooser = null;

    public Boolean isDataRequired = false;

    public String onChangeAction = null;

    public String htmlLabel = null;

    /**
     * HTML fragment built by the constructor: a label cell, an input cell for text-like types, and
     * row breaks where new rows begin.
     */
    public String html = "";

    /**
     * The instance added by addComboListener, kept so removeComboListener can remove that same
     * listener.
     */
    ForwardingActionListener comboListener = null;

    /** Form whose field XML this text field shows (DynamicFormPanel.refreshFields) */
    BaseForm sourceForm = null;

    /**
     * loadAttributes must run first because every branch below reads the fields it sets, and Type
     * must be present because the type checks call compareToIgnoreCase on it. The grid cursor
     * moves before the label, before the input, before the spacer and once more at the end, so the
     * next field starts after this field's spacer.
     */
    public FormField(AppFrame frame, GridBagSettings layoutHelper, JPanel panel, Document definition, ActionListener forwardedListener) {
        this.frame = frame;
        this.layoutHelper = layoutHelper;
        this.panel = panel;
        this.definition = definition;
        loadAttributes();
        // Weights written through getConstraints() remain for the next add, so weighty is zeroed
        // here and again at the end to keep a previous TextArea's vertical weight off later cells.
        this.layoutHelper.getConstraints().weighty = 0.F;
        this.labelComponent = new JLabel(this.labelText);
        this.spacerLabel = new JLabel(" ");
        // isNewLine closes the current HTML row and moves the grid to column 0 of the next row
        // before the label is placed.
        if (this.isNewLine == true) {
            this.html = (this.html + "</tr>\n<tr>\n");
            this.layoutHelper.nextRow();
            this.layoutHelper.setColumn(0);
        };
        this.layoutHelper.nextColumn();
        this.panel.add(this.labelComponent, this.layoutHelper.getConstraints());
        this.html = (this.html + "<td class=\"text\" width=\"160px\" style=\"text-indent:20px\" nowrap>" + this.labelText + ":</td>");
        // isSkipLineAfterLabel puts the input on the row below its label in both the grid and the
        // HTML.
        if (this.isSkipLineAfterLabel == true) {
            this.layoutHelper.nextRow();
            this.layoutHelper.setColumn(0);
            this.html = (this.html + "</tr>\n<tr>\n");
        };
        this.layoutHelper.nextColumn();
        // The type checks are separate if statements, but they compare against distinct names, so
        // at most one of them builds a component; an unknown type leaves inputComponent null and
        // adds only the label and spacer. For gif the default value is the image path, and the
        // label spans the content pane width minus 25.
        if ((this.fieldType.compareToIgnoreCase( "gif") == 0)) {
            ImageIcon icon = new ImageIcon(this.defaultValue);
            JLabel label = new JLabel(icon);
            label.setPreferredSize(new Dimension((this.frame.getContentPane().getSize().width - 25), icon.getIconHeight()));
            this.inputComponent = label;
        };
        // TextArea is wrapped in a scroll pane and is the only type given vertical weight, so it
        // takes up extra panel height.
        if ((this.fieldType.compareToIgnoreCase( "TextArea") == 0)) {
            this.textArea = new JTextArea(this.defaultValue);
            this.scrollPane = new JScrollPane();
            this.scrollPane.setViewportView(this.textArea);
            this.inputComponent = this.scrollPane;
            this.layoutHelper.getConstraints().weightx = 1.F;
            this.layoutHelper.getConstraints().weighty = 1.F;
        };
        // Only this group of text types adds an input cell to the HTML; Password uses a
        // JPasswordField, and ReadOnly turns editing off.
        if ((((((this.fieldType.compareToIgnoreCase( "String") == 0)) || ((this.fieldType.compareToIgnoreCase( "Password") == 0))) || ((this.fieldType.compareToIgnoreCase( "InputField") == 0))) || ((this.fieldType.compareToIgnoreCase( "Integer") == 0))) || ((this.fieldType.compareToIgnoreCase( "ReadOnly") == 0))) {
            if ((this.fieldType.compareToIgnoreCase( "Password") == 0)) {
                this.textField = new JPasswordField(this.defaultValue);
            } else {
                this.textField = new JTextField(this.defaultValue);
            };
            if ((this.fieldType.compareToIgnoreCase( "ReadOnly") == 0)) {
                this.textField.setEditable(false);
            };
            this.inputComponent = this.textField;
            this.layoutHelper.getConstraints().weightx = 1.F;
            this.html = (this.html + "<td><input name=\"" + this.fieldName + "\" type=\"text\" id=\"\" value=\"" + this.defaultValue + "\"></td>");
        };
        // Combos start empty; ReportCombo is also editable, so a value that is not in the list can
        // be typed in.
        if (((this.fieldType.compareToIgnoreCase( "Combo") == 0)) || ((this.fieldType.compareToIgnoreCase( "ReportCombo") == 0))) {
            this.comboModel = new DefaultComboBoxModel<>();
            JComboBox combo = new JComboBox<>();
            combo.setModel(this.comboModel);
            if ((this.fieldType.compareToIgnoreCase( "ReportCombo") == 0)) {
                combo.setEditable(true);
            };
            this.inputComponent = combo;
            this.layoutHelper.getConstraints().weightx = 1.F;
        };
        if ((this.fieldType.compareToIgnoreCase( "CheckBox") == 0)) {
            JCheckBox checkbox = new JCheckBox();
            checkbox.setText(" ");
            checkbox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            checkbox.setMargin(new Insets(1, 1, 1, 1));
            // Checked only when the default value is exactly "1"; an empty default or any other
            // value leaves it unchecked.
            if (((this.defaultValue != null) && (this.defaultValue.compareToIgnoreCase( "1") == 0))) {
                checkbox.setSelected(true);
            } else {
                checkbox.setSelected(false);
            };
            this.inputComponent = checkbox;
        };
        if ((((this.fieldType.compareToIgnoreCase( "FileChooser") == 0)) || ((this.fieldType.compareToIgnoreCase( "DirectoryChooser") == 0))) || ((this.fieldType.compareToIgnoreCase( "FileDirectoryChooser") == 0))) {
            // An InitialPath that names an existing file is replaced by its absolute path, an
            // existing directory is kept as written, and a path that does not exist is dropped so
            // the chooser starts without one. These types leave inputComponent null, so the sizing
            // and add steps below skip them.
            String initialPath = this.definition.getValue( "InitialPath", (String)(null));
            if ((initialPath != null)) {
                File fd = new File(initialPath);
                if ((fd.exists() == true)) {
                    if ((fd.isDirectory() == false)) {
                        initialPath = fd.getAbsolutePath();
                    }
                } else {
                    initialPath = null;
                };
            };
            if ((initialPath == null)) {
                this.fileChooser = new FilePathField(this);
            } else {
                this.fileChooser = new FilePathField(this, initialPath);
            };
        };
        if ((this.fieldType.compareToIgnoreCase( "DateTimePicker") == 0)) {
            // Needs at least one Time child element; the DateTimePanel lays itself out into the
            // panel, which is why it is left out of the add further down.
            XmlElement time = this.definition.findElements( "Time").get(0);
            this.dateTimePicker = new DateTimePanel();
            this.dateTimePicker.layoutComponents(this.panel, layoutHelper, time.toDocument(this.definition), this.frame);
        };
        if ((this.inputComponent != null)) {
            // The spacer was created above and has not been laid out, so its height is usually 0
            // here, giving h = 10 for text fields and 20 for combos.
            Integer rowHeight = this.spacerLabel.getSize().height;
            if ((this.textArea != null)) {
                // For a TextArea, no Height gives 80 (h = 90), -1 fills the content pane minus
                // 300, and e.g. Height 200 gives h = 210.
                if ((this.height == null)) {
                    rowHeight = 80;
                } else {
                    if ((this.height.compareTo(-1) != 0)) {
                        rowHeight = this.height;
                    } else {
                        rowHeight = (this.frame.getContentPane().getSize().height - 300);
                    };
                };
            };
            Integer h = (rowHeight + 10);
            if (((this.fieldType.compareToIgnoreCase( "Combo") == 0)) || ((this.fieldType.compareToIgnoreCase( "ReportCombo") == 0))) {
                h = (h + 10);
            };
            // gif labels keep the preferred size set above and skip this sizing.
            if ((this.fieldType.compareToIgnoreCase( "gif") != 0)) {
                if ((this.size != null)) {
                    if ((this.size.compareTo(-1) == 0)) {
                        this.size = (this.frame.getContentPane().getSize().width - 25);
                    };
                };
                if ((this.maxSize != null)) {
                    if ((this.maxSize.compareTo(-1) == 0)) {
                        this.maxSize = (this.frame.getContentPane().getSize().width - 25);
                    };
                };
                // size is never null here because loadAttributes sets a default. When MaxSize is
                // present the field gets weightx 0 and MaxSize as its preferred width, so it
                // receives no extra horizontal space; e.g. Size 30 with MaxSize 120 gives minimum
                // width 30 and preferred width 120.
                this.inputComponent.setMinimumSize(new Dimension(this.size, h));
                this.inputComponent.setPreferredSize(new Dimension(this.size, h));
                if ((this.maxSize != null)) {
                    this.layoutHelper.getConstraints().weightx = 0.F;
                    this.inputComponent.setMaximumSize(new Dimension(this.maxSize, h));
                    this.inputComponent.setPreferredSize(new Dimension(this.maxSize, h));
                } else {
                    this.inputComponent.setPreferredSize(new Dimension(this.size, h));
                };
            };
        };
        if ((this.fieldType.compareToIgnoreCase( "DateTimePicker") != 0)) {
            if ((this.inputComponent != null)) {
                this.panel.add(this.inputComponent, this.layoutHelper.getConstraints());
            };
        };
        // The spacer takes its own column with no horizontal weight.
        this.layoutHelper.nextColumn();
        this.layoutHelper.getConstraints().weightx = 0.F;
        this.panel.add(this.spacerLabel, this.layoutHelper.getConstraints());
        this.layoutHelper.getConstraints().weighty = 0.F;
        this.layoutHelper.nextColumn();
    }

    /**
     * Absent attributes stay null, except Size, the three flags and DefaultValue, which defaults
     * to empty. Size falls back to MaxSize and then to 30; e.g. MaxSize 120 without Size gives
     * size 120.
     */
    protected void loadAttributes() {
        this.fieldName = this.definition.getValue( "Name", (String)(null));
        this.labelText = this.definition.getValue( "Label", (String)(null));
        this.fieldType = this.definition.getValue( "Type", (String)(null));
        this.onChangeAction = this.definition.getValue( "OnChangeAction", (String)(null));
        this.height = this.definition.getInt( "Height", (Integer)(null));
        this.size = this.definition.getInt( "Size", (Integer)(null));
        this.maxSize = this.definition.getInt( "MaxSize", (Integer)(null));
        if ((this.size == null)) {
            if ((this.maxSize == null)) {
                this.size = 30;
            } else {
                this.size = this.maxSize;
            };
        };
        this.isNewLine = this.definition.getBoolean( "isNewLine", false);
        this.isSkipLineAfterLabel = this.definition.getBoolean( "isSkipLineAfterLabel", false);
        this.isDataRequired = this.definition.getBoolean( "isDataRequired", false);
        this.defaultValue = this.definition.getValue( "DefaultValue", "");
        this.defaultValueServerCommand = this.definition.getValue( "DefaultValueServerCommand", (String)(null));
        this.defaultPropFile = this.definition.getValue( "DefaultValuePropFile", (String)(null));
        this.defaultPropField = this.definition.getValue( "DefaultValuePropField", (String)(null));
        // A DefaultValuePropFile overrides DefaultValue. With DefaultValuePropField, that field is
        // split on "." and its first two parts go to IniFile.getValue, so it needs at least one
        // dot; without it, the whole file text becomes the default.
        if ((this.defaultPropFile != null)) {
            if ((this.defaultPropField != null)) {
                IniFile ifFile = new IniFile(this.defaultPropFile);
                String[] words = StringUtils.split(this.defaultPropField, ".");
                this.defaultValue = ifFile.getValue(words[0], words[1]);
            } else {
                this.defaultValue = FileTools.readString(this.defaultPropFile);
            };
        };
        this.specialQuery = this.definition.getValue( "SpecialQuery", (String)(null));
        this.fillWithListFilePath = this.definition.getValue( "FillWithListFilePath", (String)(null));
        this.sqlQuery = this.definition.getValue( "SQLQuery", (String)(null));
        this.fillTextSpecialQuery = this.definition.getValue( "FillTextSpecialQuery", (String)(null));
        this.fillTextFromLocalFile = this.definition.getValue( "FillTextFromLocalFile", (String)(null));
    }

    /**
     * Only Combo and ReportCombo fields get a listener; call removeComboListener before adding
     * again, because only the latest listener is kept for removal.
     */
    public void addComboListener(DynamicFormPanel panel) {
        if (((this.fieldType.compareToIgnoreCase( "Combo") == 0)) || ((this.fieldType.compareToIgnoreCase( "ReportCombo") == 0))) {
            this.comboListener = new ForwardingActionListener(panel, this);
            JComboBox inputCombo = (JComboBox)(this.inputComponent);
            inputCombo.addActionListener(this.comboListener);
        };
    }

    /**
     * Removes the listener saved by addComboListener; for other types it does nothing.
     */
    public void removeComboListener() {
        if (((this.fieldType.compareToIgnoreCase( "Combo") == 0)) || ((this.fieldType.compareToIgnoreCase( "ReportCombo") == 0))) {
            JComboBox combo = (JComboBox)(this.inputComponent);
            combo.removeActionListener(this.comboListener);
        };
    }

    /**
     * Items are appended in a fixed order: SpecialQuery, then list file lines, then the first
     * column of SQLQuery rows, then ComboValue elements. Items are only applied when
     * inputComponent is a JComboBox.
     */
    public void fillComboItems(AppFrame frame) {
        ArrayList<String> items = new ArrayList<>();
        // FillTextSpecialQuery is applied before the combo check, so it fills text areas and text
        // fields with the query result.
        if ((this.fillTextSpecialQuery != null)) {
            String query_result = FormFieldUtils.submitForm(frame, this.fillTextSpecialQuery);
            if ((this.textArea != null)) {
                this.textArea.setText(query_result);
            };
            if ((this.textField != null)) {
                this.textField.setText(query_result);
            };
        };
        if (!(this.inputComponent instanceof JComboBox)) {
            return;
        };
        if (this.specialQuery != null) {
            String values = FormFieldUtils.submitForm(frame, this.specialQuery);
            String[] itemsArray = XmlUtils.parseArrayXmlToArray(values);
            for (String item : itemsArray) {
                items.add(item);
            }
        };
        if (this.fillWithListFilePath != null) {
            String[] valuesArray = FileTools.readTrimmedLines(this.fillWithListFilePath);
            for (String value : valuesArray) {
                items.add(value);
            }
        };
        if (this.sqlQuery != null) {
            ArrayList<ArrayList<String>> rows = FormFieldUtils.fetchQuery(frame, this.sqlQuery);
            for (ArrayList<String> row : rows) {
                // Rows with no columns are skipped.
                if ((row.size() > 0)) {
                    items.add(row.get(0));
                };
            }
        };
        for (XmlElement comboValue : this.definition.findElements( "ComboValue")) {
            String comboText = comboValue.getValue(this.definition, "ComboValue", (String)(null));
            if ((comboText != null)) {
                items.add(comboText);
            };
        };
        // The selected value is saved before the model is cleared, so it can be restored if it is
        // still among the new items.
        Boolean currentValueStillExists = false;
        JComboBox combo = (JComboBox)(this.inputComponent);
        String currentValue = (String)(combo.getSelectedItem());
        this.comboModel.removeAllElements();
        for (String entry : items) {
            this.comboModel.addElement(entry);
            if (((currentValue != null) && (entry != null))) {
                if ((entry.compareTo(currentValue) == 0)) {
                    currentValueStillExists = true;
                };
            };
        };
        combo.setModel(this.comboModel);
        // Selection falls back from the previous value to the default value and, if that leaves no
        // index selected, to the first item. E.g. previous "B", new items "A" and "C", default "":
        // neither matches, the selected index is -1, and "A" is chosen.
        if ((currentValueStillExists == true)) {
            combo.setSelectedItem(currentValue);
        } else {
            if ((this.defaultValue != null)) {
                combo.setSelectedItem(this.defaultValue);
            };
        };
        if ((combo.getSelectedIndex() == -1)) {
            if ((items.size() > 0)) {
                combo.setSelectedItem(items.get(0));
            };
        };
    }

    /**
     * Returns the fragment built by the constructor; later changes to the components do not alter
     * it.
     */
    public String getHtml() {
        return this.html;
    }
}
