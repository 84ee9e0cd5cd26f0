/*
 * Tests McsControllerImpl over the signing service: role checks per device property, signing and
 * verifying raw bytes and maps of fields, and how failures reach the caller. Service errors are
 * expected as McsException carrying the underlying exception as its cause, while bad arguments to
 * the map form of verify throw IllegalArgumentException directly.
 */
package cern.rba.util.mcs;

import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.value.ImmutableValue;
import cern.accsoft.security.rba.MCSException;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.authorization.AccessException;
import cern.accsoft.security.sign.MessageSignature;
import cern.accsoft.security.sign.SignAlgorithmEnum;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class McsControllerImplTest {

  private final McsController mcs = new McsControllerImpl();
  /**
   * Valid for a minute, so the service accepts it throughout each test.
   */
  private final RBAToken operator = token("alice", 60_000, "OPERATOR", "EXPERT");
  private final byte[] message = "set current 12.5 A".getBytes(StandardCharsets.UTF_8);

  @Test
  void isAuthorizedWhenTheTokensUserHoldsTheDevicePropertysRole() throws Exception {
    assertTrue(mcs.isAuthorized(operator, "PowerConverter", "PC.01", "Current"));
    assertFalse(mcs.isAuthorized(token("bob", 60_000, "OBSERVER"), "PowerConverter", "PC.01", "Current"));
    assertTrue(mcs.isAuthorized("config", operator, "Magnet", "MB.01", "Field"));
  }

  @Test
  void signedBytesVerifyWithThePublicKeysAndAChangedMessageDoesNot() throws Exception {
    byte[] signature = mcs.sign(operator, message);
    PublicKey deviceKey = mcs.getPublicKey("PowerConverter", "PC.01", "Current");
    assertTrue(mcs.verify(message, signature, deviceKey));
    // One signature is expected to verify under each way of asking for a key, by role or by device
    // property, with or without the leading string argument.
    assertTrue(mcs.verify("config", message, mcs.sign("config", operator, message), mcs.getPublicKey("OPERATOR")));
    assertTrue(mcs.verify(message, signature, mcs.getPublicKey("config", "OPERATOR")));
    assertTrue(mcs.verify(message, signature, mcs.getPublicKey("config", "PowerConverter", "PC.01", "Current")));

    byte[] changed = message.clone();
    // Changing a single byte is enough for the check to fail.
    changed[0]++;
    assertFalse(mcs.verify(changed, signature, deviceKey));
  }

  @Test
  void mapOfFieldsVerifiesOnlyInTheOrderItWasSigned() throws Exception {
    Map<String, ImmutableValue> fields = new LinkedHashMap<>();
    fields.put("current", new ImmutableValue(12.5));
    fields.put("unit", new ImmutableValue("A"));
    MessageSignature signed = MessageSignature.getInstance(SignAlgorithmEnum.SHA1withRSA);
    // Each entry goes into the builder in map order, name then value, and the built bytes are what
    // gets signed.
    fields.forEach(signed::update);
    byte[] signature = mcs.sign(operator, signed.build().getBytes());
    PublicKey key = mcs.getPublicKey("OPERATOR");
    assertTrue(mcs.verify(fields, signature, key));

    Map<String, ImmutableValue> reordered = new LinkedHashMap<>();
    reordered.put("unit", fields.get("unit"));
    reordered.put("current", fields.get("current"));
    // The same entries in the other order build other bytes, so verify has to rebuild them in the
    // map's iteration order for the signature to match.
    assertFalse(mcs.verify(reordered, signature, key));

    // An empty map, an empty signature and a null key are refused as bad arguments rather than
    // wrapped in McsException.
    assertThrows(IllegalArgumentException.class, () -> mcs.verify(Collections.emptyMap(), signature, key));
    assertThrows(IllegalArgumentException.class, () -> mcs.verify(fields, new byte[0], key));
    assertThrows(IllegalArgumentException.class, () -> mcs.verify(fields, signature, null));
  }

  @Test
  void serviceFailuresComeOutAsMcsException() throws Exception {
    // A negative lifetime makes the token end one second before it was made, so it is already
    // invalid.
    RBAToken expired = token("alice", -1_000, "OPERATOR");
    McsException denied = assertThrows(McsException.class,
        () -> mcs.isAuthorized(expired, "PowerConverter", "PC.01", "Current"));
    // The role check wraps an AccessException; signing and an unknown device name wrap
    // MCSException.
    assertInstanceOf(AccessException.class, denied.getCause());
    assertInstanceOf(MCSException.class, assertThrows(McsException.class, () -> mcs.sign(expired, message)).getCause());
    assertInstanceOf(MCSException.class,
        assertThrows(McsException.class, () -> mcs.getPublicKey("PowerConverter", "PC.99", "Current")).getCause());

    PublicKey notRsa = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
    // A key of another algorithm, here EC, must also come out as McsException rather than as a raw
    // security exception.
    assertThrows(McsException.class, () -> mcs.verify(message, new byte[] { 1 }, notRsa));
  }
}
