// Stand-in for the maker's RBA subject (not served): wraps a JAAS subject.
package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;

import java.util.Iterator;

import javax.security.auth.Subject;

public class RBASubjectImpl implements RBASubject {

  private final Subject subject;

  public RBASubjectImpl(Subject subject) {
    this.subject = subject;
  }

  @Override
  public Subject getSubject() {
    return subject;
  }

  @Override
  public RBAToken getAppToken() {
    Iterator<RBAToken> tokens = subject.getPublicCredentials(RBAToken.class).iterator();
    return tokens.hasNext() ? tokens.next() : null;
  }
}
