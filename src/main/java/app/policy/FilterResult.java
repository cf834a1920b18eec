/*
 * Holds one filter entry: a domain or keyword key, the bypass and block flags set at construction,
 * and the set of policy ids the entry applies to. A key containing '*' also gets a regex that
 * matches it anywhere inside a longer string.
 */
package app.policy;

import java.util.BitSet;
import java.util.regex.Pattern;

public class FilterResult {

	public String domainOrKeyword = "";
	public boolean bypassAuth = false;
	public boolean bypassFilter = false;
	public boolean bypassLog = false;
	public boolean adminBlock = false;
	public boolean dropPacket = false;
	
	/**
	 * Created empty by the public constructor; policy id 0 is never stored in it.
	 */
	public BitSet policyIdSet = null;
	
	public Pattern pattern = null;
	
	
	public boolean extraFlag = false;
	public boolean spareFlag = false;
	public boolean systemBlock = false;
	
	private FilterResult(String domain) {
		domainOrKeyword = domain;
		if(domainOrKeyword.indexOf('*') > -1) {
			try {
				// Each '*' becomes .* and the whole key is wrapped in .*, so ads*.net compiles to
				// .*ads.*.net.*; a compile error leaves pattern null.
				pattern = Pattern.compile(".*" + domainOrKeyword.replaceAll("\\*", ".*") + ".*");
			}
			catch(Exception ignore) {
				
			}
		}
	}
	
	public FilterResult(String key, boolean auth, boolean filter, boolean log, boolean adminBlock,
							boolean dropPacket) {
		this(key);
		this.bypassAuth = auth;
		this.bypassFilter = filter;
		this.bypassLog = log;
		this.adminBlock = adminBlock;
		this.dropPacket = dropPacket;
		
		policyIdSet = new BitSet();
	}

	
	
	/**
	 * True until addPolicyId has stored a non-zero id.
	 */
	public boolean hasNoPolicyIds() {
		return policyIdSet.isEmpty();
	}
	
	// The exemption that RequestHandler and AttackGuard check: filtering bypassed for every policy.
	public boolean isFilterOnlyBypass() {
		return hasNoPolicyIds() && bypassFilter;
	}
	
	public boolean isFullyBypassed() {
		return bypassAuth && bypassFilter && bypassLog;
	}
	
	public void addPolicyId(int aid) {
		if(aid == 0)
			return;
		
		policyIdSet.set(aid);
	}
	
	public boolean hasPolicyId(int aid) {
		// BitSet indexes must be non-negative, so a negative id throws here and in addPolicyId.
		return policyIdSet.get(aid);
	}
	
	@Override
	public String toString() {
		return "Whiteone{" +
				"domainOrKeyword=" + domainOrKeyword +
				", bypassAuth=" + bypassAuth +
				", bypassFilter=" + bypassFilter +
				", bypassLog=" + bypassLog +
				", adminBlock=" + adminBlock +
				", dropPacket=" + dropPacket +
				", policyIdSet=" + policyIdSet +
				", ptn=" + pattern +
				'}';
	}
	
}
