/*
 * Lists pending login requests with keyword search and paging, and approves one by turning it into
 * a user row. Approval runs on one connection: it inserts the user with a fresh 8-character token,
 * optionally links the user to a group, and then deletes the request. The cached user table is
 * invalidated only after every step succeeds.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LoginRequestData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;
import app.util.TokenUtil;

public class LoginRequestDao extends FirstDao
{
	/**
	 * Returns an empty string when no search terms are set, so the count and list queries run
	 * without a filter.
	 */
	private String buildWhere() {
		String where = searchOption.toSql(12);
		if(StringUtil.isEmpty(where)) {
			return "";
		}
		return " where " + where;
	}

	/**
	 * Seeds the search only once: if any term is already present, the keyword is ignored. The same
	 * keyword is matched against both the user name and the client IP.
	 */
	public void addKw(String keyword) {
		if(searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("uname", keyword, 2);
		searchOption.addKw("clt_ip", keyword, 2);
	}

	public int selectCount() {
		String where = buildWhere();
		DbConnection dbo = DaoUtil.getDbConfig();

		String sql = "select count(*)"
			+ " from login_request"
			+ where;
		int count = dbo.queryInt(sql);

		dbo.close();

		return count;
	}

	private LoginRequestData mapRow(ResultRow row) {
		LoginRequestData data = new LoginRequestData();
		data.id = row.getInt("id");
		data.ctime = row.getString("ctime");
		data.uname = row.getString("uname");
		data.cltIp = row.getString("clt_ip");
		data.osname = row.getString("osname");

		return data;
	}

	public List<LoginRequestData> selectList() {
		String where = buildWhere();
		// The offset comes from limit and page. Rows are sorted case-insensitively by user name,
		// so paging is stable across mixed-case names.
		int offset = StringUtil.offset(limit, page);
		List<LoginRequestData> list = new ArrayList<>();

		String sql = "select *"
			+ " from login_request"
			+ where;
		sql += String.format(" order by lower(uname) limit %s, %s",
				offset, limit);

		DbConnection dbo = DaoUtil.getDbConfig();
		ResultRow row = dbo.query(sql);

		while(row.next()) {
			list.add(mapRow(row));
		}

		row.close();
		dbo.close();
		return list;
	}

	private boolean checkUniqueUser(LoginRequestData data) {
		// isDupUser compares names in lower case, so a request whose name differs from an existing
		// user only in case is rejected.
		if(ParamTest.isDupUser(data.uname)) {
			log.error("LoginRequestDao.checkParam, "
				+ "User already exists!");
			return false;
		}
		return true;
	}

	public boolean approve(LoginRequestData data) {
		data.sanitize();
		if(!checkUniqueUser(data)) {
			return false;
		}

		// try-with-resources closes the connection on every return path, including the early false
		// returns inside the block.
		try(DbConnection dbo = DaoUtil.getDbConfig()) {
			String token = TokenUtil.generateUniqueToken(dbo, 8);
			String sql;
			sql = "insert into user("
				+ "name, policy_id, ft_policy_id, token)"
				+ " values(?, ?, ?, ?)";
			if(!dbo.execute(sql, new Object[]{
						data.uname,
						data.policyId,
						data.ftPolicyId,
						token
					}
			)) {
				log.error("DB error!");
				return false;
			}
			// A grpId of zero or less skips group membership. Otherwise the new user's id is
			// looked up by name, because the insert does not return it.
			if(data.grpId > 0) {
				int userId = dbo
					.queryInt("select id from user where name = ?",
						new Object[]{ data.uname });
				sql = "insert into user_grp("
					+ "user_id, grp_id)"
					+ " values(?, ?)";
				if(!dbo.execute(sql, new Object[]{
							userId, data.grpId
						}
				)) {
					log.error("DB error!");
					return false;
				}
			}

			// Delete login_request
			sql = "delete from login_request where id = ?";
			// The request row is removed last, once the user and any group link exist.
			if(!dbo.execute(sql, new Object[]{ data.id })) {
				log.error("DB error!");
				return false;
			}
		} catch(Exception e) {
			log.error("DB error!");
			return false;
		}

		// Reached only on full success, so readers of the cached user table see the new user.
		tableCache.invalidate("user");
		return true;
	}
}
