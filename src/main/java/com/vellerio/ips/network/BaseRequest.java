/*
 * Base for Retrofit calls to the server named by the baseUrl string resource. execute builds a new
 * OkHttp client that trusts only a bundled certificate. The subclass adds a converter, names the
 * service interface and creates the call, which is then queued with this object as its callback.
 * onResponse and onFailure post the outcome to the listener's Handler, so listeners run on that
 * handler's thread. The listener lives in a field that each execute overwrites, so pending
 * callbacks reach whichever listener was set last.
 */
package com.vellerio.ips.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vellerio.ips.BuildConfig;
import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * T is the details passed to the service, Q the response body type and S the Retrofit service
 * interface.
 */
public abstract class BaseRequest<T, Q,S> implements Callback<Q> {
    private static final String SYSTEM_DEBUGGABLE = "ro.debuggable";
    private static final String TAG = "BaseRequest";
    /**
     * Set by execute before the call is queued and read later by the callbacks.
     */
    private RequestListener<Q> mRequestListener;

    /**
     * Builds a TLS context trusting only the bundled certificate, so servers signed by any other
     * CA are rejected. tmf is initialised with that certificate alone.
     */
    private static SSLContext getSSLConfig(Context context, TrustManagerFactory tmf)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        CertificateFactory cf;
        cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try (InputStream caInput = context.getResources().openRawResource(R.raw.solarin_com)) {
            ca = cf.generateCertificate(caInput);
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) must run before setCertificateEntry, or the keystore is left
        // uninitialised and throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // tmf is the caller's instance, so initialising it here lets execute hand the same trust
        // manager to OkHttp.
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom takes the
        // platform default.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    public void execute(RequestListener<Q> requestListener) {
        // Null details are passed on to executeRequest, so a subclass reached through this
        // overload must accept null.
        execute(null, requestListener);
    }

    public void execute(T details, RequestListener<Q> requestListener) {
        mRequestListener = requestListener;
        VellerioIPSApplication application = VellerioIPSApplication.getInstance();
        String baseUrl = application.getApplicationContext().getResources().getString(R.string.baseUrl);
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        // The base method returns the builder unchanged; a subclass adds its converter here,
        // before build() is called.
        builder = addConverterFactory(builder);
        try {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            // request bodies carry device identifiers and tokens
            if (BuildConfig.DEBUG) {
                // BODY logs headers and full bodies, and only in debug builds.
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            }
            // OkHttp takes the trust manager with the socket factory; it can't read it back from
            // the factory on every platform.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            SSLContext sslConfig = getSSLConfig(VellerioIPSApplication.getInstance().getApplicationContext(), tmf);
            SSLSocketFactory sslSocketFactory = sslConfig.getSocketFactory();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0])
                    .build();

            // The client must be set on the builder before build(). create() then produces an
            // implementation of the service type S from getServiceClazz().
            Call<Q> call = executeRequest(builder.client(okHttpClient).build()
                    .create(getServiceClazz()), details);
            // enqueue runs the call in the background; Retrofit later calls onResponse or
            // onFailure on this object.
            call.enqueue(this);
        } catch (Exception e) {
            // Any setup failure ends here with only a log entry, and the listener gets no
            // callback; this includes an unreadable certificate.
            Log.e(TAG, e.getMessage());
        }
    }

    abstract Call<Q> executeRequest(S service, T details);

    abstract Class<S> getServiceClazz();

    @Override
    public void onResponse(Call<Q> call, final Response<Q> response) {
        // isSuccessful means a 2xx status. Any other status, such as 404, reaches the listener as
        // onFailure(null), so a null throwable marks an HTTP error rather than a transport
        // failure.
        if (response.isSuccessful()) {
            mRequestListener.getHandler().post(new Runnable() {
                public void run() {
                    mRequestListener.onResponse(response.body());
                }
            });
        } else {
            mRequestListener.getHandler().post(new Runnable() {
                public void run() {
                    mRequestListener.onFailure(null);
                }
            });
        }

    }

    @Override
    public void onFailure(Call<Q> call, final Throwable t) {
        // Network, TLS and parsing errors arrive here with their throwable; a server outside the
        // bundled trust store fails the handshake.
        mRequestListener.getHandler().post(new Runnable() {
            public void run() {
                mRequestListener.onFailure(t);
            }
        });
    }


    Retrofit.Builder addConverterFactory(Retrofit.Builder builder) {
        return builder;
    }

    /**
     * getHandler decides which thread both callbacks run on; a null handler would throw when the
     * result is posted.
     */
    public interface RequestListener<Q> {
        void onResponse(Q response);

        Handler getHandler();

        void onFailure(Throwable throwable);
    }
}
