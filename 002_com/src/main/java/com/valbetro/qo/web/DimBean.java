/*
 * Caches dimension lists per dimension type in one map and answers code-to-name and name-to-code
 * lookups from it. A list is filled either from the dimension XML configs (getXmlDim) or from a
 * query run by the QueryController (getDim). Each of these fills also stores two maps, under
 * type+"_hp" (code to name) and type+"_codehp" (name to code). getDimName and getDimCode fill the
 * cache on a miss, trying the XML configs first, and getDimName reloads from the database once
 * when a code is absent. Every public DimBean method except the constructor holds the bean's lock;
 * the drill methods walk the tpa_drill config, and the JSON methods turn query rows into
 * parent-linked tree nodes.
 */
package com.valbetro.qo.web;

import com.alibaba.fastjson.JSON;
import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.DimConfig;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DimBean implements java.io.Serializable
{

	 /**
	  * Obtained from BeanManager in the constructor; if that fails it stays null, and getDim,
	  * getDimJson and getLocJson then fail inside their try blocks and return empty results.
	  */
	 QueryController qc=null;
	 /**
	  * Cache shared by all lookups: key dimType holds the list, while dimType+"_hp" and
	  * dimType+"_codehp" hold the two lookup maps. The same dimType key is written by getDim,
	  * getXmlDim, getDimJson and getLocJson, so whichever fills it first is what the others
	  * return.
	  */
	 HashMap mainhm;
	 java.sql.Connection con=null;

	 static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DimBean.class.getName());
	 /**
	  * Set only here; while false, the debug log calls in getDim and getDimName are skipped.
	  */
	 boolean debug=false;

	 public DimBean()
	 {
			mainhm=new HashMap();
			try{
			   BeanManager bm=new BeanManager();
			   qc=bm.getQueryController();
			}catch(Exception e){logger.error("DimBean construnction Err! \t",e);}
	 }

	 public synchronized ArrayList getDimFresh(String dimType,HttpServletRequest request)
	 {
		  // Drops only the list entry so that getDim's cache check misses and the query runs
		  // again, overwriting the list and both lookup maps.
		  mainhm.remove(dimType);
		  return getDim(dimType,request);
	 }

	 public synchronized void setDim(String key,Object value)
	 {
		  mainhm.put(key,value);
	 }

	 public synchronized Object getDim(String key)
	 {
		  return mainhm.get(key);
	 }


	 /**
	  * Returns the cached list when present, or else runs the query whose id is dimType. Any
	  * exception is logged and the rows gathered so far are returned uncached, so a failure
	  * yields a short or empty list rather than an error.
	  */
	 public synchronized ArrayList getDim(String dimType,HttpServletRequest request)
	 {
		 ArrayList aa=new ArrayList();
     try
	   {
		  if(debug) logger.debug("DimBean getDim "+dimType);

	   	  Object st = null;

			  // An empty cached list, for example after clear(), still counts as a hit, so no
			  // query runs.
			  st=(ArrayList)mainhm.get(dimType);
			  if(st!=null)
			  {
				 	if(debug) logger.debug("DimBean getDim using application's dimbean");
					return ((ArrayList)st);
			  }

        String qid = request.getParameter("query_id");

				if (debug) logger.debug("DimBean getDim "+dimType+" getfrom db "+ " query_id="+dimType);
				// The query id is handed over as a request attribute only while the
				// QueryRequestHttp is built, and is removed right after so it does not stay on the
				// request.
				request.setAttribute("query_id",dimType);
				QueryRequestI qr=new QueryRequestHttp(request,null);
				qr.setQid(dimType);
                request.removeAttribute("query_id");
			
			  ArrayList aa0=qc.query(qr);
			
			  // The first element of the query result is taken as the row list, and each row is
			  // read through its "code" and "name" keys.
			  ArrayList res=(ArrayList)aa0.get(0);
			  HashMap hp=new HashMap();
			  HashMap hp1=new HashMap();

		  	for(int i=0;i<res.size();i++)
				{
			  		  MyHashMap hm=(MyHashMap)res.get(i);
					  DimCodeName dc=new DimCodeName();

			    	  dc.setCode((String)hm.get("code"));
			    	  dc.setName((String)hm.get("name"));
					  aa.add(dc);
				 	  hp.put(hm.get("code"),hm.get("name"));
				 	  // The name-to-code map is keyed by the trimmed name, which matches the trim
				 	  // in getDimCode's lookup; with duplicate names the later row's code wins.
				 	  hp1.put(((String)hm.get("name")).trim(),hm.get("code"));
					  hm.clear();
				}
			  res.clear();
			  aa0.clear();
			  aa0=null;
			  res=null;

			  // The three entries are stored only after every row has been read, so a failure
			  // mid-loop leaves the cache untouched.
			  mainhm.put(dimType,aa);
			  mainhm.put(dimType+"_hp",hp);
			  mainhm.put(dimType+"_codehp",hp1);

			  if(debug) logger.debug("DimBean put "+dimType+"_hp ......."+hp.size());
			  if(debug) logger.debug("DimBean put "+dimType+"_codehp ......."+hp1.size());

		}catch(Exception olde){logger.error("DimBean getdim Err",olde);}

		return aa;
	 }

  /**
   * Empties every cached list and map in place but keeps their keys, so later getDim calls return
   * the empty lists without querying, and getDimName finds an empty code map and takes its refresh
   * path. MyHashMap is tested before HashMap because its class name also contains "HashMap".
   */
  public synchronized void clear()
	{
	  Object obj1[]=mainhm.keySet().toArray();

	  for(int i=0;i<obj1.length;i++){
		 Object val=(Object)mainhm.get(obj1[i]);
	  	if(val.getClass().toString().indexOf("ArrayList")!=-1) ((ArrayList)val).clear();
	  	else if(val.getClass().toString().indexOf("MyHashMap")!=-1) ((MyHashMap)val).clear();
	  	else if(val.getClass().toString().indexOf("HashMap")!=-1) ((HashMap)val).clear();
	  }
	}

  /**
   * Empties every cached value as clear() does and then removes all keys, so the next lookup of
   * any type reloads it. Keys are removed through a snapshot array rather than while iterating the
   * live key set.
   */
  public synchronized void clean()
	{
	  Object obj1[]=mainhm.keySet().toArray();

	  for(int i=0;i<obj1.length;i++){
		 Object val=(Object)mainhm.get(obj1[i]);
	  	if(val.getClass().toString().indexOf("ArrayList")!=-1) ((ArrayList)val).clear();
	  	else if(val.getClass().toString().indexOf("MyHashMap")!=-1) ((MyHashMap)val).clear();
	  	else if(val.getClass().toString().indexOf("HashMap")!=-1) ((HashMap)val).clear();
	  }

	  obj1=((HashMap)mainhm.clone()).keySet().toArray();

	  for(int i=0;i<obj1.length;i++) mainhm.remove(obj1[i]);
	  obj1=null;
	}

/**
 * Orders DimCodeName items by name with String.compareTo, so the order is case-sensitive and by
 * character code. It is ascending only when order is exactly "asc"; any other value, such as
 * "desc", sorts descending.
 */
class NameSorter implements Comparator {
  boolean ascending = true;
  public NameSorter(String order) {
    if (order.equals("asc") && order.length() != 0) {
    } else {
        ascending = false;
    }
  }

    public int compare(Object o1, Object o2) {
      DimCodeName s1,s2;
      s1=(DimCodeName)o1;
      s2=(DimCodeName)o2;
      if (ascending)
    	{
      		return s1.getName().compareTo(s2.getName());
      	}
      	else
      	{
      		return s2.getName().compareTo(s1.getName());
      	}
    }
  }

	 /**
	  * Builds the list from the dimType entry in the main dimension config and, when it loads, the
	  * same entry in the second config from getDimConfigURLuc. Any exception returns the items
	  * gathered so far without caching them or logging.
	  */
	 public synchronized ArrayList getXmlDim(String dimType,HttpServletRequest request)
	 {
		 ArrayList aa=new ArrayList();
     try
	   {
        Object st = null;

			  st=(ArrayList)mainhm.get(dimType);
			  if(st!=null)
			  {
					return ((ArrayList)st);
			  }

		 String dimConfigURL=ConstantUtil.getDimConfigURL();
		 String dimConfigURLuc=ConstantUtil.getDimConfigURLuc();

		 String order_by=null;
		 DimConfig dimConfig=new DimConfig(dimType,dimConfigURL);
		 DimConfig dimConfig1=null;

		 // An order_by value in the second config overrides one in the main config, and order_by
		 // is applied only when the second config loads.
		 String ob=dimConfig.getDimValue("order_by");
		 if(ob!=null) order_by=ob;

		 try
		 {
		 	 // The second config is optional: if building it throws, dimConfig1 stays null and
		 	 // only the main config is used.
		 	 dimConfig1=new DimConfig(dimType,dimConfigURLuc);
		 	 ob=dimConfig1.getDimValue("order_by");
		 	 if(ob!=null) order_by=ob;
		 }catch(Exception e){}

	 HashMap hp=new HashMap();
	 HashMap hp1=new HashMap();

	 DimCodeName dc;

		dimConfig.initFields();
     while(dimConfig.nextField()!=null)
	   {
	     	  dc=new DimCodeName();
	     	  dc.setCode(dimConfig.getFieldCode().trim());
	     	  dc.setName(dimConfig.getFieldName().trim());
		  		  aa.add(dc);
		     	hp.put(dimConfig.getFieldCode().trim(),dimConfig.getFieldName().trim());
		     	hp1.put(dimConfig.getFieldName().trim(),dimConfig.getFieldCode().trim());
	   }
	   
	   // When both configs load, the list is rebuilt from a map keyed by code, so the second
	   // config's name wins for a code present in both. For example, main A=Alpha, B=Beta plus
	   // second B=Bravo gives A=Alpha, B=Bravo.
	   if(dimConfig1!=null)
	   {
	   	  ArrayList aa1=new ArrayList();
	   		dimConfig1.initFields();
	     while(dimConfig1.nextField()!=null)
		   {
		     	  dc=new DimCodeName();
		     	  dc.setCode(dimConfig1.getFieldCode().trim());
		     	  dc.setName(dimConfig1.getFieldName().trim());
			  		  aa1.add(dc);
			     	hp.put(dimConfig1.getFieldCode().trim(),dimConfig1.getFieldName().trim());
			     	hp1.put(dimConfig1.getFieldName().trim(),dimConfig1.getFieldCode().trim());
		   }
	     HashMap hp2=new HashMap();
	     
	     for(int i=0;i<aa.size();i++)
	     {
	     		DimCodeName dc1=(DimCodeName)aa.get(i);
	     		hp2.put(dc1.getCode(),dc1.getName());
	     }
	     
	     for(int i=0;i<aa1.size();i++)
	     {
	     		DimCodeName dc1=(DimCodeName)aa1.get(i);
	     		hp2.put(dc1.getCode(),dc1.getName());
	     }
	     
	     aa.clear();
	     
	     // The rebuilt list follows HashMap key order, which is unspecified, so its order is
	     // defined only when order_by is set and the sort below runs.
	     Object[] keys=hp2.keySet().toArray();
	     for(int i=0;i<keys.length;i++)
	     {
	     		dc=new DimCodeName();
	     	  dc.setCode((String)keys[i]);
	     	  dc.setName((String)hp2.get(keys[i]));
		  		  aa.add(dc);
	     }
   		 hp2.clear();
   		 
   		 if(order_by!=null)
   		 {
   		 Collections.sort(aa,new NameSorter(order_by));
   	   }
	   }
		
	 // Stored under the same keys getDim uses, so a later getDim for this type returns this list
	 // instead of querying.
	 mainhm.put(dimType,aa);
	 mainhm.put(dimType+"_hp",hp);
	 mainhm.put(dimType+"_codehp",hp1);

		}catch(Exception olde){}

		return aa;
	 }



	 /**
	  * Shortcut for getDimName with the fxjd type, whose codes id_mth, year and day get fixed
	  * labels there.
	  */
	 public synchronized String getFxjdName(String name,HttpServletRequest request)
	 {
	 	  return getDimName("fxjd",name,request);
	 }

	 public synchronized String getDimName(String dimType,String code,HttpServletRequest request)
	 {
	 	 // Fixed answers come before the cache. "__total__" gets a total label, Chinese when
	 	 // SysPara.lang is 0 and English otherwise. Codes of the id_mth, year and code_member
	 	 // types are their own names, and the fxjd codes id_mth, year and day get fixed labels in
	 	 // the same way.
	 	 if(code.equals("__total__")&&SysPara.lang==0) return "合计";
	 	 else if(code.equals("__total__")) return "Total";
	 	 else if(dimType.equals("id_mth")) return code;
	 	 else if(dimType.equals("year")) return code;
	 	 else if(dimType.equals("code_member")) return code;
	 	 else if(dimType.equals("fxjd")&&code.equals("id_mth")&&SysPara.lang==0) return "年月";
	 	 else if(dimType.equals("fxjd")&&code.equals("id_mth")) return "Month";
	 	 else if(dimType.equals("fxjd")&&code.equals("year")&&SysPara.lang==0) return "年";
	 	 else if(dimType.equals("fxjd")&&code.equals("year")) return "Year";
	 	 else if(dimType.equals("fxjd")&&code.equals("day")&&SysPara.lang==0) return "日";
	 	 else if(dimType.equals("fxjd")&&code.equals("day")) return "Day";

		 HashMap hp=null;

     String nn=null;

		 hp=(HashMap)mainhm.get(dimType+"_hp");

		 // On a cache miss the XML configs are tried first; getDim runs the query only if
		 // getXmlDim cached no list for this type.
		 if(hp==null)
		 {
		 	 if(debug) logger.debug("DimBean getDimName find "+dimType+"_hp failed! will use db info ");
		 	 this.getXmlDim(dimType,request);
		 	 this.getDim(dimType,request);
			   hp=(HashMap)mainhm.get(dimType+"_hp");
			   if(hp==null) return null;
		 }

		 if(debug) logger.debug("DimBean hp="+hp);
	 	 if(debug) logger.debug("DimBean getDimName from "+dimType+"_hp"+" size="+hp.size()+
	 	                        " con="+hp.containsKey(code));

		 nn=(String)hp.get(code);
		 if(nn!=null) return nn;
		 else
		 {
		 	  if(debug) logger.debug("DimBean getDimName find "+dimType+" value is null,refresh..");

		 	  // getXmlDim returns early when a list is already cached, so removing the list entry
		 	  // next is what makes getDim query the database again and replace the code map. The
		 	  // code is then looked up once more, and null is returned if it is still absent.
		 	  this.getXmlDim(dimType,request);
		 	  mainhm.remove(dimType);
		 	  this.getDim(dimType,request);

			  hp=(HashMap)mainhm.get(dimType+"_hp");
			  if(hp==null) return null;

			  nn=(String)hp.get(code);

		 }

		return nn;
	 }


	 /**
	  * Reverse lookup from a name to its code in the "_codehp" map, trimming the name because the
	  * maps were built with trimmed names. Unlike getDimName, it does not reload when the name is
	  * missing and simply returns null.
	  */
	 public synchronized String getDimCode(String dimType,String code,HttpServletRequest request)
	 {
		 HashMap hp=null;

		 hp=(HashMap)mainhm.get(dimType+"_codehp");

		 if(hp==null)
		 {
		 	 logger.debug("DimBean getDimcode find "+code+"_codehp failed!");
		 	 this.getXmlDim(dimType,request);
		 	 this.getDim(dimType,request);
			 hp=(HashMap)mainhm.get(dimType+"_codehp");
			 if(hp==null) return null;
		 }

		 return (String)hp.get(code.trim());
	 }


	 // Returns the code of the drill level of the same type with the next higher id.
	 public synchronized String getDrillDownDim(String fieldName,HttpServletRequest request)
	 {

	 	String dmType=null;
	 	String dmId=null;

	 	String dmIdSelected=null;

	 	String retField=null;

	 	try
	 	{
		 String dimConfigURL=ConstantUtil.getDimConfigURL();

		 DimConfig dimConfig=new DimConfig("tpa_drill",dimConfigURL);

		 	dimConfig.initFields();
		 	while(dimConfig.nextField()!=null)
		 	{
		 		 // The first pass finds the type and id of fieldName; if the code appears more
		 		 // than once, the last entry wins, and no match returns null.
		 		 if(dimConfig.getFieldValue("code").trim().equals(fieldName.trim()))
		 		 {
		 		 		dmType=dimConfig.getFieldValue("type").trim();
		 		 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
	 	  }

		  if(dmId==null) return null;

	  	// dmIdSelected keeps the starting id, while dmId is reused below as the id of the best
	  	// candidate so far.
	  	dmIdSelected=new String(dmId.toString());

		 	dimConfig.initFields();
		 	while(dimConfig.nextField()!=null)
		 	{
		 		 // Among entries of the same type with a higher id, the smallest id is kept, and
		 		 // for equal ids the first one found. For example, ids 1, 3, 5, 7 with fieldName
		 		 // at 3 give the code at id 5. A non-numeric id ends the search through the catch,
		 		 // which returns whatever was found so far.
		 		 if(dimConfig.getFieldValue("type").trim().equals(dmType.trim())&&
		 		 	 (Integer.valueOf(dimConfig.getFieldValue("id").trim()).intValue()>Integer.valueOf(dmIdSelected).intValue()))
		 		 {
		 		 	 if(retField!=null&&Integer.valueOf(dimConfig.getFieldValue("id").trim()).intValue()<Integer.valueOf(dmId).intValue())
		 		 	 {
		 		 	 		retField=dimConfig.getFieldValue("code").trim();
		 		 	 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
		 		 	 else if(retField==null)
		 		 	 {
		 		 	 		retField=dimConfig.getFieldValue("code").trim();
		 		 	 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
		 		 }
	 	  }

	 	}catch(Exception e)
	 	{
	 		logger.error("dimdrill getdim Err! \t"+e.getMessage());
	 	}

		return retField;
	 }


	 // Returns the code of the drill level of the same type with the next lower id.
	 public synchronized String getDrillUpDim(String fieldName,HttpServletRequest request)
	 {

	 	String dmType=null;
	 	String dmId=null;

	 	String dmIdSelected=null;

	 	String retField=null;

	 	try
	 	{
		 String dimConfigURL=ConstantUtil.getDimConfigURL();

		 DimConfig dimConfig=new DimConfig("tpa_drill",dimConfigURL);

		 	dimConfig.initFields();
		 	while(dimConfig.nextField()!=null)
		 	{
		 		 if(dimConfig.getFieldValue("code").trim().equals(fieldName.trim()))
		 		 {
		 		 		dmType=dimConfig.getFieldValue("type").trim();
		 		 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
	 	  }

		  if(dmId==null) return null;

	  	dmIdSelected=new String(dmId.toString());

		 	dimConfig.initFields();
		 	while(dimConfig.nextField()!=null)
		 	{
		 		 // Mirror of the drill-down pass: among entries of the same type with a lower id,
		 		 // the largest is kept, so ids 1, 3, 5, 7 with fieldName at 5 give the code at id
		 		 // 3.
		 		 if(dimConfig.getFieldValue("type").trim().equals(dmType.trim())&&
		 		 	 (Integer.valueOf(dimConfig.getFieldValue("id").trim()).intValue()<Integer.valueOf(dmIdSelected).intValue()))
		 		 {
		 		 	 if(retField!=null&&Integer.valueOf(dimConfig.getFieldValue("id").trim()).intValue()>Integer.valueOf(dmId).intValue())
		 		 	 {
		 		 	 		retField=dimConfig.getFieldValue("code").trim();
		 		 	 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
		 		 	 else if(retField==null)
		 		 	 {
		 		 	 		retField=dimConfig.getFieldValue("code").trim();
		 		 	 		dmId=dimConfig.getFieldValue("id").trim();
		 		 	 }
		 		 }
	 	  }

	 	}catch(Exception e)
	 	{
	 		logger.error("dimdrill getdim Err! \t"+e.getMessage());
	 	}

		return retField;
	 }




	 /**
	  * Turns the rows of query dimType into tree nodes with id, pId, name and open="false",
	  * serialised with fastjson. The node list is cached under dimType, and a cached list of any
	  * kind is serialised as it is. On an exception, the nodes built so far are serialised without
	  * caching.
	  */
	 public synchronized String getDimJson(String dimType,HttpServletRequest request)
	 {
		 ArrayList aa=new ArrayList();
		 String json="";
	    try
		   {

	   	  Object st = null;

			  st=(ArrayList)mainhm.get(dimType);
			  if(st!=null)
			  {
					return JSON.toJSONString(((ArrayList)st));
			  }

        String qid = request.getParameter("query_id");

			  request.setAttribute("query_id",dimType);
			  QueryRequestI qr=new QueryRequestHttp(request,null);
			  qr.setQid(dimType);
              request.removeAttribute("query_id");

			  ArrayList aa0=qc.query(qr);

			  ArrayList res=(ArrayList)aa0.get(0);
			  HashMap hp=new HashMap();
			  HashMap hp1=new HashMap();
			  HashMap hm=new HashMap();

		  	for(int i=0;i<res.size();i++)
				{
			  		  MyHashMap hm0=(MyHashMap)res.get(i);
			  		  hm.put("id",hm0.get2("id_area"));
                      
			  		  // The level comes from the trailing zeros of id_area, tested longest first
			  		  // because an id ending in 0000 also ends in 00. So 110000 is a top node
			  		  // under the fixed parent 10000000, 110100 hangs under its code_area3, and
			  		  // 110101 under its code_area2.
			  		  if(hm0.get2("id_area").endsWith("0000"))
			  		  {
			  		  		hm.put("pId","10000000");
	  				   		hm.put("name",hm0.get2("name_area3"));
			  		  }
			  		  else if(hm0.get2("id_area").endsWith("00"))
			  		  {
			  		  		hm.put("pId",hm0.get2("code_area3"));
			  		  		hm.put("name",hm0.get2("name_area2"));
			  		  }
			  		  else
			  		  {
			  		  		hm.put("pId",hm0.get2("code_area2"));
			  		  		hm.put("name",hm0.get2("name_area"));
			  		  }

			  		  hm.put("open","false");
			  		  aa.add(hm);
			  		  // A fresh map is needed for each row because the previous one is now held by
			  		  // the list.
			  		  hm=new HashMap();

				}
			  res.clear();
			  aa0.clear();
			  aa0=null;
			  res=null;

			  mainhm.put(dimType,aa);

			}catch(Exception olde){logger.error("DimBean getdimjson Err"+olde);}

			json=JSON.toJSONString(aa);

			return json;
	 }

	 /**
	  * Same tree building as getDimJson, but over the id_location, code_location and name_location
	  * columns, with top nodes placed under parent "1".
	  */
	 public synchronized String getLocJson(String dimType,HttpServletRequest request)
	 {
		 ArrayList aa=new ArrayList();
		 String json="";
	    try
		   {

	   	  Object st = null;

			  st=(ArrayList)mainhm.get(dimType);
			  if(st!=null)
			  {
					return JSON.toJSONString(((ArrayList)st));
			  }

        String qid = request.getParameter("query_id");

			  request.setAttribute("query_id",dimType);
			  QueryRequestI qr=new QueryRequestHttp(request,null);
			  qr.setQid(dimType);
                request.removeAttribute("query_id");

			  ArrayList aa0=qc.query(qr);

			  ArrayList res=(ArrayList)aa0.get(0);
			  aa0=null;

			  HashMap hm=new HashMap();

		  	for(int i=0;i<res.size();i++)
				{
			  		  MyHashMap hm0=(MyHashMap)res.get(i);
			  		  hm.put("id",hm0.get2("id_location"));
                      
			  		  if(hm0.get2("id_location").endsWith("0000"))
			  		  {
			  		  		hm.put("pId","1");
	  				   		hm.put("name",hm0.get2("name_location3"));
			  		  }
			  		  else if(hm0.get2("id_location").endsWith("00"))
			  		  {
			  		  		hm.put("pId",hm0.get2("code_location3"));
			  		  		hm.put("name",hm0.get2("name_location2"));
			  		  }
			  		  else
			  		  {
			  		  		hm.put("pId",hm0.get2("code_location2"));
			  		  		hm.put("name",hm0.get2("name_location"));
			  		  }

			  		  hm.put("open","false");
			  		  aa.add(hm);
			  		  hm=new HashMap();

				}

			  mainhm.put(dimType,aa);
			}catch(Exception olde){logger.error("DimBean getdimjson Err"+olde);}

			json=JSON.toJSONString(aa);

			return json;
	 }

}
