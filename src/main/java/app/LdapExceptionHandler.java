package app;

import nxd.ldap.LdapSyncThread;

/**
 * Logs an exception that ended the LDAP sync thread and starts a new one.
 */
public class LdapExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Main main = null;

	public LdapExceptionHandler(Main main) {
		this.main = main;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		main.logger.error("MlEH, LdapUpdater stopped, {}.", e.toString());

		// The new thread gets this same handler, so every later failure starts another thread,
		// with no limit on restarts.
		LdapSyncThread ldap = new LdapSyncThread();
		ldap.setUncaughtExceptionHandler(this);
		ldap.start();
		main.logger.info("MlEH, LdapUpdater restarted.");
	}
}
