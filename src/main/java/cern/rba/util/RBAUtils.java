package cern.rba.util;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.RoleUtils;
import cern.rba.util.lookup.RbaTokenLookup;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RBAUtils {

  private static final Log LOGGER = LogFactory.getLog(RBAUtils.class);

  private RBAUtils() {
  }

  /**
   * Returns true if current token user has specified user role.
   * 
   * @param role Role name.
   * @return True if current user has specified role.
   */
  public static boolean hasUserRole(String role) {
    // Roles are read from whichever token the lookup finds at call time. With no token the list is
    // empty, so the result is false.
    List<String> userRoles = Arrays.asList(getUserRoles());
    return userRoles.contains(role);
  }

  /**
   * Returns array of user's role names. If there is no RBA token, method will return empty array.
   * 
   * @return Array of user's role names.
   */
  private static String[] getUserRoles() {
    RBAToken token = RbaTokenLookup.findRbaToken();
    // A missing token gives an empty array rather than null, so callers never need a null check.
    String[] roles = token == null ? new String[0] : RoleUtils.getRoleNames(token.getUser().getRoles());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("User token [" + token + "], user roles from token: " + Arrays.toString(roles));
    }
    return roles;
  }

}
