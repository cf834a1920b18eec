/*
 * Keeps one socket to this node's loopback listener, shared by every caller in the process.
 * connect opens it and its streams, and sendLine and readResponse move single lines over it. Each
 * login, lookup or invalidate call hands this object to TalkCommands, which does the exchange
 * through those two methods. A failed write or a missing reply closes the connection, and the next
 * connect opens a fresh one.
 */
package app.talk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.AppConfig;
import app.dns.handler.RemoteError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The talk link of this node's own pages (the DAOs' masterLink) to its LocalListener on
 * 127.0.0.1, port AppConfig.localPort. One connection, kept between requests; every request is
 * synchronized, so a request and its reply stay together.
 */
public class LocalClient implements MasterLink {

	private static LocalClient instance = null;

	private Logger logger = null;
	private AppConfig config = null;

	private Socket socket = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;
	private boolean connected = false;

	private LocalClient() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	public static synchronized LocalClient getInstance() {
		if (instance == null) {
			instance = new LocalClient();
		}
		return instance;
	}

	@Override
	public synchronized boolean connect() {
		// Repeated calls reuse the open socket; a failed attempt leaves connected false, so the
		// next call tries again.
		if (connected) return true;

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress("127.0.0.1", config.localPort), 2000);
			// The listener answers at once; a stalled one must not hold the pages for long.
			socket.setSoTimeout(10000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		} catch (Exception ex) {
			logger.error("LCc, {}", ex.toString());
			return false;
		}
		connected = true;
		return true;
	}

	@Override
	public synchronized void disconnect() {
		if (!connected) return;

		try {
			socket.close();
		} catch (Exception ex) {
		}
		connected = false;
	}

	@Override
	public synchronized boolean sendLine(String msg) {
		logger.debug("LCsL, {}", msg);
		// Requires a successful connect first, since writer is null until then; PrintWriter hides
		// IOExceptions, so checkError is the only sign that the write failed.
		writer.println(msg);
		if (writer.checkError()) {
			disconnect();
			return false;
		}
		return true;
	}

	@Override
	public synchronized String readResponse() {
		String msg = null;
		try {
			msg = reader.readLine();
		} catch (Exception ex) {
			logger.error("LCrR, {}", ex.toString());
		}

		// A null covers end of stream and any caught read error, including the 10 s timeout;
		// dropping the link then keeps a late reply from being read as the answer to the next
		// request.
		if (msg == null) disconnect();
		return msg;
	}

	@Override
	public boolean isAlive() {
		return connected;
	}

	@Override
	public synchronized boolean login(String cltIp, String userName) {
		// Holding the lock across TalkCommands keeps its send and read as one exchange; the nested
		// synchronized calls reenter the same monitor.
		return TalkCommands.login(this, cltIp, userName);
	}

	@Override
	public synchronized boolean loginAlt(String cltIp, String userName) {
		return TalkCommands.loginAlt(this, cltIp, userName);
	}

	@Override
	public synchronized boolean logout(String userName) {
		return TalkCommands.logout(this, userName);
	}

	@Override
	public synchronized boolean loginByToken(String token, String passwd) {
		return TalkCommands.loginByToken(this, token, passwd);
	}

	@Override
	public synchronized void invalidate(String table) {
		TalkCommands.invalidate(this, table);
	}

	@Override
	public synchronized RemoteError findRemoteError(String host, String qt) {
		return TalkCommands.findRemoteError(this, host, qt);
	}

	@Override
	public synchronized String findUser(String cltIp) {
		return TalkCommands.findUser(this, cltIp);
	}
}
