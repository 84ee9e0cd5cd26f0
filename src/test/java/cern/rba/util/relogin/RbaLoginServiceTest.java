/*
 * Tests RbaLoginService's login paths and its renewal check. A service is set up through setters
 * or a callback handler and started before logging in; startAndLogin does both. run makes one
 * renewal check, and with autoRefresh the service repeats it on its own thread until stop.
 * tearDown resets the token lifetime property and the holder, as both are process-wide.
 */
package cern.rba.util.relogin;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RbaLoginServiceTest {

  @AfterEach
  void tearDown() {
    System.clearProperty(RBALoginContext.TOKEN_LIFETIME_PROPERTY);
    ClientTierSubjectHolder.clear();
  }

  /**
   * Builds a password-based service for the "test" application; callers still have to start it.
   */
  static RbaLoginService service(String user, String password) {
    RbaLoginService service = new RbaLoginService();
    service.setApplicationName("test");
    service.setUser(user);
    service.setPassword(password);
    return service;
  }

  private static String userName() {
    return ClientTierSubjectHolder.getRbaToken().getUser().getName();
  }

  @Test
  void logsInWithPasswordHandlerOrPolicyAndLogsOut() throws Exception {
    // Login still succeeds with spaces around the password, so they are expected to be dropped.
    RbaLoginService byPassword = service("carol", " carol-pass ");
    byPassword.startAndLogin();
    RBAToken first = ClientTierSubjectHolder.getRbaToken();
    assertEquals("carol", userName());
    byPassword.reloginUser();
    assertNotSame(first, ClientTierSubjectHolder.getRbaToken());
    byPassword.logout();
    assertNull(ClientTierSubjectHolder.getRBASubject());

    RbaLoginService byHandler = new RbaLoginService(new DefaultCallbackHandler("test", "bob", "bob-pass".toCharArray()));
    byHandler.setLoginPolicy(LoginPolicy.LOCATION);
    byHandler.start();
    byHandler.loginNewUser();
    assertEquals("bob", userName());
  }

  @Test
  void refusesMissingSettings() {
    RbaLoginService service = new RbaLoginService();
    // A blank name, an empty user, a null password, a null handler or a null policy is refused at
    // the setter.
    assertThrows(IllegalArgumentException.class, () -> service.setApplicationName(" "));
    assertThrows(IllegalArgumentException.class, () -> service.setUser(""));
    assertThrows(IllegalArgumentException.class, () -> service.setPassword(null));
    assertThrows(IllegalArgumentException.class, () -> service.setCallbackHandler(null));
    assertThrows(IllegalArgumentException.class, () -> service.setLoginPolicy(null));
  }

  @Test
  void failedLoginOfANewUserLeavesNoSubject() throws Exception {
    service("alice", "alice-pass").startAndLogin();
    RbaLoginService wrong = service("bob", "wrong");
    wrong.start();
    // The earlier user's subject does not survive the failed switch.
    assertThrows(LoginException.class, wrong::loginNewUser);
    assertNull(ClientTierSubjectHolder.getRBASubject());
  }

  @Test
  void checkRenewsOnlyATokenEndingWithinTwiceTheRate() {
    RbaLoginService service = service("alice", "alice-pass");
    service.start();
    // Nothing held, so nothing to renew and no login.
    service.run();
    assertNull(ClientTierSubjectHolder.getRBASubject());

    RBAToken longer = token("alice", 90_000);
    ClientTierSubjectHolder.setRBASubject(subject(longer));
    // A token with 90 s left is kept while one with 45 s left is replaced, so the default renewal
    // bound lies between the two.
    service.run();
    assertSame(longer, ClientTierSubjectHolder.getRbaToken());

    RBAToken ending = token("alice", 45_000);
    ClientTierSubjectHolder.setRBASubject(subject(ending));
    service.run();
    assertTrue(ClientTierSubjectHolder.getRbaToken().isValid(60));

    RbaLoginService failing = service("alice", "wrong");
    failing.start();
    ClientTierSubjectHolder.setRBASubject(subject(ending));
    // A renewal whose login fails leaves the old token in place rather than clearing it.
    failing.run();
    assertSame(ending, ClientTierSubjectHolder.getRbaToken());
  }

  @Test
  void autoRefreshOutlivesAFailedRenewalAndEndsWithStop() throws Exception {
    // Sets a short token lifetime through the system property so the one-second refresh has tokens
    // to renew within the loop's wait.
    System.setProperty(RBALoginContext.TOKEN_LIFETIME_PROPERTY, "1");
    AtomicInteger logins = new AtomicInteger();
    AtomicReference<Thread> lastLoginThread = new AtomicReference<>();
    RbaLoginService service = new RbaLoginService(callbacks -> {
      lastLoginThread.set(Thread.currentThread());
      // The second login throws, as an unreachable sign-in server would; the refresh must outlive
      // it and log in again on a later round.
      if (logins.incrementAndGet() == 2) {
        throw new IOException("sign-in server unreachable");
      }
      new DefaultCallbackHandler("test", "alice", "alice-pass".toCharArray()).handle(callbacks);
    });
    service.setAutoRefresh(true);
    service.setRefreshRateSec(1);
    service.startAndLogin();
    RBAToken first = ClientTierSubjectHolder.getRbaToken();
    // Waits at most 150 × 100 ms = 15 s for the held token to change.
    for (int i = 0; i < 150 && ClientTierSubjectHolder.getRbaToken() == first; i++) {
      Thread.sleep(100);
    }
    assertNotSame(first, ClientTierSubjectHolder.getRbaToken());

    service.stop();
    // The handler records the thread of the latest login, which after the renewal is the refresh
    // thread; stop must end it within 3 s.
    lastLoginThread.get().join(3000);
    assertFalse(lastLoginThread.get().isAlive(), "refresh thread still running after stop()");
    RBAToken afterStop = ClientTierSubjectHolder.getRbaToken();
    Thread.sleep(2000);
    // Two more seconds, two refresh periods, without a new token show that nothing renews after
    // stop.
    assertSame(afterStop, ClientTierSubjectHolder.getRbaToken());
  }
}
