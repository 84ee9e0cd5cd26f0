package cern.rba.util.mcs;

/**
 * Failure of an operation of {@link McsController}.
 */
public class McsException extends Exception {

  private static final long serialVersionUID = 1L;

  public McsException(Throwable cause) {
    super(cause);
  }

}
