package nxd.data;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;

import app.AppConfig;
import app.Database;
import nxd.dns.ResolverFactory;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * Finds the categories of a domain: the custom entries of category_domain ("*.x" matches the
 * subdomains of x, "x" itself), and with blacklist type 5 or 8 the jahaslist data (domain_jahas
 * in the jahaslist database, where the domain or its nearest listed parent gives the category).
 * Added custom entries take effect on rebuild(). This is a singleton class.
 */
public class DomainChecker {

	private static DomainChecker instance = null;
	private Logger logger = null;
	private AppConfig settings = null;

	/**
	 * Filled by add under the lock. Nothing reads it until rebuild hands it over.
	 */
	private Map<String, BitSet> newDomains = new HashMap<>();
	/**
	 * Replaced as a whole by rebuild and never changed after that, so classify can read it without
	 * the lock.
	 */
	private volatile Map<String, BitSet> domains = new HashMap<>();

	// Connection to the jahaslist database, opened on first use.
	private DbConnection jahasDb = null;

	private DomainChecker() {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
	}

	public static synchronized DomainChecker getInstance() {
		if (instance == null) {
			instance = new DomainChecker();
		}
		return instance;
	}

	public synchronized void add(String domain, int categoryId) {
		// Lowercased here and in classify, so entries match whatever the case of the query.
		newDomains.computeIfAbsent(domain.toLowerCase(), k -> new BitSet()).set(categoryId);
	}

	// Makes the added custom entries the ones in use; the next load adds afresh.
	public synchronized void rebuild() {
		// The filled map itself goes into use, not a copy. newDomains then gets a fresh map, so
		// later adds cannot touch the map in use.
		domains = newDomains;
		newDomains = new HashMap<>();
		logger.info("DCr, {} custom category domains.", domains.size());
	}

	// Opens the jahaslist database again on next use.
	public synchronized void reload() {
		if (jahasDb != null) {
			jahasDb.close();
			jahasDb = null;
		}
		logger.info("DCr, Reloaded.");
	}

	/**
	 * The category ids of the domain; empty when it has none. Never null.
	 */
	public BitSet classify(String domain, int qtype) {
		String d = domain.toLowerCase();
		BitSet result = new BitSet();

		// Read once, so a rebuild during the lookup cannot mix two maps.
		Map<String, BitSet> map = domains;
		BitSet bits = map.get(d);
		if (bits != null) {
			result.or(bits);
		}
		// For "a.b.c" the keys tried are "a.b.c", then "*.b.c", then "*.c". All matches are OR-ed
		// together, not only the nearest.
		for (String s = parent(d); s != null; s = parent(s)) {
			bits = map.get("*." + s);
			if (bits != null) {
				result.or(bits);
			}
		}

		// Only blacklist types 5 and 8 consult domain_jahas.
		if (settings.blacklistType == 5 || settings.blacklistType == 8) {
			int category = findJahasCategory(d);
			// findJahasCategory returns 0 for no match, so category 0 is never set from jahaslist.
			if (category > 0) {
				result.set(category);
			}
		}
		return result;
	}

	private static String parent(String d) {
		// "a.b" gives "b", and "b" gives null, which ends the callers' loops.
		int i = d.indexOf('.');
		return i < 0 ? null : d.substring(i + 1);
	}

	// The category of the domain or of its nearest parent in domain_jahas, or 0.
	private synchronized int findJahasCategory(String d) {
		// Opened under the instance lock, and reload closes it. Every classify that reaches here
		// waits on this lock in turn.
		if (jahasDb == null) {
			jahasDb = Database.getInstance().getDomainConnection();
		}
		// The walk stops before a name with no dot, so a bare top-level label is never queried.
		// For "a.b.c" it queries "a.b.c", then "b.c". The nearest listed name wins.
		for (String s = d; s != null && s.indexOf('.') > 0; s = parent(s)) {
			// try-with-resources closes each result before the next query.
			try (ResultRow rs = jahasDb.query("select category from domain_jahas where domain = ?", new Object[] {s})) {
				if (rs.next()) {
					return rs.getInt("category");
				}
			}
		}
		return 0;
	}

	/**
	 * True when a DNS lookup of the domain for the record type gets an answer, through the
	 * server's upstream resolver; without useCache the lookup asks afresh.
	 */
	public boolean exists(String domain, int type, boolean useCache) {
		try {
			// A malformed name throws here and ends in the catch below as false.
			Lookup lookup = new Lookup(domain, type);
			Resolver resolver = ResolverFactory.getInstance().getResolver();
			// With no resolver from ResolverFactory, the Lookup keeps its default resolver.
			if (resolver != null) {
				lookup.setResolver(resolver);
			}
			if (!useCache) {
				// A fresh empty cache, so no earlier positive or negative answer is reused.
				lookup.setCache(new Cache(DClass.IN));
			}
			lookup.run();
			// Only SUCCESSFUL counts. A name that does not exist, a missing record type and any
			// failure are all false.
			return lookup.getResult() == Lookup.SUCCESSFUL;
		} catch (Exception e) {
			logger.error("DCe, {}, {}", domain, e.toString());
			return false;
		}
	}
}
