package nxd.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.IpRangeMap;

/**
 * Client address lists of the allowed_ip table: the addresses allowed to use the DNS server
 * (none listed allows all), those blocked from it, those allowed to log in, and those that
 * bypass all filtering. Entries are an address, a range "a-b" or a CIDR block "a/n". Added
 * entries take effect on rebuild(). This is a singleton class; ConfigLoader locks it while it
 * refills.
 */
public class IpBlockList {

	private static IpBlockList instance = null;
	private Logger logger = null;

	/**
	 * Pending maps, filled under the lock and copied into use by rebuild.
	 */
	private IpRangeMap newAllowed = new IpRangeMap();
	private IpRangeMap newBlocked = new IpRangeMap();
	private IpRangeMap newLoginAllowed = new IpRangeMap();
	private IpRangeMap newBypass = new IpRangeMap();

	private IpRangeMap allowed = new IpRangeMap();
	private IpRangeMap blocked = new IpRangeMap();
	private IpRangeMap loginAllowed = new IpRangeMap();
	private IpRangeMap bypass = new IpRangeMap();

	private IpBlockList() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized IpBlockList getInstance() {
		if (instance == null) {
			instance = new IpBlockList();
		}
		return instance;
	}

	// Empties the added entries.
	public synchronized void clear() {
		newAllowed = new IpRangeMap();
		newBlocked = new IpRangeMap();
		newLoginAllowed = new IpRangeMap();
		newBypass = new IpRangeMap();
	}

	public synchronized void addDnsAllowed(String entry) {
		// Parsed by IpAllowList.addEntry: an address, "a-b" or "a/n". A bad entry is logged and
		// skipped.
		IpAllowList.addEntry(newAllowed, entry, logger);
	}

	public synchronized void addDnsBlocked(String entry) {
		IpAllowList.addEntry(newBlocked, entry, logger);
	}

	public synchronized void addLoginAllowed(String entry) {
		IpAllowList.addEntry(newLoginAllowed, entry, logger);
	}

	public synchronized void addBypassAll(String entry) {
		IpAllowList.addEntry(newBypass, entry, logger);
	}

	// Makes the added entries the ones in use.
	public synchronized void rebuild() {
		// Copies, so the pending maps stay. A later load must call clear first, or its entries add
		// to these.
		allowed = IpAllowList.copy(newAllowed);
		blocked = IpAllowList.copy(newBlocked);
		loginAllowed = IpAllowList.copy(newLoginAllowed);
		bypass = IpAllowList.copy(newBypass);
		// toString takes this same lock again, which works because Java locks are reentrant.
		logger.debug("IBLr, {}", this);
	}

	// True when the address may use the DNS server: it is listed, or nothing is listed.
	public synchronized boolean isAllowed(String ip) {
		// An empty list allows everyone. A list whose entries were all rejected is empty too.
		return allowed.isEmpty() || allowed.contains(ip);
	}

	// True when the address needs no login (login_allowed).
	public synchronized boolean isLoginAllowed(String ip) {
		// Unlike isAllowed, an empty list lets no address skip the login.
		return loginAllowed.contains(ip);
	}

	public synchronized boolean isBlocked(String ip) {
		return blocked.contains(ip);
	}

	// True when the address bypasses all filtering.
	public synchronized boolean contains(String ip) {
		// Checks only the bypass map.
		return bypass.contains(ip);
	}

	@Override
	public synchronized String toString() {
		return "IpBlockList{allowed=" + allowed + ", blocked=" + blocked + ", loginAllowed=" + loginAllowed
				+ ", bypass=" + bypass + "}";
	}
}
