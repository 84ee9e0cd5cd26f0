/*
 * Implements McsController by passing each call to a lazily created MCS service and turning its
 * checked exceptions into McsException. Sign, byte verify and public key lookups log the exception
 * first; authorization failures are wrapped without logging. Each deprecated overload with a
 * configuration name drops that name and forwards to the overload without it. The map-based verify
 * builds the signed byte message from the fields itself, then checks it through the byte-array
 * verify.
 */
package cern.rba.util.mcs;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.value.ImmutableValue;
import cern.accsoft.security.rba.MCS;
import cern.accsoft.security.rba.MCSException;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.authorization.AccessException;
import cern.accsoft.security.sign.MessageSignature;
import cern.accsoft.security.sign.SignAlgorithmEnum;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link McsController} implementation.
 */
public class McsControllerImpl implements McsController {

  private static final Log LOGGER = LogFactory.getLog(McsControllerImpl.class);

  /**
   * Volatile is needed by the double-checked locking in getMCSService, so no thread can see a
   * partly built MCS.
   */
  private volatile MCS mcsService;

  /**
   * Empty setter. Doesn't do anything.
   * @param configurationName Ignored.
   * @deprecated The configuration name is not used.
   */
  @Deprecated
  public void setDefaultConfigurationName(String configurationName) {
    // empty
  }

  @Override
  public boolean isAuthorized(RBAToken token, String className, String deviceName, String property)
      throws McsException {
    try {
      return getMCSService().isAuthorized(token, className, deviceName, property);
    } catch (AccessException exc) {
      throw new McsException(exc);
    }
  }

  @Override
  @Deprecated
  public boolean isAuthorized(String configName, RBAToken token, String className, String deviceName, String property)
      throws McsException {
    return isAuthorized(token, className, deviceName, property);
  }

  @Override
  public byte[] sign(RBAToken token, byte[] sausage) throws McsException {
    try {
      return getMCSService().sign(token, sausage);
    } catch (MCSException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    } catch (IOException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    }
  }

  @Override
  @Deprecated
  public byte[] sign(String configName, RBAToken token, byte[] sausage) throws McsException {
    return sign(token, sausage);
  }

  @Override
  public boolean verify(byte[] sausage, byte[] signature, PublicKey certificate) throws McsException {
    try {
      return getMCSService().verify(sausage, signature, certificate);
    } catch (GeneralSecurityException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    }
  }

  @Override
  @Deprecated
  public boolean verify(String configName, byte[] sausage, byte[] signature, PublicKey certificate)
      throws McsException {
    return verify(sausage, signature, certificate);
  }

  @Override
  public boolean verify(Map<String, ImmutableValue> message, byte[] signature, PublicKey certificate)
      throws McsException {
    // Inputs are checked before any signing work: the map must be non-empty, the signature
    // non-null with at least one byte, and the key non-null.
    Assert.notEmpty(message, "Map with message fields is null/empty");
    Assert.isTrue((signature != null && signature.length > 0), " Signature for verification is null/empty");
    Assert.notNull(certificate, "Public key is null");
    // The map's iteration order decides the order in which fields are fed to the SHA1withRSA
    // message builder.
    MessageSignature signHandle = MessageSignature.getInstance(SignAlgorithmEnum.SHA1withRSA);
    for (String fieldName : message.keySet()) {
      signHandle.update(fieldName, message.get(fieldName));
    }
    // Going through the byte-array verify shares its GeneralSecurityException logging and
    // wrapping.
    byte[] sausage = signHandle.build().getBytes();
    return verify(sausage, signature, certificate);
  }

  @Override
  public PublicKey getPublicKey(String className, String deviceName, String property) throws McsException {
    try {
      return getMCSService().getMCSPublicKey(className, deviceName, property);
    } catch (MCSException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    } catch (IOException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    }
  }

  @Override
  public PublicKey getPublicKey(String configName, String className, String deviceName, String property)
      throws McsException {
    return getPublicKey(className, deviceName, property);
  }

  @Override
  public PublicKey getPublicKey(String role) throws McsException {
    try {
      return getMCSService().getMCSPublicKey(role);
    } catch (MCSException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    } catch (IOException exc) {
      LOGGER.error(exc);
      throw new McsException(exc);
    }
  }

  @Override
  public PublicKey getPublicKey(String configName, String role) throws McsException {
    return getPublicKey(role);
  }

  /**
   * Creates the MCS on first use rather than at construction; the second null check inside the
   * lock stops two threads that both saw null from each building an instance.
   */
  private MCS getMCSService() {
    if (mcsService == null) {
      synchronized (this) {
        if (mcsService == null) {
          mcsService = new MCS();
        }
      }
    }
    return mcsService;
  }
}
