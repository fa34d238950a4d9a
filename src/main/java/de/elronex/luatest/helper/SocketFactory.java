/*
 * Wraps a TLS socket factory. Its trust managers come from the CA certificates in the options'
 * stream or, when no stream is set, from the platform's default trust store. The constructor does
 * all the setup once. Every createSocket overload and both cipher-suite getters pass straight
 * through to the built factory. Options are set fluently before construction and read only in the
 * constructor.
 */
package de.elronex.luatest.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets for the MQTT clients. They trust the CA certificates of the options' stream, or the
 * system's trust when no CA is given.
 */
public class SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public static class SocketFactoryOptions {
        /**
         * Left null unless set, which selects the platform trust store.
         */
        private InputStream caInputStream;

        public SocketFactoryOptions withCaInputStream(InputStream stream) {
            this.caInputStream = stream;
            return this;
        }
    }

    public SocketFactory(SocketFactoryOptions options) throws KeyStoreException, NoSuchAlgorithmException,
            IOException, KeyManagementException, CertificateException, UnrecoverableKeyException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (options.caInputStream != null) {
            KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty key store, which has to happen before any entry
            // can be set.
            caKeyStore.load(null, null);
            int i = 0;
            // Every certificate in the stream is added, not just the first, under the aliases ca0,
            // ca1 and so on; a stream holding two certificates gives ca0 and ca1.
            for (Certificate ca : CertificateFactory.getInstance("X.509").generateCertificates(options.caInputStream)) {
                caKeyStore.setCertificateEntry("ca" + i++, ca);
            }
            // With a CA stream, only those certificates are trusted; the system CAs are not added
            // to this store.
            tmf.init(caKeyStore);
        } else {
            // The cast picks the KeyStore overload, and null there means the default trust store.
            tmf.init((KeyStore) null);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered; a null random source uses the
        // default one.
        context.init(null, tmf.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
