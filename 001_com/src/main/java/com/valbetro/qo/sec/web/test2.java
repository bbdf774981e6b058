/*
 * Collapses every run of commas in a fixed sample string to one comma and prints it, or prints the
 * exception message if anything throws.
 */
package com.valbetro.qo.sec.web;

public class test2
{

  public static void main(String[] args)
  {
    try
     {
      Object obj=null;
      Object obj2=null;
      
      String temp="a,adf,,,ab,,,,,,,,ac,,,,a";
       // One replaceAll pass only halves each run (",,,," becomes ",,"), so it repeats until no
       // ",," is left; the sample ends as "a,adf,ab,ac,a".
       while(temp.indexOf(",,")!=-1)
         temp=temp.replaceAll(",,", ",");
      System.out.println("here  "+temp);  
     }
    catch(Exception e)
    {
      System.out.println("here 4"+e.getMessage());  
    }
  }

public static String formatTime(long time) 
{
	return null;
}
}
