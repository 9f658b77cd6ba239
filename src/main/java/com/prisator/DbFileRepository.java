package com.prisator;

import java.io.InputStream;
import java.sql.Connection;

// Repository of objects stored in a JDBC database
public interface DbFileRepository {

	public String toXml();
	public String getName();
	public void setName(String name);
	
	// Create
	public void createSchema(Connection c);
	
	// Update
	public void store(String key,InputStream is);
	
	// Remove
	public void dropSchema(Connection c);
	public void remove(String key);
	
}
