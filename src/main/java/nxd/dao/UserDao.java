/*
 * Maintains user accounts in the config database: keyword search with paging, and loading each
 * user's groups and IP ranges. It also handles validated insert and update with password hashing
 * and token generation, deletion, group membership and IP ranges. addKw fills the inherited
 * searchOption and a parallel ipSearchOption, which buildWhere combines for both selectCount and
 * selectList. Writes that succeed generally end by calling masterLink.invalidate("user"),
 * signalling that user data changed. Mass-imported inserts skip that call, and reloadUserDic
 * performs the orphan cleanup and invalidation afterwards.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxd.data.GroupData;
import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.util.DbConnection;
import nxd.util.StringUtil;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import app.util.TokenUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class UserDao extends FirstDao {
	/**
	 * Holds the same keywords applied to user_ip start and end columns, so a user whose IP range
	 * matches is found even if no user column does.
	 */
	private SearchOption ipSearchOption = null;
	/**
	 * Loaded on the first toUserData call and reused for the rest of this instance's life.
	 */
	private Map<Integer, String> policyNames = null;
	
	public UserDao() {
		ipSearchOption = new SearchOption();
	}
	
	public void addKw(String kw) {
		// Only the first call takes effect; once searchOption has terms, later keywords are
		// ignored.
		if (searchOption.size() > 0)
			return;
		searchOption.addKw("name", kw, 2);
		searchOption.addKw("description", kw, 2);
		searchOption.addKw("token", kw, 2);
		ipSearchOption.addKw("start_ip", kw, 2);
		ipSearchOption.addKw("end_ip", kw, 2);
	}
	
	/**
	 * Opens its own connection per call; ordering by id keeps ranges in insertion order.
	 */
	private List<UserIpData> loadIps(int userId) {
		List<UserIpData> ipList = new ArrayList<>();
		DbConnection db = DaoUtil.getDbConfig();
		ResultRow rs = db.query("select * from user_ip where user_id = ? order by id", new Object[] {userId});
		while (rs.next()) {
			UserIpData data = new UserIpData();
			data.id = rs.getInt("id");
			data.userId = rs.getInt("user_id");
			data.startIp = rs.getString("start_ip");
			data.endIp = rs.getString("end_ip");
			ipList.add(data);
		}
		rs.close();
		db.close();
		return ipList;
	}
	
	private List<GroupData> loadGroups(int userId) {
		List<GroupData> grpList = new ArrayList<>();
		DbConnection db = DaoUtil.getDbConfig();
		String sql = "select a.id id, a.name name from grp a, user_grp b";
		// Groups are sorted case-insensitively by name, which decides which group toUserData
		// reports as grpId.
		sql += " where a.id = b.grp_id and user_id = ? order by lower(a.name)";
		ResultRow rs = db.query(sql, new Object[] {userId});
		while (rs.next()) {
			GroupData data = new GroupData();
			data.id = rs.getInt("id");
			data.name = rs.getString("name");
			grpList.add(data);
		}
		rs.close();
		db.close();
		return grpList;
	}
	
	private String buildWhere() {
		String where = searchOption.toSql(12);
		// With no user criteria no WHERE is emitted at all, so the IP subquery appears only when
		// keywords were added.
		if (StringUtil.isEmpty(where))
			return "";
		
		// The OR clause lets a user match either through its own columns or through any of its
		// user_ip rows.
		String where2 = (" or id in (select user_id from user_ip where " + ipSearchOption.toSql(12) + ")");
		
		where = " where " + where + where2;
		return where;
	}
	
	public int selectCount() {
		String where = buildWhere();
		DbConnection db = DaoUtil.getDbConfig();
		// Uses the same where clause as selectList, so the total count agrees with the pages.
		int count = db.queryInt("select count(*) from user" + where);
		db.close();
		return count;
	}
	
	/**
	 * Each row triggers two more queries, for groups and IPs, so a page of 20 users costs 40 extra
	 * connections.
	 */
	private UserData toUserData(ResultRow rs) {
		if (policyNames == null)
			policyNames = DaoUtil.getPolicyIdNameMap();
		
		UserData data = new UserData();
		data.id = rs.getInt("id");
		data.name = rs.getString("name");
		data.passwd = rs.getString("passwd");
		data.description = rs.getString("description");
		data.token = rs.getString("token");
		data.expDate = rs.getString("exp_date");
		data.policyId = rs.getInt("policy_id");
		data.ftPolicyId = rs.getInt("ft_policy_id");
		// An id missing from the map yields null from get, which null2str converts so the name
		// field does not carry null.
		data.policyName = StringUtil.null2str(policyNames.get(data.policyId));
		data.ftPolicyName = StringUtil.null2str(policyNames.get(data.ftPolicyId));
		data.ldapId = rs.getInt("ldap_id");
		data.groupList = loadGroups(data.id);
		// A user in no group gets grpId 0; update compares this value against the stored
		// membership.
		data.grpId = data.groupList.isEmpty() ? 0 : data.groupList.get(0).id;
		data.ipList = loadIps(data.id);
		return data;
	}
	
	public List<UserData> selectList() {
		String criteria = buildWhere();
		// limit and page are inherited paging state; the resulting "limit offset, count" form
		// takes offset first.
		int offset = StringUtil.offset(limit, page);
		List<UserData> dataList = new ArrayList<>();
		String sql = "select * from user" + criteria;
		sql += String.format(" order by lower(name) limit %s, %s", offset, limit);
		DbConnection db = DaoUtil.getDbConfig();
		ResultRow rs = db.query(sql);
		while (rs.next()) {
			UserData data = toUserData(rs);
			dataList.add(data);
		}
		rs.close();
		db.close();
		return dataList;
	}
	
	public boolean delete(int userId) {
		DbConnection db = DaoUtil.getDbConfig();
		try {
			// Child rows in user_ip and user_grp are removed before the user row so nothing
			// references a deleted id; each execute runs separately.
			db.execute("delete from user_ip where user_id = ?", new Object[] {userId});
			db.execute("delete from user_grp where user_id = ?", new Object[] {userId});
			db.execute("delete from user where id = ?", new Object[] {userId});
		}
		catch (Exception ex) {
			logger.error("DB error!");
			return false;
		}
		finally {
			db.close();
		}
		
		// Runs after the user is already deleted, so a false return here does not mean the user
		// still exists.
		if (!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		
		masterLink.invalidate("user");
		return true;
	}
	
	private boolean checkPasswd(UserData data) {
		// Values already hashed skip the length and character rules, so a record read back by
		// selectOne with its stored hash passes through unchanged.
		if (!StringUtil.isEmpty(data.passwd) && !StringUtil.isHashed(data.passwd)) {
			if (!ParamTest.isValidPasswdLen(data.passwd)) {
				logger.error("UDcP, {}", ParamTest.ERR_PASSWD_LEN);
				return false;
			}
			else if (!ParamTest.isValidPasswdChar(data.passwd)) {
				logger.error("UDcP, {}", "Only ASCII character allowed in password.");
				return false;
			}
		}

		// An empty token is not checked here; insert generates one later. The duplicate test
		// receives data.id along with the token.
		if (!StringUtil.isEmpty(data.token)) {
			if (!ParamTest.isValidToken(data.token)) {
				logger.error("UDcP, {}", "Not a valid token, only alphabet and number, length must be 8.");
				return false;
			}
			
			if (ParamTest.isDupToken(data.id, data.token)) {
				logger.error("UDcP, Token already exist!");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Used only by insert: adds name length, character and duplicate-name checks on top of
	 * checkPasswd. update goes through checkData, which checks only password and token, and update
	 * never writes the name.
	 */
	private boolean checkUser(UserData data) {
		if (!checkPasswd(data))
			return false;
		
		if (!ParamTest.isValidNameLen(data.name)) {
			logger.error("UDcPI, {}", ParamTest.ERR_NAME_LEN);
			return false;
		}
		else if (!ParamTest.isValidUsernameChar(data.name)) {
			logger.error("UDcPI, {}", "Only alphabet, number, [-_] allowed in name.");
			return false;
		}
		
		if (ParamTest.isDupUser(data.name)) {
			logger.error("UDcPI, User already exists!");
			return false;
		}
		return true;
	}
	
	private boolean checkData(UserData data) {
		return checkPasswd(data);
	}
	
	public boolean insert(UserData data) {
		// Sanitizing before validation means the checks see the cleaned values.
		data.sanitize();
		if (!checkUser(data))
			return false;

		// Plain passwords are stored as SHA-1 hex; the isHashed test prevents hashing an existing
		// hash twice.
		if (!StringUtil.isEmpty(data.passwd) && !StringUtil.isHashed(data.passwd)) {
			data.passwd = DigestUtils.shaHex(data.passwd);
		}
		
		DbConnection db = DaoUtil.getDbConfig();

		if (StringUtil.isEmpty(data.token)) {
			// A blank token is replaced by an 8-character unique token generated on this
			// connection.
			data.token = TokenUtil.generateUniqueToken(db, 8);
		}
		
		String sql = "insert into user(name, passwd, description, policy_id, ft_policy_id, exp_date, token, mass_flag)";
		sql += " values(?, ?, ?, ?, ?, ?, ?, ?)";
		if (!db.execute(sql, new Object[] {data.name, data.passwd, data.description, data.policyId, data.ftPolicyId, data.expDate, data.token, data.massFlag})) {
			logger.error("DB error!");
			db.close();
			return false;
		}
		db.close();
		
		if (data.grpId > 0) {
			// Group membership is not part of the insert: the new row is re-read by name to get
			// its id, and update then writes the user_grp row and also invalidates. update's
			// result is not checked here.
			UserData data2 = selectOneByName(data.name);
			data2.grpId = data.grpId;
			update(data2);
		}
		
		// Mass imports skip invalidation so a batch does not signal once per user.
		if (data.massFlag) {
			return true;
		}
		
		masterLink.invalidate("user");
		return true;
	}

	public void reloadUserDic() {
		DaoUtil.deleteOrphan();
		masterLink.invalidate("user");
	}

	private UserData queryOne(String sql, Object[] params) {
		DbConnection db = DaoUtil.getDbConfig();
		ResultRow rs = db.queryOne(sql, params);
		// No matching row yields null, and the connection is still closed.
		if (rs == null) {
			db.close();
			return null;
		}
		
		UserData data = toUserData(rs);
		rs.close();
		db.close();
		return data;
	}
	

	public UserData selectOne(int id) {
		String sql = "select * from user where id = ?";
		Object[] params = new Object[] {id};
		return queryOne(sql, params);
	}

	public UserData selectOneByName(String name) {
		String sql = "select * from user where name = ?";
		Object[] params = new Object[] {name};
		return queryOne(sql, params);
	}

	private boolean checkIp(UserIpData data) {
		if (!IpUtil.isValidIp(data.startIp)) {
			logger.error("UDcPIp, Invalid start IP!");
			return false;
		}
		
		if (StringUtil.isNotEmpty(data.endIp) && !IpUtil.isValidIp(data.endIp)) {
			logger.error("UDcPIp, Invalid end IP!");
			return false;
		}
		
		if (IpUtil.isValidIp(data.endIp) && IpUtil.ipToLong(data.startIp) > IpUtil.ipToLong(data.endIp)) {
			logger.error("UDcPIp, Start IP bigger than End IP, {}", data.startIp);
			return false;
		}
		
		return true;
	}

	private boolean addGroup(int userId, int groupId) {
		UserData data = selectOne(userId);
		// Users with an ldap_id are refused here, as in deleteGrp.
		if (data.ldapId > 0)	// ldap user is foster by ldap
			return false;
		
		try {
			try (DbConnection db = DaoUtil.getDbConfig()) {
				// An existing membership returns false without inserting a duplicate row.
				if (db.queryInt("select count(*) from user_grp where user_id = ? and grp_id = ?", new Object[] {userId, groupId}) > 0)
					return false;
				String sql = "insert into user_grp(user_id, grp_id) values(?, ?)";
				db.execute(sql, new Object[] {userId, groupId});
			}
		}
		catch (Exception ex) {
			logger.error("UserDao.addGrp, " + ex.toString());
		}
		
		masterLink.invalidate("user");
		return true;
	}
	
	public boolean deleteGrp(int userId, int groupId) {
		UserData data = selectOne(userId);
		if (data.ldapId > 0)	// ldap user is foster by ldap
			return false;
		
		try {
			try (DbConnection db = DaoUtil.getDbConfig()) {
				String sql = "delete from user_grp where user_id = ? and grp_id = ?";
				if (!db.execute(sql, new Object[] {userId, groupId}))
					return false;
			}
		}
		catch (Exception ex) {
			logger.error("UserDao.addGrp, " + ex.toString());
		}
		
		masterLink.invalidate("user");
		return true;
	}

	public boolean update(UserData data) {
		data.sanitize();
		if (!checkData(data))
			return false;
		
		if (!StringUtil.isEmpty(data.passwd) && !StringUtil.isHashed(data.passwd)) {
			data.passwd = DigestUtils.shaHex(data.passwd);
		}
		
		DbConnection db = DaoUtil.getDbConfig();
		String sql = "update user set passwd = ?, description = ?";
		sql += ", policy_id = ?, ft_policy_id = ?, exp_date = ?, token = ? where id = ?";
		try {
			db.execute(sql, new Object[] {data.passwd, data.description, data.policyId, data.ftPolicyId, data.expDate, data.token, data.id});
			// Membership is managed only for local users and treated as a single group: when grpId
			// differs from the stored one, every user_grp row for the user is removed and at most
			// one is re-added. grpId 0 therefore clears all memberships.
			if (data.ldapId == 0) {
				int orgGroupId = db.queryInt("select grp_id from user_grp where user_id = ?", new Object[] {data.id});
				if (data.grpId != orgGroupId) {
					db.execute("delete from user_grp where user_id = ?", new Object[] {data.id});
					if (data.grpId > 0)
						db.execute("insert into user_grp(user_id, grp_id) values(?, ?)", new Object[] {data.id, data.grpId});
				}
			}
		}
		catch (Exception ex) {
			logger.error("DB error! - " + ex.toString());
			return false;
		}
		finally {
			db.close();
		}
		
		masterLink.invalidate("user");
		return true;
	}

	public boolean newToken(int userId) {
		UserData data = selectOne(userId);
		DbConnection db = DaoUtil.getDbConfig();
		// The new token goes through update, so it is re-validated, including the duplicate check,
		// before being saved.
		data.token = TokenUtil.generateUniqueToken(db, 8);
		db.close();
		return update(data);					// NOTE: if update() returns true here, update() has called masterLink.invalidate("user") already.
	}
	
	public boolean addIp(UserIpData data) {
		data.sanitize();
		if (!checkIp(data))
			return false;
		
		DbConnection db = DaoUtil.getDbConfig();
		String sql = "insert into user_ip(user_id, start_ip, end_ip) values(?, ?, ?)";
		if (!db.execute(sql, new Object[] {data.userId, data.startIp, data.endIp})) {
			logger.error("DB error!");
			db.close();
			return false;
		}
		db.close();
		
		masterLink.invalidate("user");
		return true;
	}

	public boolean deleteIp(int id) {
		DbConnection db = DaoUtil.getDbConfig();
		String sql = "delete from user_ip where id = ?";
		if (!db.execute(sql, new Object[] {id})) {
			logger.error("DB error!");
			db.close();
			return false;
		}
		db.close();
		
		masterLink.invalidate("user");
		return true;
	}
	
	public boolean deleteMassImportedUsers() {
		try {
			try (DbConnection db = DaoUtil.getDbConfig()) {
				// Same child-first order as delete, applied to every mass_flag user at once;
				// unlike delete, no orphan cleanup follows.
				db.execute("delete from user_ip where user_id in (select id from user where mass_flag = true)");
				db.execute("delete from user_grp where user_id in (select id from user where mass_flag = true)");
				db.execute("delete from user where mass_flag = true");
			}
		}
		catch (Exception ex) {
			return false;
		}
		
		masterLink.invalidate("user");
		return true;
	}
}
