/*
 * Keeps process-wide request statistics and short-lived named values in static maps, and every
 * method that reads or changes them holds the class lock because all are static synchronized.
 * setMonStat counts each request per client IP under a single kind (query, vo, do or jsp id). From
 * an IP's second request for an id onward, it also counts the request in the matching global map.
 * The isOften*IP checks compare the current time with that IP's last recorded time to flag repeats
 * within a configured interval, and debugMonStat logs how counts grew since its previous call.
 * setMonData and getMonData form a separate store whose values expire after a configured number of
 * seconds.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Has no instance state: every map is static, so all callers share one set of statistics, and
 * entries are never removed by any method here.
 */
public class MonCtrl {
	static Logger logger = Logger.getLogger(MonCtrl.class.getName());

	static String statusText = null;
	public static String ctype = "2";
	public static String ctypes = "LC-2116";
	public static boolean isOEM = false;
	public static boolean isOC = false, isSH = false, ifFirstStart = false;
	public static boolean isDigital = false, isMachine = false;

	public static int cardNum = 0;
	public static ArrayList cardnoAL = new ArrayList();

	/**
	 * Maps each status method name to itself; filled by init.
	 */
	static ConcurrentHashMap statusMethods = new ConcurrentHashMap();

	static boolean initialized = false;
	static ConcurrentHashMap ipStats = new ConcurrentHashMap(); // k ip, v ConcurrentHashMap(k query_id/vo_id/do_id/jsp, v ConcurrentHashMap(k id, v MonStat))

	static boolean pendingFlag = false;
	/**
	 * The global maps here and below are keyed by id or jsp path regardless of IP; setMonStat
	 * fills them and debugMonStat reads them when no IP is given.
	 */
	static ConcurrentHashMap queryStats = new ConcurrentHashMap(); // k query_id,v MonStat
	static ConcurrentHashMap voStats = new ConcurrentHashMap();
	static ConcurrentHashMap doStats = new ConcurrentHashMap();
	static ConcurrentHashMap jspStats = new ConcurrentHashMap();

	static ConcurrentHashMap dataStats = new ConcurrentHashMap(); // k name, v MonStat(value, valueTime)

	/**
	 * Holds JSP paths that isOftenJspIP never flags; only the keys are checked.
	 */
	static ConcurrentHashMap excludedJsps = new ConcurrentHashMap();
	static long voidTime = 0, newTime = 0, doTime = 0, lastCheckTime = 0, lastQueryTime = 0, lastJspTime = 0, elseTime = 0, ifTime = 0;

	/**
	 * Registers the status names and excluded JSPs, then sets initialized. Every method except
	 * init and debugMonStat calls it on first use; the shared class lock keeps two threads from
	 * running it at once, and a repeat call only re-puts the same keys.
	 */
	public static synchronized void init() {
		MonCtrl.statusMethods.put("getChStatus", "getChStatus");
		MonCtrl.statusMethods.put("getQueueStatus", "getQueueStatus");
		MonCtrl.statusMethods.put("getVStatus", "getVStatus");
		MonCtrl.statusMethods.put("getOperStatus", "getOperStatus");

		excludedJsps.put("jsp/first.jsp", "1");
		excludedJsps.put("jsp/bottom.jsp", "1");
		excludedJsps.put("jsp/message_list.jsp", "1");
		initialized = true;
	}

	/**
	 * When true, the lookup and check methods print or log each step; no method here sets it.
	 */
	static boolean debugEnabled = false;

	/**
	 * Stores v under name with curTime, reusing an existing entry so that only value and valueTime
	 * change. A null name is ignored, and any exception is logged and swallowed.
	 */
	public static synchronized void setMonData(long curTime, String name, Object v) {
		try {
			if (initialized == false)
				init();
			ConcurrentHashMap chm = null;
			chm = dataStats;
			if (name == null)
				return;
			MonStat data = (MonStat) dataStats.get(name);
			if (data == null) {
				MonStat stat = new MonStat(1, curTime);
				stat.value = v;
				dataStats.put(name, stat);
			} else {
				data.value = v;
				data.valueTime = curTime;
			}
		} catch (Exception e) {
			logger.error("setMonData " + e);
		}
	}

	/**
	 * Returns the stored value only while it is fresh; a missing name, a null name, a stale entry
	 * or an exception all give null, so callers cannot tell these cases apart.
	 */
	public static synchronized Object getMonData(long curTime, String name) {
		try {
			if (initialized == false)
				init();
			if (name == null)
				return null;
			MonStat data = (MonStat) dataStats.get(name);
			if (data == null) {
				if (debugEnabled)
					System.out.println("id=" + name + " null ");
				return null;
			} else {
				if (debugEnabled)
					System.out.println("id=" + name + " getMonData diff  " + curTime + " " + data.valueTime + "  " + (curTime - data.valueTime));
				// The getMonDataInterval setting, with 3 passed as its second argument, is read as
				// seconds and scaled to milliseconds. With 3 seconds and valueTime 5000, a curTime
				// of 7000 gives 2000 < 3000 and returns the value, while 8000 gives exactly 3000
				// and returns null.
				if ((curTime - data.valueTime) < SysPara.getDoubleConfig("getMonDataInterval", 3.) * 1000.0) {
					if (debugEnabled)
						System.out.println(" getMonData " + data.value);
					return data.value;
				}
			}
			if (debugEnabled)
				System.out.println("id=" + name + " null 2 ");
			return null;
		} catch (Exception e) {
			logger.error("getMonData " + e);
			return null;
		}
	}

	/**
	 * Records one request under only the first non-null kind, in the order query_id, vo_id, do_id,
	 * jsp, so a call carrying both a query_id and a jsp counts only the query. Exceptions are
	 * logged and swallowed.
	 */
	public static synchronized void setMonStat(long curTime, String ip, String query_id, String vo_id, String do_id, String jsp) {
		try {
			if (initialized == false)
				init();
			// ConcurrentHashMap rejects null keys, so a null ip throws here and the request is
			// only logged by the catch.
			ConcurrentHashMap chm = (ConcurrentHashMap) ipStats.get(ip);
			if (debugEnabled)
				logger.debug(" setMonStat  " + ip + " query_id " + query_id + " vo_id " + vo_id + " do_id " + do_id + " jsp " + jsp);
			if (chm == null) {
				chm = new ConcurrentHashMap();
				ipStats.put(ip, chm);
			}
			if (query_id != null) {
				ConcurrentHashMap qchm = (ConcurrentHashMap) chm.get("query_id");
				if (qchm == null) {
					qchm = new ConcurrentHashMap();
					chm.put("query_id", qchm);
				}
				MonStat queryMStat = (MonStat) qchm.get(query_id);
				if (queryMStat == null) {
					queryMStat = new MonStat(1, curTime);
					qchm.put(query_id, queryMStat);
					if (debugEnabled)
						logger.debug(" new setMonStat  " + queryMStat + " queryMStat.lastTime " + queryMStat.lastTime);
					// The first request from an IP for an id creates the per-IP entry and returns
					// before the global map is touched. The global count for an id therefore grows
					// only from each IP's second request onward; the vo, do and jsp branches
					// follow the same rule.
					return;
				} else {
					queryMStat.count += 1;
					queryMStat.lastTime = curTime;
					if (debugEnabled)
						logger.debug(" setMonStat  " + queryMStat + " queryMStat.lastTime " + queryMStat.lastTime);
				}

				queryMStat = (MonStat) queryStats.get(query_id);
				if (queryMStat == null) {
					queryMStat = new MonStat(1, curTime);
					queryStats.put(query_id, queryMStat);
				} else {
					queryMStat.count += 1;
					queryMStat.lastTime = curTime;
				}
			} else if (vo_id != null) {
				ConcurrentHashMap vchm = (ConcurrentHashMap) chm.get("vo_id");
				if (vchm == null) {
					vchm = new ConcurrentHashMap();
					chm.put("vo_id", vchm);
				}
				MonStat voidStat = (MonStat) vchm.get(vo_id);
				if (debugEnabled)
					logger.debug(" setMonStat  " + ip + " voidMStat " + voidStat);
				if (voidStat == null) {
					voidStat = new MonStat(1, curTime);
					vchm.put(vo_id, voidStat);
					return;
				} else {
					voidStat.count += 1;
					voidStat.lastTime = curTime;
				}

				voidStat = (MonStat) voStats.get(vo_id);
				if (debugEnabled)
					logger.debug(" all_voidHP setMonStat  " + ip + " voidMStat " + voidStat);
				if (voidStat == null) {
					voidStat = new MonStat(1, curTime);
					voStats.put(vo_id, voidStat);
				} else {
					voidStat.count += 1;
					voidStat.lastTime = curTime;
				}
			} else if (do_id != null) {
				ConcurrentHashMap dchm = (ConcurrentHashMap) chm.get("do_id");
				if (dchm == null) {
					dchm = new ConcurrentHashMap();
					chm.put("do_id", dchm);
				}
				MonStat doidStat = (MonStat) dchm.get(do_id);
				if (doidStat == null) {
					doidStat = new MonStat(1, curTime);
					dchm.put(do_id, doidStat);
					return;
				} else {
					doidStat.count += 1;
					doidStat.lastTime = curTime;
				}

				doidStat = (MonStat) doStats.get(do_id);
				if (doidStat == null) {
					doidStat = new MonStat(1, curTime);
					doStats.put(do_id, doidStat);
				} else {
					doidStat.count += 1;
					doidStat.lastTime = curTime;
				}
			} else if (jsp != null && jsp.toLowerCase().indexOf(".jsp") != -1) {
				ConcurrentHashMap jchm = (ConcurrentHashMap) chm.get("jsp");
				if (jchm == null) {
					jchm = new ConcurrentHashMap();
					chm.put("jsp", jchm);
				}
				MonStat jspStat = (MonStat) jchm.get(jsp);
				if (jspStat == null) {
					jspStat = new MonStat(1, curTime);
					jchm.put(jsp, jspStat);
					return;
				} else {
					jspStat.count += 1;
					jspStat.lastTime = curTime;
				}

				jspStat = (MonStat) jspStats.get(jsp);
				if (jspStat == null) {
					jspStat = new MonStat(1, curTime);
					jspStats.put(jsp, jspStat);
				} else {
					jspStat.count += 1;
					jspStat.lastTime = curTime;
				}
			}
		} catch (Exception e) {
			logger.error("setMonStat " + e);
		}
	}

	/**
	 * Logs, for one IP or for all IPs, how many requests arrived since the last debug call, and
	 * then resets that baseline. Unlike the other methods, it never calls init, and exceptions are
	 * logged at info level.
	 */
	public static synchronized void debugMonStat(long curTime, String ip, String query_id, String vo_id, String do_id, String jsp) {

		Iterator it = null;
		ConcurrentHashMap hm = null;
		ConcurrentHashMap doidCHM = null, queryCHM = null, jspCHM = null, voidCHM = null;
		try {
		// A null or blank ip selects the global maps; a non-blank ip with no statistics logs that
		// fact and returns.
		if (ip != null && ip.trim().length() > 0) {
			hm = (ConcurrentHashMap) ipStats.get(ip);
			if (hm == null) {
				logger.debug("debugmon ip=" + ip + " 无统计信息");
				return;
			}
		}
		if (hm != null) {
			queryCHM = (ConcurrentHashMap) hm.get("query_id");
			voidCHM = (ConcurrentHashMap) hm.get("vo_id");
			doidCHM = (ConcurrentHashMap) hm.get("do_id");
			jspCHM = (ConcurrentHashMap) hm.get("jsp");
		} else {
			queryCHM = MonCtrl.queryStats;
			voidCHM = MonCtrl.voStats;
			doidCHM = MonCtrl.doStats;
			jspCHM = MonCtrl.jspStats;
		}
		if (query_id != null) {
			if (queryCHM == null) {
				logger.debug("debugmon ip=" + ip + " query_id=" + query_id + " 无统计信息");
				return;
			}
			MonStat stat = (MonStat) queryCHM.get(query_id);
			if (stat == null) {
				logger.debug("debugmon ip=" + ip + " query_id=" + query_id + " 无统计信息");
				return;
			}
			// For example, count 10, lastDebugCount 7 and 4500 ms since lastDebugTime give a = 3
			// and s = 4, so a line is logged. A gap of 0 or 1 is not logged, but the baseline
			// below is still moved, so the next call measures from now.
			long s = (curTime - stat.lastDebugTime) / 1000;
			long a = stat.count - stat.lastDebugCount;
			if (a > 1) {
				logger.debug("debugmon ip=" + ip + " query_id=" + query_id + " 总次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
			}
			stat.lastDebugTime = curTime;
			stat.lastDebugCount = stat.count;
			stat = null;
		} else if (vo_id != null) {
			if (voidCHM == null) {
				logger.debug("debugmon ip=" + ip + " vo_id=" + vo_id + " 无统计信息");
				return;
			}
			MonStat stat = (MonStat) voidCHM.get(vo_id);
			if (stat == null) {
				logger.debug("debugmon ip=" + ip + " vo_id=" + vo_id + " 无统计信息");
				return;
			}
			long s = (curTime - stat.lastDebugTime) / 1000;
			long a = stat.count - stat.lastDebugCount;
			if (a > 1) {
				logger.debug("debugmon ip=" + ip + " vo_id" + vo_id + " 总次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
			}
			stat.lastDebugTime = curTime;
			stat.lastDebugCount = stat.count;
			stat = null;
		} else if (do_id != null) {
			if (doidCHM == null) {
				logger.debug("debugmon ip=" + ip + " do_id" + do_id + " 无统计信息");
				return;
			}
			MonStat stat = (MonStat) doidCHM.get(do_id);
			if (stat == null) {
				logger.debug("debugmon ip=" + ip + " do_id" + do_id + " 无统计信息");
				return;
			}
			long s = (curTime - stat.lastDebugTime) / 1000;
			long a = stat.count - stat.lastDebugCount;
			if (a > 1) {
				logger.debug("debugmon ip=" + ip + " do_id" + do_id + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
			}
			stat.lastDebugTime = curTime;
			stat.lastDebugCount = stat.count;
			stat = null;
		} else if (jsp != null) {
			if (jspCHM == null) {
				logger.debug("debugmon ip=" + ip + " jsp=" + jsp + " 无统计信息");
				return;
			}
			MonStat stat = (MonStat) jspCHM.get(jsp);
			if (stat == null) {
				logger.debug("debugmon ip=" + ip + " jsp=" + jsp + " 无统计信息");
				return;
			}
			long s = (curTime - stat.lastDebugTime) / 1000;
			long a = stat.count - stat.lastDebugCount;
			if (a > 1) {
				logger.debug("debugmon ip=" + ip + " jsp=" + jsp + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
			}
			stat.lastDebugTime = curTime;
			stat.lastDebugCount = stat.count;
			stat = null;
		} else {
			// With no id given, walks every entry of all four selected maps, applying the same gap
			// rule and reset as the single-id branches.
			if (query_id == null && do_id == null && vo_id == null && jsp == null) {
				if (queryCHM != null) {
					for (it = queryCHM.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						MonStat stat = (MonStat) queryCHM.get(key);
						long s = (curTime - stat.lastDebugTime) / 1000;
						long a = stat.count - stat.lastDebugCount;
						// The baseline is stored before logging, but the gap was already computed
						// from the old values, so the logged numbers still describe the interval
						// just ended.
						stat.lastDebugTime = curTime;
						stat.lastDebugCount = stat.count;
						if (a > 1) {
							logger.debug("debugmon ip=" + ip + " query_id=" + key + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
						}
					}
				}
				if (voidCHM != null) {
					for (it = voidCHM.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						MonStat stat = (MonStat) voidCHM.get(key);
						long s = (curTime - stat.lastDebugTime) / 1000;
						long a = stat.count - stat.lastDebugCount;
						stat.lastDebugTime = curTime;
						stat.lastDebugCount = stat.count;
						if (a > 1) {
							logger.debug("debugmon ip=" + ip + " vo_id=" + key + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
						}
					}
				}
				if (doidCHM != null) {
					for (it = doidCHM.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						MonStat stat = (MonStat) doidCHM.get(key);
						long s = (curTime - stat.lastDebugTime) / 1000;
						long a = stat.count - stat.lastDebugCount;
						stat.lastDebugTime = curTime;
						stat.lastDebugCount = stat.count;
						if (a > 1) {
							logger.debug("debugmon ip=" + ip + " do_id=" + key + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
						}
					}
				}
				if (jspCHM != null) {
					for (it = jspCHM.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						MonStat stat = (MonStat) jspCHM.get(key);
						long s = (curTime - stat.lastDebugTime) / 1000;
						long a = stat.count - stat.lastDebugCount;
						stat.lastDebugTime = curTime;
						stat.lastDebugCount = stat.count;
						if (a > 1) {
							logger.debug("debugmon ip=" + ip + " jsp=" + key + " 次数=" + stat.count + " 间隔次数=" + a + " 间隔时间=" + s);
						}
					}
				}
			}
		}
		} catch (Exception ex) {
			logger.info("debugMonStat  interrupted! " + ex);
		}finally{
			hm=null;
			queryCHM=null;
			doidCHM=null;
			jspCHM=null;
			voidCHM=null;
		}
	}

	/**
	 * Returns true when this IP's last recorded request for do_id lies within SysPara.doInterval
	 * seconds of curTime. It reads lastTime as left by setMonStat, so it must run before the
	 * current request is recorded: afterwards, with the same curTime, the difference is 0 and any
	 * do_id already seen from that IP would be flagged.
	 */
	public static synchronized boolean isOftenDoIP(String do_id, long curTime, String clientIP) throws Exception {
		if (debugEnabled)
			logger.debug("isOftenDoIP inited " + initialized);
		if (!initialized)
			init();
		// With the often-check switched off, this method always answers false, and so do the other
		// isOften checks.
		if (!SysPara.checkOften)
			return false;
		ConcurrentHashMap chm = (ConcurrentHashMap) ipStats.get(clientIP);
		if (chm == null)
			return false;
		if (debugEnabled)
			logger.debug("isOftenDoIP 11 " + initialized);
		ConcurrentHashMap dchm = (ConcurrentHashMap) chm.get("do_id");
		if (dchm == null)
			return false;
		MonStat stat = (MonStat) dchm.get(do_id);
		if (stat == null)
			return false;
		if (debugEnabled)
			logger.debug("isOftenDoIP 12 " + initialized);
		long s = stat.lastTime;
		if (debugEnabled)
			logger.debug("curTime 2  " + curTime + " do_id=" + do_id + " s=" + s + " ip=" + clientIP);
		// With doInterval 2, lastTime 10000 and curTime 11500 give 1500 < 2000, so the request is
		// flagged; a curTime of 12000 gives 2000 and is not.
		if ((curTime - s) < SysPara.doInterval * 1000.) {
			if (debugEnabled)
				logger.debug("curTime " + curTime + " do_id=" + do_id + " s=" + curTime + " ip=" + clientIP);
			return true;
		}
		return false;
	}

	/**
	 * Same check as isOftenDoIP, but for query ids, using SysPara.queryInterval as the window.
	 */
	public static synchronized boolean isOftenQueryIP(String query_id, long curTime, String clientIP) throws Exception {
		if (debugEnabled)
			logger.debug("isOftenQueryIP inited " + initialized);
		if (!initialized)
			init();
		if (!SysPara.checkOften)
			return false;
		ConcurrentHashMap chm = (ConcurrentHashMap) ipStats.get(clientIP);
		if (chm == null)
			return false;
		if (debugEnabled)
			logger.debug("isOftenQueryIP 11 " + initialized);
		ConcurrentHashMap qchm = (ConcurrentHashMap) chm.get("query_id");
		if (qchm == null)
			return false;
		MonStat stat = (MonStat) qchm.get(query_id);
		if (stat == null)
			return false;
		if (debugEnabled)
			logger.debug("isOftenQueryIP 12 " + initialized);
		long s = stat.lastTime;
		if (debugEnabled)
			logger.debug("curTime 2  " + curTime + " query_id=" + query_id + " s=" + s + " ip=" + clientIP);
		if ((curTime - s) < SysPara.queryInterval * 1000.) {
			if (debugEnabled)
				logger.debug("curTime " + curTime + " query_id=" + query_id + " s=" + curTime + " ip=" + clientIP);
			return true;
		}
		return false;
	}

	/**
	 * Same check for JSP paths, also timed by queryInterval. Excluded paths and any path
	 * containing "dim/" are never flagged, but only after the IP is known to have JSP statistics.
	 */
	public static synchronized boolean isOftenJspIP(String jsp, long curTime, String clientIP) throws Exception {
		if (!initialized)
			init();
		if (!SysPara.checkOften)
			return false;
		ConcurrentHashMap chm = (ConcurrentHashMap) ipStats.get(clientIP);
		if (chm == null)
			return false;
		ConcurrentHashMap jchm = (ConcurrentHashMap) chm.get("jsp");
		if (jchm == null)
			return false;
		// A null jsp makes containsKey throw, and the exception reaches the caller because the
		// method declares Exception.
		if (excludedJsps.containsKey(jsp))
			return false;
		if (jsp.indexOf("dim/") != -1)
			return false;
		MonStat stat = (MonStat) jchm.get(jsp);
		if (stat == null)
			return false;
		if ((curTime - stat.lastTime) < SysPara.queryInterval * 1000.)
			return true;
		return false;
	}

	/**
	 * Same check for vo ids; it also uses queryInterval as its window.
	 */
	public static synchronized boolean isOftenVoidIP(String vo_id, long curTime, String clientIP) throws Exception {
		if (!initialized)
			init();
		if (!SysPara.checkOften)
			return false;
		ConcurrentHashMap chm = (ConcurrentHashMap) ipStats.get(clientIP);
		if (chm == null)
			return false;
		ConcurrentHashMap vchm = (ConcurrentHashMap) chm.get("vo_id");
		if (vchm == null)
			return false;
		MonStat stat = (MonStat) vchm.get(vo_id);
		if (stat == null)
			return false;
		if ((curTime - stat.lastTime) < SysPara.queryInterval * 1000.)
			return true;
		return false;
	}
}
