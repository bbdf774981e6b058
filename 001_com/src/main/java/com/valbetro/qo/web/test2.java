/*
 * Two static string helpers that share no state, plus a main that calls CPhone.init and
 * CPhone.toCPhone and prints the result or the exception message.
 */
package com.valbetro.qo.web;

public class test2 {
   /**
    * Splits the decimal digits into head, 3 and 3, joined by hyphens. For example, 1234567890
    * becomes "1234-567-890". Fewer than six digits make substring throw.
    */
   public static String displayTime(long date) {
      String dd = String.valueOf(date);
      String time= new StringBuffer(dd.substring(0,dd.length()-6)).append("-").append(dd.substring(dd.length()-6,dd.length()-3)).append("-").append(dd.substring(dd.length()-3)).toString();
      return time;
   }

   /**
    * Example: "3-6" with "," gives "3,4,5,6". When from exceeds to, it returns "". Non-numeric
    * parts throw NumberFormatException.
    */
   public static String hyphenToString(String hy,String splitc) {
      // 将 "from-to" 展开为以 splitc 分隔的整数序列
      if (hy == null) return null;
      if (hy.indexOf("-") == -1) return hy;
      int from = Integer.valueOf(hy.substring(0,hy.indexOf("-"))).intValue();
      int to = Integer.valueOf(hy.substring(hy.indexOf("-")+1)).intValue();
      String narea = "";
      for (int i = from ; i <= to ; i ++) {
         if (i==from) narea = new StringBuffer(narea).append(i).toString();
         else narea = new StringBuffer(narea).append(splitc).append(i).toString();
      }
      return narea;

   }

   public static void main(String[] args) {
      try{
         System.out.println("------------------------- 11");
         CPhone.init(1);
         String dd = CPhone.toCPhone("22222222");
         System.out.println("--------------------------"+dd);
      }
      catch (Exception e ) {
         System.out.println("here 4"+e.getMessage());
      }
   }

 }
