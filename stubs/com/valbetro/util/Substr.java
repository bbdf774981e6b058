package com.valbetro.util;

/**
 * Stand-in for the maker's com.valbetro.util.Substr (not on any registry): hands out a string
 * in pieces of a given length, one piece a call, then null.
 */
public class Substr {

	String str;
	int pos;

	public Substr(String s) {
		init(s);
	}

	public void init(String s) {
		str = s == null ? "" : s;
		pos = 0;
	}

	public String getStr(int len) {
		if (pos >= str.length())
			return null;
		int end = Math.min(pos + len, str.length());
		String piece = str.substring(pos, end);
		pos = end;
		return piece;
	}
}
