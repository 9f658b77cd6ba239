package com.prisator;

/**
 * Class DoublePair
 * Holds a pair of Double values
 *
 */
public class DoublePair {
	public Double first;
	public Double second;
	public DoublePair(Double first, Double second) {
		this.first = first;
		this.second = second;
	}	
}
