package app.talk;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.AppConfig;
import nxd.data.IpAllowList;
import nxd.data.IpBlockList;
import app.dns.handler.RequestQueue;
import nxd.dns.Throttle;
import nxd.log.EventLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpServer extends Thread {

	private Logger logger = null;
	private EventLogger eventLogger = null;
	private AppConfig config = null;
	private Throttle throttle = null;
	private RequestQueue requestQueue = null;
	private int packetCount = 0;

	public UdpServer(RequestQueue requestQueue) {
		super();
		// Code
		setName("UdpServer");
		logger = LoggerFactory.getLogger(getClass());
		eventLogger = EventLogger.getInstance();
		config = AppConfig.getInstance();
		throttle = Throttle.getInstance();
		// requestQueue
		this.requestQueue = requestQueue;
	}

	@Override
	public void run() {
		// Local
		IpAllowList ipAllowList = IpAllowList.getInstance();
		IpBlockList ipBlockList = IpBlockList.getInstance();
		// Datagrams longer than 512 bytes are cut to fit the buffer when received.
		int bufSize = 512;
		DatagramSocket udpSocket = null;
		DatagramPacket dpRequest = null;
		byte[] buffer = null;
		String cltIp = null;
		boolean success = false;

		try {
			if (config.bindAddress.equals("0.0.0.0")) {
				udpSocket = new DatagramSocket(config.udpPort);
			} else {
				udpSocket = new DatagramSocket(config.udpPort,
						InetAddress.getByName(config.bindAddress));
			}

			for (;;) {
				// A new buffer is made for each packet because the buffer is queued with its
				// request, and reusing it would overwrite data still waiting to be handled.
				buffer = new byte[bufSize];
				dpRequest = new DatagramPacket(buffer, buffer.length);
				dpRequest.setLength(buffer.length);

				try {
					udpSocket.receive(dpRequest);
					throttle.recordPacket();
				} catch (Exception ex) {
					System.out.println("UdpServer.run, " + ex.toString());
					// A failed receive skips only this packet; the loop keeps running.
					continue;
				}

				cltIp = dpRequest.getAddress().getHostAddress();

				// Drop blocked or not allowed clients, except localhost
				if (!cltIp.equals("127.0.0.1")) {

					// Both lists are checked for a block first; after that, the packet passes only
					// if both lists allow the sender.
					if (ipAllowList.isBlocked(cltIp)
							|| ipBlockList.isBlocked(cltIp)) {
						eventLogger.log(new String[] {"udp", "block", cltIp},
								String.format("UdpServer.run, Packet dropped, blocked IP, %s.", cltIp));
						throttle.recordDrop();
						continue;

					} else {

						if (!ipAllowList.isAllowed(cltIp) || !ipBlockList.isAllowed(cltIp)) {
							eventLogger.log(new String[] {"udp", "not-allowed", cltIp},
									String.format("UdpServer.run, Packet dropped, not allowed IP, %s.", cltIp));
							throttle.recordDrop();
							continue;
						}
					}
				}

				// Add 1 request
				success = requestQueue.enqueue(udpSocket, dpRequest, buffer);
				if (!success) {
					eventLogger.log(new String[] {"udp", "not-add-req", cltIp},
							String.format("UdpServer.run, Couldn't add a request, cltIp = %s.", cltIp));
				}

				// packetCount
				packetCount++;
				// The counter logs on reaching 101 and then resets, so the queue size is logged
				// once every 101 packets.
				if (packetCount>100) {
					logger.info("UdpServer.run, requestQueue.size = {}.", requestQueue.size());
					packetCount = 0;
				}

			}

		} catch (BindException ex) {
			logger.error("UdpServer.run, {}", ex.toString());
			logger.info("UdpServer.run, Couldn't bind UDP/{}. "
					+ "You might want to check your permission!",
					config.udpPort);
			// The whole process exits on a bind failure, while any other exception ends only this
			// thread, after printing it.
			System.exit(-1);
		} catch (Exception ex){
			System.out.println("UdpServer.run, " + ex.toString());
		}
	}
}
