package nxd.cluster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.AppConfig;
import app.talk.MasterClient;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a slave, watches the master node every 10 s with a /PING of its own: masterDown is set while
 * the master does not answer /OK, and cleared when it answers again. While the master is up it
 * also sends the node's counters (/HELLO) and the queued log lines. ready is set once the slave's
 * config has followed the master's (ClusterSyncThread).
 */
public class ClusterInfo extends Thread {

	private static ClusterInfo instance = null;

	private static final int CHECK_INTERVAL = 10000;

	private Logger logger = null;
	private AppConfig config = null;

	public volatile boolean masterDown = false;
	public volatile String masterIp = "";
	public volatile boolean ready = false;

	private ClusterInfo() {
		setName("ClusterInfo");
		// A daemon thread, so this endless loop never keeps the JVM from exiting.
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		masterIp = config.masterHost;
	}

	public static synchronized ClusterInfo getInstance() {
		if (instance == null) {
			instance = new ClusterInfo();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			boolean up = ping();
			// A change of state: up while marked down, or down while marked up. Only changes are
			// logged, so a long outage gives one error line.
			if (up == masterDown) {
				masterDown = !up;
				if (masterDown) {
					logger.error("CIr, Master node down, {}:{}", masterIp, config.masterPort);
				} else {
					logger.info("CIr, Master node up, {}:{}", masterIp, config.masterPort);
				}
			}

			// Counters and queued log lines go only after a ping answered in this round, so they
			// stay queued while the master is down.
			if (up) {
				MasterClient mc = MasterClient.getInstance();
				mc.hello();
				mc.flushBuffer();
			}

			// The pause follows the work, so one round takes 10 s plus up to about 7 s of ping
			// plus the time of hello and flushBuffer.
			StringUtil.sleep(CHECK_INTERVAL);
		}
	}

	/**
	 * One /PING on a connection of its own, so that it works whatever state MasterClient's
	 * connection is in.
	 */
	private boolean ping() {
		try (Socket socket = new Socket()) {
			// masterIp is looked up again on every ping. Connecting waits at most 2 s and the
			// reply at most 5 s.
			socket.connect(new InetSocketAddress(InetAddress.getByName(masterIp), config.masterPort), 2000);
			socket.setSoTimeout(5000);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			writer.println("/PING");
			// Any other reply, or a closed stream (null), counts as down, like an exception does.
			return "/OK".equals(reader.readLine());
		} catch (Exception ex) {
			logger.debug("CIp, {}", ex.toString());
			return false;
		}
	}
}
