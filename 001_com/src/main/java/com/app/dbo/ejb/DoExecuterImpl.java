/*
 * Builds one SQL statement from a QueryConfig and the request through StatementBuilderImpl and
 * StatementRunner. executeUpdate2 runs it at once and returns the row count. addBatch instead
 * queues it on a Statement kept in stateb, which is later run by executeBatch or emptied by
 * clearBatch. addBatch must come first: until it creates stateb, the other two batch calls log an
 * error and return a -1 value. The logger and its level are chosen from the request parameter
 * "_log_".
 */
package com.app.dbo.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Executes update and batch statements built from a QueryConfig and a request.
 */
public class DoExecuterImpl implements DoExecuter {
    QueryConfig queryConfig = null;
    DoRequestI request = null;
    Connection conn = null;
    /**
     * Created by the first addBatch and reused by every later addBatch, executeBatch and
     * clearBatch call on this instance.
     */
    Statement stateb = null;
    /**
     * Set only by addBatch, so getLastSql returns null until a statement has been queued.
     */
    String lastsql = null;
    Logger logger = Logger.getLogger(DoExecuterImpl.class.getName());
    /**
     * Holds the most recent queued statement, so the executeBatch and clearBatch log lines can
     * show it.
     */
    String lastexecsql = "";
    long starttime = 0;

    public DoExecuterImpl(QueryConfig queryConfig, DoRequestI request,
                          Connection c) throws Exception {
        this.queryConfig = queryConfig;
        this.request = request;
        this.conn = c;

        // A "_log_" value of exactly "0" selects the ".info" logger at INFO, which drops the debug
        // lines below; any other value, or none, selects the ".debug" logger at DEBUG.
        String debug_level = request.getParameter("_log_");
        if (debug_level != null && debug_level.equals("0")) {
            logger = Logger.getLogger(DoExecuterImpl.class.getName() + ".info");
            logger.setLevel(Level.INFO);
        }
        else {
            logger = Logger.getLogger(DoExecuterImpl.class.getName() + ".debug");
            logger.setLevel(Level.DEBUG);
        }
    }


    public String getLastSql() {
        return lastsql;
    }

    public int executeUpdate2() throws Exception {
        String sql = "";
        String pstr = null;
        StatementBuilder stb = null;
        try {
            boolean debug = SysPara.getBoolConfig("debugConnection", false);

            stb = new StatementBuilderImpl(queryConfig, request);
            if (debug) {
                logger.debug("executeQuery ..");
            }
            StatementRunner sta = new StatementRunner(stb);
            if (debug) {
                logger.debug("executeQuery ..2");
            }
            // The statement text is read from the builder only after build has run.
            sta.build();
            if (debug) {
                logger.debug("executeQuery ..3 con=" + conn);
            }
            sql = stb.getSql();

            // For logging only: when the connection's text is longer than 32 characters, its first
            // 32 are dropped.
            pstr = conn.toString();
            if (pstr.length() > 32) {
                pstr = pstr.substring(32);
            }
            if (SysPara.lang == 0) {
                logger.debug("修改=" + pstr + " sql=" + sql);
            }
            else {
                logger.debug("DoExecuter  con=" + pstr + " select =" + sql);
            }
        } catch (Exception e) {
            // Any failure while building is rethrown with this prefix and the original message,
            // and the cause is not attached; failures from executing the statement below propagate
            // unchanged.
            throw new Exception("DoExecuterForTException Err!" + e.getMessage());
        }
        starttime = System.currentTimeMillis();
        Statement st = conn.createStatement();
        int cnt;
        try {
            cnt = st.executeUpdate(sql);
        } finally {
            // The finally block closes the statement even when executeUpdate throws.
            st.close();
        }
        long ctime = System.currentTimeMillis();
        String lang = "毫秒";
        String ts = String.valueOf(ctime - starttime) + lang;
        // Runs over one second are flagged, e.g. 1500 ms logs "1500毫秒!".
        if ((ctime - starttime) > 1000) {
            ts = ts + "!";
        }

        if (SysPara.lang == 0) {
            logger.debug("修改=" + pstr + " " + cnt + "行记录成功 " + ts);
        }
        else {
            logger.debug(
                "DoExecuter database executeUpdate cnt =" + cnt);
        }

        return cnt;
    }

    public int addBatch() throws Exception {
        String sql = null;
        StatementBuilder stb = null;
        try {

            // Re-applies the "_log_" level to the logger chosen in the constructor, for each
            // queued statement.
            String debug_level = request.getParameter("_log_");
            if (debug_level != null && debug_level.equals("0")) {
                logger.setLevel(Level.INFO);
            }
            else {
                logger.setLevel(Level.DEBUG);
            }
            stb = new StatementBuilderImpl(queryConfig, request);
            StatementRunner sta2 = new StatementRunner(stb);
            sta2.build();
            sql = stb.getSql();
            String pstr = conn.toString();
            if (pstr.length() > 32) {
                pstr = pstr.substring(32);
            }
            if (SysPara.lang == 0) {
                logger.debug("数据库操作addbatch:连接号=" + pstr + " 语句=" +
                             sql);
            }
            else {
                logger.debug("DoExecuter  con=" + pstr + " select =" + sql);
            }
            lastexecsql = sql;
        } catch (Exception e) {
            throw new Exception("DoExecuterForTException Err!" + e.getMessage());
        }
        // The Statement is created lazily so that every queued statement lands in the same batch.
        if (stateb == null) {
            stateb = conn.createStatement();
        }
        stateb.addBatch(sql);
        lastsql = sql;

        if (SysPara.lang == 0) {
            logger.debug("数据库操作:addBatch成功");
        }
        else {
            logger.debug("DoExecuter database addBatch ok");
        }

        // Returns 0 on success; failures surface only as exceptions.
        return 0;
    }

    public int[] executeBatch() throws Exception {
        // The single -1 entry is returned as-is when nothing has been queued yet.
        int[] res = {
            -1};
        if (stateb == null) {
            logger.error("数据库操作:execBatch失败,stateb=null");
            return res;
        }
        res = stateb.executeBatch();

        if (SysPara.lang == 0) {
            logger.debug("数据库操作:execBatch成功,lastsql=" + lastexecsql);
        }
        else {
            logger.debug("DoExecuter database execBatch ok");
        }
        return res;
    }

    public int clearBatch() throws Exception {
        if (stateb == null) {
            logger.error("数据库操作:clearBatch失败,stateb=null");
            return -1;
        }
        // Only the queued statements are dropped: stateb stays open, so later addBatch calls reuse
        // it.
        stateb.clearBatch();

        if (SysPara.lang == 0) {
            logger.debug("数据库操作:clearBatch成功 ,lastsql=" + lastexecsql);
        }
        else {
            logger.debug("DoExecuter database clearBatch ok");
        }

        return 0;
    }


}
