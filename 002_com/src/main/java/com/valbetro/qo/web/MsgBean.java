/*
 * Resolves display names for the fields of a query metadata id, caching one map per id in mainhm
 * under the key id plus "_hp". Every lookup method checks that cache first and, on a miss, calls
 * loadFieldMap, which reads the id's config and its optional Uc config from SysPara and builds the
 * map. A failed load only logs and stores nothing, so the next lookup tries again. Typed lookups
 * use keys of the form code + "___" + type; untyped ones use the bare code.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MsgBean implements Serializable {

    QueryController qc;

    /**
     * Cache from metaid + "_hp" to the code-to-name map built by loadFieldMap; entries are added
     * lazily and never removed.
     */
    HashMap mainhm ;

    static Logger logger = Logger.getLogger(MsgBean.class.getName());

    public MsgBean(){
        try {
            mainhm = new HashMap();
        } catch (Exception ex) {
            this.logger.error("MBean construnction Err! \t");
        }
    }

    /**
     * Config fields come first and Uc fields after, so a Uc field whose trimmed key matches an
     * earlier one replaces its name. For code "amt" with type "T1" the key is "amt___T1"; with a
     * blank type it is just "amt".
     */
    private void loadFieldMap(String metaid){
        try {
            QueryConfig qconfig = SysPara.loadMetaConfig(metaid);
            QueryConfig qconfigUc = SysPara.loadMetaConfigUc(metaid);
            HashMap fieldMap = new HashMap();
            ArrayList fieldal = new ArrayList(qconfig.getFields());
            if ( qconfigUc != null ) fieldal.addAll(qconfigUc.getFields());
            for (int i = 0; i < fieldal.size(); i++) {
                QueryConfigField qf = (QueryConfigField) fieldal.get(i);
                String tablenm = qf.type;
                if ( tablenm != null && tablenm.trim().length()>0 ){
                    fieldMap.put(qf.code.trim()+"___"+tablenm.trim(), qf.name.trim());
                }else{
                    fieldMap.put(qf.code.trim(), qf.name.trim());
                }
            }
            mainhm.put(metaid+"_hp", fieldMap);
        }catch(Exception ex){
            logger.error("MsgBean loadFieldMap Err! \t" + metaid, ex);
        }
    }

    /**
     * Returns null for a blank id or field, or when no name is mapped.
     */
    public String lookup(String mid, String fd){
        return findName(mid, fd);
    }

    /**
     * Same lookup, but a missing or blank field yields an empty string instead of null.
     */
    public String lookupName(String mid, String fd){
        String val = findName(mid, fd);
        if ( val == null ) return "";
        return val ;
    }

    /**
     * Returns the cached map itself, not a copy, so changes made by the caller show up in later
     * lookups; null for a blank id or a failed load.
     */
    public HashMap getFieldMap(String mid){
       if (mid == null || mid.trim().length()==0 )  return null;
       HashMap hm = (HashMap) mainhm.get(mid+"_hp");
       if ( hm == null ){
           loadFieldMap(mid);
           hm = (HashMap) mainhm.get(mid+"_hp");
           if ( hm == null ) return null;
       }
       return hm ;
    }

    // looks up the field name, qualified by the type when one is given
    public String lookupTypedName(String mid, String typenm, String fd){
        if ( typenm == null || typenm.trim().length()==0 )
            return findName(mid, fd);
        else
            return findTypedName(mid, typenm, fd);
    }

    String findName(String metaid, String field){
        if( metaid == null || field == null || metaid.trim().length()==0
           || field.trim().length()==0) return null;
        HashMap hm = (HashMap) mainhm.get(metaid+"_hp");
        if ( hm == null ){
            loadFieldMap(metaid);
            hm = (HashMap) mainhm.get(metaid+"_hp");
            if ( hm == null ) return null;
        }
        // Stored keys are trimmed, and so is field.
        return (String) hm.get(field.trim());
    }

    String findTypedName(String metaid, String typename, String fd){
        if( metaid == null || fd == null || metaid.trim().length()==0
           || fd.trim().length()==0) return null;
        HashMap hm = (HashMap) mainhm.get(metaid+"_hp");
        if ( hm == null ){
            loadFieldMap(metaid);
            hm = (HashMap) mainhm.get(metaid+"_hp");
            if ( hm == null ) return null;
        }
        // typename is trimmed without a null check; lookupTypedName only calls this with a
        // non-blank type.
        return (String) hm.get(fd.trim()+"___"+typename.trim());
    }

}
