package nxd.data;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts, per user and per day, the queries let through on quota. A policy's quota is the number
 * of such queries a user may make in a day; the counts start again at 0 each day.
 * This is a singleton class.
 */
public class QuotaManager {

	private static QuotaManager instance = null;

	private Map<String, Integer> counts = null;
	/**
	 * The day of the last reset, in the system default time zone.
	 */
	private LocalDate day = null;

	private QuotaManager() {
		counts = new HashMap<>();
		day = LocalDate.now();
	}

	public static synchronized QuotaManager getInstance() {
		if (instance == null) {
			instance = new QuotaManager();
		}
		return instance;
	}

	// Starts the counts again when the day has changed.
	private void checkDay() {
		LocalDate today = LocalDate.now();
		// The first call on a new date clears all counts: a user at 5 on one day reads 0 on the
		// next.
		if (!today.equals(day)) {
			counts.clear();
			day = today;
		}
	}

	// True when the user has used fewer than quota queries today.
	public synchronized boolean hasQuota(String uname, int quota) {
		// A quota of 0 or less never allows a query. User names count case-sensitively.
		return getQuotaCount(uname) < quota;
	}

	public synchronized void consume(String uname) {
		checkDay();
		// The first query of the day stores 1.
		counts.merge(uname, 1, Integer::sum);
	}

	public synchronized int getQuotaCount(String uname) {
		checkDay();
		return counts.getOrDefault(uname, 0);
	}
}
