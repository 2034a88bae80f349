/*
 * Immutable holder for one encryption configuration (id, algorithm name, key and default flag),
 * built by EncryptionConfigManagerImpl from its properties and the key manager's key.
 */
package com.cyrinor.common.encryption.internal;

import com.cyrinor.common.encryption.capi.EncryptionConfig;

import java.security.Key;

public class EncryptionConfigImpl implements EncryptionConfig
{
    /**
     * All fields are final and set only by the constructor, so later property changes are not
     * reflected in an existing instance.
     */
    private final String id;
    private final String algorithm;
    private final boolean isDefault;
    private final Key key;

    /**
     * No argument is checked; key may be null, and EncryptionManagerImpl treats a null key as its
     * own case.
     */
    public EncryptionConfigImpl(final String id, final String algorithm, final Key key, final boolean isDefault)
    {
        this.id = id;
        this.algorithm = algorithm;
        this.key = key;
        this.isDefault = isDefault;
    }

    /* (non-Javadoc)
     * @see com.cyrinor.common.encryption.capi.EncryptionConfig#getId()
     */
    @Override
    public String getId()
    {
        return id;
    }

    /* (non-Javadoc)
     * @see com.cyrinor.common.encryption.capi.EncryptionConfig#getAlgorithm()
     */
    @Override
    public String getAlgorithm()
    {
        return algorithm;
    }

    /* (non-Javadoc)
     * @see com.cyrinor.common.encryption.capi.EncryptionConfig#getKey()
     */
    @Override
    public Key getKey()
    {
        return key;
    }

    /* (non-Javadoc)
     * @see com.cyrinor.common.encryption.capi.EncryptionConfig#isDefault()
     */
    @Override
    public boolean isDefault()
    {
        return isDefault;
    }
}
