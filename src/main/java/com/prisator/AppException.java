/*
 * Checked exception type whose four constructors only forward the message and cause to Exception,
 * adding no state of its own.
 */
package com.prisator;

@SuppressWarnings("serial")
public class AppException extends Exception {
	
	public AppException() {
		super();
	}
	
	public AppException(String message) {
		super(message);
	}
	
	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public AppException(Throwable cause) {
		super(cause);
	}
	
}
