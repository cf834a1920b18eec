package nxd.dns;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dns.handler.DnsRequest;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The records of the zones that ZoneTransfer copies from the AD DNS servers. A name is answered
 * from its own records, or from the wildcard ("*.") record of its parent.
 * This is a singleton class.
 */
public class WildcardStore {

	private static WildcardStore instance = null;

	// zone name -> its records.
	private Map<String, List<Record>> zones = null;

	private WildcardStore() {
		zones = new LinkedHashMap<>();
	}

	public static synchronized WildcardStore getInstance() {
		if (instance == null) {
			instance = new WildcardStore();
		}
		return instance;
	}

	/** Replaces the records of one zone. */
	public synchronized void put(String zone, List<Record> records) {
		// The list is kept as given, so the caller must not change it afterwards.
		zones.put(zone, records);
	}

	/** The answer to rq from the transferred zones, or null. */
	public synchronized Message find(DnsRequest rq) {
		if (zones.isEmpty())
			return null;

		Name name = rq.query.getQuestion().getName();
		Name wild = null;
		try {
			// The wildcard replaces the first label, e.g. "a.corp.example" gives "*.corp.example".
			// A name too short for this gets no wildcard.
			if (name.labels() > 2)
				wild = Name.concatenate(Name.fromString("*"), new Name(name, 1));
		} catch (Exception ex) {
			wild = null;
		}

		Message reply = null;
		for (List<Record> records : zones.values()) {
			for (Record r : records) {
				// Only records of the asked type or CNAME can answer.
				if (r.getType() != rq.queryType && r.getType() != Type.CNAME)
					continue;

				Record answer = null;
				// Records from every zone are collected. An exact record and a wildcard record can
				// both end up in one reply.
				if (r.getName().equals(name))
					answer = r;
				else if (wild != null && r.getName().equals(wild))
					answer = r.withName(name);

				if (answer != null) {
					if (reply == null)
						reply = newReply(rq);
					reply.addRecord(answer, Section.ANSWER);
				}
			}
		}
		// null when nothing matched, so the caller can go on to other sources.
		return reply;
	}

	private Message newReply(DnsRequest rq) {
		Message reply = new Message(rq.query.getHeader().getID());
		reply.getHeader().setFlag(Flags.QR);
		reply.getHeader().setFlag(Flags.RA);
		if (rq.query.getHeader().getFlag(Flags.RD))
			reply.getHeader().setFlag(Flags.RD);
		reply.addRecord(rq.query.getQuestion(), Section.QUESTION);
		return reply;
	}
}
