/*
 * Finds the current RBA token, preferring the middle-tier holder and falling back to the
 * client-tier ClientTierSubjectHolder filled by RbaAuthenticator. It returns null when neither
 * holder has a token, which RBAUtils turns into an empty role list.
 */
package cern.rba.util.lookup;

import cern.accsoft.security.rba.RBAToken;
import cern.rba.util.holder.ClientTierSubjectHolder;
import cern.rba.util.holder.MiddleTierRBATokenHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RbaTokenLookup {

  private static final Log LOGGER = LogFactory.getLog(RbaTokenLookup.class);

  /**
   * The client-tier holder is read only when the middle-tier one returns null, so when both hold a
   * token the middle-tier token wins.
   */
  public static RBAToken findRbaToken() {
    RBAToken token = findMiddleTierRbaToken();
    if (token != null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found middle-tier RBA token: " + token);
      }
      return token;
    } else {
      token = findClientTierRbaToken();
      if (token != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Found client RBA token: " + token);
        }
        return token;
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("RBA token not found.");
    }
    return null;
  }

  public static RBAToken findClientTierRbaToken() {
    return ClientTierSubjectHolder.getRbaToken();
  }

  public static RBAToken findMiddleTierRbaToken() {
    return MiddleTierRBATokenHolder.get();
  }
}
