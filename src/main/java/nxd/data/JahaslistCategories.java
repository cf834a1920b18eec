package nxd.data;

import java.util.ArrayList;
import java.util.List;

import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * The jahaslist category names, as JahaslistUpdater.importCategories writes them into the
 * category_jahas table at start.
 */
public class JahaslistCategories {

	/**
	 * Only static use, never instances.
	 */
	private JahaslistCategories() {
	}

	// Rows of id, name from category_jahas, in id order.
	public static List<String[]> jahaslistRows() {
		List<String[]> rows = new ArrayList<>();
		// Both resources close in reverse order, the result first and then the connection.
		try (DbConnection db = Database.getInstance().getRulesetConnection();
			 ResultRow rs = db.query("select id, name from category_jahas order by id")) {
			while (rs.next()) {
				// Ids are kept as text, the form CategoryLookup.add(String, String) takes.
				rows.add(new String[] {rs.getString("id"), rs.getString("name")});
			}
		}
		// Empty when category_jahas has no rows.
		return rows;
	}
}
