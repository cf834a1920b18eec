// Stand-in for the NetTrack NetFlow library (nettrack.net.netflow), which no package registry serves.
// Only the members this server calls: a thread that receives NetFlow datagrams on a UDP port and passes
// each one to its flow handlers.
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Collector extends Thread {

	private final DatagramSocket socket;
	private final List<V5FlowHandler> handlers = new CopyOnWriteArrayList<>();

	public Collector(int port) throws SocketException {
		super("NetflowCollector");
		socket = new DatagramSocket(port);
		setDaemon(true);
	}

	public void addFlowHandler(V5FlowHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void run() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				for (V5FlowHandler h : handlers) {
					h.handle(packet);
				}
			} catch (Exception e) {
				// keeps listening until the socket is closed
			}
		}
	}
}
