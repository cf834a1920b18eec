/*
 * Tests the user DAOs against the shared server. start creates policy 800, which blocks
 * everything, and group i8grp using it, then reads the block redirect address. The tests use that
 * address to tell a blocked answer from the upstream one. Each test changes users, groups or
 * logins, then polls DNS answers from a client address until the expected policy shows. cleanUp
 * deletes the links and IP rows first, then the users, the group and the policy.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import app.Database;
import nxd.data.LoginRequestData;
import nxd.data.SessionManager;
import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.util.DbConnection;
import testutil.Server;

/** The user pages' DAOs: users with a group and an IP range, login requests, the login page. */
public class UserDaoTest {

	private static Server server;
	/**
	 * The A address the tests expect for a query blocked by policy 800.
	 */
	private static String blockIp;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		server.upstream.add("www.i8.test. 300 IN A 192.0.2.80");
		Server.sql("insert into policy(id, name, block_all) values(800, 'i8block', true)");
		Server.sql("insert into grp(id, name, policy_id) values(800, 'i8grp', 800)");
		Server.reload("policy", "grp");
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			blockIp = db.queryString("select block_redi_ip from config");
		}
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		Server.sql("delete from user_grp where grp_id = 800");
		Server.sql("delete from user_ip where user_id in (select id from user where name like 'i8%')");
		Server.sql("delete from user where name like 'i8%'");
		Server.sql("delete from grp where id = 800");
		Server.sql("delete from policy where id = 800");
		Server.reload("user", "grp", "policy");
	}

	private static int count(String sql, Object... params) {
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			return db.queryInt(sql, params);
		}
	}

	/** The first A answer to a query from the address once it equals want, or the last one after 10 s. */
	private static String answer(String from, String want) throws Exception {
		String a = null;
		// Polls every 200 ms for up to 10 s, stopping early once the answer matches.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			a = Server.firstA(server.query("www.i8.test", Type.A, from));
			if (want.equals(a)) break;
		}
		return a;
	}

	@Test
	public void userWithGroupAndIpRangeGetsTheGroupPolicyUntilDeleted() throws Exception {
		// Before the user exists, the client gets the upstream address.
		assertEquals("192.0.2.80", answer("127.0.8.11", "192.0.2.80"));
		UserDao dao = new UserDao();
		UserData user = new UserData();
		user.name = "i8bad name";
		assertFalse("a space in a name", dao.insert(user));
		user.name = "i8user";
		user.passwd = "i8pass";
		user.grpId = 800;
		assertTrue(dao.insert(user));
		// Re-read by name to obtain the id and token.
		user = dao.selectOneByName("i8user");
		UserIpData ip = new UserIpData();
		ip.userId = user.id;
		ip.startIp = "";
		ip.endIp = "127.0.8.20";
		// An end IP alone is refused when the start IP is empty.
		assertFalse("no start IP", dao.addIp(ip));
		ip.startIp = "127.0.8.10";
		assertTrue(dao.addIp(ip));
		assertEquals(blockIp, answer("127.0.8.11", blockIp));

		// A keyword that is an IP in the user's range finds the user, so the count is 1.
		dao.addKw("127.0.8.10");
		assertEquals(1, dao.selectCount());
		UserData listed = dao.selectList().get(0);
		assertEquals("i8user", listed.name);
		assertEquals("i8grp", listed.groupList.get(0).name);
		assertEquals("127.0.8.20", listed.ipList.get(0).endIp);
		UserDao search = new UserDao();
		// A partial name also matches as a keyword.
		search.addKw("i8use");
		assertEquals(1, search.selectCount());

		assertTrue(dao.newToken(user.id));
		UserData renewed = dao.selectOne(user.id);
		assertNotEquals(user.token, renewed.token);
		assertEquals("group kept", 1, renewed.groupList.size());
		assertEquals(800, renewed.groupList.get(0).id);
		// Waits 3 s before checking, so any reload caused by the token change has had time to
		// land.
		Thread.sleep(3000);
		assertEquals("still the group's policy", blockIp, answer("127.0.8.11", blockIp));
		// grpId 0 removes the group link and must not insert a link to a group 0.
		renewed.grpId = 0;
		assertTrue(dao.update(renewed));
		assertEquals("out of the group, and no link to a group 0", 0, count("select count(*) from user_grp where user_id = ?", user.id));

		assertTrue(dao.delete(user.id));
		assertNull(dao.selectOne(user.id));
		// Once the user is deleted, the client is back to the upstream answer.
		assertEquals("192.0.2.80", answer("127.0.8.11", "192.0.2.80"));
	}

	@Test
	public void loginRequestIsApprovedAndTheUserLogsIn() throws Exception {
		// A raw login request whose ctime is in yyyyMMddHHmm form.
		Server.sql("insert into login_request(ctime, uname, clt_ip, osname) values('202601010000', 'i8req', '127.0.8.30', 'win')");
		LoginRequestDao requests = new LoginRequestDao();
		requests.addKw("i8req");
		LoginRequestData req = requests.selectList().get(0);
		req.grpId = 800;
		// Approving it with group 800 creates user i8req in that group and removes the request.
		assertTrue(new LoginRequestDao().approve(req));
		assertEquals(0, requests.selectCount());
		UserData user = new UserDao().selectOneByName("i8req");
		assertEquals(800, user.groupList.get(0).id);

		user.passwd = "i8pass";
		assertTrue(new UserDao().update(user));
		// Waits up to 10 s for SessionManager to know the user before logging in.
		for (long end = System.currentTimeMillis() + 10000; SessionManager.getInstance().findByUname("i8req") == null
				&& System.currentTimeMillis() < end; Thread.sleep(200)) ;
		UserLoginDao page = new UserLoginDao(AdminDaoTest.request("127.0.8.31"));
		assertFalse(page.login("i8req", "wrong"));
		// An address with no login gives an empty string, not null.
		assertEquals("", page.findUser("127.0.8.31"));
		assertTrue(page.login("i8req", "i8pass"));
		try {
			assertEquals("i8req", page.findUser("127.0.8.31"));
			assertEquals("the group's policy at the login address", blockIp, answer("127.0.8.31", blockIp));
		} finally {
			// Logs out in finally so the blocking policy does not stay on the address.
			page.logout();
		}
		assertEquals("192.0.2.80", answer("127.0.8.31", "192.0.2.80"));
	}
}
