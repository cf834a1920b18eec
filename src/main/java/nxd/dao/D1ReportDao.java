package nxd.dao;

import nxd.data.ReportStatsData;
import nxd.util.DateUtils;
import nxd.util.DbConnection;

/**
 * Traffic totals of the log (allowed) and block (blocked) tables between stime and etime
 * (yyyyMMddHHmm). An empty stime means one day ago, an empty etime means no upper bound.
 */
public class D1ReportDao extends FirstDao {
	public String stime = "";
	public String etime = "";

	public D1ReportDao(String stime, String etime) {
		this.stime = stime;
		this.etime = etime;
	}

	/** The totals, or null when the traffic database can't be opened. */
	public ReportStatsData getStats() {
		// The offset is in seconds: 86400 is 24 hours back.
		String from = stime.isEmpty() ? DateUtils.nowWithOffset("yyyyMMddHHmm", -86400) : stime;
		String where = " where ctime >= ?";
		Object[] params = new Object[] {from};
		if (!etime.isEmpty()) {
			where += " and ctime < ?";
			params = new Object[] {from, etime};
		}
		// The union queries hold the where clause twice, so every value is bound twice. With an
		// etime, {from, etime} becomes {from, etime, from, etime}.
		Object[] params2 = new Object[params.length * 2];
		System.arraycopy(params, 0, params2, 0, params.length);
		System.arraycopy(params, 0, params2, params.length, params.length);

		try (DbConnection db = DaoUtil.getDbTraffic()) {
			// A broken connection gives null, not a set of zeros.
			if (db.isBroken())
				return null;

			ReportStatsData data = new ReportStatsData();
			data.blockSum = db.queryInt("select sum(cnt) from block" + where, params);
			data.blockCnt = db.queryInt("select count(*) from block" + where, params);
			// Request totals count blocked requests too: log plus block.
			data.reqSum = db.queryInt("select sum(cnt) from log" + where, params) + data.blockSum;
			data.reqCnt = db.queryInt("select count(*) from log" + where, params) + data.blockCnt;
			// union all and then count distinct, so an id found in both tables is counted once.
			data.domainCnt = db.queryInt("select count(distinct domain_id) from (select domain_id from log" + where
					+ " union all select domain_id from block" + where + ") t", params2);
			data.userCnt = db.queryInt("select count(distinct user_id) from (select user_id from log" + where
					+ " union all select user_id from block" + where + ") t", params2);
			data.cltIpCnt = db.queryInt("select count(distinct clt_ip_id) from (select clt_ip_id from log" + where
					+ " union all select clt_ip_id from block" + where + ") t", params2);
			return data;
		}
	}
}
