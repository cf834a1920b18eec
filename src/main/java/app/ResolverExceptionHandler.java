package app;

/**
 * Logs an exception that ended a request handler and restarts the handlers through
 * Main.reloadResolvers.
 */
public class ResolverExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Main main = null;

	public ResolverExceptionHandler(Main main) {
		this.main = main;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		main.logger.error("MrEH, {} stopped, {}.", t.getName(), e.toString());
		// This runs on the dying handler thread itself, and the handlers are restarted from there.
		main.reloadResolvers();
		main.logger.info("MrEH, RequestHandler restarted.");
	}
}
