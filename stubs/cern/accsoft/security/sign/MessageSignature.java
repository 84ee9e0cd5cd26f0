// Stand-in for the maker's message builder (not served): turns named fields, in the order given,
// into the bytes that are signed. The same fields in the same order give the same bytes.
package cern.accsoft.security.sign;

import cern.accsoft.commons.value.ImmutableValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public final class MessageSignature {

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  private MessageSignature() {
  }

  /** The bytes built here are the same for every algorithm; the algorithm is the signer's. */
  public static MessageSignature getInstance(SignAlgorithmEnum algorithm) {
    return new MessageSignature();
  }

  public MessageSignature update(String name, ImmutableValue value) {
    Object data = value == null ? null : value.getValue();
    try {
      out.writeUTF(name);
      out.writeUTF(data == null ? "null" : data.getClass().getName());
      out.writeUTF(Arrays.deepToString(new Object[] { data }));
    } catch (IOException exc) {
      throw new UncheckedIOException(exc);
    }
    return this;
  }

  public MessageSignature build() {
    return this;
  }

  public byte[] getBytes() {
    return bytes.toByteArray();
  }
}
