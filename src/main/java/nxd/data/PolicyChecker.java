package nxd.data;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.policy.Group;

/**
 * User groups by id (the grp table), each with its policy and free-time policy.
 * This is a singleton class; ConfigLoader locks it while it refills.
 */
public class PolicyChecker {

	private static PolicyChecker instance = null;
	private Logger logger = null;

	private Map<Integer, Group> groups = null;

	private PolicyChecker() {
		logger = LoggerFactory.getLogger(getClass());
		// A TreeMap, so the free-time updates and the log run in ascending id order.
		groups = new TreeMap<>();
	}

	public static synchronized PolicyChecker getInstance() {
		if (instance == null) {
			instance = new PolicyChecker();
		}
		return instance;
	}

	public synchronized void clear() {
		groups.clear();
	}

	public synchronized void add(Group group) {
		// A second group with the same id replaces the first.
		groups.put(group.id, group);
	}

	// The group with this id, or null.
	public synchronized Group getGroup(int id) {
		return groups.get(id);
	}

	// Sets each group's free-time flag for the time of day "HHmm".
	public synchronized void updateFreeTimeFlag(String time) {
		for (Group g : groups.values()) {
			// Runs under this lock, so a clear or add cannot change the map during the loop.
			g.updateFreeTimeFlag(time);
		}
	}

	// Logs the groups.
	public synchronized void rebuild() {
		// Logs at debug level only; nothing is rebuilt.
		logger.debug("PCr, {} groups.", groups.size());
		for (Group g : groups.values()) {
			logger.debug("PCr, {}", g);
		}
	}
}
