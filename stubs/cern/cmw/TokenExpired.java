// Stand-in for the device-access middleware's exception of the same name (not served).
package cern.cmw;

public class TokenExpired extends Exception {

  private static final long serialVersionUID = 1L;

  public TokenExpired(String message) {
    super(message);
  }
}
