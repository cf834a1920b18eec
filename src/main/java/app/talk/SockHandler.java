/*
 * Worker thread that takes accepted sockets from the server's socketQueue, reads one
 * length-prefixed request from each and passes the socket and request bytes to the server's
 * requestQueue. One loop pass handles one socket.
 */
package app.talk;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

class SockHandler extends Thread {

	final TlsServer server;

	private int index = 0;

	public SockHandler(TlsServer server, int index) {
		super();
		this.server = server;
		this.index = index;
	}

	@Override
	public void run() {
		// Local
		String cltIp = null;
		Socket socket = null;
		byte[] request;
		// Code
		for (; ; ) {
			cltIp = null;
			socket = null;
			try {
				socket = server.socketQueue.take();
				cltIp = socket.getInetAddress().getHostAddress();

				// The timeout bounds the wait for the request, so an idle client can't hold a handler.
				socket.setSoTimeout(1000*server.timeout);
				InputStream is = socket.getInputStream();
				DataInputStream dis = new DataInputStream(is);
				// Two big-endian bytes give the length, 0 to 65535; for example, 0x01 0x00 means
				// 256 bytes follow.
				int len = dis.readUnsignedShort();

				request = new byte[len];
				dis.readFully(request);

				server.requestQueue.enqueue(socket, request);
			} catch (Exception ex) {
				server.logger.info("TlsServer.SockHandler.run, "
						+ "#{} cltIp = {}, {}.", index, cltIp, ex.toString());
				try {
					// If take itself failed, socket is null and this close throws, which is
					// ignored.
					socket.close();
				} catch (Exception o) {}
			}
		}
	}
}
