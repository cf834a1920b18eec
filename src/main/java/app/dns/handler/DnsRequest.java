package app.dns.handler;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.BitSet;

import app.RequestStats;
import app.policy.Group;
import app.policy.Policy;
import app.policy.Session;
import nxd.data.SessionManager;
import nxd.dns.CnameCache;
import nxd.dns.DnsJsonConverter;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * One client query, from a UDP datagram, a DNS-over-TLS frame, or the cache refresh.
 *
 * A DNS packet may carry in its ADDITIONAL section the TXT marker of the DNS-over-HTTP relay
 * (nxd.www.DnsListener): "PX,cltIp,uname,token" (the query is made for the owner of the token)
 * or "DX,cltIp,uname". A text line "ZX|name|token|uname|cltIp" or "HX|..." (HxListener,
 * WebSocketHandler) is a custom query answered with plain text.
 *
 * The request is the dnsjava ResolverListener of its own upstream query: the answer goes back to
 * the client that asked, with the client's id.
 */
public class DnsRequest implements ResolverListener {

	private static final Logger logger = LoggerFactory.getLogger(DnsRequest.class);

	// Suffix of the agent signal names.
	private static final String SIGNAL_SUFFIX = ".signal.corp.example";

	/**
	 * This is lower case without the trailing dot (toString(true)). It stays "" until a question
	 * is read.
	 */
	public String domain = "";
	public int queryType = 0;
	public Message query = null;
	public String clientIp = "";
	public String token = "";
	public String relayUname = "";
	public String reason = "";
	public String categoryNames = "";
	public String categoryIds = "";
	public String testDomain = "";
	public int reasonCode = 0;

	public Session user = null;
	public Policy policy = null;
	public Group group = null;
	public BitSet categories = new BitSet();
	public BitSet blockedCategories = new BitSet();

	public boolean inLocalZone = false;
	public boolean passThrough = false;
	public boolean skipLog = false;
	public boolean bypassFilter = false;
	public boolean blocked = false;
	public boolean customQuery = false;
	public boolean signalRelay = false;
	public boolean relayResolve = false;
	public boolean customResolver = false;
	public boolean signalQuery = false;
	public boolean zxProtocol = false;
	public boolean hxProtocol = false;
	public boolean invalid = false;
	public boolean httpsQuery = false;
	public boolean cacheRefresh = false;
	public boolean remoteSignal = false;
	public boolean remote = false;
	public boolean relayClient = false;

	private String realUname = "";

	// Where the answer goes: a UDP peer, or a TLS socket.
	private DatagramSocket udpSocket = null;
	private InetAddress peerAddress = null;
	private int peerPort = 0;
	private Socket tlsSocket = null;
	/**
	 * data may be longer than the datagram (a reused buffer). Only the first length bytes are the
	 * query.
	 */
	private byte[] data = null;
	private int length = 0;

	/** A query read from a UDP datagram; buffer holds the datagram's bytes. */
	public DnsRequest(DatagramSocket socket, DatagramPacket packet, byte[] buffer) {
		this.udpSocket = socket;
		this.peerAddress = packet.getAddress();
		this.peerPort = packet.getPort();
		// The socket peer. A relay marker or a text line may replace it in parse.
		this.clientIp = peerAddress.getHostAddress();
		this.data = buffer;
		this.length = packet.getLength();
		// Bad input sets invalid instead of throwing.
		parse();
	}

	/** A query read from a DNS-over-TLS connection (the frame without its length prefix). */
	public DnsRequest(Socket socket, byte[] request) {
		this.tlsSocket = socket;
		this.clientIp = socket.getInetAddress().getHostAddress();
		this.data = request;
		this.length = request.length;
		parse();
	}

	/** A cache refresh: the query goes upstream and the answer only refreshes the cache. */
	public DnsRequest(Message query) {
		this.query = query;
		this.cacheRefresh = true;
		// Made here, not by a client. It has no socket, so send() does nothing.
		this.clientIp = "127.0.0.1";
		setQuestion(query.getQuestion());
	}

	private void parse() {
		if (data == null || length == 0) {
			invalid = true;
			return;
		}

		// Text lines are told apart by their first three bytes, "ZX|" or "HX|", and any input
		// starting so is read as text. length > 3 leaves at least one byte after the prefix.
		if (length > 3 && (data[2] == '|') && (data[0] == 'Z' || data[0] == 'H') && data[1] == 'X') {
			// Decoded with the platform charset. trim drops a trailing line break.
			parseLine(new String(data, 0, length).trim());
			return;
		}

		try {
			byte[] wire = data;
			// Message takes a whole array, so a longer buffer is copied down to length.
			if (length != data.length) {
				wire = new byte[length];
				System.arraycopy(data, 0, wire, 0, length);
			}
			query = new Message(wire);
		} catch (Exception ex) {
			logger.debug("DRp, Malformed packet from {}, {}.", clientIp, ex.toString());
			invalid = true;
			return;
		}

		// getQuestion gives only the first question, and any others are ignored.
		Record question = query.getQuestion();
		if (question == null) {
			invalid = true;
			return;
		}
		setQuestion(question);

		Record[] additional = query.getSectionArray(Section.ADDITIONAL);
		// Every TXT record is tried, and those that are not a marker stay in the query.
		for (Record r : additional) {
			if (r.getType() == Type.TXT) {
				parseMarker(r);
			}
		}
	}

	private void setQuestion(Record question) {
		domain = question.getName().toString(true).toLowerCase();
		queryType = question.getType();
		// Set from the name alone, for any query type and any source.
		remoteSignal = domain.endsWith(SIGNAL_SUFFIX);
	}

	// PX,<cltIp>,<uname>,<token> or DX,<cltIp>,<uname>, added by DnsListener.
	private void parseMarker(Record r) {
		// Only the first string of the TXT record is read.
		String s = ((TXTRecord) r).getStrings().get(0).toString();
		// -1 keeps empty fields, so "DX,,bob" has three parts and an empty address.
		String[] arr = s.split(",", -1);

		// A marker with fewer than three fields, or with another tag, is left in the query
		// untouched.
		if (arr.length < 3 || !(arr[0].equals("PX") || arr[0].equals("DX")))
			return;

		// The marker is ours; it is not sent upstream.
		query.removeRecord(r, Section.ADDITIONAL);
		httpsQuery = true;

		// An empty or bad address keeps the sender's address as the client.
		if (IpUtil.isValidIp(arr[1]))
			clientIp = arr[1];

		if (arr[0].equals("PX")) {
			// Made for the owner of the token, as an agent's query is.
			realUname = arr[2];
			token = arr.length > 3 ? arr[3] : "";
			remote = StringUtil.isNotEmpty(token);
		} else {
			relayUname = arr[2];
			relayClient = true;
		}
	}

	// ZX|name|token|uname|cltIp or HX|name|token|uname|cltIp.
	private void parseLine(String line) {
		// -1 keeps empty fields: "ZX|example.com||bob" gives token "" and uname "bob".
		String[] arr = line.split("\\|", -1);

		customQuery = true;
		// Only lines that passed the "ZX|"/"HX|" check get here, so exactly one of these is true.
		zxProtocol = arr[0].equals("ZX");
		hxProtocol = arr[0].equals("HX");

		// customQuery is already set when the line turns out invalid.
		if (arr.length < 2 || StringUtil.isEmpty(arr[1])) {
			invalid = true;
			return;
		}

		token = arr.length > 2 ? arr[2] : "";
		realUname = arr.length > 3 ? arr[3] : "";
		if (arr.length > 4 && IpUtil.isValidIp(arr[4]))
			clientIp = arr[4];
		remote = StringUtil.isNotEmpty(token);

		try {
			String name = arr[1].trim();
			// Record.newRecord takes only absolute names, so the root dot is added.
			if (!name.endsWith("."))
				name = name + ".";
			// Always an A query, whatever the line asks about.
			query = Message.newQuery(Record.newRecord(new Name(name), Type.A, DClass.IN));
			setQuestion(query.getQuestion());
		} catch (Exception ex) {
			logger.debug("DRpL, Invalid name from {}, {}.", clientIp, line);
			invalid = true;
		}
	}

	/** True when the query names a user other than the token's owner. */
	public boolean hasRealUname() {
		return StringUtil.isNotEmpty(realUname);
	}

	public String getRealUname() {
		return realUname;
	}

	/** The agent token, or "" when there is none or it is only an address. */
	public String getTokenName() {
		if (!remote || IpUtil.isValidIp(token))
			return "";
		return token;
	}

	/**
	 * The user for a client that no login session names: the user bound to the client's address,
	 * else an anonymous session named by the address.
	 */
	public void setDefaultUser() {
		// clientIp may be the address a relay marker named rather than the socket peer.
		user = SessionManager.getInstance().findByIp(clientIp);

		if (user == null) {
			user = new Session();
			// This anonymous session is not registered with SessionManager here.
			user.name = clientIp;
			user.dummyFlag = true;
		}
	}

	/** The group whose policy was picked for the user. */
	public void setSecondaryPolicy(Group group) {
		this.group = group;
	}

	/**
	 * Called when the handler is done with the request. An upstream answer may still arrive later
	 * (receiveMessage), so only the raw packet bytes are let go.
	 */
	public void release() {
		data = null;
	}

	/** Largest answer the client takes: 512 over UDP unless its EDNS record says more. */
	public int maxAnswerSize() {
		// Over TLS the 2-byte length prefix allows up to 65535.
		if (tlsSocket != null)
			return 65535;

		OPTRecord opt = query == null ? null : query.getOPT();
		// An EDNS size of 512 or less still gives 512.
		if (opt != null && opt.getPayloadSize() > 512)
			return opt.getPayloadSize();

		return 512;
	}

	/** Sends raw bytes back to the client, with the 2-byte length prefix over TLS. */
	public void send(byte[] bytes) {
		try {
			if (udpSocket != null) {
				udpSocket.send(new DatagramPacket(bytes, bytes.length, peerAddress, peerPort));
			} else if (tlsSocket != null) {
				DataOutputStream out = new DataOutputStream(tlsSocket.getOutputStream());
				// The prefix is the big-endian low 16 bits of the length.
				out.writeShort(bytes.length);
				out.write(bytes);
				out.flush();
				// One answer per connection: the socket is closed after it.
				tlsSocket.close();
			}
		} catch (Exception ex) {
			logger.info("DRs, Couldn't answer {}, {}, {}.", clientIp, domain, ex.toString());
		}
	}

	/** The upstream answer: cached, then sent to the client with the client's id. */
	@Override
	public void receiveMessage(Object id, Message m) {
		// Stored before the refresh check, so a cache refresh updates the cache and sends nothing.
		if (!customResolver)
			CnameCache.getInstance().store(this, m);

		if (cacheRefresh)
			return;

		DnsJsonConverter.sendMessage(this, m);
	}

	@Override
	public void handleException(Object id, Exception e) {
		logger.info("DRhE, Upstream error for {}, {}, {}.", domain, clientIp, e.toString());
		// Nothing is sent to the client on an upstream error.
		RequestStats.getInstance().countFwdErr();
	}

	@Override
	public String toString() {
		return String.format("DnsRequest{domain = %s, type = %d, clientIp = %s}", domain, queryType, clientIp);
	}
}
