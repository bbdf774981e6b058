/*
 * Chooses a ChartBuilder from the request's chart_type parameter. The match against Pie, Line,
 * Bar, Bar3D and Pie3D is exact and case-sensitive, and the chosen builder gets the same request.
 */
package com.valbetro.qo.chart;

import javax.servlet.http.HttpServletRequest;

public class ChartBuilderFactory {
	HttpServletRequest request = null;
	public ChartBuilderFactory(HttpServletRequest request){
		this.request=request;
	}
	public ChartBuilder getChartBuilder(){
		// If chart_type is absent, getParameter returns null and this first equals call throws
		// NullPointerException.
		if(request.getParameter("chart_type").equals("Pie")){
			return new PieChartBuilder(request);
		}
		else if(request.getParameter("chart_type").equals("Line")){
			return new LineChartBuilder(request);
		}
		else if(request.getParameter("chart_type").equals("Bar")){
			return new BarChartBuilder(request);
		}
		else if(request.getParameter("chart_type").equals("Bar3D")){
			return new BarChart3DBuilder(request);
		}
		else if(request.getParameter("chart_type").equals("Pie3D")){
			return new PieChart3DBuilder(request);
		}
		else{
			// Any other chart_type value yields null, so callers have to check the result before
			// calling buildChart.
			return null;
		}
	}
}
