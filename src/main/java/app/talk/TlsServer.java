package app.talk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLServerSocketFactory;

import app.AppConfig;
import app.dns.handler.RequestQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS over TLS (RFC 7858) on AppConfig.tlsPort, with the keystore of the javax.net.ssl system
 * properties that Main sets. Accepted connections wait in socketQueue for a SockHandler, which
 * reads one length-prefixed query into the request queue; the answer goes back on the same
 * connection, which is then closed.
 */
public class TlsServer extends Thread {

	final Logger logger;
	final AppConfig config;
	final RequestQueue requestQueue;
	/**
	 * Unbounded, so put never waits and accept is never held up by busy handlers.
	 */
	final BlockingQueue<Socket> socketQueue = new LinkedBlockingQueue<>();

	// Seconds a connection may wait for its query.
	final int timeout = 10;
	private final int handlerCount = 10;

	public TlsServer(RequestQueue requestQueue) {
		setName("TlsServer");
		this.logger = LoggerFactory.getLogger(getClass());
		this.config = AppConfig.getInstance();
		this.requestQueue = requestQueue;
	}

	@Override
	public void run() {
		// At most 128 connections wait in the backlog before accept takes them.
		try (ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(
				config.tlsPort, 128, InetAddress.getByName(config.bindAddress))) {
			logger.info("TSr, DNS over TLS on {}.", config.tlsPort);

			// The handlers start only after the bind succeeds.
			for (int i = 0; i < handlerCount; i++) {
				new SockHandler(this, i).start();
			}

			for (;;) {
				Socket socket = server.accept();
				// Only queued here; the TLS handshake runs on first I/O in a handler, so a slow
				// client does not hold up accept.
				socketQueue.put(socket);
			}
		} catch (Exception ex) {
			// Any error ends the accept loop and closes the server socket.
			logger.error("TSr, {}", ex.toString());
		}
	}
}
