package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import nxd.dao.AlertDao;
import testutil.Home;
import testutil.Node;
import testutil.Server;

/** The alert mails reach an SMTP server on this machine. */
public class AlertMailTest {

	private static Server server;
	private static GreenMail smtp;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		port = Home.freeTcpPort();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		for (String d : new String[] {"bad", "other", "ok", "burst"}) server.upstream.add(d + ".i9.test. 300 IN A 192.0.2.91");
		Server.sql("merge into category_custom(id, name) key(id) values(190, 'i9-alerted'), (191, 'i9-quiet')");
		Server.sql("insert into category_domain(domain, category_id) values('bad.i9.test', 190), ('other.i9.test', 191)");
		Server.sql("merge into policy(id, name, block_category) key(id) values(900, 'i9-policy', '190,191')");
		Server.sql("merge into user(id, name, policy_id) key(id) values(901, 'i9user', 900)");
		Server.sql("insert into user_ip(user_id, start_ip, end_ip) values(901, '127.0.9.1', '127.0.9.1')");
		Server.sql("update alert set admin_email = 'admin@i9.test', smtp_host = '127.0.0.1', smtp_port = ?, period = 1,"
				+ " alert_category = 'ALL'", port);
		AlertConfig.getInstance().load();
		// From ALL to one category: the digest must then leave the others out.
		Server.sql("update alert set alert_category = '190'");
		Server.reload("category", "category_domain", "policy", "user", "user_ip", "alert");
	}

	@AfterClass
	public static void end() throws Exception {
		Server.sql("update alert set admin_email = '', smtp_host = '', smtp_port = 25, period = 10, alert_category = ''");
		Server.sql("update dns_setup set drop_attack_request_by_domain = false");
		Server.sql("delete from user_ip where user_id = 901");
		Server.sql("delete from user where id = 901");
		Server.sql("delete from policy where id = 900");
		Server.sql("delete from category_domain where domain like '%.i9.test'");
		Server.reload("alert", "dns_setup", "category_domain", "user", "user_ip", "policy");
		smtp.stop();
	}

	/** The text of the first mail whose subject ends with the given text, waiting up to the given seconds. */
	private static String mail(String subject, String holding, int seconds) throws Exception {
		for (int i = 0; i < seconds * 2; i++, Thread.sleep(500)) {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (m.getSubject().endsWith(subject) && text(m).contains(holding)) return text(m);
			}
		}
		throw new AssertionError("no mail: " + subject);
	}

	private static String text(Part p) throws Exception {
		Object c = p.getContent();
		if (!(c instanceof Multipart)) return String.valueOf(c);
		String s = "";
		for (int i = 0; i < ((Multipart) c).getCount(); i++) s += text(((Multipart) c).getBodyPart(i));
		return s;
	}

	@Test
	public void testMailIsDeliveredAndAWrongPortReported() throws Exception {
		assertTrue(new AlertDao().test());
		mail("Test email for email setup.", "", 10);
		Server.sql("update alert set smtp_port = ?", Home.freeTcpPort());
		try {
			assertFalse(new AlertDao().test());
		} finally {
			Server.sql("update alert set smtp_port = ?", port);
			AlertConfig.getInstance().load();
		}
	}

	@Test
	public void blockedQueriesOfAnAlertedCategoryArriveAsOneDigest() throws Exception {
		// All in one minute, so in one period.
		while (System.currentTimeMillis() % 60000 > 50000) Thread.sleep(500);
		for (String d : new String[] {"bad", "bad", "other", "ok"}) server.query(d + ".i9.test", Type.A, "127.0.9.1");
		String body = mail("Access Violation.", "i9.test", 150);
		assertEquals(body, 3, body.split("bad\\.i9\\.test").length);
		assertTrue(body, body.contains("i9user") && body.contains("127.0.9.1"));
		assertFalse(body, body.contains("ok.i9.test") || body.contains("other.i9.test"));
	}

	@Test
	public void aBurstForOneDomainIsMailedAndThenDropped() throws Exception {
		Server.sql("update dns_setup set drop_attack_request_by_domain = true");
		Server.reload("dns_setup");
		int answered = 0;
		// The 200th query of a domain in a window of 4000 queries (of all clients) flags it.
		try {
			for (; answered < 450; answered++) server.query("burst.i9.test", Type.A, "127.0.9.2");
		} catch (java.io.IOException dropped) {
		}
		assertTrue("answered " + answered, answered >= 199 && answered < 450);
		mail("Attacker suspect found by domain count on dns-server!", "Blocked domain = burst.i9.test.", 20);
	}

	@Test
	public void aSlaveWhoseMasterStopsMailsMasterDown() throws Exception {
		Node master = new Node(new Home("i9master").set("node_role", "master")).start();
		Node slave = null;
		try {
			master.sql("update alert set admin_email = 'admin@i9.test', smtp_host = '127.0.0.1', smtp_port = ?, period = 0", port);
			master.reload("alert");
			slave = new Node(new Home("i9slave").set("node_role", "slave").set("master_host", "127.0.0.1")
					.set("master_port", "" + master.home.port("master_port")).set("master_db_port", "" + master.home.port("tcp_db_port")));
			slave.start();
			assertTrue(slave.waitForLog("Config in step with the master node", 40));
			master.close();
			assertTrue(slave.waitForLog("Master node down", 30));
			// The slave checks every five minutes.
			mail(", Master node down!", "", 330);
		} finally {
			if (slave != null) slave.close();
			master.close();
		}
	}
}
