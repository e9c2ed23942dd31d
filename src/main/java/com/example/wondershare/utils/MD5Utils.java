/*
 * Hashes a stream in 8 KB chunks and renders the digest as hex. The stream is read to its end but
 * not closed, so the caller still owns it.
 */
package com.example.wondershare.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * The MD5 of the stream's remaining bytes as 32 lower-case hex digits, or "" when the stream
	 * cannot be read.
	 */
	public static String streamToMD5(InputStream in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps leading zeros, so byte 0x0a gives "0a" and every byte adds exactly
				// two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
