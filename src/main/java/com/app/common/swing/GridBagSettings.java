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
	
	public Integer getSpacingX();
	
	public Integer getSpacingY();
	
	public void setMinWidth(Integer minWidth);
	
	public Integer getMinWidth();
	
	public Integer getMinHeight();
	
	public void setMinHeight(Integer minHeight);

}
