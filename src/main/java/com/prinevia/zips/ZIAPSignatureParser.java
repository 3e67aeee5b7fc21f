/*
 * Extracts the public key value and subject name from an X.509 certificate given as bytes.
 * getPublicKey parses the certificate with the default CertificateFactory and, if that fails, with
 * the BC provider. It then rebuilds the key through KeyFactory to read the RSA modulus or the DSA
 * Y value. That number's big-endian bytes, with leading zero bytes removed by removeZeros, go into
 * a ZIAPSignature together with the subject DN; a failure after parsing returns null.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser
{
    private static String LOG_TAG = ZIAPSignatureParser.class.getSimpleName();

    public static ZIAPSignature getPublicKey(byte[] signatureData)
    {
        ZLog.d(LOG_TAG, "getPublicKey=" + signatureData.length);

        X509Certificate signerCert = null;
        int certIndex = 0;
        CertificateFactory factory = null;
        // try the default provider first, then fall back to BC
        for(certIndex=0; signerCert==null && certIndex<2; certIndex++)
        {
            try
            {
                if (certIndex>0) {
                    ZLog.d(LOG_TAG, "getPublicKey: using BC instance.");
                    factory = CertificateFactory.getInstance("X.509", "BC");
                }else {
                    factory = CertificateFactory.getInstance("X.509");
                }
                signerCert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signatureData));
            } catch (Exception e)
            {
                ZLog.e(LOG_TAG, "getPublicKey: generating cert failed: " + e);
            }
            // Only a failed attempt with a non-BC provider moves on; a success or a failed BC
            // attempt breaks out.
            if (signerCert == null && !factory.getProvider().getName().equals("BC"))
                continue;
            break;
        }

        ZIAPSignature sig = null;
        try
        {
            BigInteger mod = null;
            // If both attempts failed, signerCert is null and this throws into the catch, so null
            // is returned.
            PublicKey publicKey = signerCert.getPublicKey();
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(publicKey.getEncoded());
            KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());

            byte[] modBytes = null;
            // Other key algorithms leave modBytes null, which removeZeros passes through, so
            // publicKey ends up null.
            if (publicKey.getAlgorithm().compareTo("RSA") == 0)
            {
                RSAPublicKey pub = (RSAPublicKey) kf.generatePublic(pubSpec);
                mod = pub.getModulus();
                // toByteArray is two's complement and adds a 0x00 byte when the top bit is set, so
                // a 2048-bit modulus gives 257 bytes; removeZeros trims it back to 256.
                modBytes = mod.toByteArray();
            } else if (publicKey.getAlgorithm().compareTo("DSA") == 0)
            {
                DSAPublicKey pub = (DSAPublicKey) kf.generatePublic(pubSpec);
                mod = pub.getY();
                modBytes = mod.toByteArray();
            }

            sig = new ZIAPSignature();
            sig.publicKey = removeZeros(modBytes);
            sig.subjectName = signerCert.getSubjectDN().toString();
        } catch (Exception e)
        {
            e.printStackTrace();

            ZLog.e(LOG_TAG, "getPublicKey: exception occurred: " + e);
        }

        return sig;
    }

    /**
     * Copies the array without its leading 0x00 bytes. Input with no leading zero is returned as
     * the same array, an all-zero array becomes empty and null stays null.
     */
    public static byte[] removeZeros(byte[] data)
    {
        byte[] origArray = data;
        if (data != null)
        {
            int zeroEndIndex = 0;
            for (zeroEndIndex = 0; zeroEndIndex < data.length && data[zeroEndIndex] == 0; zeroEndIndex++)
            {
            }

            if (zeroEndIndex > 0)
            {
                origArray = Arrays.copyOfRange(data, zeroEndIndex, data.length);
            }
        }

        return origArray;
    }

}
