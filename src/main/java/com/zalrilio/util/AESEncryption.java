/*
 * Stores and loads one text file under AES with a fixed built-in key. writeFile draws a fresh IV
 * on each call, encrypts, and then writes the file; readFile loads the whole file, takes the IV
 * back from its head and decrypts the rest. The two methods share only the constants, so both must
 * keep the same key and transformation.
 */
package com.zalrilio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a text file AES-encrypted on disk (used for the cached server properties). The file holds
 * a random 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text of the UTF-8 text.
 */
public class AESEncryption {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Sixteen bytes gives AES-128; changing them leaves files written earlier unreadable.
     */
    private static final byte[] KEY = {
        0x7e, 0x56, (byte) 0xdb, 0x68, 0x34, (byte) 0x8a, 0x10, (byte) 0x9e,
        0x70, (byte) 0xb3, 0x5f, (byte) 0xfa, 0x17, 0x36, (byte) 0xed, 0x41
    };

    public static void writeFile(String text, File file) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per write makes the same text produce different bytes each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // The stream opens only after encryption succeeds, so a failed encryption leaves an
        // existing file untouched; a successful one overwrites it.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(iv);
            out.write(encrypted);
        } finally {
            out.close();
        }
    }

    public static String readFile(File file) throws Exception {
        byte[] data;
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int len;
            while ((len = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, len);
            }
            data = buffer.toByteArray();
        } finally {
            in.close();
        }
        // An empty file fails here; content after the IV that is not a whole 16-byte block makes
        // doFinal throw instead.
        if (data.length < IV_LENGTH) {
            throw new IllegalStateException("Encrypted file too short: " + file);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong key or damaged data usually surfaces as an exception from doFinal.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }
}
