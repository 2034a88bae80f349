package com.cyrinor.common.encryption.capi;

import java.util.Set;

/**
 * Describes methods to handle passphrase configurations.
 *
 * @see com.cyrinor.common.encryption.capi.EncryptionConfig
 */
public interface EncryptionConfigManager
{
    /**
     * Get the algorithm that is used by default.
     *
     * @return Default encryption algorithm
     */
    String getDefaultAlgorithm();

    /**
     * Get the active encryption configuration.
     *
     * @return Active encryption configuration
     */
    EncryptionConfig getDefaultEncryptionConfig()
        throws IllegalStateException;

    /**
     * Check if the current encryption configuration is valid.
     *
     * @return True if the active encryption configuration is set (possible to use. Does not test availability of the key)
     */
    boolean hasDefaultEncryptionConfig();

    /**
     * Gets the encryption configuration for the given passphrase/key id.
     *
     * @throws IllegalArgumentException if there is no encryption configuration to the given id
     *
     * @return EncryptionConfig
     */
    EncryptionConfig getEncryptionConfigById(String id)
        throws IllegalArgumentException;

    /**
     * Gets all passphrase-ids that are configured for the encryption of properties.
     *
     * @return all passphrase-ids set as a {@link Set}
     */
    Set<String> getEncryptionConfigIds();

    /**
     * Adds a pass phrase with a newly generated pass phrase ID.
     *
     * @param algorithm the Algorithm for the Java-pass phrase.
     *
     * @return The new generated pass phrase ID
     */
    String addEncryptionConfig(String algorithm);

    /**
     * Adds the pass phrase with the given pass phrase ID.
     *
     * @param passphraseId the ID to be used for the passphrase
     * @param algorithm the Algorithm for the Java-pass phrase.
     */
    void addEncryptionConfig(String passphraseId, String algorithm);

    /**
     * This method sets the encryption to the set of encryption information provided
     * by the provided Java-passphrase id.
     *
     * @param id is the Java passphrase Id to set (Cluster-Id)
     */
    void setDefaultEncryption(String id);

    /**
     * This method checks an algorithm. If a local property named
     * "cyrinor.encryption.algorithms" is set, the return value will be true only if
     * this name is within the set that is defined as comma separated string.<br>
     * If the property is not set, the return value is always true.
     * @return true if the algorithm can be used.
     */
    boolean isAlgorithmEnabled(String algorithm);
}
