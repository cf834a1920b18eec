package nxd.data;

import nxd.util.StringUtil;

/**
 *  Admin Data (the single row of admin)
 */
public class AdminData extends FirstData {

    /**
     * Data
     */
    public String name="";
    public String adminPw="";
    public String clientPw="";
    public String reportPw="";

    @Override
    public void sanitize() {

        // Only name is cut, to 64 characters; the passwords are left as they are.
        name = StringUtil.limit(name, 64);

    }

}
