/*
 * Formats numeric field values of query result rows in place and returns the row lists in key
 * order. getOrConditions first formats the list under key "0" according to each field's nformat.
 * It then gathers the lists stored under keys "0", "1" and so on, up to the map size.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ResultFormatter implements OrConditionSource{

	QueryConfig config;
	QueryRequestI request;
	Connection connection;

	static Logger log = Logger.getLogger( ResultFormatter.class.getName ()) ;

	public ResultFormatter(QueryConfig config,QueryRequestI request,Connection connection){
		this.config = config;
		this.request = request;
		this.connection = connection;
	}

	public ArrayList getOrConditions(HashMap queryConds) throws Exception{

		int n=0;
		//把从源队列中拿出的数据的值变成与原来一样的格式
		this.formatFields(queryConds);

		//把目的队列里面数据放入源数据结构中

		ArrayList instanceConds = new ArrayList();

		// Keys must be the strings "0" to size-1; a missing key adds null to the result.
		for(int x = 0; x < queryConds.size(); x++){

			ArrayList orCond = (ArrayList)queryConds.get(String.valueOf(x));

			instanceConds.add(orCond);
		}

		return instanceConds;

	}

	private void formatFields(HashMap queryConds)throws Exception{

		ArrayList oneOrCond = new ArrayList();

		oneOrCond = (ArrayList)queryConds.get("0");

		double max0 = 0;

		ArrayList regConf2 = config.getFields();

		for(int j = 0; j < regConf2.size(); j++){//循环所有字段

			QueryConfigField regConf = (QueryConfigField)regConf2.get(j);

			String nformat = regConf.nformat;

			if(nformat!=null){

				//取得一个字段，开始循环
				for(int x = 0; x < oneOrCond.size(); x++){ //逐条查询逐个字段
					MyHashMap oneOrCondResult = (MyHashMap)oneOrCond.get(x);//系统中存值，均为字符型
					String oneOrCondResultString = oneOrCondResult.get(regConf.code);  //得到一个字段的值

					// &nbsp; is read as 0, but the row is updated only when one of the formats
					// below applies.
					if(oneOrCondResultString.equals("&nbsp;")){
						oneOrCondResultString = "0";
					}

					// The fixed patterns round with DecimalFormat's default half-even mode, e.g.
					// 3.14159 with "0.00" gives "3.14"; any other nformat leaves the value as it
					// is.
					if((nformat.equals("0")) || (nformat.equals("0.")) || (nformat.equals("0.00")) || (nformat.equals("0.000")) ||
							(nformat.equals("0.0000")) || (nformat.equals("0.00000")) ||
							(nformat.equals("0.000000")) || (nformat.equals("0.0000000")) || (nformat.equals("0.00000000"))){
						DecimalFormat df = new DecimalFormat(nformat);
						oneOrCondResultString = df.format(Double.valueOf(oneOrCondResultString).doubleValue());
						oneOrCondResult.put(regConf.code , oneOrCondResultString);
					}
					else if(nformat.equals("%")){

						DecimalFormat df = new DecimalFormat("0.00");

						// Fractions become percent text, e.g. 0.1234 becomes "12.34%".
						double finalResult = Double.valueOf(oneOrCondResultString).doubleValue()*100;

						String finalResultString = df.format(finalResult);
						oneOrCondResult.put(regConf.code , (finalResultString+"%"));

					}

				}

			}    //nformat End

		}	//所有字段结束

	}

}
