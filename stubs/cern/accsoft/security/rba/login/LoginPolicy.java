// Stand-in for the maker's login policies (not served); the stand-in sign-in treats all alike.
package cern.accsoft.security.rba.login;

public enum LoginPolicy {
  LOCATION
}
