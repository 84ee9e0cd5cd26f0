/*
 * Checks that RBAUtils.hasUserRole answers from the token the lookup finds: with none held it
 * gives false, then a client-tier subject's roles count, and a middle-tier token set on this
 * thread replaces them.
 */
package cern.rba.util;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.rba.util.holder.ClientTierSubjectHolder;
import cern.rba.util.holder.MiddleTierRBATokenHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RBAUtilsTest {

  @AfterEach
  void tearDown() {
    MiddleTierRBATokenHolder.clear();
    ClientTierSubjectHolder.clear();
  }

  @Test
  void hasUserRoleChecksTheTokenThatTheLookupFinds() {
    assertFalse(RBAUtils.hasUserRole("OPERATOR"));

    ClientTierSubjectHolder.setRBASubject(subject(token("alice", 60_000, "OPERATOR", "EXPERT")));
    assertTrue(RBAUtils.hasUserRole("EXPERT"));
    assertFalse(RBAUtils.hasUserRole("OBSERVER"));

    // The thread's middle-tier token now hides the client-tier one, so EXPERT, which only the
    // client-tier user holds, no longer counts.
    MiddleTierRBATokenHolder.set(token("bob", 60_000, "OBSERVER"));
    assertTrue(RBAUtils.hasUserRole("OBSERVER"));
    assertFalse(RBAUtils.hasUserRole("EXPERT"));
  }
}
