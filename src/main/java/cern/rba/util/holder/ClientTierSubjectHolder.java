package cern.rba.util.holder;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;
import cern.accsoft.security.rba.spi.RBASubjectImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper util to handle different mechanisms to get/set RBA token.
 */
public class ClientTierSubjectHolder {

  private static final Log log = LogFactory.getLog(ClientTierSubjectHolder.class);

  /**
   * One subject is shared by the whole process. Reads and the write in setRBASubject hold the
   * class lock.
   */
  private static RBASubject _subject = null;

  /**
   * Every value in the map is this marker, so the map acts as a set of listeners. Adding the same
   * listener twice keeps one entry.
   */
  private static final Object PRESENT = new Object();
  private static Map<ClientTierRbaTokenChangeListener, Object> rbaTokenChangeListeners = new ConcurrentHashMap<ClientTierRbaTokenChangeListener, Object>();

  @Deprecated
  public static synchronized Subject get() {
    return _subject == null ? null : _subject.getSubject();
  }

  /**
   * {@link RBASubject} getter.
   * 
   * @return RBASubject.
   */
  public static synchronized RBASubject getRBASubject() {
    return _subject;
  }

  /**
   * Sets new {@link javax.security.auth.Subject}.
   * 
   * @param subject New subject.
   * @deprecated Use {@link #setRBASubject(RBASubject)}.
   */
  @Deprecated
  public static void set(Subject subject) {
    // Wraps the plain Subject so it goes through the same notification path as setRBASubject.
    setRBASubject(new RBASubjectImpl(subject));
  }

  /**
   * Sets new {@link RBASubject}.
   * 
   * @param subject New subject.
   */
  public static void setRBASubject(RBASubject subject) {
    // Listeners are told before the subject is stored. During the callback, getRbaToken still
    // returns the previous token.
    RBAToken newRbaToken = extractRbaToken(subject);
    // A format or expiry failure raised by a listener is only logged. The subject below is still
    // replaced.
    try {
      notifyRbaTokenChanged(newRbaToken);
    } catch (TokenFormatException tfe) {
      log.error("Failed to set new RBA Token to 2-tier holder: " + tfe.getMessage(), tfe);
    } catch (TokenExpiredException tee) {
      log.error("Failed to set new RBA Token to 2-tier holder: " + tee.getMessage(), tee);
    }
    synchronized (ClientTierSubjectHolder.class) {
      _subject = subject;
    }
    if (log.isInfoEnabled()) {
      if (subject == null) {
        log.info("Subject was removed!");
      } else {
        log.info("New subject is set!");
      }
    }
  }

  public static void clear() {
    // Listeners receive a null token when the subject is cleared.
    setRBASubject(null);
  }

  public static synchronized RBAToken getRbaToken() {
    return extractRbaToken(_subject);
  }

  /**
   * Adds new {@link ClientTierRbaTokenChangeListener} to current instance.
   * 
   * @param ctrtcl ClientTierRbaTokenChangeListener to be added.
   */
  public static void addRbaTokenChangeListener(ClientTierRbaTokenChangeListener ctrtcl) {
    rbaTokenChangeListeners.put(ctrtcl, PRESENT);
    if (log.isDebugEnabled()) {
      log.debug("ClientTierRbaTokenChangeListener was added!");
    }
  }

  /**
   * Removes given {@link ClientTierRbaTokenChangeListener} from current instance.
   * 
   * @param ctrtcl ClientTierRbaTokenChangeListener to be removed.
   */
  public static void removeRbaTokenChangeListener(ClientTierRbaTokenChangeListener ctrtcl) {
    rbaTokenChangeListeners.remove(ctrtcl);
    if (log.isDebugEnabled()) {
      log.debug("ClientTierRbaTokenChangeListener was removed!");
    }
  }

  /**
   * Notifies of new {@link ClientTierRbaTokenChangeListener} RBA token assigned.
   * 
   * @param rbaToken RBAToken that was assigned.
   * @throws TokenFormatException If a listener rejects the token format.
   * @throws TokenExpiredException If a listener reports the token as expired.
   */
  private static void notifyRbaTokenChanged(RBAToken rbaToken) throws TokenFormatException,
      TokenExpiredException {
    for (ClientTierRbaTokenChangeListener ctrtcl : rbaTokenChangeListeners.keySet()) {
      ctrtcl.rbaTokenChanged(rbaToken);
    }
  }

  /**
   * Extracts {@link RBAToken} from {@link RBASubject}.
   * 
   * @param subject Subject to extract {@link RBAToken} from.
   * @return RBAToken.
   */
  private static RBAToken extractRbaToken(RBASubject subject) {
    // A null subject maps to a null token, so callers see "no token" the same way in both cases.
    return subject == null ? null : subject.getAppToken();
  }

}
