package nxd.dao;

import java.sql.PreparedStatement;

import app.Database;
import nxd.dic.CategoryList;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

/**
 * Loads "domain,category" text files into domain_jahas.
 */
public class JahaslistDao extends FirstDao {

	/**
	 * Adds new domains and recategorises known ones. Returns the number of rows written.
	 */
	public int importFile(String path, boolean deleteAfter) {
		return importLines(path, deleteAfter, "merge into domain_jahas(domain, category) key(domain) values(?, ?)");
	}

	/**
	 * Adds only the domains domain_jahas does not hold yet. Returns the number of rows added.
	 */
	public int importFileNewDomainOnly(String path, boolean deleteAfter) {
		// ?1 appears twice, so setString(1) binds both the inserted domain and the one in the
		// exists check.
		return importLines(path, deleteAfter, "insert into domain_jahas(domain, category) select ?1, ?2 from dual"
				+ " where not exists(select * from domain_jahas where domain = ?1)");
	}

	/**
	 * Lines without two fields and categories outside 1..99 are skipped. The dictionary reloads
	 * when rows were written.
	 */
	private int importLines(String path, boolean deleteAfter, String sql) {
		int cnt = 0;
		try (DbConnection conn = Database.getInstance().getDomainConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (String line : FileUtil.readLines(path, "UTF-8")) {
				String[] split = StringUtil.trimAll(line.split(","));
				// The # test follows the trim of the field, so indented comment lines are skipped.
				// Fields after the second are ignored.
				if (split.length < 2 || StringUtil.isEmpty(split[0]) || split[0].startsWith("#")) continue;

				int categoryId = StringUtil.toInt(split[1]);
				// For example, 0 and 100 are both skipped.
				if (categoryId < 1 || categoryId > 99) continue;

				// Lowercased, so the key of domain_jahas matches whatever case the file uses.
				stmt.setString(1, split[0].toLowerCase());
				stmt.setInt(2, categoryId);
				// The insert-if-absent statement returns 0 for a known domain, so only the rows
				// written are counted.
				cnt += stmt.executeUpdate();
			}
		} catch (Exception ex) {
			// An exception ends the import at that line. Rows already written stay and are
			// counted, the file is still deleted, and the dictionary reloads if cnt > 0.
			logger.error("JDiF, {}, {}", path, ex.toString());
		}
		logger.info("JDiF, {} domains imported from {}.", cnt, path);

		if (deleteAfter) FileUtil.delete(path);
		if (cnt > 0) CategoryList.getInstance().reload();
		return cnt;
	}
}
