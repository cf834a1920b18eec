/*
 * Checks that createIpSession logs an address in by name and password, and that findUser then
 * returns the name as stored. The user row holds the SHA-1 hex of the password. The fake request
 * answers only getRemoteAddr, and returns null for everything else.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import nxd.data.SessionManager;
import testutil.Server;

public class UserLoginDaoTest {

	/**
	 * createIpSession signs the page's client on by its IP and user name (it once sent name and password),
	 * whatever the case the name is typed in.
	 */
	@Test
	public void createIpSessionSignsTheClientOn() throws Exception {
		// Makes sure the shared server is running before the first SQL.
		Server.get();
		Server.sql("insert into user(name, passwd) values(?, ?)", "i7web", DigestUtils.shaHex("i7pw"));
		HttpServletRequest rq = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getRemoteAddr") ? "127.0.7.20" : null);
		UserLoginDao page = new UserLoginDao(rq);
		try {
			// Reloaded inside the try so the row is still removed if the reload or a later step
			// fails.
			Server.reload("user");
			// Polls up to 10 s for SessionManager to see the new user.
			for (long end = System.currentTimeMillis() + 10000; SessionManager.getInstance().findByUname("i7web") == null
					&& System.currentTimeMillis() < end; Thread.sleep(200)) ;
			assertTrue(page.createIpSession("I7Web", "i7pw"));
			assertEquals("i7web", page.findUser("127.0.7.20"));
		} finally {
			// Drops the IP session, then the user, then reloads users.
			page.deleteIpSession("127.0.7.20");
			Server.sql("delete from user where name = ?", "i7web");
			Server.reload("user");
		}
		// After the session is removed, the address maps to no user.
		assertEquals("", page.findUser("127.0.7.20"));
	}
}
