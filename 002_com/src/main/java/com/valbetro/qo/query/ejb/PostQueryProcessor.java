/*
 * Post-processes query results held in a map of row lists keyed "0", "1" and so on; list "0" is
 * the main result, whose rows are MyHashMap cells keyed by field code and by "fxjd", and other
 * lists are joined into it by fxjd. Each configured field's mtype picks a step: copying drill-in
 * values, evaluating row formulas, column shares, period growth, an appended total row, and
 * finally number formatting. Every step changes list "0" in place, and getOrConditions runs them
 * in a fixed order because later steps read values that earlier ones write.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.PostQueryExecuterException;
import com.valbetro.qo.util.ExpressionParser;
import com.valbetro.qo.util.FormulaEvaluator;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.util.ComUtil;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PostQueryProcessor implements OrConditionSource{
	/**
	 * Supplies the field list, with mtype, compute, nformat and aquery_idx per field, and the
	 * query_id quoted in error messages.
	 */
	QueryConfig config;
	/**
	 * Read only by processIncrease, to learn whether rows are aggregated by time.
	 */
	QueryRequestI request;
	Connection connection;

	private static Logger log = Logger.getLogger(PostQueryProcessor.class.getName());
	
	public PostQueryProcessor(QueryConfig config,QueryRequestI request,Connection connection) {
		this.config = config;
		this.request = request;
		this.connection = connection;
	}
	/**
	 * 对查询结果依次做各类字段的后处理，并按下标顺序返回各结果列表
	 */
	public ArrayList getOrConditions(HashMap hd) throws Exception{
		int numOfCondition = 0;
        // processAQuery runs first: it rejects any field with a null mtype before later steps
        // compare mtypes, and it adds rows that those steps then process.
        processAQuery(hd);
		processIndirectComposite(hd);
		// Shares are computed after mtype 5 formulas and before mtype 6 formulas, so mtype 6
		// formulas can read share values.
		processPercent(hd);
		processComposite(hd);
		processIncrease(hd);
		// The total row is appended once all per-row values exist and before formatting, so it
		// gets formatted like any other row.
		processTotal(hd);
		formatFields(hd);
		// 按下标 "0"、"1"... 依次取出hd中的结果列表
		ArrayList al = new ArrayList();
		// Collects lists by consecutive string index, so every list is returned only if hd is
		// keyed "0" through hd.size()-1.
		while (numOfCondition < hd.size()) {
			ArrayList tmpAl = (ArrayList) hd.get(String.valueOf(numOfCondition));
			al.add(tmpAl);
			numOfCondition++;
		}
		return al;
	}
	/*
	 * 本函数使用 mtype-nformat 来格式化最终查询结果
	 */
	private void formatFields(HashMap hd) throws Exception{
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		ArrayList fields = null;
		al = (ArrayList) hd.get("0");
		MyHashMap mhsMap = null;
		String tmpV = "";
		Double d = 0.0d;
		fields = config.getFields();
		QueryConfigField f = null;
		String nformat = "";
		// A field is formatted only when its nformat is non-null, and then in every row of list
		// "0", the appended total row included.
		for (int k = 0; k < fields.size(); k++) {
			f = (QueryConfigField) fields.get(k);
			//代表用来格式化		
			nformat = f.nformat;
			//只有格式化字段才格式化
			if (nformat != null) {
				//此处将所有 记录 都写一个 属性 ff =x.xx
				for (int j = 0; j < al.size(); j++) {
					mhsMap = (MyHashMap) al.get(j);
					//取得某个表头下的目前数字
					tmpV = (String) mhsMap.get(f.code);
					// "&nbsp;" marks an empty cell, and "NaN" comes from a 0/0 share or growth
					// rate. Both are printed as zero.
					if (tmpV.equals("&nbsp;") || tmpV.equalsIgnoreCase("NaN")) {
						tmpV = "0";
					}
					// Patterns "0" through "0.00000000", and "0.", are used directly as
					// DecimalFormat patterns, so 3.14159 with "0.00" becomes "3.14"; "%" scales by
					// 100 and adds a percent sign, so a share of 0.1234 becomes "12.34%"; any
					// other nformat falls back to two decimals.
					if (nformat.equals("0") || nformat.equals("0.0")
						 || nformat.equals("0.") || nformat.equals("0.00")
						 || nformat.equals("0.000") || nformat.equals("0.0000")
						 || nformat.equals("0.00000") || nformat.equals("0.000000")
						 || nformat.equals("0.0000000") || nformat.equals("0.00000000")) {
								
								 	/*
								 	 * 
								 	 * DecimalFormat 是 NumberFormat 的一个具体子类，用于格式化十进制数。此类包含多个特性，
								 	 * 使其可以解析和格式化数字表示形式，包括对十进制格式进行编号 数（如 123,456）、货币数量（如 $123.
								 	 * 45）和百分数（如 12%）。 要获取某一特定地域的数字格式， 首先创建一个该地域的 NumberFormat
								 	 * 实例。然后再将该实例转换为 DecimalFormat。如以下代码所示： DecimalFormat df =(
								 	 * DecimalFormat) NumberFormat.getInstance(loc);
								 	 * NumberFormat 的方法 getNumberInstance、 getCurrencyInstance 和
								 	 * getPercentInstance 各自为一种数字类型返回一个默认 DecimalFormat。也能通过 pattern
								 	 * 直接创建 DecimalFormat。
								 	 */
									DecimalFormat myFormatter=new DecimalFormat(nformat);
									String output=myFormatter.format(Double.valueOf(tmpV).doubleValue());
								 	mhsMap.put(f.code,output);
							}else if(nformat.equals("%")){
									d = Double.valueOf(tmpV).doubleValue() * 100;
									DecimalFormat myFormatter=new DecimalFormat("0.00");
									String output=myFormatter.format(d);
									output=output+"%";
									mhsMap.put(f.code,output);
							}else{
									DecimalFormat myFormatter=new DecimalFormat("0.00");
									String output=myFormatter.format(Double.valueOf(tmpV).doubleValue());
									mhsMap.put(f.code,output);
							}
				}
			}
		}
	}
	/**
	 * 处理百分比字段
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processPercent(HashMap hd) throws Exception {
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		al = (ArrayList) hd.get("0");
		MyHashMap mhsTotal = null;
		MyHashMap mhsMap = null;
		Double d = 0.0d;
		ArrayList fields = config.getFields();
		QueryConfigField f = null;
		for (int k = 0; k < fields.size(); k++) {
			f = (QueryConfigField) fields.get(k);
			// mtype 4 gives each row's share of the column named by compute: values 20, 30 and 50
			// sum to 100 and become 0.2, 0.3 and 0.5.
			if (f.mtype.equals("4")) {
				String compute = f.compute;
				if (compute != null) {
					//取得合计总值
					Double total_b = 0.0d;
					// The first pass needs the whole column, because the second pass divides each
					// row by the finished sum.
					for (int j = 0; j < al.size(); j++) {
						mhsMap = (MyHashMap) al.get(j);
						String tmpV = (String) mhsMap.get(compute);
						//如果是&nbsp;则认为是0
						if (tmpV.equals("&nbsp;")) {
							tmpV = "0";
						}
						total_b = total_b + Double.valueOf(tmpV).doubleValue();
					}
					for (int j = 0; j < al.size(); j++) {
						mhsMap = (MyHashMap) al.get(j);
						String tmpV = (String) mhsMap.get(compute);
						//如果是&nbsp;则认为是0
						if (tmpV.equals("&nbsp;")) {
							tmpV = "0";
						}
						// A column that sums to zero yields NaN here (0/0), which formatFields
						// prints as zero.
						tmpV = String.valueOf((Double.valueOf(tmpV).doubleValue() / total_b));
						mhsMap.put(f.code, tmpV);
					}
				}else{
					throw new PostQueryExecuterException(" PostQueryExecuter ProcessForPercent error! "
									+ "compute null,query_id=" + config.getValue("query_id"));
				}
			}
		}
	}

	/**
	 * 处理递增字段
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processIncrease(HashMap hd) throws Exception {
		request.getAggType();
		// 如果时间都不相关，则递增无意义
		if(!request.isTimeBasedAggType()) 
			return;
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		al = (ArrayList) hd.get("0");
		MyHashMap mhsTotal = null;
		MyHashMap mhsMap = null;
		Double d = 0.0d;
		ArrayList fields = config.getFields();
		QueryConfigField f = null;
		for (int k = 0; k < fields.size(); k++) {
			f = (QueryConfigField) fields.get(k);
			// mtype 9 gives growth of the compute column over the previous row: 100 followed by
			// 120 gives 0.2. The first row has no predecessor and gets 0.
			if (f.mtype.equals("9")) {
				String compute = f.compute;
				if (compute != null) {
					String prv = "0.00";
					Double prLong = 0.0d;
					for (int j = 0; j < al.size(); j++) {
						mhsMap = (MyHashMap) al.get(j);
						String tmpV  = (String) mhsMap.get(compute);
						if (tmpV.equals("&nbsp;")) {
							tmpV = "0";
						}
						Double curLong = 0.0d;
						if(j>0){
							curLong = (Double.valueOf(tmpV)-Double.valueOf(prv)) / Double.valueOf(prv);
						}
					mhsMap.put(f.code, String.valueOf(curLong));
					// Keeps the raw value, with blanks already turned into "0", as the base for
					// the next row; a zero base makes the next quotient NaN (0/0) or infinite.
					prv = tmpV;
					}
				}else{
					throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIncrease error! "
									+ "compute null,query_id=" + config.getValue("query_id"));
				}
			}
		}
	}

	/**
	 * 上下钻取合计
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processTotal(HashMap hd) throws Exception {
		log.debug("here PostExecuter processForTotal");
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		al = (ArrayList) hd.get("0");
		// With no rows, no total row is added.
		if (al.size() == 0)
			return;

		// total_hp1 becomes the appended total row; total_hp2 keeps each summed column's plain
		// sum, formatted to two decimals, for the ratio lookups below.
		MyHashMap total_hp1 = new MyHashMap();
		MyHashMap total_hp2 = new MyHashMap();

		MyHashMap mhsMap = null;
		Double d = 0.0d;
		DecimalFormat myFormatter = new DecimalFormat("############0.00");
		ArrayList fields = config.getFields();
		QueryConfigField f = null;
		for (int k = 0; k < fields.size(); k++) {
			f = (QueryConfigField) fields.get(k);
			// Only mtypes 1, 2, 5, 6, 7, 8 and 9 are summed. mtype 4 shares get a total of 1,
			// since the shares of one column add up to the whole, which formats as "100.00%".
			if (!f.mtype.equals("1") && !f.mtype.equals("5")
					&& !f.mtype.equals("2") && 
					!f.mtype.equals("7") && !f.mtype.equals("8")
					&& !f.mtype.equals("6") &&!f.mtype.equals("9")
					) {
				//进行percent字段填空
				if (f.mtype.equals("4"))
					total_hp1.put(f.code, "1");
				continue;
			}
			//取得合计总值
			Double total_b = 0.0d;
			int j =0;
			for (j = 0; j < al.size(); j++) {
				mhsMap = (MyHashMap) al.get(j);
				String tmpV = (String) mhsMap.get(f.code);
				if (tmpV.equals("&nbsp;")) {
					tmpV = "0";
				}
				total_b = total_b + Double.valueOf(tmpV).doubleValue();
				log.debug("code=" + f.code + " v=" + tmpV + " t=" + total_b);
			}
			// Stored for every summed field, mtype 6 and 9 included, so that later ratio fields
			// can find their operand sums here.
			total_hp2.put(f.code, String.valueOf(myFormatter.format(total_b)));
			log.debug("total_hp2.put total code=" + f.code + "   t=" + myFormatter.format(total_b));
			if(f.mtype.equals("9")){
				// Averages growth over the rows after the first, whose growth is always 0; j
				// equals the row count once the loop ends. Growths 0, 0.5 and 0.25 give 0.75 / 2 =
				// 0.375.
				String value = String.valueOf(total_b/(j-1));
				total_hp1.put(f.code,value );
			}
			else if(f.mtype.equals("6")){
				String compute = f.compute;
				if (compute != null) {
					{
						//比率合计：用分子、分母各自的合计值相除
						String tmpExp = compute.trim();
						String ff = tmpExp.substring(0,tmpExp.indexOf("/"));
						String ff2 = tmpExp.substring(tmpExp.indexOf("/")+1);
						// compute must read "x/y" with one slash, and both operands are read from
						// total_hp2, so x and y must appear earlier in the field list with a
						// summed mtype to be found.
						String tmpV = (String) total_hp2.get(ff);
						String tmpV2 = (String) total_hp2.get(ff2);
						if(!ComUtil.isNumber(tmpV)){ 
							throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! "
									+ "compute null,query_id=" + config.getValue("query_id")+" "+ff+" is null");
						}
						if(!ComUtil.isNumber(tmpV2)){
							throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! "
									+ "compute null,query_id=" + config.getValue("query_id")+" "+ff2+" is null");
						}
						String value = String.valueOf(Double.valueOf(tmpV).doubleValue()/Double.valueOf(tmpV2).doubleValue());
						total_hp1.put(f.code,value );
					}
				} else { 
					throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! "
								+ "compute null,query_id=" + config.getValue("query_id"));
				}
			}
			else
				total_hp1.put(f.code, String.valueOf(total_b));
		}

		// The fxjd marker sets the appended total row apart from data rows.
		total_hp1.put("fxjd", "__total__");
		al.add(total_hp1); //add total record
	}
	/**
	 * 处理间接汇总字段
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processIndirectComposite(HashMap hd) throws Exception {
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		al = (ArrayList) hd.get("0");
		MyHashMap mhsTotal = null;
		MyHashMap mhsMap = null;
		Double d = 0.0d;
		for (int j = 0; j < al.size(); j++) {
			mhsMap = (MyHashMap) al.get(j);
			ArrayList fields = config.getFields();
			QueryConfigField f = null;
			for (int k = 0; k < fields.size(); k++) {
				f = (QueryConfigField) fields.get(k);
				// mtype 5 treats compute as a formula over field codes of the same row. Each field
				// token is replaced by that row's value and the rewritten text is evaluated, so
				// a+b with a=2 and b=3 yields 5.
				if (f.mtype.equals("5")) {
					String compute = f.compute;
					if (compute != null) {
						ExpressionParser expp = new ExpressionParser();
						FormulaEvaluator formu_eval = new FormulaEvaluator();
						expp.setInput(compute);
						String com_r = new String(compute.toString());
						// 逐个读取记号：类型为 2 时按字段名取值替换，直到类型为 0
						do {
							expp.nextToken();
							if (expp.getTokenType() == 2) {
								String tmpV = (String) mhsMap.get(expp.getToken());
								if (tmpV.equals("&nbsp;")) {
									tmpV = "0";
								}
								com_r = formu_eval.rep(com_r, expp.getToken(), tmpV);
							}

						} while (expp.getTokenType() != 0);

						ExpressionParser expp_r = new ExpressionParser();

						// The result is stored as text, so later steps and formatFields can parse
						// it like any other cell.
						mhsMap.put(f.code, String.valueOf(expp_r.evaluate(com_r)));
					} else {
						throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! "
										+ "compute null,query_id=" + config.getValue("query_id"));
					}
				}
			}
		}
	}

	/**
	 * 处理综合等式
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processComposite(HashMap hd) throws Exception {
		ArrayList al = new ArrayList();
		ArrayList alTmp = new ArrayList();
		al = (ArrayList) hd.get("0");
		MyHashMap mhsTotal = null;
		MyHashMap mhsMap = null;
		Double d = 0.0d;
		for (int j = 0; j < al.size(); j++) {
			mhsMap = (MyHashMap) al.get(j);
			ArrayList fields = config.getFields();
			QueryConfigField f = null;
			for (int k = 0; k < fields.size(); k++) {
				f = (QueryConfigField) fields.get(k);
				// Same substitution and evaluation as for mtype 5, but run after processPercent so
				// formulas may refer to share fields; blank cells become "0.00" rather than "0".
				if (f.mtype.equals("6")) {
					String compute = f.compute;
					if (compute != null) {
						ExpressionParser expp = new ExpressionParser();
						FormulaEvaluator formu_eval = new FormulaEvaluator();
						expp.setInput(compute);
						String com_r = new String(compute.toString());
						// 逐个读取记号：类型为 2 时按字段名取值替换，直到类型为 0
						do {
							expp.nextToken();
							if (expp.getTokenType() == 2) {
								String tmpV = (String) mhsMap.get(expp.getToken());
								if (tmpV.equals("&nbsp;")) {
									tmpV = "0.00";
								}
								com_r = formu_eval.rep(com_r, expp.getToken(), tmpV);
							}

						} while (expp.getTokenType() != 0);
						ExpressionParser expp_r = new ExpressionParser();

						mhsMap.put(f.code, String.valueOf(expp_r.evaluate(com_r)));
					} else {
						throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! "
										+ "compute null,query_id=" + config.getValue("query_id"));
					}
				}
			}
		}
	}
	/**
	 * 处理分析钻取字段
	 * 
	 * @param hd
	 * @throws Exception
	 */
	private void processAQuery(HashMap hd) throws Exception {
		String compute = "";
		String aq_idx = "";

		String afield = "";
		ArrayList fields = new ArrayList();
		ArrayList alTmp = new ArrayList();
		ArrayList ralTmp = new ArrayList();
		ArrayList fields_1 = null;
		ArrayList fields_2 = null;
		QueryConfigField f = null;
		String tmpV = "";
		ArrayList al = (ArrayList) hd.get("0");
		fields = config.getFields();
		for (int k = 0; k < fields.size(); k++) {
			f = (QueryConfigField) fields.get(k);
			if (f.mtype == null)
				throw new PostQueryExecuterException("mtype is null!");
			else if (!f.mtype.equals("8"))
				continue;

			// mtype 8 copies values from another result list, hd[aquery_idx], taking that list's
			// compute column and matching rows to the main list by fxjd.
			aq_idx = f.aquery_idx;
			compute = f.compute;

			if (aq_idx == null || compute == null) {
				throw new PostQueryExecuterException(" PostQueryExecuter ProcessForAQuery error! "
								+ "aquery_idx or afield is null! query_id=" + config.getValue("query_id"));
			}
			ralTmp = (ArrayList) hd.get(aq_idx);

			MyHashMap mhsTmpM = null;
			MyHashMap mhsMap = null;
			MyHashMap rmhsMap = null;
			String rfxjd = "";
			String fxjd = "";
			int al_size = al.size();
			int j = 0;
			for (j = 0; j < al_size; j++) {
				mhsMap = (MyHashMap) al.get(j);
				fxjd = (String) mhsMap.get("fxjd");
				int i = 0;
				//在关联约束结果中查找当前的分析钻取码
				for (i = 0; i < ralTmp.size(); i++) {
					rmhsMap = (MyHashMap) ralTmp.get(i);
					rfxjd = (String) rmhsMap.get("fxjd");
					if (fxjd.equals(rfxjd)) {
						tmpV = (String) rmhsMap.get(compute);
						mhsMap.put(f.code, tmpV);
					}
				}
			}
			//拷贝进不存在的记录
			for (j = 0; j < ralTmp.size(); j++) {
				boolean flag = false;
				rmhsMap = (MyHashMap) ralTmp.get(j);
				String rfd = (String) rmhsMap.get("fxjd");
				int i = 0;
				for (i = 0; i < al.size(); i++) {
					mhsMap = (MyHashMap) al.get(i);
					String hd_fd = (String) mhsMap.get("fxjd");
					if (hd_fd.equals(rfd))
						flag = true;
				}
				if (!flag) {
					mhsTmpM = new MyHashMap();
					tmpV = (String) rmhsMap.get(compute);
					mhsTmpM.put(f.code, tmpV);
					mhsTmpM.put("fxjd", rfd);
					al.add(mhsTmpM);
				}
			}
		}
	}
}
