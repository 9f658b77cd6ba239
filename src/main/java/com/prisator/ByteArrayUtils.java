/*
 * Static helpers for searching, comparing, slicing and splicing byte arrays; each call returns a
 * value or a new array and nothing is kept between calls.
 */
package com.prisator;

// Several utilities to deal with binary data
public class ByteArrayUtils {

	public static int indexOfText(byte[] a,int start,String t) {
		// The text is turned into bytes with the platform default charset, so a match depends on
		// that encoding.
		return indexOfBytes(a, start,t.getBytes());
	}	
	
	
	public static int indexOfBytes(byte[] a,int start,byte[] b) {
		// Must get every byte in b and find it contiguously in a
		int index = -1;
		Boolean found = false;
		// b must hold at least one byte, since b[0] is read. The scan stops where b would run past
		// the end of a. For a = {1,2,1,3} and b = {1,3}, the try at i = 0 fails at a[1], the try
		// at i = 2 matches, and 2 is returned; with no match the result is -1.
		for(int i = start; i < a.length - b.length+1 && !found; i++){
			if(a[i] == b[0]){
				// Possible Index
				index = i;
				// Look for Complete match
				int p = i;
				int q = 1;
				while(q < b.length && index > -1){
					// Possible candidate
					if(a[p+q] != b[q]){
						index = -1;
					} 
					q = q+1;
				}
				if(index > -1){
					found = true;
				}
			}			
		}		
		return index;
	}


	/**
	 * An empty array counts as all zero.
	 */
	public static Boolean isAllZero(byte[] bytes) {
		Boolean b = true;
		for(byte value: bytes){
			if(value != 0){
				b = false;
			}
		}
		return b;
	}

	public static byte[] replaceRange(byte[] pageContents, int startArg, int endArg, String string) {
		byte[] newBytes = string.getBytes();
		// endArg is used as the number of bytes dropped after startArg. With 10 bytes, startArg 2,
		// endArg 3 and "ab", the result has 9 bytes: bytes 0-1, then "ab", then bytes 5-9.
		byte[] result = new byte[pageContents.length-endArg+newBytes.length];
		int ix = 0;
		for(int k = 0; k < startArg;k++){
			result[ix] = pageContents[ix];
			ix = ix + 1;
		}
		for (byte b: newBytes){
			result[ix] = b;
			ix += 1;
		}
		for (int k = 0; startArg + endArg+k < pageContents.length; k++){
			result[ix] = pageContents[startArg + endArg+k];
			ix += 1;
		}
		return result;		
	}


	public static byte[] copyPrefix(byte[] source, int i) {
		byte prefix[] = new byte[i];
		for(int j = 0; j < i; j++){
			prefix[j] = source[j];
		}
		return prefix;	
	}

	public static byte[] copyRange(byte a[], int indexRow, int rowLength) {
		byte b[] = new byte[rowLength];
		// Positions past the end of a stay zero, so the result always has rowLength bytes.
		for(int p = 0; p+indexRow < a.length && p < rowLength; p++){
			b[p] = a[indexRow+p];
		}
		return b;
	}

	public static void printBytes(byte[] b){
		for(int i = 0; i < b.length; i++){
			System.out.println(b[i]);
		}
	}


	public static Boolean equalBytes(byte a[], byte b[]){
		Boolean r = true;
		if(a == null && b == null) return true;
		if(a == null || b == null) return false;
		if(a.length == b.length){
			for(int i = 0; i < a.length && r; i++){
				if(a[i] != b[i]) r = false;
			}
		} else {
			r = false;
		}
		return r;		
	}
}
