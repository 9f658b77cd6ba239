/*
 * Lays out a fixed set of Swing controls with the swing-layout GroupLayout: two labels with a text
 * field, two buttons, an icon button and a check box in a left column, and a table in a scroll
 * pane to their right. All controls are private, and no method reads or changes them after
 * initComponents, so the panel shows only the texts and the empty table set there.
 */
package com.prisator;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class FormPanel extends JPanel {

    private JButton cancelButton;
    private JButton resetButton;
    private JButton iconButton;
    private JCheckBox enabledCheckBox;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JScrollPane tableScroll;
    private JTable dataTable;
    private JTextField nameField;

    /**
     * Builds and lays out all controls at construction; nothing else needs to be called before the
     * panel is shown.
     */
    public FormPanel() {
        initComponents();
    }

    /**
     * Every control is created before the layout groups are built, because the groups add the
     * component instances themselves.
     */
    private void initComponents() {
        titleLabel = new JLabel();
        subtitleLabel = new JLabel();
        nameField = new JTextField();
        cancelButton = new JButton();
        resetButton = new JButton();
        tableScroll = new JScrollPane();
        dataTable = new JTable();
        iconButton = new JButton();
        enabledCheckBox = new JCheckBox();

        setBorder(BorderFactory.createCompoundBorder());

        // Label
        titleLabel.setText("jLabel1");

        // Label 2
        subtitleLabel.setText("jLabel2");

        // Text Field
        nameField.setText("jTextField1");

        // Cancel button
        cancelButton.setText("jButton1");

        // Reset button
        resetButton.setText("jButton2");
        resetButton.setBorder(new MatteBorder(null));

        // Scroll pane
        tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Both scroll bars are always shown, even when the table fits.
        tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        tableScroll.setAutoscrolls(true);

        // Table
        dataTable.setModel(new DefaultTableModel(
            new Object[][] {
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null }
            },
            new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }
        ));
        // Resizing spreads width changes across all columns instead of extending past the view.
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        tableScroll.setViewportView(dataTable);

        // Icon button
        iconButton.setIcon(new ImageIcon("/home/devuser/projects/MonitoringPlatform/dist/monitoringplatform/rrd/10.0.1.201.gif"));

        // Checkbox
        enabledCheckBox.setText("yyy");
        // An empty border and zero margin let the check box sit flush with its gap.
        enabledCheckBox.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        enabledCheckBox.setMargin(new Insets(0,0,0,0));

        // Layout
        GroupLayout layout = new GroupLayout(this);
        // The layout is installed on this panel before its groups are set.
        setLayout(layout);

        // Horizontally, the left column holds the title and subtitle rows indented 63 pixels, the
        // button row indented 50 with 22 between the buttons, the icon button pushed right by a
        // gap that prefers 180 and can grow, and the check box indented 38. The table follows with
        // a preferred width of 80 and no upper bound, so it takes spare width, then a container
        // gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(
                layout.createSequentialGroup()
                .add(
                    layout.createParallelGroup(GroupLayout.LEADING)
                    .add(
                        layout.createParallelGroup(GroupLayout.LEADING)
                        .add(
                            layout.createSequentialGroup()
                            .add(
                                layout.createParallelGroup(GroupLayout.LEADING)
                                .add(
                                    layout.createSequentialGroup()
                                    .add(63, 63, 63)
                                    .add(
                                        layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(subtitleLabel)
                                        .add(
                                            layout.createSequentialGroup()
                                            .add(titleLabel)
                                            .addPreferredGap(LayoutStyle.RELATED)
                                            .add(nameField, GroupLayout.PREFERRED_SIZE,
                                                 GroupLayout.DEFAULT_SIZE,
                                                 GroupLayout.PREFERRED_SIZE)
                                        )
                                    )
                                )
                                .add(
                                    layout.createSequentialGroup()
                                    .add(50, 50, 50)
                                    .add(cancelButton)
                                    .add(22, 22, 22)
                                    .add(resetButton)
                                )
                            )
                            .add(23, 23, 23)
                        )
                        .add(
                            GroupLayout.TRAILING,
                            layout.createSequentialGroup()
                            .addContainerGap(180, Short.MAX_VALUE)
                            .add(iconButton)
                            .add(25, 25, 25)
                        )
                    )
                    .add(
                        layout.createSequentialGroup()
                        .add(38, 38, 38)
                        .add(enabledCheckBox)
                        .addPreferredGap(LayoutStyle.RELATED)
                    )
                )
                .add(tableScroll, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                .addContainerGap()
            )
        );

        // Vertically, the left column stacks the title row, subtitle, buttons, icon button and
        // check box with fixed gaps of 34, 23, 64, 35 and 87 pixels and a closing gap that prefers
        // 105 and can grow. The name field and title align at their bottoms, and the buttons share
        // a baseline. In parallel, the table sits 67 pixels from the top and 90 from the bottom
        // with a preferred height of 275 and no upper bound, so it takes up extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(
                layout.createSequentialGroup()
                .add(34, 34, 34)
                .add(
                    layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(nameField, GroupLayout.PREFERRED_SIZE,
                         GroupLayout.DEFAULT_SIZE,
                         GroupLayout.PREFERRED_SIZE)
                    .add(titleLabel)
                )
                .add(23, 23, 23)
                .add(subtitleLabel)
                .add(64, 64, 64)
                .add(
                    layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(resetButton)
                )
                .add(35, 35, 35)
                .add(iconButton)
                .add(87, 87, 87)
                .add(enabledCheckBox)
                .addContainerGap(105, Short.MAX_VALUE)
            )
            .add(
                GroupLayout.TRAILING,
                layout.createSequentialGroup()
                .add(67, 67, 67)
                .add(tableScroll, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                .add(90, 90, 90)
            )
        );
    }
}
