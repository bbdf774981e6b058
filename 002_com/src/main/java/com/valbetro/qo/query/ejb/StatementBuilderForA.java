/*
 * Builds an aggregate SQL SELECT from a QueryConfig and the request's parameters, holding each
 * clause in a field until toSql joins them. beginCall sets the select list, loadQuery the from
 * list, buildParams the where text, clearTail the group by and setSuffix the order by. toSql only
 * concatenates whatever these fields hold, so the other steps must run before it. The request's
 * aggregation type picks the grouping column: a configured group_by entry, year*100+month, year or
 * day of the dimtime column, or max of it. buildParams also publishes the non-blank condition
 * values as con_al.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.DbConfigBean;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.StringRecord;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Title: StatementBuilderForA Description: A类的statement builder
 */

public class StatementBuilderForA implements CallStatementStep {

	/**
	 * config supplies the base table, fields, conditions, group-by entries and dimtime column;
	 * request supplies parameter values and the aggregation type.
	 */
	QueryConfig config;
	QueryRequestI request;
	/**
	 * selectClause ends with "from " so fromClause can follow it directly, and fromClause is
	 * followed by whereClause with no separator.
	 */
	String selectClause;
	String fromClause;
	String whereClause;

	/**
	 * These start empty so toSql adds nothing for them when clearTail returns early for the Max
	 * types.
	 */
	String groupByClause = "";
	String orderByClause = "";

	static Logger log = Logger.getLogger(StatementBuilderForA.class.getName());

	public StatementBuilderForA(QueryConfig config, QueryRequestI p_request) {
		this.config = config;
		this.request = p_request;
	}

	// 生成 select 部分
	public void beginCall() throws Exception {

		// grp becomes the first select column, aliased fxjd, or maxV for the Max types; later
		// blocks overwrite it when their type matches.
		String grp = null;
		String strSelectdetail = " ";
		// Gives the "base." prefix that qualifies plain summed field codes.
		String tablename = config.getQueryString().trim() + ".";
		if (request.getAggType() != null) {
			request.getSession().setAttribute("agg_type", request.getAggType());
		}
		// A null, empty or "A" type groups by the configured entry whose name equals group_by, so
		// that parameter is required here.
		if (request.getAggType() == null || request.getAggType().equals("") || request.getAggType().equals("A")) {
			String strGroupBy = request.getParameter("group_by");
			if (strGroupBy == null || strGroupBy.trim().length() == 0) {
				log.error("StatementBuilderForA get group by string null");
				throw new StatementBuilderException("StatementBuilderException get groupby err!");
			} else {
				ArrayList groups = config.getGroupbys();
				for (int inti = 0; inti < groups.size(); inti++) {
					StringRecord ele = (StringRecord) groups.get(inti);
					// The loop does not break, so the last matching entry wins; an entry named
					// area with value t.area_code gives "t.area_code as fxjd ".
					if (ele.name.trim().equals(strGroupBy.trim())) {
						grp = ele.value + " as fxjd ";
					}

				}
			}
		}
		// Monthly grouping: with dimtime column d, year(d)*100+month(d) puts month 3 of year Y at
		// Y*100+3; without dimtime the id_mth column is used as is.
		if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) {

			String value = config.getValue("dimtime");
			if (value != null) {
				grp = " year(" + value.trim() + ")*100+month(" + value.trim() + " ) as fxjd";
			} else {
				grp = " id_mth as fxjd ";
			}
		}
		// Yearly grouping: year(d), or id_mth/100, which drops the two month digits by integer
		// division, e.g. 1203 gives 12.
		if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				grp = " year(" + value.trim() + " ) as fxjd";
			} else {
				grp = " id_mth/100 as fxjd ";
			}
		}
		// Daily grouping uses the dimtime column directly; without it grp is a single blank.
		if (request.getAggType() != null && (request.getAggType().equals("A-d") || request.getAggType().equals("A-dM") || request.getAggType().equals("A-dI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				grp = value.trim() + " as fxjd ";
			} else {
				grp = " ";
			}
		}
		// The eight Max types select only max(dimtime) aliased maxV.
		if (request.getAggType() != null
				&& (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax")
						|| request.getAggType().equals("A|mMMax") || request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax")
						|| request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				grp = " max(" + value.trim() + ") as maxV ";
			} else {
				grp = " ";
			}
		}

		if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				grp = value.trim() + " as fxjd ";
			} else {
				grp = " ";
			}
		}
		// For the Max types the select list stops at maxV and the field loop is skipped; clearTail
		// likewise adds no group by for them.
		if (request.getAggType() != null
				&& (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax")
						|| request.getAggType().equals("A|mMMax") || request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax")
						|| request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) {

			selectClause = "select " + grp + " from ";
			return;
		}
		// mtype "7" adds its compute expression unaggregated, "2" adds sum of the compute
		// expression, and null or "1" adds sum of the base-table column; any other mtype adds
		// nothing.
		ArrayList display_list = config.getFields();
		for (int inti = 0; inti < display_list.size(); inti++) {
			QueryConfigField field = (QueryConfigField) display_list.get(inti);
			if (field.mtype != null && !field.mtype.equals("1")) {
				if (field.mtype.equals("7")) {//固有计算字段
					String ip = field.code;
					String cal = field.compute;
					if (cal != null) {
						strSelectdetail += "( " + cal.trim() + ") as " + ip.trim() + " ,";
					}
				} else if (field.mtype.equals("2")) {//数字计算字段
					String ip = field.code;
					String cal = field.compute;
					if (cal != null) {
						strSelectdetail += "sum( " + cal.trim() + ") as " + ip.trim() + " ,";
					}
				}
			} else {
				String ip = field.code;
				String display = field.id;
				// The alias falls back to the field code when id is null or empty.
				if (display == null || "".equals(display)) {
					display = ip;
				}
				strSelectdetail += "sum(" + tablename + ip.trim() + ") as " + display.trim() + " ,";
			}
		}
		// Each entry ends with " ,", so dropping the final character removes the trailing comma.
		strSelectdetail = strSelectdetail.substring(0, strSelectdetail.length() - 1);

		// Example: grp "x as fxjd " and one field with code amt and empty id give "select x as
		// fxjd , sum(base.amt) as amt  from ".
		this.selectClause = "select " + grp + "," + strSelectdetail + " from ";
	}

	// prepare where table
	public void loadQuery() throws Exception {
		log.debug("StatementBuilderForA buildQueryString begin");
		// map records each table already appended so no table enters the from list twice.
		fromClause = config.getQueryString().trim(); // 取得查询主表（关联器表），作为计算的基表
		HashMap map = new HashMap();

		ArrayList conditions = config.getConditions();
		for (int k = 0; k < conditions.size(); k++) {

			DbConfigBean currentCondition = (DbConfigBean) conditions.get(k);

			// get condition name
			String dbcolname;
			// The request parameter is named by database when set, otherwise by ip; buildParams
			// uses the same rule.
			if (currentCondition.database == null) {
				dbcolname = currentCondition.ip;
			} else {
				dbcolname = currentCondition.database;
			}
			String currentCond = request.getParameter(dbcolname);
			// Any non-null value other than "%" pulls the condition's lookup table (dbType) into
			// the from list; buildParams uses the same test when it adds that table's join, so
			// tables and join predicates stay paired.
			if (currentCond != null && !currentCond.trim().equals("%")) {
				String dbtables = currentCondition.dbType;
				if (dbtables != null && (String) map.get(dbtables.trim()) == null) {
					fromClause = fromClause + " , ";
					fromClause = fromClause + dbtables.trim() + " ";
					map.put(dbtables.trim(), dbtables.trim());
				}
			}
		}

		// 处理分组
		String strGroupBy = (String) request.getParameter("group_by");
		// group_by is required in this step for every aggregation type, not only for "A".
		if (strGroupBy == null) {
			throw new Exception("group_by in Request is null!");
		}
		ArrayList groups = config.getGroupbys();
		for (int inti = 0; inti < groups.size(); inti++) {
			StringRecord ele = (StringRecord) groups.get(inti);

			// The matching entry adds its type table, then the table prefix of remark, i.e. the
			// text before its first dot ("t2.col" gives t2).
			if (ele.name.trim().equals(strGroupBy.trim())) {

				// 当分组中的表类型不为空，将group by 表添加到 from中
				// for example: select ... from ... ,table_group
				String grouptype = ele.type;
				if (grouptype != null && grouptype.trim().length() > 0 && (String) map.get(grouptype.trim()) == null) {
					fromClause += " , ";
					fromClause += grouptype.trim() + " ";
					map.put(grouptype.trim(), grouptype.trim());
				}

				// 将分组中的field部分取出，添加到from 中
				// for exsample: select... from ...,table_groups
				String remark = ele.remark;
				if (remark != null && remark.trim().length() > 0 && remark.indexOf(".") != -1) {
					String colname = remark.substring(0, remark.indexOf("."));

					// 字段所属的表尚未加入时，将其加入
					if ((String) map.get(colname) == null) {
						fromClause += " , ";
						fromClause += colname + " ";
						map.put(colname.trim(), colname.trim());
					}
				}

			}
		}

	}

	/**
	 * 收集有效的或条件
	 * 
	 * @param map
	 *            在xml中所有可拼凑的内容
	 * @return ArrayList 返回有效的查询条件
	 * 
	 * */
	private ArrayList collectOrConditions(HashMap map, QueryRequestI form) throws Exception {
		// Collects up to ten OR alternatives from a condition's extra properties: keys without
		// suffix for index 0, then with suffix _1 to _9. An alternative is kept only when or_id
		// names a request parameter with a non-blank value and or_code is present; e.g.
		// or_id_2=area2, or_code_2=area and area2=A1 give an entry whose or_value is A1.
		ArrayList al = new ArrayList();

		String colVal = null;

		// 取得不为空的条件，放入到al列表
		for (int i = 0; i < 10; i++) {
			String id;
			if (i == 0) {
				id = (String) map.get("or_id");
			} else {
				id = (String) map.get("or_id_" + i);
			}

			String code;
			if (i == 0) {
				code = (String) map.get("or_code");
			} else {
				code = (String) map.get("or_code_" + i);
			}

			String expr;
			if (i == 0) {
				expr = (String) map.get("or_expr");
			} else {
				expr = (String) map.get("or_expr_" + i);
			}

			String type;
			if (i == 0) {
				type = (String) map.get("or_type");
			} else {
				type = (String) map.get("or_type_" + i);
			}
			String join_table;
			if (i == 0) {
				join_table = (String) map.get("or_join_table");
			} else {
				join_table = (String) map.get("or_join_table_" + i);
			}
			String join_code;
			if (i == 0) {
				join_code = (String) map.get("or_join_code");
			} else {
				join_code = (String) map.get("or_join_code_" + i);
			}

			String statement_code;
			if (i == 0) {
				statement_code = (String) map.get("or_statement_code");
			} else {
				statement_code = (String) map.get("or_statement_code_" + i);
			}
			String value = null;
			if (id != null) {
				value = (String) form.getParameter(id);
			}
			if (value != null && value.trim().length() > 0 && code != null) {
				MyHashMap ele = new MyHashMap();
				if (id != null) {
					ele.put("or_id", id);
				}
				ele.put("or_code", code);
				ele.put("or_value", value);
				ele.put("or_type", type);
				ele.put("or_expr", expr);
				if (join_table != null) {
					ele.put("or_join_table", join_table);
				}
				if (statement_code != null) {
					ele.put("or_statement_code", statement_code);
				}
				if (join_code != null) {
					ele.put("or_join_code", join_code);
				}
				al.add(ele);
			}

		}

		return al;
	}

	/**
	 * 根据config.xml及request parameters绑定参数
	 **/
	public void buildParams() throws Exception {

		// i counts the conditions written, which decides between "where " and " and ".
		StringBuffer sqlCondiction = new StringBuffer(1000);
		sqlCondiction.append(" ");

		// Values that contain % are compared with like instead of the configured operator.
		String dbLogic = " like ";

		int i = 0;
		// al gets a ConCodeValue for every condition with a non-blank value, including those
		// skipped for wildcards, and is published as con_al.
		ArrayList al = new ArrayList();
		// 优先考虑系统控制条件
		String addConStr = config.getValue("additional_con");
		HashMap httpPage = (HashMap) request.getAttribute("_myPage_");

		ArrayList conditions = config.getConditions();
		for (int j = 0; j < conditions.size(); j++) {

			DbConfigBean currentCondition = (DbConfigBean) conditions.get(j);

			String colName = null;
			String colValue = null;

			// In condition beans user holds the column type, password an optional left-hand
			// expression and port the comparison operator.
			String colType = currentCondition.user;
			// 生成操作符
			String colExpr = currentCondition.password;

			colExpr = toSqlOperators(colExpr);

			// Every condition needs a type, checked even when its parameter is empty.
			if (colType == null) {
				throw new StatementBuilderException(" StatementBuilderForA getCondition’s type null error!");
			}
			ArrayList orConValues = collectOrConditions(currentCondition.extraProperties, request);
			boolean orFlag = false;
			if (orConValues.size() > 0) {
				orFlag = true;
			}

			if (currentCondition.database == null) {
				colName = (String) currentCondition.ip;
			} else {
				colName = (String) currentCondition.database;
			}
			colValue = request.getParameter(colName);
			if (colValue != null && colValue.trim().length() > 0) {
				al.add(new ConCodeValue(colName, colValue));
				// Wildcard values on numeric, int or long columns are skipped, and a lone "%" is
				// skipped for any type.
				if (colValue.lastIndexOf("%") == -1 || !(colType.equalsIgnoreCase("numeric") || colType.equalsIgnoreCase("int") || colType.equalsIgnoreCase("long"))) {
					if ((colValue.trim().length() == 1 && colValue.lastIndexOf("%") != -1)) {

					} else {
						// When OR alternatives exist, the condition opens a parenthesis that is
						// closed after the alternatives.
						if (i == 0) {

							sqlCondiction.append("where ");
							if (orFlag) {
								sqlCondiction.append("(");
							}
						}
						if (i != 0) {
							sqlCondiction.append(" and ");
							if (orFlag) {
								sqlCondiction.append(" ( ");
							}
						}

						// For id_mth the column and value are reduced alike: under A- value 1203
						// becomes 12 compared with id_mth/100, under A| it becomes 3 compared with
						// id_mth%100; a non-integer value throws NumberFormatException.
						if (currentCondition.ip.equals("id_mth")) {
							if (request.getAggType() != null && request.getAggType().equals("A-")) {
								sqlCondiction.append("id_mth" + "/100 ");
							} else if (request.getAggType() != null && request.getAggType().equals("A|")) {
								sqlCondiction.append("id_mth" + "%100 ");
							} else {
								sqlCondiction.append(currentCondition.ip);
							}
						} else {
							// Otherwise the left side is the configured expression, or base.ip.
							if (colExpr != null) {
								sqlCondiction.append(colExpr);
							} else {
								sqlCondiction.append(config.getQueryString().trim() + "." + currentCondition.ip);
							}
						}

						if (colValue.lastIndexOf("%") != -1) {
							sqlCondiction.append(dbLogic);
						} else {
							sqlCondiction.append(currentCondition.port);
						}

						// For char or datetime the value is escaped and wrapped in apostrophes
						// (it's becomes 'it''s'); for other types a number stays bare between
						// blanks and other text is quoted by literalFor.
						sqlCondiction.append(quoteFor(currentCondition.user));
						if (currentCondition.ip.equals("id_mth")) {
							if (request.getAggType() != null && request.getAggType().equals("A-")) {
								sqlCondiction.append(Integer.valueOf(colValue) / 100);
							} else if (request.getAggType() != null && request.getAggType().equals("A|")) {
								sqlCondiction.append(Integer.valueOf(colValue) % 100);
							} else {
								sqlCondiction.append(literalFor(currentCondition.user, colValue));
							}
						} else {
							sqlCondiction.append(literalFor(currentCondition.user, colValue));
						}
						sqlCondiction.append(quoteFor(currentCondition.user));

						// Each alternative whose value is not "%" adds " or " with
						// or_statement_code as left side when non-blank, else or_code, then like
						// or or_expr.
						if (orFlag) {
							for (int k = 0; k < orConValues.size(); k++) {
								MyHashMap ele = (MyHashMap) orConValues.get(k);
								String orColValue = (String) ele.get2("or_value");
								if (orColValue.equals("%")) {
									continue;
								}
								sqlCondiction.append(" or  ");
								String orColName = null;
								String statement = ele.get2("or_statement_code");
								String code = ele.get2("or_code");
								if (statement.trim().length() > 0) {
									orColName = statement;
								} else {
									orColName = code;
								}
								sqlCondiction.append(orColName);
								if (orColValue.lastIndexOf("%") != -1) {
									sqlCondiction.append(dbLogic);
								} else {
									sqlCondiction.append((String) ele.get2("or_expr"));
								}

								sqlCondiction.append(quoteFor(ele.get2("or_type")));
								// Datetime alternatives normalise separators, so a/b/c and a\b\c
								// both become a-b-c.
								if (((String) ele.get2("or_type")).equalsIgnoreCase("datetime")) {
									orColValue = orColValue.replace('/', '-');
									orColValue = orColValue.replace('\\', '-');
								}
								sqlCondiction.append(literalFor(ele.get2("or_type"), orColValue));
								sqlCondiction.append(quoteFor(ele.get2("or_type")));

							}

							sqlCondiction.append(")");
						}
						i++;
					}

				}
			}

		}
		// With no condition written, "where 1=1" keeps the later " and " fragments valid.
		if (i == 0) {
			sqlCondiction.append("where 1=1 ");
		}
		request.setAttribute("con_al", al);
		if (httpPage != null) {
			httpPage.put("con_al", al);
		}
		// Adds base.ip = lookup.dbPath for each condition whose table loadQuery added, so joined
		// tables are not cross-multiplied.
		conditions = config.getConditions();
		for (int j = 0; j < conditions.size(); j++) {

			DbConfigBean currentCondition = (DbConfigBean) conditions.get(j);

			String colName = null;
			String colValue = null;

			if (currentCondition.database == null) {
				colName = (String) currentCondition.ip;
			} else {
				colName = (String) currentCondition.database;
			}
			colValue = request.getParameter(colName);
			if (colValue == null || colValue.trim().equals("%")) {
				continue;
			}
			String dbtables = currentCondition.dbType;
			String dbcol = currentCondition.dbPath;
			if (dbtables != null) {
				sqlCondiction.append(" and ");
				sqlCondiction.append(config.getQueryString().trim() + "." + currentCondition.ip);
				sqlCondiction.append("=");
				sqlCondiction.append(dbtables.trim() + "." + dbcol); // 取得外键约束条件
			}

		}

		// 当有表需要关联到主表时，必须用外键进行，否则将会变成叉积运算。
		for (int j = 0; j < conditions.size(); j++) {
			DbConfigBean currentCondition = (DbConfigBean) conditions.get(j);

			String colName = null;
			String colValue = null;
			ArrayList orConValues = collectOrConditions(currentCondition.extraProperties, request);
			boolean orFlag = false;
			if (orConValues.size() > 0) {
				orFlag = true;
			}
			if (orFlag) {
				for (int k = 0; k < orConValues.size(); k++) {
					MyHashMap ele = (MyHashMap) orConValues.get(k);
					String orColValue = (String) ele.get2("or_value");
					if (orColValue.trim().length() == 0) // 跳过空串
					{
						continue;
					}
					if (orColValue.equals("%")) {
						continue;
					}
					String orJoin_table = (String) ele.get2("or_join_table");
					String orJoin_code = (String) ele.get2("or_join_code");
					if (orJoin_table.trim().length() > 0) {
						sqlCondiction.append(" and ");
						sqlCondiction.append(config.getQueryString().trim() + "." + (String) ele.get2("or_code"));
						sqlCondiction.append("=");
						sqlCondiction.append(orJoin_table.trim() + "." + orJoin_code); // 取得外键约束条件
					}
				}

			}
		}

		// 根据group中的字段生成相关表间的关联条件
		String strGroupBy = (String) request.getParameter("group_by");
		ArrayList groups = config.getGroupbys();
		for (int inti = 0; inti < groups.size(); inti++) {
			StringRecord ele = (StringRecord) groups.get(inti);

			if (ele.name.trim().equals(strGroupBy.trim())) {

				// 处理一张表记录两个地址的情况。

				String grouptype = ele.type;
				if (grouptype != null) {
					ArrayList<String> group_colname_array = new ArrayList<String>();
					ArrayList<String> join_colname_array = new ArrayList<String>();
					// 处理标签
					String NameList = ele.label;
					while (true) {
						String colName = firstItem(NameList);
						if (colName == null) {
							break;
						}
						group_colname_array.add(colName);
						// The consumed item and a following comma are cut off before the next
						// firstItem call.
						NameList = NameList.substring(NameList.indexOf(colName) + colName.length()).trim();
						if (NameList.indexOf(",") == 0) {
							NameList = NameList.substring(1);
						}
					}

					// 处理关联属性字段
					NameList = ele.remark;
					String colName = "";
					while (true) {
						colName = firstItem(NameList);
						if (colName == null) {
							break;
						}
						String joinColName;
						// Unprefixed remark columns get the base table prefix; label "c1,c2",
						// remark "a,t.b" and type g give " and base.a=g.c1 and t.b=g.c2".
						if (colName.indexOf(".") == -1) // 关联字段无前缀，将附上主表的前缀
						{
							joinColName = config.getQueryString().trim() + "." + colName.trim();
						} else {
							joinColName = colName;
						}
						join_colname_array.add(joinColName);
						NameList = NameList.substring(NameList.indexOf(colName) + colName.length()).trim();
						if (NameList.indexOf(",") == 0) {
							NameList = NameList.substring(1);
						}
					}
					// 生成条件语句：group中相关表间关联条件
					for (int k = 0; k < group_colname_array.size(); k++) {
						sqlCondiction.append(" and ");

						sqlCondiction.append((String) join_colname_array.get(k)); // 获取关联约束存在于不同
																					// 表间的情况
						sqlCondiction.append("=");
						sqlCondiction.append(grouptype.trim() + "." + (String) group_colname_array.get(k)); // 获取对不同表的关联字段
					}

				}
			}

		}

		// Yearly types also restrict month(dimtime) to the month parameter, which Integer.valueOf
		// rejects with NumberFormatException when absent or not an integer.
		if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) {
			String value = config.getValue("dimtime");
			String sqlYear = null;
			if (value != null) {
				sqlYear = " month(" + value.trim() + ") =" + String.valueOf(Integer.valueOf(request.getParameter("month")).intValue()).toString();
				sqlCondiction.append(new StringBuffer().append(" and ").append(sqlYear).toString());
			}
		}

		// Year-by-day types likewise restrict day(dimtime) to the day parameter.
		if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {
			String value = config.getValue("dimtime");
			String sqlYear = null;
			if (value != null) {

				sqlYear = " day(" + value.trim() + ") =" + String.valueOf(Integer.valueOf(request.getParameter("day")).intValue()).toString();
				sqlCondiction.append(new StringBuffer().append(" and ").append(sqlYear).toString());
			}
		}

		if (addConStr != null && addConStr.trim().length() > 0) {
			addConStr = toSqlOperators(addConStr);
			whereClause = sqlCondiction.toString() + " and " + addConStr;
		} else {
			whereClause = sqlCondiction.toString();
		}

		log.debug("StatementBuilderForA buildCondition completed");
	}

	/**
	 * Returns the text before the first comma untrimmed, or the whole trimmed text when there is
	 * no comma, and null when the list is null or blank.
	 */
	private String firstItem(String NameList) {

		if (NameList == null) {
			return null;
		}
		if (NameList.indexOf(",") == -1) {
			if (NameList.trim().length() > 0) {
				return NameList.trim();
			} else {
				return null;
			}
		}
		return NameList.substring(0, NameList.indexOf(","));

	}

	/**
	 * Builds the group by from the same expressions as beginCall, without aliases, and sets the
	 * request parameter fxjd to the grouping name: the group_by value, id_mth, year or day.
	 */
	public void clearTail() throws Exception {
		int flag = 1;
		String g_b = null;

		String colname = null;

		if (request.getAggType() != null
				&& (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax")
						|| request.getAggType().equals("A|mMMax") || request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax")
						|| request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) {
			return;
		}
		if (request.getAggType() == null || request.getAggType().equals("") || request.getAggType().equals("A")) {

			String strGroupBy = request.getParameter("group_by");
			if (strGroupBy == null || strGroupBy.trim().length() == 0) {
				log.error("querycontrollerBean get group by string null");
				throw new StatementBuilderException("StatementBuilderException get groupby err!");
			} else {
				ArrayList groups = config.getGroupbys();
				for (int inti = 0; inti < groups.size(); inti++) {
					StringRecord ele = (StringRecord) groups.get(inti);
					// The last matching entry wins, mirroring beginCall so select and group by use
					// the same column.
					if (ele.name.trim().equals(strGroupBy.trim())) {
						g_b = ele.value;
					}
				}
				request.setParameter("fxjd", strGroupBy.trim());
				log.debug(" setAttribute fxjd=" + strGroupBy.trim());
			}
		}
		if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				g_b = " year(" + value.trim() + ")*100+month(" + value.trim() + " ) ";
			} else {
				g_b = " id_mth ";
			}
			request.setParameter("fxjd", "id_mth");
		}
		if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				g_b = " year(" + value.trim() + " ) ";
			} else {
				g_b = " id_mth/100 ";
			}
			request.setParameter("fxjd", "year");
		}
		if (request.getAggType() != null && (request.getAggType().equals("A-d") || request.getAggType().equals("A-dM") || request.getAggType().equals("A-dI"))) {

			String value = config.getValue("dimtime");
			if (value != null) {
				g_b = value.trim();
			} else {
				g_b = "  ";
			}
			request.setParameter("fxjd", "day");
		}
		if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {

			String value = config.getValue("dimtime");
			if (value != null) {
				g_b = value.trim();
			} else {
				g_b = "  ";
			}
			request.setParameter("fxjd", "day");
		}

		log.debug("StatementBuilderForA here getGroupBystringByA over");
		groupByClause = " group by " + g_b;

	}

	// 生成 order by 部分
	public void setSuffix() throws Exception {
		String orderBy = null;
		if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				orderBy = " order by year(" + value.trim() + " ) ";
			} else {
				orderBy = " order by id_mth/100";
			}
		}
		if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) {
			String value = config.getValue("dimtime");
			if (value != null) {
				orderBy = " order by year(" + value.trim() + ")*100+month(" + value.trim() + " ) ";
			} else {
				orderBy = " order by id_mth  ";
			}
		}
		if (orderBy != null) {
			orderByClause = orderBy;
		} else {
			// 用户自定义SQL排序方式与方向
			orderByClause = config.getOrderByString();
		}

	}

	/**
	 * Nothing is left to do after the other steps.
	 */
	public void finish() throws Exception {

	}

	// 拼接完整的 SQL 语句
	public String toSql() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(selectClause);
		sb.append(fromClause);
		sb.append(whereClause);
		sb.append(groupByClause);
		sb.append(orderByClause);

		String sql = sb.toString();
		if (SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mssql")) {
			return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sql.toString())));
		} else if (SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mysql")) {
			return SqlUtil.a2mysql4int(SqlUtil.a2mysql4mid(SqlUtil.a2mysql4null(sql.toString())));
		} else {
			return sql;
		}

	}

	/**
	 * 根据数据类型，获取恰当的binder，防止出现数据类型转换错误
	 */
	private String quoteFor(String colType) {
		if (colType.equalsIgnoreCase("char") || colType.equalsIgnoreCase("datetime")) {
			return "'";
		} else if (colType.equalsIgnoreCase("numeric") || colType.equalsIgnoreCase("int") || colType.equalsIgnoreCase("long")) {
			return " ";
		}

		return " ";
	}

	/**
	 * 将条件值转换为对应数据类型的SQL字面量内容
	 */
	private String literalFor(String colType, String value) {
		String escaped = value;
		if (SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mysql")) {
			escaped = escaped.replace("\\", "\\\\");
		}
		escaped = escaped.replace("'", "''");
		if ("'".equals(quoteFor(colType))) {
			return escaped;
		}
		try {
			new BigDecimal(value.trim());
			return value;
		} catch (NumberFormatException e) {
			return "'" + escaped + "'";
		}
	}

	/**
	 * 将非法的操作符进行转换
	 * 
	 * @param conCode
	 *            过程中的sql语句
	 * @return conString
	 * 
	 * **/

	private String toSqlOperators(String conCode) {
		if (conCode == null) {
			return null;
		}
		String conString = "";

		conString = conCode.replaceAll(" le ", " <= ");
		conString = conString.replaceAll(" ge ", " >= ");
		conString = conString.replaceAll(" lt ", " < ");
		conString = conString.replaceAll(" gt ", " > ");
		conString = conString.replaceAll(" ne ", " <> ");

		return conString;

	}

}
