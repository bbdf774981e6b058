/*
 * Turns codes into display names per dimension from meta configuration, merging in an optional
 * second configuration for the same dimension. Maps load lazily into mainhm under dimension +
 * "_hp". When a code has no name, the lookups return a bracketed placeholder in place of the name.
 * The public lookups are synchronized on the instance, and clean empties everything so later calls
 * load again.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MBean implements Serializable {
	QueryController qc ;
	HashMap mainhm;
	static Logger logger = Logger.getLogger(MBean.class.getName());
	public MBean() {
		try {
			mainhm = new HashMap();
		} catch (Exception e) {
			logger.error("MBean construnction Err! \t");
		}
	}
	/**
	 * The first pass clears each held collection in place, so maps that getTypeList handed out
	 * earlier also become empty. MyHashMap is tested before HashMap because its class name also
	 * contains "HashMap".
	 */
	public void clean(){
	    String temp=null;
	    Iterator it=mainhm.keySet().iterator();
	    Object oo=null;
	    while(it.hasNext()){
	        temp=(String)it.next();
	        oo=mainhm.get(temp);
	        if (oo.getClass().toString().indexOf("ArrayList")!=-1){
	            ArrayList aa=(ArrayList)oo;
	            aa.clear();
	        }else if (oo.getClass().toString().indexOf("MyHashMap")!=-1){
	            MyHashMap aa=(MyHashMap)oo;
	            aa.clear();
	        }else if (oo.getClass().toString().indexOf("HashMap")!=-1){
	            HashMap aa=(HashMap)oo;
	            aa.clear();
	        }
	    }
	    // Keys are taken from a clone so that removing from mainhm does not disturb the iterator
	    // walking them.
	    HashMap r_mainhm_cloned=(HashMap)mainhm.clone();
	    it=r_mainhm_cloned.keySet().iterator();
	    while(it.hasNext()){
	        temp=(String)it.next();
	        mainhm.remove(temp);
	    }
	    oo=null;
	    
	}
	private void loadFieldMap(String dimId) {
		try {
			QueryConfig qconfig = SysPara.loadMetaConfig(dimId);
			// Fields from this second configuration are added after the first, so an equal key
			// takes the second configuration's name. Its absence is allowed, while a missing main
			// configuration throws, is logged, and leaves nothing stored.
			QueryConfig qconfigUc = SysPara.loadMetaConfigUc(dimId);
			HashMap tempHP = new HashMap();
			ArrayList qcfs = qconfig.getFields();
			for (int i = 0; i < qcfs.size(); i++) {
				QueryConfigField qcf = (QueryConfigField) qcfs.get(i);
				String typestr=qcf.type;
				if ((typestr==null)||(typestr.trim().length()<=0)){
					tempHP.put(qcf.code.trim(), qcf.name.trim());
				}else {
					// Typed entries are stored under code + "___" + type, the key that
					// lookupTypedName reads.
					tempHP.put(qcf.code.trim() + "___" + typestr.trim(), qcf.name.trim());
				}
			}

			if (qconfigUc!=null){
				ArrayList qcfsUc = qconfigUc.getFields();
				for (int i = 0; i < qcfsUc.size(); i++) {
					QueryConfigField qcf = (QueryConfigField) qcfsUc.get(i);
					String typestr=qcf.type;
					if ((typestr==null)||(typestr.trim().length()<=0)){
						tempHP.put(qcf.code.trim(), qcf.name.trim());
					}else {
						tempHP.put(qcf.code.trim() + "___" + typestr.trim(), qcf.name.trim());
					}
				}
			}
			mainhm.put(dimId + "_hp", tempHP);
		} catch (Exception e) {
			logger.error("MBean loadFieldMap Err! \t" + dimId, e);
		}
	}

	public synchronized String n(String dim, String id) {
		return lookupName(dim, id);
	}

	public synchronized String n2(String dim, String id) {
		String name=lookupName(dim, id);
		// Only blank dim or id give null here, so this is the only case that turns into an empty
		// string.
		if (name==null) return "";
		return name;
	}

	public synchronized HashMap getTypeList(String dimId) {
		if ((dimId==null)||(dimId.trim().length()==0)) return null;
		HashMap hp = (HashMap) mainhm.get(dimId + "_hp");
		if (hp == null) {
			loadFieldMap(dimId);
			hp = (HashMap) mainhm.get(dimId + "_hp");
			if (hp == null)
				return null;
		}
		return hp;
	}

	public synchronized String n(String dim, String tp, String id){
		if ((tp==null)||(tp.trim().length()==0))
			return lookupName(dim, id);
		else	
			return lookupTypedName(dim, tp, id);
	}

	/**
	 * Blank input gives null. A missing map or code gives a placeholder, so dim "x" with id "1"
	 * returns "[x:1]".
	 */
	String lookupName(String dim, String id) {
		if ((dim == null) || (id == null)||(dim.trim().length()==0)||(id.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(dim + "_hp");
		if (hp == null) {
			loadFieldMap(dim);
			hp = (HashMap) mainhm.get(dim + "_hp");
			if (hp == null)
				return "["+dim+":"+id+"]";
		}
		String str= (String) hp.get(id);
		if (str==null) return "["+dim+":"+id+"]";
		return str;
	}
	/**
	 * Misses give a placeholder with the type included: dim "x", tp "T", id "1" returns "[x:T:1]"
	 * when "1___T" is absent.
	 */
	String lookupTypedName(String dim, String tp, String id) {
		if ((dim == null) || (id == null)||(dim.trim().length()==0)||(id.trim().length()==0))
			return null;
		HashMap hp = (HashMap) mainhm.get(dim + "_hp");
		if (hp == null) {
			loadFieldMap(dim);
			hp = (HashMap) mainhm.get(dim + "_hp");
			if (hp == null)
				return "["+dim+":"+tp+":"+id+"]";
		}
		String str=(String) hp.get(id + "___" + tp);
		if (str==null) return "["+dim+":"+tp+":"+id+"]";
		return str;
	}
}
