package testutil;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

/**
 * A second server in its own JVM and home, started as a user starts it (java app.Main in the
 * home folder); for the master and slave tests and for settings the in-JVM server can't take.
 */
public class Node implements AutoCloseable {

	public final Home home;
	private Process process;

	public Node(Home home) {
		this.home = home;
	}

	public Node start() throws Exception {
		// Uses surefire's test class path when that property is set, so the child JVM sees the
		// test classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", cp, "app.Main");
		// The node is started in its home folder, so it reads that home's conf/.
		pb.directory(home.dir);
		pb.redirectErrorStream(true);
		// This is the file that log and waitForLog read.
		pb.redirectOutput(new File(home.dir, "console.log"));
		process = pb.start();
		long end = System.currentTimeMillis() + 90000;
		// Polls the HTTP port for up to 90 seconds, and fails early with the log if the process
		// exits.
		while (!listening(home.port("http_port"))) {
			if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("node did not start: " + log());
			Thread.sleep(200);
		}
		return this;
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The node's console output so far. */
	public String log() throws Exception {
		File f = new File(home.dir, "console.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the node's output holds the text. */
	public boolean waitForLog(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (log().contains(text)) return true;
			Thread.sleep(250);
		}
		return false;
	}

	/** Runs SQL on the node's config DB through its H2 TCP server. */
	public void sql(String sql, Object... params) throws Exception {
		// Reaches the node's "config" database as sa with an empty password, through the node's
		// own TCP port.
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + home.port("tcp_db_port") + "/config", "sa", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/** Marks tables changed in the node's update_time and waits for its ConfigLoader. */
	public void reload(String... tables) throws Exception {
		for (String t : tables) {
			// merge is keyed on tname, so repeated reloads update a single row; mtime is a
			// 17-digit timestamp to the millisecond.
			sql("merge into update_time(tname, mtime) key(tname) values(?, formatdatetime(now(), 'yyyyMMddHHmmssSSS'))", t);
		}
		// This is a fixed wait for the loader's poll; nothing confirms the reload happened.
		Thread.sleep(5000);
	}

	public Message query(String name, int type) throws Exception {
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(home.port("udp_port"));
		r.setTimeout(5);
		// The trailing dot makes the name absolute for Name.fromString.
		Record q = Record.newRecord(Name.fromString(name.endsWith(".") ? name : name + "."), type, DClass.IN);
		return r.send(Message.newQuery(q));
	}

	/** Ends the node as a user does, with the stop file; kills it if that fails. */
	@Override
	public void close() throws Exception {
		if (process == null) return;
		new File(home.dir, "stop").createNewFile();
		// Waits up to 20 seconds for the node to stop on its own, then kills it.
		if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		// The stop file is removed, so a later start in this home is not stopped at once.
		new File(home.dir, "stop").delete();
	}
}
