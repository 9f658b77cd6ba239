/*
 * Shows an image in a borderless window centred on the screen, and later hides and disposes of it.
 * show must be called before close, because close uses the window that show creates.
 */
package com.app.common.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

public class SplashScreen 
{
        String imagePath;
        private JWindow splashWindow;

        
        public SplashScreen () {}
        
        public SplashScreen (String imagePath) {
                this.imagePath = imagePath;
        }
        
        public void show() {
                splashWindow = new JWindow();
                ImageIcon img    = null;
                // A failure to build the icon is ignored, and the label is then made with a null
                // icon.
                try {
                	img = new ImageIcon (imagePath);
                } catch (Exception e) {
                	
                }
                JLabel label = new JLabel (img);
                splashWindow.getContentPane().add (label, BorderLayout.CENTER);
                splashWindow.pack();
                Dimension screenSize =
                  Toolkit.getDefaultToolkit().getScreenSize();
                Dimension labelSize = label.getPreferredSize();
                // Centres by the label's preferred size; for example, a 400x300 image on a
                // 1920x1080 screen is placed at 760, 390.
                splashWindow.setLocation (screenSize.width/2 - labelSize.width/2,
                  screenSize.height/2 - labelSize.height/2);
                splashWindow.setVisible (true);
                
                img = null;
                label = null;
        }
        public void close() 
        {
            splashWindow.setVisible(false);
            splashWindow.dispose();
        }

}
