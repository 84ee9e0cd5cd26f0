package cern.rba.util.relogin;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RbaLoginServiceTest {

  @AfterEach
  void tearDown() {
    System.clearProperty(RBALoginContext.TOKEN_LIFETIME_PROPERTY);
    ClientTierSubjectHolder.clear();
  }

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
    RbaLoginService byPassword = service("alice", " alice-pass ");
    byPassword.startAndLogin();
    RBAToken first = ClientTierSubjectHolder.getRbaToken();
    assertEquals("alice", userName());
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
    assertThrows(LoginException.class, wrong::loginNewUser);
    assertNull(ClientTierSubjectHolder.getRBASubject());
  }

  @Test
  void checkRenewsOnlyATokenEndingWithinTwiceTheRate() {
    RbaLoginService service = service("alice", "alice-pass");
    service.start();
    service.run();
    assertNull(ClientTierSubjectHolder.getRBASubject());

    RBAToken longer = token("alice", 90_000);
    ClientTierSubjectHolder.setRBASubject(subject(longer));
    service.run();
    assertSame(longer, ClientTierSubjectHolder.getRbaToken());

    RBAToken ending = token("alice", 45_000);
    ClientTierSubjectHolder.setRBASubject(subject(ending));
    service.run();
    assertTrue(ClientTierSubjectHolder.getRbaToken().isValid(60));

    RbaLoginService failing = service("alice", "wrong");
    failing.start();
    ClientTierSubjectHolder.setRBASubject(subject(ending));
    RuntimeException failure = assertThrows(RuntimeException.class, failing::run);
    assertInstanceOf(LoginException.class, failure.getCause());
  }

  @Test
  void autoRefreshRenewsTheTokenUntilStopped() throws Exception {
    System.setProperty(RBALoginContext.TOKEN_LIFETIME_PROPERTY, "1");
    RbaLoginService service = service("alice", "alice-pass");
    service.setAutoRefresh(true);
    service.setRefreshRateSec(1);
    service.startAndLogin();
    RBAToken first = ClientTierSubjectHolder.getRbaToken();
    for (int i = 0; i < 150 && ClientTierSubjectHolder.getRbaToken() == first; i++) {
      Thread.sleep(100);
    }
    assertNotSame(first, ClientTierSubjectHolder.getRbaToken());

    service.stop();
    Thread.sleep(1500);
    RBAToken afterStop = ClientTierSubjectHolder.getRbaToken();
    Thread.sleep(2000);
    assertSame(afterStop, ClientTierSubjectHolder.getRbaToken());
  }
}
