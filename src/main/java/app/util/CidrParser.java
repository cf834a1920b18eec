/*
 * Turns an IPv4 address and prefix length into the first and last address of its block.
 */
package app.util;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 * Parses an IPv4 CIDR block ("10.0.0.0/8") into its first and last address. A malformed block
 * throws IllegalArgumentException.
 */
public class CidrParser {

	private String start = "";
	private String end = "";

	public CidrParser(String cidr) {
		String[] arr = cidr.trim().split("/");
		if (arr.length != 2 || !IpUtil.isValidIp(arr[0]) || !arr[1].matches("\\d{1,2}"))
			throw new IllegalArgumentException("Invalid CIDR, " + cidr);

		int bits = StringUtil.toInt(arr[1]);
		if (bits > 32)
			throw new IllegalArgumentException("Invalid CIDR, " + cidr);

		long mask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
		long net = IpUtil.ipToLong(arr[0]) & mask;
		start = IpUtil.longToIp(net);
		end = IpUtil.longToIp(net | (~mask & 0xFFFFFFFFL));
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}
}
