/*
 * displayTime returns null for any input, and main only assigns two null locals and produces no
 * output.
 */
package com.valbetro.qo.fo.ejb;

public class test2{
	public static String displayTime(long time) {
    	  return null;
    }

    public static void main(String args[]){
    	    	
	   try{
	      	 Object o = null;
	      	 Object p=null;
	   }
	   catch(Exception e){
	      System.out.println("here 4" + e.getMessage());
	   }
    	
    }
    
}
