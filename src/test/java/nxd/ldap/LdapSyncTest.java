/*
 * Starts an in-memory LDAP directory with plain and LDAPS listeners on one address. It registers
 * the directory as two ldap rows, then drives LdapSyncThread and UserLoginDao against it. The
 * tests run in name order because each builds on the one before: a syncs, b logs in, c removes a
 * user and syncs again, and d points the row at a size-limited copy. stop logs out, deletes the
 * synced rows and shuts the directory down.
 */
package nxd.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xbill.DNS.Type;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import app.Database;
import nxd.dao.UserLoginDao;
import nxd.util.DbConnection;
import testutil.Server;

/**
 * LDAP import and login against an in-memory directory: POSIX users and groups (one ldap row,
 * ldap_type 2) and a groupOfNames group (a second row, ldap_type 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LdapSyncTest {

	/**
	 * The address both listeners bind to and both ldap rows name as host.
	 */
	private static final String HOST = "127.0.12.1";
	private static final String ADMIN = "cn=admin,dc=i12,dc=test";
	private static Server server;
	private static InMemoryDirectoryServer dir;
	/**
	 * The ids of the two ldap rows, read back after insert and used by every test and by stop.
	 */
	private static int posixId, gonId;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		server.upstream.add("www.i12.test. 300 IN A 192.0.2.12");
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=i12,dc=test");
		// A null schema turns off schema checks, so entries need only the attributes given here.
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials(ADMIN, "adminpw");
		// The server's own keystore, with password changeit, serves the LDAPS listener.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(new File(server.home.dir, "conf/keystore.jks"),
				"changeit".toCharArray(), "JKS", null), new TrustAllTrustManager());
		InetAddress addr = InetAddress.getByName(HOST);
		// Port 0 lets the system choose a port; getListenPort reads it back later.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", addr, 0, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", addr, 0, ssl.createSSLServerSocketFactory(), null));
		dir = new InMemoryDirectoryServer(cfg);
		dir.add("dn: dc=i12,dc=test", "objectClass: domain", "dc: i12");
		// Parent entries are added before their children, which an add requires.
		for (String ou : new String[] {"ou=posix,", "ou=people,ou=posix,", "ou=groups,ou=posix,", "ou=gon,"}) {
			dir.add("dn: " + ou + "dc=i12,dc=test", "objectClass: organizationalUnit");
		}
		for (String u : new String[] {"i12alice", "i12bob", "i12carol"}) {
			dir.add("dn: uid=" + u + ",ou=people,ou=posix,dc=i12,dc=test", "objectClass: inetOrgPerson",
					"objectClass: posixAccount", "uid: " + u, "cn: " + u, "sn: " + u, "userPassword: " + u + "-pw");
		}
		// staff holds all three users, while devs and tmpgrp hold only alice.
		posixGroup("i12staff", "i12alice", "i12bob", "i12carol");
		posixGroup("i12devs", "i12alice");
		posixGroup("i12tmpgrp", "i12alice");
		// dave points to his group through groupMembership, and the group lists him as a member.
		dir.add("dn: cn=i12dave,ou=gon,dc=i12,dc=test", "objectClass: inetOrgPerson", "cn: i12dave", "sn: d",
				"userPassword: i12dave-pw", "groupMembership: cn=i12gon,ou=gon,dc=i12,dc=test");
		dir.add("dn: cn=i12gon,ou=gon,dc=i12,dc=test", "objectClass: groupOfNames", "cn: i12gon",
				"member: cn=i12dave,ou=gon,dc=i12,dc=test");
		dir.startListening();

		String insert = "insert into ldap(host, port, admin, passwd, basedn, period, ldap_type, exclude_keyword)"
				+ " values(?, ?, ?, 'adminpw', ?, 0, ?, ?)";
		// The posix row excludes the exact name i12carol and any name containing tmp; period is 0.
		Server.sql(insert, HOST, dir.getListenPort("ldap"), ADMIN, "ou=posix,dc=i12,dc=test", LdapAgent.TYPE_POSIX, "[i12carol] tmp");
		Server.sql(insert, HOST, dir.getListenPort("ldap"), ADMIN, "ou=gon,dc=i12,dc=test", LdapAgent.TYPE_GROUP_OF_NAMES, "");
		// count returns the single int of the query, here an id.
		posixId = count("select id from ldap where basedn = ?", "ou=posix,dc=i12,dc=test");
		gonId = count("select id from ldap where basedn = ?", "ou=gon,dc=i12,dc=test");
		Server.sql("insert into policy(id, name, block_all, points) values(1200, 'i12block', true, 10)");
		Server.reload("ldap", "policy");
	}

	private static void posixGroup(String name, String... members) throws Exception {
		// Three fixed lines (dn, objectClass, cn) followed by one memberUid line per member.
		String[] lines = new String[members.length + 3];
		lines[0] = "dn: cn=" + name + ",ou=groups,ou=posix,dc=i12,dc=test";
		lines[1] = "objectClass: posixGroup";
		lines[2] = "cn: " + name;
		for (int i = 0; i < members.length; i++) lines[i + 3] = "memberUid: " + members[i];
		dir.add(lines);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Logs out both addresses that test b logged in.
		for (String ip : new String[] {"127.0.12.5", "127.0.12.6"}) new UserLoginDao(request(ip)).logout();
		// Deletes the links first, then users, groups and the ldap rows.
		Server.sql("delete from user_grp where ldap_id in (?, ?)", posixId, gonId);
		Server.sql("delete from user where ldap_id in (?, ?)", posixId, gonId);
		Server.sql("delete from grp where ldap_id in (?, ?)", posixId, gonId);
		Server.sql("delete from ldap where id in (?, ?)", posixId, gonId);
		Server.sql("delete from policy where id = 1200");
		Server.reload("ldap", "user", "grp", "policy");
		dir.shutDown(true);
	}

	private static int count(String sql, Object... params) {
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			return db.queryInt(sql, params);
		}
	}

	private static int members(String user, String grp) {
		return count("select count(*) from user_grp ug, user u, grp g where ug.user_id = u.id and ug.grp_id = g.id"
				+ " and u.name = ? and g.name = ?", user, grp);
	}

	private static HttpServletRequest request(String ip) {
		return (HttpServletRequest) Proxy.newProxyInstance(LdapSyncTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getRemoteAddr") ? ip : null);
	}

	@Test
	public void a_syncAddsUsersGroupsAndMembershipsButNotExcludedNames() throws Exception {
		// Syncs only the posix row. It adds 2 users (alice and bob; carol is excluded) and 2
		// groups (staff and devs; tmpgrp is excluded). It adds 3 links: alice-staff, alice-devs
		// and bob-staff.
		String msg = new LdapSyncThread().syncLdap(posixId);
		assertTrue(msg, msg.startsWith("Added user = 2, Deleted user = 0, Added group = 2, Deleted group = 0, Added relation = 3,"));
		// main syncs every row, which also brings in dave and i12gon from the second row.
		LdapSyncThread.main(new String[0]);
		assertEquals(2, count("select count(*) from user where ldap_id = ? and name in ('i12alice', 'i12bob')", posixId));
		assertEquals(1, count("select count(*) from user where ldap_id = ? and name = 'i12dave'", gonId));
		assertEquals(1, count("select count(*) from grp where ldap_id = ? and name = 'i12gon'", gonId));
		assertEquals(1, members("i12alice", "i12staff"));
		assertEquals(1, members("i12alice", "i12devs"));
		assertEquals(1, members("i12bob", "i12staff"));
		assertEquals(1, members("i12dave", "i12gon"));
		// [i12carol] excludes the exact name, the bare word tmp any name holding it
		assertEquals(0, count("select count(*) from user where name = 'i12carol'"));
		assertEquals(0, count("select count(*) from grp where name = 'i12tmpgrp'"));
	}

	@Test
	public void b_syncedUserLogsInWithTheDirectoryPasswordAndGetsTheGroupPolicy() throws Exception {
		// The blocking policy goes on staff only after the sync has created the group.
		Server.sql("update grp set policy_id = 1200 where name = 'i12staff'");
		Server.reload("grp");
		assertFalse(new UserLoginDao(request("127.0.12.5")).createIpSession("i12alice", "wrong"));
		// The failed login left the address unassigned, so it still gets the upstream answer.
		assertEquals("192.0.2.12", Server.firstA(server.query("www.i12.test", Type.A, "127.0.12.5")));
		assertTrue(new UserLoginDao(request("127.0.12.5")).createIpSession("i12alice", "i12alice-pw"));
		String blockIp;
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			blockIp = db.queryString("select block_redi_ip from config");
		}
		assertEquals(blockIp, Server.firstA(server.query("www.i12.test", Type.A, "127.0.12.5")));
		// LDAPS through MySSLSocketFactory
		try {
			// Switches to the LDAPS port. The finally block switches back so test d starts from
			// the plain port.
			Server.sql("update ldap set use_ssl = true, port = ? where id = ?", dir.getListenPort("ldaps"), posixId);
			assertTrue(new UserLoginDao(request("127.0.12.6")).createIpSession("i12bob", "i12bob-pw"));
		} finally {
			Server.sql("update ldap set use_ssl = false, port = ? where id = ?", dir.getListenPort("ldap"), posixId);
		}
	}

	@Test
	public void c_userWhoLeftTheDirectoryIsDeletedByTheNextSync() throws Exception {
		dir.delete("uid=i12bob,ou=people,ou=posix,dc=i12,dc=test");
		String msg = new LdapSyncThread().syncLdap(posixId);
		// Exactly one user is deleted. Bob's link goes with him, while alice's link stays.
		assertTrue(msg, msg.startsWith("Added user = 0, Deleted user = 1, Added group = 0, Deleted group = 0, Added relation = 0,"));
		assertEquals(0, count("select count(*) from user where name = 'i12bob'"));
		assertEquals(0, members("i12bob", "i12staff"));
		assertEquals(1, members("i12alice", "i12staff"));
	}

	/** A listing cut short by an error (here a directory's size limit) changes nothing. */
	@Test
	public void d_aListingCutShortByAnErrorChangesNothing() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=i12,dc=test");
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials(ADMIN, "adminpw");
		// A second directory that returns at most 2 entries per search.
		cfg.setMaxSizeLimit(2);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(HOST), 0, null));
		InMemoryDirectoryServer small = new InMemoryDirectoryServer(cfg);
		// Copies every entry of the main directory into the small one.
		small.addEntries(dir.search("dc=i12,dc=test", SearchScope.SUB, "(objectClass=*)").getSearchEntries());
		// Listed first, so the two entries the limit lets through are i12zed and a group.
		small.add("dn: ou=a,ou=posix,dc=i12,dc=test", "objectClass: organizationalUnit");
		small.add("dn: uid=i12zed,ou=a,ou=posix,dc=i12,dc=test", "objectClass: posixAccount", "uid: i12zed", "cn: i12zed");
		small.startListening();
		try {
			Server.sql("update ldap set port = ? where id = ?", small.getListenPort("ldap"), posixId);
			// A null result marks a failed sync. The rows stay as they were, even though the short
			// listing lacks alice.
			assertNull(new LdapSyncThread().syncLdap(posixId));
			assertEquals(1, count("select count(*) from user where name = 'i12alice'"));
			assertEquals(1, members("i12alice", "i12staff"));
			assertEquals(1, members("i12alice", "i12devs"));
		} finally {
			// Restores the main directory's port before the small one is shut down.
			Server.sql("update ldap set port = ? where id = ?", dir.getListenPort("ldap"), posixId);
			small.shutDown(true);
		}
	}
}
