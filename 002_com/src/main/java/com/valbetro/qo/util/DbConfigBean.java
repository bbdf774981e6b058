package com.valbetro.qo.util;

import java.util.HashMap;

/**
 * Support more database type.
 */
public class DbConfigBean {
	/**
	 * Plain holder for one data source's settings; every field stays null until assigned.
	 */
	public String ip = null;

	public String port = null;

	public String database = null; // database
	public String user = null; // user name
	public String password = null; // password

	public String dbType = null; // dbType
	public String dbPath = null;
	public String driverClass = null; // driver Class

	public HashMap extraProperties = new HashMap();
}
