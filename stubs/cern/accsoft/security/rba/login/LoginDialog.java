// Stand-in for the maker's login dialog (not served): a modal Swing dialog with name and password
// fields, OK and Cancel. Its callback handler shows it and answers with what was typed.
package cern.accsoft.security.rba.login;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  private final JTextField userField = new JTextField(15);
  private final JPasswordField passwordField = new JPasswordField(15);
  private boolean confirmed;

  public LoginDialog(Frame owner, String applicationName) {
    super(owner, "RBA login - " + applicationName, true);
    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> close(true));
    cancel.addActionListener(e -> close(false));
    setLayout(new GridLayout(3, 2, 4, 4));
    add(new JLabel("User name:"));
    add(userField);
    add(new JLabel("Password:"));
    add(passwordField);
    add(ok);
    add(cancel);
    getRootPane().setDefaultButton(ok);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(owner);
  }

  public CallbackHandler getCallbackHandler() {
    return callbacks -> {
      confirmed = false;
      setVisible(true);
      if (!confirmed) {
        throw new IOException("Login cancelled");
      }
      for (Object callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(userField.getText());
        } else if (callback instanceof PasswordCallback) {
          ((PasswordCallback) callback).setPassword(passwordField.getPassword());
        }
      }
    };
  }

  private void close(boolean ok) {
    confirmed = ok;
    dispose();
  }
}
