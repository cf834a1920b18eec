/*
 * Seeds policies, a group, a custom category, users with address ranges and a login user into the
 * shared server's config. It then asks for A records from chosen client addresses and checks
 * whether the answer is the pass address or the block address. For the run, block_redi_ip is set
 * to BLOCK so that blocked answers are recognisable; tearDown puts the old value back. Tests that
 * edit tables mark them changed through TableCache and poll with until instead of reloading, and
 * each one restores what it changed in a finally block.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.Database;
import nxd.dao.TableCache;
import nxd.dao.UserLoginDao;
import nxd.util.DbConnection;
import testutil.Server;

/**
 * Policies, users, groups, whitelist rows and custom categories decide what the running server
 * blocks; changes reach it through update_time without a restart.
 */
public class PolicyFilterTest {

	/**
	 * Written into config.block_redi_ip in setUp, so every blocked answer equals this address.
	 */
	private static final String BLOCK = "198.51.100.4";
	/**
	 * Every name the tests ask for resolves to this upstream address, so seeing it means that the
	 * query passed.
	 */
	private static final String OK = "192.0.2.41";
	private static Server server;
	/**
	 * The whole column value, put back unchanged in tearDown.
	 */
	private static String oldBlockIp;

	@BeforeClass
	public static void setUp() throws Exception {
		server = Server.get();
		// x.cat is included to show that the wildcard category row covers a subdomain.
		for (String n : new String[] {"ok", "cat", "x.cat", "adm", "pass"}) {
			server.upstream.add(n + ".i4.test. 300 IN A " + OK);
		}
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			oldBlockIp = db.queryString("select block_redi_ip from config");
		}
		Server.sql("update config set block_redi_ip = ?", BLOCK);
		// Policy 400 blocks custom category 140; policy 401 blocks all.
		Server.sql("insert into policy(id, name, block_category) values(400, 'i4-cat', '140')");
		Server.sql("insert into policy(id, name, block_all) values(401, 'i4-all', true)");
		Server.sql("insert into grp(id, name, policy_id) values(400, 'i4-grp', 400)");
		Server.sql("insert into category_custom(id, name) values(140, 'i4-custom')");
		Server.sql("insert into category_domain(domain, category_id) values('*.cat.i4.test', 140)");
		// i4grp: default policy, its group's policy 400, on 127.0.4.10-19.
		Server.sql("insert into user(id, name) values(400, 'i4grp')");
		Server.sql("insert into user_grp(user_id, grp_id) values(400, 400)");
		Server.sql("insert into user_ip(user_id, start_ip, end_ip) values(400, '127.0.4.10', '127.0.4.19')");
		Server.sql("insert into user(id, name, policy_id) values(401, 'i4all', 401)");
		Server.sql("insert into user_ip(user_id, start_ip) values(401, '127.0.4.20')");
		// An exp_date long past; the user at .30 is expected to be blocked and logged with reason
		// 11.
		Server.sql("insert into user(id, name, exp_date) values(402, 'i4old', '202001010000')");
		Server.sql("insert into user_ip(user_id, start_ip) values(402, '127.0.4.30')");
		// The password is stored as the SHA-1 hex of pw4, which the login test sends in clear.
		Server.sql("insert into user(id, name, policy_id, passwd) values(403, 'i4login', 400, ?)", DigestUtils.shaHex("pw4"));
		Server.reload("config", "policy", "category", "category_domain", "user");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Server.sql("update config set block_redi_ip = ?", oldBlockIp);
		Server.sql("delete from policy where id in (400, 401)");
		Server.sql("delete from grp where id = 400");
		Server.sql("delete from category_custom where id = 140");
		Server.sql("delete from category_domain where category_id = 140");
		// The range 400 to 403 covers all four users.
		Server.sql("delete from user_grp where user_id between 400 and 403");
		Server.sql("delete from user_ip where user_id between 400 and 403");
		Server.sql("delete from user where id between 400 and 403");
		Server.sql("delete from whitelist where domain like '%.i4.test'");
		Server.reload("config", "policy", "category", "category_domain", "user", "whitelist");
	}

	/**
	 * First A record of the answer to a query sent from the given client address.
	 */
	private static String a(String name, String from) throws Exception {
		return Server.firstA(server.query(name, Type.A, from));
	}

	/** Marks the tables changed and waits (up to 10 s) until the name's answer is the one expected. */
	private static void until(String expected, String name, String from, String... tables) throws Exception {
		// Invalidates first so that the change is picked up, then polls every 200 ms; the final
		// assertion names the query and the address if the deadline passes.
		for (String t : tables) TableCache.getInstance().invalidate(t);
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(a(name, from)) && System.currentTimeMillis() < end) Thread.sleep(200);
		assertEquals(name + " from " + from, expected, a(name, from));
	}

	@Test
	public void whitelistCategoriesAndPoliciesDecide() throws Exception {
		// A whitelist-only reload brings in new rows.
		Server.sql("insert into whitelist(domain, admin_block) values('adm.i4.test', true)");
		Server.sql("insert into whitelist(domain, bypass_filter) values('pass.i4.test', true)");
		until(BLOCK, "adm.i4.test", "127.0.4.1", "whitelist");
		assertEquals(OK, a("ok.i4.test", "127.0.4.1"));
		// The default policy 1 blocks nothing; the group of the range's user blocks category 140.
		assertEquals(OK, a("cat.i4.test", "127.0.4.1"));
		// Both the bare name and a subdomain are expected to match the '*.cat.i4.test' row for
		// users in the range.
		assertEquals(BLOCK, a("cat.i4.test", "127.0.4.11"));
		assertEquals(BLOCK, a("x.cat.i4.test", "127.0.4.19"));
		assertEquals(OK, a("ok.i4.test", "127.0.4.11"));
		// block_all blocks, a bypass_filter row passes anyway.
		assertEquals(BLOCK, a("ok.i4.test", "127.0.4.20"));
		// The bypass_filter row passes even under block_all.
		assertEquals(OK, a("pass.i4.test", "127.0.4.20"));
	}

	@Test
	public void policyChangeTakesEffectWithoutRestart() throws Exception {
		try {
			Server.sql("update policy set block_all = false where id = 401");
			until(OK, "ok.i4.test", "127.0.4.20", "policy");
			// A block-time window around now blocks (the poll sets the policies' block-time flag).
			Server.sql("update policy set bt_stime = '0000', bt_etime = '2400' where id = 401");
			until(BLOCK, "ok.i4.test", "127.0.4.20", "policy");
		} finally {
			// Resets all three columns and waits for the block to return, so later tests again see
			// block_all on .20.
			Server.sql("update policy set block_all = true, bt_stime = '', bt_etime = '' where id = 401");
			until(BLOCK, "ok.i4.test", "127.0.4.20", "policy");
		}
	}

	@Test
	public void bypassAllListsFollowTheirTables() throws Exception {
		// The table name is concatenated into the SQL; both tables hold a bypass_all column.
		for (String table : new String[] {"access_control", "allowed_ip"}) {
			try {
				Server.sql("update " + table + " set bypass_all = '127.0.4.20'");
				until(OK, "ok.i4.test", "127.0.4.20", table);
			} finally {
				// Emptied, the list no longer holds the address.
				Server.sql("update " + table + " set bypass_all = ''");
				until(BLOCK, "ok.i4.test", "127.0.4.20", table);
			}
		}
	}

	@Test
	public void expiredUserGetsReason11() throws Exception {
		// Blocked first; the proxy_log row is checked afterwards.
		assertEquals(BLOCK, a("ok.i4.test", "127.0.4.30"));
		long end = System.currentTimeMillis() + 5000;
		int n = 0;
		// Polls the traffic database every 200 ms, for up to 5 s, until a matching row counts.
		while (n == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			try (DbConnection db = Database.getInstance().getTrafficConnection()) {
				n = db.queryInt("select count(*) from proxy_log where clt_ip = '127.0.4.30' and reason_id = 11 and domain = 'ok.i4.test'");
			}
		}
		assertTrue("no reason 11 in proxy_log", n > 0);
	}

	@Test
	public void loginRedirectsUntilTheUserSignsOn() throws Exception {
		try {
			Server.sql("update config set enable_login = true");
			Server.sql("update vxlogon set logon_domain = 'logon.i4.test', use_vxlogon = true");
			TableCache.getInstance().invalidate("vxlogon");
			// .40 matches no user, so with login on it gets the block address until it signs on.
			until(BLOCK, "ok.i4.test", "127.0.4.40", "config");
			Message m = server.query("ok.i4.test", Type.A, "127.0.4.40");
			// A TTL of 0 keeps the redirect from being cached.
			assertEquals("login redirect is not cached", 0, m.getSectionArray(Section.ANSWER)[0].getTTL());
			// An address inside a user's range is not redirected.
			assertEquals(OK, a("ok.i4.test", "127.0.4.11"));

			// Signed on through the login page's DAO: the address follows the user's policy 400.
			HttpServletRequest rq = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {HttpServletRequest.class}, (p, method, args) -> method.getName().equals("getRemoteAddr") ? "127.0.4.40" : null);
			assertTrue(new UserLoginDao(rq).login("i4login", "pw4"));
			// After the login, .40 follows policy 400: ok passes and cat is blocked.
			assertEquals(OK, a("ok.i4.test", "127.0.4.40"));
			assertEquals(BLOCK, a("cat.i4.test", "127.0.4.40"));

			// Signed on by a name under the vxlogon domain (asked again until vxlogon is loaded).
			long end = System.currentTimeMillis() + 10000;
			// Asks for the login name under the logon domain, then checks the pass, repeating for
			// up to 10 s.
			do {
				a("i4login.logon.i4.test", "127.0.4.41");
			} while (!OK.equals(a("ok.i4.test", "127.0.4.41")) && System.currentTimeMillis() < end);
			assertEquals(OK, a("ok.i4.test", "127.0.4.41"));
			assertEquals(BLOCK, a("cat.i4.test", "127.0.4.41"));
		} finally {
			// Asks the logout name from both addresses before turning login off, then waits for
			// .40 to pass again.
			a("logout.signal.corp.example", "127.0.4.40");
			a("logout.signal.corp.example", "127.0.4.41");
			Server.sql("update config set enable_login = false");
			Server.sql("update vxlogon set logon_domain = '', use_vxlogon = false");
			TableCache.getInstance().invalidate("vxlogon");
			until(OK, "ok.i4.test", "127.0.4.40", "config");
		}
	}
}
