/*
 * Resolves phone numbers and IP addresses to location codes and names using lookup tables held in
 * static maps, and rebuilds the mobile prefix tables and location columns in the database. init or
 * init_v2 fills the mobile-prefix, area-code and location-row maps; getLocation, getAreaCode,
 * getProvinceCity and getLocInfo only read those maps, so they give the fallback code or an empty
 * result until one of the init methods has run. mobileToM6M7 folds a list of seven-digit codes
 * into six-digit prefixes where all ten codes of a prefix share one location, and writes the
 * encrypted results to the m6 and m7 tables that init later reads back and decrypts. initIP loads
 * the province and country name maps and the IP range table that getLocationByIp, getcode and
 * isLegalIP depend on. The maps are plain static HashMaps, so a lookup that runs while an init
 * method is clearing and refilling them sees partial contents.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class Mobile {
	static int counter = 0;
	// areacode,locationcode
	static HashMap areaLocations = new HashMap();
	/**
	 * Location code to the whole code_city row, filled next to areaLocations; getLocInfo hands out
	 * these row objects themselves.
	 */
	static HashMap locationRows = new HashMap();
	/**
	 * Seven-character mobile prefix to location code; lookupMobileLocation checks it only after
	 * m6Codes misses.
	 */
	static HashMap m7Codes = new HashMap();
	/**
	 * Six-character mobile prefix to location code; it is checked first, so a six-digit entry wins
	 * over any seven-digit entry under it. init_v2 clears it and never refills it.
	 */
	static HashMap m6Codes = new HashMap();
	static HashMap ipCountries = new HashMap(); // IP,name

	/**
	 * Working map for mobileToM6M7: seven-digit code to location, and after consolidation the set
	 * of codes to write to m7.
	 */
	static HashMap codeLocations = new HashMap();
	/**
	 * Working map for mobileToM6M7: each code ending in 0 to the list of codes sharing its first
	 * six digits and its location, the 0-code itself first.
	 */
	static HashMap code0Groups = new HashMap();
	/**
	 * Current group for mobileToM6M7_old, shared with addToGroup; groupPrefix is null exactly when
	 * the pending map passed between them is empty.
	 */
	static String groupCode = null;
	static String groupPrefix = null;
	static String groupLocation = null;
	/**
	 * Used for every database write; the methods that declare a local QueryService named doService
	 * shadow this field, which is why they write through Mobile.doService.
	 */
	static DoService doService = new DoService();
	
	static Logger log = Logger.getLogger(Mobile.class.getName());
	/**
	 * Guards the debug logging in getLocation and lookupMobileLocation; nothing in this class sets
	 * it to true.
	 */
	static boolean debugEnabled ;
	static {
		 log = Logger.getLogger(Mobile.class.getName());
		debugEnabled = false;
	}

	/**
	 * Picks the lookup by the number's shape: a mobile prefix (13 to 19, with or without a leading
	 * 0) goes to the prefix maps, another number starting with 0 is treated as a landline with its
	 * area code, and anything else is looked up by areacode with six padding digits appended so
	 * the three- and four-character prefix checks always have enough characters. "100100" is the
	 * fallback for null, short or unmatched input.
	 */
	public static String getLocation(String areacode, String phone) {
		
		if(debugEnabled) 
			log.debug("areaCode="+areacode+" phone="+phone);

		String result = null;
		if (phone == null)
			return "100100";
		if (phone.startsWith("013") || phone.startsWith("13")
				|| phone.startsWith("016") || phone.startsWith("16")
				|| phone.startsWith("015") || phone.startsWith("15")
				|| phone.startsWith("014") || phone.startsWith("14")
				|| phone.startsWith("017") || phone.startsWith("17")
				|| phone.startsWith("019") || phone.startsWith("19")
				|| phone.startsWith("018") || phone.startsWith("18")	)	{
			// The leading 0 is dropped so "013812345678" and "13812345678" both reach the prefix
			// maps as the same eleven-digit string; anything shorter than eleven digits after that
			// gets the fallback without a lookup.
			if (phone.startsWith("0"))	phone = phone.substring(1);
			if (phone.length() < 11) return	"100100";
			result = lookupMobileLocation(phone);
		}
		else if (phone.startsWith("0")) {

			// For example "01012345678" is tried as "010" and then "0101" in areaLocations.
			result = lookupAreaLocation(phone);
		} else {
			// 用区号
			result = lookupAreaLocation(areacode+"888888");
		}

		return result;
	}
	
	/**
	 * Returns the three- or four-character prefix that is a key in areaLocations, trying three
	 * first, so "0755..." returns "075" if that key exists and "0755" otherwise. Input of four
	 * characters or fewer gives an empty string, and a null phone throws NullPointerException on
	 * length().
	 */
	public static String getAreaCode(String phone) {		
		if (phone.length() <= 4)	return "";
			String areaS = phone.substring(0, 3);
			if (areaLocations.containsKey(areaS)) 	return areaS;
			areaS = phone.substring(0, 4);
			if (areaLocations.containsKey(areaS))	return areaS;
			return "";

	}

	/**
	 * Tries the first three characters, then the first four, against areaLocations and returns the
	 * stored location code, or "100100" when neither matches.
	 */
	static String lookupAreaLocation(String phone) {
			// Padding input of three characters or fewer to at least four keeps substring(0, 4)
			// from throwing; the padded digits never take part in a three-character match.
			if(phone.length()<=3) phone = phone+"8888";
			String areaS = phone.substring(0, 3);
			if (areaLocations.containsKey(areaS)) {
				return (String) areaLocations.get(areaS);
			}
			areaS = phone.substring(0, 4);
			if (areaLocations.containsKey(areaS)) {
				return (String) areaLocations.get(areaS);
			}
		return "100100";
	}

	/**
	 * The caller guarantees at least eleven characters, so both substrings are in range. For
	 * "13800138000" the six-digit key "138001" is tried first and "1380013" only if that misses.
	 */
	static String lookupMobileLocation(String phone) {
		if(debugEnabled) log.debug("getMobileLocation "+phone);
		// Despite its name, s7 first holds the six-character prefix and is reused for the
		// seven-character one.
		String s7 = phone.substring(0, 6);
		if (m6Codes.containsKey(s7))	return (String) m6Codes.get(s7);
		s7 = phone.substring(0, 7);
		if (m7Codes.containsKey(s7))	return (String) m7Codes.get(s7);
		//	 未找到
		return "100100";
	}
	
	/**
	 * Rebuilds the caches from the v2 mobile table and code_city. Only m7Codes is filled from the
	 * mobile rows, keyed by the "Mobile" field with "PostCode" as the location, so after this
	 * method every mobile lookup depends on the seven-character key.
	 */
	public static void init_v2() {
		QueryService doService = null;
		try {
			m6Codes.clear();
			m7Codes.clear();
			areaLocations.clear();
			locationRows.clear();

			doService = new QueryService();
			log.info("Mobile 构造   ..............");
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			String toatleId = null ;
			toatleId  = doService.getOneFieldValue(new QueryRequestLocal("qo_mobile_max"),"ID2");
			log.debug(" 最大id号  "+toatleId)	;		
			long maxRow = (long) (Double.valueOf(toatleId)*100/100.0D);
			long idStart = 0;
			long idEnd = 0;
			int perRow = 10000;
			int i = -1;
			// Reads ids in windows of 10000: window 0 covers 0 to 10000, window 1 covers 10000 to
			// 20000, and so on, each passed as idstart and idend to the query.
			while (true) {
				i++;
				idStart = i * perRow;
				idEnd =  (i + 1) * perRow;
				r = new QueryRequestLocal("qo_mobile_v2");
				r.setParameter("idstart", String.valueOf(idStart));
				r.setParameter("idend", String.valueOf(idEnd));
				r.setParameter("_ignoreMaxPageRows_","1");
				mainal = doService.getMultipleRows(r);
				// Any exception from here on skips the rest of the load and is only logged by the
				// catch below, leaving the maps with whatever was loaded before it.
				if (mainal == null)	throw new Exception("Mobile error: mainal==null");
				al = (ArrayList) mainal.get(0);
				if (al == null)  throw new Exception("Mobile error: al==null");
		
				// The first window that returns no rows ends the mobile load, so rows whose ids
				// lie after a window of 10000 ids with no rows are not read.
				if (al.size() == 0) {
					 log.info("Mobile 构造 OK,   m7="+ m7Codes.size());
					 break; 
				}
		
				for (int i2 = 0; i2 < al.size(); i2++) {
					com.valbetro.qo.util.MyHashMap hp = (com.valbetro.qo.util.MyHashMap) al.get(i2);
					String phonecode = hp.get2("Mobile");
					String location = hp.get2("PostCode");
					m7Codes.put(phonecode, location);
					// Only the two strings are kept, so the row map is emptied once its values are
					// copied.
					hp.clear();
					hp = null;
				}// for
				al.clear();al=null;
				log.info("sleep ") ;
				// Pauses six seconds between windows, so a load of N windows takes at least 6·N
				// seconds.
				Thread.sleep(6000);
				log.info("sleep  ok ") ;
			}// while
			// 加载区号
			mainal = doService.getMultipleRows(new QueryRequestLocal("code_city"));
				// Area-code rows are loaded after the mobile prefixes; each row feeds both
				// areaLocations and locationRows.
				al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("areaPhone error: al==null");
	
			for (int i2 = 0; i2 < al.size(); i2++) {
				com.valbetro.qo.util.MyHashMap	hp = (com.valbetro.qo.util.MyHashMap) al.get(i2);
				String code = (String) hp.get2("id_phonecode");
				String location = (String) hp.get2("id_location");
				areaLocations.put(code, location);
				// The row is kept as the value in locationRows, which is why this loop does not
				// clear it as the mobile loop does.
				locationRows.put(location,hp);
			}// for
			al.clear();
			al=null;
			log.info("Mobile inited area="+areaLocations.size());

		} catch (Exception e) {
			// Failures are logged and not rethrown, so callers cannot tell a partial load from a
			// complete one.
			log.error("Mobile init err " + e);
		} finally {
			closeQuietly(doService);
		}
	}

	/**
	 * Rebuilds the caches from the m6 and m7 tables and code_city. Stored prefixes are encrypted
	 * and are decrypted with Crypt's key before becoming map keys, matching the encryption that
	 * mobileToM6M7 applies when it writes those tables.
	 */
	public static void init() {
		QueryService doService = null;

		try {
			m6Codes.clear();
			m7Codes.clear();
			areaLocations.clear();
			locationRows.clear();

			doService = new QueryService();
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			com.valbetro.qo.util.MyHashMap	hp = null;
			
			r = new QueryRequestLocal("qo_m6");
			mainal = doService.getMultipleRows(r);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			Thread.sleep(5000);
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");
			for (int i = 0; i < al.size(); i++) {
				 hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				 String phonecode1 = hp.get2("codes");			
				String location1 = hp.get2("id_location");
				// The stored "codes" value is ciphertext; the decrypted prefix is what
				// lookupMobileLocation compares against.
				String phonecode2 = Crypt.decrypt(Crypt.getKey(), phonecode1);				
					m6Codes.put(phonecode2, location1);
					if(phonecode2.startsWith("135100")) {
						log.debug("m6 put code" + phonecode2 + " " + location1);						
					}				
				hp.clear();
				hp = null;
			}// for
			al.clear();
			al=null;

			// Same decrypt-and-store pass as above, for the seven-character prefixes.
			mainal = doService.getMultipleRows(new QueryRequestLocal("qo_m7"));
			if (mainal == null)	throw new Exception("Mobile error: mainal==null");
				al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");

			for (int i1 = 0; i1 < al.size(); i1++) {
				hp = (com.valbetro.qo.util.MyHashMap) al.get(i1);
				String phonecode1 = (String) hp.get2("codes");			
				String location1 = (String) hp.get2("id_location");
				String phonecode2 = Crypt.decrypt(Crypt.getKey(), phonecode1);				
					m7Codes.put(phonecode2, location1);
					if(phonecode2.startsWith("135100")) {
						log.debug("m6 put code" + phonecode2 + " " + location1);						
					}				
				hp.clear();
				hp = null;
			}// for
			al.clear();
			al=null;
			log.info("Mobile 构造  m6=" + m6Codes.size() + " m7=" + m7Codes.size());

			// 加载区号
			mainal = doService.getMultipleRows(new QueryRequestLocal("code_city"));
				al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("areaPhone error: al==null");
	
			// As in init_v2, each row goes to both maps and stays referenced by locationRows, so
			// it is not cleared.
			for (int i2 = 0; i2 < al.size(); i2++) {
					hp = (com.valbetro.qo.util.MyHashMap) al.get(i2);
				String code = (String) hp.get2("id_phonecode");
				String location = (String) hp.get2("id_location");
				areaLocations.put(code, location);
				locationRows.put(location,hp);
			}// for
			
			log.info("Mobile inited area="+areaLocations.size());
			al.clear();
			al=null;

		} catch (Exception e) {
			log.error("Mobile init err " + e);
		} finally {
			closeQuietly(doService);
		}
	}

	/**
	 * Returns the code_city names of the resolved location, the name_location3 field followed by a
	 * space and name_location2, or an empty string when the resolved code, including the fallback,
	 * has no row.
	 */
	public static String getProvinceCity(String areacode, String phone) {
		String phoneLocation = getLocation(areacode, phone);
		com.valbetro.qo.util.MyHashMap locHP = getLocInfo(phoneLocation);
		if (locHP == null)	return "";
		else
			return locHP.get2("name_location3") + " " + locHP.get2("name_location2");
	}

	public static String getProvinceCityByLoc(String phoneLocation) {
		com.valbetro.qo.util.MyHashMap locHP = getLocInfo(phoneLocation);
		if (locHP == null) 	return "";
		else
			return locHP.get2("name_location3") + " " + locHP.get2("name_location2");
	}

	/**
	 * Returns the row stored by the last init for that code, or null; callers receive the cached
	 * object, so changes they make to it are visible to later lookups.
	 */
	public static com.valbetro.qo.util.MyHashMap getLocInfo(String locationCode6) {
		return (com.valbetro.qo.util.MyHashMap) locationRows.get(locationCode6);
	}

	/**
	 * Groups decrypted codes in the order the query returns them. A code ending in 0 opens a
	 * group, and following codes with the same six-digit prefix and location join it; ten members
	 * turn the prefix into one m6 entry. Any interruption sends the pending members and the
	 * interrupting code to m7. For example 1390120 to 1390129 in a row with one location yield m6
	 * "139012"; if 1390125 had another location, 1390120 to 1390124 and 1390125 go to m7 and
	 * 1390126 to 1390129 each go to m7 on their own.
	 */
	public static void mobileToM6M7_old() {

		QueryService doService = null;
		try {
			log.info("Mobile b4  mobileToM6M7 ...");
			doService = new QueryService();
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			r = new QueryRequestLocal("qo_mobile");

			mainal = doService.getMultipleRows(r);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");
			// 分组
			StringBuffer codes = new StringBuffer();
			HashMap hpCodes = new HashMap();

			// Grouping relies on the row order: a sibling that arrives before its 0-code, or after
			// a different code breaks the run, is stored in m7 by itself.
			for (int i = 0; i < al.size(); i++) {
				com.valbetro.qo.util.MyHashMap hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				String phonecode1 = (String) hp.get2("codes");
				String location = (String) hp.get2("id_location");
				String phonecode2 = Crypt.decrypt(Crypt.getKey(), phonecode1);
				String prefix6 = phonecode2.substring(0, 6);

				if (i % 1000 == 0) {
					log.info("构造  m6=" + m6Codes.size() + " m7="
							+ m7Codes.size() + " all=" + al.size());
				}
				// 末位为0
				if (phonecode2.endsWith("0")) {
					// 第1次进来
					if (groupPrefix == null) {
						groupCode = phonecode2;
						groupPrefix = prefix6;
						groupLocation = location;
						hpCodes.put(groupCode, groupLocation);
					}
					// 不是第一次
					else if (groupPrefix != null) {
						// A new 0-code closes the group that was still open, which always has
						// fewer than ten members because addToGroup resets the group on reaching
						// ten.
						flushGroup(hpCodes);
						hpCodes.clear();
						groupCode = phonecode2;
						groupPrefix = prefix6;
						groupLocation = location;
						// 存入
						hpCodes.put(groupCode, groupLocation);
					}
				} else {					
					// A code joins only when a group is open with its exact prefix and location;
					// when a group was just completed and reset, groupPrefix is null, so the next
					// non-zero code is stored on its own.
					if (groupPrefix != null && prefix6.equals(groupPrefix)
							&& location.equals(groupLocation)) {
						addToGroup(hpCodes,phonecode2,location);
					}
					// 切换时，前面所有+6 和后一个都存入m7
					else {
						// flushGroup sends the pending members to m7 but does not clear them, so
						// the map is cleared and the group fields reset below.
						flushGroup(hpCodes);
						//不一样，单独存入m7
						m7Codes.put(phonecode2, location);
						
						hpCodes.clear();
						groupCode = null;
						groupPrefix = null;
						groupLocation = null;
					}
				}
			}// for
			// The group still open at the end of the rows is written to m7 the same way.
			flushGroup(hpCodes);
			hpCodes.clear();
			groupCode = null;
			groupPrefix = null;
			groupLocation = null;

			int n1 = m6Codes.size();
			int n2 = m7Codes.size();
			int n3 = al.size();
			log.info("Mobile inited m6=" + m6Codes.size() + " m7="
					+ m7Codes.size() + " all=" + al.size());

			// Each m6 entry stands for ten codes and each m7 entry for one, so the counts should
			// add up to the row count: 1000 rows giving 90 m6 and 100 m7 entries pass (900 + 100).
			// Duplicate codes collapse in the maps and make the sum smaller.
			if ((n1 * 10 + n2) != n3)
				log.warn("Mobile init 转换有误");

			// 写到数据库
			DoResponse dp = new DoResponse();
			// Both tables are emptied before the rewrite, each on its own: a delete that finds
			// no rows fails, and that failure is ignored.
			try {
				DoRequestI dr  = new DoRequestLocal("do_fastsql_mobile");
				dr.setParameter("action", "fastSQL");
				dr.setParameter("_statement_", "delete from m6");
				Mobile.doService.execute(dr, dp);
			} catch (Exception e2) {
			}
			try {
				DoRequestI dr  = new DoRequestLocal("do_fastsql_mobile");
				dr.setParameter("action", "fastSQL");
				dr.setParameter("_statement_", "delete from m7");
				Mobile.doService.execute(dr, dp);
			} catch (Exception e2) {
			}

			// One request object is reused; every parameter is overwritten before each execute,
			// and the code is encrypted again before it is stored.
			DoRequestI dr = new DoRequestLocal("do_m6");
			Iterator it1 = m6Codes.keySet().iterator();
			dr.setParameter("action", "Insert");
			int ix = 0;
			while (it1.hasNext()) {
				String code = (String) it1.next();
				String location = (String) m6Codes.get(code);
				String encrypt = Crypt.encrypt(Crypt.getKey(), code);
				dr.setParameter("id_location", location);
				dr.setParameter("codes", encrypt);
				// sec numbers the inserted rows 0, 1, 2, … in the map's iteration order, which
				// HashMap does not fix.
				dr.setParameter("sec", String.valueOf(ix++));
				Mobile.doService.execute(dr, dp);
			}

			dr = new DoRequestLocal("do_m7");
			it1 = m7Codes.keySet().iterator();
			dr.setParameter("action", "Insert");
			int ix2 = 0;
			while (it1.hasNext()) {
				String code = (String) it1.next();
				String location = (String) m7Codes.get(code);
				String encrypt = Crypt.encrypt(Crypt.getKey(), code);
				dr.setParameter("id_location", location);
				dr.setParameter("codes", encrypt);
				dr.setParameter("sec", String.valueOf(ix2++));
				Mobile.doService.execute(dr, dp);
			}

		} catch (Exception e) {
			log.error("Mobile init err " + e);
		} finally {
			closeQuietly(doService);
		}

	}

	/**
	 * Adds a member to the pending group; keys are codes, so a repeated code does not raise the
	 * count. At ten members the group's prefix and location go to m6Codes and the group state is
	 * reset, which both callers rely on to start the next group cleanly.
	 */
	static void addToGroup(HashMap hpCodes,String altercode, String alterlocation) {
		// 存入列表
		hpCodes.put(altercode,alterlocation) ;
		// 有10个了
		if (hpCodes.size()==10) {
			m6Codes.put(groupPrefix, groupLocation);
			hpCodes.clear();
			groupCode = null;
			groupPrefix = null;
			groupLocation = null;
		}
	}

	/**
	 * Copies every pending member into m7Codes and leaves hpCodes as it is; callers clear it and
	 * reset the group fields afterwards.
	 */
	static void flushGroup(HashMap hpCodes) {
		// 不够10个，先写入m7，以后再看
		Set set = hpCodes.keySet();
		Iterator it2 = set.iterator();
		while (it2.hasNext()) {
			String code0 = (String) it2.next();
			String location0 = (String) hpCodes.get(code0);
			// 存入m7
			m7Codes.put(code0, location0);
		}
	}

	/**
	 * Closing failures are logged instead of thrown, so the finally blocks that call this do not
	 * replace the method's own outcome with a close error; a null service is ignored.
	 */
	private static void closeQuietly(QueryService qs) {
		if (qs == null) return;
		try {
			qs.close();
		} catch (Exception e) {
			log.error("Mobile close err " + e);
		}
	}

	/**
	 * Groups codes by their 0-code instead of by adjacent rows, so a sibling only has to come
	 * after its 0-code, not directly after it. A prefix whose 0-code and nine siblings all share
	 * one location becomes one m6 entry; every other code stays in codeLocations and is written to
	 * m7. It starts from whatever m6Codes, codeLocations and code0Groups already hold, since it
	 * clears none of them.
	 */
	public static void mobileToM6M7() {

		QueryService doService = null;
		try {
			log.info("Mobile b4  mobileToM6M7 ...");
			doService = new QueryService();
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			r = new QueryRequestLocal("qo_mobile");

			mainal = doService.getMultipleRows(r);
			if (mainal == null)	throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null) throw new Exception("Mobile error: al==null");

			StringBuffer codes = new StringBuffer();
			HashMap hpCodes = new HashMap();

			for (int i = 0; i < al.size(); i++) {

				com.valbetro.qo.util.MyHashMap hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				String phonecode1 = (String) hp.get2("codes");
				String location = (String) hp.get2("id_location");
				String phonecode2 = Crypt.decrypt(Crypt.getKey(), phonecode1);
				// The group key is the first six digits plus "0": for "1390127" it is "1390120".
				String code0 = phonecode2.substring(0, 6) + "0";

				if (i % 1000 == 0) {
					log.info("构造  h1="
							+ codeLocations.size() + " h2=" + code0Groups.size()
							+ " all=" + al.size());
				}

				// 末位为0
				if (phonecode2.endsWith("0")) {
					//第一个元素
					{
						// A repeated 0-code replaces its list with a new one, dropping the
						// siblings gathered for it before.
						ArrayList cl = new ArrayList();
						cl.add(phonecode2);
						code0Groups.put(phonecode2, cl);
						codeLocations.put(phonecode2, location);
					}
				} else {
					// 本手机为0的 code 存在吗
					String loc = (String) codeLocations.get(code0);
					// A sibling whose 0-code has not been seen yet is stored on its own and will
					// not count toward that prefix's group.
					if(loc==null) {
						codeLocations.put(phonecode2, location);
					}
					else {
						// location不一样,则单独写入h1,不需要代表住，此组不会被整合
						if (!location.equals(loc)) {
							// A sibling with a different location is stored on its own, so its
							// group cannot reach ten and the prefix stays in m7.
							codeLocations.put(phonecode2, location);
						}
						// 一样
						else {
							ArrayList cl = (ArrayList) code0Groups.get(code0);
							// Keys ending in 0 enter codeLocations only together with a
							// code0Groups list, so this check enforces that pairing.
							if (cl == null) 	throw new Exception("Mobile error: code0AL==null code0="+code0) ;
							cl.add(phonecode2);
						}
					}
				}
				
			}// for

			// 整合m7
			java.util.Set set = code0Groups.keySet();
			// Matching siblings were kept only in the group lists, so each group either becomes
			// one m6 entry with its 0-code removed from codeLocations, or has all its members put
			// into codeLocations under the 0-code's location.
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String code = (String) it.next();
				ArrayList cl = (ArrayList) code0Groups.get(code);
				String loc = (String) codeLocations.get(code) ;
				if (cl.size() ==10) {
					// subSequence on a String returns a String, so the m6 keys are Strings like
					// the others and the later (String) casts hold.
					m6Codes.put(code.subSequence(0, 6), loc);
					codeLocations.remove(code);
				}
				else{
					for (int i = 0; i < cl.size(); i++) {
						String it2 = (String) cl.get(i);
						codeLocations.put(it2, loc);
					}
				}
			}
			int n1 = m6Codes.size();
			int n2 = codeLocations.size();
			int n3 = al.size();
			log.info("Mobile inited m6=" + m6Codes.size() + " m7=" + codeLocations.size()	
					+ " all=" + al.size());

			// The same count check as in mobileToM6M7_old, with codeLocations playing the role of
			// m7: 95 full groups and 50 single codes match 1000 rows.
			if ((n1 * 10 + n2) != n3)
				log.warn("Mobile init 转换有误");

			// 写到数据库
			DoResponse dp = new DoResponse();
			// Both tables are emptied before the rewrite, each on its own: a delete that finds
			// no rows fails, and that failure is ignored.
			try {
				DoRequestI dr  = new DoRequestLocal("do_fastsql_mobile");
				dr.setParameter("action", "fastSQL");
				dr.setParameter("_statement_", "delete from m6");
				Mobile.doService.execute(dr, dp);
			} catch (Exception e2) {
			}
			try {
				DoRequestI dr  = new DoRequestLocal("do_fastsql_mobile");
				dr.setParameter("action", "fastSQL");
				dr.setParameter("_statement_", "delete from m7");
				Mobile.doService.execute(dr, dp);
			} catch (Exception e2) {
			}

			// m6 gets the six-digit prefixes and m7 gets the remaining seven-digit codes, each
			// encrypted before insert, which is the form init decrypts.
			DoRequestI dr = new DoRequestLocal("do_m6");
			Iterator it1 = m6Codes.keySet().iterator();
			dr.setParameter("action", "Insert");
			int ix = 0;
			while (it1.hasNext()) {
				String code = (String) it1.next();
				String location = (String) m6Codes.get(code);
				String encrypt = Crypt.encrypt(Crypt.getKey(), code);
				dr.setParameter("id_location", location);
				dr.setParameter("codes", encrypt);
				dr.setParameter("_log_", "0");
				dr.setParameter("sec", String.valueOf(ix++));
				Mobile.doService.execute(dr, dp);
				if(code.equals("135100"))
				{
					log.info("m6加入数据库 key="+code+" value="+location+" codes="+encrypt);
				}
			}

			dr = new DoRequestLocal("do_m7");
			it1 = codeLocations.keySet().iterator();
			dr.setParameter("action", "Insert");
			int ix2 = 0;
			while (it1.hasNext()) {
				String code = (String) it1.next();
				String location = (String) codeLocations.get(code);
				String encrypt = Crypt.encrypt(Crypt.getKey(), code);
				dr.setParameter("id_location", location);
				dr.setParameter("codes", encrypt);
				dr.setParameter("_log_", "0");
				dr.setParameter("sec", String.valueOf(ix2++));
				Mobile.doService.execute(dr, dp);
			}

		} catch (Exception e) {
			log.error("Mobile init err " + e);
		} finally {
			closeQuietly(doService);
		}

	}

	/**
	 * Fills id_location for mobile rows whose "codes" field is "1" by matching their city and
	 * province names against code_city, then writes the result back. All matching happens before
	 * any write, so a row that cannot be matched ends the method with the table unchanged.
	 */
	public static void updateDB() {
		QueryService doService = null;
		try {
			// Alternative city names tried when the plain city name finds no code_city row; the
			// repeated puts store the same value again and leave the map unchanged.
			HashMap fixing = new HashMap();
			fixing.put("江汉", "武汉");
			fixing.put("兴义", "黔西南");
			fixing.put("凯里", "黔东南");
			fixing.put("都匀", "黔南");
			fixing.put("吉首", "湘西");
			fixing.put("延吉", "延边");
			fixing.put("锡林浩特", "锡林");
			fixing.put("临河", "巴彦");
			fixing.put("集宁", "乌兰察布");
			fixing.put("海拉尔", "呼伦贝尔");
			fixing.put("德令哈", "海西");
			fixing.put("共和", "海南");
			fixing.put("海晏", "海北");
			fixing.put("巴彦浩特", "巴彦");
			fixing.put("乌兰浩特", "兴安盟");
			fixing.put("锡林浩特", "锡林");
			fixing.put("临河", "巴彦");
			fixing.put("集宁", "乌兰察布");
			fixing.put("西昌", "凉山");
			fixing.put("阿图什", "克州");			
			fixing.put("梅河口", "通化");
			fixing.put("潢川", "信阳");
			fixing.put("珲春", "延边");
			fixing.put("东胜", "鄂尔多斯");
			fixing.put("临河", "巴彦");
			fixing.put("临河", "巴彦");
						

			log.debug("Mobile b4 update...");
			Thread.sleep(3000);
			doService = new QueryService();
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			r = new QueryRequestLocal("qo_mobile");
			QueryRequestI r2 = null;
			r2 = new QueryRequestLocal("code_city");

			mainal = doService.getMultipleRows(r);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");
			com.valbetro.qo.util.MyHashMap hp=null;
			
			int notfound = 0;
			StringBuffer b = new StringBuffer();
			log.debug("Mobile 总行数 "+al.size());

			// First pass: only resolves locations and stores them on the row objects; the second
			// pass below does the writes.
			for (int i = 0; i < al.size(); i++) {
				hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				String code = (String) hp.get2("code");				
				if (((String) hp.get2("codes")).equals("1")) {
					{
						String city = (String) hp.get2("city");
						String province = (String) hp.get2("province");
						// Both names are matched as substrings; r2 is reused, so each row
						// overwrites the previous row's parameters.
						r2.setParameter("name_location2", "%" + city + "%");
						r2.setParameter("name_location3", "%" + province + "%");
						r2.setParameter("_log_", "0");
						com.valbetro.qo.util.MyHashMap hp2 = doService.getOneRowValue(r2);
						// 未找到
						if (hp2 == null) {
							// 尝试用修正值
							if (fixing.containsKey(city)) {
								String n1 = (String) fixing.get(city);

								r2.setParameter("name_location2", "%" + n1 + "%");
								// The retry changes only the city pattern; the province pattern
								// from the first attempt stays.
								hp2 = doService.getOneRowValue(r2);
								if (hp2 == null) {
									throw new Exception(
											"Mobile error: cant find code " + hp);
								}
							} else {
								log.error("cant find code = " + code + " hp="
										+ hp);
								notfound++;
								b.append((String) hp.get2("province")).append(" ")
										.append((String) hp.get2("city"))
										.append(",");
								// notfound is already at least 1 here, so the first unmatched city
								// without an alternative ends the method.
								if (notfound > 0) {
									log.error("b = " + b.toString());
									
									throw new Exception(
											"Mobile error: cant find code");									
								}

							}
						}
						// Stored on the row itself so the update pass can read it back from the
						// same list.
						hp.put("id_location", hp2.get("id_location"));
						if (i % 1000 == 0)
							log.info("读取匹配location i = " + i);
					}
				}
			}// for

			log.info("开始更新...");
			// Second pass: rows whose flag is not "1" get only their index parameters set and are
			// not written.
			DoRequestI dr = new DoRequestLocal("do_mobile");
			DoResponse dp = new DoResponse();
			dr.setParameter("action", "updateByIndexField");
			for (int i = 0; i < al.size(); i++) {
				hp = (com.valbetro.qo.util.MyHashMap)al.get(i);
					dr.setParameter("indexId", hp.get2("code"));
					dr.setParameter("code", hp.get2("code"));				
				if (((String) hp.get2("codes")).equals("1")) {
					dr.setParameter("area", hp.get2("area"));
					dr.setParameter("id_location", hp.get2("id_location"));
					// The flag column is overwritten with the encrypted code, so the row no longer
					// reads "1" unless the encrypted code happens to equal "1".
					dr.setParameter("codes", Crypt.encrypt(Crypt.getKey(),hp.get2("code")));					
					dr.setParameter("_log_", "0");
					Mobile.doService.execute(dr, dp);
					if (i % 1000 == 0)
						log.info("更新location i = " + i);
				}//if
			}
			

		} catch (Exception e) {
			log.error("Mobile updated! " + e);
		} finally {
			closeQuietly(doService);
		}
	}

	/**
	 * Sets PostCode on each v2 mobile row to the location of its area code, taken from
	 * dm_location. This is the PostCode value that init_v2 later loads as the mobile location.
	 */
	public static void updateDB_v2() {
		log.debug("Mobile updateDB_v2...");
		QueryService doService = null;
		try {
			HashMap hpCode2Loc = new HashMap();

			doService = new QueryService();
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			r = new QueryRequestLocal("qo_fastsql");
			// id_phonecode to id_location; a later row with the same phone code replaces the
			// earlier one.
			r.setParameter("_statement_", "select id_location,id_phonecode from dm_location");
			
			mainal = doService.getMultipleRows(r);
			if (mainal == null)	throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)	throw new Exception("Mobile error: al==null");
			com.valbetro.qo.util.MyHashMap hp = null;
			for (int i = 0; i < al.size(); i++) {
				hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				String location =  hp.get2("id_location");
				String code =  hp.get2("id_phonecode");
				hpCode2Loc.put(code,location);
			}
			log.info(hpCode2Loc);
			log.debug("Mobile b4 update...");
			Thread.sleep(3000);
			r = new QueryRequestLocal("qo_mobile_v2");
			mainal = doService.getMultipleRows(r);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");
			int notfound = 0;
			StringBuffer b = new StringBuffer();
			log.debug("Mobile 总行数 "+al.size());
			log.info("开始更新...");
			DoRequestI dr = new DoRequestLocal("do_mobile_v2");
			DoResponse dp = new DoResponse();
			dr.setParameter("action","updateByIndexField");
			for (int i = 0; i < al.size(); i++) {
				hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				String indexId = ( hp.get2("ID"));	
				// Only the looked-up area code is trimmed; the map keys are used as stored.
				String phoneCode =  hp.get2("AreaCode").trim();
				String location = (String)hpCode2Loc.get(phoneCode) ;
				// Rows with no location for their area code are logged and skipped instead of
				// ending the run.
				if(location==null || location.trim().length()==0) {
					log.info("id_location is null,phonecode ="+phoneCode);
					continue;
				}
				dr.setParameter("indexId",indexId);
				dr.setParameter("ID", indexId) ;
				dr.setParameter("PostCode", location) ;
				dr.setParameter("_log_", "0");
					Mobile.doService.execute(dr, dp);
					if (i % 1000 == 0)
						log.info("更新location i = " + i);
			}
		} catch (Exception e) {
			log.error("Mobile updated! " + e);
		} finally {
			closeQuietly(doService);
		}
	}

	/**
	 * Loads the province and country name maps, then maps each IP range start, from StartIPNum, to
	 * its Country name in ipCountries. getLocationByIp and isLegalIP use all three maps, so this
	 * must run before them.
	 */
	public static void initIP() {
		QueryService qs = null;

		try {
			
			// The name maps are filled with put and not cleared, so calling this again only writes
			// the same entries again.
			loadProvinceNames();
			loadCountryNames();
			ipCountries.clear();
			
			DoRequestI dr = new DoRequestLocal("do_fastsql");
			dr.setParameter("action","fastSQL");
			DoResponse dp = new DoResponse();
			DoService doService  = new DoService();

			qs = new QueryService();
			log.info("Mobile ip 构造   ..............");
			ArrayList mainal = null;
			ArrayList al = null;
			QueryRequestI r = null;
			r = new QueryRequestLocal("qo_ip");
			r.setParameter("_ignoreMaxPageRows_","1");

			mainal = qs.getMultipleRows(r);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");
					
			for (int i = 0; i < al.size(); i++) {
				com.valbetro.qo.util.MyHashMap hp = (com.valbetro.qo.util.MyHashMap) al.get(i);
				// StartIPNum is parsed as a double and floored to a long, which also accepts
				// values written in decimal or exponent form.
				Double d = Double.valueOf(hp.get2("StartIPNum"));
				String ip = String.valueOf((long)Math.floor(d.doubleValue())) ;				
				String name = hp.get2("Country");
									
				ipCountries.put(Long.valueOf(ip), name);
				hp.clear();
				hp = null;
				if (i % 30000 == 0)
					log.info("ip load i = " + i);
			}// for
			al.clear();
			al=null;
			
 
			log.info("Mobile ip构造 OK,   ipHP=" + ipCountries.size());
		} catch (Exception e) {
			log.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}
	}	
	 public static   long   ipToLong(String ip){   
	        long   ret   =   0;   
	        if(ip   ==   null){   
	           return   ret;   
	        }   
	        String   segs[]   =   ip.split("\\.");   
	        for(int   i   =   0;   i   <=   3;   i++){   
	           long   tmp   =  Long.parseLong(segs[i]);   
	           // The shift is 24, 16, 8, 0 for i = 0 to 3, since (3 - i) << 3 equals (3 - i)·8.
	           tmp   =   tmp   <<   ((3   -   i)   <<   3);   
	           ret   |=   tmp;   
	        }   
	        return   ret;   
	  } 
	public static String getLocationByIp(String ip) {
		long	ip2 =   ipToLong(ip);
		log.debug("check ip="+ip+" ip="+ip2) ;
		// At most 150000 map lookups are made; an address more than 149999 above the nearest
		// start, or any address when ipCountries is empty, gets the fixed fallback text.
		for(int i=0;i<150000;i++)
		{
			long ip3 =ip2-i;
			String v = (String) ipCountries.get(Long.valueOf(String.valueOf(ip3)));
			if(v!=null)
			{
				log.debug("核对 ip="+ip3+" value="+v) ;
				return v;
			}
		}
		return "未知" ;

	}
	
	/**
	 * Only the keys are used, as substrings searched in country names by getcode and isLegalIP;
	 * the value "a" is a placeholder.
	 */
	static void		loadProvinceNames() {
		provinceNames.put("北京", "a");
		provinceNames.put("天津", "a");
		provinceNames.put("河北", "a");
		provinceNames.put("山西", "a");
		provinceNames.put("内蒙古", "a");
		provinceNames.put("辽宁", "a");
		provinceNames.put("吉林", "a");
		provinceNames.put("黑龙江", "a");
		provinceNames.put("上海", "a");
		provinceNames.put("江苏", "a");
		provinceNames.put("浙江", "a");
		provinceNames.put("安徽", "a");
		provinceNames.put("福建", "a");
		provinceNames.put("江西", "a");
		provinceNames.put("山东", "a");
		provinceNames.put("河南", "a");
		provinceNames.put("湖北", "a");
		provinceNames.put("湖南", "a");
		provinceNames.put("广东", "a");
		provinceNames.put("广西", "a");
		provinceNames.put("海南", "a");
		provinceNames.put("重庆", "a");
		provinceNames.put("四川", "a");
		provinceNames.put("贵州", "a");
		provinceNames.put("云南", "a");
		provinceNames.put("西藏", "a");
		provinceNames.put("陕西", "a");
		provinceNames.put("甘肃", "a");
		provinceNames.put("青海", "a");
		provinceNames.put("宁夏", "a");
		provinceNames.put("新疆", "a");		
		provinceNames.put("中国", "a");
		}
		
	/**
	 * Two-letter code to country name. "CS" and "CZ" map to the same name, so a search by that
	 * name may return either code, depending on HashMap order.
	 */
	static void loadCountryNames() {
			countryNames.put(	"AD"	,	"安道尔"	)	;
			countryNames.put(	"AE"	,	"阿拉伯联合"	)	;
			countryNames.put(	"AF"	,	"阿富汗"	)	;
			countryNames.put(	"AG"	,	"安提瓜"	)	;
			countryNames.put(	"AI"	,	"安圭拉岛"	)	;
			countryNames.put(	"AL"	,	"阿尔巴尼亚"	)	;
			countryNames.put(	"AM"	,	"亚美尼亚"	)	;
			countryNames.put(	"AO"	,	"安哥拉"	)	;
			countryNames.put(	"AR"	,	"阿根廷"	)	;
			countryNames.put(	"AT"	,	"奥地利"	)	;
			countryNames.put(	"AU"	,	"澳大利亚"	)	;
			countryNames.put(	"AZ"	,	"阿塞拜疆"	)	;
			countryNames.put(	"BB"	,	"巴巴多斯"	)	;
			countryNames.put(	"BD"	,	"孟加拉国"	)	;
			countryNames.put(	"BE"	,	"比利时"	)	;
			countryNames.put(	"BF"	,	"布基纳法索"	)	;
			countryNames.put(	"BG"	,	"保加利亚"	)	;
			countryNames.put(	"BH"	,	"巴林"	)	;
			countryNames.put(	"BI"	,	"布隆迪"	)	;
			countryNames.put(	"BJ"	,	"贝宁"	)	;
			countryNames.put(	"BL"	,	"巴勒斯坦"	)	;
			countryNames.put(	"BM"	,	"百慕大群岛"	)	;
			countryNames.put(	"BN"	,	"文莱"	)	;
			countryNames.put(	"BO"	,	"玻利维亚"	)	;
			countryNames.put(	"BR"	,	"巴西"	)	;
			countryNames.put(	"BS"	,	"巴哈马"	)	;
			countryNames.put(	"BW"	,	"博茨瓦纳"	)	;
			countryNames.put(	"BY"	,	"白俄罗斯"	)	;
			countryNames.put(	"BZ"	,	"伯利兹"	)	;
			countryNames.put(	"CA"	,	"加拿大"	)	;
			countryNames.put(	"CF"	,	"中非共和国"	)	;
			countryNames.put(	"CG"	,	"刚果"	)	;
			countryNames.put(	"CH"	,	"瑞士"	)	;
			countryNames.put(	"CK"	,	"库克群岛"	)	;
			countryNames.put(	"CL"	,	"智利"	)	;
			countryNames.put(	"CM"	,	"喀麦隆"	)	;
			countryNames.put(	"CN"	,	"中国"	)	;
			countryNames.put(	"CO"	,	"哥伦比亚"	)	;
			countryNames.put(	"CR"	,	"哥斯达黎加"	)	;
			countryNames.put(	"CS"	,	"捷克"	)	;
			countryNames.put(	"CU"	,	"古巴"	)	;
			countryNames.put(	"CY"	,	"塞浦路斯"	)	;
			countryNames.put(	"CZ"	,	"捷克"	)	;
			countryNames.put(	"DE"	,	"德国"	)	;
			countryNames.put(	"DJ"	,	"吉布提"	)	;
			countryNames.put(	"DK"	,	"丹麦"	)	;
			countryNames.put(	"DO"	,	"多米尼加共和国"	)	;
			countryNames.put(	"DZ"	,	"阿尔及利亚"	)	;
			countryNames.put(	"EC"	,	"厄瓜多尔"	)	;
			countryNames.put(	"EE"	,	"爱沙尼亚"	)	;
			countryNames.put(	"EG"	,	"埃及"	)	;
			countryNames.put(	"ES"	,	"西班牙"	)	;
			countryNames.put(	"ET"	,	"埃塞俄比亚"	)	;
			countryNames.put(	"FI"	,	"芬兰"	)	;
			countryNames.put(	"FJ"	,	"斐济"	)	;
			countryNames.put(	"FR"	,	"法国"	)	;
			countryNames.put(	"GA"	,	"加蓬"	)	;
			countryNames.put(	"GB"	,	"英国"	)	;
			countryNames.put(	"GD"	,	"格林纳达"	)	;
			countryNames.put(	"GE"	,	"格鲁吉亚"	)	;
			countryNames.put(	"GF"	,	"法属圭亚那"	)	;
			countryNames.put(	"GH"	,	"加纳"	)	;
			countryNames.put(	"GI"	,	"直布罗陀"	)	;
			countryNames.put(	"GM"	,	"冈比亚"	)	;
			countryNames.put(	"GN"	,	"几内亚"	)	;
			countryNames.put(	"GR"	,	"希腊"	)	;
			countryNames.put(	"GT"	,	"危地马拉"	)	;
			countryNames.put(	"GU"	,	"关岛"	)	;
			countryNames.put(	"GY"	,	"圭亚那"	)	;
			countryNames.put(	"HK"	,	"香港"	)	;
			countryNames.put(	"HN"	,	"洪都拉斯"	)	;
			countryNames.put(	"HT"	,	"海地"	)	;
			countryNames.put(	"HU"	,	"匈牙利"	)	;
			countryNames.put(	"ID"	,	"印度尼西亚"	)	;
			countryNames.put(	"IE"	,	"爱尔兰"	)	;
			countryNames.put(	"IL"	,	"以色列"	)	;
			countryNames.put(	"IN"	,	"印度"	)	;
			countryNames.put(	"IQ"	,	"伊拉克"	)	;
			countryNames.put(	"IR"	,	"伊朗"	)	;
			countryNames.put(	"IS"	,	"冰岛"	)	;
			countryNames.put(	"IT"	,	"意大利"	)	;
			countryNames.put(	"JM"	,	"牙买加"	)	;
			countryNames.put(	"JO"	,	"约旦"	)	;
			countryNames.put(	"JP"	,	"日本"	)	;
			countryNames.put(	"KE"	,	"肯尼亚"	)	;
			countryNames.put(	"KG"	,	"吉尔吉斯坦"	)	;
			countryNames.put(	"KH"	,	"柬埔寨"	)	;
			countryNames.put(	"KP"	,	"朝鲜"	)	;
			countryNames.put(	"KR"	,	"韩国"	)	;
			countryNames.put(	"KT"	,	"科特迪瓦共和国"	);
			countryNames.put(	"KW"	,	"科威特"	)	;
			countryNames.put(	"KZ"	,	"哈萨克斯坦"	)	;
			countryNames.put(	"LA"	,	"老挝"	)	;
			countryNames.put(	"LB"	,	"黎巴嫩"	)	;
			countryNames.put(	"LC"	,	"圣卢西亚"	)	;
			countryNames.put(	"LI"	,	"列支敦士登"	)	;
			countryNames.put(	"LK"	,	"斯里兰卡"	)	;
			countryNames.put(	"LR"	,	"利比里亚"	)	;
			countryNames.put(	"LS"	,	"莱索托"	)	;
			countryNames.put(	"LT"	,	"立陶宛"	)	;
			countryNames.put(	"LU"	,	"卢森堡"	)	;
			countryNames.put(	"LV"	,	"拉脱维亚"	)	;
			countryNames.put(	"LY"	,	"利比亚"	)	;
			countryNames.put(	"MA"	,	"摩洛哥"	)	;
			countryNames.put(	"MC"	,	"摩纳哥"	)	;
			countryNames.put(	"MD"	,	"摩尔多瓦"	)	;
			countryNames.put(	"MG"	,	"马达加斯加"	)	;
			countryNames.put(	"ML"	,	"马里"	)	;
			countryNames.put(	"MM"	,	"缅甸"	)	;
			countryNames.put(	"MN"	,	"蒙古"	)	;
			countryNames.put(	"MO"	,	"澳门"	)	;
			countryNames.put(	"MS"	,	"蒙特塞拉特岛"	)	;
			countryNames.put(	"MT"	,	"马耳他"	)	;
			countryNames.put(	"MU"	,	"毛里求斯"	)	;
			countryNames.put(	"MV"	,	"马尔代夫"	)	;
			countryNames.put(	"MW"	,	"马拉维"	)	;
			countryNames.put(	"MK"	,	"北马其顿"	)	;
			countryNames.put(	"MX"	,	"墨西哥"	)	;
			countryNames.put(	"MY"	,	"马来西亚"	)	;
			countryNames.put(	"MZ"	,	"莫桑比克"	)	;
			countryNames.put(	"NA"	,	"纳米比亚"	)	;
			countryNames.put(	"NE"	,	"尼日尔"	)	;
			countryNames.put(	"NG"	,	"尼日利亚"	)	;
			countryNames.put(	"NI"	,	"尼加拉瓜"	)	;
			countryNames.put(	"NL"	,	"荷兰"	)	;
			countryNames.put(	"NO"	,	"挪威"	)	;
			countryNames.put(	"NP"	,	"尼泊尔"	)	;
			countryNames.put(	"NR"	,	"瑙鲁"	)	;
			countryNames.put(	"NZ"	,	"新西兰"	)	;
			countryNames.put(	"OM"	,	"阿曼"	)	;
			countryNames.put(	"PA"	,	"巴拿马"	)	;
			countryNames.put(	"PE"	,	"秘鲁"	)	;
			countryNames.put(	"PF"	,	"法属玻利尼西亚"	);
			countryNames.put(	"PG"	,	"巴布亚新几内亚"	);
			countryNames.put(	"PH"	,	"菲律宾"	)	;
			countryNames.put(	"PK"	,	"巴基斯坦"	)	;
			countryNames.put(	"PL"	,	"波兰"	)	;
			countryNames.put(	"PR"	,	"波多黎各"	)	;
			countryNames.put(	"PT"	,	"葡萄牙"	)	;
			countryNames.put(	"PY"	,	"巴拉圭"	)	;
			countryNames.put(	"QA"	,	"卡塔尔"	)	;
			countryNames.put(	"RO"	,	"罗马尼亚"	)	;
			countryNames.put(	"RU"	,	"俄罗斯"	)	;
			countryNames.put(	"SA"	,	"沙特阿拉伯"	)	;
			countryNames.put(	"SB"	,	"所罗门群岛"	)	;
			countryNames.put(	"SC"	,	"塞舌尔"	)	;
			countryNames.put(	"SD"	,	"苏丹"	)	;
			countryNames.put(	"SE"	,	"瑞典"	)	;
			countryNames.put(	"SG"	,	"新加坡"	)	;
			countryNames.put(	"SI"	,	"斯洛文尼亚"	)	;
			countryNames.put(	"SK"	,	"斯洛伐克"	)	;
			countryNames.put(	"SL"	,	"塞拉利昂"	)	;
			countryNames.put(	"SM"	,	"圣马力诺"	)	;
			countryNames.put(	"SN"	,	"塞内加尔"	)	;
			countryNames.put(	"SO"	,	"索马里"	)	;
			countryNames.put(	"SR"	,	"苏里南"	)	;
			countryNames.put(	"ST"	,	"圣多美和普林西比"	);
			countryNames.put(	"SV"	,	"萨尔瓦多"	)	;
			countryNames.put(	"SY"	,	"叙利亚"	)	;
			countryNames.put(	"SZ"	,	"斯威士兰"	)	;
			countryNames.put(	"TD"	,	"乍得"	)	;
			countryNames.put(	"TG"	,	"多哥"	)	;
			countryNames.put(	"TH"	,	"泰国"	)	;
			countryNames.put(	"TJ"	,	"塔吉克斯坦"	)	;
			countryNames.put(	"TM"	,	"土库曼斯坦"	)	;
			countryNames.put(	"TN"	,	"突尼斯"	)	;
			countryNames.put(	"TO"	,	"汤加"	)	;
			countryNames.put(	"TR"	,	"土耳其"	)	;
			countryNames.put(	"TT"	,	"特立尼达和多巴哥"	);
			countryNames.put(	"TW"	,	"台湾"	)	;
			countryNames.put(	"TZ"	,	"坦桑尼亚"	)	;
			countryNames.put(	"UA"	,	"乌克兰"	)	;
			countryNames.put(	"UG"	,	"乌干达"	)	;
			countryNames.put(	"US"	,	"美国"	)	;
			countryNames.put(	"UY"	,	"乌拉圭"	)	;
			countryNames.put(	"UZ"	,	"乌兹别克斯坦"	)	;
			countryNames.put(	"VC"	,	"圣文森特岛"	)	;
			countryNames.put(	"VE"	,	"委内瑞拉"	)	;
			countryNames.put(	"VN"	,	"越南"	)	;
			countryNames.put(	"YE"	,	"也门"	)	;
			countryNames.put(	"YU"	,	"南斯拉夫"	)	;
			countryNames.put(	"ZA"	,	"南非"	)	;
			countryNames.put(	"ZM"	,	"赞比亚"	)	;
			countryNames.put(	"ZR"	,	"扎伊尔"	)	;
			countryNames.put(	"ZW"	,	"津巴布韦"	);
	}
	
	static HashMap	provinceNames =	new	HashMap() ;
	static HashMap countryNames = new HashMap();
	static HashMap spareCache = new HashMap() ;
	
	/**
	 * Returns "CN" when the name contains any province key; otherwise the first country code whose
	 * name contains the input or is contained in it, or null. HashMap order decides which code
	 * wins when several match, and a null name throws NullPointerException.
	 */
	public static	String	getcode(String sCountryName)	{
	java.util.Set	ks	=	provinceNames.keySet();
	Iterator	it	=	ks.iterator()	;
	while(it.hasNext())	{
	String	key	=	(String)it.next();
	if(sCountryName.indexOf(key)	!=	-1){
	return	"CN";
	}
	}
	// Containment is tested both ways, so a short input such as part of a country name still finds
	// that country.
	java.util.Set	ks2	=	countryNames.keySet();
	Iterator	it2	=	ks2.iterator();	
	while(it2.hasNext()){
	String	key	=	(String)it2.next();
	String	spname	=	(String)countryNames.get(key);
	if(sCountryName.indexOf(spname)	!=	-1){
	return	key;
	}	else	if(spname.indexOf(sCountryName)	!=	-1)	{
	return	key;
	}	
	}
	return	null;
	}

	

	/**
	 * Resolves the IP's country name and checks that it fits countryCode: for "CN" the name must
	 * contain a province key, otherwise it must contain the name stored for the code. Without
	 * initIP the name maps are empty and every call returns false; a null countryCode throws
	 * NullPointerException.
	 */
	public static boolean isLegalIP(String countryCode, String ip) {
		String ipYuan = getLocationByIp(ip);
		
		if (countryCode.equals("CN")) {
			java.util.Set ks = provinceNames.keySet();
			
			Iterator it = ks.iterator();			
			while (it.hasNext()) {
				String key = (String) it.next();
				if (ipYuan.indexOf(key) != -1) return true;					
			}return false;
		} else {
			String spname = (String) countryNames.get(countryCode);
			// A code with no name entry is logged and rejected instead of matched.
			if (spname == null)	{
				log.error("isLegalIP "+" countrycode="+countryCode+" countryname="+spname);
				return false;
			}
			// 找到
			if (ipYuan.indexOf(spname) != -1) {
				return true;
			}
			log.error("isLegalIP "+" countrycode="+countryCode+" countryname="+spname+" found ip country="+ipYuan);
			return false;
		}
	}
	/**
	 * Runs CPhone.init(1) and CPhone.toCPhone on a fixed string and prints the result; exceptions
	 * are caught and only their message is printed.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("------------------------- 11");
			CPhone.init(1);
			String s1 = "22222222" ;			

			s1 = CPhone.toCPhone(s1) ;			
			
			System.out.println("--------------------------" + s1); 			
		}catch(java.lang.Exception e) {
			System.out.println("here "+4+e.getMessage());
		}		
		
	}

}
