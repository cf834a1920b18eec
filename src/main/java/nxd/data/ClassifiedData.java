/*
 * Records one domain's classification attempt: the page metadata that was read, the reason, the
 * chosen category and any error. sanitize changes nothing. getCtime reformats the stored time for
 * display.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Classified Data
 */
public class ClassifiedData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String ctime="";
    public String domain="";
    public String lastUrl="";
    public String charset="";
    public String title="";
    public String description="";
    public String keywords="";
    public String bodyText="";
    public String reason="";
    public int categoryId=0;
    public String categoryName="";

    public boolean errFlag=false;
    public String errString="";

    @Override
    public void sanitize() {
    }

    public String getCtime() {

        String format = "";
        if (!StringUtil.isEmpty(ctime)) {
            // Turns a yyyyMMddHHmm stamp into month/day and time, dropping the year. An empty
            // ctime returns "" without calling DateUtils.
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return format;
    }

}
