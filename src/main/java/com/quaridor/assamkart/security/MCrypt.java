package com.quaridor.assamkart.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC under the given key's bytes (24 characters give AES-192) and a fixed IV; the store uses
 * the same class, so what one side encrypts and sends as hex the other decrypts.
 */
public class MCrypt {

	private static final String IV = "0123456789abcdef";

	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public MCrypt(String key) {
		keySpec = new SecretKeySpec(key.getBytes(), "AES");
		ivSpec = new IvParameterSpec(IV.getBytes());
	}

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public byte[] decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(hexToBytes(hex));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
