package app;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.util.RadiusClient;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

import nxd.dao.NetflowDao;
import nxd.data.NetflowData;
import testutil.Home;
import testutil.Node;
import testutil.Server;
import testutil.Upstream;

/**
 * What Main starts from the rows it finds at start, on a node of its own: HandyMan, the stop file
 * and a second start, the NetFlow collector, RADIUS accounting. The node gets its rows, stops
 * with the stop file and starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainJobsTest {

	private static final int START = AccountingRequest.ACCT_STATUS_TYPE_START, STOP = AccountingRequest.ACCT_STATUS_TYPE_STOP;
	private static Node node;
	private static Upstream upstream;
	private static String firstRunLog;
	private static int netflowPort, radiusPort;

	private static String daysAgo(int days) {
		return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
	}

	@BeforeClass
	public static void start() throws Exception {
		upstream = new Upstream();
		upstream.add("ok.i13.test. 300 IN A 192.0.2.130");
		node = new Node(new Home("i13")).start();
		netflowPort = Home.freeUdpPort();
		radiusPort = Home.freeUdpPort();
		node.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + upstream.port());
		node.sql("update config set use_netflow = true, netflow_ip = '127.0.13.1', netflow_port = ?, log_retention_days = 5", netflowPort);
		node.sql("update radius set use_radius = true, radius_acct_port = ?, radius_shared_secret = 'i13secret',"
				+ " radius_enable_logout = true, radius_local_domain = 'i13.test'", radiusPort);
		node.sql("insert into policy(id, name, block_all) values(1300, 'i13block', true)");
		node.sql("insert into user(id, name, policy_id) values(1300, 'i13user', 1300)");
		node.sql("insert into blocklist(url, category_id) values('http://127.0.0.1:1/i13.txt', 39)");
		// Lookup rows used by a kept log row, by a kept block row, by nothing, and by an old log row.
		sql("traffic", "insert into log_domain(id, domain) values(1301, 'log.i13'), (1302, 'block.i13'), (1303, 'orphan.i13'), (1304, 'old.i13')");
		sql("traffic", "insert into log_clt_ip(id, clt_ip) values(1301, '127.0.13.21'), (1302, '127.0.13.22'), (1303, '127.0.13.23')");
		sql("traffic", "insert into log(ctime, domain_id, clt_ip_id) values(?, 1301, 1301), (?, 1304, 1303)", daysAgo(4), daysAgo(6));
		sql("traffic", "insert into block(ctime, domain_id, clt_ip_id) values(?, 1302, 1302)", daysAgo(4));
		sql("traffic", "insert into netflow(ctime, user, size) values(?, 'i13kept', 5), (?, 'i13old', 6)", daysAgo(4), daysAgo(6));
		node.close();
		firstRunLog = node.log();
		node.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		node.close();
		upstream.interrupt();
	}

	/** SQL on the node's database, through its H2 TCP server; the first value. */
	private static String sql(String db, String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + node.home.port("tcp_db_port") + "/" + db, "sa", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			if (!ps.execute()) return null;
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static int count(String table, String where) throws Exception {
		return Integer.parseInt(sql("traffic", "select count(*) from " + table + " where " + where));
	}

	/** The answer from the address once it equals want, or the last one after 10 s. */
	private static String answer(String from, String want) throws Exception {
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(node.home.port("udp_port"));
		r.setLocalAddress(InetAddress.getByName(from));
		String a = null;
		for (long end = System.currentTimeMillis() + 10000; !want.equals(a) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			a = Server.firstA(r.send(Message.newQuery(Record.newRecord(Name.fromString("ok.i13.test."), Type.A, DClass.IN))));
		}
		return a;
	}

	/** True when the accounting request got a response. */
	private static boolean account(String secret, int status, String user, String ip) throws Exception {
		RadiusClient client = new RadiusClient("127.0.0.1", secret);
		client.setAcctPort(radiusPort);
		client.setRetryCount(1);
		client.setSocketTimeout(1500);
		AccountingRequest req = new AccountingRequest(user, status);
		req.addAttribute("Framed-IP-Address", ip);
		try {
			return client.account(req) != null;
		} catch (Exception e) {
			return false;
		} finally {
			client.close();
		}
	}

	@Test
	public void aStopFileEndsTheServerAndTheNextStartFindsItsDatabases() throws Exception {
		assertTrue(firstRunLog, firstRunLog.contains("HM, Stop file found") && firstRunLog.contains("MM, Stopped."));
		String log = node.log();
		assertTrue(log, log.contains("MM, UdpServer started.") && log.contains("MM, Starting Tomcat."));
		assertTrue("config rows kept", log.contains("MM, Netflow collector started.") && log.contains("MM, Radius server started."));
		assertEquals("dns_setup kept", "192.0.2.130", answer("127.0.13.3", "192.0.2.130"));
	}

	@Test
	public void bOldTrafficAndOrphanLookupRowsGoOnTheFirstPass() throws Exception {
		assertTrue(node.waitForLog("domain deleted", 30));
		assertEquals(1, count("log", "domain_id in (1301, 1304)"));
		assertEquals(1, count("block", "domain_id = 1302"));
		assertEquals("i13kept", sql("traffic", "select group_concat(user) from netflow where user like 'i13%'"));
		assertEquals(0, count("log_domain", "id in (1303, 1304)"));
		assertEquals(2, count("log_domain", "id in (1301, 1302)"));
		assertEquals(0, count("log_clt_ip", "id = 1303"));
		assertEquals(2, count("log_clt_ip", "id in (1301, 1302)"));
	}

	@Test
	public void cRadiusStartSignsTheUserOnAndStopSignsOff() throws Exception {
		String blockIp = sql("config", "select block_redi_ip from config");
		assertEquals("192.0.2.130", answer("127.0.13.5", "192.0.2.130"));
		assertFalse("no answer to a wrong secret", account("wrong", START, "i13user", "127.0.13.5"));
		assertEquals("192.0.2.130", answer("127.0.13.5", "192.0.2.130"));
		assertTrue(account("i13secret", START, "i13user@i13.test", "127.0.13.5"));
		assertEquals(blockIp, answer("127.0.13.5", blockIp));
		assertTrue(account("i13secret", STOP, "i13user@i13.test", "127.0.13.5"));
		assertEquals("192.0.2.130", answer("127.0.13.5", "192.0.2.130"));
	}

	/** A NetFlow v5 packet; each flow {src, dst, octets, src port, dst port, protocol}. */
	private static void send(String exporter, long[][] flows) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * flows.length).putShort((short) 5).putShort((short) flows.length);
		for (int i = 0, p = 24; i < flows.length; i++, p += 48) {
			b.putInt(p, (int) flows[i][0]).putInt(p + 4, (int) flows[i][1]).putInt(p + 20, (int) flows[i][2]);
			b.putShort(p + 32, (short) flows[i][3]).putShort(p + 34, (short) flows[i][4]).put(p + 38, (byte) flows[i][5]);
		}
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(exporter, 0))) {
			s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), netflowPort));
		}
	}

	@Test
	public void dNetflowFromTheExporterLandsWithTheSignedOnUser() throws Exception {
		assertTrue(account("i13secret", START, "i13user", "127.0.13.7"));
		long a7 = 0x7f000d07L, a8 = 0x7f000d08L, a9 = 0x7f000d09L, dst1 = 0xc0000201L, dst2 = 0xc0000202L;
		send("127.0.13.2", new long[][] {{a9, dst1, 999, 1000, 80, 6}});
		send("127.0.13.1", new long[][] {{a7, dst1, 1000, 40001, 80, 6}, {a7, dst2, 2000, 40002, 443, 6}, {a8, dst1, 300, 40003, 53, 17}});
		for (long end = System.currentTimeMillis() + 10000; count("netflow", "clt_ip <> ''") < 3 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals(3, count("netflow", "clt_ip <> ''"));
		assertEquals("other exporter ignored", 0, count("netflow", "clt_ip = '127.0.13.9'"));
		assertEquals("i13user", sql("traffic", "select user from netflow where dst_port = 443"));
	}

	@Test
	public void eBlockListsAreMergedAMinuteAfterStart() throws Exception {
		assertTrue(node.waitForLog("HM, Merging block lists.", 80));
		assertTrue(node.waitForLog("BlocklistUpdate.run, url = http://127.0.0.1:1/i13.txt", 5));
	}

	/** Runs a main class in the node's home beside the running node, as a user runs it by hand; its output. */
	private static String runInHome(String mainClass) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File out = new File(node.home.dir, "run.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, mainClass)
				.directory(node.home.dir).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(mainClass + " ended", p.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()));
	}

	/** NetflowDao as a page would run it, in the node's home: flows as user|src|dst port|size. */
	public static class Lister {
		public static void main(String[] args) {
			NetflowDao src = new NetflowDao(), port = new NetflowDao(), past = new NetflowDao(), sum = new NetflowDao();
			src.srcIp = "127.0.13.8";
			port.dstPort = 443;
			past.stime = daysAgo(5);
			past.etime = daysAgo(3);
			sum.userSumFlag = true;
			for (NetflowDao dao : new NetflowDao[] {new NetflowDao(), src, port, past, sum}) {
				StringBuilder sb = new StringBuilder();
				for (NetflowData d : dao.selectList()) sb.append(d.user + "|" + d.srcIp + "|" + d.dstPort + "|" + d.size + ";");
				System.out.println(sb);
			}
		}
	}

	@Test
	public void fNetflowDaoListsFlowsFilteredAndSummedPerUser() throws Exception {
		String out = runInHome(Lister.class.getName());
		assertTrue(out, out.contains("|127.0.13.8|53|300;i13user|127.0.13.7|443|2000;i13user|127.0.13.7|80|1000;\n"
				+ "|127.0.13.8|53|300;\ni13user|127.0.13.7|443|2000;\ni13kept|0.0.0.0|0|5;\ni13user||0|3000;||0|300;\n"));
	}

	@Test
	public void gLogCleanerMainCleansByHandBesideTheServer() throws Exception {
		// The node holds its six databases open, so the tool connects through it.
		for (String db : new String[] {"config", "traffic", "local", "pstcache", "cache", "jahaslist"}) {
			assertTrue(db, new File(node.home.dir, "db/" + db + ".lock.db").exists());
		}
		sql("traffic", "insert into log_domain(id, domain) values(1399, 'orphan2.i13')");
		sql("traffic", "insert into log_clt_ip(id, clt_ip) values(1399, '127.0.13.25')");
		runInHome("app.util.LogCleaner");
		assertEquals(0, count("log_domain", "id = 1399") + count("log_clt_ip", "id = 1399"));
		assertEquals("used rows stay", 2, count("log_domain", "id = 1301") + count("log_clt_ip", "id = 1302"));
		assertFalse(node.log().contains("Can't open"));
	}
}
