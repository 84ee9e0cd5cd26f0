/*
 * Runs a Spring HTTP invoker end to end over a JDK HttpServer on the loopback address: the client
 * proxy builds invocations with RbaRemoteInvocationFactory, and the exported service reads the
 * middle-tier token while it serves. The caller's current client-tier token is expected to reach
 * the server on each call, and the server thread's holder to be empty again after each call,
 * including one that throws.
 */
package cern.rba.util.rmi;

import static cern.rba.util.TestTokens.subject;
import static cern.rba.util.TestTokens.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.rba.util.holder.ClientTierSubjectHolder;
import cern.rba.util.holder.MiddleTierRBATokenHolder;
import cern.rba.util.lookup.RbaTokenLookup;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;

class RbaRemoteInvocationTest {

  public interface UserService {
    /** The user of the middle-tier token while the call runs. */
    String callingUser();

    void fail();
  }

  static class UserServiceImpl implements UserService {
    @Override
    public String callingUser() {
      return RbaTokenLookup.findMiddleTierRbaToken().getUser().getName();
    }

    @Override
    public void fail() {
      throw new IllegalStateException("target failed");
    }
  }

  /**
   * One thread serves every request, so later tasks on it inspect the same ThreadLocal the calls
   * used.
   */
  private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
  private HttpServer server;

  @AfterEach
  void tearDown() {
    server.stop(0);
    serverThread.shutdown();
    ClientTierSubjectHolder.clear();
  }

  @Test
  void eachCallCarriesTheCallersTokenToTheServerWhichClearsItAfter() throws Exception {
    SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
    exporter.setService(new UserServiceImpl());
    exporter.setServiceInterface(UserService.class);
    exporter.afterPropertiesSet();
    // Port 0 lets the system pick a free port, which is read back for the URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/users", exporter);
    server.setExecutor(serverThread);
    server.start();

    HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
    proxy.setServiceUrl("http://localhost:" + server.getAddress().getPort() + "/users");
    proxy.setServiceInterface(UserService.class);
    proxy.setRemoteInvocationFactory(new RbaRemoteInvocationFactory());
    proxy.afterPropertiesSet();
    UserService users = (UserService) proxy.getObject();

    ClientTierSubjectHolder.setRBASubject(subject(token("alice", 60_000)));
    assertEquals("alice", users.callingUser());
    // Run on the single server thread after the call, this reads that thread's middle-tier holder,
    // which must have been cleared.
    assertNull(serverThread.submit(MiddleTierRBATokenHolder::get).get());
    ClientTierSubjectHolder.setRBASubject(subject(token("bob", 60_000)));
    // A second user's token coming through shows the token is read at each call, not once when the
    // proxy is built.
    assertEquals("bob", users.callingUser());

    assertThrows(IllegalStateException.class, users::fail);
    // The target's exception reaches the caller with its type, and the holder is cleared on that
    // path too.
    assertNull(serverThread.submit(MiddleTierRBATokenHolder::get).get());
  }
}
