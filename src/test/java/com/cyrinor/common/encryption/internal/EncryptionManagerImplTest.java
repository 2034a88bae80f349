/*
 * Calls the encryption manager's passphrase and key methods directly, beside the
 * configuration-based string methods. Each test first calls manager(properties), which opens a
 * keystore in the temporary folder and keeps its key manager in a field so the test can add and
 * fetch keys. Results are checked by their algorithm prefix, by round trips, and against the list
 * of algorithms the properties allow.
 */
package com.cyrinor.common.encryption.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EncryptionManagerImplTest
{
    @TempDir
    File folder;

    private KeyManagerStd keyManager;

    /**
     * Replaces the keyManager field, so it must run before a test touches that field.
     */
    private EncryptionManagerImpl manager(Properties properties)
    {
        keyManager = new KeyManagerStd(new File(folder, "keystore"), "secret".toCharArray());
        return new EncryptionManagerImpl(new EncryptionConfigManagerImpl(properties, keyManager));
    }

    @Test
    public void passphraseRoundTrip() throws Exception
    {
        EncryptionManagerImpl manager = manager(new Properties());
        char[] passphrase = "my passphrase".toCharArray();

        String first = manager.encrypt(passphrase, "grüße, 世界");
        String second = manager.encrypt(passphrase, "grüße, 世界");

        // With empty properties the passphrase form is expected to be the algorithm, ':', then two
        // Base64 parts joined by '|'.
        assertTrue(first.matches("PBEWithMD5AndTripleDES:[A-Za-z0-9+/=]+\\|[A-Za-z0-9+/=]+"), first);
        // The same input encrypted twice is expected to differ, so each call adds fresh random
        // data.
        assertNotEquals(first, second);
        assertEquals("grüße, 世界", manager.decrypt(passphrase, first));
        // The String passphrase variant with a null third argument is expected to read the same
        // form.
        assertEquals("grüße, 世界", manager.decrypt("my passphrase", second, null));
    }

    @Test
    public void passphraseRules() throws Exception
    {
        EncryptionManagerImpl manager = manager(new Properties());

        // A four-character passphrase is refused while five are accepted; with a valid passphrase
        // null text is refused and empty text passes through.
        assertThrows(IllegalArgumentException.class, () -> manager.encrypt("abcd".toCharArray(), "text"));
        assertThrows(IllegalArgumentException.class, () -> manager.decrypt("abcd".toCharArray(), "PLAIN:x"));
        assertThrows(IllegalArgumentException.class, () -> manager.encrypt("abcde".toCharArray(), null));
        assertEquals("", manager.encrypt("abcde".toCharArray(), ""));
        assertEquals("", manager.decrypt("abcde".toCharArray(), ""));

        // latin-1 passphrases keep their key, others no longer share one
        assertEquals("text", manager.decrypt("schlüssel".toCharArray(),
            "PBEWithMD5AndTripleDES:OzylXmngNi4=|zEBeTe6C9y0="));
        // A passphrase outside Latin-1 still round trips with itself.
        String greek = manager.encrypt("ΑΒΓΔΕ".toCharArray(), "text");
        assertEquals("text", manager.decrypt("ΑΒΓΔΕ".toCharArray(), greek));
        // Decrypting with another passphrase passes if it gives different text or throws.
        try
        {
            assertNotEquals("text", manager.decrypt("ЖЗИЙК".toCharArray(), greek));
        }
        catch (GeneralSecurityException expected)
        {
            // a wrong key mostly fails on the padding
        }
    }

    @Test
    public void keyRoundTrip() throws Exception
    {
        EncryptionManagerImpl manager = manager(new Properties());
        // Each algorithm name doubles as the passphrase id.
        for (String algorithm : new String[] {"PBEWithMD5AndDES", "PLAIN"})
        {
            // Stores a new random password under that id; for PLAIN the stored entry itself is
            // returned as the key.
            keyManager.addKey(algorithm, algorithm);
            Key key = keyManager.getKey(algorithm);

            String encrypted = manager.encrypt(key, "text", algorithm);

            assertTrue(encrypted.startsWith(algorithm + ":"), encrypted);
            assertEquals("text", manager.decrypt(key, encrypted, null));
        }
    }

    @Test
    public void algorithmsLeftOutAreRefused() throws Exception
    {
        Properties properties = new Properties();
        // Allows only two algorithms, leaving out PBEWithMD5AndDES.
        properties.setProperty("cyrinor.encryption.algorithms", "PBEWithMD5AndTripleDES, PLAIN");
        EncryptionManagerImpl manager = manager(properties);
        // The key manager does not consult the allowed list, so a key for the left-out algorithm
        // can still be made; encrypting with it is what is refused.
        keyManager.addKey("des", "PBEWithMD5AndDES");
        keyManager.addKey("plain", "PLAIN");

        assertThrows(NoSuchAlgorithmException.class,
            () -> manager.encrypt(keyManager.getKey("des"), "text", "PBEWithMD5AndDES"));
        assertEquals("text", manager.decrypt(keyManager.getKey("plain"),
            manager.encrypt(keyManager.getKey("plain"), "text", "PLAIN"), null));
    }
}
