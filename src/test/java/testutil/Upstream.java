/*
 * Answers DNS on an ephemeral loopback UDP port from a daemon thread started in the constructor.
 * add stores records under lower-cased name and type; run looks each question up by the same key,
 * replies with all matches or NXDOMAIN, and logs the name in asked.
 */
package testutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * A small DNS responder on loopback that the tests use as the server's upstream: it answers
 * the records a test gives it, and NXDOMAIN for any other name.
 */
public class Upstream extends Thread {

	private final DatagramSocket socket;
	private final Map<String, List<Record>> records = new ConcurrentHashMap<>();
	public final List<String> asked = new CopyOnWriteArrayList<>();

	public Upstream() throws Exception {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Adds a record in master-file text, e.g. "www.example.com. 300 IN A 192.0.2.10". */
	public void add(String text) throws Exception {
		String[] f = text.split("\\s+", 5);
		Record r = Record.fromString(Name.fromString(f[0]), org.xbill.DNS.Type.value(f[3]), 1, Long.parseLong(f[1]), f[4], Name.root);
		records.computeIfAbsent(key(r.getName(), r.getType()), k -> new CopyOnWriteArrayList<>()).add(r);
	}

	private static String key(Name name, int type) {
		return name.toString().toLowerCase() + "/" + type;
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// Only the received length is parsed, since buf is reused across packets.
				Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				Record question = q.getQuestion();
				asked.add(question.getName().toString());
				Message a = new Message(q.getHeader().getID());
				a.getHeader().setFlag(Flags.QR);
				a.getHeader().setFlag(Flags.RA);
				if (q.getHeader().getFlag(Flags.RD)) a.getHeader().setFlag(Flags.RD);
				a.addRecord(question, Section.QUESTION);
				List<Record> rs = records.get(key(question.getName(), question.getType()));
				// A name that has records only of another type also gets NXDOMAIN.
				if (rs == null) {
					a.getHeader().setRcode(Rcode.NXDOMAIN);
				} else {
					for (Record r : rs) a.addRecord(r, Section.ANSWER);
				}
				byte[] out = a.toWire();
				socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (Exception e) {
				// Errors on one packet are ignored; the loop ends only once the socket is closed.
				if (socket.isClosed()) return;
			}
		}
	}
}
