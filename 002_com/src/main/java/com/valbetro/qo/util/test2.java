/*
 * Builds a list of two maps, each with tongyi and key entries, serializes it with fastjson's
 * JSON.toJSONString and prints the JSON; any exception is printed with its message.
 */
package com.valbetro.qo.util;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class test2 {
	
	/**
	 * Returns null for every input.
	 */
	public static String displayTime(long secs){
		return null;
	}

	public static void main(String args[]) {
		try {
			Connection con = null;
			Statement sm = null;

			ArrayList<HashMap> list = new ArrayList<HashMap>();
			HashMap hm = new HashMap();
			hm.put("tongyi", "取消取消取消取消");
			hm.put("key", "取消");
			list.add(hm);
			hm = new HashMap();
			hm.put("tongyi", "撤销");
			hm.put("key", "撤销");
			list.add(hm);
			// fastjson

			String json = JSON.toJSONString(list);
			System.out.println("json===" + json);
			
		} catch (Exception e) {
			System.out.println("here 4" + e.getMessage());
		}
	}

}
