package nxd.dao;

import nxd.data.ReportChartData;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * Charts already built, kept in the traffic table report_cache by keyword. A chart is served
 * from here for CACHE_MINUTES after it was built; DbCleaner deletes old rows.
 */
class ReportCache {
	private static final int CACHE_MINUTES = 5;

	/** The keyword of one chart over one time window. */
	public String makeKw(String key, String stime, String etime) {
		// For example, key "k", stime "s" and etime "e" give "k_s_e".
		return key + "_" + stime + "_" + etime;
	}

	/** The cached chart of that keyword, or null. */
	public ReportChartData getChart(String kw) {
		// ctime is stored to the minute, so a chart stays valid from the minute it was built
		// through the fifth minute after. A row that is older, or no row, gives null.
		String since = DateUtils.nowWithOffset("yyyyMMddHHmm", -60 * CACHE_MINUTES);
		try (DbConnection db = DaoUtil.getDbTraffic();
			 ResultRow rs = db.queryOne("select chart1, chart2 from report_cache where kw = ? and ctime >= ?", kw, since)) {
			if (rs == null)
				return null;
			ReportChartData data = new ReportChartData();
			data.chart1 = rs.getString("chart1");
			data.chart2 = rs.getString("chart2");
			return data;
		}
	}

	public void addCache(String kw, ReportChartData data) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			// Merge on kw replaces the chart and its time, so a rebuilt chart starts a fresh 5
			// minutes.
			db.execute("merge into report_cache(ctime, kw, chart1, chart2) key(kw) values(?, ?, ?, ?)",
					DateUtils.formatNow("yyyyMMddHHmm"), kw, data.chart1, data.chart2);
		}
	}
}
