// Stand-in for jawin's org.jawin.COMException (a failed call through the Windows COM bridge). jawin is
// served by no registry; see DispatchPtr for what the stand-in answers.
package org.jawin;

public class COMException extends Exception {
	private static final long serialVersionUID = 1L;

	public COMException(String message) {
		super(message);
	}
}
