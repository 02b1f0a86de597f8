/*
 * Hex-encodes the SHA-1 digest of text; the tests use it to check a reward callback's validation
 * value.
 */
package com.jalreza.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {
	/**
	 * @return the lowercase hex SHA-1 of the UTF-8 text
	 */
	public static String generate(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// For a Byte, Java's %x formats a negative value as unsigned, so -1 gives "ff" and 10
			// gives "0a". The result is always 40 characters long.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
