package nxd.data;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.policy.Policy;

/**
 * Policies by id (the policy table). This is a singleton class; ConfigLoader locks it while it
 * refills.
 */
public class PolicyStore {

	private static PolicyStore instance = null;
	private Logger logger = null;

	private Map<Integer, Policy> policies = null;

	private PolicyStore() {
		logger = LoggerFactory.getLogger(getClass());
		// A TreeMap, so the updates and the log run in ascending id order.
		policies = new TreeMap<>();
	}

	public static synchronized PolicyStore getInstance() {
		if (instance == null) {
			instance = new PolicyStore();
		}
		return instance;
	}

	public synchronized void clear() {
		policies.clear();
	}

	public synchronized void add(Policy policy) {
		// A second policy with the same id replaces the first.
		policies.put(policy.id, policy);
	}

	// The policy with this id, or null.
	public synchronized Policy getPolicy(int id) {
		return policies.get(id);
	}

	// Sets each policy's block-time flag for the time of day "HHmm".
	public synchronized void updateFreeTime(String time) {
		for (Policy p : policies.values()) {
			// Runs under this lock, so a clear or add cannot change the map during the loop.
			p.updateFreeTime(time);
		}
	}

	// Logs the policies.
	public synchronized void rebuild() {
		// Logs at debug level only; nothing is rebuilt.
		logger.debug("PSr, {} policies.", policies.size());
		for (Policy p : policies.values()) {
			logger.debug("PSr, {}", p);
		}
	}
}
