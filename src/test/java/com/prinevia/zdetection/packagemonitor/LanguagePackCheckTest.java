package com.prinevia.zdetection.packagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.packagemonitor.LanguagePackCheck.CheckResult;
import com.prinevia.zdetection.packagemonitor.LanguagePackCheck.CheckResult.CheckStatus;
import com.prinevia.zdetection.utils.UrlStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.servers.LanguagePackServer;
import stubs.servers.LocalServer;

/**
 * LanguagePackCheck.check, as the engine calls it, against the language-pack server's stand-in,
 * with the stand-in's CA installed on the device as a trusted CA.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackCheckTest {
    private SSLContext platformDefault;
    private LanguagePackServer server;

    @Before
    public void trustTheStandIn() throws Exception {
        // With no cached HTTPS body, each test fetches the HTTPS feed itself instead of reusing an
        // earlier test's.
        ReflectionHelpers.setStaticField(LanguagePackCheck.class, "HTTPS_CACHED_BODY", null);
        // The SDK is up when the engine runs the check.
        ZDetection.setAppContext(RuntimeEnvironment.getApplication());
        KeyStore installed = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null gives an empty key store that holds only the certificate added next.
        installed.load(null, null);
        installed.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(LocalServer.certificatePem().getBytes("UTF-8"))));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(installed);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The default is JVM-wide, so it is kept here to be put back after the test.
        platformDefault = SSLContext.getDefault();
        SSLContext.setDefault(context);
    }

    @After
    public void restore() {
        SSLContext.setDefault(platformDefault);
        if (server != null) {
            server.stop();
        }
    }

    private CheckResult checkAgainst(boolean tampered) throws Exception {
        server = LanguagePackServer.start(tampered);
        // Both feeds point at the same server, which serves the HTTP one tampered when asked.
        UrlStore.setUrl("LANGUAGE_PACK_HTTPS_URL", server.httpsUrl());
        UrlStore.setUrl("LANGUAGE_PACK_HTTP_URL", server.httpUrl());
        return LanguagePackCheck.check();
    }

    @Test
    public void onlyATamperedHttpFeedIsAMismatch() throws Exception {
        CheckResult matching = checkAgainst(false);

        // Two fetches: the HTTPS feed and the HTTP one.
        assertEquals("both feeds fetched", 2, server.served());
        assertEquals(CheckStatus.OK, matching.status);
        assertTrue(matching.differences.isEmpty());

        // Stopped before checkAgainst replaces the field, which would otherwise leave this server
        // running.
        server.stop();
        CheckResult tampered = checkAgainst(true);

        // The cached HTTPS feed is fetched again before the mismatch is reported.
        assertEquals(2, server.served());
        assertEquals(CheckStatus.HASH_MISMATCH, tampered.status);
        assertEquals(1, tampered.differences.size());
        // The difference names the host of the tampered feed. The message shows the difference if
        // the check fails.
        assertTrue(tampered.differences.get(0), tampered.differences.get(0).contains("packs.attacker.example"));
    }

    @Test
    public void aFailedRefreshOfTheCachedHttpsFeedIsNoMismatch() throws Exception {
        checkAgainst(false);
        // Only the HTTP URL moves to the new server. The HTTPS URL still names the stopped one.
        LanguagePackServer cached = server;
        server = LanguagePackServer.start(true);
        cached.stop();
        UrlStore.setUrl("LANGUAGE_PACK_HTTP_URL", server.httpUrl());

        // The HTTP feed differs from the cached HTTPS one, whose server is now unreachable.
        assertEquals(CheckStatus.OK, LanguagePackCheck.check().status);
    }
}
