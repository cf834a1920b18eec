// Stand-in for the NetTrack NetFlow library (nettrack.net.netflow), which no package registry serves.
// Only the members this server calls: decodes NetFlow v5 packets from one exporter and hands each flow
// record to its accountants through a bounded fifo worked by its own thread.
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class V5FlowHandler {

	private static final int HEADER_SIZE = 24;
	private static final int RECORD_SIZE = 48;

	private final InetAddress source;
	private final BlockingQueue<Flow> fifo;
	private final List<Accountant> accountants = new CopyOnWriteArrayList<>();

	public V5FlowHandler(InetAddress source, int fifoSize) {
		this.source = source;
		this.fifo = new ArrayBlockingQueue<>(fifoSize);

		Thread worker = new Thread("V5FlowHandler") {
			@Override
			public void run() {
				while (true) {
					try {
						Flow flow = fifo.take();
						for (Accountant a : accountants) {
							a.account(flow);
						}
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// one bad flow does not stop the worker
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	public void addAccountant(Accountant accountant) {
		accountants.add(accountant);
	}

	/**
	 * Packets from any other address than the exporter, of another version or shorter than their
	 * count says are ignored. Flows that find the fifo full are dropped.
	 */
	void handle(DatagramPacket packet) {
		if (!source.equals(packet.getAddress())) {
			return;
		}

		ByteBuffer buf = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
		if (packet.getLength() < HEADER_SIZE || buf.getShort(packet.getOffset()) != 5) {
			return;
		}

		int count = buf.getShort(packet.getOffset() + 2) & 0xffff;
		if (packet.getLength() < HEADER_SIZE + count * RECORD_SIZE) {
			return;
		}

		for (int i = 0; i < count; i++) {
			int p = packet.getOffset() + HEADER_SIZE + i * RECORD_SIZE;
			try {
				Flow flow = new Flow();
				flow.srcAddr = InetAddress.getByAddress(new byte[]{buf.get(p), buf.get(p + 1), buf.get(p + 2), buf.get(p + 3)});
				flow.dstAddr = InetAddress.getByAddress(new byte[]{buf.get(p + 4), buf.get(p + 5), buf.get(p + 6), buf.get(p + 7)});
				flow.packets = buf.getInt(p + 16) & 0xffffffffL;
				flow.octets = buf.getInt(p + 20) & 0xffffffffL;
				flow.srcPort = buf.getShort(p + 32) & 0xffff;
				flow.dstPort = buf.getShort(p + 34) & 0xffff;
				flow.protocol = buf.get(p + 38) & 0xff;
				fifo.offer(flow);
			} catch (Exception e) {
				return;
			}
		}
	}
}
