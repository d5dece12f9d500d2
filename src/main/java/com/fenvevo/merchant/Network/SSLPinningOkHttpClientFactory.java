package com.fenvevo.merchant.Network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp client the SDK talks to its back end with. It pins certificates: a server is trusted only
 * when its chain leads to one of the X.509 certificates in the app's assets folder {@value #CERTIFICATES_DIR},
 * not to the system's CAs. With no certificate there, no TLS server is trusted.
 */
public class SSLPinningOkHttpClientFactory {

    static final String CERTIFICATES_DIR = "pinned-cert";

    public static OkHttpClient get(Context context) throws GeneralSecurityException, IOException {
        final X509TrustManager trustManager = createPinnedTrustManager(context);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);

        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .build();
    }

    private static X509TrustManager createPinnedTrustManager(Context context) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        final String[] files = context.getAssets().list(CERTIFICATES_DIR);
        if (files != null) {
            for (String file : files) {
                try (InputStream input = context.getAssets().open(CERTIFICATES_DIR + "/" + file)) {
                    final Certificate certificate = certificateFactory.generateCertificate(input);
                    keyStore.setCertificateEntry(file, certificate);
                }
            }
        }

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager");
    }
}
