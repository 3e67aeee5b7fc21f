/*
 * Provides static crypto and hashing helpers: password-based AES/CBC encryption in two formats, a
 * hand-written Base64 codec, and SHA-256, MD5 and CRC-16 digests of byte arrays and files. encrypt
 * and decrypt are a pair: encrypt derives a key from the password through sha256, puts a random IV
 * in front of the ciphertext and Base64-encodes the result with base64_encode, and decrypt
 * reverses this with base64_decode. aes_encrypt and aes_decrypt instead derive both key and IV
 * from password and salt with EVP_BytesToKey, so the same inputs always give the same output and
 * no IV travels with the data. The encrypt, decrypt and hashing entry points catch exceptions, log
 * them and return null, an empty string or a default digest object instead of throwing.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZIAPAndroidInterface
{
    /**
     * Matches the 8 salt bytes that EVP_BytesToKey reads from salt_in.
     */
    public static final int ZSALT_LEN  = 8;
    public static final String LOG_TAG = ZIAPAndroidInterface.class.getSimpleName();

    public static ZIAPAndroidInterface local;

    /**
     * IV size used by encrypt's output layout, decrypt's parsing and getZBytes, and also the
     * number of hex characters sha256 keeps; it equals the 16-byte AES block size.
     */
    private static int IV_LENGTH          = 16;
    /**
     * Key and IV sizes that aes_encrypt and aes_decrypt request from EVP_BytesToKey; 32 key bytes
     * select AES-256.
     */
    private static int EVP_KEY_LENGTH     = 32;
    private static int EVP_IV_LENGTH      = 16;
    /**
     * Byte length of a SHA-256 digest; the hex loops walk exactly this many bytes.
     */
    private static int SHA256_DIGEST_LENGTH = 32;
    /**
     * Input block sizes of MD5 and SHA-1, returned by getMDBlockSize.
     */
    private static final int CC_MD5_BLOCK_BYTES  = 64;
    private static final int CC_SHA1_BLOCK_BYTES = 64;

    /**
     * Standard Base64 alphabet: a character's index is its 6-bit value, so the encoder looks
     * characters up with charAt and the decoder maps them back with indexOf.
     */
    private static String base64_chars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz" +
            "0123456789+/";

    /**
     * Hashes the password's bytes in the platform default charset, writes the 32-byte digest as 64
     * lowercase hex characters and returns the ASCII bytes of the first 16. For example, a digest
     * beginning 0x3a 0x07 gives a key beginning with the bytes for "3a07". The 16 bytes give
     * encrypt and decrypt an AES-128 key.
     */
    private static byte[] sha256(String base) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(base.getBytes());
        byte[] hash = digest.digest();
        String hexString = "";
        for (int i = 0; i < SHA256_DIGEST_LENGTH; i++)
        {
            // %02x keeps the leading zero, so each byte adds exactly two characters, e.g. 0x07
            // becomes "07"; negative bytes print as their unsigned value.
            String hex = String.format("%02x", hash[i]);
            hexString = hexString + hex;
        }
        // only the first 16 hex chars are used, ignore the rest
        return Arrays.copyOfRange(hexString.getBytes(), 0, IV_LENGTH);
    }

    /**
     * Expects data to be Base64 text as produced by encrypt: once decoded, the first 16 bytes are
     * the IV and the rest is AES/CBC ciphertext with PKCS5 padding under the sha256 key. Returns
     * the plaintext, or null if any step throws, such as a failed padding check.
     */
    public static byte[] decrypt(byte[] data, String password)
    {
        ZLog.d(LOG_TAG, "decrypt: data=" + data);
        byte[] plaintext = null;
        try
        {
            // The bytes are turned back into text with the platform default charset; Base64 text
            // is ASCII, so each byte becomes one character.
            String cipherString = new String(data, 0, data.length);
            byte[] zBytes = base64_decode(cipherString);
            byte[] passwordBytes = sha256(password);

            SecretKeySpec keySpec = new SecretKeySpec(passwordBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read from offset 0 of the decoded bytes; fewer than 16 decoded bytes make
            // this throw, which lands in the catch and yields null.
            IvParameterSpec ivSpec = new IvParameterSpec(zBytes, 0, IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // Only the bytes after the IV are ciphertext; for example, 48 decoded bytes give 32
            // ciphertext bytes, which is two AES blocks.
            plaintext = cipher.doFinal(Arrays.copyOfRange(zBytes, IV_LENGTH, zBytes.length));
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }
        return plaintext;
    }

    /**
     * Encrypts data with AES/CBC/PKCS5Padding under the sha256-derived key and a fresh random IV,
     * then returns the Base64 of the IV followed by the ciphertext, the format decrypt reads.
     * Because the IV is random, encrypting the same data twice gives different strings. Returns an
     * empty string if any step throws.
     */
    public static String encrypt(byte[] data, String password)
    {
        ZLog.d(LOG_TAG, "crypt: start");
        String encryptedString = "";
        try
        {
            byte[] passwordBytes = sha256(password);

            SecretKeySpec keySpec = new SecretKeySpec(passwordBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The AES block size is 16, so the IV fills exactly the IV_LENGTH bytes that getZBytes
            // copies.
            byte[] ivByte = new byte[cipher.getBlockSize()];

            // use default instance of SecureRandom. random
            // method call is thread safe
            new SecureRandom().nextBytes(ivByte);
            IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamsSpec);
            // PKCS5 padding always adds 1 to 16 bytes, e.g. 20 input bytes give 32 ciphertext
            // bytes and 32 give 48.
            byte[] encryptedBytes = cipher.doFinal(data);

            byte[] zBytes = getZBytes(ivParamsSpec.getIV(), encryptedBytes);

            ZLog.d(LOG_TAG, "crypt: got encrypted bytes");

            // With 16 IV bytes plus 32 ciphertext bytes, the 48-byte array encodes to 64 Base64
            // characters with no '=' padding.
            encryptedString = base64_encode(zBytes, zBytes.length);

            ZLog.d(LOG_TAG, "crypt: got base64 bytes");
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }

        return encryptedString;
    }

    /**
     * Builds the layout decrypt expects: IV_LENGTH bytes of IV, then every ciphertext byte. iv
     * must hold at least 16 bytes, or the first write throws.
     */
    private static byte[] getZBytes(byte[] iv, byte[] encryptedBytes)
    {
        // put iv and encrypted bytes together.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byteBuffer.write(iv, 0, IV_LENGTH);
        byteBuffer.write(encryptedBytes, 0, encryptedBytes.length);
        return byteBuffer.toByteArray();
    }

    /**
     * Digest choices for EVP_BytesToKey; each label is passed to MessageDigest.getInstance, where
     * "SHA" names SHA-1.
     */
    public enum DigestType
    {
        EVP_MD5("MD5"), EVP_SHA("SHA");

        private final String label;

        DigestType(String label)
        {
            this.label = label;
        }

        String getLabel()
        {
            return label;
        }
    }


    /**
     * Both supported digests have a 64-byte block; the default branch only logs and returns 0.
     */
    private static int getMDBlockSize(DigestType type)
    {
        int blockSize = 0;
        switch (type)
        {
            case EVP_SHA:
                blockSize = CC_SHA1_BLOCK_BYTES;

                break;
            case EVP_MD5:
                blockSize = CC_MD5_BLOCK_BYTES;
                break;
            default:
                ZLog.e(LOG_TAG, "Unknow type: " + type);
                break;
        }

        return blockSize;
    }

    /**
     * Generate key and iv from password and salt.
     *
     * @return the requested key length
     */
    public static int EVP_BytesToKey(DigestType md, int key_len,
                                     int iv_len, byte[] salt_in, byte[] data,
                                     int data_len, int count,
                                     byte[] key_buf, byte[] iv_buf) throws NoSuchAlgorithmException
    {
        // Derives key and IV the way OpenSSL's EVP_BytesToKey does. Each round hashes the previous
        // round's digest (none in the first round), then data_len bytes of data and 8 salt bytes,
        // and rehashes the result count-1 more times. The digest bytes fill key_buf first and then
        // iv_buf, round after round, until key_len and iv_len bytes have been produced.
        int i = 0;
        int mds = 0;
        // This buffer only has to exist; the first round replaces it with a digest before it is
        // read.
        byte[] buf = new byte[getMDBlockSize(md)];
        int nkey = key_len;

        // Empty data returns at once and leaves key_buf and iv_buf unchanged; only data.length is
        // tested here, not data_len.
        if (data.length == 0)
        {
            return key_len;
        }

        MessageDigest md_ctx = MessageDigest.getInstance(md.getLabel());

        boolean first_loop = true;
        int iv_offset = 0;
        int key_offset = 0;

        while (true)
        {
            // From the second round on, the previous digest is hashed first, which chains the
            // rounds together.
            if (!first_loop)
            {
                md_ctx.update(buf, 0, mds);
            }
            first_loop = false;

            mds = 0;
            md_ctx.update(data, 0, data_len);
            if (salt_in != null)
            {
                // Exactly 8 salt bytes are read, so a non-null salt shorter than 8 bytes throws; a
                // null salt leaves the salt out of every round.
                md_ctx.update(salt_in, 0, 8);
            }
            // digest() also resets md_ctx, so the next round's updates start a fresh hash.
            buf = md_ctx.digest();

            mds = md_ctx.getDigestLength();

            // count is the total number of hashes per round: with count 5 the first digest is
            // rehashed 4 more times, and a count of 1 or less adds none.
            for (i = 1; i < count; i++)
            {
                md_ctx.reset();
                md_ctx.update(buf, 0, mds);
                buf = md_ctx.digest();
                mds = md_ctx.getDigestLength();
            }

            i = 0;

            // Key bytes come first; i counts the bytes of the current digest already used and
            // carries over into the IV loop.
            if (nkey > 0)
            {
                for (;;)
                {
                    if (nkey == 0)
                    {
                        break;
                    }

                    if (i == mds)
                    {
                        break;
                    }

                    // TODO modify original request to avoid this condition
                    if (key_buf.length > 0)
                    {
                        key_buf[key_offset] = buf[i];
                        key_offset++;
                    }
                    // nkey still counts down when key_buf is empty, so IV bytes come from the same
                    // digest positions either way.
                    nkey--;
                    i++;
                }
            }

            // The IV loop runs only while the digest has unused bytes; otherwise the IV starts in
            // the next round. With SHA-1 (20-byte digests), key_len 32 and iv_len 16, round one
            // gives 20 key bytes, round two gives 12 key bytes and 8 IV bytes, and round three
            // gives the last 8 IV bytes, leaving 12 digest bytes unused.
            if (iv_len > 0 && i != mds)
            {
                for (;;)
                {
                    if (iv_len == 0)
                    {
                        break;
                    }

                    if (i == mds)
                    {
                        break;
                    }

                    // TODO modify original request to avoid this condition
                    if (iv_buf.length > 0)
                    {
                        iv_buf[iv_offset] = buf[i];
                        iv_offset++;
                    }
                    iv_len--;
                    i++;
                }
            }

            // The loop ends only once both counts reach zero; unused bytes of the last digest are
            // dropped.
            if (nkey == 0 && iv_len == 0)
            {
                break;
            }
        }

        // key_len is returned unchanged, whatever was written.
        return key_len;
    }


    /**
     * Derives a 32-byte AES-256 key and a 16-byte IV from the first passwordLen password bytes and
     * the salt, using SHA-1 with 5 hashes per round. It then encrypts the first dataLen bytes with
     * AES/CBC/PKCS5Padding. Since key and IV depend only on password and salt, the ciphertext
     * carries no IV and aes_decrypt recomputes it. Returns null if any step throws, including for
     * a salt shorter than 8 bytes.
     */
    public static byte[] aes_encrypt(byte[] password, int passwordLen, byte[] salt,
                                     byte[] data, int dataLen)
    {
        byte[] encryptedBytes = null;
        byte[] key = new byte[EVP_KEY_LENGTH];
        byte[] iv = new byte[EVP_IV_LENGTH];

        ZLog.d(LOG_TAG, "aes_encrypt=" + passwordLen);
        try
        {

            EVP_BytesToKey(DigestType.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH,
                           salt, password, passwordLen, 5, key, iv  );

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamsSpec);
            // Output length is dataLen rounded up to the next multiple of 16, plus a full block
            // when dataLen is already a multiple, e.g. 16 bytes give 32.
            encryptedBytes = cipher.doFinal(data, 0, dataLen);
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }
        ZLog.d(LOG_TAG, "aes_encrypt: encryptedBytes=" + encryptedBytes + ", len=" + (encryptedBytes != null ? encryptedBytes.length : 0));
        return encryptedBytes;
    }


    /**
     * Inverse of aes_encrypt: the same password, salt and derivation settings must be used, since
     * the key and IV are recomputed rather than read from the data. dataLen must be a multiple of
     * 16 and the padding must check out, or null is returned.
     */
    public static byte[] aes_decrypt(byte[] password, int passwordLen, byte[] salt,
                                     byte[] data, int dataLen)
    {
        byte[] decryptedBytes = null;
        byte[] key = new byte[EVP_KEY_LENGTH];
        byte[] iv = new byte[EVP_IV_LENGTH];
        ZLog.d(LOG_TAG, "aes_decrypt=" + passwordLen);
        try
        {
            EVP_BytesToKey(DigestType.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, salt,
                           password, passwordLen, 5, key, iv);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamsSpec);
            decryptedBytes = cipher.doFinal(data, 0, dataLen);
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }

        ZLog.d(LOG_TAG, "aes_decrypt: decryptedBytes=" + decryptedBytes + ", len="
                + (decryptedBytes != null ? decryptedBytes.length : 0));
        return decryptedBytes;
    }

    /**
     * Because the argument is a byte, only codes 0 to 127 can pass, so this accepts exactly the 64
     * alphabet characters. base64_decode narrows each char to a byte before calling it, so only
     * the char's low 8 bits are tested.
     */
    static boolean is_base64(byte c)
    {
        return Character.isDigit(c) || Character.isLetter(c)
                || ((char) c == '+') || ((char) c == '/');
    }

    /**
     * Decodes four characters at a time into three bytes. It stops at the end of the string, at
     * the first '=' or at the first character outside the alphabet, and ignores everything after
     * that point. A trailing group of 2 or 3 characters gives 1 or 2 bytes, so 6 input characters
     * give 3 + 1 = 4 bytes; a lone leftover character gives nothing.
     */
    static byte[] base64_decode(String base64) throws IOException
    {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int in_len = base64.length();
        int i = 0, j, in_ = 0;
        byte[] char_array_4 = new byte[4];
        byte[] char_array_3 = new byte[3];
        // in_len counts down the characters left; '=' is tested before the alphabet check, so
        // padding ends decoding instead of being decoded.
        while (in_len-- > 0 && base64.charAt(in_) != '=' && is_base64((byte) base64.charAt(in_)))
        {
            char_array_4[i++] = (byte) base64.charAt(in_);
            in_++;
            if (i == 4)
            {
                for (i = 0; i < 4; i++)
                {
                    // Replaces each character with its 6-bit value from the alphabet.
                    char_array_4[i] = (byte) base64_chars.indexOf(char_array_4[i]);
                }

                // Packs the four 6-bit values into three bytes, split as 6+2, 4+4 and 2+6 bits.
                char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
                char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
                char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

                for (i = 0; i < 3; i++)
                {
                    out.write(char_array_3[i]);
                }

                i = 0;
            }
        }

        if (i > 0)
        {
            // Unused slots are zeroed and indexOf then maps them to -1, but those slots feed only
            // bytes that the loop below never writes.
            for (j = i; j < 4; j++)
            {
                char_array_4[j] = 0;
            }

            for (j = 0; j < 4; j++)
            {
                char_array_4[j] = (byte) base64_chars.indexOf(char_array_4[j]);
            }
            char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
            char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
            char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

            // i characters carry 6*i bits, enough for i-1 whole bytes.
            for (j = 0; j < i - 1; j++)
            {
                out.write(char_array_3[j]);
            }
        }

        // Closing a ByteArrayOutputStream has no effect; the bytes stay available to toByteArray.
        out.close();
        return out.toByteArray();
    }

    /**
     * Encodes the first buf_len bytes of buffer, three bytes to four characters, and pads a
     * trailing group with '='. One leftover byte gives 2 characters plus "==", and two give 3
     * characters plus "=". For example, 5 bytes give 4 + 3 + 1 = 8 characters. No line breaks are
     * inserted.
     */
    public static String base64_encode(byte[] buffer, int buf_len)
    {
        StringBuilder ret = new StringBuilder();
        int i = 0, j = 0, pos = 0;
        byte[] char_array_3 = new byte[3];
        byte[] char_array_4 = new byte[4];

        while (buf_len-- > 0)
        {
            char_array_3[i++] = buffer[pos++];

            if (i == 3)
            {
                // The masks strip sign extension from the byte operands, so each result is a 6-bit
                // value from 0 to 63 that indexes the alphabet directly.
                char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
                char_array_4[1] = (byte) (((char_array_3[0] & 0x3) << 4) + (
                        (char_array_3[1] & 0xf0) >> 4));
                char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + (
                        (char_array_3[2] & 0xc0) >> 6));
                char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

                for (i = 0; i < 4; i++)
                {
                    ret.append(base64_chars.charAt(char_array_4[i]));
                }
                i = 0;
            }
        }

        if (i > 0)
        {
            // Zero fill keeps the missing bits at zero, as Base64 padding requires.
            for (j = i; j < 3; j++)
            {
                char_array_3[j] = 0;
            }

            char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
            char_array_4[1] = (byte) (((char_array_3[0] & 0x03) << 4) + (
                    (char_array_3[1] & 0xf0) >> 4));
            char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + (
                    (char_array_3[2] & 0xc0) >> 6));
            char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

            // i leftover bytes need i+1 characters to carry their 8*i bits.
            for (j = 0; j < i + 1; j++)
            {
                ret.append(base64_chars.charAt(char_array_4[j]));
            }

            // Pads to four characters: i is 1 or 2 here, so one or two '=' are added.
            while ((i++ < 3))
            {
                ret.append('=');
            }

        }

        return ret.toString();
    }

    /**
     * Read chunk size used by getFileHashChars.
     */
    final static int bufLen = 8192;

    /**
     * Get the SHA-256 digest in binary form
     */
    public static byte[] getSHA256Chars(byte[] content, int nSize)
    {
        // Hashes only the first nSize bytes of content and returns the raw 32-byte digest; returns
        // null if any step throws, for example when nSize is larger than content.length.
        byte[] digestedData = null;
        try
        {
            ZLog.d(LOG_TAG, "getSHA256Chars=" + nSize);
            MessageDigest digest = MessageDigest.getInstance("SHA256");

            digest.update(content, 0, nSize);
            digestedData = digest.digest();
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "getSHA256Chars: Exception occurred: " + e);
            e.printStackTrace();
        }
        return digestedData;
    }

    // Get the file hash
    public static String getFileHash(String fileName)
    {

        // Reads the whole file into one array sized by its length and returns its SHA-256 as 64
        // lowercase hex characters; returns an empty string if the file is missing or any step
        // throws.
        String result = "";
        try
        {
            File file = new File(fileName);
            if (file.exists())
            {
                int size = (int) file.length();
                FileInputStream fis = new FileInputStream(file);

                byte[] buffer = new byte[size];
                try {
                    fis.read(buffer, 0, size);
                } finally {
                    fis.close();
                }

                MessageDigest digest = MessageDigest.getInstance("SHA256");

                digest.update(buffer, 0, size);

                byte[] mda = digest.digest();

                /* convert the output to string */
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < SHA256_DIGEST_LENGTH; i++)
                {
                    hexString.append(String.format("%02x", mda[i]));
                }
                result = hexString.toString();
            }
            else
            {
                ZLog.e(LOG_TAG, "getFileHash: file does not exist." + fileName);
            }
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Streams the file in 8192-byte chunks and feeds every chunk to SHA-256, MD5 and zCRC16.crc16
     * in the same pass, so the file is read only once with a fixed-size buffer. The returned
     * object always exists; for a missing file or on failure its fields keep their defaults (size
     * 0, null digests, crc 0).
     */
    public static ZIAPFileDigest getFileHashChars(String fileName)
    {
        ZIAPFileDigest ret = new ZIAPFileDigest();

        try
        {
            File file = new File(fileName);
            if (file.exists())
            {
                // Size is taken from the file length before reading, not from the bytes actually
                // read.
                int size = (int) file.length();
                FileInputStream fis = new FileInputStream(file);

                byte[] buffer = new byte[bufLen];
                int nRead;
                int crc16 = 0;

                MessageDigest shaDig = MessageDigest.getInstance("SHA256");
                MessageDigest md5Dig = MessageDigest.getInstance("MD5");
                try {
                    while ((nRead = fis.read(buffer, 0, bufLen)) > 0)
                    {
                        shaDig.update(buffer, 0, nRead);
                        md5Dig.update(buffer, 0, nRead);
                        // The CRC value from the previous chunk is passed into each call, starting
                        // from 0.
                        crc16 = zCRC16.crc16(buffer, nRead, crc16);
                    }
                } finally {
                    fis.close();
                }

                byte[] mda = shaDig.digest();
                ret._size = size;
                ret._digest = mda;
                ret._md5Digest = md5Dig.digest();
                ret._crc16 = crc16;
                ZLog.d(LOG_TAG, "getFileHashChars: fileName=" + fileName + ", crc=" + ret._crc16);
            }
            else
            {
                ZLog.e(LOG_TAG, "getFileHashChars: file doex not exist." + fileName);
            }
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "getFileHashChars: Exception occurred: " + e);
            e.printStackTrace();
        }

        return ret;
    }


    // each byte is written as unpadded hex
    // TODO change the return type from string to byte[]
    public static String getSHA256Hash(byte[] content, int nSize)
    {
        // Without padding, 0x0a becomes "a" and 0xff becomes "ff", so the result is 32 to 64
        // characters long and differs from getFileHash's format for the same bytes; returns an
        // empty string on failure.
        String hexString = "";
        try
        {
            ZLog.d(LOG_TAG, "getSHA256Hash=" + nSize);
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            digest.update(content, 0, nSize);
            byte[] mda = digest.digest();

            /* convert the output to string */
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < SHA256_DIGEST_LENGTH; i++)
            {
                builder.append(String.format("%x", mda[i]));
            }
            hexString = builder.toString();
        }
        catch (Exception e)
        {
            ZLog.e(LOG_TAG, "Exception occurred: " + e);
            e.printStackTrace();
        }
        return hexString;
    }

}
