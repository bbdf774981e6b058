/*
 * Signs operators on against the operator table. authenticate looks up the single row for the
 * operator code and rejects unregistered rows, malformed area codes and bad passwords. It then
 * fills the LoginInfo with area patterns, group areas, role actions and extra settings from the
 * memo field. setAreaPatterns must run before resolveGroupAreas, because the group lookups filter
 * on patterns the first step writes. checkAuthorized and isAuthorized later test action codes
 * against the action map loaded at sign-on: 00 grants everything, and a code ending in 0 grants
 * its whole class.
 */
package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SignOnControllerExec implements SignOnControllerI {

    static Logger logger = Logger.getLogger(SignOnControllerExec.class
            .getName());

    /**
     * Used by authenticate and loadRoleActions; stays null if the constructor's lookup fails.
     */
    QueryController queryController = null;
    public SignOnControllerExec() {
        try {
            BeanManager beanManager = new BeanManager();
            queryController = beanManager.getQueryController();

        } catch (Exception ex) {
            logger.error(" SignOnControllerExec Err! \t");
        }
    }
    /**
     * Fills area_team for levels 1 and 2, and area_member for level 1 only; any other level leaves
     * both untouched. Missing rows only log a warning and do not stop sign-on.
     */
    private void resolveGroupAreas(int level , String area, LoginInfo loginInfo) throws Exception{
       if(level == 1){
           MyHashMap hp_area = null;
           QueryService queryServiceExec = new QueryService();
           QueryRequestI queryRequest = new QueryRequestLocal("qo_fastsql");
           // Relies on area3_pattern already set by setAreaPatterns, e.g. 1234% for area 12345678.
           queryRequest.setParameter("_statement_","select top 1 * from dm_area  where name_area2='待定组' and code_area like '"+loginInfo.area3_pattern+"'");
           hp_area = queryServiceExec.getOneRowValue(queryRequest);
           if(hp_area != null){
               // Keeps the first six characters of code_area2 as a LIKE prefix, e.g. 12345600
               // becomes 123456%.
               loginInfo.area_team = hp_area.get2("code_area2").substring(0,6)+"%";
               logger.debug("工号 "+loginInfo.code_oper+" area_team="+loginInfo.area_team);
           }else{
               logger.warn("工号 "+loginInfo.code_oper+" 所属的部门没有设置 待定组");
           }
           // Uses the narrower area2_pattern, e.g. 123456%, so the member is searched within the
           // operator's own six-digit group.
           queryRequest.setParameter("_statement_","select top 1 * from dm_area  where name_area='待定' and code_area like '"+loginInfo.area2_pattern+"'");
           hp_area = queryServiceExec.getOneRowValue(queryRequest);
           if(hp_area != null){
               loginInfo.area_member = hp_area.get("code_area");
               logger.debug("工号 "+loginInfo.code_oper+" area_member="+loginInfo.area_member);
           }else{
               logger.warn("工号 "+loginInfo.code_oper+" 所属的班组没有设置 待定 职员");
           }
       }else if(level == 2){
           MyHashMap hp_area = null;
           QueryService queryServiceExec = new QueryService();
           QueryRequestI queryRequest = new QueryRequestLocal("qo_fastsql");
           queryRequest.setParameter("_statement_","select top 1 * from dm_area  where name_area2='待定组' and code_area like '"+loginInfo.area3_pattern+"'");
           hp_area = queryServiceExec.getOneRowValue(queryRequest);
           if(hp_area != null){
               loginInfo.area_team = hp_area.get2("code_area2").substring(0,6)+"%";
               logger.debug("工号 "+loginInfo.code_oper+" area_team="+loginInfo.area_team);
           }else{
               logger.warn("工号 "+loginInfo.code_oper+" 所属的部门没有设置 待定组");
           }
       }

    }
    /**
     * Widens the visible area as the level rises, using 2-, 4- and 6-digit prefixes of the 8-digit
     * code; levels outside 1 to 5 leave all fields unset. Pattern fields end in % for LIKE
     * filters, and logon fields pad the prefix back to eight digits with zeros.
     */
    private void setAreaPatterns(int level , String area, LoginInfo loginInfo) throws Exception{
       if(level == 1){
           loginInfo.area_pattern = area;
           // For area 12345678 at level 1: 123456%, 1234% and 12%, with logon codes 12345600,
           // 12340000 and 12000000.
           loginInfo.area2_pattern = area.substring(0,6)+"%";
           loginInfo.area3_pattern = area.substring(0,4)+"%";
           loginInfo.area4_pattern = area.substring(0,2)+"%";

           //登陆账套 登陆用户所只具有的查看权限部署的范围
          loginInfo.area_logon = area;
          loginInfo.area2_logon = area.substring(0,6)+"00";
          loginInfo.area3_logon = area.substring(0,4)+"0000";
          loginInfo.area4_logon = area.substring(0,2)+"000000";
       }else if(level == 2){
           loginInfo.area_pattern = area.substring(0,6)+"%";
           loginInfo.area2_pattern = area.substring(0,6)+"%";
           loginInfo.area3_pattern = area.substring(0,4)+"%";
           loginInfo.area4_pattern = area.substring(0,2)+"%";

           // From level 2 upward, the levels below the operator's own are opened to % so every
           // code there matches.
           loginInfo.area_logon = "%";
           loginInfo.area2_logon = area.substring(0,6)+"00";
           loginInfo.area3_logon = area.substring(0,4)+"0000";
           loginInfo.area4_logon = area.substring(0,2)+"000000";
       }else if(level == 3){
           loginInfo.area_pattern = area.substring(0,4)+"%";
           loginInfo.area2_pattern = area.substring(0,4)+"%";
           loginInfo.area3_pattern = area.substring(0,4)+"%";
           loginInfo.area4_pattern = area.substring(0,2)+"%";

           loginInfo.area_logon = "%";
           loginInfo.area2_logon = "%";
           loginInfo.area3_logon = area.substring(0,4)+"0000";
           loginInfo.area4_logon = area.substring(0,2)+"000000";
       }else if(level == 4){
           loginInfo.area_pattern = area.substring(0,2)+"%";
           loginInfo.area2_pattern = area.substring(0,2)+"%";
           loginInfo.area3_pattern = area.substring(0,2)+"%";
           loginInfo.area4_pattern = area.substring(0,2)+"%";

           loginInfo.area_logon = "%";
           loginInfo.area2_logon = "%";
           loginInfo.area3_logon = "%";
           loginInfo.area4_logon = area.substring(0,2)+"000000";
       }else if(level == 5){
           loginInfo.area_pattern = "%";
           loginInfo.area2_pattern = "%";
           loginInfo.area3_pattern = "%";
           loginInfo.area4_pattern = "%";

           loginInfo.area_logon = "%";
           loginInfo.area2_logon = "%";
           loginInfo.area3_logon = "%";
           loginInfo.area4_logon = "%";
       }
    }


    /**
     * Returns true or throws; every rejection is reported as an Exception whose message names the
     * reason.
     */
    public boolean authenticate(LoginInfo loginInfo, HttpServletRequest request) throws Exception {
        // The query id and operator code travel as request attributes read through
        // QueryRequestHttp, and are removed right after so later handling of the same request does
        // not see them.
        request.setAttribute("query_id", "dm_oper");
        request.setAttribute("id_oper", loginInfo.code_oper);
        QueryRequestHttp aQueryRequest = new QueryRequestHttp(request, null);
        ArrayList aList = queryController.query(aQueryRequest);
        request.removeAttribute("query_id");
        request.removeAttribute("id_oper");
        // The first element of the query result is the row list; exactly one row must match.
        ArrayList alTable = (java.util.ArrayList) aList.get(0);
        if (alTable.size() == 0) {
            //no records
            throw new Exception("No operator existed!");
        }
        if (alTable.size() > 1) {
            //multiple records
            throw new Exception("Multiple operator configured!");
        }

        //one row record
        //check is unregist
        MyHashMap hp_oper = (MyHashMap) alTable.get(0);
        // Only id_valid equal to 0 counts as an active operator.
        if (!hp_oper.get2("id_valid").equals("0")) {
            throw new Exception("operator already unregistrated!");
        }

        String code_oper = hp_oper.get2("code_oper");
        //check area
        String arealevel = hp_oper.get2("id_arealevel");
        String area = hp_oper.get2("id_area");

        // The area must be exactly eight characters, since setAreaPatterns takes prefixes of up to
        // six characters.
        if (area == null || area.trim().length() == 0 || area.trim().length() != 8) {
            throw new Exception("Invalid code_area! " + area);
        }
        loginInfo.code_area = area;
        // A non-numeric level falls back to 1, the narrowest scope.
        if (!ComUtil.isNumber(arealevel)) {
            loginInfo.level = 1;

        } else {
            loginInfo.level = Integer.valueOf(arealevel);
        }
        String dbPassword = (String) hp_oper.get2("passwd");
        //check password
        if(dbPassword == null || dbPassword.trim().length() == 0){
            throw new Exception("Invalid password!");
        }

        if (!checkPassword(loginInfo.code_oper, loginInfo.passwd, dbPassword)) {
            throw new Exception("Invalid password!");
        }

        //生成 area_pattern,area2_pattern,area3_pattern,area4_pattern
        //根据 区域种别 和 区域代码 生成所需的区域范围
        setAreaPatterns(loginInfo.level, area, loginInfo);
        // Order matters: this reads area2_pattern and area3_pattern written by the previous call.
        resolveGroupAreas(loginInfo.level,area, loginInfo);

        String id_role = (String) hp_oper.get2("id_role");
        loginInfo.code_role = (String) hp_oper.get2("id_role");
        loginInfo.name_role = (String) hp_oper.get2("name_role");
        loginInfo.name_area = (String) hp_oper.get2("name_area");
        loginInfo.style = (String) hp_oper.get2("style");

        loadRoleActions(id_role, loginInfo, request);
        // loginInfo.hp shares hp_oper, so the memo entries put below are visible through it too.
        loginInfo.hp = hp_oper;
        //for extends authenticate
        String memo = hp_oper.get2("memo");
        // The memo is split on semicolons; only entries containing = that split into exactly two
        // parts are added, e.g. a=1;b=2 adds a and b.
        String[] extParams = MySplit.splitSColon(memo);
        String[] values;
        for (int i = 0; i < extParams.length; i++) {
            int at = extParams[i].indexOf("=");
            if (at != -1) {
                values = MySplit.splitBasic(extParams[i], "=");
                if(values.length == 2){
                    hp_oper.put(values[0],values[1]);
                    logger.debug("put "+values[0]+" "+values[1]);
                }

            }
        }

        return true;


    }

    /**
     * Loads the role's comma-separated action codes into loginInfo.actions, throwing unless
     * exactly one role row matches.
     */
    private void loadRoleActions(String id_role, LoginInfo loginInfo,
                                 HttpServletRequest request) throws Exception {
        request.setAttribute("query_id", "dm_role");
        request.setAttribute("id_role", id_role);
        QueryRequestHttp aQueryRequest = new QueryRequestHttp(request, null);
        ArrayList aList = queryController.query(aQueryRequest);
        request.removeAttribute("query_id");
        request.removeAttribute("id_role");
        ArrayList alTable = (java.util.ArrayList) aList.get(0);
        if (alTable.size() == 0) {
            //no records
            throw new Exception("No role existed!");
        }
        if (alTable.size() > 1) {
            //multiple records
            throw new Exception("Multiple role configured!");
        }

        //one row record
        MyHashMap hp_role = (MyHashMap) alTable.get(0);
        String actions = hp_role.get2("actions");
        // Any occurrence of 00 in the raw string grants everything, so only that key is stored and
        // the list is not parsed.
        if (actions.indexOf("00") != -1) {
            loginInfo.actions.put("00", "00");
            return;
        }
        // All codes are collected first, so the filter below sees a class code wherever it appears
        // in the list.
        HashMap allActions = new HashMap();
        String[] value = MySplit.splitComma(actions);
        for (int i = 0; i < value.length; i++) {
            allActions.put(value[i].trim(), value[i].trim());
        }

        //已具有整类能力(x0)时，不再单独加入该类下的子能力
        for (int i = 0; i < value.length; i++) {
            // Each code needs at least two characters, the class then the sub-action.
            String action = (String) value[i].trim();
            String type1 = action.substring(0, 1);
            String type2 = action.substring(1, 2);

            // For 10,11,23 the code 11 is skipped because 10 already covers class 1, leaving 10
            // and 23.
            if (allActions.containsKey(type1 + "0") && !type2.equals("0")) {
                continue;
            }
            loginInfo.actions.put(action, action);
        }
    }

    /**
     * Accepts either a stored plaintext marked with a prefix or a stored encrypted value; null on
     * either side fails.
     */
    private boolean checkPassword(String userId, String password,
                                  String dbPassword) throws Exception {
        if (password == null || dbPassword == null) {
            return false;
        }
        // UNENCRYPT is nine characters, so UNENCRYPTabc matches the password abc.
        if (dbPassword.startsWith("UNENCRYPT") && password.equals(dbPassword.substring(9))) {
            return true;
        }
        // Otherwise the supplied password is encrypted with the shared key and compared to the
        // stored string.
        if (Crypt.encrypt(Crypt.getKey(), password).equals(dbPassword)) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 on success; any failure, including a wrong old password, is thrown instead.
     */
    public int changePassword(String userId, String oldPassword,
                              String newPassword) throws Exception {
        //check old password validity
        QueryService queryService = new QueryService();
        QueryRequestLocal queryRequest = new QueryRequestLocal("dm_oper");
        queryRequest.setParameter("id_oper", userId);
        MyHashMap hp_oper = (MyHashMap) queryService.getOneRowValue(
                queryRequest);
        if (!checkPassword(userId, oldPassword, hp_oper.get2("passwd"))) {
            throw new Exception("Invalid old password!");
        }

        // The new password is always stored encrypted, so an UNENCRYPT-prefixed value is replaced
        // by the encrypted form.
        newPassword = Crypt.encrypt(Crypt.getKey(), newPassword);
        DoRequestI dr = new DoRequestLocal("do_5008");
        DoResponse dp = new DoResponse();

        // Updates the operator row keyed by indexId, writing only the passwd column along with the
        // key.
        dr.setParameter("action", "updateByIndexField");
        dr.setParameter("indexId", userId);
        dr.setParameter("id_oper", userId);
        dr.setParameter("passwd", newPassword);
        DoService doService = new DoService();
        doService.execute(dr, dp);

        return 0;
    }

    /**
     * Keeps no sign-on state here, so it does nothing and always returns true.
     */
    public boolean signOut(LoginInfo loginInfo, HttpServletRequest request) throws Exception {
        return true;
    }

    /**
     * Grants in order: 00 for everything, the class code such as 20 for any 2x action, then the
     * exact code.
     */
    public boolean checkAuthorized(LoginInfo loginInfo, String code_action) throws
            Exception {
        HashMap limits = loginInfo.getActions();
        if (limits.containsKey("00")) {
            return true;
        }
        String class_action = code_action.substring(0, 1);
        if (limits.containsKey(class_action + "0")) {
            return true;
        }

        if (limits.containsKey(code_action)) {
            return true;
        }

        // Before refusing, looks up the action's name so the exception message shows both the code
        // and the name.
        QueryService queryService = new QueryService();
        QueryRequestLocal queryRequest = new QueryRequestLocal("code_action");
        queryRequest.setParameter("code_action", code_action);
        String name_action = queryService.getOneFieldValue(queryRequest,
                "name");
        throw new Exception("Invalid authorization information! action=" +
                code_action + "," + name_action);

    }

    /**
     * Any exception, including a failure of the name lookup, is reported as not authorized.
     */
    public boolean isAuthorized(LoginInfo loginInfo, String action) {
        try {
            checkAuthorized(loginInfo, action);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Always returns true without checking the request.
     */
    public boolean isLogon(LoginInfo loginInfo, HttpServletRequest request) throws Exception {
        return true;
    }


}
