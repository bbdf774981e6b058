/*
 * Builds a 3D pie chart PNG from the session's row data, with one slice per row for a single
 * measure. Unlike the other builders, it reads the rows before checking the measures parameter,
 * and it charts only the first listed measure. Slice keys are the rows' fxjd_ values, and the
 * measure's display name from getFieldName is appended to the title.
 */
package com.valbetro.qo.chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

public class PieChart3DBuilder implements ChartBuilder{
	HttpServletRequest request = null;
	public PieChart3DBuilder(HttpServletRequest request){
		this.request=request;
	}
	public String buildChart() throws Exception{
    	     Object chart = null;
    	     // 定义一个DataSet,用于名称=值的增加
    	     DefaultPieDataset dataset = null;
             try {
                 dataset = new DefaultPieDataset();
             } catch (Exception e) {}
         	// Because the rows are read first, an empty row list returns an empty string even when
         	// measures is missing.
         	ArrayList fenzu=(ArrayList)request.getSession().getAttribute("ArrayList");
        	ArrayList<MyHashMap> al=(ArrayList<MyHashMap>)fenzu.get(0);
        	
        	 if(al.size()==0)
	    		 return "";

        	ArrayList measured=new ArrayList();  
			String s_measures=request.getParameter("measures");
	    	if(s_measures!=null && s_measures.length()!=0){
		    	 String s[]=s_measures.split(",");
		    	 for(int i=0;i<s.length;i++){
		    		 measured.add(s[i]);
		    	 }
		    	 
		    	 logger.debug(new StringBuffer("PieChart3DBuilder:getFileName:").append(measured).toString()); 

		    	 // Only the first measure is charted: with measures "a,b", field b is ignored.
		    	 String field=(String)measured.get(0);
	        	
		    	String pkFieldName="fxjd_";
				for(int i=0;i<al.size();i++){
					MyHashMap mal=(MyHashMap)al.get(i);
					 String cihuiName=mal.get(pkFieldName);
	    			 
					// Rows whose fxjd_ value is "&nbsp;" or "__total__" get no slice.
					if(cihuiName.equals("&nbsp;") || cihuiName.equals("__total__"))
						continue;
					 String value=mal.get(field);
	    			 // A slice value of "25%" is stored as 0.25 and "25" as 25.0; rows sharing an
	    			 // fxjd_ value share one slice, which keeps the later row's value.
	    			 if(value.endsWith("%"))
	    				 dataset.setValue(cihuiName, Double.valueOf(value.substring(0,value.indexOf("%"))).doubleValue()/100);
	    			 else
	    				 dataset.setValue(cihuiName, Double.valueOf(value));
				}	    	    
				 // The title is the fixed text, a double hyphen, then the measure's display name;
				 // an unknown code leaves nothing after the hyphens. Legend and tooltips are on,
				 // URLs off.
				 chart=ChartFactory.createPieChart3D("3D饼图分析"+"--"+getFieldName(field),dataset,
			                            true,true,false);
	            ((JFreeChart)chart).setBackgroundPaint(new Color(230,237,249));
		    	// createPieChart3D builds a PiePlot3D, which makes this cast hold.
		    	PiePlot3D  piePlot3D  =  (PiePlot3D)((JFreeChart)chart).getPlot();
	            piePlot3D.setBackgroundPaint(new Color(230,237,249));
		          
	             //饼图中无数据时，显示的内容     
	            piePlot3D.setNoDataMessage("No data available");         
	            //设置（在x轴上的）初始偏移值
	            piePlot3D.setStartAngle(270D);
	            // 设置旋转方向为顺时针
	            piePlot3D.setDirection(Rotation.CLOCKWISE);
	            // 设置透明度（1 是不透明 ， 0是完全透明）
	            piePlot3D.setForegroundAlpha(0.5F);
	    	   	// Saves a 700x300 PNG for this session and returns its file name.
	    	   	return ServletUtilities.saveChartAsPNG((JFreeChart)chart, 700, 300, request.getSession());  
	    	}
	    	else
	    		throw new Exception("无分析项");

	}
	/**
	 * Maps a code to a display name through matching positions in the session lists Field_AL and
	 * Field_Name_AL, returning an empty string when there is no match.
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
	static Logger logger=Logger.getLogger(PieChart3DBuilder.class.getName()); 

}
