/*
 * Servlet listener that tracks live sessions and, when the web app starts, sets up SysPara and a
 * logging timer. Session creation and destruction add or remove the last four characters of the
 * session id in a shared list and adjust a counter, both under one lock. Debug output appears only
 * when SysPara.enableBLog is set. contextInitialized loads system parameters and starts a task
 * that logs the counter every three minutes, and contextDestroyed cancels that timer.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.SysPara;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionScanner implements HttpSessionListener,ServletContextListener {
	
	int sessionCount=0;

    static Logger logger = Logger.getLogger(SessionScanner.class.getName());
    
    private List sessionIds = new LinkedList();
    /**
     * Guards both sessionIds and sessionCount; the timer task is handed the same lock.
     */
    public Object lock= new Object ();
    private Timer timer;
    
    static class SessionLogTask extends TimerTask {
    	final SessionScanner scanner;
    	private List ids;	
    	private Object lock;
	   	public SessionLogTask(SessionScanner scanner,List ids,Object lock) {
	   		this.scanner=scanner;
	   		this.ids=ids;
	   		this.lock=lock;
	   	}

		public void run() {
				if(SysPara.enableBLog)
		   		 logger.debug("session监听, count="+scanner.sessionCount);
		}
		 
	}

	public void sessionCreated(HttpSessionEvent se) {
		String id = se.getSession().getId();
		String entileid=id;
		// Only the last four characters are kept, so two sessions can map to the same suffix and
		// the list then holds duplicates.
		id=entileid.substring(id.length()-4);
		int c=0;
			synchronized(lock)
			{
				sessionIds.add(id);;
				c=sessionIds.size();
			}
			
			// sessionCount is updated in a separate locked section, so under concurrent events it can
			// briefly disagree with the list size.
			synchronized(lock) { sessionCount++; }
			
		if(SysPara.enableBLog)
				logger.debug("session监听,新创建  count="+sessionCount+"  size="+c
									+" sid="+id
									);
	}
	
	
	public void sessionDestroyed(HttpSessionEvent se) {
		
	String id = se.getSession().getId();
		id=(id.substring(id.length()-4));
		int c=0; 
			synchronized(lock)
			{
			  // List.remove drops just the first equal suffix, so duplicates go one per destroyed
			  // session.
			  sessionIds.remove(id);
				c=sessionIds.size();
				// When the remaining size is a positive multiple of ten, such as 10 or 20, every
				// stored suffix is logged.
				if(c%10==0 && c>=10)
				{
					for(int i=0;i<c;i++)
					{
						String oid=(String)sessionIds.get(i);
						if(SysPara.enableBLog)
								logger.debug("session \u5185\u5b58 sid="+oid);
					}
				}
			}
			
			synchronized(lock) { sessionCount--; }

		if(SysPara.enableBLog)
		  	logger.debug("session监听,销毁  count="+sessionCount+ " size="+c
		  							+" sid="+id
		  							);
		
	}
	
	public void contextInitialized(ServletContextEvent sce) {
		System.out.println("contextInitialized..............");
		try {
			// Failures here are only logged; the timer below still starts.
			new SysPara(sce.getServletContext());
			SysPara.reload();
			if (SysPara.ifCPhone)
				CPhone.init(SysPara.cphoneMode, SysPara.cphoneKey);
		} catch (Exception e) {
			logger.error("SysPara load error " + e.getMessage());
		}
		 
		timer = new Timer();
		// First run immediately, then every 180000 ms, which is three minutes.
		timer.schedule(new SessionLogTask(this,sessionIds,lock),0L,180000L);

	}

	public void contextDestroyed(ServletContextEvent sce) {
		logger.debug("contextDestroyed......");
		if (timer != null)
			timer.cancel();
		
	}

}
