package com.prinevia.zips;

/**
 * A signing certificate's public key and subject, as ZIAPSignatureParser.getPublicKey hands them
 * to the engine.
 */
public class ZIAPSignature
{
    // The RSA modulus or DSA y value, without leading zero bytes.
    public byte[] publicKey;
    public String subjectName;
}
