/*
 * Tests of the admin-page DAOs, run against the shared test server, with servlet requests faked by
 * the dynamic proxies that request(ip) builds. Most tests follow one pattern. They change a row
 * through a DAO, read it back, and poll until the running server or the local DB shows the change.
 * A finally block then writes the old value back, because every test shares the one server and
 * database, and a value left changed would carry into later tests.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import app.alert.AlertConfig;
import nxd.data.AlertData;
import nxd.data.AllowedIpData;
import nxd.data.LdapData;
import nxd.data.UserIpData;
import nxd.util.DbConnection;
import testutil.Server;

/** The admin pages' DAOs: admin login and password, allowed IPs, alert settings, AD rows. */
public class AdminDaoTest {

	/**
	 * Set once before any test runs. Tests use it for the upstream records, the UDP port and DNS
	 * queries.
	 */
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
	}

	/** A page's request from the address, with its own session. */
	static HttpServletRequest request(String ip) {
		// Holds the fake session's attributes. Each request() call gets a new map, so two requests
		// never share login state.
		Map<Object, Object> attrs = new HashMap<>();
		// The session proxy sends getAttribute to a map get and setAttribute to a put. Every other
		// method removes the key given as its first argument.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(AdminDaoTest.class.getClassLoader(),
				new Class<?>[] {HttpSession.class}, (p, m, a) -> m.getName().equals("getAttribute") ? attrs.get(a[0])
						: m.getName().equals("setAttribute") ? attrs.put(a[0], a[1]) : attrs.remove(a[0]));
		// The request proxy returns the session for getSession and ip for getRemoteAddr. It
		// returns an http URL on ip ending in /admin for getRequestURL, false for any other
		// boolean method, and null for everything else.
		return (HttpServletRequest) Proxy.newProxyInstance(AdminDaoTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? session
						: m.getName().equals("getRemoteAddr") ? ip
						: m.getName().equals("getRequestURL") ? new StringBuffer("http://" + ip + "/admin")
						: m.getReturnType() == boolean.class ? false : null);
	}

	@Test
	public void adminLogsInWithTheStoredPasswordAndChangesIt() throws Exception {
		// Logging in with the shipped credentials must pass before anything is changed.
		assertTrue("shipped admin/admin", new AdminLoginDao(request("127.0.8.1")).login("admin", "admin"));
		assertFalse(new AdminLoginDao(request("127.0.8.1")).login("admin", "wrong"));
		// This page object is reused after the change, so its login state is what isAdmin and
		// getAdminName report.
		AdminLoginDao page = new AdminLoginDao(request("127.0.8.1"));
		assertTrue(new AdminDao().updateAdminPw("i8Secret"));
		try {
			// The page has not logged in successfully yet, so isAdmin stays false after the old
			// password fails.
			assertFalse(page.login("admin", "admin"));
			assertFalse(page.isAdmin());
			assertTrue(page.login("admin", "i8Secret"));
			assertTrue(page.isAdmin());
			assertEquals("admin", page.getAdminName());
			// The local DB stores the SHA-1 hex digest of the password, not the password itself.
			String sha = DigestUtils.shaHex("i8Secret");
			// The copy to the local DB happens in the background, so the test polls every 200 ms
			// for up to 10 s.
			for (long end = System.currentTimeMillis() + 10000; !sha.equals(localAdminPw()) && System.currentTimeMillis() < end; )
				Thread.sleep(200);
			assertEquals("copied to the local DB", sha, localAdminPw());
		} finally {
			// Puts admin/admin back so the first assertion passes on the next run.
			assertTrue(new AdminDao().updateAdminPw("admin"));
		}
	}

	private static String localAdminPw() {
		// try-with-resources closes the local connection once the single value has been read.
		try (DbConnection db = DaoUtil.getDbLocal()) {
			return db.queryString("select admin_pw from admin");
		}
	}

	@Test
	public void allowedIpsAreReadWrittenAndReachTheServer() throws Exception {
		AllowedIpDao dao = new AllowedIpDao();
		// old is read before data is changed, and it is what the finally block writes back.
		AllowedIpData old = dao.selectOne();
		AllowedIpData data = dao.selectOne();
		// The list is written comma-separated; the next assertion shows it stored space-separated.
		data.dnsBlocked = "127.0.8.9,127.0.8.250";
		assertTrue(dao.update(data));
		try {
			assertEquals("127.0.8.9 127.0.8.250", dao.selectOne().dnsBlocked);
			// An upstream answer exists, so a silent reply can only mean the client was dropped.
			server.upstream.add("ip.i8.test. 300 IN A 192.0.2.81");
			SimpleResolver r = new SimpleResolver("127.0.0.1");
			r.setPort(server.home.port("udp_port"));
			r.setLocalAddress(InetAddress.getByName("127.0.8.9"));
			r.setTimeout(1);
			boolean dropped = false;
			// The server may need time to reload the list, so the query is retried up to 10 times,
			// 500 ms apart. A timeout IOException counts as dropped.
			for (int i = 0; i < 10 && !dropped; i++, Thread.sleep(500)) {
				try {
					r.send(Message.newQuery(Record.newRecord(Name.fromString("ip.i8.test."), Type.A, DClass.IN)));
				} catch (IOException timeout) {
					dropped = true;
				}
			}
			assertTrue("a dns_blocked client is dropped", dropped);
		} finally {
			assertTrue(dao.update(old));
		}
		assertEquals("", dao.selectOne().dnsBlocked);
		// Once the row is restored, the same client gets an answer again; awaitAnswer retries on
		// timeouts.
		assertEquals("192.0.2.81", Server.firstA(awaitAnswer("ip.i8.test", "127.0.8.9")));
	}

	/** A whole address lets in only itself, a missing allowed_ip row no outside address. */
	@Test
	public void guiAllowedAddressesMatchWholeAndAnUnreadableRowLetsNoneIn() throws Exception {
		try {
			// One whole address and one prefix ending in a dot.
			Server.sql("update allowed_ip set gui_allowed = ?", "203.0.113.1 198.51.100.");
			assertTrue(new AdminLoginDao(request("203.0.113.1")).isAllowedIp());
			assertFalse(new AdminLoginDao(request("203.0.113.12")).isAllowedIp());
			assertTrue(new AdminLoginDao(request("198.51.100.7")).isAllowedIp());
			Server.sql("delete from allowed_ip");
			assertFalse(new AdminLoginDao(request("203.0.113.1")).isAllowedIp());
			assertTrue("private addresses stay allowed", new AdminLoginDao(request("127.0.8.1")).isAllowedIp());
		} finally {
			// Puts back one row, with an empty dns_allowed, only when the table is empty.
			Server.sql("insert into allowed_ip(dns_allowed) select '' from dual where not exists(select * from allowed_ip)");
		}
		assertTrue(new AdminLoginDao(request("203.0.113.12")).isAllowedIp());
	}

	/** The DAOs' writes close the connections they open. */
	@Test
	public void daoWritesGiveTheirConnectionsBack() throws Exception {
		AlertDao alerts = new AlertDao();
		AlertData alert = alerts.selectOne();
		// The period is saved here and set to 0 for the writes; the finally block restores it by
		// SQL.
		int period = alert.period;
		alert.period = 0;
		AllowedIpDao allowed = new AllowedIpDao();
		UserDao users = new UserDao();
		// Baseline count of sessions, taken before any write.
		int before = sessions();
		try {
			// Five rounds of five writes each is 25 writes. If every write leaked one connection,
			// the count would rise by about 25 and break the limit of 10.
			for (int i = 0; i < 5; i++) {
				assertTrue(new AdminDao().updateReportPw("i22report"));
				assertTrue(alerts.update(alert));
				assertTrue(allowed.update(allowed.selectOne()));
				UserIpData ip = new UserIpData();
				ip.userId = 22000;
				ip.startIp = "127.0.22.1";
				assertTrue(users.addIp(ip));
				try (DbConnection db = DaoUtil.getDbConfig()) {
					// Deletes the row just added, found as the highest id for user 22000.
					assertTrue(users.deleteIp(db.queryInt("select max(id) from user_ip where user_id = 22000")));
				}
			}
			// A margin below 10 allows for pooled or background sessions and still catches a leak
			// on each write.
			assertTrue("leaked " + (sessions() - before), sessions() - before < 10);
		} finally {
			// Also clears alert_category, then reloads the alert settings into the server.
			Server.sql("update alert set period = ?, alert_category = ''", period);
			Server.reload("alert");
		}
	}

	private static int sessions() {
		try (DbConnection db = DaoUtil.getDbConfig()) {
			// Counts the open sessions on the config database; the count includes this query's own
			// connection.
			return db.queryInt("select count(*) from information_schema.sessions");
		}
	}

	private static Message awaitAnswer(String name, String from) throws Exception {
		// Retries server.query on IOException: attempts 0 to 4 are made, and a failure on the
		// fifth is rethrown.
		for (int i = 0; ; i++) {
			try {
				return server.query(name, Type.A, from);
			} catch (IOException e) {
				if (i > 3) throw e;
			}
		}
	}

	@Test
	public void alertSettingsAreReadWrittenAndReachTheServer() throws Exception {
		AlertDao dao = new AlertDao();
		AlertData old = dao.selectOne();
		AlertData data = dao.selectOne();
		data.adminEmail = "admin@i8.test";
		data.smtpHost = "127.0.8.1";
		// With ALL selected, every category in the list read back must have checkFlag set.
		data.alertCategoryArr = new String[] {"ALL"};
		assertTrue(dao.update(data));
		try {
			AlertData read = dao.selectOne();
			assertEquals("admin@i8.test", read.adminEmail);
			assertEquals("127.0.8.1", read.smtpHost);
			assertTrue(read.alertCategoryList.stream().allMatch(c -> c.checkFlag));
			long end = System.currentTimeMillis() + 10000;
			// Polls the AlertConfig instance for up to 10 s until the new email reaches it.
			while (!"admin@i8.test".equals(AlertConfig.getInstance().adminEmail) && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals("admin@i8.test", AlertConfig.getInstance().adminEmail);
			data.adminEmail = "not an email";
			// An email that does not validate makes update return false.
			assertFalse(dao.update(data));
		} finally {
			// Writes the old email and host straight into the table, clears the categories and
			// reloads the alert settings.
			Server.sql("update alert set admin_email = ?, smtp_host = ?, alert_category = ?", old.adminEmail, old.smtpHost, "");
			Server.reload("alert");
		}
	}

	@Test
	public void adRowsAreAddedAndListed() throws Exception {
		AdapDao dao = new AdapDao();
		int count = dao.selectCount();
		LdapData data = new LdapData();
		data.host = "127.0.8.1";
		data.admin = "i8admin";
		data.basedn = "dc=ad,dc=i8,dc=test";
		data.domain = "ad.i8.test";
		// Two comma-separated DNS addresses are stored exactly as given.
		data.dnsIp = "127.0.8.1,127.0.8.2";
		try {
			assertTrue("several MS DNS IPs", dao.insert(data));
			assertEquals(count + 1, dao.selectCount());
			// The new row is expected to come first in selectList.
			LdapData row = dao.selectList().get(0);
			assertEquals("ad.i8.test", row.domain);
			assertEquals("127.0.8.1,127.0.8.2", row.dnsIp);
			data.host = "not-an-ip";
			// A host that is not an IP is refused, and no row is added.
			assertFalse(dao.insert(data));
			assertEquals(count + 1, dao.selectCount());
		} finally {
			Server.sql("delete from ldap where domain = ?", "ad.i8.test");
			Server.reload("ldap");
		}
		// After the delete and reload, no listed row has the test domain.
		assertNull(dao.selectList().stream().filter(l -> l.domain.equals("ad.i8.test")).findAny().orElse(null));
	}
}
