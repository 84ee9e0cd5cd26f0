// Stand-in for the maker's role-based access token (not served): a user with roles and the time
// span in which the token is valid. Issued by the stand-in login.RBALoginContext.
package cern.accsoft.security.rba;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

public class RBAToken implements Serializable {

  private static final long serialVersionUID = 1L;

  private final User user;
  private final long startTime;
  private final long endTime;

  public RBAToken(User user, long startTime, long endTime) {
    this.user = user;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public User getUser() {
    return user;
  }

  public Date getEndTime() {
    return new Date(endTime);
  }

  public boolean isValid() {
    return isValid(0);
  }

  /** True when the token is still valid the given number of seconds from now. */
  public boolean isValid(int seconds) {
    return System.currentTimeMillis() + seconds * 1000L < endTime;
  }

  public byte[] getEncoded() {
    String roles = String.join(",", RoleUtils.getRoleNames(user.getRoles()));
    return (user.getName() + ";" + roles + ";" + startTime + ";" + endTime).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    return "RBAToken[user=" + user.getName() + ", roles=" + Arrays.toString(user.getRoles()) + ", end="
        + getEndTime() + "]";
  }
}
