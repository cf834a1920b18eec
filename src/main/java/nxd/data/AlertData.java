/*
 * Carries the alert email settings: the recipients, the SMTP server and its credentials, the alert
 * period, and which categories raise alerts. sanitize caps the string lengths and fills port
 * defaults. It also folds the selected category array into the single comma string alertCategory.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

/**
 *  Alert Data
 */
public class AlertData extends FirstData {

    /**
     * Data
     */
    public String adminEmail="";
    public String adminCc="";
    public String smtpHost="";
    public int smtpPort=0;
    public boolean smtpSsl=false;
    public int smtpEncType=0;    // 0 to 2
    public String smtpUser="";
    public String smtpPasswd="";
    public int period=0;

    public boolean systemOnly=false;
    public String alertCategory="";
    public List<CategoryData> alertCategoryList = new ArrayList<CategoryData>();
    public String[] alertCategoryArr = new String[0];

    /**
     * Sanitize input
     */
    @Override
    public void sanitize() {

        // Admin address, allow 100 chars
        adminEmail = StringUtil.limit(adminEmail, 100);

        // "Cc:" addresses, 256 chars max
        adminCc = StringUtil.limit(adminCc, 256);

        // allow 100 chars
        smtpHost = StringUtil.limit(smtpHost, 100);

        // allow 100 char
        smtpUser = StringUtil.limit(smtpUser, 100);

        // allow 100 chars
        smtpPasswd = StringUtil.limit(smtpPasswd, 100);

        // A zero or negative port falls back to 25, so -1 becomes 25; a positive port passes
        // unchanged.
        smtpPort = (smtpPort<=0)?25:smtpPort;
        // A negative period becomes 0, and no upper bound is applied.
        period = (period<0)?0:period;
        smtpEncType = StringUtil.clamp(smtpEncType, 0, 2);

        if (alertCategoryArr != null) {
            // Turns the selected categories into one comma list, so {"3","7"} becomes "3,7". When
            // the array is null, the alertCategory already held is kept.
            alertCategory = StringUtil.join(alertCategoryArr, ",");
        }

    }

}
