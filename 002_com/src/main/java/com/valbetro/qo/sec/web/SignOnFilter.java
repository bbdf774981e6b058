/*
 * Servlet filter that, for each request, writes an operation log entry, handles logon and logoff,
 * checks role authorization, throttles frequent JSP hits, and either passes the request on or
 * sends it to the sign-on page. init reads the sign-on page, error page, optional application
 * login class, start page and the resource and request-type maps from /WEB-INF/signon-config.xml,
 * and doFilter consults them on every request. State is shared through the session: attemptLogon
 * sets the j_signon Boolean and the LOGININFO object, validateAuthorization, validateLogon and
 * saveOperLog read them, and signOff removes them. A successful logon moves every session
 * attribute into a freshly created session before the new logon state is stored.
 */
package com.valbetro.qo.sec.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.sec.ejb.LoginInfo;
import com.valbetro.qo.sec.ejb.SignOnController;
import com.valbetro.qo.sec.ejb.SignOnControllerI;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.MonCtrl;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.Crypt;
import com.valbetro.util.Substr;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 登陆过滤器：处理登陆、注销、授权验证、受保护资源的访问控制以及操作日志记录。
 */
public class SignOnFilter implements Filter
{
	/**
	 * Compared against targetURL, the request path after its first segment, so a request to
	 * "/app/logon" yields "logon" and enters the logon branch of doFilter.
	 */
	public static final String LOGON_PATH = "logon";
	public static final String SIGNOUT_PATH = "j_signout";
	public static final String USERNAME_PARAM = "j_username";
	public static final String PASSWORD_PARAM = "j_password";
	public static final String REMEMBER_USERNAME_PARAM = "j_remember_username";
	public static final String SIGNON_USERNAME_ATTR = "j_signon_username";
	public static final String SIGNON_ATTR = "j_signon";
	public static final String ORIGINAL_URL_ATTR = "j_signon_original_url";
	public static final String CREATE_USER_PARAM = "j_create_user";
	/**
	 * Cookie holding the URL-encoded user name, written when the remember-user parameter is
	 * present and expired otherwise.
	 */
	public static final String SIGNON_COOKIE = "bp_signon";
	public static final String AREA_PATTERN = "area_pattern";
	public static final String AREA2_PATTERN = "area2_pattern";
	public static final String AREA3_PATTERN = "area3_pattern";
	public static final String AREA4_PATTERN = "area4_pattern";
	public static final String AREA_LOGON = "area_logon";
	public static final String AREA2_LOGON = "area2_logon";
	public static final String AREA3_LOGON = "area3_logon";
	public static final String AREA4_LOGON = "area4_logon";
	public static final String AREA_LEVEL = "area_level";

	/**
	 * Values are ProtectedResource entries; doFilter matches their pattern against targetURL
	 * either exactly, ignoring case, or as a suffix when the pattern starts with "*".
	 */
	private HashMap protectedResources;
	/**
	 * Patterns here match in isUnprotectedUri by equality, by prefix (a folder such as "images/")
	 * or by a "*" suffix.
	 */
	private HashMap unProtectedResources;
	/**
	 * Keys are request attribute or parameter names; matchesUnprotectedRequestValue looks each one
	 * up on the request.
	 */
	private HashMap unprotectedRequestTypes;
	/**
	 * Keys are a type name joined directly to a trimmed value, e.g. type "vo_id" with value
	 * "login" is looked up as "vo_idlogin".
	 */
	private HashMap unprotectedRequestValues;

	private FilterConfig filterConfig = null;
	private String signOnErrorPage = null;
	private String signOnPage = null;
	private String appLoginClass = null;
	/**
	 * Shared by every request through this filter instance; it is replaced whenever doFilter or
	 * attemptLogon load appLoginClass, and validateLogon only calls isLogon once it has been set.
	 */
	private Object appLoginInstance = null; //SignOnControllerI
	private String appStartPage = null;

	Substr chunker = new Substr("");

	/**
	 * Guards the verbose debug logging; doFilter also logs JSP paths when SysPara.enableBLog is
	 * set, whatever this flag is.
	 */
	boolean debugEnabled = false;

	static Logger LOG =
			Logger.getLogger(SignOnFilter.class.getName());

	// ---------------------------------------------------------- Public Methods

	/**
	 * Initializes the filter.
     * <p>
     * 关于Config的说明only the servlet destroy method can possibly set the config variable back to null
	 * @param filterConfig the filter configuration.
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		// Kept so doFilter, signOff and validateLogon can reach the ServletContext to forward to
		// the sign-on page.
		this.filterConfig = filterConfig;
		SignOnConfig config = null;

		try
		{
			URL url = filterConfig.getServletContext().getResource("/WEB-INF/signon-config.xml");
			// All settings come from this one file; when the URL is malformed only the error is
			// logged, and every field keeps its null default.
			config = new SignOnConfig(url);

			signOnErrorPage = config.getSignOnErrorPage();
			signOnPage = config.getSignOnPage();
			appLoginClass = config.getAppLoginClass();
			appStartPage = config.getAppStartPage();

			protectedResources = config.getProtectedResources();
			unProtectedResources = config.getUnProtectedResources();

			unprotectedRequestTypes = config.getUnprotectedRequestTypes();
			unprotectedRequestValues = config.getUnprotectedRequestValues();

		}
		catch (MalformedURLException ex)
		{
			LOG.error("SignonFilter: malformed URL exception: " + ex);
		}

	}

	/**
	 * Destroys the filter.
	 */
	public void destroy()
	{
		filterConfig = null;

	}

	/**
	 * Method called by the servlet container to let the filter process a request.
	 *
	 * @param request The servlet request.
	 *
	 * @param response The servlet response.
	 *
	 * @param chain The filter chain.
	 *
	 * @exception IOException When an i/o error occurs during execution.
	 *
	 * @exception ServletException When a servlet error occurs during execution.
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response,
	                     final FilterChain chain)
			throws IOException, ServletException
	{
		//写操作日志
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;

		// Runs before any routing, so logon, logoff and rejected requests are logged too;
		// saveOperLog catches its own exceptions, so a logging failure never stops the request.
		saveOperLog(request);

		String currentURL = httpReq.getRequestURI();
		// Searching from index 1 skips the leading slash and finds the end of the first segment,
		// e.g. "/app/jsp/main.jsp" gives slashPos 4 and targetURL "jsp/main.jsp"; "/app" has no
		// second slash and leaves targetURL empty.
		int slashPos = currentURL.indexOf("/", 1);
		String targetURL = "";

		if (slashPos != -1)
		{
			targetURL = currentURL.substring(slashPos + 1, currentURL.length());
		}

		// Without a sysId parameter the value stays "0", which never satisfies the logon condition
		// below.
		String clientSysId = "0"; //来自其他T软件系统调用
		if (httpReq.getParameter("sysId") != null)
		{
			clientSysId = httpReq.getParameter("sysId");
		}
		if (debugEnabled)
		{
			LOG.debug("****** SignOnFilter here signon 1,currentURL=" + currentURL + " targetURL=" + targetURL + " clientSysId " + clientSysId);
		}

		// The logon branch needs the exact path "logon" and a sysId of "8888" or this system's own
		// id; a logon request with any other sysId falls through to the ordinary protection checks
		// below.
		if (targetURL != null && targetURL.equals(LOGON_PATH) && (clientSysId.equals("8888") || clientSysId.equals(String.valueOf(SysPara.getId()))))
		{   //8888代表外挂或者其他T软件系统调用

			//3)把登陆人信息保存session中
			boolean isOutApp = true;
			// A missing referer leaves isAutoLogin false; only a referer containing
			// "loginAuto.jsp" sets it true.
			String referer = httpReq.getHeader("referer");
			if (debugEnabled)
			{
				LOG.debug("SignOnFilter here signon ,referer=" + referer);
			}

			boolean isAutoLogin = false;
			if (referer != null)
			{
				if (referer.indexOf("loginAuto.jsp") == -1)
				{
					isAutoLogin = false;
				}
				else
				{
					isAutoLogin = true;
				}
			}
			String oper = httpReq.getParameter("j_username");
			String password = httpReq.getParameter("j_password");
			//定制的登陆界面
			String formStyle = httpReq.getParameter("j_ch");
			String operLogUrl = null;
			try
			{
				// The class is loaded through the thread's context class loader and a new instance
				// is made on every logon request; that instance also becomes appLoginInstance for
				// later validateLogon calls.
				if (appLoginClass != null && appLoginClass.trim().length() > 0)
				{
					Class loginClass = (java.lang.Thread.currentThread().getContextClassLoader().loadClass(appLoginClass));
					if (debugEnabled)
					{
						LOG.debug("****** appLoginClass =" + appLoginClass);
					}
					Object loginInstance = (Object) loginClass.newInstance();
					appLoginInstance = loginInstance;

					if (debugEnabled)
					{
						LOG.debug("****** appLoginClass  userName=" + oper);
					}
					// A non-empty URL returned for this user sends the logon to that address
					// instead of authenticating here.
					operLogUrl = ( (SignOnControllerI) loginInstance).getLoginUrl(oper);
					LOG.debug("---------------SignOnFilter here begin operLogUrl "+operLogUrl);
				}
			}
			catch (Exception ex)
			{
				// Any failure loading the class or asking for the URL is only logged, leaving
				// operLogUrl null so the logon continues locally.
				LOG.error("getConfigByoper " + oper + " error " + ex);
			}

			if (debugEnabled)
			{
				LOG.debug("SignOnFilter here begin validate: targetURL=" + targetURL + "  [" + oper + "]");
			}
			// A request whose referer is loginAuto.jsp is always authenticated locally, even when
			// a login URL was returned.
			if (isAutoLogin == false && operLogUrl != null && operLogUrl.trim().length() > 0) //重定向
			{
				//需要自动数据加密
				String ifEncrypt = "false";
				// If encryption throws, the plain password is sent and j_password_ifencrypt stays
				// "false".
				String password2 = password;
				try
				{
					password2 = com.valbetro.util.Crypt.encrypt(com.valbetro.util.Crypt.getKey(), password);
					ifEncrypt = "true";
				}
				catch (Exception exDecrypt)
				{
					//不用报错吧
				}
				// sysId=8888 is one of the two values that the logon branch above accepts.
				// String.valueOf turns a missing parameter into the text "null" before encoding,
				// and URLEncoder turns a space into "+".
				String operLogUrl2 = operLogUrl + "?sysId=8888&j_username=" + URLEncoder.encode(String.valueOf(oper), "UTF-8") + "&j_password=" + URLEncoder.encode(String.valueOf(password2), "UTF-8") + "&j_password_ifencrypt=" + ifEncrypt + "&j_ch=" + URLEncoder.encode(String.valueOf(formStyle), "UTF-8");

				if (debugEnabled)
				{
					// Only the base URL is logged, not the query string carrying the credentials.
					LOG.debug("SignOnFilter sendRedirect to " + operLogUrl);
				}
				httpResp.sendRedirect(operLogUrl2);
				return;
			}

			// attemptLogon always ends with a forward or redirect of its own, so the chain is not
			// called afterwards.
			attemptLogon(request, response, chain);
			if (debugEnabled)
			{
				LOG.debug("登陆成功 validateSignOn ok");
			}
			return;

		}

		if (debugEnabled)
		{
			// getSession() creates a session when the request has none, so every request reaching
			// this point has one.
			LOG.debug("SignOnFilter here targetURL=" + targetURL + " session=" + getSessionSuffix(httpReq.getSession().toString()) + " id=" + httpReq.getSession().getId() + " Addr=" + request.getRemoteAddr());
		}

		boolean signedOn = false;

		//2)已经登录成功
		if (httpReq.getSession().getAttribute(SIGNON_ATTR) != null)
		{
			// The attribute is only ever written by this class as a Boolean, so the cast holds.
			signedOn = ( (Boolean) (httpReq.getSession().getAttribute(SIGNON_ATTR))).booleanValue();
		}
		else
		{
			// Seeding false means later requests in this session read an explicit value instead of
			// null.
			httpReq.getSession().setAttribute(SIGNON_ATTR, new Boolean(false));
		}
		if (debugEnabled)
		{
			LOG.debug("SignOnFilter signedOn=" + signedOn);
		}
		if (signedOn)
		{

			//3)验证是否注销请求,注销
			if (SIGNOUT_PATH.equals(targetURL))
			{
				signOff(request, response, chain);
				return;
			}
		} //if  signedOn
		//监控jsp请求过多
		if (signedOn && targetURL.endsWith(".jsp"))
		{
			//只监控JSP的访问
			if (debugEnabled || SysPara.enableBLog)
			{
				LOG.debug("SignOnFilter targetURL=" + targetURL);
			}
			long tnow = System.currentTimeMillis();
			String remoteIP = request.getRemoteAddr();

			boolean isOften = false;
			try
			{
				isOften = MonCtrl.isOftenJspIP(targetURL, tnow, remoteIP);
			}
			catch (Exception ex)
			{
				LOG.debug("SignonFilter isOftenJspIP err  " + ex);
			}
			if (isOften)
			{
				LOG.error("SignonFilter " + targetURL + " 过于频繁的操作，你的IP=" + remoteIP);

				( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", "too frequent 过于频繁的操作，你的IP=" + remoteIP);
				( (HttpServletRequest) request).getSession().getServletContext().getRequestDispatcher("/error.jsp").forward(request, response);
				return;
			}
			// Statistics are recorded only for requests that were not rejected as too frequent.
			MonCtrl.setMonStat(tnow, remoteIP, null, null, null, targetURL); //统计URL
		}

		//6)授权验证
		if (signedOn)
		{
			// validateAuthorization has already written the failure response (redirect or Ajax
			// XML) when it returns false, so the filter just stops.
			boolean isAuthorized = validateAuthorization(request, response);
			if (debugEnabled)
			{
				LOG.debug("SignOnFilter begin checking authorization targetURL=" + targetURL + " authorized " + isAuthorized);
			}

			if (isAuthorized == false)
			{
				return;
			}
		}

		// Signed-on users pass the authorization check above before this point, so role checks
		// apply to them even on unprotected paths. Any path containing "websocket" anywhere is
		// treated as unprotected.
		boolean isUnprotected = isUnprotectedUri(targetURL);
		if (targetURL.indexOf("websocket") != -1)
		{
			isUnprotected = true;
		}
		if (debugEnabled)
		{
			LOG.debug("SignOnFilter  unprotected＝" + isUnprotected + " targetURL=" + targetURL);
		}
		if (isUnprotected)
		{
			chain.doFilter(request, response);
			return;
		}

		//4)需要登陆的权限
		String secs = httpReq.getParameter("_secs_");
		// A _secs_ value equal to SysPara.secs lets the request through without the logon check or
		// the protected-resource match.
		boolean isValidatedSec = hasSecsParam(secs);
		String signature = httpReq.getParameter("signature");

		if (debugEnabled)
		{
			LOG.debug("SignOnFilter  signature＝" + signature + " hasSec " + isValidatedSec + " targetURL=" + targetURL);
		}
		if (isValidatedSec)
		{
			chain.doFilter(request, response);
			return;
		}

		if (signedOn)
		{
			//5）验证LOGIN状态

			if (debugEnabled)
			{
				LOG.debug("SignOnFilter begin checking validateIfLogon targetURL=" + targetURL);
			}
			// On false validateLogon has already forwarded to the sign-on page.
			boolean isLogin = validateLogon(request, response);
			if (debugEnabled)
			{
				LOG.debug("SignOnFilter after checking validateIfLogon logon=" + isLogin + " targetURL=" + targetURL);
			}
			if (isLogin == false)
			{
				return;
			}
		}

		if (signedOn)
		{
			if (debugEnabled)
			{
				LOG.debug("SignOnFilter here 5 begin chain");
			}
			// Signed-on requests never reach the protected-resource loop below; passing the checks
			// above is enough.
			chain.doFilter(request, response);
			return;
		}

		// Only unauthenticated requests get here; a matching request type and value lets them
		// through without the sign-on page.
		if (isUnprotectedRequest( (HttpServletRequest) request))
		{
			chain.doFilter(request, response);
			return;
		}

		ProtectedResource pr = null;
		String urlPattern = null;
		Iterator keys;
		//回到登陆界面
		if (!isUnprotected)
		{
			// isUnprotected is always false here, since the true case returned above, so the loop
			// runs for every unauthenticated request that got this far.
			keys = protectedResources.keySet().iterator();

			while (keys.hasNext())
			{
				pr = (ProtectedResource) protectedResources.get(keys.next());
				urlPattern = pr.getURLPattern();
				if (urlPattern.equalsIgnoreCase(targetURL))
				{
					// Stored so that attemptLogon can redirect back to this path when no start
					// page is configured.
					httpReq.getSession().setAttribute(ORIGINAL_URL_ATTR, targetURL);
					filterConfig.getServletContext().getRequestDispatcher("/" + signOnPage).forward(request, response);
					return;
				}
				else
				{
					if (urlPattern.indexOf("*") == 0)
					{
						// len is the pattern length without the star; the length check keeps
						// substring from failing on a shorter target, e.g. "*.jsp" gives len 4 and
						// matches "jsp/a.jsp" because its last 4 characters are ".jsp".
						int len = urlPattern.length() - 1;
						if (targetURL.length() >= len && urlPattern.substring(1).equalsIgnoreCase(targetURL.substring(targetURL.length() - len)))
						{
							httpReq.getSession().setAttribute(ORIGINAL_URL_ATTR, targetURL);
							filterConfig.getServletContext().getRequestDispatcher("/" + signOnPage).forward(request, response);
							return;
						}

					}
				}
			} //while

		} //if !isUnprotected

		// An unauthenticated request that matches no protected pattern is passed on.
		chain.doFilter(request, response);
	} //doFilter

	private boolean hasSecsParam(String value)
	{
		// Null means the parameter was absent; otherwise the value must equal SysPara.secs
		// exactly, with case and whitespace significant.
		if (value == null)
		{
			return false;
		}
		if (SysPara.secs.equals(value))
		{
			return true;
		}
		return false;
	}

	private boolean isUnprotectedUri(String targetURL)
	{

		// The checks run in order exact, prefix, suffix; the prefix check is case-sensitive while
		// the "*" suffix check ignores case, e.g. "images/" matches "images/a.png" and "*.CSS"
		// matches "x/site.css".
		Iterator iterator = unProtectedResources.keySet().iterator();
		ProtectedResource pr = null;
		String urlPattern = null;
		int len;

		while (iterator.hasNext())
		{
			pr = (ProtectedResource) unProtectedResources.get(iterator.next());
			urlPattern = pr.getURLPattern();

			if (urlPattern.equals(targetURL))
			{
				return true;
			}
			if (targetURL.startsWith(urlPattern)) //前缀模式, e.g. a folder: images/
			{
				return true;
			}

			if (urlPattern.indexOf("*") == 0) //判断后缀

			{
				len = urlPattern.length() - 1;

				if (targetURL.length() >= len && urlPattern.substring(1).equalsIgnoreCase(targetURL.substring(targetURL.length() - len)))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isUnprotectedRequest(HttpServletRequest request) throws IOException, ServletException
	{
		// A request is unprotected as soon as any configured type has a matching value; the map's
		// own values are not read.
		Iterator iterator = unprotectedRequestTypes.keySet().iterator();
		String key;
		while (iterator.hasNext())
		{
			key = (String) iterator.next();
			if (matchesUnprotectedRequestValue(request, key))
			{
				return true;
			}
		}
		return false;
	}

	private boolean matchesUnprotectedRequestValue(HttpServletRequest request, String type)
			throws IOException, ServletException
	{
		String pattern2 = null;
		// A request attribute takes precedence over a parameter of the same name.
		pattern2 = (String) request.getAttribute(type);
		if (pattern2 == null)
		{
			pattern2 = request.getParameter(type);
		}

		// Blank values never match; the value is trimmed before the key is built, so " login " and
		// "login" are the same.
		if (pattern2 != null && pattern2.trim().length() > 0 &&
		    unprotectedRequestValues.containsKey(type + pattern2.trim()))
		{
			return true;
		}
		return false;
	}

	private void attemptLogon(final ServletRequest request, final ServletResponse response,
	                          final FilterChain chain)
			throws IOException, ServletException
	{
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;

		String oper = httpReq.getParameter(USERNAME_PARAM);
		String password = httpReq.getParameter(PASSWORD_PARAM);
		// A missing password becomes empty so the colon checks and length test below cannot throw.
		if (password == null)
		{
			password = "";
		}

		// Only the parameter's presence counts; any value, even empty, turns remembering on.
		boolean rememberUser = httpReq.getParameter(REMEMBER_USERNAME_PARAM)
		                       != null;

		if (rememberUser)
		{
			Cookie cookie = new Cookie(SIGNON_COOKIE, oper == null ? null : URLEncoder.encode(oper, "UTF-8")); // a cookie value holds ASCII only

			// 400000 seconds is about four and a half days.
			cookie.setMaxAge(400000);
			httpResp.addCookie(cookie);

		}
		else
		{
			// Without the remember parameter, any existing cookie is sent back with max age 0 so
			// the browser deletes it.
			Cookie[] cookies = httpReq.getCookies();

			if (cookies != null)
			{
				for (int ii = 0; ii < cookies.length; ii++)
				{
					if (cookies[ii].getName().equals(SIGNON_COOKIE))
					{
						cookies[ii].setMaxAge(0);
						httpResp.addCookie(cookies[ii]);
					}
				}
			}

		}

		if (debugEnabled)
		{
			LOG.debug("SignonFilter beginGetSignOnEJB");
		}
		// Returns null if BeanManager fails; the authenticate call on null then throws inside the
		// try below and is handled as a failed logon with an empty message.
		SignOnController signOnCtl = getSignOnController();

		boolean authenticated = true;
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.code_oper = oper;
		loginInfo.passwd = password;

		/**
		 定制的登陆  可能先加密了密码的
		 */

		//利用首字符和末字符是否是:拆分成功  来判断是否是加密了的
		int endpos = password.lastIndexOf(":");
		// A password longer than 10 characters with at least two colons (first and last positions
		// differ) is taken as encrypted, e.g. "abcd:efgh:ij" has colons at 4 and 9; without any
		// colon both positions are -1 and no decryption is tried.
		int firstpos = password.indexOf(":");

		if (debugEnabled)
		{
			LOG.debug("SignonFilter password ***");
		}
		if (password.length() > 10 && endpos != firstpos) //说明已经加密了
		{
			try
			{
				// If decryption throws, loginInfo keeps the password as received.
				String password2 = Crypt.decrypt(Crypt.getKey(), password);
				loginInfo.passwd = password2;
				if (debugEnabled)
				{
					LOG.debug("SignonFilter decrypt password ***");
				}
			}
			catch (Exception exdec)
			{

			} //没有加密

		}
		loginInfo.appLoginClass = this.appLoginClass;
		if (debugEnabled)
		{
			LOG.debug("SignonFilter begin authenticate opInfo=" + loginInfo + " oper=" + oper);
		}

		try
		{
			// Both checks must succeed: the controller first, then a freshly loaded instance of
			// appLoginClass, which also replaces appLoginInstance.
			authenticated = signOnCtl.authenticate(loginInfo, (HttpServletRequest) request); //如果没有错误，说明登陆成功
			if (debugEnabled)
			{
				LOG.debug("SignonFilter after signonctl  authenticate authenticated=" + authenticated);
			}

			if (authenticated && this.appLoginClass != null && this.appLoginClass.trim().length() > 0)
			{
				Class loginClass = (java.lang.Thread.currentThread().getContextClassLoader().loadClass(this.appLoginClass));
				Object loginInstance = (Object) loginClass.newInstance();
				appLoginInstance = loginInstance;
				authenticated = ( (SignOnControllerI) loginInstance).authenticate(loginInfo, (HttpServletRequest) request);
			}

		}
		catch (Exception ex)
		{
			LOG.debug("SignonFilter authenticate error! " + ex);
			// A null exception message becomes empty; messages containing "Connection refused" or
			// "PostMethod failed" are replaced with fixed text in Chinese or English depending on
			// SysPara.isChinese().
			String msg = ex.getMessage();
			if (msg == null)
			{
				msg = "";
			}
			if (msg != null && msg.indexOf("Connection refused") != -1)
			{
				if (SysPara.isChinese())
				{
					msg = "登录失败,LQ服务未启动,请检查【计算机-右键-管理-服务和应用程序-服务】";
				}
				else
				{
					msg = "login failed due to LQ not started";
				}
			}
			else if (msg != null && msg.indexOf("PostMethod failed") != -1)
			{
				if (SysPara.isChinese())
				{
					msg = "登录失败,LQ服务启动失败,请检查【可能和动态库或驱动有关】";
				}
				else
				{
					msg = "login failed due to LQ started failed";
				}
			}

			( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", msg);
			authenticated = false;
		}

		if (debugEnabled)
		{
			LOG.debug("SignonFilter begin authenticate opInfo=" + loginInfo + " oper=" + oper + " authenticate=" + authenticated);
		}
		if (authenticated)
		{
			// Rotating the session first ensures the new LOGININFO and logon flag are written into
			// the new session, while every earlier attribute, including any old LOGININFO, is
			// carried over.
			renewSession((HttpServletRequest) request);
			LoginInfo oldInfo = (LoginInfo) ( (HttpServletRequest) request).getSession().getAttribute("LOGININFO");
			if (oldInfo != null)
			{
				LOG.debug("坐席登陆ok 移除老opInfo=" + loginInfo + "  session=" + ( (HttpServletRequest) request).getSession() + " oper=" + oper);
				//删除老的操作员信息
				( (HttpServletRequest) request).getSession().removeAttribute("LOGININFO");
			}

			( (HttpServletRequest) request).getSession().setAttribute("LOGININFO", loginInfo);

			LOG.debug("坐席登陆ok 设置新opInfo=" + loginInfo + "  session=" + ( (HttpServletRequest) request).getSession() + " domain=" + loginInfo.domain + " oper=" + oper + " set new LOGININFO");

			if ( ( (HttpServletRequest) request).getSession().getAttribute(SIGNON_ATTR) != null)
			{
				( (HttpServletRequest) request).getSession().removeAttribute(SIGNON_ATTR);
			}
			( (HttpServletRequest) request).getSession().setAttribute(SIGNON_ATTR, new Boolean(true));

			//请求的页面，登陆后还是顺着去吧
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse resp = (HttpServletResponse) response;

			// A configured start page is reached by a server-side forward, so it must be a
			// context-relative path starting with "/"; otherwise the browser is redirected to the
			// path doFilter saved before showing the sign-on page.
			if (appStartPage != null && appStartPage.trim().length() > 0)
			{
				LOG.debug("SignonFilter sendredirect,targetURL=" + appStartPage.trim());
				String startPage = appStartPage.trim();
				req.getSession().getServletContext().getRequestDispatcher(startPage).forward(req, resp);
			}
			else
			{
				String targetURL = (String) ( (HttpServletRequest) request).getSession().getAttribute(ORIGINAL_URL_ATTR);
				LOG.debug("SignonFilter sendredirect,targetURL=" + targetURL);
				httpResp.sendRedirect(targetURL);
			}

		}
		else
		{
			/** @todo Handle authentication errors better */
			LOG.error("SignonFilter sendredirect,errURL=" + signOnErrorPage);
			//记录下来哪个操作员输入错误
			( (HttpServletRequest) request).getSession().setAttribute("FAILED_OPER", oper);
			httpResp.sendRedirect(signOnErrorPage);
		}

	} //attemptLogon

	/**
	 * A new BeanManager is made on every call; failures are logged and null is returned.
	 */
	private SignOnController getSignOnController()
	{
		SignOnController signOnCtl = null;
		BeanManager ctrl = new BeanManager();

		try
		{
			signOnCtl = ctrl.getSignOnController(); //负责远程登陆
		}
		catch (Exception ex)
		{
			LOG.error("signOnFilter getsignon ctl error!" + ex.getMessage());
		}
		return signOnCtl;
	}

	private void signOff(final ServletRequest request, final ServletResponse response,
	                     final FilterChain chain)
			throws IOException, ServletException
	{

		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;
		SignOnController signOnCtl = getSignOnController();

		boolean signOffOk = true;
		// The logon flag and LOGININFO are removed and the session invalidated before the
		// controllers are called, so the user counts as logged off even when signOut fails.
		httpReq.getSession().removeAttribute(SIGNON_ATTR); //退出了
		LOG.error("signOnFilter  remove signedOn");

		LoginInfo opInfo = (LoginInfo) ( (HttpServletRequest) request).getSession().getAttribute("LOGININFO");

		LOG.debug("坐席退出 移除老opInfo=" + opInfo + "  session=" + ( (HttpServletRequest) request).getSession() + " oper=" + (opInfo == null ? null : opInfo.code_oper));
		( (HttpServletRequest) request).getSession().removeAttribute("LOGININFO");
		( (HttpServletRequest) request).getSession().invalidate();

		// With no LOGININFO there is nothing to sign out remotely, so the controllers are skipped.
		if (opInfo == null)
		{
			//已经退出了，重定向到登陆页面
			httpResp.sendRedirect(signOnPage);
			return;
		}

		try
		{
			// The application class is only told to sign out when the controller returned true,
			// and its own result is ignored.
			signOffOk = signOnCtl.signOut(opInfo, (HttpServletRequest) request);

			//EJB退出
			if (signOffOk && appLoginClass != null && appLoginClass.trim().length() > 0)
			{
				Class loginClass = (java.lang.Thread.currentThread().getContextClassLoader().loadClass(this.appLoginClass));
				Object loginInstance = (Object) loginClass.newInstance();
				( (SignOnControllerI) loginInstance).signOut(opInfo, (HttpServletRequest) request);
			}

		}
		catch (Exception ex)
		{
			LOG.error("SignonFilter signOut error! " + ex);
			( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());

			int error = 0;
			httpResp.sendRedirect(signOnErrorPage);
			return;
		}

		String redirectTo = signOnPage;
		// closeWindow=true (any case) forwards to a page inside the application; any other value
		// redirects to the sign-on page.
		if (httpReq.getParameter("closeWindow") != null && httpReq.getParameter("closeWindow").equalsIgnoreCase("true"))
		{
			redirectTo = "/jsp/justCloseWindow.jsp";
			filterConfig.getServletContext().getRequestDispatcher(redirectTo).forward(request, response);

		}
		else
		{
			httpResp.sendRedirect(signOnPage);
		}
	}

	public boolean validateAuthorization(final ServletRequest request, final ServletResponse response)
			throws IOException, ServletException
	{
		// Authorization needs LOGININFO in the session; without it the field access throws and is
		// caught below, so the request is treated as unauthorized.
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;

		boolean signOnOk = true;
		// errMsg only appears in the Ajax XML body; the non-Ajax error page gets the exception
		// message through ERRMSG.
		String errMsg = "权限不足!";
		try
		{
			//ERP 权限检验

			LoginInfo opInfo = (LoginInfo) ( (HttpServletRequest) request).getSession().getAttribute("LOGININFO");

			if (opInfo.code_role == null)
			{
				throw new Exception("Invalid authorization information! code_role is null");
			}
			// The trimmed role list gets a trailing comma, e.g. " admin " becomes "admin,".
			request.setAttribute("_code_role_", opInfo.code_role.trim() + ","); //设置属性，角色参数

			String action = httpReq.getParameter("_idaction_");
			if (action == null)
			{
				action = (String) httpReq.getAttribute("_idaction_");
			}

			// A request without an action id, or with a blank one, passes without asking the
			// controller.
			if (action != null && action.trim().length() > 0)
			{
				//验证权限
				signOnOk = getSignOnController().validateAuthorization(opInfo, action);
				if (signOnOk == false)
				{
					// The action's display name is looked up only to build the error text, and the
					// service is closed even if the lookup throws.
					QueryService qs = new QueryService();
					String action_desc;
					try
					{
						QueryRequestLocal qr = new QueryRequestLocal("code_action");
						qr.setParameter("code_action", action);

						action_desc = qs.getOneFieldValue(qr, "name");
					}
					finally
					{
						qs.close();
					}
					errMsg += " action=" + action + "," + action_desc;

					throw new Exception("Invalid authorization information! action=" + action + "," + action_desc);
				}
			}
		}
		catch (Exception ex)
		{
			LOG.debug("SignonFilter validateAuthorization error! " + ex);
			( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
			signOnOk = false;
		}

		if (signOnOk == false)
		{
			String tmpAjax = httpReq.getParameter("ifAjax");
			// Only ifAjax equal to "true", ignoring case, gets the XML body; a missing or other
			// value gets the redirect.
			if (tmpAjax == null || tmpAjax.equalsIgnoreCase("true") == false)
			{

				LOG.error("SignonFilter  error! ");
				httpResp.sendRedirect(signOnErrorPage);

			}
			else
			{
				//Ajax请求可采用柔性的错误提示

				long now = System.currentTimeMillis();

				StringBuffer sb = new StringBuffer(256);
				sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
				sb.append("<result generated=\"");
				sb.append(now);
				sb.append("\"");
				sb.append(" vo_id=\"");
				// escapeXml returns null for a missing parameter, and StringBuffer appends it as
				// the text "null".
				sb.append(escapeXml(httpReq.getParameter("vo_id")));
				sb.append("\"");
				sb.append(" query_id=\"");
				sb.append(escapeXml(httpReq.getParameter("query_id")));
				sb.append("\"");
				sb.append(" do_id=\"");
				sb.append(escapeXml(httpReq.getParameter("do_id")));
				sb.append("\"");
				sb.append(" fo_id=\"");
				sb.append(escapeXml(httpReq.getParameter("fo_id")));
				sb.append("\"");

				int rcode = -1;
				sb.append(" rcode=\"");
				sb.append(rcode);
				sb.append("\"");

				sb.append(" error=\"");
				sb.append(escapeXml(errMsg));
				sb.append("\"");

				sb.append(" msg=\"");
				sb.append(escapeXml(errMsg));
				sb.append("\"");

				sb.append(">");

				sb.append(escapeXml(errMsg));

				sb.append("</result>");

				String xml = sb.toString();
				System.out.println("here singonFilter xml=" + xml);
				// The body is written with a normal status; callers detect the failure through
				// rcode -1 and the error attribute.
				httpResp.setContentType("application/xml");
				// Matches the encoding declared in the XML prolog.
				httpResp.setCharacterEncoding("gb2312");
				httpResp.getWriter().write(xml);
				httpResp.getWriter().flush();
			}

		}
		return signOnOk;
	} //validateAuthorization

	/**
	 * 与validateAuthorization相同的权限检验
	 * @param request ServletRequest
	 * @param response ServletResponse
	 * @return boolean
	 * @throws IOException
	 * @throws ServletException
	 */
	public boolean isOftenJspIP(final ServletRequest request, final ServletResponse response)
			throws IOException, ServletException
	{
		// Checks role authorization, not request frequency; the throttle in doFilter calls
		// MonCtrl.isOftenJspIP instead of this method.
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;

		boolean signOnOk = true;
		String errMsg = "权限不足!";
		try
		{
			LoginInfo opInfo = (LoginInfo) ( (HttpServletRequest) request).getSession().getAttribute("LOGININFO");

			if (opInfo.code_role == null)
			{
				throw new Exception("Invalid authorization information! code_role is null");
			}
			request.setAttribute("_code_role_", opInfo.code_role.trim() + ","); //设置属性，角色参数

			String action = httpReq.getParameter("_idaction_");
			if (action == null)
			{
				action = (String) httpReq.getAttribute("_idaction_");
			}

			if (action != null && action.trim().length() > 0)
			{
				//验证权限
				signOnOk = getSignOnController().validateAuthorization(opInfo, action);
				if (signOnOk == false)
				{
					QueryService qs = new QueryService();
					String action_desc;
					try
					{
						QueryRequestLocal qr = new QueryRequestLocal("code_action");
						qr.setParameter("code_action", action);

						action_desc = qs.getOneFieldValue(qr, "name");
					}
					finally
					{
						qs.close();
					}
					errMsg += " action=" + action + "," + action_desc;

					throw new Exception("Invalid authorization information! action=" + action + "," + action_desc);
				}
			}
		}
		catch (Exception ex)
		{
			LOG.debug("SignonFilter validateAuthorization error! " + ex);
			( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
			signOnOk = false;
		}

		if (signOnOk == false)
		{
			String tmpAjax = httpReq.getParameter("ifAjax");
			// Non-Ajax callers are redirected to the sign-on error page, Ajax callers get the same
			// XML result as validateAuthorization.
			if (tmpAjax == null || tmpAjax.equalsIgnoreCase("true") == false)
			{

				LOG.error("SignonFilter  error! ");
				httpResp.sendRedirect(signOnErrorPage);

			}
			else
			{
				//Ajax请求可采用柔性的错误提示

				long now = System.currentTimeMillis();

				StringBuffer sb = new StringBuffer(256);
				sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
				sb.append("<result generated=\"");
				sb.append(now);
				sb.append("\"");
				sb.append(" vo_id=\"");
				sb.append(escapeXml(httpReq.getParameter("vo_id")));
				sb.append("\"");
				sb.append(" query_id=\"");
				sb.append(escapeXml(httpReq.getParameter("query_id")));
				sb.append("\"");
				sb.append(" do_id=\"");
				sb.append(escapeXml(httpReq.getParameter("do_id")));
				sb.append("\"");
				sb.append(" fo_id=\"");
				sb.append(escapeXml(httpReq.getParameter("fo_id")));
				sb.append("\"");

				int rcode = -1;
				sb.append(" rcode=\"");
				sb.append(rcode);
				sb.append("\"");

				sb.append(" error=\"");
				sb.append(escapeXml(errMsg));
				sb.append("\"");

				sb.append(" msg=\"");
				sb.append(escapeXml(errMsg));
				sb.append("\"");

				sb.append(">");

				sb.append(escapeXml(errMsg));

				sb.append("</result>");

				String xml = sb.toString();
				System.out.println("here singonFilter xml=" + xml);
				httpResp.setContentType("application/xml");
				httpResp.setCharacterEncoding("gb2312");
				httpResp.getWriter().write(xml);
				httpResp.getWriter().flush();
			}

		}
		return signOnOk;
	} //isOftenJspIP

	// 转义XML特殊字符，null原样返回
	private static String escapeXml(String value)
	{
		if (value == null)
		{
			return null;
		}
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private boolean validateLogon(final ServletRequest request, final ServletResponse response)
			throws IOException, ServletException
	{
		boolean logon = true;
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;

		try
		{
			/** @todo 需要优化 */
			LoginInfo opInfo;
			// ERP 直接判断LOGON
			if (this.appLoginClass != null && this.appLoginInstance != null)
			{
				opInfo = (LoginInfo) ( (HttpServletRequest) request).getSession().getAttribute("LOGININFO");
				if (opInfo != null)
				{
					logon = ( (SignOnControllerI) this.appLoginInstance).isLogon(opInfo, (HttpServletRequest) request);
				}
			}
		}
		catch (Exception ex)
		{
			LOG.debug("SignonFilter isLogon error! " + ex);
			( (HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
			logon = false;
		}

		if (logon == false)
		{
			// The forward happens here, so doFilter only has to stop when this returns false.
			filterConfig.getServletContext().getRequestDispatcher("/" + signOnPage).forward(request, response);
		}
		return logon;
	}

	private void saveOperLog(final ServletRequest request)
			throws IOException, ServletException
	{
		String memo1 = "";
		String memo2 = "";
		String memo3 = "";
		String memo4 = "";
		String memo5 = "";
		String id_oper = "";
		String request_type = "";
		String request_id = "";
		try
		{
			// SysPara.operLog selects the mode: 0 disables logging, 1 skips requests without a
			// type or with query_id, 3 keeps only login, logout and setBusyAj; any other non-zero
			// value logs every request that passes the earlier checks.
			if (SysPara.operLog == 0)
			{
				return;
			}
			if (SysPara.isV() == false)
			{
				return; //访问了T的服务，就不记录走访
			}
			HttpServletRequest httpReq = (HttpServletRequest) request;
			String o_idaction = httpReq.getParameter("_idaction_");
			if (o_idaction != null && o_idaction.startsWith("6")) //编辑退出,就不记录
			{
				return;
			}
			String o_operlog = httpReq.getParameter("_operlog_");
			if (o_operlog != null && o_operlog.equals("0")) //显式指明不记录日志,则返回
			{
				return;
			}

			StringBuffer sb = new StringBuffer(512);

			java.util.Enumeration enu = request.getParameterNames();

			String paramName;
			String paramValue;
			boolean hasParams = false;
			while (enu.hasMoreElements())
			{
				paramName = (String) enu.nextElement();
				// Password parameters are left out of the memo; every other parameter contributes
				// "name:value;" using only its first value.
				if (paramName.equals("j_password") || paramName.equals("old_password") || paramName.equals("new_password")) //涉及到密码而又没有加密传输密码的
				{
					continue;
				}

				paramValue = request.getParameter(paramName);

				sb.append(paramName);
				sb.append(":");
				sb.append(paramValue);
				sb.append(";");
				hasParams = true;
			}
			if (hasParams == false) //没有传入参数，则为查询请求
			{
				return;
			}

			String memo = sb.toString();
			Substr chunker = new Substr("");
			// With 250-character pieces, a 600-character memo fills memo1 and memo2 and puts the
			// last 100 characters in memo3, leaving memo4 empty; text beyond 1000 characters is
			// not stored.
			chunker.init(memo);

			//按250个字符分段，前4段分别写入memo1~memo4
			int iParam = 0;

			String piece = null;
			while (true)
			{
				piece = chunker.getStr(250);
				if (piece == null)
				{
					break;
				}

				if (iParam == 0)
				{
					memo1 = piece;
				}
				else if (iParam == 1)
				{
					memo2 = piece;
				}
				else if (iParam == 2)
				{
					memo3 = piece;
				}
				else if (iParam == 3)
				{
					memo4 = piece;
				}

				iParam++;

			} //while

			// A signed-on session supplies operator and area; otherwise they come from the
			// request, which covers the logon request itself.
			LoginInfo opInfo = (LoginInfo) httpReq.getSession().getAttribute("LOGININFO");

			String id_area;
			if (opInfo != null)
			{
				id_oper = opInfo.code_oper;
				id_area = opInfo.code_area;
			}
			else
			{
				id_oper = httpReq.getParameter("j_username");

				id_area = httpReq.getParameter("id_area");
			}

			// Later checks overwrite earlier ones, so the type ranks vo_id over do_id over
			// query_id over fo_id, e.g. fo_id=5 with do_id=7 gives type "do_id".
			request_id = (String) httpReq.getParameter("fo_id");
			if (request_id != null)
			{
				request_type = "fo_id";
			}

			request_id = (String) httpReq.getParameter("query_id");
			if (request_id != null)
			{
				request_type = "query_id";
			}

			request_id = (String) httpReq.getParameter("do_id");
			if (request_id != null)
			{
				request_type = "do_id";
			}

			request_id = (String) httpReq.getParameter("vo_id");
			if (request_id != null)
			{
				request_type = "vo_id";
				// For vo_id requests, login, logout and the two busy-state variants override the
				// logged action id with fixed codes.
				if (request_id != null && request_id.equals("login"))
				{
					o_idaction = "c8";
				}
				else if (request_id != null && request_id.equals("logout"))
				{
					o_idaction = "c9";
				}
				else if (request_id != null && request_id.equals("setBusyAj") && "true".equals(httpReq.getParameter("setBusy")))
				{
					o_idaction = "ca";
				}
				else if (request_id != null && request_id.equals("setBusyAj")) //状态忙不忙
				{
					o_idaction = "cb";
				}
			}

			// After the vo_id lookup request_id holds only the vo_id value, so other types fetch
			// their own id again, e.g. "7" for do_id in the example above.
			if (request_id == null && request_type.length() > 0)
			{
				request_id = httpReq.getParameter(request_type); //vo_id 之外的请求,取回它自己的编号
			}
			// Mode 1 keeps only requests with a type other than query_id.
			if (SysPara.operLog == 1 && ( (request_type.trim().length() == 0) || (request_type.equals("query_id")))) //只有写操作才需记录日志
			{
				return;
			}
			// Mode 3 keeps only vo_id values login, logout and setBusyAj; a missing vo_id is
			// skipped.
			if ( (SysPara.operLog == 3) && (request_id == null || (request_id != null && (request_id.equals("login") == false && request_id.equals("logout") == false && request_id.equals("setBusyAj") == false)))) //只记录登录、退出和忙闲状态
			{
				return;
			}


			{
				//记录坐席登录
				DoRequestI req = new DoRequestLocal("do_oper_log");
				DoResponse resp = new DoResponse();

				req.setParameter("action", "Insert");

				//设置事务的参数
				req.setParameter("id_log", "自动");

				req.setParameter("id_oper", id_oper);

				req.setParameter("id_area", id_area);

				req.setParameter("request_type", request_type);
				req.setParameter("request_id", request_id);
				req.setParameter("id_action", o_idaction);

				long timeNow = System.currentTimeMillis();
				req.setParameter("id_time", DateHelper.getIdTime(timeNow));
				req.setParameter("date_log", DateHelper.formatDate(timeNow));
				req.setParameter("time_log", DateHelper.formatTime(timeNow));

				memo1 = memo1.replaceAll("'", "");
				memo2 = memo2.replaceAll("'", "");
				memo3 = memo3.replaceAll("'", "");
				memo4 = memo4.replaceAll("'", ""); //单引号为执行操作带来异常

				req.setParameter("memo", memo1);
				req.setParameter("memo2", memo2);
				req.setParameter("memo3", memo3);
				req.setParameter("memo4", memo4);

				DoService ds = new DoService();
				// Runs on every request that reaches this point, before doFilter routes it.
				ds.execute(req, resp);
			}
		}
		catch (Exception ex)
		{
			// Errors are only logged, so the request continues normally.
			LOG.error(" saveToOperLog error:" + ex + " id_oper " + id_oper + " request_type " + request_type + " request_id " + request_id + " " + memo1);
		}
	}

	String getSessionSuffix(String fullSession)
	{
		// Returns the last 8 characters; a string shorter than 8 throws
		// StringIndexOutOfBoundsException.
		return fullSession.substring(fullSession.length() - 8);
	}

	void logSessionAttributes(HttpSession session)
	{
        try
        {
            Enumeration en = session.getAttributeNames();
			Object key;
            Object value;

            while (en.hasMoreElements())
            {
                key = (Object) en.nextElement();
                value =  session.getAttribute( (String) key);
                // A null attribute value throws here and ends the listing through the catch.
                System.out.println( (String) key + "      :        " + value.getClass().toString());
            }
        }
        catch (Exception ex)
        {
			LOG.error(" clearSession error:" + ex);
        }
	}

	// move the session attributes to a new session so the session id changes
	private void renewSession(HttpServletRequest httpReq)
	{
		HttpSession oldSession = httpReq.getSession();
		// The timeout and attributes must be read before invalidate, since an invalidated session
		// can no longer be read; getSession(true) then creates a session with a new id.
		int maxInactive = oldSession.getMaxInactiveInterval();
		HashMap attrs = new HashMap();
		Enumeration names = oldSession.getAttributeNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			attrs.put(name, oldSession.getAttribute(name));
		}
		oldSession.invalidate();
		HttpSession newSession = httpReq.getSession(true);
		newSession.setMaxInactiveInterval(maxInactive);
		Iterator it = attrs.keySet().iterator();
		while (it.hasNext())
		{
			String name = (String) it.next();
			newSession.setAttribute(name, attrs.get(name));
		}
	}
}
