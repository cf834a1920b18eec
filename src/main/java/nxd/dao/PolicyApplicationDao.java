/*
 * Loads and saves the single-row application blocking policy: control switch, execution interval,
 * Ultrasurf and Tor blocking, and keyword lists for process names, window titles and exclusions.
 * An update sanitizes the data and rejects any process or title keyword shorter than four
 * characters. It then writes every column in one statement and invalidates the cached
 * policy_application table.
 */
package nxd.dao;

import nxd.data.PolicyApplicationData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;
import app.policy.DesktopArgs;

public class PolicyApplicationDao extends FirstDao
{
	public PolicyApplicationData selectOne() {
		DbConnection dbo = DaoUtil.getDbConfig();
		ResultRow row = dbo.queryOne("select * from policy_application");

		PolicyApplicationData data = new PolicyApplicationData();
		data.enableControl = row.getBoolean("enable_control");
		data.executionInterval = row.getInt("execution_interval");
		data.blockUltrasurf = row.getBoolean("block_ultrasurf");
		data.blockTor = row.getBoolean("block_tor");
		data.pname = row.getString("pname");
		data.title = row.getString("title");
		data.exclude = row.getString("exclude");

		row.close();
		dbo.close();
		return data;
	}

	/**
	 * Spaces are escaped through DesktopArgs before splitting on whitespace. Returns the first
	 * keyword under 4 characters, or null if there is none.
	 */
	public String findInvalidKw(String chunk) {
		chunk = DesktopArgs.escapeSpaces(chunk);
		for(String kw : chunk.split("\\s+")) {
			if(kw.length() < 4) { return kw; }
		}
		return null;
	}

	private boolean checkParam(PolicyApplicationData data) {
		// Blocked process name
		String kw = findInvalidKw(data.pname);
		// Only a non-empty result fails, so an empty token produced by the split is accepted.
		if(StringUtil.isNotEmpty(kw)) {
			log.error("PADcP, Invalid keyword for blocked"
				+ " process name, minimum length = 4! - " + kw);
			return false;
		}

		// Blocked window title
		kw = findInvalidKw(data.title);
		if(StringUtil.isNotEmpty(kw)) {
			log.error("Invalid keyword for blocked"
				+ " window title, minimum length = 4! - " + kw);
			return false;
		}

		return true;
	}

	public boolean update(PolicyApplicationData data) {
		data.sanitize();
		if(!checkParam(data)) {
			return false;
		}
		// The statement has no where clause, so it rewrites every row of the table. Booleans are
		// stored as ints via StringUtil.toInt.
		if(!DaoUtil.getDbConfig().execute(
				String.join("",
					"update policy_application"
					, " set enable_control = ?"
					, ", execution_interval = ?"
					, ", block_ultrasurf = ?"
					, ", block_tor = ?"
					, ", pname = ?"
					, ", title = ?"
					, ", exclude = ?"
				),
				new Object[]{
					StringUtil.toInt(data.enableControl),
					data.executionInterval,
					StringUtil.toInt(data.blockUltrasurf),
					StringUtil.toInt(data.blockTor),
					data.pname,
					data.title,
					data.exclude
				}
			)) {
			log.error("DB error!");
			return false;
		}
		tableCache.invalidate("policy_application");
		return true;
	}
}
