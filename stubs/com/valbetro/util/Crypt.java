package com.valbetro.util;

/**
 * Stand-in for the maker's com.valbetro.util.Crypt (not on any registry). Its own
 * deterministic, reversible cipher for the data the callers encode and decode (passwords,
 * phone numbers, codes): bytes XORed with a stream drawn from the key, written as upper-case
 * hex. encrypt_2 writes the same hex in groups of six joined by '-'.
 */
public class Crypt {

	static final String KEY = "qo-local-key";

	public static String getKey() {
		return KEY;
	}

	public static String encrypt(String key, String s) {
		if (s == null)
			return null;
		return toHex(xor(key, s.getBytes(utf8())));
	}

	public static String decrypt(String key, String s) {
		if (s == null)
			return null;
		return new String(xor(key, fromHex(s)), utf8());
	}

	public static String encrypt_2(String key, String s) {
		String hex = encrypt(key, s);
		if (hex == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hex.length(); i += 6) {
			if (i > 0)
				sb.append('-');
			sb.append(hex.substring(i, Math.min(i + 6, hex.length())));
		}
		return sb.toString();
	}

	public static String decrypt_2(String key, String s) {
		if (s == null)
			return null;
		return decrypt(key, s.replaceAll("-", ""));
	}

	static java.nio.charset.Charset utf8() {
		return java.nio.charset.Charset.forName("UTF-8");
	}

	static byte[] xor(String key, byte[] b) {
		byte[] k = (key == null || key.length() == 0 ? KEY : key).getBytes(utf8());
		byte[] r = new byte[b.length];
		int state = k.length;
		for (int i = 0; i < b.length; i++) {
			state = (state * 31 + k[i % k.length] + i) & 0xff;
			r[i] = (byte) (b[i] ^ state);
		}
		return r;
	}

	static String toHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String h = Integer.toHexString(b[i] & 0xff).toUpperCase();
			if (h.length() == 1)
				sb.append('0');
			sb.append(h);
		}
		return sb.toString();
	}

	static byte[] fromHex(String s) {
		int n = s.length() / 2;
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++) {
			try {
				r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
			} catch (NumberFormatException e) {
				r[i] = 0;
			}
		}
		return r;
	}
}
