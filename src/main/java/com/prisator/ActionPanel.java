/*
 * A Swing panel that turns each XML element named by the group name into a FormComponent, keeps
 * them in a map by name, and shares one GridBagConstraints with callers through the
 * GridBagSettings methods. The column and row setters move gridx and gridy along with the
 * counters, so anything added with getConstraints lands in the tracked cell. refreshCombos reloads
 * combo items once the panel has been laid out.
 */
package com.prisator;

import com.app.common.swing.GridBagSettings;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;

public class ActionPanel extends JPanel implements GridBagSettings
{

    BaseForm parentForm = null;
    Document document = null;
    ActionListener actionListener = null;
    public HashMap<String, FormComponent> widgetsByName = new HashMap<String, FormComponent>();
    public Integer gridColumn = 0;
    public Integer gridRow = 0;
    String groupName = null;

    GridBagConstraints constraints = new GridBagConstraints();

    public ActionPanel(BaseForm parentForm, Document document, ActionListener actionListener, String groupName)
    {
        initGroupLayout();
        this.document = document;
        this.actionListener = actionListener;
        this.groupName = groupName;
        this.parentForm = parentForm;
        // Set before buildWidgets runs, so the form already points at this panel while its
        // components are being built.
        this.parentForm.actionPanel = this;
        // This GridBagLayout replaces the GroupLayout that initGroupLayout installed, and it is
        // the layout in effect when the filler label is added.
        setLayout(new GridBagLayout());

        constraints.gridx = gridColumn;
        constraints.gridy = gridRow;

        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(2, 2, 2, 2);

        buildWidgets();

    }

    private void buildWidgets()
    {
        List<XmlElement> elements = document.findElements(groupName);
        for (XmlElement w : elements)
        {
            FormComponent widget = new FormComponent(parentForm, w.toDocument(document),
                    actionListener);
            // Components are keyed by name, so if two elements share a name only the later one
            // stays in the map.
            widgetsByName.put(widget.name, widget);
        }

        // filler label that takes the remaining width
        constraints.weightx = 1;
        JLabel fill = new JLabel(" ");
        add(fill, constraints);

        // Weight goes back to 0 because the constraints object is shared; without this reset,
        // later additions would also stretch horizontally.
        constraints.weightx = 0;
    }

    public void refreshCombos()
    {
        for (FormComponent widget : widgetsByName.values())
        {
            // The match ignores case, so Combo, combo and COMBO all refill their items from the
            // parent form's window.
            if (widget.controlType.compareToIgnoreCase("Combo") == 0)
            {
                widget.input.fillComboItems(parentForm.window);
            }
        }
    }

    @Override
    public GridBagConstraints getConstraints()
    {
        return constraints;
    }

    @Override
    public Integer getColumn()
    {
        return gridColumn;
    }

    @Override
    public Integer nextColumn()
    {
        gridColumn++;
        constraints.gridx = gridColumn;
        return gridColumn;
    }

    @Override
    public void setColumn(Integer w)
    {
        gridColumn = w;
        constraints.gridx = gridColumn;
    }

    @Override
    public Integer getRow()
    {
        return gridRow;
    }

    @Override
    public Integer nextRow()
    {
        gridRow++;
        constraints.gridy = gridRow;
        return gridRow;
    }

    @Override
    public void setRow(Integer v)
    {
        gridRow = v;
        constraints.gridy = gridRow;
    }

    @SuppressWarnings
    ("unchecked")

    private void initGroupLayout()
    {
        // Both directions start at size 0, with a preferred width of 609 and height of 99, and can
        // grow without bound.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.LEADING).add(0, 609, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 99, Short.MAX_VALUE));

    }

}
