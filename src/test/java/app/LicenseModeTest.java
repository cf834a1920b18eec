package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import testutil.Home;
import testutil.Node;
import testutil.Server;
import testutil.Upstream;

/** Without a key, mode 5 answers unfiltered with reason 123 and mode 3 starts its stand-in (mode 8: TrafficReportTest). */
public class LicenseModeTest {

	private static Node five, three;
	private static Exception failed;

	@BeforeClass
	public static void start() throws Exception {
		Upstream upstream = new Upstream();
		upstream.add("blocked.i14.test. 300 IN A 192.0.2.141");
		three = new Node(new Home("i14-type3").set("blacklist_type", "3"));
		Thread t = new Thread(() -> {
			try {
				three.start();
			} catch (Exception e) {
				failed = e;
			}
		});
		t.start();
		five = new Node(new Home("i14-type5").set("blacklist_type", "5")).start();
		t.join();
		if (failed != null) throw failed;
		five.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + upstream.port());
		five.sql("merge into category_custom(id, name) key(id) values(140, 'i14-blocked')");
		five.sql("insert into category_domain(domain, category_id) values('blocked.i14.test', 140)");
		five.sql("update policy set block_category = '140' where id = 1");
		five.reload("dns_setup", "category", "category_domain", "policy");
	}

	@AfterClass
	public static void end() throws Exception {
		three.close();
		five.close();
	}

	@Test
	public void modeFiveWithoutKeyAnswersUnfilteredWithReason123() throws Exception {
		assertEquals("192.0.2.141", Server.firstA(five.query("blocked.i14.test", Type.A)));
		int rows = 0;
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + five.home.port("tcp_db_port") + "/traffic", "sa", "")) {
			for (int i = 0; i < 200 && rows == 0; i++, Thread.sleep(100)) {
				try (ResultSet rs = c.createStatement().executeQuery("select count(*) from proxy_log"
						+ " where domain = 'blocked.i14.test' and reason_id = 123 and block_flag = 0")) {
					rs.next();
					rows = rs.getInt(1);
				}
			}
		}
		assertEquals(1, rows);
	}

	@Test
	public void modeThreeStartsItsStandIn() throws Exception {
		assertTrue(three.waitForLog("MM, ZveloDic started.", 10));
	}
}
