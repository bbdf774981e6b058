/*
 * Rewrites function calls in SQL text by string scanning: isnull, mid, int, str and len each have
 * a converter. The a2mysql4 variants either delegate to the a2sql4 ones or recurse until no call
 * is left. The int, str and len converters locate calls through indexOfWord, which only matches a
 * name starting at a word boundary. Every public method returns null for null input.
 */
package com.valbetro.qo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * SQL工具类，用于进行sql转换
 */
public class SqlUtil {

	/** 系统日志工具 */
	static Logger logger = Logger.getLogger(
			(SqlUtil.class.getName()));

	/**
	 * 将ASA的isnull(ylzh,0)转为标准的sql格式
	 */
	public static String a2sql4null(String sql) {
		if (sql == null) {
			return null;
		}
		String begin = "isnull(";

		// Each pass rewrites every copy of the first isnull(...) text found, and loops until none
		// is left. For example, "isnull(a) or b" becomes "a is null or b", and "isnull(a,0)"
		// becomes "coalesce(a,0)".
		while (sql.indexOf(begin) != -1) {
			// "isnull(" is seven characters, so the argument starts right after it and ends at the
			// first ")"; unlike the int, str and len converters, the search is plain indexOf.
			int i0 = sql.indexOf(begin);
			String stmt = "";
			for (int i = i0 + 7; (i < sql.length() - 1)
					&& (!sql.substring(i, i + 1).equals(")")); i++) {
				stmt += sql.substring(i, i + 1);
			}
			sql = sql.replace(begin + stmt + ")", stmt.indexOf(",") != -1 ? "coalesce(" + stmt + ")" : stmt + " is null");
		}
		return sql;
	}

	/**
	 * 将ASA的isnull(ylzh,0)转为标准的sql格式
	 */
	public static String a2mysql4null(String sql) {

		// Delegates unchanged to a2sql4null.
		return SqlUtil.a2sql4null(sql);
	}

	// mid => substring
	public static String a2sql4mid(String sql) {
		if (sql == null) {
			return null;
		}
		// Every mid( call becomes "substring(", so "mid(name,1,2)" turns into "substring(name,1,2)".
		// The arguments are left as they are.
		sql = sql.replaceAll("\\bmid\\(", "substring\\(");

		return sql;
	}

	/**
	 * 将ASA的mid(" ")转为标准的sql格式
	 */
	public static String a2mysql4mid(String sql) {

		// Delegates unchanged to a2sql4mid.
		return SqlUtil.a2sql4mid(sql);
	}

	public static String a2sql4int(String sql) {
		if (sql == null) {
			return null;
		}
		String begin = "int(";
		// Each pass replaces the leftmost whole-word "int(" call, so "int(a)" becomes
		// "convert(numeric,a)"; the argument ends at the first ")".
		while (indexOfWord(sql, begin) != -1) {
			int i0 = indexOfWord(sql, begin);

			String stmt = "";
			for (int i = i0 + 4; (i < sql.length() - 1)
					&& (!sql.substring(i, i + 1).equals(")")); i++) {
				stmt += sql.substring(i, i + 1);
			}
			String tmp = begin + stmt + ")";
			sql = sql.substring(0, i0)+"convert(numeric,"+stmt+")"+sql.substring(i0 + tmp.length());
		}
		return sql;
	}
	/**
	 * 将ASA的int(" ")转为标准的sql格式
	 */
	public static String a2mysql4int(String sql) {
		if (sql == null) {
			return null;
		}
		String begin = "int(";
		// Base case of the recursion: no whole-word call is left.
		if(indexOfWord(sql, begin) == -1){
			return sql;
		}
		int i0 = indexOfWord(sql, begin);

		String is = sql.substring(0, i0);

		String stmt = "";
		int rc = 0;
		// rc counts parentheses opened inside the argument; the ")" that takes it below zero is
		// the one closing the call.
		for (int i = i0 + 4; i < sql.length() -1 ; i++) {
			if(sql.substring(i, i + 1).equals("(")){
				rc++;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			if(sql.substring(i, i + 1).equals(")")){
				rc--;
				if(rc<0) break;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			stmt += sql.substring(i, i + 1);
		}
		// For "int(abs(x))+1", stmt is "abs(x)" and is2 is ")+1", giving
		// "convert(abs(x),signed)+1"; the original closing parenthesis is reused.
		String is2 = sql.substring(i0 + 4 + stmt.length());

		sql = is+"convert("+stmt+",signed"+is2;

		// Recursion converts any remaining calls, including an inner one in "int(int(a))", which
		// is carried into the first result.
		return a2mysql4int(sql);
	}
	/**
	 * 将ASA的str(" ")转为标准的sql格式
	 */
	public static String a2mysql4str(String sql) {
		if (sql == null) {
			return null;
		}
		String begin = "str(";
		if(indexOfWord(sql, begin) == -1){
			return sql;
		}
		int i0 = indexOfWord(sql, begin);

		String is = sql.substring(0, i0);

		String stmt = "";
		int rc = 0;
		for (int i = i0 + 4; i < sql.length() -1 ; i++) {
			if(sql.substring(i, i + 1).equals("(")){
				rc++;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			if(sql.substring(i, i + 1).equals(")")){
				rc--;
				if(rc<0) break;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			stmt += sql.substring(i, i + 1);
		}
		String is2 = sql.substring(i0 + 4 + stmt.length());

		// Same scan as the int converter, so "str(x)" becomes "convert(x,char)".
		sql = is+"convert("+stmt+",char"+is2;

		return a2mysql4str(sql);
	}
	/**
	 * 将ASA的len(" ")转为标准的sql格式
	 */
	public static String a2mysql4len(String sql) {
		if (sql == null) {
			return null;
		}
		String begin = "len(";
		if(indexOfWord(sql, begin) == -1){
			return sql;
		}
		int i0 = indexOfWord(sql, begin);

		String is = sql.substring(0, i0);

		String stmt = "";
		int rc = 0;
		for (int i = i0 + 4; i < sql.length() -1 ; i++) {
			if(sql.substring(i, i + 1).equals("(")){
				rc++;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			if(sql.substring(i, i + 1).equals(")")){
				rc--;
				if(rc<0) break;
				stmt += sql.substring(i, i + 1);
				continue;
			}
			stmt += sql.substring(i, i + 1);
		}
		String is2 = sql.substring(i0 + 4 + stmt.length());

		// Only the name is replaced, so "len(name)" becomes "length(name)".
		sql = is+"length("+stmt+is2;

		return a2mysql4len(sql);
	}

	private static int indexOfWord(String sql, String begin) {
		// The "\b" means "point(" does not match "int(", because "o" and "i" are both word
		// characters.
		Matcher m = Pattern.compile("\\b" + Pattern.quote(begin)).matcher(sql);
		return m.find() ? m.start() : -1;
	}
}
