/*
 * Fills auto-valued fields with today's date, the year, the month or the next numeric key. Keys
 * come from one of three places. SnServer is used when it is enabled. Otherwise the key is the
 * column's maximum in its business table, read once and then counted up in curKeyMap. The last
 * source is the s_para control table, either one step per call or in blocks of seqStep cached in
 * tableCache. The static state is created by the constructor, so an instance must be built before
 * the key methods run, and those methods lock on the class.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.IdBean;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.qo.web.TableInfo;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DoAutoValue implements java.io.Serializable {
	
	/**
	 * Filled from BeanManager by the constructor; stays null if that construction fails.
	 */
	static QueryController queryController=null;
	
	/**
	 * Runs the s_para UPDATE requests for incrementPara, nextCachedSequence and refillMaxKey, so
	 * it must be set by a constructed instance first.
	 */
	static DoController doController =null;
	
	static HashMap connectionCache=null;
	
	/**
	 * Maps a cache key to the last key handed out, as a string. Every construction replaces it
	 * with an empty map, so the next request for each key rereads the database.
	 */
	static HashMap curKeyMap=null;
	
	static java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
	
	/**
	 * SimpleDateFormat keeps mutable state, so formatToday locks on this instance around each
	 * format call.
	 */
	static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
	
    static QueryService queryService =new QueryService();

    /**
     * Maps an s_para type string to a map holding the Long entries "curKey" (last issued) and
     * "maxKey" (end of the reserved block).
     */
    static HashMap tableCache =new HashMap();

    //每次在控表中预留的序号个数
    static int seqStep=100;
    
    static int counter=0;
  	static IdBean idBean = new IdBean();

	/**
	 * Static fields are reassigned on every construction. An exception is only logged, which can
	 * leave doController or queryController null.
	 */
	public DoAutoValue(){
		try{
			BeanManager am=new BeanManager();
			connectionCache=new HashMap();
			curKeyMap=new HashMap();
			queryController=am.getQueryController();
			doController=am.getDoController();
		}catch(Exception e){
			logger.error(new StringBuffer("DoAutoValue construnction Err! \t").append(e).toString());	
		}
	}
	static Logger logger = Logger.getLogger(DoAutoValue.class.getName());  
	/**
	 * 根据自动值标记（日期、年份、月份或自动编号）生成字段值
	 */
	public static String resolveAutoValue(String autoValue, String key_name,
			DoRequestI qreq, Connection con) throws Exception {
		// Markers are tested in this order and the first match wins. Anything unmatched returns
		// "".
		if (autoValue.indexOf("当前日期") != -1) {
			autoValue = formatToday();
		} else if (autoValue.equals("_当前_")) {
			autoValue = formatToday();
		} else if (autoValue.indexOf("本年") != -1) {
			// The yyyy-MM-dd pattern puts the four-digit year at 0..3.
			autoValue = formatToday().substring(0, 4);
		} else if (autoValue.indexOf("本月") != -1) {
			// Characters 5..6 hold the zero-padded month, so March gives "03".
			autoValue = formatToday().substring(5, 7);
		} else if (autoValue.indexOf("自动") != -1||autoValue.equals("_自动_")||autoValue.equals("_autoID_")|| autoValue.startsWith("_AG_")) {
			if(SysPara.enableBLog)logger.debug(new StringBuffer(" ifSnServer ").append(SysPara.ifSnServer).append(" ").append( TableInfo.hasColumn("s_para","curkey")).toString());
			// SnServer is used only when it is switched on and s_para has a curkey column.
			// Otherwise the key is the table maximum plus one, kept per database id. con is not
			// passed on.
			if (SysPara.ifSnServer&&TableInfo.hasColumn("s_para","curkey")) {
				autoValue = String.valueOf(SnServer.nextKey(key_name));
			} else {
				autoValue = getNewValue(key_name,qreq.getDbId());
			}
		} else {
			autoValue = "";
		}
		return autoValue;
	}
	private static String formatToday() {
		synchronized (dateFormat) {
			return dateFormat.format(new java.util.Date());
		}
	}
	public static String resolveAgIndexValue(String autoValue, String key_name,
			String tab ,DoRequestI qreq, Connection con) throws Exception {
		
		// Only values starting with "_AGIdx_" get a key, taken from column key_name of table tab.
		// Anything else returns "".
		if(autoValue.startsWith("_AGIdx_")){
				autoValue = nextIndexValue(key_name,tab);
			
		} else {
			autoValue = "";
		}
		return autoValue;
	}
	public static String resolveAutoSuffixValue(String autoValue,DoRequestI req, Connection con) throws Exception {
		// autoValue must contain "_auto_", or lastIndexOf returns -1 and substring throws. For
		// "f_auto_curyear" the type is "_auto_curyear", which gives the year.
		String type=autoValue.substring(autoValue.lastIndexOf("_auto_"));
		if(type.indexOf("curdate")!=-1){
			autoValue = formatToday();
		}else if(type.indexOf("curyear")!=-1){

			autoValue = formatToday().substring(0, 4);
		}else if(type.indexOf("curmonth")!=-1){

			autoValue = formatToday().substring(5, 7);
		}else if(type.indexOf("newseq_")!=-1){

			// The whole tail starting at "_auto_" is both the s_para type and the tableCache key.
			autoValue = nextCachedSequence(type,req,con);
		}else{
			
			autoValue="";
		}
		return autoValue;
	}
    /**
     * 从控表 s_para 读取该类型的值，加1后写回并返回
     */
    public synchronized static String incrementPara(String value,DoRequestI req,Connection con) throws Exception{
        // Reads the s_para value for type value and writes back value+1 on con, so a stored 41
        // becomes 42 and "42" is returned.
        int para= 0;
        String dos=req.getClass().getName();
        QueryRequestI qreq=null;
        DoRequestI dreq=null;
        	Object ro=null;
        	Object rd=null;
        	String rds_id=req.getParameter("do_id");	
        	String doId=req.getParameter("query_id");
			// The concrete request class decides the path. The HTTP path wraps the caller's
			// servlet request, so query_id and do_id are pointed at s_para and restored on req at
			// the end.
			if(dos.indexOf("DoRequestHttp")!=-1){
				req.setParameter("query_id","s_para");
				qreq = new com.valbetro.qo.web.QueryRequestHttp(req.getHttpRequest(),   req.getHttpResponse()) ;
				
				req.getHttpRequest().setAttribute("do_id","s_para");
                
				dreq = new DoRequestHttp(req.getHttpRequest(),   req.getHttpResponse()) ;
                              
			}else{
				qreq = new QueryRequestLocal("s_para");
				dreq = new  DoRequestLocal("s_para");
			}
			// The old _lockread_ and type parameters are saved first so they can be put back after
			// the read.
			String lk=qreq.getParameter("_lockread_");
			String qt=qreq.getParameter("type");
			
			qreq.setParameter("_lockread_", "true");
			qreq.setParameter("type", value);
			String _temp=queryService.getOneFieldValueTran(qreq,con,"value");
			
			// A missing s_para row for this type stops the call before anything is written.
			if(_temp==null){
				throw new Exception(new StringBuffer("autoValue:s_para type=").append(value).append(" is not set!").toString());
			}
			if(lk==null){
				qreq.removeParameter("_lockread_");
			}
			else	qreq.setParameter("_lockread_", lk);
			if(qt==null)qreq.removeParameter("type");
			else qreq.setParameter("type", qt);
			// Integer.valueOf throws NumberFormatException if the stored value is not an integer.
			para=Integer.valueOf(_temp).intValue() ;
			
			// The do request's type, act_type and value are saved and then restored around the
			// UPDATE, the same way as for the query request.
			String typeold=null;
			typeold=dreq.getParameter("type");
			String aType=dreq.getParameter("act_type");
			String vlue=dreq.getParameter("value");
			dreq.setParameter("type", value);
			dreq.setParameter("act_type", "UPDATE");
			dreq.setParameter("value", String.valueOf(para+1));
			int ir=doController.executeByRequest(dreq,con);

			if(typeold==null)dreq.removeParameter("type");
			else dreq.setParameter("type", typeold);
			if(aType==null)dreq.removeParameter("act_type");
			else dreq.setParameter("act_type", aType);
			if(vlue==null)dreq.removeParameter("value");
			else dreq.setParameter("value", vlue);
			
			req.setParameter("do_id",rds_id);
			req.setParameter("query_id",doId);
			// Any count other than exactly one updated row is a failure. By this point the
			// parameters have already been restored.
			if(ir!=1){
				throw new Exception(new StringBuffer("Update para error for ").append(value).append(" in s_para").toString());
			}
			return String.valueOf(para+1);

	}
    /**
     * 在内存从控表中取得一个值
     */
    public synchronized static String nextCachedSequence(String IdType,DoRequestI req,Connection con) throws Exception{
    	String value = IdType;
    	HashMap map=(HashMap)tableCache.get(value);
    	// A cache hit within maxKey only increments in memory and does not touch the database;
    	// once maxKey is passed, a new range is reserved from s_para below. The cache is
    	// keyed by the full type string and lives as long as the JVM.
    	if(map!=null){
    		long curKey=0;
			String dd=idBean.getName("tableid",value);
 			curKey=((Long)map.get("curKey")).longValue();
           	curKey++;
           	// On a cache hit within the block the key only counts up in memory. For example,
           	// curKey 105 with maxKey 200 returns 106. Past maxKey, control falls through to
           	// reserve a new block.
           	if(curKey<=((Long)map.get("maxKey")).longValue()){
           	map.put("curKey",new Long(curKey));

           	return String.valueOf(curKey);
           	}
        
    	}
        int para= 0;
        String dos=req.getClass().getName();
        QueryRequestI qreq=null;
        DoRequestI dreq=null;
        	Object ro=null;
        	Object rd=null;
        	String rds_id=req.getParameter("do_id");
        	String doId=req.getParameter("query_id");
			// Builds the s_para query and do requests the same way incrementPara does, including
			// the do_id and query_id redirection.
			if(dos.indexOf("DoRequestHttp")!=-1){
				req.setParameter("query_id","s_para");
				qreq = new QueryRequestHttp(req.getHttpRequest(),   req.getHttpResponse()) ;
				req.getHttpRequest().setAttribute("do_id","s_para");
                dreq = new DoRequestHttp(req.getHttpRequest(),   req.getHttpResponse()) ;
			}else{
				qreq = new com.valbetro.qo.web.QueryRequestLocal("s_para");
				dreq = new  DoRequestLocal("s_para");
			}
			String lk=qreq.getParameter("_lockread_");
			String qt=qreq.getParameter("type");
			
			qreq.setParameter("_lockread_", "true");
			qreq.setParameter("type", value);
			String _temp=queryService.getOneFieldValueTran(qreq,con,"value");
			
			if(_temp==null){
				throw new Exception(new StringBuffer("autoValue:s_para type=").append(value).append(" is not set!").toString());
			}
			if(lk==null){
				qreq.removeParameter("_lockread_");
			}
			else	qreq.setParameter("_lockread_", lk);
			if(qt==null)qreq.removeParameter("type");
			else qreq.setParameter("type", qt);
			para=Integer.valueOf(_temp).intValue() ;
			
			String typeold=null;
			typeold=dreq.getParameter("type");
			String aType=dreq.getParameter("act_type");
			String vlue=dreq.getParameter("value");
			dreq.setParameter("type", value);
			dreq.setParameter("act_type", "UPDATE");
			// Writing para+seqStep reserves para+1 to para+seqStep. For example, a stored 200
			// becomes 300, the call returns 201, and the cache holds curKey 201 and maxKey 300.
			dreq.setParameter("value", String.valueOf(para+seqStep));
			int ir=doController.executeByRequest(dreq,con);
			
			if(typeold==null)dreq.removeParameter("type");
			else dreq.setParameter("type", typeold);
			if(aType==null)dreq.removeParameter("act_type");
			else dreq.setParameter("act_type", aType);
			if(vlue==null)dreq.removeParameter("value");
			else dreq.setParameter("value", vlue);
			
			req.setParameter("do_id",rds_id);
			req.setParameter("query_id",doId);
			if(ir!=1){
				throw new Exception(new StringBuffer("Update para error for ").append(value).append(" in s_para").toString());
			}
    // The new entry replaces any used-up block for this type.
    HashMap hm=new HashMap();
    hm.put("curKey",new Long(String.valueOf(para+1)));
    hm.put("maxKey",new Long(String.valueOf(para+seqStep))); 
    tableCache.put(value,hm);
    
	return String.valueOf(para+1);

    }
    /**
     * 取业务表中该字段的最大值（之后缓存在内存中），加1返回
     */
    public synchronized static String getNewValue(String IdType,String dbId) throws Exception{
    	String value = IdType;
    	
    	// A non-blank dbId keeps caches apart per database. For example, column order_no with dbId
    	// db2 uses the key "order_no-db2".
    	if(dbId!=null&&dbId.trim().length()>0){
    		value=value+"-"+dbId;
    	}
    	String curKeys=(String)curKeyMap.get(value);
    	System.out.println("getNewValue typeL="+value+" curKeys="+curKeys);
    	logger.debug("getNewValue typeL="+value+" curKeys="+curKeys);
    	if(curKeys==null){
    		// idBean gives the business table that holds this column. A column without a "tableid"
    		// entry cannot be numbered.
    		String dd=idBean.getName("tableid",IdType);
    		if(dd==null){
    			throw  new Exception(new StringBuffer("no support ").append(IdType).append(" in id_config.xml").toString());
    		}else{

    			QueryService queryService=new QueryService();
    			// The qo_fastsql request runs the SQL text in _statement_ against the database
    			// given by dbId.
    			QueryRequestLocal req=new QueryRequestLocal("qo_fastsql");
    			req.setDbId(dbId);
    			String maxLen=idBean.getMaxLength("tableid",IdType);
    			String minQ=idBean.getMinValue("min",IdType);
    			logger.debug(new StringBuffer("getNewValue type=").append(IdType).append(" maxLen=").append(maxLen).append(" min=").append(minQ).toString());
    			System.out.println("getNewValue type="+IdType+" maxLen="+maxLen+" min="+minQ);
    			// The column is cast to an integer before max. Only mssql and access apply maxLen,
    			// which drops longer values from the maximum. An unknown dbType throws.
    			if(SysPara.dbType.equals("mssql")){

    				req.setParameter("_statement_",new StringBuffer("select  max(convert(int,").append(IdType).append(")) as ser_no1  from ").append(dd).append("  ").toString());

    				if(maxLen!=null){
    					req.setParameter("_statement_",new StringBuffer("select  max(convert(int,").append(IdType).append(")) as ser_no1  from ").append(dd).append("  where len(").append(IdType).append(")<=").append(maxLen).toString());
    				}
    			}else if(SysPara.dbType.equals("mysql")){

    				req.setParameter("_statement_",new StringBuffer("select  max(convert(").append(IdType).append(",signed)) as ser_no1  from ").append(dd).append("  ").toString());
    			}else if(SysPara.dbType.equals("access")){

    				req.setParameter("_statement_",new StringBuffer("select Max( int(").append(IdType).append(")) as ser_no1  from ").append(dd).append("  ").toString());

					if(maxLen!=null)
						req.setParameter("_statement_",new StringBuffer("select Max( int(").append(IdType).append(")) as ser_no1  from ").append(dd).append("  where len(").append(IdType).append(")<=").append(maxLen).toString());
				}else{
					throw  new Exception("不支持的数据库类型");
				}
				String curKey=null;
				// The service is closed even if the query throws.
				try{
					curKey=queryService.getOneFieldValue(req,"ser_no1");
				}finally{
					queryService.close();
				}
				// A decimal result such as "1234.0" is cut to "1234" so that Long.valueOf can
				// parse it.
				if(curKey!=null&&curKey.indexOf(".")!=-1){
					curKey=curKey.substring(0,curKey.lastIndexOf("."));
				}
				// An empty table or a null maximum counts as 0, so the first key is 1.
				if(curKey==null||curKey.trim().length()==0){
					curKey="0";
				}
				System.out.println("get   ser_no="+curKey);
				// The configured minimum is a floor. With a maximum of 5 and a minimum of 1000,
				// the key returned is 1001.
				if(minQ!=null&&Long.valueOf(curKey).longValue()<Long.valueOf(minQ).longValue()){
					logger.debug(new StringBuffer("get reset type=[").append(IdType).append("] min to  ser_no=").append(minQ).toString());
					System.out.println("get reset type=["+IdType+"] min to  ser_no="+minQ);
					curKey=minQ;
				}
    			curKeys=curKey;
    		}

    	}else{
    		if(SysPara.enableBLog)logger.debug(new StringBuffer("getNewValue get cur type=").append(IdType).append(" from map  ,key=[").append(curKeys).append("]").append(" keyhm=").append(curKeyMap).toString());

    	}
    	// Later calls add one to the cached value without querying again. Rows inserted by other
    	// writers after the first read are not seen.
    	String curKey=String.valueOf(Long.valueOf(curKeys).longValue()+1);
    	curKeyMap.put(value, curKey);

    	return curKey;

    }

    /**
     * 取表 tab 中字段 IdName 的最大值（之后缓存在内存中），加1返回
     */
    public synchronized static String nextIndexValue(String IdName,String tab) throws Exception{
    	// The cache key is tab and IdName joined with no separator. Unlike getNewValue there is no
    	// dbId suffix, no maxLen filter and no minimum.
    	String value = tab+IdName;
    	String curKeys=(String)curKeyMap.get(value);
    	if(curKeys==null){
    		// With a null tab the key becomes "null" plus IdName. A cache miss on it throws here.
    		if(tab==null){
    			throw  new Exception(new StringBuffer("no support ").append(IdName).append(" _AGTab_ is null").toString());
    		}else{
    			QueryService queryService=new QueryService();
    			QueryRequestI req=new QueryRequestLocal("qo_fastsql");
    			if(SysPara.dbType.equals("mssql")){
    				req.setParameter("_statement_",new StringBuffer("select  max(convert(int,").append(IdName).append(")) as ser_no1  from ").append(tab).append("  ").toString());
    			}else if(SysPara.dbType.equals("mysql")){
    				req.setParameter("_statement_",new StringBuffer("select  max(convert(").append(IdName).append(",signed)) as ser_no1  from ").append(tab).append("  ").toString());
    			}else if(SysPara.dbType.equals("access")){
    				req.setParameter("_statement_",new StringBuffer("select Max( int(").append(IdName).append(")) as ser_no1  from ").append(tab).append("  ").toString());
    			}else{
    				throw  new Exception("不支持的数据库类型");
    			}
    			String curKey=null;
    			try{
    				curKey=queryService.getOneFieldValue(req,"ser_no1");
    			}finally{
    				queryService.close();
    			}
    			if(curKey!=null&&curKey.indexOf(".")!=-1){
    				curKey=curKey.substring(0,curKey.lastIndexOf("."));
    			}
    			if(logger.isDebugEnabled())logger.debug(new StringBuffer("getNewValueTabIdx get cur ").append(IdName).append(" from db [").append(tab).append("] ,key=[").append(curKey).append("]").toString());
    			if(curKey==null||curKey.trim().length()==0){
    				curKey="0";
    			}
    			curKeys=curKey;
    		}

    	}else{
    		if(logger.isDebugEnabled())logger.debug(new StringBuffer("getNewValueTabIdx get cur ").append(IdName).append(" from map  ,key=[").append(curKeys).append("]").toString());

    	}
    	String curKey=String.valueOf(Long.valueOf(curKeys).longValue()+1);
    	// Stores the issued key under the same joined key used for the lookup.
    	curKeyMap.put(tab+IdName, curKey);

    	return curKey;

    }

	/**
	 * Writes curKey+seqStep to s_para for type valueOne and, only when exactly one row changes,
	 * raises maxKey in map to match. For example, curKey 300 gives maxKey 400.
	 */
	public synchronized static void refillMaxKey(long curKey, HashMap map, String valueOne,DoRequestI req,Connection con) throws Exception{
		Object obj=null;
		DoRequestI qreq=new DoRequestLocal("s_para");
		qreq.setParameter("type", valueOne);
		qreq.setParameter("act_type", "UPDATE");
		qreq.setParameter("value",String.valueOf(curKey+seqStep));
		int ir=doController.executeByRequest(qreq,con);
		//如果执行成功
		if(ir==1){
			map.put("maxKey",new Long(String.valueOf(curKey+seqStep)));
		}else{
			throw new Exception(new StringBuffer("Update para error for ").append(valueOne).append(" in s_para").toString());
		}
		
	}
}
