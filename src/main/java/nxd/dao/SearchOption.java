package nxd.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Search terms of a list page, turned into a where-clause predicate with the values written
 * into it (text values quoted, quotes doubled). A column may carry several terms.
 * Operations of addKw: 2 contains (like '%kw%'), 5 from (>=), 8 below (<); a number is
 * compared with =. toSql joins the terms with and (mode 11) or or (mode 12).
 */
public class SearchOption {

	private List<String> terms = new ArrayList<>();

	public SearchOption() {
	}

	public int size() {
		return terms.size();
	}

	public void addKw(String col, String kw, int op) {
		// Quotes are doubled so that a ' stays inside the literal: O'Brien becomes 'O''Brien'.
		String value = "'" + kw.replace("'", "''") + "'";
		// % and _ in kw keep their like meaning.
		if (op == 2)
			terms.add(col + " like '%" + kw.replace("'", "''") + "%'");
		else if (op == 5)
			terms.add(col + " >= " + value);
		else if (op == 8)
			terms.add(col + " < " + value);
		else
			terms.add(col + " = " + value);
	}

	/**
	 * The number goes into the SQL as its decimal text.
	 */
	public void addKw(String col, long value) {
		terms.add(col + " = " + value);
	}

	/**
	 * The terms in parentheses, joined by and (11) or or (12); "" with no terms.
	 */
	public String toSql(int mode) {
		if (terms.isEmpty())
			return "";
		// Any mode other than 12 joins with and.
		return "(" + String.join(mode == 12 ? " or " : " and ", terms) + ")";
	}
}
