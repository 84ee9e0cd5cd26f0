package cern.rba.util.mcs;

import cern.accsoft.commons.value.ImmutableValue;
import cern.accsoft.security.rba.RBAToken;

import java.security.PublicKey;
import java.util.Map;

/**
 * Interface that declares operations with MCS.
 */
public interface McsController {

    /**
     * Check user authorization in MCS.
     * @param token User {@link RBAToken}.
     * @param className Device class.
     * @param deviceName Device name.
     * @param property Device property. 
     * @return True, if user is authorized, false otherwise.
     * @throws McsException If something goes wrong.
     */
    boolean isAuthorized(RBAToken token, String className, String deviceName, String property) throws McsException;

    /**
     * Check user authorization in MCS.
     * @param configName Name of MCS configuration.
     * @param token User {@link RBAToken}.
     * @param className Device class.
     * @param deviceName Device name.
     * @param property Device property. 
     * @return True, if user is authorized, false otherwise.
     * @throws McsException If something goes wrong.
     * @deprecated Use the overload without configuration name.
     */
    @Deprecated
    boolean isAuthorized(String configName, RBAToken token, String className, String deviceName, String property) throws McsException;

    /**
     * Sign byte message using MCS.
     * @param token User {@link RBAToken}.
     * @param sausage Message as byte[].
     * @return Signed message as byte[].
     * @throws McsException If something goes wrong.
     */
    byte[] sign(RBAToken token, byte[] sausage) throws McsException;

    /**
     * Sign byte message using MCS.
     * @param configName Name of MCS configuration.
     * @param token User {@link RBAToken}.
     * @param sausage Message as byte[].
     * @return Signed message as byte[].
     * @throws McsException If something goes wrong.
     * @deprecated Use the overload without configuration name.
     */
    @Deprecated
    byte[] sign(String configName, RBAToken token, byte[] sausage) throws McsException;

    /**
     * Check message belongs to certain owner using <code>certificate</code>.
     * @param sausage Message as byte[].
     * @param signature Signature.
     * @param certificate Certificate.
     * @return True, if verification is successful, false otherwise.
     * @throws McsException If something goes wrong.
     */
    boolean verify(byte[] sausage, byte[] signature, PublicKey certificate) throws McsException;

    /**
     * Check message belongs to certain owner using <code>certificate</code>.
     * @param configName Name of MCS configuration.
     * @param sausage Message as byte[].
     * @param signature Signature.
     * @param certificate Certificate.
     * @return True, if verification is successful, false otherwise.
     * @throws McsException If something goes wrong.
     * @deprecated Use the overload without configuration name.
     */
    @Deprecated
    boolean verify(String configName, byte[] sausage, byte[] signature, PublicKey certificate) throws McsException;

    /**
     * Check message belongs to certain owner using <code>certificate</code>.
     * @param message Message as map of fields.
     * @param signature Signature.
     * @param certificate Certificate.
     * @return True, if verification is successful, false otherwise.
     * @throws McsException If something goes wrong.
     */
    boolean verify(Map<String, ImmutableValue> message, byte[] signature, PublicKey certificate) throws McsException;

    /**
     * Get certificate of device.
     * @param className Device class.
     * @param deviceName Device name.
     * @param property Device property. 
     * @return Certificate.
     * @throws McsException If something goes wrong.
     */
    PublicKey getPublicKey(String className, String deviceName, String property) throws McsException;

    /**
     * Get certificate of device.
     * @param configName Name of MCS configuration.
     * @param className Device class.
     * @param deviceName Device name.
     * @param property Device property. 
     * @return Certificate.
     * @throws McsException If something goes wrong.
     * @deprecated Use the overload without configuration name.
     */
    @Deprecated
    PublicKey getPublicKey(String configName, String className, String deviceName, String property) throws McsException;

    /**
     * Get certificate of a server by its role.
     * @param role Server role.
     * @return Certificate.
     * @throws McsException If something goes wrong.
     */
    PublicKey getPublicKey(String role) throws McsException;

    /**
     * Get certificate of a server by its role.
     * @param configName Name of MCS configuration.
     * @param role Server role.
     * @return Certificate.
     * @throws McsException If something goes wrong.
     * @deprecated Use the overload without configuration name.
     */
    @Deprecated
    PublicKey getPublicKey(String configName, String role) throws McsException;

}
