package com.app.common.swing;

import java.awt.GridBagConstraints;

/**
 * Grid bag layout settings used when adding components to a form.
 */
public interface GridBagSettings {
	
	/**
	 * Callers set fields such as weightx on these constraints before adding components.
	 */
	public GridBagConstraints getConstraints();
	
	public Integer getColumn();
	
	public Integer nextColumn();
	
	public void setColumn(Integer column);
	
	public Integer getRow();
	
	public Integer nextRow();
	
	public void setRow(Integer row);

}
