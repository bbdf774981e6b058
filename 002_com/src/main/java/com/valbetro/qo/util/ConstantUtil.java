/*
 * Resolves file-system paths of XML configuration files under SysPara.baseRealPath: query objects
 * by id, data objects by id, and other config files by name. Each lookup tries a "uc" folder
 * first, then an "sc" folder, then the base directory itself. The first path that exists is stored
 * in a static map, so later calls skip the disk checks. The lookups and reload are synchronized on
 * the class, so a reload cannot swap the maps in the middle of a lookup. A few methods build a URL
 * from the incoming HTTP request and the servlet context path instead.
 */
package com.valbetro.qo.util;

import javax.servlet.http.HttpServletRequest;

public class ConstantUtil {

  static org.apache.log4j.Logger logger  = org.apache.log4j.Logger.getLogger(ConstantUtil.class.getName());

  /**
   * Maps each qo_id to its resolved query config path; only getQueryConfigURLByID fills it.
   */
  static java.util.HashMap queryPathCache = new java.util.HashMap();
  /**
   * Shared by getDoConfigURLByID, keyed by do_id, and getOtherConfigURL, keyed by file name, so an
   * id equal to a file name would share one entry.
   */
  static java.util.HashMap configPathCache = new java.util.HashMap();
  static java.util.HashMap pathCache       = new java.util.HashMap();

  public ConstantUtil() {
  }

  // clears the cached config file paths
  public static synchronized void reload() {
    // The maps are replaced with fresh empty ones, so the next lookup for each key checks the disk
    // again and picks up files added or removed since.
    queryPathCache = new java.util.HashMap();
    configPathCache = new java.util.HashMap();
    pathCache       = new java.util.HashMap();
    return;
  }

  public static String getQueryConfigURL() {
    return  SysPara.baseRealPath  + "query_config.xml";
  }

  /**
   * Returns null for a null id, for an id that resolves outside the base directory, or when no
   * candidate exists; a miss is not cached, so it is checked again on every call.
   */
  public static synchronized String getQueryConfigURLByID(String qo_id) {
    if(qo_id==null) return null;

    String file = (String) queryPathCache.get(qo_id);

    String subdir;
    String subdir2;
    // dbType picks the folder suffixes, compared case-insensitively: mssql tries "qomssql" first
    // and falls back to "qoaccess"; every other type uses "qoaccess" for both.
    if(SysPara.dbType.equalsIgnoreCase("mssql")) {
       subdir = "mssql";
       subdir2 = "access";
    }
    else if(SysPara.dbType.equalsIgnoreCase("mysql")) {
       subdir = "access";
       subdir2 = "access";
    }
    else {
      subdir = "access";
      subdir2 = "access";
    }

    if(file!=null) return file;

    logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + "  file=" + file + " " + SysPara.dbType);

    //   uc first, then sc, then the base path
    if (file == null) {
      String ucfile = SysPara.baseRealPath + "uc\\" + "qo"+ subdir + "\\" + qo_id + ".xml";
      String ucfile2 = SysPara.baseRealPath + "uc\\" + "qo"+ subdir2 + "\\" + qo_id + ".xml";
      String scfile = SysPara.baseRealPath + "sc\\" + "qo" + subdir + "\\" + qo_id + ".xml";
      String scfile2 = SysPara.baseRealPath + "sc\\" + "qo" + subdir2 + "\\" + qo_id + ".xml";
      String basfile = SysPara.baseRealPath  + "query_config.xml";

      // An id whose path resolves outside the base directory, such as one containing "..\", makes
      // the method return null before any file is checked or cached.
      if (!isUnderBase(ucfile) || !isUnderBase(ucfile2)
          || !isUnderBase(scfile) || !isUnderBase(scfile2)) {
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " outside base path");
        return null;
      }

      if (new java.io.File(ucfile).exists()) {
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " use ucfile  " + ucfile);
        queryPathCache.put(qo_id, ucfile);
        return ucfile;
      }
      else if (new java.io.File(ucfile2).exists()) {
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " use ucfileAccess  " + ucfile2);
        queryPathCache.put(qo_id, ucfile2);
        return ucfile2;

      }
      else if (new java.io.File(scfile).exists()) {
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " use scfile " + scfile);
        queryPathCache.put(qo_id, scfile);
        return scfile;
      }
      else if (subdir.equalsIgnoreCase("mssql") && new java.io.File(scfile2).exists()) {
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " use scfileAccess " + scfile2);
        queryPathCache.put(qo_id, scfile2);
        return scfile2;
      }
      else if (new java.io.File(basfile).exists()) {
        queryPathCache.put(qo_id, basfile);
        logger.debug("getQueryConfigURLByID query qo_id=" + qo_id + " use oldfile " +  basfile);
        return basfile;
      }
         // no config file
         return null;

    }
    return file ;
  }


   /**
    * Follows the same order and rules as getQueryConfigURLByID, with "do" folder prefixes and
    * do_config.xml as the last resort.
    */
   public static synchronized String getDoConfigURLByID(String do_id) {

   if(do_id==null) return null;

     String file = (String) configPathCache.get(do_id);

     String subdir;
     String subdir2;


     if(SysPara.dbType.equalsIgnoreCase("mssql")) {
        subdir = "mssql";
        subdir2 = "access";
     }
     else if(SysPara.dbType.equalsIgnoreCase("mysql")) {
        subdir = "access";
        subdir2 = "access";
     }
     else {
       subdir = "access";
       subdir2 = "access"; // by default
     }

     if (file != null)
       return file; // cached
     // uc first, then sc, then the base path
     if (file == null) {
       String ucfile = SysPara.baseRealPath + "uc\\" + "do" + subdir + "\\" + do_id + ".xml";
       String ucfile2 = SysPara.baseRealPath + "uc\\" + "do" + subdir2 + "\\" + do_id + ".xml";
       String scfile = SysPara.baseRealPath + "sc\\" + "do" + subdir + "\\" + do_id + ".xml";
       String scfile2 = SysPara.baseRealPath + "sc\\" + "do" + subdir2 + "\\" + do_id + ".xml";
       String basfile = SysPara.baseRealPath + "do_config.xml";

       if (!isUnderBase(ucfile) || !isUnderBase(ucfile2)
           || !isUnderBase(scfile) || !isUnderBase(scfile2)) {
         logger.debug("getDoConfigURLByID query do_id=" + do_id + " outside base path");
         return null;
       }

       if (new java.io.File(ucfile).exists()) {
         logger.debug("getDoConfigURLByID query do_id=" + do_id + " use  " + ucfile);
         configPathCache.put(do_id, ucfile);
         return ucfile;
      }
      else  if (new java.io.File(ucfile2).exists()) {
         logger.debug("getDoConfigURLByID query do_id=" + do_id + " use  " + ucfile2);
         configPathCache.put(do_id, ucfile2);
         return ucfile2;
      }
      else if (new java.io.File(scfile).exists()) {
           logger.debug("getDoConfigURLByID query do_id=" + do_id + " use  " + scfile);
           configPathCache.put(do_id, scfile);
           return scfile;
      }
      else if (subdir.equalsIgnoreCase("mssql") && new java.io.File(scfile2).exists()) {
           logger.debug("getDoConfigURLByID query do_id=" + do_id + " use  " + scfile2);
           configPathCache.put(do_id, scfile2);
           return scfile2;
      }
      else if (new java.io.File(basfile).exists() ) {
        configPathCache.put(do_id, basfile);
        logger.debug("getDoConfigURLByID query do_id=" + do_id + " use  " + basfile);
        return basfile;

      }
    // no config file
    return null;

    }
     return file;
   }


  public static String getDoConfigURL_noused(HttpServletRequest req){

        String path;
        String address =  req.getRequestURL().toString();
        int pos = address.indexOf('/', 8); // first '/' after the scheme and host
        path = address.substring(0,  pos);
        path += req.getContextPath();

      // final url
        path += "/do_config.xml";
        return path;
    }

  public static String getFoConfigURL_noused(HttpServletRequest req){

        String path;
        String address =  req.getRequestURL().toString();
        int pos = address.indexOf('/', 8);
        path = address.substring(0,  pos);
        path += req.getContextPath();

      // final url
        path += "/fo_config.xml";

        return path;
    }

  public static String getConfigURL_noused(HttpServletRequest req, String filename){

        String path;
        String address =  req.getRequestURL().toString();
        int pos = address.indexOf('/', 8);
        path = address.substring(0,  pos);
        path += req.getContextPath();

      // final url
        path += "/" + filename;

        return path;
    }

  public static String getVoConfigURL() {
   return getOtherConfigURL("vo_config.xml");
  }

  public static String getMetaConfigURL () {
    String ret = getOtherConfigURL("meta_config.xml");
    // A non-zero lang replaces the result with meta_config_<langC>.xml, e.g. langC "en" gives
    // meta_config_en.xml; the default lookup still runs first and may fill the cache.
    if(SysPara.lang!=0) ret = getOtherConfigURL("meta_config_" + SysPara.langC + ".xml"); // multiple  lang .
    return ret;
  }

  public static String getMetaConfigURLuc () {
    return getOtherConfigURL("meta_config_uc.xml");
  }


  public static String getDimConfigURL() {
   String ret;
   // Only lang 1 selects the English dimension file; every other value uses dim_config.xml.
   if(SysPara.lang == 1)
     ret = getOtherConfigURL("dim_config_en.xml");
   else ret = getOtherConfigURL("dim_config.xml");
   return ret;
  }

  public static String getDimConfigURLuc() {
   return getOtherConfigURL("dim_config_uc.xml");
  }

  public static String getFoConfigURL() {
 	return getOtherConfigURL("fo_config.xml");

  }

  public static String getSysConfigURL(){
      return  SysPara.baseRealPath  + "app_config.xml";
  }

   public static String getSysConfigURLV2(){
     return  SysPara.baseRealPath  + "sys_config.xml";
   }

  /**
   * The filename is appended as given, without the uc/sc search or the base-path check.
   */
  public static String getCommonConfigURL(String  filename){
      return  SysPara.baseRealPath  + filename;
  }


  public static String getDBConfigURL(){
      return  SysPara.baseRealPath  + "db_config.xml";
  }

  // true if the given path resolves to a location inside SysPara.baseRealPath
  private static boolean isUnderBase(String path) {
    try {
      // A null base path becomes "", which canonicalizes to the current working directory.
      String base = new java.io.File(SysPara.baseRealPath == null ? "" : SysPara.baseRealPath).getCanonicalPath();
      // The trailing separator keeps a base of D:\app from matching a sibling such as
      // D:\app2\x.xml.
      if (!base.endsWith(java.io.File.separator)) base += java.io.File.separator;
      return new java.io.File(path).getCanonicalPath().startsWith(base);
    } catch (java.io.IOException e) {
      // If a path cannot be canonicalized, it counts as outside the base, so the calling lookup
      // returns null.
      return false;
    }
  }


 /**
  * 带缓存寻径
  */
 public static synchronized String getOtherConfigURL(String filename_with_dir) {

   // filename_with_dir may include subfolders and is appended unchanged after "uc\" and "sc\",
   // with no isUnderBase check; a miss returns null and is not cached.
   String file = (String) configPathCache.get(filename_with_dir);

   if(file==null)
   {
     String ucfile  = SysPara.baseRealPath + "uc\\" + filename_with_dir;
     String scfile  = SysPara.baseRealPath + "sc\\" + filename_with_dir;
     String basfile = SysPara.baseRealPath + filename_with_dir;
   if (new java.io.File(ucfile).exists()) {
   configPathCache.put(filename_with_dir, ucfile);
   return ucfile;
 }
   else if (new java.io.File(scfile).exists()) {
   configPathCache.put(filename_with_dir, scfile);
   return scfile;
 }
   else if (new java.io.File(basfile).exists()) {
   configPathCache.put(filename_with_dir, basfile);
   return basfile;
 }
 else return null;
}
   else return file;
}

}
