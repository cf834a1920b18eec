package nxd.report;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.Database;
import app.dns.handler.DnsRequest;
import nxd.data.CategoryLookup;
import nxd.log.LogFacade;
import nxd.util.DateUtils;
import nxd.util.DbConnection;

/**
 * The traffic log. record() counts each logged request per minute, domain, user, client IP and
 * first category; flush(), run by LogFacade, writes the counts to the traffic tables log
 * (allowed) and block (blocked) as rows of ctime, cnt, domain_id, first_catid, user_id and
 * clt_ip_id, whose names are kept in log_domain, log_category, log_user and log_clt_ip.
 * Agent signals go to the table signal. This is a singleton class.
 */
public class BlockStore {
	private static BlockStore instance = null;

	// Suffix of the proxy log signal; the name before it is the domain the agent blocked.
	private static final String PROXY_LOG_SUFFIX = "proxylog.signal.corp.example";

	private Logger log = null;
	private CategoryLookup categoryLookup = null;

	// Counts not yet written, by table, ctime, domain, user, client IP and first category
	private Map<List<Object>, Integer> counts = new HashMap<>();
	// Signal rows not yet written: ctime, clt_ip, user, token, domain
	private List<Object[]> signals = new ArrayList<>();

	private BlockStore() {
		log = LoggerFactory.getLogger(getClass());
		categoryLookup = CategoryLookup.getInstance();
	}

	public static synchronized BlockStore getInstance() {
		if (instance == null)
			instance = new BlockStore();
		return instance;
	}

	private static String userName(DnsRequest rq) {
		return rq.user == null ? rq.clientIp : rq.user.name;
	}

	/** Counts a request into the traffic log and hands it to the syslog export. */
	public void record(DnsRequest rq) {
		// nextSetBit gives -1 when no category is set, so 0 stands for "no category" and is never
		// added to log_category.
		int catId = Math.max(rq.categories.nextSetBit(0), 0);
		// flush reads this key by index in this order. List.of throws on a null element, so
		// domain, user name and client IP must not be null.
		List<Object> key = List.of(rq.blocked ? "block" : "log", DateUtils.formatNow("yyyyMMddHHmm"),
				rq.domain, userName(rq), rq.clientIp, catId);
		synchronized (this) {
			counts.merge(key, 1, Integer::sum);
		}
		// This call is outside the lock, so the UDP send doesn't hold up other threads that are
		// counting.
		LogFacade.getInstance().export(rq);
	}

	/** Records an agent's signal (ping, start, stop, switch, IP update). */
	public void touch(DnsRequest rq) {
		addSignal(rq);
	}

	/** Records an agent's application log; the log is the signal name. */
	public void recordAppLog(DnsRequest rq) {
		addSignal(rq);
	}

	private synchronized void addSignal(DnsRequest rq) {
		signals.add(new Object[] {DateUtils.formatNow("yyyyMMddHHmm"), rq.clientIp, userName(rq), rq.token, rq.domain});
	}

	/**
	 * An agent's proxy log, "<domain>.proxylog.signal.corp.example", as a blocked request of
	 * that domain from the agent's user, with reason 122 and the reason text as its detail.
	 */
	public DnsRequest parseProxyLog(DnsRequest rq) {
		DnsRequest copy = new DnsRequest(rq.query);
		copy.cacheRefresh = false;
		// rq.domain must end with PROXY_LOG_SUFFIX. E.g.
		// "ads.example.com.proxylog.signal.corp.example" becomes "ads.example.com." once the
		// suffix is cut, and the trailing dot is then stripped.
		copy.domain = rq.domain.substring(0, rq.domain.length() - PROXY_LOG_SUFFIX.length()).replaceAll("[.-]+$", "");
		copy.clientIp = rq.clientIp;
		copy.token = rq.token;
		copy.user = rq.user;
		copy.blocked = true;
		copy.reasonCode = 122;
		copy.reason = "Blocked by the agent proxy";
		return copy;
	}

	/** Writes the counts and signals gathered since the last flush. */
	public void flush() {
		Map<List<Object>, Integer> rows;
		List<Object[]> sigs;
		synchronized (this) {
			if (counts.isEmpty() && signals.isEmpty())
				return;
			// The gathered data is swapped out under the lock and written after it, so record and
			// addSignal don't wait for the database.
			rows = counts;
			sigs = signals;
			counts = new HashMap<>();
			signals = new ArrayList<>();
		}

		try (DbConnection db = Database.getInstance().getTrafficConnection()) {
			for (Map.Entry<List<Object>, Integer> e : rows.entrySet()) {
				List<Object> k = e.getKey();
				int catId = (Integer) k.get(5);
				// A category name row is written only the first time its id is met.
				if (catId > 0 && db.queryInt("select count(*) from log_category where id = ?", catId) == 0) {
					BitSet bs = new BitSet();
					bs.set(catId);
					db.execute("insert into log_category(id, category) values(?, ?)", catId, categoryLookup.toNames(bs));
				}
				// k.get(0) is "block" or "log", as set in record.
				db.execute("insert into " + k.get(0) + "(ctime, cnt, domain_id, first_catid, user_id, clt_ip_id) values(?, ?, ?, ?, ?, ?)",
						k.get(1), e.getValue(), lookupId(db, "log_domain", "domain", (String) k.get(2)), catId,
						lookupId(db, "log_user", "user", (String) k.get(3)), lookupId(db, "log_clt_ip", "clt_ip", (String) k.get(4)));
			}
			for (Object[] s : sigs) {
				db.execute("insert into signal(ctime, clt_ip, user, token, domain) values(?, ?, ?, ?, ?)", s);
			}
		} catch (Exception e) {
			log.error("BSf, {}", e.toString());
		}
	}

	// The id of a name in a lookup table, added when it is new.
	private int lookupId(DbConnection db, String table, String column, String value) {
		String sql = "select id from " + table + " where " + column + " = ?";
		int id = db.queryInt(sql, value);
		// queryInt gives 0 when there is no row, so 0 means the name is new. The select after the
		// insert reads the id the table gave it.
		if (id == 0) {
			db.execute("insert into " + table + "(" + column + ") values(?)", value);
			id = db.queryInt(sql, value);
		}
		return id;
	}
}
