/*
 * Stand-in for the secure-network SDK's SSL socket factory: it hands on to the JDK's own TLS socket
 * factory, and its strict host name verifier accepts a host only when the server certificate names it
 * in its subject alternative names (a wildcard covers exactly one leftmost label, never an IP address).
 */
package com.huawei.secure.android.common.ssl;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SecureSSLSocketFactory extends SSLSocketFactory {
    private static final int SAN_DNS = 2;

    private static final int SAN_IP = 7;

    public static final HostnameVerifier STRICT_HOSTNAME_VERIFIER = SecureSSLSocketFactory::verifyStrict;

    private static SecureSSLSocketFactory sInstance;

    private final SSLSocketFactory mDelegate;

    private SecureSSLSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    public static synchronized SecureSSLSocketFactory getInstance(Context context) throws GeneralSecurityException {
        if (sInstance == null) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The context goes unused, and init gets null key and trust managers, so the JDK
            // defaults and the system CA store decide trust; the SDK's own factory instead loads
            // its bundled CA store through the context and checks peers with its own trust
            // manager.
            sslContext.init(null, null, null);
            sInstance = new SecureSSLSocketFactory(sslContext.getSocketFactory());
        }
        return sInstance;
    }

    private static boolean verifyStrict(String host, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            Collection<List<?>> names = ((X509Certificate) chain[0]).getSubjectAlternativeNames();
            if (names == null || host == null) {
                return false;
            }
            String target = host.toLowerCase(Locale.ROOT);
            boolean isIp = target.indexOf(':') >= 0 || target.matches("[0-9.]+");
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                String value = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                if (isIp ? type == SAN_IP && value.equals(target) : type == SAN_DNS && matchesDns(target, value)) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException | ClassCastException e) {
            return false;
        }
        return false;
    }

    private static boolean matchesDns(String host, String pattern) {
        if (!pattern.startsWith("*.")) {
            return host.equals(pattern);
        }
        int dot = host.indexOf('.');
        return dot > 0 && host.substring(dot).equals(pattern.substring(1)) && pattern.indexOf('.', 2) > 0;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return mDelegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mDelegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mDelegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }
}
