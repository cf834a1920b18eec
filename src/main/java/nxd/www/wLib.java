package nxd.www;

import java.util.Date;

import nxd.util.DateUtils;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 * Static wrappers over StringUtil, IpUtil and DateUtils under shorter names. Each passes its
 * arguments through unchanged, so behavior on null or malformed input is that of the wrapped
 * method.
 */
public class wLib {
	
	/* 判斷 str 是否為 null, 或為空字串或空格
	 */
	public static boolean isEmpty(String str) {
		return StringUtil.isEmpty(str);
	}
	
	/* 判斷 str 是否為一般正常字串
	 */
	public static boolean isNotEmpty(String str) {
		return StringUtil.isNotEmpty(str);
	}
	
	public static boolean isValidIp(String ip) {
		return IpUtil.isValidIp(ip);
	}
	
	public static boolean isValidIpv6(String ip) {
		return IpUtil.isValidIpv6(ip);
	}
	
	public static boolean isValidDomain(String domain) {
		return IpUtil.isValidDomain(domain);
	}
	
	public static boolean isValidEmail(String email) {
		return IpUtil.isValidEmail(email);
	}
	
	public static String null2str(Object obj) {
		return StringUtil.null2str(obj);
	}	
	
	/**
	 * age is passed straight to DateUtils.format, which sets its meaning.
	 */
	public static String strftime(String fmt,int age) {
		return DateUtils.format(fmt,age);
	}

	public static String strftime(String fmt,Date date) {
		return DateUtils.format(fmt,date);
	}
	
	public static String strftime(String fmt) {
		return DateUtils.formatNow(fmt);
	}
	
	/* "加上" 時間字串
	 */
	public static String strftimeAdd(String fmt,String smod,int mod) {
		return DateUtils.strftimeAdd(fmt,smod,mod);
	}

	/* "加上" 時間字串
	 */
	public static String strftimeAdd(String fmt,int day) {
		return DateUtils.strftimeAdd(fmt,day);
	}
	
	/* 切割時間字串
	 */
	public static String[] strftimeArr(String fmt,String rstr,int mod,int len) {
		return DateUtils.strftimeArr(fmt,rstr,mod,len);
	}

	public static String strftimeNewFmt(String oldFmt,String newFmt,String rstr) {
		return DateUtils.convert(oldFmt,newFmt,rstr);
	}
	
	/* 過濾掉 HTML 的標籤
	 */
	public static String escapeHtml(String html) {
		return StringUtil.escapeHtml(html);
	}
	
	/* 安全的 substring()
	 * 判斷 str 是否為 null, 判斷 beigIndex, endIndex 是否有超過 array
	 */
	public static String safeSubstring(String str,int beginIndex,int endIndex) {
		return StringUtil.safeSubstring(str, beginIndex, endIndex);
	}
	
	/* 安全的 substring()
	 * 判斷 str 是否為 null, 判斷 beigIndex, endIndex 是否有超過 array
	 */
	public static String safeSubstring(String str,int beginIndex) {
		return StringUtil.safeSubstring(str, beginIndex);
	}	
	
	/* 安全的解析 int 字串
	 * Returns : 0 if parse failed
	 */
	public static int safeParseInt(String intstr) {
		// Returns what StringUtil.toInt returns. DnsListener treats a type of 0 as missing,
		// consistent with 0 meaning "not parsed".
		return StringUtil.toInt(intstr);
	}
	
	/* 判斷 status string 是否為 SHA1 string
	 */
	public static boolean isSha1Hex(String sha1Hex) {
		// The result is whatever StringUtil.isHashed decides; this method adds no length or hex
		// check of its own.
		return StringUtil.isHashed(sha1Hex);
	}
	
	/* 判斷 str 是否為一般正確的私有 IP
	 */
	public static boolean isPrivateIp(String str) {
		return IpUtil.isPrivateIp(str);
	}
}
