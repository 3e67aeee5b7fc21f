package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import stubs.servers.LocalServer;

/**
 * ZIAPSignatureParser.getPublicKey, which the engine calls with a signing certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ZIAPSignatureParserTest {

    @Test
    public void theCertificatesKeyAndSubjectAreReturned() throws Exception {
        // Removing the BEGIN and END lines leaves the base64 body, which decodes to DER.
        byte[] der = Base64.decode(LocalServer.certificatePem().replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));

        // getPublicKey takes the DER bytes, as the engine passes them.
        ZIAPSignature signature = ZIAPSignatureParser.getPublicKey(der);

        assertEquals("CN=127.0.0.1", signature.subjectName);
        // The RSA modulus, without the sign byte: a 2048-bit key gives 256 bytes.
        assertEquals(256, signature.publicKey.length);
        // Signum 1 reads the bytes as unsigned, matching a modulus stored without its sign byte.
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(), new BigInteger(1, signature.publicKey));
    }
}
