/*
 * Captures an RBA token when a remote invocation is created, and exposes it through
 * MiddleTierRBATokenHolder while the invocation runs against its target. The token is looked up
 * once and kept in a non-transient field of the serializable invocation. invoke sets it in the
 * holder before the inherited reflective call and clears it afterwards.
 */
package cern.rba.util.rmi;

import cern.accsoft.security.rba.RBAToken;
import cern.rba.util.holder.MiddleTierRBATokenHolder;
import cern.rba.util.lookup.RbaTokenLookup;

import java.lang.reflect.InvocationTargetException;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Remoting invocation that transport the RBA token.
 * 
 */
public class RbaRemoteInvocation extends RemoteInvocation {

  private static final long serialVersionUID = -8003518842526351262L;
  private static final Log logger = LogFactory.getLog(RbaRemoteInvocation.class);

  /**
   * This initializer runs during construction, right after super(), so the token is fetched when
   * the invocation object is built, not when invoke executes; it may be null.
   */
  private RBAToken rbaToken = RbaTokenLookup.findRbaToken();

  /**
   * Constructs a new RBAToken-aware RemoteInvocation.
   * 
   * @param methodInvocation
   *          methodInvocation to wrap
   */
  public RbaRemoteInvocation(MethodInvocation methodInvocation) {
    super(methodInvocation);

    if (RbaRemoteInvocation.logger.isDebugEnabled()) {
      // the token itself is a credential, so only its presence is logged
      RbaRemoteInvocation.logger.debug("RemoteInvocation now has RBAToken: " + (this.rbaToken != null));
    }
  }

  @Override
  public Object invoke(Object targetObject) throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException {
    MiddleTierRBATokenHolder.set(this.rbaToken);

    if (RbaRemoteInvocation.logger.isDebugEnabled()) {
      RbaRemoteInvocation.logger.debug("Set MiddleTierRBATokenHolder to contain: " + (this.rbaToken != null));
    }

    try {
      return super.invoke(targetObject);
    } finally {
      // Cleared in finally so the holder does not keep this token after the call, even when the
      // target throws.
      MiddleTierRBATokenHolder.clear();
      if (RbaRemoteInvocation.logger.isDebugEnabled()) {
        RbaRemoteInvocation.logger.debug("MiddleTierRBATokenHolder has been cleared");
      }
    }
  }
}
