/*
 * Exposes an item's title and description, and makes a copy of the item.
 */
package com.garvetor.discovery;

public  interface ItemDescriptor {


	public String getTitle();
	public String getDescription();	
	public ItemDescriptor copy();
}
