/*
 * Authenticates a user name and password, first against the local SHA-1 hash and then through
 * LDAP. On success it registers a session for the client address on a MasterLink. When the cluster
 * check marks this node as a slave, session calls go to the MasterClient singleton instead of the
 * inherited masterLink. The client address is taken once from the request at construction; with a
 * null request it stays null.
 */
package nxd.dao;

import javax.servlet.http.HttpServletRequest;

import app.talk.MasterClient;
import app.talk.MasterLink;
import nxd.util.DbConnection;
import nxd.util.StringUtil;
import nxd.util.ResultRow;
import nxd.ldap.LdapAgent;

import org.apache.commons.codec.digest.DigestUtils;

public class UserLoginDao extends FirstDao {
	private HttpServletRequest request = null;
	private boolean slave = false;
	private String remoteAddr = null;

	public UserLoginDao(HttpServletRequest request) {
		ClusterDao clusterDao = new ClusterDao();
		// Slave status is read once per instance, and every session method branches on it.
		slave = clusterDao.isSlave();
		
		if (request != null) {
			this.request = request;
			this.remoteAddr = request.getRemoteAddr();
		}
	}
	
	private boolean checkLocal(String uname, String passwd) {
		DbConnection db = DaoUtil.getDbConfig();
		// Names match case-insensitively, and the password is compared as SHA-1 hex, the same form
		// UserDao stores.
		uname = uname.toLowerCase();
		String sql = "select count(*) from user where lower(name) = ? and passwd = ?";
		int cnt = db.queryInt(sql, new Object[] {uname, DigestUtils.shaHex(passwd)});
		db.close();
		return cnt > 0;
	}
	
	private boolean checkLdap(String uname, String passwd) {
		DbConnection db = DaoUtil.getDbConfig();
		
		// A local user of that name (ldap_id 0) is never tried against LDAP, so a wrong local
		// password cannot fall through to a directory bind.
		String sql = "select count(*) from user where lower(name) = ? and ldap_id = 0";
		int cnt = db.queryInt(sql, new Object[] {uname.toLowerCase()});
		if (cnt > 0) {
			db.close();
			return false;
		}
		
		sql = "select ldap_id, ldap_dn from user where lower(name) = ?";
		ResultRow rs = db.queryOne(sql, new Object[] {uname.toLowerCase()});
		int ldapId = 0;
		String ldapDn = "";
		if (rs != null) {
			ldapId = rs.getInt("ldap_id");
			ldapDn = rs.getString("ldap_dn");
			rs.close();
		}
		db.close();
		
		if (ldapId == 0)
			return false;
		
		LdapAgent ldap = null;
		// Binds with the stored DN when one is recorded, otherwise with the plain user name.
		if (StringUtil.isNotEmpty(ldapDn)) {
			ldap = new LdapAgent(ldapId, ldapDn, passwd);
		}
		else {
			ldap = new LdapAgent(ldapId, uname, passwd);
		}

		if (ldap.bindWithFallback()) {
			ldap.close();
			return true;
		}
		
		ldap.close();
		return false;
	}
	
	public boolean login(String uname, String passwd) {
		if (StringUtil.isEmpty(uname) || StringUtil.isEmpty(passwd))
			return false;
		
		// LDAP is tried only when the local check fails.
		if (!checkLocal(uname, passwd) && !checkLdap(uname, passwd))
			return false;
		
		// The session is keyed by the MD5 hex of the lower-cased name, so "Alice" and "alice"
		// register identically.
		String md5uname = DigestUtils.md5Hex(uname.toLowerCase());
		MasterLink talkie = masterLink;
		if (slave) {
			talkie = MasterClient.getInstance();
		}

		boolean ok = talkie.loginAlt(remoteAddr, md5uname);

		if (!ok) {
			logger.error("UserLoginDao.login, Login failed with localTalkie, uname = {}, md5uname = {}.", uname, md5uname);
		}

		return ok;
	}
	
	public void logout() {
		MasterLink talkie = masterLink;
		if (slave) {
			talkie = MasterClient.getInstance();
		}
		talkie.logout(remoteAddr);
	}
	
	public boolean createIpSession(String uname, String passwd) {
		if (StringUtil.isEmpty(uname) || StringUtil.isEmpty(passwd))
			return false;
		
		if (!checkLocal(uname, passwd) && !checkLdap(uname, passwd))
			return false;
		
		MasterLink talkie = masterLink;
		if (slave) {
			talkie = MasterClient.getInstance();
		}
		// Unlike login, the raw user name is passed, not its MD5.
		return talkie.login(remoteAddr, uname);
	}
	
	public boolean createIpSessionByToken(String token, String passwd) {
		if (StringUtil.isEmpty(token) || StringUtil.isEmpty(passwd))
			return false;

		// Token login always goes to masterLink, even on a slave, and skips the local and LDAP
		// checks.
		return masterLink.loginByToken(token, passwd);
	}
	
	public boolean deleteIpSession(String sessionId) {
		if (StringUtil.isEmpty(sessionId))
			return false;
		
		MasterLink talkie = masterLink;
		if (slave) {
			talkie = MasterClient.getInstance();
		}
		
		return talkie.logout(sessionId);
	}
	
	public String findUser(String ip) {
		if (StringUtil.isEmpty(ip))
			return "";
		
		MasterLink talkie = masterLink;
		if (slave) {
			talkie = MasterClient.getInstance();
		}
		
		String uname = talkie.findUser(ip);
		// Both null and the "/NOTFOUND" reply map to an empty string.
		if (uname == null || uname.equals("/NOTFOUND"))
			return "";
		else
			return uname;
	}
}
