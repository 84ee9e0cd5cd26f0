// Stand-in for the maker's value type (not served): one value that does not change.
package cern.accsoft.commons.value;

import java.io.Serializable;

public final class ImmutableValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Object value;

  public ImmutableValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
