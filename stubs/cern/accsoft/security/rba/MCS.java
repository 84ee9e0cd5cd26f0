// Stand-in for the maker's message-signing service (not served): one RSA key pair for the process,
// made on first use, signs for a valid token; the device properties and the role that may reach
// each come from rba-stand-in.properties in stubs/.
package cern.accsoft.security.rba;

import cern.accsoft.security.rba.authorization.AccessException;
import cern.accsoft.security.rba.spi.StandInData;
import cern.accsoft.security.sign.SignAlgorithmEnum;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

public class MCS {

  private static final String ALGORITHM = SignAlgorithmEnum.SHA1withRSA.name();
  private static KeyPair keyPair;

  public boolean isAuthorized(RBAToken token, String className, String deviceName, String property)
      throws AccessException {
    if (token == null || !token.isValid()) {
      throw new AccessException("No valid RBA token");
    }
    try {
      String role = StandInData.deviceRole(className, deviceName, property);
      return Arrays.asList(RoleUtils.getRoleNames(token.getUser().getRoles())).contains(role);
    } catch (IOException exc) {
      throw new UncheckedIOException(exc);
    }
  }

  public byte[] sign(RBAToken token, byte[] data) throws MCSException, IOException {
    if (token == null || !token.isValid()) {
      throw new MCSException("No valid RBA token to sign with");
    }
    try {
      Signature signature = Signature.getInstance(ALGORITHM);
      signature.initSign(keyPair().getPrivate());
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException exc) {
      throw new MCSException("Signing failed: " + exc.getMessage());
    }
  }

  public boolean verify(byte[] data, byte[] signature, PublicKey key) throws GeneralSecurityException {
    Signature verifier = Signature.getInstance(ALGORITHM);
    verifier.initVerify(key);
    verifier.update(data);
    return verifier.verify(signature);
  }

  public PublicKey getMCSPublicKey(String role) throws MCSException, IOException {
    return keyPair().getPublic();
  }

  public PublicKey getMCSPublicKey(String className, String deviceName, String property)
      throws MCSException, IOException {
    if (StandInData.deviceRole(className, deviceName, property) == null) {
      throw new MCSException("Unknown device property " + className + "/" + deviceName + "/" + property);
    }
    return keyPair().getPublic();
  }

  private static synchronized KeyPair keyPair() {
    if (keyPair == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
      } catch (GeneralSecurityException exc) {
        throw new IllegalStateException(exc);
      }
    }
    return keyPair;
  }
}
