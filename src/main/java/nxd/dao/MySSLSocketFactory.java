/*
 * Wraps one TLS socket factory whose context is built with the nested trust manager and no key
 * manager, so no client certificate is offered; getDefault builds the single instance lazily, and
 * every cipher-suite and createSocket override passes straight through to that wrapped factory.
 */
package nxd.dao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The socket factory that LdapAgent names for LDAPS when no certificate CN is set: it takes the
 * server's certificate as it comes, without checking its issuer or host name.
 * JNDI loads it by name and calls getDefault().
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private static MySSLSocketFactory instance = null;

	private final SSLSocketFactory factory;

	private MySSLSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate; a null SecureRandom lets the platform
			// pick its default source.
			ctx.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
			factory = ctx.getSocketFactory();
		} catch (Exception ex) {
			// getDefault declares no checked exceptions, so a failure while building the context
			// is rethrown unchecked from the first getDefault call.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Returns SocketFactory to match the static getDefault signature that the lookup by name
	 * expects; synchronized keeps concurrent first calls from building two instances.
	 */
	public static synchronized SocketFactory getDefault() {
		if (instance == null) {
			instance = new MySSLSocketFactory();
		}
		return instance;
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
		// The socket comes back unconnected, so the caller connects later with its own timeout.
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes s.
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * An extended trust manager, so that JSSE adds no host name check of its own.
	 */
	private static class AcceptAllTrustManager extends X509ExtendedTrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array, not null, so callers that iterate the accepted issuers simply see
			// none.
			return new X509Certificate[0];
		}
	}
}
