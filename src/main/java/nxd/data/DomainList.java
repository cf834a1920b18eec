package nxd.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known domains (built-in names, LDAP domains and zone_file domains) that are never treated as
 * suspicious or blocklisted. A domain is known when it or one of its parent domains was added.
 * This is a singleton class.
 */
public class DomainList {

	private static DomainList instance = null;

	private Set<String> domains = null;

	private DomainList() {
		// A concurrent set, so addDomain and contains need no lock.
		domains = ConcurrentHashMap.newKeySet();
	}

	public static synchronized DomainList getInstance() {
		if (instance == null) {
			instance = new DomainList();
		}
		return instance;
	}

	public void addDomain(String domain) {
		// Lowercased here and in contains, so case never matters.
		domains.add(domain.toLowerCase());
	}

	// True when the domain or one of its parent domains is in the list.
	public boolean contains(String domain) {
		String d = domain.toLowerCase();
		// "a.b.c" checks "a.b.c", then "b.c", then "c". The last label is checked too, so adding a
		// bare label makes every name under it known.
		while (true) {
			if (domains.contains(d)) {
				return true;
			}
			int i = d.indexOf('.');
			if (i < 0) {
				return false;
			}
			d = d.substring(i + 1);
		}
	}

	public int size() {
		return domains.size();
	}
}
