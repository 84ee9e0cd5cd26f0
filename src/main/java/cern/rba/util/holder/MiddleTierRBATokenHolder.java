package cern.rba.util.holder;

import cern.accsoft.security.rba.RBAToken;

/**
 * Holds the RBA token of the remote call in progress on the server side, one per thread.
 */
public class MiddleTierRBATokenHolder {

  private static final ThreadLocal<RBAToken> TOKEN = new ThreadLocal<RBAToken>();

  private MiddleTierRBATokenHolder() {
  }

  public static RBAToken get() {
    return TOKEN.get();
  }

  public static void set(RBAToken rbaToken) {
    TOKEN.set(rbaToken);
  }

  public static void clear() {
    TOKEN.remove();
  }

}
