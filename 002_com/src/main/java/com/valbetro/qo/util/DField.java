package com.valbetro.qo.util;

import com.valbetro.qo.dbo.DoRequestI;

import java.util.ArrayList;

/**
 * A "df" (dynamic field) column: one text column that holds several named values as
 * "name=value" pairs joined by ";", e.g. ext_df = "color=red;size=2".
 * Written from the request parameters named code.name (ext_df.color, ext_df.size);
 * read back into a row as code (the whole text) plus code.name for each pair.
 */
public class DField {
	String code = null;
	String value = null;

	public DField(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Puts the column and each of its pairs into a row of a query result.
	 */
	public void putInto(MyHashMap row) {
		row.put(code, value);
		if (value == null)
			return;
		String[] pairs = value.split(";");
		for (int i = 0; i < pairs.length; i++) {
			int ipos = pairs[i].indexOf("=");
			if (ipos > 0)
				row.put(code + "." + pairs[i].substring(0, ipos), pairs[i].substring(ipos + 1));
		}
	}

	/**
	 * Packs the request parameters named code.name into the column text; null when there are none.
	 */
	public String getValue(DoRequestI request) throws Exception {
		ArrayList names = request.getAllNames();
		if (names == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			if (!name.startsWith(code + "."))
				continue;
			if (sb.length() > 0)
				sb.append(";");
			sb.append(name.substring(code.length() + 1)).append("=").append(request.getParameter(name));
		}
		if (sb.length() == 0)
			return null;
		return sb.toString();
	}
}
