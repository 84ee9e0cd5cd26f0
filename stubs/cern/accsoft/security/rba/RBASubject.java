// Stand-in for the maker's RBA subject (not served): a JAAS subject that carries an RBA token.
package cern.accsoft.security.rba;

import javax.security.auth.Subject;

public interface RBASubject {

  Subject getSubject();

  /** The RBA token among the subject's credentials, null if none. */
  RBAToken getAppToken();
}
