package com.prinevia.zdetection.apisecurity;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.ZTrustManager;
import com.prinevia.zips.Zcloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class used to handle secure communications with the server. Stores the different known certificates
 * for the backend.
 */
public class PinnedCertStore {

    /**
     * SSL context handed out for the pinned communications.
     */
    private SSLContext sslContext;

    /**
     * Key store containing the certificates.
     */
    private KeyStore ks = null;

    /**
     * Set containing the different hosts.
     */
    private HashSet<String> hosts;

    /**
     * Set containing the different certificates.
     */
    private HashSet<Certificate> certificates;

    /**
     * Set containing the different public key hashes.
     */
    private HashSet<String> publicKeyHashes;

    /**
     * Trust Manager Factory.
     */
    private TrustManagerFactory tmf = null;

    /**
     * Field for this singleton instance.
     */
    private static PinnedCertStore instance = null;

    /**
     * Constructor used to set default values and create a new KeyStore using the certificates always
     * available for the client.
     * @throws Exception - When we initialize the local key store we do some Certificate operations.
     */
    private PinnedCertStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The configuration lookups below have to succeed before the store can exist. Any failure
        // in the body is logged and rethrown, so no partial instance is kept.
        this.log("PinnedCertStore()");

        // A single SSLContext per store; the getContext methods initialise it each time they are
        // called.
        this.sslContext = SSLContext.getInstance("TLS");
        this.hosts = new HashSet<String>();
        this.certificates = new HashSet<Certificate>();
        this.publicKeyHashes = new HashSet<String>();
        try {
            // Create an empty keystore
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and null password creates an empty keystore that the PEM
            // blocks below populate.
            ks.load(null, null);

            String supportedCertsPEM = ZDetectionInternal.getConfiguration().getSupportedCertificates();
            // An empty or null custom certificate string falls back to the default configuration's
            // certificates.
            if (TextUtils.isEmpty(supportedCertsPEM)) {
                supportedCertsPEM = ZDetectionInternal.getDefaultConfiguration().getSupportedCertificates();
                this.log("\tUsing Default certs in ziap");
            } else {
                this.log("\tUsing custom certs from the implemented Configuration");
            }

            this.addCertificates(supportedCertsPEM);
            // Certificates from storage are added after the configured ones, each under an alias
            // of its own.
            this.readCertsFromStorage();

            this.log("\tCreate TrustManager...");
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The factory snapshots the keystore as it is now. Later additions only take effect
            // after re-initialising, as addCert does.
            tmFactory.init(ks);
            this.tmf = tmFactory;

        } catch (Exception e) {
            this.log("\tException: " + e);
            throw e;
        }
    }

    /**
     * Log messages using the common logging system.
     * @param message - Message to be logged.
     */
    private static void log(String message) {
        ZLog.i("PinnedCertStore: " + message);
    }

    /**
     * Add the PEM certificates to the key store
     * @param certificates - Certificates to be added to the key store.
     * @throws IOException - Exception derivated from reading and writing to streams
     * @throws KeyStoreException - Exception obtaining, creating and loading the store for the network communications.
     * @throws NoSuchAlgorithmException - Exception obtaining the algorithm to create the certificate.
     * @throws CertificateException - Exception creating or reading the certificate.
     */
    private void addCertificates(String certificates) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        if (null != certificates) {
            // Splitting on the header drops the header from every piece and leaves any text before
            // the first certificate as piece 0. For example, "A-----BEGIN CERTIFICATE-----X" gives
            // ["A", "X"].
            String[] certs = certificates.split("-----BEGIN CERTIFICATE-----");
            for (int i = 0; i < certs.length; i++) {
                this.log("\t" + i + ":" + certs[i]);
                // An empty first piece appears whenever the input starts with a header, and it is
                // skipped here.
                if (TextUtils.isEmpty(certs[i])) {
                    this.log("\t\tEmpty entry...");
                    continue;
                }
                // Restores the header removed by split so that the factory receives a complete PEM
                // block.
                certs[i] = "-----BEGIN CERTIFICATE-----"+certs[i];
                InputStream caInput = new ByteArrayInputStream(certs[i].getBytes("UTF-8"));
                try {
                    this.log("\tGenerating Certificate("+i+"): ");
                    Certificate ca = cf.generateCertificate(caInput);
                    X509Certificate x509 = (X509Certificate)ca;
                    Principal principal = x509.getSubjectDN();
                    this.log("\tca"+i+"="+principal.getName());

                    // Add the trusted CA to the KeyStore, under the next free alias, so a later
                    // call adds to the certificates already there.
                    String alias = "ca" + ks.size();
                    this.log("\tCreate a new KeyStore alias: " + alias);
                    ks.setCertificateEntry(alias, ca);

                    this.certificates.add(ca);
                    // A null host from the subject leaves the certificate pinned but adds no entry
                    // to the host list.
                    String host = com.prinevia.zips.ZipsHostnameVerifier.getHostFromSubject(principal);
                    if (host != null) {
                        this.log("\tAdding host: " + host);
                        this.hosts.add(host);
                    }
                    // Adding keyhash information
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] publicKey = ca.getPublicKey().getEncoded();
                    digest.update(publicKey, 0, publicKey.length);
                    // The pin is the Base64 SHA-256 of the encoded public key, without line
                    // breaks. This is the form isPublicKeyHashValid compares against.
                    String publicKeyHash = android.util.Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                    this.publicKeyHashes.add(publicKeyHash);
                } finally {
                    caInput.close();
                }
            }
        }
    }

    /**
     * Retrieve the current instance generating the first one if not available.
     * @return instance - PinnedCertStore current or new instance.
     * @throws Exception - Exception creating the store.
     */
    static synchronized public PinnedCertStore getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if(null == instance) {
            // Created lazily under the class lock. If construction throws, instance stays null and
            // the next call tries again.
            instance = new PinnedCertStore();
        }
        return instance;
    }

    /**
     * Add additional Certificate source.
     * @param certificates - Certificates to be added.
     */
    public void addCert(String certificates) {
        try {
            this.addCertificates(certificates);
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Rebuilds the factory so that the certificates just added are included. On any
            // failure the previous factory stays in place.
            tmFactory.init(ks);
            this.tmf = tmFactory;
        } catch (Exception e) {
            e.printStackTrace();
            this.log("\nException occurred addCert: " + e);
        }
    }

    /**
     * Get SSL Content used for external communication.
     * @return sslContext - SSLContext generated.
     */
    public SSLContext getContext() {
        try {
            this.sslContext.init(null, new TrustManager[]{new ZTrustManager()}, null);
        } catch (KeyManagementException e) {
            ZLog.e("PinnedCertStore: " + e.getMessage());
        }
        return this.sslContext;
    }

    /**
     * Get SSL Content used for external communication using a particular Trust Manager.
     * @param zTrustManager - Trust Manager used for all the communications related with this instance.
     * @return sslContext - SSLContext generated.
     */
    public SSLContext getContext(ZTrustManager zTrustManager) throws KeyManagementException {
        // Exceptions from init go to the caller here, unlike the no-argument overload, which only
        // logs them.
        this.sslContext.init(null, new TrustManager[]{zTrustManager}, null);
        return this.sslContext;
    }

    /**
     * Retrieve the different TrustManagers used for these communications.
     * @return trustManagers - Managers being used for the API communications.
     */
    public TrustManager[] getTrustManagers() {
        TrustManager[] trustManagers = null;
        // Returns null when the factory was never set.
        if(null != this.tmf) {
            trustManagers = this.tmf.getTrustManagers();
        }
        return trustManagers;
    }

    /**
     * Verify whether the current certificate is valid.
     * @return isValid - True or false depending if the certificate is valid or not.
     */
    public boolean isCertValid(X509Certificate[] x509CertificateList) {
        // verify equality of pinned certificates
        for (X509Certificate certificate : x509CertificateList) {
            // Matches on certificate equality. One pinned certificate anywhere in the presented
            // chain is enough.
            if (this.certificates.contains(certificate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the specified host is allowed or not.
     * @param host - Host to be validated.
     * @return isValid - True or false depending if the host is valid or not.
     */
    public boolean isHostValid(String host) {
        if (host == null) {
            return false;
        }
        // Compares in lower case under Locale.US, so locale-specific case rules do not change the
        // result.
        String requestedHost = host.toLowerCase(Locale.US);
        for (String allowedHost : this.hosts) {
            String allowed = allowedHost.toLowerCase(Locale.US);
            if (allowed.startsWith("*.")) {
                // "*.example.com" becomes ".example.com", which matches only subdomains through
                // the suffix check below.
                allowed = allowed.substring(1);
            }
            // Skips entries that are empty or become empty, which would otherwise match every
            // host.
            if (allowed.isEmpty()) {
                continue;
            }
            // Adding a leading dot prevents "badexample.com" from matching the allowed host
            // "example.com".
            String domainSuffix = allowed.startsWith(".") ? allowed : "." + allowed;
            if (requestedHost.equals(allowed) || requestedHost.endsWith(domainSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check a hash of an associated key to this instance.
     * @param publicKeyHash - Hash used as the public key for the certificate used
     * @return isValid - True or false depending if the hash is valid or not.
     */
    public boolean isPublicKeyHashValid(String publicKeyHash) {
        // Exact string match against the Base64 hashes produced in addCertificates.
        return this.publicKeyHashes.contains(publicKeyHash);
    }

    /**
     * Read certificates from storage and add them to the ones already available.
     */
    public void readCertsFromStorage() {
        String pemContent = Zcloud.readCerts();
        // Storage content is optional. A failure while parsing it is logged and does not stop
        // construction.
        if (pemContent.length() > 0) {
            try {
                this.addCertificates(pemContent);
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.e("PinnedCertStore: " + e.getMessage());
            }
        }
    }
}
