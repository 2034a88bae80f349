package com.cyrinor.common.encryption.internal;

import com.cyrinor.common.encryption.capi.EncryptionConfig;
import com.cyrinor.common.encryption.capi.EncryptionConfigManager;
import com.cyrinor.common.encryption.capi.EncryptionManager;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Provides methods to encrypt and decrypt strings with a given
 * passphrase or key.
 */
public class EncryptionManagerImpl implements EncryptionManager
{
    private EncryptionConfigManager encryptionConfigManager;

    public EncryptionManagerImpl(EncryptionConfigManager encryptionConfigManager)
    {
        this.encryptionConfigManager = encryptionConfigManager;
    }

    /**
     * The default salt that is used if no salt is in the encrypted text.
     */
    private static byte[] DEFAULT_SALT =
        new byte[]
        {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

    /**
     * The separator that is used between the salt and the cipher text.
     */
    private final String SALT_SEPARATOR = "|";

    /**
     * The length of the salt in bytes.
     */
    private final int SALT_LENGTH = 8;

    /**
     * Random generator for random salts.
     */
    private final Random SALT_RANDOM_GEN = initSaltGen();

    /**
     * The iteration count of the password-based encryption.
     */
    private static final int ITERATION_COUNT = 999;

    /**
     * Tests the validity of the given passphrase.
     *
     * @param passphrase the passphrase as byte array
     * @return true if the given passphrase is valid, false otherwise
     */
    protected static boolean isValidPassphrase(byte[] passphrase)
    {
        // passphrase is valid if it is not null and at least 5 bytes long
        return (passphrase != null && passphrase.length >= 5);
    }

    /**
     * Convert a byte array to a char array by simply converting the
     * byte values to char values.
     *
     * @param bytes The bytes to convert
     * @return char array representation of the given bytes
     */
    private static char[] byteArraytoCharArray(byte[] bytes)
    {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            chars[i] = (bytes[i] < 0 ? (char) (bytes[i] + 127) : (char) bytes[i]);
        }

        return chars;
    }

    /**
     * Convert a char array to a byte array by simply converting the
     * char values to byte values, or to UTF-8 if a char is outside Latin-1.
     *
     * @param chars The chars to convert
     * @return byte array representation of the given chars
     */
    private static byte[] charArrayToByteArray(char[] chars)
    {
        CharBuffer buffer = CharBuffer.wrap(chars);
        Charset charset = Charset.forName("ISO-8859-1");
        if (!charset.newEncoder().canEncode(buffer))
        {
            // chars outside latin-1 would all become '?'
            return new String(chars).getBytes(StandardCharsets.UTF_8);
        }
        return charset.encode(buffer).array();
    }

    /**
     * Convert a byte array to a string.
     *
     * @param bytes The bytes to convert
     * @return The string representation of the given bytes
     */
    private static String byteArrayToString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        try
        {
            return new String(bytes, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return null;
        }
    }

    /**
     * Convert a string to a byte array.
     *
     * @param string The string to convert
     * @return The byte array representation of the given string
     */
    private static byte[] stringToByteArray(String string)
    {
        if (string == null)
        {
            return null;
        }

        try
        {
            return string.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return null;
        }
    }

    /*
     * The default PRNG creates always the same sequence without initialization
     * with real seed bytes. This is solved by using a fixed SHA1PRNG as algorithm
     * that is always available on servers running on Java standard edition.
     */
    private Random initSaltGen()
    {
        try
        {
            return SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("Unable to find SHA1PRNG implementation. SHA1PRNG is supported by java standard edition.", ex);
        }
    }

    @Override
    public byte[] generateRandomSalt()
    {
        byte[] salt = new byte[SALT_LENGTH];
        SALT_RANDOM_GEN.nextBytes(salt);
        return salt;
    }

    /**
     * Encrypt the given string using the passphrase provided and the
     * default algorithm.
     *
     * @param passPhrase The passphrase to use.
     * @param plainText  The text to be encrypted.
     *
     * @return The encrypted string.
     *
     * @throws java.security.GeneralSecurityException Insufficient capabilities encrypting password, wrong algorithm configured.
     * @throws IllegalArgumentException               Invalid passphrase or plaintext given
     */
    @Override
    public String encrypt(final char[] passPhrase, final String plainText)
        throws IllegalArgumentException, GeneralSecurityException
    {
        return encrypt(new String(passPhrase), plainText, encryptionConfigManager.getDefaultAlgorithm());
    }

    /**
     * Encrypt the given string using the passphrase provided and the
     * given algorithm, or the default algorithm if none is given.
     *
     * @param passPhrase Passphrase to use.
     * @param plainText  Text to be encrypted.
     *
     * @return Encrypted string with algorithm prefix and salt.
     *
     * @throws java.security.GeneralSecurityException Insufficient capabilities encrypting password, wrong algorithm configured.
     * @throws java.lang.IllegalArgumentException     Invalid passphrase or cipher text given
     */
    @Override
    public String encrypt(final String passPhrase, final String plainText, String algorithm)
        throws GeneralSecurityException, IllegalArgumentException
    {
        // check pass phrase
        if (passPhrase == null || passPhrase.length() < 5)
        {
            throw new IllegalArgumentException("Encrypt failure: Invalid pass phrase specified.");
        }

        // check plain text
        if (plainText == null)
        {
            throw new IllegalArgumentException("Encrypt failure: No plain text specified.");
        }

        // get algorithm
        if (algorithm == null)
        {
            algorithm = encryptionConfigManager.getDefaultAlgorithm();
        }

        // generate key from pass phrase
        byte[] bytes = charArrayToByteArray(passPhrase.toCharArray());
        byte[] key = Base64.encodeAsByteArray(bytes);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(byteArraytoCharArray(key));
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

        // perform encryption
        return encrypt(pbeKey, plainText, algorithm);
    }

    /**
     * Encrypt the given string using the key provided and the
     * algorithm defined in particular algorithm
     *
     * @param pbeKey     Key used for encryption
     * @param plainText String that's to be encrypted
     * @param algorithm algorithm used to encrypt the given string
     * @return Encrypted string
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     */
    @Override
    public String encrypt(Key pbeKey, String plainText, String algorithm)
            throws IllegalArgumentException, GeneralSecurityException
    {
        // check plain text
        if (plainText == null)
        {
            throw new IllegalArgumentException("Encrypt failure: No plain text specified.");
        }

        // get algorithm
        if (algorithm == null)
        {
            algorithm = encryptionConfigManager.getDefaultAlgorithm();
        }

        // check if text is empty
        if (plainText.length() == 0)
        {
            return "";
        }

        // create cipher with parameters
        byte[] salt = generateRandomSalt();
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
        Cipher pbeCipher = getCipher(algorithm);

        // initialize
        try
        {
            pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        }
        catch (InvalidKeyException invalidKeyException)
        {
            if (invalidKeyException.getMessage().contains("Illegal"))
            {
                String keyDescription;
                if (pbeKey.getEncoded() != null)
                {
                    keyDescription = (pbeKey.getEncoded().length * 8) + "-bit-size key";
                }
                else
                {
                    keyDescription = "key (size unknown)";
                }
                throw new RuntimeException(
                    "Using encryption algorithm '" + algorithm + "' and a " + keyDescription + " requires the Java Cryptography"
                        + " Extension (JCE) Unlimited Strength Jurisdiction Policy Files installed in your JDK/JRE.",
                    invalidKeyException);
            }
            throw invalidKeyException;
        }

        // perform encryption
        byte[] cipherText = pbeCipher.doFinal(stringToByteArray(plainText));

        // build cipher text: algorithm + ":" + salt + "|" + cipher text
        // and convert byte arrays to base64 strings
        StringBuilder result = new StringBuilder().append(algorithm).append(":").append(Base64.encode(salt))
                                                  .append(SALT_SEPARATOR).append(Base64.encode(cipherText));
        return result.toString();
    }

    /**
     * Decrypt the given string using the passphrase provided and the
     * algorithm defined in the string as prefix
     *
     * @param passPhrase Pass phrase used for decryption
     * @param cipherText String that's to be decrypted
     * @return Decrypted string
     * @throws java.security.GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws java.lang.IllegalArgumentException     Thrown if no passphrase or plaintext was given
     */
    @Override
    public String decrypt(final char[] passPhrase, String cipherText)
        throws IllegalArgumentException, GeneralSecurityException
    {
        // check cipher text
        if (cipherText == null)
        {
            throw new IllegalArgumentException("Decryption failure: cipher text is null");
        }

        // check passphrase
        if (passPhrase == null || passPhrase.length < 5)
        {
            throw new IllegalArgumentException("Decryption failure: Invalid passPhares given");
        }

        String algorithm;
        int colon = cipherText.indexOf(":");
        if (colon > 0)
        {
            // get algorithm and real cipher
            algorithm = cipherText.substring(0, colon);
            cipherText = cipherText.substring(colon + 1, cipherText.length());
        }
        else
        {
            algorithm = encryptionConfigManager.getDefaultAlgorithm();
        }

        // perform decryption
        return decrypt(new String(passPhrase), cipherText, algorithm);
    }

    /**
     * Decrypt the given string using the passphrase provided and the
     * algorithmg defined in particular algorithm
     *
     * @param passPhrase Pass phrase used for decryption
     * @param cipherText String that's to be decrypted
     * @param algorithm algorithm used to decrypt the given string
     * @return Decrypted string
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     */
    @Override
    public String decrypt(String passPhrase, String cipherText, String algorithm) throws GeneralSecurityException, IllegalArgumentException
    {
        // check cipher text
        if (cipherText == null)
        {
            throw new IllegalArgumentException("Decryption failure: cipher text is null");
        }

        // check if text is empty
        if (cipherText.isEmpty())
        {
            return "";
        }

        // check passphrase
        if (passPhrase == null || passPhrase.length() < 5)
        {
            throw new IllegalArgumentException("Decryption failure: Invalid pass phrase given");
        }

        // get algorithm
        if (algorithm == null)
        {
            algorithm = encryptionConfigManager.getDefaultAlgorithm();
        }

        // generate key from pass phrase
        byte[] bytes = charArrayToByteArray(passPhrase.toCharArray());
        byte[] key = Base64.encodeAsByteArray(bytes);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(byteArraytoCharArray(key));
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

        // perform decryption
        return decrypt(pbeKey, cipherText, algorithm);
    }

    /**
     * Decrypt the given string using the key provided and the
     * algorithm defined in the string as prefix
     *
     * @param pbeKey Key used for decryption
     * @param cipherText String that's to be decrypted.
     * @param algorithm The algorithm that has to be used to decrypt the given string.
     * @return Decrypted string.
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or a missing algorithm.
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given.
     */
    @Override
    public String decrypt(Key pbeKey, String cipherText, String algorithm) throws IllegalArgumentException, GeneralSecurityException
    {
        // check cipher text
        if (cipherText == null)
        {
            throw new IllegalArgumentException("Decrypt failure: No cipher text specified.");
        }

        // check if text is empty
        if (cipherText.length() == 0)
        {
            return "";
        }

        // handle algorithm prefix
        int colon = cipherText.indexOf(":");
        if (colon > 0)
        {
            // get algorithm and real cipher
            algorithm = cipherText.substring(0, colon);
            cipherText = cipherText.substring(colon + 1, cipherText.length());
        }

        // get algorithm
        if (algorithm == null)
        {
            algorithm = encryptionConfigManager.getDefaultAlgorithm();
        }

        // handle salt
        byte[] salt = DEFAULT_SALT;
        int salt_pos = cipherText.indexOf(SALT_SEPARATOR);
        if (salt_pos > 0)
        {
            // get salt and real cipher, both encoded as base64 string
            salt = Base64.decode(cipherText.substring(0, salt_pos));
            cipherText = cipherText.substring(salt_pos + 1, cipherText.length());
        }

        // create cipher with parameters
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
        Cipher pbeCipher = getCipher(algorithm);

        // initialize
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);

        // perform decryption
        byte[] plainText = pbeCipher.doFinal(Base64.decode(cipherText));

        return byteArrayToString(plainText);
    }

    private Cipher getCipher(String algorithm)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // check if the algorithm is not enabled
        if (!encryptionConfigManager.isAlgorithmEnabled(algorithm))
        {
            throw new NoSuchAlgorithmException("The algorithm " + algorithm + " is disabled.");
        }

        // special handling for not encrypted case
        if ("PLAIN".equals(algorithm))
        {
            return new NullCipher();
        }

        // get cipher for the algorithm
        return Cipher.getInstance(algorithm);
    }

    /**
     * Decrypts the given encrypted string from the database with the
     * encryption configuration given by its passphrase ID prefix.
     *
     * @param encrypted The encrypted password from the db
     *
     * @return The decrypted password
     */
    @Override
    public String decryptString(String encrypted)
    {

        if (encrypted == null || "".equals(encrypted))
        {
            return encrypted;
        }
        else
        {
            // get passphrase and key based on the passphrase id

            EncryptionConfig encryptionConfig = null;

            if (encrypted.indexOf("@") > -1)
            {
                String passphraseID = encrypted.substring(0, encrypted.indexOf("@"));
                encrypted = encrypted.substring(encrypted.indexOf("@") + 1);
                encryptionConfig = encryptionConfigManager.getEncryptionConfigById(passphraseID);
            }
            else
            {
                throw new IllegalArgumentException("Encrypted string does not contain passphrase ID.");
            }

            Key key = encryptionConfig.getKey();

            if (key == null)
            {
                return encrypted;
            }
            else
            {
                try
                {
                    if (encrypted.indexOf(":") > -1)
                    {
                        // standard case -> decrypt and return
                        return decrypt(key, encrypted, null);
                    }
                    else
                    {
                        // no algorithm specified in cipher text
                        throw new RuntimeException("Decryption failure: Cipher text can't be decrypted as no algorithm is specified as prefix in cipher text.");
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeException("Decryption failure: " + ex.getMessage(), ex);
                }
            }
        }

    }

    /**
     * Encrypts the given string with the active encryption configuration.
     *
     * @param string The uncrypted string
     *
     * @return The encrypted string
     */
    @Override
    public String encryptString(String string)
    {
        String encrypted = null;

        if (string == null)
        {
            encrypted = null;
        }
        else
        {
            EncryptionConfig activeEncryptionConfig = encryptionConfigManager.getDefaultEncryptionConfig();
            String algorithm = activeEncryptionConfig.getAlgorithm();
            Key key = activeEncryptionConfig.getKey();

            if (key == null)
            {
                // unable to retrieve cluster key
                throw new RuntimeException("No valid encryption key available. Check encryption.properties.");
            }

            try
            {
                encrypted = encrypt(key, string, algorithm);
            }
            catch (Exception ex)
            {
                throw new RuntimeException("Error during encryption: " + ex.getMessage(), ex);
            }

            if ((activeEncryptionConfig.getId() != null) && (!encrypted.equals("")))
            {
                encrypted = activeEncryptionConfig.getId() + "@" + encrypted;
            }
        }
        return encrypted;
    }

    /**
     * Checks if a string is already encrypted with the current encryption
     * configuration and returns it as is. Otherwise, re-encrypts it.
     *
     * @param encrypted to be re-encrypted
     *
     * @return Reencrypted string
     */
    @Override
    public String reencryptString(String encrypted)
    {
        if (!needsReencryption(encrypted))
        {
            return encrypted;
        }

        return (encrypted == null) ? null : encryptString(decryptString(encrypted));
    }

    protected boolean needsReencryption(String encrypted)
    {
        if (encrypted == null || encrypted.trim().length() == 0)
        {
            return false;
        }

        EncryptionConfig activeEncryptionConfig = encryptionConfigManager.getDefaultEncryptionConfig();
        String algorithm = null;
        String passphraseID = null;
        String encryptedWithoutID = null;

        if (encrypted.indexOf("@") > -1)
        {
            passphraseID = encrypted.substring(0, encrypted.indexOf("@"));
            encryptedWithoutID = encrypted.substring(encrypted.indexOf("@") + 1);
        }

        if (encryptedWithoutID != null && encryptedWithoutID.indexOf(":") > -1)
        {
            algorithm = encryptedWithoutID.substring(0, encryptedWithoutID.indexOf(":"));
        }

        if (Objects.equals(activeEncryptionConfig.getId(), passphraseID) && activeEncryptionConfig.getAlgorithm().equals(algorithm))
        {
            return false;
        }
        return true;
    }
}
