/*
 * Runs database write actions for one request, picked by its "action" parameter: delete or update
 * by index, single or batched insert, a single batch update, and a direct SQL action. execute may
 * first rewrite phone parameters, then hands off to one private handler. Each handler gets a
 * DoController from the BeanManager and begins it on a connection it opens from the request's db
 * id, or on the one given through setConnection. It sets "act_type", runs executeUpdate, and
 * treats zero or fewer rows as an error. Only an opened connection is committed, rolled back or
 * closed here; a given connection is left to the caller.
 */
package app.dbservice;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoController;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.CPhone;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DoServiceExec {
	/**
	 * Shared by every instance; set once in the static block below.
	 */
	static Logger logger;
	/**
	 * Each action handler asks this for a new DoController, so no controller is kept between
	 * calls.
	 */
	BeanManager beanManager = new BeanManager();
	/**
	 * Holds the action of the most recent execute call on this instance.
	 */
	String action = null;
	/**
	 * When non-null, every handler runs on this connection and never commits, rolls back, releases
	 * or closes it; when null, each handler opens and ends its own connection.
	 */
	Connection connection =null; 
	/**
	 * One resolver shared by all instances, used to replace the auto-value markers during inserts.
	 */
	static DoAutoValue autoValue;
	static{
		logger = Logger.getLogger(DoServiceExec.class.getName());
		autoValue = new DoAutoValue();
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public Connection getConnection(){
		return this.connection;
	}
	
	// Rewrites phone-number parameters into CPhone form, following the name rules in SysPara.
	int applyCPhone(DoRequestI doRequest,DoResponseI doResponse) throws Exception{
		// Parameter names are read once up front; a null list means there is nothing to rewrite.
		ArrayList parms = doRequest.getAllNames();
		if (parms==null)return 0;
		// Any parameter whose name is in the exit set turns the whole rewrite off for this
		// request.
		for (int i =0;i<parms.size();i++){
			String localName = (String)parms.get(i);
			if (SysPara.cphoneExitStrHP.containsKey(localName)){
				return 0;
			}
		}
		for (int i =0;i<parms.size();i++){
			String localName = (String)parms.get(i);
			// Names in the ignore set are never rewritten, even if they also match a later rule.
			if (SysPara.cphoneIgnoreStrHP.containsKey(localName)){
				continue;
			}
			String v = doRequest.getParameter(localName);
			// Missing or blank values are kept as they are.
			if (v == null || v.trim().length()==0)continue;

			// An exact-name match takes priority; the starts, ends and contains lists are checked
			// only for names that are not in the equals set.
			if (SysPara.cphoneEqualsStrHP.containsKey(localName)){
				if (CPhone.isCPhone(v)) continue;
				String tmpphone = CPhone.toCPhone(v);
				logger.debug(new StringBuffer("cphone equals,reset name=").append(localName).append(" v=").append(v).append(" to ").append(tmpphone).toString());
				doRequest.setParameter(localName,tmpphone);
			}else{

				// The three lists below are checked one after another, so a name matching several
				// entries is rewritten once per match. Each rewrite is computed from the original
				// value v, and a value already in CPhone form is left alone.
				for (int j = 0 ;j < SysPara.cphoneStartsStrAL.size() ; j++){
					String condition = (String)SysPara.cphoneStartsStrAL.get(j);
					if (localName.startsWith(condition)){
						if (CPhone.isCPhone(v)) continue;
						String tmpphone = CPhone.toCPhone(v);
						logger.debug(new StringBuffer("cphone starts,reset name=").append(localName).append(" v=").append(v).append(" to ").append(tmpphone).toString());
						doRequest.setParameter(localName,tmpphone);
					}
				}								

				for (int j = 0 ;j < SysPara.cphoneEndsStrAL.size() ; j++){
					String condition = (String)SysPara.cphoneEndsStrAL.get(j);
					if (localName.endsWith(condition)){
						if (CPhone.isCPhone(v)) continue;
						String tmpphone = CPhone.toCPhone(v);
						logger.debug(new StringBuffer("cphone ends,reset name=").append(localName).append(" v=").append(v).append(" to ").append(tmpphone).toString());
						doRequest.setParameter(localName,tmpphone);
					}

				}
				for (int j = 0 ;j < SysPara.cphoneContainsStrAL.size() ; j++){
					String condition = (String)SysPara.cphoneContainsStrAL.get(j);
					if (localName.indexOf(condition) != -1){
						if (CPhone.isCPhone(v)) continue;
						String tmpphone = CPhone.toCPhone(v);
						logger.debug(new StringBuffer("cphone contains,reset name=").append(localName).append(" v=").append(v).append(" to ").append(tmpphone).toString());
						doRequest.setParameter(localName,tmpphone);
					}

				}
			}

		}
		// The result is always 0; callers get nothing from it.
		return 0;
	}

	public int execute(DoRequestI doRequest,DoResponseI doResponse) throws Exception{
		// The action is stored before the null check, so the field is updated even when the call
		// then fails.
		this.action = doRequest.getParameter("action");
		logger.debug(new StringBuffer("DoService exec action=").append(action).append(" do_id=").append(doRequest.getParameter("do_id")).toString());
		if (this.action == null)
			throw new Exception("DoServiceExec action is null!");
		// The phone rewrite changes request parameters before any handler reads them.
		if (SysPara.ifCPhone){
			applyCPhone(doRequest,doResponse);
		}
		// "delByIndexFields" and "delByIndexField" both lead to the same handler.
		if(this.action.equals("delByIndexFields")){
			return this.deleteByIndex(doRequest);
		}else if (this.action.equals("updateByIndexField")){
			return this.updateByIndex(doRequest);
		}else if (this.action.equals("batchUpdate")){
			return this.batchUpdate(doRequest);
		} else if (this.action.equals("delByIndexField")){
			return this.deleteByIndex(doRequest);
		}else if (this.action.equals("batchInsert")){
			return this.batchInsert(doRequest, doResponse);
		} else if (this.action.equals("Insert")){
			return this.insert(doRequest,doResponse);
		}else if (this.action.equals("fastSQL")){
			return this.fastSql(doRequest);
		}else{
			// Any unknown action is rejected before a controller or connection is obtained.
			throw new Exception("DoServiceExec invalid action "+this.action);
		}
	}
	
	private int deleteByIndex(DoRequestI doRequest) throws Exception{
		int deleted = 0;
		String indexField = null;
		QueryConfig qc = doRequest.getQueryConfig();
		// The loop keeps overwriting indexField, so when several fields are flagged the last
		// flagged field in the config is used.
		qc.beginGetField();
		while (qc.fetchOneField()!=null){
			if (qc.getFieldValue("indexField")!=null && qc.getFieldValue("indexField").equalsIgnoreCase("true")){
				indexField = qc.getFieldCode();
			}
		}
		qc.endGetField();
		if (indexField==null)
			throw new Exception("No index id configured in xml");
		
		String indexs[] = doRequest.getParameterValues("indexId");
		// A single value that contains commas is split. For example, indexId="3,7" becomes
		// {"3","7"} and deletes two rows.
		if (indexs != null && indexs.length == 1 && indexs[0].indexOf(",") != -1)
			indexs = MySplit.splitComma(indexs[0]);
		// Fallback for when no values array came back: the plain parameter is read and split the
		// same way, and an empty value is rejected.
		if (indexs == null || indexs.length == 0){
			String tmpStr = doRequest.getParameter("indexId");
			if (tmpStr == null || tmpStr.length()==0)
				throw new Exception("No index id for del!");
			
			indexs = MySplit.splitComma(tmpStr);
		}
		doRequest.setParameter("act_type","DELETE");
		int batchSize = indexs.length;
		int rows = 0;
		DoController dc = beanManager.getDoController();
		boolean needTransaction = true;
		// A one-row batch, or a set "disableTransaction" flag, runs without a transaction. Two or
		// more ids run in one transaction, so they all commit or all roll back together.
		if (batchSize == 1|| SysPara.getBoolConfig("disableTransaction")){
			needTransaction = false;
		}
		if (this.connection == null)
			dc.begin(doRequest.getDbId(),needTransaction);
		else
			dc.begin(this.connection);
		try{
			for (int i = 0 ; i < indexs.length;i++){
				String indexId = indexs[i];
				// Each id is put under the index field's name so the configured statement can bind
				// it, and is removed again after the update.
				doRequest.setParameter(indexField,indexId);

					rows = dc.executeUpdate(doRequest,dc.getConnection());
					doRequest.removeParameter(indexField);
				
				// An id that matches no row stops the batch, and the exception path rolls back the
				// earlier deletes.
				if (rows <= 0){
					throw new Exception("No rows are deleted!");
				}
				deleted = deleted + rows;
			}
		}catch(Exception exc){
			// Rollback and release happen only on a connection this method opened; a given
			// connection is left for its owner to roll back.
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		// The commit comes before close; if the commit fails, commitOrRelease releases the
		// connection and rethrows, so close is not reached.
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		return deleted;
	}
	
	// a failed commit rolls back and releases the connection before the error goes on
	private void commitOrRelease(DoController dc) throws Exception{
		try{
			dc.commit();
		}catch(Exception exc){
			// A failed rollback is ignored, so the commit's own exception is the one that reaches
			// the caller.
			try{
				dc.rollback();
			}catch(Exception exc2){
			}
			dc.release();
			throw exc;
		}
	}

	private int updateByIndex(DoRequestI doRequest) throws Exception{
		int updated = 0;
		String indexField = null;
		QueryConfig qc = doRequest.getQueryConfig();
		qc.beginGetField();
		// Same index-field lookup as for delete: the last field flagged "indexField"="true" wins.
		while (qc.fetchOneField()!=null){
			if (qc.getFieldValue("indexField")!=null && qc.getFieldValue("indexField").equalsIgnoreCase("true")){
				indexField = qc.getFieldCode();
			}
		}
		qc.endGetField();
		if (indexField==null)
			throw new Exception("No index id configured in xml");
		
		
		String indexs[] = doRequest.getParameterValues("indexId");
		// Ids come either as several values or as one comma-separated value, for example "5,9"
		// gives two updates.
		if (indexs != null && indexs.length == 1 && indexs[0].indexOf(",") != -1)
			indexs = MySplit.splitComma(indexs[0]);
		if (indexs == null || indexs.length == 0){
			String tmpStr = doRequest.getParameter("indexId");
			logger.debug(new StringBuffer("doUpdateByIndexFieldServcie indexId=").append(doRequest.getParameter("indexId")).toString());
			if (tmpStr == null || tmpStr.length()==0)
				throw new Exception("No index id for update!");
			
			indexs = MySplit.splitComma(tmpStr);
		}
		
		doRequest.setParameter("act_type","UPDATE");
		int batchSize = indexs.length;
		int rows = 0;
		DoController dc = beanManager.getDoController();
		boolean needTransaction = true;
		// A single id, or a set "disableTransaction" flag, means no transaction; otherwise all
		// updates share one.
		if (batchSize == 1 || SysPara.getBoolConfig("disableTransaction")){
			needTransaction = false;
		}
		if (this.connection == null)
			dc.begin(doRequest.getDbId(),needTransaction);
		else
			dc.begin(this.connection);
		try{
			for (int i = 0 ; i < indexs.length;i++){
				String indexId = indexs[i];
				doRequest.setParameter(indexField,indexId);
				logger.debug(new StringBuffer("doUpdateByIndexFieldServcie,indexField=").append(indexField).append(" value=").append(indexs[i]).toString());
					rows = dc.executeUpdate(doRequest,dc.getConnection());
					doRequest.removeParameter(indexField);
				// Every id must change at least one row, or the whole batch is rolled back.
				if (rows <= 0){
					throw new Exception("No rows are updated!");
				}
				updated = updated + rows;
			}
		}catch(Exception exc){
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		
		return updated;
}
	
	private int batchUpdate(DoRequestI doRequest) throws Exception{
		// All the work is one executeUpdate call driven by the request's configured statement,
		// with no per-row loop.
		doRequest.setParameter("act_type","UPDATE");

		int rows = 0;
		DoController dc = beanManager.getDoController();
		try{
		// No transaction is asked for here, since only one statement runs.
		if(this.connection == null)
			dc.begin(doRequest.getDbId(), false);
		else
			dc.begin(this.connection);
		rows = dc.executeUpdate(doRequest,dc.getConnection());
		// "act_type" is removed only when the update returns; on an exception it is left set.
		doRequest.removeParameter("act_type");
		if (rows <= 0){
			throw new Exception("No rows are updated!");
		}
		}catch(Exception exc){
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		return rows;
	}
	private int batchInsert(DoRequestI doRequest,DoResponseI doResponse)throws Exception{
		int batchSize = 0;
		int reqTmp = 0;
		try{
			// "reqcnt" gives the number of rows. A missing or non-numeric value fails in
			// Integer.valueOf and is reported as a format error.
			reqTmp = Integer.valueOf(doRequest.getParameter("reqcnt")).intValue();
			batchSize = batchSize + reqTmp;
		}catch(Exception exc){
			throw new Exception("reqcnt format error ");
		}
		// Zero rows requested is an error rather than an empty success.
		if (batchSize == 0)
			throw new Exception("No rows are requested");
		int inserted =0;
		int rows = 0;
		DoController dc = beanManager.getDoController();
		boolean needTransaction = true;
		// Same transaction rule as the other batch handlers: one row, or "disableTransaction",
		// runs without a transaction.
		if (batchSize == 1|| SysPara.getBoolConfig("disableTransaction")){
			needTransaction = false;
		}
		if (this.connection == null)
			dc.begin(doRequest.getDbId(), needTransaction);
		else
			dc.begin(this.connection);
		try{
			// Rows are numbered 0 to batchSize-1, and insertRow reads each row's values from
			// suffixed parameter names.
			for (int i= 0; i < batchSize ;i++){
				rows = insertRow(doRequest,doResponse,i,dc);
				// One failed row rolls back the rows already inserted in this batch when a
				// transaction is in use.
				if (rows <= 0){
					throw new Exception("No rows are inserted!");
				}
				inserted = inserted + rows;
			}
		}catch(Exception exc){
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		return inserted;
	}

	// Inserts row number rind of a batch; its values are passed as "<field>_<rind>" parameters.
	private int insertRow(DoRequestI doRequest,DoResponseI doResponse,int rind,DoController dc) throws Exception{
		String generated = null;
		QueryConfig qc = doRequest.getQueryConfig();
		qc.beginGetField();
		while (qc.fetchOneField()!=null){
			// The field id is tried first and the field code second. For example, field id "name"
			// and row 2 look up "name_2".
			String keyName = qc.getFieldId()+"_"+String.valueOf(rind);
			String tmpStr = doRequest.getParameter(keyName);
			if (tmpStr==null){
				keyName = qc.getFieldCode()+"_"+String.valueOf(rind);
				tmpStr = doRequest.getParameter(keyName);
				// A field absent for this row drops the value an earlier row stored under its plain name.
				if (tmpStr == null){
					// The removal key prefers the field id, matching the name the value is stored
					// under further down.
					for (int j = 0; j < rind; j++)
						if (doRequest.getParameter(qc.getFieldId()+"_"+j) != null || doRequest.getParameter(qc.getFieldCode()+"_"+j) != null)
							doRequest.removeParameter(qc.getFieldId() != null ? qc.getFieldId() : qc.getFieldCode());
					continue;
				}
			}

			// The fixed marker values are replaced by a value that autoValue resolves against the
			// field code. The result is echoed in the response as "<keyName>_generated", for
			// example "name_2_generated".
			if( tmpStr.equals("自动")|| tmpStr.equals("当前日期")|| tmpStr.equals("_自动_") || tmpStr.equals("_当前_") ) {
				generated = autoValue.resolveAutoValue(tmpStr,qc.getFieldCode(),doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			} else if (tmpStr.startsWith("_AGIdx_")){
				String autoTab = doRequest.getParameter("_AGTab_");
				generated = autoValue.resolveIndexedAutoValue(tmpStr,autoTab,qc.getFieldCode(),doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			} else if (tmpStr.startsWith("_AG_")){
				// For "_AG_" values, the rest after the four-character prefix is the key. For
				// example, "_AG_seq" gives "seq".
				String key = tmpStr.substring(4);
				generated = autoValue.resolveAutoValue(tmpStr,key,doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			}
			String fieldId = qc.getFieldId();
			String fieldCode = qc.getFieldCode();
			// The row's value is copied to the plain, unsuffixed name so executeUpdate sees this
			// row's values; later rows overwrite it.
			if (fieldId != null){
				doRequest.setParameter(fieldId,tmpStr);
			}else if (fieldCode != null){
				doRequest.setParameter(fieldCode,tmpStr);
			}else{
				throw new Exception("No field code configured in xml!");
			}
			
		}
		qc.endGetField();
		// "act_type" is set again for every row, after the field values are in place.
		doRequest.setParameter("act_type","INSERT");
		return dc.executeUpdate(doRequest,dc.getConnection());
	}

	
	private int insert(DoRequestI doRequest,DoResponseI doResponse)throws Exception{
		DoController dc = beanManager.getDoController();
		// A single insert never asks for a transaction.
		boolean needTransaction = false;
		if (this.connection == null)
			dc.begin(doRequest.getDbId(),needTransaction);
		else
			dc.begin(this.connection);
		int rows = 0;
		try{
		String generated = null;
		QueryConfig qc = doRequest.getQueryConfig();
		qc.beginGetField();
		while (qc.fetchOneField()!=null){
			// Single insert uses unsuffixed names, field id first and then field code. A field
			// with neither is skipped.
			String keyName = qc.getFieldId();
			String tmpStr = doRequest.getParameter(keyName);
			if (tmpStr==null){
				keyName = qc.getFieldCode();
				tmpStr = doRequest.getParameter(keyName);
				if (tmpStr == null)
					continue;
			}
			// Unlike insertRow, the first two markers are matched after trimming, so surrounding
			// spaces still count as a marker.
			if (tmpStr!=null && (tmpStr.trim().equals("自动") || tmpStr.trim().equals("当前日期")|| tmpStr.equals("_自动_") || tmpStr.equals("_当前_") )) {
				generated = autoValue.resolveAutoValue(tmpStr,qc.getFieldCode(),doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			}else if (tmpStr.startsWith("_AGIdx_")){
				String autoTab = doRequest.getParameter("_AGTab_");
				generated = autoValue.resolveIndexedAutoValue(tmpStr,autoTab,qc.getFieldCode(),doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			} else if (tmpStr.startsWith("_AG_")){
				String key = tmpStr.substring(4);
				generated = autoValue.resolveAutoValue(tmpStr,key,doRequest,dc.getConnection());
				doResponse.setParameter(keyName + "_generated",generated);
				tmpStr = generated;
				logger.debug(keyName + "_generated="+generated);
			}
			// The value of an index-flagged field, generated or not, is returned in the response
			// under its field code, so the caller learns the new row's key.
			if (qc.getFieldValue("indexField")!=null && qc.getFieldValue("indexField").equalsIgnoreCase("true")){
				doResponse.setParameter(qc.getFieldCode(),tmpStr);
			}
			String fieldId = qc.getFieldId();
			String fieldCode = qc.getFieldCode();
			// The field id is preferred as the parameter name; a field with neither id nor code
			// stops the insert with an error.
			if (fieldId != null){
				doRequest.setParameter(fieldId,tmpStr);
			}else if (fieldCode != null){
				doRequest.setParameter(fieldCode,tmpStr);
			}else{
				throw new Exception("No field code configured in xml!");
			}

		}
		qc.endGetField();
		doRequest.setParameter("act_type","INSERT");
		rows = dc.executeUpdate(doRequest,dc.getConnection());
		// An insert that reports no rows is turned into an error, which rolls back an opened
		// connection.
		if (rows <= 0){
			throw new Exception("No rows are inserted!");
		}
		}catch(Exception exc){
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		return rows;
	}

	private int fastSql(DoRequestI doRequest)throws Exception{
		// "FASTSQL" tells executeUpdate which kind of statement to run; like batchUpdate, it runs
		// once with no transaction.
		doRequest.setParameter("act_type","FASTSQL");

		int rows = 0;
		DoController dc = beanManager.getDoController();
		try{
			if(this.connection == null)
				dc.begin(doRequest.getDbId(), false);
			else
				dc.begin(this.connection);
			rows = dc.executeUpdate(doRequest,dc.getConnection());
			doRequest.removeParameter("act_type");
			// Zero affected rows counts as a failure here too, so a statement that matches nothing
			// ends in an exception.
			if (rows <= 0){
				throw new Exception("No rows are updated!");
			}
		}catch(Exception exc){
			if (this.connection == null){
				dc.rollback();
				dc.release();
			}
			throw exc;
		}
		// Only a connection opened here is committed and closed; a given connection stays open and
		// uncommitted.
		if (this.connection == null){
			commitOrRelease(dc);
			dc.close();
		}
		return rows;
	}
	
	
}
