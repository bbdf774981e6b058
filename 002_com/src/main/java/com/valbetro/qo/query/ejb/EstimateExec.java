/*
 * Extends a list of query result rows with estimated rows, one per following day up to the end
 * date, each holding a rolling average of every configured field. estimate builds a DateRange from
 * the inherited start, end and max dates and rejects ranges that cannot be estimated. It then
 * calls fillAverages, which appends rows recursively, and finally passes the range's case value
 * back to the request as est_max.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class EstimateExec extends EstimateBase implements Estimator{

	static Logger log = Logger.getLogger(EstimateExec.class.getName());

	DateRange queryResult=null;

	public EstimateExec(QueryConfig config,QueryRequestI req,Connection con)throws Exception {
		super.init(config,req, con);


	}
	/**
	 * Rows come from the list under key "0"; the same map is returned, with that list extended in
	 * place.
	 */
	public HashMap estimate(HashMap map)throws Exception{

		ArrayList orList = (ArrayList)map.get("0");

		queryResult = new QueryFactory().createDateRange(config,request,connection);

		//从最大有效日期开始计算
		String est_max = queryResult.setCaseValue(maxDate);
		//将该范围传送给queryResult
		queryResult.setRange(startDate,endDate,est_max);

		log.debug("here est_start="+startDate+" est_end="+endDate+" est_max="+est_max);


		//判断查询是否有效
		if(orList.size()==0){
			// No base rows, or in the branches below an end date not after the current or start
			// date, or a start date after the case value, stops the estimate with an exception.
			log.debug("Input parameter cause no base data result! No estimate!");
			throw new Exception("Input parameter cause no base data result! No estimate!");
		} else if (queryResult.getCurrentDate().compareTo(queryResult.getEndDate())>=0){

			log.debug("Input parameter cause date error. No estimate!");
			throw new Exception("Input parameter cause date error. No estimate!");

		}  else if (queryResult.getStartDate().compareTo(queryResult.getEndDate())>=0){

			log.debug("Input parameter cause date error. No estimate!");
			throw new Exception("Input parameter cause date error. No estimate!");
		} else if (queryResult.getStartDate().compareTo(queryResult.getCaseValue())>0){

			log.debug("Input parameter cause date error. No estimate!");
			throw new Exception("Input parameter cause date error. No estimate!");
		} else{

			this.fillAverages(orList,0);
			log.debug("here est_max="+queryResult.getCaseValue());
			request.setParameter("est_max",queryResult.getCaseValue());

			return map;

		}

	}

	/**
	 * Each call appends one row for the next day, averaging rows n to the end; because n grows by
	 * one as each row is added, the window keeps the original row count. Example: values 2 and 4
	 * give 3, then 4 and 3 give 3.5.
	 */
	public ArrayList fillAverages(ArrayList add,int n)throws Exception{

		String nextDay = queryResult.nextDay();
		log.debug("here est_end="+endDate+" est_next="+nextDay+" n="+n);
		// Dates are compared as strings; recursion stops once the next day sorts after the end
		// date.
		if (nextDay.compareTo(queryResult.getEndDate())>0) return add;

		MyHashMap mm = new MyHashMap();
		mm.put("fxjd",nextDay);
		ArrayList arr = config.getFields();

			for(int j=0;j<arr.size();j++){

				QueryConfigField vo = (QueryConfigField)arr.get(j);
				double sum=0.0;

				for(int i=n;i<add.size();i++){ //n在主函数中从0开始计数

					MyHashMap oneObj = (MyHashMap)add.get(i);
					String oneValue = oneObj.get(vo.code);
					// &nbsp; counts as 0, and a percent such as 12.5% becomes 0.125 before
					// summing.
					if(oneValue.equals("&nbsp;"))oneValue="0";
					if(oneValue.indexOf("%")!=-1){ //百分数换算为小数
						double x=Double.valueOf(oneValue.substring(0,oneValue.indexOf("%"))).doubleValue()/100;
						oneValue=String.valueOf(x);
					}
					sum+=Double.valueOf(oneValue).doubleValue();
				}

				double ave = sum/(add.size()-n);
				mm.put(vo.code,String.valueOf(ave));
			}
			add.add(mm);
			n++;

		return fillAverages(add,n);
	}
}
