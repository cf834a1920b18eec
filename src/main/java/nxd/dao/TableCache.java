package nxd.dao;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.dns.handler.ErrorStore;
import app.dns.handler.RemoteError;
import app.talk.ClientService;
import nxd.data.DomainChecker;
import nxd.data.IpBlockList;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.StringUtil;

import org.xbill.DNS.Type;

/**
 * The DAOs' view of the running server (the pages run in its process): invalidate(table) marks
 * a table changed so that the server reloads it (the one place that writes update_time), and
 * the lookups the block page needs read the server's in-memory state. This is a singleton class.
 */
public class TableCache {

	private static TableCache instance = null;

	private Logger logger = LoggerFactory.getLogger(getClass());

	// The last mtime written, as epoch milliseconds.
	private long lastTime = 0;

	private TableCache() {
	}

	public static synchronized TableCache getInstance() {
		if (instance == null)
			instance = new TableCache();
		return instance;
	}

	/**
	 * Marks the table changed: its update_time row gets the current time, yyyyMMddHHmmssSSS,
	 * later than any mtime written before. ConfigLoader polls update_time every 2 seconds and
	 * reloads that table.
	 */
	public void invalidate(String table) {
		String mtime = null;
		synchronized (this) {
			// Strictly increasing even within one millisecond or when the clock steps back: with
			// last 1000 and now 1000, the mtime is 1001. lastTime lives only in memory, so after a
			// restart the clock alone decides.
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			mtime = DateUtils.format("yyyyMMddHHmmssSSS", new Date(lastTime));
		}

		try (DbConnection db = DaoUtil.getDbConfig()) {
			// Keyed by tname, so every table has one row holding its latest mtime.
			if (!db.execute("merge into update_time(tname, mtime) key(tname) values(?, ?)", table, mtime))
				logger.error("TCi, Can't mark {} changed!", table);
		}
	}

	/**
	 * True when the client address needs no login (allowed_ip.login_allowed).
	 */
	public boolean isExemptIp(String ip) {
		return IpBlockList.getInstance().isLoginAllowed(ip);
	}

	/**
	 * Why the client's query for the domain was blocked, or null.
	 */
	public RemoteError findReason(String cltIp, String domain) {
		return ErrorStore.getInstance().findRemoteError(cltIp, domain);
	}

	/**
	 * The category ids of the domain as a comma list; "" when it has none.
	 */
	public String getCategories(String domain) {
		// The domain is classified as for an A query.
		return StringUtil.toIdString(DomainChecker.getInstance().classify(domain, Type.A));
	}

	/**
	 * The agent's option line (its policy) for a client IP or a user token.
	 */
	public String getUserPolicy(String query) {
		// This is ClientService.resumeUpload, as it stands.
		return ClientService.getInstance().resumeUpload(query);
	}
}
