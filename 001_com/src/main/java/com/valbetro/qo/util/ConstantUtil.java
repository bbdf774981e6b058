/*
 * Resolves absolute filesystem paths of the application's XML configuration files under
 * SysPara.baseRealPath and remembers each resolved path in static maps. Per-ID lookups for query
 * and do definitions choose a database-specific folder, check that the ID stays inside it, then
 * probe a fixed order of uc, sc and root candidates; fixed-name lookups go through
 * getOtherConfigURL with a uc, sc, root order. The cached lookups and reload are synchronized on
 * the class, so a reload cannot swap the maps in the middle of a lookup. A cached path wins until
 * reload is called, even if a higher-priority file appears later.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * @description 系统静态变量
 */
public class ConstantUtil {
    static Logger logger = Logger.getLogger(ConstantUtil.class.getName()); //$NON-NLS-1$

    /**
     * Maps a query ID to its resolved file path; only successful lookups are stored, so a missing
     * ID is probed on disk again on every call.
     */
    static HashMap queryConfigUrls = new HashMap();

    /**
     * Shared by getDoConfigURLByID, keyed by do ID, and getOtherConfigURL, keyed by file name such
     * as fo_config.xml.
     */
    static HashMap doConfigUrls = new HashMap();

    static HashMap reserveMap = new HashMap();

    /**
     * Replaces the caches with empty maps so the next lookups re-probe the disk and pick up config
     * files that were added or removed.
     */
    public static synchronized void reload() {
        queryConfigUrls = new HashMap();
        doConfigUrls = new HashMap();
        reserveMap = new HashMap();
    }

    public static String getQueryConfigURL() {
        // Returns the root path without checking that it exists and without touching the cache.
        return SysPara.baseRealPath + "query_config.xml"; //$NON-NLS-1$
    }

    public static synchronized String getQueryConfigURLByID(String qoID) {
        if (qoID == null)
            return null;
        String msqlFile = (String) queryConfigUrls.get(qoID);
        // Only mssql gets its own folder suffix; mysql and every other dbType fall back to the
        // access folders, e.g. dbType MySQL gives uc/qoaccess.
        String dbT = "access";
        if (SysPara.dbType.equalsIgnoreCase("mssql")) {
            dbT = "mssql";
        } else if (SysPara.dbType.equalsIgnoreCase("mysql")) {
            dbT = "access";
        } else
            dbT = "access";
        if (msqlFile != null)
            return msqlFile;
        // Rejects IDs whose canonical path leaves uc/qo<dbT>, such as one containing '..'; only
        // that folder is tested, and the same ID text is then appended in the other candidate
        // folders. Rejected IDs are not cached.
        if (!isInsideFolder(SysPara.baseRealPath + "uc" + SysPara.pathSep + "qo" + dbT, qoID + ".xml"))
            return null;
        if (SysPara.enableBLog)
            logger.debug("getQueryConfigURLByID query qo_id=" + qoID + "  file=" + msqlFile + " " + SysPara.dbType);
        if (msqlFile == null) {
            // smartspace/webapps/uc/qoaccess/c01.xml
            msqlFile = SysPara.baseRealPath + "uc" + SysPara.pathSep + "qo" + dbT + SysPara.pathSep + qoID + ".xml";
            String msqlfileAccess = SysPara.baseRealPath + "uc" + SysPara.pathSep + "qoaccess" + SysPara.pathSep + qoID + ".xml";
            // smartspace/webapps/sc/qoaccess/c01.xml
            String mcfile = SysPara.baseRealPath + "sc" + SysPara.pathSep + "qo" + dbT + SysPara.pathSep + qoID + ".xml";
            String mcfileaccess = SysPara.baseRealPath + "sc" + SysPara.pathSep + "qoaccess" + SysPara.pathSep + qoID + ".xml";
            String oldfile = SysPara.baseRealPath + "query_config.xml";
            // The first existing candidate wins and is cached: uc/qo<dbT>, uc/qoaccess,
            // sc/qo<dbT>, then sc/qoaccess only under mssql (under access it equals sc/qo<dbT>,
            // already checked), then the root query_config.xml, which serves every ID that has no
            // file of its own.
            if ((new File(msqlFile)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getQueryConfigURLByID query qo_id=" + qoID + " use ucfile  " + msqlFile);
                queryConfigUrls.put(qoID, msqlFile);
                return msqlFile;
            } else if ((new File(msqlfileAccess)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getQueryConfigURLByID query qo_id=" + qoID + " use ucfileAccess  " + msqlfileAccess);
                queryConfigUrls.put(qoID, msqlfileAccess);
                return msqlfileAccess;
            } else if ((new File(mcfile)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getQueryConfigURLByID query qo_id=" + qoID + " use scfile " + mcfile);
                queryConfigUrls.put(qoID, mcfile);
                return mcfile;
            } else if (dbT.equalsIgnoreCase("mssql") && (new File(mcfileaccess)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getQueryConfigURLByID query qo_id=" + qoID + " use scfileAccess " + mcfileaccess);
                queryConfigUrls.put(qoID, mcfileaccess);
                return mcfileaccess;
            } else if ((new File(oldfile)).exists()) {
                queryConfigUrls.put(qoID, oldfile);
                if (SysPara.enableBLog)
                    logger.debug("getQueryConfigURLByID query qo_id=" + qoID + " use oldfile " + oldfile);
                return oldfile;
            } else {
                return null;
            }
        }
        return msqlFile;
    }

    /**
     * Mirrors getQueryConfigURLByID with do folders and root do_config.xml as the last fallback;
     * for ID c103 under mssql the candidates run uc/domssql/c103.xml, uc/doaccess/c103.xml,
     * sc/domssql/c103.xml, sc/doaccess/c103.xml, do_config.xml.
     */
    public static synchronized String getDoConfigURLByID(String doID) {
        if (doID == null)
            return null;
        String doFile = (String) doConfigUrls.get(doID);
        String dbT = "access";
        if (SysPara.dbType.equalsIgnoreCase("mssql")) {
            dbT = "mssql";
        } else if (SysPara.dbType.equalsIgnoreCase("mysql")) {
            dbT = "access";
        } else
            dbT = "access";
        if (doFile != null)
            return doFile;
        if (!isInsideFolder(SysPara.baseRealPath + "uc" + SysPara.pathSep + "do" + dbT, doID + ".xml"))
            return null;
        if (doFile == null) {
            // smartspace/webapps/uc/doaccess/c103.xml
            doFile = SysPara.baseRealPath + "uc" + SysPara.pathSep + "do" + dbT + SysPara.pathSep + doID + ".xml";
            String doFileAccess = SysPara.baseRealPath + "uc" + SysPara.pathSep + "doaccess" + SysPara.pathSep + doID + ".xml";
            // smartspace/webapps/sc/doaccess/c103.xml
            String scdoFile = SysPara.baseRealPath + "sc" + SysPara.pathSep + "do" + dbT + SysPara.pathSep + doID + ".xml";
            String scdoFileAccess = SysPara.baseRealPath + "sc" + SysPara.pathSep + "doaccess" + SysPara.pathSep + doID + ".xml";
            String oldfile = SysPara.baseRealPath + "do_config.xml";
            if ((new File(doFile)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getDoConfigURLByID query do_id=" + doID + " use  " + doFile);
                doConfigUrls.put(doID, doFile);
                return doFile;
            } else if ((new File(doFileAccess)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getDoConfigURLByID query do_id=" + doID + " use  " + doFileAccess);
                doConfigUrls.put(doID, doFileAccess);
                return doFileAccess;
            } else if ((new File(scdoFile)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getDoConfigURLByID query do_id=" + doID + " use  " + scdoFile);
                doConfigUrls.put(doID, scdoFile);
                return scdoFile;
            } else if (dbT.equalsIgnoreCase("mssql") && (new File(scdoFileAccess)).exists()) {
                if (SysPara.enableBLog)
                    logger.debug("getDoConfigURLByID query do_id=" + doID + " use  " + scdoFileAccess);
                doConfigUrls.put(doID, scdoFileAccess);
                return scdoFileAccess;
            } else if ((new File(oldfile)).exists()) {
                doConfigUrls.put(doID, oldfile);
                if (SysPara.enableBLog)
                    logger.debug("getDoConfigURLByID query do_id=" + doID + " use  " + oldfile);
                return oldfile;
            } else {
                return null;
            }
        }
        return doFile;
    }

    /**
     * True only when name, resolved against the canonical folder, still lies beneath it; any
     * IOException from canonicalization counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File dir = new File(folder).getCanonicalFile();
            String dirPath = dir.getPath();
            String filePath = new File(dir, name).getCanonicalPath();
            // Appending the separator stops a sibling such as qoaccess2 from matching the prefix
            // of qoaccess; a folder that already ends with a separator, like a filesystem root, is
            // used as is.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getDoConfigURL_noused(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        int pos = url.indexOf("/", 8);
        return url.substring(0, pos) + request.getContextPath() + "/do_config.xml";
    }

    public static String getFoConfigURL_noused(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        int pos = url.indexOf("/", 8);
        return url.substring(0, pos) + request.getContextPath() + "/fo_config.xml";
    }

    public static String getConfigURL_noused(HttpServletRequest request, String file) {
        StringBuffer url = request.getRequestURL();
        int pos = url.indexOf("/", 8);
        return url.substring(0, pos) + request.getContextPath() + "/" + file;
    }

    public static String getVoConfigURL() {
        return getOtherConfigURL("vo_config.xml");
    }

    public static String getMetaConfigURL() {
        String mFile = getOtherConfigURL("meta_config.xml");
        // 非默认语言时使用对应语言的配置文件
        if (SysPara.lang != 0) {
            mFile = getOtherConfigURL("meta_config_" + SysPara.langC + ".xml");
        }
        return mFile;
    }

    public static String getMetaConfigURLuc() {
        return getOtherConfigURL("meta_config_uc.xml");
    }

    public static String getDimConfigURLuc() {
        return getOtherConfigURL("dim_config_uc.xml");
    }

    public static String getDimConfigURL() {
        // Only lang 1 selects the English dimension file; every other value, including 0, uses
        // dim_config.xml.
        if (SysPara.lang == 1) {
            return getOtherConfigURL("dim_config_en.xml");

        } else {
            return getOtherConfigURL("dim_config.xml");
        }

    }

    public static String getFoConfigURL() {
        return getOtherConfigURL("fo_config.xml");
    }

    public static String getSysConfigURL() {
        return SysPara.baseRealPath + "app_config.xml";
    }

    public static String getSysConfigURLV2() {
        return SysPara.baseRealPath + "sys_config.xml";
    }

    // 获取其他的xml配置文件的方法
    public static String getCommonConfigURL(String fileName) {
        // fileName is appended with no subfolder probing and no existence check, so the path may
        // name a missing file.
        return SysPara.baseRealPath + fileName;
    }

    // db_config
    public static String getDBConfigURL() {
        return SysPara.baseRealPath + "db_config.xml";
    }

    /**
     * Probes uc/<type>, sc/<type>, then <type> at the base path, caching the first that exists in
     * doConfigUrls; a name found nowhere returns null and is not cached.
     */
    public static synchronized String getOtherConfigURL(String type) {
        String retFile = (String) doConfigUrls.get(type);
        if (retFile == null) {
            String ucFile = SysPara.baseRealPath + "uc" + SysPara.pathSep + type;
            String mcfile = SysPara.baseRealPath + "sc" + SysPara.pathSep + type;

            String oldfile = SysPara.baseRealPath + type;

            if ((new File(ucFile)).exists()) {
                doConfigUrls.put(type, ucFile);
                return ucFile;
            } else if ((new File(mcfile)).exists()) {
                doConfigUrls.put(type, mcfile);
                return mcfile;
            } else if ((new File(oldfile)).exists()) {
                doConfigUrls.put(type, oldfile);
                return oldfile;
            } else {
                return null;
            }
        } else {
            return retFile;
        }
    }
}
