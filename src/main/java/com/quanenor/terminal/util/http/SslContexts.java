/*
 * Builds one TLS SSLContext whose trust manager accepts server certificates that chain to any of
 * four CA certificates bundled in the Android app assets, and falls back to the platform's default
 * trust store when they do not. getSslContext builds the context on first use and caches it in a
 * static field. createSslContext wraps the combined trust manager from createCombinedTrustManager,
 * which pairs the asset-backed manager from createCaTrustManager with the system one from
 * createDefaultTrustManager. HttpUtil's HTTPS methods take their socket factory from this context.
 */
package com.quanenor.terminal.util.http;

import com.quanenor.terminal.app.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslContexts {

    /**
     * Asset paths are read in array order, and each index becomes the keystore alias, so "ca0" is
     * the first entry. A path added here becomes trusted when the context is built.
     */
    private static final String[] caCertPaths = {
            "cert/ca-sectigo-tiskelcloud.crt",
            "cert/ca-rapidssl-tiskelcloud.crt",
            "cert/ca-self-signed-tiskelcloud.crt",
            "cert/ca-nazwapl-quanenor.crt"
    };

    /**
     * Built lazily by getSslContext and reused after that; if building throws, the field stays
     * null and the next call tries again.
     */
    private static SSLContext cachedContext = null;

    private static SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        X509TrustManager tm = createCombinedTrustManager();
        TrustManager[] trustManagers = new TrustManager[]{ tm };

        SSLContext ctx;
        ctx = SSLContext.getInstance("TLS");
        // Passing no key managers means no client certificate is offered, and the null
        // SecureRandom lets the provider use its default.
        ctx.init(null, trustManagers, null);

        return ctx;
    }

    private static X509TrustManager createCombinedTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        X509TrustManager defaultTm = createDefaultTrustManager();
        X509TrustManager caTm = createCaTrustManager();

        X509TrustManager tm = new X509TrustManager(){

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTm.checkClientTrusted(chain, authType);
            }

            // The bundled CAs are tried first, and the system trust store is consulted only if
            // they reject the chain. A chain passes if either one accepts it; otherwise the system
            // store's CertificateException reaches the caller.
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try{
                    caTm.checkServerTrusted(chain, authType);
                }catch(CertificateException e2){
                    defaultTm.checkServerTrusted(chain, authType);
                }
            }

            // Reports only the system issuers, not the bundled CAs.
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTm.getAcceptedIssuers();
            }
        };

        return tm;
    }

    private static X509TrustManager createCaTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Load CAs from assets
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and null password creates an empty keystore, which the
        // bundled certificates are then added to.
        keyStore.load(null, null);

        for (int i=0; i<caCertPaths.length; i++) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            // A missing asset file throws IOException here, which aborts the whole context build.
            InputStream caInput = MyApplication.getInstance().getAssets().open(caCertPaths[i]);
            try {
                ca = cf.generateCertificate(caInput);
                String caName = "ca" + i + "=" + ((X509Certificate) ca).getSubjectDN();
            } finally {
                caInput.close();
            }
            keyStore.setCertificateEntry("ca"+i, ca);
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Pick the X509 trust manager backed by our KeyStore
        TrustManager tms[] = tmf.getTrustManagers();
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager)tm;
            }
        }

        // Returns null when the factory supplies no X509TrustManager.
        return null;
    }

    private static X509TrustManager createDefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException {

        // Create a TrustManager with default keystore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trusted certificates.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Returns null when the factory supplies no X509TrustManager.
        return null;
    }

    /**
     * The first call reads the certificate assets and builds the context, and checked exceptions
     * from that build reach the caller.
     */
    public static SSLContext getSslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (cachedContext == null) cachedContext = createSslContext();
        return cachedContext;
    }
}
