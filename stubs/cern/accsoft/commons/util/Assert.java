// Stand-in for the maker's assertion helper (not served): hands on to Spring's Assert.
package cern.accsoft.commons.util;

import java.util.Map;

public final class Assert {

  private Assert() {
  }

  public static void hasText(String text, String message) {
    org.springframework.util.Assert.hasText(text, message);
  }

  public static void notNull(Object object, String message) {
    org.springframework.util.Assert.notNull(object, message);
  }

  public static void notEmpty(Map<?, ?> map, String message) {
    org.springframework.util.Assert.notEmpty(map, message);
  }

  public static void isTrue(boolean expression, String message) {
    org.springframework.util.Assert.isTrue(expression, message);
  }
}
