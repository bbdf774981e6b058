/*
 * Handles file-backed record segments and attachment files for a request-driven service, and
 * execute2 picks the operation from the action parameter. Each segment handler reads, changes and
 * writes back: readSegment asks the file controller to READ, the records are taken from element 0
 * of the response's ArrayList, a row is found by the key field named in _indexId_ and that field's
 * value, and the changed list is put back on the request with act_type WRITE for a second
 * controller call. Rows are maps, except in updateSegmentLine, where they are lists of CodeName
 * pairs. Uploads are stored under SysPara.attachPath, with FileBean keeping the id-to-name
 * mapping, and updateFile0List keeps a table's file0 id list in step through SQL services.
 */
package app.fileio;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.FileBean;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/******************************************************************************
 *关键:在后台操作文件,时候统一由FileController 的类来操作,只要给它的一个参数ArrayList ,
 *就可直接按文本文件来操作了.
 */
public class SegmentService {
    static Logger log = Logger.getLogger(SegmentService.class.getName());
    /**
     * Supplies the file controller whose method a performs every segment READ and WRITE; the
     * act_type parameter set just before each call chooses which one.
     */
    BeanManager beanManager = new BeanManager();
    /**
     * Set by execute2 from the request and read again by updateFile0List to tell addfile0 from
     * delfile0, so that method depends on execute2 having stored the action first.
     */
    String action = null;

    /**
     * Routes on the action parameter by exact, case-sensitive string match and returns whatever
     * the chosen handler returns. A missing action, or one not listed, raises an exception.
     * addfile0 and delfile0 share one handler, which rereads the stored action to tell them apart.
     */
    public int execute2(FoRequestI requestI, FoResponseI responseI) throws Exception {
        	FoRequestI request = requestI;
                action = (String) request.getParameter("action");
               	if(action == null) 
			throw new Exception("FoServiceExec action is null!");
		if(action.equals("batchRead")) 
			return this.readSegment(request, responseI);
		if(action.equals("updateSegmentByIndex")) 
			return this.updateSegment(request, responseI);
		if(action.equals("updateSegmentByIndexLine")) 
			return this.updateSegmentLine(request, responseI);
		if(action.equals("delSegmentByIndex")) 
			return this.deleteSegmentByIndex(request, responseI);
		if(action.equals("delFieldInSegmentByIndex")) 
			return this.deleteFieldInSegment(request, responseI);
		if(action.equals("clearAllFieldsInSegmentByIndexService")) 
			return this.clearAllFieldsInSegment(request, responseI);
		if(action.equals("addSegmentByIndex")) 
			return this.addSegment(request, responseI);
		if(action.equals("uploadFile")) 
			return this.uploadFile(request, responseI);
		if(action.equals("delUploadFile")) 
			return this.deleteUploadFile(request, responseI);
                if((action.equals("addfile0"))||(action.equals("delfile0"))) 
			return this.updateFile0List(request, responseI);
	        
                throw new Exception("FoServiceExec invalid action defined!"+action);
                
	}
        
        /**
         *批量取值
         */
	int readSegment(FoRequestI request,FoResponseI responseI) throws Exception
	{
		// Marks the request as a read so the file controller fills responseI's ArrayList
		// parameter; every segment handler calls this first and takes its record list from element
		// 0 of that list.
		request.setParameter("act_type","READ");
		
                return (beanManager.getFileController()).a( request, responseI);
	}
	/***
	 *按一关键字,删除记录行
	 */
	private int deleteSegmentByIndex(FoRequestI request, FoResponseI responseI) throws Exception
	{
		// The key field name comes from _indexId_ and the key value from the request parameter
		// with that name. A missing or blank value is replaced by the text _null_, so the
		// comparison runs against that placeholder instead of an empty string.
		this.readSegment(request,responseI);
		ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) throw new Exception("No segment exists!");
		String _indexId = (String)request.getParameter("_indexId_");
	        if(_indexId == null)
			throw new Exception("No indexId input!");
		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
		ArrayList inVt = new ArrayList();
		ArrayList vtSeg = new ArrayList();
		ArrayList vtData = (ArrayList)outRs.get(0);
		// Keeps every row except those whose own _indexId_ names the same key (ignoring case) and
		// whose key value equals the input. There is no break, so all such rows are dropped.
		// Example: _indexId_=id and id=7 removes {_indexId_=ID, ID=7} and keeps {_indexId_=id,
		// id=8}; rows with an empty _indexId_ are always kept.
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    MyHashMap ht = (MyHashMap)vtData.get(ii);
                    String indexName = ht.get2("_indexId_");
                    if(!((indexName.length() > 0)&&indexName.equalsIgnoreCase(_indexId)&&ht.get2(indexName).equalsIgnoreCase(_indexValue)))
                        vtSeg.add(ht);
                }
		// Only the filtered first record list is wrapped and written, so any elements after index
		// 0 of the read result are not part of this write.
		inVt.add(vtSeg);
		request.setParameter("ArrayList",inVt);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

	/***
	 *按关键字,删除该value字段的内容
	 */
	private int deleteFieldInSegment(FoRequestI request, FoResponseI responseI) throws Exception
	{

		// Uses the same lookup as deleteSegmentByIndex, but touches only the first matching row,
		// then writes back the whole read result.
		this.readSegment(request,responseI);
		ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) 
			throw new Exception("No segment exists!");
		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
		boolean blFound = false;
                MyHashMap ht = new MyHashMap();
		ArrayList vtData = (ArrayList)outRs.get(0);
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    ht = (MyHashMap)vtData.get(ii);
                    String indexName = ht.get2("_indexId_");
                    if((indexName.length() > 0)&&(ht.get2(indexName).equalsIgnoreCase(_indexValue) && indexName.equalsIgnoreCase(_indexId))  )
                    {
			blFound = true;
                       	// Removes the field named by _fieldToDel_ from the row in place; ht is the
                       	// same object held in vtData, so outRs already carries the change when it
                       	// is written.
                       	ht.remove((String)request.getParameter("_fieldToDel_"));
			break;
                    }
                }
		// When no row matches, the exception is raised before any WRITE call, so the file is not
		// rewritten.
		if(!blFound)
			throw new Exception("No IndexId exists in segment!");

                request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

	/***
	 *按一关键字,清空记录行的全部字段
	 */
	private int clearAllFieldsInSegment(FoRequestI request, FoResponseI responseI) throws Exception
	{
		this.readSegment(request,responseI);
		ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) 
			throw new Exception("No segment exists!");
		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
		boolean blFound = false;
                MyHashMap ht = new MyHashMap();
		ArrayList vtData = (ArrayList)outRs.get(0);
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    ht = (MyHashMap)vtData.get(ii);
                    String indexName = ht.get2("_indexId_");
                    if((indexName.length() > 0)&&(ht.get2(indexName).equalsIgnoreCase(_indexValue) && indexName.equalsIgnoreCase(_indexId))  )
                    {
			blFound = true;
                        // The matched row is swapped for a new map holding only _indexId_ and the
                        // key field with its stored value, so every other field is dropped.
                        // Example: {_indexId_=id, id=7, name=x} becomes {_indexId_=id, id=7}. The
                        // row's stored value is copied, not the _null_ placeholder.
                        MyHashMap rRow = new MyHashMap();

			vtData.set(ii,rRow);
			rRow.put("_indexId_",indexName);
			rRow.put(indexName,ht.get2(indexName));
			break;
                    }
                }
		if(!blFound)
			throw new Exception("No IndexId exists in segment!");
	        request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

	/***
	 *按一关键字,新增记录行
	 */
	private int addSegment(FoRequestI request, FoResponseI responseI) throws Exception
	{
		// Adds a row only when no existing row has the same key name and value; the duplicate
		// check mirrors the lookup in the other handlers.
		this.readSegment(request,responseI);
                ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");

		if (outRs == null ) 
			throw new Exception("No segment exists!");
		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";

                
		boolean blFound = false;
                MyHashMap ht = new MyHashMap();
		ArrayList vtData = (ArrayList)outRs.get(0);
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    ht = (MyHashMap)vtData.get(ii);
                    String indexName = ht.get2("_indexId_");
                    if((indexName.length() > 0)&&(indexName.equalsIgnoreCase(_indexId) && ht.get2(indexName).equalsIgnoreCase(_indexValue))  )
                    {
                        blFound = true;
                        break;
                    }
                }
		if(blFound)
			throw new Exception("IndexId already exists in segment!");
		// The new row is built only from segment configuration entries whose indexId equals the
		// input key name, ignoring case after trimming. Entries are walked between beginGetConfig
		// and endGetConfig, and fetchOneConfig returns null when they run out.
		ht = new MyHashMap();
		QueryConfig qc = request.getQueryConfig();
		qc.beginGetConfig("segment");
		while((qc.fetchOneConfig())!=null)
		{
                            
                    String xx = qc.getConfigValue("indexId");
                    if((xx != null)&&(xx.trim().equalsIgnoreCase(_indexId))  )
                    {
                        ht.put(_indexId,_indexValue);
                        ht.put("_indexId_",_indexId);
                        // The code value is a comma list of field names. Each trimmed name is
                        // copied from the request only if present there, so absent fields are left
                        // out rather than stored as empty. Several matching entries all add to
                        // this same row.
                        String codes[] = MySplit.splitComma(qc.getConfigValue("code"));
                        String xcVal = null;
                        for (int i = 0; i < codes.length; i++) 
                        {

                            xcVal = (String)request.getParameter( codes[i].trim() );
                            if(xcVal != null)
                                ht.put( codes[i].trim(),xcVal );
                        }
                    }
		}
		qc.endGetConfig();

		// The row stays empty only when no configuration entry matched, because a match always
		// puts the key and _indexId_ in first.
		if(ht.size() == 0)
			throw new Exception("No input value can be written to file!");

		// The new row is appended at the end of the first record list, and the full read result is
		// then written back.
		vtData.add(ht);

		request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

        
	/***
	 *按一关键字,更新记录行
	 */
	private int updateSegment(FoRequestI request, FoResponseI responseI) throws Exception
	{
		// Finds the first row with a matching key and updates it in place; after the break, ht
		// refers to that row, which the configuration loop below writes into.
		this.readSegment(request,responseI);
                ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) 
			throw new Exception("No segment exists!");

		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
		boolean blFound = false;
                MyHashMap ht = new MyHashMap();
		ArrayList vtData = (ArrayList)outRs.get(0);
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    ht = (MyHashMap)vtData.get(ii);
                    String indexName = ht.get2("_indexId_");
                    if((indexName.length() > 0)&&(ht.get2(indexName).equalsIgnoreCase(_indexValue) && indexName.equalsIgnoreCase(_indexId))  )
                    {
			blFound = true;
			break;
                    }
                }
		if(!blFound)
			throw new Exception("No IndexId exists in segment!");
		QueryConfig qc = request.getQueryConfig();
		qc.beginGetConfig("segment");
		while((qc.fetchOneConfig())!=null)
		{
                 String xx = qc.getConfigValue("indexId");
                        if((xx != null)&&(xx.trim().equalsIgnoreCase(_indexId))  )
                        {
				String codes[] = MySplit.splitComma(qc.getConfigValue("code"));
				String xcVal = null;
				for (int i = 0; i < codes.length; i++) 
				{
                                    String tt = codes[i].trim();
				    //子段的内容是一个互列表结构
                                    if(tt.indexOf("[%")!= -1)
                                    {
                                        // A code containing [% marks a list field: the prefix
                                        // before [% is expanded to the names prefix[0] through
                                        // prefix[511], and each one present in the request is
                                        // stored. Example: phone[%] with phone[0] and phone[2]
                                        // sent stores those two keys and leaves any other stored
                                        // entries unchanged.
                                        String t1 = tt.substring(0,tt.indexOf("[%"));
					for(int k = 0;k < 512;k++  )
					{
                           			xcVal = (String)request.getParameter(t1+"["+k+"]");
				                if(xcVal != null)
                                			ht.put(t1+"["+k+"]",xcVal );
		            		}
                                    }
                                    else
                                    {
                           			// A plain code overwrites an existing key whose trimmed form
                           			// equals the code, keeping the key's stored spelling, so a key
                           			// saved as " name" is updated instead of gaining a duplicate
                           			// "name". A new key is added only if none matched, and an
                           			// absent request value never clears a field.
                           			xcVal = (String)request.getParameter(tt);
				                if(xcVal != null)
						{
							boolean blFind = false;
							Iterator iter = ht.keySet().iterator();
							while(iter.hasNext())
							{
                                                            String key = (String)iter.next();
                                                            if(key.trim().equals(tt.trim()))
                                                            {
			                                        ht.put(key,xcVal );
                                                                blFind = true;
                                                            }
							}
							if(! blFind)
					                        ht.put( tt,xcVal );	
						}
                                    }
                            }
			}
                }
		// The configuration walk is closed before the write; the modified row already sits inside
		// outRs.
		qc.endGetConfig();

		request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

	/**
	 * Returns the name of the first CodeName whose trimmed code equals the trimmed argument, or
	 * null. The scan stops at the first null entry and skips entries whose code is null.
	 * updateSegmentLine uses it twice: code _indexId_ yields the key field name, and that name
	 * used as a code yields the key value.
	 */
	String findNameByCode(String code,LinkedList vt)
	{
                for (int j = 0; j < vt.size(); j++) 
                {
                    CodeName cn = (CodeName)vt.get(j);
                    if(cn == null) break;
                    String tmpCode = cn.getCode();
                    if(tmpCode == null) continue;
                    if(tmpCode.trim().equals(code.trim()))
                        return cn.getName();
                }
                return null;
	}

	/**
	 * Sets the name on every CodeName whose trimmed code matches, up to the first null entry. It
	 * never adds an entry, so a code absent from the row is ignored. The return value is always
	 * null.
	 */
	String setNameByCode(String code,String name,LinkedList vt)
	{
                for (int j = 0; j < vt.size(); j++) 
                {
                    CodeName cn = (CodeName)vt.get(j);
                    if(cn == null) break;
                    String tmpCode = cn.getCode();
                    if(tmpCode == null) continue;
                    if(tmpCode.trim().equals(code.trim()))
                        cn.setName(name);
                }
                return null;
	}

	/***
	 *按一关键字,更新记录行
	 */
	private int updateSegmentLine(FoRequestI request, FoResponseI responseI) throws Exception
	{
		// Works like updateSegment, but each record is a LinkedList of CodeName pairs instead of a
		// map, and updates go through setNameByCode. Empty rows and rows without an _indexId_ pair
		// are skipped during the lookup.
		this.readSegment(request,responseI);
                ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) 
			throw new Exception("No segment exists!");

		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
		boolean blFound = false;
		LinkedList ht = new LinkedList();

		ArrayList vtData = (ArrayList)outRs.get(0);
		for (int ii = 0 ; ii < vtData.size(); ii++) 
                {
                    ht = (LinkedList)vtData.get(ii);
                    if(ht.size() == 0) continue;
                    String indexName = this.findNameByCode( "_indexId_",ht);
                    if(indexName == null) continue;
                    // The key value is the name stored under the code that equals the key field
                    // name.
                    String indexValue = this.findNameByCode( indexName ,ht);
                    if((indexName.length() > 0)&&(indexValue.equalsIgnoreCase(_indexValue) && indexName.equalsIgnoreCase(_indexId))  )
                    {
			blFound = true;
			break;
                    }
                }
		if(!blFound)
			throw new Exception("No IndexId exists in segment!");
		QueryConfig qc = request.getQueryConfig();
		qc.beginGetConfig("segment");
		while((qc.fetchOneConfig())!=null)
		{
                 String xx = qc.getConfigValue("indexId");
                        if((xx != null)&&(xx.trim().equalsIgnoreCase(_indexId))  )
                        {
				String codes[] = MySplit.splitComma(qc.getConfigValue("code"));
				String xcVal = null;
				for (int i = 0; i < codes.length; i++) 
				{
                                    String tt = codes[i].trim();
				    //子段的内容是一个互列表结构
                                    if(tt.indexOf("[%")!= -1)
                                    {
                                        // Uses the same [% expansion as updateSegment over indices
                                        // 0 to 511, but values are only set on pairs already in
                                        // the row, so list entries missing from it are not
                                        // created.
                                        String t1 = tt.substring(0,tt.indexOf("[%"));
					for(int k = 0;k < 512;k++  )
					{
                           			xcVal = (String)request.getParameter(t1+"["+k+"]");
				                if(xcVal != null)
						{
							this.setNameByCode(t1+"["+k+"]",xcVal, ht);
		                        	}
		            		}
                                    }
                                    else
                                    {
                           			xcVal = (String)request.getParameter(tt);
				                if(xcVal != null)
						{
							this.setNameByCode(tt,xcVal, ht);
		                        	}
                                    }
                            }
			}
                }
		qc.endGetConfig();

		// The matched LinkedList was changed in place, so writing outRs back is enough to store
		// the change.
		request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

	/***
	 *按一关键字,更新字段
	 */
	private int updateSegmentFields(FoRequestI request, FoResponseI responseI) throws Exception
	{
		this.readSegment(request,responseI);
                ArrayList outRs = (ArrayList)responseI.getParameter("ArrayList");
		if (outRs == null ) 
			throw new Exception("No segment exists!");

		String _indexId = (String)request.getParameter("_indexId_");
		if(_indexId == null)
			throw new Exception("No indexId input!");

		String _indexValue = (String)request.getParameter(_indexId);
		if((_indexValue == null )||(_indexValue.trim().length() == 0))
			_indexValue ="_null_";
                ArrayList vtData = null;
		boolean blFound = false;
		for (int ii = 0 ; ii < outRs.size(); ii++) 
                {
                    vtData = (ArrayList)outRs.get(ii);
                    if(vtData != null)
                    {
                        for (int j = 0; j < vtData.size(); j++) {
                            MyHashMap ht = (MyHashMap)vtData.get(j);
                            String indexName = ht.get2("_indexId_");
                            if((indexName.length() > 0)&&(ht.get2(indexName).equalsIgnoreCase(_indexValue) && indexName.equalsIgnoreCase(_indexId))  )
                            {
                                    blFound = true;
                                    break;
                            }
                        }
                        if(blFound)
                                break;
                    }
                }
		if(!blFound)
			throw new Exception("No IndexId exists in segment!");
		Iterator iter = request.getIterator();
		while(iter.hasNext())
		{
                    String key = (String)iter.next();
                    if ((key.equalsIgnoreCase("action"))||(key.equalsIgnoreCase("_filename_"))||(key.equalsIgnoreCase("act_type" )))
                            continue;
        				
                    String keyValue = (String)request.getParameter(key);
                    String keyName = key;
                    boolean blFound2 = false;

                    for (int i = 0; vtData != null && i < vtData.size(); i++) 
                    {
                        MyHashMap ht2 = (MyHashMap)vtData.get(i);
                        String val = (String)ht2.get2(keyName);
                        if(val.length() > 0)
                        {
                            ht2.put(keyName,keyValue);
                            blFound2 = true;
                        }
                    }
                    if(! blFound2)
                    {
                        MyHashMap tmpHt = new MyHashMap();
                        tmpHt.put(keyName,keyValue);
                        vtData.add(tmpHt);
                    }
					
		}
		request.setParameter("ArrayList",outRs);
		request.setParameter("act_type","WRITE");
		return (beanManager.getFileController()).a(request,responseI);
	}

        /**
         * Receives one multipart file, stores it under the attachment directory in a subfolder
         * named by _module_, registers it with FileBean, and returns one descriptive row in the
         * response ArrayList.
         */
        public int uploadFile(FoRequestI request,FoResponseI responseI) throws Exception
        {
	    	SmartUpload mySmartUpload = new SmartUpload();

	    log.debug("uploadFile .......");

            mySmartUpload.initialize(request.getServletConfig(), request.getHttpRequest(), request.getHttpResponse());

            // Upload size limit in bytes, set before upload parses the request.
            mySmartUpload.setMaxFileSize(40000000L);
	    mySmartUpload.upload();
	    // Only the first file's name and size are checked here; the save call below must report
	    // exactly one file saved.
	    File f = mySmartUpload.getFiles().getFile(0);
	    log.debug("uploadFile f1="+f);
            String uploadFileName = f.getFileName();
	    log.debug("uploadFile file name="+uploadFileName+"  "+f.getSize());
            if(f.getSize() == 0)
                throw new Exception("file "+uploadFileName+"" + " size=0");
				mySmartUpload.getRequest().getParameter("_if_rewrite_");

			// Multipart form fields are read through SmartUpload's own request first, and the
			// FoRequest value is used when the field is missing there.
			String fileRelativePath = mySmartUpload.getRequest().getParameter("_module_");
			if(fileRelativePath == null)
				fileRelativePath = (String)request.getParameter("_module_");
			String idfile = mySmartUpload.getRequest().getParameter("_id_module_");
			if(idfile == null)
				idfile = (String)request.getParameter("_id_module_");
			log.debug("module="+fileRelativePath+" id_module="+idfile);
			// Both values must be present and must not be the literal text null; otherwise the
			// else branch raises an exception and nothing is written to disk.
			if((fileRelativePath!= null)&&(idfile != null)&&(!fileRelativePath.equals("null"))&&(!idfile.equals("null")))
			{
                // The attachment root is made to end with a backslash, and every path below is
                // joined with backslashes.
                String attachPath = SysPara.attachPath;
                if(!attachPath.endsWith("\\"))
                    attachPath +="\\";
                if(!ComUtil.checkFileExisted(attachPath,""))
                  throw new Exception("附件目录不存在!"+attachPath);
                // hasParentDir rejects a module or file name that contains a .. path segment,
                // before any path is built from either.
                if(hasParentDir(fileRelativePath) || hasParentDir(uploadFileName))
                    throw new Exception("module或文件名无效![" + fileRelativePath + "][" + uploadFileName + "]");
                // mkdir creates only the last level of the path, so it does not create missing
                // parent folders of the module path.
                java.io.File fft = new java.io.File(attachPath+fileRelativePath);
								if(! fft.exists())
                                    fft.mkdir();
                java.io.File f22 = new java.io.File(attachPath+fileRelativePath+"\\"+uploadFileName); //目标文件  
				                log.debug("uploadFile filetmp="+attachPath+fileRelativePath+"\\"+uploadFileName+" name="+uploadFileName+" exists="+f22.exists());
                // An existing file with the same name is deleted first, so that save writes the
                // new upload under that name.
                if(f22.exists())
                {
                    ComUtil.delFile(attachPath + fileRelativePath+"\\"+uploadFileName);
                }
	            	   // save writes the upload into the module folder under its own name and
	            	   // returns how many files it saved; any count other than one is an error.
	            	   int count =mySmartUpload.save(attachPath + fileRelativePath);  
					if(count != 1)
						throw new Exception(" save file error count="+count+" path="+attachPath+fileRelativePath+" name="+uploadFileName);  
                    //存储文件名称对照表
                    String idFILE = new FileBean().saveFilename(fileRelativePath, idfile,uploadFileName);
                //复制一份相关名称的文件
                    ComUtil.copyFile(attachPath + fileRelativePath+"\\"+uploadFileName,attachPath + fileRelativePath+"\\"+idFILE);
                //复制一份相关名称的文件
                    ComUtil.copyFile(attachPath + fileRelativePath+"\\"+uploadFileName,attachPath + fileRelativePath+"\\"+idFILE + "." + uploadFileName);

                    // By this point the upload exists as the bare id returned by saveFilename and
                    // as id.originalName, and removing the original-named file leaves only those
                    // two. Example: report.pdf with id 123 leaves 123 and 123.report.pdf in the
                    // module folder.
                    ComUtil.delFile(attachPath + fileRelativePath+"\\"+uploadFileName);
			
		log.debug(" save file ok count="+count+" path="+attachPath+fileRelativePath+" id_module="+idfile+" name="+uploadFileName+" id_file="+idFILE);

                // The response carries one map: the file name, the id, the folder path, then every
                // plain request parameter, followed by every multipart field, all put into the
                // same map.
                ArrayList list = new ArrayList();
                MyHashMap ht = new MyHashMap();
                ht.put("_filename_",uploadFileName);
                ht.put("_id_file_",idFILE);
                ht.put("_filepath_",attachPath+fileRelativePath+"\\");
                	
                Enumeration e = request.getHttpRequest().getParameterNames();
                while(e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    ht.put(key,request.getHttpRequest().getParameter(key));
                }
                e = mySmartUpload.getRequest().getParameterNames();
                while(e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    ht.put(key,mySmartUpload.getRequest().getParameter(key));
                }
                list.add(ht);

                (responseI).setParameter("ArrayList",list);

	    // Reached only after a successful save; every failure above throws before this point.
	    return 0;
			}
			else
			{
				throw new Exception("module或id_module设置不存在![" + fileRelativePath + "][" + idfile  + "]");
			}
        }

        /**
         * Removes both stored copies of an upload and its name mapping. Unlike uploadFile, bad
         * input is reported through response code -1 and an XML error, with return value 0,
         * instead of an exception.
         */
        public int deleteUploadFile(FoRequestI request,FoResponseI responseI) throws Exception
        {
            FoResponse fresp = (FoResponse)responseI;
            // An empty ArrayList is set up front, so callers reading that parameter get a list
            // even on an early return.
            fresp.setParameter("ArrayList",new ArrayList());
            String attachPath = SysPara.attachPath;
            if(!attachPath.endsWith("\\"))
                attachPath +="\\";

        String idFile = (String)request.getParameter("_id_file_");
            log.debug("delUplaodFile id_file="+idFile);
        String module = (String)request.getParameter("_module_");
		if((idFile == null)||(idFile.trim().length() == 0))
        {
			fresp.setRCode(-1);
			fresp.setXMLerror("文件名为空!");
			return 0;
        }
		// A missing module, or a .. segment in the module or the id, stops the call before any
		// path is built.
		if((module == null)||hasParentDir(module)||hasParentDir(idFile))
        {
			fresp.setRCode(-1);
			fresp.setXMLerror("module或文件名无效!");
			return 0;
        }

        String msg = "执行成功";
        try{

	// The first target is the bare-id copy made by uploadFile. A missing file only adds a note to
	// the message, and exceptions here are swallowed so the later steps still run.
	java.io.File f22 = new java.io.File(attachPath+module+"\\"+idFile);//目标存放文件
            log.debug("delUplaodFile filetmp="+attachPath+module+"\\"+idFile+" exist="+f22.exists());
            if(! f22.exists())
            {
		fresp.setRCode(0);
                msg+=",硬盘文件"+idFile+"不存在";
            }else
              f22.delete();
        }catch(Exception e){ }
        
        FileBean fb = new FileBean();
        try{
            // The original file name, looked up by id, rebuilds the second copy's name,
            // id.originalName; if the lookup yields null, that copy is not touched.
            String  xx = fb.getFilename(idFile);
            if(xx != null)
            {
                java.io.File f22 = new java.io.File(attachPath+module+"\\"+idFile+"."+xx);//目标存放文件
                if(! f22.exists())
                {
                    msg+=",硬盘文件"+idFile+"不存在";
                }
                else
                    f22.delete();
            }
        }catch(Exception e){ }
        // The id mapping is deleted last; a failure only adds a note to the message, and the
        // response still reports code 0.
        try{
        fb.delFilename(idFile);
        }catch(Exception e){ msg+=",删除文件id对照失败";}
	fresp.setRCode(0);
        // The message, with any notes appended, is returned under id_file.
        fresp.setXMLmsg("id_file",idFile,msg);
        log.debug("delUplaodFile  fresp="+fresp.toString());
        return 0;
            
    }

	/**
	 * Edits the file0 column of one table row, which holds a semicolon-separated list of file ids,
	 * then returns that row re-read from the table.
	 */
	public int updateFile0List(FoRequestI request,FoResponseI responseI) throws Exception
	{
        FoResponse fresp = (FoResponse)responseI;

        String id_file = (String)request.getParameter("id_file");
        
        String table = (String)request.getParameter("table");
        String indexID = (String)request.getParameter("indexId");
        String indexName = (String)request.getParameter("indexName");
        String inFile = (String)request.getParameter("file0");
		if((inFile != null)&&(id_file !=null))
		{
                    String xx = "";


                    // Relies on the action field set by execute2 to choose between adding and
                    // removing.
                    if(action.equals("addfile0"))
                    {
                       // Appends the id after a semicolon: file0 a1 plus id b2 gives a1;b2. The
                       // joined list may not exceed 50 characters.
                       xx = inFile;
                       xx = xx + ";"+id_file;

                       if(xx.length() > 50)
                           throw new Exception("附件个数太多");
                    }
                    else if(action.equals("delfile0"))
                    {
                        // Rebuilds the list without any entry equal to the id, with a semicolon
                        // after each kept entry: a1;b2;c3 minus b2 gives a1;c3;.
                        String tmp[] = MySplit.splitSColon(inFile);
                        for (int i = 0; i < tmp.length; i++) 
                       {
                           if(!tmp[i].equals(id_file))
                                     xx += tmp[i]+";";
                        }
                    }
                    else
                       throw new Exception("unsupported action"+action);
                        
                    
                    inFile = xx;
                    // The table and key column names are spliced into the SQL as identifiers, so
                    // both must pass isSqlName. Values are quoted with their single quotes
                    // doubled, and String.valueOf turns a null indexId into the text null.
                    if(!isSqlName(table) || !isSqlName(indexName))
                        throw new Exception("table 或 indexName 无效![" + table + "][" + indexName + "]");
                    // 值中的单引号转义,避免拼接SQL被注入
                    String safeIndexID = String.valueOf(indexID).replace("'", "''");
                    // The update goes through DoService with the fastSQL action and the full
                    // statement in _statement_; the result must be 1, or the call fails before the
                    // re-read.
                    DoRequestI req2 = new DoRequestLocal("do_fastsql");
                    req2.setParameter("action","fastSQL");
                    String sql = "update " + table + " set file0='" + inFile.replace("'", "''") + "' where " +
                                    indexName + " = '" + safeIndexID + "'";

                    req2.setParameter("_statement_",sql);

                    DoResponse req2r= new DoResponse();
                    DoService ds = new DoService();
                    int bb = ds.execute(req2,req2r);
                    
				    if(bb != 1)
                        throw new Exception("file0 更新出错! cnt="+bb);
							
                   //取记录
                   
                    QueryRequestLocal queryRequest = new QueryRequestLocal("qo_fastsql");
                    // Re-reads rows by the same key and returns all matching rows as the response
                    // ArrayList.
                    queryRequest.setParameter("_statement_","select * from " + table + "  where " +
                                    indexName + " = '" + safeIndexID + "'");
                    fresp.setParameter("ArrayList",new QueryService().getMultipleRows(queryRequest));

				return 0;
		}

		// Reached when file0 or id_file is missing; a null file0 is an error even for delfile0.
		throw new Exception("file0 或 id_file 为空" );

	}

	/**
	 * Splits on both slash kinds and returns true if any trimmed segment contains .. and is left
	 * empty once its dots are removed. Example: a/../b gives true through its .. segment, a..b
	 * gives false because removing the dots leaves ab, and ... counts as true. Null gives false.
	 */
	private static boolean hasParentDir(String path)
	{
		if(path == null)
			return false;
		String[] parts = path.split("[\\\\/]");
		for (int i = 0; i < parts.length; i++)
		{
			String p = parts[i].trim();
			if((p.indexOf("..") != -1)&&(p.replace(".", "").trim().length() == 0))
				return true;
		}
		return false;
	}

	/**
	 * Accepts a non-empty name made only of letters or digits, as Character.isLetterOrDigit
	 * defines them, plus underscore, dollar or dot, so schema.table passes. Null, an empty string,
	 * or any space or quote fails.
	 */
	private static boolean isSqlName(String name)
	{
		if((name == null)||(name.length() == 0))
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.')
				return false;
		}
		return true;
	}
        
}
