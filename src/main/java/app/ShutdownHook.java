package app;

import app.dns.handler.ProxyLogger;
import app.dns.handler.RequestHandler;
import nxd.report.BlockStore;

/**
 * Runs when the JVM exits (the stop file, a signal or System.exit) and closes what Main opened:
 * the request handlers retire, the traffic log gathered since the last write is written, and
 * Tomcat and the H2 TCP server stop, and the databases close.
 */
public class ShutdownHook extends Thread {
	private Main main = null;

	public ShutdownHook(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		// Nothing was opened when the exit comes before logging is set up.
		if (main.logger == null) {
			return;
		}
		main.logger.info("MM, Shutting down.");

		if (main.resolverThreads != null) {
			for (RequestHandler rh : main.resolverThreads) {
				rh.retire();
			}
		}

		// A non-null logFacade means logging was started, so there may be rows waiting to be
		// written.
		if (main.logFacade != null) {
			BlockStore.getInstance().flush();
			ProxyLogger.getInstance().flush();
		}

		if (main.tomcat != null) {
			try {
				main.tomcat.stop();
			} catch (Exception ex) {
				// A Tomcat failure is only logged, so H2 and the databases still close.
				main.logger.error("MSH, {}", ex.toString());
			}
		}

		if (main.tcpServer != null) {
			main.tcpServer.stop();
		}
		// Released last because the flush above still writes through the traffic database.
		Database.getInstance().release();

		main.logger.info("MM, Stopped.");
	}
}
