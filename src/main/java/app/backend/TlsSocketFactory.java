/*
 * Delegates socket creation to a TLS SSLContext and adjusts each socket before returning it. The
 * no-argument constructor sets up the context with the platform's default managers; the other
 * takes the given key and trust managers, as ApiClient.configureTls passes them. Every
 * createSocket overload runs its socket through enableAllProtocols. That turns on each supported
 * protocol whose name does not start with SSL and resets cipher suites to the context's defaults.
 */
package app.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this.initContext(null, null, null);
    }

    public TlsSocketFactory(
            KeyManager[] km,
            TrustManager[] tm,
            SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        this.initContext(km, tm, random);
    }

    private Socket enableAllProtocols(Socket ss) {
        // Sockets that are not SSLSockets are returned unchanged.
        if (ss instanceof SSLSocket) {
            String[] allProtocols = ((SSLSocket) ss).getSupportedProtocols();
            // For example supported {SSLv3, TLSv1, TLSv1.2} leaves {TLSv1, TLSv1.2} enabled, so
            // protocols the socket supports but had turned off are switched on.
            List<String> tlsProtocols = new ArrayList<String>(allProtocols.length);
            for (String protocol : allProtocols) {
                if (!protocol.toUpperCase(java.util.Locale.ENGLISH).startsWith("SSL")) {
                    tlsProtocols.add(protocol);
                }
            }
            // If every supported protocol starts with SSL, the socket's enabled list is left as it
            // was instead of being set to nothing.
            if (!tlsProtocols.isEmpty()) {
                ((SSLSocket) ss).setEnabledProtocols(tlsProtocols.toArray(new String[0]));
            }
            String[] ciphers = this.sslContext.getSocketFactory().getDefaultCipherSuites();
            ((SSLSocket) ss).setEnabledCipherSuites(ciphers);
        }
        return ss;
    }

    private void initContext(KeyManager[] km, TrustManager[] tm, SecureRandom random)
            throws KeyManagementException, NoSuchAlgorithmException {
        this.sslContext = SSLContext.getInstance("TLS");
        // Null managers or random make the context use the installed provider's defaults.
        this.sslContext.init(km, tm, random);
    }

    @Override
    public Socket createSocket(String address, int port) throws IOException {
        return enableAllProtocols(this.sslContext.getSocketFactory().createSocket(address, port));
    }

    @Override
    public Socket createSocket(String address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableAllProtocols(this.sslContext.getSocketFactory()
                .createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return enableAllProtocols(this.sslContext.getSocketFactory().createSocket(address, port));
    }

    @Override
    public Socket createSocket(
            InetAddress address,
            int port,
            InetAddress localAddress,
            int localPort) throws IOException {
        return enableAllProtocols(this.sslContext
                .getSocketFactory()
                .createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket ss, String host, int port, boolean autoClose)
            throws IOException {
        // This layered form wraps an already connected plain socket, which is how OkHttp starts
        // TLS on its connections.
        return enableAllProtocols(this.sslContext
                .getSocketFactory()
                .createSocket(ss, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.sslContext.getSocketFactory().getSupportedCipherSuites();
    }
}
