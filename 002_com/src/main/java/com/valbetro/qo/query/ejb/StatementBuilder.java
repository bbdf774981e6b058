/*
 * Builds one SQL SELECT from a query configuration and the request parameters, with optional
 * paging for mssql, access and mysql. The constructor decides whether paging (splitQuery) is on.
 * loadQuery picks the base statement. buildParams turns the configured conditions and their OR
 * alternatives into a where clause plus paging subqueries. setSuffix and finish add the ORDER BY
 * and a mysql Limit. toSql joins prefix, query, conditions, suffix, order and limit in that order.
 * The steps share state through instance fields, and on mssql with splitQuery2 the parentheses
 * opened by loadQuery are closed only by buildParams, so both must run before toSql.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.util.ComUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class StatementBuilder implements CallStatementStep {

	QueryConfig config;

	QueryRequestI request;

	String prefix = "";

	String queryString = "";

	/**
	 * Holds the where clause and any paging subqueries that buildParams writes; toSql places it
	 * right after queryString.
	 */
	StringBuffer conditionBuffer = new StringBuffer();

	String suffix = "";

	String orderByClause = "";

	/**
	 * Holds the code of the last configured field flagged indexField=true; paging selects or
	 * excludes rows by this key.
	 */
	String indexField = null;

	/**
	 * Holds the optional table from _table_. When set, it replaces tableName in the count query
	 * and in the inner paging select.
	 */
	String maxRowTable = null;

	String limitClause = "";

	boolean splitQuery = false;

	String tableName = "";

	/**
	 * The 1-based page taken from pn.
	 */
	int pageNumber = 1;

	int rowOffset = 0;

	/**
	 * The total row count from _totalcnt_; a missing, empty or "null" value counts as 0.
	 */
	int totalCount = 0;

	/**
	 * Starts false, so the debug blocks run only if something sets this field.
	 */
	boolean debugEnabled = false;

	static Logger logger;
	static Class classRef ;
	static{
		logger = Logger.getLogger((classRef == null ? (classRef = class$("com.valbetro.qo.query.ejb.StatementBuilder")) : classRef).getName());
	}
	static Class class$(String s){
		Class class_ = null;
		try{
			class_ = Class.forName(s);
		}catch(ClassNotFoundException classnotfoundexception){
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		return class_;
	}
	
	/**
	 * Paging stays on only when useSplitQuery is true (in any case), the config names a table and
	 * pn is present. Page 2 or later also needs an index field unless the database is mysql, which
	 * pages with Limit instead. Any exception here is only logged, so splitQuery keeps the value
	 * it had when the exception was thrown, e.g. true for a non-numeric pn.
	 */
	public StatementBuilder( QueryConfig queryconfig,
			QueryRequestI queryrequest) {
		config = queryconfig;
		request = queryrequest;
		String tmp = request.getParameter("useSplitQuery");
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"StatementBuilderForV useSplitQuery tmp1=").append(tmp)
					.toString());
		if (tmp != null && tmp.equalsIgnoreCase("true")) {
			splitQuery = true;
			try {
				tableName = queryconfig.getValue("table");
				if (debugEnabled)
					logger.debug((new StringBuilder())
							.append("StatementBuilderForV useSplitQuery=")
							.append(splitQuery).append(" qoid=").append(
									queryconfig.getValue("query_id")).append(
									" table ").append(tableName).toString());
				String page = request.getParameter("pn");
				if (tableName == null) {
					splitQuery = false;
					return;
				}
				if (page != null) {
					pageNumber = Integer.valueOf(page).intValue();
					ArrayList list = config.getFields();
					// Scans every field; when several are flagged, the last one wins.
					for (int i = 0; i < list.size(); i++) {
						QueryConfigField attr = (QueryConfigField) list
								.get(i);
						if (attr.indexField != null
								&& attr.indexField.equalsIgnoreCase("true")) {
							indexField = attr.code;
						}
					}
					if (indexField == null && pageNumber > 1 && !"mysql".equals(SysPara.dbType)) {
						splitQuery = false;
						return;
					}

					if (debugEnabled)
						logger
								.debug((new StringBuilder())
										.append(
												" StatementBuilderForV  useSplitQuery=true,pn=")
										.append(pageNumber).append(
												" indexField=").append(
												indexField).toString());

				} else {
					splitQuery = false;
					return;
				}
			} catch (Exception e) {
				logger.error((new StringBuilder()).append(
						" StatementBuilderForV  e").append(e).toString());
			}
		}
	}

	public void beginCall() throws Exception {
		prefix = "";
	}

	/**
	 * Uses the configured query string, or the _statement_ parameter when that string is blank. In
	 * paging mode the statement is replaced by a table-based select whose shape depends on
	 * SysPara.dbType.
	 */
	public void loadQuery() throws Exception {
		queryString = config.getQueryString();
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"buildQueryString queryString =").append(queryString)
					.toString());

		if (queryString == null || queryString.trim().length() == 0)
			queryString = request.getParameter("_statement_");

		String nolock = request.getParameter("_nolock_");
		// Page size is SysPara.pageRows unless _pageRows_ is a strict number, e.g. _pageRows_=50
		// gives 50. buildParams and finish repeat this same lookup.
		int pageRows = SysPara.pageRows;
		String tmpRows = request.getParameter("_pageRows_");
		if (ComUtil.isNumberStrict(tmpRows))
			pageRows = Integer.valueOf(tmpRows).intValue();
		if (debugEnabled)
			logger.debug((new StringBuilder())
					.append("buildQueryString pageRows =").append(pageRows)
					.append(" splitQuery==").append(splitQuery).append(
							" splitQuery2=").append(
							SysPara.getBoolConfig("splitQuery2", false))
					.append(" queryString==").append(queryString).append(
							".............table====").append(tableName).append(
							"................ nolock=").append(nolock).append(
							" SysPara.dbType=").append(SysPara.dbType)
					.toString());
		String nolocksql = "";
		// The nolock hint is added only for mssql when _nolock_ is exactly 1.
		if (nolock != null && nolock.equals("1")
				&& SysPara.dbType.equals("mssql"))
			nolocksql = " with (nolock) ";
		else
			nolocksql = "";
		if (SysPara.dbType.equals("mssql")
				|| SysPara.dbType.equals("access")) {
			if (splitQuery && SysPara.getBoolConfig("splitQuery2", false)
					&& SysPara.dbType.equals("mssql")) {
				maxRowTable = checkTableName(request.getParameter("_table_"));
				if (debugEnabled)
					logger.debug((new StringBuilder()).append(
							"_maxrowtable_==").append(maxRowTable).toString());
				String maxRowStr = request.getParameter("_totalcnt_");
				if (maxRowStr == null || "null".equals(maxRowStr)
						|| "".equals(maxRowStr))
					maxRowStr = "0";

				totalCount = Integer.valueOf(maxRowStr).intValue();
				// Sets the row count of the outer select: a full page, except on a later page
				// whose end passes the total, where the remainder is used. For example, pageRows
				// 20, pn 3 and total 45 give 60 > 45, so 45 % 20 = 5 rows.
				int rows = pageRows;
				if (pageNumber != 1) {
					if (totalCount < pageNumber * pageRows)
						rows = totalCount % pageRows;
				}
				// Leaves two parentheses open and no order; buildParams completes the statement.
				// The inner select reads keys from the _table_ table when one is given, else from
				// tableName.
				if (maxRowTable != null)
					queryString = "select *  from " + tableName + nolocksql
							+ " where " + indexField + " in(select top " + rows
							+ " " + indexField + " from ( " + " select top "
							+ (pageNumber * pageRows) + " " + indexField
							+ "  from " + maxRowTable + nolocksql;
				else
					queryString = "select *  from " + tableName + nolocksql
							+ " where " + indexField + " in(select top " + rows
							+ " " + indexField + " from ( " + " select top "
							+ (pageNumber * pageRows) + " " + indexField
							+ "  from " + tableName + nolocksql;
			} else if (splitQuery) {
				// Takes only the first pageRows rows; on later pages buildParams adds an index
				// not-in clause that skips the earlier ones.
				queryString = "select top " + pageRows + " * from "
						+ tableName + " " + nolocksql;

			}
		} else if (splitQuery && SysPara.dbType.equals("mysql")) {
			// mysql paging is done by the Limit clause that finish builds.
			queryString = "select * from " + tableName + " ";

		}
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"...SysPara.dbType=").append(SysPara.dbType).append(
					"............................queryString=").append(
					queryString).toString());
		// access has no nolock hint, so the text is removed even when it comes from the configured
		// statement.
		if (SysPara.dbType.equals("access"))
			queryString = queryString.replaceAll("with \\(nolock\\)",
					" ");
		if (debugEnabled)
			logger.debug((new StringBuilder()).append("buildQueryString querystring=")
					.append(queryString).toString());
	}

	/**
	 * Reads up to 20 OR slots from the condition's extra properties. Slot 0 uses or_id, or_code,
	 * or_expr and or_type, and slots 1 to 19 add a suffix such as or_id_3. or_id names a request
	 * parameter; a slot is kept only when that parameter is non-blank and or_code is set. For
	 * example, or_id_2=alt with alt=abc yields a map whose or_value is abc. The list keeps slot
	 * order and may be empty.
	 */
	private ArrayList buildOrConditions(HashMap extraProperties,
			QueryRequestI queryrequest) throws Exception {
		ArrayList orConditions = new ArrayList();
		String s = null;
		for (int i = 0; i < 20; i++) {
			String orId;
			if (i == 0)
				orId = (String) extraProperties.get("or_id");
			else
				orId = (String) extraProperties.get((new StringBuilder()).append(
						"or_id_").append(i).toString());
			String orCode;
			if (i == 0)
				orCode = (String) extraProperties.get("or_code");
			else
				orCode = (String) extraProperties.get((new StringBuilder()).append(
						"or_code_").append(i).toString());
			String orExpr;
			if (i == 0)
				orExpr = (String) extraProperties.get("or_expr");
			else
				orExpr = (String) extraProperties.get((new StringBuilder()).append(
						"or_expr_").append(i).toString());
			String orType;
			if (i == 0)
				orType = (String) extraProperties.get("or_type");
			else
				orType = (String) extraProperties.get((new StringBuilder()).append(
						"or_type_").append(i).toString());
			String orValue = null;
			if (orId != null)
				orValue = queryrequest.getParameter(orId);
			if (orValue != null && orValue.trim().length() > 0 && orCode != null) {
				MyHashMap orCondition = new MyHashMap();
				orCondition.put("or_id", orId);
				orCondition.put("or_code", orCode);
				orCondition.put("or_value", orValue);
				orCondition.put("or_type", orType);
				orCondition.put("or_expr", orExpr);
				orConditions.add(orCondition);
			}
		}

		return orConditions;
	}

	/**
	 * Appends the where clause to conditionBuffer, which nothing in this class clears, so each
	 * call appends again. Each condition takes its type from user, its left-hand expression from
	 * password (or ip when password is null), its request parameter from database (or ip) and its
	 * operator from port. Every non-blank value is also recorded as a ConCodeValue.
	 */
	public void buildParams() throws Exception {
		StringBuffer condition = new StringBuffer(1000);
		condition.append(" ");
		String bLIKE = " like ";
		int i = 0;
		ArrayList conCodeValues = new ArrayList();
		HashMap myPage = (HashMap) request.getAttribute("_myPage_");
		if (debugEnabled)
			logger
					.debug("StatementBuilderForV  begin buildCondition");
		String con_add = config.getValue("additional_con");
		boolean conditionAdded = false;
		ArrayList conditions = config.getConditions();
		for (int j = 0; j < conditions.size(); j++) {
			com.valbetro.qo.util.QueryConfigCondition conattr = (com.valbetro.qo.util.QueryConfigCondition) conditions
					.get(j);
			ArrayList orConditions = null;
			if (debugEnabled)
				logger.debug("querycontrollerbean here getConditionForV 1   ");
			String conType = conattr.user;

			String bLIKE2 = null;
			String statementCode = conattr.password;
			statementCode = replaceOperators(statementCode);
			orConditions = buildOrConditions(conattr.extraProperties,
					request);
			boolean hasOrConditions = false;
			if (orConditions.size() > 0)
				hasOrConditions = true;
			if (conType == null)
				throw new StatementBuilderException(
						" StatementBuilderForV getCondition’s type null error!");
			if (debugEnabled)
				logger
						.debug("querycontrollerbean here getConditionForV get concode");
			String conCode;
			if (conattr.database == null)
				conCode = conattr.ip;
			else
				conCode = conattr.database;
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(
						"querycontrollerbean here getConditionForV con=")
						.append(conCode).toString());
			String value = request.getParameter(conCode);
			// Only add-type values get operator words replaced, so a value such as " gt 5" becomes
			// " > 5" and follows the port operator.
			if (conType.equals("add"))
				value = replaceOperators(value);
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(
						"querycontrollerbean here getConditionForV con=")
						.append(conCode).append(" v=").append(value).toString());
			if (value != null && value.trim().length() > 0) {
				// add to the Attr as the condition
				conCodeValues.add(new ConCodeValue(conCode, value));
				// A numeric, int or long condition whose value contains % is left out of the
				// clause. So is any value that is just % after trimming, which adds no filter.
				// Both are still listed in con_al.
				if (value.lastIndexOf("%") == -1
						|| !conType.equalsIgnoreCase("numeric")
						&& !conType.equalsIgnoreCase("int")
						&& !conType.equalsIgnoreCase("long")) {
					if (value.trim().length() != 1
							|| value.lastIndexOf("%") == -1) {

						if (debugEnabled)
							logger
									.debug("querycontrollerbean here getConditionForV 3");
						conditionAdded = true;
						// The first written condition opens the clause with where, and later ones
						// join with and. When a condition has OR alternatives, a parenthesis
						// groups it with them and is closed after the last alternative.
						if (i == 0) {
							condition.append("where ");
							if (hasOrConditions)
								condition.append("(");
						}
						if (i != 0) {
							condition.append(" and ");
							if (hasOrConditions)
								condition.append(" ( ");
						}
						if (debugEnabled)
							logger
									.debug((new StringBuilder())
											.append(
													"querycontrollerbean here getConditionForV 4 ")
											.append(statementCode).toString());
						if (statementCode != null)
							condition.append(statementCode);
						else
							condition.append(conattr.ip);
						// add-type conditions always use the port operator; otherwise a value
						// containing % switches the operator to like. For example, type char,
						// password name and value ab%c give " where name like 'ab%c'".
						if (conType != null && conType.equals("add")) {
							condition.append(conattr.port);
						} else if (value.lastIndexOf("%") != -1)
							condition.append(" like ");
						else {
							condition.append(conattr.port);
						}
						condition.append(quoteFor(conType));
						// Datetime values have slashes and backslashes turned into hyphens, e.g.
						// 2001/02/03 becomes 2001-02-03.
						if (conType.equalsIgnoreCase("datetime"))
							value = value.replace('/', '-').replace('\\', '-');
						condition.append(escapeValue(value, conType));
						condition.append(quoteFor(conType));
						if (hasOrConditions) {
							for (int k = 0; k < orConditions.size(); k++) {
								MyHashMap orCondition = (MyHashMap) orConditions
										.get(k);
								String orValue = orCondition.get2("or_value");
								// An alternative whose value is exactly % is left out. Each other
								// alternative is joined with or, uses like when its value contains
								// % and the or_expr operator otherwise, and is quoted and escaped
								// by its own or_type.
								if (!orValue.equals("%")) {
									condition.append(" or  ");
									condition.append(orCondition.get2(
											"or_code"));
									if (orValue.lastIndexOf("%") != -1)
										condition.append(" like ");
									else
										condition.append(orCondition
												.get2("or_expr"));

									condition.append(quoteFor(orCondition
											.get2("or_type")));
									if (orCondition.get2("or_type")
											.equalsIgnoreCase(
													"datetime"))
										orValue = orValue.replace('/',
												'-').replace('\\',
												'-');
									condition.append(escapeValue(orValue, orCondition.get2("or_type")));
									condition.append(quoteFor(orCondition
											.get2("or_type")));

								}
							}

							condition.append(")");
						}
						// i counts only the conditions actually written, so the choice between
						// where and and ignores skipped ones.
						i++;
					}
				}
			}
		}

		// Added after the loop, so query_id is always the last entry of con_al.
		conCodeValues.add(new ConCodeValue("query_id", request
				.getQid()));

		request.setAttribute("con_al", conCodeValues);
		if (myPage != null)
			myPage.put("con_al", conCodeValues);
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"querycontrollerbean here getConditionForV 6 condition=")
					.append(conditionBuffer.toString()).append(" con=")
					.append(condition.toString()).toString());
		// Applies the additional_con text after operator replacement. With no written condition it
		// becomes its own where clause; text starting with group by is appended as is; anything
		// else is joined with and. Because condition starts with a space, its trimmed length is 0
		// exactly when no condition was written.
		if (con_add != null && con_add.trim().length() > 0) {
			con_add = replaceOperators(con_add);
			if (condition.toString().trim().length() == 0 && !con_add.trim().startsWith("group by"))
				conditionBuffer.append(" where ").append(con_add);
			else if (con_add.trim().startsWith("group by"))
				conditionBuffer.append(condition.toString()).append(" ")
						.append(con_add);
			else
				conditionBuffer.append(condition.toString()).append(" and ")
						.append(con_add);
		} else {
			conditionBuffer.append(condition.toString());
		}
		if (debugEnabled)
			logger.debug((new StringBuilder())
					.append(" here 22 ").append(splitQuery)
					.toString());
		if (splitQuery) {
			int pageRows = SysPara.pageRows;
			String page = request.getParameter("_pageRows_");
			if (ComUtil.isNumberStrict(page))
				pageRows = Integer.valueOf(page).intValue();
			String tmp2 = conditionBuffer.toString();
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(" here tmp2 ")
						.append(tmp2).toString());
			maxRowTable = checkTableName(request.getParameter("_table_"));
			// Passes a count of all matching rows on through the _maxrowssql_ request parameter.
			if (maxRowTable != null)
				request.setParameter("_maxrowssql_",
						"select count(*) as cnt from " + maxRowTable + " "
								+ tmp2);
			else
				request.setParameter("_maxrowssql_",
						"select count(*) as cnt from " + tableName + " "
								+ tmp2);

			// Drops everything up to and including the first where, so tmp2 becomes a bare
			// predicate for the inner select, e.g. " where a=1" becomes " a=1".
			int index = tmp2.indexOf("where");
			if (index >= 0)
				tmp2 = tmp2.substring(index + 5);
			if (debugEnabled)
				logger.debug((new StringBuilder())
						.append(" here condition tmp2=").append(tmp2)
						.toString());
			String order_by = config.getValue("order_by");
			if (order_by == null)
				order_by = " ";
			// With no configured order_by, both the keyword and the order are blank.
			String bORDERBY = " order by ";
			if (order_by.trim().length() == 0)
				bORDERBY = " ";
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(" here pn ").append(
						pageNumber).toString());
			if (SysPara.dbType.equals("mssql")) {
				if (pageNumber == 1
						&& !SysPara.getBoolConfig("splitQuery2", false)) {
					conditionBuffer.append(bORDERBY).append(order_by);
				} else if (SysPara.dbType.equals("mssql")
						&& SysPara.getBoolConfig("splitQuery2",
								false)) {
					// Builds the reverse order from a lowercased copy. desc becomes asc, asc or an
					// empty order becomes desc, and an order with neither gets desc added, e.g. id
					// becomes id desc.
					String tmporder = order_by.toLowerCase();
					String CloneOrder = "";
					if (tmporder.indexOf(" desc") != -1)
						CloneOrder = tmporder
								.replaceAll(" desc", " asc");
					else if (tmporder.indexOf(" asc") != -1
							|| tmporder.trim().length() == 0)
						CloneOrder = tmporder.replaceAll(" asc",
								" desc");
					else
						CloneOrder = tmporder + " desc";
					// Closes the subqueries that loadQuery opened. For order id, pn 3 and 20 rows
					// per page the result is: select top 60 keys in id order, then the last 20 of
					// those by reading in reverse through the tableName_t2 alias, then the final
					// order by id.
					conditionBuffer.append(bORDERBY).append(order_by).append(
							" ) ").append(tableName).append("_t2").append(" ")
							.append(bORDERBY).append(CloneOrder)
							.append(")").append(bORDERBY).append(order_by);

				} else {
					// Excludes the earlier rows by key. For pn 3 and pageRows 20 the clause is
					// indexField not in (select top 40 indexField from tableName where … order by
					// …), and loadQuery's select top 20 then yields rows 41 to 60.
					if (conditionBuffer.toString().trim().length() > 0)
						conditionBuffer.append(" and ");
					else
						conditionBuffer.append(" where ");
					conditionBuffer.append(" ").append(indexField).append(
							" not in ( select top ").append(
							(pageNumber - 1) * pageRows).append(" ").append(
							indexField).append(" from ").append(tableName);

					if (tmp2.trim().length() > 0)
						conditionBuffer.append(" where ").append(tmp2);
					conditionBuffer.append(bORDERBY).append(order_by).append(
							")  ").append(bORDERBY).append(order_by);
					if (debugEnabled)
						logger
								.debug((new StringBuilder())
										.append("build completed, condition=")
										.append(condition.toString()).toString());
				}
			} else if (SysPara.dbType.equals("access")) {
				// access pages with the same not-in clause as mssql without splitQuery2.
				if (pageNumber == 1) {
					conditionBuffer.append(bORDERBY).append(order_by);
				} else {

					if (conditionBuffer.toString().trim().length() > 0)
						conditionBuffer.append(" and ");
					else
						conditionBuffer.append(" where ");
					conditionBuffer.append(indexField).append(
							" not in ( select top ").append(
							(pageNumber - 1) * pageRows).append(" ").append(
							indexField).append(" from ").append(tableName);
					if (tmp2.trim().length() > 0)
						conditionBuffer.append(" where ").append(tmp2);
					conditionBuffer.append(bORDERBY)
							.append(order_by).append(")  ").append(bORDERBY)
							.append(order_by);
				}
			}
		}
	}

	public void clearTail() throws Exception {
		suffix = "";
	}

	/**
	 * For paging on mssql or access the configured ORDER BY is skipped, because buildParams has
	 * already placed the ordering inside the paged statement.
	 */
	public void setSuffix() throws Exception {
		if (!splitQuery || SysPara.dbType.equals("mysql")) // the mysql page is cut by its Limit, after the order
			orderByClause = config.getOrderByString();
	}

	/**
	 * Joins the parts in a fixed order. For mssql or mysql the text then passes through the
	 * SqlUtil conversions, and for access it is returned unchanged. The for update lock requested
	 * by _lockread_=true is reached only for database types other than these three.
	 */
	public String toSql() throws Exception {
		String dbType = SysPara.dbType;
		StringBuffer sb = new StringBuffer(256);
		sb.append(prefix).append(queryString).append(conditionBuffer).append(
				suffix).append(orderByClause).append(limitClause);
		if (dbType != null && dbType.equalsIgnoreCase("access"))
			return sb.toString();
		if (dbType != null && dbType.equalsIgnoreCase("mssql"))
			return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil
					.a2sql4null(sb.toString())));
		if (dbType != null && dbType.equalsIgnoreCase("mysql"))
			return SqlUtil.a2mysql4len(SqlUtil.a2mysql4str(SqlUtil
					.a2mysql4int(SqlUtil.a2mysql4mid(SqlUtil
							.a2mysql4null(sb.toString())))));
		// lock the record
		if (request.getParameter("_lockread_") != null
				&& request.getParameter("_lockread_").equalsIgnoreCase("true"))
			return sb.append(" for update ").toString();
		else
			return sb.toString();
	}

	// Character placed around a value of the given column type
	private String quoteFor(String type) {
		// Matching ignores case. Every type other than char, datetime and text, numeric or not,
		// gets a space, so its value stands unquoted.
		if (type.equalsIgnoreCase("char") || type.equalsIgnoreCase("datetime")
				|| type.equalsIgnoreCase("text"))
			return "'";
		else if (type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("double")
				|| type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long"))
			return " ";
		else
			return " ";
	}

	// Turns textual comparison operators into their SQL symbols
	private String replaceOperators(String s) {
		// Replaces only words with a space on both sides, e.g. "a le 5" becomes "a <= 5", but a
		// trailing "a le" is kept.
		if (s == null)
			return null;
		return s.replaceAll(" le ", " <= ").replaceAll(" ge ", " >= ")
				.replaceAll(" lt ", " < ").replaceAll(" gt ", " > ")
				.replaceAll(" ne ", " <> ");
	}

	// Doubles quote characters in a value placed into the statement; a numeric type takes a number only
	private String escapeValue(String value, String type) throws StatementBuilderException {
		// The numeric check trims the value and accepts forms such as 12, -3.5, .5 and 1e6;
		// anything else throws StatementBuilderException. Escaping then turns O'Brien into
		// O''Brien, and on mysql it also doubles each backslash.
		if ((type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("double")
				|| type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long"))
				&& !value.trim().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?"))
			throw new StatementBuilderException(" StatementBuilderForV invalid numeric value " + value);
		String v = value.replace("'", "''");
		if ("mysql".equals(SysPara.dbType))
			v = v.replace("\\", "\\\\");
		return v;
	}

	// Accepts only a plain table name for the _table_ parameter
	private String checkTableName(String s) throws StatementBuilderException {
		// A null name is passed back so callers fall back to tableName. Otherwise only letters,
		// digits, underscore, dot, # and square brackets are accepted: dbo.[orders] passes, while
		// a name containing a space throws.
		if (s != null && !s.matches("[\\w\\p{L}.#\\[\\]]+"))
			throw new StatementBuilderException(
					" StatementBuilderForV invalid _table_ parameter");
		return s;
	}

	/**
	 * Resets the limit and, for mysql paging only, sets " Limit offset, count " from the page
	 * number and the page size, e.g. pn 3 with 20 rows gives Limit 40, 20.
	 */
	public void finish() throws Exception {
		limitClause = "";
		int pageRows = SysPara.pageRows;
		String page = request.getParameter("_pageRows_");
		if (ComUtil.isNumberStrict(page))
			pageRows = Integer.valueOf(page).intValue();

		if (splitQuery && SysPara.dbType.equals("mysql")) {
			limitClause = " Limit " + (pageNumber - 1) * pageRows + ", "
					+ pageRows + " ";
		}
	}
}
