/*
 * Holds process-wide settings as static fields, plus static helpers that build QueryConfig objects
 * for several kinds of configuration. A constructor records the web root path, and depending on
 * the overload also creates qc once, while reload and reloadLocal always replace qc and then run
 * init, which copies typed values from qc into the public static fields. The typed getters all
 * read through qc and throw until some constructor or reload has set it. The load methods check
 * that baseRealPath is set, so a path-setting constructor must run before them.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SysPara {
	/**
	 * Starts true; setV2 turns it false and isV reports it, and nothing in this class sets it
	 * back.
	 */
	static boolean newVersion=true;

	public static String secs="lcall";
	
	//queryConfig info
	public static QueryConfig qc=null;
	
	//fix information state.
	public static short lang=0;//0 zh,1 english, 默认中文

	static ServletContext servletContext = null;
	static String tableName = null;
	static String appName = null;
	static String keyColumn = null;
	static String configUrl = null;

	//system path info
	public static String baseRealPath = null;
	public static String baseRealParentPath = null;
	public static String attachPath = null;//附件存放路径
	
	/**
	 * Captured once when the class is loaded, so getId returns the same value for the life of the
	 * class loader.
	 */
	static long startTime=System.currentTimeMillis();
	
	
	//cphone configuration
	public static boolean ifCPhone=false;
	public static String cphoneExitStr = "";
	public static String cphoneIgnoreStr = "";
	public static String cphoneEqualsStr = "phone,phone1";
	public static String cphoneStartsStr = "phone";
	public static String cphoneEndsStr = "";
	public static String cphoneContainsStr = "";
	/**
	 * These maps and lists stay empty until init fills them from the strings above, even though
	 * the strings start with values such as "phone,phone1".
	 */
	public static HashMap cphoneEqualsStrHP=new HashMap();
	public static HashMap cphoneIgnoreStrHP=new HashMap();
	public static HashMap cphoneExitStrHP=new HashMap();
	public static ArrayList cphoneStartsStrAL=new ArrayList();
	public static ArrayList cphoneEndsStrAL=new ArrayList();
	public static ArrayList cphoneContainsStrAL=new ArrayList();
	
	//LQ information
	public static String v2url="http://localhost:7625/v/vack";
	public static String v2IP="localhost";
	public static int v2Port=7625;
	public static int portPort=7628;
	public static int v1Port=7627;
	
	//database information.
	public static short pageRows=20;
	public static short maxRows=500;
	public static String dbType=null;
	public static short maxDBConnection=1;
	public static boolean disableTransaction=true;
	public static String dbpath=null;
	public static String dbuser="sa";
	public static String dbpwd="";
	public static short dbBackupInterval=1;//数据库备份间隔
	public static String dbBackupTime=null;//每天什么时候备份数据库内容
	public static String dbBackupPath=null;//数据库备份文件的路径
		
	//setting option...
	public static boolean isDebug=false;
	public static boolean isInfo=false;
	public static boolean queryConfigCache=true; //是否启用配置文件缓存
	public static String preShell=null;//启动脚本
	public static short preShellWaitSec=20;//preShell运行后等待多久(秒)
	public static short operLog=0;//业务日志
 
	static Logger log;
	static Class loggerClass = null;
 
	static
	{
		// The field is always null on the first run of this block; the class is looked up by name
		// only to get a name for the logger.
		if (loggerClass == null)
		{
			try
			{
 				loggerClass = Class.forName("com.valbetro.qo.util.SysPara");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
 
		log = Logger.getLogger(loggerClass.getName());
	}

	/**
	 * Sets only the two path fields and leaves qc untouched, so the config getters still throw
	 * after this constructor alone.
	 */
	public  SysPara(ServletContext sc,int i) throws Exception
	{ 
		servletContext=sc;
		baseRealPath = servletContext.getRealPath("/");
		log.debug("SP baseRealPath="+baseRealPath);
		// The path must contain backslashes. For "C:\a\b\" the first cut drops the trailing
		// separator to give "C:\a\b", and the second keeps up to and including the next backslash,
		// giving "C:\a\" as baseRealParentPath.
		String tmp=baseRealPath.substring(0,baseRealPath.lastIndexOf("\\"));//去掉最后一级目录
		baseRealParentPath=tmp.substring(0,tmp.lastIndexOf("\\")+1);
		log.debug("SP baseRealParentPath="+baseRealParentPath);
	}
	
	public  SysPara(ServletContext sc) throws Exception
	{
		servletContext=sc; 
		baseRealPath = servletContext.getRealPath("/");
		String tmp=baseRealPath.substring(0,baseRealPath.lastIndexOf("\\"));//去掉最后一级目录
		baseRealParentPath=tmp.substring(0,tmp.lastIndexOf("\\")+1);
		
		String uri=ConstantUtil.getSysConfigURL();
		log.debug("[app_config.xml路径]apppara uri="+uri);
		// qc is created only on the first construction, so later instances never reload it.
		// reload() is the way to force a fresh read.
		if(qc==null)
			qc = new QueryConfig("v_apppara","app","app_id",uri);
		tableName="v_apppara";
		appName="app";
		keyColumn="app_id";
		configUrl=uri;
	}
	
	public static void setV2()
	{
		newVersion=false;
	}
	public static boolean isV()
	{
		return newVersion;
	}
	/**
	 * Unlike the servlet constructors, this one sets no paths, so the load methods still throw
	 * "realpath is null" unless a path was set elsewhere.
	 */
	public  SysPara(String tableName,String appName,
			String keyColumn,String configUrl) throws Exception{
		if(qc==null)
			qc = new QueryConfig(tableName,appName,keyColumn,configUrl);
		SysPara.tableName=tableName;
		SysPara.appName=appName;
		SysPara.keyColumn=keyColumn;
		SysPara.configUrl=configUrl;
	}
	
	public SysPara(String real){
		baseRealPath=real;
		String tmp=baseRealPath.substring(0,baseRealPath.lastIndexOf("\\"));//去掉最后一级目录
		baseRealParentPath=tmp.substring(0,tmp.lastIndexOf("\\")+1);
	}

	public static long getId(){ 
		return startTime;
	}

	public static String getIPbyUrl(String url) throws Exception
	{
		String ip="";
		try 
		{
			if (url==null)
				return ip;

			int t1=url.indexOf(":");
			int t2=url.lastIndexOf(":");
			if (t1==-1 || t2==-1 || t1==t2) 
				return ip;

			ip=url.substring(t1+3,t2);
			
		}
		catch (Exception e)
		{
			throw e;
		}
		return ip;
	}
	
	public static int getPortbyUrl(String url) throws Exception
	{
		int port=0;
		String t_port="";
		try 
		{
			if (url==null)
				return port;

			int t1=url.indexOf(":");
			int t2=url.lastIndexOf(":");
			if (t1==-1 || t2==-1 || t1==t2) 
				return port;

			// Takes the text after the last colon. A non-numeric result makes Integer.valueOf
			// throw NumberFormatException, which the catch passes on unchanged.
			t_port=url.substring(t2+1); 
			// Anything from the first '/' on is dropped: "7625/v/vack" gives 7625, and so does a bare "7625".
			int t3=t_port.indexOf("/");
			if(t3!=-1)t_port=t_port.substring(0,t3);
			port=Integer.valueOf(t_port);
		}
		catch (Exception e)
		{
			throw e;
		}
		return port;
	}
	
	public static QueryConfig loadQueryConfig(String xpath,
			String appName, String keyColumn,String realpath) 
			throws Exception{
		if (baseRealPath==null || appName==null)
			throw new Exception("apppara: realpath/tag1 is null!");
		
		realpath=baseRealPath+realpath;//add real path.
		
		// Only the tag "query" is accepted, and xpath is then used as the query id; every other
		// tag throws.
		if(appName.equals("query"))
			return loadQoConfig(xpath);
		else{
 			throw new Exception("apppara: unspported tag="+appName);
		}
	}
	
	public static QueryConfig loadCommonConfig(String xpath,
			String appName, String keyColumn,String filename) 
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		// The caller's xpath, appName and keyColumn pass straight to QueryConfig, and only the URL
		// is derived from filename.
		String configUrl=ConstantUtil.getCommonConfigURL(filename);
		QueryConfig queryConfig = new QueryConfig(xpath,appName,keyColumn,configUrl);
		return queryConfig;
	}

	
	//只用设置文件名，其他参数固定
	public static QueryConfig loadCommonConfig(String filename)
					throws Exception{
		// Unlike the four-argument overload, this one does not check baseRealPath.
		String configUrl=ConstantUtil.getCommonConfigURL(filename);
		return new QueryConfig(configUrl);
	}
	
	public static QueryConfig loadQoConfig(String qo_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (qo_id==null)
			throw new Exception("apppara: qo_id is null!");
		
		String configUrl=ConstantUtil.getQueryConfigURLByID(qo_id);
		QueryConfig queryConfig = new QueryConfig(qo_id,"query","query_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadDoConfig(String do_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (do_id==null)
			throw new Exception("apppara: do_id is null!");
		
		String configUrl=ConstantUtil.getDoConfigURLByID(do_id);
		QueryConfig queryConfig = new QueryConfig(do_id,"do","do_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadFoConfig(String fo_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (fo_id==null)
			throw new Exception("apppara: fo_id is null!");
		
		// The URL is fixed and does not depend on fo_id; the id only selects the entry. The vo,
		// meta and db loaders below work the same way.
		String configUrl=ConstantUtil.getFoConfigURL();
		QueryConfig queryConfig = new QueryConfig(fo_id,"fo","fo_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadVoConfig(String vo_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (vo_id==null)
			throw new Exception("apppara: vo_id is null!");
		
		String configUrl=ConstantUtil.getVoConfigURL();
		QueryConfig queryConfig = new QueryConfig(vo_id,"vo","vo_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadMetaConfig(String meta_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (meta_id==null)
			throw new Exception("apppara: meta_id is null!");
		String configUrl=ConstantUtil.getMetaConfigURL();
		QueryConfig queryConfig = new QueryConfig(meta_id,"meta","meta_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadErrConfig(String err_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (err_id==null)
			throw new Exception("apppara: err_id is null!");
		String configUrl=ConstantUtil.getCommonConfigURL("err_config.xml");//err_config文件
		QueryConfig queryConfig = new QueryConfig(err_id,"err","err_id",configUrl);
		return queryConfig;
	}
	
	public static QueryConfig loadMetaConfigUc(String meta_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (meta_id==null)
			throw new Exception("apppara: meta_id is null!");
		
		// Unlike the other loaders, this one returns null instead of throwing, both when no URL is
		// configured and when QueryConfig construction fails, so callers must check for null.
		String configUrl=ConstantUtil.getMetaConfigURLuc();
		if(configUrl==null){ 
			return null;
			}
		QueryConfig queryConfig =null;
		try{
			queryConfig=new QueryConfig(meta_id,"meta","meta_id",configUrl);
		}catch(Exception de){
			//加载失败时返回null
			return null;
		}
		return queryConfig;
	}
	
	public static QueryConfig loadDbConfig(String db_id)
			throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (db_id==null)
			throw new Exception("apppara: db_id is null!");
		
		String configUrl=ConstantUtil.getDBConfigURL();
		QueryConfig queryConfig = new QueryConfig(db_id,"db","db_id",configUrl);
		return queryConfig;
	}
	

	//这里只针对v_flow.xml配置文件
	public static QueryConfig loadQueryConfig(String xpath) throws Exception{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
 		
		// Only the name "v_flow.xml" is accepted here; any other name, including null, throws.
		if(xpath!=null && xpath.equals("v_flow.xml"))
			return loadCommonConfig(xpath);
		else 
			throw new Exception("apppara: unspported filename="+xpath);
	}


	public static void reload() throws Exception{
		// Requires a servlet-based constructor to have run first. reloadLocal skips this check.
		if(servletContext==null)
			throw new Exception("reload shoudnt invoked here!");
		
		String uri=ConstantUtil.getSysConfigURL();
		// Always replaces qc, even when it is already set, and then re-derives every static
		// setting through init.
		qc = new QueryConfig("v_apppara","app","app_id",uri,true);
		init();
	}
	
	public static void reloadLocal() throws Exception{
		String uri=ConstantUtil.getSysConfigURL();
		log.debug("apppara reloadLocal "+uri);
		qc = new QueryConfig("v_apppara","app","app_id",uri,true);
		init();
	}

	private static void init() throws Exception{
		log.debug("SP init ...");
		lang=getShortConfig("lang",0);//0 zh, 1 english
		pageRows=getShortConfig("pageRows",20);//前台每页最多记录数
		maxRows=getShortConfig("maxRows",500);//最多记录数
		//database information.
		dbType=getStringConfig("dbType","access");
		// The defaults in init override the field initialisers. For example, a missing
		// disableTransaction reads as false here, although the field starts as true.
		maxDBConnection=getShortConfig("maxDBConnection",1);
		disableTransaction=getBoolConfig("disableTransaction");
		dbpath=getStringConfig("dbpath");
		dbuser=getStringConfig("dbuser","sa");
		dbpwd=getStringConfig("dbpwd","");
		if (lang==0)
			log.debug("数据库配置信息 ["+dbpath+"] 用户名["+dbuser+"]密码[******]");
		else
			log.debug("app_config.xml database info url="+dbpath+"["+dbuser+"][******]");
			
		dbBackupTime = getStringConfig("dbBackupTime","12:30:00");
		dbBackupPath = getStringConfig("dbBackupPath","c:\\");
		dbBackupInterval=getShortConfig("dbBackupInterval",0);
		
		//setting option
		String t=getStringConfig("logLevel","info");
		// These flags are only ever set to true, so after a reload that changes logLevel, an
		// earlier true value stays in place.
		if(t.equalsIgnoreCase("info"))
			isInfo=true;
		if(t.equalsIgnoreCase("debug"))
			isDebug=true;
		queryConfigCache=getBoolConfig("queryConfigCache");//是否开启配置文件缓存
		preShell = getStringConfig("preShell");
		preShellWaitSec=getShortConfig("preShellWaitSec", 20);
		
		//LCall information
		attachPath = getStringConfig("attachPath","c:\\");
		operLog = getShortConfig("operLog",0);
		portPort=getIntConfig("portPort",7628);
		v1Port=getIntConfig("v1Port",7627);
		secs=getStringConfig("secs","lcall");
		
		//LQ information
		v2url=getStringConfig("v2url","http://localhost:7625/v/vack");
		// Host and port are derived from v2url. A value with fewer than two colons gives an empty
		// IP and port 0, and a non-numeric port makes init throw partway through.
		v2IP=getIPbyUrl(v2url);
		v2Port=getPortbyUrl(v2url);
		
		//CPhone information/
		ifCPhone=getBoolConfig("ifCPhone",false);
		log.debug("SysPara参数 ifCPhone "+ifCPhone);
		cphoneExitStr=getStringConfig("cphoneExitStr","");
		cphoneIgnoreStr=getStringConfig("cphoneIgnoreStr","");
		cphoneEqualsStr=getStringConfig("cphoneEqualsStr","");
		cphoneStartsStr=getStringConfig("cphoneStartsStr","");
		cphoneEndsStr=getStringConfig("cphoneEndsStr","");
		cphoneExitStr=getStringConfig("cphoneExitStr","");
		cphoneContainsStr=getStringConfig("cphoneContainsStr","");
		String[] tmpCA=null;
		
		// Each map or list is cleared before refilling, so a reload replaces the entries instead
		// of adding to them. The maps keep each comma-separated token once as a key with an empty
		// value, while the lists keep order and duplicates.
		cphoneExitStrHP.clear(); 
		tmpCA= MySplit.splitComma(cphoneExitStr);
		for(int i=0;i< tmpCA.length;i++)
			cphoneExitStrHP.put(tmpCA[i],"");
		
		cphoneIgnoreStrHP.clear();
		tmpCA= MySplit.splitComma(cphoneIgnoreStr);
		for(int i=0;i<tmpCA.length;i++)
			cphoneIgnoreStrHP.put(tmpCA[i],"");
		
		cphoneEqualsStrHP.clear();
		tmpCA= MySplit.splitComma(cphoneEqualsStr);
		for(int i=0;i<tmpCA.length;i++)
			cphoneEqualsStrHP.put(tmpCA[i],"");
		
		tmpCA= MySplit.splitComma(cphoneStartsStr);
		cphoneStartsStrAL.clear();
		for(int i=0;i<tmpCA.length;i++)
			cphoneStartsStrAL.add(tmpCA[i]);
		
		cphoneEndsStrAL.clear();
		tmpCA= MySplit.splitComma(cphoneEndsStr);
		for(int i=0;i<tmpCA.length;i++)
			cphoneEndsStrAL.add(tmpCA[i]);
		
		cphoneContainsStrAL.clear();
		tmpCA= MySplit.splitComma(cphoneContainsStr);
		for(int i=0;i<tmpCA.length;i++)
			cphoneContainsStrAL.add(tmpCA[i]);
		
		if (lang==0)
			log.debug("SP初始化成功, 配置LQ服务的IP="+v2IP+" 端口="+v2Port);
		else
			log.debug("SP init ...ok,LQ IP="+v2IP+" Port="+v2Port);
	}
	
	//判断文件是否存在
	private static boolean fileExists(String subdir,String filename)
	{
		try{
			// Any exception, including a null subdir, is logged and reported as false, so the
			// caller cannot tell a missing file from a bad argument.
			if (!subdir.endsWith("\\"))
				subdir+="\\";
			String fullpath=subdir+filename;
			File rFile = new File(fullpath); 
			if (rFile.exists()) 
				return true; 
		}catch(Exception e){
			log.error("checkFileExisted error "+e);
			}
		return false;  
	}
	
	public static String getAttachFileURL(String f,String d_cid,String q){ 
		String att_path = attachPath;
		
		if(att_path==null || att_path.length()==0)
			return null;
		// attachPath must contain a colon (a drive-style path), otherwise no URL is built.
		int m = att_path.indexOf(":");
		if(m==-1)
			return null;
		
		if(!att_path.endsWith("\\"))
			att_path+="\\";
		//先要判断本地文件是否存在，否则不显示
		if(!fileExists(att_path+d_cid+"\\",f))
			return null;
		//2.本地存在文件时候，得到该文件的URL
		{
			String baseUrl = q;
			//========= get first local dir =============
			att_path=att_path.replaceAll("\\\\","/").trim();
			int n=att_path.indexOf(":");
			String t=att_path.substring(0,n);
			String d=null;
			// The part before the colon must be a single character. For "D:\att", att_path becomes
			// "D:/att/", t is "D" and d goes from ":/att/" to "/att/".
			if(t!=null && t.length()==1){
				d=att_path.substring(att_path.indexOf(":"));
				if(!d.endsWith("/"))
					d+="/";
				d=d.replaceAll(":",""); //没有冒号了
			}else
				return null;
				
			n=baseUrl.indexOf('/',8); 
			baseUrl=baseUrl.substring(0,n);
			baseUrl+="/"+t.toLowerCase()+"vdau"+d+d_cid+"/"+f.trim();
			return baseUrl;
		}
	}
	
	//设置内部变量
	public static void setValue(String key,String v) throws Exception{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		// Null values are rejected here rather than passed on to qc. saveToFile is a separate step
		// that writes qc to the system config URL.
		if(v==null)
			throw  new Exception("apppara set value is null,name="+key);
		qc.setValue(key,v);
	}
	
	public static void saveToFile() throws Exception{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String uri=ConstantUtil.getSysConfigURL();
		qc.saveToFile(uri);
	}
	
	public static String getValue(String key) throws Exception{ 
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		// Behaves the same as getStringConfig(key): a missing value gives the empty string, and
		// the result is always trimmed.
		String v =qc.getValue(key);
		if(v==null)
			v="";
		return v.trim();
	}
	
	//common method;
	public static  String getStringConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		
		String v =qc.getValue(key);
		if(v==null)
			v="";
		return v.trim();
	}
	
	
	public static  String getStringConfig(String key,String defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		
		// A blank or missing value gives the default, and a null default comes back as the text
		// "null". A non-blank value is returned untrimmed.
		String v =qc.getValue(key);
		if(v==null)
			v=String.valueOf(defaultValue);
		if (v.trim().length()==0)
			return String.valueOf(defaultValue);
		return v;
	}
	
	public static  int getIntConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		
		// A missing or blank value parses as 0. The value itself is not trimmed, so " 5" makes
		// Integer.valueOf throw NumberFormatException.
		String v =qc.getValue(key);
		if(v==null)
			v="0";
		if (v.trim().length()==0)
			v="0";
		return Integer.valueOf(v).intValue();
	}
	
	public static  int getIntConfig(String key,int defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		
		String v =qc.getValue(key);
		if(v==null)
			v=String.valueOf(defaultValue);
		if (v.trim().length()==0)
			v=String.valueOf(defaultValue);
		return Integer.valueOf(v).intValue();
	}
	
	public static  byte getByteConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		
		String v =qc.getValue(key);
		if(v==null)
			v="0";

		if (v.trim().length()==0)
			v="0";
		// Byte.valueOf throws for values outside -128..127 rather than wrapping.
		return Byte.valueOf(v).byteValue();
	}
	
	public static  short getShortConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String v =qc.getValue(key);
		if(v==null)
			v="0";
		
		if (v.trim().length()==0)
			v="0";
		// Parsing goes through int and then narrows, so out-of-range values wrap silently: "40000"
		// gives -25536. The overload with a default uses Short.valueOf, which throws on the same
		// input.
		return Integer.valueOf(v).shortValue();
			
			
	}
	
	public static  short getShortConfig(String key,int defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String v =qc.getValue(key);
		if(v==null)
			v=String.valueOf(defaultValue);
		if (v.trim().length()==0)
			v=String.valueOf(defaultValue);
		// init reads most of its short settings through this method, so a bad value such as "abc"
		// or "40000" aborts init with NumberFormatException.
		return Short.valueOf(v).shortValue();
	}
	
	public static  double getDoubleConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
 
		String v =qc.getValue(key);
		if(v==null)
			v="0";

		if (v.trim().length()==0)
			v="0";

		return Double.valueOf(v).doubleValue();
	}
	
	public static  double getDoubleConfig(String key,double defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String v =qc.getValue(key);
		if(v==null)
			v=String.valueOf(defaultValue);
		if (v.trim().length()==0)
			v=String.valueOf(defaultValue);

		return Double.valueOf(v).doubleValue();
	}
	
	public static  long getLongConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String v =qc.getValue(key);
		if(v==null)
			v="0";

		if (v.trim().length()==0)
			v="0";


		return Long.valueOf(v).longValue();
	}
	
	public static  long getLongConfig(String key,long defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		String v =qc.getValue(key);
		if(v==null)
			v=String.valueOf(defaultValue);
		if (v.trim().length()==0)
			v=String.valueOf(defaultValue);

		return Long.valueOf(v).longValue();
	}
	
	public static  boolean getBoolConfig(String key)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		// The raw value is compared without trimming, so " true" is not recognised. Anything other
		// than true/yes/1 (ignoring case), including a missing key, yields false.
		if (qc.getValue(key)==null)
			return false;
		
		if(qc.getValue(key).equalsIgnoreCase("true") ||
				qc.getValue(key).equalsIgnoreCase("yes") ||
				qc.getValue(key).equalsIgnoreCase("1")){
			return true;
		}
		else if(qc.getValue(key).equalsIgnoreCase("false") ||
				qc.getValue(key).equalsIgnoreCase("no") ||
				qc.getValue(key).equalsIgnoreCase("0")){
			return false;
		}
		return false;
	}
	
	public static  boolean getBoolConfig(String key,boolean defaultValue)
	throws Exception
	{
		if (qc==null)
			throw  new Exception("apppara not initialized!");
		// A missing key and an unrecognised word both fall back to defaultValue; only true/yes/1
		// and false/no/0, ignoring case, override it.
		if (qc.getValue(key)==null)
			return defaultValue;
		
		if(qc.getValue(key).equalsIgnoreCase("true") ||
				qc.getValue(key).equalsIgnoreCase("yes") ||
				qc.getValue(key).equalsIgnoreCase("1")){
			return true;
		}else if(qc.getValue(key).equalsIgnoreCase("false") ||
				qc.getValue(key).equalsIgnoreCase("no") ||
				qc.getValue(key).equalsIgnoreCase("0")){
			return false;
		}
		return defaultValue;
	}
}
