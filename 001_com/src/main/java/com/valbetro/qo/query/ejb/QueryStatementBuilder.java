/*
 * Builds one SQL SELECT for a configured query from a QueryConfig and the request's parameters,
 * with optional page splitting for mssql, access and mysql. The constructor decides whether split
 * paging applies and records the page number and index column. buildQueryString sets the SELECT
 * head, buildCondition appends WHERE, ordering and paging text to sb, loadOrderBy and
 * buildLimitClause set the tails, and getFinalSql joins prefix, queryString, sb, suffix, orderBy
 * and limitClause. The mssql splitQuery2 head leaves subqueries open that buildCondition closes,
 * so the two must both run for one statement. buildCondition appends to sb without clearing it, so
 * a second call repeats the condition text.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.Condition;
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

/**
 * Holds per-build state (page, table, index column, accumulated condition), so an instance serves
 * one statement.
 */
public class QueryStatementBuilder implements SqlStatement {	
	QueryConfig queryConfig = null;
	QueryRequestI request = null;
	String prefix = "",queryString = "",
		suffix = "",orderBy = "",indexCode=null,
		maxRowTable = null,limitClause = "";
	boolean useSplitQuery = false;
	String table = "";
	/**
	 * pageNo is 1-based; pageStart and totalCount feed the page-size arithmetic below.
	 */
	int pageNo = 1,pageStart = 0,totalCount=0;
	boolean debugEnabled = false;
	final static Logger logger = Logger.getLogger(QueryStatementBuilder.class);
	/**
	 * Accumulates the WHERE/ORDER/paging text produced by buildCondition; it is never reset.
	 */
	StringBuffer sb = new StringBuffer();

	public QueryStatementBuilder(QueryConfig qc, QueryRequestI qi) {
		super();
		this.queryConfig = qc;
		this.request = qi;
		String useSplitQuery2 = request.getParameter("useSplitQuery");
		if(debugEnabled)
			logger.debug("new StatementBuilderForV useSplitQuery="+useSplitQuery2);
		// Split paging needs the parameter "true" (any case), a configured table and a "pn" page
		// number; missing either of the last two turns it back off.
		if(useSplitQuery2!=null && useSplitQuery2.equalsIgnoreCase("true")){
			this.useSplitQuery = true;
			try{
				table = qc.getValue("table");
				if(debugEnabled)
					logger.debug("StatementBuilderForV qoid="+qc.getValue("query_id")+" table "+table);
				String pn = request.getParameter("pn");
				//如果没有表限制，不启用分页机制
				if(table==null) {
					useSplitQuery = false;
					return;
				}
				if (pn!=null){
					// A non-integer pn throws here; the catch only logs, so useSplitQuery stays
					// true with pageNo 1 and indexCode null.
					pageNo = 	Integer.valueOf(pn);
					ArrayList qfs = queryConfig.getFields();
					for(int i=0;i<qfs.size();i++){
						QueryConfigField qf = (QueryConfigField)qfs.get(i);
						// If several fields are flagged as index fields, the last one in config
						// order wins.
						if(qf.indexField!=null && qf.indexField.equalsIgnoreCase("true")){
							this.indexCode = qf.code;
						}
					}
					if(debugEnabled)
						logger.debug(" StatementBuilderForV  pn="+pageNo+" indexField="+indexCode);
				}else
					useSplitQuery = false;
			}catch(Exception e){
				logger.error(" StatementBuilderForV  e"+e);
			}
		}
	}

	public void clearPrefix() throws Exception{
		this.prefix = "";
	}

	public void buildQueryString() throws Exception {
		queryString = queryConfig.getQueryString();
		
		if(debugEnabled)
			logger.debug("buildQueryString queryString ="+queryString);
		// SQL from the configuration takes precedence; the request's "_statement_" is used only
		// when the configured string is empty.
		if(queryString==null || queryString.trim().length()==0){//后台sql强制优先
			queryString = request.getParameter("_statement_");
		}
		String nolock = request.getParameter("_nolock_");
		int pageRows = SysPara.pageRows;
		String pageRows2 = request.getParameter("_pageRows_");
		// Page size defaults to SysPara.pageRows and is replaced by "_pageRows_" only when that
		// value is strictly numeric.
		if(ComUtil.isNumberStrict(pageRows2)){
			pageRows = Integer.valueOf(pageRows2).intValue();
		}
		if(debugEnabled)
			logger.debug("buildQueryString pageRows ="+pageRows+" useSplitQuery=="+useSplitQuery+" splitQuery2="+SysPara.getBoolConfig("splitQuery2",false)+" table="+table+" nolock="+nolock+" SysPara.dbType="+SysPara.dbType);
		String nolockcl = "";
		if(nolock!=null && nolock.equals("1") && SysPara.dbType.equals("mssql"))
			nolockcl = " with (nolock) ";
		if(SysPara.dbType.equals("mssql") || SysPara.dbType.equals("access")){
			if(useSplitQuery){
				if(SysPara.getBoolConfig("splitQuery2",false) && SysPara.dbType.equals("mssql")){
					maxRowTable = checkTableName(request.getParameter("_table_"));
					if(debugEnabled)
						logger.debug("_maxrowtable_=="+maxRowTable);
					
					String totalcnt = request.getParameter("_totalcnt_");
					if(totalcnt == null || "null".equals(totalcnt) || "".equals(totalcnt))
						totalcnt = "0";
					totalCount = Integer.valueOf(totalcnt).intValue();
					int cnt = pageRows;
					// On a short last page only the remainder is taken, e.g. pageRows 20,
					// totalCount 45, pageNo 3: 45 < 60 so cnt = 45 % 20 = 5.
					if(pageNo != 1 && totalCount<pageNo*pageRows)
						cnt = totalCount%pageRows;
					// The statement is left open as "in(select top cnt idx from ( select top N idx
					// from T"; buildCondition appends the WHERE, then closes it with the forward
					// order, the alias T_t2, the reversed order and the final order.
					if(maxRowTable !=null)
						queryString = "select *  from "+table + nolockcl+ " where "+indexCode+" in(select top "+cnt+" "+indexCode+" from ( "+
						" select top "+pageNo*pageRows+" "+indexCode+"  from "+
						maxRowTable + nolockcl;
					else
					queryString = "select *  from "+table + nolockcl+ " where "+indexCode+" in(select top "+cnt+" "+indexCode+" from ( "+
						" select top "+pageNo*pageRows+" "+indexCode+"  from "+
						table + nolockcl;
				}else{
					// Without splitQuery2 the head only limits to pageRows rows; for later pages
					// buildCondition excludes earlier rows with a "not in" subquery.
					queryString = "select top "+pageRows+" * from "+table + " "+nolockcl;
				}
			}
		}
		else if(useSplitQuery && SysPara.dbType.equals("mysql")){
			// For mysql the head is a plain select; paging comes from the LIMIT clause built in
			// buildLimitClause.
			queryString = "select * from "+table+" ";
		}
		if(SysPara.dbType.equals("access")){
			// Access has no nolock hint, so it is stripped from any query string, including
			// configured SQL.
			queryString = queryString.replaceAll("with \\(nolock\\)"," ");
		}
		if(debugEnabled)
			logger.debug(" final queryString="+queryString);
	}

	/**
	 * Gathers up to 20 OR alternatives from a condition's attributes: slot 0 uses keys "or_id",
	 * "or_code", "or_expr", "or_type", slot i appends "_i". The value is read from the request
	 * parameter whose name is or_id. Slots with a blank value or no or_code are skipped, and gaps
	 * do not stop the loop.
	 */
	private ArrayList buildOrConditions(HashMap map,QueryRequestI request) throws Exception{
		ArrayList al = new ArrayList();
		MyHashMap mhm = null;
		for(int i=0;i<20;i++){
			
			String oriId = null;/*id*/
			if(i==0)
				oriId = (String)map.get("or_id");
			else
				oriId = (String)map.get("or_id_"+i);
			
			String oriCode = null;/*编码*/
			if(i==0)
				oriCode = (String)map.get("or_code");
			else
				oriCode = (String)map.get("or_code_"+i);
			
			String oriExpr = null;/*操作符*/
			if(i==0)
				oriExpr = (String)map.get("or_expr");
			else
				oriExpr = (String)map.get("or_expr_"+i);
			
			String oriType = null;/*类型*/
			if(i==0)
				oriType = (String)map.get("or_type");
			else
				oriType = (String)map.get("or_type_"+i);
			
			String oriValue = null;/*值*/
			if(oriId!=null)
				oriValue= request.getParameter(oriId);
			
			if(oriValue==null || oriValue.trim().length()<=0)
				continue;
			if(oriCode!=null){
				mhm = new MyHashMap();
				mhm.put("or_id", oriId);
				mhm.put("or_code", oriCode);
				mhm.put("or_value", oriValue);
				mhm.put("or_type", oriType);
				mhm.put("or_expr", oriExpr);
				al.add(mhm);	
			}
		}
		return al;
	}

	public void buildCondition() throws Exception{
		StringBuffer con = new StringBuffer(1000);
		con.append(" ");
		String cflag = " like ";
		// attachWHFlag tracks whether "where" is already in con, choosing between "where" and "
		// and " for the next term.
		boolean attachWHFlag = false;
		ArrayList con_al = new ArrayList();
		HashMap myPage = (HashMap)request.getAttribute("_myPage_");
		if(debugEnabled)
			logger.debug("   begin buildCondition useSplitQuery="+useSplitQuery+" splitQuery2="+SysPara.getBoolConfig("splitQuery2",false));
		
		String additional_con = queryConfig.getValue("additional_con");
		
		// hasWhere tells the paging code whether sb already contains a WHERE, so it can join its
		// "not in" filter with " and " or " where ".
		boolean hasWhere = false;
		ArrayList cs = queryConfig.getConditions();
		for(int i=0;i<cs.size();i++){
			Condition c = (Condition)cs.get(i);
			if(debugEnabled)
				logger.debug("  here getConditionForV 1   ");
			String ciClass = c.type;
			String expression = replaceOperators(c.expression);
			ArrayList orMaps = buildOrConditions(c.attributes, request);
			boolean hasOrConditions = orMaps.size() > 0;
			
			if(ciClass==null)
				throw new StatementBuilderException(" StatementBuilderForV getCondition\u2019s type null error!");
			if(debugEnabled)
				logger.debug("  here getConditionForV get concode");
			
			String conCode = null;
			// paramName, when set, overrides code as the request parameter name; code is still the
			// column used in the SQL when no expression is given.
			if(c.paramName==null)
				conCode = c.code;
			else
				conCode = c.paramName;
			if(debugEnabled)
				logger.debug("  here getConditionForV con="+conCode);
			String v = null;
			// Word operators inside the user's value are rewritten too, e.g. "x ge 3" becomes "x
			// >= 3".
			v = replaceOperators(request.getParameter(conCode));
			if(debugEnabled)
				logger.debug("  here getConditionForV con="+conCode+" v="+v);
			if(v != null && v.trim().length() > 0){
	
				// Every non-blank value is recorded in con_al, including ones the filter below
				// leaves out of the SQL.
				con_al.add(new ConCodeValue(conCode,v));
				
				// Because && binds tighter than ||, a term is added when v has no '%', or when the
				// type is not numeric/int/long and v is not a lone '%'. Thus "ab%" on char becomes
				// a LIKE, "%" alone is dropped for any type, and "1%" on int is dropped.
				if((v.lastIndexOf("%")==-1) || 
					!(ciClass.equalsIgnoreCase("numeric") || ciClass.equalsIgnoreCase("int") || 
							ciClass.equalsIgnoreCase("long") ) 
					&&! (v.trim().length()==1 && v.lastIndexOf("%")!=-1)){
					if(debugEnabled)
						logger.debug("  here getConditionForV 3");
					if(attachWHFlag==false){
						con.append("where ");
						// With OR alternatives the term is opened with a parenthesis that is
						// closed after the alternatives are appended.
						if(hasOrConditions){
							con.append("(");
						}
					}
					hasWhere = true;
					if(attachWHFlag){
						con.append(" and ");
						if(hasOrConditions){
							con.append(" ( ");						
						}
					}
					if(debugEnabled)
						logger.debug("  here getConditionForV 4 "+expression);
					if(expression!=null)
						con.append(expression);
					else{
						con.append(c.code);
					}
					// Type "add" always uses the configured operator, even when the value contains
					// '%'; otherwise any '%' switches to LIKE.
					if(ciClass!=null && ciClass.equals("add"))
						con.append(c.operator);
					else if(v.lastIndexOf("%")!=-1)
						con.append(" like ");
					else
						con.append(c.operator);
					con.append(getQuoteChar(ciClass));
					if(ciClass.equalsIgnoreCase("datetime")){
						// Slashes and backslashes in datetime values become dashes before quoting.
						v = v.replace('/', '-').replace('\\', '-');
					}
					con.append(escapeQuoted(ciClass, v));
					con.append(getQuoteChar(ciClass));
					if(hasOrConditions){
						for(int cli=0;cli<orMaps.size();cli++){
							MyHashMap mm = (MyHashMap)orMaps.get(cli);
							String mmValue = mm.get2("or_value");
							// An alternative whose value is exactly "%" is left out; the
							// parentheses still enclose the remaining terms.
							if(mmValue.equals("%"))
								continue;
							con.append(" or  ");
							con.append(mm.get2("or_code"));
							if(mmValue.lastIndexOf("%")!=-1)
								con.append(" like ");
							else
								con.append(mm.get2("or_expr"));
							con.append(getQuoteChar(mm.get2("or_type")));
							if(mm.get2("or_type").equalsIgnoreCase("datetime")){
								mmValue = mmValue.replace('/','-').replace('\\','-');
							}
							con.append(escapeQuoted(mm.get2("or_type"), mmValue));
							con.append(getQuoteChar(mm.get2("or_type")));
						}
						con.append(")");
					}
					attachWHFlag = true;	
				}
			}
		}
		//强制添加query_id
		con_al.add(new ConCodeValue("query_id",request.getQid()));
		request.setAttribute("con_al",con_al);
		// The same list goes into the "_myPage_" map when the request carries one.
		if(myPage != null)
			myPage.put("con_al",con_al);
		if(debugEnabled)
			logger.debug("  here getConditionForV 6 condition="+sb.toString()+" con="+con.toString());
		
		if(additional_con!=null && additional_con.trim().length()>0){
			additional_con = replaceOperators(additional_con);
			// con starts with a space, so trimming detects that no user terms were added; "group
			// by" text is then appended bare, anything else as a new WHERE.
			if(con.toString().trim().length()==0){				
				if(additional_con.trim().startsWith("group by"))
					sb.append(" ").append(additional_con);
				else{
					sb.append(" where ").append(additional_con);
					hasWhere = true;
				}
			}else if(additional_con.trim().startsWith("group by"))
				sb.append(con.toString()).append(" ").append(additional_con);
			else
				sb.append(con.toString()).append(" and ").append(additional_con);
		}else
			sb.append(con.toString());
		
		if(debugEnabled)
			logger.debug("here getConditionForV splitQuery="+useSplitQuery);
		if(this.useSplitQuery){
			int pageRows = SysPara.pageRows;
			String pageRows2 = request.getParameter("_pageRows_");
			if(ComUtil.isNumberStrict(pageRows2)){
				pageRows = Integer.valueOf(pageRows2).intValue();
			}
			String tmp2 = sb.toString();
			if(debugEnabled)
				logger.debug(" here tmp2 "+tmp2);
			// The count query reuses the same condition text against the validated "_table_" when
			// given, otherwise the configured table, and is handed back as "_maxrowssql_".
			maxRowTable = checkTableName(request.getParameter("_table_"));
			
			if(maxRowTable!=null){
				request.setParameter("_maxrowssql_", "select count(*) as cnt from "+maxRowTable+" "+tmp2);
			}else
				request.setParameter("_maxrowssql_", "select count(*) as cnt from "+table+" "+tmp2);
			
			// Everything up to and including the first "where" is cut off so the remaining
			// predicate can be reused inside the "not in" subquery.
			int wh = tmp2.indexOf("where");
			if(wh>=0)
				tmp2 = tmp2.substring(wh+5);
			if(debugEnabled)
				logger.debug(" here getConditionForV tmp2="+tmp2);
			String ci = queryConfig.getValue("order_by");
			if(ci == null) ci = " ";
			String hz = " order by ";
			// A blank order_by suppresses the " order by " keyword as well.
			if(ci.trim().length()==0){
				hz = " ";
			}
			if(debugEnabled)
				logger.debug(" here getConditionForV pn "+pageNo);
			if(SysPara.dbType.equals("mssql")){
				// Page 1 without splitQuery2 only needs ordering, since the head already limits to
				// pageRows rows.
				if(pageNo == 1 && !SysPara.getBoolConfig("splitQuery2",false))
					sb.append(hz+ci);
				else if(SysPara.dbType.equals("mssql") && SysPara.getBoolConfig("splitQuery2",false)){					
					String ci2 = null;
					String ciLower = ci.toLowerCase();
					ci2 = reverseOrderBy(ci);
					// Example with table T and ci "a desc, b": appends " order by a desc, b ) T_t2
					// order by a asc, b desc) order by a desc, b", taking the last cnt of the
					// first N rows and restoring the original order.
					sb.append(hz+ci+" ) "+table+"_t2"+" "+hz+ci2+")"+hz+ci);
				} else{
					if(hasWhere){//where
						sb.append(" and ");
					}else{
						sb.append(" where ");
					}
					// Later pages exclude the rows of earlier pages, e.g. pageNo 3 with 20 rows
					// gives "not in ( select top 40 idx from T ... )".
					sb.append(" "+indexCode + 
						" not in ( select top "+(pageNo-1)*pageRows+" "+indexCode+" from "+
						table);
					if(tmp2.trim().length()>0)
						sb.append(" where "+tmp2);
					sb.append(hz+ci+")  "+
						hz+ci);
					if(debugEnabled)
						logger.debug("build completed, condition="+con.toString());
				}
			}else if(SysPara.dbType.equals("access")){
				if(pageNo == 1){
					sb.append(hz+ci);
				} else{
					// Access uses the same "not in" exclusion as mssql, with no splitQuery2
					// variant.
					sb.append((hasWhere?" and ":" where ")+indexCode + 
						" not in ( select top "+(pageNo-1)*pageRows+" "+indexCode+" from "+
						table+(tmp2.trim().length()>0?" where "+tmp2:"")+
						hz+ci+")  "+
						hz+ci);
				}
			}else if(SysPara.dbType.equals("mysql")){
				// mysql needs only the ordering here; the offset comes from limitClause.
				sb.append(hz+ci);
			}
		}
		if(debugEnabled)
			logger.debug("buildQueryString final condition="+sb);
	}

	public void clearSuffix() throws Exception {
		this.suffix = "";
	}

	public void loadOrderBy() throws Exception {
		// In split mode buildCondition already appended ORDER BY, so loading it here would produce
		// a second one.
		if(!useSplitQuery)
			this.orderBy = queryConfig.getOrderByString();
	}

	public String getFinalSql() throws Exception{
		String dbType = SysPara.dbType;
		StringBuffer fsql = new StringBuffer(256);
		// The parts are joined in this fixed order; limitClause must come last for mysql's LIMIT
		// to be valid.
		fsql.append(prefix).append(queryString).
			append(this.sb).
			append(suffix).append(orderBy).
			append(limitClause);
		String finalsql = null;
		if(dbType != null && dbType.equalsIgnoreCase("access")){
			finalsql = fsql.toString();
		}
		else if(dbType != null && dbType.equalsIgnoreCase("mssql")){
			// mssql and mysql run the assembled text through their chains of SqlUtil rewrites,
			// innermost call first.
			finalsql = SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(fsql.toString())));
		}
		else if(dbType != null && dbType.equalsIgnoreCase("mysql")){
			finalsql = SqlUtil.a2mysql4len(SqlUtil.a2mysql4str(SqlUtil.a2mysql4int(SqlUtil.a2mysql4mid(SqlUtil.a2mysql4null(fsql.toString())))));
		}else{
			// Only dialects other than access, mssql and mysql honour "_lockread_" by adding " for
			// update ".
			String lockread = request.getParameter("_lockread_");
			if(lockread!=null && lockread.equalsIgnoreCase("true"))
				finalsql = fsql.append(" for update ").toString();
			else
				finalsql = fsql.toString();
		}
		return finalsql;
	}

	/**
	 * char, datetime and text get a single quote; every other type gets a blank, so the value is
	 * written unquoted.
	 */
	private String getQuoteChar(String type){
		if(type.equalsIgnoreCase("char") || type.equalsIgnoreCase("datetime") || type.equalsIgnoreCase("text"))
			return "'";
		else if(type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("double") || type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long"))
			return " ";
		else
			return " ";
	}

	private String escapeQuoted(String type, String value) {
		// Unquoted numeric types must match a plain decimal or exponent form ("12", "-3.5", ".5",
		// "1e10" pass, "12a" throws); other unquoted types are returned unchanged.
		if(value == null || !"'".equals(getQuoteChar(type))){
			if(value != null && (type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("double") || type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long"))
					&& !value.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
				throw new IllegalArgumentException(" invalid numeric value for type "+type);
			return value;
		}
		if("mysql".equals(SysPara.dbType))
			value = value.replace("\\", "\\\\");
		// Single quotes are doubled, e.g. O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}

	private String replaceOperators(String s) {
		if(s==null)
			return null;
		// Only space-delimited word operators are rewritten: "a le b" becomes "a <= b" but "able"
		// is untouched; in " le le " the first match uses the shared space, so the second is not
		// replaced.
		s = s.replaceAll(" le ", " <= ");
		s = s.replaceAll(" ge ", " >= ");
		s = s.replaceAll(" lt ", " < ");
		s = s.replaceAll(" gt ", " > ");
		s = s.replaceAll(" ne ", " <> ");
		return s;	
	}

	private String checkTableName(String t) throws StatementBuilderException{
		// null passes through so callers fall back to the configured table; otherwise only
		// letters, digits, '_', '.', brackets, '#' and '$' are allowed, e.g. "[dbo].t#1".
		if(t!=null && !t.matches("[\\p{L}\\p{N}_.\\[\\]#$]+"))
			throw new StatementBuilderException(" invalid _table_ parameter");
		return t;
	}

	/**
	 * Reverses each top-level ORDER BY item while keeping commas inside parentheses, e.g.
	 * "isnull(a,0), b desc" gives "isnull(a,0) desc, b asc"; items with no direction get " desc".
	 */
	private String reverseOrderBy(String ci){
		StringBuffer r = new StringBuffer();
		int depth = 0, start = 0;
		for(int i=0;i<=ci.length();i++){
			boolean end = i==ci.length();
			// The pass one past the end acts as a final comma, so the last item is flushed by the
			// same branch.
			char ch = end ? ',' : ci.charAt(i);
			if(!end && ch=='(') depth++;
			else if(!end && ch==')') depth--;
			else if(end || (ch==',' && depth==0)){
				String t = ci.substring(start,i).trim();
				String l = t.toLowerCase();
				start = i+1;
				// Empty items such as those from a trailing comma are skipped.
				if(t.length()==0) continue;
				if(l.endsWith(" desc")) t = t.substring(0,t.length()-5)+" asc";
				else if(l.endsWith(" asc")) t = t.substring(0,t.length()-4)+" desc";
				else t = t+" desc";
				if(r.length()>0) r.append(", ");
				r.append(t);
			}
		}
		return r.toString();
	}

	public void buildLimitClause() throws Exception {
		// Reset on each call; only mysql in split mode gets a limit, e.g. pageNo 3 with 20 rows
		// gives " Limit 40, 20 ".
		limitClause = "";
		int pageRows = SysPara.pageRows;
		String pageRows2 = request.getParameter("_pageRows_");
		if(ComUtil.isNumberStrict(pageRows2)){
			pageRows = Integer.valueOf(pageRows2).intValue();
		}
		if(useSplitQuery && SysPara.dbType.equals("mysql")){
			limitClause = " Limit "+(pageNo-1)*pageRows+", "+pageRows+" ";
		}
	}
	

}
