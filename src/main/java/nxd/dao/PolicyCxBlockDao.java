/*
 * Reads and writes the single policy_cxblock row: filter switch, IP-host blocking, blocked
 * keywords and cache TTL. An update sanitizes the data first, stores booleans as ints, and
 * invalidates the cached policy_cxblock table only if the write succeeds.
 */
package nxd.dao;

import nxd.data.PolicyCxBlockData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class PolicyCxBlockDao extends FirstDao
{
	public PolicyCxBlockData selectOne() {
		DbConnection dbo = DaoUtil.getDbConfig();
		ResultRow row = dbo
			.queryOne("select * from policy_cxblock");

		PolicyCxBlockData data = new PolicyCxBlockData();
		data.enableFilter = row.getBoolean("enable_filter");
		data.blockIpHost = row.getBoolean("block_ip_host");
		data.blockedKeyword = row.getString("blocked_keyword");
		data.cacheTtl = row.getInt("cache_ttl");

		row.close();
		dbo.close();

		return data;
	}

	public boolean update(PolicyCxBlockData data) {
		data.sanitize();

		StringBuilder buf = new StringBuilder();
		buf.append("update policy_cxblock set enable_filter = ?");
		buf.append(", block_ip_host = ?, blocked_keyword = ?, cache_ttl = ?");
		// No where clause, so every row in policy_cxblock receives these values.
		boolean status = DaoUtil.getDbConfig().execute(buf.toString(),
			new Object[]{
				StringUtil.toInt(data.enableFilter),
				StringUtil.toInt(data.blockIpHost),
				data.blockedKeyword,
				data.cacheTtl
			}
		);
		if(!status) {
			log.error("DB error!");
			return false;
		}

		tableCache.invalidate("policy_cxblock");
		return true;
	}
}
