/*
 * Validates a TLS server chain in two stages: every trust manager supplied by PinnedCertStore must
 * accept the chain, and then the chain must match a pin. A pin matches either by the Base64
 * SHA-256 hash of the leaf certificate's public key or by the store's certificate check. Any
 * failure ends in a CertificateException. The most recent server chain is kept in certAccepted and
 * returned by both getters.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ZTrustManager implements X509TrustManager
{

    private X509Certificate[] certAccepted;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        // client certificates are not checked
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {

        // Stored before any check, so the getters still return a chain that is then rejected.
        this.certAccepted = chain;

        ZLog.i("checkServerTrusted: DN=" + chain[0].getIssuerDN());

        TrustManager[] trustManagers = new TrustManager[0];

        try
        {
            trustManagers = PinnedCertStore.getInstance().getTrustManagers();
        }
        catch (Exception e)
        {
            ZLog.e("checkServerTrusted: " + e.getMessage());
            throw new CertificateException("Cannot load trust managers. ", e);
        }

        // A delegate that rejects the chain throws here, before any pin check.
        for (TrustManager trustManager : trustManagers)
        {
            ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
        }


        String message = "Cannot generate key store. ";

        try
        {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the encoded public key of the leaf certificate, chain[0].
            int len = this.certAccepted[0].getPublicKey().getEncoded().length;
            digest.update(this.certAccepted[0].getPublicKey().getEncoded(), 0, len);

            String base64Hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

            boolean isPublicKeyHashPinned = PinnedCertStore.getInstance().isPublicKeyHashValid(base64Hash);

            boolean isCertPinned = PinnedCertStore.getInstance().isCertValid(this.certAccepted);

            ZLog.i("checkServerTrusted, pinned in public key=" + isPublicKeyHashPinned + ", pinned in cert="
                    + isCertPinned);

            // Either kind of pin is enough to accept the chain.
            if (!isPublicKeyHashPinned && !isCertPinned)
            {
                ZLog.e("This is not one of pinned cert.");
                throw new CertificateException();
            }
            else
            {
                ZLog.i("checkServerTrusted: cert is pinned.");
            }
            return;

        }
        catch (NoSuchAlgorithmException e)
        {
            message = "Cannot generate hash. ";
        }
        catch (KeyStoreException | IOException e)
        {
        }

        // Key store and I/O errors fall through to here with the default message; a missing
        // SHA-256 algorithm replaces that message.
        ZLog.e(message);
        throw new CertificateException(message);

    }

    public X509Certificate[] getCertAccepted()
    {
        return this.certAccepted;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Returns the last server chain checked, or null before the first check.
        return this.certAccepted;
    }
}
