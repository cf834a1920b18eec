package nxd.dns;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dns.handler.DnsRequest;
import app.policy.Session;
import nxd.data.SessionManager;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The local zones of the zone_file table (domain, zone): each zone is master-file text whose
 * origin is the domain, e.g. "@ 3600 IN SOA ns admin 1 3600 600 86400 60" and "www IN A 10.0.0.5".
 * Names in a zone are answered from it (authoritative; a missing name is NXDOMAIN).
 *
 * With enable_dynamic_dns, an agent's "ipupdate" signal maps "<user>.<dynamic_dns_domain>" to the
 * agent's address, answered with dynamic_dns_ttl.
 * This is a singleton class.
 */
public class ZoneLookup {

	private static ZoneLookup instance = null;
	private Logger logger = null;

	private ClientState dnsSetup = null;
	// domain -> zone text, as zone_file holds them.
	private Map<String, String> zoneTexts = null;
	// zone origin -> records of the zone.
	private Map<Name, List<Record>> zones = null;
	// "<user>.<dynamic domain>" -> address.
	private Map<String, String> dynamicHosts = null;

	private ZoneLookup() {
		logger = LoggerFactory.getLogger(getClass());
		dnsSetup = ClientState.getInstance();
		zoneTexts = new LinkedHashMap<>();
		zones = new LinkedHashMap<>();
		dynamicHosts = new LinkedHashMap<>();
	}

	public static synchronized ZoneLookup getInstance() {
		if (instance == null) {
			instance = new ZoneLookup();
		}
		return instance;
	}

	/**
	 * The dynamic hosts are left in place.
	 */
	public synchronized void clear() {
		zoneTexts.clear();
		zones.clear();
	}

	/** Adds the zone of one zone_file row. */
	public synchronized void add(String domain, String zone) {
		if (StringUtil.isEmpty(domain))
			return;

		// The text is kept even if parsing fails, so refresh() tries it again. A row with the same
		// domain replaces the earlier one.
		zoneTexts.put(domain.trim(), zone == null ? "" : zone);
		parse(domain.trim(), zone == null ? "" : zone);
	}

	/** Parses every zone again, and drops the dynamic names when dynamic DNS is off. */
	public synchronized void refresh() {
		zones.clear();
		for (Map.Entry<String, String> e : zoneTexts.entrySet())
			parse(e.getKey(), e.getValue());

		if (!dnsSetup.enableDynamicDns)
			dynamicHosts.clear();
	}

	private void parse(String domain, String text) {
		try {
			Name origin = Name.fromString(domain, Name.root);
			List<Record> records = new ArrayList<>();
			// The domain is the origin for "@" and relative names. Records without a TTL get 3600
			// s.
			Master master = new Master(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), origin, 3600);
			Record r;
			while ((r = master.nextRecord()) != null)
				records.add(r);

			// A zone that fails to parse is logged and left out of zones.
			zones.put(origin, records);
			logger.info("ZLp, Zone {} with {} records.", domain, records.size());
		} catch (Exception ex) {
			logger.error("ZLp, Zone {}, {}", domain, ex.toString());
		}
	}

	private Name findZone(Name name) {
		// The first zone in insertion order that holds the name wins; subdomain() also matches the
		// origin itself. With nested zones such as "example.com" and "sub.example.com", the one
		// added first answers for both.
		for (Name origin : zones.keySet()) {
			if (name.subdomain(origin))
				return origin;
		}
		return null;
	}

	/** True when domain is in a local zone. */
	public synchronized boolean contains(String domain) {
		try {
			return findZone(Name.fromString(domain, Name.root)) != null;
		} catch (Exception ex) {
			return false;
		}
	}

	/** The local answer to rq, or null when its name is in no local zone. */
	public synchronized Message lookup(DnsRequest rq) {
		// Host keys are lower-case and are matched against rq.domain exactly as it is.
		if (dnsSetup.enableDynamicDns && dynamicHosts.containsKey(rq.domain))
			return dynamicAnswer(rq, dynamicHosts.get(rq.domain));

		Record question = rq.query.getQuestion();
		Name name = question.getName();
		Name origin = findZone(name);
		if (origin == null)
			return null;

		List<Record> records = zones.get(origin);
		Message reply = newReply(rq);
		boolean nameFound = false;

		for (Record r : records) {
			if (!r.getName().equals(name))
				continue;
			nameFound = true;
			// ANY returns every record of the name. CNAME records are added for any type asked.
			if (r.getType() == rq.queryType || r.getType() == Type.CNAME || rq.queryType == Type.ANY)
				reply.addRecord(r, Section.ANSWER);
		}

		// A wildcard of the zone stands for names it doesn't hold.
		if (!nameFound && name.labels() > origin.labels()) {
			// Only one level up is tried, e.g. "a.b.zone" looks for "*.b.zone" only.
			Name wild = new Name(name, 1);
			try {
				wild = Name.concatenate(Name.fromString("*"), wild);
				for (Record r : records) {
					if (r.getName().equals(wild) && (r.getType() == rq.queryType || r.getType() == Type.CNAME)) {
						reply.addRecord(r.withName(name), Section.ANSWER);
						nameFound = true;
					}
				}
			} catch (Exception ex) {
				logger.debug("ZLl, {}", ex.toString());
			}
		}

		// With no answer, the rcode is NXDOMAIN only when the name is absent; otherwise it is
		// NOERROR with no data. Either way the zone's SOA goes in the authority section, where
		// CnameCache.store takes the negative TTL from it.
		if (reply.getSectionArray(Section.ANSWER).length == 0) {
			if (!nameFound)
				reply.getHeader().setRcode(Rcode.NXDOMAIN);
			for (Record r : records) {
				if (r.getType() == Type.SOA)
					reply.addRecord(r, Section.AUTHORITY);
			}
		}

		return reply;
	}

	private Message newReply(DnsRequest rq) {
		Message reply = new Message(rq.query.getHeader().getID());
		reply.getHeader().setFlag(Flags.QR);
		// Local zones answer as authoritative.
		reply.getHeader().setFlag(Flags.AA);
		reply.getHeader().setFlag(Flags.RA);
		if (rq.query.getHeader().getFlag(Flags.RD))
			reply.getHeader().setFlag(Flags.RD);
		reply.addRecord(rq.query.getQuestion(), Section.QUESTION);
		return reply;
	}

	private Message dynamicAnswer(DnsRequest rq, String ip) {
		Message reply = newReply(rq);
		// Only A queries get the address; other types get an empty NOERROR reply.
		if (rq.queryType == Type.A) {
			try {
				reply.addRecord(new ARecord(rq.query.getQuestion().getName(), DClass.IN, dnsSetup.dynamicDnsTtl,
						java.net.InetAddress.getByName(ip)), Section.ANSWER);
			} catch (Exception ex) {
				logger.error("ZLdA, {}, {}", ip, ex.toString());
			}
		}
		return reply;
	}

	/** An agent's address update: its user's dynamic name now points at ip. */
	public void updateRemote(String ip, String token) {
		// Updates are ignored while dynamic DNS is off or has no domain.
		if (!dnsSetup.enableDynamicDns || StringUtil.isEmpty(dnsSetup.dynamicDnsDomain))
			return;

		Session user = SessionManager.getInstance().findByToken(token);
		if (user == null)
			return;

		String host = (user.name + "." + dnsSetup.dynamicDnsDomain).toLowerCase();
		// Only the map update is under the lock; the session lookup happens before it.
		synchronized (this) {
			String old = dynamicHosts.put(host, ip);
			// Logs only when the address changes.
			if (!ip.equals(old))
				logger.info("ZLuR, Dynamic DNS, {} -> {}.", host, ip);
		}
	}
}
