/*
 * Renders the session's row data as a flat vertical bar chart PNG. Measures from the request
 * become series named through getFieldName, and each row's fxjd_ value becomes a category. It
 * reads the same session attributes and follows the same order of checks as the 3D bar builder,
 * but styles the plot with white gridlines and value labels on the bars.
 */
package com.valbetro.qo.chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartBuilder implements ChartBuilder {
	HttpServletRequest request = null;
	public BarChartBuilder(HttpServletRequest request){
		this.request=request;
	}
	public String buildChart() throws Exception{
	     Object chart=null;
	    	 
	    	 String pkFieldName="fxjd_";
	    	 
	    	 
	    	 DefaultCategoryDataset dataset=new DefaultCategoryDataset();
	    	 ArrayList<String> al_field=new ArrayList<String>();
	    	 
	    	 // A null or empty measures string skips all the session access and throws the
	    	 // Exception in the else branch.
	    	 String measures=request.getParameter("measures");
	    	if(measures!=null && measures.length()!=0){
		    	 String s[]=measures.split(",");
		    	 for(int i=0;i<s.length;i++){
		    		 al_field.add(s[i]);
		    	 }
		    	 
		    	 // This logs the raw measures string, not the split list.
		    	 logger.debug(new StringBuffer("BarChartBuilder:getFileName:").append(measures).toString()); 

		    	 ArrayList fenzu=(ArrayList)request.getSession().getAttribute("ArrayList");
		    	 // Only the first entry of the session "ArrayList" list is charted.
		    	 ArrayList<MyHashMap> al=(ArrayList<MyHashMap>)fenzu.get(0);
		    	 
		    	 // An empty row list returns an empty string and no PNG is written.
		    	 if(al.size()==0)
		    		 return "";
		    	 
		    	 for(int i=0;i<al_field.size();i++){
		    		 String fieldName=al_field.get(i);
		    		 for(int j=0;j<al.size();j++){
		    			 MyHashMap mal=(MyHashMap)al.get(j);
		    			 
		    			 String cihuiName=mal.get(pkFieldName);
		    			 // Rows whose fxjd_ value is "&nbsp;" or "__total__" are not charted.
		    			 if(cihuiName.equals("&nbsp;") || cihuiName.equals("__total__"))
		    				 continue;
		    			 
		    			 String value=mal.get(fieldName);
		    			 
		    			 // For example, "8%" becomes 8 / 100 = 0.08 and "8" stays 8.0; each pair
		    			 // of series and category holds one value.
		    			 if(value.endsWith("%"))
		    				 dataset.setValue(Double.valueOf(value.substring(0,value.indexOf("%"))).doubleValue()/100, getFieldName(fieldName), cihuiName);
		    			 else
		    				 dataset.setValue(Double.valueOf(value), getFieldName(fieldName), cihuiName);
		    		 }
		    	 }
		    	 
		    	 // Arguments after PlotOrientation turn the legend and tooltips on and URLs off.
		    	 chart = ChartFactory.createBarChart("柱状图分析","分析项",  "分析值", dataset, PlotOrientation.VERTICAL, true, true, false);
		    	 ((JFreeChart)chart).setBackgroundPaint(new Color(230,237,249));
		       	 CategoryPlot categoryPlot = ((JFreeChart)chart).getCategoryPlot();
		       	 categoryPlot.setBackgroundPaint(new Color(230,237,249));
		       	 categoryPlot.setDomainGridlinePaint(Color.white);
		       	 categoryPlot.setRangeGridlinePaint(Color.white);
		       	 
		       	 // Category labels rise at pi/8 radians (22.5 degrees).
		       	 categoryPlot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.39269908169872414D));
		       	 categoryPlot.getRenderer().setItemLabelsVisible(true);//设定图上项显示数值
		    	 NumberAxis numberaxis = (NumberAxis)categoryPlot.getRangeAxis();
		    	 // Ticks fall on whole numbers, so percentage-derived fractions below 1 sit
		    	 // between the 0 and 1 ticks.
		    	 numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		    	 // 设置距离图片上端距离
		    	 numberaxis.setUpperMargin(0.15D);
		    	 // 设置距离图片下端距离
		    	 numberaxis.setLowerMargin(0.15D);
	       	 		       	 
		    	 // Returns the name of the 700x300 PNG that ServletUtilities saved for this
		    	 // session.
		    	 return ServletUtilities.saveChartAsPNG((JFreeChart)chart, 700, 300, request.getSession());
	    	}
	    	else
	    		throw new Exception("无分析项");
	 }
	
	/**
	 * Finds fieldCode in session list Field_AL and returns the name at the same index in
	 * Field_Name_AL, or an empty string if it is absent.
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
	static Logger logger=Logger.getLogger(BarChartBuilder.class.getName()); 
	
}
