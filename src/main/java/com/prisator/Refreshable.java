package com.prisator;

/**
 * Single-method callback with no arguments or result.
 */
public interface Refreshable {

	abstract void refresh();

}
