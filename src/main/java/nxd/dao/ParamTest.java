/*
 * Static checks for input values: lengths, allowed characters, token and URL formats, address
 * lists and regexes. It also has database lookups that report whether a name, token, domain, rule
 * or zone already exists, or whether a domain limit is reached. Each lookup opens its own config
 * connection and closes it after the query. The error message constants go with the checks; the
 * two length messages are filled in from the min and max bounds when the class loads.
 */
package nxd.dao;

import java.util.regex.Pattern;

import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.StringUtil;
import app.util.CidrParser;

public class ParamTest
{
	public static final int MIN_NAME_LEN = 1;
	public static final int MAX_NAME_LEN = 64;
	public static final int MIN_PASSWD_LEN = 1;
	public static final int MAX_PASSWD_LEN = 128;
	public static final String ERR_NAME_CHAR
		= "Only alphabet, number, [-_] allowed in name.";
	public static final String ERR_USERNAME_CHAR
		= "Only alphabet, number, [.@-_] allowed in username.";
	public static final String ERR_GRPNAME_CHAR
		= "Only alphabet, number, [-_] allowed in group name.";
	public static final String ERR_PASSWD_CHAR
		= "Only ASCII character allowed in password.";
	public static final String ERR_TOKEN_INVALID
		= "Not a valid token, only alphabet and number,"
		+ " length must be 8.";
	/**
	 * Not final because the static block replaces the template, e.g. ERR_NAME_LEN becomes "Name
	 * length must be between 1 and 64."
	 */
	public static String ERR_NAME_LEN = "Name length must be between %s and %s.";
	public static String ERR_PASSWD_LEN = "Password length must be between %s and %s.";
	public static final String ERR_REGEX_VALID = "Not a valid regular expression.";

	static {
		ERR_NAME_LEN = String.format(ERR_NAME_LEN, MIN_NAME_LEN, MAX_NAME_LEN);
		ERR_PASSWD_LEN = String.format(ERR_PASSWD_LEN, MIN_PASSWD_LEN, MAX_PASSWD_LEN);
	}

	public static boolean isValidNameLen(String value) {
		// Both bounds are inclusive: lengths 1 to 64 pass, and an empty string fails.
		return value.length() >= MIN_NAME_LEN && value.length() <= MAX_NAME_LEN;
	}

	public static boolean isValidNameChar(String value) {
		// matches needs the whole string to fit, so the pattern detects any single character
		// outside letters, digits, underscore and hyphen. An empty string holds no such character
		// and passes.
		return !value.matches(".*[^a-zA-Z0-9_\\-].*");
	}

	public static boolean isValidUsernameChar(String value) {
		// Same rule as isValidNameChar, but dot and @ are also allowed.
		return !value.matches(".*[^a-zA-Z0-9\\.@_\\-].*");
	}

	public static boolean isValidGrpnameChar(String value) {
		return !value.matches(".*[^a-zA-Z0-9\\_\\-].*");
	}

	public static boolean isValidPasswdLen(String value) {
		return value.length() >= MIN_PASSWD_LEN
			&& value.length() <= MAX_PASSWD_LEN;
	}

	public static boolean isValidPasswdChar(String value) {
		return StringUtil.isAscii(value);
	}

	public static boolean isDupCategoryCustom(String value) {
		// Compares the name exactly, whereas the group, policy and user checks below compare in
		// lower case.
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt(
			"select count(*) from category_custom where name = ?",
			new Object[]{ value }
		);

		dbo.close();

		return count > 0;
	}

	public static boolean isDupGroup(String value) {
		DbConnection dbo = DaoUtil.getDbConfig();
		// Both sides are lowercased, so "Sales" and "sales" count as duplicates.
		int count = dbo.queryInt(
			"select count(*) from grp where lower(name) = ?",
			new Object[]{ value.toLowerCase() }
		);

		dbo.close();

		return count > 0;
	}

	public static boolean isDupPolicy(String value) {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt(
			"select count(*) from policy where lower(name) = ?",
			new Object[]{ value.toLowerCase() }
		);

		dbo.close();

		return count > 0;
	}

	public static boolean isDupUser(String value) {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt(
			"select count(*) from user where lower(name) = ?",
			new Object[]{ value.toLowerCase() }
		);

		dbo.close();

		return count > 0;
	}

	public static boolean isDupToken(int userId, String token) {
		DbConnection dbo = DaoUtil.getDbConfig();

		// Excludes the user's own row, so saving an unchanged token is not a clash. The token is
		// uppercased before comparison.
		int count = dbo.queryInt("select count(*) from user"
			+ " where id <> ? and token = ?",
			new Object[]{ userId, token.toUpperCase() }
		);

		dbo.close();
		return count > 0;
	}

	public static boolean isValidToken(String value) {
		// Exactly 8 letters or digits: "abc12345" passes, while "abc1234" and "abc-1234" fail.
		String pattern = String.format("[a-zA-Z0-9]{%d}", 8);
		return value.matches(pattern);
	}

	public static boolean isValidBlockIp(String value) {
		// Splits on any run of commas and whitespace, so entries may be separated by a comma, a
		// space or both. Every entry must be a valid IP.
		String[] ipList = value.trim().split("[,\\s]+");
		for(String ip : ipList) {
			if(!IpUtil.isValidIp(ip.trim())) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasMaxCustomDomain() {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo
			.queryInt("select count(*) from category_domain");

		dbo.close();
		// The limit is inclusive: at 300000 rows the table counts as full.
		// hasMaxCustomDomainForCategory applies the same threshold per category.
		return (count >= 300000);
	}

	public static boolean hasMaxCustomDomainForCategory(int catId) {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt("select count(*) from category_domain"
			+ " where category_id = " + catId);

		dbo.close();
		return (count >= 300000);
	}

	public static boolean isDupCategoryDomain(String domain, int catId) {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt(
			"select count(*) from category_domain"
			+ " where domain = ? and category_id = ?",
			new Object[]{ domain, catId }
		);

		dbo.close();
		return (count > 0);
	}

	public static boolean isValidIp(String ip) {
		return IpUtil.isValidIp(ip);
	}

	public static boolean isValidDomain(String domain) {
		return IpUtil.isValidDomain(domain);
	}

	public static boolean isValidEmail(String email) {
		return IpUtil.isValidEmail(email);
	}

	public static boolean isValidRegex(String regex) {
		// Rejects empty alternatives such as "a||b" before compiling. The compiled pattern must
		// not find a match in the empty string, so "a*" is rejected while "ab+" passes. A syntax
		// error throws and returns false.
		if(regex.contains("||") || regex.contains("(|") || regex.contains("|)")) {
			// Bad pattern
			return false;
		}
		try {
			Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			// Test if it's a good pattern
			boolean found = p.matcher("").find();
			return !found;
		} catch(Exception e) {
			return false;
		}
	}

	public static boolean isDupClassificationRule(String target,
																							 String keyword,
																							 int catId)
	{
		// try-with-resources closes the connection even when the query throws.
		try(DbConnection dbo = DaoUtil.getDbConfig()) {
			int count = dbo.queryInt(
				"select count(*) from classifier_ruleset"
					+ " where target = ? and keyword = ?"
					+ " and category_id = ?",
				new Object[]{ target, keyword, catId } );
			return (count > 0);
		}
	}

	public static boolean isDupZoneFile(String domain) {
		DbConnection dbo = DaoUtil.getDbConfig();
		int count = dbo.queryInt(
			"select count(*) from zone_file"
				+ " where domain = ?",
			new Object[]{ domain }
		);

		dbo.close();
		return (count > 0);
	}

	public static boolean isValidRepositoryUrl(String value) {
		// The whole URL must match: http or https, a path, and a file ending in .txt, .tgz or
		// .tar.gz.
		return value.matches(
			"https?://.*/.+\\.(txt|tgz|tar\\.gz)");
	}

	public static boolean isValidBlocklistUrl(String value) {
		return value.matches("https?://.*");
	}

	/**
	 * Returns the first failing whitespace-separated entry, or "" when every entry passes. Entries
	 * starting with "px" are skipped. CIDR entries must yield a start and an end. Range entries
	 * must be exactly two valid IPs with the start not above the end. Anything else must be a
	 * single valid IP.
	 */
	public static String findInvalidAllowedIp(String value) {
		String[] chunks = value.trim().split("\\s+");
		for(String chunk : chunks) {
			chunk = chunk.trim();
			if(chunk.startsWith("px")) {
				continue;
			} else if(chunk.contains("/")) {
				try {
					CidrParser cidr = new CidrParser(chunk);
					cidr.getStart();
					cidr.getEnd();
				} catch(Exception e) {
					return chunk;
				}
			} else if(chunk.contains("-")) {
				String[] chunk2 = chunk.split("\\-");
				if(chunk2.length != 2) {
					return chunk;
				}
				String ip1 = chunk2[0];
				String ip2 = chunk2[1];
				if(IpUtil.ipToLong(ip1) > IpUtil.ipToLong(ip2)) {
					return chunk;
				}
				if(!IpUtil.isValidIp(ip1)
					|| !IpUtil.isValidIp(ip2))
				{
					return chunk;
				}
			} else if(!IpUtil.isValidIp(chunk)) {
				return chunk;
			}
		}
		return "";
	}

	public static boolean isValidUpstreamDnsServer(String value) {
		// Accepts a bare IP or IP:port with a port from 1 to 65535. Two or more colons fail the
		// split-length check.
		if(!value.contains(":")) {
			return IpUtil.isValidIp(value);
		}
		String[] chunk = value.split(":");
		if(chunk.length != 2) {
			return false;
		}
		if(!IpUtil.isValidIp(chunk[0])) {
			return false;
		}
		int port = StringUtil.toInt(chunk[1]);
		if(port <= 0 || port > 65535) {
			return false;
		}
		return true;
	}
}
