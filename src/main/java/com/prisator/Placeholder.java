/*
 * Declares an empty public class with no fields or methods.
 */
package com.prisator;

public class Placeholder {

}
