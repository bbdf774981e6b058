/*
 * Builds a JDBC call-escape string for the configured query, with one ? placeholder per configured
 * condition; StatementDriver fills its parts in order and toSql joins them.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.DbConfigBean;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.util.ArrayList;

public class CallStatementBuilder implements CallStatementStep {

	QueryConfig config;
	QueryRequestI request;
	String prefix,queryString,params,tail,suffix;

	public CallStatementBuilder(QueryConfig config,QueryRequestI request){
		this.config = config;
		this.request = request;
	}

	@Override
	public void beginCall() throws Exception {
		prefix = " { call ";
	}

	@Override
	public void loadQuery() throws Exception {
		queryString = config.getQueryString();
	}

	@Override
	public void buildParams() throws Exception {
		// Gives " ( ?,?,? )" for three conditions and " (  )" for none; only the number of
		// conditions matters.
		StringBuffer bf = new StringBuffer(1000);
		bf.append(" ");
		bf.append("( ");
		ArrayList conditionlist = config.getConditions();
		for (int i = 0; i < conditionlist.size(); i++) {
			DbConfigBean bean = (DbConfigBean) conditionlist.get(i);

			if (i != 0) bf.append(",");
			bf.append("?");// 每个条件一个参数占位符
		}
		bf.append(" )");
		params = bf.toString();
	}

	@Override
	public void clearTail() throws Exception {
		tail = "";
	}

	@Override
	public void setSuffix() throws Exception {
		suffix = "}";
	}

	/**
	 * Joins the parts set by the steps, e.g. " { call q ( ?,? )}"; any part still unset when this
	 * is called is appended as the text null.
	 */
	public String toSql() {
		return new StringBuffer(String.valueOf(prefix))
				.append(queryString)
				.append(params)
				.append(tail)
				.append(suffix).toString();
	}

	@Override
	public void finish() throws Exception {
	}

}
