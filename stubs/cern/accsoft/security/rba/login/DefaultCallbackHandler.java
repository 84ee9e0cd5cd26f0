// Stand-in for the maker's callback handler (not served): answers the name and password callbacks
// with the values it was built with.
package cern.accsoft.security.rba.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class DefaultCallbackHandler implements CallbackHandler {

  private final String user;
  private final char[] password;

  public DefaultCallbackHandler(String applicationName, String user, char[] password) {
    this.user = user;
    this.password = password;
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        ((NameCallback) callback).setName(user);
      } else if (callback instanceof PasswordCallback) {
        ((PasswordCallback) callback).setPassword(password);
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }
}
