/*
 * Builds download URLs for attachment files. Each URL keeps the scheme, host and port of a request
 * URL and adds a folder, a table name, an optional file id and the file name. Both builders read
 * the static attachPath, return null when it is empty, and print intermediate values to standard
 * output. main serializes a small list of maps to JSON with fastjson and prints a URL built from a
 * sample request.
 */
package com.valbetro.qo.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class test2 {


	 public static String displayTime(long offset) {
	  return null;
	 }


	 /**
	  * Base folder for both URL builders; each copies it into a local before adding a trailing
	  * separator, so the field itself never changes.
	  */
	 static String  attachPath="/home/call/attachp";

	  /**
	   * Unlike the variant with a file id, this one strips every '/' from the folder before
	   * putting it in the URL.
	   */
	  public static String getAttachFileURL(String fileName, String attachTable, String requestURI)
	  {
		  String attachPath=test2.attachPath;

	    System.out.println(new StringBuffer().append("getAttachFileURL filename=").append(fileName).append(" oneDrive ").append(attachPath).append(" requesturi ").append(requestURI).toString());

	    if ((attachPath == null) || (attachPath.length() == 0)) return null;

	    if (!attachPath.endsWith(SysPara.pathSep)) attachPath = new StringBuffer().append(attachPath).append(SysPara.pathSep).toString();

	    System.out.println(new StringBuffer().append("checkFileExisted ").append(attachPath).append(attachTable).append(SysPara.pathSep).toString());

	    // Removes each '/', so /home/call/attachp becomes homecallattachp; pathSep is then
	    // appended if it is missing.
	    String path = attachPath.replaceAll("/", "").trim();

	    if (!path.endsWith(SysPara.pathSep)) {
	      path = new StringBuffer().append(path).append(SysPara.pathSep).toString();
	    }

	    System.out.println(new StringBuffer().append("path ").append(path).toString());

	    String tmpURL = requestURI;

	    // end of "scheme://host:port", the first '/' after the scheme
	    int endindex = tmpURL.indexOf(47, 8);

	    tmpURL.substring(0, endindex);

	    String url = new StringBuffer().append(tmpURL.substring(0, endindex)).append("/").append(path).append(attachTable).append("/").append(fileName.trim()).toString();

	    System.out.println(new StringBuffer().append("file uri=").append(url).toString());

	    return url;
	  }

	  /**
	   * Same shape as getAttachFileURL, but it keeps attachPath whole and adds fileID as a folder
	   * between the table and the file name.
	   */
	  public static String getAttachFileURLDate(String fileName, String attachTable, String requestURI, String fileID)
	  {

		  String attachPath=test2.attachPath;


	    if ((attachPath == null) || (attachPath.length() == 0)) return null;

	    if (!attachPath.endsWith(SysPara.pathSep)) attachPath = new StringBuffer().append(attachPath).append(SysPara.pathSep).toString();
	    String path = attachPath;

	    if (!path.endsWith(SysPara.pathSep)) {
	      path = new StringBuffer().append(path).append(SysPara.pathSep).toString();
	    }

	    System.out.println(new StringBuffer().append("path ").append(path).toString());

	    String tmpURL = requestURI;

	    int endindex = tmpURL.indexOf(47, 8);


	    // The result is prefix, then '/', then path (already ending in pathSep), then table/,
	    // fileID/ and the trimmed file name.
	    String url = new StringBuffer().append(tmpURL.substring(0, endindex)).append("/").append(path).append(attachTable).append("/").append(fileID).append("/").append(fileName.trim()).toString();

	    System.out.println(new StringBuffer().append("file uri=").append(url).toString());

	    return url;
	  }

	public static void main(String[] args)
	{
		try
		{
			List list = null;
			 list= new ArrayList();

		   HashMap dataInfo = new HashMap();
		   dataInfo.put("tongyi", "取消取消取消取消");
		   dataInfo.put("key", "取消");
		   list.add(dataInfo);

		   HashMap dataInfo2 = new HashMap();
           dataInfo2.put("tongyi", "撤销");
           dataInfo2.put("key", "撤销");
           	   list.add(dataInfo2);

		   // fastjson writes the list of two maps as a JSON array of two objects.
		   String jsonStr=JSON.toJSONString(list);
		 System.out.println("json==="+jsonStr);


		 // With the default attachPath, the printed URL ends in ques/20220101/abc.txt.
		 String url=getAttachFileURLDate("abc.txt", "ques", "http://app.example:13099/v/matn/ques_mng.jsp", "20220101");

		 System.out.println("here s"+url);
		}
		catch(Exception ex)
		{
			System.out.println("here 4"+ex.getMessage());
		}

	}


}
