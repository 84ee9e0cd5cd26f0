// Stand-in for the maker's token user (not served): a name and its roles.
package cern.accsoft.security.rba;

import java.io.Serializable;

public class User implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final Role[] roles;

  public User(String name, Role[] roles) {
    this.name = name;
    this.roles = roles.clone();
  }

  public String getName() {
    return name;
  }

  public Role[] getRoles() {
    return roles.clone();
  }
}
