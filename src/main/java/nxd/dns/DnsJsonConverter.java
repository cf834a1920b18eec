package nxd.dns;

import java.net.InetAddress;

import app.dns.handler.DnsRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Writes the answers of the DNS server: each send* builds the reply to rq.query and sends it
 * through the request. A custom (ZX/HX text) query gets plain text instead: the answered address,
 * else the domain itself. toJson gives the JSON form of an answer for the DNS-over-HTTP servlet.
 */
public class DnsJsonConverter {

	private static final Logger logger = LoggerFactory.getLogger(DnsJsonConverter.class);

	// Answer of the version signal.
	private static final String VERSION = "4.5.1.7";

	/** Plain bytes to a custom query. */
	public static void sendJson(DnsRequest rq, byte[] bytes) {
		rq.send(bytes);
	}

	/** An answer message, sent with the client's id. */
	public static void sendMessage(DnsRequest rq, Message msg) {
		// A custom query gets plain text: the first A address of the answer, else the asked
		// domain.
		if (rq.customQuery) {
			String text = rq.domain;
			for (Record r : msg.getSectionArray(Section.ANSWER)) {
				if (r.getType() == Type.A) {
					text = ((ARecord) r).getAddress().getHostAddress();
					break;
				}
			}
			rq.send(text.getBytes());
			return;
		}

		// The clone leaves the given message's id untouched, so one message can be sent to several
		// clients with their own ids.
		Message reply = (Message) msg.clone();
		reply.getHeader().setID(rq.query.getHeader().getID());
		// The wire form is limited to the size the client can take.
		rq.send(reply.toWire(rq.maxAnswerSize()));
	}

	/** A reply with the question of rq and the given rcode, and no records. */
	private static Message newReply(DnsRequest rq, int rcode) {
		// RD is echoed only when the query set it. RA is always set.
		Message reply = new Message(rq.query.getHeader().getID());
		reply.getHeader().setFlag(Flags.QR);
		reply.getHeader().setFlag(Flags.RA);
		if (rq.query.getHeader().getFlag(Flags.RD))
			reply.getHeader().setFlag(Flags.RD);
		reply.getHeader().setRcode(rcode);
		reply.addRecord(rq.query.getQuestion(), Section.QUESTION);
		return reply;
	}

	/** Answers an A query with ip (ttl seconds); other types get an empty answer. */
	private static void sendAddress(DnsRequest rq, String ip, long ttl) {
		if (rq.customQuery) {
			rq.send(ip.getBytes());
			return;
		}

		Message reply = newReply(rq, Rcode.NOERROR);
		// Only A queries get a record; other types get NOERROR with no records. If ip does not
		// parse, the empty reply is still sent and the error is logged.
		if (rq.queryType == Type.A) {
			try {
				Name name = rq.query.getQuestion().getName();
				reply.addRecord(new ARecord(name, DClass.IN, ttl, InetAddress.getByName(ip)), Section.ANSWER);
			} catch (Exception ex) {
				logger.error("DJCsA, {}, {}", ip, ex.toString());
			}
		}
		sendMessage(rq, reply);
	}

	/** A fixed address such as the signal answers 127.100.100.x; never cached by the client. */
	public static void sendAddress(DnsRequest rq, String ip) {
		// TTL 0 makes the client ask again every time.
		sendAddress(rq, ip, 0);
	}

	/** The address a redirection row gives. */
	public static void sendRedirect(DnsRequest rq, String ip) {
		// A redirection answer is cached by the client for min_cache_ttl seconds.
		sendAddress(rq, ip, ClientState.getInstance().minCacheTtl);
	}

	/** The address a redirection row gives, to a signal relay: not cached by the relay. */
	public static void sendRelayRedirect(DnsRequest rq, String ip) {
		sendAddress(rq, ip, 0);
	}

	public static void sendNxDomain(DnsRequest rq) {
		sendMessage(rq, newReply(rq, Rcode.NXDOMAIN));
	}

	public static void sendRefused(DnsRequest rq) {
		sendMessage(rq, newReply(rq, Rcode.REFUSED));
	}

	/**
	 * The address of the block-page server (config block_redi_ip). portal = true for the login,
	 * logout and portal names, answered with TTL 0 so a client asks again after signing on;
	 * false for a blocked query, answered with the block cache TTL of dns_setup.
	 */
	public static void sendRedirectToServer(DnsRequest rq, boolean portal) {
		String ip = ServerInfoProvider.getInstance().selectDns();
		sendAddress(rq, ip, portal ? 0 : ClientState.getInstance().blockCacheTtl);
	}

	/** The admin domain goes to the primary block_redi_ip server. */
	public static void sendAdminRedirect(DnsRequest rq) {
		String ip = ServerInfoProvider.getInstance().getPrimaryDns();
		if (ip == null || ip.trim().isEmpty())
			ip = ServerInfoProvider.getInstance().selectDns();
		// Falls back to selectDns() when there is no primary address or it is blank.
		sendAddress(rq, ip.trim(), 0);
	}

	/** The server version: as an address to an A query, as text to other types. */
	public static void sendVersion(DnsRequest rq) {
		// A and custom queries get the version as an address. Any other type gets it as a TXT
		// record with TTL 0.
		if (rq.queryType == Type.A || rq.customQuery) {
			sendAddress(rq, VERSION, 0);
			return;
		}

		Message reply = newReply(rq, Rcode.NOERROR);
		reply.addRecord(new TXTRecord(rq.query.getQuestion().getName(), DClass.IN, 0, VERSION), Section.ANSWER);
		sendMessage(rq, reply);
	}

	/**
	 * The JSON form of an answer, as DNS-over-HTTPS JSON services give it: Status, TC, RD, RA, AD,
	 * CD, Question [{name, type}] and Answer [{name, type, TTL, data}].
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject toJson(Message msg) {
		JSONObject obj = new JSONObject();
		obj.put("Status", msg.getRcode());
		obj.put("TC", msg.getHeader().getFlag(Flags.TC));
		obj.put("RD", msg.getHeader().getFlag(Flags.RD));
		obj.put("RA", msg.getHeader().getFlag(Flags.RA));
		obj.put("AD", msg.getHeader().getFlag(Flags.AD));
		obj.put("CD", msg.getHeader().getFlag(Flags.CD));

		JSONArray question = new JSONArray();
		for (Record r : msg.getSectionArray(Section.QUESTION)) {
			JSONObject q = new JSONObject();
			q.put("name", r.getName().toString());
			q.put("type", r.getType());
			question.add(q);
		}
		obj.put("Question", question);

		JSONArray answer = new JSONArray();
		for (Record r : msg.getSectionArray(Section.ANSWER)) {
			JSONObject a = new JSONObject();
			a.put("name", r.getName().toString());
			a.put("type", r.getType());
			a.put("TTL", r.getTTL());
			a.put("data", r.rdataToString());
			answer.add(a);
		}
		// "Answer" is left out when there are no answer records. Status and type are numbers; the
		// flags are booleans.
		if (!answer.isEmpty())
			obj.put("Answer", answer);

		return obj;
	}
}
