/*
 * Walks through the library from login to logout: the login service stores the user's subject, the
 * lookup and RBAUtils read it back, and McsControllerImpl signs the field bytes with the found
 * token and checks them against a device property's public key. After logout the lookup finds no
 * token and null is printed.
 */
package example;

import cern.accsoft.commons.value.ImmutableValue;
import cern.accsoft.security.sign.MessageSignature;
import cern.accsoft.security.sign.SignAlgorithmEnum;
import cern.rba.util.RBAUtils;
import cern.rba.util.lookup.RbaTokenLookup;
import cern.rba.util.mcs.McsController;
import cern.rba.util.mcs.McsControllerImpl;
import cern.rba.util.relogin.RbaLoginService;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

/** Logs a user in, checks a role, signs and verifies a message, and logs out. */
public class RbaExample {

  public static void main(String[] args) throws Exception {
    RbaLoginService loginService = new RbaLoginService();
    loginService.setApplicationName("rba-example");
    loginService.setUser("alice");
    loginService.setPassword("alice-pass");
    loginService.startAndLogin();
    System.out.println("Logged in: " + RbaTokenLookup.findRbaToken());
    System.out.println("Has role OPERATOR: " + RBAUtils.hasUserRole("OPERATOR"));

    Map<String, ImmutableValue> message = new LinkedHashMap<>();
    message.put("current", new ImmutableValue(12.5));
    message.put("unit", new ImmutableValue("A"));
    // The signature covers the fields as the builder serialises them in map order; verify gets the
    // map itself and must rebuild the same bytes, which is why a LinkedHashMap keeps the order.
    MessageSignature fields = MessageSignature.getInstance(SignAlgorithmEnum.SHA1withRSA);
    message.forEach(fields::update);

    McsController mcs = new McsControllerImpl();
    byte[] signature = mcs.sign(RbaTokenLookup.findRbaToken(), fields.build().getBytes());
    PublicKey key = mcs.getPublicKey("PowerConverter", "PC.01", "Current");
    System.out.println("Signature of " + signature.length + " bytes verifies: " + mcs.verify(message, signature, key));

    loginService.logout();
    System.out.println("After logout: " + RbaTokenLookup.findRbaToken());
  }
}
