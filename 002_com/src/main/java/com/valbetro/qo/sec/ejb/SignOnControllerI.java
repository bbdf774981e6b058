/*
 * Declares the sign-on operations of a controller: authenticating, checking logon state and
 * signing out against a servlet request, and producing a login URL and a JS file from a string.
 */
package com.valbetro.qo.sec.ejb;

import javax.servlet.http.HttpServletRequest;

public interface SignOnControllerI {

    boolean authenticate(LoginInfo paramLoginInfo, HttpServletRequest paramHttpServletRequest) throws Exception;

    boolean isLogon(LoginInfo paramLoginInfo, HttpServletRequest paramHttpServletRequest) throws Exception;

    boolean signOut(LoginInfo paramLoginInfo, HttpServletRequest paramHttpServletRequest) throws Exception;

    String getLoginUrl(String paramString) throws Exception;

    String createJsFile(String paramString) throws Exception;
}
