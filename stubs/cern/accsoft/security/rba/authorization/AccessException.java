// Stand-in for the maker's exception of the same name (not served).
package cern.accsoft.security.rba.authorization;

public class AccessException extends Exception {

  private static final long serialVersionUID = 1L;

  public AccessException(String message) {
    super(message);
  }
}
