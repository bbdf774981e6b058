/*
 * Keeps a process-wide map from session id to IP address; all three static methods are
 * synchronized on the class, so they share one lock.
 */
package com.valbetro.qo.web;

import java.util.HashMap;

public class  sessionIP {
    static  HashMap sessions=new HashMap();


    public sessionIP() {

    }

    public static synchronized void  add( String JSESSIONID,String IP )
    {
        sessions.put(JSESSIONID, IP);
    }

    public static synchronized String  getIP(String JSESSIONID)
    {
        System.out.println("sessionIP size="+sessions.size() );
        return (String)sessions.get(JSESSIONID);
    }

    public static synchronized void remove(String JSESSIONID)
    {
        sessions.remove(JSESSIONID);
    }
}
