package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.AppConfig;
import nxd.data.BuiltinData;
import nxd.data.CategoryData;
import nxd.data.JahaslistCategories;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

/**
 * The system categories of the blacklist type in use, from the same sources ConfigLoader
 * loads: the category table for types up to 3, the Komodia rows for 4, the jahaslist rows
 * for 5 and 8.
 */
public class CategorySystemDao extends FirstDao {

	/**
	 * The categories in id order; the list can be added to.
	 */
	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		AppConfig config = AppConfig.getInstance();

		// Any other type (6, 7, above 8) gives an empty list.
		if (config.blacklistType <= 3) {
			DbConnection db = DaoUtil.getDbConfig();
			// The table name comes from the settings and is part of the SQL text, since a table
			// name can't be a bind parameter.
			ResultRow rs = db.query("select id from " + config.categoryTable + " order by id");
			while (rs.next()) {
				list.add(toCategoryData(rs.getString("id")));
			}
			rs.close();
			db.close();
		} else if (config.blacklistType == 4) {
			// row[0] is the id column of the built-in rows.
			for (String[] row : BuiltinData.komodiaRows())
				list.add(toCategoryData(row[0]));
		} else if (config.blacklistType == 5 || config.blacklistType == 8) {
			for (String[] row : JahaslistCategories.jahaslistRows())
				list.add(toCategoryData(row[0]));
		}

		return list;
	}

	private CategoryData toCategoryData(String id) {
		CategoryData data = new CategoryData();
		data.id = StringUtil.toInt(id);
		return data;
	}
}
