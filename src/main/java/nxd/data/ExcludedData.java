/*
 * A domain left out of classification, with its reason. sanitize does nothing, and getCtime shows
 * the stamp as "MM/dd HH:mm", or "" when it is empty.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Excluded Data
 */
public class ExcludedData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String ctime="";
    public String domain="";
    public String reason="";

    @Override
    public void sanitize() {
    }

    public String getCtime() {

        String format = "";
        if (!StringUtil.isEmpty(ctime)) {
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return format;
    }

}
