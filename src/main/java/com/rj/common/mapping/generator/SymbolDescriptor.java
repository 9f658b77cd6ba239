/*
 * Describes an item by title and description, and links to its owning descriptor.
 */
package com.rj.common.mapping.generator;

public interface SymbolDescriptor {
	public String getTitle();

	public String getDescription();

	public SymbolDescriptor getOwner();

}
