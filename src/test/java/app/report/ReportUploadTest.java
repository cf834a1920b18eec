/*
 * Points the report and recat URLs at an HTTP listener in this JVM, runs ReportManager and
 * RecatManager steps directly through reflection, and checks the exact request lines that the
 * listener recorded. received is shared by both tests and cleared at the start of each. The
 * listener answers every path with /OK and is stopped after the class.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.Database;
import app.License;
import app.RequestStats;
import app.ServerUrls;
import nxd.dao.D1ReportDao;
import nxd.data.ReportStatsData;
import nxd.util.DbConnection;
import testutil.Server;

/** The daily report and the recategorisation upload reach a listener on this machine. */
public class ReportUploadTest {

	private static HttpServer listener;
	/**
	 * Filled from the listener's handler threads and read by the test thread.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		Server.get().upstream.add("good.i5.test. 300 IN A 192.0.2.54");
		Server.get().upstream.add("www1site.i5.test. 300 IN A 192.0.2.55");
		listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", x -> {
			// Records the path, "?" and the raw query, so escaped characters stay as sent.
			received.add(x.getRequestURI().getPath() + "?" + x.getRequestURI().getRawQuery());
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write("/OK".getBytes());
			x.close();
		});
		listener.start();
		// The settings report_url and recat_url, as ServerUrls holds them, point at the listener.
		ServerUrls.reportUrl = "http://127.0.0.1:" + listener.getAddress().getPort() + "/report";
		ServerUrls.recatUrl = "http://127.0.0.1:" + listener.getAddress().getPort() + "/recat";
	}

	@AfterClass
	public static void end() {
		listener.stop(0);
	}

	/**
	 * getDeclaredMethod finds only no-argument methods declared on the object's own class, private
	 * ones included.
	 */
	private static void call(Object target, String method) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(target);
	}

	@Test
	public void dailyReportIsSentWithTheBuiltQuery() throws Exception {
		received.clear();
		RequestStats s = RequestStats.getInstance();
		// Stats are read before sending, so the expected values match only if nothing changes them
		// in between.
		ReportStatsData d = new D1ReportDao("", "").getStats();
		call(new ReportManager(), "sendReports");
		assertEquals(1, received.size());
		// rt must be fourteen digits, the ei part starts with the live counters, and .* skips its
		// middle up to bo=8.
		assertTrue(received.get(0), received.get(0).matches("/report\\?ui=&rt=\\d{14}&ty=1&pa=&se=" + License.getInstance().getSessionId()
				+ "&rs=" + d.reqSum + "&rc=" + d.reqCnt + "&bs=" + d.blockSum + "&bc=" + d.blockCnt + "&dc=" + d.domainCnt
				+ "&uc=" + d.userCnt + "&ic=" + d.cltIpCnt + "&ut=\\d+&cl=0&ve=4.5.1.7&ei=rc=" + s.getRequestCount()
				+ ",bc=" + s.getBlockCount() + ",.*,bo=8,tm=\\d{8}"));
	}

	private static void recat(String domain, int categoryId, int score, int times) {
		// Rows older than seven days are picked whatever their score.
		for (int i = 0; i < times; i++) Server.sql("insert into recat(domain, category_id, category_name, blacklist_type, score, ctime)"
				+ " values(?, ?, 'i5-cat', 8, ?, '202001010000')", domain, categoryId, score);
	}

	private static int recatRows() {
		try (DbConnection db = Database.getInstance().getRecatConnection()) {
			return db.queryInt("select count(*) from recat");
		}
	}

	@Test
	public void recatPassSendsEligibleRowsAndDeletesThem() throws Exception {
		received.clear();
		Server.sql("delete from recat");
		RecatManager rm = new RecatManager();
		// Too few jahaslist domains here: the pass empties recat.
		call(rm, "countDomains");
		recat("good.i5.test", 5, 1, 1);
		call(rm, "recategorize");
		assertEquals(0, recatRows());

		// Enough domains: ten rows that can't be sent come first and must not stall the two after them.
		java.lang.reflect.Field count = RecatManager.class.getDeclaredField("domainCount");
		count.setAccessible(true);
		// Forces the count high through reflection, so the next passes send.
		count.setInt(rm, 1300000);
		// Ten unsendable rows: four with category 0, three with category 100 and three with score
		// -1.
		recat("zero.i5.test", 0, 1, 4);
		recat("big.i5.test", 100, 1, 3);
		recat("neg.i5.test", 5, -1, 3);
		// Expected to be sent as good.i5.test, while www1site.i5.test keeps its full name.
		recat("www.good.i5.test", 5, 1, 1);
		recat("www1site.i5.test", 6, 2, 1);
		call(rm, "recategorize");
		call(rm, "recategorize");
		assertEquals(0, recatRows());
		// Exactly two requests, in insert order, and nothing from the first pass.
		assertEquals(List.of("/recat?dm=good.i5.test&ct=i5-cat&bt=8&sc=1", "/recat?dm=www1site.i5.test&ct=i5-cat&bt=8&sc=2"), received);
	}
}
