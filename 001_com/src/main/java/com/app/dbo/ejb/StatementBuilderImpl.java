/*
 * Assembles the text of an INSERT, UPDATE or DELETE statement from the configured table, fields
 * and conditions plus the request parameters, inlining each value as a literal. buildHead must run
 * first because it sets actType, which buildFrom, buildSetClause, buildWhere and getSql all read.
 * Each of those methods fills its own buffer (head, from, set, where). getSql joins the four
 * buffers and passes the result through SqlUtil rewrites for the configured database type. FASTSQL
 * skips all of this and returns the "_statement_" parameter as given. Values are quoted by
 * quoteFor and escaped or checked by escapeValue according to the field type.
 */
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
    /**
     * For INSERT and ADDBATCH this buffer is replaced by the complete insert text, so from, set
     * and where add only spaces.
     */
    StringBuffer head = new StringBuffer();
    StringBuffer from = new StringBuffer();
    StringBuffer set = new StringBuffer();
    StringBuffer where = new StringBuffer();

    static Logger logger = Logger.getLogger(StatementBuilderImpl.class.getName());
    /**
     * getSql appends into this buffer rather than resetting it.
     */
    StringBuffer sql = new StringBuffer();
    /**
     * Role code from "_code_role_"; when it is null, the field role filter in buildSetClause is
     * not applied.
     */
    String roleCode = null; //角色代码

    boolean debug = false;

    public StatementBuilderImpl(QueryConfig queryConfig, DoRequestI request) {
        this.queryConfig = queryConfig;
        this.request = request;

        roleCode = request.getParameter("_code_role_");

        try {
            // A failure reading the setting leaves debug false.
            debug = SysPara.getBoolConfig("debugConnection", false);
        } catch (Exception e) {}
    }

    public void buildHead() throws Exception {
        this.actType = request.getParameter("act_type");
        if (actType == null) {
            throw new Exception("act_type is null!");
        }
        // ADDBATCH produces the same insert statement as INSERT.
        if (actType.equals("INSERT") || actType.equals("ADDBATCH")) {
            head = buildInsert();
        }
        else if (actType.equals("UPDATE")) {
            head.append(" update ");
        }
        else if (actType.equals("DELETE")) {

            // DELETE uses the plain "delete from" form when java.version starts with "1.8", when
            // SysPara.isLinux is set, or when accessDriver is "ucanaccess". Otherwise the table
            // name is repeated, as in "delete T from".
            int is_java8_flag = 0;
            String javaVersion = System.getProperty("java.version");
            if (javaVersion.startsWith("1.8")) {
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
            // FASTSQL adds nothing, because getSql returns the request's own statement.
            ; //no order
        }
        else {
            throw new Exception("act_type error!" + actType);
        }
    }

    public void buildFrom() throws Exception {
        if (actType.equals("INSERT") || actType.equals("ADDBATCH")) {
            // Insert text is already complete in head.
            from.append(" ");
        }
        else if (actType.equals("UPDATE") || actType.equals("DELETE")) {
            // After the table name, each join table of a condition whose parameter is present and
            // not just "%" is added once. For example, table "A" with two such conditions joining
            // "B" gives "A , B ", because htable remembers tables already listed.
            from.append(queryConfig.getQueryString().trim());
            HashMap htable = new HashMap();
            ArrayList cons = queryConfig.getConditions();
            for (int i = 0; i < cons.size(); i++) {
                Condition con = (Condition) cons.get(i);
                String conCode = null;
                if (con.id == null) {
                    conCode = con.code;
                }
                else {
                    conCode = con.id;
                }

                String value = request.getParameter(conCode);
                if (value != null && !value.trim().equals("%")) { //返回值可以为"",可以有索引
                    String joinTable = con.joinTable;
                    if (joinTable != null) {
                        String tv = (String) htable.get(joinTable.trim());
                        if (tv == null) {
                            from.append(" , ");
                            from.append(joinTable.trim()).append(" ");
                            htable.put(joinTable.trim(), joinTable.trim());
                        }
                    }
                }
            }
        }
    }

    public void buildSetClause() throws Exception {
        String value = null;
        String type = null;
        DField df = new DField(null, null);
        if (debug)
            logger.debug("Do StatementBuilderForT buildSetString");
        // Only UPDATE gets a set list; the other types contribute a space and stop here.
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
            // Fields with indexField "true" are never assigned.
            if (qcf.indexField != null &&
                qcf.indexField.equalsIgnoreCase("true")) {
                continue;
            }
            String field_id = qcf.id;
            String fieldcode = qcf.code;
            type = qcf.type;
            String field_role = qcf.role;
            // A field with no type is treated as char, and so is quoted.
            if (type == null)
                type = "char";
            if (type != null && type.equals("df")) {
                df.setCode(fieldcode);
                value = df.getValue(request);
            }
            else {
                String idValue = null;
                String codeValue = null;
                if (field_id != null) {
                    idValue = request.getParameter(field_id);
                }
                if (fieldcode != null) {
                    codeValue = request.getParameter(fieldcode);
                }
                // The parameter named by the field's id takes priority over the one named by its
                // code.
                if (idValue != null)
                    f = idValue;
                else
                    f = codeValue;

                value = f;
            }
            if (debug)
                logger.debug("setString: field_id=" + field_id +
                             " fieldcode=" + fieldcode +
                             " field_type=" + type + " v=[" + value +
                             "]" + " role=" + field_role + " code_role=" + roleCode);
            // The value "_NULL_", any value containing "_NA_", and a blank value for a numeric
            // type each leave the field out. A null value passes the role check but is dropped at
            // the value check below, so it is also never assigned.
            if (value != null && value.equals("_NULL_")) {
                continue;
            }
            else if (value != null && value.indexOf("_NA_") != -1) {
                continue;
            }
            else if (value == null) {
                ;
            }
            else if (value.trim().length() == 0 && isNumericType(type)) {
                continue;
            }
            // A field with roles is kept only if the caller's role is in its comma list. For
            // example, role "A, B" becomes ",A,B," and role code "B" is looked up as ",B,", so the
            // field is kept, while role code "C" skips it. A trailing comma on the role code is
            // removed before the lookup.
            if (field_role != null && field_role.trim().length() > 0) { //角色过滤条件
                String roleList = null;
                if (!field_role.trim().endsWith(",")) {
                    roleList = field_role.trim() + ",";
                }
                else {
                    roleList = field_role.trim();
                }
                if (roleCode != null) { // 角色代码
                    if (("," + roleList.replaceAll(" ", "")).indexOf("," + roleCode.trim().replaceAll(",$", "") + ",") == -1) {
                        continue;
                    }
                }
            }
            if (value != null) {
                // Text values become HTML entities in two steps: each character is first replaced
                // by a marker plus an entity name, then the marker becomes "&". The "&" pass runs
                // after the others and the marker holds no "&", so only original ampersands become
                // "&amp;". For example, a<b & 'c' gives a&lt;b &amp; ''c''. escapeValue returns
                // text with no further quote doubling.
                if (type != null && type.equalsIgnoreCase("text")) {
                    value = value.replaceAll("\"", "YLHWXDquot;");
                    value = value.replaceAll("'", "''");
                    value = value.replaceAll("<", "YLHWXDlt;");
                    value = value.replaceAll(">", "YLHWXDgt;");
                    value = value.replaceAll("&", "YLHWXDamp;");
                    value = value.replaceAll("YLHWXD", "&");
                }
                value = escapeValue(value, type);
                // js counts the assignments already written, so a comma goes before every
                // assignment except the first.
                if (js != 0)
                    set.append(",");
                set.append(" ").append(recName).append(".").append(fieldcode.
                    trim()).append("=").
                    append(quoteFor(type)).
                    append(value).append(quoteFor(type));
                js++;
            }
        }
    }

    /**
     *	Get empty fields
     */
    private HashMap collectEmptyFields(QueryConfig qc3) throws Exception {
        // Maps the code of each field to leave out of the insert. A field is left out when its
        // value is null, except a df field whose DField value is non-null. It is also left out
        // when its value is blank and its type is null or numeric. A null type counts here,
        // although buildInsert later treats it as char.
        HashMap except_hash = new HashMap();
        String value = null;
        String field_id = null;
        ArrayList qcfs = qc3.getFields();
        for (int i = 0; i < qcfs.size(); i++) {
            QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
            String type = qcf.type;
            field_id = qcf.id;
            String fieldcode = qcf.code;

            String idValue = null;
            String codeValue = null;
            if (field_id != null) {
                idValue = request.getParameter(field_id);
            }
            if (fieldcode != null) {
                codeValue = request.getParameter(fieldcode);
            }
            if (idValue != null)
                value = idValue;
            else
                value = codeValue;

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
        String value = null;
        DField df = new DField(null, null);
        // Both loops below skip the same codes, so the column list and the value list keep the
        // same count and order. For example, fields a, b, c with b left out give "insert into
        // T(a,c)values(...)".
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
            // For df fields the request parameter named by the code wins, and the DField value is
            // used only when it is absent.
            if (type.equals("df")) {
                String codeValue = request.getParameter(fieldcode);
                if (codeValue == null) {
                    df.setCode(fieldcode);
                    value = df.getValue(request);
                }
                else {
                    value = codeValue;
                }
            }
            else {
                String idValue = null;
                String codeValue = null;
                if (field_id != null) {
                    idValue = request.getParameter(field_id);
                }
                if (fieldcode != null) {
                    codeValue = request.getParameter(fieldcode);
                }
                if (idValue != null)
                    value = idValue;
                else
                    value = codeValue;
            }
            if (j != 0)
                sql.append(",");
            // Null values, and blank values of numeric type, are written as unquoted NULL.
            if (value == null) {
                sql.append(" NULL ");
            }
            else if (value.trim().length() == 0 && isNumericType(type)) {
                sql.append(" NULL ");
            }
            else {
                if (type != null && type.equalsIgnoreCase("text")) {
                    value = value.replaceAll("\"", "YLHWXDquot;");
                    value = value.replaceAll("'", "''");
                    value = value.replaceAll("<", "YLHWXDlt;");
                    value = value.replaceAll(">", "YLHWXDgt;");
                    value = value.replaceAll("&", "YLHWXDamp;");
                    value = value.replaceAll("YLHWXD", "&");
                }

                value = escapeValue(value, type);
                sql.append(quoteFor(type)).append(value).append(quoteFor(type));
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
        // Scans 20 slots: slot 0 reads the keys "or_id", "or_code", "or_expr" and "or_type", and
        // slot j reads the same keys with "_" and j appended, such as "or_id_3". A slot is kept
        // only when the request holds a non-blank value for its or_id and the slot has an or_code.
        // Empty slots do not end the scan.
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
            String orValue = null;
            if (or_id != null) {
                orValue = request1.getParameter(or_id);
            }
            if (orValue != null && orValue.trim().length() > 0) {
                if (or_code == null)
                    continue;
                MyHashMap orCondition = new MyHashMap();
                orCondition.put("or_id", or_id);
                orCondition.put("or_code", or_code);
                orCondition.put("or_value", orValue);
                orCondition.put("or_type", or_type);
                orCondition.put("or_expr", or_expr);
                list.add(orCondition);
            }
        }
        return list;
    }

    public void buildWhere() throws Exception {
        if (debug)
            logger.debug("Do StatementBuilderForT buildCondition");
        // INSERT, ADDBATCH and FASTSQL get no where clause; the FASTSQL check here ignores case.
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
                ArrayList orConditions = collectOrConditions(con.orValues, request);
                // ox marks that this condition opens a parenthesized group for its OR
                // alternatives.
                int ox = 0;
                if (orConditions.size() > 0)
                    ox = 1;

                String conCode = null;
                if (con.id == null) {
                    conCode = con.code;
                }
                else {
                    conCode = con.id;
                }
                String value = request.getParameter(conCode);

                if (debug)
                    logger.
                        debug("here getConditionForT s= " + value + "  type= " +
                              type + " concode= " + conCode);

                // Conditions with a missing or blank parameter add nothing here.
                if (value != null && value.trim().length() > 0) {
                    list.add(new ConCodeValue(conCode, value));
                    // A "%" in a numeric condition, or a value that is just "%", adds no
                    // predicate, so that condition does not filter.
                    if ((value.lastIndexOf("%") != -1) && type != null &&
                        (type.equalsIgnoreCase("numeric") ||
                         type.equalsIgnoreCase("int") ||
                         type.equalsIgnoreCase("long"))) { //number+%
                    }
                    else if (value.trim().length() == 1 && value.lastIndexOf("%") != -1) { //自动消除%
                        ;
                    }
                    else {
                        // The first predicate opens with "where" and later ones join with "and",
                        // each followed by "(" when OR alternatives follow.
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
                        // Any "%" in the value switches the comparison to like; otherwise the
                        // condition's own operator is used.
                        if (value.lastIndexOf("%") != -1) {
                            sb1.append(" like ");
                        }
                        else {
                            sb1.append(con.expr); //ope
                        }
                        sb1.append(quoteFor(con.type));
                        sb1.append(escapeValue(value, con.type));
                        sb1.append(quoteFor(con.type));

                        if (ox == 1) {
                            // Each kept alternative is added as "or code op value"; an alternative
                            // whose value is just "%" is skipped. The group is closed even when
                            // every alternative was skipped.
                            for (int j = 0; j < orConditions.size(); j++) {

                                MyHashMap orCondition = (MyHashMap) orConditions.get(j);
                                String orValue = orCondition.get2("or_value");
                                if (orValue.equals("%"))
                                    continue;
                                sb1.append(" or  ");
                                sb1.append(orCondition.get2("or_code"));
                                if (orValue.lastIndexOf("%") != -1) {
                                    sb1.append(" like ");
                                }
                                else {
                                    sb1.append(orCondition.get2("or_expr"));
                                }
                                sb1.append(quoteFor(orCondition.get2("or_type")));
                                // In datetime alternatives, both "/" and "\" become "-" before
                                // quoting.
                                if ("datetime".equalsIgnoreCase(orCondition.get2("or_type"))) {
                                    orValue = orValue.replace('/', '-');
                                    orValue = orValue.replace('\\','-');
                                }
                                sb1.append(escapeValue(orValue, orCondition.get2("or_type")));
                                sb1.append(quoteFor(orCondition.get2("or_type")));
                            }
                            sb1.append(")");
                        }

                        conCount++;
                    }
                }
            }

            // Uses the same parameter test as buildFrom, so each joined condition adds an equality
            // between the table's column and the join table's column.
            ArrayList cons2 = queryConfig.getConditions();
            for (int k = 0; k < cons2.size(); k++) {
                Condition cons3 = (Condition) cons2.get(k);
                String conCode = null;
                if (cons3.id == null) {
                    conCode = cons3.code;
                }
                else {
                    conCode = cons3.id;
                }

                String value = request.getParameter(conCode);

                if (value != null && !value.trim().equals("%")) { //返回值可以为""
                    String joinTable = cons3.joinTable;
                    String joinCode = cons3.joinCode;

                    if (joinTable != null) {

                        // A join predicate alone cannot form the where clause: at least one value
                        // condition must already be present.
                        if (conCount == 0)
                            throw new Exception("No conditon for UPDATE/DELETE!");
                        sb1.append(" and ");
                        sb1.append(queryConfig.getQueryString().trim() + "." +
                                   cons3.code);
                        sb1.append("=");
                        sb1.append(joinTable.trim() + "." + joinCode);
                    }
                }
            }

            // additional_con is appended as given, introduced by " where " or " and " depending on
            // whether any condition was written.
            if (additional_con != null && additional_con.trim().length() > 0) { //附加条件
                where.append(sb1).append(conCount == 0 ? " where " : " and ").append(additional_con);
            }
            else {
                where = sb1;
            }
            // sb1 holds only a space when nothing was added, so an UPDATE or DELETE with no
            // conditions and no additional_con throws here.
            if (where.toString().trim().length() == 0) {
                throw new Exception("No conditon for UPDATE/DELETE!");
            }
            if (actType.equals("DELETE")) {
                // For DELETE, the fcheck text is appended as given after the rest of the clause.
                String juese = queryConfig.getValue("fcheck");
                if (juese != null) {
                    where.append(" " + juese);
                }
            }
        }
    }

    public String getSql() throws Exception {
        if (actType.equalsIgnoreCase("FASTSQL")) {
            // The "_statement_" parameter is returned as given, with no quoting or rewriting.
            sql.append(request.getParameter("_statement_"));
            return sql.toString();
        }
        sql.append(head).append(from).append(set).append(where);
        if (SysPara.dbType != null &&
            SysPara.dbType.equalsIgnoreCase("mssql")) {
            // The SqlUtil rewrites apply from the innermost outward: for mssql the "null" variant
            // runs first, then "mid", then "int".
            return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sql.toString())));
        }
        else if (SysPara.dbType != null &&
                 SysPara.dbType.equalsIgnoreCase("mysql")) {
            return SqlUtil.a2mysql4len(SqlUtil.a2mysql4str(SqlUtil.a2mysql4int(SqlUtil.a2mysql4mid(SqlUtil.a2mysql4null(sql.toString())))));
        }

        return sql.toString();
    }

    /**
     * char, datetime, text, df and a null type are quoted with "'"; numeric and any other type
     * name get a space, so unknown types are inlined unquoted.
     */
    private String quoteFor(String type) throws Exception {
        if (type == null)
            type = "char";
        if (type.equalsIgnoreCase("char") || type.equalsIgnoreCase("datetime") ||
            type.equalsIgnoreCase("text") || type.equalsIgnoreCase("df"))
            return "'";

        if (type.equalsIgnoreCase("numeric") ||
            type.equalsIgnoreCase("double") ||
            type.equalsIgnoreCase("int") ||
            type.equalsIgnoreCase("long"))
            return " ";

        return " ";
    }

    /**
     * type must be non-null. The four names are matched ignoring case.
     */
    private boolean isNumericType(String type) throws Exception {
        if (type.equalsIgnoreCase("numeric") ||
            type.equalsIgnoreCase("double") ||
            type.equalsIgnoreCase("int") ||
            type.equalsIgnoreCase("long"))
            return true;

        return false;
    }

    /**
     * For quoted types under mysql, backslashes are doubled first. Text is then returned as-is,
     * and other quoted types get their single quotes doubled. Numeric values must match the
     * pattern, so "-1.5e3", ".5" and "3." pass while "1,000" throws. Other unquoted types are
     * returned unchanged.
     */
    private String escapeValue(String value, String type) throws Exception {
        if (quoteFor(type).equals("'") && SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mysql"))
            value = value.replaceAll("\\\\", "\\\\\\\\");
        if (type != null && type.equalsIgnoreCase("text"))
            return value;
        if (quoteFor(type).equals("'"))
            return value.replaceAll("'", "''");
        if (type != null && isNumericType(type) &&
            !value.trim().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?"))
            throw new Exception("invalid numeric value!");
        return value;
    }

}
