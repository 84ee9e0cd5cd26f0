// Stand-in for the device-access middleware's exception of the same name (not served).
package cern.cmw;

public class BadToken extends Exception {

  private static final long serialVersionUID = 1L;

  public BadToken(String message) {
    super(message);
  }
}
