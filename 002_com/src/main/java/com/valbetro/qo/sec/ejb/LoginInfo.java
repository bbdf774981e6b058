/*
 * Holds one operator's login profile as public fields: password, operator and area codes, level,
 * area patterns and logon areas, display names and role. It also holds an actions map and a
 * MyHashMap of extra string values reached through get and put.
 */
package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.util.MyHashMap;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class LoginInfo implements Serializable {


    public String passwd = null; // current password

    /**
     * Starts as an empty string, unlike the other text fields, which start null.
     */
    public String style = ""; // style


    public String code_oper = null; // operator code


	public String code_area = null; // oper area code


    /**
     * Defaults to 1 until a caller sets it.
     */
    public int level = 1;

    public String area_pattern = null; // authorized area pattern

    public String area2_pattern = null; // authorized area2 pattern

    public String area3_pattern = null;

    public String area4_pattern = null;

    public String area_logon = null;

    public String area2_logon = null;

    public String area3_logon = null;

    public String area4_logon = null;


    public String error = null;

    public String name_area = null;

    public String name_area2 = null;

    public String name_area3 = null;

    public String name_area4 = null;

    public String name_role = null;

    public String code_role = null;

	public String area_member = null;

	public String area_team = null;

    /**
     * Created empty in the constructor; getActions returns this same instance, so callers change
     * it directly.
     */
    HashMap actions = null;

    public MyHashMap hp =new MyHashMap();
    /**
     * Static, so it is not part of the serialized state.
     */
    static Logger logger = Logger.getLogger(LoginInfo.class.getName());
    public LoginInfo() {
        actions = new HashMap();
    }

    /**
     * Reads through hp.get2, while put writes with hp.put on the same map.
     */
    public String get(String key) {
        String o = hp.get2(key);
        return o;
    }

    public void put(String key, String value) {
        hp.put(key, value);
    }

    public HashMap getActions() {
        return actions;
    }


}
