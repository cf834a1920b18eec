package app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.StringUtil;

/**
 * Checks the licence again every ten minutes, so a key file that changes or a term that ends
 * takes effect without a restart.
 */
public class LicenseChecker extends Thread {
	private Logger log = null;

	public LicenseChecker() {
		setName("LicenseChecker");
		// Daemon, so this endless loop never keeps the JVM from exiting.
		setDaemon(true);
		log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public void run() {
		License license = License.getInstance();
		while (true) {
			// Sleeps first, so this thread's first check comes ten minutes (600 * 1000 ms) after
			// it starts.
			StringUtil.sleep(600 * 1000);
			license.check();
			log.debug("LCr, {}", license.getStatus());
		}
	}
}
