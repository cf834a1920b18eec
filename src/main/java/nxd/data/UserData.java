/*
 * Carries one user record plus its group and IP-range lists; sanitize passes name, description,
 * token and expDate through StringUtil.limit with caps of 64, 100, 8 and 12, upper-casing the
 * token afterwards.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

/**
 *  User Data
 */
public class UserData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String name="";
    public String passwd="";
    public String description="";
    public String token="";
    public String expDate="";
    public int policyId=0;
    public int ftPolicyId=0;
    public String policyName="";
    public String ftPolicyName="";
    public int ldapId=0;
    public int grpId=0;
    public boolean massFlag=false;
    /**
     * Both lists start empty rather than null, so callers can add to them without a check.
     */
    public List<GroupData> groupList = new ArrayList<GroupData>();
    public List<UserIpData> ipList = new ArrayList<UserIpData>();

    @Override
    public void sanitize() {

        name = StringUtil.limit(name, 64);
        description = StringUtil.limit(description, 100);

        // tokens are kept upper-case, as the duplicate check compares them
        token = StringUtil.limit(token, 8).toUpperCase();

        expDate = StringUtil.limit(expDate, 12);

    }

}
