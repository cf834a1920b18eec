package nxd.log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.AppConfig;
import app.dns.handler.DnsRequest;
import app.dns.handler.ProxyLogger;
import nxd.report.BlockStore;
import nxd.util.StringUtil;

/**
 * The traffic log writer: once a second it writes what BlockStore and ProxyLogger gathered. It
 * also exports each logged request as a UDP syslog message to syslog_host:syslog_port when
 * remote_logging is on (only blocked ones with export_blocked_only), as JSON with syslog_json.
 * This is a singleton class.
 */
public class LogFacade extends Thread {
	private static LogFacade instance = null;

	private Logger log = null;
	private AppConfig config = null;
	private DatagramSocket socket = null;

	private LogFacade() {
		setName("LogFacade");
		// Daemon, so this endless loop doesn't keep the JVM from exiting.
		setDaemon(true);
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	public static synchronized LogFacade getInstance() {
		if (instance == null)
			instance = new LogFacade();
		return instance;
	}

	/** Sends the request to the syslog host if the settings say so. */
	@SuppressWarnings("unchecked")
	public void export(DnsRequest rq) {
		if (!config.remoteLogging || StringUtil.isEmpty(config.syslogHost))
			return;
		if (config.exportBlockedOnly && !rq.blocked)
			return;

		// Requests without a user are shown by client IP.
		String user = rq.user == null ? rq.clientIp : rq.user.name;
		String msg;
		if (config.syslogJson) {
			JSONObject o = new JSONObject();
			o.put("domain", rq.domain);
			o.put("type", StringUtil.toTypeName(rq.queryType));
			o.put("client_ip", rq.clientIp);
			o.put("user", user);
			o.put("blocked", rq.blocked);
			o.put("reason", rq.reason);
			o.put("category", rq.categoryNames);
			msg = o.toJSONString();
		} else {
			msg = String.format("domain=%s type=%s client_ip=%s user=%s blocked=%s reason=%s category=%s",
					rq.domain, StringUtil.toTypeName(rq.queryType), rq.clientIp, user, rq.blocked ? "Y" : "N", rq.reason, rq.categoryNames);
		}

		// <134> is facility local0, severity info.
		String time = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		// 134 = 16 * 8 + 6, where local0 is facility 16 and info is severity 6. Month names are
		// English whatever the default locale is.
		byte[] bytes = String.format("<134>%s %s dns: %s", time, config.serverName, msg).getBytes(StandardCharsets.UTF_8);
		try {
			// One socket is made on first use and shared by all callers. The lock keeps concurrent
			// first calls from making two.
			synchronized (this) {
				if (socket == null)
					socket = new DatagramSocket();
			}
			// The host name is resolved on every send, so a change of its address is picked up.
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(config.syslogHost), config.syslogPort));
		} catch (Exception e) {
			log.error("LFe, {}", e.toString());
		}
	}

	@Override
	public void run() {
		BlockStore blockStore = BlockStore.getInstance();
		ProxyLogger proxyLogger = ProxyLogger.getInstance();
		while (true) {
			// It sleeps first, so the first flush happens one second after the thread starts.
			StringUtil.sleep(1000);
			blockStore.flush();
			proxyLogger.flush();
		}
	}
}
