/*
 * Checks SslSocketHelper.applySecureSsl on two connections. An HTTPS connection must get the
 * shared SecureSSLSocketFactory instance and its strict hostname verifier, and a plain HTTP
 * connection must pass through without error.
 */
package com.huawei.android.hicloud.sync.ssl;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.huawei.secure.android.common.ssl.SecureSSLSocketFactory;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SslSocketHelperTest {
    @Test
    public void httpsConnectionGetsSecureFactoryAndStrictVerifier() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // openConnection only builds the connection object; nothing is sent until it connects,
        // which this test never does.
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://example.com/sync").openConnection();

        SslSocketHelper.applySecureSsl(context, conn);

        // assertSame requires the very instance that getInstance returns, so a newly built factory
        // would fail.
        assertSame(SecureSSLSocketFactory.getInstance(context), conn.getSSLSocketFactory());
        assertSame(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER, conn.getHostnameVerifier());
    }

    @Test
    public void plainHttpConnectionIsLeftAlone() throws Exception {
        // A plain connection can't take a socket factory: any attempt would throw here.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://example.com/sync").openConnection();

        SslSocketHelper.applySecureSsl(RuntimeEnvironment.getApplication(), conn);
    }
}
