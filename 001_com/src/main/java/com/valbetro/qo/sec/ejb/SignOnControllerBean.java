/*
 * Signs an operator on against the dm_oper table and enforces account status, password expiry and
 * password strength rules. It then derives area-scope patterns from the operator's 8-character
 * area code and level, loads role permissions, and writes the resulting scope into the HTTP
 * session. authenticate is the entry point: it calls setAreaPatterns, then loadAreaTeamAndMember,
 * which reads the patterns the first call set, then loadRoleActions, which fills the action maps
 * that checkAction, hasAction and hasBasicAction consult later. The password writers encrypt with
 * Crypt.getKey() and send an updateByIndexField request to do_5008, keyed by operator id.
 */
package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QoUtil;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.qo.web.TableInfo;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SignOnControllerBean  implements SignOnControllerI   {
	static Logger logger = Logger.getLogger(SignOnControllerBean.class.getName());
	/**
	 * Stays null if the BeanManager lookup fails in the constructor; authenticate and
	 * loadRoleActions both call it directly.
	 */
	QueryController queryController=null;

	/**
	 * The lookup failure is logged without the exception and is not rethrown, so construction
	 * itself never fails.
	 */
	public SignOnControllerBean()  {
		try{
			 queryController = new BeanManager().getQueryController();
		}catch(Exception e){
			logger.error(" SignOnControllerExec Err! \t"  );
		}

	}
	/**
	 * Needs setAreaPatterns to have run first, because it filters on area3_pattern and
	 * area2_pattern. Level 1 sets both area_team and area_member. Level 2 sets only area_team. Any
	 * other level leaves both untouched. A missing dm_area row only logs a warning and leaves the
	 * field as it was.
	 */
	private void  loadAreaTeamAndMember(int level,String codeArea,LoginInfo opInfo) throws Exception  {
		if (level ==1) {
			MyHashMap one_item= null;
			QueryService queryService = new QueryService();
			QueryRequestI  request = new QueryRequestLocal("qo_fastsql");
			// MySQL takes LIMIT 1 and other databases take TOP 1; both fetch at most one matching
			// row.
			if (SysPara.dbType.equals("mysql")) {
				 request.setParameter("_statement_", new StringBuffer("select * from dm_area where name_area2='待定组' and code_area like '").
						                                         append(opInfo.area3_pattern).append("' limit 1 ").toString());
			}else
			{
			   request.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area  where name_area2='待定组' and code_area like '").
                                                      append(opInfo.area3_pattern).append("'").toString());
			}
			one_item = queryService.getOneRowValue(request);
			
			if (one_item!=null) {
				// Keeps the first 6 characters of the found code_area2 as a LIKE prefix, e.g.
				// "12345678" becomes "123456%". A code_area2 shorter than 6 characters throws
				// here.
				opInfo.area_team =  new StringBuffer(one_item.get2("code_area2").substring(0,6)).append("%").toString();
				logger.debug(new StringBuffer("工号 ").append(opInfo.code_oper).append(" area_team=").append(opInfo.area_team).toString());
			}else
			{
				logger.warn(new StringBuffer("工号 ").append(opInfo.code_oper).append(" 所属的部门没有设置 待定组").toString());
			}
			
			
			
			if (SysPara.dbType.equals("mysql")) {
				request.setParameter("_statement_", new StringBuffer("select  * from dm_area  where name_area='待定' and code_area like '").
						                                         append(opInfo.area2_pattern).append("' limit 1 ").toString());
			}else
			{
			   request.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area  where name_area='待定' and code_area like '").
                                                      append(opInfo.area2_pattern).append("'").toString());
			}
			
			one_item = queryService.getOneRowValue(request);
			// The same service handled both lookups, so it is closed only after the second one.
			queryService.close();
			if (one_item!=null) {
				opInfo.area_member =  one_item.get("code_area");
				logger.debug(new StringBuffer("工号 ").append(opInfo.code_oper).append(" area_member=").append(opInfo.area_member).toString());
			}else
			{
				logger.warn(new StringBuffer("工号 ").append(opInfo.code_oper).append(" 所属的班组没有设置 待定 职员").toString());
			}

		}else {
			// Level 2 runs only the team lookup, so area_member stays unset for these operators.
			if (level ==2) {
				MyHashMap one_item= null;
				QueryService queryService = new QueryService();
				QueryRequestI  request = new QueryRequestLocal("qo_fastsql");
				if (SysPara.dbType.equals("mysql")) {
					 request.setParameter("_statement_", new StringBuffer("select  * from dm_area  where name_area2='待定组' and code_area like '").
							                                         append(opInfo.area3_pattern).append("' limit 1 ").toString());
				}else
				{
				   request.setParameter("_statement_", new StringBuffer("select top 1 * from dm_area  where name_area2='待定组' and code_area like '").
	                                                      append(opInfo.area3_pattern).append("'").toString());
				}
				one_item = queryService.getOneRowValue(request);
				queryService.close();
				if (one_item!=null) {
					opInfo.area_team =  new StringBuffer(one_item.get2("code_area2").substring(0,6)).append("%").toString();
					logger.debug(new StringBuffer("工号 ").append(opInfo.code_oper).append(" area_team=").append(opInfo.area_team).toString());
				}else
				{
					logger.warn(new StringBuffer("工号 ").append(opInfo.code_oper).append(" 所属的部门没有设置 待定组").toString());
				}

			}

		}

	}
	//按区域级别设置查询范围和登录区域
	private void  setAreaPatterns(int level,String codeArea,LoginInfo opInfo) throws Exception {
		// codeArea is the 8-character code that authenticate already validated. The level picks
		// the prefix length: 8, 6, 4 or 2 characters for levels 1 to 4, and none for level 5.
		// Pattern fields are SQL LIKE prefixes. Logon fields pad the prefix with zeros back to 8
		// characters, or are "%" when coarser than the level. Example: level 2 with "12345678"
		// gives area_pattern "123456%", area3_pattern "1234%", area_logon "%", area2_logon
		// "12345600" and area4_logon "12000000". A level outside 1..5 sets nothing.
		if (level ==1) {
			// Level 1 has no wildcard here, so queries using area_pattern match only the
			// operator's own area.
			opInfo.area_pattern = codeArea;
			opInfo.area_patterns = codeArea;


			opInfo.area2_pattern = new StringBuffer(codeArea.substring(0,6)).append("%").toString();
			opInfo.area3_pattern = new StringBuffer(codeArea.substring(0,4)).append("%").toString();
			opInfo.area4_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();


			opInfo.area_logon = codeArea;
			opInfo.area2_logon = new StringBuffer(codeArea.substring(0,6)).append("00").toString();
			opInfo.area3_logon = new StringBuffer(codeArea.substring(0,4)).append("0000").toString();
			opInfo.area4_logon = new StringBuffer(codeArea.substring(0,2)).append("000000").toString();


		}else {
			if (level ==2) {
				opInfo.area_pattern = new StringBuffer(codeArea.substring(0,6)).append("%").toString();
				opInfo.area_patterns = codeArea.substring(0,6);

				opInfo.area2_pattern = new StringBuffer(codeArea.substring(0,6)).append("%").toString();
				opInfo.area3_pattern = new StringBuffer(codeArea.substring(0,4)).append("%").toString();
				opInfo.area4_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();

				// For each coarser level a logon field keeps a concrete zero-padded code, while
				// finer ones become "%".
				opInfo.area_logon = "%";
				opInfo.area2_logon = new StringBuffer(codeArea.substring(0,6)).append("00").toString();
				opInfo.area3_logon = new StringBuffer(codeArea.substring(0,4)).append("0000").toString();
				opInfo.area4_logon = new StringBuffer(codeArea.substring(0,2)).append("000000").toString();

			}else {
				 if (level ==3) {
					 opInfo.area_pattern = new StringBuffer(codeArea.substring(0,4)).append("%").toString();
					 opInfo.area_patterns = codeArea.substring(0,4);

					  opInfo.area2_pattern = new StringBuffer(codeArea.substring(0,4)).append("%").toString();
					 opInfo.area3_pattern = new StringBuffer(codeArea.substring(0,4)).append("%").toString();
					 opInfo.area4_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();

					 opInfo.area_logon = "%";
					 opInfo.area2_logon = "%";
					 opInfo.area3_logon = new StringBuffer(codeArea.substring(0,4)).append("0000").toString();
					 opInfo.area4_logon = new StringBuffer(codeArea.substring(0,2)).append("000000").toString();


				 }else
				 {
                     if (level ==4) {
    					 opInfo.area_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();
    					 opInfo.area_patterns = codeArea.substring(0,2);

    					  opInfo.area2_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();
    					 opInfo.area3_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();
    					 opInfo.area4_pattern = new StringBuffer(codeArea.substring(0,2)).append("%").toString();


    					 opInfo.area_logon = "%";
    					 opInfo.area2_logon = "%";
    					 opInfo.area3_logon = "%";
    					 opInfo.area4_logon = new StringBuffer(codeArea.substring(0,2)).append("000000").toString();

                     }else {
                    	 if (level ==5) {
        					 opInfo.area_pattern = "%";
        					 opInfo.area_patterns = "1";

        					  opInfo.area2_pattern = "%";
        					 opInfo.area3_pattern = "%";
        					 opInfo.area4_pattern = "%";


        					 opInfo.area_logon = "%";
        					 opInfo.area2_logon = "%";
        					 opInfo.area3_logon = "%";
        					 opInfo.area4_logon = "%";
                    	 }
                     }
				 }
			}


		}

	}
	
	public boolean authenticate(LoginInfo opInfo,HttpServletRequest req) throws Exception{
		// These request attributes are the inputs to the dm_oper query. They are removed straight
		// after the query so that later users of req do not see them.
		req.setAttribute("query_id","dm_oper");
		req.setAttribute("_log_","0");
		req.setAttribute("id_oper",opInfo.code_oper);
		QueryRequestHttp request = new QueryRequestHttp(req,null);

		
		ArrayList al_result = queryController.query(request);
		req.removeAttribute("query_id");
		req.removeAttribute("id_oper");
		req.removeAttribute("_log_");
		
		
		// Element 0 of the query result is the row list. The operator must match exactly one row;
		// zero or several rows abort sign-on.
		ArrayList al_oper = (ArrayList)al_result.get(0);
		logger.debug(new StringBuffer(" authenticate al_oper=").append(al_oper).toString());
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).append(" 检测工号存在").toString());
		}
		
		if (al_oper.size() ==0) {
			// A lang of 0 selects the Chinese message; any other value selects the English one.
			if (SysPara.lang == 0) {
				throw new Exception("登录的工号不存在!");
			}
			throw new Exception("No operator existed!");
		}else {
			if (al_oper.size() >1) {
				if (SysPara.lang == 0) {
					throw new Exception("登录的工号重复配置!");
				}
				throw new Exception("Multiple operator configured!");
			}
		}
		
		
		MyHashMap oper_item  = (MyHashMap)al_oper.get(0);
		
		
		String id_valid = oper_item.get2("id_valid");//是否注销
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).append(" 检测工号是否注销").toString());
		}
		// Only an id_valid of exactly "0" lets sign-on continue.
		if (!id_valid.equals("0")) {
			if (SysPara.lang == 0) {
				throw new Exception("工号已经注销!");
			}
			throw new Exception("operator already unregistrated!");
		}
		
		oper_item.get2("code_oper");
		String  id_arealevel = oper_item.get2("id_arealevel");
		String  code_area = oper_item.get2("id_area");
		
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).append(" 检测工号code_area").toString());
		}
		// The trimmed code must be exactly 8 characters long, because setAreaPatterns takes fixed
		// substrings of up to 6 characters from it.
		if ((code_area == null) || (code_area.trim().length() ==0) ||(code_area.trim().length()!=8)) {
			throw  new  Exception(new StringBuffer("Invalid code_area! ").append(code_area).toString());
		}
		opInfo.code_area = code_area;
		
        
		// A non-numeric level such as "abc" falls back to 1. A numeric value outside 1..5 is kept,
		// and setAreaPatterns then leaves the patterns unset.
		if(!ComUtil.isNumber(id_arealevel)) {
        	opInfo.level =1;//无效的区域级别
		}else {
			opInfo.level =Integer.valueOf(id_arealevel);
		}
		
		
		//密码过期检测
		String id_sectype = oper_item.get2("id_sectype");
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).append(" 检测工号id_sectype ").append(id_sectype).toString());
		}
		// Security types 2, 3 and 4 have expiring passwords. tm_exprpwd is the lifetime in
		// seconds, as changePassword writes it. A missing, non-numeric or zero lifetime counts as
		// expired. Type 4 always gets the Chinese "contact the administrator" text, with no
		// English variant.
		if (id_sectype.equals("2") || id_sectype.equals("3") || id_sectype.equals("4")) {
			String tm_exprpwd = oper_item.get2("tm_exprpwd");
			
			if (SysPara.enableBLog) {
				logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).append(" tm_exprpwd ").append(tm_exprpwd).toString());
			}
			
			if( (!ComUtil.isNumberStrict(tm_exprpwd)) ||(tm_exprpwd.equals("0"))){
				if (id_sectype.equals("4")) {
					throw new Exception("密码失效，请联系管理员!");
				}else{
					if (SysPara.lang== 0) {
						throw new Exception("密码过期,请重新修改!");
					}else{
						throw new Exception("expired passwd,please reset!");
					}
				}
			  
			}
			
			String  dt_lastpwd =  oper_item.get2("dt_lastpwd");
			String  tm_lastpwd	 =  oper_item.get2("tm_lastpwd");
			if (SysPara.enableBLog) {
				logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).
			                                                          append(" dt_lastpwd ").append(dt_lastpwd).append(" tm_lastpwd ").append(tm_lastpwd).toString());
			}
			
			// A last-change date or time that does not parse also counts as expired, before any
			// arithmetic is attempted.
			if(!(DateHelper.isValidDate(dt_lastpwd) && DateHelper.isValidTime(tm_lastpwd))){
				if (id_sectype.equals("4")) {
					throw new Exception("密码失效，请联系管理员!");
				}else{
					if (SysPara.lang== 0) {
						throw new Exception("密码过期,请重新修改!");
					}else{
						throw new Exception("expired passwd,please reset!");
					}
				}
			
			}
			
			
			try{
				// The difference is divided by 1000 to get seconds since the last change, so it
				// can be compared with tm_exprpwd. A negative value means the change time lies in
				// the future. Example: a lifetime of 2592000 (30 days) and a change 31 days ago
				// gives 2678400, which is greater than the lifetime, so the password is expired.
				long diff5 = DateHelper.getTimeDiffByLongestStr(new StringBuffer(DateHelper.getCurDate()).append(DateHelper.getCurTime()).toString(), 
									                               new StringBuffer(dt_lastpwd).append(tm_lastpwd).toString())/1000;
				if (diff5 < 0) {
					throw new Exception("密码尚未启用!");
				}else {
					if (diff5 >Long.valueOf(tm_exprpwd)) {
						if (id_sectype.equals("4")) {
							throw new Exception("密码失效，请联系管理员!");
						}else{
							if (SysPara.lang== 0) {
								throw new Exception("密码过期,请重新修改!");
							}else{
								throw new Exception("expired passwd,please reset!");
							}
						}
						
					}
				}
			}catch(Exception e){
				// Every exception, including the expiry ones thrown above, passes to the caller
				// unchanged.
				throw e;
			}
			
			
			
		}
		
		// The password is compared only after the expiry checks. An expired account therefore gets
		// the expiry message even when the wrong password is entered.
		String dbpasswd = oper_item.get2("passwd");
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate oper=").append(opInfo.code_oper).toString());
		}
		
		if (!this.checkPassword(opInfo.code_oper, opInfo.passwd, dbpasswd)){
			if (SysPara.lang== 0) {
				throw new Exception("密码错误!");
			}else{
				throw new Exception("Invalid password!");
			}
		}
		
		//密码强度检测
		if (id_sectype.equals("3") || id_sectype.equals("4")) {
             // Types 3 and 4 must also pass QoUtil.validPwd on the password just entered, so a
             // weak password is refused at sign-on even when it is correct.
             if (!QoUtil.validPwd(opInfo.passwd)) {
            	 if (SysPara.lang== 0) {
						throw new Exception("密码过于简单,请重新修改");
					}else{
						throw new Exception("too simple password,please reset");
					}
             }
		}
		
		// Type 2 needs at least 6 characters. Type 3 needs at least 8 characters plus both a digit
		// and a letter. Type 4 gets no length check here.
		if (id_sectype.equals("2")) {
			//6位以上
			if (opInfo.passwd.length() <6) {
				if (SysPara.lang== 0) {
					throw new Exception("密码长度至少要6位,请重新修改");
				}else{
					throw new Exception("Invalid password length,>=6,please reset");
				}
			}
		}else {
			if (id_sectype.equals("3")) {
				if (opInfo.passwd.length() <8) {
					if (SysPara.lang== 0) {
						throw new Exception("密码长度至少要8位,请重新修改");
					}else{
						throw new Exception("Invalid password length,>=8,please reset");
					}
				}
               //必须包含 字符和数字
			   boolean digital_yn = QoUtil.containDigital(opInfo.passwd);
			   boolean char_yn = QoUtil.containChar(opInfo.passwd);
			   if (!digital_yn || !char_yn) {
				   if (SysPara.lang== 0) {
						throw new Exception("密码要同时包含字母和数字,请重新修改!");
					}else{
						throw new Exception("password too simple,please reset");
					}
			   }
			   
			}
		}
		
		// The order matters: loadAreaTeamAndMember reads the area2 and area3 patterns that
		// setAreaPatterns fills in.
		setAreaPatterns(opInfo.level,code_area,opInfo);
		loadAreaTeamAndMember(opInfo.level,code_area,opInfo);
		
		
		String master_role = oper_item.get2("id_role");
		opInfo.code_role= oper_item.get2("id_role");
		opInfo.name_role= oper_item.get2("name_role");
		opInfo.name_area=oper_item.get2("name_area");
		opInfo.style = oper_item.get2("style");
		
		// The role's action string fills opInfo's action maps. hasBasicAction below depends on
		// them being loaded first.
		loadRoleActions(master_role,opInfo,req);
		
	
		HttpSession session = null;
	    // opInfo.hp is the row map itself, so the puts here and the memo pairs below land in
	    // opInfo.hp. The last_login_* keys copy the login_* values as read from the row.
	    opInfo.hp =  oper_item;
	    opInfo.hp.put("last_login_ip", oper_item.get2("login_ip"));
	    opInfo.hp.put("last_login_dt", oper_item.get2("login_dt"));
	    opInfo.hp.put("last_login_tm", oper_item.get2("login_tm"));
	    
	    
	    
	    // Each memo item containing "=" that splits into exactly two parts is added to the row
	    // map. Such a pair overwrites a column of the same name. Items without "=", or with more
	    // parts, are skipped.
	    String[] items = MySplit.splitSColon(oper_item.get2("memo"));
	    
	    for (int i=0; i<items.length; i++){
	       if (items[i].indexOf("=")!=-1){
	    	   String[] two_items=MySplit.splitBasic(items[i],"=");
	    	   if (two_items.length==2){
	    		   oper_item.put(two_items[0], two_items[1]);
	    	   }
	       }
	    }
	    
	    // hasCrypt is set only when the displayPhoneIfHasCrypt config (default true) is on.
	    // Otherwise it keeps its existing value.
	    if (SysPara.getBoolConfig("displayPhoneIfHasCrypt",true)){
		    opInfo.hasCrypt =  this.hasBasicAction(opInfo,"53");//解密码
	    }
	    logger.debug(new StringBuffer("authenticate opInfo=").append(opInfo.code_oper).append(" hasCrypt=").append(opInfo.hasCrypt).toString());
	    
	    String domain_name = oper_item.get2("domain");
	    // A blank domain column leaves opInfo.domain as it was.
	    if (domain_name.trim().length()>0){
	    	opInfo.domain =domain_name;
	    }
	    
	    // These session attributes carry the operator's area scope and identity to later requests.
	    session = req.getSession();
	    req.getSession().setAttribute("cur_oper_style", opInfo.style);
	    
       session.setAttribute("area_level",String.valueOf(opInfo.level));
	session.setAttribute("area_pattern",opInfo.area_pattern);
	session.setAttribute("area2_pattern",opInfo.area2_pattern);
	session.setAttribute("area3_pattern",opInfo.area3_pattern);
	session.setAttribute("area4_pattern",opInfo.area4_pattern);
	
	session.setAttribute("area_logon",opInfo.area_logon);
	session.setAttribute("area2_logon",opInfo.area2_logon);
	session.setAttribute("area3_logon",opInfo.area3_logon);
	session.setAttribute("area4_logon",opInfo.area4_logon);

	session.setAttribute("cur_oper_logon", opInfo.code_oper);
	session.setAttribute("cur_area_logon", opInfo.code_area);
	session.setAttribute("area_team", opInfo.area_team);
	session.setAttribute("area_member",opInfo.area_member);
	session.setAttribute("area_tbd", "10010101");
    
	logger.debug(
			new StringBuffer(" createAreaJs ").append(SysPara.getBoolConfig("createAreaJs",true)).toString());
	// createAreaJs defaults to true. When it is on, opInfo builds both its area script and its
	// area JSON.
	if (SysPara.getBoolConfig("createAreaJs",true)) {
			opInfo.createAreaJs();
	        opInfo.   getDmAreaJson();
	        
		}
		
		
		
		
		return true;
	}
	
	private void loadRoleActions(String master_role,LoginInfo opInfo,HttpServletRequest req) throws Exception{
		// Like authenticate, this sets the query inputs as request attributes and removes them
		// right after the query. The role must match exactly one dm_role row.
		req.setAttribute("query_id","dm_role");
		req.setAttribute("id_role",master_role);
		QueryRequestHttp request = new QueryRequestHttp(req,null);

		
		ArrayList al_result = queryController.query(request);
		req.removeAttribute("query_id");
		req.removeAttribute("id_role");
		
		
		ArrayList al_role = (ArrayList)al_result.get(0);
		
		if (al_role.size() ==0) {
			throw new Exception("No role existed!");
		}else {
			if (al_role.size() >1) {
				throw new Exception("Multiple role configured!");
				
			}
		}
		MyHashMap role_item = (MyHashMap)al_role.get(0);
		String  role_actions = role_item.get2("actions");
		
		
		// indexOf finds "00" anywhere in the raw action text, not only as a whole comma-separated
		// item. A match records just the "00" key and skips the class bookkeeping below.
		if (role_actions.indexOf("00") != -1) {
			//万能权限
			opInfo.getActions().put("00", "00");
			return;
		}
		// Collects every trimmed code so the loop below can ask whether a class-wide "X0" code is
		// present.
		HashMap  check_map = new HashMap();//校验
		
		
		String[] items = MySplit.splitComma(role_actions);
		for (int i=0; i<items.length; i++){
			check_map.put(items[i].trim(),items[i].trim());
		}
		
		// Each code's first character is recorded as its class. A specific code such as "A3" is
		// dropped when the role also holds "A0", because checks treat "A0" as covering the whole
		// class. Example: "A0,A3,B2" gives actions {A0, B2} and classes {A, B}. A code shorter
		// than 2 characters throws at substring(1,2).
		for (int i=0; i<items.length; i++){
			String  m = items[i].trim();
			String  head= m.substring(0,1);//取第一个字符
			opInfo.getActionClass().put(head, head);

			String  m_item =   m.substring(1,2);//取第2字符
			if (check_map.containsKey(new StringBuffer(head).append("0").toString())   && (!m_item.equals("0"))) {
				continue;
			}
			
			opInfo.getActions().put(m, m);
		}
		
		
		
		
		
	}
	/**
	 * A stored value that starts with "UNENCRYPT" (9 characters) is compared in plain text against
	 * the rest; e.g. "UNENCRYPTabc" accepts "abc". Otherwise the entered password is encrypted
	 * with the shared key and must equal the stored value exactly. A null on either side gives
	 * false.
	 */
	private  boolean  checkPassword(String userCode,String  passwd,String dbPasswd) throws Exception{
		//优先检查是否 不加密密码
		if (passwd==null || dbPasswd==null) return false;
		if (dbPasswd.startsWith("UNENCRYPT") && passwd.equals(dbPasswd.substring(9))){
			return true;
		}
		String s = Crypt.encrypt(Crypt.getKey(),passwd);
		
		if (SysPara.enableBLog) {
			logger.debug(new StringBuffer(" authenticate userName=").append(userCode).toString());
		}
		
		if (s.equals(dbPasswd)) {
			return true;
		}
		return false;
	}
	public   int  changePassword(String userCode,String  oldPasswd,String  newPasswd) throws Exception{
		// Refuses an unchanged password before any database access.
		if(oldPasswd.equals(newPasswd)) {
			
			if (SysPara.lang== 0) {
				throw new Exception("新旧密码相同!");
			}else{
				throw new Exception("new passwd equals old password!");
			}
		}
		
		QueryService queryService = new QueryService();
		QueryRequestI  request = new QueryRequestLocal("dm_oper");
		request.setParameter("id_oper",userCode);
		MyHashMap one_item = queryService.getOneRowValue(request);
		queryService.close();
		// The old password goes through the same check as sign-on, including the UNENCRYPT
		// plain-text form.
		if (!this.checkPassword(userCode, oldPasswd, one_item.get2("passwd"))) {
			if (SysPara.lang== 0) {
				throw new Exception("旧密码无效!");
			}else{
				throw new Exception("Invalid old password!");
			}
		}
		
		String id_sectype = one_item.get2("id_sectype");
		// Types 2 to 4 must pass validPwd. Type 2 needs at least 6 characters. Types 3 and 4 need
		// at least 8 characters plus a digit and a letter. This is stricter for type 4 than the
		// sign-on check.
		if (id_sectype.equals("2") || id_sectype.equals("3") || id_sectype.equals("4")   ) {
	             if (!QoUtil.validPwd(newPasswd)) {
	            	 if (SysPara.lang== 0) {
							throw new Exception("密码过于简单!");
						}else{
							throw new Exception("too simple password!");
						}
	             }
			
		}
		
		if (id_sectype.equals("2")) {
			//6位以上
			if (newPasswd.length() <6) {
				if (SysPara.lang== 0) {
					throw new Exception("密码长度至少要6位!");
				}else{
					throw new Exception("Invalid password length,>=6!");
				}
			}
		}else {
			if (id_sectype.equals("3") || id_sectype.equals("4")  ) {
				if (newPasswd.length() <8) {
					if (SysPara.lang== 0) {
						throw new Exception("密码长度至少要8位!");
					}else{
						throw new Exception("Invalid password length,>=8!");
					}
				}
               //必须包含 字符和数字
			   boolean digital_yn = QoUtil.containDigital(newPasswd);
			   boolean char_yn = QoUtil.containChar(newPasswd);
			   if (!digital_yn || !char_yn) {
				   if (SysPara.lang== 0) {
						throw new Exception("密码要同时包含字母和数字!");
					}else{
						throw new Exception("password too simple!");
					}
			   }
			   
			}
		}
		String s = Crypt.encrypt(Crypt.getKey(),newPasswd);
		
		DoRequestI doRequest = new DoRequestLocal("do_5008");
		DoResponse  response = new DoResponse();
		doRequest.setParameter("action", "updateByIndexField");
		doRequest.setParameter("indexId", userCode);
		doRequest.setParameter("id_oper", userCode);
		doRequest.setParameter("passwd", s);
		// Resetting the last-change time to now restarts the expiry clock that authenticate
		// measures against tm_exprpwd.
		if (id_sectype.equals("2") || id_sectype.equals("3") || id_sectype.equals("4")  ) {
			doRequest.setParameter("dt_lastpwd", DateHelper.getCurDate());
			doRequest.setParameter("tm_lastpwd", DateHelper.getCurTime());
		}
		// Lifetimes are in seconds: 30*24*3600 = 2592000 for types 2 and 3, and 3*60*60 = 10800
		// for type 4. Other types keep their stored lifetime.
		if (id_sectype.equals("2")) {
			//密码控制30天
			doRequest.setParameter("tm_exprpwd", String.valueOf(30*24*3600));
		}else
		{
			if (id_sectype.equals("3")) {
				doRequest.setParameter("tm_exprpwd", String.valueOf(30*24*3600));//密码控制30天
			}else
			{
               if  (id_sectype.equals("4")) {
            	   doRequest.setParameter("tm_exprpwd", String.valueOf(3*60*60));//3小时过期
               }
			}
		}
		
		DoService doService = new DoService();
		doService.execute(doRequest,response);
		// Success returns 0; every failure is thrown as an exception instead.
		return 0;
	}
	
	/**
	 * The caller supplies the lifetime and the change timestamps directly. The three expiry
	 * columns are written only when dm_oper has an id_sectype column; otherwise only the encrypted
	 * password is stored.
	 */
	public   int   updatePasswordRecord(String userCode,String  newPasswd,String expirationSeconds,String  changeTime,String changeDate) throws Exception{
		String s = Crypt.encrypt(Crypt.getKey(),newPasswd);	
		QueryService queryService = new QueryService();
		QueryRequestI  request = new QueryRequestLocal("dm_oper");
		boolean  bHaveExprField = TableInfo.hasColumn("dm_oper", "id_sectype");
		
		DoRequestI doRequest = new DoRequestLocal("do_5008");
		DoResponse  response = new DoResponse();
		doRequest.setParameter("action", "updateByIndexField");
		doRequest.setParameter("indexId", userCode);
		doRequest.setParameter("id_oper", userCode);
		doRequest.setParameter("passwd", s);
		if (bHaveExprField){
			doRequest.setParameter("dt_lastpwd", changeDate);
			doRequest.setParameter("tm_lastpwd", changeTime);
			doRequest.setParameter("tm_exprpwd", expirationSeconds);
		}
		DoService doService = new DoService();
		doService.execute(doRequest,response);
		return 0;
	}
	
	//重置密码
	public int resetPassword(String userId, String password) throws Exception {
		// Only the encrypted password is written. dt_lastpwd, tm_lastpwd and tm_exprpwd keep their
		// stored values, so for types 2 to 4 the old expiry clock still applies.
		password = Crypt.encrypt(Crypt.getKey(), password);
		DoRequestI dr = new DoRequestLocal("do_5008");
		DoResponse dp = new DoResponse();

		dr.setParameter("action", "updateByIndexField");
		dr.setParameter("indexId", userId);
		dr.setParameter("id_oper", userId);
		dr.setParameter("passwd", password);
		DoService doService = new DoService();
		doService.execute(dr, dp);

		return 0;
	}

	//nothing stores the answers to check them against, so nothing is reset
	public   int  resetPassword(String securityanswer1,String securityanswer2,String securityanswer3,String userCode,String  newPasswd) throws Exception{
		return -1;
	}
	
	public boolean  signOut(LoginInfo opInfo,HttpServletRequest req) throws  Exception {
		return true;
	}
	
	
	/**
	 * The checks run in this order: the "00" wildcard, the class-wide "X0" code for the action's
	 * first character, then the exact code. This method never returns false; a miss looks up the
	 * action's name in code_action only to build the exception message. Example: actions {B0}
	 * allow "B2".
	 */
	public boolean   checkAction(LoginInfo opInfo,String  action) throws  Exception{
		if (opInfo ==null) {
			throw new Exception("操作权限,登录信息为空");
		}
		
		HashMap   m = opInfo.getActions();
		if (m.containsKey("00") ) return  true;
		
		String  head= action.substring(0,1);//取第一个字符
		if (m.containsKey(new StringBuffer(head).append("0").toString())  ) {
			return true;
		}
		
		if (m.containsKey(action) )	 {
			return  true;
		}
		
		
		QueryService queryService = new QueryService();
		QueryRequestI  request = new QueryRequestLocal("code_action");
		request.setParameter("code_action", action);
		String  s_name = queryService.getOneFieldValue(request, "name");
		queryService.close();
		
		if (SysPara.lang== 0) {
			throw new Exception(new StringBuffer("操作权限不够,需要授权! 操作代码=").append(action).append(",操作名称=").append(s_name).toString());
		}else{
			throw new Exception(new StringBuffer("Invalid authorization information! action=").append(action).append(",").append(s_name).toString());
		}
		
	}
	
	
	
	/**
	 * Same checks as checkAction, but a miss returns false instead of throwing. It adds one more
	 * rule: a class-wide action such as "B0" is granted when the operator holds any code of class
	 * B. For example, with classes {B} it returns true for "B0", where checkAction("B0") would
	 * throw.
	 */
	public boolean  hasAction(LoginInfo opInfo,String action) {
		HashMap   m = opInfo.getActions();
		if (m.containsKey("00") ) return  true;
		
		
		String  head= action.substring(0,1);//取第一个字符
		if (m.containsKey(new StringBuffer(head).append("0").toString())  ) {
			return true;
		}
		
		if (m.containsKey(action) )	 {
			return  true;
		}
		
		m =opInfo.getActionClass();
		
		// Reached only after the direct checks fail; an action shorter than 2 characters throws
		// here.
		String  m_item =   action.substring(1,2);
		if (m_item.equals("0") && 	m.containsKey(head)  ){
			return true;
		}
		
		return  false;
	}
	
	
	/**
	 * Same as hasAction without the class fallback, so "B0" is granted only by "00" or an explicit
	 * "B0". authenticate uses it to set hasCrypt.
	 */
	public boolean  hasBasicAction(LoginInfo opInfo,String  action) {
		HashMap   m = opInfo.getActions();
		if (m.containsKey("00") ) return  true;
		
		
		String  head= action.substring(0,1);//取第一个字符
		if (m.containsKey(new StringBuffer(head).append("0").toString())  ) {
			return true;
		}
		
		if (m.containsKey(action) )	 {
			return  true;
		}
		return  false;
		
	}
	

	/**
	 * Returns true for any input, without looking at opInfo or the session.
	 */
	public boolean isLogon(LoginInfo opInfo,HttpServletRequest req) throws  Exception{
		return true;

	}
	public String getLoginUrl( String appName) throws  Exception{		
		return null;
	}
	
	public String createJsFile(String jsFileName) throws Exception{
		return null;
	}
}
