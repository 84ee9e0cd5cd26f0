package cern.rba.util.relogin;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relogin on all bases is possible by using this RBA client tier relogin implementation in Java. Typical use case is for
 * failures in DirectoryService, RDA, Logging or other client - initiated calls of BASE services which yielded expired RBA
 * token.
 */
public class RbaRelogin {

    private static final Log log = LogFactory.getLog(RbaRelogin.class);

    /**
     * Non-null only while a relogin is in progress, and shared by all callers.
     */
    private static Future<Boolean> reloginProcess = null;

    /**
     * Re-log in the current user using the passed RBA log-in context. If the current subject is already containing valid
     * RBA token (just not set in RBASubjedHolder), it just sets it without relogging.
     * 
     * @param rbaLoginContext
     *            the RBALoginContext instance to be used for re-logging in. must not be {@code null}
     * @return {@code true} if re-login succeeded (also if it was no longer needed) or {@code false} if any error occurred
     *         and re-login failed.
     */
    public static boolean relogin(final RBALoginContext rbaLoginContext) {
        Future<Boolean> waitResult = null;
        FutureTask<Boolean> newTask = null;
        // The lock is held across the login and the wait, so concurrent callers run one after
        // another. A caller that enters after a successful relogin returns at the validity check
        // without logging in again.
        synchronized (RbaRelogin.class) {
            waitResult = reloginProcess;

            if (waitResult != null) {
                if (log.isInfoEnabled()) {
                    log.info("Another thread already performing re-login. Waiting for it...");
                }
            } else {
                // check if we have a token in the subject
                RBAToken rbaToken = ClientTierSubjectHolder.getRbaToken();
                // A valid token already in the holder means there is nothing to do, and this
                // counts as success.
                if (rbaToken != null && rbaToken.isValid()) {
                    return true;
                }

                Callable<Boolean> rc = new Callable<Boolean>() {

                    @Override
                    public Boolean call() {
                        try {
                            if (log.isInfoEnabled()) {
                                log.info("Trying to re-login using currently available Subject...");
                            }
                            rbaLoginContext.login();
                            // set it as client tier subject (to hold info also for code executed by other tasks) and also
                            // to automatically
                            // set the token in RDA and XRDA
                            ClientTierSubjectHolder.setRBASubject(rbaLoginContext.getRBASubject());
                            if (log.isInfoEnabled()) {
                                log.info("Re-login finished");
                            }
                            return true;
                        } catch (LoginException le) {
                            log.error("Re-login failed", le);
                            // Failure is reported as false. Any other exception from login()
                            // surfaces as ExecutionException and also yields false.
                            return false;
                        } finally {
                            // Cleared on every outcome so the next call attempts a fresh relogin.
                            synchronized (RbaRelogin.class) {
                                reloginProcess = null;
                            }
                        }
                    }
                };

                newTask = new FutureTask<>(rc);
                waitResult = newTask;
                reloginProcess = waitResult;
            }

            if (newTask != null) {
                // Runs in the caller's thread, so get() below returns at once.
                newTask.run();
            }

            try {
                return waitResult.get();

            } catch (InterruptedException ie) {
                log.error("Re-login operation was interrupted", ie);
                return false;
            } catch (ExecutionException ee) {
                log.error("Re-login has failed", ee);
                return false;
            }
        }
    }
}
