package app.talk;

import java.io.PrintWriter;

import app.AppConfig;

/**
 * Serves the talk link of this node's own pages (the DAOs' MasterLink, LocalClient) on the
 * loopback address, port AppConfig.localPort: /PING, /L, /LM, /LO, /U, /FU, /E, /LK, /INV.
 */
public class LocalListener extends LineListener {

	public LocalListener() {
		// Bound to loopback, so only processes on this machine reach /LK and /INV.
		super("LocalListener", "127.0.0.1", AppConfig.getInstance().localPort);
	}

	@Override
	protected boolean handle(String cmd, String line, PrintWriter writer, String peerIp) {
		return handleLogin(cmd, line, writer) || handleLocal(cmd, line, writer);
	}
}
