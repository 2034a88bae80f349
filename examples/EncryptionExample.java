/*
 * Runs a command-line round trip over a folder given as the first argument and a keystore password
 * given as the second. It loads the saved properties and keystore from that folder, creates a
 * default encryption configuration and saves both files if none exists yet, then encrypts each
 * remaining argument. Each result is printed beside its decryption.
 */
import com.cyrinor.common.encryption.capi.EncryptionManager;
import com.cyrinor.common.encryption.internal.EncryptionConfigManagerImpl;
import com.cyrinor.common.encryption.internal.EncryptionManagerImpl;
import com.cyrinor.common.encryption.internal.KeyManagerStd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Encrypts and decrypts texts with the default configuration kept in a folder.
 * Usage: EncryptionExample FOLDER KEYSTORE_PASSWORD TEXT...
 */
public class EncryptionExample
{
    public static void main(String[] args) throws Exception
    {
        // Creating the folder first lets the keystore and the properties file be written there on
        // the first run.
        File folder = new File(args[0]);
        folder.mkdirs();
        File propertiesFile = new File(folder, "encryption.properties");

        Properties properties = new Properties();
        // On a first run the file is absent, the properties stay empty, and the check below finds
        // no default.
        if (propertiesFile.exists())
        {
            try (InputStream in = new FileInputStream(propertiesFile))
            {
                properties.load(in);
            }
        }
        // Opens keystore.jceks if it exists and starts an empty keystore otherwise; a wrong
        // password fails here with a RuntimeException.
        KeyManagerStd keyManager = new KeyManagerStd(new File(folder, "keystore.jceks"), args[1].toCharArray());
        EncryptionConfigManagerImpl configManager = new EncryptionConfigManagerImpl(properties, keyManager);

        // first run: add a configuration and make it the default
        if (!configManager.hasDefaultEncryptionConfig())
        {
            configManager.setDefaultEncryption(configManager.addEncryptionConfig(configManager.getDefaultAlgorithm()));
            // The new key exists only in memory until saveKeys, and storing the properties the
            // config manager wrote into lets the next run find the same default.
            keyManager.saveKeys();
            try (OutputStream out = new FileOutputStream(propertiesFile))
            {
                properties.store(out, null);
            }
        }

        EncryptionManager manager = new EncryptionManagerImpl(configManager);
        // The texts start at the third argument; with none given, nothing is printed.
        for (int i = 2; i < args.length; i++)
        {
            String encrypted = manager.encryptString(args[i]);
            System.out.println(encrypted + " -> " + manager.decryptString(encrypted));
        }
    }
}
