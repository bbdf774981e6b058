package com.valbetro.qo.web;

import com.valbetro.qo.sec.ejb.LoginInfo;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Sets the request encoding, makes sure shared application and session attributes exist, and logs
 * request parameters before passing the request on.
 */
public class CharacterEncodingFilter implements Filter
{
	/**
	 * The default character encoding to set for requests that pass through
	 * this filter.
	 */
	protected String encoding = null;
	/**
	 * The filter configuration object we are associated with.  If this value
	 * is null, this filter instance is not currently configured.
	 */
	protected FilterConfig filterConfig = null;
	/**
	 * Should a character encoding specified by the client be ignored?
	 */
	protected boolean ignoreEncoding = true;
	static Logger log = Logger.getLogger(CharacterEncodingFilter.class.getName()) ;
	HashMap noLogParams = null ;
	static long requestCount = 0 ;
	/**
	 * Take this filter out of service.
	 */
	public void destroy()
	{
		this.encoding = null;
		this.filterConfig = null;
	}

	/**
	 * Select and set (if specified) the character encoding to be used to
	 * interpret request parameters for this request.
	 *
	 * @param request The servlet request we are processing
	 * @param response The servlet response we are producing
	 * @param chain The filter chain we are processing
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet error occurs
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain)
		throws IOException, ServletException
	{
		// Conditionally select and set the character encoding to be used
		requestCount++ ;
		HttpServletRequest req = ( HttpServletRequest ) request ;
		// Entry time of the request in milliseconds, stored as a decimal string.
		request.setAttribute("_currentTime_" , String.valueOf(System.currentTimeMillis()));
		// With ignore on, the configured encoding overrides the client's; otherwise it applies
		// only when the client sent none. This must run before any getParameter call, since
		// parameters are decoded on first read.
		if (ignoreEncoding || (request.getCharacterEncoding() == null) )
		{
			String encoding = selectEncoding(request);
			if (encoding != null)
				request.setCharacterEncoding(encoding);
		}

		//check if there is ada in current application.
		DimBean ada = ( DimBean ) req.getSession().getServletContext().getAttribute( "ada");
		// Created on the first request and kept in the servlet context under "ada" for all later
		// requests.
		if ( ada== null ) {
			ada = new DimBean();
			req.getSession().getServletContext().setAttribute( "ada" , ada);
		}

		//check if there is m in current application.
		MBean m = ( MBean ) req.getSession().getServletContext().getAttribute( "m");
		if ( m == null ) {
			m = new MBean();
			req.getSession().getServletContext().setAttribute( "m" , m);
		}
		String cur_date = ( String ) req.getSession().getAttribute( "current_date");
		if ( cur_date == null ) {req.getSession().setAttribute( "current_date" , DateHelper.getCurDate());}

		int i = 0 ;
		boolean ifLOG = true ;
		String doLOG = request.getParameter( "_log_" );
		String vo_id = request.getParameter( "vo_id");
		String query_id = request.getParameter( "query_id");
		String do_id = request.getParameter( "do_id");
		String fo_id = request.getParameter( "fo_id");
		String addr = request.getRemoteAddr();
		String tempssid = req.getSession().getId();
		// The last four characters of the session id tag each log line; an id shorter than four
		// characters throws here.
		tempssid = tempssid.substring(tempssid.length() - 4);
		String uri = req.getRequestURI();
		// Drops the first path segment, e.g. "/app/x/y.do" becomes "x/y.do"; a URI with no second
		// slash gives null.
		int idx = uri.indexOf("/", 1);
		if (idx != -1)
			uri = uri.substring(idx+1, uri.length());
		else
			uri = null;
		String signature = null;
		signature = request.getParameter("signature");
		boolean bLOG = SysPara.enableBLog;
		// Logging is off when _log_ is "0", or when no id and no signature were sent, but
		// SysPara.enableBLog turns it back on.
		if ( doLOG != null && ( doLOG.equals( "0" ) ) ) ifLOG = false ;

		if ( vo_id == null && query_id == null && do_id == null && fo_id == null && signature == null ) ifLOG = false ;
		if(bLOG) ifLOG = true;  //如果要求全面记录，那么就ifLog为true
		//判断不记录的PARAM
		Enumeration enu = request.getParameterNames();

		try
		{
			// _nolog_fields_ is a comma list of extra parameter names kept out of the log for this
			// request only.
			String tdp = request.getParameter( "_nolog_fields_" );
			if(tdp == null) tdp = "";
			String[] sa = MySplit.splitComma(tdp);
			for(int nn=0;nn < sa.length; nn++)
			{
				if(noLogParams == null )
					noLogParams = new HashMap();
				noLogParams.put(sa[nn], sa[nn]);
			}
		}
		catch(Exception eee){
		}
		int showstringLength = 256;
		StringBuffer showString = null;

		while ( enu.hasMoreElements() )
		{
			// The header line is written once, before the first parameter, and only if the request
			// has at least one parameter.
			if(i++ == 0 )
			{
				if(ifLOG == true )
				{
					String pid = vo_id; if(pid == null) pid = " "; else pid = " vo_id="+pid;
					String sid = query_id; if(sid == null) sid = " "; else sid = " query_id="+sid;
					String tid = do_id; if(tid == null) tid = " "; else tid = " do_id="+tid;
					LoginInfo li = ( LoginInfo  )req.getSession().getAttribute( "LOGININFO" );
					if ( li != null )
						log.debug(requestCount+" **New from "+request.getRemoteAddr() +":" + li.code_oper + "  " + pid + sid+tid+" sid="+tempssid+" ****************************************"  );
					else
						log.debug(requestCount+" **New from "+request.getRemoteAddr()+ pid + sid+tid+" sid="+tempssid+" *****************************************"  );
				}
			}
			// Values are logged only when enableBLog is on; passwords, listed fields and the id
			// parameters are always skipped.
			String n = ( String ) enu.nextElement();
			//有部分参数，是不应该打到日志中的,如密码
			if ( n.equals( "j_password" ) || n.equals( "old_password"  ) || n.equals( "new_password" ) ||
			(noLogParams != null && noLogParams.containsKey(n)) == true ||
			n.equals( "phone_calloutb" ) ||
			ifLOG == false ||
			bLOG == false  ||
			n.equals("vo_id") || n.equals("query_id") || n.equals("do_id") ||
			(vo_id != null && vo_id.equals("sendMon") ) )
			continue;
			// Names containing "data" get a line of their own instead of joining the buffer.
			if(n.indexOf("data") != -1)
			{
				log.debug(n +":"+ request.getParameter( n ));
				continue;
			}
			if(showString == null)
				showString = new StringBuffer(showstringLength);
			showString.append(n).append(":").append(request.getParameter( n )).append(" ");
			// The buffer is flushed once it reaches 256 characters, so a line can run past that by
			// the last pair.
			if(showString.length() >= showstringLength)
			{
				log.debug(showString.toString());
				showString.setLength(0);
			}
		}
		if(showString == null) showString = new StringBuffer(showstringLength);
		// Writes whatever is left after the loop.
		if(showString.length() >= 1)
		{
			log.debug(showString.toString());
			showString = null; showString = new StringBuffer(showstringLength); //flush
		}
		// Reset so one request's exclusion list does not carry into the next.
		if(noLogParams !=null) {
			noLogParams.clear(); noLogParams = null;}
		chain.doFilter(request, response);
	}

	/**
	 * Place this filter into service.
	 *
	 * @param filterConfig The filter configuration object
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		this.filterConfig = filterConfig;
		this.encoding = filterConfig.getInitParameter("encoding");
		String value = filterConfig.getInitParameter("ignore");
		// A missing value counts as true; anything other than true or yes, in any case, lets the
		// client's encoding stand.
		if (value == null)
			this.ignoreEncoding = true;
		else if (value.equalsIgnoreCase("true"))
			this.ignoreEncoding = true;
		else if (value.equalsIgnoreCase("yes"))
			this.ignoreEncoding = true;
		else
			this.ignoreEncoding = false;
	}

	/**
	 * Select an appropriate character encoding to be used, based on the
	 * characteristics of the current request and/or filter initialization
	 * parameters.  If no character encoding should be set, return
	 * <code>null</code>.
	 * <p>
	 * The default implementation unconditionally returns the value configured
	 * by the <strong>encoding</strong> initialization parameter for this
	 * filter.
	 *
	 * @param request The servlet request we are processing
	 */
	protected String selectEncoding(ServletRequest request)
	{
		return (this.encoding);
	}
}
