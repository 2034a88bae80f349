/*
 * Checks that a key saved in the keystore file still decrypts after a new KeyManagerStd reopens
 * the file, and that unknown ids and a wrong password are refused.
 */
package com.cyrinor.common.encryption.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeyManagerStdTest
{
    @TempDir
    File folder;

    @Test
    public void keysKeptAcrossRestart()
    {
        File keystore = new File(folder, "keystore");
        Properties properties = new Properties();
        KeyManagerStd keyManager = new KeyManagerStd(keystore, "secret".toCharArray());
        EncryptionConfigManagerImpl configManager = new EncryptionConfigManagerImpl(properties, keyManager);
        configManager.addEncryptionConfig("Legacy", "PBEWithMD5AndTripleDES");
        configManager.setDefaultEncryption("Legacy");
        String encrypted = new EncryptionManagerImpl(configManager).encryptString("text");
        // Without this save the reopened manager would start from a file lacking the key.
        keyManager.saveKeys();

        KeyManagerStd reopened = new KeyManagerStd(keystore, "secret".toCharArray());
        // The same properties are reused, so only the key manager is new.
        EncryptionManagerImpl manager = new EncryptionManagerImpl(new EncryptionConfigManagerImpl(properties, reopened));

        assertEquals("text", manager.decryptString(encrypted));
        assertThrows(IllegalArgumentException.class, () -> reopened.getKey("unknown"));
        // A wrong keystore password is expected to fail in the constructor.
        assertThrows(RuntimeException.class, () -> new KeyManagerStd(keystore, "wrong".toCharArray()));
    }
}
