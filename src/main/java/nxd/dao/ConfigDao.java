package nxd.dao;

import nxd.data.ConfigData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

/**
 * The config row.
 */
public class ConfigDao extends FirstDao {

	/**
	 * The login settings from the node's local copy of config (ConfigLoader writes it, the
	 * booleans as text).
	 */
	public ConfigData selectOneLocal() {
		ConfigData data = new ConfigData();

		DbConnection db = DaoUtil.getDbLocal();
		ResultRow rs = db.queryOne("select * from config");
		// With no local config row, the defaults of ConfigData are returned.
		if (rs != null) {
			// The local copy keeps the booleans as text, so they are parsed rather than read with
			// getBoolean.
			data.enableLogin = StringUtil.parseBoolean(rs.getString("enable_login"));
			data.loginDomain = rs.getString("login_domain");
			data.logoutDomain = rs.getString("logout_domain");
			data.disableLoginRedirection = StringUtil.parseBoolean(rs.getString("disable_login_redirection"));
			rs.close();
		}
		db.close();

		return data;
	}
}
