package com.cyrinor.common.encryption.capi;

import java.security.Key;

/**
 * This interface describes a class that is internal and managing the processesing of javax.crypto.KeySpec instances.
 *
 */
public interface KeyManager
{

    /**
     * Adds a key to the Manager
     *
     * @param passphraseId the id to be used for the passphrase.
     * @param algorithm the used algorithm.
     */
    void addKey(String passphraseId, String algorithm);

    /**
     * This method reads all passwords for the elements of the java passsphrase array and generates
     * the keys needed for encryption.
     */
    void renewPassword();

    /**
     * This method returns the key with the 'id'.
     *
     * @param id The java passphrase cluster id
     * @return The resulting key.
     */
    Key getKey(String id)
        throws IllegalArgumentException;

    /**
     * This method saves the managed keystore.
     */
    void saveKeys();
}
