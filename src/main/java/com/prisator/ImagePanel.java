/*
 * Panel that shows an image as the icon of a single button, which fills a one-column grid. Callers
 * replace the image by passing raw image bytes.
 */
package com.prisator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;

public class ImagePanel extends JPanel {

  /**
   * Constructs image panel.
   */
  public ImagePanel(ReportForm m) {
    initLayout();
    model = m;
    // The grid layout replaces the GroupLayout set in initLayout, so only that method's background
    // colour stays in effect.
    setLayout(new GridLayout(0, 1));
    add(imageButton);
  }

  private void initLayout() {
    setBackground(new Color(153, 255, 255));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 400, Short.MAX_VALUE));
    layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 300, Short.MAX_VALUE));
  }

  public void setImage(byte[] imageData, Integer height, Integer width) {
    ImageIcon icon = new ImageIcon(imageData);
    imageButton.setIcon(icon);
    // Only the minimum size comes from width and height, and both must be non-null or unboxing
    // throws.
    imageButton.setMinimumSize(new Dimension(width.intValue(), height.intValue()));
  }
  JButton imageButton = new JButton();
  ReportForm model = null;
}
