package com.prisator;

/**
 * Editor contract: clear, detect changes, apply, step between repositories.
 */
public interface Editable{
	public void clear();
	public boolean hasChanges();
	public void apply();
	public DbFileRepository getPrevious();
	public DbFileRepository getNext();
}
