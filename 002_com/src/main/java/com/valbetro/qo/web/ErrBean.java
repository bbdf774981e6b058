/*
 * Maps short error codes to configured messages, loading the err config lazily into a cache kept
 * per language.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrBean implements java.io.Serializable
{

	 QueryController qc;
	 /**
	  * Holds one code-to-message map per language, under the key lang+"_hp".
	  */
	 HashMap mainhm;

	 static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ErrBean.class.getName());

	 public ErrBean()
	 {
			try{
			   mainhm=new HashMap();
			}catch(Exception e){logger.error("ErrBean construnction Err! \t");}
	 }

	 /**
	  * The same err config is read for any type, and type only names the cache entry. Blank codes
	  * are skipped and a null name is stored as "". On failure nothing is cached, so the next
	  * lookup tries to load again.
	  */
	 private void loadErrorConfig(String type)
	 {
		 try{
			 QueryConfig qcig=SysPara.loadErrConfig("err");
			 HashMap hp=new HashMap();
	 		 String code="";
	 		 String name="";
	 		 String field_1="";
			 ArrayList fields=qcig.getFields();
			 for(int i=0;i<fields.size();i++)
			 {
			 		QueryConfigField qcf=(QueryConfigField)fields.get(i);
			 		 code=qcf.code; 		  		  
			 		 if(code!=null&&code.trim().length()!=0)
			 		 {
			 		 	if(type.equals("cn")) field_1="";
			 		 	else field_1=type;
			 		 	field_1+="name";
			 		 	name=qcf.name;
			 		 	if(name==null) name="";
			 		 	
			 		 	hp.put(code.trim(),name);
			 		 }
			 }

			 mainhm.put(type+"_hp",hp);
		 }catch(Exception lfeq){
		 	logger.error("ErrBean getdim Err! \t"+lfeq.getMessage());
		 	return;
		 }
		 
		 return;
	 }
	 
  /**
   * Only null or strings of at most 5 characters after trimming are treated as codes. So "E01" is
   * looked up in the current language, while "Disk full" comes back unchanged; an unknown code
   * yields null.
   */
  public String n(String msg)
  {
   	 if(!(msg!=null&&msg.trim().length()>5)){
   	 return lookupMessage(SysPara.lang+"",msg);
   	}else return msg;

  }

  /**
   * Same as n, but gives "" where n would give null.
   */
  public String n2(String msg)
  {
    if(!(msg!=null&&msg.trim().length()>5)){
    String returnval=lookupMessage(SysPara.lang+"",msg);
    returnval=(returnval==null)?"":returnval;
    return returnval;
   }else return msg;

  }


	String lookupMessage(String lang,String msg)
	{
		// The lookup key is msg trimmed, and a code absent from the config returns null.
		if(lang==null||msg==null||msg.trim().length()==0) return null;
		
		if(lang.trim().length()==0) lang="cn";
		
		HashMap hm=(HashMap)mainhm.get(lang+"_hp");

		if(hm==null)
		{
			this.loadErrorConfig(lang);
			hm=(HashMap)mainhm.get(lang+"_hp");
			// If the config cannot be loaded, a text naming the language and code is returned
			// instead of null.
			if(hm==null) return "type="+lang+" code="+msg+" err_config.xml配置为空";
		}

		String r_msg=(String)hm.get(msg.trim());
		
		return r_msg;		
	}
}
