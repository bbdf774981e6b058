/*
 * Guards web requests through a servlet filter: each request is first written to an operator log,
 * then handled as a logon, a sign-out or an ordinary request. A logon either redirects to a remote
 * login URL supplied by the configured login class or authenticates locally through
 * validateSignOn. Ordinary requests from signed-on users get a JSP rate check, an action
 * authorization check and an is-still-logged-on check before being passed down the chain. Users
 * who are not signed on are forwarded to the sign-on page only when the URL matches a protected
 * pattern. init must run first, since it loads the URL maps and page names from
 * /WEB-INF/signon-config.xml. Per-user state lives in the HTTP session: the j_signon Boolean flag
 * and the LOGININFO object.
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

// validate authorizations and authenticate resources access
public class SignOnFilter implements Filter {
    // URL patterns
    public static final String logonAction = "logon";
    /**
     * A target URL equal to this value makes doFilter call signOut2, but only when the session is
     * already signed on; otherwise it is handled like any other URL.
     */
    public static final String signOutAction = "j_signout";

    // Request parameters
    public static final String usernameParam = "j_username";
    /**
     * Read during logon, and left out of the operator log by saveToOperLog, which skips parameters
     * with this name.
     */
    public static final String passwordParam = "j_password";
    public static final String rememberUsernameParam = "j_remember_username";
    public static final String signonUsernameParam = "j_signon_username";

    // attributes
    public static final String signonAttribute = "j_signon"; // session-level
    // attributes
    public static final String signonOriginalUrlAttribute =
            "j_signon_original_url";
    public static final String createUserParam = "j_create_user";

    // cookies
    public static final String signonCookie = "bp_signon";

    // mon related
    public static final String areaPattern = "area_pattern";
    public static final String area2Pattern = "area2_pattern";
    public static final String area3Pattern = "area3_pattern";
    public static final String area4Pattern = "area4_pattern";
    public static final String areaLogon = "area_logon";
    public static final String area2Logon = "area2_logon";
    public static final String area3Logon = "area3_logon";
    public static final String area4Logon = "area4_logon";
    public static final String areaLevel = "area_level";



    /**
     * Loaded from the config in init; each value is a ProtectedResource whose URL pattern, when
     * matched by a user who is not signed on, sends that user to the sign-on page. Only the values
     * are used; the keys serve for lookup.
     */
    private HashMap protectedResources;
    /**
     * Values are ProtectedResource entries matched by isUnprotectedUrl on an exact match, a prefix
     * match, or a leading-'*' suffix match.
     */
    private HashMap unprotectedResources;
    /**
     * Its keys are request attribute or parameter names checked by isUnprotectedRequest; its
     * values are not read.
     */
    private HashMap unprotectedRequestTypes;
    /**
     * Keys are a name joined directly to an allowed value; for example, name "vo_id" with value
     * "login" is looked up as "vo_idlogin".
     */
    private HashMap unprotectedRequestValues;

    /**
     * Supplies the ServletContext for the sign-on page forwards; destroy sets it back to null.
     */
    private FilterConfig filterConfig = null;

    private String signOnErrorPage = null;
    private String signOnPage = null;
    /**
     * Fully qualified name of a class, loaded through the thread context class loader, that must
     * implement SignOnControllerI. A blank or null value turns off the remote login URL, the
     * second authentication stage and the isLogon checks.
     */
    private String appLoginClass = null;
    /**
     * A single instance field shared by every request this filter serves. Each logon attempt
     * replaces it with a new instance, and validateIfLogon consults it only after at least one
     * logon has created it.
     */
    private Object appLoginObject = null;
    /**
     * When non-blank, a successful logon forwards here; otherwise it redirects to the URL saved in
     * the session when a protected resource was requested.
     */
    private String appStartPage = null;


    Substr logChunker = new Substr("");
    
    /**
     * Gates most of the verbose debug logging; several logger.debug calls run whether or not it is
     * set.
     */
    boolean debugEnabled = false;

    /**
     * The parsed values are copied into fields that doFilter reads on every request, so the filter
     * depends on this having completed.
     */
    public void init(FilterConfig config) throws ServletException {

        this.filterConfig = config;

        URL configFile = null;
        try {

            // The path is resolved against the web application root, so the config must be
            // packaged under WEB-INF.
            configFile = config.getServletContext().
                    getResource("/WEB-INF/signon-config.xml");

            SignOnConfig configParser = new SignOnConfig(configFile);

            this.signOnErrorPage = configParser.getSignOnErrorPage();
            this.signOnPage = configParser.getSignOnPage();
            this.appLoginClass = configParser.getAppLoginClass();
            this.appStartPage = configParser.getAppStartPage();
            this.protectedResources = configParser.getProtectedResources();
            this.unprotectedResources = configParser.getUnProtectedResources();
            this.unprotectedRequestTypes =
                configParser.getUnprotectedRequestTypes();
            this.unprotectedRequestValues =
                configParser.getUnprotectedRequestValues();
        } catch (MalformedURLException mue) {
            // Only a MalformedURLException is caught here; after it the page names and resource
            // maps keep their initial null values.
            logger.error("SignonFilter: malformed URL exception: " + mue);
        }

    }

    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * Decision order: operator log, logon branch, session flag, sign-out, JSP rate check,
     * authorization, unprotected URLs, the _secs_ bypass, the logon check, and finally protected
     * pattern matching. Every path that does not call chain.doFilter has already written a
     * forward, a redirect or a body.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException,
            ServletException {
        boolean secure = false;
        boolean authorized = false;
        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpResp = (HttpServletResponse)response;

        // first step ,get url
        saveToOperLog(request);
        String currentURL = httpReq.getRequestURI();
        String targetURL = "";
        int slashIndex = 0;
        // Drops the first path segment (the context name). For example, "/qo/jsp/a.jsp" has its
        // second slash at index 3, giving "jsp/a.jsp"; a URI without a second slash, such as
        // "/qo", leaves targetURL as "".
        slashIndex = currentURL.indexOf("/", 1);
        if (slashIndex != -1) {
            targetURL = currentURL.substring(slashIndex + 1,
                    currentURL.length()); // strip context name
        }
        // A missing sysId parameter is treated as "0", which never satisfies the logon branch test
        // below.
        String clientSysId = "0";
        if(httpReq.getParameter("sysId") == null){
            clientSysId = "0";
          }else {
            clientSysId = httpReq.getParameter("sysId");
        }
        if(debugEnabled)
            logger.debug("************* SignOnFilter 1,currentURL=" +
                     currentURL + " targetURL=" + targetURL + " clientSysId " + clientSysId);
        
        
        if (debugEnabled){
            logger.debug("************ SignOnFilter 2, session=" + getSessionSuffix(httpReq.getSession().toString())+ " sessionid=" + httpReq.getSession().getId() +  " Addr="+ request.getRemoteAddr());
        }
        // for login action only
        if (targetURL != null && targetURL.equals(logonAction) && (clientSysId.equals("8888") || clientSysId.equals(String.valueOf(SysPara.getId())))) {
            String referer = httpReq.getHeader("referer"); // if this
            // parameter null, means user input login directly
            if(debugEnabled)
                logger.debug("SignOnFilter 3,referer="+referer);
            boolean useRemoteAuthentication = true;
            boolean fromLoginWait = false;
            if(referer != null){
                // A referer containing loginAuto.jsp marks the request as coming back from that
                // page, which suppresses the remote redirect below so the credentials are
                // validated locally.
                fromLoginWait = referer.indexOf("loginAuto.jsp") != -1 ? true :
                false;
            }else {
                fromLoginWait = false;
            }
            String username = httpReq.getParameter(usernameParam);
            String password = httpReq.getParameter(passwordParam);
            String m_AppDomain = httpReq.getParameter("j_ch");

            // ask the configured login class for a remote login URL
            String loginUrl = null;
            // Every logon request loads the login class again and overwrites appLoginObject. Any
            // failure is only logged and leaves loginUrl null, which sends the request to local
            // validation.
            try {
                if (appLoginClass != null && appLoginClass.trim().length() > 0) {
                    Class appLoginCl = Thread.currentThread().
                            getContextClassLoader().
                            loadClass(appLoginClass);
                    if (debugEnabled)
                        this.logger.debug("****** appLoginClass =" +
                                                   this.appLoginClass);
                    appLoginObject = appLoginCl.newInstance();
                    if (debugEnabled)
                        this.logger.debug(
                                "****** appLoginClass  userName=" +  username);
                    loginUrl = ( (SignOnControllerI)appLoginObject).getLoginUrl(username);
                    logger.debug("SignOnFilter 4 begin operLogUrl " + loginUrl);
                }
            } catch (Exception ex) {
                logger.error("getConfigByoper " + username + " error " + ex);
            }
            
            if(debugEnabled)
                logger.debug("SignOnFilter 5 begin validate: targetURL=" + targetURL + "  [" + username + "]");
            // Redirects only when a non-blank remote login URL exists and the request did not come
            // from loginAuto.jsp. The query it builds sets sysId=8888, a value the logon branch
            // above accepts.
            if((referer == null || !fromLoginWait) && loginUrl != null && loginUrl.trim().length() > 0){ // not from loginAuto.jsp
                // If Crypt.encrypt throws, the password is sent as received and
                // j_password_ifencrypt stays "false".
                String ifEncrypted= "false";
                try {
                    password=Crypt.encrypt(Crypt.getKey(),password);
                    ifEncrypted= "true";
                  }catch (Exception ex) { }
                
                // Each value passes through encodeParam, so a missing parameter is sent as the
                // literal text "null".
                String sendRedirectURL = loginUrl + "?sysId=8888&j_username="+ encodeParam(username)
                + "&j_password="+ encodeParam(password) + "&j_password_ifencrypt="+ ifEncrypted + "&j_ch="+ encodeParam(m_AppDomain);
                if(debugEnabled)
                  logger.debug("SignOnFilter 6 sendRedirect to "+ loginUrl);

                httpResp.sendRedirect(sendRedirectURL);
                return;
            }else{
                // validateSignOn always ends by forwarding or redirecting, so the chain is not
                // invoked for logon requests.
                validateSignOn(request, response, chain);
                if(debugEnabled)
                  logger.debug("SignOnFilter 7 登陆成功 validateSignOn ok");
                
                return;
            }
        }
         // normally we reach here
         // check if signon-flag set
        boolean signedOn = false;
        // getSession() creates a session if the request has none. The flag is stored as false on
        // first sight so that later requests always find a Boolean there.
        if (httpReq.getSession().getAttribute(signonAttribute) != null) {
            signedOn = ((Boolean)
                        httpReq.getSession().getAttribute(signonAttribute)).
                    booleanValue();
        } else {
            httpReq.getSession().setAttribute(signonAttribute,
                                              new Boolean(false));
        }
        if(debugEnabled)
          logger.debug("SignOnFilter 8 signedOn="+signedOn);
        if (signedOn && targetURL != null && targetURL.equals(signOutAction)) {
            signOut2(request, response, chain);
            return;
        }
        if (signedOn) {
            // The rate check applies only to signed-on requests for .jsp targets. Its key is the
            // target joined to the "_conhashcode_" request attribute, e.g. "jsp/a.jsp_" when the
            // attribute is absent.
            if (targetURL.endsWith(".jsp")) {

                String hash = (String)request.getAttribute("_conhashcode_");
                if (hash == null)
                    hash = "";
                if (debugEnabled || SysPara.enableBLog)
                    logger.debug("SignOnFilter 9 targetURL=" + targetURL +
                                 " hash=" + hash);
                long now = System.currentTimeMillis();
                String remoteAddr = request.getRemoteAddr();
                // rateMon
                boolean err = false;
                // An exception from MonCtrl.isOftenJspIP is logged and treated as not too
                // frequent, so the request continues.
                try {
                    err = MonCtrl.isOftenJspIP(targetURL + "_" +
                                                    hash,
                                                    now, remoteAddr);
                } catch (Exception ex) {
                    logger.debug("SignonFilter isOftenJspIP err  " + ex);
                }
                // Too-frequent requests get ERRMSG in the session and are forwarded to /error.jsp
                // instead of the target.
                if (err) {
                    logger.error("SignonFilter " + targetURL + " 过于频繁的操作，你的IP=" + remoteAddr);
                    ( (HttpServletRequest)request).getSession().setAttribute("ERRMSG",
                            "too frequent 过于频繁的操作，你的IP=" + remoteAddr);
                    ( (HttpServletRequest)request).getSession().getServletContext().
                            getRequestDispatcher("/error.jsp").
                            forward(request, response);
                    return;
                }
                // Records this hit only after it passed the frequency check.
                MonCtrl.setMonStat(now, remoteAddr,
                                   null,
                                   null, null,
                                   targetURL + "_" + hash);
                // rateMon end
            }
        }
        if (signedOn) {
            // validateAuthorization has already sent the XML reply or the redirect when it returns
            // false, so nothing more may be written here.
            authorized = validateAuthorization(request, response);
            if(debugEnabled)
              logger.debug("SignOnFilter 10 begin checking authorization targetURL=" + targetURL + " authorized " + authorized);
            if (!authorized)
                return;
        }
        // chk if the request is for none-protected resource
        boolean unprotected = isUnprotectedUrl(targetURL);
        // Any target containing "websocket" is passed through without further checks.
        if(targetURL.indexOf("websocket") != -1){ // ws must be unprotected
            unprotected = true;
          }       
        if(debugEnabled)
          logger.debug("SignOnFilter 11  unprotected＝"+unprotected+" targetURL="+targetURL);

        // Unprotected targets go straight down the chain for everyone, signed on or not.
        if (unprotected) {
            chain.doFilter(request, response);
            return;
        }
        // valid client
        {
         // When checkSecs accepts the _secs_ parameter, the logon check and protected-pattern
         // matching are skipped and the request goes down the chain (the else branch at the end).
         boolean hasSec = checkSecs(httpReq.getParameter("_secs_"));
         // The signature parameter is only written to the debug log; it plays no part in the
         // decision.
         String SIGNATURE = httpReq.getParameter("signature");
        if(debugEnabled)
          logger.debug("SignOnFilter 12  signature＝"+SIGNATURE+" signedOn "+ signedOn + " hasSec "+ hasSec + " targetURL="+targetURL);
        if(!hasSec){
            if (signedOn) {
                if(debugEnabled)
                  logger.debug("SignOnFilter 13 begin checking validateIfLogon targetURL=" + targetURL);
                // validateIfLogon forwards to the sign-on page itself when it returns false.
                secure = validateIfLogon(request, response);
                if(debugEnabled)
                  logger.debug("SignOnFilter 14 after checking validateIfLogon logon=" + secure +" targetURL="+targetURL);
                if (!secure)
                    return;
            }

            // A signed-on session that passed validateIfLogon is always passed down the chain; the
            // protected-pattern matching below applies only to sessions that are not signed on.
            if (signedOn) {
                if(debugEnabled)
                  logger.debug("SignOnFilter 15 begin chain");
                chain.doFilter(request, response);
                return;
            }
            // request types and values configured as unprotected
            if (isUnprotectedRequest(httpReq)) {
                chain.doFilter(request, response);
                return;
            }
            
            // Then it is for auth-user but user is NOT signed on
            if (!unprotected) { // chk list of protected resources
                // For a user who is not signed on, each protected pattern is tried in turn. On the
                // first match the target is saved in the session, for validateSignOn's redirect
                // after a later logon, and the request is forwarded to the sign-on page.
                Iterator it = this.protectedResources.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String)it.next();
                    ProtectedResource protectedResource =
                            (ProtectedResource)protectedResources.get(key);
                    String urlPattern = protectedResource.getURLPattern();

                    // check if the request is for protedted resource
                    if (urlPattern.equalsIgnoreCase(targetURL)) {
                        httpReq.getSession().setAttribute(
                                signonOriginalUrlAttribute, targetURL);
                        this.filterConfig.getServletContext().
                                getRequestDispatcher("/" + this.signOnPage).
                                forward(request, response);
                        return;
                    } else if (urlPattern.indexOf('*') == 0) {
                        /* possible begins with a wild card*/ // e.g. *.gif
                        int pos = urlPattern.length() - 1;

                        // Suffix match for a leading '*'. For "*.gif", pos is 4; for target
                        // "img/a.gif" (length 9), the comparison takes 4 characters from index 5
                        // (".gif") against the pattern from index 1, ignoring case. A target
                        // shorter than pos gives a negative offset, so regionMatches returns
                        // false.
                        if (targetURL.regionMatches(true, targetURL.length() - pos,
                                urlPattern, 1, pos)) {
                            httpReq.getSession().setAttribute(
                                    signonOriginalUrlAttribute, targetURL);
                            this.filterConfig.getServletContext().
                                    getRequestDispatcher("/" + this.signOnPage).
                                    forward(request, response);
                            return;
                        }
                    }
                }
            }
            // Finally it is for auth-user but user is NOT signed on
            // and the request is NOT file, NOT protected resource
            chain.doFilter(request, response);
            return;
        }else{
          chain.doFilter(request, response);
          return;
        }
    }
        }
  
      /**
       * Returns false for null. The configured checkSecsMode (default 1) decides the rest: mode 1
       * requires an exact match with SysPara.secs, mode 2 accepts any non-null value, and any
       * other mode or an exception yields false.
       */
      private boolean checkSecs(String secs){
          if(secs == null) return false;
        try {
          if(SysPara.getIntConfig("checkSecsMode",1) == 1){
            if (SysPara.secs.equals(secs))
              return true;
            else {
              logger.debug("isSec false");
              return false;
            }
          }else if(SysPara.getIntConfig("checkSecsMode",1) == 2){
            return true;
          }
        } catch (Exception ex) {
          logger.error(" isSec  " + ex);
        }
        logger.debug("isSec false");
        return false;
      }
    /**
     * Tests each entry in this order: exact equality, then a case-sensitive prefix match (so
     * "front/" covers "front/a.jsp"), then a case-insensitive suffix match for patterns starting
     * with '*'. The first hit returns true.
     */
    private boolean isUnprotectedUrl(String targetURL) {
        // chk list of unprotected resources
        Iterator it = this.unprotectedResources.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();

            ProtectedResource unprotectedResource =
                    (ProtectedResource)unprotectedResources.get(key);
            String urlPattern = unprotectedResource.getURLPattern();

            if (urlPattern.equals(targetURL)) {
                return true;
            } else if (targetURL.startsWith(urlPattern)) {
                /* possible endswith a wild card*/ // e.g. /front/*
                return true;
            } else if (urlPattern.indexOf('*') == 0) {
                /* possible begins with a wild card*/ // e.g. *.gif
                int pos = urlPattern.length() - 1;

                if (targetURL.regionMatches(true, targetURL.length() - pos,
                        urlPattern, 1, pos)) {
                    return true;
                }
            }
        }

        return false;
    }

    // check if the request is of a type unprotected
    private boolean isUnprotectedRequest(HttpServletRequest httpReq) throws IOException,
            ServletException {
        boolean isProtectedValue = false;

        Iterator it = this.unprotectedRequestTypes.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();
            isProtectedValue = isUnprotectedValue(httpReq, key);

            if (isProtectedValue) {
                return true;
            }
        }

        return false;
    }

    // check if the request is of value unprotected
    private boolean isUnprotectedValue(HttpServletRequest httpReq, String key) throws IOException,
            ServletException {

        String allowedValue = null;

        // check if the parameter key is attribute
        allowedValue = (String)httpReq.getAttribute(key);
        if (allowedValue == null) { // chk the parameter key is request-param
            allowedValue = httpReq.getParameter(key);
        }
        if (allowedValue != null && allowedValue.trim().length() > 0) {
            HashMap values = unprotectedRequestValues;

            return values.containsKey(key + allowedValue.trim());
        } else {
            return false;
        }
    }


    // if this controller be invoked, it means this bean pt_operator was valid
    // but we don't know was it signed on or not
    private void validateSignOn(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpResp = (HttpServletResponse)response;
        String username = httpReq.getParameter(usernameParam);
        if (username == null)
            username = "";
        String username_list="";
        // A comma-separated username keeps only its first entry for authentication and stores the
        // whole list under "opers" in the LoginInfo. For example, "a01,a02" logs on as "a01" with
        // opers "a01,a02".
        if(username.indexOf(",") != -1){
          username_list = username;
          username = username.substring(0,username.indexOf(","));
          logger.debug("validateSignOn reset userName=" + username);
        }
        String password = httpReq.getParameter(passwordParam);
        if (password == null)
            password = "";
        // When j_remember_username is present, the URL-encoded username is saved in a cookie for
        // 400000 seconds (about 4.6 days). Otherwise any existing cookie of that name is sent back
        // with max age 0, which tells the browser to delete it.
        if (httpReq.getParameter(rememberUsernameParam) != null) {
            Cookie cookie = new Cookie(signonCookie, username == null ? null : URLEncoder.encode(username, "UTF-8")); // a cookie value holds ASCII only
            cookie.setMaxAge(400000);
            httpResp.addCookie(cookie);
        } else { // remove cookie
            Cookie[] cookies = httpReq.getCookies();

            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    if (cookies[i].getName().equals(signonCookie)) {
                        cookies[i].setMaxAge(0);
                        httpResp.addCookie(cookies[i]);
                    }
                }
            }
        }
        if (debugEnabled)
            logger.debug("validateSignOn beginGetSignOnEJB");
        // A new controller is obtained on every logon. If BeanManager fails it is null, the
        // authenticate call below then throws, and the catch turns that into a failed logon.
        SignOnController signonCtl = this.getSignOnController();
        boolean ok = true;

        LoginInfo opInfo = new LoginInfo();
        opInfo.code_oper = username;
        opInfo.passwd = password;

        //---------------begin decrypt password -----------------------------
        int pos = password.lastIndexOf(":");
        int firstPos =  password.indexOf(":");
        if(password.length() > 10 && pos != firstPos){
          try {
            opInfo.passwd =Crypt.decrypt(Crypt.getKey(),password);
          }catch (Exception ex2) {  }
        }
        //---------------end  decrypt -----------------------------
        opInfo.appLoginClass = appLoginClass;

        if (debugEnabled)
            this.logger.debug("validateSignOn begin authenticate opInfo=" +
                               opInfo + " oper=" + username);

        // call signonctl
        try {
            // Two stages: the platform controller must accept first, and only then is a fresh
            // instance of the configured class asked as well. Both must return true.
            ok = signonCtl.authenticate(opInfo, (HttpServletRequest)request);
            if (debugEnabled)
                this.logger.debug(
                            "validateSignOn after signonctl  authenticate authenticated=" +
                            ok);

            if (ok && appLoginClass != null &&
                appLoginClass.trim().length() > 0) {
                Class appLoginCl = Thread.currentThread().
                        getContextClassLoader().
                        loadClass(appLoginClass);
                appLoginObject = appLoginCl.newInstance();
                ok = ( (SignOnControllerI)appLoginObject).authenticate(opInfo,
                        (HttpServletRequest)request);
            }
        } catch (Exception ex) {
            // Any exception means failure. Connection-refused and PostMethod-failed messages are
            // replaced by fixed texts in the language chosen by SysPara.isChinese(); other
            // messages are stored in ERRMSG as they are.
            this.logger.debug("validateSignOn authenticate error! " +
                                 ex);
            String errMsg0 = ex.getMessage();
            if (errMsg0 == null)
                errMsg0 = "";
            if (errMsg0.indexOf("Connection refused") != -1) {
                if(SysPara.isChinese())
                  errMsg0 = "登录失败,LQ服务未启动,请检查【计算机-右键-管理-服务和应用程序-服务】";
                else errMsg0 = "login failed due to LQ not started";
            } else if (errMsg0.indexOf("PostMethod failed") != -1) {
                if(SysPara.isChinese())
                  errMsg0 = "登录失败,LQ服务启动失败,请检查【可能和动态库或驱动有关】";
                else errMsg0 = "login failed due to LQ started failed";
            }
            ( (HttpServletRequest)request).getSession().setAttribute("ERRMSG",
                    errMsg0);
            ok = false;
        }
        // Set whatever the outcome; it holds "" when the username had no comma.
        opInfo.put("opers",username_list);
        String ops = (String)opInfo.get("opers");
        logger.debug("loginfo=" + opInfo + " get opers=" + ops);
        if(debugEnabled) this.logger.debug("validateSignOn begin authenticate opInfo=" + opInfo + " oper=" + username + " authenticate=" + ok);
        if (ok) { // if password is correct, set a session attribute to true?
            LoginInfo loginfo = (LoginInfo)httpReq.getSession().getAttribute(
                    "LOGININFO");
            // The old LoginInfo is removed before renewSession, so it is not copied into the new
            // session; the new opInfo is stored afterwards.
            if (loginfo != null) { // move
                logger.debug("validateSignOn 坐席登陆ok 移除老loginfo=" + loginfo +
                             "  session=" + httpReq.getSession() + " oper=" +
                             username);
                httpReq.getSession().removeAttribute("LOGININFO");
            }
            String ops2 = (String)opInfo.get("opers");
            logger.debug("loginfo=" + opInfo + " get2 opers=" + ops2);

            // Must run after authentication and before the new attributes are set: it replaces the
            // session id while carrying over the remaining attributes, including the saved
            // original URL read below.
            renewSession(httpReq);
            logger.debug("session=" + httpReq.getSession());
            httpReq.getSession().setAttribute("LOGININFO", opInfo);
            logger.debug("validateSignOn 坐席登陆ok 设置新opInfo=" + opInfo +
                         "  session=" + httpReq.getSession() + " domain=" +
                         opInfo.domain + " oper=" + username + " set new LOGININFO");
            if (httpReq.getSession().getAttribute(signonAttribute) != null) {
                httpReq.getSession().removeAttribute(signonAttribute);
            }
            httpReq.getSession().setAttribute(signonAttribute,
                                              new Boolean(true));

            // The start page is passed straight to the ServletContext dispatcher, which expects a
            // context-relative path beginning with '/'.
            if (this.appStartPage != null && this.appStartPage.trim().length() > 0) {
                logger.debug("validateSignOn sendredirect,targetURL=" +
                             this.appStartPage.trim());
                String targetURL = this.appStartPage.trim();
                httpReq.getSession().getServletContext().getRequestDispatcher(
                    targetURL).forward(httpReq, httpResp);
                return;
            } else {
                // This URL was stored by doFilter when a user who was not signed on requested a
                // protected resource.
                String startURL = (String)httpReq.getSession().getAttribute(
                    signonOriginalUrlAttribute);

                logger.debug("validateSignOn sendredirect,targetURL=" +
                             startURL);
                httpResp.sendRedirect(startURL);
                return;
            }
        } else {
            logger.error("validateSignOn sendredirect,errURL=" +
                         this.signOnErrorPage);
            // The rejected username is kept in the session for the error page, and the browser is
            // redirected there.
            httpReq.getSession().setAttribute("FAILED_OPER", username);
            httpResp.sendRedirect(this.signOnErrorPage);
        }
    }

    // get SignOnController bean
    private SignOnController getSignOnController() {
        SignOnController signonCtl = null;
        BeanManager beanMgr = new BeanManager();

        try {
            signonCtl = beanMgr.getSignOnController();
        } catch (Exception ex) {
            this.logger.error("signOnFilter getsignon ctl error!" + ex.getMessage());
        }

        return signonCtl;
    }


    /**
     * Clears the signed-on flag and LOGININFO and invalidates the session before notifying the
     * controllers, so the user is logged out locally even if those calls fail.
     */
    private void signOut2(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        boolean ok = true;
        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpResp = (HttpServletResponse)response;

        SignOnController signonCtl = this.getSignOnController();
        LoginInfo opInfo = null;

        httpReq.getSession().removeAttribute(signonAttribute);
        logger.error("signOnFilter  remove signedOn");
        // get loginfo & remove
        opInfo = (LoginInfo)httpReq.getSession().getAttribute("LOGININFO");
        logger.debug("坐席退出 移除老opInfo=" + opInfo + "  session=" +
                     httpReq.getSession() + " oper=" + opInfo.code_oper);
        httpReq.getSession().removeAttribute("LOGININFO");
        httpReq.getSession().invalidate();

        if (opInfo == null) {
            httpResp.sendRedirect(this.signOnPage);
        }
        // call signonctl
        try {
            // The platform controller signs out first; only if it succeeds is a new instance of
            // the configured class asked to sign out. The cached appLoginObject is not used here.
            ok = signonCtl.signOut(opInfo, (HttpServletRequest)request);
            if (ok) {
                if (appLoginClass != null &&
                    appLoginClass.trim().length() > 0) {
                    Class appLoginCl = Thread.currentThread().
                            getContextClassLoader().
                            loadClass(appLoginClass);
                    Object appLogin = appLoginCl.newInstance();
                    ok = ( (SignOnControllerI)appLogin).signOut(opInfo,
                            (HttpServletRequest)request);
                }
            }

        } catch (Exception ex) {
            // Because the old session was invalidated above, getSession() here creates a new
            // session, which then holds ERRMSG for the error page.
            this.logger.error("SignonFilter signOut error! " + ex);
            ( (HttpServletRequest)request).getSession().setAttribute("ERRMSG",
                    ex.getMessage());
            ok = false;
            httpResp.sendRedirect(this.signOnErrorPage);
            return;
        }
        // if request is for closing window
        if (httpReq.getParameter("closeWindow") != null &&
            httpReq.getParameter("closeWindow").equalsIgnoreCase("true")) {
            this.filterConfig.getServletContext().getRequestDispatcher(
                    "/jsp/justCloseWindow.jsp").
                    forward(request, response);
        } else {
            httpResp.sendRedirect(this.signOnPage);
        }
    }


    // mandatory: you must have done signon before call this method
    // must have special parameter which is specify the action
    public boolean validateAuthorization(ServletRequest request,
                                         ServletResponse response) throws IOException,
            ServletException {

        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpResp = (HttpServletResponse)response;
        String errMsg = "权限不足!"; // no auth
        boolean authorized = true;

        LoginInfo loginfo = null;
        try {
            loginfo = (LoginInfo)( (HttpServletRequest)request).getSession().
                           getAttribute("LOGININFO");

            if (loginfo.code_role != null) {
                request.setAttribute("_code_role_",
                                     loginfo.code_role.trim() + ",");
            } else {
                throw new Exception(
                        "Invalid authorization information! code_role is null");
            }

            String idaction = httpReq.getParameter("_idaction_");
            if(idaction == null)
            idaction =(String) httpReq.getAttribute("_idaction_");
            if (idaction != null && idaction.trim().length() > 0) {
                    
            // On denial, the action's name is looked up in the code_action query only to build the
            // message; the QueryService is closed in the finally block even if the lookup throws.
            authorized = getSignOnController().validateAuthorization(loginfo,idaction);
            if(!authorized){
                QueryService qs0  = new QueryService();
                String actionName;
                try {
                    QueryRequestLocal qqRequest = new QueryRequestLocal("code_action");
                    qqRequest.setParameter("code_action",idaction);
                    actionName = qs0.getOneFieldValue(qqRequest,"name");
                } finally {
                    qs0.close();
                }
                errMsg = errMsg + " action="+idaction+","+actionName;
                    throw new Exception("Invalid authorization information! action=" +
                    idaction + "," + actionName);
            }
        }
          
        } catch (Exception ex) {
            this.logger.debug("SignonFilter validateAuthorization error! " +
                                 ex);
            ( (HttpServletRequest)request).getSession().setAttribute("ERRMSG",
                    ex.getMessage());
            authorized = false;
        }

        if (!authorized) {
            // Ajax callers (ifAjax=true, ignoring case) get an XML result with rcode -1 that
            // echoes the vo_id, query_id, do_id and fo_id parameters, escaped, in gb2312 to match
            // its declaration. All others are redirected to the error page.
            String ifAjax = httpReq.getParameter("ifAjax");
            if(ifAjax !=null && ifAjax.equalsIgnoreCase("true")){
              long xx = System.currentTimeMillis();
              String fakeXml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" +
              "<result generated=\""+xx+"\" "+
              "vo_id=\""+escapeXml(httpReq.getParameter("vo_id"))+"\" " +
              "query_id=\""+escapeXml(httpReq.getParameter("query_id"))+"\" " +
              "do_id=\""+escapeXml(httpReq.getParameter("do_id"))+"\" " +
              "fo_id=\""+escapeXml(httpReq.getParameter("fo_id"))+"\" " +
              "rcode=\""+"-1" +
              "\" error=\""+escapeXml(errMsg)+"\" msg=\""+escapeXml(errMsg)+"\">" +
              escapeXml(errMsg) +"</result>";
              System.out.println("here singonFilter xml="+fakeXml);
              httpResp.setContentType(
                "application/xml");
              httpResp.setCharacterEncoding("gb2312");
            
              httpResp.getWriter().write(fakeXml);
              httpResp.getWriter().flush();
              return authorized;
            }
            logger.error("SignonFilter  error! ");
                    httpResp.sendRedirect(this.signOnErrorPage);
        }

        return authorized;
    }

    /**
     * Despite its name, it performs the same role and action check, and sends the same XML or
     * redirect responses, as validateAuthorization.
     */
    public boolean isOftenJspIP(ServletRequest request,
                                   ServletResponse response) throws
       IOException,
       ServletException {
       HttpServletRequest httpReq = (HttpServletRequest) request;
       HttpServletResponse httpResp = (HttpServletResponse) response;
       String errMsg = "权限不足!"; // no auth
       boolean authorized = true;

       LoginInfo loginfo = null;
       try {
           loginfo = (LoginInfo) ( (HttpServletRequest) request).getSession().
               getAttribute("LOGININFO");

           if (loginfo.code_role != null) {
               request.setAttribute("_code_role_",
                                    loginfo.code_role.trim() + ",");
           }
           else {
               throw new Exception(
                   "Invalid authorization information! code_role is null");
           }

           String idaction = httpReq.getParameter("_idaction_");
           if(idaction == null)
           idaction =(String) httpReq.getAttribute("_idaction_");
           if (idaction != null && idaction.trim().length() > 0) {
               authorized = getSignOnController().validateAuthorization(loginfo,
                  idaction);
               if (!authorized) {
                  QueryService qs0 = new QueryService();
                   QueryRequestLocal qqRequest = new QueryRequestLocal(
                       "code_action");
                   qqRequest.setParameter("code_action", idaction);
                   String actionName = qs0.getOneFieldValue(qqRequest, "name");
                   qs0.close();
                   errMsg = errMsg + " action=" + idaction + "," + actionName;
                   throw new Exception(
                      "Invalid authorization information! action=" +
                      idaction + "," + actionName);
               }
           }

       }
       catch (Exception ex) {
           this.logger.debug("SignonFilter validateAuthorization error! " +
                             ex);
           ( (HttpServletRequest) request).getSession().setAttribute("ERRMSG",
               ex.getMessage());
           authorized = false;
       }

       if (!authorized) {
           String ifAjax = httpReq.getParameter("ifAjax");
           if (ifAjax != null && ifAjax.equalsIgnoreCase("true")) {
               long xx = System.currentTimeMillis();
               String fakeXml =
                   "<?xml version=\"1.0\" encoding=\"gb2312\"?>" +
                   "<result generated=\"" + xx + "\" " +
                   "vo_id=\"" + escapeXml(httpReq.getParameter("vo_id")) + "\" " +
                   "query_id=\"" + escapeXml(httpReq.getParameter("query_id")) + "\" " +
                   "do_id=\"" + escapeXml(httpReq.getParameter("do_id")) + "\" " +
                   "fo_id=\"" + escapeXml(httpReq.getParameter("fo_id")) + "\" " +
                   "rcode=\"" + "-1" +
                   "\" error=\"" + escapeXml(errMsg) + "\" msg=\"" + escapeXml(errMsg) + "\">" +
                   escapeXml(errMsg) + "</result>";
               System.out.println("here singonFilter xml=" + fakeXml);
               httpResp.setContentType(
                   "application/xml");
               httpResp.setCharacterEncoding("gb2312");

               httpResp.getWriter().write(fakeXml);
               httpResp.getWriter().flush();
               return authorized;
           }
           logger.error("SignonFilter  error! ");
           httpResp.sendRedirect(this.signOnErrorPage);
       }

       return authorized;
   }

    // escape text for use in XML attributes and element content
    private static String escapeXml(String text) {
        if (text == null)
            return "null";
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // encode a value for use in a URL query string
    private static String encodeParam(String value) throws IOException {
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    // move the session attributes to a new session so the session id changes
    private void renewSession(HttpServletRequest httpReq) {
        HttpSession oldSession = httpReq.getSession();
        int maxInactive = oldSession.getMaxInactiveInterval();
        HashMap attrs = new HashMap();
        Enumeration names = oldSession.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            attrs.put(name, oldSession.getAttribute(name));
        }
        oldSession.invalidate();
        HttpSession newSession = httpReq.getSession(true);
        newSession.setMaxInactiveInterval(maxInactive);
        Iterator it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            newSession.setAttribute(name, attrs.get(name));
        }
    }

    /**
     * Returns true when no login class instance exists yet or the session has no LOGININFO.
     * Otherwise the configured class decides through isLogon, and an exception counts as logged
     * off. On false it forwards to the sign-on page itself, so the caller must stop.
     */
    private boolean validateIfLogon(ServletRequest request, ServletResponse response) throws IOException, ServletException {

        boolean authenticated = true;

        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpResp = (HttpServletResponse)response;
        // ask the app login class whether the operator is still logged on
        try {
            if (appLoginClass != null && appLoginObject != null) {
                  LoginInfo opInfo = (LoginInfo)httpReq.getSession().getAttribute("LOGININFO");
                  if(opInfo != null) authenticated = ( (SignOnControllerI)appLoginObject).isLogon(opInfo,(HttpServletRequest)request);

            }

        } catch (Exception ex) {
            this.logger.debug("SignonFilter isLogon error! " + ex);
            ( (HttpServletRequest)request).getSession().setAttribute("ERRMSG",
                    ex.getMessage());
            authenticated = false;
        }

        if (!authenticated) {
                 this.filterConfig.getServletContext().
                       getRequestDispatcher("/" + this.signOnPage).
                       forward(request, response);
        }



        return authenticated;
    }
    /**
     * Writes one do_oper_log row per qualifying request. It returns early when SysPara.operLog is
     * 0, SysPara.isV() is false, _idaction_ starts with "6", _operlog_ is "0", or nothing but the
     * three password parameters was sent. Every failure is only logged, so logging never blocks
     * the request.
     */
    private void saveToOperLog(ServletRequest request) throws IOException,
            ServletException {
        String memo1 = "";
        String memo2 = "";
        String memo3 = "";
        String memo4 = "";
        String id_action = "";
        String id_oper = "";
        String request_type="";
        String request_id="";

        try {
            if (SysPara.operLog == 0)
                return;
            if(!SysPara.isV()) return;
            HttpServletRequest httpReq = (HttpServletRequest) request;
            String idaction = httpReq.getParameter("_idaction_");
            if (idaction != null) {
                if (idaction.startsWith("6"))
                    return;
            }
            String _operlog_ = httpReq.getParameter("_operlog_");
            if(_operlog_ != null){
              if(_operlog_.equals("0")) return;
            }
            // single transaction
            StringBuffer sb = new StringBuffer(512);
            Enumeration e = request.getParameterNames();
            boolean found = false;
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // we don't log pwd
                if (key.equals("j_password") || key.equals("old_password") ||
                    key.equals("new_password"))
                    continue;
                // Builds "key:value;" pairs; for a key with several values,
                // ServletRequest.getParameter returns only the first.
                sb.append(new StringBuffer(key).append(":")).append(
                    request.getParameter(key)).append(";");
                found = true;
            }
            if (!found)
                return;
            // process log
            Substr logChunker = new Substr("");
            logChunker.init(sb.toString());
            int chunkNum = 0;
            // Splits the text into 250-character chunks and keeps the first four, so at most 1000
            // characters are stored; for 600 characters memo1 and memo2 get 250 each, memo3 gets
            // 100, and memo4 stays "".
            while (true) {
                String chunk = logChunker.getStr(250);
                if (chunk == null)
                    break;
                if (chunkNum == 0)
                    memo1 = chunk;
                else if (chunkNum == 1)
                    memo2 = chunk;
                else if (chunkNum == 2)
                    memo3 = chunk;
                else if (chunkNum == 3)
                    memo4 = chunk;

                chunkNum++;
            }
            String id_area = "";
            // The operator and area come from the session's LoginInfo; before logon they fall back
            // to the j_username and id_area parameters.
            LoginInfo loginfo = (LoginInfo) ( (HttpServletRequest) httpReq).
                getSession().getAttribute("LOGININFO");
            if (loginfo != null) {
                id_area = loginfo.code_area;
                id_oper = loginfo.code_oper;
            }
            else {
                id_oper = httpReq.getParameter("j_username");
                id_area = httpReq.getParameter("id_area");
            }
            // Later checks overwrite earlier ones, so when several are present vo_id wins over
            // do_id, then query_id, then fo_id.
            String paramId = httpReq.getParameter("fo_id");
            if(paramId != null) { request_type = "fo_id"; request_id = paramId; }
            paramId = httpReq.getParameter("query_id");
            if(paramId != null) { request_type = "query_id"; request_id = paramId; }
            paramId = httpReq.getParameter("do_id");
            if(paramId != null) { request_type = "do_id"; request_id = paramId; }
            paramId = httpReq.getParameter("vo_id");
            if(paramId != null)  {
              request_id = paramId;
              request_type = "vo_id";
              // For vo_id login, logout and setBusyAj, fixed action codes replace any _idaction_
              // value; setBusyAj picks "ca" only when setBusy is "true", otherwise "cb".
              if(request_id.equals("login")) idaction = "c8";
              else if(request_id.equals("logout")) idaction = "c9";
              else if(request_id.equals("setBusyAj") && "true".equals(httpReq.getParameter("setBusy"))) idaction = "ca";
              else if(request_id.equals("setBusyAj")) idaction = "cb";
            }
            // operLog 1: skip requests without id and queries; 3: only login, logout and busy state changes
            if(SysPara.operLog == 1 && (request_type.trim().length() == 0 || request_type.equals("query_id"))) return;
            // Under mode 3, request_id, which starts as "" rather than null, must equal login,
            // logout or setBusyAj for the row to be written.
            if(SysPara.operLog == 3 && (request_id == null || (request_id != null && !request_id.equals("login") && !request_id.equals("logout") && !request_id.equals("setBusyAj")))) return;

            DoRequestI requestTemp = new DoRequestLocal(
                    "do_oper_log");
            DoResponse responseTemp = new DoResponse();

            requestTemp.setParameter("action", "Insert");
            requestTemp.setParameter("id_log", "自动");
            requestTemp.setParameter("id_oper", id_oper);
            requestTemp.setParameter("id_area", id_area);

            requestTemp.setParameter("request_type", request_type);
            requestTemp.setParameter("request_id", request_id);
            requestTemp.setParameter("id_action", idaction);
            long now = System.currentTimeMillis();
            // The row's id_time, date and time are all derived from the same millisecond reading.
            String idTime = DateHelper.getIdTime(now);
            requestTemp.setParameter("id_time", idTime);

            String logDate = DateHelper.formatDate(now);
            String logTime = DateHelper.formatTime(now);

            requestTemp.setParameter("date_log", logDate);
            requestTemp.setParameter("time_log", logTime);
            // Single quotes are removed from each memo chunk before it is stored.
            memo1 = memo1.replaceAll("'", "");
            memo2 = memo2.replaceAll("'", "");
            memo3 = memo3.replaceAll("'", "");
            memo4 = memo4.replaceAll("'", "");
            requestTemp.setParameter("memo", memo1);
            requestTemp.setParameter("memo2", memo2);
            requestTemp.setParameter("memo3", memo3);
            requestTemp.setParameter("memo4", memo4);

            DoService service = new DoService();
            service.execute(requestTemp, responseTemp);
        } catch (Exception e) {
            logger.error(" saveToOperLog error:" + e + " id_oper " + id_oper + " request_type "
            +request_type+" request_id "+request_id+" " + memo1);
        }
    }
    /**
     * Returns the last 8 characters; a string shorter than 8 throws
     * StringIndexOutOfBoundsException. It is called only inside a debug log statement.
     */
    String getSessionSuffix(String aa){
      return aa.substring(aa.length() - 8);
    }
    /**
     * Prints each attribute's name and value class to standard output; an attribute with a null
     * value throws inside the loop, which ends the dump with a logged error.
     */
    void dumpSession(HttpSession session) {
          try {
            Enumeration attrNames = session.getAttributeNames();
            while(attrNames.hasMoreElements()){
              Object attr = attrNames.nextElement();
              Object value = session.getAttribute((String)attr);
              System.out.println((String)attr + "      :        " + value.getClass().toString());
            }
          } catch (Exception ex) {
            this.logger.error(" clearSession error:" + ex);
          }
        }

        /**
         * A single static log4j logger shared by every instance of this filter.
         */
        static Logger logger = Logger.getLogger(SignOnFilter.class.getName());
      }
