/*
 * Every value is stored as text: putInt and putLong turn the number into a string, put encrypts it
 * under a fresh IV and commits it, and get reverses this, returning null on any decode or decrypt
 * failure so the typed getters fall back to their defaults. One key, fixed when the store is
 * built, covers every entry, so readers and writers must pass the same key text to see each
 * other's values.
 */
package com.peltera.watchface.daringgraphite.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own data store: a private SharedPreferences file named by the second argument, whose
 * values are kept encrypted (AES-GCM) with a key derived from the third. A value that does not
 * decrypt with this store's key, such as one written with another key, reads as the default.
 */
public class PelteraData {

    /**
     * GCM's 12-byte IV; get relies on it standing first in the stored bytes.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences sharedPrefs;
    private final SecretKeySpec secretKey;

    public PelteraData(Context context, String name, String key) {
        this.sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // SHA-256 gives 32 bytes for any key text, so the cipher is AES-256 whatever the key's
            // length.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String name, int defaultValue) {
        String value = get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String name, long defaultValue) {
        String value = get(name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public void putInt(String name, int value) {
        put(name, String.valueOf(value));
    }

    public void putLong(String name, long value) {
        put(name, String.valueOf(value));
    }

    // The stored text is Base64 of the random IV followed by the cipher text.
    private void put(String name, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every write: the same value stored twice gives different text,
            // and GCM must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            // The result carries the 16-byte (128-bit) tag after the cipher text; storing "57"
            // gives 12 + 2 + 16 = 30 bytes, 40 Base64 characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            // commit writes synchronously, so a reader straight after sees the value.
            sharedPrefs.edit().putString(name, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String get(String name) {
        String stored = sharedPrefs.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from bytes 0 to 11 and the rest is decrypted; a changed byte or a
            // wrong key fails the tag check and throws.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
