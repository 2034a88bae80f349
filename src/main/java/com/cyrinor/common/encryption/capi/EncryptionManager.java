package com.cyrinor.common.encryption.capi;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Encapsulates cryptographic functionality to encrypt and decrypt passwords or other strings.
 *
 */
public interface EncryptionManager
{
    public byte[] generateRandomSalt();

    /**
     * Encrypts the given string with the active encryption configuration.
     *
     * @throws IllegalStateException An encryption configuration must be valid before this method is available!
     * @throws RuntimeException      Errors during the encryption process.
     *
     * @param decrypted The uncrypted string
     *
     * @return The encrypted string
     */
    String encryptString(String decrypted);

    /**
     * Checks if a string is already encrypted with the current encryption configuration and returns it as is. Otherwise, re-encrypts it.
     *
     * @throws IllegalStateException An encryption configuration must be valid before this method is available!
     * @throws RuntimeException      Errors during the re-encryption process.
     *
     * @param encrypted to be re-encrypted
     *
     * @return Reencrypted string
     */
    String reencryptString(String encrypted);

    /**
     * Encrypt the given string using the passphrase provided and the
     * default algorithm
     *
     * @param passPhrase Pass phrase used for encryption
     * @param plainText String that's to be encrypted
     * @return Encrypted string
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     */
    String encrypt(char[] passPhrase, String plainText)
        throws GeneralSecurityException, IllegalArgumentException;

    /**
     * Encrypt the given string using the passphrase provided and the
     * algorithm defined in particular algorithm
     *
     * @param pbeKey Key used for encryption
     * @param plainText String that's to be encrypted
     * @param algorithm algorithm used to encrypt the given string
     * @return Encrypted string
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     */
    String encrypt(Key pbeKey, String plainText, String algorithm)
        throws GeneralSecurityException, IllegalArgumentException;

    /**
     * Encrypt the given string using the passphrase provided and the
     * algorithm defined in particular algorithm
     *
     * @param passPhrase Pass phrase used for encryption.
     * @param plainText String that's to be encrypted.
     * @param algorithm Algorithm used to encrypt the given string. If set to a null value the default algorithm
     *                  will be used.
     * @return Encrypted string.
     * @throws GeneralSecurityException Thrown on errors in {@code encryption.properties} or with missing algorithm.
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given.
     */
    String encrypt(String passPhrase, String plainText, String algorithm)
        throws GeneralSecurityException, IllegalArgumentException;

    /**
     * Decrypts the given encrypted string from the database with the encryption configuration
     * given by its passphrase ID prefix.
     *
     * @param encrypted The encrypted password from the db
     *
     * @throws RuntimeException            Errors during the decryption process.
     * @throws IllegalArgumentException    encrypted is not a valid string
     *
     * @return The decrypted password
     */
    String decryptString(String encrypted);

    /**
     * Decrypt the given string using the passphrase provided and the
     * algorithm defined in the string as prefix
     *
     * @param passPhrase Pass phrase used for decryption
     * @param cipherText String that's to be decrypted
     * @return Decrypted string
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     */
    String decrypt(char[] passPhrase, String cipherText)
        throws GeneralSecurityException, IllegalArgumentException;

    /**
     * Decrypt the given string using the key provided and the
     * algorithm defined in the string as prefix
     *
     * @param pbeKey Key used for decryption
     * @param cipherText String that's to be decrypted.
     * @param algorithm The algorithm that has to be used to decrypt the given string.
     * @return Decrypted string.
     * @throws GeneralSecurityException Thrown on errors in {@code encryption.properties} or a missing algorithm.
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given.
     */
    String decrypt(Key pbeKey, String cipherText, String algorithm)
        throws GeneralSecurityException, IllegalArgumentException;

    /**
     * Decrypt the given string using the passphrase provided and the
     * algorithmg defined in particular algorithm
     *
     * @param passPhrase Pass phrase used for encryption
     * @param cipherText String that's to be decrypted
     * @param algorithm algorithm used to decrypt the given string
     * @return Decrypted string
     * @throws IllegalArgumentException Thrown if no passphrase or plaintext was given
     * @throws GeneralSecurityException Thrown on errors in encryption.properties or missing algorithm
     */
    String decrypt(String passPhrase, String cipherText, String algorithm)
        throws GeneralSecurityException, IllegalArgumentException;
}
