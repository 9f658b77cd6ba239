package com.prisator;

import java.sql.SQLException;

/**
 * Row set contract; abort may throw SQLException.
 */
public interface RowSetHandler{
	public void setActive(Boolean value);
	public void execute();
	public Boolean isActive();
	public Long getStartTime();
	public Long getEndTime();
	public void abort() throws SQLException;
	public void clearTimes();
}
