/*
 * STAND-IN for the Zvelo category service (blacklist type 3), an outside service that can't be
 * had here. It loads and starts without the service and classifies nothing.
 */
package nxd.dic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZveloDictionary extends Thread {
	private static ZveloDictionary instance = null;

	private Logger log = LoggerFactory.getLogger(getClass());

	private ZveloDictionary() {
		setName("ZveloDic");
		setDaemon(true);
	}

	public static synchronized ZveloDictionary getInstance() {
		if (instance == null)
			instance = new ZveloDictionary();
		return instance;
	}

	/** Nothing to load without the outside service. */
	public void load() {
		log.info("ZDl, Stand-in Zvelo dictionary, no categories loaded.");
	}

	@Override
	public void run() {
		log.info("ZDr, Stand-in Zvelo dictionary started, it classifies nothing.");
	}
}
