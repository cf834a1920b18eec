package nxd.dao;

import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * The block_page row (block, login and welcome pages, Base64).
 */
public class BlockPageDao extends FirstDao {

	/**
	 * Copies the block_page row into the node's local DB, where the pages are read from.
	 */
	public void writeCache() {
		String blockPage = null;
		String loginPage = null;
		String welcomePage = null;

		DbConnection db = DaoUtil.getDbConfig();
		ResultRow rs = db.queryOne("select * from block_page");
		// With no row in the config DB, a row of three nulls is still written locally.
		if (rs != null) {
			blockPage = rs.getString("block_page");
			loginPage = rs.getString("login_page");
			welcomePage = rs.getString("welcome_page");
			rs.close();
		}
		db.close();

		db = DaoUtil.getDbLocal();
		// The insert runs only after the delete succeeded; a failed delete leaves the old local
		// row.
		if (!db.execute("delete from block_page")
				|| !db.execute("insert into block_page(block_page, login_page, welcome_page) values(?, ?, ?)",
						blockPage, loginPage, welcomePage)) {
			logger.error("BPDwC, DB error!");
		}
		db.close();
	}
}
