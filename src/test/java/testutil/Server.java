package testutil;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;

import app.AppConfig2;
import app.Database;
import app.DbSetup;
import app.Main;
import nxd.dao.TableCache;
import nxd.util.DbConnection;

/**
 * The server under test: one app.Main per test JVM, started as a user starts it, from a scratch
 * home, with a loopback responder as its upstream resolver.
 */
public class Server {

	/**
	 * All test classes share this one server through get().
	 */
	private static Server instance;

	public final Home home;
	public final Upstream upstream;

	private Server() throws Exception {
		upstream = new Upstream();
		home = new Home("server");
		home.set("tls_enabled", "true");
		// This must come before AppConfig2.init, so the config is read from the scratch home.
		System.setProperty("user.dir", home.dir.getAbsolutePath());
		AppConfig2.init();
		new File(AppConfig2.dbBaseDir).mkdirs();
		DbSetup.createConfigDb(LoggerFactory.getLogger(Server.class));
		// The upstream is set before Main starts, so the server reads it at start and needs no
		// reload.
		sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + upstream.port());
		Thread t = new Thread(Main::new, "main");
		// The daemon flag lets the JVM exit after the tests, since Main is never stopped.
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 90000;
		// Main runs as a thread, not a process, so a failed start shows only as this 90-second
		// timeout.
		while (!listening(home.port("http_port"))) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("server did not start");
			Thread.sleep(200);
		}
	}

	public static synchronized Server get() throws Exception {
		if (instance == null) instance = new Server();
		return instance;
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs SQL on the config DB, as the admin pages would. */
	public static void sql(String sql, Object... params) {
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			if (!db.execute(sql, params)) throw new IllegalStateException("SQL failed: " + sql);
		}
	}

	/** Marks tables changed, as the DAOs do, and waits for ConfigLoader's next polls. */
	public static void reload(String... tables) throws Exception {
		// Marks each table changed, then waits a fixed five seconds without confirming the reload.
		for (String t : tables) TableCache.getInstance().invalidate(t);
		Thread.sleep(5000);
	}

	public Message query(String name, int type) throws Exception {
		return query(name, type, "127.0.0.1");
	}

	/** A query from the given loopback source address (127.x.y.z), so tests can act as other clients. */
	public Message query(String name, int type, String from) throws Exception {
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(home.port("udp_port"));
		r.setLocalAddress(InetAddress.getByName(from));
		r.setTimeout(5);
		Record q = Record.newRecord(Name.fromString(name.endsWith(".") ? name : name + "."), type, DClass.IN);
		return r.send(Message.newQuery(q));
	}

	/** The first A address of an answer, or null. */
	public static String firstA(Message m) {
		for (Record r : m.getSectionArray(Section.ANSWER)) {
			// Skips non-A records such as CNAMEs, so only an address is returned.
			if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
		}
		return null;
	}
}
