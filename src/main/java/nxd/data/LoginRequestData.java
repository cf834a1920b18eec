/*
 * A client's login request: the user, client IP and OS, plus the policies and group assigned.
 * sanitize only replaces a zero policyId with 1. The getters format the stamp and map the OS
 * prefix to a display name.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Login Request
 */
public class LoginRequestData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String ctime="";
    public String uname="";
    public String cltIp="";
    public String osname="";
    public int policyId =0;
    public int ftPolicyId =0;
    public int grpId =0;

    @Override
    public void sanitize() {

        // there is no concept for policyId = 0, default is one
        if (policyId ==0)
            policyId =1;
    }

    public String getCtime() {

        String format = "";
        if (!StringUtil.isEmpty(ctime)) {
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return format;
    }

    public String getOsname() {

        // Windows, Mac OS, Android, Chrome
        if (osname.startsWith(  "win")) {
            return "Windows";
        } else if (osname.startsWith("mac")) {
            return "Mac OS";
        } else if (osname.startsWith("chr")) {
            return "Chrome";
        } else if (osname.startsWith("and")) {
            return "Android";
        } else {
            return "Unknown";
        }

    }

}
