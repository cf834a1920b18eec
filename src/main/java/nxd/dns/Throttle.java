package nxd.dns;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts received packets, dropped packets and login redirects, and logs the counts of each
 * minute.
 * This is a singleton class.
 */
public class Throttle {

	private static Throttle instance = null;
	private Logger logger = null;

	private long periodStart = 0;
	private int packetCount = 0, dropCount = 0, redirectCount = 0;

	private Throttle() {
		logger = LoggerFactory.getLogger(getClass());
		periodStart = System.currentTimeMillis();
	}

	public static synchronized Throttle getInstance() {
		if (instance == null) {
			instance = new Throttle();
		}
		return instance;
	}

	/** One packet received. */
	public synchronized void recordPacket() {
		long now = System.currentTimeMillis();
		// The minute rolls over only when a packet arrives. A quiet stretch logs nothing, and a
		// logged period can be longer than 60 s. Drops and redirects before the roll count toward
		// the old period.
		if (now - periodStart >= 60000) {
			logger.info("THrP, packets = {}, drops = {}, redirects = {} in the last minute.", packetCount, dropCount, redirectCount);
			packetCount = dropCount = redirectCount = 0;
			periodStart = now;
		}
		packetCount++;
	}

	/** One packet or query dropped. */
	public synchronized void recordDrop() {
		dropCount++;
	}

	/** One login redirect answered. */
	public synchronized void recordRedirect() {
		redirectCount++;
	}
}
