/*
 * Drives the shared in-JVM server over raw sockets: /hx actions, the HX and ZX relay, /LNZ and
 * /CXL sign-on, the type-8 /dns gate and /ws. Tests that sign on use their own 127.0.6.x source
 * address, so the block then holds for that address only. Setup adds a block-all policy, two users
 * holding it, and reads the block address; cleanup removes them.
 */
package nxd.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import app.Database;
import nxd.util.DbConnection;
import testutil.Server;

/** The agent API of the running server: /hx actions, the HX relay, sign-on, and /ws. */
public class HxListenerTest {

	private static Server server;
	/**
	 * The address blocked names get, read from config so the asserts fix no value.
	 */
	private static String blockIp;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		server.upstream.add("www.i6.test. 300 IN A 192.0.2.61");
		server.upstream.add("mail.i6.test. 300 IN A 192.0.2.62");
		// Policy 600 blocks everything; i6user and i6agent have it.
		Server.sql("insert into policy(id, name, block_all) values(600, 'i6block', true)");
		Server.sql("insert into user(name, token, policy_id) values('i6user', 'i6tok1', 600)");
		Server.sql("insert into user(name, token, policy_id) values('i6agent', 'i6tok2', 600)");
		// Invalidates the cached tables and sleeps 5 s so the policy and users are in force before
		// any test runs.
		Server.reload("policy", "user");
		try (DbConnection db = Database.getInstance().getConfigConnection()) {
			blockIp = db.queryString("select block_redi_ip from config limit 1");
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		Server.sql("delete from user where name in ('i6user', 'i6agent')");
		Server.sql("delete from policy where id = 600");
		Server.reload("policy", "user");
	}

	@Test
	public void pingAndBasicInfo() throws Exception {
		assertEquals("/OK", get("127.0.6.1", "/hx?action=/PING"));
		JSONObject info = (JSONObject) JSONValue.parse(get("127.0.6.1", "/hx?action=/GBI"));
		assertEquals(server.home.settings.getProperty("server_name"), info.get("name"));
		assertEquals(server.home.settings.getProperty("server_host"), info.get("host"));
		// Cast to long because json-simple parses JSON numbers as Long.
		assertEquals((long) server.home.port("server_port"), info.get("port"));
	}

	@Test
	public void lnzSignsOnAndHxFollowsThePolicy() throws Exception {
		// Before: an allowed HX query answers the domain itself, DNS the upstream address.
		assertEquals("www.i6.test", get("127.0.6.2", "/hx?action=HX&domain=www.i6.test"));
		assertEquals("192.0.2.61", Server.firstA(server.query("www.i6.test", Type.A, "127.0.6.2")));
		// A private address signs on as a known user.
		assertEquals("/ERR", get("127.0.6.2", "/hx?action=/LNZ&uname=i6nobody"));
		assertEquals("/OKX", get("127.0.6.2", "/hx?action=/LNZ&uname=i6user"));
		// After: i6user's block-all policy; blocked HX and DNS get the block server's address.
		assertEquals(blockIp, Server.firstA(server.query("mail.i6.test", Type.A, "127.0.6.2")));
		assertEquals(blockIp, get("127.0.6.2", "/hx?action=HX&domain=www.i6.test"));
		assertEquals("www.i6.test", get("127.0.6.1", "/hx?action=HX&domain=www.i6.test"));
	}

	/** A name with markup comes back as text. */
	@Test
	public void markupInTheNameComesBackEscaped() throws Exception {
		// %3C and %3E decode to < and >, which come back as &lt; and &gt;.
		assertEquals("&lt;b&gt;i24.test", get("127.0.6.1", "/hx?action=HX&domain=%3Cb%3Ei24.test"));
	}

	@Test
	public void cxlSignsTheAgentsUserOn() throws Exception {
		assertEquals("/ERR", get("127.0.6.3", "/hx?action=/CXL&uname=i6nobody&osname=windows"));
		assertEquals("192.0.2.61", Server.firstA(server.query("www.i6.test", Type.A, "127.0.6.3")));
		// uname=x matches no user, so the sign-on can only come from the MD5 hex of the agent's
		// name.
		String md5 = DigestUtils.md5Hex("i6agent");
		String args = get("127.0.6.3", "/hx?action=/CXL&uname=x&md5uname=" + md5 + "&osname=windows");
		assertTrue(args, args.startsWith("nv:4.5.1.7 "));
		assertEquals(blockIp, Server.firstA(server.query("www.i6.test", Type.A, "127.0.6.3")));
	}

	@Test
	public void dnsListenerIsGatedForTheFreeEdition() throws Exception {
		// Type 8 unlicensed: RequestHandler drops DoH-relay queries, so no JSON comes back.
		assertEquals("", get("127.0.6.4", "/dns?name=mail.i6.test&type=1"));
	}

	@Test
	public void webSocketGivesTheSameAnswers() throws Exception {
		try (Socket s = new Socket()) {
			// Binding before connect fixes the source address the server sees.
			s.bind(new InetSocketAddress("127.0.6.5", 0));
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.home.port("http_port")));
			// A missing frame fails after 5 s instead of hanging the run.
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write(("GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
			DataInputStream in = new DataInputStream(s.getInputStream());
			String head = readHead(in);
			assertTrue(head, head.startsWith("HTTP/1.1 101"));
			assertEquals(get("127.0.6.5", "/hx?action=/GBI"), exchange(out, in, "/GBI"));
			assertEquals("www.i6.test", exchange(out, in, "ZX|www.i6.test||"));
			// Signed on over the socket, the relay answers with the block reply, as over HTTP.
			assertEquals("/OKX", exchange(out, in, "/LNZ 127.0.6.5 i6user"));
			assertEquals(blockIp, exchange(out, in, "ZX|mail.i6.test||"));
			// The socket sign-on also blocks the HTTP relay from that address.
			assertEquals(blockIp, get("127.0.6.5", "/hx?action=ZX&domain=mail.i6.test"));
		}
	}

	/** Sends one masked text frame and reads the (unmasked) text frame that answers it. */
	private static String exchange(OutputStream out, DataInputStream in, String text) throws Exception {
		byte[] p = text.getBytes(StandardCharsets.UTF_8);
		byte[] mask = {1, 2, 3, 4};
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// 0x81 is FIN plus the text opcode.
		f.write(0x81);
		// Mask bit and a seven-bit length share this byte, so payloads must be at most 125 bytes;
		// "/GBI" gives 0x80 | 4 = 0x84.
		f.write(0x80 | p.length);
		f.write(mask);
		// Client frames are masked: byte i is XORed with mask[i % 4], so byte 4 reuses mask[0].
		for (int i = 0; i < p.length; i++) f.write(p[i] ^ mask[i % 4]);
		out.write(f.toByteArray());
		assertEquals(0x81, in.readUnsignedByte());
		int len = in.readUnsignedByte();
		// 126 means the length follows in the next two bytes; smaller values are the length
		// itself.
		if (len == 126) len = in.readUnsignedShort();
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String readHead(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("\r\n\r\n")) sb.append((char) in.read());
		return sb.toString();
	}

	/** An HTTP GET from the given loopback address; the body. */
	static String get(String from, String path) throws Exception {
		return get(from, server.home.port("http_port"), path);
	}

	static String get(String from, int port, String path) throws Exception {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(from, 0));
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			s.setSoTimeout(10000);
			// HTTP/1.0 makes the server close after the reply, which ends readAllBytes.
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n").getBytes());
			String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(r, r.startsWith("HTTP/1.1 200"));
			// The body starts 4 bytes past the first blank line's index.
			return r.substring(r.indexOf("\r\n\r\n") + 4);
		}
	}
}
