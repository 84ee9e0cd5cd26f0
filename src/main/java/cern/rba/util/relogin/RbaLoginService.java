package cern.rba.util.relogin;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.rba.util.holder.ClientTierSubjectHolder;
import cern.rba.util.lookup.RbaTokenLookup;

import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for easier RBA client-tier authentication including automatic token refresh.
 */
public class RbaLoginService implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(RbaLoginService.class);
    /**
     * The first scheduled token check runs this many seconds after start(). Later checks follow
     * every refreshRateSec.
     */
    private static final int DELAY_BEFORE_START_SEC = 10;
    /**
     * Also sets the validity window checked in run(), which is twice the rate: 60 s by default.
     */
    private static final int DEFAULT_REFRESH_RATE_SEC = 30;
    private CallbackHandler callbackHandler;
    private boolean autoRefresh = false;
    private int refreshRateSec = DEFAULT_REFRESH_RATE_SEC;
    private RBALoginContext rbaLoginContext = null;
    private String applicationName = null;
    private String userName = null;
    /**
     * Kept as char[] and handed as such to DefaultCallbackHandler. Null until setPassword() is
     * called.
     */
    private char[] userPassword = null;
    private LoginPolicy loginPolicy = null;
    private String rbaContextName = "client";
    private ScheduledThreadPoolExecutor executor = null;
    private ScheduledFuture<?> refreshTaskFuture = null;
    /**
     * Separate from the instance monitor, which run(), login and logout hold, so start() and
     * stop() never wait for a login in progress.
     */
    private final Object refreshTaskFutureLock = new Object();

    public RbaLoginService() {
    }

    public RbaLoginService(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    /**
     * Set the application name to be used (and displayed) by the RBA Login dialog (if present).
     * 
     * @param applicationName
     *            Application name. Mandatory and cannot be empty string.
     */
    public void setApplicationName(final String applicationName) {
        Assert.hasText(applicationName, "Application name is null/empty");
        this.applicationName = applicationName;
    }

    public String getUser() {
        return this.userName;
    }

    /**
     * Set RBA User name. Either {@link #setUser(String)} and {@link #setPassword(String)} or
     * {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)} can be used for RbaLoginService to
     * initialize a newly created RBA token. Using {@link #setLoginPolicy(LoginPolicy)} can result in blocking trying to
     * authenticate.
     * 
     * @param userName
     *            Cannot be empty or null.
     */
    public void setUser(final String userName) {
        Assert.hasText(userName, "User name is null/empty");
        this.userName = userName;
    }

    public String getPassword() {
        // Returns a new String on each call, or null if no password was set.
        return this.userPassword == null ? null : new String(this.userPassword);
    }

    /**
     * Set user password to be used at (re)login attempts. {@link #setUser(String)} needs to be set before for password to
     * be effective.
     * 
     * @param password
     *            Cannot be empty or null.
     */
    public void setPassword(final String password) {
        Assert.hasText(password, "Password is null/empty");
        this.userPassword = password.toCharArray();
    }

    public CallbackHandler getCallbackHandler() {
        return this.callbackHandler;
    }

    /**
     * Set a callback handler to be used at newly created RBA token. The callback handler is to be used for getting user
     * password when logging-in user into newly created RBA token.
     * 
     * @param callbackHandler
     *            Cannot be null.
     */
    public void setCallbackHandler(final CallbackHandler callbackHandler) {
        Assert.notNull(callbackHandler, "CallbackHandler is null");
        this.callbackHandler = callbackHandler;
    }

    public LoginPolicy getLoginPolicy() {
        return this.loginPolicy;
    }

    /**
     * Set a login policy for RBA login. Authentication at user (re)logins can be either disabled or enabled in this way (
     * {@link LoginPolicy#SILENT} vs. {@link LoginPolicy#LOCATION}). However, dependent on the actual login policy set, it
     * can result in blocking
     * 
     * @param loginPolicy
     *            Cannot be null. At lease {@link LoginPolicy#LOCATION} should be used to enable location based
     *            authentication.
     */
    public void setLoginPolicy(final LoginPolicy loginPolicy) {
        Assert.notNull(loginPolicy, "LoginPolicy is null");
        this.loginPolicy = loginPolicy;
    }

    /**
     * @deprecated Will be removed in the future.
     */
    @Deprecated
    public String getRbaContextName() {
        return this.rbaContextName;
    }

    /**
     * @deprecated Will be removed in the future.
     */
    @Deprecated
    public void setRbaContextName(final String rbaContextName) {
        Assert.hasText(rbaContextName, "RBA context name is null/empty");
        this.rbaContextName = rbaContextName;
    }

    /**
     * Enable/Disable automatic RBA token refresh. By default it is disabled.
     * 
     * @param autoRefresh
     */
    public void setAutoRefresh(final boolean autoRefresh) {
        this.autoRefresh = autoRefresh;

    }

    /**
     * Set delay between token checks in seconds. If the valid time of a token is less than double of this rate preset,
     * then token is swapped with new one.
     * 
     * @param refreshRateSec
     */
    public void setRefreshRateSec(final int refreshRateSec) {
        this.refreshRateSec = refreshRateSec;
    }

    /**
     * Start automatic token refresh and prepare (but do not actually perform) user login attempt. If the login operation
     * is to be performed immediately, then {@linke #startAndLogin()} should be used.
     * 
     * If {@link #setAutoRefresh(boolean)} is not set or set to false, this will have no effect (no periodic refresh task
     * started up).
     * 
     */
    public void start() {
        logExistingToken();

        // Built only once, from the application name, user and password set by now. Setters called
        // after start() do not rebuild it, and a handler given earlier is never replaced.
        if (this.callbackHandler == null) {
            this.callbackHandler = new DefaultCallbackHandler(this.applicationName, userName, userPassword);
        }

        // guard against start() running concurrently with stop()
        synchronized (this.refreshTaskFutureLock) {
            // Calling start() again while a task is scheduled does nothing. With autoRefresh false
            // nothing is ever scheduled, and only stop() allows a new schedule.
            if (autoRefresh && refreshTaskFuture == null) {
                if (this.executor == null) {
                    // One thread, so checks never overlap. stop() shuts the executor down and the
                    // next start() makes a new one.
                    this.executor = new ScheduledThreadPoolExecutor(1);
                }

                // The period is read here, so a later setRefreshRateSec() changes only the
                // validity window in run() until stop() and start(). The period must be positive
                // or scheduleAtFixedRate throws IllegalArgumentException. If run() throws, the
                // executor suppresses every later run.
                this.refreshTaskFuture = this.executor.scheduleAtFixedRate(this, DELAY_BEFORE_START_SEC, refreshRateSec,
                        TimeUnit.SECONDS);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Next token check in " + refreshRateSec + " sec.");
                }
            }
        }
    }

    /**
     * Stop automatic refresh activities and discard all internal resources related to it.
     * <p>
     * Please note that thi s does not invalidate RBA token in RBASubject, only stops internal refresh tasks that block any
     * garbage collection.
     */
    public void stop() {
        synchronized (refreshTaskFutureLock) {
            if (refreshTaskFuture != null) {
                // false lets a check already in progress finish. Clearing the fields lets start()
                // schedule again on a new executor.
                refreshTaskFuture.cancel(false);
                refreshTaskFuture = null;
                executor.shutdown();
                executor = null;
            }
        }
    }

    /**
     * Shortcut of {@link #start()} followed {@link #reloginUser()} methods. Will create an RBA token for RBases client
     * tier and try to log it in according to the login policy from {@link #setLoginPolicy(LoginPolicy)}.
     * 
     * @throws LoginException
     */
    public void startAndLogin() throws LoginException {
        start();
        // Logs in even when autoRefresh is off, in which case start() schedules nothing.
        reloginUser();
    }

    /**
     * This method is for checking on RBA token validity and swapping a valid token in place of invalid one. Currently it
     * only checks if token is current or if it will be valid for twice the refresh rate. If not, it will try to relogin.
     * <p>
     * Each time it gets current RBAToken from {@link RbaTokenLookup} and in case it does not exist, it will do
     * nothing. Also if a stronger resolution on how close to token expiry we are required, this can be altered to use both
     * {@link RBAToken#isValid()} and {@link RBAToken#isValid(int)} methods, together with {@link RBAToken#getEndTime()}
     * 
     * @see RbaLoginService#loginNewUser()
     * @see RbaLoginService#reloginUser()
     */
    @Override
    public synchronized void run() {
        RBAToken rbaToken = RbaTokenLookup.findClientTierRbaToken();

        if (LOGGER.isDebugEnabled()) {
            if (rbaToken != null) {
                LOGGER.debug("RBA token found as [" + rbaToken.getUser().getName() + "] valid until: "
                        + rbaToken.getEndTime());
                LOGGER.debug("RBA token details [" + rbaToken + "]");
            } else {
                LOGGER.debug("No client RBA token found");
            }
        }

        // The periodic check only renews an existing token; it never performs the first login.
        if (rbaToken == null) {
            // no token, no action
            return;
        }

        // With the default 30 s rate the token must stay valid for 60 s more, otherwise it is
        // renewed now.
        int validityPeriod = refreshRateSec * 2;

        if (rbaToken.isValid(validityPeriod)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token valid within " + validityPeriod + " secs");
            }

        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token invalid within " + validityPeriod + " secs. Relogging user...");
            }

            try {
                reloginUser();
            } catch (LoginException le) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Failed to automatically refresh RBA token: " + le.getMessage(), le);
                }
                // Not rethrown, so the next scheduled check tries again.
            }
        }
    }

    /**
     * This method provides both end of session (now) and new login. In a sense it is combination of {@link #logout()} and
     * {@link #reloginUser()} methods.
     * <p>
     * In order to use this method, {@link #setUser(String)}, {@link #setPassword(String)} should be previously used or
     * {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)}. Please note that
     * {@link #setLoginPolicy(LoginPolicy)} can result in blocking until logging-in finishes.
     * <p>
     * Please note that this method does not change the rate of automatic refresh pace.
     * 
     * @throws LoginException
     */
    public synchronized void loginNewUser() throws LoginException {
        // logout() runs first and clears the published subject, so a failed login() leaves no
        // subject rather than the old one.
        logout();
        login();
    }

    /**
     * Tries to login a user again according to the policy setup (either {@link #setUser(String)}+{@link #setPassword(String)}
     * or {@link #setCallbackHandler(CallbackHandler)} or {@link #setLoginPolicy(LoginPolicy)}). If automatic refresh is used
     * (see {@link #setAutoRefresh(boolean)}) it will call this method without performing logout.
     * <p>
     * Please note that the use of {@link #setLoginPolicy(LoginPolicy)} will cause this method to block until logging-in
     * finishes.
     * <p>
     * Typical use of this method is to login user into changed location (when authentication of location is used).
     * 
     * @throws LoginException
     */
    public synchronized void reloginUser() throws LoginException {
        login();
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
    public synchronized void logout() {
        if (rbaLoginContext != null) {
            try {
                rbaLoginContext.logout();
            } catch (LoginException le) {
                // should not be thrown (logout has no ex checked)
                LOGGER.warn("should not be thrown", le);
            }
        }

        // Runs whether or not a context existed and whether or not its logout failed.
        this.rbaLoginContext = null;
        ClientTierSubjectHolder.setRBASubject(null);
    }

    private void login() throws LoginException {
        if (loginPolicy == null) {
            // Without a login policy the named context is used. A new context is created on every
            // login and replaces the previous one without logging it out.
            rbaLoginContext = new RBALoginContext(rbaContextName, callbackHandler);
        } else {
            rbaLoginContext = new RBALoginContext(loginPolicy, callbackHandler);
        }
        // any LoginException will be left to through by the method
        rbaLoginContext.login();

        // this will publish new token along allowing other sessions on the same jvm to pick up same login
        ClientTierSubjectHolder.setRBASubject(rbaLoginContext.getRBASubject());

        if (LOGGER.isDebugEnabled()) {
            // getAppToken() may be null. That case is only logged as an error, and login() still
            // returns normally.
            RBAToken token = rbaLoginContext.getRBASubject().getAppToken();

            if (token != null) {

                LOGGER.debug("RBA token successfully acquired as [" + token.getUser().getName() + "] valid until: "
                        + token.getEndTime());
                LOGGER.debug("User roles: " + Arrays.toString(token.getUser().getRoles()));

            } else {
                // if token is still null, that is strange
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Token not found!?");
                }
            }
        }
    }

    private void logExistingToken() {
        // check if we have a previous token already loaded .
        RBAToken token = RbaTokenLookup.findClientTierRbaToken();
        // Only logged. An existing token is neither reused nor replaced here.
        if (token != null && LOGGER.isWarnEnabled()) {
            LOGGER.warn("Found existing client token while starting RbaLoginService: " + token);
        }
    }
}
