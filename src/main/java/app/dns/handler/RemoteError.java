package app.dns.handler;

/**
 * The reason a client's query was blocked: who asked (host, the client IP), for what (qt, the
 * domain) and why. It travels between nodes as one line (toLine/parse) and is shown on the block
 * page (BlockDao).
 */
public class RemoteError {

	/**
	 * The fields are cleaned of tabs and line breaks, so a tab always separates fields and a
	 * record stays one line.
	 */
	private static final String SEP = "\t";

	public String host = "";
	public String qt = "";
	public String reason = "";
	public String user = "";
	public String policy = "";
	public String group = "";
	public String category = "";

	public RemoteError() {
	}

	/**
	 * The reason a blocked request of the client host for the domain qt was given.
	 */
	public RemoteError(String host, String qt, String reason, String user, String policy, String group, String category) {
		this.host = clean(host);
		this.qt = clean(qt);
		this.reason = clean(reason);
		this.user = clean(user);
		this.policy = clean(policy);
		this.group = clean(group);
		this.category = clean(category);
	}

	/**
	 * A record for host and qt with every reason field empty.
	 */
	public static RemoteError of(String host, String qt) {
		RemoteError re = new RemoteError();
		re.host = clean(host);
		re.qt = clean(qt);
		return re;
	}

	/**
	 * The inverse of toLine; empty trailing fields may be missing (a trimmed line). Null for a
	 * line without host and domain.
	 */
	public static RemoteError parse(String line) {
		if (line == null) return null;

		String[] arr = java.util.Arrays.copyOf(line.split(SEP, -1), 7);
		// A line without a tab has no domain field. "host\t" still passes with an empty domain.
		if (arr[1] == null) return null;

		RemoteError re = new RemoteError();
		// host and qt are taken unchanged. The other fields go through clean, which turns padded
		// nulls into "".
		re.host = arr[0];
		re.qt = arr[1];
		re.reason = clean(arr[2]);
		re.user = clean(arr[3]);
		re.policy = clean(arr[4]);
		re.group = clean(arr[5]);
		re.category = clean(arr[6]);
		return re;
	}

	/**
	 * One line, the fields separated by tabs; tabs and line breaks inside a field become spaces.
	 */
	public String toLine() {
		// Cleaned again because the public fields may have been set directly.
		return String.join(SEP, clean(host), clean(qt), clean(reason), clean(user),
				clean(policy), clean(group), clean(category));
	}

	private static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\\t\\r\\n]", " ");
	}

	@Override
	public String toString() {
		return String.format("RemoteError{host=%s, qt=%s, reason=%s, user=%s, policy=%s, group=%s, category=%s}",
				host, qt, reason, user, policy, group, category);
	}
}
