/*
 * Draws the session's row data as a line chart PNG with one line per requested measure. Measure
 * codes come from the comma-separated measures parameter and are named through getFieldName. Each
 * row's fxjd_ value becomes a point on the category axis. After the dataset is filled, the legend,
 * axes and up to three dashed series strokes are set, and the image is saved through
 * ServletUtilities.
 */
package com.valbetro.qo.chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;

public class LineChartBuilder implements ChartBuilder {
	HttpServletRequest request = null;
	public LineChartBuilder(HttpServletRequest request){
		this.request=request;
	}
	public String buildChart() throws Exception{
		 Object chart=null;
		 String pkFieldName="fxjd_";
    	 DefaultCategoryDataset dataset=new DefaultCategoryDataset() ;
    	 ArrayList<String> al_field=new ArrayList<String>();
    	 
    	 String measures=request.getParameter("measures");
    	// Without measures nothing is read from the session; the else branch throws instead.
    	if(measures!=null && measures.length()!=0){
	    	 String s[]=measures.split(",");
	    	 for(int i=0;i<s.length;i++){
	    		 al_field.add(s[i]);
	    	 }
	    	 
	    	 logger.debug(new StringBuffer("LineChartBuilder:getFileName:").append(al_field).toString()); 
	    	
	    	
	    	    	 
	    	 ArrayList fenzu=(ArrayList)request.getSession().getAttribute("ArrayList");
	    	 // The rows come from the first element of the session "ArrayList" list.
	    	 ArrayList<MyHashMap> al=(ArrayList<MyHashMap>)fenzu.get(0);
	    	 
	    	 // No rows means an empty string is returned and no image is written.
	    	 if(al.size()==0)
	    		 return "";
	    	 
	    	 for(int i=0;i<al_field.size();i++){
	    		 String fieldName=al_field.get(i);
	    		 for(int j=0;j<al.size();j++){
	    			 MyHashMap mal=(MyHashMap)al.get(j);
	    			
	    			 String cihuiName=mal.get(pkFieldName);
	    			 // Rows whose fxjd_ value is "&nbsp;" or "__total__" never become categories.
	    			 if(cihuiName.equals("&nbsp;") || cihuiName.equals("__total__"))
	    				 continue;
	    			 // The row must hold this measure as text; "30%" is charted as 0.3 and "30" as
	    			 // 30.0.
	    			 String value=mal.get(fieldName);
	    			 
	    			 if(value.endsWith("%"))
	    				 dataset.setValue(Double.valueOf(value.substring(0,value.indexOf("%"))).doubleValue()/100, getFieldName(fieldName), cihuiName);
	    			 else
	    				 dataset.setValue(Double.valueOf(value), getFieldName(fieldName), cihuiName);
	    		 }
	    	 }
	    	 
	    	 // The legend flag is true, which makes getLegend non-null for the cast that follows.
	    	 chart = ChartFactory.createLineChart("线图分析","分析项",  "分析值",  dataset, PlotOrientation.VERTICAL, true, true, false);
	       	 StandardLegend standLegend=(StandardLegend)((JFreeChart)chart).getLegend();
	//    	 标记出图例(shape) 	
	    	 logger.debug(new StringBuffer("dataset legend ").append(standLegend).toString()); 
	       	// Legend entries show each series' shape and line sample, with shapes enlarged 1.5
	       	// times along both axes.
	       	standLegend.setDisplaySeriesShapes(true);
	       	standLegend.setShapeScaleX(1.5);
	       	standLegend.setShapeScaleY(1.5);
	       	standLegend.setDisplaySeriesLines(true);
	
	       	 ((JFreeChart)chart).setBackgroundPaint(new Color(230,237,249));
	       	 CategoryPlot categoryPlot = ((JFreeChart)chart).getCategoryPlot();
	       	 categoryPlot.setBackgroundPaint(new Color(230,237,249));
	       	 categoryPlot.setDomainGridlinePaint(Color.white);
	       	 categoryPlot.setRangeGridlinePaint(Color.white);
	       	 NumberAxis numberaxis = (NumberAxis)categoryPlot.getRangeAxis();
	       	 numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	       	 // Zero stays inside the value range even when every value is far above it.
	       	 numberaxis.setAutoRangeIncludesZero(true);
	       	 // Adds 20 percent of the data range as space above the highest point.
	       	 numberaxis.setUpperMargin(0.2D);
	       	 numberaxis.setVerticalTickLabels(true);//显示 Y轴刻度 
	       	 // Category labels rise at pi/8 radians (22.5 degrees).
	       	 categoryPlot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.39269908169872414D));
	   
	       	 
	       	// 设定点上显示数字
			LineAndShapeRenderer lineandshaperenderer = (LineAndShapeRenderer)categoryPlot.getRenderer();
		     // 利用实线段来区分多条折线
			lineandshaperenderer.setSeriesStroke(0, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,1.0f,new float[] { 10.0f, 6.0f }, 0.0f));
			// Series 0 uses 10-unit dashes with 6-unit gaps, series 1 uses 6 and 6, and series 2
			// uses 2 and 6. A fourth or later measure keeps the renderer's default stroke.
			lineandshaperenderer.setSeriesStroke(1, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,1.0f,new float[] { 6.0f, 6.0f }, 0.0f));
			lineandshaperenderer.setSeriesStroke(2, new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,1.0f,new float[] { 2.0f, 6.0f }, 0.0f));
			//设定图上项显示数值,如果不加这个,图上项只是实心点，没有其它提示信息
			lineandshaperenderer.setItemLabelsVisible(true);
			// Positive and negative values use the same default ItemLabelPosition.
			lineandshaperenderer.setPositiveItemLabelPosition(new ItemLabelPosition());
			lineandshaperenderer.setNegativeItemLabelPosition(new ItemLabelPosition());
			
	       	 // Returns the file name of the 700x300 PNG saved for this session.
	       	 return ServletUtilities.saveChartAsPNG((JFreeChart)chart, 700, 300, request.getSession());
    	}
    	else
    		throw new Exception("无分析项");
	 }
	/**
	 * Returns the Field_Name_AL entry at the index where Field_AL holds fieldCode, or an empty
	 * string when no entry matches.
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
	static Logger logger=Logger.getLogger(LineChartBuilder.class.getName()); 
	
}
