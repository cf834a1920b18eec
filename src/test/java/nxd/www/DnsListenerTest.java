/*
 * Starts a separate node on blacklist type 5 whose resolver is a local Upstream with two A
 * records, then checks that /dns over HTTP gives JSON matching the node's own UDP answer for each
 * name.
 */
package nxd.www;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Type;

import testutil.Home;
import testutil.Node;
import testutil.Server;
import testutil.Upstream;

/**
 * DnsListener on a node of blacklist type 5: unlicensed, it passes queries through unfiltered
 * (the DoH-relay gate holds only for the free type 8), so the servlet gets the server's answers.
 */
public class DnsListenerTest {

	private static Node node;

	@BeforeClass
	public static void start() throws Exception {
		Upstream up = new Upstream();
		up.add("www.i6.test. 300 IN A 192.0.2.63");
		up.add("mail.i6.test. 300 IN A 192.0.2.64");
		node = new Node(new Home("i6node").set("blacklist_type", "5")).start();
		// The Upstream's port is known only once it has bound, so it goes into the running node's
		// config DB, and reload waits for the node to take it.
		node.sql("update dns_setup set upstream_dns1 = ?", "127.0.0.1:" + up.port());
		node.reload("dns_setup");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (node != null) node.close();
	}

	@Test
	public void answersAsJsonWhatTheDnsAnswers() throws Exception {
		for (String name : new String[] {"www.i6.test", "mail.i6.test"}) {
			JSONObject json = (JSONObject) JSONValue.parse(dns("name=" + name + "&type=1"));
			// json-simple parses whole numbers as Long, hence 0L.
			assertEquals(0L, json.get("Status"));
			JSONObject a = (JSONObject) ((JSONArray) json.get("Answer")).get(0);
			assertEquals(name + ".", a.get("name"));
			assertEquals(Server.firstA(node.query(name, Type.A)), a.get("data"));
		}
		// An empty name still gets a 200 reply, but with an empty body.
		assertEquals("", dns("name=&type=1"));
	}

	private static String dns(String query) throws Exception {
		return HxListenerTest.get("127.0.6.6", node.home.port("http_port"), "/dns?" + query);
	}
}
