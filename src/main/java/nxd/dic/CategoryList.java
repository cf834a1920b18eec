package nxd.dic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

/**
 * The jahaslist dictionary: domain_jahas held in memory for blacklist type 5. Main starts it; it
 * loads the table, then reloads it when its row count changes or reload() is called. Also the
 * jahaslist category rows that JahaslistUpdater writes to category_jahas.
 * This is a singleton class.
 */
public class CategoryList extends Thread {
	private static CategoryList instance = null;

	/**
	 * Fixed rows {id, name, description} with ids as strings. getCategories hands out copies, so
	 * callers can't change these rows.
	 */
	private static final String[][] CATEGORIES = {
		{"1", "Adult", "Sites with sexually explicit content."},
		{"2", "Advertising", "Ad servers and ad networks."},
		{"3", "Alcohol & Tobacco", "Sale and promotion of alcohol and tobacco."},
		{"4", "Anonymizer", "Proxies and services that hide who is browsing."},
		{"5", "Automobile", "Cars, motorbikes and their makers."},
		{"6", "Botnet", "Command and control servers of infected machines."},
		{"7", "Business", "Companies and business services."},
		{"8", "Chat", "Chat and instant messaging."},
		{"9", "Dating", "Dating and personals."},
		{"10", "Drugs", "Illegal drugs."},
		{"11", "Education", "Schools, universities and learning."},
		{"12", "Entertainment", "Movies, music, celebrities and fun."},
		{"13", "File Sharing", "File hosting and peer-to-peer sharing."},
		{"14", "Finance", "Banks, insurance and investment."},
		{"15", "Gambling", "Online casinos, betting and lotteries."},
		{"16", "Games", "Online and downloadable games."},
		{"17", "Government", "Government and public bodies."},
		{"18", "Hacking", "Hacking tools and cracking."},
		{"19", "Health", "Health and medicine."},
		{"20", "Job Search", "Jobs and careers."},
		{"21", "Malware", "Sites that spread viruses and malicious code."},
		{"22", "News", "News and media."},
		{"23", "Phishing", "Sites that steal credentials."},
		{"24", "Portal & Search", "Portals and search engines."},
		{"25", "Shopping", "Online shops and auctions."},
		{"26", "Social Networking", "Social networks."},
		{"27", "Sports", "Sports."},
		{"28", "Streaming Media", "Video and audio streaming."},
		{"29", "Travel", "Travel and tourism."},
		{"30", "Violence & Hate", "Violence, weapons and hate speech."},
		{"31", "Webmail", "Web based e-mail."},
	};

	private Logger logger = null;
	/**
	 * load() never changes this map; it swaps in a whole new one. Readers take one reference and
	 * so never see a half-loaded table.
	 */
	private volatile Map<String, Integer> domains = new HashMap<>();
	private volatile boolean reloadFlag = true;
	/**
	 * This stays -1 until the first load. It holds the map size, which run() compares with the row
	 * count.
	 */
	private int loadedCount = -1;

	public static synchronized CategoryList getInstance() {
		if (instance == null) {
			instance = new CategoryList();
		}
		return instance;
	}

	private CategoryList() {
		super("CategoryList");
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Starts the dictionary once; later calls do nothing.
	 */
	@Override
	public synchronized void start() {
		if (getState() == State.NEW) {
			super.start();
		}
	}

	/**
	 * The category id of the domain or of its nearest listed parent domain, 0 if none. The first
	 * lookup starts the dictionary where Main did not (blacklist types other than 5).
	 */
	public int getCategory(String domain) {
		// The state check here and again in the synchronized start() mean two first lookups at
		// once start the thread only once.
		if (getState() == State.NEW) {
			start();
		}
		Map<String, Integer> map = domains;
		// Walks up one label at a time. For example, "a.b.example.com" tries "a.b.example.com",
		// then "b.example.com", "example.com" and "com", then gives 0. Table keys only match if
		// they are stored lower-case. Before the first load the map is empty, so every lookup
		// gives 0.
		String d = domain.toLowerCase();
		while (true) {
			Integer id = map.get(d);
			if (id != null) return id;
			int dot = d.indexOf('.');
			if (dot < 0) return 0;
			d = d.substring(dot + 1);
		}
	}

	/**
	 * Makes the running dictionary load domain_jahas again on its next pass.
	 */
	public void reload() {
		reloadFlag = true;
	}

	/**
	 * Rows {id, name, description} of the jahaslist categories.
	 */
	public static List<String[]> getCategories() {
		List<String[]> rows = new ArrayList<>();
		for (String[] c : CATEGORIES) {
			rows.add(c.clone());
		}
		return rows;
	}

	private void load() {
		// The new map is filled first and then published. If the query throws, the old map and
		// loadedCount stay in place.
		Map<String, Integer> map = new HashMap<>();
		try (DbConnection conn = Database.getInstance().getDomainConnection();
				ResultRow rs = conn.query("select domain, category from domain_jahas")) {
			while (rs.next()) {
				map.put(rs.getString("domain"), rs.getInt("category"));
			}
		}
		domains = map;
		loadedCount = map.size();
		logger.info("CLd, {} domains loaded.", loadedCount);
	}

	/**
	 * Checks every 10 seconds.
	 */
	@Override
	public void run() {
		while (true) {
			int count = -1;
			// The count query is skipped when a full load is due anyway.
			if (!reloadFlag) {
				try (DbConnection conn = Database.getInstance().getDomainConnection()) {
					count = conn.queryInt("select count(*) from domain_jahas");
				}
			}
			// Only a change in row count triggers a load. An edit that keeps the count is picked
			// up only through reload().
			if (reloadFlag || count != loadedCount) {
				// The flag is cleared before load(), so a reload() call during loading causes one
				// more load on the next pass.
				reloadFlag = false;
				load();
			}
			StringUtil.sleep(10000);
		}
	}
}
