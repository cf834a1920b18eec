package nxd.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.CidrParser;
import app.util.IpRangeMap;
import nxd.util.IpUtil;

/**
 * Client address lists of the access_control table: the addresses allowed to use the DNS server
 * (none listed allows all), those blocked from it, and those that bypass all filtering.
 * Entries are an address, a range "a-b" or a CIDR block "a/n". Added entries take effect on
 * rebuild(). This is a singleton class.
 */
public class IpAllowList {

	private static IpAllowList instance = null;
	private Logger logger = null;

	/**
	 * Pending maps, filled under the lock. They take effect only when rebuild copies them.
	 */
	private IpRangeMap newAllowed = new IpRangeMap();
	private IpRangeMap newBlocked = new IpRangeMap();
	private IpRangeMap newBypass = new IpRangeMap();

	private IpRangeMap allowed = new IpRangeMap();
	private IpRangeMap blocked = new IpRangeMap();
	private IpRangeMap bypass = new IpRangeMap();

	private IpAllowList() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized IpAllowList getInstance() {
		if (instance == null) {
			instance = new IpAllowList();
		}
		return instance;
	}

	// Adds an address, a range "a-b" or a CIDR block "a/n" to the map.
	static void addEntry(IpRangeMap map, String entry, Logger logger) {
		try {
			// '/' is tested first, so a CIDR block is never split on '-'.
			if (entry.contains("/")) {
				CidrParser cidr = new CidrParser(entry);
				map.addRange(cidr.getStart(), cidr.getEnd());
			} else {
				// A single address becomes the range from it to itself. "a-b-c" splits into three
				// pieces and is rejected.
				String[] ips = entry.contains("-") ? entry.split("-") : new String[] {entry, entry};
				// Both ends are checked before addRange. CIDR input relies on CidrParser to throw.
				if (ips.length != 2 || !IpUtil.isValidIp(ips[0].trim()) || !IpUtil.isValidIp(ips[1].trim())) {
					throw new IllegalArgumentException("not an address or range");
				}
				map.addRange(ips[0].trim(), ips[1].trim());
			}
		} catch (Exception e) {
			logger.error("IALaE, Invalid IP entry, {}, {}", entry, e.toString());
		}
	}

	// Empties the added entries.
	public synchronized void clear() {
		// Fresh pending maps. The maps in use are untouched until rebuild.
		newAllowed = new IpRangeMap();
		newBlocked = new IpRangeMap();
		newBypass = new IpRangeMap();
	}

	public synchronized void addDnsAllowed(String entry) {
		addEntry(newAllowed, entry, logger);
	}

	public synchronized void addDnsBlocked(String entry) {
		addEntry(newBlocked, entry, logger);
	}

	public synchronized void addBypass(String entry) {
		addEntry(newBypass, entry, logger);
	}

	// Makes the added entries the ones in use.
	public synchronized void rebuild() {
		// Copies, not hand-overs, so the pending maps are kept. A later load must call clear
		// first, or its entries add to the old ones.
		allowed = copy(newAllowed);
		blocked = copy(newBlocked);
		bypass = copy(newBypass);
	}

	static IpRangeMap copy(IpRangeMap from) {
		IpRangeMap map = new IpRangeMap();
		map.mergeFrom(from);
		return map;
	}

	// True when the address may use the DNS server: it is listed, or nothing is listed.
	public synchronized boolean isAllowed(String ip) {
		// An empty list allows everyone. A list whose entries were all rejected is empty too.
		return allowed.isEmpty() || allowed.contains(ip);
	}

	public synchronized boolean isBlocked(String ip) {
		return blocked.contains(ip);
	}

	// True when the address bypasses all filtering.
	public synchronized boolean contains(String ip) {
		return bypass.contains(ip);
	}

	@Override
	public synchronized String toString() {
		return "IpAllowList{allowed=" + allowed + ", blocked=" + blocked + ", bypass=" + bypass + "}";
	}
}
