package com.prisator;

/**
 * Loader contract: clear, report completion, load, hand the loaded repository on.
 */
public interface Editable{
	public void clear();
	public boolean isDone();
	public void load();
	public DbFileRepository getData();
	public DbFileRepository takeData();
}
