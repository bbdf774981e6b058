package com.app.dbo.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.Condition;
import com.valbetro.qo.web.ConCodeValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** build sql statement base on queryConf and DoRequest
 */

public class StatementBuilderImpl implements StatementBuilder {

    QueryConfig queryConfig;
    DoRequestI request;

    String actType = null;
    StringBuffer head = new StringBuffer();
    StringBuffer from = new StringBuffer();
    StringBuffer set = new StringBuffer();
    StringBuffer where = new StringBuffer();

    static Logger logger = Logger.getLogger(StatementBuilderImpl.class.getName());
    StringBuffer sql = new StringBuffer();
    String roleCode = null; //角色代码

    boolean debug = false;

    public StatementBuilderImpl(QueryConfig queryConfig, DoRequestI request) {
        this.queryConfig = queryConfig;
        this.request = request;

        roleCode = request.getParameter("_code_role_");

        try {
            debug = SysPara.getBoolConfig("debugConnection", false);
        } catch (Exception e) {}
    }

    public void buildHead() throws Exception {
        this.actType = request.getParameter("act_type");
        if (actType == null) {
            throw new Exception("act_type is null!");
        }
        if (actType.equals("INSERT") || actType.equals("ADDBATCH")) {
            head = buildInsert();
        }
        else if (actType.equals("UPDATE")) {
            head.append(" update ");
        }
        else if (actType.equals("DELETE")) {

            int is_java8_flag = 0;
            String vs = System.getProperty("java.version");
            if (vs.startsWith("1.8")) {
                is_java8_flag = 1;
            }

            String rname = queryConfig.getQueryString().trim();
            if (is_java8_flag == 1 || SysPara.isLinux ||
                SysPara.getStringConfig("accessDriver", "").equals("ucanaccess")) {
                head.append(" delete  from ");
            }
            else {
                head.append(" delete " + rname + " from ");
            }
        }
        else if (actType.equals("FASTSQL")) {
            ; //no order
        }
        else {
            throw new Exception("act_type error!" + actType);
        }
    }

    public void buildFrom() throws Exception {
        if (actType.equals("INSERT") || actType.equals("ADDBATCH")) {
            from.append(" ");
        }
        else if (actType.equals("UPDATE") || actType.equals("DELETE")) {
            from.append(queryConfig.getQueryString().trim());
            HashMap htable = new HashMap();
            ArrayList cons = queryConfig.getConditions();
            for (int i = 0; i < cons.size(); i++) {
                Condition con = (Condition) cons.get(i);
                String attr = null;
                if (con.id == null) {
                    attr = con.code;
                }
                else {
                    attr = con.id;
                }

                String s = request.getParameter(attr);
                if (s != null && !s.trim().equals("%")) { //返回值可以为"",可以有索引
                    String cv = con.joinTable;
                    if (cv != null) {
                        String tv = (String) htable.get(cv.trim());
                        if (tv == null) {
                            from.append(" , ");
                            from.append(cv.trim()).append(" ");
                            htable.put(cv.trim(), cv.trim());
                        }
                    }
                }
            }
        }
    }

    public void buildSetClause() throws Exception {
        String s = null;
        String type = null;
        DField df = new DField(null, null);
        if (debug)
            logger.debug("Do StatementBuilderForT buildSetString");
        if (actType.equals("INSERT") || actType.equals("ADDBATCH") ||
            actType.equals("DELETE") || actType.equals("FASTSQL")) {
            set.append(" ");
            return;
        }
        String recName = queryConfig.getQueryString().trim();
        set.append(" set ");

        int js = 0;
        String f = null;
        ArrayList qcfs = queryConfig.getFields();
        for (int i = 0; i < qcfs.size(); i++) {
            QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
            if (qcf.indexField != null &&
                qcf.indexField.equalsIgnoreCase("true")) {
                continue;
            }
            String field_id = qcf.id;
            String fieldcode = qcf.code;
            type = qcf.type;
            String field_role = qcf.role;
            if (type == null)
                type = "char";
            if (type != null && type.equals("df")) {
                df.setCode(fieldcode);
                s = df.getValue(request);
            }
            else {
                String s1 = null;
                String s2 = null;
                if (field_id != null) {
                    s1 = request.getParameter(field_id);
                }
                if (fieldcode != null) {
                    s2 = request.getParameter(fieldcode);
                }
                if (s1 != null)
                    f = s1;
                else
                    f = s2;

                s = f;
            }
            if (debug)
                logger.debug("setString: field_id=" + field_id +
                             " fieldcode=" + fieldcode +
                             " field_type=" + type + " v=[" + s +
                             "]" + " role=" + field_role + " code_role=" + roleCode);
            if (s != null && s.equals("_NULL_")) {
                continue;
            }
            else if (s != null && s.indexOf("_NA_") != -1) {
                continue;
            }
            else if (s == null) {
                ;
            }
            else if (s.trim().length() == 0 && isNumericType(type)) {
                continue;
            }
            if (field_role != null && field_role.trim().length() > 0) { //角色过滤条件
                String ss = null;
                if (!field_role.trim().endsWith(",")) {
                    ss = field_role.trim() + ",";
                }
                else {
                    ss = field_role.trim();
                }
                if (roleCode != null) { // 角色代码
                    if (("," + ss.replaceAll(" ", "")).indexOf("," + roleCode.trim().replaceAll(",$", "") + ",") == -1) {
                        continue;
                    }
                }
            }
            if (s != null) {
                if (type != null && type.equalsIgnoreCase("text")) {
                    s = s.replaceAll("\"", "YLHWXDquot;");
                    s = s.replaceAll("'", "''");
                    s = s.replaceAll("<", "YLHWXDlt;");
                    s = s.replaceAll(">", "YLHWXDgt;");
                    s = s.replaceAll("&", "YLHWXDamp;");
                    s = s.replaceAll("YLHWXD", "&");
                }
                s = escapeValue(s, type);
                if (js != 0)
                    set.append(",");
                set.append(" ").append(recName).append(".").append(fieldcode.
                    trim()).append("=").
                    append(quoteFor(type)).
                    append(s).append(quoteFor(type));
                js++;
            }
        }
    }

    /**
     *	Get empty fields
     */
    private HashMap collectEmptyFields(QueryConfig qc3) throws Exception {
        HashMap except_hash = new HashMap();
        String value = null;
        String field_id = null;
        ArrayList qcfs = qc3.getFields();
        for (int i = 0; i < qcfs.size(); i++) {
            QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
            String type = qcf.type;
            field_id = qcf.id;
            String fieldcode = qcf.code;

            String s1 = null;
            String s2 = null;
            if (field_id != null) {
                s1 = request.getParameter(field_id);
            }
            if (fieldcode != null) {
                s2 = request.getParameter(fieldcode);
            }
            if (s1 != null)
                value = s1;
            else
                value = s2;

            if (value == null) {
                if (!"df".equals(type) || new DField(fieldcode, null).getValue(request) == null)
                    except_hash.put(fieldcode, null);
            }
            else if (value.trim().length() == 0 && (type == null || isNumericType(type))) {
                except_hash.put(fieldcode, value);
            }
        }
        return except_hash;
    }

    private StringBuffer buildInsert() throws Exception {
        int i = 0;
        String s = null;
        DField df = new DField(null, null);
        HashMap exceptHash = collectEmptyFields(queryConfig);
        StringBuffer sql = new StringBuffer(" insert into ");
        sql.append(queryConfig.getQueryString().trim()).append("(");
        int j = 0;
        ArrayList qcfs = queryConfig.getFields();
        for (i = 0; i < qcfs.size(); i++) {
            QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
            String fname = qcf.code;
            if (exceptHash.containsKey(fname)) {
                continue;
            }
            if (j != 0)
                sql.append(",");
            sql.append(fname);
            j++;
        }
        sql.append(")values(");
        j = 0;
        String type = null;
        String fieldcode = null;
        String field_id = null;
        for (i = 0; i < qcfs.size(); i++) {
            QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
            type = qcf.type;
            field_id = qcf.id;
            fieldcode = qcf.code;
            if (exceptHash.containsKey(fieldcode)) {
                continue;
            }
            if (type == null)
                type = "char";
            if (type.equals("df")) {
                String s1 = request.getParameter(fieldcode);
                if (s1 == null) {
                    df.setCode(fieldcode);
                    s = df.getValue(request);
                }
                else {
                    s = s1;
                }
            }
            else {
                String s1 = null;
                String s2 = null;
                if (field_id != null) {
                    s1 = request.getParameter(field_id);
                }
                if (fieldcode != null) {
                    s2 = request.getParameter(fieldcode);
                }
                if (s1 != null)
                    s = s1;
                else
                    s = s2;
            }
            if (j != 0)
                sql.append(",");
            if (s == null) {
                sql.append(" NULL ");
            }
            else if (s.trim().length() == 0 && isNumericType(type)) {
                sql.append(" NULL ");
            }
            else {
                if (type != null && type.equalsIgnoreCase("text")) {
                    s = s.replaceAll("\"", "YLHWXDquot;");
                    s = s.replaceAll("'", "''");
                    s = s.replaceAll("<", "YLHWXDlt;");
                    s = s.replaceAll(">", "YLHWXDgt;");
                    s = s.replaceAll("&", "YLHWXDamp;");
                    s = s.replaceAll("YLHWXD", "&");
                }

                s = escapeValue(s, type);
                sql.append(quoteFor(type)).append(s).append(quoteFor(type));
            }
            j++;
        }
        sql.append(")");
        return sql;
    }

    /**
     *  解析排查条件中的或者条件
     */
    private ArrayList collectOrConditions(HashMap exmap, DoRequestI request1) throws Exception {
        ArrayList list = new ArrayList();
        for (int j = 0; j < 20; j++) {
            String or_id = null;
            if (j == 0) {
                or_id = (String) exmap.get("or_id");
            }
            else {
                or_id = (String) exmap.get("or_id_" + j);
            }
            String or_code = null;
            if (j == 0) {
                or_code = (String) exmap.get("or_code");
            }
            else {
                or_code = (String) exmap.get("or_code_" + j);
            }
            String or_expr = null;
            if (j == 0) {
                or_expr = (String) exmap.get("or_expr");
            }
            else {
                or_expr = (String) exmap.get("or_expr_" + j);
            }
            String or_type = null;
            if (j == 0) {
                or_type = (String) exmap.get("or_type");
            }
            else {
                or_type = (String) exmap.get("or_type_" + j);
            }
            String orv1 = null;
            if (or_id != null) {
                orv1 = request1.getParameter(or_id);
            }
            if (orv1 != null && orv1.trim().length() > 0) {
                if (or_code == null)
                    continue;
                MyHashMap mp = new MyHashMap();
                mp.put("or_id", or_id);
                mp.put("or_code", or_code);
                mp.put("or_value", orv1);
                mp.put("or_type", or_type);
                mp.put("or_expr", or_expr);
                list.add(mp);
            }
        }
        return list;
    }

    public void buildWhere() throws Exception {
        if (debug)
            logger.debug("Do StatementBuilderForT buildCondition");
        if (this.actType.equals("INSERT") || this.actType.equalsIgnoreCase("FASTSQL") ||
            actType.equals("ADDBATCH")) {
            where.append(" ");
            return;
        }

        if (actType.equals("UPDATE") || actType.equals("DELETE")) { //解析where语句

            int conCount = 0; //条件计数器
            StringBuffer sb1 = new StringBuffer(256);
            sb1.append(" ");

            ArrayList list = new ArrayList();

            String additional_con = queryConfig.getValue("additional_con");

            ArrayList cons = queryConfig.getConditions();
            for (int i = 0; i < cons.size(); i++) {
                Condition con = (Condition) cons.get(i);

                String type = null;
                String expression = null;
                type = con.type;
                expression = con.statementCode;
                ///////或者条件
                ArrayList exmap2s = collectOrConditions(con.orValues, request);
                int ox = 0;
                if (exmap2s.size() > 0)
                    ox = 1;

                String conCode = null;
                if (con.id == null) {
                    conCode = con.code;
                }
                else {
                    conCode = con.id;
                }
                String s = request.getParameter(conCode);

                if (debug)
                    logger.
                        debug("here getConditionForT s= " + s + "  type= " +
                              type + " concode= " + conCode);

                if (s != null && s.trim().length() > 0) {
                    list.add(new ConCodeValue(conCode, s));
                    if ((s.lastIndexOf("%") != -1) && type != null &&
                        (type.equalsIgnoreCase("numeric") ||
                         type.equalsIgnoreCase("int") ||
                         type.equalsIgnoreCase("long"))) { //number+%
                    }
                    else if (s.trim().length() == 1 && s.lastIndexOf("%") != -1) { //自动消除%
                        ;
                    }
                    else {
                        if (conCount == 0) {
                            sb1.append("where ");
                            if (ox == 1)
                                sb1.append("(");
                        }
                        if (conCount != 0) {
                            sb1.append(" and ");
                            if (ox == 1)
                                sb1.append(" ( ");
                        }

                        if (expression != null) {
                            sb1.append(expression);
                        }
                        else {
                            sb1.append(queryConfig.getQueryString().trim() + "." +
                                       con.code);
                        }
                        if (s.lastIndexOf("%") != -1) {
                            sb1.append(" like ");
                        }
                        else {
                            sb1.append(con.expr); //ope
                        }
                        sb1.append(quoteFor(con.type));
                        sb1.append(escapeValue(s, con.type));
                        sb1.append(quoteFor(con.type));

                        if (ox == 1) {
                            for (int j = 0; j < exmap2s.size(); j++) {

                                MyHashMap map2 = (MyHashMap) exmap2s.get(j);
                                String orv2 = map2.get2("or_value");
                                if (orv2.equals("%"))
                                    continue;
                                sb1.append(" or  ");
                                sb1.append(map2.get2("or_code"));
                                if (orv2.lastIndexOf("%") != -1) {
                                    sb1.append(" like ");
                                }
                                else {
                                    sb1.append(map2.get2("or_expr"));
                                }
                                sb1.append(quoteFor(map2.get2("or_type")));
                                if ("datetime".equalsIgnoreCase(map2.get2("or_type"))) {
                                    orv2 = orv2.replace('/', '-');
                                    orv2 = orv2.replace('\\','-');
                                }
                                sb1.append(escapeValue(orv2, map2.get2("or_type")));
                                sb1.append(quoteFor(map2.get2("or_type")));
                            }
                            sb1.append(")");
                        }

                        conCount++;
                    }
                }
            }

            ArrayList cons2 = queryConfig.getConditions();
            for (int k = 0; k < cons2.size(); k++) {
                Condition cons3 = (Condition) cons2.get(k);
                String attr = null;
                if (cons3.id == null) {
                    attr = cons3.code;
                }
                else {
                    attr = cons3.id;
                }

                String s = request.getParameter(attr);

                if (s != null && !s.trim().equals("%")) { //返回值可以为""
                    String s4 = cons3.joinTable;
                    String s5 = cons3.joinCode;

                    if (s4 != null) {

                        if (conCount == 0)
                            throw new Exception("No conditon for UPDATE/DELETE!");
                        sb1.append(" and ");
                        sb1.append(queryConfig.getQueryString().trim() + "." +
                                   cons3.code);
                        sb1.append("=");
                        sb1.append(s4.trim() + "." + s5);
                    }
                }
            }

            if (additional_con != null && additional_con.trim().length() > 0) { //附加条件
                where.append(sb1).append(conCount == 0 ? " where " : " and ").append(additional_con);
            }
            else {
                where = sb1;
            }
            if (where.toString().trim().length() == 0) {
                throw new Exception("No conditon for UPDATE/DELETE!");
            }
            if (actType.equals("DELETE")) {
                String juese = queryConfig.getValue("fcheck");
                if (juese != null) {
                    where.append(" " + juese);
                }
            }
        }
    }

    public String getSql() throws Exception {
        if (actType.equalsIgnoreCase("FASTSQL")) {
            sql.append(request.getParameter("_statement_"));
            return sql.toString();
        }
        sql.append(head).append(from).append(set).append(where);
        if (SysPara.dbType != null &&
            SysPara.dbType.equalsIgnoreCase("mssql")) {
            return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sql.toString())));
        }
        else if (SysPara.dbType != null &&
                 SysPara.dbType.equalsIgnoreCase("mysql")) {
            return SqlUtil.a2mysql4len(SqlUtil.a2mysql4str(SqlUtil.a2mysql4int(SqlUtil.a2mysql4mid(SqlUtil.a2mysql4null(sql.toString())))));
        }

        return sql.toString();
    }

    private String quoteFor(String fs) throws Exception {
        if (fs == null)
            fs = "char";
        if (fs.equalsIgnoreCase("char") || fs.equalsIgnoreCase("datetime") ||
            fs.equalsIgnoreCase("text") || fs.equalsIgnoreCase("df"))
            return "'";

        if (fs.equalsIgnoreCase("numeric") ||
            fs.equalsIgnoreCase("double") ||
            fs.equalsIgnoreCase("int") ||
            fs.equalsIgnoreCase("long"))
            return " ";

        return " ";
    }

    private boolean isNumericType(String fs) throws Exception {
        if (fs.equalsIgnoreCase("numeric") ||
            fs.equalsIgnoreCase("double") ||
            fs.equalsIgnoreCase("int") ||
            fs.equalsIgnoreCase("long"))
            return true;

        return false;
    }

    private String escapeValue(String s, String type) throws Exception {
        if (quoteFor(type).equals("'") && SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mysql"))
            s = s.replaceAll("\\\\", "\\\\\\\\");
        if (type != null && type.equalsIgnoreCase("text"))
            return s;
        if (quoteFor(type).equals("'"))
            return s.replaceAll("'", "''");
        if (type != null && isNumericType(type) &&
            !s.trim().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?"))
            throw new Exception("invalid numeric value!");
        return s;
    }

}
