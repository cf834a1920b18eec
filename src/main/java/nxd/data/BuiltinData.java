package nxd.data;

import java.util.Arrays;
import java.util.List;

/**
 * Built-in data: the server's own names that RequestHandler answers itself (block page, nslookup
 * and home portal names), each with a wildcard alias, bypassed by every policy; and the category
 * list of blacklist type 4 (stand-in rows: id, code, name).
 * The signal names under signal.corp.example are not here: agents' signals must reach
 * RequestHandler's remote-user checks, which a full bypass would skip.
 */
public class BuiltinData {

	/**
	 * The array is final, but its elements can still be written by any caller.
	 */
	public static final String[] qnames = {
		"block.corp.example",
		"nslookup.corp.example",
		"home.portal.example",
	};

	/**
	 * aliases[i] is the wildcard form of qnames[i].
	 */
	public static final String[] aliases = {
		"*.block.corp.example",
		"*.nslookup.corp.example",
		"*.home.portal.example",
	};

	private static final String[][] KOMODIA_ROWS = {
		{"1", "ads", "Advertisements"},
		{"2", "adult", "Adult Content"},
		{"3", "gambling", "Gambling"},
		{"4", "games", "Games"},
		{"5", "malware", "Malware"},
		{"6", "phishing", "Phishing"},
		{"7", "social", "Social Networking"},
		{"8", "streaming", "Streaming Media"},
		{"9", "chat", "Chat and Messaging"},
		{"10", "proxy", "Proxies and Anonymizers"},
	};

	private BuiltinData() {
	}

	// Category rows of blacklist type 4: id, code, name.
	public static List<String[]> komodiaRows() {
		// Arrays.asList wraps the shared array: the list has a fixed size, and changing a row
		// changes it for every caller.
		return Arrays.asList(KOMODIA_ROWS);
	}
}
