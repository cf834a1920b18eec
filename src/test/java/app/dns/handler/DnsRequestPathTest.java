package app.dns.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.Database;
import nxd.util.DbConnection;
import testutil.Home;
import testutil.Node;
import testutil.Server;
import testutil.Upstream;

/** DNS queries answered over UDP and TLS, from the real start. */
public class DnsRequestPathTest {

	/**
	 * Shared server from Server.get(); its upstream keeps every name asked in asked, which the
	 * tests read to show that a query never left the server.
	 */
	private static Server server;
	/**
	 * Second resolver, set as dns_setup.local_dns, so local-domain queries can be told apart from
	 * upstream ones by which asked list holds the name.
	 */
	private static Upstream localDns;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		for (String name : new String[] {"www.i3.test.", "mail.i3.test."}) {
			server.upstream.add(name + " 300 IN A 192.0.2.31");
			server.upstream.add(name + " 300 IN AAAA 2001:db8::31");
			server.upstream.add(name + " 300 IN MX 10 mx." + name);
			server.upstream.add(name + " 300 IN TXT \"v=" + name + "\"");
		}
		localDns = new Upstream();
		localDns.add("host.corp.i3.test. 300 IN A 10.3.1.1");
		// A zone with an SOA and one www record; names under it that it does not hold are expected
		// to get NXDOMAIN without any upstream lookup.
		Server.sql("insert into zone_file(domain, zone) values(?, ?)", "zone.i3.test",
				"@ 3600 IN SOA ns admin 1 3600 600 86400 60\nwww IN A 10.3.0.5\n");
		// A redirection to an address answers the A directly, while the next row, whose target is
		// a name, answers a CNAME followed by the target's A.
		Server.sql("insert into redirection(src, dst) values(?, ?)", "redir.i3.test", "10.3.0.9");
		Server.sql("insert into redirection(src, dst) values(?, ?)", "alias.i3.test", "mail.i3.test");
		// local_domain is a comma-separated list; only corp.i3.test has a record on localDns.
		Server.sql("update dns_setup set local_dns = ?, local_domain = ?, use_local_dns = true",
				"127.0.0.1:" + localDns.port(), "other.i3.test, corp.i3.test");
		// The SQL changes take effect only once these tables are reloaded.
		Server.reload("zone_file", "redirection", "dns_setup");
	}

	@AfterClass
	public static void restore() throws Exception {
		Server.sql("delete from zone_file where domain = ?", "zone.i3.test");
		Server.sql("delete from redirection where src like ?", "%.i3.test");
		// Also clears allow_ptr_for_server_ip, which the PTR test switches on and off.
		Server.sql("update dns_setup set local_dns = '', local_domain = '', use_local_dns = false, allow_ptr_for_server_ip = false");
		Server.reload("zone_file", "redirection", "dns_setup");
	}

	private static Message query(String name, int type) throws Exception {
		return server.query(name, type, "127.0.3.1");
	}

	private static String answer(Message m) {
		StringBuilder sb = new StringBuilder();
		for (Record r : m.getSectionArray(Section.ANSWER)) sb.append(Type.string(r.getType())).append(' ').append(r.rdataToString()).append(';');
		return sb.toString();
	}

	@Test
	public void upstreamAnswersAandAaaaMxTxt() throws Exception {
		for (String name : new String[] {"www.i3.test", "mail.i3.test"}) {
			assertEquals("A 192.0.2.31;", answer(query(name, Type.A)));
			// The AAAA rdata is printed with every group written out, so 2001:db8::31 is compared
			// as 2001:db8:0:0:0:0:0:31.
			assertEquals("AAAA 2001:db8:0:0:0:0:0:31;", answer(query(name, Type.AAAA)));
			assertEquals("MX 10 mx." + name + ".;", answer(query(name, Type.MX)));
			assertEquals("TXT \"v=" + name + ".\";", answer(query(name, Type.TXT)));
		}
		assertEquals(Rcode.NXDOMAIN, query("unknown.i3.test", Type.A).getRcode());
	}

	@Test
	public void zoneFileAndRedirectionRows() throws Exception {
		Message m = query("www.zone.i3.test", Type.A);
		assertEquals("A 10.3.0.5;", answer(m));
		// The AA flag shows that the answer came from the zone row as authoritative data.
		assertTrue(m.getHeader().getFlag(Flags.AA));
		assertEquals(Rcode.NXDOMAIN, query("nothere.zone.i3.test", Type.A).getRcode());
		// asked holds names with their trailing dot.
		assertFalse(server.upstream.asked.contains("www.zone.i3.test."));

		assertEquals("A 10.3.0.9;", answer(query("redir.i3.test", Type.A)));
		assertEquals("CNAME mail.i3.test.;A 192.0.2.31;", answer(query("alias.i3.test", Type.A)));
	}

	/** Once the upstream changes, a redirection's CNAME target is asked of the new one. */
	@Test
	public void redirectionTargetsFollowAnUpstreamChange() throws Exception {
		Upstream next = new Upstream();
		server.upstream.add("old.i18.test. 300 IN A 192.0.2.181");
		next.add("new.i18.test. 300 IN A 192.0.2.182");
		// One insert adds two rows, one target held by each upstream.
		Server.sql("insert into redirection(src, dst) values(?, ?), (?, ?)", "old.i3.test", "old.i18.test", "new.i3.test", "new.i18.test");
		Server.reload("redirection");
		assertEquals("CNAME old.i18.test.;A 192.0.2.181;", answer(query("old.i3.test", Type.A)));
		// The upstream is switched only after the first answer, so the second CNAME target must be
		// resolved through the new one.
		Server.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + next.port());
		try {
			Server.reload("dns_setup");
			assertEquals("CNAME new.i18.test.;A 192.0.2.182;", answer(query("new.i3.test", Type.A)));
		} finally {
			// Points upstream_dns1 back at the shared upstream even if the assertion failed, so
			// the other tests still resolve.
			Server.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + server.upstream.port());
			Server.reload("dns_setup");
		}
	}

	@Test
	public void localDomainGoesToLocalDns() throws Exception {
		assertEquals("A 10.3.1.1;", answer(query("host.corp.i3.test", Type.A)));
		assertTrue(localDns.asked.contains("host.corp.i3.test."));
		assertFalse(server.upstream.asked.contains("host.corp.i3.test."));
	}

	@Test
	public void ptrForServerAddressFollowsAllowFlag() throws Exception {
		String ip;
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			// block_redi_ip can hold a comma-separated list; only the first address, trimmed, is
			// used.
			ip = db.queryString("select block_redi_ip from config limit 1").split(",")[0].trim();
		}
		String[] p = ip.split("\\.");
		String ptr = p[3] + "." + p[2] + "." + p[1] + "." + p[0] + ".in-addr.arpa";
		server.upstream.add(ptr + ". 300 IN PTR server.i3.test.");

		// While the flag is off, the answer is NXDOMAIN and the name is never forwarded, even
		// though the upstream holds a PTR for it.
		assertEquals(Rcode.NXDOMAIN, query(ptr, Type.PTR).getRcode());
		assertFalse(server.upstream.asked.contains(ptr + "."));
		try {
			Server.sql("update dns_setup set allow_ptr_for_server_ip = true");
			Server.reload("dns_setup");
			assertEquals("PTR server.i3.test.;", answer(query(ptr, Type.PTR)));
		} finally {
			Server.sql("update dns_setup set allow_ptr_for_server_ip = false");
			Server.reload("dns_setup");
		}
		// Once the flag is reset, the same query is refused again.
		assertEquals(Rcode.NXDOMAIN, query(ptr, Type.PTR).getRcode());
	}

	@Test
	public void sameAnswerOverTls() throws Exception {
		for (String name : new String[] {"mail.i3.test", "www.zone.i3.test"}) {
			Message q = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
			Message m = overTls(q, 5000);
			// The TLS reply must carry the query's own ID.
			assertEquals(q.getHeader().getID(), m.getHeader().getID());
			// Compares with the UDP answer for the same name, covering both an upstream name and a
			// zone-file name.
			assertEquals(answer(query(name, Type.A)), answer(m));
		}
	}

	/** Clients that connect and send nothing hold the TLS handlers only for their timeout. */
	@Test
	public void idleTlsClientsDoNotHoldTheHandlers() throws Exception {
		java.util.List<java.net.Socket> idle = new java.util.ArrayList<>();
		try {
			// Twelve plain TCP connections that never start a handshake or send data.
			for (int i = 0; i < 12; i++) idle.add(new java.net.Socket("127.0.0.1", server.home.port("tls_port")));
			Message q = Message.newQuery(Record.newRecord(Name.fromString("mail.i3.test."), Type.A, DClass.IN));
			// The 30 s read timeout leaves room for the idle connections to time out before this
			// query is served.
			assertEquals("A 192.0.2.31;", answer(overTls(q, 30000)));
		} finally {
			for (java.net.Socket s : idle) s.close();
		}
	}

	/** One query over DNS over TLS (RFC 7858 framing), from 127.0.3.5. */
	private static Message overTls(Message q, int timeout) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		try (java.net.Socket s = ctx.getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"),
				server.home.port("tls_port"), InetAddress.getByName("127.0.3.5"), 0)) {
			// The timeout covers the handshake as well as the reads.
			s.setSoTimeout(timeout);
			byte[] wire = q.toWire();
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Each message is framed by a two-byte big-endian length, as
			// DataOutputStream.writeShort writes it.
			out.writeShort(wire.length);
			out.write(wire);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Reads the length prefix, then exactly that many bytes.
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			return new Message(body);
		}
	}

	@Test
	public void emptyOrMalformedPacketsAreDropped() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.3.6"))) {
			s.setSoTimeout(1500);
			InetAddress to = InetAddress.getByName("127.0.0.1");
			int port = server.home.port("udp_port");
			// Four unusable packets: zero bytes, three bytes, twelve bytes (header length only)
			// and plain text.
			byte[][] bad = {new byte[0], {1, 2, 3}, new byte[12], "not a dns packet at all".getBytes()};
			for (byte[] b : bad) s.send(new DatagramPacket(b, b.length, to, port));
			byte[] buf = new byte[512];
			// Any datagram received within 1.5 s means that one of them was answered.
			try {
				s.receive(new DatagramPacket(buf, buf.length));
				fail("a malformed packet was answered");
			} catch (SocketTimeoutException expected) {
			}
			// A valid query on the same socket shows that the listener still serves after the bad
			// packets.
			byte[] wire = Message.newQuery(Record.newRecord(Name.fromString("www.i3.test."), Type.A, DClass.IN)).toWire();
			s.send(new DatagramPacket(wire, wire.length, to, port));
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			s.receive(p);
			// The buffer is 512 bytes; only the received length is parsed.
			assertEquals("A 192.0.2.31;", answer(new Message(Arrays.copyOf(buf, p.getLength()))));
		}
	}

	/** With the queue over queue_drop_threshold, non-A queries are dropped except local (and AD) ones. */
	@Test
	public void congestionDropSparesLocalQueries() throws Exception {
		// A separate node whose threshold of -1 puts any queue over queue_drop_threshold.
		try (Node node = new Node(new Home("i3").set("queue_drop_threshold", "-1")).start()) {
			// The new node has its own dns_setup, pointed here at the shared upstream and at
			// localDns.
			node.sql("update dns_setup set upstream_dns1 = ?, local_dns = ?, local_domain = ?, use_local_dns = true",
					"127.0.0.1:" + server.upstream.port(), "127.0.0.1:" + localDns.port(), "corp.i3.test");
			node.reload("dns_setup");
			localDns.add("host.corp.i3.test. 300 IN MX 10 mx.corp.i3.test.");
			// A queries still pass.
			assertEquals("192.0.2.31", Server.firstA(node.query("www.i3.test", Type.A)));
			// A non-A query for a local domain passes.
			assertEquals("MX 10 mx.corp.i3.test.;", answer(node.query("host.corp.i3.test", Type.MX)));
			try {
				// A non-local MX query gets no reply, so the read times out.
				node.query("mail.i3.test", Type.MX);
				fail("a non-A query was not dropped on a congested queue");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
