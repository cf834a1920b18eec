/*
 * STAND-IN for the Komodia category service (blacklist type 4), an outside service that can't be
 * had here. It starts without the service and classifies nothing.
 */
package nxd.dic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KomodiaDictionary extends Thread {
	private static KomodiaDictionary instance = null;

	private Logger log = LoggerFactory.getLogger(getClass());

	private KomodiaDictionary() {
		setName("KomodiaDic");
		setDaemon(true);
	}

	public static synchronized KomodiaDictionary getInstance() {
		if (instance == null)
			instance = new KomodiaDictionary();
		return instance;
	}

	@Override
	public void run() {
		log.info("KDr, Stand-in Komodia dictionary started, it classifies nothing.");
	}
}
