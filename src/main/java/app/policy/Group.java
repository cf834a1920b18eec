/*
 * Holds a group's normal and free-time policy ids and priorities, plus a free-time window.
 * updateFreeTimeFlag sets freeTimeFlag by checking a given time against that window.
 */
package app.policy;

import nxd.util.StringUtil;

public class Group {

    public int id;
    public String name;
    public int policyId;
    public int policyPoints;
    public int ftPolicyId;
    public int ftPolicyPoints;
    public boolean freeTimeFlag;
    public String ftStime;
    public String ftEtime;


    public Group() {
        // 그룹 아이디
        id = 0;

        // 그룹 명칭
        name = null;

        // 기본정책 아이디
        policyId = 0;

        // 기본정책 우선순위
        policyPoints = 0;

        // 자유시간 정책 아이디
        ftPolicyId = 0;

        // 자유시간 정책 우선순위
        ftPolicyPoints = 0;

        // 자유시간 플래그
        freeTimeFlag = false;

        // 자유시간 시작시간
        ftStime = null;

        // 자유시간 끝시간
        ftEtime = null;
    }


    /**
     * Times are compared as strings, so they must be zero-padded HHmm, e.g. "0930". A start after
     * the end means the window crosses midnight: with start "2200" and end "0100", "2330" matches
     * the first branch, "0030" matches the second, and "0100" is false because the end is
     * exclusive.
     */
    public void updateFreeTimeFlag(String time) {
        boolean flag = false; // default flag

        // A missing start or end clears the flag, and no time comparison runs.
        if (StringUtil.isEmpty(ftStime) || StringUtil.isEmpty(ftEtime)) {
            this.freeTimeFlag = false;
            return;
        }

        if (ftStime.equals(ftEtime)) {
            flag = false;
        }

        if (ftStime.compareTo(ftEtime) > 0) { // 오후 10시 ~ 새벽 01시
            if (time.compareTo(ftStime) >= 0 && time.compareTo("2400") <= 0) {
                flag = true;
            }

            if (time.compareTo("0000") >= 0 && time.compareTo(ftEtime) < 0) {
                flag = true;
            }
        } else {
            if (time.compareTo(ftStime) >= 0 && time.compareTo(ftEtime) < 0) {
                flag = true;
            }
        }

        this.freeTimeFlag = flag;
    }


    @Override
    public String toString() {
        return "Group{" + "id=" + id + ", name=" + name + ", policyId=" + policyId + ", policyPoints=" + policyPoints + ", ftPolicyId=" + ftPolicyId + ", ftPolicyPoints=" + ftPolicyPoints + ", freeTimeFlag=" + freeTimeFlag + ", ftStime=" + ftStime + ", ftEtime=" + ftEtime + '}';
    }

    
    
}
