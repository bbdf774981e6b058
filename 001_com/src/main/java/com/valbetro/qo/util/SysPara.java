/*
 * Holds process-wide application settings as public static fields, filled from one app config
 * document kept in the static QueryConfig qc. A constructor must run first: it records the servlet
 * context or base path, sets the OS path separator and the parent of the web root, and most forms
 * also create qc. reload() and reloadLocal() rebuild qc and run init(), which copies each key into
 * the fields with its default, so until then the fields keep their initializer values. The
 * load*Config methods build QueryConfig objects per id, caching some kinds in synchronized maps,
 * and every typed getter throws until qc exists.
 */
package com.valbetro.qo.util;

import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.L;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SysPara {
	/**
	 * Starts true and is only ever switched off by setV2(); nothing in this class sets it back.
	 */
	static boolean vMode=true;//false=v2
	
	public static String secs = "lcall";
	public static QueryConfig qc=null;
	/**
	 * init() sets langC to "en" only when lang is 1; any other value, including an unexpected 2,
	 * leaves "cn". is10Ch() and isChinese() both test lang==0.
	 */
	public static short lang=0;//0汉，1英
	public static String langC="cn";
	public static ServletContext servletContext=null;
	public static String jdkver="";
	/**
	 * init() raises this to 64 when java.vm.name contains "64-Bit" but never lowers it, so a
	 * reload keeps 64 once set.
	 */
	public static int runbit=32;
	static String configTable=null;
	static String configTag=null;
	static String configIdColumn=null;
	static String configUrl=null;		

	/**
	 * Every load*Config variant that checks it refuses to work while it is null; all constructors
	 * except the four-argument one assign it.
	 */
	public static String baseRealPath=null;
	public static String baseRealParentPath=null;
	/**
	 * Set only by the (ServletContext,int) constructor, as a "bin" directory a few levels above
	 * the web root.
	 */
	public static String Cont2Bin = null;
	
	/**
	 * Captured once when the class loads, so getId() returns the same value for the life of the
	 * class in this JVM.
	 */
	static long startTime=System.currentTimeMillis();
	public static boolean ifSeparateCore=false;
	
	public static boolean is64Bit=false;
	
	public static boolean enableBLog =false; // 记录业务日志
	public static String charset = "gb2312";	
	
	public static boolean ifCPhone=false; // 启用外线到电话路由
	public static int cphoneMode=1;
	public static String cphoneKey="";
	public static String cphoneExitStr="";//外线到电话ExitStr过滤规则，逗号分隔
	public static String cphoneIgnoreStr="";
	public static String cphoneEqualsStr="phone,phone1";
	public static String cphoneStartsStr="phone";
	public static String cphoneEndsStr="";
	public static String cphoneContainsStr="";
	/**
	 * These maps and lists are rebuilt by init() from the comma-separated strings above; the maps
	 * serve as sets and hold "" as every value.
	 */
	public static HashMap cphoneEqualsStrHP=new HashMap();	
	public static HashMap cphoneIgnoreStrHP=new HashMap();
	public static HashMap cphoneExitStrHP=new HashMap();
	public static ArrayList cphoneStartsStrAL=new ArrayList();
	public static ArrayList cphoneEndsStrAL=new ArrayList();
	public static ArrayList cphoneContainsStrAL=new ArrayList();

	public static boolean cacheService=false;
	public static boolean refreshDriveInfo=true;
	public static int macIndex=0;
	/**
	 * A value of -1 from config means "follow macIndex" (see init()).
	 */
	public static int ipIndex=-1;

	public static String v2url="http://localhost:7625/v/vack";
	public static String v2IP="localhost";
	public static int v2Port=7625;
	public static int portPort=7628;
	public static int v1Port=7627;
	public static String v1Ip="localhost";
	//以上为LQ访问设置	
	
	public static short pageRows=20;
	public static short maxRows=500;
	public static String dbType="access";
	public static short maxDBConnection=1;
	public static boolean disableTransaction=true;
	public static String dbpath=null;
	public static String dbuser="sa";
	public static String dbpwd="";		
	public static short dbBackupInterval = 1; 
	public static String dbBackupTime = null; 
	public static String dbBackupPath = null;
	
	public static boolean isDebug=false;
	public static boolean isInfo=false;
	/**
	 * init() reads this key with the no-default boolean getter, so after a reload a missing key
	 * turns caching off even though the field starts true.
	 */
	public static boolean queryConfigCache = true;
	
	public static String preShell=null;
	public static short preShellWaitSec=20;
	
	public static String attachPath = null; 
	public static short operLog=0; // 操作日志开关

	//业务配置开始----------------------------------------

	public static boolean allowSynoutCustCall=false;
	public static boolean allowSynIn=false;
	
	public static String localNode="000"; // node节点号
	
	// 同步外呼wav
	public static int maxWavSendThreads = 5;
	public static int maxWavRcvThreads = 20;
	public static int maxWavSendInQueue = 1000; 

	public static String synWavServerIP="";
	public static int synWavServerPort=7626;
	public static String synLCallServerIP="";
	public static int synLCallServerPort=7627;
	public static int synWavBufLen=4096;
	public static int synWavTimeout=20;
	
	public static boolean ifSnServer=false;
	public static String snServer="";
	public static int snInterval=100;
	public static boolean checkOften=true;
	public static double queryInterval=1.0;
	public static double doInterval=1.0;

	public static boolean is10Ch(){
		if(lang==0)return true;
		else return false;
	}

	public static void setV2(){
		vMode=false;
	}
	public static boolean isV(){
		return vMode;
	}
	
	/**
	 * qc is created from these arguments only when no earlier constructor has built one, so a
	 * second call keeps the first qc; baseRealPath is not set here.
	 */
	public SysPara(String table,String tag,String idColumn,String configUrl)throws Exception {
		if(qc==null){
			qc=new QueryConfig(table,tag,idColumn,configUrl);			
		}
		
		table="v_apppara";
		tag="app";
		idColumn="app_id";
		this.configUrl=configUrl;
		
		
	}
	public static long getId(){
		return startTime;
	}
	public static String getIPbyUrl(String s)throws Exception {
		if(s==null)return "";
		int k1=s.indexOf(":");
		int k2=s.lastIndexOf(":");
		if(k1==-1||k2==-1||k1==k2)return "";
		String s1=s.substring(k1+3,k2);
		return s1;
	}
	public static int getPortbyUrl(String s)throws Exception {
		if(s==null)return 0;
		int k1=s.indexOf(":");
		int k2=s.lastIndexOf(":");
		if(k1==-1||k2==-1||k1==k2)return 0;
		String s1=s.substring(k2+1);
		// Anything from the first '/' on is dropped, so "7625/v/vack" gives "7625" and a bare
		// "7625" is kept as it is.
		int k3=s1.indexOf("/");
		if(k3!=-1)s1=s1.substring(0,k3);
		return Integer.valueOf(s1);
	}
	
	/**
	 * Only the "query" tag is accepted, and then the lookup goes by id through the cached
	 * loadQoConfig(); any other tag throws.
	 */
	public static QueryConfig loadQueryConfig(String id,String tag,String idColumn,String fileName)throws Exception {
		if(baseRealPath==null||tag==null)
			throw new Exception("apppara: realpath/tag1 is null!");
		String fileUrl=baseRealPath+fileName;
		if(tag.equals("query"))
			return loadQoConfig(id);
		throw new Exception("apppara: unspported tag="+tag);
	}

	/**
	 * The file location comes from ConstantUtil.getCommonConfigURL(fileName); only this overload
	 * requires baseRealPath.
	 */
	public static QueryConfig loadCommonConfig(String id,String tag,String idColumn,String fileName)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		String urlx=ConstantUtil.getCommonConfigURL(fileName);
		return new QueryConfig(id,tag,idColumn,urlx);
	}

	public static QueryConfig loadCommonConfig(String fileName)throws Exception {
		String urlx=ConstantUtil.getCommonConfigURL(fileName);
		return new QueryConfig(urlx);
	}

	public static QueryConfig loadPathFile(String path)throws Exception {
		return new QueryConfig(path);
	}

	/**
	 * Uncached loader: each query id maps to its own URL, and the entry is read with tag "query"
	 * and id column "query_id".
	 */
	public static QueryConfig loadQoConfig_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: qo_id is null!");
		String urlx=ConstantUtil.getQueryConfigURLByID(id);
		return new QueryConfig(id,"query","query_id",urlx);
	}

	/**
	 * The whole load runs while holding the map's lock, so callers for any query id wait on one
	 * another. A load that throws stores nothing, so the next call tries again.
	 */
	public static QueryConfig loadQoConfig(String id)throws Exception {
		if(!queryConfigCache)
			return loadQoConfig_(id);
		synchronized(qoCache){
			QueryConfig config=(QueryConfig)qoCache.get(id);
			if(config==null){
				config=loadQoConfig_(id);
				qoCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * Uncached loader for "do" entries; like query entries, each id has its own URL.
	 */
	public static QueryConfig loadDoConfig_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: do_id is null!");
		String urlx=ConstantUtil.getDoConfigURLByID(id);
		return new QueryConfig(id,"do","do_id",urlx);
	}

	/**
	 * Same caching scheme as loadQoConfig, on doCache.
	 */
	public static QueryConfig loadDoConfig(String id)throws Exception {
		if(!queryConfigCache)
			return loadDoConfig_(id);
		synchronized(doCache){
			QueryConfig config=(QueryConfig)doCache.get(id);
			if(config==null){
				config=loadDoConfig_(id);
				doCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * Unlike query and do, all fo entries share one URL from ConstantUtil and the id selects the
	 * entry inside it.
	 */
	public static QueryConfig loadFoConfig_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: fo_id is null!");
		String urlx=ConstantUtil.getFoConfigURL();
		return new QueryConfig(id,"fo","fo_id",urlx);
	}

	/**
	 * Same caching scheme as loadQoConfig, on foCache.
	 */
	public static QueryConfig loadFoConfig(String id)throws Exception {
		if(!queryConfigCache)
			return loadFoConfig_(id);
		synchronized(foCache){
			QueryConfig config=(QueryConfig)foCache.get(id);
			if(config==null){
				config=loadFoConfig_(id);
				foCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * All vo entries share one URL; the id picks the entry.
	 */
	public static QueryConfig loadVoConfig_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: vo_id is null!");
		String urlx=ConstantUtil.getVoConfigURL();
		return new QueryConfig(id,"vo","vo_id",urlx);
	}

	/**
	 * Same caching scheme as loadQoConfig, on voCache.
	 */
	public static QueryConfig loadVoConfig(String id)throws Exception {
		if(!queryConfigCache)
			return loadVoConfig_(id);
		synchronized(voCache){
			QueryConfig config=(QueryConfig)voCache.get(id);
			if(config==null){
				config=loadVoConfig_(id);
				voCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * All meta entries share one URL; the id picks the entry.
	 */
	public static QueryConfig loadMetaConfig_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: meta_id is null!");
		String urlx=ConstantUtil.getMetaConfigURL();
		return new QueryConfig(id,"meta","meta_id",urlx);
	}

	/**
	 * Same caching scheme as loadQoConfig, on metaCache.
	 */
	public static QueryConfig loadMetaConfig(String id)throws Exception {
		if(!queryConfigCache)
			return loadMetaConfig_(id);
		synchronized(metaCache){
			QueryConfig config=(QueryConfig)metaCache.get(id);
			if(config==null){
				config=loadMetaConfig_(id);
				metaCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * Not cached: err_config.xml is parsed again on every call.
	 */
	public static QueryConfig loadErrConfig(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: err_id is null!");
		String urlx=ConstantUtil.getCommonConfigURL("err_config.xml");
		return new QueryConfig(id,"err","err_id",urlx);
	}

	/**
	 * Returns null instead of throwing when ConstantUtil gives no URL or when building the
	 * QueryConfig fails; a null baseRealPath or id still throws.
	 */
	public static QueryConfig loadMetaConfigUc_(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: meta_id is null!");
		String urlx=ConstantUtil.getMetaConfigURLuc();
		if(urlx==null)return null;
		try{
			return new QueryConfig(id,"meta","meta_id",urlx);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * A null result from loadMetaConfigUc_ is stored, but get() then returns null just as for a
	 * miss, so the load is attempted again on the next call.
	 */
	public static QueryConfig loadMetaConfigUc(String id)throws Exception {
		if(!queryConfigCache)
			return loadMetaConfigUc_(id);
		synchronized(metaUcCache){
			QueryConfig config=(QueryConfig)metaUcCache.get(id);
			if(config==null){
				config=loadMetaConfigUc_(id);
				metaUcCache.put(id,config);
			}
			return config;
		}
	}

	/**
	 * Not cached: each call builds a fresh QueryConfig from the DB config URL.
	 */
	public static QueryConfig loadDbConfig(String id)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(id==null)
			throw new Exception("apppara: db_id is null!");
		String urlx=ConstantUtil.getDBConfigURL();
		return new QueryConfig(id,"db","db_id",urlx);
	}

	/**
	 * Only "v_flow.xml" is accepted and it is read through loadCommonConfig; any other name,
	 * including null, throws.
	 */
	public static QueryConfig loadQueryConfig(String fileName)throws Exception {
		if(baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if(fileName!=null&&fileName.equals("v_flow.xml"))
			return loadCommonConfig(fileName);
		throw new Exception("apppara: unspported filename="+fileName);
	}

	/**
	 * One cache per config kind, keyed by id; each is locked on itself while read or written.
	 * reload() empties all of them.
	 */
	static Logger log=Logger.getLogger(SysPara.class.getName());
    static HashMap voCache=new HashMap();
    static HashMap foCache=new HashMap();
    static HashMap qoCache=new HashMap();
    static HashMap doCache=new HashMap();
    static HashMap metaCache=new HashMap();
    static HashMap metaUcCache=new HashMap();
    static HashMap miscCache=new HashMap();
	
    public static String xmlpath=null;
	/**
	 * Sets only paths, not qc or servletContext, so reload() would throw after using only this
	 * form. The parent is found by dropping the last segment: "C:\app\web\" gives "C:\app\", but
	 * "C:\app\web" without the trailing separator gives "C:\". A path with fewer than two
	 * separators makes substring throw.
	 */
	public SysPara(String baseRealPath) {
		os = System.getProperty("os.name");
        if (os.indexOf("Linux")!=-1){
          pathSep="/";
          isLinux=true;
        }
        if (os.indexOf("Windows")!=-1)
          isWindows=true;

        SysPara.baseRealPath=baseRealPath;
        log.debug("baseRealPath="+SysPara.baseRealPath);
        
    	int k=SysPara.baseRealPath.lastIndexOf(pathSep);
    	String temp1 = SysPara.baseRealPath.substring(0,k);
    	int k1=temp1.lastIndexOf(pathSep);
    	temp1 = SysPara.baseRealPath.substring(0,k1+1);
    	baseRealParentPath=temp1;
    	
    	// The further trimming below only feeds the debug log.
    	k=temp1.lastIndexOf(pathSep);
    	temp1 = temp1.substring(0,k);
    	k1=temp1.lastIndexOf(pathSep);
    	temp1 = temp1.substring(0,k1+1);
    	
    	k=temp1.lastIndexOf(pathSep);
    	temp1 = temp1.substring(0,k);
    	log.debug("temp4= "+temp1);
           		
	}
	
	/**
	 * Does not create qc; a later reload() builds it, since servletContext is set here.
	 */
	public SysPara(ServletContext servletContext,int i)throws Exception {
        SysPara.servletContext=servletContext;
		os = System.getProperty("os.name");
		if (os.indexOf("Linux")!=-1)pathSep="/";
        if (os.indexOf("Linux")!=-1){
          pathSep="/";
          isLinux=true;
        }
        if (os.indexOf("Windows")!=-1)
          isWindows=true;
        baseRealPath=servletContext.getRealPath("/");
        
        log.debug("SP baseRealPath="+baseRealPath + " lastindex="+baseRealPath.lastIndexOf(pathSep));
    	// Example with pathSep "/" and web root "/opt/a/b/c/d/web/": the parent is
    	// "/opt/a/b/c/d/", temp1 then trims to "/opt/a/b/c", and Cont2Bin becomes "/opt/a/b/bin/".
    	int k=baseRealPath.lastIndexOf(pathSep);
    	String temp=baseRealPath.substring(0,k);
        log.debug("SP temp="+temp);
    	k=temp.lastIndexOf(pathSep);
    	temp=temp.substring(0,k+1);
    	baseRealParentPath=temp;
        log.debug("SP baseRealParentPath="+baseRealParentPath);
        
    	int k1=baseRealParentPath.lastIndexOf(pathSep);
    	String temp1 = baseRealParentPath.substring(0,k1);
    	k1=temp1.lastIndexOf(pathSep);
    	temp1 = temp1.substring(0,k1+1);
    	
    	k1=temp1.lastIndexOf(pathSep);
    	temp1 = temp1.substring(0,k1);
    	log.debug("temp4= "+temp1);
    	
    	temp1 = temp1.substring(0,temp1.lastIndexOf(pathSep));
    	Cont2Bin = temp1 + pathSep + "bin"	+ pathSep;
    	log.debug("Cont2Bin= "+Cont2Bin);

	}	
	
	
	/**
	 * Also stores xmlpath in the static field, so reload() and saveToFile() later use that file
	 * instead of the system config URL.
	 */
	public SysPara(ServletContext servletContext,String xmlpath)throws Exception {
	    os = System.getProperty("os.name");
	    if (os.indexOf("Linux")!=-1){
	          pathSep="/";
	          isLinux=true;
	    }
	    if (os.indexOf("Windows")!=-1)
	          isWindows=true;
        SysPara.servletContext=servletContext;
        baseRealPath=servletContext.getRealPath("/");
        log.debug("SP baseRealPath="+baseRealPath);
    	int k=baseRealPath.lastIndexOf(pathSep);
    	String temp=baseRealPath.substring(0,k);
    	k=temp.lastIndexOf(pathSep);
    	temp=temp.substring(0,k+1);
    	baseRealParentPath=temp;
        log.debug("SP baseRealParentPath="+baseRealParentPath+" qc+"+qc +" xmlpath="+xmlpath);
        // With a null xmlpath, only the path fields change and qc is left as it was.
        if(xmlpath==null) return;
        this.xmlpath = xmlpath;
        if(qc==null)
			qc=new QueryConfig("v_apppara","app","app_id",xmlpath);		        
        
		
		configTable="v_apppara";
		configTag="app";
		configIdColumn="app_id";
		configUrl=xmlpath;

        
	}	
	
	/**
	 * Takes the app config location from ConstantUtil.getSysConfigURL(), the same source reload()
	 * falls back to when xmlpath is null.
	 */
	public SysPara(ServletContext servletContext)throws Exception {
		os = System.getProperty("os.name");
        if (os.indexOf("Linux")!=-1){
          pathSep="/";
          isLinux=true;
        }
        if (os.indexOf("Windows")!=-1)
          isWindows=true;
    	SysPara.servletContext=servletContext;
		baseRealPath=servletContext.getRealPath("/");
		// Adding the trailing separator makes the parent exactly one level above the web root:
		// "/srv/app/web" becomes "/srv/app/web/" and gives "/srv/app/".
		if(!baseRealPath.endsWith(pathSep)) baseRealPath=baseRealPath+pathSep;
        log.debug("baseRealPath="+SysPara.baseRealPath);
        log.debug("SP baseRealPath="+baseRealPath + " lastindex="+baseRealPath.lastIndexOf("/"));
    	int k=baseRealPath.lastIndexOf(pathSep);
    	String temp=baseRealPath.substring(0,k);
    	k=temp.lastIndexOf(pathSep);
    	temp=temp.substring(0,k+1);
    	baseRealParentPath=temp;
        log.debug("baseRealParentPath="+baseRealParentPath);

			
		String temp1 = ConstantUtil.getSysConfigURL();
		log.debug("[app_config.xml路径]apppara uri="+temp1);
        if(qc==null)
			qc=new QueryConfig("v_apppara","app","app_id",temp1);		

        
		configTable="v_apppara";
		configTag="app";
		configIdColumn="app_id";
		configUrl=temp1;
	}

	public static boolean isChinese(){
		if(lang==0)return true;
		else return false;
	}

	/**
	 * Reads lang first so later log lines can choose their language, and reads v2url before
	 * deriving v2IP and v2Port from it. It always returns 0; a bad number in any key aborts it
	 * with an exception, and fields already assigned keep their new values.
	 */
	private static int init()throws Exception {
		log.debug("SysPara init ...");

		lang = getShortConfig("lang",0);
		if(lang==1)langC="en";
		else langC="cn";
		if(System.getProperty("java.vm.name").indexOf("64-Bit")!=-1)
			runbit=64;
		jdkver = System.getProperty("java.version");
		
		pageRows= getShortConfig("pageRows",20);
		maxRows=getShortConfig("maxRows",500);
		
		dbType=getStringConfig("dbType","access");
		maxDBConnection=getShortConfig("maxDBConnection",100);
		disableTransaction=getBoolConfig("disableTransaction");
		dbpath=getStringConfig("dbpath");
		dbuser=getStringConfig("dbuser","sa");
		dbpwd=getStringConfig("dbpwd","");
		

		if(lang==0)log.debug("数据库配置信息 ["+dbpath+"] 用户名["+dbuser+"]密码["+"******"+"]");
		else log.debug("app_config.xml database info url="+dbpath+"["+dbuser+"]["+"******"+"]");
		
		ifSeparateCore=getBoolConfig("ifSeparateCore",false);
		// Decided by the presence of that Windows directory, separate from runbit, which comes
		// from the JVM name.
		is64Bit=ComUtil.isDirectory("C:\\Windows\\SysWOW64");
        log.debug("is64Bit="+is64Bit);
        
		enableBLog =getBoolConfig("enableBLog",false); // 记录业务日志
		log.debug("app_config.xml enableBLog="+enableBLog);
		cacheService=getBoolConfig("cacheService",false);
		refreshDriveInfo=getBoolConfig("refreshDriveInfo",true);
		macIndex = getIntConfig("macIndex",0);
        ipIndex=getIntConfig("ipIndex",-1);
        // Keeps the IP index tied to the MAC index unless it is configured on its own.
        if(ipIndex==-1) ipIndex=macIndex;
        log.debug("macIndex="+macIndex+" ipIndex="+ipIndex);
		// These defaults replace the field initializers once init() runs; dbBackupInterval, for
		// example, becomes 0 when the key is missing.
		dbBackupTime=getStringConfig("dbBackupTime","12:30:00");
		dbBackupPath=getStringConfig("dbBackupPath","c:\\");
		dbBackupInterval=getShortConfig("dbBackupInterval",0);
		String logLevel=getStringConfig("logLevel","info");
		// "info" sets isInfo and clears isDebug; "debug" sets isDebug but leaves isInfo as it was;
		// any other level changes neither flag.
		if(logLevel.equalsIgnoreCase("info")){isInfo=true;isDebug=false;}
		if(logLevel.equalsIgnoreCase("debug"))isDebug=true;
		queryConfigCache = getBoolConfig("queryConfigCache");
		preShell=getStringConfig("preShell");
		preShellWaitSec=getShortConfig("preShellWaitSec",20);

		attachPath = getStringConfig("attachPath", "c:\\");
		// isLinux comes from a constructor, so on Linux an unset attachPath becomes "/tmp/"
		// instead of "c:\".
		if(isLinux)
			attachPath = getStringConfig("attachPath", "/tmp/");
			
		operLog = getShortConfig("operLog",0); // 操作日志开关
		
		portPort = getIntConfig("portPort",7628);
		v1Port=getIntConfig("v1Port",7627);		
		
		charset = getStringConfig("charset","gb2312");
		
		secs = getStringConfig("secs","lcall");
		
		v2url=getStringConfig("v2url","http://localhost:7625/v/vack"); //LQ 访问URL
		L.cn(lang,log,"取LQ IP..."+v2url);
		
		// When v2url lacks a port, v2IP is "" and v2Port is 0.
		v2IP=getIPbyUrl(v2url);
		L.cn(lang,log,"取LQ 端口...");
		
		v2Port=getPortbyUrl(v2url);
		L.cn(lang,log,"LQ IP="+v2IP+" 端口="+v2Port);
		//外线到电话
		ifCPhone=getBoolConfig("ifCPhone",false);//启用外线到电话路由
		cphoneMode=getIntConfig("cphoneMode",1);
		cphoneKey=getStringConfig("cphoneKey","");
		log.debug("SysPara ifCPhone "+ifCPhone+" cphoneMode="+cphoneMode+" cphoneKey="+cphoneKey);
		
		cphoneExitStr=getStringConfig("cphoneExitStr","");
		cphoneIgnoreStr=getStringConfig("cphoneIgnoreStr","");
		cphoneEqualsStr=getStringConfig("cphoneEqualsStr","");
		cphoneStartsStr=getStringConfig("cphoneStartsStr","");
		cphoneEndsStr=getStringConfig("cphoneEndsStr","");
		cphoneExitStr=getStringConfig("cphoneExitStr","");
		cphoneContainsStr=getStringConfig("cphoneContainsStr","");	
		
		
		// Each collection is emptied before refilling so repeated reloads do not pile up entries;
		// duplicates collapse in the maps but are kept in the lists.
		cphoneExitStrHP.clear();
		String[] ss = MySplit.splitComma(cphoneExitStr);
		for(int i=0;i<ss.length;i++){
			cphoneExitStrHP.put(ss[i],"");
		}
		cphoneIgnoreStrHP.clear();
		ss = MySplit.splitComma(cphoneIgnoreStr);
		for(int i=0;i<ss.length;i++){
			cphoneIgnoreStrHP.put(ss[i],"");
		}
		cphoneEqualsStrHP.clear();
		ss = MySplit.splitComma(cphoneEqualsStr);
		for(int i=0;i<ss.length;i++){
			cphoneEqualsStrHP.put(ss[i],"");
		}
		ss = MySplit.splitComma(cphoneStartsStr);
		cphoneStartsStrAL.clear();
		for(int i=0;i<ss.length;i++)
			cphoneStartsStrAL.add(ss[i]);
		cphoneEndsStrAL.clear();
		ss = MySplit.splitComma(cphoneEndsStr);
		for(int i=0;i<ss.length;i++)
			cphoneEndsStrAL.add(ss[i]);
		cphoneContainsStrAL.clear();
		ss = MySplit.splitComma(cphoneContainsStr);
		for(int i=0;i<ss.length;i++)
			cphoneContainsStrAL.add(ss[i]);
		
		//业务配置开始
		allowSynoutCustCall=getBoolConfig("allowSynoutCustCall",false);
		allowSynIn=getBoolConfig("allowSynIn",false);
		
		localNode=getStringConfig("localNode","000");
		
		maxWavSendThreads = getIntConfig("maxWavSendThreads",5);
		maxWavRcvThreads = getIntConfig("maxWavRcvThreads",20);
		maxWavSendInQueue = getIntConfig("maxWavSendInQueue",1000);
		synWavServerIP=getStringConfig("synWavServerIP","");
		synWavServerPort=getIntConfig("synWavServerPort",7626);
		synLCallServerIP=getStringConfig("synLCallServerIP","");
		synLCallServerPort=getIntConfig("synLCallServerPort",7627);
		
		ifSnServer=getBoolConfig("ifSnServer",false);
		// After init(), snServer and checkOften take these defaults even though their field
		// initializers differ.
		snServer=getStringConfig("snServer","127.0.0.1");
		snInterval=getIntConfig("snInterval",100);
		
		checkOften=getBoolConfig("checkOften",false);
		
		queryInterval=getDoubleConfig("queryInterval",1.0);
		doInterval=getDoubleConfig("doInterval",1.0);
		
		if(lang==0)
			log.debug("SysPara初始化成功, 配置LQ服务的IP="+v2IP+" 端口="+v2Port);
		else
			log.debug("SysPara init ...ok,LQ IP="+v2IP+" Port="+v2Port);
		
		return 0;
	}	
	

	/**
	 * Appends pathSep unless pathEx already ends in a backslash; any exception while building or
	 * checking the File is logged and reported as false.
	 */
	private static boolean checkFileExisted(String pathEx,String filex){
		try{
			if(!pathEx.endsWith("\\"))
				pathEx = pathEx + pathSep;
			String s = pathEx + filex;
			File f=new File(s);
			if(f.exists())return true;
			else return false;
		}catch(Exception e){
			log.error("checkFileExisted error "+e);
			return false;
		}
	}
	
	
	public static String getAttachFileURL(String filename,String filepath,String requestURI){
		
	    if(isLinux)
	    	return getAttachFileURLLinux(filename,filepath,requestURI);
		String oneDrive = attachPath;
		log.debug("getAttachFileURL filename=" + filename + " oneDrive " + oneDrive + " requesturi " + requestURI);
		if(oneDrive==null||oneDrive.length()==0)return null;
		int k = oneDrive.indexOf(":");
		if(k==-1)return null;
		if(!oneDrive.endsWith(pathSep))
			oneDrive += pathSep;
		log.debug("checkFileExisted " + oneDrive+filepath + pathSep);
		if(!checkFileExisted(oneDrive+filepath + pathSep,filename))
			return null;
		String oneDriveStr2 = oneDrive.replaceAll("\\\\", "/").trim();
		String drive = oneDriveStr2.substring(0,oneDriveStr2.indexOf(":"));
		if(drive==null||drive.length()!=1)return null;
		String path = oneDriveStr2.substring(oneDriveStr2.indexOf(":"));
		if(!path.endsWith("/"))path +="/";
		path = path.replaceAll(":","");
		log.debug("path " + path);
        String c = requestURI;
        k = c.indexOf('/',8);// 协议和主机之后的第一个'/'
        
        c = c.substring(0,k) + "/" + drive.toLowerCase() + "vdau"+ path + filepath+"/"+filename.trim();
      log.debug("file uri="+c);
        return c;
	}		
	
	
	
	/**
	 * Same as getAttachFileURL, with currDate added as one more directory level in both the
	 * existence check and the URL.
	 */
	public static String getAttachFileURLDate(String filename,String filepath,String requestURI,String currDate){
		
	    if(isLinux)
	    	return getAttachFileURLDateLinux(filename,filepath,requestURI,currDate);
		String oneDrive = attachPath;
		if(oneDrive==null||oneDrive.length()==0)return null;
		int k = oneDrive.indexOf(":");
		if(k==-1)return null;
		if(!oneDrive.endsWith(pathSep))
			oneDrive += pathSep;
		if(!checkFileExisted(oneDrive+filepath + pathSep + currDate + pathSep,filename))
			return null;
		String oneDriveStr2 = oneDrive.replaceAll("\\\\", "/").trim();
		String drive = oneDriveStr2.substring(0,oneDriveStr2.indexOf(":"));
		if(drive==null||drive.length()!=1)return null;
		String path = oneDriveStr2.substring(oneDriveStr2.indexOf(":"));
		if(!path.endsWith("/"))path +="/";
		path = path.replaceAll(":","");
        String c = requestURI;
        k = c.indexOf('/',8);// 协议和主机之后的第一个'/'
        
        c = c.substring(0,k) + "/" + drive.toLowerCase() + "vdau"+ path + filepath+ "/" + currDate + "/" +filename.trim();
        return c;
	}	
	

	public static String getAttachFileURLLinux(String filename,String filepath,String requestURI){
		String oneDrive = attachPath;
		System.out.println("getAttachFileURL filename=" + filename + " oneDrive " + oneDrive + " requesturi " + requestURI);
		if(oneDrive==null||oneDrive.length()==0)return null;
		if(!oneDrive.endsWith(pathSep))
			oneDrive += pathSep;
		System.out.println("checkFileExisted " + oneDrive+filepath + pathSep);
		String oneDriveStr2 = oneDrive.replaceAll("/", "").trim();
		if(!oneDriveStr2.endsWith(pathSep))oneDriveStr2 +=pathSep;
		System.out.println("path " + oneDriveStr2);
        String c = requestURI;
        int k = c.indexOf('/',8);// 协议和主机之后的第一个'/'
        
        String b= c.substring(0,k);
        String uri =c.substring(0,k) + "/" +oneDriveStr2+filepath+"/"+filename.trim();
        System.out.println("file uri="+uri);
        return uri;
	}	
	
	/**
	 * Same as getAttachFileURLLinux with an extra currDate directory before the file name.
	 */
	public static String getAttachFileURLDateLinux(String filename,String filepath,String requestURI,String currDate){
		String oneDrive = attachPath;
		if(oneDrive==null||oneDrive.length()==0)return null;
		String oneDriveStr2 = oneDrive.replaceAll("/", "").trim();
		if(!oneDriveStr2.endsWith(pathSep))oneDriveStr2 +=pathSep;
		String path = oneDriveStr2;
		if(!path.endsWith(pathSep))path +=pathSep;
		System.out.println("path " + path);
        String c = requestURI;
        int k = c.indexOf('/',8);// 协议和主机之后的第一个'/'
        
        String b= c.substring(0,k);
        String uri =b+ "/" + path + filepath+"/"+currDate+"/"+filename.trim();
        System.out.println("file uri="+uri);
        return uri;
	}	
	
	/**
	 * A null value is stored as ""; the change stays in memory until saveToFile() writes it.
	 */
	public static void setValue(String key,String value)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		if(value==null)value="";
		qc.setValue(key,value);
	}	

	/**
	 * Writes to xmlpath when a constructor set it, otherwise to the system config URL, which is
	 * the same file reload() reads.
	 */
	public static void saveToFile()throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		if(xmlpath != null)
		{
			qc.saveToFile(xmlpath);
		}
		else
		{
			String urlx = ConstantUtil.getSysConfigURL();
			qc.saveToFile(urlx);
		}
	}	
	
	/**
	 * Needs servletContext from a servlet constructor. Runs init() on the new qc before clearing
	 * the caches and BeanManager, so no cache is refilled from the old settings. Each cache is
	 * cleared under its own lock so it cannot interleave with a loader.
	 */
	public static int reload()throws Exception {
		if(servletContext==null)
			throw new Exception("reload shoudnt invoked here!");
		if(xmlpath != null)
		{
			qc=new QueryConfig("v_apppara","app","app_id",xmlpath,true);
		}
		else
		{
			String temp1 = ConstantUtil.getSysConfigURL();
	
			qc=new QueryConfig("v_apppara","app","app_id",temp1,true);
		}
		int i=init();
		BeanManager.clear();
		synchronized(voCache){
			voCache.clear();
		}
		synchronized(foCache){
			foCache.clear();
		}
		synchronized(qoCache){
			qoCache.clear();
		}
		synchronized(doCache){
			doCache.clear();
		}
		synchronized(metaCache){
			metaCache.clear();
		}
		synchronized(metaUcCache){
			metaUcCache.clear();
		}
		miscCache.clear();
		return i;
	}	
	
	
	/**
	 * Unlike reload(), it has no servletContext check, always reads the system config URL even
	 * when xmlpath is set, and leaves the caches and BeanManager untouched.
	 */
	public static void reloadLocal()throws Exception {
		String temp1 = ConstantUtil.getSysConfigURL();
		log.debug("apppara reloadLocal "+temp1);
		qc=new QueryConfig("v_apppara","app","app_id",temp1,true);
		init();
	}	
	
	
	/**
	 * A missing key reads as ""; the value comes back trimmed, just as from getStringConfig(key).
	 */
	public static String getValue(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="";
		return s.trim();
	}

	public static String getStringConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="";
		return s.trim();
	}

	/**
	 * A missing key yields def, or null when def is null. A blank value yields
	 * String.valueOf(def). Any other value is returned without trimming.
	 */
	public static String getStringConfig(String key,String def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null){
			if(def!=null){
				s=def;
			}else return null;
		}
		
		if(s.trim().length()==0)return String.valueOf(def);
		return s;
	}

	/**
	 * A missing or blank value gives 0. The value is not trimmed before parsing, so " 5" throws
	 * NumberFormatException.
	 */
	public static int getIntConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="0";
		if(s.trim().length()==0)s="0";
		return Integer.valueOf(s);
	}	

	public static int getIntConfig(String key,int def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s=String.valueOf(def);
		if(s.trim().length()==0)s=String.valueOf(def);
		return Integer.valueOf(s);
	}	

	/**
	 * Values outside -128..127 make Byte.valueOf throw.
	 */
	public static byte getByteConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="0";
		if(s.trim().length()==0)s="0";
		return Byte.valueOf(s);
	}	

	/**
	 * Parsed as an int and narrowed, so 40000 wraps to 40000-65536 = -25536, whereas the overload
	 * with a default uses Short.valueOf and throws for the same text.
	 */
	public static short getShortConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="0";
		if(s.trim().length()==0)s="0";
		return Integer.valueOf(s).shortValue();
	}	

	public static short getShortConfig(String key,int def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s=String.valueOf(def);
		if(s.trim().length()==0)s=String.valueOf(def);
		return Short.valueOf(s);
	}	

	public static double getDoubleConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="0";
		if(s.trim().length()==0)s="0";
		return Double.valueOf(s);
	}	

	public static double getDoubleConfig(String key,double def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s=String.valueOf(def);
		if(s.trim().length()==0)s=String.valueOf(def);
		return Double.valueOf(s);
	}

	public static long getLongConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s="0";
		if(s.trim().length()==0)s="0";
		return Long.valueOf(s);
	}	

	public static long getLongConfig(String key,long def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		String s = qc.getValue(key);
		if(s==null)s=String.valueOf(def);
		if(s.trim().length()==0)s=String.valueOf(def);
		return Long.valueOf(s);
	}	

	
	/**
	 * Only true/yes/1 (any case) give true; a missing key or any other text gives false.
	 * Surrounding spaces are not stripped, so " true" also gives false.
	 */
	public static boolean getBoolConfig(String key)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		if(qc.getValue(key)==null)return false;
		if(qc.getValue(key).equalsIgnoreCase("true")||qc.getValue(key).equalsIgnoreCase("yes")||qc.getValue(key).equalsIgnoreCase("1"))
			return true;
		else if(qc.getValue(key).equalsIgnoreCase("false")||qc.getValue(key).equalsIgnoreCase("no")||qc.getValue(key).equalsIgnoreCase("0"))
			return false;
		else return false;
	}	

	/**
	 * A missing key or unrecognized text returns def; only false/no/0 force false.
	 */
	public static boolean getBoolConfig(String key,boolean def)throws Exception {
		if(qc==null)
			throw new Exception("apppara not initialized!");
		if(qc.getValue(key)==null)return def;
		if(qc.getValue(key).equalsIgnoreCase("true")||qc.getValue(key).equalsIgnoreCase("yes")||qc.getValue(key).equalsIgnoreCase("1"))
			return true;
		else if(qc.getValue(key).equalsIgnoreCase("false")||qc.getValue(key).equalsIgnoreCase("no")||qc.getValue(key).equalsIgnoreCase("0"))
			return false;
		else return def;
	}	
	
    /**
     * The constructors overwrite these. pathSep becomes "/" only when os.name contains "Linux", so
     * every other OS keeps the backslash.
     */
    public static String os = "Windows";
    public static boolean isLinux = false;
    public static boolean isWindows = false;
    public static String pathSep="\\";
	
}
