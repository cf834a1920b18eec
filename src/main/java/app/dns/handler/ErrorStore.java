package app.dns.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import app.AppConfig;
import app.talk.MasterClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block reasons by client and domain, for the block page (BlockDao) and for /E. A slave also
 * hands each reason to the master, which keeps the reasons of every node.
 */
public class ErrorStore {

	private static ErrorStore instance = null;

	// The oldest reasons are dropped beyond this many.
	private static final int MAX_SIZE = 10000;

	private Logger logger = null;
	private Map<String, RemoteError> reasons = null;

	private ErrorStore() {
		logger = LoggerFactory.getLogger(getClass());
		// Insertion order (false), so removeEldestEntry drops the oldest recorded reason once
		// there are more than 10000.
		reasons = new LinkedHashMap<String, RemoteError>(1024, 0.75f, false) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, RemoteError> eldest) {
				return size() > MAX_SIZE;
			}
		};
	}

	public static synchronized ErrorStore getInstance() {
		if (instance == null) {
			instance = new ErrorStore();
		}
		return instance;
	}

	private static String key(String host, String qt) {
		String domain = qt == null ? "" : qt.toLowerCase();
		if (domain.endsWith(".")) domain = domain.substring(0, domain.length() - 1);
		return host + " " + domain;
	}

	/**
	 * Records the reason for its host and domain, replacing an older one.
	 */
	public void addRemoteError(RemoteError remoteError) {
		synchronized (reasons) {
			String k = key(remoteError.host, remoteError.qt);
			// Removed first so the replaced reason moves to the newest place. put alone would keep
			// its old place in insertion order, and it would be dropped sooner.
			reasons.remove(k);
			reasons.put(k, remoteError);
		}
		logger.debug("ESaRE, {}", remoteError);

		// Sent to the master outside the lock.
		if (AppConfig.getInstance().isSlaveNode) {
			MasterClient.getInstance().addRemoteError(remoteError);
		}
	}

	/**
	 * The reason recorded for host and domain qt, or null.
	 */
	public RemoteError findRemoteError(String host, String qt) {
		synchronized (reasons) {
			return reasons.get(key(host, qt));
		}
	}
}
