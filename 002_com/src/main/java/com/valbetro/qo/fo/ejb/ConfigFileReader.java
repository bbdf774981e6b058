/*
 * Parses the file named by the request's _filename_ parameter and stores the result in the
 * response under "ArrayList". The result is a one-element list that wraps a list of rows or
 * sections. The query config's ftype picks the parser. Delimited records become one MyHashMap per
 * line, keyed by the configured field codes. The two INI-style readers return one entry per
 * section, either as a MyHashMap or as an ordered LinkedList of CodeName pairs. This is the same
 * shape that ConfigFileWriter takes from its request.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfigField;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ConfigFileReader implements FoExecutor {


	FoRequestI	request;
	FoResponseI	response;
	static Logger				logger					= Logger.getLogger(ConfigFileReader.class.getName());

	public ConfigFileReader(FoRequestI request, FoResponseI response) throws Exception {
		this.request = request;
		this.response = response;
	}

	/**
	 * Matching ignores case, and a null ftype, "R" or any unrecognised value goes to
	 * readDelimited, so only "R2" and "RLine" reach the INI parsers.
	 */
	public int execute() throws Exception {
		String ftype = request.getQueryConfig().getValue("ftype");
		if (ftype == null || ftype.equalsIgnoreCase("R")) {        //缺省部分  文件读取：解析所有字段
			return readDelimited();
		} else if (ftype.equalsIgnoreCase("R2"))
			return readIni();
		else if (ftype.equalsIgnoreCase("RLine"))
			return readLines();
		else
			return readDelimited();

	}


	public int readDelimited() throws Exception {
		ArrayList arrayList = new ArrayList();
		ArrayList array2 = new ArrayList();

		MyHashMap hashMap;

		String sBuffer;
		String lineSeperator = request.getQueryConfig().getValue("delimiter");

		// The split result is read in pairs: an even index holds the raw line as a String and the
		// next odd index holds its fields as a String[]. The list size must therefore be even, and
		// a null or empty result aborts with an exception.
		ArrayList myArray = MySplit.splitFileStrict((String) request.getParameter("_filename_") , lineSeperator,true);
		if (myArray == null || myArray.size() == 0)
			throw new Exception("文件内容为空或不存在！");
		String[] array = null;
		for (int i = 0; i < myArray.size(); i++) {
			hashMap = new MyHashMap();
			if (i % 2 == 0) {
				sBuffer = (String) myArray.get(i);//临时字符串
				hashMap.put("_oldstr_", sBuffer);
				i++;
				array = (String[]) myArray.get(i);

			}
			ArrayList arList = request.getQueryConfig().getFields();
			int iSubField = 0;
			// Columns map to configured fields by position, and the loop stops when either runs
			// out. With three fields and two columns, the third code is absent from the map; with
			// two fields and three columns, the last column is dropped.
			for (int itmp=0 ; iSubField < arList.size() && itmp < array.length; iSubField++,itmp++) {
				QueryConfigField field = (QueryConfigField) arList.get(iSubField);
				
				//过滤特殊字符
				String tmp = array[itmp] == null ? "" : array[itmp].trim();
				tmp = tmp.replaceAll("\"", "YLHWXDquot;");	//防止对后面的替换可能出现的重新替换,引入锚点
				tmp = tmp.replaceAll("'", "''");
				tmp = tmp.replaceAll("<", "YLHWXDlt;");
				tmp = tmp.replaceAll(">", "YLHWXDgt;");
				tmp = tmp.replaceAll("&", "YLHWXDamp;");
				// Tracing a<b&"c": the quotes, < and the literal & first become marker-prefixed
				// text, and then each marker turns into &, which gives a&lt;b&amp;&quot;c&quot;. A
				// single quote is doubled, so it's becomes it''s.
				tmp = tmp.replaceAll("YLHWXD","&");

				hashMap.put(field.code,tmp );

			}
			
			array2.add(hashMap);

		}
		arrayList.add(array2);

		response.setParameter("ArrayList", arrayList);
		return 0;
	}

	/**
	 * The comment prefix comes from commPrefix and defaults to ";" when null or blank, and the
	 * charset defaults to gb2312. Only _skipcomment_ equal to "true" drops comments. Lines before
	 * the first header collect in an initial map, which is added even when empty.
	 */
	public int readIni() throws Exception {
		ArrayList arrayList = new ArrayList();
		ArrayList array2 = new ArrayList();
		MyHashMap hashMap = new MyHashMap();

		String lineSeperator = request.getQueryConfig().getValue("commPrefix");		//seperatorChar 注释字符

		if (lineSeperator == null || lineSeperator.trim().length() == 0)
			lineSeperator = ";";

		String path = (String) request.getParameter("_filename_");

		boolean bSkipComment = false;
		String tmpSkipComment = (String) request.getParameter("_skipcomment_");
		if (tmpSkipComment != null && tmpSkipComment.equals("true")) {
			bSkipComment = true;
		}

		String tmpCharset = (String) request.getParameter("_charset_");
		//tmpCharset standard 标准 gb2312
		if (tmpCharset == null )
			tmpCharset = "gb2312"; //standard

		InputStreamReader rd = new InputStreamReader(new FileInputStream(path), tmpCharset);
		LineNumberReader lnr = new LineNumberReader(rd);
		try {
		String currString;
		String tmpString;

		int i = 0;
		while ((tmpString = lnr.readLine()) != null) {
			if (tmpString.trim().length() == 0)
				continue;
			if (tmpString.trim().startsWith(lineSeperator)) {
			    	if (!bSkipComment)
				    hashMap.put("_comment_" + (i++), tmpString.trim());
				continue;
			}
			currString = tmpString.trim();
			// A trailing comment is cut at the first prefix and stored ahead of its key, so a=1
			// ;note gives a _comment_ entry ";note" and then a -> "1 ".
			if (currString.indexOf(lineSeperator) != -1 && !currString.startsWith(lineSeperator)) {
				tmpString = currString.substring(currString.indexOf(lineSeperator));
			    if (!bSkipComment)
				hashMap.put("_comment_" + (i++), tmpString);
				currString = currString.substring(0, currString.indexOf(lineSeperator));
			}
			// A header closes the current map and starts a new one. [db] gives db -> _null_ and
			// [db=main] gives db -> main, and both also set _indexId_ to db.
			if (currString.trim().startsWith("[")) {
				String sSection = currString.substring(1, currString.indexOf("]"));
				array2.add(hashMap);
				hashMap = new MyHashMap();
				i = 0;

				if (sSection.indexOf("=") == -1) {
					hashMap.put(sSection, "_null_");
					hashMap.put("_indexId_", sSection);
				} else {
					hashMap.put(sSection.substring(0, sSection.indexOf("=")), sSection.substring(sSection.indexOf("=") + 1));
					hashMap.put("_indexId_", sSection.substring(0, sSection.indexOf("=")));
				}
			} else {
				// The line splits at the first = and neither side is trimmed, so "a = b" stores "a
				// " -> " b" and x=y=z stores x -> y=z. A line with no = maps the whole line to
				// _null_.
				if (currString.trim().indexOf("=") == -1) {
					hashMap.put(currString, "_null_");
				} else {
					hashMap.put(currString.substring(0, currString.indexOf("=")), currString.substring(currString.indexOf("=") + 1));
				}

			}

		}

		array2.add(hashMap);
		arrayList.add(array2);

		response.setParameter("ArrayList", arrayList);

		return 0;
		} finally {
		lnr.close();
		rd.close();
		}
	}


	/**
	 * Uses the same rules as readIni, but with a fixed ";" prefix, the platform default charset
	 * through FileReader and no way to skip comments. CodeName entries are appended in file order,
	 * so repeated keys stay as separate entries.
	 */
	public int readLines() throws Exception {
		ArrayList arrayList = new ArrayList();
		ArrayList array2 = new ArrayList();	
		LinkedList hashMap = new LinkedList();		//把hashmap内部的各元素转为LinkedList元素,这样可以保持原来在文档中的顺序

		String lineSeperator  = ";";
		String path = (String) request.getParameter("_filename_");

		FileReader rd = new FileReader(path);
		LineNumberReader lnr = new LineNumberReader(rd);
		try {
		String currString;
		String tmpString;

		int i = 0;
		while ((tmpString = lnr.readLine()) != null) {
			if (tmpString.trim().length() == 0)
				continue;
			if (tmpString.trim().startsWith(lineSeperator)) {
				hashMap.addLast(new CodeName("_comment_" + (i++), tmpString.trim()));
				continue;
			}
			currString = tmpString.trim();
			if (currString.indexOf(lineSeperator) != -1 
				&& !currString.startsWith(lineSeperator)) {
				tmpString = currString.substring(currString.indexOf(";"));
				hashMap.addLast(new CodeName("_comment_" + (i++), tmpString));
				currString = currString.substring(0, currString.indexOf(lineSeperator));
			}
			if (currString.trim().startsWith("[")) {
				String sSection = currString.substring(1, currString.indexOf("]"));
				array2.add(hashMap);
				hashMap = new LinkedList();
				i = 0;

				if (sSection.indexOf("=") == -1) {
					hashMap.addLast(new CodeName(sSection, "_null_"));
					hashMap.addLast(new CodeName("_indexId_", sSection ));
				} else {
					hashMap.addLast(new CodeName(sSection.substring(0, sSection.indexOf("=")),
					 	sSection.substring(sSection.indexOf("=") + 1)  ));
					hashMap.addLast(new CodeName("_indexId_", sSection.substring(0, sSection.indexOf("=")) ));
				}
			} else {
				if (currString.trim().indexOf("=") == -1) {
					hashMap.addLast(new CodeName(currString, "_null_"));
				} else {
					hashMap.addLast(new CodeName(currString.substring(0, currString.indexOf("=")), 
						currString.substring(currString.indexOf("=") + 1)));
				}

			}
		}

		array2.add(hashMap);
		arrayList.add(array2);

		response.setParameter("ArrayList", arrayList);

		return 0;
		} finally {
		lnr.close();
		rd.close();
		}
	}
	
}
