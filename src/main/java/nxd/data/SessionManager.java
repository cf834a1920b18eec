package nxd.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.AppConfig;
import app.Database;
import app.policy.Session;
import app.util.IpRangeMap;
import nxd.util.DbConnection;
import nxd.util.IpUtil;

/**
 * Users and where they are: the users (user table) with their groups (user_grp), the addresses
 * bound to them (user_ip: an address, a range, or a domain name whose address DynDomainMapper
 * looks up), and the login sessions, one user per client address, kept in ip_session.
 * A login session ends on logout, or after config.login_session_ttl minutes without a query
 * (0 keeps it).
 * Added users, addresses and groups take effect on rebuild(). This is a singleton class.
 */
public class SessionManager {

	private static SessionManager instance = null;
	private Logger logger = null;
	private AppConfig settings = null;

	// A user_ip row whose start is a domain name; ip is its last looked-up address.
	private static class DynEntry {
		String domain;
		/**
		 * "" until the first lookup. getMappings and saveMapping use it as the key.
		 */
		String ip = "";
		Session user;
	}

	// A login session.
	private static class Login {
		String uname;
		/**
		 * Milliseconds of the last query or sign-on.
		 */
		long lastSeen;
	}

	// Added, not yet in use.
	private Map<Integer, Session> newUsers = new HashMap<>();
	/**
	 * Rows of {userId, start, end} as text. rebuild parses the id back.
	 */
	private List<String[]> newRanges = new ArrayList<>();
	private List<int[]> newUserGroups = new ArrayList<>();

	// In use.
	// User names are unique whatever their case, as the DAOs compare lower(name).
	private Map<String, Session> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Users with an empty token are not indexed here.
	 */
	private Map<String, Session> byToken = new HashMap<>();
	private IpRangeMap staticIps = new IpRangeMap();
	private List<DynEntry> dynEntries = new ArrayList<>();
	/**
	 * Keyed by client address, so there is one user per address. Logins survive rebuild.
	 */
	private Map<String, Login> logins = new HashMap<>();

	private SessionManager() {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public synchronized void addUser(Session session) {
		newUsers.put(session.id, session);
	}

	// An address, a range (end empty for one address) or a domain name bound to the user.
	public synchronized void addIpRange(int userId, String startIp, String endIp) {
		// A null start or end throws here.
		newRanges.add(new String[] {String.valueOf(userId), startIp.trim(), endIp.trim()});
	}

	public synchronized void addUserGroup(int userId, int grpId) {
		newUserGroups.add(new int[] {userId, grpId});
	}

	/**
	 * Makes the added users, addresses and groups the ones in use; the next load adds afresh.
	 * Login sessions stay, and a domain keeps its looked-up address.
	 */
	public synchronized void rebuild() {
		// Groups are applied before the users go into use. A group row for an unknown user is
		// dropped.
		for (int[] ug : newUserGroups) {
			Session s = newUsers.get(ug[0]);
			if (s != null) {
				s.addGroupId(ug[1]);
			}
		}

		Map<String, Session> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Session> tokens = new HashMap<>();
		for (Session s : newUsers.values()) {
			// Names that differ only in case share one key, so only one such user stays.
			names.put(s.name, s);
			if (!s.token.isEmpty()) {
				tokens.put(s.token, s);
			}
		}

		// Addresses are carried over by domain, so a binding keeps working without waiting for a
		// new lookup.
		Map<String, String> oldDynIps = new HashMap<>();
		for (DynEntry e : dynEntries) {
			oldDynIps.put(e.domain, e.ip);
		}

		IpRangeMap ranges = new IpRangeMap();
		List<DynEntry> dyn = new ArrayList<>();
		for (String[] r : newRanges) {
			// Cannot fail, as addIpRange wrote the id from an int. Rows for an unknown user are
			// skipped.
			Session s = newUsers.get(Integer.parseInt(r[0]));
			if (s == null) {
				continue;
			}
			if (IpUtil.isValidIp(r[1])) {
				String end = IpUtil.isValidIp(r[2]) ? r[2] : r[1];
				ranges.putRange(r[1], end, s);
			} else if (!r[1].isEmpty()) {
				DynEntry e = new DynEntry();
				e.domain = r[1];
				e.ip = oldDynIps.getOrDefault(r[1], "");
				e.user = s;
				dyn.add(e);
			}
		}

		// All four are swapped together under the lock, so readers never see a mix of two loads.
		byName = names;
		byToken = tokens;
		staticIps = ranges;
		dynEntries = dyn;
		logger.info("SMr, {} users, {} address bindings, {} domain bindings.", names.size(), ranges.getCount(), dyn.size());

		// Pending data is reset, so the next load adds afresh.
		newUsers = new HashMap<>();
		newRanges = new ArrayList<>();
		newUserGroups = new ArrayList<>();
	}

	// A login session read from ip_session at start.
	public synchronized void addIpSession(String ip, String uname) {
		Login l = new Login();
		l.uname = uname;
		// Restored sessions start their idle time when they are read.
		l.lastSeen = System.currentTimeMillis();
		logins.put(ip, l);
	}

	/**
	 * Signs the user on at the address. True for a new session, false when the user's session
	 * there is refreshed, or the user is unknown (then there is no session).
	 */
	public synchronized boolean register(String ip, String uname) {
		// byName ignores case, but the check below does not. The same user in another case is
		// treated as a new session and written again.
		if (!byName.containsKey(uname)) {
			return false;
		}
		Login l = logins.get(ip);
		if (l != null && l.uname.equals(uname)) {
			l.lastSeen = System.currentTimeMillis();
			return false;
		}
		// Replaces any other user's session at this address.
		addIpSession(ip, uname);
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			// Upserts by ip, so ip_session keeps one row per address.
			db.execute("merge into ip_session(ip, uname) key(ip) values(?, ?)", new Object[] {ip, uname});
		}
		return true;
	}

	// Ends the login session at the address; the user name, or null when there was none.
	public synchronized String logout(String ip) {
		// Removed from memory first. The row is then deleted even if the user no longer exists.
		Login l = logins.remove(ip);
		if (l == null) {
			return null;
		}
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			db.execute("delete from ip_session where ip = ?", new Object[] {ip});
		}
		return l.uname;
	}

	// The signed-on user of the address, if the session has not run out.
	private Session findLogin(String ip) {
		Login l = logins.get(ip);
		if (l == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		// Minutes are turned into milliseconds: 30 gives 1,800,000. The long constant keeps a
		// large ttl from overflowing int.
		if (settings.loginSessionTtl > 0 && now - l.lastSeen > settings.loginSessionTtl * 60000L) {
			logger.info("SMfL, Login session timed out, {}, {}", ip, l.uname);
			// The caller already holds this lock; locks are reentrant, so logout can take it
			// again.
			logout(ip);
			return null;
		}
		// Each lookup refreshes the session, so the ttl counts idle time only.
		l.lastSeen = now;
		// Null when a rebuild dropped the user while the session stayed.
		return byName.get(l.uname);
	}

	/**
	 * The user at the address: its login session, else the user the address is bound to.
	 */
	public synchronized Session findByIp(String ip) {
		// A login session beats an address binding, and an address binding beats a domain binding.
		Session s = findLogin(ip);
		if (s != null) {
			return s;
		}
		if (IpUtil.isValidIp(ip)) {
			s = (Session) staticIps.get(ip);
			if (s != null) {
				return s;
			}
		}
		// The first domain binding with this last-looked-up address wins.
		for (DynEntry e : dynEntries) {
			if (e.ip.equals(ip)) {
				return e.user;
			}
		}
		return null;
	}

	public synchronized Session findByToken(String token) {
		return byToken.get(token);
	}

	public synchronized Session findByUname(String uname) {
		return byName.get(uname);
	}

	// The user when the address's login session is theirs, else null.
	public synchronized Session findSession(String ip, String uname) {
		Login l = logins.get(ip);
		// The name comparison is case-sensitive.
		if (l == null || !l.uname.equals(uname)) {
			return null;
		}
		return byName.get(uname);
	}

	// True when the address is bound to a user in user_ip.
	public synchronized boolean isStaticIp(String ip) {
		return IpUtil.isValidIp(ip) && staticIps.contains(ip);
	}

	// Signs the user of the token on at the address a remote agent now has.
	public synchronized void updateRemoteIp(String ip, String token) {
		Session s = findByToken(token);
		// register is false for an unknown user or a session already held, so only a new session
		// is logged.
		if (s != null && register(ip, s.name)) {
			logger.info("SMuRI, Remote user at new address, {}, {}", ip, s.name);
		}
	}

	/**
	 * The domain bindings, each { domain, key }: the key is the last looked-up address, or the
	 * domain itself before its first lookup. saveMapping takes the new address and this key.
	 */
	public synchronized List<String[]> getMappings() {
		List<String[]> list = new ArrayList<>();
		for (DynEntry e : dynEntries) {
			list.add(new String[] {e.domain, e.ip.isEmpty() ? e.domain : e.ip});
		}
		return list;
	}

	public synchronized void saveMapping(String newIp, String key) {
		for (Iterator<DynEntry> it = dynEntries.iterator(); it.hasNext();) {
			DynEntry e = it.next();
			// Every binding with this key is updated, so bindings sharing a domain or an address
			// change together.
			if ((e.ip.isEmpty() ? e.domain : e.ip).equals(key)) {
				e.ip = newIp;
			}
		}
	}
}
