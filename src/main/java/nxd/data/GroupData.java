/*
 * A user group with its policy, its time-window policy, its LDAP link and its member users.
 * sanitize caps the name and description, normalizes the window times and replaces a zero policy.
 * getUserLine joins the member names for display.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

/**
 *  Group Data
 */
public class GroupData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String name="";
    public String description="";
    public int policyId=1;
    public int ftPolicyId =0;
    public String policyName="";
    public String ftPolicyName="";
    public int ldapId=0;
    public List<UserData> userList = new ArrayList<UserData>();
    public List<GroupUserRelationData> groupUserRelationList =
            new ArrayList<GroupUserRelationData>();


    public String ftStime="";
    public String ftEtime="";

    @Override
    public void sanitize() {

        name = StringUtil.limit(name, 64);
        description = StringUtil.limit(description, 100);

        // A start time whose StringUtil.toInt value is 0 is reset to "0000"; the end time gets the
        // same treatment below.
        if (StringUtil.toInt(ftStime) == 0)
            ftStime = "0000";

        if (StringUtil.toInt(ftEtime) == 0)
            ftEtime = "0000";

        // The comparison is on strings and is meant for four-digit HHmm values, so "2530" is cut
        // to "2400".
        if (ftStime.compareTo("2400") > 0)
            ftStime = "2400";

        if (ftEtime.compareTo("2400")>0)
            ftEtime = "2400";

        // there is no concept for policyId = 0, default is one
        if (policyId==0)
            policyId =1;

    }

    /**
     * Returns Y when the group is linked to an LDAP source (ldapId above 0) and N otherwise.
     * isLdapGroup makes the same test as a boolean.
     */
    public String getLdapYn() {

        String ldapYn = "N";
        if (ldapId > 0) {
            ldapYn = "Y";
        }

        return ldapYn;
    }

    public String getUserLine() {

        StringBuilder builder = new StringBuilder();

        int k=0;
        for(UserData user : userList) {

            // List[] comma separated
            if (k++ > 0) {
                builder.append(", ");
            }
            builder.append(user.name);

        }


        return builder.toString();
    }

    public boolean isLdapGroup() {

        if (ldapId > 0) {
            return true;
        }

        return false;
    }

}
