package app.dns.handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The queries waiting for a RequestHandler, fed by UdpServer, TlsServer and the cache refresh of
 * CnameCache. A full queue refuses new requests.
 */
public class RequestQueue {

	private BlockingQueue<DnsRequest> queue = null;

	public RequestQueue(int capacity) {
		// Fixed capacity. offer never blocks the reading thread, and a full queue returns false.
		queue = new ArrayBlockingQueue<>(capacity);
	}

	/** A UDP datagram; false when the queue is full. */
	public boolean enqueue(DatagramSocket socket, DatagramPacket packet, byte[] buffer) {
		// The request is built and parsed before the offer, even when the queue then refuses it.
		return queue.offer(new DnsRequest(socket, packet, buffer));
	}

	/** A DNS-over-TLS query; false when the queue is full. */
	public boolean enqueue(Socket socket, byte[] request) {
		return queue.offer(new DnsRequest(socket, request));
	}

	/** A request made here (cache refresh); false when the queue is full. */
	public boolean enqueue(DnsRequest rq) {
		return queue.offer(rq);
	}

	/** Waits for the next request; null only if the waiting thread is interrupted. */
	public DnsRequest nextRequest() {
		try {
			return queue.take();
		} catch (InterruptedException ex) {
			// Catching the interrupt clears the thread's interrupt status, and the caller sees
			// only null.
			return null;
		}
	}

	public int size() {
		return queue.size();
	}

	public boolean isFull() {
		return queue.remainingCapacity() == 0;
	}
}
