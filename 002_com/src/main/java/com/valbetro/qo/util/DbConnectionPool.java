/*
 * Keeps one static list of pooled JDBC connections, shared by every caller and guarded by the
 * synchronized static methods, and hands them out by database id. getConnection reuses an idle
 * entry whose dbId matches. Otherwise it opens a new one through createConnection, which uses the
 * SysPara defaults for a blank id or the per-id QueryConfig for any other, and it refuses once the
 * list reaches SysPara.maxDBConnection. Callers return a connection with setIdleConnection to keep
 * it for reuse, or with releaseConnection to drop and close it. Every 100th request closes all
 * idle entries, and getPoolStatus refreshes the shared Rect after each change.
 */
package com.valbetro.qo.util;

import com.valbetro.util.Crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/** 处理的业务逻辑：
 * 构建一个队列存储/复用连接，连接总数受 SysPara.maxDBConnection 限制。
 * 支持多个数据源 db_id
 * 双链表
 */
public class DbConnectionPool {
	static Logger log = 
			Logger.getLogger(DbConnectionPool.class.getName());

	/**
	 * Set to the list size by getPoolStatus; getConnection uses it as the index of the next new
	 * entry.
	 */
	static int connectionCount = 0;
	/**
	 * Holds both busy and idle entries; a connection stays here until releaseConnection or
	 * closeIdleConnections removes it.
	 */
	static LinkedList<PooledConnection> connections = new LinkedList<PooledConnection>();

	// Rect(left,top,right,bottom)
	// left当前连接数量, top当前总连接最大连接数 right最忙量，即繁忙量，bottom 空闲量
	static Rect poolStatus = new Rect();
	/**
	 * Counts getConnection calls and drives the idle sweep on every 100th call.
	 */
	static long requestCount = 0;

	/**
	 * Config loaded for currentDbId.
	 */
	static QueryConfig currentConfig = null;

	/**
	 * Keep a currentDbId copy
	 */
	static String currentDbId = null;

	/**
	 * Reads the debugConnection flag.
	 * 
	 * @exception Exception
	 * 
	 */
	public DbConnectionPool() throws Exception {
		// The flag is also reread on every getConnection, so the static methods follow config
		// changes without a new instance.
		debugEnabled = SysPara.getBoolConfig("debugConnection", false);
	}

	/**
	 * Return structure rect(total,maxConnections,busyNumbers,idleNumbers)
	 * @return Rect(total,maxConnections,busyNumbers,idleNumbers)
	 * @throws Exception 
	 */
	public static Rect getPoolStatus() throws Exception {
        PooledConnection oneCon = null;
        int i = 0;
        int busyCnt = 0;
		// busyCnt counts entries whose idle flag is true, so bottom receives the idle total and
		// right receives total minus idle; with 5 entries of which 2 are idle, left=5, bottom=2,
		// right=3.
		for (i = 0; i < connections.size(); i++) {
            oneCon = (PooledConnection) connections.get(i);
            if (oneCon.idle == true) {
                busyCnt++;
            }
        }
		connectionCount = connections.size();
		poolStatus.bottom = busyCnt;
		poolStatus.top = SysPara.maxDBConnection;
		poolStatus.left = connectionCount;
		poolStatus.right = connectionCount - busyCnt;
		if(debugEnabled){
		   log.debug(
				"max="+SysPara.maxDBConnection+" total="+connectionCount+" idle="+busyCnt+" busy="+(connectionCount - busyCnt));
		}
		return poolStatus;
	}

	/** Get a connection */
	public synchronized static PooledConnection getConnection(String dbId) throws Exception {
		PooledConnection oneCon = null;

		// Reread on each call so debug logging follows the current config.
		debugEnabled = SysPara.getBoolConfig("debugConnection", false);

		try {
            // In order to save the limit of the DB.
			// every 100 times release the idle connnection
			requestCount++;
			// On calls 100, 200 and so on, every idle entry is closed first, so findIdleConnection
			// then finds nothing and that request opens a fresh connection if the cap allows.
			if ((requestCount % 100) == 0) {
				closeIdleConnections();
			}
			if(debugEnabled){
			   log.debug("before get connection ...db_id="+dbId+" allCon size="
						+ connections.size());
			}
			// Sets connectionCount to the list size, which the constructor call below uses as the
			// new entry's index.
			getPoolStatus();
			// A match comes back already marked busy by findIdleConnection.
			oneCon = findIdleConnection(dbId);
			if (oneCon != null) {
				if(debugEnabled){
				   log.debug("got a idle connection oneCon="
					      + oneCon.connection);
				}
			}
			else{
				if(debugEnabled){
				   log.debug("got a idle connection oneCon=null");
				}
			}
			// The cap counts busy and idle entries of every dbId, so with a maximum of 10 and 10
			// idle entries for id a, a request for id b throws.
			if (oneCon == null) {
				// new connection
				if (connections.size() >= SysPara.maxDBConnection) {
					log.error("max limitation err!size="
								+ connections.size());
					throw new Exception(
							"No connections!max limitation "
									+ connections.size());
				}

				// The connection is opened before anything is recorded, so a failing driver or URL
				// throws without changing the list.
				Connection con1 = createConnection(dbId);
				// connectionCount++ gives the new entry the current list size as its index; with 3
				// entries the new one gets index 3.
				oneCon = new PooledConnection(con1, connectionCount++, dbId);
				if(oneCon!=null){
				if(debugEnabled){
					log.debug("got a new connection index="
							+ oneCon.index + " size=" + connections.size()
							+ " con=" + oneCon.connection);
				}
				}
				// The constructor leaves the entry idle, so it is marked busy before joining the
				// list, which keeps other callers from taking it.
				oneCon.markBusy();
				connections.add(oneCon);
			}
			if(debugEnabled){
			log.debug("after get connection ..cnt="
					+ requestCount + "  allCon size="
					+ connections.size());
			}
			// Refreshes the status again so it includes any new entry.
			getPoolStatus();
		} catch (Exception e) {
			throw e;
		}
		return oneCon;
	}

	/** set a connection idle */
	public synchronized static void setIdleConnection(PooledConnection oc) throws Exception {
		int i = -1;
		
		
		try {
			if (oc != null && connections != null) {
				// indexOf compares with equals, which PooledConnection does not override, so only
				// the same object is found; an unknown or already released entry only logs an
				// error.
				i = connections.indexOf(oc);
				if (i < 0) {
					log.error("setIdleConnection fatal error! index<0 oc="
								+ oc + " allCon.size=" + connections.size());
				} else {
					// Marking it idle keeps the JDBC connection open for the next getConnection
					// with the same dbId.
					oc.markIdle();
					connections.set(i, oc);
				}
			} else {
				log.error("setIdleConnection fatal error! oc="
						+ oc + " allCon.size=" + connections.size());
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/** Close a connection */
	public synchronized static void releaseConnection(PooledConnection oc) throws Exception {
		try {
			if (oc != null && connections != null) {
				// The entry leaves the list before its connection is closed, so no other caller
				// can pick it up; closing still runs when the entry was not in the list.
				connections.remove(oc);
				if (debugEnabled) {
					log.debug("releaseConnection removed oc=" + oc
							+ " allCon size=" + connections.size());
				}
				closeConnection(oc.connection);
			} else {
				log.error("releaseConnection fatal error! oc="
						+ oc + " allCon.size=" + connections.size());
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/** Close all idle connections */
	public synchronized static void closeIdleConnections() throws Exception {
		int i = 0;
		PooledConnection oc = null;
        
		try {
			for (i = 0; i < connections.size(); i++) {
				oc = (PooledConnection) connections.get(i);
				// Only idle entries are closed; busy ones stay open and listed.
				if (oc.idle == true) {
					closeConnection(oc.connection);
					connections.remove(oc);
					// the next element moved into slot i
					i--;
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/** Find a idle connection */
	private static PooledConnection findIdleConnection(String db_id) throws Exception{
		PooledConnection oc = null;
	    int j =0;
		try {
			if (connections.size() == 0) {
				return null;
			}

			for (j = 0; j < connections.size(); j++) {
				oc = (PooledConnection) connections.get(j);

				// Together these two tests match only when the ids are equal: an entry with a null
				// dbId matches only a null request, and one with a dbId matches only an equal
				// string, so entry a matches request a but never null or b.
				if ((oc.idle == true)
						&& (oc.dbId != null || (oc.dbId == null && db_id == null))) {
					if (oc.dbId == null
							|| (oc.dbId != null && oc.dbId.equals(db_id))) {
						// Marked busy here, inside the synchronized getConnection, so no other
						// caller can claim the same entry.
						oc.markBusy();
						break;
					}
				}
			}
			// Ending the loop without break leaves oc on the last entry examined, so it is reset
			// to null to report no match.
			if (j >= connections.size()) {
				oc = null;
			}
		} catch (Exception e) {
			throw e;
		}

		return oc;
	}

	/* Admin user */
	private static String getDefaultUser() throws Exception {
		// Decrypts a fixed encrypted value with the key from Crypt.getKey.
		return (Crypt.decrypt_2(Crypt.getKey(), "EB14C3-BDA178-7661"));
	}

	/* Admin password */
	private static String getDefaultPassword() throws Exception {
		return (Crypt.decrypt_2(Crypt.getKey(),
				"0BCD55-589FEE-E486F5-57013C-AE6752-97"));
	}

	/* User name */
	private static String decryptUser(String encryptedUser) throws Exception {
		String userName = null;
		if (userName == null) {
			// Values of at least 13 characters after trimming are treated as encrypted and
			// decrypted; null or shorter values fall back to a fixed encrypted default user.
			if (encryptedUser != null && encryptedUser.trim().length() >= 13) {
				userName = Crypt.decrypt_2(Crypt.getKey(), encryptedUser);
			} else {
				userName = Crypt.decrypt_2(Crypt.getKey(), "EB14C3-BDA178-7661");
			}
		}
		return userName;

	}

	/* User password */
	private static String decryptPassword(String encryptedPwd) throws Exception {
		String pwd = null;

		if (pwd == null) {
			// Same rule as decryptUser: 13 or more trimmed characters are decrypted, and anything
			// else uses a fixed encrypted default password.
			if (encryptedPwd != null && encryptedPwd.trim().length() >= 13) {
				pwd = Crypt.decrypt_2(Crypt.getKey(), encryptedPwd);
			} else {
				pwd = Crypt.decrypt_2(Crypt.getKey(), "2345BE-415D07-553A1B-986E2A-CB573A-CB");
			}
		}
		return pwd;
	}

	/**
	 * Set by the constructor and by each getConnection; every other method logs according to the
	 * value last read.
	 */
	static boolean debugEnabled = false;

	/** Create a connection */
	private static Connection createConnection(String dbId) throws Exception {
		Connection con = null;
		
		// A null, empty or all-space dbId selects the SysPara default database; any other id goes
		// through its own loaded config.
		if (dbId == null || dbId.trim().length() == 0) {
			con = createDefaultConnection();
		} else {
			// get connection by dbId
			con = createConnectionByDbId(dbId);
		}
		return con;
	}

	private static Connection createDefaultConnection() throws Exception {
		String str, dbPath;
		Connection conn = null;

		// Java 8 and later take the UCanAccess path, since the JDBC-ODBC bridge is not part of
		// Java 8 or later. Older versions take the ODBC path.
		boolean isJDK8 = false;
		String s = System.getProperty("java.version");
		// Version strings such as 1.8.0_292 or 11.0.2 count as Java 8 or later, while 1.7.0_80
		// takes the ODBC bridge path.
		if (s.startsWith("1.8") || !s.startsWith("1.")) {
			isJDK8 = true;
		}
		
		log.debug("here makeDefaultConnection isJDK8=" + isJDK8+" "+SysPara.dbType);
		try {
			// A null, blank or access type selects the file database, whose path is resolved under
			// SysPara.baseRealParentPath.
			if (SysPara.dbType == null
					|| SysPara.dbType.trim().length() == 0
					|| SysPara.dbType.equalsIgnoreCase("access")) {
				dbPath = SysPara.baseRealParentPath + SysPara.dbpath;
				if (isJDK8) {
					log.debug("here forName ..");
					try{
					Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
					str = "jdbc:ucanaccess://" + dbPath;
					log.debug("here makeDefaultConnection str=" + str);
					}
					catch(Exception e){
						log.error(" forName"+e);
						throw e;
					}
				} else {

					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
					str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ="
							+ dbPath;
					// A 64-bit runtime gets the driver name that also accepts accdb files.
					if (SysPara.runbit == 64) {
						str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb, *.accdb)};DBQ="
								+ dbPath;
					}
					log.debug("here makeDefaultConnection str=" + str);
				}
				// Only the Access path decrypts the stored credentials; the mssql and mysql
				// branches pass SysPara.dbuser and dbpwd unchanged.
				String usernameStr = decryptUser(SysPara.dbuser);
				String passwordStr = decryptPassword(SysPara.dbpwd);
				if(debugEnabled){
				 log.debug("here makeDefaultConnection user="
						+ usernameStr + " dbpwd=******");
				}
				conn = DriverManager.getConnection(str, usernameStr,
					passwordStr);
			} else if (SysPara.dbType.equalsIgnoreCase("mssql")) {
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				// Here dbpath holds the host and database part of the jTDS URL, not a file path.
				str = "jdbc:jtds:sqlserver://" + SysPara.dbpath;
				conn = DriverManager.getConnection(str, SysPara.dbuser,
						SysPara.dbpwd);
			} else if (SysPara.dbType.equalsIgnoreCase("mysql")) {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				str = "jdbc:mysql://"
						+ SysPara.dbpath
						+ "?characterEncoding=utf-8&useOldAliasMetadataBehavior=true";
				// always use utf-8 charEncoding
				log.debug("mysql connect url=" + SysPara.dbpath + "["
						+ SysPara.dbuser + "]");
				conn = DriverManager.getConnection(str, SysPara.dbuser,
						SysPara.dbpwd);
			} else {
				// Any other type throws rather than returning a null connection.
				log.error("unsupported db type");
				throw new Exception("unsupported dbtype=" + SysPara.dbType);
			}
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return conn;
	}

	/**
	 * Makes the same choice as createDefaultConnection, but Access always goes through the ODBC
	 * bridge, and an unsupported type only logs and returns null.
	 */
	private static Connection createDefaultConnectionSimple() throws Exception {
		String str, dbPath;
		Connection conn = null;
		try {
			if (SysPara.dbType.equalsIgnoreCase("access")
					|| SysPara.dbType == null
					|| SysPara.dbType.trim().length() == 0) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

				dbPath = SysPara.baseRealParentPath + SysPara.dbpath;
				str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ="
						+ dbPath;
				if (SysPara.runbit == 64) {
					str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb, *.accdb)};DBQ="
							+ dbPath;
				}

				String usernameStr = decryptUser(SysPara.dbuser);
				String passwordStr = decryptPassword(SysPara.dbpwd);
				if(debugEnabled){
				log.debug("here2 makeDefaultConnection user="
						+ usernameStr + " dbpwd=******");
				}
				conn = DriverManager.getConnection(str, usernameStr,
						passwordStr);
			} else if (SysPara.dbType.equalsIgnoreCase("mssql")) {
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				str = "jdbc:jtds:sqlserver://" + SysPara.dbpath;
				conn = DriverManager.getConnection(str, SysPara.dbuser,
						SysPara.dbpwd);
			} else if (SysPara.dbType.equalsIgnoreCase("mysql")) {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				str = "jdbc:mysql://"
						+ SysPara.dbpath
						+ "?characterEncoding=utf-8&useOldAliasMetadataBehavior=true";
				log.debug("mysql connect url=" + SysPara.dbpath + "["
						+ SysPara.dbuser + "]");
				conn = DriverManager.getConnection(str, SysPara.dbuser,
						SysPara.dbpwd);
			} else {
				log.error("unsupported db type");
			}
		} catch (Exception e) {
			throw e;
		} finally {
		}
		return conn;
	}

	/** Close a connection, ignoring errors */
	private static void closeConnection(Connection conn) {
		// A null connection is skipped and any SQLException from close is swallowed, so cleanup
		// never fails the caller.
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
		}
	}

	/** close all connections */
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}

		// Closes the JDBC connection of each entry in the shared static list, ignoring all errors,
		// but leaves the entries listed.
		try {
			
			PooledConnection oc = null;
			int i = 0;
			for (i = 0; i < connections.size(); i++) {
				oc = (PooledConnection) ((PooledConnection) connections
						.get(i));
				if (oc != null) {
					closeConnection(oc.connection);
				}
			}
		} catch (Exception e) {
		}
	}

	/** Create a connection from the config of dbId */
	private static Connection createConnectionByDbId(String dbId)
			throws Exception {
		
		Connection conn = null;
		// Only one config is cached, and it is reloaded whenever the id differs from the last one
		// used, so ids a, a, b, a load a config three times.
		boolean flag = false;

		// overwrite configuration
		if (currentDbId == null) {
			// init
			flag = true;
		} else if (!currentDbId.equals(dbId)) {
			flag = true;
		} else {
			// equal
			flag = false;
		}

		if (flag) {
			currentConfig = SysPara.loadDbConfig(dbId);
			currentDbId = dbId;
		}

		// A missing dbtype defaults to Access; type names are compared ignoring case.
		String dbType_1 = currentConfig.getValue("dbtype");
		
		// switch here
		if (dbType_1 == null
				|| (dbType_1 != null && dbType_1
						.equalsIgnoreCase("access"))) {
			conn = createAccessConnection(currentConfig);
		} else if (dbType_1.equalsIgnoreCase("mssql")) {
			conn = createMssqlConnection(currentConfig);
		} else if (dbType_1.equalsIgnoreCase("mysql")) {
			conn = createMysqlConnection(currentConfig);
		} else if (dbType_1.equalsIgnoreCase("ora")) {
			conn = createOracleConnection(currentConfig);
		} else {
			throw new Exception("unsupported dbtype=" + dbType_1 + " db_id="
					+ dbId);
		}
		return conn;
	}

	/** Access connection; reads dbpath, user and password from the config. */
	private static Connection createAccessConnection(QueryConfig currentConfig) throws Exception{
		Connection conn1 = null;
		// dbpath is joined directly onto SysPara.baseRealParentPath.
		String dbPath_1 = currentConfig.getValue("dbpath");
		
		String dbPath = null;
		dbPath = SysPara.baseRealParentPath + dbPath_1;
		Connection con = null;
		String str = null;

		String userName = null;
		String dbPassword = null;
		String u1 = currentConfig.getValue("user");
		// A blank or missing user or password becomes an empty string, which is shorter than 13
		// characters, so decryptUser and decryptPassword replace it with their fixed encrypted
		// defaults.
		if (u1 != null && u1.trim().length() != 0) {
			userName = u1.trim();
		} else {
			userName = "";
		}
		String p1 = currentConfig.getValue("password");
		if (p1 != null && p1.trim().length() != 0) {
			dbPassword = p1.trim();
		} else {
			dbPassword = "";
		}

		// jdk8 adjust here
		int isJDK8 = 0;
		String s = System.getProperty("java.version");
		// Same version test as createDefaultConnection: 1.8 and any version not starting with 1.
		// use UCanAccess.
		if (s.startsWith("1.8") || !s.startsWith("1.")) {
			isJDK8 = 1;
		}

		if (isJDK8 != 0) {
			Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
			str = "jdbc:ucanaccess://" + dbPath;
		} else {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ="
					+ dbPath;
			if (SysPara.runbit == 64) {
				str = "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb, *.accdb)};DBQ="
						+ dbPath;
			}
		}
		if(debugEnabled){
		log.debug("here makeAccessConnection str=" + str);
		}
		String decryptedUserName = decryptUser(userName);
		String decryptedPassword = decryptPassword(dbPassword);
		if(debugEnabled){
		log.debug("here makeAccessConnection user=" + decryptedUserName
				+ " dbpwd=******");
		}
		conn1 = DriverManager.getConnection(str, decryptedUserName,
				decryptedPassword);
		return conn1;
	}
	
	private static Connection createMssqlConnection(QueryConfig currentConfig) throws Exception{
		// set as mssql
		Connection conn2 = null;
		Connection con = null;
		String ip = currentConfig.getValue("ip");
		// ip, port, database and user must be non-blank or an exception naming currentDbId is
		// thrown; the password is passed through untrimmed and may be null.
		if (ip == null || (ip != null && ip.trim().length() == 0)) {
			throw new Exception("unsupported ip dbconfig db_id=" + currentDbId);
		} else {
			ip = ip.trim();
		}
		String port = currentConfig.getValue("port");
		if (port == null || (port != null && port.trim().length() == 0)) {
			throw new Exception("unsupported port dbconfig db_id=" + currentDbId);
		} else {
			port = port.trim();
		}
		String database = currentConfig.getValue("database");
		if (database == null
				|| (database != null && database.trim().length() == 0)) {
			throw new Exception("unsupported database dbconfig db_id="
					+ currentDbId);
		} else {
			database = database.trim();
		}

		String username = currentConfig.getValue("user");
		if (username == null
				|| (username != null && username.trim().length() == 0)) {
			throw new Exception("unsupported user dbconfig db_id=" + currentDbId);
		} else {
			username = username.trim();
		}

		String password = currentConfig.getValue("password");

		Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
		String str = "jdbc:jtds:sqlserver://" + ip + ":" + port + "/"
				+ database; // mssql
		log.debug("mssql connect url=" + str);
		conn2 = DriverManager.getConnection(str, username, password);
		
		return conn2;
	}
	private static Connection createMysqlConnection(QueryConfig currentConfig) throws Exception{
		// set as mysql
		Connection conn2 = null;
		Connection con = null;
		String ip = currentConfig.getValue("ip");
		// Same required fields as the mssql path; the password is not checked.
		if (ip == null || (ip != null && ip.trim().length() == 0)) {
			throw new Exception("unsupported ip dbconfig db_id=" + currentDbId);
		} else {
			ip = ip.trim();
		}
		String port = currentConfig.getValue("port");
		if (port == null || (port != null && port.trim().length() == 0)) {
			throw new Exception("unsupported port dbconfig db_id=" + currentDbId);
		} else {
			port = port.trim();
		}
		String database = currentConfig.getValue("database");
		if (database == null
				|| (database != null && database.trim().length() == 0)) {
			throw new Exception("unsupported database dbconfig db_id="
					+ currentDbId);
		} else {
			database = database.trim();
		}

		String username = currentConfig.getValue("user");
		if (username == null
				|| (username != null && username.trim().length() == 0)) {
			throw new Exception("unsupported user dbconfig db_id=" + currentDbId);
		} else {
			username = username.trim();
		}

		String password = currentConfig.getValue("password");

		Class.forName("com.mysql.jdbc.Driver").newInstance();
		String str = "jdbc:mysql://" + ip + ":" + port + "/" + database
				+ "?useUnicode=true&characterEncoding=gbk";
		log.debug("mysql connect url=" + str);
		conn2 = DriverManager.getConnection(str, username, password);
		
		return conn2;
	}
	
	private static Connection createOracleConnection(QueryConfig currentConfig) throws Exception{
		// set as oracle
		Connection conn2 = null;
		Connection con = null;
		String ip = currentConfig.getValue("ip");
		// Field checks are the same as in the mssql and mysql paths.
		if (ip == null || (ip != null && ip.trim().length() == 0)) {
			throw new Exception("unsupported ip dbconfig db_id=" + currentDbId);
		} else {
			ip = ip.trim();
		}
		String port = currentConfig.getValue("port");
		if (port == null || (port != null && port.trim().length() == 0)) {
			throw new Exception("unsupported port dbconfig db_id=" + currentDbId);
		} else {
			port = port.trim();
		}
		String database = currentConfig.getValue("database");
		if (database == null
				|| (database != null && database.trim().length() == 0)) {
			throw new Exception("unsupported database dbconfig db_id="
					+ currentDbId);
		} else {
			database = database.trim();
		}

		String username = currentConfig.getValue("user");
		if (username == null
				|| (username != null && username.trim().length() == 0)) {
			throw new Exception("unsupported user dbconfig db_id=" + currentDbId);
		} else {
			username = username.trim();
		}

		String password = currentConfig.getValue("password");

		Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
		// The database value goes in as the SID after a colon, as in
		// jdbc:oracle:thin:@host:1521:orcl.
		String str = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + database;
		log.debug("oralce connect url=" + str);
		conn2 = DriverManager.getConnection(str, username, password);
		return conn2;
	}
}
