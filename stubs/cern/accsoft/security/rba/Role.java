// Stand-in for the maker's role of a token user (not served): a role name.
package cern.accsoft.security.rba;

import java.io.Serializable;

public class Role implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  public Role(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
