/*
 * Runs data-changing requests against a database through a DoController, picking the handler from
 * the request's "action" parameter: delete or update by index id, batch update, single or
 * multi-row insert, and fast SQL. Before it dispatches, it can rewrite phone-number parameters. If
 * setConnection gave it a connection, every handler works on that connection and leaves commit,
 * rollback and close to the caller. Otherwise each handler opens its own connection and commits
 * and closes it on success, or rolls back and releases it on failure. The batch methods are meant
 * to run in order: beginBatch, then addBatch calls, then execBatch, then commitBatch or
 * rollbackBatch, with clearBatch to drop queued work.
 */
package com.app.dbo.ejb;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoController;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.CPhone;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DoServiceExec 
{
  /**
   * execute replaces this logger on every call with a shared log4j logger named after this class
   * plus ".info" or ".debug", so the level set there carries over to later calls and to other
   * instances.
   */
  Logger log = Logger.getLogger(DoServiceExec.class.getName());
  String action = null;
  /**
   * A non-null value means the caller owns the connection, so handlers never commit or close it.
   * rollbackBatch, commitBatch and addBatch overwrite it with the controller's current connection,
   * and after that later execute calls also treat it as caller-owned.
   */
  Connection con = null;
  static DoAutoValue autoValue = new DoAutoValue();

  /**
   * Holds the current connection between calls, and every handler reads it back with
   * getCurrentConnection.
   */
  DoController controller = null; 
  /**
   * Starts at 1 and is changed only by resetCount, which adds one and logs it.
   */
  public int count = 1;
  public DoServiceExec()
   {
     controller = new BeanManager().getDoController(); 
   }

  /**
   * Switches this instance to caller-managed mode: handlers pass this connection to the controller
   * instead of calling makeConnection.
   */
  public void setConnection(Connection _con_)
  {
    log.debug("DoServiceExec "+this+" setCon con="+_con_);
    con = _con_;
  }
  public void resetCount()
  {
    count++;
    log.debug("DoServiceExec "+this+" resetCnt ="+count);
  }
  public Connection getConnection()
  {
    return con;
  }

  //maps cphone to phone in mode 3, otherwise maps phone to cphone
  //always returns 0
  int convertCPhoneParams(DoRequestI request,DoResponseI reponse)throws Exception
  { 
    // The parameter name is spelled as it stands; only the exact value "true" turns off conversion
    // for this request.
    String ig =  (String) request.getParameter("_igore_cphone_");
    if(ig!=null && ig.equals("true"))
      return 0;
    // Any parameter name found in cphoneExitStrHP stops the conversion for the whole request. This
    // check runs before any rewrite, so a request is never left half converted.
    ArrayList arr = request.getAllNames();
    if(arr==null)return 0;
    for(int i=0;i<arr.size();i++)
     {
      String name = (String) arr.get(i);
       if(SysPara.cphoneExitStrHP.containsKey(name))
       return 0;
     }
    
    String v = request.getParameter("phone2");
    // Each non-blank value whose name is not in cphoneIgnoreStrHP is converted. In mode 3 it goes
    // to a plain phone; in any other mode it goes to a cphone, unless CPhone.isCPhone says it
    // already is one.
    for(int i=0;i<arr.size();i++)
    {
      String name = (String) arr.get(i);
      v = request.getParameter(name);
      if(SysPara.cphoneIgnoreStrHP.containsKey(name))continue;
      v = request.getParameter(name);
      if(v==null || v.trim().length()==0)continue;
      // An exact name match rewrites the value once and then skips the prefix, suffix and contains
      // checks for that name.
      if(SysPara.cphoneEqualsStrHP.containsKey(name))
      {
        String ov = v;
        if(SysPara.cphoneMode==3)
             v = CPhone.toPhone(v);

        else
        {
          if(CPhone.isCPhone(v))//already cphone, no needa be mapped
            continue;
          v = CPhone.toCPhone(v);
        }
        log.debug("cphone equals,reset name="+name+" v="+ov+" to "+v);
        request.setParameter(name,v);
        continue;
      }
      // The prefix, suffix and contains checks each convert from the original value v. A name that
      // matches several patterns, say a prefix and a suffix, is written more than once with the
      // same result. Inside these loops, continue skips only the current pattern.
      for(int j=0;j<SysPara.cphoneStartsStrAL.size();j++)
      {
       String cname = (String) SysPara.cphoneStartsStrAL.get(j);
       if(name.startsWith(cname))
       {
        String ov = v;
        String nv;
        if(SysPara.cphoneMode==3)
             nv = CPhone.toPhone(v);
        else
        {
          if(CPhone.isCPhone(v))//already cphone, no needa be mapped
            continue;
          nv = CPhone.toCPhone(v);
        }
         log.debug("cphone starts,reset name="+name+" v="+ov+" to "+nv);
          request.setParameter(name,nv);
       }
      }
      for(int j=0;j<SysPara.cphoneEndsStrAL.size();j++)
      {
       String cname = (String) SysPara.cphoneEndsStrAL.get(j);
       if(name.endsWith(cname))
       {
        String ov = v;
        String nv;
        if(SysPara.cphoneMode==3)
             nv = CPhone.toPhone(v);
        else
        {
          if(CPhone.isCPhone(v))//already cphone, no needa be mapped
            continue;
          nv = CPhone.toCPhone(v);
        }
         log.debug("cphone ends,reset name="+name+" v="+ov+" to "+nv);
         request.setParameter(name,nv);
       }
      }
      for(int j=0;j<SysPara.cphoneContainsStrAL.size();j++)
      {
       String cname = (String) SysPara.cphoneContainsStrAL.get(j);
       if(name.indexOf(cname)!=-1)
       {
        String ov = v;
        String nv;
        if(SysPara.cphoneMode==3)
             nv = CPhone.toPhone(v);
        else
        {
          if(CPhone.isCPhone(v))//already cphone, no needa be mapped
            continue;
          nv = CPhone.toCPhone(v);
        }
         log.debug("cphone contains,reset name="+name+" v="+ov+" to "+nv);
         request.setParameter(name,nv);
       }
      }
    }
    // Callers get 0 whether or not anything was rewritten.
    return 0;
  }

 /* request:request from http 
    response:return result
    connects to the db and returns the number of affected rows
  */ 
  public int execute(DoRequestI request,DoResponseI response)throws Exception
  {
    // A "_log_" value of "0" selects the INFO logger. A missing value or any other value selects
    // the DEBUG logger.
    String logFlag = (String) request.getParameter("_log_");
    if(logFlag!=null && logFlag.equals("0"))
      { log = Logger.getLogger(DoServiceExec.class.getName() + ".info"); log.setLevel(Level.INFO); }
     else
      { log = Logger.getLogger(DoServiceExec.class.getName() + ".debug"); log.setLevel(Level.DEBUG); }
    action = (String) request.getParameter("action");
    if(SysPara.getBoolConfig("debugConnection",false))  
        log.debug("DoService exec action="+action+" do_id="+request.getParameter("do_id")+" action "+action);
    if(action==null)
      throw new Exception("DoServiceExec action is null!");  

    // Conversion runs before dispatch, so every handler sees the rewritten phone values.
    if(SysPara.ifCPhone)
      convertCPhoneParams(request,response);

    // Both "delByIndexFields" and "delByIndexField" go to deleteByIndexFields. The returned int is
    // the handler's total of affected rows.
    if(action.equals("delByIndexFields"))
       {
         return deleteByIndexFields(request) ;
       }
       else if(action.equals("updateByIndexField"))
       {
         return updateByIndexField(request);         
       }
       else if(action.equals("batchUpdate"))
       {
         return batchUpdate(request);   
       }
       else if(action.equals("delByIndexField"))
       {
         return deleteByIndexFields(request) ;  
       }
       else if(action.equals("batchInsert"))
       {
         return doBatchInsertService(request,response);
       }
       else if(action.equals("Insert"))
       {
         return doSingleInsertServcie(request,response);
       }
       else if(action.equals("fastSQL"))
       {
        return fastSQL(request) ;  
       }
       else 
         throw new Exception("DoServiceExec invalid action "+action);
    
  }

// 1-delByIndexFields:按索引字段删除
  private int  deleteByIndexFields(DoRequestI request) throws Exception
  {
     String indexField = null;
     // If several fields are marked indexField "true", the last one in the config is used as the
     // key parameter.
     ArrayList arr = request.getQueryConfig().getFields();
     for(int i=0;i<arr.size();i++)
     {
       QueryConfigField field = (QueryConfigField) arr.get(i);        
       if(field.indexField!=null  && field.indexField.equalsIgnoreCase("true"))
         {
           indexField = field.code ;  
         }
     }
     if(indexField==null)
      throw new Exception("No index id configured in xml");

       // Ids can come in as several "indexId" values or as one comma-joined value. For example, a
       // single "3,7,9" is split into three ids. If getParameterValues yields nothing, the plain
       // "indexId" parameter is split instead.
       String delIds[] = request.getParameterValues("indexId");
       log.debug("delIds="+delIds+" len="+(delIds==null?0:delIds.length));
       if(delIds!=null && delIds.length==1 && delIds[0].indexOf(",")!=-1)
          delIds = MySplit.splitComma(delIds[0]);
       if(delIds==null || delIds.length==0)
         {
          String indexId = (String) request.getParameter("indexId");
          log.debug("doDelByIndexFieldServcie indexId="+request.getParameter("indexId"));
          if(indexId==null || indexId.length()==0)
              throw new Exception("No index id for del!");
          delIds = MySplit.splitComma(indexId);
          log.debug("splitComma delIds="+delIds+" len="+delIds.length);
         }
      request.setParameter("act_type","DELETE");
      int affectCnt = 0;
      boolean useTrun = true;
      // The second makeConnection argument is false for a single id or when disableTransaction is
      // set, and true otherwise.
      if(delIds.length==1 || SysPara.getBoolConfig("disableTransaction"))
       useTrun = false;
      log.debug("doDelByIndexFieldServcie con="+con);
      if(con==null)
        controller.makeConnection(request.getDbId(),useTrun); 
      else controller.setConnection(con);
      log.debug("after makeConnectionTran delIds="+delIds+" len="+delIds.length);
      int i=0;
      try
      {
      // Each id is set as the index field parameter, run, and then removed, so the next id and
      // later actions do not see a stale key. An id that deletes no rows aborts the loop with an
      // exception.
      for(i=0;i<delIds.length;i++)
       {     
        log.debug("indexField="+indexField+" delIds[i]="+delIds[i]);
        request.setParameter(indexField,delIds[i]);  
        int effectCnt = controller.executeByRequest(request,controller.getCurrentConnection());
        request.removeParameter(indexField);
        if(effectCnt<=0)
        {
         if(SysPara.isChinese())
            throw new Exception("没有数据被删除,No rows are deleted!");
          else
            throw new Exception("No rows are deleted!");
        }
         else
           affectCnt += effectCnt;
       }
       } catch(Exception e)
      {
        // Rollback and release happen only on a connection this call opened. With a caller-owned
        // connection, rows deleted for earlier ids stay pending until the caller decides.
        if(con==null)
          {
            controller.rollback();
            controller.release();
          }
         throw e;
      }
     if(con==null)
        {
         commitOrRelease();
         controller.close();
        }
       // Returns the sum over all ids; for example, ids 3 and 7 deleting one row each give 2.
       return affectCnt;
    }


// 2-updateByIndexField：按索引字段更新
  private int updateByIndexField(DoRequestI request) throws Exception
  {
     String indexField = null;
     // Same index-field lookup as the delete handler: the last field marked "true" wins.
     ArrayList arr = request.getQueryConfig().getFields();
     for(int i=0;i<arr.size();i++)
     {
       QueryConfigField field = (QueryConfigField) arr.get(i);        
       if(field.indexField!=null  && field.indexField.equalsIgnoreCase("true"))
         {
           indexField = field.code ;  
         }
     }
     if(indexField==null)
       throw new Exception("No index id configured in xml");

       String delIds[] = request.getParameterValues("indexId");
       log.debug("delIds="+delIds+" "+(delIds==null?0:delIds.length));
       if(delIds!=null && delIds.length==1 && delIds[0].indexOf(",")!=-1)
          delIds = MySplit.splitComma(delIds[0]);
       if(delIds==null || delIds.length==0)
         {
          String indexId = (String) request.getParameter("indexId");
          log.debug("doUpdateByIndexFieldServcie indexId="+request.getParameter("indexId"));
          if(indexId==null || indexId.length()==0)
              throw new Exception("No index id for update!");
          delIds = MySplit.splitComma(indexId);
          log.debug("doUpdateByIndexFieldServcie delIds="+delIds+" lenght-"+delIds.length);
         }
       // act_type UPDATE tells the controller which statement to run for each id.
       request.setParameter("act_type","UPDATE");
      int affectCnt = 0;
      boolean useTrun = true;
      if(delIds.length==1 || SysPara.getBoolConfig("disableTransaction"))
       useTrun = false;
      if(con==null)
        controller.makeConnection(request.getDbId(),useTrun); 
      else controller.setConnection(con);
      try
      {
      // Each id must update at least one row, or the whole call fails. On a connection this call
      // opened, that failure rolls back the updates already made for earlier ids.
      for(int i=0;i<delIds.length;i++)
      {
        log.debug("doUpdateByIndexFieldServcie,indexField="+indexField+" value="+delIds[i]);
        request.setParameter(indexField,delIds[i]);
        int effectCnt = controller.executeByRequest(request,controller.getCurrentConnection());
        request.removeParameter(indexField);
        if(effectCnt<=0)
         {
          if(SysPara.isChinese())
           throw new Exception("没有数据被删除或修改,可能存在关联数据,No rows are updated!");
          else
           throw new Exception("No rows are updated!");
         }
         else
           affectCnt += effectCnt;   
      }
      } catch(Exception e){
        if(con==null)
          {
            controller.rollback();
            controller.release();
          }
         throw e;
      }
       if(con==null)
          {
           commitOrRelease();
           controller.close();
          }
      return affectCnt;
    }

  // 3-batchUpdate:批量更新 
   private int batchUpdate(DoRequestI request) throws Exception
   {
      // Runs one executeByRequest for the whole request with no per-id loop, and always passes
      // false to makeConnection.
      request.setParameter("act_type","UPDATE");
      int affectCnt = 0;
      try{
      if(con==null)
        controller.makeConnection(request.getDbId(),false); 
      else controller.setConnection(con);
      int effectCnt0 = controller.executeByRequest(request,controller.getCurrentConnection());
      // act_type is removed only after a call that did not throw. If executeByRequest fails,
      // UPDATE stays on the request.
      request.removeParameter("act_type");
      if(effectCnt0<=0)
      {
         if(SysPara.isChinese())
            throw new Exception("没有数据被删除或修改,可能存在关联数据,No rows are updated!");
          else
            throw new Exception("No rows are updated!");
      }
      affectCnt += effectCnt0;  
      }catch(Exception e)
      {
        if(con==null)
         {
           controller.rollback();
           controller.release();
          }
         throw e;
      }
      if(con==null)
        {
          commitOrRelease();
          controller.close();
        }
      return affectCnt;
    }


// 4 batchInsert:批量插入
private int doBatchInsertService(DoRequestI request,DoResponseI response)throws Exception
  {
    int reqCnt = 0;
       try{
        // A missing or non-numeric "reqcnt" becomes a "reqcnt format error". A negative count
        // passes this check, runs no rows, and returns 0.
        reqCnt = Integer.valueOf((String)request.getParameter("reqcnt")).intValue();
        }
        catch(Exception e)
        {
          throw new Exception("reqcnt format error ");
        }
        if(reqCnt==0)
          throw new Exception("No rows are requested");        

          int affectCnt = 0;
          boolean useTrun = true;
          // Only requests with more than one row, and without disableTransaction, pass true to
          // makeConnection.
          if(reqCnt==1 || SysPara.getBoolConfig("disableTransaction"))
            useTrun = false;
          if(con==null)
             controller.makeConnection(request.getDbId(),useTrun); 
             else controller.setConnection(con);
          try
          {
        // Rows are numbered 0 to reqCnt-1. A row that inserts nothing aborts the loop, and with an
        // owned connection the rows already inserted are rolled back.
        for(int i=0;i<reqCnt;i++)
         {
       int effectCnt = executeQueryImp(request,response,i,controller);
       if(effectCnt<=0)
         {
          if(SysPara.isChinese())
           throw new Exception("没有新数据被增加,No rows are inserted!");
          else
           throw new Exception("No rows are inserted!");
         }
         else 
          affectCnt += effectCnt;     
     }
     }catch(Exception e){
       if(con==null)
       {
        controller.rollback();
        controller.release();
       }
        throw e;
     }

     if(con==null)
     {
       commitOrRelease();
       controller.close();
     }         
    return affectCnt;
 }

  // inserts row number cnt; auto-generated values are reported back as <param>_generated
  private int executeQueryImp(DoRequestI req,DoResponseI response,int cnt,DoController cont)throws Exception
  {
    String para = null;
    String value = null; 
    int effectCount = 0;
    
    ArrayList arr = req.getQueryConfig().getFields();    
    for(int i=0;i<arr.size();i++)
    {
      QueryConfigField field = (QueryConfigField) arr.get(i);
      
        // Row values use suffixed names, with field.id tried before field.code. For example, field
        // id "name" in row 2 is read from "name_2".
        String paramId = (new StringBuffer().append(field.id).append("_").append(String.valueOf(cnt))).toString();
        value = (String)req.getParameter(paramId);
        if(value==null){
         paramId = (new StringBuffer().append(field.code).append("_").append(String.valueOf(cnt))).toString();
         value = req.getParameter(paramId);
         // If a field has no value for this row but an earlier row had one, the unsuffixed
         // parameter is removed so the earlier row's value is not reused in this insert.
         if(value==null){
           if(setByEarlierRow(req,field,cnt))
             req.removeParameter(field.id!=null?field.id:field.code);
           continue;
         }
        }
        log.debug(new StringBuffer().append("input Para ").append(paramId).append(" input Value").append(value).toString());
                
        // Markers are resolved to generated values on the current connection. The result goes into
        // the response as the suffixed name plus "_generated", for example "name_0_generated".
        if(value.equals("自动") || value.startsWith("_autoID_")|| value.equals("当前日期") || value.equals("_自动_") || value.equals("_当前_"))
           {
              String v = value; 
              value = DoAutoValue.resolveAutoValue(v,field.code,req,cont.getCurrentConnection());
              response.setParameter(paramId+"_generated",value);
              log.debug(paramId+"_generated"+"="+value);         
           }
           else if(value.startsWith("_AG_"))
           {
              String v = value.substring(4);
              value = DoAutoValue.resolveAutoValue(value,v,req,cont.getCurrentConnection()); 
              response.setParameter(paramId+"_generated",value);
              log.debug(paramId+"_generated"+"="+value);  
           }
           else if(value.startsWith("_AGIdx_"))
           {
             // "_AGIdx_" values are resolved against the table named by the request's "_AGTab_"
             // parameter.
             value = DoAutoValue.resolveAgIndexValue(value ,field.code,(String)req.getParameter("_AGTab_"), req, cont.getCurrentConnection());
              response.setParameter(paramId+"_generated",value);
              log.debug(paramId+"_generated"+"="+value);  
           }
       // The resolved value is stored under the unsuffixed field.id, or else field.code, which is
       // where the INSERT reads it. A field with neither fails the row.
       if(field.id!=null) 
           req.setParameter(field.id, value);
       else
           {
            if(field.code!=null)
               req.setParameter(field.code,value);
             else
               throw new Exception("No field code configured in xml!");
          }
    }

    // act_type is set again for every row, because executeQueryImp may run after other act_type
    // values were set on the same request.
    req.setParameter("act_type","INSERT");
    return cont.executeByRequest(req,cont.getCurrentConnection());
 } 
  private boolean setByEarlierRow(DoRequestI req,QueryConfigField field,int cnt)
  {
    // Looks only at rows before cnt, so row 0 always gets false.
    for(int j=0;j<cnt;j++)
      if(req.getParameter(field.id+"_"+j)!=null || req.getParameter(field.code+"_"+j)!=null)
        return true;
    return false;
  }
  // a failed commit rolls back and releases the connection before the error goes on
  private void commitOrRelease() throws Exception
  {
    try{
      controller.commit();
    }catch(Exception e){
      // A failed rollback is ignored, so the commit's own exception is the one that reaches the
      // caller.
      try{ controller.rollback(); }catch(Exception e2){}
      controller.release();
      throw e;
    }
  }
//single insert
  private int doSingleInsertServcie(DoRequestI request,DoResponseI response)throws Exception
  {
          // A single insert always passes false to makeConnection.
          boolean useTrun = false;
          int effectCnt = 0;
          try
          {
          if(con==null)
        controller.makeConnection(request.getDbId(),useTrun); 
            else controller.setConnection(con);

             ArrayList arr = request.getQueryConfig().getFields();
             for(int i=0;i<arr.size();i++)
             {
               QueryConfigField field = (QueryConfigField) arr.get(i);
               // Single-row inserts read unsuffixed names, trying field.id before field.code. A
               // field with neither is left out.
               String paramId = field.id;
               String value = request.getParameter(paramId);
               if(value==null)
                 {
                   paramId = field.code;
                   value = request.getParameter(paramId);
                   if(value == null)continue; 
                 } 
                 // The first two markers are matched after trimming and the rest exactly.
                 // "_autoID_" must match in full here, whereas the multi-row path accepts any
                 // value that starts with it.
                 if((value!=null) && ((value.trim()).equals("自动") || (value.trim()).equals("当前日期")|| value.equals("_autoID_") || value.equals("_自动_") || value.equals("_当前_")))
                   {
                     value = DoAutoValue.resolveAutoValue(value ,field.code, request,controller.getCurrentConnection());
                     response.setParameter(paramId+"_generated",value);
                   }
                   else if(value.startsWith("_AGIdx_"))
                   {
                     value = DoAutoValue.resolveAgIndexValue(value ,field.code,(String)request.getParameter("_AGTab_"), request, controller.getCurrentConnection());
                     response.setParameter(paramId+"_generated",value);
                   }
                   else if(value.startsWith("_AG_"))
                    {
                       String v = value.substring(4);
                       value = DoAutoValue.resolveAutoValue(value,v,request,controller.getCurrentConnection());
                       response.setParameter(paramId+"_generated",value);
		    }
                     // The index field's final value, generated or not, is copied to the response
                     // under field.code so the caller learns the key of the new row.
                     if(field.indexField!=null && field.indexField.equalsIgnoreCase("true"))
                       {
                         response.setParameter(field.code,value);
                       } 
                  // The value is always stored under field.code, so a value read by field.id is
                  // copied to the code name too.
                  if(field.code!=null)
                    request.setParameter(field.code, value);
                  else 
                    throw new Exception("No field code configured in xml!");
             }
          
             request.setParameter("act_type","INSERT");             
             effectCnt = controller.executeByRequest(request,controller.getCurrentConnection());
             // An insert that affects no rows fails with an English-only message.
             if(effectCnt<=0)
               throw new Exception("No rows are inserted!");
             } catch(Exception e){
                  if(con==null)
                   {
                    // Rollback errors are only logged, so release still runs and the original
                    // exception is rethrown.
                    try{
                     controller.rollback();
                     }catch(Exception e2)
                     {
                       log.debug("doSingleInsertServcie error ,rollbackTran error="+e2);
                     }
                     log.debug("doSingleInsertServcie error ,will release connection,con="+con);
                     controller.release();
         	   }
            throw e;
          }
          if(con==null)
             {
                commitOrRelease();
                controller.close();
              }
         return effectCnt; 
 }

// fastSQL: executes the request with act_type FASTSQL
  private int fastSQL(DoRequestI request) throws Exception
  {
       // Like batchUpdate, this runs one request with act_type FASTSQL and no index-id loop, and
       // treats zero affected rows as a failure.
       request.setParameter("act_type","FASTSQL");
       
      int affectCnt = 0;
      try{
      if(con==null)
      {
        controller.makeConnection(request.getDbId(),false); 
      }
      else controller.setConnection(con);
      int effectCnt0 = controller.executeByRequest(request,controller.getCurrentConnection());
      // act_type is removed only after a call that did not throw.
      request.removeParameter("act_type");
      if(effectCnt0<=0)
      {
         if(SysPara.isChinese())
            throw new Exception("没有数据被删除或修改,可能存在关联数据,No rows are updated!");
          else
            throw new Exception("No rows are updated!");
      }
      affectCnt += effectCnt0;  
      }catch(Exception e)
      {
        if(con==null)
         {
         controller.rollback();
         controller.release();
         }
         throw e;
      }
      if(con==null)
        {
         commitOrRelease();
         controller.close();
        }
      return affectCnt;
   }


public int beginBatch(DoRequestI request,DoResponseI response)throws Exception
 {
  log.debug("beginBatch con="+con);
  boolean useTrun = false;
  // An owned connection is opened with false. A caller connection has autocommit turned off unless
  // SysPara.dbType is "access".
  if(con==null)
   {
    log.debug("beginBatch makeConnectionTran db_id="+request.getDbId());
    controller.makeConnection(request.getDbId(),useTrun); 
   }
   else
   { 
     if(!SysPara.dbType.equalsIgnoreCase("access"))
     con.setAutoCommit(false);
     log.debug("beginBatch setCon doconstroller="+controller+" con= "+con);
     controller.setConnection(con);
   }
   // Returns 0 after the controller starts its batch; the count of queued work is not reported
   // here.
   controller.beginBatch();
   return 0;
 }
 public int rollbackBatch(DoRequestI request,DoResponseI response)throws Exception
 { 
   // After this runs, con holds the controller's connection, so later execute calls treat it as
   // caller-owned and skip commit and close.
   con = controller.getCurrentConnection();
    log.debug("rollbackBatch con="+con+" autocommit="+con.getAutoCommit());
  controller.rollback();
  return 0;
 }
 public int commitBatch(DoRequestI request,DoResponseI response)throws Exception
 {
   // Like rollbackBatch, this leaves con set to the controller's connection.
   con = controller.getCurrentConnection();
log.debug("commitBatch con="+con+" autocommit="+con.getAutoCommit());
  controller.commit();
  return 0;
 }
 public int addBatch(DoRequestI request,DoResponseI response)throws Exception
 {
   int effectCnt = 0;
 try{
   con = controller.getCurrentConnection();
   // act_type ADDBATCH, and the response is passed through so the controller can report back on
   // the queued statement.
   request.setParameter("act_type","ADDBATCH");
   effectCnt = controller.addBatch(request,controller.getCurrentConnection(),response);
  }catch(Exception e)
  {
    throw e;
  }
   return effectCnt; 
 }
 public int[] execBatch(DoRequestI request,DoResponseI response)throws Exception
 {
    // Requires con to be set, either by setConnection or by an earlier addBatch, commitBatch or
    // rollbackBatch. beginBatch on an owned connection does not set it.
    if(con==null)throw new Exception("doService execBatch  con=null");
    con = controller.getCurrentConnection();
    log.debug("execBatch con="+con+" autocommit="+con.getAutoCommit());

    // Returns the controller's per-statement results for the queued batch.
    return controller.execBatch(request,controller.getCurrentConnection());
 }
 public int clearBatch(DoRequestI request,DoResponseI response)throws Exception
 {
   int effectCnt = 0;
    // Has the same con precondition as execBatch, and returns the controller's result directly.
    if(con==null)throw new Exception("doService clearBatch  con=null");
    return controller.clearBatch(request,controller.getCurrentConnection());
 }

}
