/*
 * Builds four top-N charts for one time window: domains, categories, users and client IPs. Each
 * chart pairs per-item counts summed from the log table (chart1) with those summed from the block
 * table (chart2). Every public method first checks ReportCache under a key made from userId,
 * report kind, limit and window. On a miss it runs both grouped queries on one traffic connection
 * and feeds the rows into two ChartBuilders. It then stores their strings and caches the result.
 * The constructor fixes the window and user filter, so each instance serves a single range.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import app.util.ChartBuilder;

class TopReportDao extends FirstDao {
	/**
	 * Window bounds passed as query parameters; queries keep ctime >= stime and ctime < etime, so
	 * the start is inclusive and the end exclusive.
	 */
	public String stime = "";
	public String etime = "";
	public String user = "";
	/**
	 * A positive value restricts the domain and category queries to one user; 0 sums across all
	 * users. It is also the cache key prefix, so filtered and unfiltered results never share an
	 * entry.
	 */
	public int userId = 0;
	ReportCache reportCache = null;
	
	public TopReportDao(String stime, String etime, String user, int userId) {
		this.stime = stime;
		this.etime = etime;
		this.user = user;
		this.userId = userId;
		reportCache = new ReportCache();
	}
	
	public ReportChartData getDomainTop(int limit) {
		// The key changes with limit and window, e.g. userId 5 and limit 10 give the prefix
		// "5_domain_top10", so asking for top 20 misses the top-10 entry.
		String kw = reportCache.makeKw(userId + "_domain_top" + limit, stime, etime);
		ReportChartData data = reportCache.getChart(kw);
		// A cache hit returns the stored object without opening a database connection.
		if (data != null) {
			return data;
		}
		else {
			data = new ReportChartData();
		}
		
		DbConnection dbTraffic = DaoUtil.getDbTraffic();
		// Counts are summed per domain_id and joined to log_domain for the display name;
		// descending order plus the limit keep only the top N, or fewer when fewer domains had
		// rows in the window.
		String sql = "select domain, sum(cnt) cnt from log a, log_domain b";
		sql += " where a.ctime >= ? and a.ctime < ? and a.domain_id = b.id";
		if (userId > 0) {
			sql += " and user_id = " + userId;
		}
		sql += " group by domain_id order by cnt desc limit " + limit;
		ResultRow rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart = new ChartBuilder();
		while (rs.next()) {
			// Rows arrive highest count first, so chart entries keep that ranking.
			chart.add(rs.getString("domain"), rs.getString("cnt"));
		}
		rs.close();
		
		// Same aggregation over the block table gives the second series; both queries share one
		// connection, closed only after both have run.
		sql = "select domain, sum(cnt) cnt from block a, log_domain b";
		sql += " where a.ctime >= ? and a.ctime < ? and a.domain_id = b.id";
		if (userId > 0) {
			sql += " and user_id = " + userId;
		}
		sql += " group by domain_id order by cnt desc limit " + limit;
		rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart2 = new ChartBuilder();
		while (rs.next()) {
			chart2.add(rs.getString("domain"), rs.getString("cnt"));
		}
		rs.close();
		dbTraffic.close();

		// The result is cached only after both series are built, so a cache entry always holds a
		// complete pair.
		data.chart1 = chart.toString();
		data.chart2 = chart2.toString();
		reportCache.addCache(kw, data);
		
		return data;
	}

	public ReportChartData getCategoryTop(int limit) {
		String kw = reportCache.makeKw(userId + "_category_top" + limit, stime, etime);
		ReportChartData data = reportCache.getChart(kw);
		if (data != null) {
			return data;
		}
		else {
			data = new ReportChartData();
		}
		
		DbConnection dbTraffic = DaoUtil.getDbTraffic();

		// Categories are ranked by first_catid, so each row is credited to its first category
		// only.
		String sql = "select category, sum(cnt) cnt from log a, log_category b";
		sql += " where a.ctime >= ? and a.ctime < ?";
		sql += " and a.first_catid = b.id";
		if (userId > 0) {
			sql += " and user_id = " + userId;
		}
		sql += " group by first_catid order by cnt desc limit " + limit;
		ResultRow rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart = new ChartBuilder();
		while (rs.next()) {
			chart.add(rs.getString("category"), rs.getString("cnt"));
		}
		rs.close();
		
		sql = "select category, sum(cnt) cnt from block a, log_category b";
		sql += " where a.ctime >= ? and a.ctime < ? and a.first_catid = b.id";
		if (userId > 0) {
			sql += " and user_id = " + userId;
		}
		sql += " group by first_catid order by cnt desc limit " + limit;
		rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart2 = new ChartBuilder();
		while (rs.next()) {
			chart2.add(rs.getString("category"), rs.getString("cnt"));
		}
		rs.close();
		dbTraffic.close();

		data.chart1 = chart.toString();
		data.chart2 = chart2.toString();
		reportCache.addCache(kw, data);
		
		return data;
	}

	public ReportChartData getUserTop(int limit) {
		String kw = reportCache.makeKw(userId + "_user_top" + limit, stime, etime);
		ReportChartData data = reportCache.getChart(kw);
		if (data != null) {
			return data;
		}
		else {
			data = new ReportChartData();
		}
		
		DbConnection dbTraffic = DaoUtil.getDbTraffic();

		// Unlike the domain and category reports, no userId filter is applied here, because the
		// report ranks users themselves; userId still prefixes the cache key.
		String sql = "select user, sum(cnt) cnt from log a, log_user b";
		sql += " where a.ctime >= ? and a.ctime < ?";
		sql += " and a.user_id = b.id";
		sql += " group by user_id order by cnt desc limit " + limit;
		ResultRow rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart = new ChartBuilder();
		while (rs.next()) {
			chart.add(rs.getString("user"), rs.getString("cnt"));
		}
		rs.close();
		
		sql = "select user, sum(cnt) cnt from block a, log_user b";
		sql += " where a.ctime >= ? and a.ctime < ? and a.user_id = b.id";
		sql += " group by user_id order by cnt desc limit " + limit;
		rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart2 = new ChartBuilder();
		while (rs.next()) {
			chart2.add(rs.getString("user"), rs.getString("cnt"));
		}
		rs.close();
		dbTraffic.close();

		data.chart1 = chart.toString();
		data.chart2 = chart2.toString();
		reportCache.addCache(kw, data);
		
		return data;
	}

	public ReportChartData getCltIpTop(int limit) {
		String kw = reportCache.makeKw(userId + "_clt_ip_top" + limit, stime, etime);
		ReportChartData data = reportCache.getChart(kw);
		if (data != null) {
			return data;
		}
		else {
			data = new ReportChartData();
		}
		
		DbConnection dbTraffic = DaoUtil.getDbTraffic();

		// Client IPs are ranked across all users, with no userId filter, the same way as the user
		// report.
		String sql = "select clt_ip, sum(cnt) cnt from log a, log_clt_ip b";
		sql += " where a.ctime >= ? and a.ctime < ?";
		sql += " and a.clt_ip_id = b.id";
		sql += " group by clt_ip_id order by cnt desc limit " + limit;
		ResultRow rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart = new ChartBuilder();
		while (rs.next()) {
			chart.add(rs.getString("clt_ip"), rs.getString("cnt"));
		}
		rs.close();
		
		sql = "select clt_ip, sum(cnt) cnt from block a, log_clt_ip b";
		sql += " where a.ctime >= ? and a.ctime < ? and a.clt_ip_id = b.id";
		sql += " group by clt_ip_id order by cnt desc limit " + limit;
		rs = dbTraffic.query(sql, new Object[] {stime, etime});
		ChartBuilder chart2 = new ChartBuilder();
		while (rs.next()) {
			chart2.add(rs.getString("clt_ip"), rs.getString("cnt"));
		}
		rs.close();
		dbTraffic.close();

		data.chart1 = chart.toString();
		data.chart2 = chart2.toString();
		reportCache.addCache(kw, data);
		
		return data;
	}
}
