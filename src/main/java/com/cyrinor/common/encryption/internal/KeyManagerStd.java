/*
 * Keeps one random password per passphrase id as a secret-key entry in a JCEKS keystore file, and
 * caches a key derived from each password in a map keyed by lowercase id. The constructor loads or
 * starts the keystore and then fills the cache; addKey writes a new entry and caches its key;
 * getKey reads only the cache. New entries live only in memory until saveKeys writes the whole
 * keystore back, so another KeyManagerStd opened on the same file does not see them before that.
 */
package com.cyrinor.common.encryption.internal;

import com.cyrinor.common.encryption.capi.KeyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard key manager: keeps a random password for each passphrase id in a keystore file
 * and generates the keys from these passwords.
 *
 * @see com.cyrinor.common.encryption.capi.KeyManager
 */
public class KeyManagerStd implements KeyManager
{
    /**
     * JCEKS can hold the secret-key entries that addKey stores.
     */
    private static final String KEYSTORE_TYPE = "JCEKS";

    private final File keystoreFile;
    /**
     * The keystore password also protects every entry, both when it is written in addKey and when
     * it is read back in renewPassword.
     */
    private final KeyStore.PasswordProtection protection;
    private final KeyStore keyStore;
    /**
     * Derived keys by lowercase id; renewPassword clears and refills it, addKey adds to it.
     */
    private final Map<String, Key> keys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Opens the keystore file with the given password, or starts an empty keystore if the file does not exist.
     *
     * @param keystoreFile the keystore file
     * @param password the password of the keystore
     */
    public KeyManagerStd(File keystoreFile, char[] password)
    {
        this.keystoreFile = keystoreFile;
        this.protection = new KeyStore.PasswordProtection(password);
        try
        {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            if (keystoreFile.exists())
            {
                try (InputStream in = new FileInputStream(keystoreFile))
                {
                    keyStore.load(in, password);
                }
            }
            else
            {
                // Loading from null starts an empty keystore; no file is written until saveKeys.
                keyStore.load(null, password);
            }
        }
        catch (Exception ex)
        {
            // A wrong password or an unreadable file ends up here, wrapped as an unchecked
            // exception.
            throw new RuntimeException("Unable to load keystore " + keystoreFile + ": " + ex.getMessage(), ex);
        }
        // Fills the cache from every entry already in the file, so getKey works right after
        // opening.
        renewPassword();
    }

    /**
     * @see com.cyrinor.common.encryption.capi.KeyManager#addKey(java.lang.String, java.lang.String)
     */
    @Override
    public void addKey(String passphraseId, String algorithm)
    {
        // 24 random bytes Base64-encode to 32 ASCII characters, which become the stored password
        // bytes that generateKey later reads back as characters.
        byte[] randomBytes = new byte[24];
        random.nextBytes(randomBytes);
        // the password is kept with its algorithm
        SecretKeySpec password = new SecretKeySpec(Base64.encodeAsByteArray(randomBytes), algorithm);
        try
        {
            // KeyStore.setEntry replaces any entry already kept under the same alias.
            keyStore.setEntry(passphraseId, new KeyStore.SecretKeyEntry(password), protection);
            // Cached under the lowercase id so that getKey finds it whatever case the caller uses.
            keys.put(passphraseId.toLowerCase(Locale.ENGLISH), generateKey(password));
        }
        catch (GeneralSecurityException ex)
        {
            throw new RuntimeException("Unable to add key '" + passphraseId + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * @see com.cyrinor.common.encryption.capi.KeyManager#renewPassword()
     */
    @Override
    public void renewPassword()
    {
        try
        {
            // Clearing first drops cached keys whose entries are no longer in the keystore.
            keys.clear();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                // Each entry is read with the keystore password; an entry that does not match
                // fails with a GeneralSecurityException, which is wrapped below.
                keys.put(alias, generateKey(keyStore.getKey(alias, protection.getPassword())));
            }
        }
        catch (GeneralSecurityException ex)
        {
            throw new RuntimeException("Unable to read keys from keystore " + keystoreFile + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * @see com.cyrinor.common.encryption.capi.KeyManager#getKey(java.lang.String)
     */
    @Override
    public Key getKey(String id)
        throws IllegalArgumentException
    {
        // keystore aliases are case-insensitive
        Key key = keys.get(id.toLowerCase(Locale.ENGLISH));
        // An unknown id fails instead of returning null.
        if (key == null)
        {
            throw new IllegalArgumentException("No key with id '" + id + "' in keystore " + keystoreFile + ".");
        }
        return key;
    }

    /**
     * @see com.cyrinor.common.encryption.capi.KeyManager#saveKeys()
     */
    @Override
    public void saveKeys()
    {
        // Overwrites the file with every entry, including those added since the keystore was
        // opened.
        try (OutputStream out = new FileOutputStream(keystoreFile))
        {
            keyStore.store(out, protection.getPassword());
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Unable to save keystore " + keystoreFile + ": " + ex.getMessage(), ex);
        }
    }

    private Key generateKey(Key password)
        throws GeneralSecurityException
    {
        // not encrypted case: the cipher ignores the key
        if ("PLAIN".equals(password.getAlgorithm()))
        {
            return password;
        }
        // The stored bytes are Base64 characters, so US-ASCII decoding gives back the same 32
        // characters, which become the PBE password for a factory of the entry's algorithm, such
        // as PBEWithMD5AndDES; an algorithm the provider lacks throws here.
        char[] chars = new String(password.getEncoded(), StandardCharsets.US_ASCII).toCharArray();
        return SecretKeyFactory.getInstance(password.getAlgorithm()).generateSecret(new PBEKeySpec(chars));
    }
}
