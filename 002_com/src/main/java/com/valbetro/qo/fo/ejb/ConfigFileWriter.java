/*
 * Writes section data back to the file named by _filename_, taking the first element of the
 * request's "ArrayList" parameter as the list of sections. If the file exists, it is first copied
 * to a timestamped .bak file under the tmp directory of SysPara.baseRealParentPath and then
 * overwritten. An ftype of "RLine" writes LinkedLists of CodeName pairs through writeLineFile.
 * Every other ftype, including null, writes MyHashMap sections through writeIniFile. Each section
 * gets a blank line and a header, followed by its comments and key=value lines, all ending in
 * CRLF.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ConfigFileWriter implements FoExecutor {

	FoRequestI	request;
	FoResponseI	response;

	static Logger				logger					= Logger.getLogger(ConfigFileWriter.class.getName());

	public ConfigFileWriter(FoRequestI request, FoResponseI response) throws Exception {
		this.request = request;
		this.response = response;
	}

	// 按ftype写出配置文件
	public int execute() throws Exception {
		String ftype = request.getQueryConfig().getValue("ftype");


		ArrayList arrayList = (ArrayList) request.getParameter("ArrayList");

		if (ftype != null && ftype.equalsIgnoreCase("R2")) {
			return writeIniFile(arrayList);
		} else if (ftype != null && ftype.equalsIgnoreCase("RLine"))
			return writeLineFile(arrayList);
		else
			return writeIniFile(arrayList);
	}

	
	/**
	 * A section value of _null_ or blank gives the header [db], and any other value gives
	 * [db=main]. The _indexId_ entry and the section key are then skipped, because the header
	 * already carries them. The remaining lines follow MyHashMap's keySet order, not the order in
	 * the source file.
	 */
	public int writeIniFile(ArrayList arrayList) throws Exception {		
		ArrayList all = arrayList;
		MyHashMap tmp;

		String filename = (String) request.getParameter("_filename_");
		File f = new File(filename);

		//备份原始文件  文件名变为原文件名+备份时间：当前系统时间：天以下扩展位的和(如：200403051200888.bak )
		if (f.exists()) {
			String timeExt = DateHelper.getCurDateLongestString();
			String bakpath = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
			ComUtil.copyFile(filename, bakpath + f.getName() + "." + timeExt + ".bak");
		}

		String tmpCharset = (String) request.getParameter("_charset_");
		if (tmpCharset == null )
			tmpCharset = "gb2312"; //the charset readIni reads it with
		OutputStreamWriter wr = new OutputStreamWriter(new FileOutputStream(filename), tmpCharset);    //文件输出流
		try {

		String explain = "";
		ArrayList a = (ArrayList) all.get(0);
		for (int i = 0; a != null && i < a.size(); i++) {
			tmp = (MyHashMap) a.get(i);

			String indexKey = (String) tmp.get2("_indexId_");
			//索引部分写入配置文件


			String indexVal = (String) tmp.get2(indexKey);
			if (indexKey.length() > 0 && (indexVal.equalsIgnoreCase("_null_") || indexVal.trim().length() == 0)) {
				explain = "[" + indexKey + "]" + explain;
				wr.write("\r\n" + explain + "\r\n");     //[1][2个]中变量值为_null_的情况之一[索引部分]
				explain = "";
			} else if (indexKey.length() > 0 && !((String) tmp.get2(indexKey)).equalsIgnoreCase("_null_")) {
				explain = "[" + indexKey + "=" + tmp.get2(indexKey) + "]" + explain;
				wr.write("\r\n" + explain + "\r\n");
				explain = "";                            //备注部分初始为空
			}

			Iterator it = tmp.keySet().iterator();    //迭代索引值 _comment_,_indexId_,0
			while (it.hasNext()) {
				String nameField = (String) it.next();
				String nameValue = (String) tmp.get2(nameField);

				// A bare key that was read as key -> _null_ is written back as "key= ".
				if (nameValue != null && nameValue.equalsIgnoreCase("_null_"))
					nameValue = " ";

				if (nameField.startsWith("_comment_"))        //备注
					wr.write(nameValue + "\r\n");

				else if(nameField.equalsIgnoreCase("_indexId_") 
						|| nameField.equalsIgnoreCase(indexKey))
					continue;
				else {
					explain = nameField + "=" + nameValue + explain;    //key=value
					wr.write(explain + "\r\n");
					explain = "";        //备注部分初始为空
				}
			}
		}

		} finally {
			wr.close();        //关闭输出流
		}
		return 0;
	}

	/**
	 * Returns the name of the first CodeName whose trimmed code equals the trimmed argument. It
	 * returns null when nothing matches before the end of the list or before a null element.
	 */
	String findName(String code,LinkedList list){
		int count = 0;					
		Iterator iterator = list.iterator();	        
		while (iterator.hasNext() && count++<list.size()) {					
			CodeName codename = (CodeName) iterator.next();
			if (codename == null)
				break;
			String sCode = codename.getCode();
			if (sCode != null && sCode.trim().equals(code.trim())) {                    
				return codename.getName();
			}                
		}
		return null;
	}

	/**
	 * Unlike findName, this updates every matching entry rather than only the first, and it
	 * returns null in every case.
	 */
	String setName(String code,String name,LinkedList list){
		int count  = 0;					
		Iterator iterator = list.iterator();	        
		while (iterator.hasNext() && count++<list.size()) {					
			CodeName codename = (CodeName) iterator.next();
			if (codename == null)
				break;
			String sCode = codename.getCode();
			if (sCode != null && sCode.trim().equals(code.trim())) {                    
				codename.setName(name);
			}                
		}
		return null;
	}

	/**
	 * FileWriter uses the platform default charset, the same one readLines reads with. Empty lists
	 * are skipped. A list without _indexId_ gets an empty key, so no header is written and only
	 * its entries are output, as with comments that come before the first section.
	 */
	public int writeLineFile(ArrayList arrayList) throws Exception {		
		ArrayList all = arrayList;
		LinkedList tmp;
		int count = 0;

		String filename = (String) request.getParameter("_filename_");
		File f = new File(filename);

		//备份原始文件  文件名变为原文件名+备份时间：当前系统时间：天以下扩展位的和(如：200403051200888.bak )
		if (f.exists()) {
			String timeExt = DateHelper.getCurDateLongestString();
			String bakpath = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
			ComUtil.copyFile(filename, bakpath + f.getName() + "." + timeExt + ".bak");
		}

		FileWriter wr = new FileWriter(filename);    //文件输出流
		try {

		String explain = "";
		ArrayList a = (ArrayList) all.get(0);
		for (int i = 0; a != null && i < a.size(); i++) {
			tmp = (LinkedList) a.get(i);
			if(tmp.size()==0) continue;
			String indexKey = (String) findName("_indexId_",tmp);
			if (indexKey == null) indexKey = "";	//lines before the first section: comments only
			//索引部分写入配置文件


			String indexVal = (String) findName(indexKey,tmp);
			// Only the exact value _null_ gives the bare [db] form here; a blank value, which
			// writeIniFile writes as [db], comes out as [db=].
			if (indexKey.length() > 0 && (indexVal.equalsIgnoreCase("_null_")) ) {
				explain = "[" + indexKey + "]" + explain;
				wr.write("\r\n" + explain + "\r\n");     //[1][2个]中变量值为_null_的情况之一[索引部分]
				explain = "";
			} else if (indexKey.length() > 0 && !((String) findName(indexKey,tmp)).equalsIgnoreCase("_null_")) {
				explain = "[" + indexKey + "=" + findName(indexKey,tmp) + "]" + explain;
				wr.write("\r\n" + explain + "\r\n");
				explain = "";                            //备注部分初始为空
			}

			count = 0;					
			// Entries are written in list order, so comments stay next to the keys they came
			// before in the file.
			Iterator it = tmp.iterator();	        
			while (it.hasNext() && count++<tmp.size()) {					
				CodeName codename = (CodeName) it.next();
				if (codename == null)
					break;
				String nameField = codename.getCode();
				String nameValue = codename.getName();

				if (nameValue != null && nameValue.equalsIgnoreCase("_null_"))
					nameValue = " ";

				if (nameField.startsWith("_comment_"))        //备注
					wr.write(nameValue + "\r\n");

				else if(nameField.equalsIgnoreCase("_indexId_") 
						|| nameField.equalsIgnoreCase(indexKey))
					continue;
				else {
					explain = nameField + "=" + nameValue + explain;    //key=value
					wr.write(explain + "\r\n");
					explain = "";        //备注部分初始为空
				}
			}
		}

		} finally {
			wr.close();        //关闭输出流
		}
		return 0;
	}
}
