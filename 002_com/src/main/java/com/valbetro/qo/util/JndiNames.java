/*
 * Constants for JNDI lookup names under java:comp/env, covering one JDBC datasource and several
 * EJB references, plus a sign-on EJB name.
 */
package com.valbetro.qo.util;

public interface JndiNames {

	/**
	 * The CODE_ constants are the digit strings one to nine, skipping three.
	 */
	public static final String
		JNDI_MYSQL_DATASOURCE = "java:comp/env/jdbc/Mysql",

		JNDI_ACCOUNT_EJB = "java:comp/env/ejb/account",
		JNDI_ACCOUNT_CONTROLLER_EJB = "java:comp/env/ejb/accountController",

		JNDI_CUSTOMER_EJB = "java:comp/env/ejb/customer",
		JNDI_CUSTOMER_CONTROLLER_EJB = "java:comp/env/ejb/customerController",

		JNDI_TX_EJB = "java:comp/env/ejb/tx",
		JNDI_TX_CONTROLLER_EJB = "java:comp/env/ejb/txController",

		JNDI_QUERY_CONTROLLER_EJB = "java:comp/env/ejb/queryController",

		// 自建认证系统
		MYSIGNON_EJB_NAME = "MySignOnEJB",
		JNDI_USER_EJB = "java:comp/env/ejb/userEJB",

		JNDI_SWJG_EJB = "java:comp/env/ejb/swjgEJB",

		CODE_1 = "1",
		CODE_2 = "2",
		CODE_4 = "4",
		CODE_5 = "5",
		CODE_6 = "6",
		CODE_7 = "7",
		CODE_8 = "8",
		CODE_9 = "9";
}
