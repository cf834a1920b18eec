/*
 * Holds one volatile flag, userSync, shared across threads through the singleton; setUserSync
 * writes it and isUserSync reads it without locking.
 */
package nxd.service;

/**
 * Keeps a slave's config in step with the master's.
 */
public class SyncManager {

	private static SyncManager instance = null;

	private volatile boolean userSync = false;

	private SyncManager() {
	}

	public static synchronized SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	public void setUserSync(boolean userSync) {
		this.userSync = userSync;
	}

	public boolean isUserSync() {
		return userSync;
	}
}
