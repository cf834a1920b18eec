package app.dns.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the block reason codes that RequestHandler sets on a request.
 */
public class ReasonCodes {

	/**
	 * Filled once in the static block and only read afterwards. Codes have gaps (6, 7, 9, 18, 20,
	 * 21 and more).
	 */
	private static final Map<Integer, String> texts = new HashMap<>();

	static {
		texts.put(1, "Blocked by global admin block");
		texts.put(2, "Blocked by block all");
		texts.put(3, "Blocked categories");
		texts.put(4, "Blocked unclassified domain");
		texts.put(5, "Blocked anonymous relay user");
		texts.put(8, "No quota remained");
		texts.put(10, "Blocked by domain length");
		texts.put(11, "Expired user");
		texts.put(12, "Blocked covert channel");
		texts.put(13, "Blocked mailer worm");
		texts.put(14, "Blocked by A record only");
		texts.put(15, "Blocked by admin block");
		texts.put(16, "Bandwidth limit exceeded");
		texts.put(17, "License user limit exceeded");
		texts.put(19, "Ad removed");
		texts.put(22, "License request limit exceeded");
		texts.put(23, "Blocked by block time");
		texts.put(24, "Blocked by system");
		texts.put(123, "License blocked");
	}

	/** The text of a reason code; unknown codes give "Unknown reason (code)". */
	public static String toText(int code) {
		String s = texts.get(code);
		// A missing code gives e.g. toText(6) = "Unknown reason (6)".
		return s == null ? "Unknown reason (" + code + ")" : s;
	}
}
