/*
 * Converts between streams and memory. readAllBytes drains a stream to its end in 2048-byte reads
 * and does not close it. stringToStream wraps a string's bytes, encoded with the platform default
 * charset.
 */
package com.rj.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {


	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
	    final int bufLen = 2 * 0x400;
	    byte[] buf = new byte[bufLen];
	    int readLen;
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufLen);
	    while ((readLen = inputStream.read(buf)) != -1) {
	        outputStream.write(buf, 0, readLen);
	    }

	    return outputStream.toByteArray();
	}
	
	public static InputStream stringToStream(String inputString) {
     return new ByteArrayInputStream( inputString.getBytes());
	}

   
}
