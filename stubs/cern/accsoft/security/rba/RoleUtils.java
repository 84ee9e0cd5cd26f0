// Stand-in for the maker's role helper (not served).
package cern.accsoft.security.rba;

public final class RoleUtils {

  private RoleUtils() {
  }

  public static String[] getRoleNames(Role[] roles) {
    String[] names = new String[roles.length];
    for (int i = 0; i < roles.length; i++) {
      names[i] = roles[i].getName();
    }
    return names;
  }
}
