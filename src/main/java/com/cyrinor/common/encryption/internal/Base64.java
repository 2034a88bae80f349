package com.cyrinor.common.encryption.internal;

/**
 * Standard Base64 encoding without line breaks, as used for salts and cipher texts.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Encodes the given bytes.
     *
     * @param bytes the bytes to encode
     * @return the Base64 characters as bytes
     */
    public static byte[] encodeAsByteArray(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /**
     * Encodes the given bytes.
     *
     * @param bytes the bytes to encode
     * @return the Base64 string
     */
    public static String encode(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes the given Base64 string.
     *
     * @param encoded the Base64 string
     * @return the decoded bytes
     * @throws IllegalArgumentException if the string is not valid Base64
     */
    public static byte[] decode(String encoded)
    {
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
