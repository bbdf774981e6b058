/*
 * Splits a string into tokens, where each cased letter or digit stands alone and each run of other
 * characters becomes one token, printing every token as it goes. main runs it on a few mixed
 * samples.
 */
package com.valbetro.qo.query.ejb;

import java.util.ArrayList;

public class test2 {

    public test2() {
    }
    public static String displayTime(long milliseconds) {
          return null;
    }
   /**
    * This list is shared by all calls: string2AL clears it and returns this same list, so a caller
    * that keeps the result sees it replaced by the next call.
    */
   public static ArrayList tokenList=new ArrayList();
   public static ArrayList string2AL(String s) {
        tokenList.clear();
        String so ="";
        for(int i=0;i<=s.length()-1;i++){
            String s2= s.substring(i,i+1);
            // Characters without case, such as CJK ideographs, are neither lower- nor upper-case,
            // so they join the run in so rather than standing alone.
            if( Character.isLowerCase(s2.charAt(0))|| Character.isUpperCase(s2.charAt(0))|| Character.isDigit(s2.charAt(0)))
            {
                if(so.length()>0) {
                     System.out.println(so);
                     tokenList.add(so);
                     so="";
                  }
                System.out.println(s2);
                tokenList.add(s2);
            }
            else {
                 so =so+ s2;
            }
        }//endfor
         if(so.length()>0) {
           System.out.println(so);
           tokenList.add(so);
           so="";
        }
        return tokenList;
    }
   public static void main(String[] args) {
       try {
            java.sql.Connection conn = null;
            java.sql.ResultSet rs=null;
            test2 test = new test2();
            String s;
            s= "完2删2";
            string2AL(s);
            System.out.println("......");
            s= "完删2b";
            string2AL(s);
            System.out.println("......");
            s= "完删好b";
            string2AL(s);
            System.out.println("......");
            s= "删好b222";
            string2AL(s);

            System.out.println("......"+"你好你好".substring(2+2));
        }
        catch (Exception e) {
            System.out.println("here 4" + e.getMessage());
        }
       }
}
