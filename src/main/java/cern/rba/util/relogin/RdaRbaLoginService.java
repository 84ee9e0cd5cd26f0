package cern.rba.util.relogin;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.cmw.BadToken;
import cern.cmw.TokenExpired;
import cern.cmw.rda.client.RDAService;
import cern.rba.util.holder.ClientTierRbaTokenChangeListener;
import cern.rba.util.holder.ClientTierSubjectHolder;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convenient wrapper for RBA client-tier authentication including automatic token refresh. Therefore only Java Standard
 * Edition (SE) ehvironment can be used. For authentication on servers, consult the documentation of RBA or of other BASE
 * services for identifying method for getting RBA tokens and logging on the server
 */
public class RdaRbaLoginService {

    private static final Log LOGGER = LogFactory.getLog(RdaRbaLoginService.class);
    /**
     * All settings and login calls are delegated. This class only adds the RDA listener and the
     * LOCATION default.
     */
    private final RbaLoginService loginService;

    public RdaRbaLoginService() {
        // With a null handler, RbaLoginService builds a DefaultCallbackHandler from the
        // application name, user and password at start().
        this(null);
    }

    public RdaRbaLoginService(final CallbackHandler callbackHandler) {
        // Registered before any login, so the first published token already reaches RDA. Every
        // construction registers another listener.
        setupTokenUpdateInRda();

        this.loginService = new RbaLoginService(callbackHandler);
        // Because a policy is set, login uses this policy rather than the context name.
        // setLoginPolicy() can replace it but cannot reset it to null.
        this.loginService.setLoginPolicy(LoginPolicy.LOCATION);
    }

    public String getApplicationName() {
        return loginService.getApplicationName();
    }

    /**
     * Set the application name to be used (and displayed) by the RBA Login dialog (if present).
     * 
     * @param applicationName
     *            Application name. Mandatory and cannot be empty string.
     */
    public void setApplicationName(final String applicationName) {
        loginService.setApplicationName(applicationName);
    }

    public String getUser() {
        return loginService.getUser();
    }

    /**
     * Set RBA User name. Either {@link #setUser(String)} and {@link #setPassword(String)} or
     * {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)} can be used for RbaLoginService to
     * initialize a newly created RBA token. Using {@link #setLoginPolicy(LoginPolicy)} can result in blocking trying to
     * authenticate. For RDA the LOCATION policy is set by default.
     * 
     * @param userName
     *            Cannot be empty or null.
     */
    public void setUser(final String userName) {
        loginService.setUser(userName);
    }

    public String getPassword() {
        return loginService.getPassword();
    }

    /**
     * Set user password to be used at (re)login attempts. {@link #setUser(String)} needs to be set before for password to
     * be effective.
     * 
     * @param password
     *            Cannot be empty or null.
     */
    public void setPassword(final String password) {
        // It must be set before start() to reach the default callback handler, which is not
        // rebuilt afterwards.
        loginService.setPassword(password);
    }

    public CallbackHandler getCallbackHandler() {
        return loginService.getCallbackHandler();
    }

    /**
     * Set a callback handler to be used at newly created RBA token. The callback handler is to be used for getting user
     * password when logging-in user into newly created RBA token.
     * 
     * @param callbackHandler
     *            Cannot be null.
     */
    public void setCallbackHandler(final CallbackHandler callbackHandler) {
        loginService.setCallbackHandler(callbackHandler);
    }

    public LoginPolicy getLoginPolicy() {
        return loginService.getLoginPolicy();
    }

    /**
     * Set a login policy for RBA login. For RDA the LOCATION policy is set by default; this replaces it.
     * <p>
     * 
     * @param loginPolicy
     *            Cannot be null. At lease {@link LoginPolicy#LOCATION} should be used to enable location based
     *            authentication.
     */
    public void setLoginPolicy(final LoginPolicy loginPolicy) {
        loginService.setLoginPolicy(loginPolicy);
    }

    /**
     * Enable/Disable automatic RBA token refresh. By default it is disabled.
     * 
     * @param autoRefresh
     */
    public void setAutoRefresh(final boolean autoRefresh) {
        loginService.setAutoRefresh(autoRefresh);

    }

    /**
     * Set delay between token checks in seconds. If the valid time of a token is less than double of this rate preset, then
     * token is swapped with new one.
     * 
     * @param refreshRateSec
     */
    public void setRefreshRateSec(final int refreshRateSec) {
        // Must be positive when auto-refresh is on. The period is fixed at start(), while the
        // twofold validity window follows each change.
        loginService.setRefreshRateSec(refreshRateSec);
    }

    /**
     * Start automatic token refresh and prepare (but do not actually perform) user login attempt. If the login operation is
     * to be performed immediately, then {@linke #startAndLogin()} should be used.
     * 
     * If {@link #setAutoRefresh(boolean)} is not set or set to false, this will have no effect (no periodic refresh task
     * started up).
     * 
     */
    public void start() {
        loginService.start();
    }

    /**
     * Stop automatic refresh activities and discard all internal resources related to it.
     * <p>
     * Please note that this does not invalidate RBA token in RBASubject, only stops internal refresh tasks that block any
     * garbage collection.
     */
    public void stop() {
        loginService.stop();
    }

    /**
     * Shortcut of {@link #start()} followed {@link #reloginUser()} methods. Will create an RBA token for RBases client tier
     * and try to log it in according to the login policy from {@link #setLoginPolicy(LoginPolicy)}.
     * 
     * @throws LoginException
     */
    public void startAndLogin() throws LoginException {
        loginService.startAndLogin();
    }

    /**
     * This method provides new login. In a sense it is combination of {@link #logout()} and {@link #reloginUser()} methods.
     * <p>
     * In order to use this method, {@link #setUser(String)}, {@link #setPassword(String)} should be previously used or
     * {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)}. Please note that
     * {@link #setLoginPolicy(LoginPolicy)} can result in blocking until logging-in finishes.
     * <p>
     * Please note that this method does not change the rate of automatic refresh pace.
     * 
     * @throws LoginException
     */
    public void loginNewUser() throws LoginException {
        loginService.loginNewUser();
    }

    /**
     * Tries to login a user again according to the policy setup (either {@link #setUser(String)}+{@link #setPassword(String)}
     * or {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)}).
     * <p>
     * Please note that the use of {@link #setLoginPolicy(LoginPolicy)} will cause this method to block until logging-in
     * finishes.
     * <p>
     * Typical use of this method is to login user into changed adapter identity (thus a new token itself).
     * 
     * @throws LoginException
     */
    public void reloginUser() throws LoginException {
        loginService.reloginUser();
    }

    /**
     * Logout user from RBA session. Logout process will not be finished with a new log-in attempt. (The only exception is
     * if {@link RBALoginContext#login()} is called which may cause problems about how user is logged in).
     * <p>
     * If only a user change is needed, then {@link #loginNewUser()} should be used.
     * <p>
     * If only a re-login is needed, then {@link #reloginUser()} should be used.
     * <p>
     * If auto-refresh is used, it will NOT be stopped.
     * <p>
     * This also sets RBASubject in {@link ClientTierSubjectHolder} to null.
     */
    public void logout() {
        loginService.logout();
    }

    private void setupTokenUpdateInRda() {
        // Only warns. The listener below calls RDAService.init() on every token change, so no
        // separate setup step is needed here.
        if (!RDAService.initialized()) {
            System.err
                    .println("RDAService is not initialized, RdaRbaLoginService will initialize it on first token change!\n");
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("RDAService is not initialized, RdaRbaLoginService will initialize it on first token change!");
            }
        }

        ClientTierSubjectHolder.addRbaTokenChangeListener(new ClientTierRbaTokenChangeListener() {

            @Override
            public void rbaTokenChanged(final RBAToken rbaToken) throws TokenFormatException, TokenExpiredException {
                try {
                    // A null token is passed to RDA as null rather than encoded.
                    RDAService.init().setRBACToken(rbaToken == null ? null : rbaToken.getEncoded());
                } catch (BadToken bte) {
                    LOGGER.error("Failed to set new token in RDA: " + bte.getMessage(), bte);
                    // Both CMW failures are rethrown unchecked because the listener signature
                    // allows only the two RBA token exceptions.
                    throw new RuntimeException("Failed to set new token in RDA: " + bte.getMessage(), bte);
                } catch (TokenExpired te) {
                    LOGGER.error("Failed to set new token in RDA: " + te.getMessage(), te);
                    throw new RuntimeException("Failed to set new token in RDA: " + te.getMessage(), te);
                }
            }
        });
    }

}
