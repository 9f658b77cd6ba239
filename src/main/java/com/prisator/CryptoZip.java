package com.prisator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Compression and encryption of the messages between two agents (TargetPeer at both ends).
 * A message is deflated, then encrypted with AES/CBC/PKCS5Padding under a fresh random IV; the
 * result is the 16 IV bytes followed by the cipher text. decryptAndDecompress reverses it.
 */
public class CryptoZip {

	static SecureRandom random = new SecureRandom();

	/** A new random 128 bit AES key. */
	public static Key buildKey() throws IOException {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, random);
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** 16 random bytes: an AES block (IV) or a 128 bit session key. */
	public static byte[] generateIv() {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return iv;
	}

	public static byte[] compressAndEncrypt(byte[] data, SecretKeySpec key) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished()) {
			compressed.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();

		byte[] iv = generateIv();
		byte[] encrypted;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			encrypted = cipher.doFinal(compressed.toByteArray());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	public static byte[] decryptAndDecompress(byte[] data, SecretKeySpec key) throws IOException {
		Inflater inflater = new Inflater();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
			inflater.setInput(cipher.doFinal(data, 16, data.length - 16));
			byte[] chunk = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(chunk);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Truncated compressed data");
				}
				result.write(chunk, 0, n);
			}
		} catch (GeneralSecurityException | DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return result.toByteArray();
	}
}
