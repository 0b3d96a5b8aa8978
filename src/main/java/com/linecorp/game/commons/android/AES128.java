package com.linecorp.game.commons.android;

import android.content.Context;
import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/** AES 128 bits encryption/decryption utility */
public class AES128 {

    private static final String HEX = "0123456789ABCDEF";

    private final static SparseArray<byte[]> cachedKeys = new SparseArray<byte[]>();
    private final static HashMap<String, byte[]> cachedHashMap16ByteKey = new HashMap<String, byte[]>();

    private static void appendHex(final StringBuffer sb, final byte b) {
        final int i = b;
        sb.append(HEX.charAt((i >> 4) & 0x0f)).append(HEX.charAt(i & 0x0f));
    }

    /**
     * Decrypt a AES 128 encrypted string in Hexa base into plain text, using the native key of the given seed.
     * @param pContext an application context (from Activity for example)
     * @param pSeed seed of the native key
     * @param pEncryptedString the encrypted value in Hexa base
     * @return the decrypted plain text
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    public final static String decrypt(final Context pContext, final int pSeed, final String pEncryptedString)
            throws Exception
    {
        final byte[] aKey = getRawKey(pContext, pSeed);
        final byte[] decryptedByte = decrypt(aKey, toByte(pEncryptedString));
        return new String(decryptedByte);
    }

    /**
     * Decrypt a AES 128 encrypted string in Hexa base into plain text, using a key derived from the seed.
     * @param pSeed seed the key is derived from
     * @param pEncryptedString the encrypted value in Hexa base
     * @return the decrypted plain text
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    public final static String decrypt(final String pSeed, final String pEncryptedString)
            throws Exception
    {
        final byte[] aKey = getRawKey(pSeed.getBytes());
        final byte[] decryptedByte = decrypt(aKey, toByte(pEncryptedString));
        return new String(decryptedByte);
    }

    /**
     * Decrypt bytes without converting the result to a string
     * @param pRaw the raw key
     * @param pEncrypted encrypted bytes
     * @return the decrypted byte array
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    private final static byte[] decrypt(final byte[] pRaw, final byte[] pEncrypted)
            throws Exception
    {
        final SecretKeySpec skeySpec = new SecretKeySpec(pRaw, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(pEncrypted);
    }

    /**
     * Encrypt a string value using the native key of the given seed
     * @param pContext an application context (from Activity for example)
     * @param pSeed seed of the native key
     * @param pClearString the plain text
     * @return the encrypted value in Hexa base
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    public final static String encrypt(final Context pContext, final int pSeed, final String pClearString)
            throws Exception
    {
        final byte[] aKey = getRawKey(pContext, pSeed);
        final byte[] encryptedByte = encrypt(aKey, pClearString.getBytes());
        return toHex(encryptedByte);
    }

    /**
     * Encrypt a string value using a key derived from the seed
     * @param pSeed seed the key is derived from
     * @param pClearString the plain text
     * @return the encrypted value in Hexa base
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    public final static String encrypt(final String pSeed, final String pClearString)
            throws Exception
    {
        final byte[] aKey = getRawKey(pSeed.getBytes());
        final byte[] encryptedByte = encrypt(aKey, pClearString.getBytes());
        return toHex(encryptedByte);
    }

    /**
     * Encrypt a byte array value with a certain key.
     * @param pRaw the raw key
     * @param pClear plain bytes
     * @return the encrypted byte array
     * @throws Exception Whenever you deal with some java encryption, some kind of error are handled by the API
     */
    @Nonnull
    private final static byte[] encrypt(final byte[] pRaw, final byte[] pClear)
            throws Exception
    {
        final SecretKeySpec skeySpec = new SecretKeySpec(pRaw, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(pClear);
    }

    /**
     * Converts a string in Hexa base back into a plain string
     * @param pHexaString a string in Hexa base
     * @return the decoded string
     */
    @Nonnull
    public final static String fromHex(final String pHexaString) {
        return new String(toByte(pHexaString));
    }

    /**
     * Generates a 16 byte key for the seed using the native Lspg.g16bk() function
     * @param pSeed seed of the key
     * @return the key as a string
     * @throws Exception
     */
    @Nonnull
    public static String generate16ByteKey(final String pSeed)
            throws Exception
    {
        return new String(getRaw16ByteKey(pSeed));
    }

    /**
     * Returns the 16 byte key of the native Lspg.g16bk(), cached per seed
     * @param pSeed seed of the key
     * @return the raw key
     */
    private final static byte[] getRaw16ByteKey(final String pSeed) {

        byte[] key = null;

        synchronized (cachedHashMap16ByteKey) {
            key = cachedHashMap16ByteKey.get(pSeed);
        }

        if (key == null) {
            key = Lspg.g16bk(pSeed);
            synchronized (cachedHashMap16ByteKey) {
                cachedHashMap16ByteKey.put(pSeed, key);
            }
        }

        return key;
    }

    /**
     * Returns the key of the native Lspg.gk(), cached per seed
     * @param pContext an application context (from Activity for example)
     * @param pSeed seed of the key
     * @return the raw key
     */
    private final static byte[] getRawKey(final Context pContext, final int pSeed) {

        byte[] key = null;

        synchronized (cachedKeys) {
            key = cachedKeys.get(pSeed);
        }
        if (key == null) {
            key = Lspg.gk(pContext, pSeed);
            synchronized (cachedKeys) {
                cachedKeys.put(pSeed, key);
            }
        }

        return key;
    }

    @Nonnull
    private final static byte[] getRawKey(final byte[] seed)
            throws Exception
    {
        final KeyGenerator kgen = KeyGenerator.getInstance("AES");
        final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seed);
        kgen.init(128, sr);
        return kgen.generateKey().getEncoded();
    }

    @Nonnull
    public final static byte[] toByte(final String hexString) {
        final int len = hexString.length()/2;
        final byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
        {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }
        return result;
    }
    /**
     * Converts the string value into bytes array AND converts them as a string using the HEXADECIMAL base
     * @param pString the plain string
     * @return a string representation in HEXA base decimal
     */
    @Nonnull
    public final static String toHex(final String pString) {
        return toHex(pString.getBytes());
    }

    /**
     * Converts the byte array into a string using the HEXA base decimal
     * @param pBuf the bytes to convert
     * @return a string representation in HEXA base decimal
     */
    @Nonnull
    public final static String toHex(final byte[] pBuf) {
        final StringBuffer result = new StringBuffer(2*pBuf.length);
        for (int i = 0; i < pBuf.length; i++) {
            appendHex(result, pBuf[i]);
        }
        return result.toString();
    }

}
