/*
 * Small static helpers for formatting a millisecond timestamp and expanding a numeric range, plus
 * a main method that calls them and fills a Template.
 */
package com.valbetro.qo.web;

import java.util.Properties;

import javax.naming.Context;

public  class test2 {

   /**
    * Inserts hyphens before the last six and last three digits, e.g. 1234567890 becomes
    * 1234-567-890; values with fewer than six digits make substring throw.
    */
   public  static String displayTime(long t)
    {
         String strT=String.valueOf(t);
         strT=strT.substring(0,strT.length()-6)+"-"+strT.substring(strT.length()-6,strT.length()-3)+"-"+strT.substring(strT.length()-3);
        return strT;
    }
  /**
   * Expands start-end into the joined numbers, e.g. 1-10 with a comma gives 1,2,...,10; a string
   * with no hyphen comes back unchanged, a start above the end gives an empty string, and a
   * leading minus is taken as the separator, so parsing throws NumberFormatException.
   */
  public static String  hyphenToString(String hyphStr,String spliter)//1-10 ,分割
  {
      if (hyphStr==null) return null;
      if (hyphStr.indexOf("-")==-1) return hyphStr;
    int nstart=Integer.valueOf(hyphStr.substring(0,hyphStr.indexOf("-")));
    int nend=Integer.valueOf(hyphStr.substring(hyphStr.indexOf("-")+1));

    String ret="";

    for (int i=nstart;i<=nend;i++)
    {
        if (i==nstart) ret=ret+i;
        else ret=ret+spliter+i;
    }

    return ret;

  }

      public static void  main(  String[] args )
      {
              try{
                      System.out.println(   "--------------------------"  +hyphenToString("1-10",","));
                      	String strSmsContent="";
                      java.sql.Connection  con=null;
                        Properties properties = new  Properties();
                        long t=System.currentTimeMillis();
                        System.out.println("here1 "+ t+" "+displayTime(t));

                      properties.put(Context. INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
                      properties.put(Context. PROVIDER_URL, "t3://192.168.0.102:7001");
                       properties.put(Context. SECURITY_PRINCIPAL , "weblogic");
                     properties.put(Context. SECURITY_CREDENTIALS , "<password>");
                			System.out.println( "here 3" );

				Template t1=new Template();


				t1.setTemplFile("c:\\ord_create.txt",   strSmsContent     );
					t1.setKeyValue("id_order",  "2001");
					t1.setKeyValue("contact", "张先生");

					t1.setLoopKeyValue("name_goods", "酒");
					t1.setLoopKeyValue("quantity", "1");

					t1.setLoopKeyValue("name_goods", "唐");
					t1.setLoopKeyValue("quantity", "2");

				System.out.println( t1.getText());
                        System.out.println(  "--------------------------" );

                    String str="尊敬的张先生您好，您的订单2001已经提交，内容为D%name_goods%(%quantity%),D，相关客服人员会尽快和您联系，感谢您";
                    String regex="{%name_goods%,%quantity%}";
                       // \Q with no closing \E makes the whole pattern literal, so the braces and
                       // percent signs are matched as plain text.
                       str=str.replaceAll("\\Q"+regex,"酒(1),唐(2),");

              }catch( Exception e)
              {  System.out.println(  "here 4"+e.getMessage() );   }

          }
}
