// Stand-in for the maker's signing algorithms (not served): each name is a java.security.Signature
// algorithm.
package cern.accsoft.security.sign;

public enum SignAlgorithmEnum {
  SHA1withRSA
}
