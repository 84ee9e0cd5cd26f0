/*
 * Runs an interactive RBA login on the Swing event thread and stores the resulting subject in
 * ClientTierSubjectHolder, where RbaTokenLookup later finds the client-tier token. A
 * LoginException raised inside the Runnable is wrapped in a RuntimeException so it can leave
 * invokeAndWait, and is then unwrapped from the InvocationTargetException so the caller gets the
 * checked LoginException back.
 */
package cern.rba.util.login;

import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

public class RbaAuthenticator {

  /**
   * Must not be called on the event dispatch thread itself, where invokeAndWait throws an Error
   * instead of running the task.
   */
  public static void login(final LoginPolicy loginPolicy) throws LoginException {
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          try {
            final LoginDialog loginDialog = new LoginDialog((Frame) null, "DEFAULT");
            RBALoginContext ctx = new RBALoginContext(loginPolicy, loginDialog.getCallbackHandler());
            ctx.login();
            // set the current subject in the static holder for easy access
            ClientTierSubjectHolder.setRBASubject(ctx.getRBASubject());
          } catch (LoginException e) {
            throw new RuntimeException(e);
          }
        }
      });
    } catch (InvocationTargetException exc) {
      // Only the exact chain InvocationTargetException, then the RuntimeException from the
      // Runnable, then a LoginException is unwrapped; any other failure in the dialog or login is
      // rethrown unchecked.
      if (exc.getCause() instanceof RuntimeException && exc.getCause().getCause() != null
          && exc.getCause().getCause() instanceof LoginException) {
        throw (LoginException) exc.getCause().getCause();
      } else {
        throw new RuntimeException(exc.getCause());
      }
    } catch (Exception exc) {
      // Reached for InterruptedException from invokeAndWait; the exceptions thrown in the block
      // above are not caught here.
      throw new RuntimeException(exc);
    }
  }

}
