package com.prisator;

import java.sql.SQLException;

/**
 * Row set contract; commit may throw SQLException.
 */
public interface RowSetHandler{
	public void setActive(Boolean value);
	public void reset();
	public Boolean isActive();
	public Long getTotal();
	public Long getCount();
	public void commit() throws SQLException;
	public void close();
}
