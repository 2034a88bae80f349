package com.cyrinor.common.encryption.capi;

import java.security.Key;

/**
 * This interface describes a Java-passphrase that is configured to be used for the encryption and decryption of
 * properties within JCS.
 *
 */
public interface EncryptionConfig
{
    /**
     * Returns the Java-passphrase-id.
     *
     * @return id
     */
    String getId();

    /**
     * Returns the name of the algorithm.
     *
     * @return name of the algorithm
     */
    String getAlgorithm();

    /**
     * Returns the Java-passphrase.
     *
     * @return Key
     */
    Key getKey();

    /**
     * Returns if this encryption config is the default or not.
     *
     * @return true if this encryption config is the default; false if not
     */
    boolean isDefault();
}
