/*
 * Keeps one UTF-8, line-based TCP connection to the master node set in AppConfig and trades
 * slash-prefixed text commands over it. A single instance, created on first use, holds the socket,
 * reader and writer. connect opens them only when not already connected. sendLine and readResponse
 * use them and call disconnect on any failure, so the next request reconnects. The request methods
 * are synchronized on the instance, so one command-reply exchange ends before another starts. Log
 * and status entries are queued in pendingCommands and sent together by flushBuffer; when
 * ClusterInfo reports the master down, connect refuses and several methods return a fixed result.
 */
package app.talk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.AppConfig;
import app.RequestStats;
import app.dns.handler.RemoteError;
import nxd.cluster.ClusterInfo;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterClient implements MasterLink {

	private static MasterClient instance = null;

	private final boolean autoConnect = true;

	private Logger logger = null;
	private AppConfig config = null;

	private Socket socket = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;
	
	/**
	 * Holds the commands queued by addLogEntry and addStatusEntry, each already prefixed with /AL
	 * or /AS; only flushBuffer sends and clears them.
	 */
	private List<String> pendingCommands = null;
	/**
	 * The checks use size greater than this limit, so the list can reach 10001 entries. At 10000
	 * entries an add still succeeds; at 10001 it is refused.
	 */
	private final int MAX_BUF_SIZE = 10000;

	/**
	 * Set only after the socket, reader and writer have all been created, and cleared by
	 * disconnect; connect uses it to decide whether to open a new socket.
	 */
	private boolean connected = false;

	private MasterClient() {
		super();
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		pendingCommands = new ArrayList<String>();
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized MasterClient getInstance() {
		if (instance==null) {
			instance = new MasterClient();
		}
		return instance;
	}

	@Override
	public boolean connect() {
		// With the master marked down no socket is attempted, and callers take their failure path.
		if (ClusterInfo.getInstance().masterDown) return false;

		if (!connected) {
			try {
				socket = new Socket();
				// The host name is resolved on every connect, and the connect waits at most 2000
				// ms.
				socket.connect(new InetSocketAddress(
						InetAddress.getByName(config.masterHost),
						config.masterPort), 2000);
				reader = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Autoflush is on, so each println reaches the socket at once; request methods
				// read the reply right after sending.
				writer = new PrintWriter(new OutputStreamWriter(
						socket.getOutputStream(), StandardCharsets.UTF_8), true);
			} catch (Exception ex) {
				logger.error("NTo, {}", ex.toString());
				// connected stays false, so the next call tries again with a fresh socket.
				return false;
			}
			connected = true;
		}

		return true;
	}

	@Override
	public void disconnect() {
		if (!connected) return;

		// Errors from closing are ignored, and connected is cleared in any case so the next
		// connect starts over.
		try {
			reader.close();
			writer.close();
			socket.close();
		} catch (Exception ex) {

		}

		connected = false;
	}


	@Override
	public boolean isAlive() {
		// Always true, so the isAlive checks in TalkCommands never close this connection.
		return true;
	}

	@Override
	public boolean sendLine(String line) {

		logger.debug("NTpL, {}", line);

		try {
			// PrintWriter swallows I/O errors rather than throwing, so its error flag is checked.
			writer.println(line);
			if (writer.checkError()) throw new java.io.IOException("write failed");
		} catch (Exception ex) {
			logger.error("NTpL, {}", ex.toString());
			// Closing here makes the next request reconnect instead of writing to a broken stream.
			disconnect();
			return false;
		}

		return true;
	}


	@Override
	public String readResponse() {

		String msg = null;

		try {
			msg = reader.readLine();
			// A null line means the master closed the stream; the caller gets null, and the next
			// request reconnects.
			if (msg == null) disconnect();
		} catch (Exception ex) {
			logger.error("NTrL, {}", ex.toString());
			disconnect();
		}

		if (!StringUtil.isEmpty(msg)) {
			logger.debug("NTrL, {}", msg);
		}

		return msg;
	}

	/**
	 * Returns true only for an exact /OK reply. Any failure to connect, send or read gives false,
	 * while a successful exchange leaves the connection open.
	 */
	public synchronized boolean ping() {
		// Local
		String reply = null;
		// Code
		if (connect() && sendLine("/PING")) {
			reply = readResponse();
		} else {
			// Reached when connect or sendLine failed; after a failed send this disconnect finds
			// nothing open and does nothing.
			disconnect();
		}

		return (reply!=null && reply.equals("/OK"));
	}

	/**
	 * Reports the four RequestStats counters in one line and returns the raw reply, or null on any
	 * failure.
	 */
	public synchronized String hello() {
		// Local
		String request = null;
		String reply = null;
		RequestStats stats = RequestStats.getInstance();
		// Code
		request = String.format("/HELLO %s %s %s %s",
				stats.getRequestCount(),
				stats.getBlockCount(),
				stats.getUserCount(),
				stats.getCltIpCount());
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	public synchronized String requestBlacklist() {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = "/BLT";
		// Same exchange as hello with a fixed command; the reply is returned unparsed, or null on
		// failure.
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	public synchronized String fetchRlfStatus() {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = "/RLF";
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	public synchronized String fetchRzfStatus() {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = "/RZF";
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	/**
	 * Any reply other than exactly /TRUE, null included, counts as offline.
	 */
	public synchronized boolean isSessionOnline(String userName) {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = String.format("/ISS %s", userName);
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return (reply!=null && reply.equals("/TRUE"));
	}

	public synchronized String requestBwo() {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = "/BWO";
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	/**
	 * TalkCommands does the exchange; holding this lock keeps its connect, send and read steps
	 * from mixing with other requests on the socket.
	 */
	@Override
	public synchronized boolean login(String cltIp, String userName) {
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

	public synchronized boolean addRemoteError(RemoteError remoteError) {
		// Local
		String request = null;
		boolean success = false;
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTaE, We don't add it as master node down.");
			// Treated as done while the master is down, so callers do not retry.
			return true;
		}

		logger.debug("NTaE, Adding remote error, {}", remoteError.toString());
		// add Remote Error
		request = "/AE " + remoteError.toLine();
		// No reply is read, so success means only that the line was written.
		if (connect() && sendLine(request)) {
			success = true;
		} else {
			disconnect();
		}

		return success;
	}

	public synchronized int addQuery(String candidate) {
		// Local
		String request = null;
		String reply = null;
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTaQC, We don't add it as master node down.");
			// 0 is returned while the master is down, with no request sent.
			return 0;
		}

		// Add candidate
		request = String.format("/AQ %s", candidate);
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		// A null or unparsable reply goes through StringUtil.toInt; a failed send has reply
		// null.
		return StringUtil.toInt(reply);
	}

	public synchronized int queryTotalCount(String candidate) {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = String.format("/QTC %s", candidate);
		// There is no masterDown check here, but connect returns false in that case, so the result
		// comes from StringUtil.toInt(null).
		if (connect() && sendLine(request)) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return StringUtil.toInt(reply);
	}

	/**
	 * Sends all buffered commands once a connection is made. Sending
	 * stops at the first failed line; the buffer is kept when the
	 * connection cannot be made.
	 */
	public synchronized void flushBuffer() {
		// Local
		boolean isConnectionError = false;
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTf, We just flush it as master node down.");
			// While the master is down the queue is dropped, not kept for later.
			pendingCommands.clear();
			return;
		}

		if (pendingCommands.isEmpty()) return;

		if (connect()) {
			for (String line : pendingCommands) {
				if (!sendLine(line)) {
					isConnectionError = true;
					break;
				}
			}

			// Cleared even after a failed send. For example, with five queued lines and the third
			// failing, two are sent and all five are removed.
			pendingCommands.clear();
		} else {
			isConnectionError = true;
		}

		if (isConnectionError) {
			disconnect();
		}
	}


	public synchronized void addLogEntry(String logEntry) {
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTaL, We don't add it as master node down.");
			return;
		}

		// Entries are refused rather than evicted once the queue is over the limit.
		if (pendingCommands.size()>MAX_BUF_SIZE) {
			logger.error("NTaL, MAX_BUF_SIZE exceeded!");
			return;
		}

		pendingCommands.add(String.format("/AL %s", logEntry));
	}

	public synchronized void addStatusEntry(String statusEntry) {
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTaS, We don't add it as master node down.");
			return;
		}

		if (pendingCommands.size()>MAX_BUF_SIZE) {
			logger.error("NTaS,MAX_BUF_SIZE exceeded!");
			return;
		}

		pendingCommands.add(String.format("/AS %s", statusEntry));
	}

	public synchronized String getNodeDetails() {

		String reply = null;
		// Code
		if (connect() && sendLine("/GND")) {
			reply = readResponse();
		} else {
			disconnect();
		}

		return reply;
	}

	public synchronized boolean acquireLock(String lockName) {

		// Local
		boolean locked = false;
		// Code
		if (connect() && sendLine("/ACQ " + lockName)) {
			// True means only that the line was written; the master's reply is not read.
			locked = true;
		} else {
			disconnect();
		}

		return locked;
	}

	@Override
	public synchronized RemoteError findRemoteError(String host, String qt) {
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			// While the master is down the lookup is answered locally with a RemoteError built
			// from host and qt.
			return RemoteError.of(host, qt);
		}

		return TalkCommands.findRemoteError(this, host, qt);
	}

	@Override
	public synchronized String findUser(String name) {
		// Code
		if (ClusterInfo.getInstance().masterDown) {
			logger.debug("NTfU, We don't find it as master node down.");
			// An empty string is returned while the master is down, whereas a failed exchange in
			// TalkCommands.findUser gives null.
			return "";
		}

		return TalkCommands.findUser(this, name);
	}

	/**
	 * Sends /LT with the client IP and user name; the connection is
	 * always closed afterwards.
	 *
	 * @return true if the master node replied /OK
	 */
	public synchronized boolean refreshLocation(String cltIp, String userName) {

		// Local
		String ipAddress = cltIp;
		String reply = null;
		boolean refreshed = false;
		// Code
		if (ipAddress.startsWith("0:0:0:0:0:0:0:1")) {
			ipAddress = "127.0.0.1";
		}

		if (connect() && sendLine(String.format("/LT %s %s", ipAddress, userName))) {
			reply = readResponse();
		}
		disconnect();

		if (reply!=null && reply.equals("/OK")) {
			refreshed = true;
		} else {
			refreshed = false;
		}

		return refreshed;
	}

}
