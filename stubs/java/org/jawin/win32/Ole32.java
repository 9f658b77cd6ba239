// Stand-in for jawin's org.jawin.win32.Ole32 (COM library start and stop). There is no COM here, so
// both calls do nothing; DispatchPtr answers from a local data file.
package org.jawin.win32;

import org.jawin.COMException;

public class Ole32 {

	public static void CoInitialize() throws COMException {
	}

	public static void CoUninitialize() {
	}
}
