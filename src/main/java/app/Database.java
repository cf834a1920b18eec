package app;

import nxd.util.DbConnection;

/**
 * Connections to the embedded H2 databases under AppConfig2.dbBaseDir: config, traffic, local,
 * pstcache, cache and jahaslist. Each getter opens a new connection that the caller closes.
 * This is a singleton class.
 */
public class Database {

	private static Database instance = null;

	private Database() {
	}

	public static synchronized Database getInstance() {
		if (instance == null) {
			instance = new Database();
		}
		return instance;
	}

	/**
	 * Opens the database of that name, e.g. "config".
	 */
	public static DbConnection getConnection(String name) {
		return new DbConnection("jdbc:h2:" + AppConfig2.dbBaseDir + "/" + name + ";AUTO_SERVER=TRUE");
	}

	public DbConnection getConfigConnection() {
		return getConnection("config");
	}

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
