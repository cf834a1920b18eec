package app.talk;

import app.AppConfig;
import app.Database;
import app.policy.ClientArgBuilder;
import app.policy.Session;
import app.util.TokenUtil;
import nxd.dao.TableCache;
import nxd.data.SessionManager;
import nxd.dns.ClientState;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the agents and clients ask the server over HTTP and WebSocket (HxListener,
 * WebSocketHandler), the user look-ups of the talk listeners, and reload(table), which marks a
 * config table changed in update_time so that ConfigLoader reloads it.
 */
public class ClientService {

	private static ClientService instance = null;

	private Logger logger = null;
	private AppConfig config = null;

	private ClientService() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	public static synchronized ClientService getInstance() {
		if (instance == null) {
			instance = new ClientService();
		}
		return instance;
	}

	/**
	 * Marks the table changed in update_time (TableCache.invalidate), so that ConfigLoader reloads it.
	 */
	public void reload(String table) {
		TableCache.getInstance().invalidate(table);
		logger.info("CSr, Table changed, {}", table);
	}

	/**
	 * The agent's option line for the client (an IP or a user token).
	 */
	public String resumeUpload(String ipOrToken) {
		// A null session (unknown IP or token) is passed to buildArgs as is.
		return ClientArgBuilder.getInstance().buildArgs(findSession(ipOrToken), ClientArgBuilder.MODE_DESKTOP);
	}

	/**
	 * "/TRUE" when the client (an IP or a user token) has no session here, i.e. its queries are
	 * not tied to a user.
	 */
	public String checkBreakout(String ipOrToken) {
		return findSession(ipOrToken) == null ? "/TRUE" : "/FALSE";
	}

	/**
	 * The port the agents use for this API.
	 */
	public String nextPort() {
		return String.valueOf(config.httpPort);
	}

	/**
	 * Minutes until a login session must be renewed.
	 */
	public String nextRecycle() {
		return String.valueOf(config.loginSessionTtl);
	}

	/**
	 * "/TRUE" for a name the agent should ask its local network for: a name without a dot, or one
	 * in the local domain of dns_setup.
	 */
	public String isBroadcastRecommended(String cltIp, String domain) {
		// Lower-cased without the trailing dot: "Printer." gives "printer", which has no dot and
		// so counts as local.
		String name = StringUtil.null2str(domain).toLowerCase();
		if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
		String localDomain = StringUtil.null2str(ClientState.getInstance().localDomain).toLowerCase();

		// Only a whole-label match counts: for "corp.local", "hr.corp.local" is local and
		// "mycorp.local" is not. With no local domain, only names without a dot are local.
		boolean local = name.indexOf('.') == -1
				|| (!localDomain.isEmpty() && (name.equals(localDomain) || name.endsWith("." + localDomain)));
		return local ? "/TRUE" : "/FALSE";
	}

	/**
	 * Signs a user on for the client address: the user of the token, or uname when the agent sent
	 * an IP. "/OK" or "/ERR".
	 */
	public String ipySign(String cltIp, String ipOrToken, String uname) {
		String userName = uname;
		// An IP here means the agent names the user in uname. Otherwise the token alone decides
		// and uname is ignored.
		if (StringUtil.isNotEmpty(ipOrToken) && !IpUtil.isValidIp(ipOrToken)) {
			Session user = SessionManager.getInstance().findByToken(ipOrToken);
			// An unknown token gives null and fails below.
			userName = user == null ? null : user.name;
		}

		// signOn runs only with a non-empty name.
		if (StringUtil.isEmpty(userName) || signOn(cltIp, userName) == null) {
			logger.error("CSiS, Sign-on failed, {}, {}, {}", cltIp, ipOrToken, uname);
			return "/ERR";
		}
		return "/OK";
	}

	/**
	 * Signs an agent's user on for the client address, as cxlogon says: an unknown user is added
	 * to cxlogon_grp_id when cxlogon_add_new is set. Returns the agent's option line, or "/ERR".
	 */
	public String cxApply(String cltIp, String uname, String md5uname, String osname) {
		// Order: the name matched without case, then the MD5 of the lower-case name, then a new
		// user.
		String userName = findName(uname);
		if (userName == null && StringUtil.isNotEmpty(md5uname)) {
			userName = findNameByMd5(md5uname);
		}

		// A new user needs a plain name. An MD5 alone cannot name one.
		if (userName == null && config.cxlogonAddNew && StringUtil.isNotEmpty(uname)) {
			userName = addUser(uname, config.cxlogonGrpId);
		}

		Session session = userName == null ? null : signOn(cltIp, userName);
		if (session == null) {
			logger.error("CSxA, Sign-on failed, {}, {}, {}", cltIp, uname, osname);
			return "/ERR";
		}
		logger.info("CSxA, Agent sign-on, {}, {}, {}", cltIp, userName, osname);

		String os = StringUtil.null2str(osname).toLowerCase();
		// An OS name containing "android" or "ios" gets MODE_DEVICE, and every other name gets
		// MODE_DESKTOP.
		int mode = (os.contains("android") || os.contains("ios")) ? ClientArgBuilder.MODE_DEVICE : ClientArgBuilder.MODE_DESKTOP;
		return ClientArgBuilder.getInstance().buildArgs(session, mode);
	}

	/**
	 * True when the user has a login session here (/ISS).
	 */
	public boolean isOnline(String userName) {
		try (DbConnection db = Database.getInstance().getConnection()) {
			// Counts ip_session rows for the name exactly as given.
			return db.queryInt("select count(*) from ip_session where uname = ?", userName) > 0;
		}
	}

	/**
	 * The user whose lower-case name has this MD5 (as UserLoginDao sends it), or null.
	 */
	public String findNameByMd5(String md5uname) {
		try (DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.query("select name from user")) {
			// Every user row is hashed on each call, so the cost grows with the user table.
			while (rs.next()) {
				String name = rs.getString("name");
				// Compared without case, so upper- or lower-case hex both match.
				if (DigestUtils.md5Hex(name.toLowerCase()).equalsIgnoreCase(md5uname)) return name;
			}
		}
		return null;
	}

	/**
	 * The user of the token when the password is theirs (SHA-1, as user.passwd holds it), or null.
	 */
	public String findNameByToken(String token, String passwd) {
		try (DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.queryOne("select name, passwd from user where token = ?", token)) {
			// An unknown token and a wrong password both give null.
			if (rs == null || !DigestUtils.shaHex(passwd).equals(rs.getString("passwd"))) return null;
			return rs.getString("name");
		}
	}

	/**
	 * The stored spelling of a user name, matched without case, or null.
	 */
	private String findName(String uname) {
		if (StringUtil.isEmpty(uname)) return null;

		try (DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.queryOne("select name from user where lower(name) = ?", uname.toLowerCase())) {
			return rs == null ? null : rs.getString("name");
		}
	}

	/**
	 * Adds the user to the group and has ConfigLoader load it; null when that fails.
	 */
	private String addUser(String uname, int grpId) {
		try (DbConnection db = Database.getInstance().getConnection()) {
			String token = TokenUtil.generateUniqueToken(db, 8);
			if (!db.execute("insert into user(name, token) values(?, ?)", uname, token)) return null;
			// The new id is looked up by name and token together.
			int userId = db.queryInt("select id from user where name = ? and token = ?", uname, token);
			// A grpId of 0 or less puts the user in no group.
			if (grpId > 0) {
				db.execute("insert into user_grp(user_id, grp_id) values(?, ?)", userId, grpId);
			}
		}
		logger.info("CSaU, New user added, {}, grp_id = {}", uname, grpId);
		reload("user");
		// The name is returned as given, not re-read from the table.
		return uname;
	}

	/**
	 * Logs the user in for the address (a slave also tells the master) and returns the session.
	 * A user added a moment ago is waited for until ConfigLoader has loaded it (up to 6 s).
	 */
	private Session signOn(String cltIp, String userName) {
		SessionManager sm = SessionManager.getInstance();
		Session session = null;
		// Up to 30 tries, 200 ms apart after the first, which is 29 × 200 ms = 5.8 s of waiting.
		for (int i = 0; i < 30 && session == null; i++) {
			if (i > 0) StringUtil.sleep(200);
			// Tried again each round because a user added a moment ago may not be loaded yet.
			sm.register(cltIp, userName);
			session = sm.findSession(cltIp, userName);
		}

		if (session != null && config.isSlaveNode) {
			// The master is told only after the local session exists.
			MasterClient.getInstance().login(cltIp, userName);
		}
		return session;
	}

	/**
	 * The session of a client IP, or of the user that holds the token.
	 */
	private Session findSession(String ipOrToken) {
		if (StringUtil.isEmpty(ipOrToken)) return null;

		SessionManager sm = SessionManager.getInstance();
		// An IP looks up by address, and anything else by token.
		return IpUtil.isValidIp(ipOrToken) ? sm.findByIp(ipOrToken) : sm.findByToken(ipOrToken);
	}
}
