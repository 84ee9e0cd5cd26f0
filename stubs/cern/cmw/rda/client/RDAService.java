// Stand-in for the device-access middleware (not served): one instance per process that holds the
// RBA token its device calls would carry, and logs each change. It reaches no device.
package cern.cmw.rda.client;

import cern.cmw.BadToken;
import cern.cmw.TokenExpired;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RDAService {

  private static final Log LOGGER = LogFactory.getLog(RDAService.class);
  private static RDAService instance;

  private byte[] rbacToken;

  private RDAService() {
  }

  public static synchronized boolean initialized() {
    return instance != null;
  }

  public static synchronized RDAService init() {
    if (instance == null) {
      instance = new RDAService();
    }
    return instance;
  }

  /** Holds the encoded token for later calls; null clears it. */
  public synchronized void setRBACToken(byte[] token) throws BadToken, TokenExpired {
    rbacToken = token == null ? null : token.clone();
    LOGGER.info(rbacToken == null ? "RDA holds no RBA token"
        : "RDA holds an RBA token of " + rbacToken.length + " bytes, hash " + Arrays.hashCode(rbacToken));
  }
}
