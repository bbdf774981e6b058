package com.valbetro.qo.web;

import com.valbetro.qo.query.ejb.DateRange;
import com.valbetro.qo.query.ejb.DateRangeImpl;
import com.valbetro.qo.query.ejb.DayPeriod;
import com.valbetro.qo.query.ejb.EstimateCalculator;
import com.valbetro.qo.query.ejb.EstimateExec;
import com.valbetro.qo.query.ejb.Estimator;
import com.valbetro.qo.query.ejb.MonthPeriod;
import com.valbetro.qo.query.ejb.OrConditionSource;
import com.valbetro.qo.query.ejb.ParamQueryExecuter;
import com.valbetro.qo.query.ejb.PassThroughProcessor;
import com.valbetro.qo.query.ejb.PostQueryProcessor;
import com.valbetro.qo.query.ejb.QueryExecuter;
import com.valbetro.qo.query.ejb.QueryStatementExecuter;
import com.valbetro.qo.query.ejb.ResultFormatter;
import com.valbetro.qo.query.ejb.ResultListCollector;
import com.valbetro.qo.query.ejb.SimpleQueryExecuter;
import com.valbetro.qo.query.ejb.YearPeriod;
import com.valbetro.qo.util.QueryConfig;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Builds the parts of one query by the config's qtype and the request's agg_type:
 * the executer (V statement, A aggregation, P stored procedure), the processor of the result
 * map (forecast for agg_type ending in M or I), the list builder and the forecast date range.
 */
public class QueryFactory implements Serializable {
	QueryExecuter executer = null;

	public QueryFactory() {
	}

	public QueryExecuter createQuery(QueryConfig qc, QueryRequestI req, Connection con) throws Exception {
		String qtype = qc.getValue("qtype");
		if ("A".equals(qtype))
			return new SimpleQueryExecuter(qc, req, con);
		else if ("P".equals(qtype))
			return new ParamQueryExecuter(qc, req, con);
		return new QueryStatementExecuter(qc, req, con);
	}

	public QueryFactory prepare(QueryConfig qc, QueryRequestI req, Connection con) throws Exception {
		executer = createQuery(qc, req, con);
		return this;
	}

	public ResultSet executeQuery() throws Exception {
		return executer.executeQuery2();
	}

	public Estimator createMapProcessor(QueryConfig qc, QueryRequestI req, Connection con) throws Exception {
		String aggType = req.getAggType();
		if ("A".equals(qc.getValue("qtype")) && aggType != null) {
			if (aggType.endsWith("M"))
				return new EstimateExec(qc, req, con);
			if (aggType.endsWith("I"))
				return new EstimateCalculator(qc, req, con);
		}
		return new PassThroughProcessor(qc, req, con);
	}

	public OrConditionSource createListBuilder(QueryConfig qc, QueryRequestI req, Connection con) throws Exception {
		String qtype = qc.getValue("qtype");
		if ("A".equals(qtype))
			return new PostQueryProcessor(qc, req, con);
		else if ("V".equals(qtype))
			return new ResultFormatter(qc, req, con);
		return new ResultListCollector(qc, req, con);
	}

	/**
	 * A-d: one day after another; A|d: the same day of each month; A-m: one month after another;
	 * A|: the same month of each year.
	 */
	public DateRange createDateRange(QueryConfig qc, QueryRequestI req, Connection con) throws Exception {
		String aggType = req.getAggType();
		DateRange range = null;
		if (aggType.startsWith("A-d"))
			range = new DateRangeImpl();
		else if (aggType.startsWith("A|d")) {
			range = new DayPeriod();
			range.setDay(req.getParameter("day"));
		}
		else if (aggType.startsWith("A-"))
			range = new MonthPeriod();
		else {
			range = new YearPeriod();
			range.setDay(req.getParameter("month"));
		}
		return range;
	}
}
