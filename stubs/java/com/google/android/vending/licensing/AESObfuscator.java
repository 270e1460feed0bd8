/*
 * Stand-in for Google Play licensing: an Obfuscator that encrypts with AES under a key derived
 * from the salt, the package name and the device id, so stored data is tied to this app and device.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator
{
    private static final byte[] IV = new byte[16];
    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The library derives the key with the PBEWITHSHAAND256BITAES-CBC-BC factory, so
            // PBKDF2 here gives other keys.
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, new IvParameterSpec(IV));
        return cipher;
    }

    @Override
    public String obfuscate(String original, String key)
    {
        if (original == null)
            return null;
        try
        {
            // Only the key is prefixed here, while the library puts a fixed version header before
            // it and checks for both on reading.
            byte[] plain = (key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException
    {
        if (obfuscated == null)
            return null;
        try
        {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT));
            String result = new String(plain, StandardCharsets.UTF_8);
            if (!result.startsWith(key))
                throw new ValidationException("Header not found for key " + key);
            return result.substring(key.length());
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new ValidationException(e.getMessage());
        }
    }
}
