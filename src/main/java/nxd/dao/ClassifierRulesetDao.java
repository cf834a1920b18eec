package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.AppConfig;
import app.AppConfig2;
import app.Database;
import nxd.data.ClassifierRulesetData;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

/**
 * classifier_ruleset as a text file, one "target,keyword,points,categoryId" rule a line (a comma in
 * a keyword is written as &#44;). The rules live in the ruleset DB; a slave reads the master's.
 */
public class ClassifierRulesetDao extends FirstDao {

	/**
	 * Adds the rules of a file that the table does not hold yet (same target and keyword) and
	 * marks classifier_ruleset changed, so the running classifier reloads. Blank lines, # lines
	 * and lines without four fields are skipped. Returns the number of rules added.
	 */
	public int importFile(String path, boolean deleteAfter) {
		int cnt = 0;
		try (DbConnection conn = Database.getInstance().getRulesetConnection()) {
			for (String line : FileUtil.readLines(path, "UTF-8")) {
				// Trimming comes first, so indented # lines are skipped too.
				line = line.trim();
				if (StringUtil.isEmpty(line) || line.startsWith("#")) continue;
				// Splitting is on every comma, so a raw comma in a keyword gives more than four
				// parts and the line is dropped. Trailing empty fields vanish: "a,b,1," gives
				// three parts and is skipped.
				String[] parts = StringUtil.trimAll(line.split(","));
				if (parts.length != 4) continue;

				ClassifierRulesetData data = new ClassifierRulesetData();
				data.target = parts[0];
				// The duplicate check below compares the keyword after conversion and sanitize,
				// the form that is stored.
				data.keyword = ClassifierRulesetData.toDbKeyword(parts[1]);
				data.points = StringUtil.toInt(parts[2]);
				data.categoryId = StringUtil.toInt(parts[3]);
				data.sanitize();
				if (StringUtil.isEmpty(data.keyword)) continue;

				// A line repeating an earlier line of the same file is skipped too, because the
				// earlier one is already inserted.
				if (conn.queryInt("select count(*) from classifier_ruleset where target = ? and keyword = ?", data.target, data.keyword) > 0) continue;
				if (conn.execute("insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)",
						data.target, data.keyword, data.points, data.categoryId)) {
					cnt++;
				}
			}
		}
		logger.info("CRDiF, {} rules imported from {}.", cnt, path);

		// The file is deleted, and the table marked changed, even when no rule was added.
		if (deleteAfter) FileUtil.delete(path);
		tableCache.invalidate("classifier_ruleset");
		return cnt;
	}

	/**
	 * Writes every rule to AppConfig2.tmpDir/fileName, in the format importFile reads.
	 */
	public boolean exportFile(String fileName) {
		StringBuilder sb = new StringBuilder();
		for (ClassifierRulesetData r : selectList()) {
			sb.append(r.target).append(',').append(ClassifierRulesetData.toFileKeyword(r.keyword))
				.append(',').append(r.points).append(',').append(r.categoryId).append('\n');
		}
		// An empty table writes an empty file. The result is writeFile's.
		return FileUtil.writeFile(AppConfig2.tmpDir + "/" + fileName, sb.toString());
	}

	/**
	 * Every rule (no paging). On a slave the rules are read from the master's config DB through
	 * its H2 TCP server.
	 */
	public List<ClassifierRulesetData> selectList() {
		AppConfig config = AppConfig.getInstance();
		// This connection is to the master's config DB, while the master itself reads its ruleset
		// connection.
		return selectList(config.isSlaveNode
				? new DbConnection("jdbc:h2:tcp://" + config.masterHost + ":" + config.masterDbPort + "/config")
				: Database.getInstance().getRulesetConnection());
	}

	/**
	 * Every rule of that database; the connection is closed.
	 */
	public static List<ClassifierRulesetData> selectList(DbConnection conn) {
		List<ClassifierRulesetData> list = new ArrayList<>();
		// The passed connection is a resource of this try, so it is closed even when the query
		// throws.
		try (DbConnection c = conn;
				ResultRow rs = c.query("select * from classifier_ruleset order by target, keyword")) {
			while (rs.next()) {
				ClassifierRulesetData data = new ClassifierRulesetData();
				data.target = rs.getString("target");
				data.keyword = rs.getString("keyword");
				data.points = rs.getInt("points");
				data.categoryId = rs.getInt("category_id");
				list.add(data);
			}
		}
		return list;
	}
}
