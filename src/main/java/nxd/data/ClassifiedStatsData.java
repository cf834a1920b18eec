/*
 * Holds classification counts and the hit percentage for one point in time. getCtime shows the
 * yyyyMMddHHmm stamp as "MM/dd HH:mm".
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Classified Stats Data
 */
public class ClassifiedStatsData extends FirstData {

    /**
     * Data
     */
    public String ctime="";
    public int totalCount=0;
    public int classifiedCount=0;
    public int unclassifiedCount=0;
    public int errorCount=0;
    public int hitPercentage=0;

    public String getCtime() {

        String format = "";
        // When ctime is empty, the converter is skipped and "" is returned.
        if (!StringUtil.isEmpty(ctime)) {
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return format;
    }

}
