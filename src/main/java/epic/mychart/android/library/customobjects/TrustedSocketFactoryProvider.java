package epic.mychart.android.library.customobjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for HTTPS connections to the portal, when the app restricts the certificates
 * it trusts. With no such restriction set there is none, and connections use the platform's
 * default trust.
 */
public class TrustedSocketFactoryProvider extends SSLSocketFactory {

    private static TrustedSocketFactoryProvider sInstance;

    private final SSLSocketFactory mDelegate;

    public TrustedSocketFactoryProvider(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    /**
     * @return the factory set for the app, or null to use the platform's default
     */
    public static synchronized TrustedSocketFactoryProvider getInstance() {
        return sInstance;
    }

    public static synchronized void setInstance(TrustedSocketFactoryProvider instance) {
        sInstance = instance;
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
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }
}
