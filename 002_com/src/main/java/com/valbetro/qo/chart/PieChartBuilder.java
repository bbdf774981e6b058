/*
 * Builds a flat pie chart PNG from the session's row data, with slices keyed by each row's fxjd_
 * value. Every measure in the comma-separated measures parameter is walked over the same rows and
 * writes into the same slice keys. The pie is then styled and saved through ServletUtilities, and
 * the file name is returned.
 */
package com.valbetro.qo.chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartBuilder implements ChartBuilder {
	HttpServletRequest request = null;
	public PieChartBuilder(HttpServletRequest request){
		this.request=request;
	}
	public String buildChart() throws Exception{
    	 Object chart = null;
    	    	 DefaultPieDataset dataset = new DefaultPieDataset();
    	    	 
    	    	 String pkFieldName="fxjd_";
    	    	 ArrayList<String> al_field=new ArrayList<String>();

    	    	 String measures=request.getParameter("measures");
    	    	// A null or empty measures string throws from the else branch before any session
    	    	// access.
    	    	if(measures!=null && measures.length()!=0){
	    	    	 String s[]=measures.split(",");
	    	    	 for(int i=0;i<s.length;i++){
	    	    		 al_field.add(s[i]);
	    	    	 }
	    	    	 
	    	    	 logger.debug(new StringBuffer("PieChartBuilder:getFileName:").append(al_field).toString()); 

    	    	 
    	    	 
    	    		 	 // Only the first element of the session "ArrayList" list is used as the
    	    		 	 // row list.
    	    		 	 ArrayList<MyHashMap> al = (ArrayList<MyHashMap>)((ArrayList)request.getSession().getAttribute("ArrayList")).get(0);
    		    	 if(al.size()==0)
    		    		 return "" ;
    		    	 
    		    	 // Logs the row count followed by every row.
    		    	 logger.debug(new StringBuffer("PieChartBuilder:al:").append(al.size()).append(" ").append(al).toString());
    		    	 
    		    	 // All measures write into the same slice keys, so each slice keeps the value
    		    	 // from the last measure listed. With measures "a,b", the slices hold field b.
    		    	 for(int i=0;i<al_field.size();i++){
 	    		 		 String fieldName=al_field.get(i);
 	    		 		for(int j=0;j<al.size();j++){
 	    		 			MyHashMap mal=al.get(j);
 			    			 String cihuiName=mal.get(pkFieldName);
 			    			 
 	    		 			if(cihuiName.equals("&nbsp;") || cihuiName.equals("__total__"))
 	    		 				continue;
 	    		 			String value=mal.get(fieldName);
 	    		 			 // "40%" becomes 0.4 and "40" stays 40.0 before it is stored under the
 	    		 			 // row's fxjd_ value.
 	    		 			 if(value.endsWith("%"))
 			    				 dataset.setValue(cihuiName, Double.valueOf(value.substring(0,value.indexOf("%"))).doubleValue()/100);
 			    			 else
 			    				 dataset.setValue(cihuiName, Double.valueOf(value));

 	    		 		}
    		    	 }

    		    	 // The legend and tooltips are on and URLs off; the title does not include a
    		    	 // measure name.
    		    	 chart = ChartFactory.createPieChart("饼图分析", dataset, true, true, false);
    		         ((JFreeChart)chart).setBackgroundPaint(new Color(230,237,249));
    		         PiePlot pieplot = (PiePlot)((JFreeChart)chart).getPlot();
    		         pieplot.setBackgroundPaint(new Color(230,237,249));
    		         //饼图中无数据时，显示的内容     
    		         pieplot.setNoDataMessage("No data available");   
    		         // Returns the generated name of the 700x300 PNG saved for this session.
    		         return ServletUtilities.saveChartAsPNG((JFreeChart)chart, 700, 300, request.getSession());

    	    	}
    	    	else
    	    		throw new Exception("无分析项");
	}
	/**
	 * Returns the Field_Name_AL entry paired by index with fieldCode in Field_AL, or an empty
	 * string.
	 */
	public String getFieldName(String fieldCode) {
		ArrayList<String> al_fieldCode=(ArrayList<String>)request.getSession().getAttribute("Field_AL");
		ArrayList<String> al_fieldName=(ArrayList<String>)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<al_fieldCode.size();i++){
			String fieldCode_t=(String)al_fieldCode.get(i);
			if(fieldCode_t.equals(fieldCode))
				return (String)al_fieldName.get(i);
		}
		return "";
	}
	static Logger logger=Logger.getLogger(PieChartBuilder.class.getName()); 

}
