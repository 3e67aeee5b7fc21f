package com.prinevia.zips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The encryption and hash helpers the engine calls in ZIAPAndroidInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class ZIAPAndroidInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * BigInteger with signum 1 reads the bytes as unsigned, and the zero-padded width of two
     * digits per byte keeps leading zero bytes. A 32-byte digest always gives 64 hex digits.
     */
    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    @Test
    public void encryptedDataDecryptsBack() {
        byte[] secret = "device 0042 session".getBytes(StandardCharsets.UTF_8);

        // encrypt returns text, and decrypt takes that text's ASCII bytes back.
        String sealed = ZIAPAndroidInterface.encrypt(secret, "zKey");
        byte[] salt = "8bytesal".getBytes(StandardCharsets.UTF_8);
        byte[] password = "zKey".getBytes(StandardCharsets.UTF_8);
        // aes_encrypt takes each buffer with its length, and here with an eight-byte salt of its
        // own.
        byte[] sealedWithSalt = ZIAPAndroidInterface.aes_encrypt(password, password.length, salt, secret, secret.length);

        // The sealed text must not carry the plaintext.
        assertFalse(sealed.contains("device"));
        assertArrayEquals(secret, ZIAPAndroidInterface.decrypt(sealed.getBytes(StandardCharsets.US_ASCII), "zKey"));
        assertArrayEquals(secret, ZIAPAndroidInterface.aes_decrypt(password, password.length, salt, sealedWithSalt, sealedWithSalt.length));
    }

    @Test
    public void fileHashesAreThoseOfItsContent() throws Exception {
        File file = folder.newFile("app.apk");
        Files.write(file.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));

        ZIAPFileDigest digest = ZIAPAndroidInterface.getFileHashChars(file.getPath());

        // getFileHash gives the same 32-byte digest as getFileHashChars, as 64 hex digits.
        assertEquals("15e2b0d3c33891ebb0f1ef609ec419420c20e320ce94c65fbc8c3312448eb225", ZIAPAndroidInterface.getFileHash(file.getPath()));
        // The size is the file's length in bytes: nine for "123456789".
        assertEquals(9, digest.getSize());
        assertEquals("15e2b0d3c33891ebb0f1ef609ec419420c20e320ce94c65fbc8c3312448eb225", hex(digest.getDigest()));
        assertEquals("25f9e794323b453885f5181f1b624d0b", hex(digest.getMD5Digest()));
        // CRC-16/ARC's check value for "123456789"
        assertEquals(0xBB3D, digest.getCRC16());
    }
}
