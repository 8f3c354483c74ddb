/*
 * Builds one shared TLS context from a BKS keystore in the app's raw resources. The same keystore
 * supplies both the key managers and the trust managers. GDSocketManager's constructor calls
 * start, which replaces the static fields, and handleStartConnection reads sslContext to create
 * wss sockets.
 */
package com.calvitix.networkclient.websocket;

import android.content.Context;

import com.calvitix.networkclient.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {
    public static SSLContext sslContext;
    public static KeyManagerFactory kmf;
    public static TrustManagerFactory tmf;
    /**
     * Any failure is only printed, so sslContext may keep its earlier value or stay null. The
     * stream is closed in every case.
     */
    public static void start(Context context) {
        InputStream caInput = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            caInput = context.getResources().openRawResource(R.raw.staravalabskeystore);
            keyStore.load(caInput, "KEYSTORE_PASSWORD".toCharArray());

//            Create a KeyManager from our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            SSLManager.kmf = KeyManagerFactory.getInstance(tmfAlgorithm);
            SSLManager.kmf.init(keyStore,  "KEYSTORE_PASSWORD".toCharArray());
//          Create a TrustManager that trusts the CAs in our KeyStore
            SSLManager.tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            SSLManager.tmf.init(keyStore);

            SSLManager.sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the platform choose its default source of randomness.
            SSLManager.sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
