package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.utils.ZLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with DES in CBC mode and PKCS5 padding, using a fixed zero IV and
 * Base64 text; encrypt and decrypt must keep the same transformation and IV or decryption fails.
 */
public class DesStringCipher {

    public static String encrypt(SecretKey secretKey, String message) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //Create a Cipher by specifying the following parameters
        //a. Algorithm name - here it is DES
        //b. Mode - here it is CBC mode
        //c. Padding - here it is PKCS5
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        //Create an IvParameterSpec object with a zero-filled initialization vector (IV)
        // of the cipher's block size
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);

        //Encryption mode on!!
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        // getBytes() here and new String() in decrypt both use the platform default charset, so
        // the two must run under the same one.
        byte[] encrypted = cipher.doFinal(message.getBytes());
        // Base64.DEFAULT adds line breaks to the output; decrypt decodes with the same flag, so
        // they are accepted.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Loads the DES key saved under the given preference key, or generates and saves a new one.
     * Returns null if loading or creating the key fails.
     */
    public static SecretKey getSecretKey(Context context, String preferenceKey) {
        try {
            SharedPreferences sp = context.getSharedPreferences("trm", Context.MODE_PRIVATE);
            // A missing entry and an empty saved value both lead to a newly generated key.
            final String savedKey = sp.getString(preferenceKey, "");
            if (TextUtils.isEmpty(savedKey)) {
                // The new key is saved before it is returned, so later calls with the same
                // preference key load it instead of making another.
                final KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
                final SecretKey generatedKey = keyGenerator.generateKey();

                //generated key to base64
                final String generatedKeyBSE64 = Base64.encodeToString(generatedKey.getEncoded(), Base64.DEFAULT);
                //pass generated key to editor and save in preference
                sp.edit().putString(preferenceKey, generatedKeyBSE64).commit();
                log("\tSaved key new key.");
                return generatedKey;
            } else {
                //Rebuild the key from the saved bytes
                final byte[] encodedKey = Base64.decode(savedKey, Base64.DEFAULT);
                log("\tLoaded saved key.");
                // The saved bytes are wrapped as they are; bad Base64 throws and is caught below,
                // giving null.
                return new SecretKeySpec(encodedKey, "DES");
            }
        } catch (Exception e) {
            // Any failure here falls through to returning null, and callers must handle a null
            // key.
            log("Exception: " + e);
        }
        //Only reached when loading or creating the key failed
        log("getSecretKey: returning null for value " + preferenceKey);
        return null;
    }

    private static void log(String msg){
        ZLog.i("EncryptDecryptStringWithDES: " + msg);
    }

    public static String decrypt(SecretKey secretKey, String encryptedString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //First, get a cipher object
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        //Initialization vector must same as used during encryption - here it is
        // a byte array of the cipher's block size, filled with zeroes
        IvParameterSpec ivspec = new IvParameterSpec(new byte[cipher.getBlockSize()]);

        //Specify that this cipher will be used for decryption
        //and supply it the key to be used for decryption
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);

        byte[] cipherBytes = Base64.decode(encryptedString.getBytes(), Base64.DEFAULT);
        //decrypt it
        byte[] decrypted = cipher.doFinal(cipherBytes);
        return new String(decrypted);

    }
}
