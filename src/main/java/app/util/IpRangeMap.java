/*
 * Finds which stored IP range covers an address. Each range's ends are turned into longs with
 * IpUtil.ipToLong and kept as a closed range in a Guava TreeRangeMap, and every method locks the
 * instance.
 */
package app.util;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import nxd.util.IpUtil;

public class IpRangeMap {
	private RangeMap<Long, Object> ranges = null;
	/**
	 * Counts put calls since the last clear, not stored ranges. An overlapping put overwrites part
	 * of an earlier range but still adds one.
	 */
	private int count = 0;

	public IpRangeMap() {
		this.ranges = TreeRangeMap.create();
	}

	synchronized public void clear() {
		ranges.clear();
		count = 0;
	}

	synchronized public void addRange(String start, String end) {
		long ipStart = IpUtil.ipToLong(start);
		long ipEnd = IpUtil.ipToLong(end);

		ranges.put(Range.closed(ipStart, ipEnd), start + "-" + end);
		count ++;
	}

	synchronized public void putRange(String start, String end, Object object) {
		long ipStart = IpUtil.ipToLong(start);
		long ipEnd = IpUtil.ipToLong(end);

		ranges.put(Range.closed(ipStart, ipEnd), object);
		count ++;
	}

	synchronized public RangeMap<Long, Object> getRanges() {
		return ranges;
	}
	
	/**
	 * Ranges from other replace any overlapping part of this map's ranges. The other instance is
	 * locked only while its getters run.
	 */
	synchronized public void mergeFrom(IpRangeMap other) {
		this.ranges.putAll(other.getRanges());
		this.count += other.getCount();
	}

	synchronized public int getCount() {
		return count;
	}
	
	synchronized public boolean isEmpty() {
		return count == 0;
	}

	synchronized public boolean contains(String ip) {
		return ranges.get(IpUtil.ipToLong(ip)) != null;
	}

	synchronized public Object get(String ip) {
		return ranges.get(IpUtil.ipToLong(ip));
	}

	@Override
	synchronized public String toString() {
		return ranges.toString();
	}
}
