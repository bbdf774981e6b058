/*
 * Hands out increasing numeric keys per type and keeps a block of them in memory, so the database
 * or key server is consulted once per block rather than once per key. nextKey serves keys from the
 * cached KeyBlock. When the configured key server is local it refills from the database through
 * queryMaxKey and saveMaxKey; otherwise it asks the remote server through fetchSerialNo, which a
 * server answers from nextKeyFromDb. The static state (keyRanges, interval and the reused request
 * objects) is shared by all methods, and each public method is static synchronized. initialize
 * must run before queryMaxKey or saveMaxKey, and nextKey and nextKeyFromDb call it themselves.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.IdBean;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.MyHttpPost;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 获取编号服务
 *
 */

public class SnServer
    implements Serializable {
  static QueryController queryController = null;
  static DoController doController = null;
  /**
   * 内存中存放每一个代码表 最大键值 重命名,对应数据表主键定义
   */
  static HashMap keyRanges;
  /**
   * 是否可用
   */
  static boolean enabled = false;
  /**
   * 当前日历
   */
  static GregorianCalendar calendar = new GregorianCalendar();
  /**
   * 当前日期格式 yyyy-MM-dd
   */
  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * 查询服务
   */
  static QueryService defaultQueryService = new QueryService();
  /**
   * 间隔数目
   */
  static int interval = 5;

  static int count = 0;

  /**
   * Looks up the table name and the optional maximum length configured for each type, and every
   * database method rejects types it does not know.
   */
  static IdBean idBean = new IdBean();

  static Logger log;
  static QueryService queryService;
  static DoService doService;
  static String defaultKey;
  static QueryRequestLocal queryRequest;
  static DoRequestLocal doRequest;
  static DoResponseI doResponse;
  /**
   * Set only at the end of initialize, so a failed initialization is retried on the next call,
   * which also recreates keyRanges and discards any cached blocks.
   */
  static boolean initialized;

  static Class loadedClass;

  static {
    // loadedClass has no initializer, so it is null here and the class is always resolved by name
    // to name the logger.
    Class cls=loadedClass;
    if(cls==null){
       try{

          cls= Class.forName("com.valbetro.qo.dbo.SnServer");
      }catch(ClassNotFoundException ex){
           throw new NoClassDefFoundError(ex.getMessage());
         }

        loadedClass=cls;
    }

    log = Logger.getLogger(cls.getName());
    queryService = new QueryService();
    doService = new DoService();
    defaultKey = "0";
    queryRequest=null;
    doRequest=null;
    doResponse=null;
    initialized=false;
  }
//------------------------------
 static void initialize(){
    // Returns at once after the first successful run, which keeps the cached key blocks and the
    // shared request objects alive for the life of the class.
    if(initialized)
     return;
    try {
      BeanManager beanManager = new BeanManager();
      keyRanges = new HashMap();

      log.debug("mainhm clean");
      queryController = beanManager.getQueryController();
      doController=beanManager.getDoController();


      queryRequest=new QueryRequestLocal("qo_fastsql");
      doRequest=new DoRequestLocal("do_fastsql");
      doResponse=new DoResponse();
      // Set once here, so each later reuse of doRequest in queryMaxKey and saveMaxKey still
      // carries this action.
      doRequest.setParameter("action","fastSQL");
      initialized=true;

    }catch(Exception e) {
      log.error(new StringBuffer().append("SnServer construnction Err! ")
                .append("\t").append(e).toString());
      throw new RuntimeException("SnServer construnction Err! " + e, e);
    }

  }

  public static synchronized boolean isLocalServer()
      throws Exception {
    if ((SysPara.snServer.trim().length() ==
         0) ||
        (SysPara.snServer.trim().indexOf("127.0.0.1") != -1) ||
        (SysPara.snServer.trim().indexOf("localhost") != -1))
      return true;
    else
      return false;
  }

  /**
   * 以表名为编号获得新值
   * @param queryID the queryID
   * @throws Exception any exception
   * @return the long
   */
  public synchronized static  long nextKey(String queryID) throws Exception {
      initialize();

    // Re-read from SysPara on every call, which undoes any value fetchSerialNo stored on an
    // earlier call; within the remote branches, fetchSerialNo runs before maxKey is computed, so
    // the interval sent back by the server sizes that block.
    interval = SysPara.snInterval;
    com.valbetro.qo.dbo.KeyBlock keyBlock = (KeyBlock) keyRanges.get(queryID);

    KeyBlock keyRange = null;
    long key = 0;
    boolean isLocalServer = isLocalServer();

    if (keyBlock == null) { //首次
      if (isLocalServer) {
        // Example with interval 5: queryMaxKey returns 101, so this node takes 101..105, saves 105
        // and returns 101.
        long serNo = queryMaxKey(queryID);
        keyRange = new KeyBlock();
        keyRange.type = queryID;
        keyRange.curKey = serNo;
        keyRange.maxKey = keyRange.curKey + interval - 1; //最大限制值
        keyRange.allMaxKey = keyRange.curKey + interval - 1; //所有类型里的最大值
        keyRanges.put(queryID, keyRange);
        saveMaxKey(queryID, keyRange.allMaxKey); //保存到数据库

        key = keyRange.curKey;
        log.debug("首次,本地直接取从数据库  getNewValue type=" + queryID+" curkey="+keyRange.curKey+" mymaxkey="+keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);
      }
      else { //取自远端
        // A remote block leaves allMaxKey at 0, because the key server records the reservation,
        // not this node.
        String serNoStr = fetchSerialNo(queryID, SysPara.snServer);
        long serNo = Long.valueOf(serNoStr).longValue();

        keyRange = new KeyBlock();
        keyRange.type = queryID;
        keyRange.curKey = serNo;
        keyRange.maxKey = keyRange.curKey + interval - 1; //最大限制值

        log.debug("首次, 直接取从远端  getNewValue type=" + keyRange.type+" curkey="+keyRange.curKey+" mymaxkey="+keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);
        key = keyRange.curKey; //从远端取

        keyRanges.put(queryID, keyRange);
      }

    }
    else { //非首次
      // A block with curKey 0 can only come from nextKeyFromDb, which fills only allMaxKey; the
      // cursor starts just past that reservation, e.g. allMaxKey 105 and interval 5 give 106..110
      // with 110 saved.
      if (keyBlock.curKey == 0) { //别的节点取过
          keyBlock.curKey=keyBlock.allMaxKey + 1;
          keyBlock.maxKey=keyBlock.curKey+interval-1; //按间隔重新定义本地最大值
          keyBlock.allMaxKey=keyBlock.curKey+interval-1; //所有类型里的最大值

          keyRange = keyBlock;
          saveMaxKey(queryID, keyRange.allMaxKey); //保存到数据库
          key = keyRange.curKey;

          log.debug("别的节点取过  getNewValue type=" + keyRange.type + " curkey="+keyRange.curKey+ " mymaxkey=" + keyRange.maxKey+" allmaxkey="+keyRange.allMaxKey);
          return key;

          }
      // curKey holds the last key handed out, so equality means maxKey itself was already returned
      // and a new block is needed.
      if (keyBlock.curKey >= keyBlock.maxKey) { //当前值>=最大换存值
        if (isLocalServer) { //使用本地
          //需要重新生产缓存范围

          keyBlock.curKey=keyBlock.allMaxKey + 1;
          keyBlock.maxKey=keyBlock.curKey+interval-1; //按间隔重新定义本地最大值
          keyBlock.allMaxKey=keyBlock.curKey+interval-1; //所有类型里的最大值

          keyRange = keyBlock;
          saveMaxKey(queryID, keyRange.allMaxKey); //保存到数据库

          key = keyRange.curKey;

          log.debug("本地自增,更新maxkey getNewValue type=" + keyRange.type + " curkey="+keyRange.curKey+" mymaxkey=" + keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);
          return key;

        }
        else { //远端
          //当前值>=最大换存值, 则应该向key server要

          String serNoStr = fetchSerialNo(queryID, SysPara.snServer);
          long serNo = Long.valueOf(serNoStr).longValue();

          keyBlock.curKey=serNo;
          keyBlock.maxKey=keyBlock.curKey+interval-1; //最大限制值

          keyRange = keyBlock;
          key = keyRange.curKey; //从远端取

          log.debug("从远端自增 getNewValue type=" + keyRange.type + " curkey="+keyRange.curKey+" mymaxkey=" + keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);
          return key;
        }
      }
      else {
        // Increments before returning, so curKey never repeats a key already given out within the
        // block.
        keyBlock.curKey++; //自增1
        keyRange = keyBlock;
        key = keyRange.curKey;

        log.debug("本地自增 getNewValue type=" + keyRange.type + " curkey="+keyRange.curKey+" mymaxkey=" + keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);

        return key;
      }
    }
    // Reached only from the two first-time branches; every other branch returns earlier.
    return key;
  }

  /**
   * Server-side counterpart of nextKey: each call reserves interval keys and returns the first,
   * and only allMaxKey is tracked, so curKey and maxKey stay 0.
   */
  public synchronized static  long nextKeyFromDb(String queryID) throws Exception {
      initialize();

      interval = SysPara.snInterval;
    com.valbetro.qo.dbo.KeyBlock keyBlock = (KeyBlock) keyRanges.get(queryID);
    com.valbetro.qo.dbo.KeyBlock keyRange = null;
    long key = 0,maxkey=0;

    //只在取key的机器上
    if (keyBlock == null) { //首次
      maxkey=queryMaxKey(queryID);

      keyRange = new KeyBlock();
      keyRange.type = queryID;
      keyRange.allMaxKey = maxkey + interval - 1; //所有类型里的最大值

      keyRanges.put(queryID,keyRange);

      saveMaxKey(queryID, keyRange.allMaxKey); //保存到数据库

      key = maxkey;
      log.debug("远端 ,首次,直接取从数据库  getNewValue type=" + keyRange.type + " return="+maxkey+" mymaxkey=" + keyRange.maxKey + " allmaxkey=" + keyRange.allMaxKey);

      return key;
    }
   // Example: allMaxKey 105 and interval 5 return 106 and save 110.
   key=keyBlock.allMaxKey + 1;
   keyBlock.allMaxKey=key + interval - 1;

   saveMaxKey(queryID, keyBlock.allMaxKey); //保存到数据库
   log.debug("远端 ,内存取后更新数据库  getNewValue type=" + keyBlock.type + " return="+key+"  allmaxkey=" + keyBlock.allMaxKey);
   return key;


  }

  /**
   * fetch Serial No
   * @param s_type String type
   * @param IPAddress String
   * @throws Exception
   * @return serial number
   */

  public synchronized static  String fetchSerialNo(String s_type, String IPAddress) throws
      Exception {
    // Stays "0" and is returned if the first response list is empty, because the loop below then
    // never runs.
    String ser_no = "0";
    try {
      ArrayList firstAL, mainAL;

      if (SysPara.lang == 0)
          log.debug("新流水号管理，开始获取.."+IPAddress);
      else
        log.debug("snserver  b4 send "+IPAddress);

      CRequest reqParam=new CRequest();
          reqParam.setParameter("vo_id","getNewSN");
          reqParam.setParameter("_operlog_","0");
      reqParam.setParameter("_secs_", SysPara.secs);
      reqParam.setParameter("vtype","BPara");
      reqParam.setParameter("type", s_type);
      reqParam.setParameter("repType","ackjsp");
      reqParam.setParameter("ackjsp", "/jsp/WriteXMLVResponse.jsp");
      MyHttpPost vc = new MyHttpPost(SysPara.charset);

      vc.setTimeout(30);
      // The response must carry an ArrayList whose first element is a list of MyHashMap rows; a
      // missing list fails here with an exception that the catch block wraps.
      ArrayList al = (ArrayList) vc.sendRequest(reqParam, IPAddress).getParameter("ArrayList");
      firstAL = (ArrayList) al.get(0);
     if (firstAL == null)
        throw new Exception("getSerNo error: al==null");

      mainAL = firstAL;
      // Each row must have a non-blank, non-zero ser_no and snInterval; when several rows are
      // present, the last one's values are kept.
      for (int i = 0; i < mainAL.size(); i++) {
        MyHashMap hp = (MyHashMap) mainAL.get(i);
        if (hp.get2("ser_no").trim().length() == 0 ||
            hp.get2("ser_no").equals("0"))
          throw new Exception("getSerNo error: ser_no==null");
        ser_no = hp.get2("ser_no");
        if (hp.get2("snInterval").trim().length() == 0 ||
            hp.get2("snInterval").equals("0"))
          throw new Exception("getSerNo error: snInterval==null");
        // Overwrites the shared static interval, which nextKey then uses to size the block it
        // builds from this reply.
        interval = Integer.valueOf(hp.get2("snInterval")).intValue();
      }

      mainAL.clear();
      mainAL = null;
      firstAL.clear();
      firstAL = null;
      al.clear();
      al = null;

      if (SysPara.lang == 0)
          log.debug("新流水号管理，获取到流水号 ="+ser_no + " 间隔数=" + interval);
      else
        log.debug("v  snserver get ser_no="+ser_no+" OK!");

    }
    catch (Exception e) {
         if (SysPara.lang == 0)
        log.debug("流水号管理，获取失败 "+e);
      else
        log.debug("snserver reload error!"+e);

      // Rethrown as a new Exception that carries only the original exception's text.
      throw new Exception("流水号管理，获取失败 "+e.toString());
    }
    return ser_no;

  }

  /**
   * 从指定的表找当前指定字段最大值
   *
   * @param type 对应数据表主键及s_para表的类型
   * @return long 最大值
   * @throws Exception
   */
  public synchronized static  long queryMaxKey(String type) throws Exception {
    // Types with no tableid entry are rejected before any SQL runs.
    String tablename=idBean.getName("tableid",type);
    if(tablename==null)   //不在表中,非法参数,直接抛出异常
        throw new Exception("no support "+type+" in id_config.xml");
      // Reads the last reserved key for this type; a null result means s_para has no row for it
      // yet.
      queryRequest.setParameter("_statement_", "select curkey from s_para "+" where type =  '" + type + "'");
    String curkey = queryService.getOneFieldValue(queryRequest, "curkey");

    log.debug("snserver spara表中取得最大值 type=" + type + "  curkey=" + curkey);
    QueryService qs = new QueryService();
    QueryRequestLocal qr = new QueryRequestLocal("qo_fastsql");

    String bit=idBean.getMaxLength("tableid",type);

      // Builds the column-max query for the configured database type; for mssql and access, a
      // configured maximum length limits the max to values no longer than that, and mysql has no
      // such filter.
      if(SysPara.dbType.equals("mssql"))
       {
        qr.setParameter("_statement_", "select  max(convert(int,"+type+")) as ser_no1  from "+tablename+"  ");
        if(bit!=null)
         qr.setParameter("_statement_", "select  max(convert(int,"+type+")) as ser_no1  from "+tablename+"  where len("+type+")<="+bit);
       }
      else if(SysPara.dbType.equals("mysql"))
      {
       qr.setParameter("_statement_", "select  max(convert("+type+",signed)) as ser_no1  from "+tablename+"  ");
      }
      else if(SysPara.dbType.equals("access"))
      {
       qr.setParameter("_statement_", "select Max( int("+type+")) as ser_no1  from "+tablename+"  ");
       if(bit!=null)
        qr.setParameter("_statement_", "select Max( int("+type+")) as ser_no1  from "+tablename+"  where len("+type+")<="+bit);
      }
      else throw new Exception("不支持的数据库类型");

    String ser_no;
    try {
      // Runs on a separate QueryService that is closed in the finally block even when the query
      // fails; the shared queryService stays open.
      ser_no = qs.getOneFieldValue(qr, "ser_no1");
    } finally {
      qs.close();
    }

    // Drops a decimal part the database may return, e.g. "123.0" becomes "123", so that
    // Long.valueOf can parse it.
    if(ser_no!=null && ser_no.indexOf(".")!=-1){
     ser_no=ser_no.substring(0,ser_no.lastIndexOf("."));
    }
    if (ser_no == null || ser_no.trim().length() == 0)
      ser_no = "0";
    log.debug("snserver 数据表中取得最大值 type=" + type + " ser_no=" + ser_no );

    long maxvalue=Long.valueOf(ser_no).longValue();

    long newvalue=maxvalue+interval;
    // With no s_para row, one is inserted with maxvalue plus interval, e.g. a table max of 100 and
    // interval 5 insert 105 and return 101.
    if (curkey == null) { //插入新的纪录到表

      doRequest.setParameter("_statement_", "insert into   s_para (type,name,curkey) values('"+type+"','"+type+"','"+newvalue+"')");

      doService.execute(doRequest, doResponse);
      return maxvalue + 1;
    }

    if (curkey.trim().length() == 0)
      curkey = "0";
    long t_max = Long.valueOf(curkey.trim()).longValue();

    // Takes whichever is higher, the stored reservation or the table's real maximum, so keys
    // already in use are skipped; e.g. stored 105 and table max 98 return 106.
    return Math.max(t_max, maxvalue) + 1;
  }

  /**
   * 保存最大值到表中s_para
   *
   * @param type String 对应数据表主键及s_para表的类型
   * @param key long
   * @throws Exception
   */
  public synchronized static  void saveMaxKey(String type, long key) throws
      Exception {
      if(idBean.getName("tableid",type)==null)   //不在表中,非法参数,直接抛出异常
          throw new Exception("no support "+type+" in id_config.xml");

      // Overwrites curkey with the new upper bound; the update changes only an existing row, which
      // queryMaxKey inserts when it is missing.
      doRequest.setParameter("_statement_", "update   s_para set curkey='"+key+"'"+" where type = '" + type + "' ");
      doService.execute(doRequest, doResponse);


  }

}
