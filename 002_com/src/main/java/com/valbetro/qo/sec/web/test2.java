/*
 * Holds a static displayTime that returns null and a main whose try block only declares two null
 * locals.
 */
package com.valbetro.qo.sec.web;

public class test2 {
    public static String displayTime(long millis){
        return null;
    }

    public static void main(String argv[])
    {
        try
        {
            Object obj = null;
            Object obj1 = null;
        } catch(Exception e)
        {
            System.out.println("here 4" +e.getMessage());
        }

    }
}
