/*
 * Declares displayTime, which returns null, and a main whose try block only assigns two null
 * locals.
 */
package com.valbetro.qo.chart;

public class test2 {
    
    public static String displayTime(long ms) {
        return null;
    }
    
    public static void main(String[] arg) {
    	try {
    		Object clazz=null;
    		Object m=null;
    	} catch (Exception e) {
    		System.out.println("here 4" +e.getMessage());
    	}

    }
}
