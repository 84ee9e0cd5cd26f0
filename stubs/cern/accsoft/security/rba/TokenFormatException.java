// Stand-in for the maker's exception of the same name (not served).
package cern.accsoft.security.rba;

public class TokenFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public TokenFormatException(String message) {
    super(message);
  }
}
