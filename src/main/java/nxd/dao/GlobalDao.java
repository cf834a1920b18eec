package nxd.dao;

import app.AppConfig;
import app.DbSetup;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 * Notices from the vendor's site, read from the settings' version_check_url. Its reply is
 * text: the first line is the newest version ("4.5.1.7"), the next two lines are the admin
 * message, its index and its text. No URL or no answer gives no notice.
 */
public class GlobalDao {

	private static final int TIMEOUT_SECS = 5;

	private static String fetch() {
		String url = AppConfig.getInstance().versionCheckUrl;
		if (StringUtil.isEmpty(url))
			return "";

		// Dropping \r lets CRLF replies split like LF ones and keeps \r off the version.
		return StringUtil.null2str(IpUtil.fetch(url, TIMEOUT_SECS)).replace("\r", "");
	}

	/**
	 * The newest version the site names, "" if none.
	 */
	public static String getNewVersion() {
		// An empty reply splits to [""], so the result is "".
		return fetch().split("\n", 2)[0].trim();
	}

	/**
	 * True when the site names a version above this software's (the version DbSetup writes).
	 */
	public static boolean hasNewVersion() {
		return StringUtil.versionToInt(getNewVersion()) > DbSetup.VERSION;
	}

	/**
	 * The admin message as "index\ntext", "" if none.
	 */
	public static String getNewMessage() {
		// Every getter fetches again, so calling two of them makes two requests that may see
		// different replies.
		String[] arr = fetch().split("\n", 2);
		return arr.length < 2 ? "" : arr[1];
	}
}
