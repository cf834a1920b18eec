package nxd.dao;

import java.util.HashMap;
import java.util.Map;

import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * Connections to the databases, and small helpers the DAOs share. Each getter opens a new
 * connection that the caller closes.
 */
public class DaoUtil {

	/** The config DB: every setting the admin pages write. */
	public static DbConnection getDbConfig() {
		return Database.getInstance().getConfigConnection();
	}

	/** The traffic DB: query logs, reports and flows. */
	public static DbConnection getDbTraffic() {
		return Database.getInstance().getTrafficConnection();
	}

	/** The node's own local DB (admin, config and block page copies, read on a slave). */
	public static DbConnection getDbLocal() {
		return Database.getInstance().getLocalConnection();
	}

	/** policy.id to policy.name. */
	public static Map<Integer, String> getPolicyIdNameMap() {
		Map<Integer, String> map = new HashMap<>();
		DbConnection db = getDbConfig();
		// An empty policy table gives an empty map.
		ResultRow rs = db.query("select id, name from policy");
		while (rs.next()) {
			map.put(rs.getInt("id"), rs.getString("name"));
		}
		rs.close();
		db.close();
		return map;
	}

	/** Deletes the user_grp and user_ip rows whose user or group no longer exists. */
	public static boolean deleteOrphan() {
		DbConnection db = getDbConfig();
		// The user_ip delete is tried only when the user_grp delete succeeded. Either failure
		// gives false.
		boolean ok = db.execute("delete from user_grp where user_id not in (select id from user)"
				+ " or grp_id not in (select id from grp)")
			&& db.execute("delete from user_ip where user_id not in (select id from user)");
		db.close();
		return ok;
	}
}
