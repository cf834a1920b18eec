package nxd.data;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import app.AppConfig;
import app.policy.Policy;
import app.policy.Session;

/**
 * Bandwidth used per user and per day, in bytes, fed from the NetFlow accounting. A policy's
 * bandwidth limit (bwdt_limit) is in megabytes per day; the counts start again at 0 each day.
 * This is a singleton class.
 */
public class AdStore {

	private static AdStore instance = null;

	private Map<String, Long> consumed = null;
	private LocalDate day = null;

	private AdStore() {
		consumed = new HashMap<>();
		day = LocalDate.now();
	}

	public static synchronized AdStore getInstance() {
		if (instance == null) {
			instance = new AdStore();
		}
		return instance;
	}

	// Starts the counts again when the day has changed.
	private void checkDay() {
		// The day follows the default time zone.
		LocalDate today = LocalDate.now();
		if (!today.equals(day)) {
			// The first call on a new day clears every user's count, not only the caller's.
			consumed.clear();
			day = today;
		}
	}

	// Adds bytes used by the user.
	public synchronized void addBytes(String uname, long bytes) {
		checkDay();
		// Adds to the stored count, or starts it at bytes.
		consumed.merge(uname, bytes, Long::sum);
	}

	// Bytes used by the user today.
	public synchronized long getConsumedBandwidth(String uname) {
		checkDay();
		return consumed.getOrDefault(uname, 0L);
	}

	// True when the user has used more than the bandwidth limit of the policy that applies to them.
	public boolean isOverLimit(String uname) {
		// Not synchronized itself; only the read of the count below holds the lock.
		Session session = SessionManager.getInstance().findByUname(uname);
		if (session == null) {
			return false;
		}
		Policy policy = PolicyStore.getInstance().getPolicy(session.pickPolicyId(AppConfig.getInstance().freeTime));
		if (policy == null || policy.bandwidthLimit <= 0) {
			return false;
		}
		// Megabytes to bytes: a limit of 100 is 104,857,600 bytes. Using exactly the limit is not
		// over it.
		return getConsumedBandwidth(uname) > policy.bandwidthLimit * 1024 * 1024;
	}
}
