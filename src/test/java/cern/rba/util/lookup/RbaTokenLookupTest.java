/*
 * Checks the order in which RbaTokenLookup picks a token: the current thread's middle-tier token
 * first, then the client-tier subject's token, else null.
 */
package cern.rba.util.lookup;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.accsoft.security.rba.RBAToken;
import cern.rba.util.holder.ClientTierSubjectHolder;
import cern.rba.util.holder.MiddleTierRBATokenHolder;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RbaTokenLookupTest {

  @AfterEach
  void tearDown() {
    MiddleTierRBATokenHolder.clear();
    ClientTierSubjectHolder.clear();
  }

  @Test
  void middleTierTokenOfTheThreadWinsThenClientTierElseNull() throws Exception {
    assertNull(RbaTokenLookup.findRbaToken());

    RBAToken client = token("alice", 60_000);
    ClientTierSubjectHolder.setRBASubject(subject(client));
    assertSame(client, RbaTokenLookup.findRbaToken());
    assertSame(client, RbaTokenLookup.findClientTierRbaToken());
    // With only a client-tier token held, the middle-tier finder does not fall back to it.
    assertNull(RbaTokenLookup.findMiddleTierRbaToken());

    RBAToken middle = token("bob", 60_000);
    MiddleTierRBATokenHolder.set(middle);
    assertSame(middle, RbaTokenLookup.findRbaToken());
    assertSame(middle, RbaTokenLookup.findMiddleTierRbaToken());
    // On a pool thread the middle-tier ThreadLocal is empty, so the shared client-tier token comes
    // back.
    assertSame(client, CompletableFuture.supplyAsync(RbaTokenLookup::findRbaToken).get());
  }
}
