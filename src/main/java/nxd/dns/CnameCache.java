package nxd.dns;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dns.handler.DnsRequest;
import app.dns.handler.RequestQueue;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The response cache: upstream answers by name and type, kept for the smallest TTL of their
 * records (at least min_cache_ttl of dns_setup) and at most resp_cache_size entries. An answer
 * without records (NXDOMAIN, no data) is kept only when use_negative_cache is on.
 *
 * The thread drops expired answers every few seconds, and an answer that was used while cached
 * is refreshed from upstream shortly before it expires, through the request queue.
 *
 * buildCname makes the CNAME answers of safe search and domain redirection.
 * This is a singleton class.
 */
public class CnameCache extends Thread {

	private static CnameCache instance = null;
	private Logger logger = null;

	private ClientState dnsSetup = null;
	private RequestQueue requestQueue = null;
	private volatile Resolver resolver = null;
	/**
	 * All access to this map is under the instance lock. The map is not thread-safe, and in access
	 * order even get() reorders it.
	 */
	private Map<String, Entry> cache = null;

	// Seconds between the cleanup passes, and how early before expiry a used answer is refreshed.
	private final int period = 5;
	/**
	 * With period 5 and refreshAhead 10, a used answer falls inside the refresh window on at least
	 * one cleanup pass before it expires.
	 */
	private final int refreshAhead = 10;

	private static class Entry {
		Message msg;
		long expires;
		boolean negative;
		boolean used;
	}

	private CnameCache() {
		setName("CnameCache");
		logger = LoggerFactory.getLogger(getClass());
		dnsSetup = ClientState.getInstance();
		cache = new LinkedHashMap<String, Entry>(1024, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				// Because the map is in access order (third argument true), the eldest entry is
				// the least recently used one. The limit is read from dnsSetup at each put.
				// Math.max(1, ...) keeps one entry when the setting is 0 or negative. Only one
				// entry goes per put, so a smaller limit shrinks the cache gradually.
				return size() > Math.max(1, dnsSetup.respCacheSize);
			}
		};
	}

	public static synchronized CnameCache getInstance() {
		if (instance == null) {
			instance = new CnameCache();
		}
		return instance;
	}

	public void setRequestQueue(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	/** The upstream resolver that the request handlers use, handed on at each (re)start of them. */
	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}

	private static String key(String domain, int type) {
		// The key is the lower-cased name plus the numeric type, e.g. "Example.com" as an A query
		// gives "example.com/1".
		return domain.toLowerCase() + "/" + type;
	}

	/** The cached answer to rq's question, or null. */
	public synchronized Message lookup(DnsRequest rq) {
		// An expired entry is not answered but stays in the map until cleanup() or eviction
		// removes it.
		Entry e = cache.get(key(rq.domain, rq.queryType));
		if (e == null || e.expires < System.currentTimeMillis())
			return null;

		// Marks the answer for a refresh shortly before it expires.
		e.used = true;
		return e.msg;
	}

	/** Keeps an upstream answer to rq. */
	public synchronized void store(DnsRequest rq, Message msg) {
		// Only NOERROR and NXDOMAIN are cached. SERVFAIL, REFUSED and truncated replies are never
		// kept.
		int rcode = msg.getRcode();
		if (rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN)
			return;
		if (msg.getHeader().getFlag(Flags.TC))
			return;

		Record[] answers = msg.getSectionArray(Section.ANSWER);
		boolean negative = answers.length == 0;
		if (negative && !dnsSetup.useNegativeCache)
			return;

		// The TTL is the smallest TTL among the answer records. A negative answer uses the SOA TTL
		// from the authority section, or 0 without one. Both are then raised to minCacheTtl. For
		// example, TTLs 300 and 60 with a minimum of 30 give 60 s. A negative answer with no SOA
		// and a minimum of 0 is not stored.
		long ttl = Long.MAX_VALUE;
		for (Record r : answers)
			ttl = Math.min(ttl, r.getTTL());
		if (negative) {
			ttl = 0;
			for (Record r : msg.getSectionArray(Section.AUTHORITY)) {
				if (r.getType() == Type.SOA)
					ttl = r.getTTL();
			}
		}
		ttl = Math.max(ttl, dnsSetup.minCacheTtl);
		if (ttl <= 0)
			return;

		Entry e = new Entry();
		e.msg = msg;
		e.negative = negative;
		// The TTL is in seconds; expires is in milliseconds.
		e.expires = System.currentTimeMillis() + ttl * 1000;
		cache.put(key(rq.domain, rq.queryType), e);
	}

	/** Drops the answers without records (the negative cache). */
	public synchronized void flush() {
		cache.values().removeIf(e -> e.negative);
	}

	/** Drops every answer. */
	public synchronized void clear() {
		cache.clear();
	}

	/** The records of target for the type, from the cache or asked upstream; null if none. */
	private Record[] resolve(String target, int type) {
		synchronized (this) {
			Entry e = cache.get(key(target, type));
			// Negative entries are skipped here, so a cached "no data" for the target still leads
			// to an upstream query.
			if (e != null && e.expires >= System.currentTimeMillis() && !e.negative)
				return e.msg.getSectionArray(Section.ANSWER);
		}

		// The upstream query runs outside the lock, so a slow upstream doesn't hold up lookup()
		// and store(). Any failure, including a resolver not yet set, gives null.
		try {
			Message query = Message.newQuery(Record.newRecord(Name.fromString(target, Name.root), type, DClass.IN));
			Message resp = resolver.send(query);
			Record[] answers = resp.getSectionArray(Section.ANSWER);
			if (answers.length == 0)
				return null;

			DnsRequest rq = new DnsRequest(query);
			store(rq, resp);
			return answers;
		} catch (Exception ex) {
			logger.error("CCr, {}, {}", target, ex.toString());
			return null;
		}
	}

	/**
	 * An answer to rq that names target as the CNAME of the asked name, followed by target's
	 * records of the asked type; null when target has none.
	 */
	public Message buildCname(DnsRequest rq, String target) {
		Record[] records = resolve(target, rq.queryType);
		if (records == null)
			return null;

		try {
			Name name = rq.query.getQuestion().getName();
			Name targetName = Name.fromString(target, Name.root);
			// The added CNAME takes the TTL of the target's first record.
			long ttl = records[0].getTTL();

			// The reply carries the client's query id. RD and RA are always set, whatever the
			// query asked.
			Message reply = new Message(rq.query.getHeader().getID());
			reply.getHeader().setFlag(Flags.QR);
			reply.getHeader().setFlag(Flags.RD);
			reply.getHeader().setFlag(Flags.RA);
			reply.addRecord(rq.query.getQuestion(), Section.QUESTION);
			reply.addRecord(new CNAMERecord(name, DClass.IN, ttl, targetName), Section.ANSWER);
			for (Record r : records)
				reply.addRecord(r, Section.ANSWER);

			return reply;
		} catch (Exception ex) {
			logger.error("CCbC, {}, {}", target, ex.toString());
			return null;
		}
	}

	/** Expired answers are dropped; used ones near their end are asked again. */
	private void cleanup() {
		long now = System.currentTimeMillis();
		// Refresh queries are collected under the lock and enqueued after it is released.
		List<Message> refresh = new ArrayList<>();

		synchronized (this) {
			Iterator<Entry> it = cache.values().iterator();
			while (it.hasNext()) {
				Entry e = it.next();
				if (e.expires < now) {
					it.remove();
				} else if (e.used && !e.negative && e.expires - now < refreshAhead * 1000) {
					// Clearing used means one refresh per period of use. The refreshed answer
					// replaces this entry when it is stored.
					e.used = false;
					refresh.add(Message.newQuery(e.msg.getQuestion()));
				}
			}
		}

		if (requestQueue == null)
			return;

		for (Message query : refresh) {
			// Stops at the first refused enqueue. The rest are dropped for this pass but can be
			// refreshed on a later one.
			if (!requestQueue.enqueue(new DnsRequest(query)))
				break;
		}
	}

	@Override
	public void run() {
		while (true) {
			// The sleep comes before the first pass. Each pass's exceptions are logged so the
			// thread keeps running.
			StringUtil.sleep(period * 1000);
			try {
				cleanup();
			} catch (Exception ex) {
				logger.error("CCr, {}", ex.toString());
			}
		}
	}
}
