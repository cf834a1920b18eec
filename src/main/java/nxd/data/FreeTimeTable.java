package nxd.data;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The free_time schedule: windows of "HHmm" start and end times on days of the week
 * (1 = Sunday .. 7 = Saturday, as java.util.Calendar counts them). A start later than the end
 * wraps past midnight, and the end is exclusive.
 * This is a singleton class; ConfigLoader locks it while it refills.
 */
public class FreeTimeTable {

	private static FreeTimeTable instance = null;
	private Logger logger = null;

	/**
	 * Guarded by the instance lock in every method.
	 */
	private List<Window> windows = null;

	/**
	 * One row of free_time.
	 */
	public static class Window {
		public final String stime;
		public final String etime;
		public final BitSet days;

		Window(String stime, String etime, BitSet days) {
			this.stime = stime;
			this.etime = etime;
			this.days = days;
		}

		boolean contains(String time, int day) {
			// Days run from 1 to 7. An empty start or end, or equal times, means the window is
			// never active. A negative day makes BitSet.get throw.
			if (!days.get(day) || stime.isEmpty() || etime.isEmpty() || stime.equals(etime)) {
				return false;
			}
			// Plain string comparison works because "HHmm" is fixed-width: "0930" < "1700".
			if (stime.compareTo(etime) > 0) {
				// Wraps past midnight: 2200-0600 matches "2300" and "0100" but not "0600". The day
				// tested is the day of the query, so 0100 matches only if that day is set.
				return time.compareTo(stime) >= 0 || time.compareTo(etime) < 0;
			}
			return time.compareTo(stime) >= 0 && time.compareTo(etime) < 0;
		}

		@Override
		public String toString() {
			return stime + "-" + etime + " " + days;
		}
	}

	private FreeTimeTable() {
		logger = LoggerFactory.getLogger(getClass());
		windows = new ArrayList<>();
	}

	public static synchronized FreeTimeTable getInstance() {
		if (instance == null) {
			instance = new FreeTimeTable();
		}
		return instance;
	}

	public synchronized void clear() {
		windows.clear();
	}

	public synchronized void add(String stime, String etime, BitSet days) {
		// A null time becomes "", which contains() treats as never active.
		windows.add(new Window(stime == null ? "" : stime.trim(), etime == null ? "" : etime.trim(), days));
	}

	// A copy of the windows.
	public synchronized List<Window> getSchedule() {
		// A new list, so a later clear or add does not change it. The Window objects and their
		// BitSets are shared.
		return new ArrayList<>(windows);
	}

	// True when the time of day "HHmm" on the day of week falls in a window.
	public synchronized boolean isFreeTime(String time, int day) {
		for (Window w : windows) {
			if (w.contains(time, day)) {
				return true;
			}
		}
		return false;
	}

	// Logs the schedule.
	public synchronized void rebuild() {
		logger.debug("FTTr, Free time = {}", windows);
	}
}
