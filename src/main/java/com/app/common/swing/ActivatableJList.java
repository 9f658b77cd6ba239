package com.app.common.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * This extends JList to make it possible to select an item using the enter
 * or return key to run the function associated with the item.
 *   
 */
public class ActivatableJList extends JList {
	
	/**
	 * Stays null until setActionListener is called; until then clicks and Enter do nothing.
	 */
	ActionListener actionListener;

  public ActivatableJList() {
    this.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
    	  
    	// If no listener is set, do nothing
        if (actionListener == null){
        	return;
        }
        
        Object[] selected = getSelectedValues();
        // If none or multiple items are selected, do nothing
        if (selected.length != 1){
        	return;
        }

        if (e.getClickCount() == 2) {
          // Process any double clicks
          actionListener.actionPerformed(new ActionEvent(ActivatableJList.this,ActionEvent.ACTION_FIRST,selected[0].toString())); 
          e.consume();
        }
      }
    });

    this.addKeyListener(new KeyAdapter() {
      // Acts on key release, so Enter fires once each time the key comes up.
      public void keyReleased(KeyEvent e) {
    	
      // If no listener is set, do nothing
     if (actionListener == null){
      	return;
      }
      
      Object[] selected = getSelectedValues();
      // If none or multiple items are selected, do nothing
      if (selected.length != 1){
      	return;
      }

      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // Process any key releases
          actionListener.actionPerformed(new ActionEvent(ActivatableJList.this,ActionEvent.ACTION_FIRST,selected[0].toString())); 
          e.consume();
        }
      }
    });

    // The model is still empty at construction, so this selects nothing.
    this.setSelectedIndex(0);

  }

  public void setActionListener(ActionListener listener) {
    actionListener = listener;
  }

}
