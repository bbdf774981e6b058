/*
 * Holds per-instance controllers that are created on first request, plus two static maps shared by
 * every instance: a named-object registry and a server table keyed by address. Each getter builds
 * its controller lazily and keeps it until destroy resets some of them, while the static maps
 * outlive any instance.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoController;
import com.valbetro.qo.fo.FoController;
import com.valbetro.qo.sec.ejb.SignOnController;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class BeanManager {
	public QueryController queryctl = null ;
	private SignOnController signOnController = null ;
	private DoController doController = null ;
	private DCW dcw = null;
	private FoController fileController = null ;
    static Logger log = Logger.getLogger(BeanManager.class.getName()) ;
    /**
     * Shared by all instances and has no locking of its own, unlike hp below.
     */
    static HashMap beans = new HashMap();
    
    public static HashMap hp = new HashMap();
    public static void clear() {
	    beans.clear();
	}

    public static Object getBean(String name) {
		return beans.get(name);
	}

	public static void setBean(String name, Object bean) {
        beans.put(name, bean);
    }

	public static Object getServerByName(String ip) {
		synchronized(hp)
		{
			return hp.get(ip);
		}
	}

	/**
	 * Returns the server previously stored under this address, or null if there was none, because
	 * the put result is passed straight through.
	 */
	public static Object addServerByName(String ip, Object server) {
		synchronized(hp)
		{
			return hp.put(ip, server);
		}
	}

	public QueryController getQueryController(){

	    // If the constructor throws, the error is logged and null is returned, and the next call
	    // tries again.
	    if ( queryctl == null ) try {
		  queryctl = new QueryController();
	    }
	    catch(Exception e) {
		log.error("Couldn't create query controller."+e.getMessage());
	    }
	    return queryctl;
	}

	public SignOnController getSignOnController(){

	    if ( signOnController == null ) try {
		  signOnController = new SignOnController();
	    }
	    catch(Exception e) {
		log.error("Couldn't create signon controller."+e.getMessage());
	    }
	    return signOnController;
	}

	public DoController getDoController(){

	    if ( doController == null ) try {
		  doController = new DoController();
	    }
	    catch(Exception e) {
		log.error("Couldn't create signon controller."+e.getMessage());
	    }
	    return doController;
	}

	public DCW getDCW(){

	    if ( dcw == null ) try {
		  dcw = new DCW();
	    }
	    catch(Exception e) {
		log.error("Couldn't create dcw."+e.getMessage());
	    }
	    return dcw;
	}

	public FoController getFileController()
	{
		if (fileController == null) try
		{
			fileController = new FoController();
		}
		catch(Exception e) {
			log.error("Couldn't create file controller."+e.getMessage());
		}
		return fileController;
	}

	/**
	 * Only the query, sign-on and do controllers are reset, so their getters build new ones next
	 * time; the DCW and file controller are kept.
	 */
	public void destroy(){

	    queryctl = null ;
	    signOnController = null ;
	    doController = null ;

	}

}
