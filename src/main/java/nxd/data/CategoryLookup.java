package nxd.data;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import nxd.util.StringUtil;

/**
 * Category names by id: the custom categories and those of the category source in use.
 * This is a singleton class; ConfigLoader locks it while it refills.
 */
public class CategoryLookup {

	/**
	 * Created on first getInstance call; that method is synchronized, so only one instance is
	 * made.
	 */
	private static CategoryLookup instance = null;

	private Map<Integer, String> names = null;

	private CategoryLookup() {
		names = new HashMap<>();
	}

	public static synchronized CategoryLookup getInstance() {
		if (instance == null) {
			instance = new CategoryLookup();
		}
		return instance;
	}

	public synchronized void clear() {
		names.clear();
	}

	public synchronized void add(int id, String name) {
		names.put(id, name);
	}

	// The id as text, e.g. a row of a category list.
	public void add(String id, String name) {
		// Goes through the synchronized add(int, String), so this overload needs no lock of its
		// own.
		add(StringUtil.toInt(id), name);
	}

	// Comma-joined names of the set categories, in id order; an unknown id stands as its number.
	public synchronized String toNames(BitSet categories) {
		StringBuilder sb = new StringBuilder();
		// nextSetBit gives the set bits in ascending order and -1 after the last one, which ends
		// the loop.
		for (int i = categories.nextSetBit(0); i >= 0; i = categories.nextSetBit(i + 1)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			String name = names.get(i);
			// For example, bits {2, 5} with only id 2 named "Ads" give "Ads,5".
			sb.append(name == null ? String.valueOf(i) : name);
		}
		return sb.toString();
	}

	// The reverse of toNames: the ids of the comma-joined names.
	public synchronized BitSet toCategoryBits(String categoryNames) {
		BitSet bits = new BitSet();
		for (String s : StringUtil.null2str(categoryNames).split(",")) {
			s = s.trim();
			// Blank pieces, from ",," or a trailing comma, add nothing.
			if (s.isEmpty()) {
				continue;
			}
			// The whole map is scanned, so a name shared by several ids sets all of those bits.
			for (Map.Entry<Integer, String> e : names.entrySet()) {
				if (e.getValue().equals(s)) {
					bits.set(e.getKey());
				}
			}
			// A digit-only piece is also read as an id, so the numbers toNames writes for unknown
			// ids come back. A digit string beyond int range makes parseInt throw.
			if (s.matches("\\d+")) {
				bits.set(Integer.parseInt(s));
			}
		}
		return bits;
	}
}
