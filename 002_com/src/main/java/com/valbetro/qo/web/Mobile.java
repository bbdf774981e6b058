/*
 * Resolves phone numbers and IP addresses to location codes using static in-memory maps, and
 * builds or rewrites the database tables those maps are loaded from. The lookup methods only read
 * the maps, so init or init_v2 must run before them, and initIP before getLocationByIp; until then
 * lookups fall back to 100100, an empty string or 未知. The maintenance methods read number rows
 * through QueryService and either fold them into six-digit and seven-digit prefix maps or fill in
 * location codes. They then write the results back through the shared DoService. Each loader
 * clears its maps before refilling them, and every map is a static field shared by all callers.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 号码（手机、固话）及IP到地区位置的转换。
 * <p>
 * Mobile的转换逻辑大致规则是：同一6位号段下的10个7位号码如果地区相同，
 * 将10条map成一条6位号码记录(m6)，其余的保留为7位号码记录(m7)，减少查找范围和数据库表的大小。
 */
public class Mobile {
	static int loadCounter = 0;
	// 区号转成位置常量
	static HashMap areaCodeToLocation = new HashMap();
	/**
	 * Maps a location code to its whole code_city row; getLocInfo reads it to get the province and
	 * city names.
	 */
	static HashMap locationToCityInfo = new HashMap();
	// 手机转成位置常量
	static HashMap sevenDigitToLocation = new HashMap();
	/**
	 * Maps a six-digit prefix to a location. A hit here covers all ten seven-digit numbers under
	 * that prefix, so it is checked before sevenDigitToLocation.
	 */
	static HashMap sixDigitToLocation = new HashMap();
	// ip开始值转成国家数据表
	static HashMap ipStartToCountry = new HashMap();
	// 待优化7号码到地区编号
	static HashMap pendingCodeToLocation = new HashMap();
	// m6下码为0的7位码地区有分组
	static HashMap codeToGroup = new HashMap();

	/**
	 * Holds the open group for mobileToM6M7_old and addToGroup: the number ending in 0 that
	 * started it, its six-digit prefix and its location. A null groupPrefix means no group is
	 * open.
	 */
	static String groupHeadCode = null;
	static String groupPrefix = null;
	static String groupLocation = null;

	/**
	 * Shared writer used by every method that deletes, inserts or updates rows.
	 */
	static DoService doService = new DoService();

	static Logger logger = Logger.getLogger(Mobile.class.getName());
	/**
	 * Guards the debug calls on the lookup paths so their log strings are not built on every call;
	 * nothing in this class sets it to true.
	 */
	static boolean debugEnabled = false;

	/**
	 * 根据区号和号码查询地区位置编码，查不到时返回100100
	 */
	public static String getLocation(String areaCode, String phone) {
		if (debugEnabled) {
			logger.debug(new StringBuffer("areaCode=").append(areaCode)
					.append(" phone=").append(phone).toString());
		}

		String location = null;
		// A null phone returns the not-found code at once; areaCode is not checked here.
		if (phone == null) {
			return "100100";
		}
		// 手机号码
		if (phone.startsWith("013") || phone.startsWith("13")
				|| phone.startsWith("015") || phone.startsWith("15")
				|| phone.startsWith("014") || phone.startsWith("14")
				|| phone.startsWith("017") || phone.startsWith("17")
				|| phone.startsWith("019") || phone.startsWith("19")
				|| phone.startsWith("018") || phone.startsWith("18")) {
			// Mobile prefixes are accepted with or without a leading 0. Stripping it makes both
			// forms use the same map keys, so 013912345678 becomes 13912345678.
			if (phone.startsWith("0"))
				phone = phone.substring(1);
			// At least eleven digits are required, and shorter input counts as not found. For
			// example, the ten-digit 1391234567 returns 100100, while an eleven-digit number
			// always has the seven characters lookupMobileLocation takes.
			if (phone.length() >= 11) {
				location = lookupMobileLocation(phone);
			} else {
				return "100100";
			}

		} else { // 固话，有区号
			if (phone.startsWith("0")) {
				// A leading 0 means the number carries its own area code, so 0105551234 is matched
				// on 010 first and then on 0105.
				location = lookupAreaLocation(phone);
			} else {
				// Without a leading 0 the caller's areaCode is used instead. Appending six 8s
				// gives enough characters for the four-character substring in lookupAreaLocation
				// even when areaCode is short.
				location = lookupAreaLocation(areaCode + "888888");
			}
		}

		return location;
	}

	/**
	 * Returns the three- or four-character prefix of phone that is a key of areaCodeToLocation,
	 * preferring three, so it only gives a result after init has filled the map. Input of four
	 * characters or fewer returns an empty string, which also keeps substring(0, 4) in range.
	 */
	public static String getAreaCode(String phone) {
		if (phone.length() <= 4)
			return "";
		String key = phone.substring(0, 3);
		if (areaCodeToLocation.containsKey(key))
			return key;
		key = phone.substring(0, 4);
		if (areaCodeToLocation.containsKey(key))
			return key;
		return "";
	}

	/**
	 * Tries the three-character prefix before the four-character one, so if both 010 and 0105 were
	 * keys the shorter wins. Padding with 8888 when the line has at most three characters keeps
	 * substring(0, 4) from throwing; 010 becomes 0108888 and matches on 010.
	 */
	static String lookupAreaLocation(String line) {
		if (line.length() <= 3) {
			line = line + "8888";
		}

		String key = line.substring(0, 3);
		if (areaCodeToLocation.containsKey(key)) {
			return (String) areaCodeToLocation.get(key);
		}

		key = line.substring(0, 4);
		if (areaCodeToLocation.containsKey(key)) {
			return (String) areaCodeToLocation.get(key);
		}
		return "100100";
	}

	/**
	 * Checks the six-digit map first, because one entry there stands for ten numbers, and only
	 * then the seven-digit map. For 13912345678 the keys tried are 139123 and 1391234. Callers
	 * must pass at least seven characters.
	 */
	static String lookupMobileLocation(String line) {
		if (debugEnabled)
			logger.debug("getMobileLocation " + line);
		String key = line.substring(0, 6);
		if (sixDigitToLocation.containsKey(key)) {
			return (String) sixDigitToLocation.get(key);
		}

		key = line.substring(0, 7);
		if (sevenDigitToLocation.containsKey(key)) {
			return (String) sevenDigitToLocation.get(key);
		}
		return "100100";
	}

	/**
	 * Alternative loader that fills sevenDigitToLocation straight from the Mobile and PostCode
	 * columns of qo_mobile_v2, leaves sixDigitToLocation empty, and then loads the area-code maps
	 * the same way init does. An exception is logged and ends the load, leaving whatever was put
	 * so far because the maps were cleared first.
	 */
	public static void init_v2() {
		QueryService qs = null;
		try {
			sixDigitToLocation.clear();
			sevenDigitToLocation.clear();
			areaCodeToLocation.clear();
			locationToCityInfo.clear();
			qs = new QueryService();

			logger.info("Mobile 构造   ..............");
			ArrayList reqAL = null;
			ArrayList phoneAL = null;
			String maxId = null;
			maxId = qs
					.getOneFieldValue(new QueryRequestLocal("qo_mobile_max"),
							"ID2");
			logger.debug(" 最大id号  " + maxId);

			long maxRecord = (long) (Double.valueOf(maxId) * 100 / 100);
			long sec1 = 0;
			long sec2 = 0;
			int counter = -1;

			int timeStep = 10000;

			// Pages through rows in ID windows of timeStep: counter 0 asks for idstart 0 and idend
			// 10000, counter 1 for 10000 and 20000, and so on. The loop ends at the first window
			// that returns no rows.
			while (true) {

				counter = counter + 1;
				sec1 = counter * timeStep;
				sec2 = (counter + 1) * timeStep;
				QueryRequestI qr = new QueryRequestLocal("qo_mobile_v2");
				qr.setParameter("idstart", String.valueOf(sec1));
				qr.setParameter("idend", String.valueOf(sec2));

				reqAL = qs.getMultipleRows(qr);
				if (reqAL == null) {
					throw new Exception("Mobile error: mainal==null");
				}

				phoneAL = (ArrayList) reqAL.get(0);
				if (phoneAL == null) {
					throw new Exception("Mobile error: al==null");
				}

				ArrayList all = phoneAL;

				if (all.size() == 0)
					break;
				for (int i = 0; i < all.size(); i++) {
					MyHashMap mhp = (MyHashMap) all.get(i);
					String Mobile = mhp.get2("Mobile");
					String Location = mhp.get2("PostCode");
					// A later row with the same Mobile value replaces the earlier location.
					sevenDigitToLocation.put(Mobile, Location);
				}
				logger.info("sleep ");
				// Pauses six seconds after each non-empty window, so a load of N windows takes at
				// least 6N seconds.
				Thread.sleep(6 * 1000);
				logger.info("sleep  ok ");
			}
			logger.info("Mobile 构造 OK,   m7="
					+ sevenDigitToLocation.size());

			// 区号
			phoneAL = (ArrayList) qs.getMultipleRows(new QueryRequestLocal("code_city")).get(0);

			if (phoneAL == null) {
				throw new Exception("areaPhone error: al==null");
			}
			ArrayList phones = phoneAL;

			// Each code_city row gives one area-code-to-location entry, and the whole row is kept
			// under its location for getLocInfo. When several area codes share a location, the
			// last row read wins in locationToCityInfo.
			for (int i = 0; i < phones.size(); i++) {
				MyHashMap hp = (MyHashMap) phones.get(i);
				String id_code = hp.get2("id_phonecode");
				String location = hp.get2("id_location");
				areaCodeToLocation.put(id_code, location);
				locationToCityInfo.put(location, hp);
			}

			logger.info("Mobile inited area="
					+ areaCodeToLocation.size());

		} catch (Exception e) {
			logger.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}

	}

	/**
	 * Main loader. It reads the qo_m6 and qo_m7 tables written by mobileToM6M7, decrypts each
	 * codes value back to a six- or seven-digit prefix, and fills the two prefix maps, then the
	 * area-code maps. Because the maps are cleared first, a failure part-way leaves them partly
	 * filled, and lookups return 100100 for anything not loaded.
	 */
	public static void init() {
		QueryService qs = null;
		try {
			sixDigitToLocation.clear();
			sevenDigitToLocation.clear();
			areaCodeToLocation.clear();
			locationToCityInfo.clear();
			qs = new QueryService();
			ArrayList reqAL = null;
			ArrayList phoneAL = null;

			reqAL = qs.getMultipleRows(new QueryRequestLocal("qo_m6"));
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}
			Thread.sleep(5 * 1000);
			phoneAL = (ArrayList) reqAL.get(0);
			if (phoneAL == null) {
				throw new Exception("Mobile error: al==null");
			}

			ArrayList all = phoneAL;

			for (int i = 0; i < all.size(); i++) {
				MyHashMap mhp = (MyHashMap) all.get(i);
				String codes = mhp.get2("codes");
				String Location = mhp.get2("id_location");
				// The codes column holds the prefix in encrypted form. Decrypting with the shared
				// key gives the map key, matching the encrypt call used when mobileToM6M7 writes
				// the row.
				String code = Crypt.decrypt(Crypt.getKey(), codes);
				sixDigitToLocation.put(code, Location);
				if(code.startsWith("135100"))
					logger.debug("m6 put code"+code+" "+Location );
			}

			reqAL = qs.getMultipleRows(new QueryRequestLocal("qo_m7"));
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}
			phoneAL = (ArrayList) reqAL.get(0);
			if (phoneAL == null) {
				throw new Exception("Mobile error: al==null");
			}
			all = phoneAL;
			for (int i = 0; i < all.size(); i++) {
				MyHashMap mhp = (MyHashMap) all.get(i);
				String codes = mhp.get2("codes");
				String Location = mhp.get2("id_location");
				String code = Crypt.decrypt(Crypt.getKey(), codes);
				sevenDigitToLocation.put(code, Location);
				if(code.startsWith("135100"))
					logger.debug("m6 put code"+code+" "+Location );
			}

			logger.info("Mobile 构造 " + " m6=" + sixDigitToLocation.size()
					+ " m7=" + sevenDigitToLocation.size());

			// 区号
			phoneAL = (ArrayList) qs.getMultipleRows(new QueryRequestLocal("code_city")).get(0);

			if (phoneAL == null) {
				throw new Exception("areaPhone error: al==null");
			}
			all = phoneAL;

			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String id_code = hp.get2("id_phonecode");
				String location = hp.get2("id_location");
				areaCodeToLocation.put(id_code, location);
				locationToCityInfo.put(location, hp);
			}

			logger.info("Mobile inited area="
					+ areaCodeToLocation.size());

		} catch (Exception e) {
			logger.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}

	}

	/**
	 * Chains getLocation and getLocInfo, and returns an empty string when no city row is held for
	 * the resolved location. Otherwise the result is name_location3, a space, then name_location2.
	 */
	public static String getProvinceCity(String areaCode, String phone) {
		String p = "";
		MyHashMap loc = getLocInfo(getLocation(areaCode, phone));
		if (loc == null)
			return p;
		else
			return loc.get2("name_location3") + " " + loc.get2("name_location2");

	}

	/**
	 * Same formatting as getProvinceCity, for a location code the caller already has.
	 */
	public static String getProvinceCityByLoc(String location) {
		MyHashMap loc = getLocInfo(location);
		if (loc == null)
			return "";
		else
			return loc.get2("name_location3") + " " + loc.get2("name_location2");
	}

	/**
	 * Returns the code_city row stored by init or init_v2, or null when the location was never
	 * loaded.
	 */
	public static MyHashMap getLocInfo(String loc) {
		return (MyHashMap) locationToCityInfo.get(loc);
	}

	/**
	 * Streaming version of the m6/m7 fold. It relies on qo_mobile rows arriving in order, so that
	 * each number ending in 0 comes directly before its nine siblings. The open group lives in the
	 * group fields plus the local everyPhoneToLoc, and addToGroup promotes it to
	 * sixDigitToLocation once ten numbers share the prefix and location. Afterwards the m6 and m7
	 * tables are emptied and refilled with encrypted keys.
	 */
	public static void mobileToM6M7_old() {
		QueryService qs = null;
		try {
			logger.info("Mobile b4  mobileToM6M7 ...");
			qs = new QueryService();
			ArrayList reqAL = null;
			ArrayList mainal = null;
			QueryRequestI qr = new QueryRequestLocal("qo_mobile");
			reqAL = qs.getMultipleRows(qr);
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			mainal = (ArrayList) reqAL.get(0);
			if (mainal == null) {
				throw new Exception("Mobile error: al==null");
			}

			ArrayList all = mainal;
			StringBuffer sb = new StringBuffer();
			HashMap everyPhoneToLoc = new HashMap();
			// 要转成m6、m7
			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String codes = hp.get2("codes");
				String l = hp.get2("id_location");
				String c = Crypt.decrypt(Crypt.getKey(), codes);

				String cd6 = c.substring(0, 6);
				if (i % 1000 == 0) {
					logger.info("构造 " + " m6=" + sixDigitToLocation.size()
							+ " m7=" + sevenDigitToLocation.size() + " all="
							+ all.size());
				}

				// A number ending in 0 always opens a new group. Any group still open is first
				// written to the seven-digit map as single numbers, since it never reached ten
				// members.
				if (c.endsWith("0")) {
					if (groupPrefix == null) {
						groupHeadCode = c;
						groupPrefix = cd6;
						groupLocation = l;
						everyPhoneToLoc.put(groupHeadCode, groupLocation);
					} else {
						if (groupPrefix != null) {
							flushGroupToM7(everyPhoneToLoc);
							everyPhoneToLoc.clear();

							groupHeadCode = c;
							groupPrefix = cd6;
							groupLocation = l;
							everyPhoneToLoc.put(groupHeadCode, groupLocation);
						}
					}

				} else {
					// A number not ending in 0 with no open group cannot be folded, so it goes
					// straight to the seven-digit map.
					if (groupPrefix == null) {
						flushGroupToM7(everyPhoneToLoc);
						sevenDigitToLocation.put(c, l);
						everyPhoneToLoc.clear();

						groupHeadCode = null;
						groupPrefix = null;
						groupLocation = null;

					} else if (cd6.equals(groupPrefix)
							&& l.equals(groupLocation)) {
						// For example, after 1234560 opens a group with location L, rows 1234561
						// to 1234569 with location L bring it to ten, and addToGroup stores 123456
						// to L.
						addToGroup(everyPhoneToLoc, c, l);
					} else {
						// A prefix or location mismatch closes the group: its members and this
						// number all become seven-digit entries, and folding resumes only at the
						// next number ending in 0.
						flushGroupToM7(everyPhoneToLoc);
						sevenDigitToLocation.put(c, l);
						everyPhoneToLoc.clear();

						groupHeadCode = null;
						groupPrefix = null;
						groupLocation = null;
					}

				}
			}

			// Flushes a group still open after the last row, so a trailing partial group is not
			// lost.
			flushGroupToM7(everyPhoneToLoc);
			everyPhoneToLoc.clear();
			groupHeadCode = null;
			groupPrefix = null;
			groupLocation = null;

			int m6 = sixDigitToLocation.size();
			int m7 = sevenDigitToLocation.size();
			int all_size = all.size();

			logger.info("Mobile inited m6=" + sixDigitToLocation.size()
					+ " m7=" + sevenDigitToLocation.size() + " all="
					+ all.size());

			// Each six-digit entry stands for ten input rows and each seven-digit entry for one,
			// so the sum equals the row count when every row was placed once. For example, 3
			// groups and 7 leftovers come from 37 rows. A mismatch is only logged.
			if (m6 * 10 + m7 != all_size) {
				logger.warn("Mobile init 转换有误");
			}
			// 入库了
			DoResponse response = new DoResponse();
			try {
				DoRequestI req = new DoRequestLocal("do_fastsql_mobile");
				req.setParameter("action", "fastSQL");
				req.setParameter("_statement_", "delete from m6");
				doService.execute(req, response);
			} catch (Exception e) {
			}
			try {
				DoRequestI req = new DoRequestLocal("do_fastsql_mobile");
				req.setParameter("action", "fastSQL");
				req.setParameter("_statement_", "delete from m7");
				doService.execute(req, response);
			} catch (Exception e) {
			}

			DoRequestI dReq = new DoRequestLocal("do_m6");
			// One request object is reused: each iteration overwrites id_location, codes and sec
			// before execute, and sec numbers the inserted rows from 0.
			Iterator iter = sixDigitToLocation.keySet().iterator();
			dReq.setParameter("action", "Insert");
			int sec = 0;
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String loc = (String) sixDigitToLocation.get(key);
				// Keys are stored encrypted, matching the decrypt in init.
				key = Crypt.encrypt(Crypt.getKey(), key);
				dReq.setParameter("id_location", loc);
				dReq.setParameter("codes", key);
				dReq.setParameter("sec", String.valueOf(sec++));
				doService.execute(dReq, response);
			}

			dReq = new DoRequestLocal("do_m7");
			iter = sevenDigitToLocation.keySet().iterator();
			dReq.setParameter("action", "Insert");
			sec = 0;
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String loc = (String) sevenDigitToLocation.get(key);
				key = Crypt.encrypt(Crypt.getKey(), key);
				dReq.setParameter("id_location", loc);
				dReq.setParameter("codes", key);
				dReq.setParameter("sec", String.valueOf(sec++));
				doService.execute(dReq, response);
			}
		} catch (Exception e) {
			logger.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}

	}

	/**
	 * Adds one number to the open group. At exactly ten entries it records groupPrefix under
	 * groupLocation in the six-digit map and resets the group, so no group is open until the next
	 * number ending in 0. Below ten nothing is written; the caller flushes partial groups to the
	 * seven-digit map.
	 */
	static void addToGroup(HashMap ht, String c, String l) {
		ht.put(c, l);
		if (ht.size() == 10) {
			// 添加到6里面
			sixDigitToLocation.put(groupPrefix, groupLocation);
			ht.clear();

			groupHeadCode = null;
			groupPrefix = null;
			groupLocation = null;
		}
	}

	/**
	 * Copies every buffered number to sevenDigitToLocation without clearing the buffer; callers
	 * clear it afterwards. An empty buffer writes nothing.
	 */
	static void flushGroupToM7(HashMap ht) {
		Iterator iter = ht.keySet().iterator();

		while (iter.hasNext()) {
			String k = (String) iter.next();
			String v = (String) ht.get(k);
			sevenDigitToLocation.put(k, v);
		}
	}

	/**
	 * Map-based fold that does not need a group's numbers to be adjacent, only that the number
	 * ending in 0 comes before its siblings. codeToGroup keeps, for each head number, the list of
	 * siblings with its prefix and location, while pendingCodeToLocation holds the heads and all
	 * numbers not absorbed. Full groups then move to sixDigitToLocation, and the m6 and m7 tables
	 * are rewritten.
	 */
	public static void mobileToM6M7() {
		QueryService qs = null;
		try {
			logger.info("Mobile b4  mobileToM6M7 ...");
			qs = new QueryService();
			ArrayList reqAL = null;
			ArrayList mainal = null;
			QueryRequestI qr = new QueryRequestLocal("qo_mobile");
			reqAL = qs.getMultipleRows(qr);
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			mainal = (ArrayList) reqAL.get(0);
			if (mainal == null) {
				throw new Exception("Mobile error: al==null");
			}

			ArrayList all = mainal;
			StringBuffer sb = new StringBuffer();
			HashMap code1ToL2 = new HashMap();

			// 要转成m6、m7
			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String codes = hp.get2("codes");
				String l = hp.get2("id_location");
				String c = Crypt.decrypt(Crypt.getKey(), codes);

				String cd6 = c.substring(0, 6);
				// code0 is the head of this number's group: 1234567 gives 1234560.
				String code0 = cd6 + "0";
				if (i % 1000 == 0) {
					logger.info("构造 " + " h1=" + pendingCodeToLocation.size()
							+ " h2=" + codeToGroup.size() + " all=" + all.size());
				}

				if (c.endsWith("0")) {
					// 尾数为0的号码作为分组的首号码
					ArrayList al = new ArrayList();
					al.add(c);
					codeToGroup.put(c, al);
					pendingCodeToLocation.put(c, l);
				} else {
					// A sibling read before its head finds no entry and stays a seven-digit
					// number, even if a matching head arrives later.
					String o_loc = (String) pendingCodeToLocation.get(code0);
					if (o_loc == null) {// 没有尾数为0的首号码
						pendingCodeToLocation.put(c, l);
					} else {

						if (!l.equals(o_loc)) {// 不是一个位置，不是重复的
							pendingCodeToLocation.put(c, l);
						} else {// 是重复的
							ArrayList al = (ArrayList) codeToGroup.get(code0);
							if (al == null) {
								throw new Exception(
										"Mobile error: code0AL==null code0="
												+ code0);
							} else {
								// A sibling with the head's location joins the head's list instead
								// of pendingCodeToLocation; the head itself is in both.
								al.add(c);
							}
						}

					}
				}
			}

			Iterator iter = codeToGroup.keySet().iterator();
			// 所有可以优化的移动到m6
			while (iter.hasNext()) {
				String c = (String) iter.next();
				ArrayList al = (ArrayList) codeToGroup.get(c);
				String l = (String) pendingCodeToLocation.get(c);
				// A list of ten means the head and all nine siblings share one location, so the
				// six-digit prefix replaces them and the head's pending entry is removed; 1234560
				// to 1234569 all at L give 123456 to L. A shorter list, say 1234560 to 1234564,
				// puts each member back under the head's location.
				if (al.size() == 10) {
					// String.subSequence returns a String, so this key matches the String keys
					// used by lookupMobileLocation.
					sixDigitToLocation.put(c.subSequence(0, 6), l);
					pendingCodeToLocation.remove(c);
				} else {// 其余的又不重复了，那么放回pendingCodeToLocation
					for (int i = 0; i < al.size(); i++) {
						String addBackCode = (String) al.get(i);
						pendingCodeToLocation.put(addBackCode, l);
					}
				}
			}

			int m6 = sixDigitToLocation.size();
			int m7 = pendingCodeToLocation.size();
			int all_size = all.size();

			logger.info("Mobile inited m6=" + sixDigitToLocation.size()
					+ " m7=" + pendingCodeToLocation.size() + " all="
					+ all.size());

			// Same count check as in the streaming fold: ten rows per six-digit entry plus one per
			// remaining number.
			if (m6 * 10 + m7 != all_size) {
				logger.warn("Mobile init 转换有误");
			}
			// 入库了
			DoResponse response = new DoResponse();
			// Each table is cleared on its own; an error from clearing one (an empty table) is ignored.
			try {
				DoRequestI req = new DoRequestLocal("do_fastsql_mobile");
				req.setParameter("action", "fastSQL");
				req.setParameter("_statement_", "delete from m6");
				doService.execute(req, response);
			} catch (Exception e) {
			}
			try {
				DoRequestI req = new DoRequestLocal("do_fastsql_mobile");
				req.setParameter("action", "fastSQL");
				req.setParameter("_statement_", "delete from m7");
				doService.execute(req, response);
			} catch (Exception e) {
			}

			DoRequestI dReq = new DoRequestLocal("do_m6");
			iter = sixDigitToLocation.keySet().iterator();
			dReq.setParameter("action", "Insert");
			int sec = 0;
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String loc = (String) sixDigitToLocation.get(key);
				// The plain key is kept for the check below, while only the encrypted form is
				// stored.
				String encryptedCodes = Crypt.encrypt(Crypt.getKey(), key);
				dReq.setParameter("id_location", loc);
				dReq.setParameter("codes", encryptedCodes);
				dReq.setParameter("_log_", "0");
				dReq.setParameter("sec", String.valueOf(sec++));
				doService.execute(dReq, response);
				if(key.equals("135100"))
					logger.info("m6加入数据库 key="+key+" value="+loc+" codes="+encryptedCodes);
			}

			dReq = new DoRequestLocal("do_m7");
			iter = pendingCodeToLocation.keySet().iterator();
			dReq.setParameter("action", "Insert");
			sec = 0;
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String loc = (String) pendingCodeToLocation.get(key);
				key = Crypt.encrypt(Crypt.getKey(), key);
				dReq.setParameter("id_location", loc);
				dReq.setParameter("_log_", "0");
				dReq.setParameter("codes", key);
				dReq.setParameter("sec", String.valueOf(sec++));
				doService.execute(dReq, response);
			}
		} catch (Exception e) {
			logger.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}

	}

	/**
	 * 根据城市和省份名称，更新mobile表里的位置编码。
	 **/
	public static void updateDB() {
		// Fills id_location on qo_mobile rows whose codes field is 1 by matching their city and
		// province names against code_city with LIKE patterns. It then writes the location, area
		// and encrypted number back through do_mobile, keyed by code.
		QueryService qs = null;
		try {
			// 查找不到location的代码，做个对应
			HashMap everyPhoneToLoc = new HashMap();
			// Maps city names in the number data to the name to search in name_location2 when the
			// direct match fails. Keys that repeat later store the same value again.
			everyPhoneToLoc.put("江汉", "武汉");
			everyPhoneToLoc.put("兴义", "黔西南");
			everyPhoneToLoc.put("凯里", "黔东南");
			everyPhoneToLoc.put("都匀", "黔南");
			everyPhoneToLoc.put("吉首", "湘西");
			everyPhoneToLoc.put("延吉", "延边");
			everyPhoneToLoc.put("锡林浩特", "锡林");
			everyPhoneToLoc.put("临河", "巴彦");
			everyPhoneToLoc.put("集宁", "乌兰察布");
			everyPhoneToLoc.put("海拉尔", "呼伦贝尔");
			everyPhoneToLoc.put("德令哈", "海西");
			everyPhoneToLoc.put("共和", "海南");
			everyPhoneToLoc.put("海晏", "海北");
			everyPhoneToLoc.put("巴彦浩特", "巴彦");
			everyPhoneToLoc.put("乌兰浩特", "兴安盟");
			everyPhoneToLoc.put("锡林浩特", "锡林");
			everyPhoneToLoc.put("临河", "巴彦");
			everyPhoneToLoc.put("集宁", "乌兰察布");
			everyPhoneToLoc.put("西昌", "凉山");
			everyPhoneToLoc.put("阿图什", "克州");
			everyPhoneToLoc.put("梅河口", "通化");
			everyPhoneToLoc.put("潢川", "信阳");
			everyPhoneToLoc.put("珲春", "延边");
			everyPhoneToLoc.put("东胜", "鄂尔多斯");
			everyPhoneToLoc.put("临河", "巴彦");
			everyPhoneToLoc.put("临河", "巴彦");
			logger.debug("Mobile b4 update...");
			Thread.sleep(3000);

			qs = new QueryService();
			ArrayList reqAL = null;
			ArrayList al = null;
			ArrayList all = null;
			QueryRequestI qr = new QueryRequestLocal("qo_mobile");
			// qr now targets code_city and is reused for every lookup, with its parameters
			// overwritten each time.
			qr = new QueryRequestLocal("code_city");

			// / 开始更新
			reqAL = qs.getMultipleRows(new QueryRequestLocal("qo_mobile"));
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			al = (ArrayList) reqAL.get(0);
			if (al == null) {
				throw new Exception("Mobile error: al==null");
			}

			all = al;
			int loc_eq_1 = 0;// 找不到位置的个数
			StringBuffer sb = new StringBuffer();
			logger.debug("Mobile 总行数 " + all.size());

			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String c = hp.get2("code");
				String loc = hp.get2("codes");
				// Rows whose codes value is anything other than 1 are left untouched in both
				// passes.
				if (!loc.equals("1"))// 跳过错误代码
				{
					continue;
				}
				String city = hp.get2("city");
				String province = hp.get2("province");
				// Both names are wrapped in %, so containment is enough; city 武汉 matches any
				// name_location2 that contains it.
				qr.setParameter("name_location2", "%" + city + "%");
				qr.setParameter("name_location3", "%" + province + "%");
				qr.setParameter("_log_", "0");
				MyHashMap hp2 = qs.getOneRowValue(qr);
				if (hp2 == null) {
					// On a miss, a city with an alias is retried with the alias and the same
					// province pattern. A miss on the retry ends the whole run through the
					// exception handler.
					if (everyPhoneToLoc.containsKey(city)) {
						qr.setParameter("name_location2", "%"
								+ everyPhoneToLoc.get(city) + "%");
						hp2 = qs.getOneRowValue(qr);
						if (hp2 == null)
							throw new Exception("Mobile error: cant find code "
									+ hp);
					} else {
						// A city with neither a match nor an alias is logged. Because loc_eq_1 is
						// above 0 after the increment, it also ends the run before any row is
						// written.
						logger.error("cant find code = " + c + " hp=" + hp);
						loc_eq_1++;
						sb.append(hp.get2("province") + " " + city + ",");
						if (loc_eq_1 > 0) {
							logger.error("b = " + sb.toString());
							throw new Exception("Mobile error: cant find code");
						}
					}
				}

				// The found id_location is stored in the row itself so the second pass can write
				// it without querying again.
				hp.put("id_location", hp2.get("id_location"));
				if (i % 1000 == 0) {
					logger.info("读取匹配location i = " + i);
				}

			}

			logger.info("开始更新...");
			DoRequestI dReq = new DoRequestLocal("do_mobile");
			DoResponse response = new DoResponse();
			dReq.setParameter("action", "updateByIndexField");
			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				dReq.setParameter("indexId", hp.get2("code"));
				dReq.setParameter("code", hp.get2("code"));

				// Only rows matched in the first pass are updated, and their codes value is
				// overwritten with the encrypted number, replacing the 1.
				if (hp.get2("codes").equals("1")) {
					dReq.setParameter("area", hp.get2("area"));
					dReq.setParameter("id_location", hp.get2("id_location"));
					dReq.setParameter("codes",
							Crypt.encrypt(Crypt.getKey(), hp.get2("code")));
					dReq.setParameter("_log_", "0");
					doService.execute(dReq, response);
					if (i % 1000 == 0) {
						logger.info("更新location i = " + i);
					}
				}

			}
		} catch (Exception e) {
			logger.error("Mobile updated! " + e);
		} finally {
			closeQuietly(qs);
		}
	}

	/**
	 * 根据区号，更新号码表里的位置编码。
	 **/
	public static void updateDB_v2() {

		// Sets PostCode on every qo_mobile_v2 row from the dm_location entry whose id_phonecode
		// equals the row's trimmed AreaCode, updating by ID through do_mobile_v2.
		logger.debug("Mobile updateDB_v2...");

		QueryService qs = null;
		try {
			// 区号到位置编码
			HashMap loc = new HashMap();
			qs = new QueryService();
			ArrayList reqAL = null;

			QueryRequestI qr = new QueryRequestLocal("qo_fastsql");
			qr.setParameter("_statement_",
					"select id_location,id_phonecode from dm_location");
			reqAL = qs.getMultipleRows(qr);
			ArrayList lAL = null;
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			lAL = (ArrayList) reqAL.get(0);
			if (lAL == null) {
				throw new Exception("Mobile error: al==null");
			}

			ArrayList all = lAL;
			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String id_l = hp.get2("id_location");
				String phone_code = hp.get2("id_phonecode");
				// If several locations share one phone code, the last row read wins.
				loc.put(phone_code, id_l);
			}

			logger.info(loc);

			logger.debug("Mobile b4 update...");
			Thread.sleep(3000);

			reqAL = qs.getMultipleRows(new QueryRequestLocal("qo_mobile_v2"));
			ArrayList phoneAL = null;
			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			phoneAL = (ArrayList) reqAL.get(0);
			if (phoneAL == null) {
				throw new Exception("Mobile error: al==null");
			}

			all = phoneAL;
			int loc_eq_1 = 0;
			StringBuffer sb = new StringBuffer();

			logger.debug("Mobile 总行数 " + all.size());

			logger.info("开始更新...");
			DoRequestI dReq = new DoRequestLocal("do_mobile_v2");
			DoResponse response = new DoResponse();
			dReq.setParameter("action", "updateByIndexField");
			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				String id = hp.get2("ID");
				String pcode = hp.get2("AreaCode").trim();
				String l = (String) loc.get(pcode);
				// Rows whose area code has no location, or only a blank one, are logged and
				// skipped rather than ending the run.
				if (l == null || l.trim().length() == 0) {
					logger.info("id_location is null,phonecode =" + pcode);
					continue;
				}
				dReq.setParameter("indexId", id);
				dReq.setParameter("ID", id);
				dReq.setParameter("PostCode", l);
				dReq.setParameter("_log_", "0");
				doService.execute(dReq, response);
				if (i % 1000 == 0) {
					logger.info("更新location i = " + i);
				}
			}

		} catch (Exception e) {
			logger.error("Mobile updated! " + e);
		} finally {
			closeQuietly(qs);
		}
	}

	/**
	 * Loads ipStartToCountry from qo_ip, keyed by the numeric start of each range as a Long, with
	 * the Country column as the value. The map is cleared first, so a failure leaves it partly
	 * filled.
	 */
	public static void initIP() {
		QueryService qs = null;
		try {
			ipStartToCountry.clear();
			qs = new QueryService();
			logger.info("Mobile ip 构造   ..............");
			ArrayList reqAL = null;
			ArrayList all = null;
			reqAL = qs.getMultipleRows(new QueryRequestLocal("qo_ip"));

			if (reqAL == null) {
				throw new Exception("Mobile error: mainal==null");
			}

			all = (ArrayList) reqAL.get(0);
			if (all == null) {
				throw new Exception("Mobile error: al==null");
			}

			for (int i = 0; i < all.size(); i++) {
				MyHashMap hp = (MyHashMap) all.get(i);
				// StartIPNum is parsed as a double and floored to a whole number. The key is boxed
				// as a Long to match getLocationByIp, because a HashMap will not find a Long key
				// under an Integer or String.
				Long key = Long.valueOf(String.valueOf((long) Math.floor(Double
						.valueOf(hp.get2("StartIPNum")))));
				String province = hp.get2("Country");
				ipStartToCountry.put(key, province);
				if (i % 30000 == 0) {
					logger.info("ip load i = " + i);
				}
			}

			logger.info("Mobile ip构造 OK,   ipHP=" + ipStartToCountry.size());
		} catch (Exception e) {
			logger.error("Mobile init err " + e);
		} finally {
			closeQuietly(qs);
		}

	}

	/**
	 * Closes the query service and logs rather than throws, so a close failure in a finally block
	 * cannot replace the result of the load. A null argument, as when the constructor failed, is
	 * ignored.
	 */
	private static void closeQuietly(QueryService qs) {
		if (qs == null)
			return;
		try {
			qs.close();
		} catch (Exception e) {
			logger.error("QueryService close err " + e);
		}
	}

	public static long ipToLong(String ip) {
		if (ip == null)
			return 0;
		long[] ils = { 0, 0, 0, 0 };
		String ls[] = ip.split("\\.");
		long ii = 0;
		for (int y = 0; y <= 3; y++) {
			ils[y] = Long.parseLong(ls[y]);
			ii |= ils[y] << (3 - y) * 8;
		}
		return ii;

	}

	public static String getLocationByIp(String ip) {
		String tip = null;
		long cx = ipToLong(ip);
		logger.debug("check ip=" + ip + " ip=" + cx);
		for (int tc = 0; tc < 150000; tc++) {
			tip = (String) ipStartToCountry.get(Long.valueOf(String
					.valueOf(cx - tc)));
			if (tip != null) {
				logger.debug("核对 ip=" + (cx - tc) + " value=" + tip);
				return tip;
			}

		}
		return "未知";
	}

}
