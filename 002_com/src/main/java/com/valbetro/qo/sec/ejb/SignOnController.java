/*
 * Implements SignOnControllerI by forwarding authentication, password change, password reset,
 * sign-out and authorization checks to one SignOnControllerBean made in the constructor. The
 * delegate is the only collaborator, and every forwarding method dereferences it. The one-argument
 * checkMenu reads the LoginInfo stored by setLogInfo, so setLogInfo must run first or that check
 * returns false. getLoginUrl and createJsFile return null, and isLogon returns true, without
 * consulting the delegate.
 */
package com.valbetro.qo.sec.ejb;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SignOnController implements SignOnControllerI {

    static Logger logger = Logger.getLogger(SignOnController.class.getName());
    LoginInfo loginInfo = null;
    /**
     * Stays null if the bean's constructor throws, since the constructor catches the exception and
     * only logs it.
     */
    SignOnControllerBean delegate = null;

    public SignOnController() {

        try {
            this.delegate = new SignOnControllerBean();
        } catch (Exception e) {
            // The exception is swallowed here, so construction still succeeds and the failure
            // surfaces only on the first forwarded call.
            SignOnController.logger.error("SignOnController Err! \t");
        }

    }

    /**
     * Checks whether the user entry is authenticated
     *
     */

    public boolean authenticate(LoginInfo loginInfo, HttpServletRequest request)
            throws Exception {
        return this.delegate.authenticate(loginInfo, request);
    }

    /**
     * Method to modify the Users password
     *
     */
    public int modifyPWD(String username, String oldPassword, String newPassword)
            throws Exception {
        return this.delegate.changePassword(username, oldPassword, newPassword);
    }

    /**
     * Method to reset the Users password
     *
     */
    public int resetPWD(String securityanswer1, String securityanswer2,
                        String securityanswer3, String username, String password)
            throws Exception {
        return this.delegate.resetPassword(securityanswer1, securityanswer2,
                securityanswer3, username, password);
    }

    /**
     * This method is used to sign-out the user from the application
     *
     * @param loginInfo
     *            login of the user
     * @param request
     *            HTTP request of the user
     */

    public boolean signOut(LoginInfo loginInfo, HttpServletRequest request)
            throws Exception {
        return this.delegate.signOut(loginInfo, request);
    }

    public boolean validateAuthorization(LoginInfo loginInfo, String menuKey)
            throws Exception {
        return this.delegate.checkAction(loginInfo, menuKey);
    }

    public boolean checkAuth(LoginInfo userinfo, String menuKey) {
        // Uses the delegate's hasBasicAction, whereas both checkMenu overloads use hasAction.
        boolean flag = this.delegate.hasBasicAction(userinfo, menuKey);
        return flag;

    }

    public void setLogInfo(LoginInfo pUserinfo) {
        this.loginInfo = pUserinfo;
    }


    public String getLoginUrl(String pView) throws Exception {
        return null;

    }

    public boolean checkMenu(String menuKey) {
        // Without a prior setLogInfo call every menu check is denied rather than failing.
        if (this.loginInfo == null)
            return false;
        else {
            boolean flag = this.delegate.hasAction(loginInfo, menuKey);
            return flag;
        }

    }

    /**
     * Takes the login explicitly, so it ignores the stored loginInfo field.
     */
    public boolean checkMenu(LoginInfo linfo, String menuKey) {
        boolean flag = this.delegate.hasAction(linfo, menuKey);
        return flag;

    }

    public String createJsFile(String menuKey) throws Exception {
        return null;

    }

    public boolean isLogon(LoginInfo loginInfo, HttpServletRequest req)
            throws Exception {
        // Reports a logged-on state for any arguments, including null ones.
        return true;
    }
}
