package app.dns.handler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.Database;
import nxd.util.DateUtils;
import nxd.util.DbConnection;

/**
 * The block log: one row in the traffic table proxy_log for each blocked request (also those
 * passed through, with block_flag 0), anonymous relay client and agent proxy log, with its reason,
 * policy, groups, categories and query type. flush(), run by LogFacade and by AlertMonitor before it
 * reads, writes the rows; Database.getRequestLogSql() reads them for the access violation alert.
 * This is a singleton class.
 */
public class ProxyLogger {
	private static ProxyLogger instance = null;

	private Logger log = null;
	// Rows not yet written
	private List<Object[]> rows = new ArrayList<>();
	private final Object rowsLock = new Object();

	private ProxyLogger() {
		log = LoggerFactory.getLogger(getClass());
	}

	public static synchronized ProxyLogger getInstance() {
		if (instance == null)
			instance = new ProxyLogger();
		return instance;
	}

	public void log(DnsRequest rq) {
		// Without a user, the client address stands in as the user name.
		String user = rq.user == null ? rq.clientIp : rq.user.name;
		String grp = rq.user == null ? "" : rq.user.getGroupNames();
		String policy = rq.policy == null ? "" : rq.policy.name;
		// The time is to the minute. block_flag is 0 for a passed-through request, else 1, and cnt
		// is always 1.
		Object[] row = new Object[] {DateUtils.formatNow("yyyyMMddHHmm"), rq.passThrough ? 0 : 1,
				rq.reasonCode, rq.domain, rq.clientIp, user, policy, grp, rq.categoryNames, 1, rq.queryType, rq.reason};
		log.debug("PLl, {}, {}, {}, {}", rq.domain, rq.clientIp, user, rq.reason);
		// ErrorStore gets the reason now, before the row reaches the table.
		ErrorStore.getInstance().addRemoteError(new RemoteError(rq.clientIp, rq.domain, rq.reason, user, policy, grp, rq.categoryNames));
		synchronized (rowsLock) {
			// Only the add and the swap hold rowsLock, so log() never waits for database writes.
			rows.add(row);
		}
	}

	/**
	 * Writes the rows logged since the last flush. One flush runs at a time, so a flush returns
	 * only when every row logged before it is in the table.
	 */
	public synchronized void flush() {
		List<Object[]> list;
		synchronized (rowsLock) {
			if (rows.isEmpty())
				return;
			// Swapped for a new list, so rows logged during the writes go to the next flush.
			list = rows;
			rows = new ArrayList<>();
		}

		try (DbConnection db = Database.getInstance().getTrafficConnection()) {
			for (Object[] row : list) {
				db.execute("insert into proxy_log(ctime, block_flag, reason_id, domain, clt_ip, user, policy, grp, category, cnt, type, detail)"
						+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", row);
			}
		} catch (Exception e) {
			log.error("PLf, {}", e.toString());
		}
	}
}
