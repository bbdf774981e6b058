/*
 * Fills a text template loaded from a file. setTemplFile reads the file and parseSource records
 * each %NAME% placeholder outside braces and each {...} loop block with the placeholders inside
 * it. Callers supply simple values with setKeyValue and loop rows with setLoopKeyValue. getText
 * then renders: %DATE% and %TIME% become the current date and time, other placeholders their value
 * or empty, and each loop block repeats once per row that supplies all its placeholders.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class Template {
	String templatePath = null;
	String outputText = null;
	//%DATE%，%TIME%占位变量，%%
	HashMap simpleVars = new HashMap();
	// {%XXX%}XXXXX%YYY%{}{}
	HashMap loopBlocks = new HashMap();
	// 赋值的数据
	HashMap keyValues = new HashMap();
	/**
	 * The row that setLoopKeyValue currently fills is always the last element of loopRows;
	 * parseSource adds it as the first row.
	 */
	HashMap currentLoopRow = new HashMap();
	// 循环的每一行数据
	ArrayList loopRows = new ArrayList();
	StringBuffer rawText = new StringBuffer();
	static	Logger log = Logger.getLogger(Template.class.getName());

public void setTemplFile(String filepath,String backupfilepath) throws Exception {
	FileReader fr = null;
	LineNumberReader lnr = null;
	try {
		// The path is built under SysPara.baseRealParentPath plus "runenv\\template\\", falling
		// back to backupfilepath, and throws if neither is a regular file. Trimmed lines are
		// joined with no separator, so line breaks never reach the output.
		templatePath = SysPara.baseRealParentPath + "runenv\\template\\" + filepath;
		File f = new File(templatePath);
		if (!f.exists() || !f.isFile()) {
			templatePath = SysPara.baseRealParentPath + "runenv\\template\\" + backupfilepath;
			f = new File(templatePath);
			if (!f.exists() || !f.isFile())
				throw new Exception("模板文件" + filepath + "不存在");
		}

		fr = new FileReader(f);
		lnr = new LineNumberReader(fr);
		String s = null;
		while ((s = lnr.readLine()) != null) {
			s = s.trim();
			if (s.length() != 0 && !s.startsWith(";")) rawText.append(s);
		}
		fr.close();

		parseSource();
	}

	catch (Exception e) {
		throw e;
	}

}
/**
 * 
 * 功能：解析模版主程序
 * 
 * @throws Exception
 */
void parseSource() throws Exception {
	loopRows.add(currentLoopRow);

	StringReader sr = new StringReader(rawText.toString());
	int i;
	// Characters outside placeholders and loops are not stored here; inside a loop every
	// character, including '%', goes to loopChars. A '{' inside an open placeholder, an empty "%%"
	// or "{}", and anything left open at the end all throw.
	int curStat = 0; // 0占位符外，1占位符内
	int curStat2 = 0; // 0loop外，1loop内
	char[] chars = new char[rawText.length()];
	char[] loopChars = new char[rawText.length()];
	int counter = 0;
	int counter2 = 0;
	char c;
	while ((i = sr.read()) != -1) {
		c = (char) i;
		if (i == 65535) break;
		if (c == '%' && curStat == 0 && curStat2 == 0) {
			// 占位符开始
			chars[counter] = c;
			curStat = 1;
			counter++;

		} else if (c != '%' && curStat == 1 && c != '{' && curStat2 == 0) {
			// 占位符中
			chars[counter] = c;
			counter++;
		} else if (c == '%' && curStat == 1 && curStat2 == 0) {
			// 占位符结束
			chars[counter] = c;
			counter++;
			if (counter == 2) throw new Exception("模板文件%%之间无内容");
			String s = new String(chars, 0, counter);
			//放入占位hash map
			simpleVars.put(s, "");
			curStat = 0;
			counter = 0;
		} // 以上为处理占位符

		else if (c == '{' && curStat2 == 0) {
			// 循环开始
			if (curStat != 0) throw new Exception("模板文件格式错误");
			loopChars[counter2] = c;
			curStat2 = 1;
			counter2++;
		}
		else if (c != '{' && c != '}' && curStat2 == 1)
		{
			// 读循环内容
			loopChars[counter2] = c;
			counter2++;
		} 
		else if (c == '}' && curStat2 == 1) {
			//循环内部结束
			loopChars[counter2] = c;
			counter2++;
			if (counter2 == 2)
				throw new Exception("模板文件{}之间无内容");

			String s = new String(loopChars, 0, counter2);
			//放入循环hash map
			loopBlocks.put(s, "");
			curStat2 = 0;
			counter2 = 0;
		}

	}

	if (curStat != 0 || curStat2 != 0)
		throw new Exception("模板文件%不匹配 " + curStat + " " + curStat2);
	// Each loop block key, braces included, is mapped to the set of placeholders found inside it.
	for (Iterator it = this.loopBlocks.keySet().iterator(); it.hasNext();) {
		String s = (String) it.next();
		HashMap hm = extractPlaceholders(s);
		this.loopBlocks.put(s, hm);
	}
}

/**
 * Returns every %NAME% in s with its % signs, so "{%A%-%B%}" yields "%A%" and "%B%"; an unpaired %
 * throws.
 */
HashMap extractPlaceholders(String s) throws Exception {
	StringReader sr = new StringReader(s.toString());
	int i;
	int start = 0;
	char[] chars = new char[s.length()];
	int counter = 0;
	char c;
	HashMap hm = new HashMap();
	while ((i = sr.read()) != -1) {
		c = (char) i;
		if (i == 65535) break;
		if (c == '%' && start == 0) {
			// 占位符开始
			chars[counter] = c;
			start = 1;
			counter++;

		} else if (c != '%' && start == 1) {
			chars[counter] = c;
			counter++;
		} else if (c == '%' && start == 1) {
			// 占位符结束
			chars[counter] = c;
			counter++;
			if (counter == 2) throw new Exception("模板文件%%之间无内容");
			String key = new String(chars, 0, counter);
			hm.put(key, "");
			start = 0;
			counter = 0;
		}
	}
	if (start == 0) return hm;
	else throw new Exception("模板文件%不匹配");
}
/**
 * 
 * 功能：给简单占位符赋值
 * 
 * @param key
 *            占位变量
 * @param value
 *            真实值
 * @throws Exception
 */
public void setKeyValue(String key, String value) throws Exception {
	keyValues.put(key, value);
}
/**
 * 
 * 功能：给循环单行占位符赋值
 * 
 * @param key
 *            占位变量
 * @param value
 *            真实值
 * @throws Exception
 */
public void setLoopKeyValue(String key, String value) throws Exception {
	// A key already present in the current row starts a new row, so setting A, B, A, B gives rows
	// {A,B} and {A,B}.
	if (currentLoopRow.containsKey(key)) {
		currentLoopRow = new HashMap();
		loopRows.add(currentLoopRow);
		currentLoopRow.put(key, value);
	} else
		currentLoopRow.put(key, value);
}
/**
 * Braces and % signs are stripped before lookup. A row missing any placeholder of a block is
 * skipped, so block {%A%,} with rows A=1 and A=2 renders "1,2,". quoteReplacement keeps '$' and
 * '\' in values literal.
 */
void render() throws Exception {
	for (Iterator it = simpleVars.keySet().iterator(); it.hasNext();) {
		String key = (String) it.next();
		String key2 = key.substring(1, key.length() - 1);
		if (key2.equals("DATE")) {
			simpleVars.put(key, DateHelper.getCurDate());
			continue;
		} else if (key2.equals("TIME")) {
			simpleVars.put(key, DateHelper.getCurTime());
			continue;
		} else {
			String value = (String) keyValues.get(key2);
			if (value == null) value = "";
			simpleVars.put(key, value);
		}
	}

	HashMap loopOutputs = new HashMap();
	for (Iterator it2 = loopBlocks.keySet().iterator(); it2.hasNext();) {
		String key = (String) it2.next();
		HashMap templLoopVars = (HashMap) loopBlocks.get(key);
		String keyName = key.substring(1, key.length() - 1);

		StringBuffer outBlock = new StringBuffer();
		String s = keyName;

		for (int i = 0; i < loopRows.size(); i++) {
			HashMap lr = (HashMap) loopRows.get(i);
			boolean loopOK = true;
			for (Iterator it3 = templLoopVars.keySet().iterator(); it3.hasNext();) {
				String mykey = (String) it3.next();
				String mykey2 = mykey.substring(1, mykey.length() - 1);
				String value = (String) lr.get(mykey2);
				if (value == null) {
					loopOK = false;
					s = keyName;

					break;
				} else{
					s = s.replaceAll("%" + mykey2 + "%", Matcher.quoteReplacement(value));
				}
			}
			if (loopOK) {
				outBlock.append(s);
				s = keyName;
			}
		}
		//用循环后的字符串替换模板字符串
		loopOutputs.put(key, outBlock.toString());
	}
	// Simple placeholders are replaced first, then each loop block's text; "\\Q" makes the block
	// text match literally.
	outputText = rawText.toString();
	for (Iterator it = simpleVars.keySet().iterator(); it.hasNext();) {
		String key = (String) it.next();
		String value = (String) simpleVars.get(key);
		outputText = outputText.replaceAll(key, Matcher.quoteReplacement(value));
	}

	for (Iterator it = loopBlocks.keySet().iterator(); it.hasNext();) {
		String key = (String) it.next();
		String value = (String) loopOutputs.get(key);
		outputText = outputText.replaceAll("\\Q" + key, Matcher.quoteReplacement(value));
	}
}
/**
 * Returns its input unchanged; getText passes the rendered text through it, so a subclass can
 * override it to post-process.
 */
public String convert(String s)throws Exception{
	return s;
}
public String getText() throws Exception {
	render();
	this.outputText=convert(this.outputText);
	return outputText;
}
}
