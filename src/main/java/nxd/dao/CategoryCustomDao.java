/*
 * Reads the custom category ids from the config DB, in ascending order, into CategoryData objects;
 * the method opens and closes its own connection.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

/**
 * The custom categories (category_custom).
 */
public class CategoryCustomDao extends FirstDao {

	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		DbConnection db = DaoUtil.getDbConfig();
		ResultRow rs = db.query("select id from category_custom order by id");
		// Only id is set; other fields keep their defaults.
		while (rs.next()) {
			CategoryData data = new CategoryData();
			data.id = rs.getInt("id");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
}
