package app.talk;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.AppConfig;
import app.dns.handler.ErrorStore;
import app.dns.handler.RemoteError;
import nxd.util.DateUtils;

/**
 * The master node's side of MasterClient, on AppConfig.bindAddress, port AppConfig.masterPort.
 * It serves the login lines and /E, /LK, /INV as every node does, and the slaves' lines: /HELLO,
 * /BLT, /RLF, /RZF, /ISS, /BWO, /AE, /AQ, /QTC, /AL, /AS, /GND, /ACQ, /LT.
 */
public class NodeListener extends LineListener {

	private static NodeListener instance = null;

	// Slave IP -> its last /HELLO: time and counters.
	private Map<String, String> nodes = new TreeMap<String, String>();
	// /AQ candidates and how often the nodes added them.
	private Map<String, Integer> queryCounts = new HashMap<String, Integer>();
	// A slave not heard from yet counts from the listener's start.
	private final String startTime = DateUtils.formatNow("yyyyMMddHHmm");

	private NodeListener() {
		super("NodeListener", AppConfig.getInstance().bindAddress, AppConfig.getInstance().masterPort);
	}

	public static synchronized NodeListener getInstance() {
		if (instance == null) {
			instance = new NodeListener();
		}
		return instance;
	}

	/** True when the slave has sent no /HELLO in the last two minutes (slaves send one every 10 s). */
	public boolean isNodeDown(String ip) {
		String last;
		synchronized (nodes) {
			last = nodes.get(ip);
		}
		// Fixed-width digit times compare as strings in time order; the first 12 characters are
		// the time part of the stored value.
		return (last == null ? startTime : last).substring(0, 12).compareTo(DateUtils.nowWithOffset("yyyyMMddHHmm", -120)) < 0;
	}

	@Override
	protected boolean forwards() {
		// The master never forwards logins to itself.
		return false;
	}

	@Override
	protected boolean handle(String cmd, String line, PrintWriter writer, String peerIp) {
		// The shared lines are tried first, so a slave line never shadows a login command.
		if (handleLogin(cmd, line, writer) || handleLocal(cmd, line, writer)) return true;

		String arg = arg(line);
		switch (cmd) {
		case "/HELLO":
			// "/HELLO <requests> <blocks> <users> <client IPs>" from a slave.
			synchronized (nodes) {
				// One entry per slave IP, "<time> <arg>"; each /HELLO replaces the one before.
				nodes.put(peerIp, DateUtils.formatNow("yyyyMMddHHmm") + " " + arg);
			}
			writer.println("/OK");
			return true;
		case "/GND":
			// "<ip> <yyyyMMddHHmm> <requests> <blocks> <users> <client IPs>" per node, joined by ','.
			StringBuilder sb = new StringBuilder();
			// TreeMap, so the nodes come in IP string order.
			synchronized (nodes) {
				for (Map.Entry<String, String> e : nodes.entrySet()) {
					if (sb.length() > 0) sb.append(',');
					sb.append(e.getKey()).append(' ').append(e.getValue());
				}
			}
			// With no nodes this is an empty line, still one line, so the client is not left
			// waiting.
			writer.println(sb.toString());
			return true;
		case "/BLT":
			writer.println(config.blacklistType);
			return true;
		case "/RLF":
			writer.println(config.remoteLogging);
			return true;
		case "/RZF":
			writer.println(config.fromEachNode);
			return true;
		case "/BWO":
			writer.println(config.bandwidthEnabled);
			return true;
		case "/ISS":
			writer.println(ClientService.getInstance().isOnline(arg) ? "/TRUE" : "/FALSE");
			return true;
		case "/AE":
			RemoteError remoteError = RemoteError.parse(arg);
			// A malformed /AE is dropped; neither case answers.
			if (remoteError != null) ErrorStore.getInstance().addRemoteError(remoteError);
			return true;
		case "/AQ":
		case "/QTC":
			int count = 0;
			synchronized (queryCounts) {
				count = queryCounts.getOrDefault(arg, 0);
				// /QTC only reads, /AQ adds one first: a first "/AQ x" answers 1, then "/QTC x"
				// answers 1; an unknown key answers 0.
				if (cmd.equals("/AQ")) queryCounts.put(arg, ++count);
			}
			writer.println(count);
			return true;
		case "/AL":
			logger.info("NLaL, {}, {}", peerIp, arg);
			return true;
		case "/AS":
			logger.info("NLaS, {}, {}", peerIp, arg);
			return true;
		case "/ACQ":
			logger.info("NLaQ, Lock {} asked by {}", arg, peerIp);
			return true;
		case "/LT":
			// /LT carries the /L arguments "<ip> <user>" and logs in here, with no forwarding.
			TalkCommands.handleLogin(logger, "/L " + arg, writer);
			return true;
		default:
			return false;
		}
	}
}
