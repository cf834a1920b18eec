package app;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Type;

import testutil.Server;

public class DnsAnswerTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		server = Server.get();
		server.upstream.add("www.example.com. 300 IN A 192.0.2.10");
		server.upstream.add("mail.example.org. 300 IN A 192.0.2.20");
	}

	@Test
	public void aQueriesGetTheUpstreamAnswers() throws Exception {
		Message m = server.query("www.example.com", Type.A);
		assertEquals(Rcode.NOERROR, m.getRcode());
		assertEquals("192.0.2.10", Server.firstA(m));
		assertEquals("192.0.2.20", Server.firstA(server.query("mail.example.org", Type.A)));
	}
}
