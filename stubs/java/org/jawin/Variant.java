// Stand-in for jawin's org.jawin.Variant: only its ByrefHolder, the out-parameter of a COM call.
package org.jawin;

public class Variant {

	public static class ByrefHolder {
		Object ref;

		public ByrefHolder(Object initial) {
			ref = initial;
		}

		public Object getRef() {
			return ref;
		}
	}
}
