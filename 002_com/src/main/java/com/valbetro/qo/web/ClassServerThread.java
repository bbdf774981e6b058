/*
 * Runs as a background thread that keeps three FIFO queues of idle objects, selected by the codes
 * "V", "Query" and "Do", and ticks a counter once a second to drive periodic size logging. Callers
 * start it with startT, park objects with addIdle and take them back with getIdle, and both of
 * those do nothing unless setCache(true) was called. stopT interrupts the sleep, which ends run.
 */
package com.valbetro.qo.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClassServerThread  extends  Thread {
	static Logger log = Logger.getLogger(ClassServerThread.class.getName() ) ;
	LinkedList vQueue = new LinkedList();
	LinkedList queryQueue = new LinkedList();
	LinkedList doQueue = new LinkedList();
	int vQueueSize = 0 ;
	Object vObject = null ;
	Object elseObject = null ;
	HashMap charMap = new HashMap();
	HashMap tryMap = new HashMap();
	/**
	 * Starts at -1 so that the first increment gives 0, and the first log check comes after the
	 * two initial one-second sleeps.
	 */
	long tickCount = -1  ;
	private boolean stopped = false;
	public void setDebug( boolean ok) {
	   debugEnabled = ok ;
	}

	public void setCache( boolean ok ) {
	   cacheEnabled= ok ;
	}

	boolean cacheEnabled = false ;
	short priorityValue = 0 ;
	boolean debugEnabled  = false ;

	public void run()
	{
		try {
			sleep( 1000) ;
			while (true)
			{
				sleep(1000);
				tickCount++ ;
				// With one-second sleeps this fires at ticks 0, 30, 60 and so on, roughly every 30
				// seconds, and only while debug is on; empty queues are not logged.
				if ( tickCount%30 == 0 &&debugEnabled == true  ) {
				synchronized ( vQueue ) {
					vQueueSize = vQueue.size();
					if(vQueueSize > 0)
						log.info(" Hello from a ClassServerThread Thread!.. " + tickCount + " vservice size="+ vQueueSize );
				}
				synchronized ( doQueue ) {
					int cols = doQueue.size();
					if(cols > 0)
						log.info(" Hello from a ClassServerThread Thread!.. " + tickCount + " doservice size="+ cols);
				}
				synchronized ( queryQueue ) {
					int cols = queryQueue.size();
					if(cols > 0)
						log.info(" Hello from a ClassServerThread Thread!.. " + tickCount + " queryservice size="+ cols);
				}
				}
			}
		}
		catch (Exception ex)
		{
			// An interrupt from stopT arrives here as an InterruptedException from sleep, which
			// ends the thread.
			log.info("ClassServerThread  interrupted! "+ex);
			return;
		}
	}

	public void startT() throws Exception
	{
		start();
		//just set the priority to 5
		setPriority(5);
	}

	public synchronized void addIdle(String service_code , Object ob, Level log_level) throws Exception
	{
		// When caching is off, or the code is anything other than V, Query or Do, the object is
		// dropped without error.
		if ( cacheEnabled == false ) return ;
		LinkedList one = null ;
		if ( service_code.equals( "V") ) { one = vQueue ; }
		else
		if ( service_code.equals( "Query") ) { one = queryQueue ; }
		else
		if ( service_code.equals( "Do") ) { one = doQueue ; }
		else  return ;

		synchronized( one ) {one.addLast( ob ) ;}
	}

	public synchronized Object getIdle( String which ) throws Exception
	{
		if(cacheEnabled == false) return null ;
		Object returnCacher = null;
		LinkedList one = null ;
		if ( which.equals( "V") ) { one = vQueue ; }
		else
		if ( which.equals( "Query") ) { one = queryQueue ; }
		else
		if ( which.equals( "Do") ) { one = doQueue ; }
		else  return null ;
		try {
			// removeFirst returns the oldest parked object; on an empty queue it throws
			// NoSuchElementException, which is turned into null below.
			synchronized( one ) { return one.removeFirst() ; }
		}
        catch ( NoSuchElementException e ) { return null ; }
	}

	public void stopT () throws Exception
	{
		log.info( "ClassMsgThread begin do interrupt" );
		interrupt();
	}
}
