/*
 * Exercises the static client-tier holder with its change listeners: storing a subject as
 * RBASubject or as plain Subject, reading it back as subject or token, clearing it, and the order
 * and fault handling of notifications. Listeners and the held subject are shared static state, so
 * tearDown removes the recorder and clears the holder to keep the tests apart.
 */
package cern.rba.util.holder;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientTierSubjectHolderTest {

  private final List<RBAToken> told = new ArrayList<>();
  /**
   * Appends each token it is told of, so the list keeps the order of notifications, nulls
   * included.
   */
  private final ClientTierRbaTokenChangeListener recorder = told::add;

  @AfterEach
  void tearDown() {
    ClientTierSubjectHolder.removeRbaTokenChangeListener(recorder);
    ClientTierSubjectHolder.clear();
  }

  @Test
  void setsReplacesAndClearsTheSubjectAndTellsListeners() {
    ClientTierSubjectHolder.addRbaTokenChangeListener(recorder);
    RBAToken first = token("alice", 60_000);
    RBASubject subject = subject(first);
    ClientTierSubjectHolder.setRBASubject(subject);
    assertSame(subject, ClientTierSubjectHolder.getRBASubject());
    assertSame(first, ClientTierSubjectHolder.getRbaToken());

    RBAToken second = token("bob", 60_000);
    // set takes a plain javax Subject; the holder is expected to find the token among its public
    // credentials, where TestTokens.subject put it.
    ClientTierSubjectHolder.set(subject(second).getSubject());
    assertSame(second, ClientTierSubjectHolder.getRbaToken());
    assertSame(second, ClientTierSubjectHolder.get().getPublicCredentials().iterator().next());

    ClientTierSubjectHolder.clear();
    assertNull(ClientTierSubjectHolder.getRBASubject());
    assertNull(ClientTierSubjectHolder.get());
    assertNull(ClientTierSubjectHolder.getRbaToken());
    // Three changes give three notifications in order, and the clear is told as null.
    assertEquals(Arrays.asList(first, second, null), told);
  }

  @Test
  void listenersAreToldBeforeTheSubjectIsStoredAndTheirFailuresDoNotStopIt() {
    RBAToken old = token("alice", 60_000);
    ClientTierSubjectHolder.setRBASubject(subject(old));
    List<RBAToken> heldWhenTold = new ArrayList<>();
    ClientTierRbaTokenChangeListener failing = newToken -> {
      // Records what the holder returns while the listener runs, which shows whether the new
      // subject is already stored at that moment.
      heldWhenTold.add(ClientTierSubjectHolder.getRbaToken());
      if (newToken != null) {
        throw new TokenFormatException("bad format");
      }
      throw new TokenExpiredException("expired");
    };
    ClientTierSubjectHolder.addRbaTokenChangeListener(failing);
    try {
      RBAToken replacement = token("bob", 60_000);
      ClientTierSubjectHolder.setRBASubject(subject(replacement));
      assertSame(replacement, ClientTierSubjectHolder.getRbaToken());
      ClientTierSubjectHolder.clear();
      assertNull(ClientTierSubjectHolder.getRBASubject());
      // Each entry is the token held before the change, so listeners run before the store; both
      // exceptions were swallowed, since the replacement and the clear still took effect.
      assertEquals(Arrays.asList(old, replacement), heldWhenTold);
    } finally {
      ClientTierSubjectHolder.removeRbaTokenChangeListener(failing);
    }
  }

  @Test
  void listenerAddedTwiceIsToldOnceAndARemovedOneIsNotTold() {
    ClientTierSubjectHolder.addRbaTokenChangeListener(recorder);
    // Added twice, yet one change gives one entry, so the holder keeps no duplicate listeners.
    ClientTierSubjectHolder.addRbaTokenChangeListener(recorder);
    ClientTierSubjectHolder.setRBASubject(subject(token("alice", 60_000)));
    assertEquals(1, told.size());

    ClientTierSubjectHolder.removeRbaTokenChangeListener(recorder);
    ClientTierSubjectHolder.clear();
    assertEquals(1, told.size());
  }
}
