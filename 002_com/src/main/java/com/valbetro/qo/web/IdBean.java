/*
 * Turns codes into display names per dimension, and also returns the max, min and max-length
 * values the configuration gives each code. The first request for a dimension loads the shared
 * "tableid" configuration and stores four maps in mainhm under keys made of the dimension name and
 * a suffix, and later calls only read those maps. The state belongs to the instance and has no
 * locking.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class IdBean implements Serializable {
	QueryController qc ;
	HashMap mainhm;
	static Logger logger = Logger.getLogger(IdBean.class.getName());
	public IdBean() {
		try {
			mainhm = new HashMap();
		} catch (Exception e) {
			logger.error("IdBean construnction Err! \t");
		}
	}
	/**
	 * The same configuration is loaded whatever dim is; dim only names the four keys, so two
	 * dimensions end up with equal copies. If loading throws, nothing is stored and the next
	 * lookup tries again.
	 */
	private void loadConfig(String dim) {
		try {
			QueryConfig qconfig = SysPara.loadCommonConfig("tableid",
					"id","id_id", "id_config.xml");
			HashMap tempHP = new HashMap();
			HashMap maxHP = new HashMap();
			HashMap minHP = new HashMap();
			HashMap maxlenHP = new HashMap();
			ArrayList qcfs = qconfig.getFields();
			for (int i = 0; i < qcfs.size(); i++) {
				QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
				String typestr=qcf.type;
				String temp=null;
				if ((typestr==null)||(typestr.trim().length()<=0)){
					// An untyped field maps its code to its name, and only untyped fields get max,
					// max-length and min entries.
					tempHP.put(qcf.code.trim(), qcf.name.trim());
					    temp=qcf.max;
				    if (temp!=null) maxHP.put(qcf.code.trim(), temp.trim());
				        temp=qcf.maxLen;
				    if (temp!=null) maxlenHP.put(qcf.code.trim(), temp.trim());
				        temp=qcf.min;
				    if (temp!=null) minHP.put(qcf.code.trim(), temp.trim());
				}else {
					// Typed fields use the key code + "___" + type, so code "A" with type "T" is
					// stored as "A___T".
					tempHP.put(qcf.code.trim() + "___" + typestr.trim(), qcf.name.trim());
				}
			}
			mainhm.put(dim + "_hp", tempHP);
			mainhm.put(dim + "_maxhp", maxHP);
			mainhm.put(dim + "_minhp", minHP);
			mainhm.put(dim + "_maxlenhp", maxlenHP);
		} catch (Exception e) {
			logger.error("IdBean getdim Err! \t" + e.getMessage());
		}
	}

	public String getName(String dim, String id) {
		return lookupName(dim, id);
	}

	public String getNameOrEmpty(String dim, String id) {
		// Turns null, including blank input and an unknown code, into an empty string.
		String name=lookupName(dim, id);
		if (name==null) return "";
		return name;
	}

	public HashMap getFieldMap(String dimId) {
		if ((dimId==null)||(dimId.trim().length()==0)) return null;
		HashMap hp = (HashMap) mainhm.get(dimId + "_hp");
		if (hp == null) {
			loadConfig(dimId);
			hp = (HashMap) mainhm.get(dimId + "_hp");
			if (hp == null)
				return null;
		}
		// The live map is returned, so changes a caller makes show up in later lookups.
		return hp;
	}
	public String getTypedName(String dim, String tp, String id){
		if ((tp==null)||(tp.trim().length()==0))
			return lookupName(dim, id);
		else	
			return lookupTypedName(dim, tp, id);
	}
	String lookupName(String dim, String id) {
		if ((dim == null) || (id == null)||(dim.trim().length()==0)||(id.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(dim + "_hp");
		if (hp == null) {
			loadConfig(dim);
			hp = (HashMap) mainhm.get(dim + "_hp");
			if (hp == null)
				return null;
		}
		// Once the map exists it is not reloaded, so an unknown code just returns null.
		return (String) hp.get(id);
	}

	/**
	 * getMaxValue, getMaxLength and getMinValue differ only in the key suffix they read, and blank
	 * arguments give null.
	 */
	public String getMaxValue(String id_id, String id_val) {
		if ((id_id == null) || (id_val == null)||(id_id.trim().length()==0)||(id_val.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(id_id + "_maxhp");
		if (hp == null) {
			loadConfig(id_id);
			hp = (HashMap) mainhm.get(id_id + "_maxhp");
			if (hp == null)
				return null;
		}
		return (String) hp.get(id_val);
	}
	public String getMaxLength(String id_id, String id_val) {
		if ((id_id == null) || (id_val == null)||(id_id.trim().length()==0)||(id_val.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(id_id + "_maxlenhp");
		if (hp == null) {
			loadConfig(id_id);
			hp = (HashMap) mainhm.get(id_id + "_maxlenhp");
			if (hp == null)
				return null;
		}
		return (String) hp.get(id_val);
	}

	public String getMinValue(String id_id, String id_val) {
		if ((id_id == null) || (id_val == null)||(id_id.trim().length()==0)||(id_val.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(id_id + "_minhp");
		if (hp == null) {
			loadConfig(id_id);
			hp = (HashMap) mainhm.get(id_id + "_minhp");
			if (hp == null)
				return null;
		}
		return (String) hp.get(id_val);
	}
	
	String lookupTypedName(String dim, String tp, String id) {
		if ((dim == null) || (id == null)||(dim.trim().length()==0)||(id.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(dim + "_hp");
		if (hp == null) {
			loadConfig(dim);
			hp = (HashMap) mainhm.get(dim + "_hp");
			if (hp == null)
				return null;
		}
		// getTypedName(dim, "T", "A") reaches this line and reads the key "A___T".
		return (String) hp.get(id + "___" + tp);
	}
}
