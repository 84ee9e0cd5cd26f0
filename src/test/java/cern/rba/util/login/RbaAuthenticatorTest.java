/*
 * Drives RbaAuthenticator.login through its Swing dialog. The login runs on its own thread because
 * it waits for the dialog, while the test thread finds the showing dialog, fills its fields and
 * clicks OK on the event thread. Success must leave the user's token in the client-tier holder; a
 * refused password must end in a LoginException with nothing stored.
 */
package cern.rba.util.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.security.rba.login.LoginPolicy;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RbaAuthenticatorTest {

  @AfterEach
  void tearDown() {
    ClientTierSubjectHolder.clear();
  }

  @Test
  void loginThroughTheDialogPublishesTheSubject() throws Exception {
    CompletableFuture<Void> login = startLogin();
    typeIntoDialogAndPressOk("alice", "alice-pass");
    // The ten-second bound makes a dialog that never closes fail the test instead of hanging it.
    login.get(10, TimeUnit.SECONDS);
    assertEquals("alice", ClientTierSubjectHolder.getRbaToken().getUser().getName());
  }

  @Test
  void wrongPasswordIsALoginException() throws Exception {
    CompletableFuture<Void> login = startLogin();
    typeIntoDialogAndPressOk("alice", "wrong");
    // The future wraps the login's exception, so the check is on the cause.
    ExecutionException failure = assertThrows(ExecutionException.class, () -> login.get(10, TimeUnit.SECONDS));
    assertInstanceOf(LoginException.class, failure.getCause());
    assertNull(ClientTierSubjectHolder.getRBASubject());
  }

  private static CompletableFuture<Void> startLogin() {
    CompletableFuture<Void> login = new CompletableFuture<>();
    // Any Throwable completes the future, so assertion errors and runtime failures on this thread
    // also reach the test.
    new Thread(() -> {
      try {
        RbaAuthenticator.login(LoginPolicy.LOCATION);
        login.complete(null);
      } catch (Throwable exc) {
        login.completeExceptionally(exc);
      }
    }).start();
    return login;
  }

  private static void typeIntoDialogAndPressOk(String user, String password) throws Exception {
    JDialog dialog = null;
    // Polls every 100 ms for at most 100 rounds, about ten seconds, for a JDialog that is showing.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          dialog = (JDialog) window;
        }
      }
    }
    assertTrue(dialog != null, "no login dialog on screen");
    Container content = dialog.getContentPane();
    // The components are changed on the event dispatch thread, and invokeAndWait returns only
    // after the click has been handled there.
    SwingUtilities.invokeAndWait(() -> {
      find(content, JTextField.class).setText(user);
      find(content, JPasswordField.class).setText(password);
      for (Component component : content.getComponents()) {
        if (component instanceof JButton && "OK".equals(((JButton) component).getText())) {
          ((JButton) component).doClick();
        }
      }
    });
  }

  private static <T> T find(Container content, Class<T> type) {
    for (Component component : content.getComponents()) {
      // Matches the exact class, not subclasses, so the JPasswordField, which extends JTextField,
      // is not taken for the user-name field.
      if (component.getClass() == type) {
        return type.cast(component);
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " in the dialog");
  }
}
