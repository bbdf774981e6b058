/*
 * Stores key-value pairs in one of two modes fixed at construction: a HashMap by default, or, when
 * built with true, an ArrayList of Entry pairs that keeps insertion order and allows duplicate
 * keys. Reads, removals and take-and-remove all go to whichever store the mode chose, and list
 * access is synchronized on the list.
 */
package com.valbetro.qo.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DataBean implements Serializable
{
	public class Entry implements Serializable {
	    String key ;
	    Object value ;
	}

	HashMap mainhm = null ;
	ArrayList list = null ;
	boolean ifList = false ;
	static Logger log = Logger.getLogger(DataBean.class.getName()) ;
	/**
	 * Empties and drops both stores; the mode flag is left as it was.
	 */
	public void over() {
		if ( mainhm != null ) mainhm.clear();
		if( list != null) list.clear();
	    mainhm = null ;
	    list = null ;
	}

	public DataBean() {	try{	mainhm = new HashMap(); } catch(Exception e) {}; }
	public DataBean( boolean f ) {
	    try{
		ifList = f ;
		if ( ifList) list = new ArrayList(); else mainhm = new HashMap();
	    } catch(Exception e) {}; }

	/**
	 * In list mode the scan runs from the end, so the latest entry with key k goes: after
	 * setData("a",1) and setData("a",2), removeData("a") leaves 1.
	 */
	public void removeData( String k ) {
	    if ( ifList) {
	    synchronized( list ) {
		int flag = 0 ;
		int flows = list.size();
		for( short i=0;i<flows;i++)
		{
		    Entry en = ( Entry ) list.get( flows-i-1);
		    if ( en.key.equals(k) ) { list.remove(flows-i-1); return ; }
		}
	    }
	    }
	    else {
		mainhm.remove(k);
	    }
	}

	/**
	 * In list mode it returns and removes the earliest match, so that same sequence yields 1; in
	 * map mode it is getData then removeData, giving null if k is absent.
	 */
	public Object fetchData( String k ) {
	    if ( ifList) {
	    synchronized( list ) {
		int flag = 0 ;
		int flows = list.size();
		for( short i=0;i<flows;i++)
		{
		    Entry en = ( Entry ) list.get( i);
		    if ( en.key.equals(k) ) { list.remove(i); return en.value ; }
		}
		return null ;
	    }
	    }
	    Object t = getData( k);
	    removeData(k);
	    return t ;
	}

        public Object getData( String k ) {
            Object the = null ;
            try {
		if ( ifList) {
		 synchronized( list ) {
			int flag = 0 ;
			int flows = list.size();
			for( short i=0;i<flows;i++)
			{
			    Entry en = ( Entry ) list.get( i);
			    if ( en.key.equals(k) ) { return en.value ; }
			}
			return the ;
		    }
		}
		the = mainhm.get(k);
	    }
	    catch( Exception e) {}
	    return the ;
	}
	
	public Object setData( String k , Object va ) {
	    try {
		// A null value is never stored; the call returns null and leaves existing data unchanged.
		if ( va == null) return null ;
		if ( ifList )
		{
		    synchronized( list ) {
			Entry en = new Entry();
			en.key = k ; en.value = va ;
			list.add(en); return en.value ;
		    }
		}
		mainhm.put( k , va ) ;
	    }
	    catch( Exception e) {}
	    return va ;
	}
}
