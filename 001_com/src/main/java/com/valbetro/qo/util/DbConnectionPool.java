/*
 * Keeps one process-wide list of JDBC connections, each wrapped in a ConnectionHolder that carries
 * an idle flag, an index and the database id it was opened for. Callers take a busy holder from
 * getConnection, which reuses an idle holder with the same id or opens a new one while the list is
 * below SysPara.maxDBConnection. They then hand it back with setIdleConnection to keep it for
 * reuse, or with releaseConnection to drop and close it. A new connection gets its driver and URL
 * either from the global SysPara settings (no id) or from a per-id QueryConfig, which is cached
 * for the last id used. All state is static, so every instance shares one pool.
 */
package com.valbetro.qo.util;

import com.valbetro.util.Crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class DbConnectionPool
{
  static Logger log = Logger.getLogger(DbConnectionPool.class);
  /**
   * Overwritten with the list size by each getPoolStatus call; getConnection then uses it as the
   * next holder index and bumps it.
   */
  static int totalConnections = 0;

  /**
   * Raw list of ConnectionHolder objects, idle and busy alike; being in this list is what makes a
   * holder part of the pool.
   */
  static LinkedList connections = new LinkedList();
  /**
   * A single PoolStatus that getPoolStatus refills and returns each time, so earlier callers see
   * later numbers through the same object.
   */
  static PoolStatus poolStatus = new PoolStatus();
  /**
   * Number of getConnection calls since the class loaded; it drives the idle sweep on every 1000th
   * call.
   */
  static long useCount = 0L;
  /**
   * Config loaded for currentDbId; makeConnectionByDbId replaces it only when a different id is
   * requested.
   */
  static QueryConfig currentConfig = null;
  static String currentDbId = null;

  static boolean debugEnabled = false;

  /**
   * Only reloads the debugConnection flag; the pool lives in static fields, so its methods work
   * without an instance.
   */
  public DbConnectionPool() throws Exception
  {
    debugEnabled = SysPara.getBoolConfig("debugConnection", false);

  }

  /**
   * Counts idle holders in one pass and derives busy as total minus idle, e.g. 5 holders with 2
   * idle report busy 3.
   */
  public static PoolStatus getPoolStatus() throws Exception
  {
    int idle = 0;
    ConnectionHolder oneCon = null;
    for (int i = 0; i < connections.size(); i++)
    {
      oneCon = (ConnectionHolder)connections.get(i);
      if (oneCon.idle)
      {
        idle++;
        continue;
      }
    }
    // Resyncs totalConnections with the real list size, which also resets the counter that
    // getConnection uses for new holder indexes.
    totalConnections = connections.size();
    poolStatus.idleCount = idle;
    poolStatus.maxCount = SysPara.maxDBConnection;
    poolStatus.totalCount = totalConnections;
    poolStatus.busyCount = (totalConnections - idle);
    if (debugEnabled)
      log.debug(new StringBuffer().append("max=").append(SysPara.maxDBConnection).append(" total=").append(totalConnections).append(" idle=").append(idle).append(" busy=").append(totalConnections - idle).toString());

    return poolStatus;
  }

  /**
   * Returns a holder already marked busy. The steps run in a fixed order: count the call, sweep
   * idle connections on every 1000th call, look for a reusable idle holder for dbId, and only then
   * open a new connection. If the limit is reached it throws rather than waiting; with
   * maxDBConnection 10 and 10 holders in the list, a call that finds no idle match fails.
   */
  public static synchronized ConnectionHolder getConnection(String dbId)
    throws Exception
  {
    // Re-read on every call rather than only in the constructor.
    debugEnabled = SysPara.getBoolConfig("debugConnection", false);

    ConnectionHolder oneCon = null;

    useCount += 1L;

    // every 1000 requests the idle connections are closed
    if (useCount % 1000L == 0L) {
      // The sweep runs before the lookup, so on such a call no idle holder is left and a new
      // connection is always opened.
      releaseAllIdleConnections();
    }

    if (debugEnabled) {
      log.debug(new StringBuffer().append("before get connection ...db_id=").append(dbId).append(" allCon size=").append(connections.size()).append(" use Cnt=").append(useCount).toString());
    }

    // Refreshes totalConnections to the current list size before it serves as the new holder's
    // index below.
    getPoolStatus();

    oneCon = findIdleConnection(dbId);
    if ((oneCon != null) && (debugEnabled))
      log.debug(new StringBuffer().append("got a idle OLD connection oneCon=").append(oneCon.connection).toString());
    else if ((oneCon == null) && (debugEnabled)) {
      log.debug("got a idle connection oneCon=null");
    }
    if (oneCon == null)
    {
      // The limit is checked only when no idle holder matches, so a full list of idle holders for
      // other ids also blocks a new id.
      if (connections.size() >= SysPara.maxDBConnection) {
        log.error(new StringBuffer().append("max limitation err!size=").append(connections.size()).toString());

        throw new Exception(new StringBuffer().append("No connections!max limitation ").append(connections.size()).toString());
      }

      Connection con = makeConnection(dbId);

      // The index comes from totalConnections, which was just set to the list size, so a list of 3
      // gives index 3 and leaves the counter at 4.
      oneCon = new ConnectionHolder(con, totalConnections++, dbId);

      if ((oneCon != null) && (debugEnabled))
      {
        log.debug(new StringBuffer().append("got a NEW connection index=").append(oneCon.index).append(" size=").append(connections.size()).append(" con=").append(oneCon.connection).toString());
      }

      // Set busy before it joins the list, because findIdleConnection hands out any idle holder it
      // finds there.
      oneCon.markBusy();

      connections.add(oneCon);
    }

    if (debugEnabled) log.debug(new StringBuffer().append("after get connection ..cnt=").append(useCount).append("  allCon size=").append(connections.size()).toString());

    // Second refresh records the grown list size in the shared status.
    getPoolStatus();

    return oneCon;
  }

  /**
   * Returns a holder to the pool without closing its connection. The holder is located with
   * indexOf; a null or unlisted holder is logged and ignored.
   */
  public static synchronized void setIdleConnection(ConnectionHolder oc)
    throws Exception
  {
    if ((oc == null) || (connections == null)) {
      log.error(new StringBuffer().append("setIdleConnection fatal error! oc=").append(oc).append(" allCon.size=").append(connections.size()).toString());

      return;
    }

    int index = connections.indexOf(oc);
    if (index < 0) {
      log.error(new StringBuffer().append("setIdleConnection fatal error! index<0 oc=").append(oc).append(" allCon.size=").append(connections.size()).toString());

      return;
    }

    oc.markIdle();

    connections.set(index, oc);
  }

  /**
   * Drops the holder for good and closes its JDBC connection; close errors are swallowed by
   * closeConnection.
   */
  public static synchronized void releaseConnection(ConnectionHolder oc)
    throws Exception
  {
    if ((oc == null) || (connections == null)) {
      log.error(new StringBuffer().append("releaseConnection fatal error! oc=").append(oc).append(" allCon.size=").append(connections.size()).toString());

      return;
    }

    // Removal happens before closing, so the connection is closed even when the holder was not in
    // the list.
    connections.remove(oc);

    if (debugEnabled) {
      log.debug(new StringBuffer().append("releaseConnection removed oc=").append(oc).append(" allCon size=").append(connections.size()).toString());
    }

    closeConnection(oc.connection);
  }

  /**
   * Closes and removes every idle holder; busy holders stay in the list.
   */
  public static synchronized void releaseAllIdleConnections() throws Exception
  {
    ConnectionHolder oneCon = null;
    for (int i = 0; i < connections.size(); i++)
    {
      oneCon = (ConnectionHolder)connections.get(i);
      if (oneCon.idle)
      {
        closeConnection(oneCon.connection);

        connections.remove(oneCon);
        // Steps back after a removal because the next element has shifted into position i; without
        // this, the second of two adjacent idle holders would be skipped.
        i--;

        if (!debugEnabled)
          continue;
        log.debug(new StringBuffer().append("releaseAllIdleConnection remove oc=").append(oneCon).append(" allCon size=").append(connections.size()).toString());
      }
    }
  }

  /**
   * Returns the first idle holder whose dbId equals the request, with two nulls counting as a
   * match, and marks it busy before returning. An empty-string id and a null id do not match each
   * other.
   */
  private static ConnectionHolder findIdleConnection(String dbId)
    throws Exception
  {
    ConnectionHolder oneCon = null;
    if (connections.size() == 0) {
      return null;
    }

    for (int i = 0; i < connections.size(); i++)
    {
      oneCon = (ConnectionHolder)connections.get(i);
      if ((oneCon.idle) && (((oneCon.dbId == null) && (dbId == null)) || ((oneCon.dbId != null) && (oneCon.dbId.equals(dbId)))))
      {
        oneCon.markBusy();

        return oneCon;
      }
    }

    return null;
  }

  private static String getDefaultUser() throws Exception {
    return Crypt.decrypt_2(Crypt.getKey(), "EB14C3-BDA178-7661");
  }

  private static String getDefaultPassword() throws Exception {
    return Crypt.decrypt_2(Crypt.getKey(), "0BCD55-589FEE-E486F5-57013C-AE6752-97");
  }

  /**
   * A null value, or one shorter than 13 characters after trimming, falls back to a built-in
   * encrypted default; anything longer is decrypted with the key from Crypt.getKey. A blank Access
   * user therefore yields the built-in user.
   */
  private static String decryptUser(String dbUser) throws Exception { String user = null;
    if (user == null)
    {
      if ((dbUser == null) || (dbUser.trim().length() < 13)) user = Crypt.decrypt_2(Crypt.getKey(), "EB14C3-BDA178-7661");
      else {
        user = Crypt.decrypt_2(Crypt.getKey(), dbUser);
      }
    }
    return user; }

  /**
   * Same rule as decryptUser: under 13 trimmed characters or null uses the built-in encrypted
   * value, otherwise dbPassword itself is decrypted.
   */
  private static String decryptPassword(String dbPassword)
    throws Exception
  {
    String password = null;

    if (password == null)
    {
      if ((dbPassword == null) || (dbPassword.trim().length() < 13)) password = Crypt.decrypt_2(Crypt.getKey(), "2345BE-415D07-553A1B-986E2A-CB573A-CB");
      else {
        password = Crypt.decrypt_2(Crypt.getKey(), dbPassword);
      }
    }
    return password;
  }

  /**
   * A null or blank id selects the global SysPara settings; any other id goes through its own
   * config.
   */
  private static Connection makeConnection(String dbId) throws Exception
  {
    if ((dbId == null) || (dbId.trim().length() == 0)) return makeDefaultConnection();
    return makeConnectionByDbId(dbId);
  }

  /**
   * Opens the default database. An empty dbType or "access" opens an Access file, "mssql" and
   * "mysql" open servers, and any other type is logged and an exception is thrown.
   */
  private static Connection makeDefaultConnection() throws Exception
  {
    Connection dbConnection = null;
    // True for Java 8 and every later release, as set by the check below.
    boolean JDK8 = false;
    String dbPath = "";
    String dbUser = "";
    String dbPwd = "";

    String jdkVer = System.getProperty("java.version");

    // The JDBC-ODBC bridge is not part of Java 8 or later, so a version string such as "1.8.0_x"
    // or "11.0.2" forces the UCanAccess driver.
    if (jdkVer.startsWith("1.8") || !jdkVer.startsWith("1.")) {
      JDK8 = true;
    }

    log.debug(new StringBuffer().append("here makeDefaultConnection isJDK8=").append(JDK8).append(" ").append(SysPara.dbType).toString());

    // The mssql and mysql branches pass SysPara.dbuser and dbpwd as given; only the Access branch
    // below decrypts them first.
    if ((SysPara.dbType != null) && (SysPara.dbType.trim().length() != 0) && (!SysPara.dbType.equalsIgnoreCase("access"))) {
      if (SysPara.dbType.equalsIgnoreCase("mssql"))
      {
        Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
        dbPath = new StringBuffer().append("jdbc:jtds:sqlserver://").append(SysPara.dbpath).toString();
        dbUser = SysPara.dbuser;
        dbPwd = SysPara.dbpwd;

        dbConnection = DriverManager.getConnection(dbPath, dbUser, dbPwd);
      }
      else if (SysPara.dbType.equalsIgnoreCase("mysql"))
      {
        Class.forName("com.mysql.cj.jdbc.Driver").newInstance();
        String baseUrl = new StringBuffer().append("jdbc:mysql://").append(SysPara.dbpath).toString();
        // This global MySQL URL asks for utf-8 and the older alias metadata behaviour, unlike the
        // per-id MySQL URL, which uses gbk.
        String fullUrl = new StringBuffer().append(baseUrl).append("?characterEncoding=utf-8&useOldAliasMetadataBehavior=true").toString();
        dbPath = fullUrl;

        log.debug(new StringBuffer().append("mysql connect url=").append(SysPara.dbpath).append("[").append(SysPara.dbuser).append("]").toString());

        dbConnection = DriverManager.getConnection(dbPath, SysPara.dbuser, SysPara.dbpwd);
      }
      else {
        log.error("unsupported db type");
        throw new Exception(new StringBuffer().append("unsupported dbtype=").append(SysPara.dbType).toString());
      }

    }
    else
    {
      // The base parent path and dbpath are joined with no separator between them, so "/app" and
      // "data/x.mdb" give "/appdata/x.mdb".
      String accessPath = new StringBuffer().append(SysPara.baseRealParentPath).append(SysPara.dbpath).toString();

      String inFile = "";
      // UCanAccess is chosen on Java 8 or later, on Linux, or when accessDriver is set to
      // ucanaccess; otherwise the JDBC-ODBC bridge is used.
      if ((JDK8) || (SysPara.isLinux) || (SysPara.getStringConfig("accessDriver", "").equals("ucanaccess")))
      {
        log.debug("here forName ..");
        try {
          Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");

          dbPath = new StringBuffer().append("jdbc:ucanaccess://").append(accessPath).toString();
          log.debug(new StringBuffer().append("here makeDefaultConnection str=").append(dbPath).toString());
        } catch (Exception e) {
          log.error(new StringBuffer().append(" forName").append(e).toString());
          throw e;
        }
      }
      else {
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        dbPath = new StringBuffer().append("jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ=").append(accessPath).toString();

        // On a 64-bit runtime, the ODBC driver name that also accepts .accdb files is used.
        if (SysPara.runbit == 64) {
          dbPath = new StringBuffer().append("jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb, *.accdb)};DBQ=").append(accessPath).toString();
        }

        log.debug(new StringBuffer().append("here makeDefaultConnection str=").append(dbPath).toString());
      }

      String dbUser1 = decryptUser(SysPara.dbuser);
      String dbPwd1 = decryptPassword(SysPara.dbpwd);

      if (debugEnabled) {
        log.debug(new StringBuffer().append("here makeDefaultConnection user=[").append(dbUser1).append("] dbpwd=").append("******").toString());
      }

      dbConnection = DriverManager.getConnection(dbPath, dbUser1, dbPwd1);

      if (debugEnabled)
        log.debug("here makeConnection ok");
    }


    return dbConnection;
  }

  /**
   * Closes quietly: a null connection is skipped and an SQLException is swallowed, so the caller's
   * cleanup carries on.
   */
  private static void closeConnection(Connection c)
  {
    try
    {
      if (c != null)
        c.close();
    }
    catch (SQLException e) {
    }
  }

  /**
   * Closes the connection of every holder in the shared static list, busy ones included, but
   * leaves the holders themselves in the list.
   */
  protected void finalize() { try {
      super.finalize();
    }
    catch (Throwable th) {
    }
    try {
      int i = 0;

      for (i = 0; i < connections.size(); i++)
      {
        ConnectionHolder oc = (ConnectionHolder)connections.get(i);
        if (oc != null)
          closeConnection(oc.connection);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * The config is reloaded only when dbId differs from the cached id, so alternating between two
   * ids reloads on every switch. A missing dbtype counts as Access; the other accepted types are
   * mssql, mysql and ora, compared ignoring case, and anything else throws.
   */
  private static Connection makeConnectionByDbId(String dbId)
    throws Exception
  {
    String dbType = null;

    // the config is cached for the last requested db id
    if ((currentDbId == null) || (!currentDbId.equals(dbId)))
    {
      currentConfig = SysPara.loadDbConfig(dbId);
      currentDbId = dbId;
    }

    dbType = currentConfig.getValue("dbtype");

    if ((dbType == null) || (dbType.equalsIgnoreCase("access")))
    {
      return makeAccessConnection(currentConfig);
    }if (dbType.equalsIgnoreCase("mssql"))
      return makeMssqlConnection(currentConfig);
    if (dbType.equalsIgnoreCase("mysql"))
      return makeMysqlConnection(currentConfig);
    if (dbType.equalsIgnoreCase("ora")) {
      return makeOracleConnection(currentConfig);
    }
    throw new Exception(new StringBuffer().append("unsupported dbtype=").append(dbType).append(" db_id=").append(dbId).toString());
  }

  /**
   * Builds an Access URL from the config's dbpath under the base parent path. A blank user or
   * password becomes an empty string, which the decrypt helpers then replace with built-in
   * defaults.
   */
  private static Connection makeAccessConnection(QueryConfig qc)
    throws Exception
  {
    Connection conn = null;

    String dbPath = qc.getValue("dbpath");

    dbPath = new StringBuffer().append(SysPara.baseRealParentPath).append(dbPath).toString();

    log.debug(new StringBuffer().append("dbpath1=").append(dbPath).toString());

    String dbConnection = null;
    String dbUserTmp = "";
    String dbPasswordTmp = "";
    boolean JDK8 = false;

    String accessUser = qc.getValue("user");
    if ((accessUser == null) || (accessUser.trim().length() == 0))
    {
      dbUserTmp = "";
    }
    else
    {
      dbUserTmp = accessUser.trim();
    }

    String accessPwd = qc.getValue("password");
    if ((accessPwd == null) || (accessPwd.trim().length() == 0))
    {
      dbPasswordTmp = "";
    }
    else
    {
      dbPasswordTmp = accessPwd.trim();
    }

    String jdkVer = System.getProperty("java.version");

    if (jdkVer.startsWith("1.8") || !jdkVer.startsWith("1.")) JDK8 = true;

    if ((JDK8) || (SysPara.isLinux) || (SysPara.getStringConfig("accessDriver", "").equals("ucanaccess")))
    {
      Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");

      // On Linux, backslashes become forward slashes, so data\q.mdb becomes data/q.mdb.
      if (SysPara.isLinux) {
        if (debugEnabled) {
          log.debug(new StringBuffer().append("dbpath2=").append(dbPath).toString());
        }

        dbPath = dbPath.replace("\\", "/");

        if (debugEnabled) {
          log.debug(new StringBuffer().append("dbpath3=").append(dbPath).toString());
        }
      }

      dbConnection = new StringBuffer().append("jdbc:ucanaccess://").append(dbPath).toString();
    }
    else
    {
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
      dbConnection = new StringBuffer().append("jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ=").append(dbPath).toString();

      if (SysPara.runbit == 64) {
        dbConnection = new StringBuffer().append("jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb, *.accdb)};DBQ=").append(dbPath).toString();
      }

    }

    if (debugEnabled) {
      log.debug(new StringBuffer().append("here makeAccessConnection str=").append(dbConnection).toString());
    }

    String dbUser1 = decryptUser(dbUserTmp);
    String dbPwd1 = decryptPassword(dbPasswordTmp);

    if (debugEnabled) {
      log.debug(new StringBuffer().append("here makeAccessConnection user=").append(dbUser1).append(" dbpwd=").append("******").toString());
    }

    conn = DriverManager.getConnection(dbConnection, dbUser1, dbPwd1);

    return conn;
  }

  private static Connection makeMssqlConnection(QueryConfig qc) throws Exception
  {
    Connection conn = null;

    String ip = qc.getValue("ip");
    if ((ip == null) || (ip.trim().length() == 0))
    {
      // Error messages name currentDbId, which makeConnectionByDbId set before calling here.
      throw new Exception(new StringBuffer().append("unsupported ip dbconfig db_id=").append(currentDbId).toString());
    }
    ip = ip.trim();

    String port = qc.getValue("port");
    if ((port == null) || (port.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported port dbconfig db_id=").append(currentDbId).toString());
    }
    port = port.trim();

    String dbName = qc.getValue("database");
    if ((dbName == null) || (dbName.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported database dbconfig db_id=").append(currentDbId).toString());
    }
    dbName = dbName.trim();

    String dbUser = qc.getValue("user");
    if ((dbUser == null) || (dbUser.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported user dbconfig db_id=").append(currentDbId).toString());
    }
    dbUser = dbUser.trim();

    String dbPwd = qc.getValue("password");


    String dbPath = "";
    Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
    dbPath = new StringBuffer().append("jdbc:jtds:sqlserver://").append(ip).append(":").append(port).append("/").append(dbName).toString();

    log.debug(new StringBuffer().append("mssql connect url=").append(dbPath).toString());

    conn = DriverManager.getConnection(dbPath, dbUser, dbPwd);

    return conn;
  }

  private static Connection makeMysqlConnection(QueryConfig qc) throws Exception { Connection conn = null;

    String ip = qc.getValue("ip");
    if ((ip == null) || (ip.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported ip dbconfig db_id=").append(currentDbId).toString());
    }
    ip = ip.trim();

    String port = qc.getValue("port");
    if ((port == null) || (port.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported port dbconfig db_id=").append(currentDbId).toString());
    }
    port = port.trim();

    String dbName = qc.getValue("database");
    if ((dbName == null) || (dbName.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported database dbconfig db_id=").append(currentDbId).toString());
    }
    dbName = dbName.trim();

    String dbUser = qc.getValue("user");
    if ((dbUser == null) || (dbUser.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported user dbconfig db_id=").append(currentDbId).toString());
    }
    dbUser = dbUser.trim();

    String dbPwd = qc.getValue("password");


    String dbPath = "";
    Class.forName("com.mysql.jdbc.Driver").newInstance();

    String baseUrl = new StringBuffer().append("jdbc:mysql://").append(ip).append(":").append(port).append("/").append(dbName).toString();

    String fullUrl = new StringBuffer().append(baseUrl).append("?useUnicode=true&characterEncoding=gbk").toString();
    dbPath = fullUrl;

    log.debug(new StringBuffer().append("mysql connect url=").append(dbPath).toString());

    conn = DriverManager.getConnection(dbPath, dbUser, dbPwd);

    return conn; }

  private static Connection makeOracleConnection(QueryConfig qc) throws Exception {
    Connection conn = null;

    String ip = qc.getValue("ip");
    if ((ip == null) || (ip.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported ip dbconfig db_id=").append(currentDbId).toString());
    }
    ip = ip.trim();

    String port = qc.getValue("port");
    if ((port == null) || (port.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported port dbconfig db_id=").append(currentDbId).toString());
    }
    port = port.trim();

    String dbName = qc.getValue("database");
    if ((dbName == null) || (dbName.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported database dbconfig db_id=").append(currentDbId).toString());
    }
    dbName = dbName.trim();

    String dbUser = qc.getValue("user");
    if ((dbUser == null) || (dbUser.trim().length() == 0))
    {
      throw new Exception(new StringBuffer().append("unsupported user dbconfig db_id=").append(currentDbId).toString());
    }
    dbUser = dbUser.trim();

    String dbPwd = qc.getValue("password");


    String dbPath = "";
    Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();

    dbPath = new StringBuffer().append("jdbc:oracle:thin:@").append(ip).append(":").append(port).append(":").append(dbName).toString();

    log.debug(new StringBuffer().append("oralce connect url=").append(dbPath).toString());

    conn = DriverManager.getConnection(dbPath, dbUser, dbPwd);

    return conn;
  }
}
