package nxd.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.policy.FilterResult;

/**
 * The whitelist: domain entries (whitelist, common bypass, LDAP and zone_file domains, built-in
 * names) and keyword entries (whitelist_kw), each a FilterResult with its bypass, admin-block and
 * drop flags and the policies it applies to.
 * A domain entry matches the domain and its subdomains ("*.x" and "x" both do); an entry with
 * another '*' matches by its pattern. A keyword entry matches a domain that contains it (or its
 * pattern). Added domain entries take effect on rebuild(); keywords at once, and rebuild()
 * empties them for the keyword loader to refill.
 * This is a singleton class.
 */
public class FileInfoStore {

	private static FileInfoStore instance = null;
	private Logger logger = null;

	// What lookup() gives when nothing matches.
	private static final FilterResult NONE = new FilterResult("", false, false, false, false, false);

	// Added entries.
	private List<FilterResult> entries = new ArrayList<>();
	/**
	 * These three are pending data and are only touched under the instance lock.
	 */
	private Set<String> bypassDomains = new HashSet<>();
	private Map<Integer, List<String>> policyDomains = new HashMap<>();

	// Entries in use.
	private volatile Map<String, FilterResult> domainMap = new HashMap<>();
	private volatile List<FilterResult> patterns = new ArrayList<>();
	/**
	 * Copy-on-write, so addKeyword needs no lock while lookup iterates.
	 */
	private volatile List<FilterResult> keywords = new CopyOnWriteArrayList<>();

	private FileInfoStore() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized FileInfoStore getInstance() {
		if (instance == null) {
			instance = new FileInfoStore();
		}
		return instance;
	}

	// Empties the added domain entries, the bypass domains and the policy domain lists.
	public synchronized void clear() {
		// Fresh objects, not clear(). The entries in use and the keywords are untouched until
		// rebuild.
		entries = new ArrayList<>();
		bypassDomains = new HashSet<>();
		policyDomains = new HashMap<>();
	}

	public synchronized void add(FilterResult f) {
		entries.add(f);
	}

	// A domain whose auth, filter and log are all bypassed.
	public synchronized void addBypassDomain(String domain) {
		bypassDomains.add(domain.toLowerCase());
	}

	// True when a domain entry of this name was added.
	public synchronized boolean containsDomain(String domain) {
		for (FilterResult f : entries) {
			// Scans the added entries, not the ones in use. The match is exact apart from case, so
			// "*.x" does not match "x".
			if (f.domainOrKeyword.equalsIgnoreCase(domain)) {
				return true;
			}
		}
		return false;
	}

	// The filter-bypass domains of a policy (0 = those of no policy).
	public synchronized void setPolicyDomains(int policyId, ArrayList<String> domains) {
		// The map keeps the caller's list itself, so later changes to that list show in
		// getFileArgs.
		policyDomains.put(policyId, domains);
	}

	// The option text of the filter-bypass domains that apply to the policy: those of no policy
	// and those of the policy, comma-joined.
	public synchronized String getFileArgs(int policyId) {
		// Copied, so addAll never changes a stored list. With policy 0 holding ["a"] and policy 3
		// holding ["b", "c"], policy 3 gives "a,b,c" and policy 0 gives "a".
		List<String> list = new ArrayList<>(policyDomains.getOrDefault(0, new ArrayList<>()));
		if (policyId != 0) {
			list.addAll(policyDomains.getOrDefault(policyId, new ArrayList<>()));
		}
		return String.join(",", list);
	}

	// Makes the added domain entries the ones in use, and empties the keywords. The first entry
	// of a name wins.
	public synchronized void rebuild() {
		Map<String, FilterResult> map = new HashMap<>();
		List<FilterResult> list = new ArrayList<>();
		for (FilterResult f : entries) {
			String key = f.domainOrKeyword.toLowerCase();
			// "*.x" and "x" end up under the same key "x". Both then match x and its subdomains.
			if (key.startsWith("*.")) {
				key = key.substring(2);
			}
			// Any other '*' makes a pattern entry. Without a compiled pattern the entry is
			// dropped.
			if (key.indexOf('*') > -1) {
				if (f.pattern != null) {
					list.add(f);
				}
			} else {
				// The first added entry of a key wins, so the order of adds decides between
				// duplicates.
				map.putIfAbsent(key, f);
			}
		}
		domainMap = map;
		patterns = list;
		// Keywords are emptied here, so they must be added after rebuild or they are lost.
		keywords = new CopyOnWriteArrayList<>();
		logger.info("FISr, {} domains, {} patterns.", map.size(), list.size());
	}

	public void addKeyword(FilterResult f) {
		keywords.add(f);
	}

	/**
	 * The entry that matches the domain: the domain itself or its nearest parent, then a pattern,
	 * then a keyword. Never null: without a match, an entry with no flag set.
	 */
	public FilterResult lookup(String domain) {
		String d = domain.toLowerCase();
		// Read once each, so one lookup uses one map and one list.
		Map<String, FilterResult> map = domainMap;
		List<FilterResult> list = patterns;

		String s = d;
		// Tries "a.b.c", then "b.c", then "c". The nearest listed name wins before any pattern.
		while (true) {
			FilterResult f = map.get(s);
			if (f != null) {
				return f;
			}
			int i = s.indexOf('.');
			if (i < 0) {
				break;
			}
			s = s.substring(i + 1);
		}

		for (FilterResult f : list) {
			// matches() needs the whole lowercased domain to fit the pattern; a part of the domain
			// is not enough.
			if (f.pattern.matcher(d).matches()) {
				return f;
			}
		}

		for (FilterResult f : keywords) {
			// A keyword with a pattern must match the whole name. Without one, a substring is
			// enough: "ads" matches "myads.example". The first keyword added wins.
			if (f.pattern != null ? f.pattern.matcher(d).matches() : d.contains(f.domainOrKeyword.toLowerCase())) {
				return f;
			}
		}

		// The same shared object every time.
		return NONE;
	}
}
