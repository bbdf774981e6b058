/*
 * Static pass-throughs exposing SnServer.nextKeyFromDb and SnServer.isLocalServer to the web layer
 * with no added logic.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.SnServer;

import org.apache.log4j.Logger;

public class SnServerW
{
    static Logger logger = Logger.getLogger(SnServerW.class.getName());
    
    public static long getNewValueReq(String in) throws Exception
    {
        return SnServer.nextKeyFromDb(in);
    }
    
    public static boolean isMainLCall() throws Exception
    {
        return SnServer.isLocalServer();
    }

}
