/*
 * Checks that RdaRbaLoginService, whose default policy is LOCATION, hands each token change to
 * RDA, seen through what RDA's logger records: the encoded token's size and hash after login, and
 * a no-token message after logout.
 */
package cern.rba.util.relogin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.accsoft.security.rba.login.LoginPolicy;
import cern.cmw.rda.client.RDAService;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RdaRbaLoginServiceTest {

  /** What the device-access middleware logs of each token it is handed. */
  private final List<String> rdaLog = new ArrayList<>();
  private final Logger rdaLogger = Logger.getLogger(RDAService.class.getName());
  private final Handler handler = new Handler() {
    @Override
    public void publish(LogRecord record) {
      // Keeps only the message text; the last entry is RDA's report of the latest change.
      rdaLog.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  @Test
  void handsEveryTokenChangeToRda() throws Exception {
    rdaLogger.addHandler(handler);
    try {
      RdaRbaLoginService service = new RdaRbaLoginService();
      assertEquals(LoginPolicy.LOCATION, service.getLoginPolicy());
      service.setApplicationName("test");
      service.setUser("alice");
      service.setPassword("alice-pass");
      service.startAndLogin();
      byte[] encoded = ClientTierSubjectHolder.getRbaToken().getEncoded();
      // The expected line holds the encoded token's length and Arrays.hashCode, which ties the
      // message to the token now held.
      assertEquals("RDA holds an RBA token of " + encoded.length + " bytes, hash " + Arrays.hashCode(encoded),
          rdaLog.get(rdaLog.size() - 1));

      service.logout();
      assertEquals("RDA holds no RBA token", rdaLog.get(rdaLog.size() - 1));
    } finally {
      // Removed in finally because the logger is process-wide and would go on collecting during
      // later tests.
      rdaLogger.removeHandler(handler);
    }
  }
}
