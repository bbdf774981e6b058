/*
 * Assembles a SQL string from a QueryConfig and the request's parameters. loadStatement,
 * buildWhereClause and loadOrderBy fill the statement, whereClause and orderBy fields, and getSql
 * joins prefix, statement, whereClause, suffix and orderBy in that order. prefix and suffix start
 * null, and StringBuffer writes a null String as the text null, so they need resetPrefix and
 * resetSuffix or other values first. In split mode, chosen in the constructor, the statement
 * becomes a select top query, the where clause skips earlier pages with a not in subquery on the
 * index field, and a row-count statement is left in the request as _maxrowssql_.
 */
package app.query;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class StatementBuilder implements SqlClauseProvider {
	QueryConfig queryConfig;
	QueryRequestI request;
	String prefix = null;
	String statement = null;
	StringBuffer whereClause = new StringBuffer();
	String suffix = null;
	String orderBy = "";
	/**
	 * Code of the field flagged indexField=true; needed for split pages after the first.
	 */
	String indexField = null;
	boolean useSplitQuery = false;
	String tableName = "";
	/**
	 * Page number from pn; it stays 1 unless split mode reads one.
	 */
	int pageNo = 1;
	static Logger logger = Logger.getLogger(StatementBuilder.class.getName());

	public StatementBuilder(QueryConfig queryConfig, QueryRequestI request) {
		this.queryConfig = queryConfig;
		this.request = request;

		// Split mode stays on only if the config names a table, pn is present, and either this is
		// page 1 or some field is flagged as the index; each failed check turns it off and returns
		// early.
		String useSplitQueryStr = request.getParameter("useSplitQuery");
		if (useSplitQueryStr != null && useSplitQueryStr.equalsIgnoreCase("true")) {
			this.useSplitQuery = true;
			logger.debug("StatementBuilderForV useSplitQuery=" + this.useSplitQuery);
			try {

				this.tableName = queryConfig.getValue("table");
				String pn = request.getParameter("pn");
				// useSplitQuery=false当无表名或无翻页号时。
				if (this.tableName == null) {
					this.useSplitQuery = false;
					logger.error(" StatementBuilderForV  useSplitQuery=true,but table=null,reset it to false!");
					return;
				}
				if (pn != null) {
					this.pageNo = Integer.valueOf(pn).intValue();
				} else {
					// 缺点：没有翻页号，就不执行翻页了。
					this.useSplitQuery = false;
					logger.error(" StatementBuilderForV  useSplitQuery=true,but pn=null!");
					return;
				}
				// 取得标记为indexField的字段
				queryConfig.beginGetField();
				// Scans every field, so when several are flagged the last one wins.
				while (queryConfig.fetchOneField() != null) {
					/**
					 * 字段可能不存在，并可能indexField可能不是该字段。
					 */
					if (queryConfig.getFieldValue("indexField") != null && queryConfig.getFieldValue("indexField").equalsIgnoreCase("true")) {
						indexField = queryConfig.getFieldCode();
					}
				}
				queryConfig.endGetField();
				// Page 1 needs no index field, because no earlier rows have to be excluded.
				if (indexField == null && this.pageNo > 1) {
					this.useSplitQuery = false;
					logger.error(" StatementBuilderForV  useSplitQuery=true,but indexField=null,reset it to false!");
					return;
				}
				logger.debug(" StatementBuilderForV  useSplitQuery=true,pn=" + this.pageNo + " indexField=" + indexField);
			} catch (Exception e) {
				logger.error(" StatementBuilderForV  e" + e);
			}
		}

	}
	
	public void resetPrefix() throws Exception{
		this.prefix = "";
	}

	public void loadStatement() throws Exception {
		// Configured query text wins; the request's _statement_ is used only when that text is
		// null or blank.
		statement = queryConfig.getQueryString();
		if (statement == null || statement.trim().length() == 0) {
			statement = request.getParameter("_statement_");
		}
		// Split mode replaces either one with a top-N select on the configured table, N being
		// SysPara.pageRows.
		if (useSplitQuery) {
			statement = "select top " + SysPara.pageRows + " * from " + tableName + " ";
		}
	}

	// 返回or条件的ArrayList
	private ArrayList getOrConditions(QueryConfig qcf, QueryRequestI request) throws Exception {
		// Probes up to 20 or-groups, keyed or_id, or_code, or_expr and or_type for the first and
		// with a suffix from _1 to _19 after that. A group counts only when the request parameter
		// named by its or_id is non-blank and or_code is set. Example: or_id_2=name2 with request
		// name2=ab gives one map whose or_value is ab.
		ArrayList al = new ArrayList();
		int i = 0;
		String type, id, code;
		while (i < 20) {
			if (i == 0) {
				id = qcf.getConditionValue("or_id");
			} else {
				id = qcf.getConditionValue("or_id_" + i);
			}
			if (i == 0) {
				code = qcf.getConditionValue("or_code");
			} else {
				code = qcf.getConditionValue("or_code_" + i);
			}
			String expr;
			if (i == 0) {
				expr = qcf.getConditionValue("or_expr");
			} else {
				expr = qcf.getConditionValue("or_expr_" + i);
			}
			if (i == 0) {
				type = qcf.getConditionValue("or_type");
			} else {
				type = qcf.getConditionValue("or_type_" + i);
			}
			String or_value = null;
			if (id != null) {
				or_value = request.getParameter(id);
			}
			if (or_value != null && or_value.trim().length() > 0 && code != null) {
				MyHashMap hm = new MyHashMap();
				hm.put("or_id", id);
				hm.put("or_code", code);
				hm.put("or_value", or_value);
				hm.put("or_type", type);
				hm.put("or_expr", expr);
				al.add(hm);
			}
			i++;
		}
		return al;
	}

	// 可能还有附加条件
	public void buildWhereClause() throws Exception {
		// Each fetched condition reads its value from the request parameter named by its id, or by
		// its code when no id is set; blank values add nothing. The first kept condition opens
		// with where and later ones join with and. The result, plus any additional_con, is
		// appended to whereClause, so a second call would repeat it.
		String conditionType = null;
		String tmpConditionCode = null;
		String conditionValue = null;
		StringBuffer sbuf = new StringBuffer(1000);
		sbuf.append(" ");
		// 判断模糊还是精确匹配
		String like_or_equal = " like ";

		String statementCode = null;
		int duo_and = 0;
		ArrayList arc = new ArrayList();
		String additional_con = queryConfig.getValue("additional_con");
		queryConfig.beginGetCondition();
		ArrayList al = null;
		boolean hasOrs = false;
		while (queryConfig.fetchOneCondition() != null) {
			conditionType = null;
			conditionType = queryConfig.getConditionType();
			statementCode = queryConfig.getConditionValue("statement_code");
			// Word operators with a space on each side, as in a ge 5, become SQL symbols; values
			// get the same treatment below.
			statementCode = replaceComparisonOps(statementCode);

			// The or-groups are looked up again for each condition through the same
			// getConditionValue lookups as statement_code; any found turn this condition's clause
			// into a parenthesised group.
			al = getOrConditions(queryConfig, request);
			hasOrs = false;
			if (al.size() > 0) {
				hasOrs = true;
			}

			if (conditionType == null) {
				throw new StatementBuilderException(" StatementBuilderForV getCondition’s type null error!");
			}
			tmpConditionCode = null;
			if (queryConfig.getConditionId() == null) {
				tmpConditionCode = queryConfig.getConditionCode();
			} else {
				tmpConditionCode = queryConfig.getConditionId();
			}
			conditionValue = request.getParameter(tmpConditionCode);
			conditionValue = replaceComparisonOps(conditionValue);
			// 去掉直接带“%”匹配，但是字符型还是可以的。
			if (conditionValue != null && conditionValue.trim().length() > 0) {
				// Every non-blank value is recorded for the con_al attribute, including values
				// skipped just below.
				arc.add(new ConCodeValue(tmpConditionCode, conditionValue));
				// A % in a numeric, int or long value, or a value that is only %, drops the
				// condition, so a lone % removes that filter.
				if (conditionValue.lastIndexOf("%") != -1 && (conditionType.equalsIgnoreCase("numeric") || conditionType.equalsIgnoreCase("int") || conditionType.equalsIgnoreCase("long"))) {
					continue;
				}else if(conditionValue.trim().length()==1&&conditionValue.lastIndexOf("%") != -1)
				{
					continue;
				}

				if (duo_and == 0) {
					sbuf.append("where ");
					if(hasOrs){
						sbuf.append("(");
					}
				}
				if (duo_and != 0) {
					sbuf.append(" and ");
					if (hasOrs) {
						sbuf.append(" ( ");
					}
				}
				// The column text is statement_code when it is configured, else the condition
				// code; a % in the value forces like in place of the configured operator.
				if (statementCode != null) {
					sbuf.append(statementCode);
				} else {
					sbuf.append(queryConfig.getConditionCode());
				}
				if (conditionValue.lastIndexOf("%") != -1) {
					sbuf.append(" like ");
				} else {
					sbuf.append(queryConfig.getConditionExpr());
				}

				// Example: code name, operator =, type char and value O'Neil give where
				// name='O''Neil'; a numeric type gets spaces instead of quotes, as in age= 5.
				sbuf.append(getQuoteFor(conditionType));
				if (conditionType.equalsIgnoreCase("datetime"))
					conditionValue = conditionValue.replace('/', '-').replace('\\', '-');
				sbuf.append(conditionValue.replace("'", "''"));
				sbuf.append(getQuoteFor(conditionType));

				if (hasOrs) {
					// 用户用or把几个条件圈起来。
					MyHashMap hm = null;
					String ss = null;
					for (int j = 0; j < al.size(); j++) {
						hm = (MyHashMap) al.get(j);
						ss = hm.get2("or_value");
						// An or-value of exactly % is skipped; the others follow the same like,
						// quoting and datetime rules as the main term.
						if (!ss.equals("%")) {
							sbuf.append(" or  ");
							sbuf.append(hm.get2("or_code"));
							if (ss.lastIndexOf("%") != -1) {
								sbuf.append(" like ");
							} else {
								sbuf.append(hm.get2("or_expr"));
							}
							sbuf.append(getQuoteFor(hm.get2("or_type")));
							if (hm.get2("or_type").equalsIgnoreCase("datetime"))
								ss = ss.replace('/', '-').replace('\\', '-');
							sbuf.append(ss.replace("'", "''"));
							sbuf.append(getQuoteFor(hm.get2("or_type")));
						}
					}
					// Closes the parenthesis opened before the main term.
					sbuf.append(")");
				}
				duo_and++;
			}
		}// while fetch conditon
		queryConfig.endGetCondition();
		// query_id is added after the loop, so it is always the last entry of con_al.
		arc.add(new ConCodeValue("query_id", request.getQid()));
		request.setAttribute("con_al", arc);
		// 增加一些附加条件
		if (additional_con != null && additional_con.trim().length() > 0) {
			String addiCon = replaceComparisonOps(additional_con);
			// sbuf holds only a space when no condition was emitted, so additional_con then gets
			// its own where; an additional_con that starts with group by is appended without and.
			if (sbuf.toString().trim().length() == 0) {
				whereClause.append(" where ").append(addiCon);
			} else {
				if (addiCon.trim().startsWith("group by")){
					whereClause.append(sbuf.toString()).append(" ").append(addiCon);
				}else{
					whereClause.append(sbuf.toString()).append(" and ").append(addiCon);
				}
			}
		} else {
			whereClause.append(sbuf.toString());
		}
		if (this.useSplitQuery) {
			/**
			 * 设置查询总行数
			 */
			logger.debug(" here condition="+sbuf.toString());
			// The count statement reuses the full where clause, including additional_con, so it
			// counts the same rows the pages are drawn from.
			String conditionSql = whereClause.toString();
			String countSql = "select count(*) as cnt from " + tableName + " " + conditionSql;
			request.setParameter("_maxrowssql_", countSql);
			/**
			 * 去掉where部分
			 */
			int fio = conditionSql.indexOf("where");
			// whereSql is everything after the first occurrence of where, and it is reused inside
			// the subquery.
			String whereSql = fio == -1 ? "" : conditionSql.substring(fio + 5);
			/**
			 * 构建分页Sql.
			 */
			String order_by = queryConfig.getValue("order_by");
			if (order_by == null) {
				order_by = " ";
			}
			String orderType = null;
			if (order_by.trim().length() == 0) {
				orderType = " ";
			} else {
				orderType = " order by ";
			}
			if (pageNo == 1) {
				whereClause.append(orderType + order_by);
			} else {
				// Later pages exclude the index values of all earlier rows. With pageNo 3, 10 rows
				// per page, index id, table t, order_by id and no conditions, this appends where
				// id not in ( select top 20 id from t order by id) and then order by id, so the
				// top 10 select returns rows 21 to 30.
				whereClause.append((fio == -1 ? " where " : " and ") + indexField + " not in ( " + "select top " + (pageNo - 1) * SysPara.pageRows + " " + indexField + " from " + tableName + " " + (fio == -1 ? "" : "where " + whereSql) + orderType + order_by + ")  " + orderType + order_by);
			}
			logger.debug("build completed, condition=" + sbuf.toString());
		}
	}// buildWhereClause

	public void resetSuffix() throws Exception {
		this.suffix = "";
	}

	public void loadOrderBy() throws Exception {
		// In split mode the order by is already inside whereClause, so orderBy stays empty.
		if (!this.useSplitQuery) {
			orderBy = queryConfig.getOrderByString();
		}
	}

	public String getSql() throws Exception {
		String anotherSql = null;
		// For access the text is returned as is; for mssql it goes through three SqlUtil rewrites;
		// for any other or missing dbType, for update is added when _lockread_ is true.
		String dbType = SysPara.dbType;
		StringBuffer sb = new StringBuffer(256);
		sb.append(prefix).append(statement).append(whereClause).append(suffix).append(orderBy);
		if (dbType != null && dbType.equalsIgnoreCase("access")) {
			anotherSql = sb.toString();
			return anotherSql;
		} else if (dbType != null && dbType.equalsIgnoreCase("mssql")) {
			String temp = null;
			temp = SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sb.toString())));
			anotherSql = temp;
			return anotherSql;
		} else {
			String getForUpdate = request.getParameter("_lockread_");
			if (getForUpdate != null && getForUpdate.equalsIgnoreCase("true")) {
				sb.append(" for update ");
			}
			return sb.toString();
		}

	}

	private String getQuoteFor(String dataType) {
		// char, datetime and text values are quoted; every other type, known or not, gets a space,
		// so its value goes in bare.
		if (dataType.equalsIgnoreCase("char") || dataType.equalsIgnoreCase("datetime") || dataType.equalsIgnoreCase("text")) {
			return "'";
		} else if (dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("double") || dataType.equalsIgnoreCase("int") || dataType.equalsIgnoreCase("long")) {
			return " ";
		}
		return " ";
	}

	private String replaceComparisonOps(String s) {
		if (s == null) {
			return null;
		}
		// Only operators with a single space on each side match, so words such as age stay as they
		// are; the replacements run le, ge, lt, gt, ne in that order.
		return s.replaceAll(" le ", " <= ").replaceAll(" ge ", " >= ").replaceAll(" lt ", " < ").replaceAll(" gt ", " > ").replaceAll(" ne ", " <> ");
	}
}
