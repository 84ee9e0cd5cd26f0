// Stand-in for the maker's sign-in service (not served): asks the callback handler for name and
// password, checks them against rba-stand-in.properties in stubs/ and issues a new RBA token whose
// lifetime in seconds is the system property rba.token.lifetime.sec (8 hours when unset).
package cern.accsoft.security.rba.login;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.User;
import cern.accsoft.security.rba.spi.RBASubjectImpl;
import cern.accsoft.security.rba.spi.StandInData;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class RBALoginContext {

  public static final String TOKEN_LIFETIME_PROPERTY = "rba.token.lifetime.sec";
  private static final long DEFAULT_LIFETIME_SEC = 8 * 3600;

  private final CallbackHandler callbackHandler;
  private RBASubject subject;

  public RBALoginContext(LoginPolicy loginPolicy, CallbackHandler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  public RBALoginContext(String contextName, CallbackHandler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  public void login() throws LoginException {
    NameCallback name = new NameCallback("User name: ");
    PasswordCallback password = new PasswordCallback("Password: ", false);
    String entry;
    try {
      callbackHandler.handle(new Callback[] { name, password });
      entry = StandInData.user(name.getName());
    } catch (IOException | UnsupportedCallbackException exc) {
      throw (LoginException) new LoginException("Login failed: " + exc.getMessage()).initCause(exc);
    }
    char[] typed = password.getPassword();
    if (entry == null || typed == null || !entry.substring(0, entry.indexOf(';')).equals(new String(typed))) {
      throw new FailedLoginException("Unknown user or wrong password: " + name.getName());
    }
    String[] roleNames = entry.substring(entry.indexOf(';') + 1).split(",");
    Role[] roles = new Role[roleNames.length];
    for (int i = 0; i < roles.length; i++) {
      roles[i] = new Role(roleNames[i].trim());
    }
    long now = System.currentTimeMillis();
    long lifetime = Long.getLong(TOKEN_LIFETIME_PROPERTY, DEFAULT_LIFETIME_SEC);
    Subject newSubject = new Subject();
    newSubject.getPublicCredentials().add(new RBAToken(new User(name.getName(), roles), now, now + lifetime * 1000));
    subject = new RBASubjectImpl(newSubject);
  }

  public void logout() throws LoginException {
    subject = null;
  }

  public RBASubject getRBASubject() {
    return subject;
  }
}
