/*
 * Queries traffic flow records from the traffic database, either as single flows or as per-user
 * byte totals. Filters are set through the public fields: time window, user, client, source and
 * destination address, ports and protocol. initSearch turns these fields into search terms once,
 * and buildWhere appends them to the base SQL from Database. selectCount and selectList then wrap
 * that query for counting, paging or grouping. userSumFlag switches both count and list to
 * per-user mode, so it must be set the same way for both calls for paging to line up.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.Database;
import nxd.data.NetflowData;
import nxd.util.DbConnection;
import nxd.util.DateUtils;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class NetflowDao extends FirstDao
{
	/**
	 * After initSearch, stime and etime hold digit-only yyyyMMddHHmm strings.
	 */
	public String stime = "";
	public String etime = "";
	public String user  = "";
	public String cltIp = "";
	public String srcIp = "";
	public String dstIp = "";
	public int srcPort = 0;
	public int dstPort = 0;
	public int protocol = 0;

	/**
	 * When true, selectCount counts distinct users and selectList returns summed size per user
	 * instead of single flows.
	 */
	public boolean userSumFlag = false;

	/**
	 * Returns stime unchanged if it is empty or already contains a slash. Otherwise the digit form
	 * is reformatted to yyyy/MM/dd HH:mm for display.
	 */
	public String getStime() {
		String _stime = stime;
		if(!StringUtil.isEmpty(stime) && !stime.contains("/")) {
			_stime = DateUtils
				.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
		}
		return _stime;
	}

	public String getEtime() {
		String _etime = etime;
		if(!StringUtil.isEmpty(etime) && !etime.contains("/")) {
			_etime = DateUtils
				.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
		}
		return _etime;
	}

	/**
	 * Runs at most once per DAO: if any term already exists it returns, so the repeated calls from
	 * buildWhere do not add duplicate terms.
	 */
	public void initSearch() {
		if(searchOption.size() > 0) {
			return;
		}

		// Stripping non-digits turns a displayed yyyy/MM/dd HH:mm value back into yyyyMMddHHmm.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// If either bound is missing, both are replaced: the end becomes now and the start is now
		// offset by -60*60*2 = -7200.
		if(StringUtil.isEmpty(stime) || StringUtil.isEmpty(etime)) {
			// Default time range
			stime = DateUtils.nowWithOffset("yyyyMMddHHmm", -60*60*2);
			etime = DateUtils.formatNow("yyyyMMddHHmm");
		}
		searchOption.addKw("ctime", stime, 5);
		searchOption.addKw("ctime", etime, 8);
		if(!StringUtil.isEmpty(user)) {
			searchOption.addKw("user", user, 2);
		}
		if(!StringUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, 2);
		}
		// Address filters apply only to well-formed IPs and are compared as numbers via ipToLong.
		// A malformed address adds no filter rather than causing an error.
		if(!StringUtil.isEmpty(srcIp) && IpUtil.isValidIp(srcIp)) {
			searchOption.addKw("src_ip", IpUtil.ipToLong(srcIp));
		}
		if(!StringUtil.isEmpty(dstIp) && IpUtil.isValidIp(dstIp)) {
			searchOption.addKw("dst_ip", IpUtil.ipToLong(dstIp));
		}
		// Zero ports and a zero protocol add no filter. Protocol 1000 is the "All" entry from
		// getProtoMap, so it is skipped too.
		if(srcPort > 0) {
			searchOption.addKw("src_port", srcPort);
		}
		if(dstPort > 0) {
			searchOption.addKw("dst_port", dstPort);
		}
		if(protocol > 0 && protocol != 1000) {
			searchOption.addKw("protocol", protocol);
		}
	}

	public Map<String, String> getProtoMap() {
		// LinkedHashMap keeps insertion order, so the choices appear as All, TCP, UDP.
		Map<String, String> protoMap = new LinkedHashMap<>();
		protoMap.put("1000", "All");
		protoMap.put("6", "TCP");
		protoMap.put("17", "UDP");
		return protoMap;
	}

	private String buildWhere() {
		initSearch();
		String where = searchOption.toSql(11);
		if(StringUtil.isEmpty(where)) {
			return "";
		}
		// Joined with " and " rather than " where ", so the terms extend a condition already
		// present in the base SQL.
		return " and " + where;
	}

	private String buildBaseQuery() {
		String sql = Database.getBaseSql();
		String where = buildWhere();
		return sql + where;
	}

	public int selectCount() {
		String query = buildBaseQuery();

		String sql;
		// The filtered query becomes a subquery, so the count covers the same rows selectList
		// pages through.
		sql = "select count(*) from (" + query + ")";
		if(userSumFlag) {
			sql = "select count(distinct user) from (" + query + ")";
		}

		DbConnection dbo = DaoUtil.getDbTraffic();
		int count = dbo.queryInt(sql);
		dbo.close();

		return count;
	}

	private List<NetflowData> selectSumByUser() {
		int offset = StringUtil.offset(limit, page);
		List<NetflowData> list = new ArrayList<>();
		DbConnection dbo = DaoUtil.getDbTraffic();

		String sql;
		sql  = "select user as user, sum(size) as size";
		sql += " from (" + buildBaseQuery() + ")";
		sql += " group by user";
		sql += String.format(" order by sum(size) desc limit %s, %s",
			offset, limit);

		ResultRow row = dbo.query(sql);
		while(row.next()) {
			NetflowData data = new NetflowData();
			// A grouped row has no single time, so each one is stamped with etime, the end of the
			// window.
			data.ctime = etime;
			data.user = row.getString("user");
			data.size = row.getLong("size");
			list.add(data);
		}
		row.close();
		dbo.close();
		return list;
	}

	public List<NetflowData> selectList()
	{
		if(userSumFlag) { return selectSumByUser(); }

		int offset = StringUtil.offset(limit, page);
		List<NetflowData> list = new ArrayList<>();
		DbConnection dbo = DaoUtil.getDbTraffic();
		String sql = buildBaseQuery();
		// Newest flows come first by descending id. Addresses are stored as numbers and turned
		// back into text with longToIp.
		sql += String.format(" order by id desc limit %s, %s",
			offset, limit);

		ResultRow row = dbo.query(sql);
		while(row.next()) {
			NetflowData data = new NetflowData();
			data.ctime = row.getString("ctime");
			data.cltIp = row.getString("clt_ip");
			data.user = row.getString("user");
			data.srcIp = IpUtil.longToIp(row.getLong("src_ip"));
			data.dstIp = IpUtil.longToIp(row.getLong("dst_ip"));
			data.srcPort = row.getInt("src_port");
			data.dstPort = row.getInt("dst_port");
			data.size = row.getLong("size");
			data.protocol = row.getInt("protocol");
			list.add(data);
		}
		row.close();
		dbo.close();
		return list;
	}
}
