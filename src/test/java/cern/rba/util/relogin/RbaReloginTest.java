/*
 * Tests RbaRelogin.relogin with a location-policy login context: an expired held token leads to a
 * new login whose subject is published to the holder, a still-valid token is kept without asking
 * for credentials, and a refused login gives false and stores no subject.
 */
package cern.rba.util.relogin;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RbaReloginTest {

  @AfterEach
  void tearDown() {
    ClientTierSubjectHolder.clear();
  }

  private static RBALoginContext context(String user, String password) {
    return new RBALoginContext(LoginPolicy.LOCATION, new DefaultCallbackHandler("test", user, password.toCharArray()));
  }

  @Test
  void reloginLogsInAgainAndPublishesTheSubject() {
    // A lifetime of minus one second makes the held token already expired, which forces the login.
    ClientTierSubjectHolder.setRBASubject(subject(token("alice", -1_000)));
    RBALoginContext context = context("alice", "alice-pass");
    assertTrue(RbaRelogin.relogin(context));
    assertSame(context.getRBASubject(), ClientTierSubjectHolder.getRBASubject());
    assertTrue(ClientTierSubjectHolder.getRbaToken().isValid());
  }

  @Test
  void heldValidTokenNeedsNoLoginAndAFailedLoginGivesFalse() {
    RBASubject held = subject(token("alice", 60_000));
    ClientTierSubjectHolder.setRBASubject(held);
    // The handler throws if called, so a true result shows relogin never asked for credentials.
    RBALoginContext neverAsked = new RBALoginContext(LoginPolicy.LOCATION, callbacks -> {
      throw new IOException("must not be asked");
    });
    assertTrue(RbaRelogin.relogin(neverAsked));
    assertSame(held, ClientTierSubjectHolder.getRBASubject());

    ClientTierSubjectHolder.clear();
    // Nothing held and a wrong password: false, and nothing is stored.
    assertFalse(RbaRelogin.relogin(context("alice", "wrong")));
    assertNull(ClientTierSubjectHolder.getRBASubject());
  }
}
