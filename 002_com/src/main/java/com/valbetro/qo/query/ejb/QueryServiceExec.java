/*
 * Runs configured queries through a QueryController obtained at construction and reduces the
 * results to a single value, one row, all rows, a ResultSet or a page. Queries run on a supplied
 * connection, on the one set with setConnection, or as a local controller query when that
 * connection is null. The controller result is a list whose element 0 is the list of row maps, and
 * the single-result methods empty these lists after reading. Paging writes its counts back into
 * the request as parameters.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.util.ComUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 类说明：取单值的类，适应内部用java代码来取单值的方法
 */

public class QueryServiceExec {

	/**
	 * Set from BeanManager in the constructor; it stays null if that lookup throws, because the
	 * error is only logged.
	 */
	QueryController controller = null;//定义Bean控制器
	GregorianCalendar calendar = new GregorianCalendar();
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	static int instanceCount = 0;
	Connection connection = null;
	/**
	 * Starts at 1 and is raised only through bumpUseCount.
	 */
	public int useCount=1;
	
	static Logger log = Logger.getLogger(QueryServiceExec.class.getName());
	
	public QueryServiceExec(){
		try {
			controller = new BeanManager().getQueryController();
		} catch (Exception e) {
			log.error("QueryServiceExec construnction Err! \t", e);
		}
	};
	
	public void bumpUseCount(){
		useCount++;
	};
	
	public void setConnection(Connection connection){
		this.connection =  connection;
	};
	
	public Connection getConnection(){
		return this.connection ;
	};
	
	
	/**
	 * Runs on the given connection. Returns null when there is no row and throws when there is
	 * more than one; otherwise returns the trimmed value of the key column, read with get2.
	 */
	public String queryValueWithConnection(QueryRequestI queryRequest , Connection conn,String key) throws Exception {
		ArrayList list = controller.queryWithConnection(queryRequest,  conn);
		ArrayList record = (ArrayList) list.get(0);
		if (record.size() == 0) {
			return null;
		}

		if (record.size() > 1) {
			// The message carries the key, with a Chinese prefix when SysPara.isChinese is true.
			if(SysPara.isChinese())throw new Exception(("存在重复值,QueryService:Duplicated value!" + key));
			throw new Exception(("QueryService:Duplicated value!" + key));	
		}
		MyHashMap data = (MyHashMap) record.get(0);
		String result = data.get2(key).trim();
		// The row and the lists are emptied once the value has been copied out.
		data.clear();
		data = null;
		record.clear();
		record = null;
		list.clear();
		list = null;
		return result;
	}
	
//////////////////////////////得到单值
	public String queryValue(QueryRequestI queryRequest,String key) throws Exception {
			ArrayList list = null;
			QueryRequestI queryRequest2 = null;
			if(connection == null){
				list = controller.query(queryRequest);//local call
			}
			else{
				list = controller.queryWithConnection(queryRequest,  connection);
			}
			ArrayList record = (ArrayList) list.get(0);
			if (record.size() == 0) {
				return null;
			}

			if (record.size() > 1) {
				if(SysPara.isChinese())throw new Exception(("存在重复值,QueryService:Duplicated value!" + key));
				throw new Exception(("QueryService:Duplicated value!" + key));
				
			}
			MyHashMap data = (MyHashMap) record.get(0);
			String result = data.get2(key).trim();
			data.clear();
			data = null;
			record.clear();
			record = null;
			list.clear();
			list = null;
			return result;
	}

	//该方法用于取得单条数据，会进行单一化判断，多条数据会抛错，没有数据返回null
	public MyHashMap queryRecord(QueryRequestI queryRequest, Connection conn,String key) throws Exception {
		ArrayList list = null;
		if(conn == null){
			list = controller.query(queryRequest);//local call
		}
		else{
			list = controller.queryWithConnection(queryRequest,  conn);
		}
		ArrayList record = (ArrayList) list.get(0);
		if (record.size() == 0) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			return null ;
		}

		if (record.size() > 1) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			if(SysPara.isChinese())throw new Exception(("存在重复值,QueryService:Duplicated value!" + key));
			throw new Exception(("QueryService:Duplicated value!" + key));
			
		}
		MyHashMap result = (MyHashMap) record.get(0);
		
		record.clear();
		record = null;
		list.clear();
		list = null;
		return result;
	}
	/**
	 * Returns the first row without checking for duplicates, or null when there are no rows.
	 */
	public MyHashMap queryFirstRecord(QueryRequestI queryRequest, Connection conn,String key) throws Exception {
		ArrayList list = null;
		if(conn == null){
			list = controller.query(queryRequest);//local call
		}
		else{
			list = controller.queryWithConnection(queryRequest,  conn);
		}
		ArrayList record = (ArrayList) list.get(0);
		if (record.size() == 0) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			return null ;
		}

		
		MyHashMap result = (MyHashMap) record.get(0);
		
		record.clear();
		record = null;
		list.clear();
		list = null;
		return result;
	}
	

	//该方法用于取得单条数据，会进行单一化判断，多条数据会抛错，没有数据返回null
	public MyHashMap queryRecordSingle(QueryRequestI queryRequest) throws Exception {
		ArrayList list = null;
		if(connection == null){
			list = controller.query(queryRequest);//local call
		}
		else{
			list = controller.queryWithConnection(queryRequest,  connection);
		}
		ArrayList record = (ArrayList) list.get(0);
		if (record.size() == 0) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			return null ;
		}

		if (record.size() > 1) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			if(SysPara.isChinese())throw new Exception(("存在重复值,QueryService:Duplicated value!" ));
			throw new Exception(("QueryService:Duplicated value!" ));
			
		}
		MyHashMap result = (MyHashMap) record.get(0);
		
		record.clear();
		record = null;
		list.clear();
		list = null;
		return result;
	}

	/**
	 * First row from the set connection or a local query; any further rows are ignored.
	 */
	public MyHashMap queryFirstRow(QueryRequestI queryRequest) throws Exception {
		ArrayList list = null;
		if(connection == null){
			list = controller.query(queryRequest);//local call
		}
		else{
			list = controller.queryWithConnection(queryRequest,  connection);
		}
		ArrayList record = (ArrayList) list.get(0);
		if (record.size() == 0) {
			record.clear();
			record = null;
			list.clear();
			list = null;
			return null ;
		}

		
		MyHashMap result = (MyHashMap) record.get(0);
		
		record.clear();
		record = null;
		list.clear();
		list = null;
		return result;
	}
	
	/**
	 * Returns the controller's whole result list, whose element 0 holds the rows.
	 */
	public ArrayList queryRows (QueryRequestI queryRequest ) throws Exception {
		ArrayList list = null;
		if(connection == null){
			list = controller.query(queryRequest);//local call
		}
		else{
			list = controller.queryWithConnection(queryRequest,  connection);
		}
		
		return list;
	}
	
	/**
	 * Returns a ResultSet instead of row maps, from the set connection or a local query.
	 */
	public ResultSet queryResultSet (QueryRequestI queryRequest ) throws Exception {
		ResultSet list = null;
		if(connection == null){
			list = controller.queryResultSet(queryRequest);//local call
		}
		else{
			list = controller.queryResultSetWithConnection(queryRequest,  connection);
		}
		
		return list;
	}

	/**
	 * With useSplitQuery=true and a pn parameter, the rows are returned as the controller gave
	 * them and only the page counts are computed; otherwise splitPage cuts the page out of the
	 * full result in memory.
	 */
	public ArrayList queryPaged(QueryRequestI queryRequest) throws Exception {
		ArrayList result = null;

		
			if (connection == null) {
				result = controller.query(queryRequest);
			} else {
				result = controller.queryWithConnection(queryRequest, connection);
			}
			
		boolean useSplitQuery = false;
		String useSplit=queryRequest.getParameter("useSplitQuery");

		// Server-side paging needs both useSplitQuery equal to true, ignoring case, and a pn
		// parameter.
		if(useSplit!=null && useSplit.equalsIgnoreCase("true") && queryRequest.getParameter("pn")!=null)useSplitQuery=true;


		if(!useSplitQuery){
			return splitPage(result, queryRequest);
		}

		int totalCnt;

		String total = "0";
		// _totalcnt_ carries the count from earlier pages; on page 1 it is replaced by a count
		// query run from the _maxrowssql_ text, reading column cnt.
		total = queryRequest.getParameter("_totalcnt_");

		String pn = queryRequest.getParameter("pn");

		int hasCnt = Integer.valueOf(pn);

		if (pn != null && pn.equals("1")){
			//第一页时单独查询总记录数
			QueryRequestI queryRequestNew = new QueryRequestLocal("qo_fastsql");
			queryRequestNew.setParameter("_statement_",queryRequest.getParameter("_maxrowssql_"));
			ArrayList result2 = controller.query(queryRequestNew);
			ArrayList record = (ArrayList) result2.get(0);
			if (record.size() == 0)total="0";
			if (record.size() > 1){
			}
			MyHashMap data = (MyHashMap) record.get(0);
			total = data.get2("cnt").trim();

		}
		queryRequest.setParameter("_totalcnt_",total);

		totalCnt=Integer.valueOf(total);

		// Rows per page come from _pageRows_ when it is strictly numeric, otherwise from
		// SysPara.pageRows, and 0 becomes 10 so the division below stays valid.
		int pagerows = SysPara.pageRows;
		String pageRows = queryRequest.getParameter("_pageRows_");

		if(ComUtil.isNumberStrict(pageRows)){
			pagerows = Integer.valueOf(pageRows);
		}

		if(pagerows==0){
			pagerows=10;
		}

		int totalPageNum = 0;

		// Example: 25 rows at 10 per page give 25/10+1 = 3 pages, while 20 rows give exactly 2.
		if (totalCnt % pagerows == 0) {

			totalPageNum = totalCnt / pagerows;

		} else {

			totalPageNum = totalCnt / pagerows + 1; // 最后一页不满

		}

		queryRequest.setParameter("_totalpn_", String.valueOf(totalPageNum));

		// Previous and next page numbers are capped at the page count, and page 1's previous page
		// is 1; for pn=3 of 3 pages, _prepn_ is 2 and _nextpn_ is 3.
		int preNum = hasCnt - 1;

		if (preNum == 0) {
			preNum = 1;
		}
		queryRequest.setParameter("_prepn_", String.valueOf((preNum >= totalPageNum) ? totalPageNum : preNum));

		int nextNum = hasCnt + 1;
		queryRequest.setParameter("_nextpn_", String.valueOf((nextNum >= totalPageNum) ? totalPageNum : nextNum));

		boolean lastPage = true;//是否是最后一页？

		if (totalCnt <= pagerows) {
			lastPage = true;
		}

		int lastPNum = 0;//最后的页码

		// A requested page past the end is clamped to the last one, e.g. pn=5 of 3 pages reports
		// _pn_ 3.
		if(hasCnt > totalPageNum){
			lastPNum = totalPageNum;
		} else {
			lastPNum = hasCnt;
		}

		queryRequest.setParameter("_pn_", String.valueOf(lastPNum));


		return result;
	}

/**
 * Without pn, every list is cut to SysPara.maxRows rows. With pn, list 0 is replaced by the
 * requested page and the page parameters are set as in queryPaged. ifNeedNoSplit=true also stores
 * the uncut lists as ArrayListNoSplit.
 */
private ArrayList splitPage(ArrayList result, QueryRequestI queryRequest)throws Exception{

	String pn=queryRequest.getParameter("pn");
	String ifNeedAll = queryRequest.getParameter("ifNeedNoSplit");

	boolean needAll = false;
	if(ifNeedAll!=null && ifNeedAll.equals("true")){
		needAll = true;
	}


	if(pn==null){

		short maxRowNum = SysPara.maxRows;
		if (maxRowNum == 0 ) maxRowNum = 200;

		if(needAll==true){
			// Each list is copied before truncation, because the removal below changes the lists
			// in place.
			ArrayList fullCopy = new ArrayList();
			for(int x = 0; x < result.size();x++){
				fullCopy.add(new ArrayList((ArrayList)result.get(x)));
			}
			queryRequest.setParameter("ArrayListNoSplit",fullCopy); //表示非分页时取回的完整记录。

		}

		for(int x = 0; x < result.size();x++){
			ArrayList record = (ArrayList)result.get(x);
			// Removes rows from the end down to index maxRowNum; e.g. 250 rows with a limit of 200
			// drop indices 249 to 200.
			for(int y=record.size()-1;y>(maxRowNum-1);y--){
				record.remove(y);
			}
		}

		return result;
	} else {
		int hasCnt=Integer.valueOf(pn);

		ArrayList metaData = (ArrayList)result.get(0);

		int totalCnt=metaData.size();

		queryRequest.setParameter("_totalcnt_",String.valueOf(totalCnt));

		int pagerows = SysPara.pageRows;
		String pageRows = queryRequest.getParameter("_pageRows_");

		if(ComUtil.isNumberStrict(pageRows)){
			pagerows = Integer.valueOf(pageRows);
		}

		if(pagerows==0){
			pagerows=10;
		}

		int totalPageNum = 0;

		if (totalCnt % pagerows == 0){

			totalPageNum = totalCnt / pagerows;

		} else {

			totalPageNum = totalCnt / pagerows + 1; // 最后一页不满

		}

		queryRequest.setParameter("_totalpn_", String.valueOf(totalPageNum));//总页数
		int preNum = hasCnt - 1;

		if (preNum == 0) {
			preNum = 1;
		}

		queryRequest.setParameter("_prepn_", String.valueOf((preNum>=totalPageNum)?totalPageNum:preNum));//前一页

		int nextNum = hasCnt + 1;
		queryRequest.setParameter("_nextpn_", String.valueOf((nextNum>=totalPageNum)?totalPageNum:nextNum));//后一页

		boolean lastPage = true;//是否是最后一页？

		if (metaData.size() <= pagerows) lastPage = true;

		int lastPNum = 0;//最后的页码

		lastPNum = (hasCnt > totalPageNum)?totalPageNum : hasCnt;

		queryRequest.setParameter("_pn_", String.valueOf(lastPNum));

		// Zero rows give zero pages, so _pn_ is 0 and the result is returned whole.
		if(lastPNum==0){ //没有数据
			if(needAll==true){
				queryRequest.setParameter("ArrayListNoSplit",result);

			}
			return result;
		}

		// Copies rows from (page-1)*pagerows up to page*pagerows or the row count, whichever is
		// smaller; page 3 of 25 rows at 10 per page takes indices 20 to 24.
		int iniPos = (lastPNum - 1) * pagerows;

		ArrayList oneResul = new ArrayList();

		for(int k = 0,iniPos_ = iniPos;(iniPos_ < lastPNum * pagerows) && (iniPos_ < totalCnt);k++,iniPos_++){
			oneResul.add(k,metaData.get(iniPos_));
		}

		result.set(0,oneResul);

		// The full row list goes first, followed by the other lists of the result unchanged.
		if(needAll==true){
			ArrayList oneResul2 = new ArrayList();
			oneResul2.add(metaData);
			for(int x = 0;x < result.size();x++){
				if(x==0){
					continue;
				} else {
					oneResul2.add(result.get(x));
				}
			}
			queryRequest.setParameter("ArrayListNoSplit",oneResul2);

		}

		return result;
	}

}

	//////////////////////////////////////////////////////////////////////
	public ArrayList queryRowsWithConnection (QueryRequestI queryRequest , Connection conn) throws Exception {
			// Always uses the given connection and ignores the one set on this object.
			ArrayList list = null;
			list = controller.queryWithConnection(queryRequest,  conn);
					
			return list;
	}
////取得表的metaData
	public HashMap queryTableMeta(QueryRequestI request)throws Exception{
		// The where 1=2 clause returns no rows, so only column metadata comes back. The caller's
		// request has its _statement_ overwritten, and null is returned for a rejected name or for
		// a failed query, whose error is logged.
		String sql = "select * from ";
		String tableName = request.getParameter("_table_");
		if(!isTableName(tableName)){
			return null;
		}
		sql += tableName;
		sql += " where 1=2 ";

		QueryRequestI queryRequest = null;
		queryRequest = request;
		queryRequest.setParameter("_statement_",sql);
		try{
			return controller.queryMetaData(queryRequest);
		}
		catch(Exception e){
			log.error("queryTableMeta Err! \t" + tableName, e);
			return null;
		}
	}

	/**
	 * Accepts dot-separated parts made only of letters, digits, _, $ and #. Splitting with -1
	 * keeps empty parts, so "a..b" and "a." fail while "app.tab_1" passes.
	 */
	private static boolean isTableName(String name){
		if(name == null || name.length() == 0) return false;
		String[] parts = name.split("\\.", -1);
		for(int i = 0; i < parts.length; i++){
			String part = parts[i];
			if(part.length() == 0) return false;
			for(int j = 0; j < part.length(); j++){
				char c = part.charAt(j);
				if(!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')) return false;
			}
		}
		return true;
	}
}
