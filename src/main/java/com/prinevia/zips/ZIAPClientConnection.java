/*
 * Sends HTTP or HTTPS requests and packs the outcome into a JniHTTPResponse, fetches certificates
 * from a certificate server, and probes hosts for TLS handshake failures. ziapHTTPSConnection
 * turns an integer scheme and method into a URL and verb. When pinning is requested it installs a
 * socket factory from PinnedCertStore and ZipsHostnameVerifier, then sends headers and body and
 * collects status, headers, body, exception text or rejected certificates. If a pinned handshake
 * fails for a host the store does not recognise, the subject CN of the first certificate seen is
 * passed to downloadCert, the result is added to the store, and the request is tried once more.
 * TlsSocketFactory, used by older platforms and by checkSSLDowngrade, limits sockets to TLS 1.1
 * and 1.2.
 */
package com.prinevia.zips;

import android.os.Build;
import android.util.Base64;

import com.prinevia.config.Version;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ZIAPClientConnection {

    /**
     * Default base URL for downloadCert, used when UrlStore has no "CERT_SERVER_URL" entry; the
     * "/<selector>/public" path is appended to it.
     */
    private static final String CERT_SERVER = "https://certs.vendor.example:443";
    public static final String LOG_TAG = "ZIAPClientConnection";

    /**
     * Verb names for the integer method codes passed to ziapHTTPSConnection; methodName maps codes
     * through its own switch rather than through the code field.
     */
    public enum HttpMethod {
        GET(0) {
            @Override
            public String toString() {
                return "GET";
            }
        },
        POST(1) {
            @Override
            public String toString() {
                return "POST";
            }
        },
        PATCH(2) {
            @Override
            public String toString() {
                return "PATCH";
            }
        },
        PUT(3) {
            @Override
            public String toString()
            { return "PUT"; }
        },
        CONNECT(4) {
            @Override
            public String toString() {
                return "CONNECT";
            }
        };

        private final int code;

        HttpMethod(int code) {
            this.code = code;
        }

        /**
         * Codes 0 to 4 select GET, POST, PATCH, PUT or CONNECT; any other value, negative ones
         * included, keeps the GET default, so methodName(7) returns "GET".
         */
        public static String methodName(int code) {
            HttpMethod method = GET;
            switch (code) {
                case (0):
                    method = GET;
                    break;
                case (1):
                    method = POST;
                    break;
                case (2):
                    method = PATCH;
                    break;
                case (3):
                    method = PUT;
                    break;
                case (4):
                    method = CONNECT;

                default:
                    break;
            }
            return method.toString();
        }
    }

    /**
     * ziapHTTPSConnection selects a constant with Scheme.values()[proto], so declaration order is
     * part of the contract: proto 0 is http and 1 is https.
     */
    public enum Scheme {
        HTTP(0) {
            @Override
            public String toString() {
                return "http";
            }
        },
        HTTPS(1) {
            @Override
            public String toString() {
                return "https";
            }
        };

        private final int value;

        Scheme(int value) {
            this.value = value;
        }
    }

    /**
     * Fetches certificate text for certSelector over a connection using the pinned-store socket
     * factory and ZipsHostnameVerifier. It returns the body only when the status is below 400, and
     * also passes it to Zcloud.setCert. An error status or any exception is logged and yields
     * null.
     */
    static public String downloadCert(String certSelector) {
        HttpURLConnection conn = null;
        ZTrustManager trustManager = new ZTrustManager();
        String cert = null;

        try {
            // For a selector "api.host" the request path becomes "/api.host/public" under the
            // configured base URL.
            String uri = "/" + certSelector + "/public";

            URL url = new URL(UrlStore.getUrl("CERT_SERVER_URL", CERT_SERVER) + uri);
            conn = (HttpURLConnection) url.openConnection();

            // The cast to HttpsURLConnection requires an https base URL; any other scheme throws
            // ClassCastException, which the catch below turns into a null result.
            PinnedCertStore keyStore = PinnedCertStore.getInstance();

            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    keyStore.getContext(trustManager).getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(new ZipsHostnameVerifier());

            InputStream in = null;
            // For status 400 and up the error stream is drained instead, but the status check
            // after reading discards its contents.
            if (conn.getResponseCode() >= 400) {
                ZLog.e(LOG_TAG, "HTTP Error=" + conn.getResponseCode());
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }

            if (in != null) {
                // Read response from server.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buf = new byte[8192];
                int rxLen = 0;
                // Copies the response in 8 KB chunks until read returns -1 at end of stream.
                while ((rxLen = in.read(buf)) > 0) {
                    baos.write(buf, 0, rxLen);
                }
                // toString decodes with the platform default charset, so the certificate text must
                // be in a charset that default can read.
                if (conn.getResponseCode() < 400)
                    cert = baos.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.e(LOG_TAG, "Exception occurred: downloadCert=" + e);
        }

        // Zcloud is updated only after a successful download, never with null.
        if (cert != null)
            Zcloud.setCert(cert);
        return cert;
    }

    /**
     * Serialises a certificate chain for JniHTTPResponse.cert as repeated "|issuer[index]|"
     * followed by a PEM block. For two certificates the result is "|<issuerA>[0]|-----BEGIN
     * CERTIFICATE-----\n...-----END CERTIFICATE-----|<issuerB>[1]|...". A certificate that fails
     * to encode is skipped without advancing the index. A null array returns null, and an empty
     * array returns zero bytes.
     */
    private static byte[] encodeCertificate(X509Certificate[] certAccepted) {
        if (certAccepted != null) {
            StringBuilder certs = new StringBuilder();

            ZLog.d(LOG_TAG, "encodeCertificate: len=" + certAccepted.length);
            int i = 0;
            for (X509Certificate cert : certAccepted) {
                try {
                    byte[] encoded = cert.getEncoded();
                    // Base64.DEFAULT wraps at 76 characters and ends with a newline, so the END
                    // marker appended next starts on its own line without an explicit "\n".
                    String base64Cert = new String(Base64.encode(encoded, Base64.DEFAULT));
                    ZLog.d(LOG_TAG, "Cert=" + base64Cert);

                    certs.append('|');
                    certs.append(cert.getIssuerX500Principal().toString() + "[" + i + "]");
                    certs.append('|');
                    certs.append("-----BEGIN CERTIFICATE-----\n");
                    certs.append(base64Cert);
                    certs.append("-----END CERTIFICATE-----");
                    ++i;
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.e(LOG_TAG, "Encoding cert Error=" + e);
                }
            }
            return certs.toString().getBytes();
        } else {
            ZLog.d(LOG_TAG, "encodeCertificate: cert is null.");
        }

        return null;
    }

    /**
     * Performs one request from an integer-coded scheme (proto) and method, raw "Name: value"
     * header lines and a string body. The returned response object is never null. Pinning applies
     * only to HTTPS with certVerify true. On success status, headers and body are filled. On
     * failure exception holds the message, and a rejected chain from a host the store recognises
     * may be encoded into cert.
     */
    public static JniHTTPResponse ziapHTTPSConnection(boolean certVerify, int proto, int port,
                                               int method, String uri, String host,
                                               String[] headers, String body) {
        JniHTTPResponse response = new JniHTTPResponse();
        HttpURLConnection conn = null;
        PinnedCertStore keyStore = null;
        // Created once, outside the loop, so the certificates it collected during a failed first
        // handshake are still readable when choosing what to download before the retry.
        ZTrustManager trustManager = new ZTrustManager();
        OutputStream out = null;
        InputStream in = null;

        // The first connection attempt might fail because we do not have the cert downloaded
        // If that is the case, we will retry after we get the cert
        for (int retry = 0; retry < 2; retry++) {
            // Set only when a pinned handshake fails for a host the store does not recognise; it
            // is the only way the loop reaches a second attempt.
            boolean tryAgain = false;

            try {
                // A proto outside 0..1 throws ArrayIndexOutOfBoundsException, which the generic
                // catch reports through response.exception.
                Scheme scheme = Scheme.values()[proto];

                ZLog.d(LOG_TAG, "enforce_cert_checking:" + certVerify);

                ZLog.d(LOG_TAG, "ziapHTTPSConnection.");
                ZLog.d(LOG_TAG, "port: " + port);
                ZLog.d(LOG_TAG, "protocol: " + proto);
                ZLog.d(LOG_TAG, "method: " + method);
                ZLog.d(LOG_TAG, "uri: " + uri);
                ZLog.d(LOG_TAG, "host: " + host);

                // Debug builds log the body in 3072-character slices. A 7000-character body logs
                // 0–3072 and 3072–6144 in the loop, then the tail 6144–7000. A body of 3072
                // characters or fewer skips the loop and is logged whole.
                if (!Version.IS_RELEASE_VER && body != null) {
                    int len = 3072;
                    int start = 0;

                    if (body.length() <= len)
                        len = body.length();

                    for (int end = start + len; end < body.length(); end += len) {
                        ZLog.d(LOG_TAG, "begin= " + start + " end=" + end);
                        ZLog.d(LOG_TAG, "body: " + body.substring(start, end));
                        start = end;
                    }
                    ZLog.d(LOG_TAG, "body: " + body.substring(start, body.length()));
                }

                String methodName = HttpMethod.methodName(method);

                // With this URL constructor, a port of -1 means the scheme's default port.
                URL url = new URL(scheme.toString(), host, port, uri);

                conn = (HttpURLConnection) url.openConnection();

                // For plain HTTP, or when certVerify is false, the platform's default factory and
                // hostname verifier remain, and keyStore stays null, which rules out the
                // download-and-retry path.
                if (scheme == Scheme.HTTPS && certVerify) {
                    keyStore = PinnedCertStore.getInstance();
                    // Before Lollipop the pinned factory is wrapped in TlsSocketFactory so its
                    // sockets enable TLS 1.1 and 1.2. Newer releases use the pinned factory as is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(
                                keyStore.getContext(trustManager).getSocketFactory());
                    } else {
                        TlsSocketFactory sf = new TlsSocketFactory(
                                keyStore.getContext(trustManager).getSocketFactory());
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
                    }
                    ((HttpsURLConnection) conn).setHostnameVerifier(new ZipsHostnameVerifier());
                }

                // A header is applied only when splitting on ": " gives exactly two parts. "X-A:
                // b" is set, but "X-A:b" or "X-A: b: c" is silently dropped. A repeated name
                // replaces the earlier value.
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        ZLog.d(LOG_TAG, "header, " + headers[i]);
                        String[] keyAndValue = headers[i].split(": ");
                        if (keyAndValue != null && keyAndValue.length == 2)
                            conn.setRequestProperty(keyAndValue[0], keyAndValue[1]);
                    }
                }

                // setRequestMethod throws ProtocolException for a verb the connection class does
                // not accept; that reaches the generic catch and becomes response.exception.
                conn.setRequestMethod(methodName);

                // A non-empty body turns GET into POST and leaves other verbs unchanged. The fixed
                // streaming length is the byte count in the platform default encoding, not the
                // character count, so "é" counts as two bytes under UTF-8.
                if ((body != null) && (body.length() > 0)) {

                    if (methodName.compareTo(HttpMethod.GET.toString()) == 0)
                        conn.setRequestMethod(HttpMethod.POST.toString());

                    byte[] bodyBytes = body.getBytes();
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(bodyBytes.length);
                    // The body must be fully written before getResponseCode, which completes the
                    // request and reads the status.
                    out = conn.getOutputStream();
                    out.write(bodyBytes);
                } else {
                    if (conn.getRequestMethod().compareToIgnoreCase(
                            HttpMethod.methodName(method)) != 0) {
                        conn.setRequestMethod(HttpMethod.methodName(method));
                    }
                }

                // Unlike downloadCert, a body returned with an error status is kept in
                // response.body so the caller receives it.
                if (conn.getResponseCode() >= 400) {
                    ZLog.e(LOG_TAG, "HTTP Error=" + conn.getResponseCode());
                    in = conn.getErrorStream();
                } else {
                    in = conn.getInputStream();
                }

                if (in != null) {
                    // Read response from server.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buf = new byte[8192];
                    int rxLen = 0;
                    while ((rxLen = in.read(buf)) > 0) {
                        baos.write(buf, 0, rxLen);
                    }
                    response.body = baos.toByteArray();
                }
                // Success leaves the loop with conn still usable, because status and headers are
                // read from it after the loop.
                break;
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                if ((keyStore != null) && keyStore.isHostValid(host)) {
                    ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection:" + e);

                    response.exception = e.getMessage();

                    if (e.getCause() instanceof CertificateException) {
                        Throwable throwable = e.getCause();
                        ZLog.e(LOG_TAG, "SSL: " + ((throwable != null) ? throwable.toString()
                                : "unknown"));
                        // encodeCertificate returns null for a null chain, in which case
                        // response.cert stays unset.
                        if ((keyStore != null) && !keyStore.isCertValid(
                                trustManager.getCertAccepted()))
                            response.cert = encodeCertificate(trustManager.getCertAccepted());
                        else
                            ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection: " +
                                    "key store is null");
                    }
                } else {
                    ZLog.i(LOG_TAG, "SSL Exception occurred: host is not present." +
                            " Try to download cert for " + host);
                    tryAgain = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.exception = e.getMessage();
                ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection:" + e);
            } finally {
                // Streams are closed at the end of every attempt, successful or not, so a retry
                // does not reuse them; close failures are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }

            // A retry needs a pinned store and at least one certificate from the failed handshake.
            // The subject CN of the first certificate becomes the downloadCert selector, and the
            // result, null on failure, is handed to addCert. If this happens on the second pass
            // the loop ends anyway, so there are at most two attempts.
            if (tryAgain && (keyStore != null) && (trustManager.getCertAccepted() != null)
                    && (trustManager.getCertAccepted().length > 0)) {
                keyStore.addCert(
                        downloadCert(ZipsHostnameVerifier.
                                getCnFromSubject(trustManager.getCertAccepted()[0].
                                        getSubjectX500Principal())));
                ZLog.i(LOG_TAG, "ziapHTTPSConnection: retry=" + retry);
            } else
                break;
        }

        // Any recorded exception returns at once, without reading status or headers.
        if (response.getException() != null) {
            return response;
        }

        if (conn != null) {
            try {
                // After the body has been read, getResponseCode returns the status cached on the
                // connection from the last attempt.
                response.status = conn.getResponseCode();
                Map<String, List<String>> headerMap = conn.getHeaderFields();
                String[] headersArray;
                // Values under one name are joined with ", ". The entry with a null key, which the
                // standard implementation uses for the status line, is skipped. The array is
                // therefore sized for every entry and trimmed to idx. For example, {null:[HTTP/1.1
                // 200 OK], Set-Cookie:[a, b]} gives ["Set-Cookie: a, b"].
                if (headerMap.size() > 0) {
                    headersArray = new String[headerMap.entrySet().size()];

                    int idx = 0;
                    for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                        if (entry.getKey() == null)
                            continue;
                        StringBuilder value = new StringBuilder();
                        Iterator<String> it = entry.getValue().iterator();
                        if (it.hasNext()) {
                            value.append(it.next());
                            while (it.hasNext()) {
                                value.append(", ").append(it.next());
                            }
                        }
                        headersArray[idx] = entry.getKey() + ": " + value;
                        ZLog.d(LOG_TAG, "response header=" + headersArray[idx]);
                        ++idx;
                    }
                    response.headers = Arrays.copyOf(headersArray, idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection: " + e);
                response.exception = e.getMessage();
            }
        }
        return response;
    }

    /**
     * Opens a TLS 1.1/1.2-only socket to host:port with default trust settings and runs one
     * handshake. Success returns an empty string, and so does most failures. Only an
     * SSLHandshakeException whose cause is non-null and not a CertificateException returns text:
     * that exception's stack frames, one per line. A port of 0 is treated as 443.
     */
    static public String checkSSLDowngrade(String host, int port) {
        SSLSocket socket = null;
        String errorMessage = "";

        if (port == 0)
            port = 443;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make init use the default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);

            TlsSocketFactory sf = new TlsSocketFactory(sslContext.getSocketFactory());

            socket = (SSLSocket) sf.createSocket();
            // A host name that cannot be resolved throws UnknownHostException, an IOException, so
            // it also returns an empty string.
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            socket.startHandshake();
            OutputStream out = socket.getOutputStream();

            out.flush();
            out.close();
        } catch (NoSuchAlgorithmException e) {
            errorMessage = "";
            e.printStackTrace();
        } catch (KeyManagementException e) {
            errorMessage = "";
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            // A certificate failure or a handshake failure without a cause counts as no result;
            // only other handshake causes are reported.
            if (e.getCause() == null || ((e.getCause() instanceof CertificateException)))
                errorMessage = "";
            else {
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    sb.append(stackTraceElement.toString());
                    sb.append('\n');
                }
                errorMessage = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = "";
        } finally {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return errorMessage;
    }

    /**
     * Hands every socket creation to the wrapped factory, then limits the result, if it is an
     * SSLSocket, to TLSv1.1 and TLSv1.2; cipher suite queries pass straight through.
     */
    static private class TlsSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket enableTlsProtocols(Socket s) {
            if (s != null) {
                // setEnabledProtocols throws IllegalArgumentException if the socket does not
                // support one of the listed protocols, and that exception reaches the caller of
                // createSocket.
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
                }
            }
            return s;
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTlsProtocols(delegate.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTlsProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTlsProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // The layered variant wraps an already connected socket, and the same protocol limit
            // is applied to the SSLSocket it returns.
            return enableTlsProtocols(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites come unchanged from the wrapped factory; only the protocol versions
            // are restricted.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
}
