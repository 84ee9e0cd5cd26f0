package cern.rba.util.holder;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;

/**
 * Told by {@link ClientTierSubjectHolder} of every change of the client-tier RBA token.
 */
public interface ClientTierRbaTokenChangeListener {

  /**
   * Called with the new token, or null when the subject is cleared.
   * 
   * @param rbaToken New RBA token, may be null.
   * @throws TokenFormatException If the listener rejects the token format.
   * @throws TokenExpiredException If the listener finds the token expired.
   */
  void rbaTokenChanged(RBAToken rbaToken) throws TokenFormatException, TokenExpiredException;

}
