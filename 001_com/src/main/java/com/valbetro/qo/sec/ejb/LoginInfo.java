/*
 * Holds one operator's login state for a web session and fills it during init. init loads the
 * operator's dm_oper row and rejects missing, duplicate or unregistered operators. From the
 * 8-digit area code and the level it derives LIKE patterns and logon codes, finds the pending team
 * and member areas, and expands the role's actions. It then merges memo key=value pairs into hp
 * and copies the results into HttpSession attributes. createAreaJs and getDmAreaJson read
 * area_pattern, so they rely on init having run computeAreaPattern first, while getJsFile creates
 * per-key JS files through a pluggable controller and caches the names.
 */
package com.valbetro.qo.sec.ejb;

import com.alibaba.fastjson.JSON;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.SysParaDao;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;

public class LoginInfo
  implements Serializable  {
  /**
   * Fully qualified name of a SignOnControllerI implementation that getJsFile loads through the
   * context class loader and instantiates with its no-arg constructor; when null or blank,
   * getJsFile never creates files.
   */
  public String appLoginClass=null; 
  //登录密码
  public String passwd=null;
  /**
   * Filled from the style column of the dm_oper row in init and published as the session attribute
   * cur_oper_style.
   */
  public String style="";
  //登录人员编码
  public String code_oper=null;
  //登录人员所属区域编码（8位）
  public String code_area=null;
  /**
   * 区域级别，取自 dm_oper 的 id_arealevel
   */
  public int level=1; 

  /**
   * SQL LIKE patterns built from prefixes of code_area; for code_area 12345678 at level 1,
   * area_pattern is 12345678, area2 is 123456%, area3 is 1234% and area4 is 12%.
   */
  public String area_pattern=null;//区县
  public String area2_pattern=null;//地市
  public String area3_pattern=null;//省份
  public String area4_pattern=null;//大区
 
  //生成区域 js 文件名时使用的区域前缀
  public String area_patterns=null;
  /**
   * Prefixes of code_area padded with zeros back to 8 digits, or "%" above the operator's level;
   * at level 2 with 12345678 they are %, 12345600, 12340000 and 12000000.
   */
  public String area_logon=null;//区县
  public String area2_logon=null;//地市
  public String area3_logon=null;//省份
  public String area4_logon=null;//片区 大区
  public String error=null;
  
  //用户所在区域名称
  public String name_area=null;
  public String name_area2=null;
  public String name_area3=null;
  public String name_area4=null;
  
  // 角色名称
  public String name_role;
  // 角色编码
  public String code_role;
  
  //待定职员所在区域编码
  public String area_member; 
  //待定组所在地市的匹配串
  public String area_team; 
  public boolean hasCrypt=false;
  
  /**
   * Filled by computeRoleActions; it holds either the single key "00" or the role's action codes,
   * each mapped to itself.
   */
  private HashMap actions=new HashMap(); 
  //存储当期工号所具备权限对应的 有效的 权限类
  private HashMap actionClass=new HashMap(); 
  
 //按键缓存 createJsFile 生成的 js 文件名
 private HashMap jsFileCache = new HashMap(); 
 
 //createAreaJs 生成的区域 js 文件名
 public String oper_js=null;
 
 //区域字典的 json 串，由 getDmAreaJson 生成
 public String dmAreaJson=null;

 public String domain=null;
 public String domainPath=null;

	public SysParaDao sysparado = null;

 static Logger logger = Logger.getLogger(LoginInfo.class.getName());

 /**
   * 登录工号的 dm_oper 记录及 memo 中的附加参数
   */
 public MyHashMap hp = new MyHashMap();
 
	/**
	 * Reads through hp.get2; before init, hp is an empty map, and afterwards it is the operator's
	 * dm_oper row plus the memo pairs.
	 */
	public String get(String key) {
		return (String) this.hp.get2(key);
	}

	public void put(String key, String value) {
		this.hp.put(key, value);
	}

	public HashMap getActions() {
		return this.actions;
	}

 public HashMap getActionClass() {
		return this.actionClass;
	}
 
	/**
	 * A cache hit returns immediately. On a miss a new controller instance is created, and only a
	 * non-null result is cached, so failures and nulls are retried on the next call. With no
	 * appLoginClass the method returns null without caching.
	 */
	public String getJsFile(String key) {
		String value = (String) this.jsFileCache.get(key);
		if (value != null) {
			return value;
		}
		if ((this.appLoginClass != null) && (this.appLoginClass.trim().length() > 0)) {
			try {
				// Loaded reflectively on every cache miss; any class-loading, instantiation, cast
				// or createJsFile exception is logged and turned into a null result.
				SignOnControllerI appLoginController = (SignOnControllerI) Thread
						.currentThread().getContextClassLoader()
						.loadClass(this.appLoginClass).newInstance();
				value = appLoginController.createJsFile(key);
			} catch (Exception e) {
				logger.error(new StringBuffer("getJsFile  ").append(
						e.toString()).toString());
				return null;
			} 
			if (value == null) {
				return null;
			}
			this.jsFileCache.put(key, value);
		}
		return value;
	}

	/**
	 * Selects the dm_area rows visible under area_pattern and turns each into an {id,pId,name}
	 * node. It then writes JavaScript variables listing the codes and names of a three-level tree
	 * into a new file under WebRoot/audio. oper_js is set only when the query and the write both
	 * succeed; otherwise the error is logged and oper_js keeps its old value.
	 */
	public void createAreaJs() {
		  //地域根节点
		  String areaDepID = "10000000";
		  //一级区域编码、名称（detp_code / detp_name）
		  String area_member = "";
		  String area_member_name = "";
		  //二级区域编码、名称（team_code_xxx / team_name_xxx）
		  String area_team="";
		  String area_team_name="";
		  //三级区域编码、名称（area_code_xxx / area_name_xxx）
		  String strAreaMember = "";
		  String strAreaMemberName = "";
		  
		 // The millisecond timestamp makes each call produce a new file; area_patterns 1234 gives
		 // dm_area_1234_<millis>.js.
		 String createJsFileName = "dm_area_" + area_patterns + "_" + System.currentTimeMillis() + ".js";
		 String createjsFilePath = SysPara.baseRealParentPath + "WebRoot" + SysPara.pathSep + "audio";
		 File file = null;
		 File path=new File(createjsFilePath);
		 file = new File(path + SysPara.pathSep + createJsFileName); 
		  HashMap oneleverObj = new HashMap();
		  ArrayList multipleRows=null;
		  ArrayList queryResultHash=null;
		  ArrayList newMemenu = new ArrayList();
		  String sql = "";
         try{
		  boolean bool1 = false;
		  boolean bool_area_2 = false;
		  boolean bool_area_all = false;
		 // The scope is chosen from where the '%' sits in area_pattern: "%" or "10%" selects every
		 // row whose 3rd–4th characters of code_area are not 00 (MySQL mid is 1-based); index 4 is
		 // the level-3 form such as 1234%, index 6 the level-2 form such as 123456%, and no '%'
		 // the exact level-1 code.
		 if ("10%".equals(area_pattern) || "%".equals(area_pattern)) {
			        sql = "select id_area,code_area,name_area,code_area2,name_area2,code_area3,name_area3 from dm_area where mid(code_area,3,2)<>'00'";
			    } else if (bool1 = area_pattern.indexOf("%") == 4) {
			      sql = "select id_area,code_area,name_area,code_area2,name_area2,code_area3,name_area3 from dm_area where ( code_area like '" +
			        area_pattern + "' and mid(code_area3,3,2)<>'00' ) or code_area3='10010000'";
			    } else if (bool_area_2 = area_pattern.indexOf("%") == 6) {
			      // Besides the 6-digit prefix match, the 4-digit parent is added; 123456% also
			      // selects 12340000.
			      sql = "select id_area,code_area,name_area,code_area2,name_area2,code_area3,name_area3 from dm_area where code_area like '" +
			        area_pattern + "' or code_area='" + 
			        area_pattern.substring(0, 4) + "0000'" + " or code_area3='10010000'";
			    }
			    else if (bool_area_all = area_pattern.indexOf("%") == -1) {
			      // Adds the exact code's parents at both padded lengths; 12345678 also selects
			      // 12345600 and 12340000.
			      sql = "select id_area,code_area,name_area,code_area2,name_area2,code_area3,name_area3 from dm_area where code_area like '" + 
			        area_pattern + "' or code_area='" + 
			        area_pattern.substring(0, 6) + "00" + "'" + " or code_area='" + 
			        area_pattern.substring(0, 4) + "0000'" + " or code_area3='10010000'";

			    }
          QueryService queryService1 = new QueryService();
          QueryRequestLocal queryRequest = new QueryRequestLocal("qo_fastsql");	
           queryRequest.setParameter("_statement_", sql);
          multipleRows = queryService1.getMultipleRows(queryRequest);
          // The first element of the returned list holds the row list for the statement.
          queryResultHash = (ArrayList) multipleRows.get(0);
          
          
          if(queryResultHash==null) queryResultHash = new ArrayList();
          oneleverObj = new HashMap();
 
         
          for(int i=0;i<queryResultHash.size();i++){
  	   
        		MyHashMap aMyHashMap = (MyHashMap)queryResultHash.get(i);
        		//省中心
        		if(aMyHashMap.get2("id_area").endsWith("0000")){
        			oneleverObj.put("id", aMyHashMap.get2("id_area"));
        			oneleverObj.put("pId", "10000000");
        			oneleverObj.put("name", aMyHashMap.get2("name_area3"));
        		}else 
        			//市中心
        			if (aMyHashMap.get2("id_area").endsWith("00")){
        			oneleverObj.put("id", aMyHashMap.get2("id_area"));
        			oneleverObj.put("pId", aMyHashMap.get2("code_area3"));
        			oneleverObj.put("name", aMyHashMap.get2("name_area2"));
        		}else{
        			//分中心
        			oneleverObj.put("id", aMyHashMap.get2("id_area"));
        			oneleverObj.put("pId", aMyHashMap.get2("code_area2"));
        			oneleverObj.put("name", aMyHashMap.get2("name_area"));
        		}
  	       
          newMemenu.add(oneleverObj);
          // A fresh map is created after each add so every list entry is a separate node.
          oneleverObj = new HashMap();
          new MyHashMap();
 	   
        }
    } catch (Exception e) {
      logger.error(new StringBuffer("职员列表获取失败: ").append(e.toString()).toString());
      return;
    }

    // Round-trips through a fastjson string into a json-lib JSONArray so nodes can be read by
    // index with getString.
    JSONArray jsonArray = JSONArray.fromObject(JSON.toJSONString(newMemenu));
    FileWriter fileWrite = null;
    try {
      // Opened in append mode; since the name carries a timestamp, the file is normally new.
      fileWrite = new FileWriter(file, true);

      for (int j = 0; j < jsonArray.size(); j++) {
        // Three nested scans over all nodes: top-level nodes have pId equal to the root, their
        // children are matched by pId, and their grandchildren likewise. Each child produces a
        // line such as var area_code_12345600='12345678,12345679,'; with a trailing comma.
        if (areaDepID.equals(jsonArray.getJSONObject(j).getString("pId"))) {
          area_member += jsonArray.getJSONObject(j).getString("id") + ",";
          area_member_name += jsonArray.getJSONObject(j).getString("name") + ",";
          for (int k = 0; k < jsonArray.size(); k++) {
            if (!jsonArray.getJSONObject(j).getString("id").equals(jsonArray.getJSONObject(k).getString("pId")))
              continue;
            area_team += jsonArray.getJSONObject(k).getString("id") + ",";
            area_team_name += jsonArray.getJSONObject(k).getString("name") + ",";
            for (int m = 0; m < jsonArray.size(); m++) {
              if (!jsonArray.getJSONObject(k).getString("id").equals(jsonArray.getJSONObject(m).getString("pId")))
                continue;
              strAreaMember += jsonArray.getJSONObject(m).getString("id") + ",";
              strAreaMemberName += jsonArray.getJSONObject(m).getString("name") + ",";
            }
            fileWrite.write(new StringBuffer("var area_code_")
              .append(jsonArray.getJSONObject(k).getString("id"))
              .append("='").append(strAreaMember).append("';")
              .append("\r\n").toString());
            fileWrite.write(new StringBuffer("var area_name_")
            .append(jsonArray.getJSONObject(k).getString("id"))
            .append("='").append(strAreaMemberName).append("';")
            .append("\r\n").toString());
            // Resets the grandchild lists so the next child starts empty; a child without
            // grandchildren still gets a variable holding an empty string.
            strAreaMember = "";
            strAreaMemberName = "";
          }

          fileWrite.write(new StringBuffer("var team_code_")
          .append(jsonArray.getJSONObject(j).getString("id"))
          .append("='").append(area_team).append("';")
          .append("\r\n").toString());
          fileWrite.write(new StringBuffer("var team_name_")
          .append(jsonArray.getJSONObject(j).getString("id"))
          .append("='").append(area_team_name).append("';")
          .append("\r\n").toString());
          // Reset here so each top-level node's team_code_ and team_name_ lists contain only its
          // own children.
          area_team = "";
          area_team_name = "";
        }
      }

      // The top-level id and name lists are written once, after every team and area variable.
      fileWrite.write(new StringBuffer("var detp_code='").append(area_member).append("';").append("\r\n").toString());
      fileWrite.write(new StringBuffer("var detp_name='").append(area_member_name).append("';").append("\r\n").toString());

      // Closed here on the success path; the catch below closes it when a write fails.
      fileWrite.close();
    } catch (IOException ioException) {
      logger.error(new StringBuffer().append(file).append(" 文件写入失败！").append(ioException.toString()).toString());
      if (fileWrite != null) {
        try {
          fileWrite.close();
        } catch (IOException closeException) {
          logger.error(closeException.toString());
        }
      }
      return;
    }

    // Recorded only after the whole file has been written, so a failed write leaves the previous
    // name in place.
    this.oper_js = createJsFileName;
    // Clears the row and node lists once the file is done; these lists are non-null here because
    // the query step succeeded.
    multipleRows.clear();
    queryResultHash.clear();
    newMemenu.clear();
  }

  /**
   * Builds three code-to-name maps, detp keyed by code_area3, team by code_area2 and area by
   * code_area, and stores them as one JSON object in dmAreaJson. It needs area_pattern set by
   * init; a null pattern makes the indexOf calls throw.
   */
  public String getDmAreaJson() throws Exception {
	    String detp_code = "";
	    String detp_name = "";
	    String json="";
	    new MyHashMap();

	    // Uses the same '%' position scheme as createAreaJs: 4 filters on code_area3, 6 on
	    // code_area2, none on the exact code_area, and any other position (such as "%" or "12%")
	    // takes every row except 10000000.
	    boolean bool1 = area_pattern.indexOf("%") == 4;
	    boolean bool_area_2 = area_pattern.indexOf("%") == 6;
	    boolean bool_area_all= area_pattern.indexOf("%") == -1;
	    String sql="select code_area,code_area2,code_area3,name_area,name_area2,name_area3 from dm_area";
	    if(bool1){
	    	sql=sql+" where code_area3 like '"+area_pattern+"' or code_area3='10010000' order by code_area asc";
	    }else if(bool_area_2){
	    	sql=sql+" where code_area2 like '"+area_pattern+"' or code_area2='10010100' order by code_area asc";
	    }else if(bool_area_all){
	    	sql=sql+" where code_area='"+area_pattern+"' or code_area='10010101'";
	    }else{
	    	sql=sql+" where code_area<>'10000000' order by code_area asc";
	    }
	    QueryService queryService1 = new QueryService();
	    QueryRequestLocal queryRequest = new QueryRequestLocal("qo_fastsql");	

	    queryRequest.setParameter("_statement_", sql);
	    
	    ArrayList dm_area_rs = (ArrayList)queryService1.getMultipleRows(queryRequest).get(0);
	    if(dm_area_rs==null) dm_area_rs = new ArrayList();

	    HashMap json1=new HashMap();
	    HashMap json2=new HashMap();
	    HashMap json3=new HashMap();
	    HashMap one=new HashMap();
	    // The row that first introduces a code_area3 only registers that name and is skipped
	    // unless the scope is exact. A row introducing a new code_area2 is skipped unless the
	    // scope is level 2 or exact. In the 4-digit scope, the team and area entries therefore
	    // come from the later rows of each group, which is why the queries sort by code_area.
	    for (int j = 0; j < dm_area_rs.size(); j++) {

	      Object area_code_3s = (MyHashMap)dm_area_rs.get(j);
	      String area_code_3 = ((MyHashMap)area_code_3s).get2("code_area3");
	      if(!json1.containsKey(area_code_3)){
	    	  json1.put(area_code_3, ((MyHashMap)area_code_3s).get2("name_area3"));
	    	  if(!bool_area_all) continue;   
	      }
	      String area_code_2 = ((MyHashMap)area_code_3s).get2("code_area2");
	      if(!json2.containsKey(area_code_2)){
	    	  json2.put(area_code_2, ((MyHashMap)area_code_3s).get2("name_area2"));
	    	  if(!bool_area_2&&!bool_area_all) continue;   
	      }
	      String area_code = ((MyHashMap)area_code_3s).get2("code_area");
	      if(!json3.containsKey(area_code)){
	    	  json3.put(area_code, ((MyHashMap)area_code_3s).get2("name_area"));
	      }
	     
	    }
	    one.put("detp",json1);
	    one.put("team",json2);
	    one.put("area",json3);
	    dmAreaJson=JSON.toJSONString(one);
	    return json;
  }

	/**
	 * Order matters: the operator row is validated first, and computeAreaPattern must run before
	 * computeTeamAndMember because the latter reads area2_pattern and area3_pattern. Role actions,
	 * hp, memo pairs and session attributes follow, and the area JS file comes last. Every failure
	 * is reported by exception; the return value is always 0.
	 */
	public int init(String login_code_oper, HttpServletRequest httprequest)
	  throws Exception
	{
		  logger.debug(new StringBuffer("loginInfo init this=").append(this).toString());

		  this.code_oper = login_code_oper;

		 
		  // Query parameters travel as request attributes and are removed after the query so later
		  // queries on the same request do not see them.
		  httprequest.setAttribute("query_id", "dm_oper");
		  httprequest.setAttribute("_log_", "0");
		  httprequest.setAttribute("id_oper", this.code_oper);
		  QueryRequestHttp request = new QueryRequestHttp(httprequest, null);

		  BeanManager bm_b = new BeanManager();

		  ArrayList rsdm_oper = bm_b.getQueryController().query(request);
		  httprequest.removeAttribute("query_id");
		  httprequest.removeAttribute("id_oper");
		  httprequest.removeAttribute("_log_");

		  ArrayList rsdm_oper_myhm = (ArrayList)rsdm_oper.get(0);

		  // Exactly one dm_oper row is required; SysPara.lang 0 selects the Chinese message and
		  // any other value the English one.
		  if (rsdm_oper_myhm.size() == 0) {
		    if (SysPara.lang == 0)
		      throw new Exception("登录的工号不存在!");
		    throw new Exception("No operator existed!");
		  }
		  else if (rsdm_oper_myhm.size() > 1) {
		    if (SysPara.lang == 0)
		      throw new Exception("登录的工号重复配置!");
		    throw new Exception("Multiple operator configured!");
		  }

		  MyHashMap oneRow = (MyHashMap)rsdm_oper_myhm.get(0);

		 
		  // Only rows whose id_valid is "0" may log in.
		  if (!oneRow.get2("id_valid").equals("0")) {
		    if (SysPara.lang == 0)
		      throw new Exception("工号已经注销!");
		    throw new Exception("operator already unregistrated!");
		  }

		    String code_oper1 = oneRow.get2("code_oper");
		    String s_level = oneRow.get2("id_arealevel");
		    this.code_area = oneRow.get2("id_area");
		    // The trimmed code_area must be exactly 8 characters, which the fixed-length substring
		    // calls in computeAreaPattern and createAreaJs rely on.
		    if ((this.code_area == null) || 
		      (this.code_area.trim().length() == 0) || (this.code_area.trim().length() != 8)) {
		      throw new Exception(
		        new StringBuffer("Invalid code_area! ").
		        append(this.code_area).toString());
		    }
		    if (!ComUtil.isNumber(s_level))
		      this.level = 1;
		    else {
		      this.level = Integer.valueOf(s_level).intValue();
		    }
		        			
		    // Sets the area patterns that computeTeamAndMember and createAreaJs read, so it must
		    // run first.
		    computeAreaPattern(this.level, this.code_area, this);
		    computeTeamAndMember(this.level, this.code_area, this);
		    String id_role = oneRow.get2("id_role");
		    
		    this.code_role=oneRow.get2("id_role");
		    this.name_role=oneRow.get2("name_role");
		    this.name_area=oneRow.get2("name_area");
		    this.style=oneRow.get2("style");
		    
		    logger.debug(new StringBuffer("computeRoleActions ").append(id_role).toString());
		    computeRoleActions(id_role, this, httprequest);

		    // hp becomes the row itself, so the last_login_ entries and memo pairs below are added
		    // to that same map.
		    this.hp = oneRow;
		    // Keeps the values of the previous login under last_ keys in hp.
		    this.hp.put("last_login_ip", oneRow.get2("login_ip"));
		    this.hp.put("last_login_dt", oneRow.get2("login_dt"));
		    this.hp.put("last_login_tm", oneRow.get2("login_tm"));
		   
		    
		    //memo 中以分号分隔的 key=value 附加参数
		    String[] openParaValues = 
		      com.valbetro.qo.util.MySplit.splitSColon(oneRow.get2("memo"));

		      // Entries without '=' or that do not split into exactly two parts are skipped; with
		      // memo a=1;b only a=1 is added. A pair overwrites any existing column or earlier
		      // pair with the same key.
		      for (int i = 0; i < openParaValues.length; i++) {
		        if (openParaValues[i].indexOf("=") == -1)
		          continue;
		        String[] openPairs = 
		          com.valbetro.qo.util.MySplit.splitBasic(openParaValues[i], "=");
		        if (openPairs.length != 2)
		          continue;
		        oneRow.put(openPairs[0], openPairs[1]);
		      }

		    String domainUrl = oneRow.get2("domain");
		    if (domainUrl.trim().length() > 0)
		    {
		      String domainValue = domainUrl;
		    }

		    // Publishes the computed area data as session attributes for later requests; area_team
		    // and area_member stay null when no pending team or member was found.
		    HttpSession hs = httprequest.getSession();		    
		    httprequest.getSession().setAttribute("cur_oper_style", this.style);
		    hs.setAttribute("area_level", String.valueOf(this.level));
		    
		    hs.setAttribute("area_pattern", this.area_pattern);		    
		    hs.setAttribute("area2_pattern", this.area2_pattern);
		    hs.setAttribute("area3_pattern", this.area3_pattern);
		    hs.setAttribute("area4_pattern", this.area4_pattern);
		    
		    hs.setAttribute("area_logon", this.area_logon);
		    hs.setAttribute("area2_logon", this.area2_logon);
		    hs.setAttribute("area3_logon", this.area3_logon);
		    hs.setAttribute("area4_logon", this.area4_logon);
		    hs.setAttribute("cur_oper_logon",code_oper1);
		    hs.setAttribute("cur_area_logon", this.code_area);
		    hs.setAttribute("area_team", this.area_team);
		    hs.setAttribute("area_member", this.area_member);
		    hs.setAttribute("area_tbd", "10010101");
		    

		    // The sign-on flag is set only after every other session attribute is in place.
		    httprequest.getSession().setAttribute("j_signon", new Boolean(true));

		    logger
		      .debug(new StringBuffer("坐席模拟登陆 设置opInfo ").append(
		      httprequest.getSession()).append("   ok ").append(code_oper1).append(" createAreaJs ").append(SysPara.getBoolConfig("createAreaJs", true)).toString());
		    // The createAreaJs config flag defaults to true; createAreaJs logs its own failures,
		    // so init still returns 0 when the file is not written.
		    if (SysPara.getBoolConfig("createAreaJs", true)) {
		      createAreaJs();
		    }

		    logger.debug(new StringBuffer("loginInfo init ok ").append(this).toString());

		    return 0;
      }

	  /**
	   * Loads the role row and fills actions and actionClass. The actions column is a
	   * comma-separated code list, and exactly one dm_role row must match the id.
	   */
	  private void computeRoleActions(String id_role, LoginInfo info, HttpServletRequest request)
	    throws Exception
	  {
		  request.setAttribute("query_id", "dm_role");
		  request.setAttribute("id_role", id_role);

		  QueryRequestHttp request1 = new QueryRequestHttp(request, null);
		  BeanManager bm_b = new BeanManager();
		  
		  ArrayList sql_result = bm_b.getQueryController().query(request1);
		  request.removeAttribute("query_id");
		  request.removeAttribute("id_role");
				
		  ArrayList sql_result_ArrayList = (ArrayList)sql_result.get(0);
		  if (sql_result_ArrayList.size() == 0) {
			  throw new Exception("No role existed!");
		  }
		  if (sql_result_ArrayList.size() > 1) {
			  throw new Exception("Multiple role configured!");
		  }

		  MyHashMap oneRow = (MyHashMap)sql_result_ArrayList.get(0);
		  String actions_locat = oneRow.get2("actions");
		  // 含 "00" 表示拥有全部权限
		  if (actions_locat.indexOf("00") != -1) {
		      info.getActions().put("00", "00");
		    return;
		  }
		  // The first pass collects every trimmed code so the second pass can check for a class's
		  // X0 code regardless of where it appears in the list.
		  HashMap actions_checked = new HashMap();		  
		  String[] actionsArr = MySplit.splitComma(actions_locat);
		  logger.debug(new StringBuffer("actionsArr.length=").append(actionsArr.length).toString());
		  
		  for (int i = 0; i < actionsArr.length; i++)	
		  {
		      logger.debug(new StringBuffer("actionsArr=").append(actionsArr[i].trim()).toString());
		      //权限ID去重 
		      actions_checked.put(actionsArr[i].trim(), actionsArr[i].trim());
		  }
		  
		  // Each code needs at least two characters: the first is its class and the second its
		  // level. For 31,35,40,42 there is no 30, so 31 and 35 are kept, while 40 suppresses 42;
		  // actions becomes {31,35,40} and actionClass {3,4}.
		  for (int i = 0; i < actionsArr.length; i++) {
		      String action = actionsArr[i].trim();
		      //权限分类 取第一位
		      String action_class = action.substring(0, 1);
		      info.getActionClass().put(action_class, action_class); 		      
		      String oper_typelevel = action.substring(1, 2);
		      
		      //已拥有该类的 X0 权限时，只保留该类的 X0 权限
		      if ((actions_checked.containsKey(new StringBuffer(String.valueOf(action_class)).append("0").toString())) && 
		        (!oper_typelevel.equals("0"))) 
		      {
		        continue;
		      }
		      info.getActions().put(action, action);
		  }
}

	  /**
	   * The level decides how many leading digits stay fixed: 8 at level 1, 6 at level 2, 4 at
	   * level 3, 2 at level 4 and none at level 5. Any other level leaves every field unchanged.
	   * area_patterns holds the bare prefix, and "1" at level 5. For 12345678 at level 3 it gives
	   * area, area2 and area3 patterns 1234%, area4 12%, logons %, %, 12340000, 12000000 and
	   * area_patterns 1234.
	   */
	  private void computeAreaPattern(int level, String code_area, LoginInfo info)
			    throws Exception
			  {
			    logger
			      .debug(new StringBuffer("computeAreaPattern  level ").append(level).append(" code_area ").append(code_area).append(" opInfo=").append(info).toString());
			    if (level == 1) {
			      info.area_pattern = code_area;
			      info.area_patterns = code_area;
			      info.area2_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 6))).append("%").toString();
			      info.area3_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("%").toString();
			      info.area4_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area_logon = code_area;
			      info.area2_logon = new StringBuffer(String.valueOf(code_area.substring(0, 6))).append("00").toString();
			      info.area3_logon = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("0000").toString();
			      info.area4_logon = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("000000").toString();
			    } 
			    else if (level == 2) {
			      info.area_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 6))).append("%").toString();
			      info.area_patterns = code_area.substring(0, 6);
			      info.area2_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 6))).append("%").toString();
			      info.area3_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("%").toString();
			      info.area4_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area_logon = "%";
			      info.area2_logon = new StringBuffer(String.valueOf(code_area.substring(0, 6))).append("00").toString();
			      info.area3_logon = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("0000").toString();
			      info.area4_logon = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("000000").toString();
			    } else if (level == 3) {
			      info.area_pattern = 
			        new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("%").toString();

			      info.area_patterns = code_area.substring(0, 4);
			      info.area2_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("%").toString();
			      info.area3_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("%").toString();
			      info.area4_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area_logon = "%";
			      info.area2_logon = "%";
			      info.area3_logon = new StringBuffer(String.valueOf(code_area.substring(0, 4))).append("0000").toString();
			      info.area4_logon = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("000000").toString();
			    } else if (level == 4) {
			      info.area_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();

			      info.area_patterns = code_area.substring(0, 2);

			      info.area2_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area3_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area4_pattern = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("%").toString();
			      info.area_logon = "%";
			      info.area2_logon = "%";
			      info.area3_logon = "%";
			      info.area4_logon = new StringBuffer(String.valueOf(code_area.substring(0, 2))).append("000000").toString();
			    } else if (level == 5) {
			      info.area_pattern = "%";
			      info.area_patterns = "1";
			      info.area2_pattern = "%";
			      info.area3_pattern = "%";
			      info.area4_pattern = "%";
			      info.area_logon = "%";
			      info.area2_logon = "%";
			      info.area3_logon = "%";
			      info.area4_logon = "%";
			    }
			  }
			  
		/**
		 * 根据区域级别查找待定组及待定职员所在的区域
		 * 
		 * @param level
		 * @param code_area
		 * @param info
		 * @throws Exception
		 */
	  private void computeTeamAndMember(int level, String code_area, LoginInfo info)
			    throws Exception
			  {
			    logger
			      .debug(new StringBuffer("computeAreaTbd  level ").append(level).append(" code_area ").append(code_area).append(" opInfo=").append(info).toString());
	  			  
			  
			    if (level == 1) {
			      MyHashMap tbd_team = null;
			      QueryService query = new QueryService();
			      QueryRequestI validRequest = 
			        new QueryRequestLocal("qo_fastsql");
			      // MySQL takes LIMIT 1; any other dbType gets the TOP 1 form, so only the first
			      // matching row is used.
			      if (SysPara.dbType.equals("mysql"))
			        validRequest.setParameter("_statement_", new StringBuffer("select * from dm_area where name_area2='待定组' and code_area like '").
			          append(info.area3_pattern).append("' limit 1 ").toString());
			      else {
			        validRequest.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area "
			          ).append(" where name_area2='待定组' and code_area like '").
			          append(info.area3_pattern).append("'").toString());
			      }
			      tbd_team = query.getOneRowValue(validRequest);
			      if (tbd_team != null) {
			        // Keeps the first 6 characters of the team's code_area2 as a prefix pattern;
			        // 12345600 gives 123456%.
			        info.area_team = new StringBuffer(String.valueOf(tbd_team.get2("code_area2").substring(0, 6))).
			          append("%").toString();
			        logger.debug(new StringBuffer("工号 ").append(info.code_oper).append(" area_team=").append(info.area_team).toString());
			      }
			      else {
			        logger.warn(new StringBuffer("工号 ").append(info.code_oper).append(" 所属的部门没有设置 ").
			          append("待定组").toString());
			      }

			      if (SysPara.dbType.equals("mysql"))
			        validRequest.setParameter("_statement_", new StringBuffer("select  * from dm_area ").
			          append(" where name_area='待定' and code_area like '").
			          append(info.area2_pattern).append("' limit 1 ").toString());
			      else {
			        validRequest.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area ").
			          append(" where name_area='待定' and code_area like '").
			          append(info.area2_pattern).append("'").toString());
			      }
			      MyHashMap m = query.getOneRowValue(validRequest);
			      // Closed once both level-1 lookups have run, since the same QueryService serves
			      // both.
			      query.close();
			      if (m != null) {
			        // Stores the member row's exact code_area, not a pattern.
			        info.area_member = ((String)m.get("code_area"));
			        logger.debug(new StringBuffer("工号 ").append(info.code_oper).append(" area_member=").
			          append(info.area_member).toString());
			      } else {
			        logger.warn(new StringBuffer("工号 ").append(info.code_oper).append(" 所属的班组没有设置 ").
			          append("待定").append(" 职员").toString());
			      }
			    } else if (level == 2)
			    {
			      MyHashMap tbd_team = null;
			      QueryService query = new QueryService();
			      QueryRequestI validRequest = 
			        new QueryRequestLocal("qo_fastsql");
			      if (SysPara.dbType.equals("mysql"))
			        validRequest.setParameter("_statement_", new StringBuffer("select  * from dm_area ").
			          append(" where name_area2='待定组' and code_area like '").
			          append(info.area3_pattern).append("' limit 1 ").toString());
			      else {
			        validRequest.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area ").
			          append(" where name_area2='待定组' and code_area like '").
			          append(info.area3_pattern).append("'").toString());
			      }
			      tbd_team = query.getOneRowValue(validRequest);
			      query.close();
			      if (tbd_team != null) {
			        info.area_team = new StringBuffer(String.valueOf(tbd_team.get2("code_area2").substring(0, 6))).
			          append("%").toString();
			        logger.debug(new StringBuffer("工号 ").append(info.code_oper).append(" area_team=").append(info.area_team).toString());
			      }
			      else {
			        logger.warn(new StringBuffer("工号 ").append(info.code_oper).append(" 所属的部门没有设置 ").
			          append("待定组").toString());
			      }
			    }
			   
			  }
}
