/*
 * Checks the configuration manager against a Properties object the test can read and change, with
 * a new keystore in a temporary folder. The tests cover the ids given to new configurations,
 * lookups, choosing the default, and the form and round trip of strings the encryption manager
 * stores. setUp builds new managers before each test, so each one starts with no configurations
 * and no default.
 */
package com.cyrinor.common.encryption.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrinor.common.encryption.capi.EncryptionConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EncryptionConfigManagerImplTest
{
    /**
     * JUnit supplies an empty folder, so the keystore file does not exist yet and KeyManagerStd
     * starts empty.
     */
    @TempDir
    File folder;

    /**
     * The same object the config manager reads and writes, so the test can inspect and change
     * stored settings directly.
     */
    private final Properties properties = new Properties();
    private EncryptionConfigManagerImpl configManager;
    private EncryptionManagerImpl manager;

    @BeforeEach
    public void setUp()
    {
        configManager = new EncryptionConfigManagerImpl(properties,
            new KeyManagerStd(new File(folder, "keystore"), "secret".toCharArray()));
        manager = new EncryptionManagerImpl(configManager);
    }

    @Test
    public void configurations()
    {
        // Configurations added without an id are expected to be numbered encryption0, encryption1
        // in order, while a given id such as "given" is kept as it is.
        assertEquals("encryption0", configManager.addEncryptionConfig("PBEWithMD5AndTripleDES"));
        assertEquals("encryption1", configManager.addEncryptionConfig("PBEWithMD5AndDES"));
        configManager.addEncryptionConfig("given", "PLAIN");

        assertEquals(new HashSet<>(Arrays.asList("encryption0", "encryption1", "given")),
            configManager.getEncryptionConfigIds());
        // Adding a configuration is expected to record the key manager's class name in the
        // properties.
        assertEquals("KeyManagerStd", properties.getProperty("cyrinor.encryption.keystore.provider"));
        EncryptionConfig config = configManager.getEncryptionConfigById("encryption1");
        assertEquals("PBEWithMD5AndDES", config.getAlgorithm());
        assertFalse(config.isDefault());
        assertThrows(IllegalArgumentException.class, () -> configManager.getEncryptionConfigById("unknown"));

        // Until setDefaultEncryption is called there is no default, and asking for it throws
        // IllegalStateException.
        assertFalse(configManager.hasDefaultEncryptionConfig());
        assertThrows(IllegalStateException.class, () -> configManager.getDefaultEncryptionConfig());
        configManager.setDefaultEncryption("encryption0");
        // Choosing a second default replaces the first, as the check on encryption0 below
        // confirms.
        configManager.setDefaultEncryption("given");
        assertEquals("given", configManager.getDefaultEncryptionConfig().getId());
        // An unknown id is refused and leaves the current default in place.
        assertThrows(IllegalArgumentException.class, () -> configManager.setDefaultEncryption("unknown"));
        assertEquals("given", configManager.getDefaultEncryptionConfig().getId());
        assertFalse(configManager.getEncryptionConfigById("encryption0").isDefault());

        // Another default flag written straight into the properties is expected to make the
        // default check fail.
        properties.setProperty("cyrinor.encryption.0.default", "true");
        assertThrows(RuntimeException.class, () -> configManager.hasDefaultEncryptionConfig());
    }

    @Test
    public void storedStrings()
    {
        String first = configManager.addEncryptionConfig("PBEWithMD5AndTripleDES");
        configManager.setDefaultEncryption(first);

        String encrypted = manager.encryptString("text");

        // A stored string is expected to begin with the configuration id, '@', the algorithm and
        // ':'.
        assertTrue(encrypted.startsWith(first + "@PBEWithMD5AndTripleDES:"), encrypted);
        assertEquals("text", manager.decryptString(encrypted));
        // Without its id prefix the stored string is expected to be refused.
        assertThrows(IllegalArgumentException.class,
            () -> manager.decryptString(encrypted.substring(encrypted.indexOf('@') + 1)));
        // null and empty strings are expected to pass through unchanged in both directions.
        assertNull(manager.encryptString(null));
        assertEquals("", manager.encryptString(""));
        assertNull(manager.decryptString(null));
        assertEquals("", manager.decryptString(""));
        // With the default unchanged, reencryptString is expected to return its input as it is.
        assertEquals(encrypted, manager.reencryptString(encrypted));

        String plain = configManager.addEncryptionConfig("PLAIN");
        configManager.setDefaultEncryption(plain);
        // After the default switches to PLAIN, the string is expected to come back under the new
        // configuration and still decrypt to the same text.
        String reencrypted = manager.reencryptString(encrypted);

        assertTrue(reencrypted.startsWith(plain + "@PLAIN:"), reencrypted);
        assertEquals("text", manager.decryptString(reencrypted));
    }
}
