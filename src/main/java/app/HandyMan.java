package app;

import java.io.File;

import app.util.BlocklistUpdater;
import app.util.DbCleaner;
import app.util.LogCleaner;
import nxd.util.StringUtil;

/**
 * The periodic worker for what nothing else starts. Every second it looks for the stop file,
 * whose creation ends the server (System.exit, so ShutdownHook runs). Every hour, starting at
 * once, it deletes traffic older than log_retention_days and then the lookup rows no log row
 * uses. Once a day, starting a minute after start (when the start-up work is done), it merges
 * the block lists; not on a slave, which gets them from the master.
 */
public class HandyMan extends Thread {
	private static final long CLEAN_INTERVAL = 60 * 60 * 1000L;
	private static final long BLOCKLIST_INTERVAL = 24 * 60 * 60 * 1000L;
	private static final long BLOCKLIST_DELAY = 60 * 1000L;

	private Main main = null;

	public HandyMan(Main main) {
		this.main = main;
		setName("HandyMan");
	}

	@Override
	public void run() {
		File stopFile = new File(AppConfig2.stopFile);
		// The first cleanup runs on the first pass. The block list merge waits BLOCKLIST_DELAY, 60
		// 000 ms.
		long nextClean = System.currentTimeMillis();
		long nextBlocklist = nextClean + BLOCKLIST_DELAY;
		LogCleaner logCleaner = null;

		while (true) {
			// The stop file is not deleted here. If it is still there at the next start, the
			// server stops again within a second.
			if (stopFile.exists()) {
				main.logger.info("HM, Stop file found. Stopping.");
				System.exit(0);
			}

			long now = System.currentTimeMillis();
			if (now >= nextClean) {
				// Timed from the start of this pass, so the gap between two cleanups starting is 3
				// 600 000 ms, one hour, however long the work takes.
				nextClean = now + CLEAN_INTERVAL;
				new DbCleaner().deleteOldTrafficData();
				// Made once and reused on later passes, while a new DbCleaner is made each hour.
				if (logCleaner == null) {
					logCleaner = new LogCleaner();
				}
				logCleaner.cleanOrphans();
			}

			// isSlaveNode is read on every pass, so a reload that changes the role takes effect at
			// the next due merge.
			if (now >= nextBlocklist && !main.config.isSlaveNode) {
				nextBlocklist = now + BLOCKLIST_INTERVAL;
				main.logger.info("HM, Merging block lists.");
				new BlocklistUpdater().start();
			}

			StringUtil.sleep(1000);
		}
	}
}
