package com.valbetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's utility library class com.valbetro.util.ComUtil (not on any
 * registry): only the members this project calls, written from their callers.
 */
public class ComUtil {

	/** Copies a file; returns true when done. */
	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	/** Deletes a file; returns true when it is gone. */
	public static boolean delFile(String file) {
		File f = new File(file);
		return !f.exists() || f.delete();
	}

	/** True when path + file exists (with an empty file name: the folder itself). */
	public static boolean checkFileExisted(String path, String file) {
		if (file == null || file.length() == 0)
			return new File(path).exists();
		return new File(path, file).exists();
	}

	/** The part after the last dot, lower case; "" when there is none. */
	public static String getFileSuffix(String filename) {
		if (filename == null)
			return "";
		int k = filename.lastIndexOf('.');
		if (k < 0)
			return "";
		return filename.substring(k + 1).toLowerCase();
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	/** A number, signed or with a decimal point. */
	public static boolean isNumber(String s) {
		if (s == null || s.trim().length() == 0)
			return false;
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Digits only. */
	public static boolean isNumberStrict(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** A mobile number: 11 digits starting with 1, optionally with a leading 0. */
	public static boolean isMobile(String s) {
		if (s == null)
			return false;
		if (s.startsWith("0"))
			s = s.substring(1);
		return s.length() == 11 && s.startsWith("1") && isNumberStrict(s);
	}
}
