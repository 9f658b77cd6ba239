package com.prisator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Small triangle icon of the include / exclude buttons: direction 1 points up (include),
 * 0 points down (exclude); a pressed icon is drawn shifted by one pixel.
 */
class ToggleIcon implements Icon {

  public ToggleIcon(int direction, boolean enabled, boolean pressed) {
    this.direction = direction;
    this.pressed = pressed;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    int shift = pressed ? 1 : 0;
    int[] xs = {x + shift, x + size / 2 + shift, x + size - 1 + shift};
    int[] ys;
    if (direction == 1)
      ys = new int[] {y + size - 2 + shift, y + 1 + shift, y + size - 2 + shift};
    else
      ys = new int[] {y + 1 + shift, y + size - 2 + shift, y + 1 + shift};
    g.setColor(Color.darkGray);
    g.fillPolygon(xs, ys, 3);
  }

  @Override
  public int getIconWidth() {
    return size;
  }

  @Override
  public int getIconHeight() {
    return size;
  }
  private int direction;
  private boolean pressed;
  private int size = 11;
}
