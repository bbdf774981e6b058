package com.valbetro.util;

/**
 * Stand-in for the maker's com.valbetro.util.Crypt (not on any registry). Its own
 * deterministic, reversible cipher for the data the callers encode and decode (passwords,
 * phone numbers, codes): bytes XORed with a stream drawn from the key, written as upper-case
 * hex. encrypt_2 pads to 8-byte blocks, mixes the bytes and writes the hex in groups of six
 * joined by '-'.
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
		if (s == null)
			return null;
		// padded to whole 8-byte blocks (each pad byte holds the pad length), so the text has
		// the lengths CPhone.isEncryptedPhone expects: 18 chars for up to 7 bytes, 37 for 8..15
		byte[] b = s.getBytes(utf8());
		int p = 8 - b.length % 8;
		byte[] pb = new byte[b.length + p];
		System.arraycopy(b, 0, pb, 0, b.length);
		for (int i = b.length; i < pb.length; i++)
			pb[i] = (byte) p;
		String hex = toHex(mix(xor(key, pb), false));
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
		byte[] b = xor(key, mix(fromHex(s.replaceAll("-", "")), true));
		int n = b.length;
		int p = n > 0 ? b[n - 1] : 0;
		if (n % 8 == 0 && p >= 1 && p <= 8) {
			boolean padded = true;
			for (int i = n - p; i < n; i++)
				if (b[i] != p)
					padded = false;
			if (padded)
				n -= p;
		}
		return new String(b, 0, n, utf8());
	}

	static final int[] SBOX = new int[256];
	static {
		for (int i = 0; i < 256; i++)
			SBOX[i] = i;
		for (int i = 255, r = 7; i > 0; i--) {
			r = (r * 1103515245 + 12345) & 0x7fffffff;
			int j = r % (i + 1), t = SBOX[i];
			SBOX[i] = SBOX[j];
			SBOX[j] = t;
		}
	}

	// encrypt_2: chains every byte into all the others (forward, then backward), so texts that
	// differ in one place differ everywhere (CPhone builds its digit tables from this text)
	static byte[] mix(byte[] b, boolean undo) {
		byte[] r = (byte[]) b.clone();
		int n = r.length;
		if (!undo) {
			for (int i = 1; i < n; i++)
				r[i] ^= SBOX[(r[i - 1] + i) & 0xff];
			for (int i = n - 2; i >= 0; i--)
				r[i] ^= SBOX[(r[i + 1] + i) & 0xff];
		} else {
			for (int i = 0; i < n - 1; i++)
				r[i] ^= SBOX[(r[i + 1] + i) & 0xff];
			for (int i = n - 1; i > 0; i--)
				r[i] ^= SBOX[(r[i - 1] + i) & 0xff];
		}
		return r;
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
