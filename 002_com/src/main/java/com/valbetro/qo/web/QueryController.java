/*
 * Runs configured database queries for a web request and turns their rows into result lists,
 * result sets or column metadata. Each public entry point (query, queryResultSet, queryMetaData)
 * first takes a pooled connection through connect and then delegates to its matching
 * WithConnection method. On an exception the connection is released and the exception rethrown; on
 * success query and queryMetaData hand it back as idle. The WithConnection methods walk the query
 * ids of the request's main QueryConfig and load each sub-config through SysPara. They publish the
 * field layout of the first sub-config as request attributes and run SQL through objects made by
 * QueryFactory. The fields oneCon, con and db_id carry one connection across calls on the same
 * instance.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.query.exception.InvalidParameterException;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigException;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 查询控制bean
 */

public class QueryController implements Serializable {
  /**
   * Raw JDBC connection the queries run on; connect sets it from the pooled wrapper, and
   * setConnection can set it directly.
   */
  private Connection con = null;
  /**
   * Id of the database whose connection is held; connect resets it to empty when it drops a
   * connection for a different id.
   */
  private String db_id = "";
  /**
   * Pooled wrapper currently held; while it is null, the next connect fetches a new one from
   * DbConnectionPool.
   */
  private PooledConnection oneCon = null;
  /**
   * mainqc is the request's top-level config listing query ids; qc is the sub-config loaded for
   * the query id being processed, overwritten on each loop pass.
   */
  private QueryConfig qc, mainqc;
  private QueryRequestI req;

  /**
   * Supplies the query executor, map processor and list builder used by the WithConnection
   * methods.
   */
  QueryFactory qf = null;

  static Logger logger = Logger.getLogger(QueryController.class.getName());

  public QueryController() {
    qf = new QueryFactory();
  }

  /**
   * 设置数据库连接
   * @param con Connection 数据库连接
   */
  public void setConnection(Connection con) {
    this.con = con;
  }

  /**
   * 得到数据库连接
   * @return Connection
   */
  public Connection getConnection() {
    return con;
  }

  public ArrayList queryLegacy(QueryRequestI req) throws QueryConfigException,
      InvalidParameterException, Exception {
        return null;
  }

  /**
   * 查询
   * @param req QueryRequest 查询请求类
   * @return ArrayList 结果集。每个元素都是MyHashMap类型
   * @throws QueryConfigException
   * @throws InvalidParameterException
   * @throws Exception
   */
  public ArrayList query(QueryRequestI req) throws QueryConfigException,
      InvalidParameterException, Exception {
    // Must come first, since queryWithConnection runs on the con field that connect fills.
    connect(req.getDbId());
    ArrayList all_list = null;
    try {
      all_list = queryWithConnection(req, con);
    }
    catch (Exception ex) {
      logger.debug("querycontrollbean releaseConnection");
      // After a failure the connection goes through releaseConnection rather than back to the idle
      // pool.
      returnConnection();
      throw ex;
    }
    // oneCon becomes null here, so the next connect fetches a fresh connection from the pool.
    closeOneConnection();
    return all_list;
  }

  /**
   * 按指定关键字，解析配置中的动态值信息，从系统类或会话类中，动态换算
   * @param value String
   * @param req QueryRequest
   * @return String
   * @throws Exception
   */
  String resolveDynamicValue(String value, QueryRequestI req) throws
      Exception {
    if (value == null) {
      return value;
    }

    MBean hy = null;
    DimBean ad = null;

    // Both the prefix check and the length check must pass, so "m:" alone or "m:x" is returned
    // unchanged. For "m:grp:key" the remainder "grp:key" is split at its first colon into
    // hy.n("grp", "key"). The MBean is cached on the request under "m" so later fields reuse it.
    if (value.startsWith("m:") && (value.trim().length() > 3)) {
      hy = (MBean) req.getAttribute("m");
      if (hy == null) {
        hy = new MBean();
        req.setAttribute("m", hy);
      }
      String possiblePhome = value.substring(2);
      if (possiblePhome == null) {
        return null;
      }
      // A remainder with no colon, or with one at either end, cannot be split into two parts, so
      // the text is returned as given.
      if (possiblePhome.indexOf(":") == -1
          || possiblePhome.endsWith(":")
          || possiblePhome.startsWith(":")) {
        return value;
      }

      String realname = hy.n(possiblePhome.substring(0,
          possiblePhome.indexOf(":")),
                                   possiblePhome.substring(possiblePhome.indexOf(":") + 1));

      // An empty or missing lookup falls back to the original text, so the field still gets a
      // name.
      if (realname == null || realname.trim().length() == 0) {
        return value;
      }
      return realname;
    }
    else if (value.startsWith("dim:") && (value.trim().length() > 5)) {
      ad = (DimBean) req.getAttribute("ad");
      if (ad == null) {
        ad = new DimBean();
        req.setAttribute("ad", ad);
      }
      String possiblePhrase = value.substring(4);
      if (possiblePhrase == null) {
        return null;
      }
      if (possiblePhrase.indexOf(":") == -1
          || possiblePhrase.endsWith(":")
          || possiblePhrase.startsWith(":")) {
        return value;
      }

      String realname = ad.getDimName(possiblePhrase.substring(0,
          possiblePhrase.indexOf(":")),
                                      possiblePhrase.substring(
          possiblePhrase.indexOf(":") + 1), req.getHttpRequest());

      if (realname == null || realname.trim().length() == 0) {
        return value;
      }
      return realname;
    }
    else {
      return value;
    }
  }

  /**
   * 查询
   * @param req QueryRequest 查询请求类
   * @param con Connection   数据库连接
   * @return ArrayList
   * @throws QueryConfigException
   * @throws InvalidParameterException
   * @throws Exception
   */
  public ArrayList queryWithConnection(QueryRequestI req,
                                       Connection con) throws
      QueryConfigException, InvalidParameterException, Exception {

    // Maps the loop index as a string ("0", "1", ...) to the row list produced by each query id.
    HashMap result_al = new HashMap();
    ArrayList all_list = null;
    ArrayList result_value = new ArrayList();
    ArrayList fieldCodeList = new ArrayList();
    ArrayList fieldNameList = new ArrayList();
    HashMap fieldWidth = new HashMap();
    HashMap fieldType = new HashMap();
    HashMap fieldTab = new HashMap();
    // Resolved once per call; a null role leaves every column value as read.
    String role_code = resolveRoleCode(req);
    this.req = req;
    mainqc = req.getQueryConfig();

    req.setParameter("query_id", req.getQid());

    // 对主配置中的每个查询ID执行一次查询
    mainqc.beginGetQueryId();
    int ii=0;
    while(mainqc.fetchOneQueryId()!=null){
        qc = SysPara.loadQoConfig(mainqc.getQueryId());

      // ** 只按第一个查询ID设置字段信息 **
    if (ii == 0) {
      qc.beginGetField();
      while (qc.fetchOneField() != null) {
        fieldCodeList.add(qc.getFieldCode());

        String fn = qc.getFieldName();
        // The resolved name, not the code, keys the width and tab maps, so two fields that resolve
        // to the same name share one entry.
        fn = resolveDynamicValue(fn, req);
        String tmpfw = qc.getFieldWidth();
        if (tmpfw != null) {
          fieldWidth.put(fn, tmpfw);
        }

        String tmpftab = qc.getFieldTab();
        if (tmpftab != null) {
          fieldTab.put(fn, tmpftab);
        }

        fieldNameList.add(fn);
      }
      qc.endGetField();
      req.setAttribute("Field_AL", fieldCodeList);
      req.setAttribute("Field_Name_AL", fieldNameList);
      req.setAttribute("Field_Width", fieldWidth);
      req.setAttribute("Field_Type", fieldType);
      req.setAttribute("Field_Tab", fieldTab);

      // attribute about form
      String tt = qc.getValue("tabwidth");
      req.setAttribute("Tab_Width", tt);
    }

        // **** Execute SQL *****
        ResultSet rs_2 = qf.createQuery(qc, req, con).executeQuery2();
        ArrayList value_1 = new ArrayList();
    try {
        ResultSetMetaData rsmd = rs_2.getMetaData();

        int i = 0;
        MyHashMap oneh_1 = null;
        while (rs_2.next()) {
          oneh_1 = new MyHashMap();
          // Holds the 1-based row number as a string, e.g. "1" for the first row read.
          oneh_1.put("__qo_seq__", String.valueOf(i + 1));
          for (int k = 1; k <= rsmd.getColumnCount(); k++) {
            String rscode = rsmd.getColumnName(k);
            String value = rs_2.getString(rscode);
            // Columns whose name ends in "_df" are handed to DField, which writes into the row map
            // itself; all other columns go through role masking.
            if (rscode.endsWith("_df")) {
              DField df = new DField(rscode, value);
              df.putInto(oneh_1);
            }
            else {
              // Yields "_NA_" instead of the value when the field's role list excludes the current
              // role.
              value = resolveRoleValue(qc, role_code, rscode, value);
              oneh_1.put(rscode, value);
            }
          }
          value_1.add(oneh_1);
          i++;
        }

        if (i == 0) {
          // Chooses Chinese log text when SysPara.lang is 0 and English otherwise.
          if (SysPara.lang == 0) {
            logger.debug("数据库查询: 无记录!");
          }
          else {
            logger.debug("database query i=0 , no rows retrieved. ");
          }
        }
        else {
          if (logger.isDebugEnabled()) {
            if (SysPara.lang == 0) {
              logger.debug("数据库查询: " + i + "行记录");
            }
            else {
              logger.debug("database query " + i + " rows retrieved!");
            }
          }
        }
    }
    finally {
    try {
      if (rs_2 != null) {
        // Close errors are swallowed so they don't replace an exception thrown while reading rows.
        rs_2.close();
      }
    }
        catch (Exception SqlEx) {
        }
    }

      result_al.put(String.valueOf(ii), value_1);
      ii++;
    }

    mainqc.endGetQueryId();

    // The per-query map is first passed through the map processor, and its output through the list
    // builder, both built from mainqc; the builder's list is the result.
    HashMap resultAfterFor = qf.createMapProcessor(mainqc, req, con).estimate(result_al);

    result_value = qf.createListBuilder(mainqc, req, con).getOrConditions(resultAfterFor);

    return result_value;
  }

  /**
   * 查询，返回最后一个查询ID的结果集（由调用者关闭）
   * @param req QueryRequest 查询请求类
   * @return ResultSet
   * @throws Exception
   */
  public ResultSet queryResultSet(QueryRequestI req) throws QueryConfigException,
      InvalidParameterException, Exception {
    connect(req.getDbId());
    ResultSet rs = null;
    try {
      rs = queryResultSetWithConnection(req, con);
    }
    catch (Exception ex) {
      logger.debug("querycontrollbean queryResultSet releaseConnection " + ex);
      returnConnection();
      throw ex;
    }
    // the connection stays with this controller while the caller reads rs; its next query gives it back
    return rs;
  }

  public ResultSet queryResultSetWithConnection(QueryRequestI req,
                                                Connection con) throws
      QueryConfigException, InvalidParameterException, Exception {
    ResultSet rs = null;
    ArrayList fieldCodeList = new ArrayList();
    ArrayList fieldNameList = new ArrayList();
    HashMap fieldWidth = new HashMap();
    HashMap fieldType = new HashMap();
    HashMap fieldTab = new HashMap();
    // Optional page map; when present it receives the same layout entries as the request
    // attributes.
    HashMap myPage = (HashMap) req.getAttribute("_myPage_");
    this.req = req;
    mainqc = req.getQueryConfig();
    req.setParameter("query_id", req.getQid());
    ArrayList qids = mainqc.getQueryIds();
    for (int ii = 0; ii < qids.size(); ii++) {
      qc = SysPara.loadQoConfig((String) qids.get(ii));
      // ** 只按第一个查询ID设置字段信息 **
      if (ii == 0) {
        ArrayList fields = qc.getFields();
        for (int i = 0; i < fields.size(); i++) {
          QueryConfigField qcf = (QueryConfigField) fields.get(i);
          fieldCodeList.add(qcf.code);
          String fn = resolveDynamicValue(qcf.name, req);
          if (qcf.width != null) {
            fieldWidth.put(fn, qcf.width);
          }
          if (qcf.tab != null) {
            fieldTab.put(fn, qcf.tab);
          }
          fieldNameList.add(fn);
          // A field without a configured type is recorded as "numeric".
          fieldType.put(fn, qcf.type == null ? "numeric" : qcf.type);
        }
        req.setAttribute("Field_AL", fieldCodeList);
        req.setAttribute("Field_Name_AL", fieldNameList);
        req.setAttribute("Field_Width", fieldWidth);
        req.setAttribute("Field_Type", fieldType);
        req.setAttribute("Field_Tab", fieldTab);
        String tt = qc.getValue("tabwidth");
        req.setAttribute("Tab_Width", tt);
        if (myPage != null) {
          myPage.put("Field_AL", fieldCodeList);
          myPage.put("Field_Name_AL", fieldNameList);
          myPage.put("Field_Width", fieldWidth);
          myPage.put("Field_Type", fieldType);
          myPage.put("Field_Tab", fieldTab);
          myPage.put("Tab_Width", tt);
        }
      }
      // The previous query id's result set is closed before the next query runs, so only the set
      // of the last query id is returned open.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception SqlEx) {
        }
      }
      rs = qf.createQuery(qc, req, con).executeQuery2();
    }
    return rs;
  }

  /**
   * 各列的元数据：列名 -> "类型,显示宽度,精度,小数位,可空"
   * @param req QueryRequest 查询请求类
   * @return HashMap
   * @throws Exception
   */
  public HashMap queryMetaData(QueryRequestI req) throws Exception {
    // Same connection handling as query: released on failure, set idle on success.
    connect(req.getDbId());
    HashMap meta = null;
    try {
      meta = queryMetaDataWithConnection(req, con);
    }
    catch (Exception ex) {
      logger.debug("querycontrollbean queryMetaData releaseConnection " + ex);
      returnConnection();
      throw ex;
    }
    closeOneConnection();
    return meta;
  }

  public HashMap queryMetaDataWithConnection(QueryRequestI req, Connection con) throws
      QueryConfigException, InvalidParameterException, Exception {
    // Columns of every query id go into one map, so a column name repeated in a later query
    // overwrites the earlier entry. A column of type 12 with display size 10, precision 10, scale
    // 0 and nullable 1 is stored as "12,10,10,0,1".
    HashMap meta = new HashMap();
    this.req = req;
    mainqc = req.getQueryConfig();
    req.setParameter("query_id", req.getQid());
    ArrayList qids = mainqc.getQueryIds();
    for (int ii = 0; ii < qids.size(); ii++) {
      qc = SysPara.loadQoConfig((String) qids.get(ii));
      ResultSet rs = qf.createQuery(qc, req, con).executeQuery2();
      try {
      ResultSetMetaData rsmd = rs.getMetaData();
      for (int k = 1; k <= rsmd.getColumnCount(); k++) {
        meta.put(rsmd.getColumnName(k), rsmd.getColumnType(k) + "," +
                 rsmd.getColumnDisplaySize(k) + "," + rsmd.getPrecision(k) + "," +
                 rsmd.getScale(k) + "," + rsmd.isNullable(k));
      }
      }
      finally {
      try {
        rs.close();
      }
      catch (Exception SqlEx) {
      }
      }
    }
    return meta;
  }

  private String resolveRoleCode(QueryRequestI req) throws Exception {
    // A request attribute takes precedence over the session. getSession(false) keeps the lookup
    // from creating a session, and the result is cast to String.
    Object role = req.getAttribute("_code_role_");
    if (role == null) {
      HttpServletRequest httpRequest = req.getHttpRequest();
      if (httpRequest != null) {
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
          role = session.getAttribute("_code_role_");
        }
      }
    }
    return (String) role;
  }

  /**
   * Scans every field of qc whose code matches and reads its "role" list. The list gets a trailing
   * comma before matching. For example, "admin, audit" becomes "admin, audit,": role "audit" keeps
   * the value and role "guest" turns it into "_NA_". A field with an empty role list never masks.
   */
  private String resolveRoleValue(QueryConfig qc, String roleValue,
                                  String fieldCode, String value) throws
      Exception {
    qc.beginGetField();
    String ret = null;
    if (roleValue == null) {
      return value;
    }
    while (qc.fetchOneField() != null) {
      String fc = qc.getFieldCode();
      if (fc != null && fc.equals(fieldCode)) {
        String roleStr = qc.getFieldValue("role");
        if (roleStr != null && roleStr.trim().length() > 0) {
          if (roleStr.trim().endsWith(",")) {
            roleStr = roleStr.trim();
          }
          else {
            roleStr = roleStr.trim() + ",";
          }
          if (!hasRole(roleStr, roleValue)) {
            ret = "_NA_";
          }
        }
      }
    }
    qc.endGetField();
    if (ret == null) {
      return value;
    }
    return ret;
  }

  private static boolean hasRole(String roleStr, String roleValue) {
    String[] roles = roleStr.split(",");
    for (int i = 0; i < roles.length; i++) {
      // Entries are trimmed, and the role value is trimmed with one trailing comma stripped, so
      // "admin," and " admin" both match an entry "admin".
      if (roles[i].trim().equals(roleValue.trim().replaceAll(",$", ""))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Synchronized so two callers on one instance cannot both fetch a connection. A different db_id
   * drops the held connection first; the same id with a connection already held reuses it.
   */
  public synchronized void connect(String db_id) throws Exception {
    if (!this.db_id.equals(db_id)) {
      // db changed , disconnect.
      closeOneConnection();
      this.db_id = "";
    }

    if (oneCon == null) {
      oneCon = DbConnectionPool.getConnection(db_id);
      this.db_id = db_id;
      con = oneCon.connection;
    }
  }

  private void closeOneConnection() {
    try {
      // oneCon is cleared even when the pool call throws, so the next connect always asks the pool
      // again.
      DbConnectionPool.setIdleConnection(oneCon);
      oneCon = null;
    }
    catch (Exception e) {
      oneCon = null;
      logger.error("querycontrollbean removeConnection error: " +
                   e.getMessage());
    }
  }

  private void returnConnection() {
    try {
      // Used on the error paths in place of the idle hand-back.
      DbConnectionPool.releaseConnection(oneCon);
      oneCon = null;
    }
    catch (Exception e) {
      oneCon = null;
      logger.error("querycontrollbean releaseConnection error: " +
                   e.getMessage());
    }
  }

  protected void finalize() {
    try {
      super.finalize();
    }
    catch (Throwable e) {
    }
    try {
      // Covers a connection still held when the object is finalized, such as one left open after
      // queryResultSet; any exception is ignored.
      if (oneCon != null) {
        logger.debug("querycontrollbean finalized releaseConnection oneCon: " +
                     oneCon);
        DbConnectionPool.setIdleConnection(oneCon);
      }
    }
    catch (Exception sqlex) {
    }
  }

}
