/*
 * Caches file records read through QueryService in three class-wide maps keyed by file id:
 * filename, module type and the whole row. Each lookup first reads its map under a lock on
 * FileBean.class, queries only on a miss, then stores what it found. saveFilename inserts through
 * DoService and seeds the filename and module maps with the id the insert returns, and delFilename
 * deletes and then evicts from all three maps. Lookup failures are logged and become null, false
 * or an empty list, while save and delete let their exceptions reach the caller.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * 文件上传管理后台
 *
 */
public class FileBean implements Serializable {
	/**
	 * Static, so every FileBean instance shares these maps, and entry reads and writes happen
	 * inside synchronized (FileBean.class) blocks.
	 */
	static HashMap fileInfoCache=new HashMap();//缓存文件信息
    static HashMap filenameCache = new HashMap();//缓存文件名
    static HashMap moduleCache = new HashMap();//缓存文件的模块类型
    static Logger logger = Logger.getLogger(FileBean.class.getName());
    QueryService queryService = new QueryService();
    /**
     * Empties all three caches, so every later lookup queries again until it repopulates them.
     */
    public void reload(){
        synchronized (FileBean.class) {
            if (filenameCache != null) filenameCache.clear();
            if (moduleCache != null) moduleCache.clear();
            if (fileInfoCache != null) fileInfoCache.clear();
        }
    }
    boolean hasOperWork = TableInfo.hasColumn("oper_wrk", "id_oper_wrk");

    //通过文件ID取文件名
    public String getFilename(String file_id) {
        // Recreate any cache map that is null so the put calls below have a target.
        if (filenameCache == null) filenameCache = new HashMap();
        if (moduleCache == null) moduleCache = new HashMap();
        if (fileInfoCache == null) fileInfoCache = new HashMap();
        try {
            String fn;
            synchronized (FileBean.class) { fn=(String)filenameCache.get(file_id); }
            // A cache hit returns without touching the database.
            if (fn!=null) return fn;
            QueryRequestLocal req = new QueryRequestLocal("qo_file");
            req.setParameter("id_file", file_id);
          
            // If no row object comes back, the get2 call below throws, and the catch turns that
            // into a null result.
            MyHashMap rst = queryService.getOneRowValue(req);
            String temp=rst.get2("modu");
            // The module is cached before the filename check, so a row with no filename still
            // records its module while the filename and row maps stay empty for that id.
            synchronized (FileBean.class) { moduleCache.put(file_id, temp); }
            fn=rst.get2("filename");
            if (fn==null)
                throw new Exception("cant find filename by file_id=" + file_id);
            synchronized (FileBean.class) {
                filenameCache.put(file_id, fn);
                fileInfoCache.put(file_id, rst);
            }
            return fn;
        } catch (Exception e) {
            logger.error("FileBean getFilename Err! \t" + e.getMessage());
        }
        return null;
    }

    // 通过文件ID数组取新文件数组
    public ArrayList getFileInfo(String[] file_id) {
    	// Builds one IN query for all ids and does not read or fill any cache.
    	try {
    		String ids="";
    		for(int i=0;i<file_id.length;i++){
    			// 单引号转义,防止SQL注入
    			String id = String.valueOf(file_id[i]).replace("'", "''");
    			if (i == 0) {
    				ids += " '" + id + "'";
    			} else
    				ids += ",'" + id + "'";
    		}
    		QueryRequestI req = new QueryRequestLocal("qo_fastsql");
    		req.setParameter("_statement_",
    		"select * from file_id where id_file in ( "+ids+")");
    		
    		MyHashMap rst =null;
    		ArrayList ary=queryService.getMultipleRows(req);
    		if (ary==null)
    			throw new Exception("cant find filename by file_id=" + file_id);
    		// The rows are the first element of the list getMultipleRows returns. An empty outer
    		// list throws here and the caller gets an empty list.
    		ArrayList allFiles=(ArrayList)ary.get(0);
    		if (allFiles==null)
    			throw new Exception("cant find filename by file_id=" + file_id);
    		return allFiles;
    	} 	catch (Exception e) {
    		logger.error("FileBean getFilename Err! \t" + e.getMessage());
    		return new ArrayList();
    	}
 	}
    
    
    //通过文件ID取文件信息
    public MyHashMap getFileInfo(String file_id) {
        if (fileInfoCache == null) fileInfoCache = new HashMap();
        try {
        	MyHashMap fn;
        	synchronized (FileBean.class) { fn=(MyHashMap)fileInfoCache.get(file_id); }
        	if (fn!=null) return fn;
        	// This reads a different query name from getFilename, yet both store into
        	// fileInfoCache, so the cached row for an id comes from whichever method loaded it
        	// first.
        	QueryRequestI req = new QueryRequestLocal("qo_v_file_id");
        	req.setParameter("id_file", file_id);
            MyHashMap rst = queryService.getOneRowValue(req);
            
            if (rst==null)
                throw new Exception("cant find filename by file_id=" + file_id);
            if (rst==null) return null;
            synchronized (FileBean.class) { fileInfoCache.put(file_id, rst); }
            return rst;
        } catch (Exception e) {
            logger.error("FileBean getFilename Err! \t" + e.getMessage());
        }
        return null;
    }
    //通过文件ID取指定的模块类型
    public String getFilemodule(String file_id) {
        if (filenameCache == null) filenameCache = new HashMap();
        if (moduleCache == null) moduleCache = new HashMap();
        if (fileInfoCache == null) fileInfoCache = new HashMap();
        try {
            String temp;
            // A null module stored earlier looks like a miss, so such ids are queried again on
            // every call.
            synchronized (FileBean.class) { temp=(String)moduleCache.get(file_id); }
            if (temp!=null) return temp;
            QueryRequestLocal req = new QueryRequestLocal("qo_file");
            req.setParameter("id_file", file_id);
            MyHashMap rst = queryService.getOneRowValue(req);
            temp=rst.get2("modu");
            String fn=rst.get2("filename");
            synchronized (FileBean.class) {
                moduleCache.put(file_id, temp);
                // The filename and row are cached only when the row has a filename, while the
                // module is cached either way.
                if (fn!=null){
                    filenameCache.put(file_id, fn);
                    fileInfoCache.put(file_id, rst);
                }
            }
            return temp;
        } catch (Exception e) {
            logger.error("FileBean getFilename Err! \t" + e.getMessage());
        }
        return null;
    }

    //校验文件名
    public boolean checkFilename(String module ,String id_module,String filename) {
        if (filenameCache == null) filenameCache = new HashMap();
        try {
            // The result is true whenever getOneRowValue returns without throwing, and the
            // returned row is not examined.
            QueryRequestLocal req = new QueryRequestLocal("qo_file");
            req.setParameter("module", module);
            req.setParameter("id_module", id_module);
            req.setParameter("filename", filename);
            queryService.getOneRowValue(req);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //根据模块类型模块号和文件名  取文件号
    public String getFileid(String module ,String id_module,String filename) {
        if (filenameCache == null) filenameCache = new HashMap();
        if (fileInfoCache == null) fileInfoCache = new HashMap();
        try {
        	QueryRequestLocal req = new QueryRequestLocal("qo_file");
            req.setParameter("module", module);
            req.setParameter("id_module", id_module);
            req.setParameter("filename", filename);
            // Any exception, including one from a null row at get2, yields null instead of an id.
            MyHashMap rst = queryService.getOneRowValue(req);
            return rst.get2("id_file");
        } catch (Exception e) {
            return null;
        }
    }

    //保存文件名
    public String saveFilename(String module ,String id_module,String filename,String user,String memo) throws Exception {
        if (filenameCache == null) filenameCache = new HashMap();
        if (moduleCache == null) moduleCache = new HashMap();

        //缓存超过2000条清空Cache
        synchronized (FileBean.class) {
            // The cap counts only filenameCache. Passing 2000 entries empties it and moduleCache
            // but leaves fileInfoCache as it is.
            if (filenameCache.size() > 2000) {
                filenameCache.clear();
                moduleCache.clear();
            }
        }
        DoRequestI req = new DoRequestLocal("do_file");
        DoResponseI res = new DoResponse();

        req.setParameter("action", "Insert");
        // id_file is sent as this fixed marker, and the id actually stored is read back from the
        // response after execute.
        req.setParameter("id_file","_自动_");
        req.setParameter("id_module",id_module);
        req.setParameter("filename", filename);
        req.setParameter("module", module);
        // The user argument is sent as the id_area parameter.
        req.setParameter("id_area", user);
        req.setParameter("memo", memo);
        req.setParameter("dt_upload", DateHelper.getCurDate());
        req.setParameter("tm_upload", DateHelper.getCurTime());
        DoService doService = new DoService();
        doService.execute(req, res);
        String id_file = res.getParameter("id_file");
        synchronized (FileBean.class) {
            // Only the filename and module are seeded, so the first getFileInfo for a new id still
            // queries.
            filenameCache.put(id_file, filename);
            moduleCache.put(id_file, module);
        }
        return id_file;
    }

    //删除文件
    public void delFilename(String id_file) throws Exception {
        if (filenameCache == null) filenameCache = new HashMap();
        if (moduleCache == null) moduleCache = new HashMap();
        if (fileInfoCache == null) fileInfoCache = new HashMap();

        DoRequestI req = new DoRequestLocal("do_file");
        DoResponse res = new DoResponse();
        req.setParameter("action", "delByIndexFields");
        req.setParameter("id_file", id_file);
        // The same id is sent both as id_file and as indexId for this delete action.
        req.setParameter("indexId",id_file);
        DoService doService = new DoService();
        doService.execute(req, res);
        //从缓存中移除该文件
        synchronized (FileBean.class) {
            filenameCache.remove(id_file);
            moduleCache.remove(id_file);
            fileInfoCache.remove(id_file);
        }
    }
}
