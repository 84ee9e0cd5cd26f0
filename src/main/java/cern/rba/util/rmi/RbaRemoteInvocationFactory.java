package cern.rba.util.rmi;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationFactory;

/**
 * Factory that creates RbaRemoteInvocation instances. To be used as RemoteInvocationFactory on
 * the AOP proxy.
 * 
 * @see RbaRemoteInvocation
 */
public class RbaRemoteInvocationFactory implements RemoteInvocationFactory {

  @Override
  public RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
    // Each proxied call gets a new invocation, so the token is looked up afresh every time rather
    // than once per proxy.
    return new RbaRemoteInvocation(methodInvocation);
  }
}
