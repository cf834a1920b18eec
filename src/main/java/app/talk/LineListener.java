package app.talk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of the talk link (MasterLink): accepts TCP connections and reads one request
 * per line, UTF-8, each connection in its own thread. A request is answered with one line where
 * the client reads one, and with nothing where it reads none (/LO, /AE, /AL, /AS, /ACQ, /INV).
 */
abstract class LineListener extends Thread {

	protected Logger logger = null;
	protected AppConfig config = null;

	private String bindHost = null;
	private int port = 0;

	LineListener(String name, String bindHost, int port) {
		setName(name);
		// Daemon, so an open listener never keeps the JVM running.
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		this.bindHost = bindHost;
		this.port = port;
	}

	/**
	 * Serves one request line; false for a command this listener does not serve.
	 */
	protected abstract boolean handle(String cmd, String line, PrintWriter writer, String peerIp);

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket()) {
			// Reuse must be set before bind to take effect; it lets a restart bind the port while
			// old connections are still closing.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(bindHost), port));
			logger.info("LLr, {} listening on {}:{}", getName(), bindHost, port);

			while (true) {
				Socket socket = server.accept();
				// The worker is named after the peer's port, e.g. "LocalListener-51234".
				Thread worker = new Thread(() -> serve(socket), getName() + "-" + socket.getPort());
				worker.setDaemon(true);
				worker.start();
			}
		} catch (Exception ex) {
			logger.error("LLr, {} on {}:{}, {}", getName(), bindHost, port, ex.toString());
		}
	}

	private void serve(Socket socket) {
		// Read before the try so that the catch can still log the peer.
		String peerIp = socket.getInetAddress().getHostAddress();

		try (Socket s = socket;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(
						s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines get no answer.
				if (line.isEmpty()) continue;

				logger.debug("LLs, {}, {}", peerIp, line);
				String cmd = line.split("\\s+", 2)[0];
				// An unknown command gets no reply line, so a client waiting for one blocks until
				// its own timeout.
				if (!handle(cmd, line, writer, peerIp)) {
					logger.error("LLs, Unknown command from {}, {}", peerIp, line);
				}
			}
		} catch (Exception ex) {
			// Debug only, since a client dropping the connection is the ordinary end.
			logger.debug("LLs, {}, {}", peerIp, ex.toString());
		}
	}

	/**
	 * The login lines that every listener serves: /PING, /L, /LM, /LO, /U, /FU.
	 */
	protected boolean handleLogin(String cmd, String line, PrintWriter writer) {
		switch (cmd) {
		case "/PING":
			writer.println("/OK");
			return true;
		case "/L":
			TalkCommands.handleLogin(logger, line, writer);
			// Forwarded after the local login has answered the client.
			forwardLogin(line);
			return true;
		case "/LM":
			handleLoginAlt(line, writer);
			return true;
		case "/LO":
			TalkCommands.handleLogout(logger, line);
			if (forwards()) MasterClient.getInstance().logout(arg(line));
			return true;
		case "/U":
			TalkCommands.handleUserCheck(line, writer);
			return true;
		case "/FU":
			TalkCommands.handleFindUser(line, writer);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The lines of the local link besides the logins: /E, /LK, /INV.
	 */
	protected boolean handleLocal(String cmd, String line, PrintWriter writer) {
		switch (cmd) {
		case "/E":
			TalkCommands.handleErrorQuery(line, writer);
			return true;
		case "/LK":
			handleLoginByToken(line, writer);
			return true;
		case "/INV":
			ClientService.getInstance().reload(arg(line));
			return true;
		default:
			return false;
		}
	}

	/**
	 * "/LM <ip> <md5 of the lower-case user name>": the login of the user with that name.
	 */
	private void handleLoginAlt(String line, PrintWriter writer) {
		// kv[0] is the IP and kv[1] the hash; a line without the hash answers /ERR.
		String[] kv = arg(line).split("\\s+", 2);
		String userName = kv.length == 2 ? ClientService.getInstance().findNameByMd5(kv[1]) : null;
		if (userName == null) {
			logger.error("LLhLA, No user for {}", line);
			writer.println("/ERR");
			return;
		}

		// Rebuilt as a plain /L line so that it takes the same login and forwarding path.
		String loginLine = "/L " + kv[0] + " " + userName;
		TalkCommands.handleLogin(logger, loginLine, writer);
		forwardLogin(loginLine);
	}

	/**
	 * "/LK <token> <passwd>": the user with that token and password gets a session keyed by the
	 * token.
	 */
	private void handleLoginByToken(String line, PrintWriter writer) {
		String[] kv = arg(line).split("\\s+", 2);
		String userName = kv.length == 2 ? ClientService.getInstance().findNameByToken(kv[0], kv[1]) : null;
		if (userName == null) {
			logger.error("LLhLT, No user for the token {}", kv[0]);
			writer.println("/ERR");
			return;
		}

		// The token stands where /L has the IP, so the session is keyed by the token.
		String loginLine = "/L " + kv[0] + " " + userName;
		TalkCommands.handleLogin(logger, loginLine, writer);
		forwardLogin(loginLine);
	}

	/**
	 * A slave hands the logins made on it to the master; the master's own listener does not.
	 */
	protected boolean forwards() {
		return config.isSlaveNode;
	}

	private void forwardLogin(String loginLine) {
		if (!forwards()) return;

		// "/L <ip> <user>" gives the IP and the rest as the user name, spaces kept.
		String[] kv = arg(loginLine).split("\\s+", 2);
		if (kv.length == 2) {
			MasterClient.getInstance().login(kv[0], kv[1]);
		}
	}

	/**
	 * Everything after the command word.
	 */
	protected static String arg(String line) {
		// "/LO  user1 " gives "user1"; a bare command gives "".
		String[] kv = line.split("\\s+", 2);
		return kv.length == 2 ? kv[1].trim() : "";
	}
}
