/*
 * Pool entry pairing a JDBC connection with its dbId and index; idle starts true, and the pool
 * flips it with markBusy and markIdle.
 */
package com.valbetro.qo.util;

import java.sql.Connection;

/** database connection */
public class PooledConnection {
	public Connection connection;
	public boolean idle;
	public int index = 0; // 编号
	public String dbId="";

	public PooledConnection(Connection newConnection,int index,String db_id) {
		this.connection = newConnection;
		this.idle = true;
		this.index = index;
		this.dbId = db_id;
	}

	public void markBusy() {
		this.idle = false;
	}

	public void markIdle() {
		this.idle = true;
	}

}
