package app.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xbill.DNS.Type;

import app.dns.handler.RemoteError;
import testutil.Home;
import testutil.Node;
import testutil.Server;
import testutil.Upstream;

/**
 * A master and a slave started from two homes: the slave follows the master's blacklist type and
 * config, hands its logins and block reasons to the master, and notices the master going away.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {

	private static Upstream upstream;
	private static Node master;
	private static Node slave;

	@BeforeClass
	public static void start() throws Exception {
		// Only the master is set up with this upstream; the slave reaches it through the copied
		// dns_setup.
		upstream = new Upstream();
		upstream.add("www.i7.test. 300 IN A 192.0.2.7");
		master = new Node(new Home("i7master").set("node_role", "master")).start();
		master.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + upstream.port());
		master.sql("insert into user(name) values('i7user')");
		master.sql("insert into classifier_ruleset(target, keyword, points, category_id) values('D', 'i7rule', 10, 41)");
		master.reload("dns_setup", "user");
		// The slave's home says blacklist_type 5; a_ expects the master's 8 to replace it.
		slave = new Node(new Home("i7slave").set("node_role", "slave").set("blacklist_type", "5").set("master_host", "127.0.0.1")
				.set("master_port", String.valueOf(master.home.port("master_port")))
				.set("master_db_port", String.valueOf(master.home.port("tcp_db_port")))).start();
		assertTrue(slave.waitForLog("Config in step with the master node", 40));
		// The copied dns_setup takes effect at the slave's next poll.
		assertTrue(slave.waitForLog("Upstream resolver with [127.0.0.1:" + upstream.port() + "]", 20));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (slave != null) slave.close();
		if (master != null) master.close();
	}

	/** One talk line to a node's listener and its one-line reply. */
	private static String talk(int port, String line) throws Exception {
		// println flushes automatically; one line is read back before the socket closes, with a 5
		// s limit.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	@Test
	public void a_slaveAdoptsTheMastersBlacklistType() throws Exception {
		assertTrue(slave.log().contains("Blacklist type set to be the same as master-node. blacklist_type = 8"));
	}

	@Test
	public void a_slaveStartsWithTheMastersRuleset() throws Exception {
		// Reads the slave's H2 config database directly over TCP.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + slave.home.port("tcp_db_port") + "/config", "sa", "");
				java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from classifier_ruleset where keyword = 'i7rule'")) {
			rs.next();
			// Exactly one row: the rule was copied once.
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void b_loginOnTheSlaveIsFoundOnTheMaster() throws Exception {
		assertEquals("/OK", talk(slave.home.port("login_port"), "/L 127.0.7.5 i7user"));
		String found = null;
		// Up to 20 tries, with a 250 ms sleep in the update clause.
		for (int i = 0; i < 20 && !"i7user".equals(found); i++, Thread.sleep(250)) {
			found = talk(master.home.port("master_port"), "/FU 127.0.7.5");
		}
		assertEquals("i7user", found);
		// Another address has no login.
		assertEquals("/NOTFOUND", talk(master.home.port("master_port"), "/FU 127.0.7.6"));
	}

	@Test
	public void c_policyChangeOnTheMasterBlocksOnTheSlaveAndTheReasonReachesE() throws Exception {
		assertEquals("192.0.2.7", Server.firstA(slave.query("www.i7.test", Type.A)));
		master.sql("update policy set block_all = true where id = 1");
		master.reload("policy");
		String a = "192.0.2.7";
		// Up to 40 tries, 500 ms apart, until the slave's answer is present and differs from the
		// upstream address.
		for (int i = 0; i < 40 && (a == null || "192.0.2.7".equals(a)); i++, Thread.sleep(500)) {
			a = Server.firstA(slave.query("www.i7.test", Type.A));
		}
		assertNotEquals("192.0.2.7", a);
		assertTrue(a != null);

		// Asks the slave for the stored reason for this client and name.
		String local = talk(slave.home.port("local_port"), "/E 127.0.0.1 www.i7.test");
		assertNotEquals("/NOTFOUND", local);
		RemoteError re = RemoteError.parse(local);
		assertEquals("www.i7.test", re.qt);
		assertTrue(re.reason, !re.reason.isEmpty());
		// Another client has no stored reason.
		assertEquals("/NOTFOUND", talk(slave.home.port("local_port"), "/E 127.0.0.2 www.i7.test"));
		// The slave handed the reason to the master.
		assertEquals(local, talk(master.home.port("master_port"), "/E 127.0.0.1 www.i7.test"));
	}

	@Test
	public void d_slaveNoticesTheMasterDownAndBack() throws Exception {
		master.close();
		assertTrue(slave.waitForLog("Master node down", 30));
		// master is reassigned so that stop closes the restarted node.
		master = new Node(master.home).start();
		assertTrue(slave.waitForLog("Master node up", 30));
	}
}
