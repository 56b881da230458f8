/*
 * Stores timed operations: open before inserting and close afterwards; each row takes a
 * millisecond timestamp as text.
 */
package com.mitetia.mobileReplay.perfLog;

import java.sql.SQLException;

/***
 * Responsible for saving performance information.
 */
public interface PerfDataRepository  {
	void open() throws SQLException;
	void close();
	
	void insertOperation(String timeStampInMilliseconds, String operationName, long durationInMilliseconds) throws SQLException;
}
