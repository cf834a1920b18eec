package app.policy;

import java.util.ArrayList;
import java.util.List;

import app.AppConfig;
import nxd.data.AdStore;
import nxd.data.PolicyChecker;
import nxd.data.PolicyStore;
import nxd.data.QuotaManager;

/**
 * Holds one user's policy ids and group ids, and picks the policy that applies to them.
 */
public class Session {

	
	public int id = 0;
	public String name = "";
	public int policyId = 0;
	public int ftPolicyId = 0; // Free-Time Policy ID
	private List<Integer> grpIdList = null;
	public boolean dummyFlag = false;
	public int expTime = 0;
	public String token = "";
	
	
	private PolicyChecker policyChecker = null;
	
	
	
	public Session() {
		grpIdList = new ArrayList<>();
		policyChecker = PolicyChecker.getInstance();
	}
	
	
	/**
	 * Duplicates are kept. List order decides ties and the default group in pickPolicy.
	 */
	public void addGroupId(int grpId) {
		grpIdList.add(grpId);
	}
	
	
	// True when any of this session's groups has its free-time flag set.
	private boolean hasBypassPolicy() {
		for (Integer grpId : grpIdList) {
			Group grp = policyChecker.getGroup(grpId);
			if (grp != null && grp.freeTimeFlag) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/*
	 * Returns { policyId, selectedGroupId }.
	 *
	 * A dummy session always gets policy 1 without a group.
	 * A preset policy id above 1 (ftPolicyId in free time, policyId otherwise)
	 * is used as is. Else the group with the most points wins, using the
	 * free-time points and policy when in free time or when a group carries
	 * the free-time flag. Without a winner the policy defaults to 1.
	 */
	public synchronized int[] pickPolicy(boolean isFreeTime) {
		
		if(dummyFlag) {
			return new int[]{1, 0};
		}
		
		// Defaults to the first listed group, so a preset policy id is still reported with a
		// group. It is 0 when there are no groups.
		int selectedGroupId = 0;
		if(!grpIdList.isEmpty()) {
			selectedGroupId = grpIdList.get(0);
		}
		
		if(isFreeTime) {
			// Ids 0 and 1 fall through to group ranking, since 1 is also the fallback.
			if(ftPolicyId > 1) {
				return new int[]{ftPolicyId, selectedGroupId};
			}
		}
		else {
			if(policyId > 1) {
				return new int[]{policyId, selectedGroupId};
			}
		}
		
		// A group with the free-time flag switches the ranking to free-time points.
		if(hasBypassPolicy()) {
			isFreeTime = true;
		}
		
		// Starting at -1 lets a group with 0 points win. The strict > keeps the earlier group on
		// ties.
		int maxPoints = -1;
		int resultPolicyId = 0;
		for(Integer grpId : grpIdList) {
			Group grp = policyChecker.getGroup(grpId);
			if(grp == null)
				continue;
			
			if(isFreeTime) {
				if(grp.ftPolicyPoints > maxPoints) {
					maxPoints = grp.ftPolicyPoints;
					resultPolicyId = grp.ftPolicyId;
					selectedGroupId = grpId;
				}
			}
			else {
				if(grp.policyPoints > maxPoints) {
					maxPoints = grp.policyPoints;
					resultPolicyId = grp.policyId;
					selectedGroupId = grpId;
				}
			}
		}
		
		// Covers no resolvable groups and a winner whose policy id is 0 or negative.
		// selectedGroupId may then still be the first listed group.
		if(resultPolicyId <= 0) {
			resultPolicyId = 1;
		}
		
		return new int[]{resultPolicyId, selectedGroupId};
	}
	
	
	public int pickPolicyId(boolean isFreeTime) {
		return pickPolicy(isFreeTime)[0];
	}
	
	
	/**
	 * Comma-joined names of resolvable groups, in list order. Gives "anon-grp" when there are
	 * none.
	 */
	public String getGroupNames() {
		
		String grpNames = "anon-grp";
		
		if(grpIdList.isEmpty()) {
			return grpNames;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int cnt = 0;
		for(Integer grpId : grpIdList) {
			Group grp = policyChecker.getGroup(grpId);
			if(grp == null)
				continue;
			
			// Counts only resolved groups, so unknown ids never leave a leading comma.
			if(cnt++ > 0)
				sb.append(',');
			
			sb.append(grp.name);
		}
		
		if(sb.length() > 0) {
			grpNames = sb.toString();
		}
		
		return grpNames;
	}
	
	
	
	// Short descriptive string of this session's policy, quota and bandwidth state.
	// isFreeTime is "1" if the global free-time switch is on or a group of
	// this session carries the free-time flag.
	public String describe() {
		
		AppConfig ac = AppConfig.getInstance();
		PolicyStore psStore = PolicyStore.getInstance();
		QuotaManager qtManager = QuotaManager.getInstance();
		AdStore adStore = AdStore.getInstance();
		
		Policy pol = psStore.getPolicy(policyId);
		// pname comes from the raw policyId, and appPname from the policy actually picked.
		Policy appliedPol = psStore.getPolicy(pickPolicyId(ac.freeTime));
		int quotaCnt = qtManager.getQuotaCount(name);
		
		String isFreeTime = "0"; // default: not in FT
		if(ac.freeTime || hasBypassPolicy()) {
			isFreeTime = "1";
		}
		
		StringBuilder sb = new StringBuilder();
			
		sb.append(String.format("id : %s", id));
		sb.append(String.format(", name : %s", name));
		sb.append(String.format(", token : %s", token));
		sb.append(String.format(", policyId : %s", policyId));
		sb.append(String.format(", pname : %s", pol.name));
		sb.append(String.format(", appPname : %s", appliedPol.name));
		sb.append(String.format(", grp : %s", getGroupNames()));
		sb.append(String.format(", quota : %s", appliedPol.quota));
		sb.append(String.format(", quotaCnt : %s", quotaCnt));
		sb.append(String.format(", bwdtLimit : %s", appliedPol.bandwidthLimit));
		sb.append(String.format(", bwdtConsumed : %s", adStore.getConsumedBandwidth(name)));
		sb.append(String.format(", isFreeTime : %s", isFreeTime));
		
		return sb.toString();
	}
	
	
	@Override
	public String toString() {
		return "User{" +
				"id=" + id +
				", name=" + name +
				", policyId=" + policyId +
				", ftPolicyId=" + ftPolicyId +
				", grpIdList=" + grpIdList +
				", dummyFlag=" + dummyFlag +
				", expTime=" + expTime +
				", token=" + token +
				'}';
	}

}
