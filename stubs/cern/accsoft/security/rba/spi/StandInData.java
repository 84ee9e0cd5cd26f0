// Part of the stand-ins (not served): reads the users and device properties that the stand-in
// sign-in and message-signing services know, from rba-stand-in.properties in stubs/.
package cern.accsoft.security.rba.spi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StandInData {

  private static final String RESOURCE = "/rba-stand-in.properties";
  private static Properties data;

  private StandInData() {
  }

  /** "password;ROLE,ROLE" of the user, null for an unknown one. */
  public static String user(String name) throws IOException {
    return get().getProperty("user." + name);
  }

  /** The role that may reach the device property, null for one that is not listed. */
  public static String deviceRole(String className, String deviceName, String property) throws IOException {
    return get().getProperty("device." + className + "/" + deviceName + "/" + property);
  }

  private static synchronized Properties get() throws IOException {
    if (data == null) {
      Properties loaded = new Properties();
      try (InputStream in = StandInData.class.getResourceAsStream(RESOURCE)) {
        if (in == null) {
          throw new FileNotFoundException(RESOURCE);
        }
        loaded.load(in);
      }
      data = loaded;
    }
    return data;
  }
}
