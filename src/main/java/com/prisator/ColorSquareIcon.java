/*
 * Swing icon that draws a square outline in one colour; without a colour it paints nothing but
 * still takes up its size.
 */
package com.prisator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Simple colour square outline icon.
 *
 */
class ColorSquareIcon implements Icon {

  public ColorSquareIcon() {
    this(null, 11);
  }

  public ColorSquareIcon(Color c, int s) {
    color = c;
    size = s;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (color != null) {
      g.setColor(color);
      // Using size - 1 keeps the outline inside the icon, so size 11 spans x to x + 10.
      g.drawRect(x, y, size - 1, size - 1);
    }
  }

  @Override
  public int getIconWidth() {
    return size;
  }

  @Override
  public int getIconHeight() {
    return size;
  }
  private Color color;
  private int size;
}
