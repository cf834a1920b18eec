package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.xbill.DNS.Type;

import testutil.Home;
import testutil.Node;
import testutil.Server;

/**
 * With policy_nxproxy.use_auto_switch set, each start gives the local proxy a fresh auto-switch
 * domain, which the server then answers as its own.
 */
public class AutoSwitchStartTest {

	@Test
	public void startMakesTheAutoSwitchDomain() throws Exception {
		Home home = new Home("i4-autoswitch");
		try (Node first = new Node(home).start()) {
			first.sql("update policy_nxproxy set use_auto_switch = true");
		}
		try (Node node = new Node(home).start()) {
			String domain;
			try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + home.port("tcp_db_port") + "/config", "sa", "");
					ResultSet rs = c.createStatement().executeQuery("select auto_switch_domain from policy_nxproxy")) {
				rs.next();
				domain = rs.getString(1);
			}
			assertTrue(domain, domain.startsWith("auto-switch-"));
			assertEquals("127.100.100.100", Server.firstA(node.query(domain, Type.A)));
			assertEquals("127.100.100.1", Server.firstA(node.query("auto-switch-other.i4.test", Type.A)));
		}
	}
}
