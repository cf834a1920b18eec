/*
 * Serves two block lists from an HTTP server in this JVM, registers them as blocklist rows 1000
 * and 1001, and runs the merge thread for each. It then reads domain_jahas and blocklist.merge_cnt
 * to see which lines became names in the list's category. After that it turns on the
 * policy_globlist flags and checks that merged names answer the block address while the others
 * resolve. cleanUp resets the flags and deletes the blocklist, domain_jahas and blocklist_cache
 * rows.
 */
package app.util;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import com.sun.net.httpserver.HttpServer;

import app.Database;
import nxd.util.DbConnection;
import testutil.Server;

/** Block lists served over HTTP on this machine, merged into domain_jahas, then blocking by category. */
public class BlocklistUpdaterTest {

	private static Server server;
	private static HttpServer http;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		// gone.i10.test has no record, so it gets NXDOMAIN.
		for (String n : new String[] {"ads", "track", "tail", "spy", "ok"}) server.upstream.add(n + ".i10.test. 300 IN A 192.0.2.101");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/hosts.txt", "# hosts\n127.0.0.1 localhost\n0.0.0.0 ads.i10.test\n0.0.0.0 www.track.i10.test\n0.0.0.0 gone.i10.test\ntail.i10.test\n");
		// A bare name, an IP and a URL; mergeCnt expects only spy to be merged.
		serve("/plain.txt", "# plain\nspy.i10.test\n10.0.0.1\nhttp://x.i10.test/a\n");
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		// priority -1 keeps HandyMan's daily run away from these rows; the test merges them itself.
		Server.sql("insert into blocklist(id, url, category_id, priority) values(1000, ?, 39, -1), (1001, ?, 41, -1)",
				base + "/hosts.txt", base + "/plain.txt");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		Server.sql("update policy_globlist set block_phimal = false, block_porn = false");
		Server.sql("delete from blocklist where id in (1000, 1001)");
		try (DbConnection db = Database.getInstance().getDomainConnection()) {
			db.execute("delete from domain_jahas where domain like '%.i10.test'");
			db.execute("delete from blocklist_cache where domain like '%.i10.test'");
		}
		Server.reload("policy_globlist");
		http.stop(0);
	}

	private static void serve(String path, String body) {
		http.createContext(path, ex -> {
			// body.length() serves as the byte count because the bodies are ASCII.
			ex.sendResponseHeaders(200, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
	}

	/** What startMerge runs in the background, waited for. */
	private static void merge(int id) throws Exception {
		// join stops waiting after 60 s without failing; a still-running merge would show up in
		// the later assertions.
		BlocklistMergeThread t = new BlocklistMergeThread(new BlocklistUpdater(), id);
		t.start();
		t.join(60000);
	}

	private static int category(String domain) {
		try (DbConnection db = Database.getInstance().getDomainConnection()) {
			// The assertions expect 0 for a name with no row.
			return db.queryInt("select category from domain_jahas where domain = ?", domain);
		}
	}

	private static int mergeCnt(int id) {
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			return db.queryInt("select merge_cnt from blocklist where id = ?", id);
		}
	}

	@Test
	public void listsMergeTheirResolvableNamesAndThenBlock() throws Exception {
		merge(1000);
		merge(1001);
		assertEquals(39, category("ads.i10.test"));
		assertEquals("www. stripped", 39, category("track.i10.test"));
		assertEquals("a one-column line after two-column ones", 39, category("tail.i10.test"));
		assertEquals(41, category("spy.i10.test"));
		assertEquals("NXDOMAIN is not merged", 0, category("gone.i10.test"));
		// Three names: ads, track and tail; gone is not counted.
		assertEquals(3, mergeCnt(1000));
		assertEquals(1, mergeCnt(1001));
		assertFalse("marker cleared", new BlocklistUpdater().hasActiveThread());

		Server.sql("update policy_globlist set block_phimal = true, block_porn = true");
		Server.reload("policy_globlist");
		String blockIp;
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			blockIp = db.queryString("select block_redi_ip from config");
		}
		// Compared with the whole block_redi_ip value.
		assertEquals(blockIp, Server.firstA(server.query("ads.i10.test", Type.A, "127.0.10.1")));
		assertEquals(blockIp, Server.firstA(server.query("spy.i10.test", Type.A, "127.0.10.1")));
		assertEquals("192.0.2.101", Server.firstA(server.query("ok.i10.test", Type.A, "127.0.10.1")));

		// The unchanged file is skipped: names taken out again do not come back.
		try (DbConnection db = Database.getInstance().getDomainConnection()) {
			db.execute("delete from domain_jahas where category = 39 and domain like '%.i10.test'");
			db.execute("delete from blocklist_cache where blocklist_id = 1000");
		}
		merge(1000);
		assertEquals(0, category("ads.i10.test"));
		// The count stays 3 because no merge happened.
		assertEquals(3, mergeCnt(1000));
		assertFalse(new BlocklistUpdater().hasActiveThread());
	}
}
