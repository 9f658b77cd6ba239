package com.prisator;

public class EvenChecker {

	public static Boolean isEven(Integer val) {

		Boolean isEven = false;

		// Integer division truncates: 7/2*2 is 6, not 7, so only even values match.
		if ((val / 2) * 2 == val) {
			isEven = true;
		}
		return isEven;
	}

}
