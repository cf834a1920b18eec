/*
 * Sends DNS queries from two client addresses, each mapped to its own user under a policy that
 * blocks one custom category. It then checks the request and block counters, the traffic log and
 * block tables, and the top-N charts from TopReportDao. start seeds the upstream records, the
 * category, the domain, the policy, the users and their ranges, then reloads them. end removes the
 * test rows and reloads.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import app.Database;
import app.RequestStats;
import nxd.data.ReportChartData;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import testutil.Server;

/** Queries land in the traffic tables, the counters and the tops (and the free mode 8 filters them). */
public class TrafficReportTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		// Every test name has an upstream record, so each query gets either a real answer or a
		// block.
		for (String d : new String[] {"a", "b", "bad"}) server.upstream.add(d + ".i5.test. 300 IN A 192.0.2.51");
		Server.sql("merge into category_custom(id, name) key(id) values(150, 'i5-bad')");
		Server.sql("insert into category_domain(domain, category_id) values('bad.i5.test', 150)");
		// block_category 150 links the policy to the custom category that bad.i5.test is placed
		// in.
		Server.sql("merge into policy(id, name, block_category) key(id) values(500, 'i5-policy', '150')");
		Server.sql("merge into user(id, name, policy_id) key(id) values(501, 'i5user1', 500), (502, 'i5user2', 500)");
		Server.sql("insert into user_ip(user_id, start_ip, end_ip) values(501, '127.0.5.1', '127.0.5.1'), (502, '127.0.5.2', '127.0.5.2')");
		Server.reload("category", "category_domain", "policy", "user", "user_ip");
	}

	@AfterClass
	public static void end() throws Exception {
		Server.sql("delete from user_ip where user_id in (501, 502)");
		Server.sql("delete from user where id in (501, 502)");
		Server.sql("delete from policy where id = 500");
		Server.sql("delete from category_domain where domain like '%.i5.test'");
		Server.reload("category_domain", "user", "user_ip", "policy");
	}

	private static void send(String name, int times, String from) throws Exception {
		// Sends the queries one after another; each call waits for its answer.
		for (int i = 0; i < times; i++) server.query(name + ".i5.test", Type.A, from);
	}

	private static void waitFor(int expected, String sql) throws Exception {
		int n = -1;
		// Polls the traffic DB every 100 ms, up to 100 tries (about 10 s). The final assert names
		// the SQL if the count never arrives.
		for (int i = 0; i < 100 && n != expected; i++, Thread.sleep(100)) {
			try (DbConnection db = Database.getInstance().getTrafficConnection()) {
				n = db.queryInt(sql);
			}
		}
		assertEquals(sql, expected, n);
	}

	private static void assertInOrder(String chart, String... rows) {
		int at = -1;
		for (String r : rows) {
			// Each row is searched from just past the previous match, so rows must appear in the
			// given order. A row like a.i5.test","4 is wrapped into ["a.i5.test","4"].
			at = chart.indexOf("[\"" + r + "\"]", at + 1);
			assertTrue(r + " in " + chart, at >= 0);
		}
	}

	@Test
	public void queriesAreLoggedCountedAndReported() throws Exception {
		// The report window runs from now to one hour ahead, at minute precision.
		String stime = DateUtils.formatNow("yyyyMMddHHmm"), etime = DateUtils.nowWithOffset("yyyyMMddHHmm", 3600);
		RequestStats stats = RequestStats.getInstance();
		// 3+1+1+1+2 gives 8 queries. Only bad.i5.test is blocked, 1+2 gives 3 blocks.
		int requests = stats.getRequestCount() + 8, blocks = stats.getBlockCount() + 3;
		send("a", 3, "127.0.5.1");
		send("bad", 1, "127.0.5.1");
		send("a", 1, "127.0.5.2");
		send("b", 1, "127.0.5.2");
		send("bad", 2, "127.0.5.2");
		// Waits up to 2 s for the request counter to reach its target.
		for (int i = 0; i < 20 && stats.getRequestCount() < requests; i++) Thread.sleep(100);
		assertEquals(requests + " " + blocks, stats.getRequestCount() + " " + stats.getBlockCount());

		// Shared join and filter for rows of i5.test domains only.
		String mine = " a join log_domain d on a.domain_id = d.id where d.domain like '%.i5.test'";
		// The 5 logged queries are a 3+1 and b 1; the 3 queries for bad go to the block table.
		waitFor(5, "select sum(cnt) from log" + mine);
		String row = "select sum(cnt) from block a join log_domain d on a.domain_id = d.id join log_user u on a.user_id = u.id"
				+ " join log_clt_ip c on a.clt_ip_id = c.id join log_category g on a.first_catid = g.id"
				+ " where d.domain = 'bad.i5.test' and g.category = 'i5-bad' and ";
		waitFor(1, row + "u.user = 'i5user1' and c.clt_ip = '127.0.5.1'");
		waitFor(2, row + "u.user = 'i5user2' and c.clt_ip = '127.0.5.2'");

		TopReportDao dao = new TopReportDao(stime, etime, "", 0);
		ReportChartData domains = dao.getDomainTop(1000);
		// The domain counts are a 4, b 1 and bad 3, taken across both charts together.
		assertInOrder(domains.chart1 + domains.chart2, "a.i5.test\",\"4", "b.i5.test\",\"1", "bad.i5.test\",\"3");
		assertInOrder(dao.getCategoryTop(1000).chart2, "i5-bad\",\"3");
		ReportChartData users = dao.getUserTop(1000), ips = dao.getCltIpTop(1000);
		// The first pair matches the logged counts (user1 sent a 3 times; user2 sent a once and b
		// once, 2 in all). The second pair matches the blocks (user2 2, user1 1).
		assertInOrder(users.chart1 + users.chart2, "i5user1\",\"3", "i5user2\",\"2", "i5user2\",\"2", "i5user1\",\"1");
		assertInOrder(ips.chart1 + ips.chart2, "127.0.5.1\",\"3", "127.0.5.2\",\"2", "127.0.5.2\",\"2", "127.0.5.1\",\"1");

		// b overtakes a: the same chart still comes from the report cache, another one is new.
		send("b", 4, "127.0.5.2");
		// The 4 new b queries raise the logged total from 5 to 9.
		waitFor(9, "select sum(cnt) from log" + mine);
		assertEquals(domains.chart1, new TopReportDao(stime, etime, "", 0).getDomainTop(1000).chart1);
		// A different limit gives a new chart, where b's 1+4 = 5 now comes ahead of a's 4.
		assertInOrder(dao.getDomainTop(999).chart1, "b.i5.test\",\"5", "a.i5.test\",\"4");
	}
}
