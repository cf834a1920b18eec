package nxd.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import org.xbill.DNS.Type;

/**
 * Static string helpers.
 */
public class StringUtil {

	private static final Random random = new Random();

	/** True for null, "" and a string of spaces only. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The string, or "" for null. */
	public static String null2str(Object o) {
		return o == null ? "" : o.toString();
	}

	/** At most max characters of s; "" for null. */
	public static String limit(String s, int max) {
		if (s == null)
			return "";
		return s.length() > max ? s.substring(0, max) : s;
	}

	public static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	/** The trimmed string as int; 0 for null or garbage. */
	public static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** 1 for true, 0 for false. */
	public static int toInt(boolean b) {
		return b ? 1 : 0;
	}

	/** The digits of a version ("4.5.1.7" or "4517") as int; 0 for null. */
	public static int versionToInt(String s) {
		return s == null ? 0 : toInt(s.replaceAll("[^0-9]", ""));
	}

	/** True for "true", "1", "yes", "y" and "on" (any case). */
	public static boolean parseBoolean(Object o) {
		String s = null2str(o).trim().toLowerCase();
		return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y") || s.equals("on");
	}

	public static String boolToText(boolean b) {
		return String.valueOf(b);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A random int from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static String join(Iterable<?> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(o);
		}
		return sb.toString();
	}

	public static String join(Object[] items, String sep) {
		return join(Arrays.asList(items), sep);
	}

	/** The items without repeats, in their first order. */
	public static List<String> dedupe(List<String> items) {
		return new ArrayList<>(new LinkedHashSet<>(items));
	}

	/** Each element trimmed (null becomes ""). */
	public static String[] trimAll(String[] arr) {
		String[] res = new String[arr.length];
		for (int i = 0; i < arr.length; i++)
			res[i] = null2str(arr[i]).trim();
		return res;
	}

	/** The trimmed elements that are not empty. */
	public static String[] nonEmpty(String[] arr) {
		List<String> res = new ArrayList<>();
		for (String s : arr)
			if (isNotEmpty(s))
				res.add(s.trim());
		return res.toArray(new String[0]);
	}

	/** Equal strings, null counting as "". */
	public static boolean isSame(String a, String b) {
		return null2str(a).equals(null2str(b));
	}

	/** Lower case with runs of white space as one space. */
	public static String normalize(String s) {
		return null2str(s).trim().replaceAll("\\s+", " ").toLowerCase();
	}

	/** Text of any value for log lines; "null" for null. */
	public static String describe(Object o) {
		return String.valueOf(o);
	}

	/** True when a length limit is usable (above 0). BlockDao.setReason calls it and drops the result. */
	public static boolean checkLength(int max) {
		return max > 0;
	}

	/** Row offset of a page (pages count from 1). */
	public static int offset(int limit, int page) {
		return Math.max(page - 1, 0) * limit;
	}

	/** A comma list "1,5,9" as bits; other entries are skipped. */
	public static BitSet toBitSet(String csv) {
		BitSet bs = new BitSet();
		for (String s : null2str(csv).split(","))
			if (toInt(s) > 0 || s.trim().equals("0"))
				bs.set(toInt(s));
		return bs;
	}

	/** The set bits as a comma list "1,5,9". */
	public static String toIdString(BitSet bs) {
		StringBuilder sb = new StringBuilder();
		for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1))
			sb.append(sb.length() > 0 ? "," : "").append(i);
		return sb.toString();
	}

	/** The DNS query type name of a type number, e.g. 1 gives "A". */
	public static String toTypeName(int type) {
		return Type.string(type);
	}

	public static boolean isAscii(String s) {
		return s != null && s.chars().allMatch(c -> c >= 0x20 && c < 0x7f);
	}

	/** True for a SHA-1 hex string (40 hex digits). */
	public static boolean isHashed(String s) {
		return s != null && s.matches("[0-9a-fA-F]{40}");
	}

	/** True for a comma list of one or more IPv4 addresses. */
	public static boolean isValidIpList(String s) {
		if (isEmpty(s))
			return false;
		for (String ip : s.split(","))
			if (!IpUtil.isValidIp(ip.trim()))
				return false;
		return true;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** Runs a command, appends its output to out; true when it exits with 0. */
	public static boolean runCommand(String[] cmd, StringBuilder out) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null)
					out.append(line).append('\n');
			}
			return p.waitFor() == 0;
		} catch (Exception e) {
			out.append(e.toString());
			return false;
		}
	}

	public static String escapeHtml(String s) {
		return null2str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** substring that clips the indexes to the string; "" for null. */
	public static String safeSubstring(String s, int begin, int end) {
		String t = null2str(s);
		end = Math.min(end, t.length());
		begin = Math.max(0, Math.min(begin, end));
		return t.substring(begin, end);
	}

	public static String safeSubstring(String s, int begin) {
		return safeSubstring(s, begin, null2str(s).length());
	}
}
