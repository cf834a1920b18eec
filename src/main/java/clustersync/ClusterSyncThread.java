package clustersync;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.AppConfig;
import app.Database;
import app.talk.ClientService;
import nxd.cluster.ClusterInfo;
import nxd.service.SyncManager;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a slave, every 5 s while the master is up: copies the master's config tables into this
 * node's config DB when the master's update_time changes, and marks the changed tables here so
 * that ConfigLoader reloads them; and adds the domains that the master's list updates recorded in
 * cluster_sync. The master's databases are read through its H2 TCP server
 * (AppConfig.masterHost, masterDbPort).
 */
public class ClusterSyncThread extends Thread {

	/**
	 * Milliseconds.
	 */
	private static final int SYNC_INTERVAL = 5000;

	// Tables that belong to each node, or to the master's own jobs.
	private static final List<String> LOCAL_TABLES = Arrays.asList(
			"UPDATE_TIME", "IP_SESSION", "LOGIN_REQUEST", "BLOCKLIST_THREAD", "RECAT", "REPORT_CACHE");

	private Logger logger = null;
	private AppConfig config = null;

	// The master's update_time as last copied; null before the first copy.
	private Map<String, String> masterTimes = null;
	// How many cluster_sync rows have been applied.
	private int domainRows = 0;

	public ClusterSyncThread() {
		setName("ClusterSync");
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	@Override
	public void run() {
		ClusterInfo clusterInfo = ClusterInfo.getInstance();
		while (true) {
			// Sleeps first, so the first sync runs 5 s after start.
			StringUtil.sleep(SYNC_INTERVAL);
			if (clusterInfo.masterDown) continue;

			// syncConfig is true also when nothing changed; ready waits for the user sync too.
			if (syncConfig() && !clusterInfo.ready && SyncManager.getInstance().isUserSync()) {
				clusterInfo.ready = true;
				logger.info("CSTr, Config in step with the master node.");
			}
			// Runs even when the config copy failed.
			syncDomains();
		}
	}

	private String masterUrl(String db) {
		return "jdbc:h2:tcp://" + config.masterHost + ":" + config.masterDbPort + "/" + db;
	}

	/**
	 * Copies every config table when the master's update_time differs from the last copy; false
	 * when the master's DB can't be read.
	 */
	private boolean syncConfig() {
		Map<String, String> times = new HashMap<String, String>();
		List<String> changed = new ArrayList<String>();

		try (DbConnection master = new DbConnection(masterUrl("config"))) {
			if (master.isBroken()) return false;

			try (ResultRow rs = master.query("select tname, mtime from update_time")) {
				while (rs.next()) {
					String tname = rs.getString("tname");
					String mtime = rs.getString("mtime");
					times.put(tname, mtime);
					// A table new to update_time has no old time and counts as changed.
					if (masterTimes != null && !mtime.equals(masterTimes.get(tname))) changed.add(tname);
				}
			}
			boolean first = masterTimes == null;
			// Unchanged: no copy, and masterTimes stays as it was.
			if (!first && changed.isEmpty()) return true;

			List<String> copied = copyTables(master);
			// A failed copy leaves masterTimes unchanged, so the next round tries again.
			if (copied == null) return false;
			// The first copy replaces what this node loaded at start, so every table is reloaded.
			if (first) changed = copied;
		}

		// The times are recorded only after a successful copy.
		masterTimes = times;
		for (String tname : changed) {
			if (tname.equals("user") || tname.equals("user_ip") || tname.equals("user_grp")) {
				// Clears the flag that run() needs before it sets ready.
				SyncManager.getInstance().setUserSync(false);
			}
			ClientService.getInstance().reload(tname);
		}
		logger.info("CSTsC, Copied the master's config, changed = {}", changed);
		return true;
	}

	/**
	 * Replaces each config table here with the master's rows; the names copied (lower case), or
	 * null on an error.
	 */
	private List<String> copyTables(DbConnection master) {
		List<String> tables = new ArrayList<String>();
		try (ResultRow rs = master.query("select table_name from information_schema.tables"
				+ " where table_schema = 'PUBLIC' and table_type = 'TABLE'")) {
			while (rs.next()) {
				String tname = rs.getString("table_name");
				// Returned lower case, the form that the checks in syncConfig compare against.
				if (!LOCAL_TABLES.contains(tname.toUpperCase())) tables.add(tname.toLowerCase());
			}
		}

		// An error in any table stops the loop, and the whole copy counts as failed.
		try (DbConnection local = Database.getInstance().getConnection()) {
			for (String tname : tables) {
				copyTable(master, local, tname);
			}
		} catch (Exception ex) {
			logger.error("CSTcT, {}", ex.toString());
			return null;
		}
		return tables;
	}

	private void copyTable(DbConnection master, DbConnection local, String tname) throws Exception {
		try (PreparedStatement select = master.prepareStatement("select * from " + tname);
				ResultSet rs = select.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// The columns come from the master's result, so the local table needs every one of
			// them.
			int n = md.getColumnCount();
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= n; i++) {
				columns.add(md.getColumnName(i));
			}
			// Three columns give "?, ?, ?".
			String marks = String.join(", ", java.util.Collections.nCopies(n, "?"));

			// Emptied first; a master table with no rows leaves this one empty.
			local.execute("delete from " + tname);
			try (PreparedStatement insert = local.prepareStatement("insert into " + tname
					+ "(" + String.join(", ", columns) + ") values(" + marks + ")")) {
				while (rs.next()) {
					for (int i = 1; i <= n; i++) {
						// The master's values are passed through as read.
						insert.setObject(i, rs.getObject(i));
					}
					insert.executeUpdate();
				}
			}
		}
	}

	/**
	 * Adds the domains of the master's cluster_sync rows not applied yet (action 1) to this
	 * node's domain_jahas.
	 */
	private void syncDomains() {
		try (DbConnection master = new DbConnection(masterUrl("jahaslist"))) {
			if (master.isBroken()) return;

			int added = 0;
			try (DbConnection local = Database.getInstance().getDomainConnection();
					ResultRow rs = master.query("select domain, category_id, action from cluster_sync"
							+ " order by _rowid_ offset ? rows", domainRows)) {
				while (rs.next()) {
					// Counted before the action check, so rows of other actions are passed over
					// once and not read again.
					domainRows++;
					if (rs.getInt("action") != 1) continue;
					// Keyed by domain: a known domain gets its category replaced, with no
					// duplicate row.
					local.execute("merge into domain_jahas(domain, category) key(domain) values(?, ?)",
							rs.getString("domain"), rs.getInt("category_id"));
					added++;
				}
			}
			if (added > 0) logger.info("CSTsD, Domains added from the master node, {}", added);
		}
	}
}
