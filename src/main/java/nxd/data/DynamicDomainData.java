/*
 * A dynamic DNS entry that maps a domain to an IP. getMtime gives its stamp as "MM/dd HH:mm", or
 * "" when the stamp is unset.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Dynamic Domain Data
 */
public class DynamicDomainData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String domain="";
    public String ip="";
    public String mtime="";

    public String getMtime() {

        String format = "";
        if (!StringUtil.isEmpty(mtime)) {
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", mtime);
        }

        return format;
    }

}
