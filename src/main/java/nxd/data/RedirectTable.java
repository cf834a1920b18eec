package nxd.data;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.IpUtil;

/**
 * The redirection table: a source domain is answered with another address (dst is an IP) or
 * with a CNAME to another domain (dst is a domain). A dst of "0.0.0.0" means bypass.
 * This is a singleton class; ConfigLoader locks it while it refills.
 */
public class RedirectTable {

	private static RedirectTable instance = null;
	private Logger logger = null;

	private Map<String, String> table = null;

	private RedirectTable() {
		logger = LoggerFactory.getLogger(getClass());
		table = new HashMap<>();
	}

	public static synchronized RedirectTable getInstance() {
		if (instance == null) {
			instance = new RedirectTable();
		}
		return instance;
	}

	public synchronized void clear() {
		table.clear();
	}

	public synchronized void add(String src, String dst) {
		// A null src or dst throws. The key is trimmed and lowercased; dst is only trimmed.
		table.put(src.trim().toLowerCase(), dst.trim());
	}

	// Logs the table.
	public synchronized void rebuild() {
		// Logs the whole table at debug level; nothing is rebuilt.
		logger.debug("RTr, {} redirections, {}", table.size(), table);
	}

	// The CNAME target for the domain, or null when it has none.
	public synchronized String getDomain(String domain) {
		// Only lowercased here, not trimmed, so a padded name misses.
		String dst = table.get(domain.toLowerCase());
		// getDomain and getIp split on the same isValidIp test, so any dst is given by exactly one
		// of them.
		if (dst == null || IpUtil.isValidIp(dst)) {
			return null;
		}
		return dst;
	}

	// The redirect IP for the domain, or null when it has none.
	public synchronized String getIp(String domain) {
		String dst = table.get(domain.toLowerCase());
		if (dst == null || !IpUtil.isValidIp(dst)) {
			return null;
		}
		return dst;
	}
}
