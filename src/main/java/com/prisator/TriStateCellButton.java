package com.prisator;

import java.awt.Component;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Button renderer for table cells with three states: none, include and
 * exclude. Only one column holds a state at a time, and the owner is refreshed
 * whenever a cell is rendered.
 */
class TriStateCellButton extends JButton implements TableCellRenderer {
	public static final int STATE_NONE = 0;
	public static final int STATE_INCLUDE = 1;
	public static final int STATE_EXCLUDE = 2;
	/**
	 * -1 means no column is drawn pressed.
	 */
	int pressedColumn = -1;

	/**
	 * Maps an Integer column to an Integer state. A missing column means STATE_NONE. After cycleState
	 * runs, at most one entry is left.
	 */
	Hashtable columnStates;
	Refreshable owner;
	JButton stateIncludeButton;
	JButton stateExcludeButton;
	
/**
* Constructs the TriStateCellButton.
 * @param owner
*/
	public TriStateCellButton(Refreshable owner) {
		this.owner = owner;

	// Initialize the states hashtable
		columnStates = new Hashtable();

		super.setMargin(new Insets(0, 0, 0, 0));
		super.setHorizontalTextPosition(SwingConstants.LEFT);
		super.setIcon(new ColorSquareIcon());

		stateIncludeButton = new JButton();
		stateIncludeButton.setMargin(new Insets(0, 0, 0, 0));
		stateIncludeButton.setHorizontalTextPosition(SwingConstants.LEFT);
		stateIncludeButton.setIcon(new ToggleIcon(1, false, false));
		stateIncludeButton.setPressedIcon(new ToggleIcon(1, false, true));

		stateExcludeButton = new JButton();
		stateExcludeButton.setMargin(new Insets(0, 0, 0, 0));
		stateExcludeButton.setHorizontalTextPosition(SwingConstants.LEFT);
		stateExcludeButton.setIcon(new ToggleIcon(0, false, false));
		stateExcludeButton.setPressedIcon(new ToggleIcon(0, false, true));
	}
	
	/**
	 * One of three shared button instances is returned, and its text and pressed state are reset
	 * on every call. The owner is refreshed on each render.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		JButton button = this;
		Object o = columnStates.get(new Integer(column));
		if (o != null) {
			if (((Integer)o).intValue() == STATE_INCLUDE) {
				button = stateIncludeButton;
			} else {
				button = stateExcludeButton;
			}
		}

		if (value == null) {
			button.setText("");
		} else {
			button.setText(value.toString());
		}

		boolean isPressed = (column == pressedColumn);
		// Both pressed and armed are set so the button is drawn pushed in.
		button.getModel().setPressed(isPressed);
		button.getModel().setArmed(isPressed);

		owner.refresh();
		return button;
	}
	
/**
*  Sets the column whose button is drawn pressed.
*/
	public void setPressedColumn(int column) {
		pressedColumn = column;
	}
	
/**
*  Moves the given column to its next state and clears the state of all other
* columns.
*/
	public void cycleState(int column) {
		// A negative column, such as -1 for no selection, leaves every state unchanged.
		if (column < 0) {
			return;
		}
		
		Object obj = null;

		// Get the button's state
		Object o = columnStates.get(new Integer(column));
		// Cycles none to include to exclude to include. cycleState never returns a column to none.
		if (o == null) {
			// Transition from None to Include
			obj = new Integer(STATE_INCLUDE);
		} else {
			if (((Integer)o).intValue() == STATE_INCLUDE) {
				// Transition from Include to Exclude
				obj = new Integer(STATE_EXCLUDE);
			} else {
				// Transition from Exclude to Include
				obj = new Integer(STATE_INCLUDE);
			}
		}

		// Clear all and only set the column requested
		columnStates.clear();
		// Any other column's state was cleared just above, so only this column now holds a state.
		columnStates.put(new Integer(column), obj);
	}
	/**
	 * A stored value other than STATE_INCLUDE reads as STATE_EXCLUDE.
	 */
	public int getState(int column) {
		
		int state;
		Object o = columnStates.get(new Integer(column));
		if (o == null) {
			state = STATE_NONE;
		} else {
			if (((Integer)o).intValue() == STATE_INCLUDE) {
				state = STATE_INCLUDE;
			} else {
				state = STATE_EXCLUDE;
			}
		}
		return state;
	}
	
}
