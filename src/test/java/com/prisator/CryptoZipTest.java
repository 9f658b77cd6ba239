package com.prisator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The agent link as TargetPeer runs it: one end sends its session key and messages as Base64 text,
 * the other end decodes them with the key it received.
 */
public class CryptoZipTest {

	@Test
	public void otherEndReadsWhatOneEndSends() throws Exception {
		byte[] sessionKey = CryptoZip.generateIv();
		SecretKeySpec sender = new SecretKeySpec(sessionKey, "AES");
		SecretKeySpec receiver = new SecretKeySpec(Base64Codec.decode(Base64Codec.encode(sessionKey)), "AES");

		String message = "<Root>\t<strCommand>ConnectedMessage</strCommand>" + "x".repeat(500) + "</Root>";
		String wire = Base64Codec.encode(CryptoZip.compressAndEncrypt(message.getBytes(), sender));
		// long text is wrapped with "\n" only, which callers strip; decoding skips the breaks
		assertTrue(wire.contains("\n") || wire.length() <= 76);
		assertTrue(!wire.contains("\r"));
		assertEquals(message, new String(CryptoZip.decryptAndDecompress(Base64Codec.decode(wire), receiver)));
		assertEquals(message, new String(CryptoZip.decryptAndDecompress(Base64Codec.decode(wire.replace("\n", "")), receiver)));

		try {
			CryptoZip.decryptAndDecompress(Base64Codec.decode(wire), new SecretKeySpec(CryptoZip.generateIv(), "AES"));
			fail("read with a wrong key");
		} catch (IOException expected) {
		}
	}
}
