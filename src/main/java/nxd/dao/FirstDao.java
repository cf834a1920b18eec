package nxd.dao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.talk.LocalClient;
import app.talk.MasterLink;

/**
 * Base of the DAOs: one logger (read as logger or log), the table cache (invalidate
 * marks a changed table in update_time for the running server; the block page's lookups), this
 * node's own talk link (LocalClient), and the search and paging state of list pages.
 */
public class FirstDao {

	/**
	 * getClass() is the subclass, so log lines carry the concrete DAO's name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * The same Logger as logger, under a second name.
	 */
	protected final Logger log = logger;

	protected final TableCache tableCache = TableCache.getInstance();
	/**
	 * Typed as MasterLink, but always this node's own LocalClient.
	 */
	protected final MasterLink masterLink = LocalClient.getInstance();

	protected final SearchOption searchOption = new SearchOption();

	// Paging of list pages: rows per page and the page number, starting at 1.
	public int limit = 20;
	public int page = 1;
}
