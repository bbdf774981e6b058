/*
 * Builds one INSERT, UPDATE or DELETE statement as text from a QueryConfig and the request
 * parameters, or passes a ready statement through for FASTSQL. buildHead must run first because it
 * reads act_type into actType, which every later builder method branches on. buildJoin, buildSet
 * and buildWhere then fill their own buffers by walking the config's field or condition cursor,
 * each inside a begin/end pair. build joins head, join, set and where in that order, so the parts
 * must be filled before it is called.
 */
package app.dbservice;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SqlBuilder implements SqlSource{
  /**
   * Source of every parameter value, including act_type, the role code and the FASTSQL statement
   * text.
   */
  DoRequestI request = null;
  QueryConfig config = null;
        
  //操作类型 INSERT/UPDATE/DELETE/FASTSQL
  String actType = null;
  /**
   * Statement prefix; for INSERT it is replaced whole by the complete insert statement, so the
   * other buffers only add spaces.
   */
  StringBuffer head = new StringBuffer();
  StringBuffer joinClause = new StringBuffer();
  StringBuffer setClause = new StringBuffer();
  StringBuffer whereClause = new StringBuffer();
  
  static Logger logger = Logger.getLogger(SqlBuilder.class.getName());
  StringBuffer sql = new StringBuffer();
  
  /**
   * Role of the caller from the "_code_role_" parameter; when null, the per-field role check in
   * buildSet lets every field through.
   */
  String roleCode = null;
  
  public SqlBuilder(QueryConfig config,DoRequestI request){
    this.config = config;
    this.request = request;
    roleCode =  request.getParameter("_code_role_");

  }
  
  /**
   * Sets actType and writes the prefix; an unknown or missing act_type throws here, before any
   * other part is built.
   */
  public void buildHead() throws Exception {
    actType = request.getParameter("act_type");
    if(actType == null)throw new Exception("act_type is null!");
    else if(actType.equals("INSERT")){
      head = buildInsert();
    }else if(actType.equals("UPDATE")){
      head.append(" update ");
    }else if(actType.equals("DELETE")){
      String queryString = config.getQueryString().trim();
      // For DELETE the table name goes both before and after "from"; buildJoin adds the table
      // list, giving e.g. " delete t from t , a".
      head.append(" delete ").append(queryString).append(" from "); 
    }else if(actType.equals("FASTSQL")){
      return;
    }else throw new Exception("act_type error!"+ actType);
    
  }
  
  /**
   * Lists the target table, then ", table" once for each join_table of a condition that has a
   * request value other than "%"; the map keeps a table named by two conditions from appearing
   * twice.
   */
  public void buildJoin() throws Exception{
    if(actType.equals("INSERT")){
      joinClause.append(" ");   
    }else if(actType.equals("UPDATE")||actType.equals("DELETE")){
      joinClause.append(config.getQueryString().trim());
      HashMap joinTable = new HashMap();
      config.beginGetCondition();
      while(config.fetchOneCondition()!=null){
        String conditionCode = null;
        if(config.getConditionId()==null)conditionCode = config.getConditionCode();
        else conditionCode = config.getConditionId();
        String value = request.getParameter(conditionCode);
        // These skip rules match the second loop in buildWhere, so a table is listed only when its
        // join condition is also written.
        if(value == null || value.trim().equals("%"))continue;
        String joinTableLocal = config.getConditionValue("join_table");
        if(joinTableLocal==null)continue;

        if(((String)joinTable.get(joinTableLocal.trim()))==null){
          joinClause.append(" , ");
          joinClause.append(joinTableLocal.trim()).append(" ");
          joinTable.put(joinTableLocal.trim(),joinTableLocal.trim());
        }
      }
      config.endGetCondition();

      
    }
  }
  
  public void buildSet() throws Exception{
    // Has no field code yet; it is set per field before each "df" value is read.
    DField df = new DField(null,null);
    if(actType.equals("INSERT")||actType.equals("DELETE")
         ||actType.equals("FASTSQL")){
      setClause.append(" ");
    }else{
      String queryString = config.getQueryString().trim();
      setClause.append(" set ");
      config.beginGetField();
      int index = 0;
      String value=null;
      while(config.fetchOneField()!=null){
        // Fields marked indexField="true" are never assigned, so key columns stay out of the SET
        // list.
        if(config.getFieldValue("indexField")!=null
           &&config.getFieldValue("indexField").equalsIgnoreCase("true"))continue;
        String fieldId = config.getFieldId();
        String fieldCode = config.getFieldCode();
        String fieldType = config.getFieldType();
        String fieldRole = config.getFieldValue("role");
        if(fieldType==null)fieldType = "char";
        if(fieldType!=null&&fieldType.equals("df")){
          df.setFieldCode(fieldCode);
          value = df.getFieldValue(request);
        }else{
          String id=null,code=null;
          if(fieldId!=null)id = request.getParameter(fieldId);
          if(fieldCode!=null)code = request.getParameter(fieldCode);
          // The parameter named by the field id wins over the one named by the field code when
          // both are present.
          if(id!=null)value = id;
          else value = code;
        }
        
        // The "_NULL_" and "_NA_" markers, a missing value, and a blank value for a numeric type
        // all leave the column out of the SET list rather than writing NULL.
        if(value!=null&&(value.equals("_NULL_")||value.equals("_NA_")))continue;         
        if(value==null||(value.trim().length()==0&&isNumericType(fieldType)))continue;
        
        //检查角色是否可写
        if(fieldRole!=null&&fieldRole.trim().length()>0){
          String roleC;
          if(!fieldRole.trim().endsWith(","))roleC = fieldRole.trim()+",";
          else roleC  =fieldRole.trim() ;
          if(roleCode!=null&&(","+roleC.replaceAll(" ","")).indexOf(","+roleCode.trim().replaceAll(",$","")+",")==-1)continue;
        }
        
        if(value!=null){
          //text类型: 转义引号和标记字符
          if(fieldType!=null&&fieldType.equalsIgnoreCase("text")) value = (String)value.replaceAll("\"","YLHWXDquot;")
                                                                        .replaceAll("'","''")
                                                                        .replaceAll("<","YLHWXDlt;")
                                                                        .replaceAll(">","YLHWXDgt;")
                                                                        
                                                                        .replaceAll("&","YLHWXDamp;")
                                                                        .replaceAll("YLHWXD","&");
          else value = sqlValue(value,fieldType);
          // The comma is written only after at least one assignment, since skipped fields do not
          // advance index.
          if(index!=0){
            setClause.append(",");
          }
          setClause.append(" ").append(queryString.trim()).append(".").append(fieldCode.trim()).append("=").append(getQuote(fieldType)).append(value).append(getQuote(fieldType));
          ++ index;
        }
       
      }
      config.endGetField();
    }
  }
  
  /**
   * Maps the code of each field whose request value is missing to null, and of each blank numeric
   * or untyped field to its blank value.
   */
  private HashMap collectEmptyFields(QueryConfig config) throws Exception{
    HashMap emptyFields = new HashMap();
    String value=null;
    config.beginGetField();
    while(config.fetchOneField()!=null){
      String fieldType = config.getFieldType();
      String fieldId = config.getFieldId();
      String fieldCode = config.getFieldCode();
      String id=null,code=null;
      if(fieldId!=null)id = request.getParameter(fieldId);
      if(fieldCode!=null)code = request.getParameter(fieldCode);
      if(id!=null)value = id;
      else value = code;
      if(value==null)emptyFields.put(fieldCode,null);
      else if(value!=null&&value.trim().length()==0&&(fieldType==null||isNumericType(fieldType)))emptyFields.put(fieldCode,value);
    }
    config.endGetField();
    return emptyFields;
  }
  
  /**
   * Makes two passes over the fields in the same order, first for the column list and then for the
   * values, so the nth value always lines up with the nth column; every field is included, with no
   * skipping.
   */
  private StringBuffer buildInsert() throws Exception{
    DField df = new DField(null,null);
    // Its returned map is not read here.
    collectEmptyFields(config);
    String queryString = config.getQueryString().trim();
    int index = 0;
    String value=null;
    StringBuffer str = new StringBuffer(" insert into ");
    str.append(queryString).append("(");
    config.beginGetField();
    while(config.fetchOneField()!=null){
      String fieldCode = config.getFieldCode();
      if(index!=0){
        str.append(",");
      }
      str.append(fieldCode);
      ++ index;
    }
    str.append(")values(");
    config.endGetField();
    
    config.beginGetField();
    index  = 0;
    while(config.fetchOneField()!=null){
      String fieldType = config.getFieldType();
      String fieldId = config.getFieldId();
      String fieldCode = config.getFieldCode();
      if(fieldType==null)fieldType = "char";
      if(fieldType.equals("df")){
        // For "df" fields a request parameter named by the field code takes priority, and DField
        // only supplies the value when that parameter is absent.
        value = request.getParameter(fieldCode);
        if(value==null){
          df.setFieldCode(fieldCode);
          value = df.getFieldValue(request);
        }
      }else{
        String id=null,code=null;
        if(fieldId!=null)id = request.getParameter(fieldId);
        if(fieldCode!=null)code = request.getParameter(fieldCode);
        if(id!=null)value = id;
        else value = code;
      }
      if(index!=0){
        str.append(",");
      }
      String tmp=null;
      // A missing value, or a blank value for a numeric type, is written as NULL, so the value
      // list always has as many entries as the column list.
      if(value==null)tmp = " NULL ";
      else if(value.trim().length()==0&&isNumericType(fieldType))tmp = " NULL ";
      else {
        if(fieldType!=null&&fieldType.equalsIgnoreCase("text"))value = (String)value.replaceAll("\"","YLHWXDquot;")
                                                                      .replaceAll("'","''")
                                                                      .replaceAll("<","YLHWXDlt;")
                                                                      .replaceAll(">","YLHWXDgt;")
                                                                      
                                                                      .replaceAll("&","YLHWXDamp;")
                                                                      .replaceAll("YLHWXD","&");
        else value = sqlValue(value,fieldType);
        tmp = new StringBuffer(getQuote(fieldType)).append(value).append(getQuote(fieldType)).toString();
      }
      str.append(tmp);
      ++ index;
    }
    str.append(")");
    config.endGetField();
    return str;
    
  }
  /**
   * Reads up to twenty OR alternatives for the current condition, from
   * or_id/or_code/or_expr/or_type and the suffixed names _1 to _19; a slot is kept only when the
   * parameter named by its or_id is non-blank and its or_code is set.
   */
  private ArrayList collectOrConditions(QueryConfig config,DoRequestI request) throws Exception{
    ArrayList orCon = new ArrayList();
    String value=null,code=null,id=null,type=null,expr=null;
    for(int i=0;i<20;++i){
      if(i==0)id = config.getConditionValue("or_id");
      else id = config.getConditionValue("or_id_"+i);
      if(i==0)code = config.getConditionValue("or_code");
      else code = config.getConditionValue("or_code_"+i);
      if(i==0)expr = config.getConditionValue("or_expr");
      else expr = config.getConditionValue("or_expr_"+i);
      if(i==0)type = config.getConditionValue("or_type");
      else type = config.getConditionValue("or_type_"+i);
      value = null;
      if(id!=null)value = request.getParameter(id);
      // A slot with no or_id gets a null value and is skipped, so gaps in the numbering are
      // allowed.
      if(value==null||value.trim().length()<=0)continue;
      if(code==null)continue;
      MyHashMap map = new MyHashMap();
      map.put("or_id",id);
      map.put("or_code",code);
      map.put("or_value",value);
      map.put("or_type",type);
      map.put("or_expr",expr);
      orCon.add(map);
    }
    return orCon;
  }
  /**
   * For UPDATE and DELETE builds "where" from every condition whose request value is non-blank,
   * joined by "and", then adds join equalities and the raw additional_con and fcheck texts; it
   * throws if no condition was written.
   */
  public void buildWhere() throws Exception{
    if(actType.equals("INSERT")||actType.equals("FASTSQL")){
      whereClause.append(" ");
    }else if(actType.equals("UPDATE")||actType.equals("DELETE")){
      StringBuffer str = new StringBuffer(256);
      str.append(" ");
      boolean isFirst = true;
      ArrayList conArrayList = new ArrayList();
      String value = config.getValue("additional_con");
      config.beginGetCondition();
      while(config.fetchOneCondition()!=null){
        String fieldCode = null;
        String id = null;
        String type = config.getConditionType();
        String tmp = null;
        String statement =config.getConditionValue("statement_code");
        ArrayList brothers = collectOrConditions( config, request);
        boolean hasBrothers = false;
        if(brothers.size()>0)hasBrothers = true;
        
        if(config.getConditionId()==null)id = config.getConditionCode();
        else id = config.getConditionId();
        
        String dbValue = request.getParameter(id);
        if(dbValue==null||dbValue.trim().length()<=0)continue;     
        
        conArrayList.add(new ConCodeValue(id,dbValue));
        // A numeric condition whose value holds "%" is left out, since "like" cannot be used for
        // it.
        if(dbValue.lastIndexOf("%")!=-1 
          && type!=null && (type.equalsIgnoreCase("numeric")
          ||type.equalsIgnoreCase("int")
          ||type.equalsIgnoreCase("long"))
        )continue;
        // A lone "%" means no filter and writes nothing.
        if(dbValue.trim().length()==1&&dbValue.lastIndexOf("%")!=-1)continue;
          if(isFirst){
            str.append("where ");
            // When the condition has OR alternatives, it and its alternatives are wrapped in one
            // pair of parentheses so the "or" terms bind only to this condition.
            if(hasBrothers)str.append("(");
            isFirst = false;
          }else {
            str.append(" and ");
            if(hasBrothers)str.append(" ( ");
          }
          if(statement!=null)str.append(statement);
          else str.append(new StringBuffer(config.getQueryString().trim()).append(".").append(config.getConditionCode()).toString());
          // Any "%" in the value turns the comparison into "like"; e.g. table t, code name and
          // value "ab%" give "where t.name like 'ab%'".
          if(dbValue.lastIndexOf("%")!=-1)str.append(" like ");
          else str.append(config.getConditionExpr());
          str.append(getQuote(config.getConditionType()));
          str.append(sqlValue(dbValue,config.getConditionType()));
          str.append(getQuote(config.getConditionType()));
          if(hasBrothers){
            for(int i=0;i<brothers.size();++i){
              MyHashMap map = (MyHashMap)brothers.get(i);
              String tmpDbValue = map.get2("or_value");
              // An alternative equal to "%" is skipped, so it adds no "or" term.
              if(tmpDbValue.equals("%"))continue;
              str.append(" or  ");
              str.append(map.get2("or_code"));
              if(tmpDbValue.lastIndexOf("%")!=-1)str.append(" like ");
              else str.append(map.get2("or_expr"));
              str.append(getQuote(map.get2("or_type")));
              // Date alternatives have "/" and "\" turned into "-", e.g. "2/3" into "2-3".
              if("datetime".equalsIgnoreCase(map.get2("or_type")))tmpDbValue = tmpDbValue.replace('/','-').replace('\\','-');
              str.append(sqlValue(tmpDbValue,map.get2("or_type")));
              str.append(getQuote(map.get2("or_type")));
            }
            str.append(")");
          }
      }
      config.endGetCondition();

      // Second pass adds " and table.code=jointable.join_code" for each condition with a
      // join_table, pairing with the tables that buildJoin listed.
      config.beginGetCondition();
      while(config.fetchOneCondition()!=null){
        String fieldCode = null;
        String id = null;
        String dbValue = null;
        String tmp = null;
        
        if(config.getConditionId()==null)id = config.getConditionCode();
        else id = config.getConditionId();
        
        dbValue = request.getParameter(id);
        if(dbValue==null)continue;
        if(dbValue.trim().equals("%"))continue;
          
        String joinTableTmp = config.getConditionValue("join_table");
        String joinCodeTmp = config.getConditionValue("join_code");
        if(joinTableTmp==null)continue;

          str.append(" and ");
          str.append(new StringBuffer(config.getQueryString().trim()).append(".").append(config.getConditionCode()).toString());
          str.append("=");
          str.append(new StringBuffer(joinTableTmp.trim()).append(".").append(joinCodeTmp).toString());
          
      }
      config.endGetCondition();
      
      
      if(value!=null&&value.trim().length()>0)whereClause.append(str).append(" and ").append(value);
      else whereClause = str;
      // isFirst is still true when no condition from the first pass was written, even if join
      // equalities or additional_con were added, and that case throws.
      if(whereClause.toString().trim().length()==0||isFirst
         )throw new Exception("No conditon for UPDATE/DELETE!");
      if(actType.equals("DELETE")){
        value = config.getValue("fcheck");
        if(value!=null){
          // fcheck is appended after a space with no "and", so it must carry its own connector.
          whereClause.append(" ").append(value);
        }
      }
        
    }else {
      //actType nothing to do
    }
  }
  public String build() throws Exception{
    // FASTSQL runs the "_statement_" parameter text as it stands; for mssql every statement is
    // further passed through the three SqlUtil rewrites.
    if(actType.equals("FASTSQL")){
      sql.append(request.getParameter("_statement_"));
    }else {
      sql.append(head).append(joinClause).append(setClause).append(whereClause);
    }
    if(SysPara.dbType!=null&&SysPara.dbType.equalsIgnoreCase("mssql")){
      return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sql.toString())));
    }else return sql.toString();
  }
  
  
  /**
   * Values of char, datetime, text and df types, and of a null type, are quoted with "'"; every
   * other type gets a space on each side instead.
   */
  private String getQuote(String fieldType) throws Exception{
    if(fieldType==null)fieldType = "char";
    if(fieldType.equalsIgnoreCase("char")
        ||fieldType.equalsIgnoreCase("datetime")
        ||fieldType.equalsIgnoreCase("text")
        ||fieldType.equalsIgnoreCase("df")
      )return "'";
    else if(fieldType.equalsIgnoreCase("numeric")
        ||fieldType.equalsIgnoreCase("double")
        ||fieldType.equalsIgnoreCase("int")
        ||fieldType.equalsIgnoreCase("long")
    )return " ";
    else return " ";
  }
  
  
  /**
   * A null type here throws, so callers default it to "char" first.
   */
  private boolean isNumericType(String fieldType)throws Exception{
    if(fieldType.equalsIgnoreCase("numeric")
        ||fieldType.equalsIgnoreCase("double")
        ||fieldType.equalsIgnoreCase("int")
        ||fieldType.equalsIgnoreCase("long")
    )return true;
    else return false;
  }
  
  /**
   * Quoted values get quotes doubled, and on mysql backslashes doubled first, e.g. "O'Hara"
   * becomes "O''Hara"; unquoted values must be a plain decimal or exponent number such as "-3.5",
   * ".5" or "1e3", and anything else, including a blank, throws.
   */
  private String sqlValue(String value,String fieldType) throws Exception{
    if(getQuote(fieldType).equals("'")&&SysPara.dbType!=null&&SysPara.dbType.equalsIgnoreCase("mysql"))value=value.replaceAll("\\\\","\\\\\\\\");
    if(getQuote(fieldType).equals("'"))return value.replaceAll("'","''");
    if(!value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))throw new Exception("invalid numeric value: "+value);
    return value;
  }
}
