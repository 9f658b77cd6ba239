/*
 * Table cell renderer that colours a cell by looking up the value's text in a colour range mapping
 * loaded from a file. A value with no mapping shows a blank cell on the table's background.
 */
package com.prisator;

import java.awt.Component;

import javax.swing.JTable;

import com.rj.common.graph.MapGraph;
import com.rj.common.mapping.generator.ColorRangeMap;
import com.rj.common.mapping.generator.StateColorMapping;

/**
 * Maps input value to the particular colour coding
 *
 */
public class MappingCellRenderer extends WrappingCellRenderer {

  public MappingCellRenderer(String mappingFile) {
    this.mappingFile = mappingFile;
    mapping = new ColorRangeMap(mappingFile);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table,
          Object value,
          boolean isSelected,
          boolean hasFocus,
          int row, int column) {
    // Background and text are reset first because one renderer component paints every cell, so the
    // previous cell's colour would otherwise carry over.
    this.setBackground(table.getBackground());
    this.setText("");
    if (value != null) {
      StateColorMapping m = mapping.ranges.get(value.toString());
      if (m != null) {
        this.setBackground(MapGraph.parseColor(m.color));
        this.setText(value.toString());
      }
      this.setToolTipText(value.toString());
    }

    return this;
  }
  String mappingFile = null;
  ColorRangeMap mapping = null;
}
