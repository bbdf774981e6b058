/*
 * Chooses the executor for a DO request from the "dtype" entry of its query configuration. The
 * config, the request wrapper and the JDBC connection are passed unchanged to the executor it
 * builds.
 */
package com.valbetro.qo.dbo;

import com.app.dbo.ejb.DoExecuter;
import com.app.dbo.ejb.DoExecuterImpl;
import com.valbetro.qo.util.QueryConfig;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Both dtype values "T" and "P" currently build the same DoExecuterImpl.
 */
public class DoFactory implements Serializable
{
	static Logger logger =
	Logger.getLogger(DoFactory.class.getName());

	public DoFactory()
	{
	}
 
	/**
	 * 根据配置中的dtype创建处理器
	 * @param qc QueryConfig
	 * @throws Exception
	 * @return DoExecuter
	 */
	public DoExecuter createHandler(QueryConfig qc,DoRequestI httpRequest,Connection con)throws Exception
	{
		String type =null;
		try{
   		  type = qc.getValue("dtype");
		}catch(Exception e){
		  // Any failure while reading dtype is reported only with this generic message.
		  throw new Exception("query config get dtype error!");
		}
		if(type == null){
		   throw new Exception("query config get dtype null!");
		}
		// The comparison is case-sensitive, so values such as "t" or " T" reach the error branch
		// below.
		if(type.equals("T")){
		   return new DoExecuterImpl(qc,httpRequest,con);
		}else if (type.equals("P")){
		   return new DoExecuterImpl(qc,httpRequest,con);
		}
		else{
		   throw new Exception("query config type error!");
		}
	}
}
