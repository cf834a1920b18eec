package app.util;

import org.json.simple.JSONArray;

/**
 * Collects the label and value pairs of one chart; toString() gives them as a JSON array of
 * [label, value] pairs in the order they were added.
 */
public class ChartBuilder {
	private JSONArray rows = new JSONArray();

	@SuppressWarnings("unchecked")
	public void add(String label, String value) {
		// Each row is a two-element array, giving e.g. [["a","1"],["b","2"]]; values stay strings.
		JSONArray row = new JSONArray();
		row.add(label);
		row.add(value);
		rows.add(row);
	}

	@Override
	public String toString() {
		return rows.toJSONString();
	}
}
