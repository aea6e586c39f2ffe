package com.huawei.android.hicloud.sync.ssl;

import android.content.Context;

import com.huawei.android.hicloud.sync.util.SyncLog;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Applies the secure SSL socket factory and strict hostname verification to HTTPS connections.
 */
public class SslSocketHelper {
    private static final String TAG = "SecureNetSSLSocketFactory";

    /**
     * Sets the secure socket factory and strict hostname verifier on an HTTPS connection;
     * other connections are left unchanged. Errors are only logged.
     *
     * @param context context used to create the socket factory
     * @param conn connection to configure
     */
    public static void applySecureSsl(Context context, HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            try {
                // If creating the factory throws, neither the factory nor the verifier is set. The
                // connection then proceeds with its previous settings.
                SSLSocketFactory factory = getSslSocketFactory(context);
                ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
                ((HttpsURLConnection) conn).setHostnameVerifier(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            } catch (IOException | GeneralSecurityException | IllegalAccessException e) {
                // The caller is not told of the failure and cannot tell a configured connection
                // from an unconfigured one.
                SyncLog.e(TAG, "SSLSocketFactory error:" + e.getMessage());
            }
        }
    }

    /**
     * Unlike applySecureSsl, this lets every creation error reach the caller.
     */
    public static SSLSocketFactory getSslSocketFactory(Context context) throws IOException, GeneralSecurityException,
        IllegalAccessException {
        return SecureSSLSocketFactory.getInstance(context);
    }
}
