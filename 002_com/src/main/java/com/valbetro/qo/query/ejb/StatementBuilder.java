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

	StringBuffer conditionBuffer = new StringBuffer();

	String suffix = "";

	String orderByClause = "";

	String indexField = null;

	String maxRowTable = null;

	String limitClause = "";

	boolean splitQuery = false;

	String tableName = "";

	int pageNumber = 1;

	int rowOffset = 0;

	int totalCount = 0;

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

	public void loadQuery() throws Exception {
		queryString = config.getQueryString();
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"buildQueryString queryString =").append(queryString)
					.toString());

		if (queryString == null || queryString.trim().length() == 0)
			queryString = request.getParameter("_statement_");

		String nolock = request.getParameter("_nolock_");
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
				int rows = pageRows;
				if (pageNumber != 1) {
					if (totalCount < pageNumber * pageRows)
						rows = totalCount % pageRows;
				}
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
				queryString = "select top " + pageRows + " * from "
						+ tableName + " " + nolocksql;

			}
		} else if (splitQuery && SysPara.dbType.equals("mysql")) {
			queryString = "select * from " + tableName + " ";

		}
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"...SysPara.dbType=").append(SysPara.dbType).append(
					"............................queryString=").append(
					queryString).toString());
		if (SysPara.dbType.equals("access"))
			queryString = queryString.replaceAll("with \\(nolock\\)",
					" ");
		if (debugEnabled)
			logger.debug((new StringBuilder()).append("buildQueryString querystring=")
					.append(queryString).toString());
	}

	private ArrayList buildOrConditions(HashMap hashmap,
			QueryRequestI queryrequest) throws Exception {
		ArrayList arraylist = new ArrayList();
		String s = null;
		for (int i = 0; i < 20; i++) {
			String s1;
			if (i == 0)
				s1 = (String) hashmap.get("or_id");
			else
				s1 = (String) hashmap.get((new StringBuilder()).append(
						"or_id_").append(i).toString());
			String s2;
			if (i == 0)
				s2 = (String) hashmap.get("or_code");
			else
				s2 = (String) hashmap.get((new StringBuilder()).append(
						"or_code_").append(i).toString());
			String s3;
			if (i == 0)
				s3 = (String) hashmap.get("or_expr");
			else
				s3 = (String) hashmap.get((new StringBuilder()).append(
						"or_expr_").append(i).toString());
			String s4;
			if (i == 0)
				s4 = (String) hashmap.get("or_type");
			else
				s4 = (String) hashmap.get((new StringBuilder()).append(
						"or_type_").append(i).toString());
			String s5 = null;
			if (s1 != null)
				s5 = queryrequest.getParameter(s1);
			if (s5 != null && s5.trim().length() > 0 && s2 != null) {
				MyHashMap myhashmap = new MyHashMap();
				myhashmap.put("or_id", s1);
				myhashmap.put("or_code", s2);
				myhashmap.put("or_value", s5);
				myhashmap.put("or_type", s4);
				myhashmap.put("or_expr", s3);
				arraylist.add(myhashmap);
			}
		}

		return arraylist;
	}

	public void buildParams() throws Exception {
		StringBuffer condition = new StringBuffer(1000);
		condition.append(" ");
		String bLIKE = " like ";
		int i = 0;
		ArrayList arraylist = new ArrayList();
		HashMap hashmap = (HashMap) request.getAttribute("_myPage_");
		if (debugEnabled)
			logger
					.debug("StatementBuilderForV  begin buildCondition");
		String con_add = config.getValue("additional_con");
		boolean boolean1 = false;
		ArrayList arraylist1 = config.getConditions();
		for (int j = 0; j < arraylist1.size(); j++) {
			com.valbetro.qo.util.QueryConfigCondition conattr = (com.valbetro.qo.util.QueryConfigCondition) arraylist1
					.get(j);
			ArrayList arraylist2 = null;
			if (debugEnabled)
				logger.debug("querycontrollerbean here getConditionForV 1   ");
			String s4 = conattr.user;

			String bLIKE2 = null;
			String s5 = conattr.password;
			s5 = replaceOperators(s5);
			arraylist2 = buildOrConditions(conattr.extraProperties,
					request);
			boolean flag = false;
			if (arraylist2.size() > 0)
				flag = true;
			if (s4 == null)
				throw new StatementBuilderException(
						" StatementBuilderForV getCondition’s type null error!");
			if (debugEnabled)
				logger
						.debug("querycontrollerbean here getConditionForV get concode");
			String s6;
			if (conattr.database == null)
				s6 = conattr.ip;
			else
				s6 = conattr.database;
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(
						"querycontrollerbean here getConditionForV con=")
						.append(s6).toString());
			String s8 = request.getParameter(s6);
			if (s4.equals("add"))
				s8 = replaceOperators(s8);
			if (debugEnabled)
				logger.debug((new StringBuilder()).append(
						"querycontrollerbean here getConditionForV con=")
						.append(s6).append(" v=").append(s8).toString());
			if (s8 != null && s8.trim().length() > 0) {
				// add to the Attr as the condition
				arraylist.add(new ConCodeValue(s6, s8));
				if (s8.lastIndexOf("%") == -1
						|| !s4.equalsIgnoreCase("numeric")
						&& !s4.equalsIgnoreCase("int")
						&& !s4.equalsIgnoreCase("long")) {
					if (s8.trim().length() != 1
							|| s8.lastIndexOf("%") == -1) {

						if (debugEnabled)
							logger
									.debug("querycontrollerbean here getConditionForV 3");
						boolean1 = true;
						if (i == 0) {
							condition.append("where ");
							if (flag)
								condition.append("(");
						}
						if (i != 0) {
							condition.append(" and ");
							if (flag)
								condition.append(" ( ");
						}
						if (debugEnabled)
							logger
									.debug((new StringBuilder())
											.append(
													"querycontrollerbean here getConditionForV 4 ")
											.append(s5).toString());
						if (s5 != null)
							condition.append(s5);
						else
							condition.append(conattr.ip);
						if (s4 != null && s4.equals("add")) {
							condition.append(conattr.port);
						} else if (s8.lastIndexOf("%") != -1)
							condition.append(" like ");
						else {
							condition.append(conattr.port);
						}
						condition.append(quoteFor(s4));
						if (s4.equalsIgnoreCase("datetime"))
							s8 = s8.replace('/', '-').replace('\\', '-');
						condition.append(escapeValue(s8, s4));
						condition.append(quoteFor(s4));
						if (flag) {
							for (int k = 0; k < arraylist2.size(); k++) {
								MyHashMap myhashmap = (MyHashMap) arraylist2
										.get(k);
								String s10 = myhashmap.get2("or_value");
								if (!s10.equals("%")) {
									condition.append(" or  ");
									condition.append(myhashmap.get2(
											"or_code"));
									if (s10.lastIndexOf("%") != -1)
										condition.append(" like ");
									else
										condition.append(myhashmap
												.get2("or_expr"));

									condition.append(quoteFor(myhashmap
											.get2("or_type")));
									if (myhashmap.get2("or_type")
											.equalsIgnoreCase(
													"datetime"))
										s10 = s10.replace('/',
												'-').replace('\\',
												'-');
									condition.append(escapeValue(s10, myhashmap.get2("or_type")));
									condition.append(quoteFor(myhashmap
											.get2("or_type")));

								}
							}

							condition.append(")");
						}
						i++;
					}
				}
			}
		}

		arraylist.add(new ConCodeValue("query_id", request
				.getQid()));

		request.setAttribute("con_al", arraylist);
		if (hashmap != null)
			hashmap.put("con_al", arraylist);
		if (debugEnabled)
			logger.debug((new StringBuilder()).append(
					"querycontrollerbean here getConditionForV 6 condition=")
					.append(conditionBuffer.toString()).append(" con=")
					.append(condition.toString()).toString());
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
			if (maxRowTable != null)
				request.setParameter("_maxrowssql_",
						"select count(*) as cnt from " + maxRowTable + " "
								+ tmp2);
			else
				request.setParameter("_maxrowssql_",
						"select count(*) as cnt from " + tableName + " "
								+ tmp2);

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
					conditionBuffer.append(bORDERBY).append(order_by).append(
							" ) ").append(tableName).append("_t2").append(" ")
							.append(bORDERBY).append(CloneOrder)
							.append(")").append(bORDERBY).append(order_by);

				} else {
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

	public void setSuffix() throws Exception {
		if (!splitQuery)
			orderByClause = config.getOrderByString();
	}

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
	private String quoteFor(String s) {
		if (s.equalsIgnoreCase("char") || s.equalsIgnoreCase("datetime")
				|| s.equalsIgnoreCase("text"))
			return "'";
		else if (s.equalsIgnoreCase("numeric") || s.equalsIgnoreCase("double")
				|| s.equalsIgnoreCase("int") || s.equalsIgnoreCase("long"))
			return " ";
		else
			return " ";
	}

	// Turns textual comparison operators into their SQL symbols
	private String replaceOperators(String s) {
		if (s == null)
			return null;
		return s.replaceAll(" le ", " <= ").replaceAll(" ge ", " >= ")
				.replaceAll(" lt ", " < ").replaceAll(" gt ", " > ")
				.replaceAll(" ne ", " <> ");
	}

	// Doubles quote characters in a value placed into the statement; a numeric type takes a number only
	private String escapeValue(String s, String type) throws StatementBuilderException {
		if ((type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("double")
				|| type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long"))
				&& !s.trim().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?"))
			throw new StatementBuilderException(" StatementBuilderForV invalid numeric value " + s);
		String v = s.replace("'", "''");
		if ("mysql".equals(SysPara.dbType))
			v = v.replace("\\", "\\\\");
		return v;
	}

	// Accepts only a plain table name for the _table_ parameter
	private String checkTableName(String s) throws StatementBuilderException {
		if (s != null && !s.matches("[\\w\\p{L}.#\\[\\]]+"))
			throw new StatementBuilderException(
					" StatementBuilderForV invalid _table_ parameter");
		return s;
	}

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
