package cern.rba.util;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.User;
import cern.accsoft.security.rba.spi.RBASubjectImpl;

import javax.security.auth.Subject;

/** Tokens and subjects for the tests. */
public final class TestTokens {

  private TestTokens() {
  }

  /** A token of the user that ends the given number of milliseconds from now. */
  public static RBAToken token(String user, long validMillis, String... roles) {
    Role[] userRoles = new Role[roles.length];
    for (int i = 0; i < roles.length; i++) {
      userRoles[i] = new Role(roles[i]);
    }
    long now = System.currentTimeMillis();
    return new RBAToken(new User(user, userRoles), now, now + validMillis);
  }

  public static RBASubject subject(RBAToken token) {
    Subject subject = new Subject();
    subject.getPublicCredentials().add(token);
    return new RBASubjectImpl(subject);
  }
}
