/*
 * Makes an editable combo box complete typed text to a model item that starts with it, ignoring
 * case. initEditor puts an AutoCompleteDocument into the editor, so every insertion goes through
 * its insertString. That method builds the would-be text, asks findMatch for an item and replaces
 * the whole document with the item or the raw text. It then calls placeCaret to select the
 * completed tail, so the next keystroke overwrites it. Focus loss and Enter also call
 * placeCaret(0), which selects the whole text.
 */
package com.app.common.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class AutoCompleteComboBox extends JComboBox {
	  JTextComponent editor;
	  AutoCompleteDocument document;

	  public AutoCompleteComboBox(ComboBoxModel cm) {
	    super(cm);
	    initEditor();
	  }

	  public AutoCompleteComboBox(Object[] items) {
	    super(items);
	    initEditor();
	  }

	  public AutoCompleteComboBox(Vector items) {
	    super(items);
	    initEditor();
	  }

	  public AutoCompleteComboBox() {
	    super();
	    initEditor();
	  }

	  private void initEditor() {
	    setEditable(true);
	    // The cast assumes the combo box editor's component is a text component.
	    editor = (JTextComponent) getEditor().getEditorComponent();
	    document = new AutoCompleteDocument(this); 
	    editor.setDocument(document);
	    
	    // Reset the caret when the editor loses focus or Enter is pressed.
	    editor.addFocusListener(new FocusAdapter() {
	        public void focusLost(FocusEvent e) {
	          placeCaret(0);
	          setPopupVisible(false);
	        }
	      });

	    editor.addKeyListener(new KeyAdapter() {
	        public void keyPressed(KeyEvent e) {
	          if (e.getKeyCode() == KeyEvent.VK_ENTER)
	            placeCaret(0);
	        }
	      });    
	    
	    // Runs after the super constructor has set the model, so an initially selected item seeds
	    // the editor text.
	    Object selected = getSelectedItem(); 
	    if (selected != null) editor.setText(selected.toString()); 	    
	  }

	  /**
	   * Puts the caret at the end and moves it back to pos, leaving pos..end selected; for
	   * example, with "Apple" and pos 2, "ple" is selected.
	   */
	  private void placeCaret(int pos) {
	    editor.setCaretPosition(document.getLength());
	    editor.moveCaretPosition(pos);
	  }

	    /**
	     * Keeps the current selection while it still matches, so typing does not jump to an
	     * earlier item; otherwise it returns the first item in model order, or null if none
	     * matches.
	     */
	    private Object findMatch(String pat) {
	    	Object sel = getModel().getSelectedItem();
		    if (sel != null && startsWithIgnoreCase(sel.toString(), pat)) {
		        return sel;	    	    	
		    } else {
		    	int n = getModel().getSize();
		    	Object obj;
			    for (int i = 0; i < n; i++) {
			      obj = getModel().getElementAt(i);
			      if (startsWithIgnoreCase(obj.toString(), pat)) {
			        return obj;
			      }
			    }
		    }	  
		    return null;
	    } 
	  
	    private boolean startsWithIgnoreCase(String str, String pat) {
		    return str.toUpperCase().startsWith(pat.toUpperCase());
		  }
		  
	  private class AutoCompleteDocument extends PlainDocument {
	    JComboBox comboBox;

	    // We pass in the combobox so we can have it update
	    // its data with whatever is being entered into the
	    // documents underlying text field.
	    AutoCompleteDocument(JComboBox comboBox) {
	      this.comboBox = comboBox;
	    }

	    // insertString - is built into the super class and is called
	    // by the editors in response to normal text insertions.
	    // We override this to add the suggestion behavior.
	    public void insertString(int offset, String str, AttributeSet a)
	        throws BadLocationException {
	      // Rebuilds the text as it would be after the insert; for example, with "A" in the field,
	      // typing "p" at offset 1 gives target "Ap".
	      String text = getText(0, getLength());
	      String oldtext = text.substring(0, offset);
	      String newtext = text.substring(offset, text.length());
	      String target = oldtext + str + newtext;
	      Object item = findMatch(target);
	      
	      if (item != null) {
	        comboBox.setSelectedItem(item);

	      } else {
	        // With no match, the typed text itself becomes the selected item and the popup is
	        // hidden.
	        comboBox.setSelectedItem(target);
	        comboBox.setPopupVisible(false);
	      }
	      // Calling super.insertString avoids re-entering this override while the content is
	      // replaced.
	      super.remove(0, getLength());
	      if (item != null) {	  
	    	super.insertString(0, item.toString(), a);
	      } else {
	    	super.insertString(0, target, a);
	      }
	      
	      if (item != null) {
	        // When the whole item was inserted at offset 0, the entire text is selected and the
	        // popup stays closed. Otherwise, the "Ap" to "Apple" case selects "ple" and opens the
	        // popup.
	        if (item.toString().equals(str) && (offset == 0)) {
	          placeCaret(0);
	        } else {
	          placeCaret(offset + str.length());	          
	          comboBox.setPopupVisible(true);
	        }

	      }

	    }

	  }

	}
