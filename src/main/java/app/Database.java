package app;

import java.util.ArrayList;
import java.util.List;

import nxd.util.DbConnection;

/**
 * Connections to the embedded H2 databases under AppConfig2.dbBaseDir: config, traffic, local,
 * pstcache, cache and jahaslist. Each getter opens a new connection that the caller closes.
 * The server holds one more connection to each from its start to its stop, so that the databases
 * stay open in it and a process started beside it connects through it (AUTO_SERVER).
 * This is a singleton class.
 */
public class Database {

	private static Database instance = null;
	private final List<DbConnection> held = new ArrayList<>();

	private Database() {
	}

	public static synchronized Database getInstance() {
		if (instance == null) {
			instance = new Database();
		}
		return instance;
	}

	private static String url(String name) {
		// Every getter builds its URL here, so all connections to one name reach the same file,
		// e.g. "jdbc:h2:" + dbBaseDir + "/config;AUTO_SERVER=TRUE".
		return "jdbc:h2:" + AppConfig2.dbBaseDir + "/" + name + ";AUTO_SERVER=TRUE";
	}

	/**
	 * Opens the database of that name, e.g. "config".
	 */
	public static DbConnection getConnection(String name) {
		return new DbConnection(url(name));
	}

	/**
	 * Keeps the six databases open until release(). H2 then leaves them open at exit, so that the
	 * shutdown hook still writes the last traffic before release() shuts them down (with every
	 * connection still open to them).
	 */
	public synchronized void holdOpen() {
		for (String name : new String[] {"config", "traffic", "local", "pstcache", "cache", "jahaslist"}) {
			// Meant to be called once per run; a second call holds a second set of six
			// connections.
			held.add(new DbConnection(url(name) + ";DB_CLOSE_ON_EXIT=FALSE"));
		}
	}

	public synchronized void release() {
		// Each shutdown closes its whole database, including the connections other callers still
		// hold. The list is then emptied, so a second release() does nothing.
		held.forEach(db -> db.execute("shutdown"));
		held.clear();
	}

	public DbConnection getConfigConnection() {
		return getConnection("config");
	}

	/**
	 * These getters differ only in name. The no-name, ruleset and recat getters all open config;
	 * the log getter opens traffic; the blacklist and domain getters open jahaslist.
	 */
	public DbConnection getConnection() {
		return getConnection("config");
	}

	public DbConnection getRulesetConnection() {
		return getConnection("config");
	}

	public DbConnection getRecatConnection() {
		return getConnection("config");
	}

	public DbConnection getTrafficConnection() {
		return getConnection("traffic");
	}

	public DbConnection getLogConnection() {
		return getConnection("traffic");
	}

	public DbConnection getBlacklistConnection() {
		return getConnection("jahaslist");
	}

	public DbConnection getDomainConnection() {
		return getConnection("jahaslist");
	}

	public DbConnection getJahasConnection() {
		return getConnection("jahaslist");
	}

	public DbConnection getLocalConnection() {
		return getConnection("local");
	}

	/**
	 * The base query of the netflow list (traffic DB); NetflowDao appends its filters with " and ".
	 */
	public static String getBaseSql() {
		// "where 1 = 1" lets every filter be appended as " and ..." without checking whether it is
		// the first.
		return "select * from netflow where 1 = 1";
	}

	/**
	 * The base query of the block log (traffic DB, written by ProxyLogger); AlertMonitor appends
	 * its filters with " and ".
	 */
	public static String getRequestLogSql() {
		return "select id, ctime, block_flag, reason_id, domain, clt_ip, user, policy, grp, category, cnt, type, detail from proxy_log where 1 = 1";
	}
}
