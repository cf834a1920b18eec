package nxd.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records notable events (dropped packets, invalid queries) in the event log, each with its tags.
 * This is a singleton class.
 */
public class EventLogger {

	private static EventLogger instance = null;
	private Logger logger = null;

	private EventLogger() {
		// The logger is named "event", not after the class, so its output can be configured apart
		// from the class loggers.
		logger = LoggerFactory.getLogger("event");
	}

	public static synchronized EventLogger getInstance() {
		if (instance == null) {
			instance = new EventLogger();
		}
		return instance;
	}

	/** Logs msg with its tags, e.g. [udp, block, 10.0.0.9]. */
	public void log(String[] tags, String msg) {
		logger.info("EL, [{}] {}", String.join(", ", tags), msg);
	}
}
